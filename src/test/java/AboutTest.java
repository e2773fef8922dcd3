/*
 * Drives the about pages through the emulator. Four steps down and fire open status 70, and soft
 * right goes on to 71. Fire there must end the MIDlet, which shows as running being false and the
 * emulator no longer reporting it as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class AboutTest {
  @Test
  public void aboutLeadsToMoreGamesWhoseConfirmOpensThePortalAndQuits() throws Exception {
    Device.toMenu();
    for (int i = 0; i < 4; ++i) {
      Device.key(MainCanvas.KEY_DOWN);
    }
    Device.key(MainCanvas.KEY_FIRE);
    Device.frames(1);
    assertEquals(70, MainCanvas.gameStatus);
    Device.key(MainCanvas.KEY_SOFT_RIGHT);
    Device.frames(1);
    assertEquals(71, MainCanvas.gameStatus);
    Device.key(MainCanvas.KEY_FIRE);
    assertFalse(GameMIDlet.instance.running);
    assertNotSame("the emulator's launcher replaces the game", GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
  }
}
