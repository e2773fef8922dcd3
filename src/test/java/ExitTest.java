/*
 * Opens the exit screen, status 73, from the menu's last button by wrapping Up from the first, and
 * checks that soft-right returns to the menu. It then checks that soft-left stops the music,
 * clears the running flag and ends the MIDlet. It quits the game, so it boots a device of its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitReturnsOnTheRightSoftKeyAndQuitsOnTheLeft() throws Exception {
    Device.toMenu();
    Device.key(MainCanvas.KEY_UP);
    Device.key(MainCanvas.KEY_FIRE);
    Device.frames(1);
    assertEquals(73, MainCanvas.gameStatus);
    Device.key(MainCanvas.KEY_SOFT_RIGHT);
    Device.frames(1);
    assertEquals(2, MainCanvas.gameStatus);
    Device.key(MainCanvas.KEY_UP);
    Device.key(MainCanvas.KEY_FIRE);
    Device.frames(1);
    // Music is started by hand so that the quit can be seen to stop it.
    Music.play(1);
    Device.key(MainCanvas.KEY_SOFT_LEFT);
    assertNull(Music.player);
    assertFalse(GameMIDlet.instance.running);
    assertNotSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
