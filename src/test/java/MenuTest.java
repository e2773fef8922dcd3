/*
 * Exercises the main menu's six buttons, its cursor keys and the screens behind them, all from one
 * boot with the music off. Before each test, atTheMenu asserts status 2 with the cursor at 0, so
 * every test must leave the game that way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
  @BeforeClass
  public static void boot() throws Exception {
    Device.toMenu();
  }

  @Before
  public void atTheMenu() {
    assertEquals(2, MainCanvas.gameStatus);
    assertEquals(0, MainCanvas.subIndex);
  }

  // Moves the menu cursor down to the button and confirms it.
  private static void open(final int button) {
    for (int i = 0; i < button; ++i) {
      Device.key(MainCanvas.KEY_DOWN);
    }
    // The frame after the key lets the opened screen paint once before its status is read.
    Device.key(MainCanvas.KEY_5);
    Device.frames(1);
  }

  @Test
  public void theCursorWrapsAndEachButtonOpensItsScreen() {
    // Up from button 0 wraps to button 5, and key 8 wraps down to 0. From 0, key 6 and Right each
    // step down to reach 2, key 2 steps back to 1, and Left steps up to 0.
    Device.key(MainCanvas.KEY_UP);
    assertEquals(5, MainCanvas.subIndex);
    Device.key(MainCanvas.KEY_8);
    assertEquals(0, MainCanvas.subIndex);
    Device.key(MainCanvas.KEY_6);
    Device.key(MainCanvas.KEY_RIGHT);
    Device.key(MainCanvas.KEY_2);
    assertEquals(1, MainCanvas.subIndex);
    Device.key(MainCanvas.KEY_LEFT);
    assertEquals(0, MainCanvas.subIndex);

    // Buttons 0 to 5 open these screens. Screen 70 closes on Fire; the others close on soft-right.
    final int[] screens = { 11, 5, 4, 6, 70, 73 };
    final int[] backKeys = { MainCanvas.KEY_SOFT_RIGHT, MainCanvas.KEY_SOFT_RIGHT, MainCanvas.KEY_SOFT_RIGHT,
        MainCanvas.KEY_SOFT_RIGHT, MainCanvas.KEY_FIRE, MainCanvas.KEY_SOFT_RIGHT };
    for (int button = 0; button < screens.length; ++button) {
      open(button);
      assertEquals(screens[button], MainCanvas.gameStatus);
      Device.key(backKeys[button]);
      Device.frames(1);
      assertEquals(2, MainCanvas.gameStatus);
    }
  }

  @Test
  public void helpPagesStepAndWrap() {
    open(1);
    // Help has three pages: Right and 6 step forward, Right wraps from page 2 to 0, and Left wraps
    // from 0 to 2. Soft-left then leaves as soft-right did above.
    Device.key(MainCanvas.KEY_RIGHT);
    Device.key(MainCanvas.KEY_6);
    assertEquals(2, MainCanvas.subIndex);
    Device.key(MainCanvas.KEY_RIGHT);
    assertEquals(0, MainCanvas.subIndex);
    Device.key(MainCanvas.KEY_LEFT);
    assertEquals(2, MainCanvas.subIndex);
    Device.key(MainCanvas.KEY_SOFT_LEFT);
    Device.frames(1);
  }

  @Test
  public void musicScreenTogglesTheMusic() {
    // The boot answered no to music, so no player exists yet.
    assertNull("music off plays nothing", Music.player);
    open(2);
    assertFalse(MainCanvas.musicEnabled);
    // Key 5 and Fire each flip the setting, starting or stopping the player with it.
    Device.key(MainCanvas.KEY_5);
    assertTrue(MainCanvas.musicEnabled);
    assertNotNull(Music.player);
    Device.key(MainCanvas.KEY_FIRE);
    assertFalse(MainCanvas.musicEnabled);
    assertNull(Music.player);
    Device.key(MainCanvas.KEY_SOFT_RIGHT);
    Device.frames(1);
  }

  @Test
  public void hidingPausesAndAnyKeyReturnsAsItWas() {
    // Turns music on and moves the cursor to button 2, so the return can be shown to restore both.
    MainCanvas.musicEnabled = true;
    Device.key(MainCanvas.KEY_DOWN);
    Device.key(MainCanvas.KEY_DOWN);
    Music.play(0);
    // Hiding sends the next frame to status 50 and stops the player; any key then returns to the
    // menu with the cursor kept and the music restarted.
    Device.canvas.hideNotify();
    Device.frames(1);
    assertEquals(50, MainCanvas.gameStatus);
    assertNull(Music.player);
    Device.key(MainCanvas.KEY_9);
    assertEquals(2, MainCanvas.gameStatus);
    assertEquals(2, MainCanvas.subIndex);
    assertNotNull(Music.player);
    // Puts the music back off and the cursor back at 0 for the next test.
    MainCanvas.musicEnabled = false;
    Music.stop();
    Device.key(MainCanvas.KEY_UP);
    Device.key(MainCanvas.KEY_UP);
  }
}
