/*
 * Follows a cold start frame by frame from status -3 through the music question (33) and loading
 * (34) to status 17 and the menu. Along the way it checks that art is loaded and music started
 * only at their own steps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
  @Test
  public void bootsFromTheLogoThroughTheMusicQuestionAndLoadingToTheMenu() throws Exception {
    Device.start();
    assertEquals(-3, MainCanvas.gameStatus);
    Device.key(MainCanvas.KEY_5);
    // Key 5 leaves status -3 for the music question, where soft-left answers yes.
    Device.until(33, 1);
    Device.key(MainCanvas.KEY_SOFT_LEFT);
    assertTrue(MainCanvas.musicEnabled);
    Device.until(34, 1);
    assertNull("no art before the loading step", Assets.images[56]);
    // Loading takes ten frames at status 34 and moves on to 17 on the eleventh, when the player
    // starts.
    Device.frames(10);
    assertEquals(34, MainCanvas.gameStatus);
    assertNotNull(Assets.images[56]);
    assertNull(Music.player);
    Device.frames(1);
    assertEquals(17, MainCanvas.gameStatus);
    assertNotNull("the music starts", Music.player);
    Device.frames(30);
    Device.key(MainCanvas.KEY_5);
    assertEquals("a key skips the rest of the intro", 2, MainCanvas.gameStatus);
  }
}
