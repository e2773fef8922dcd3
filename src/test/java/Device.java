/*
 * Shared harness for every test class. start launches the game in a headless MicroEmulator and
 * takes over its canvas, so painting and key input run only when a test calls frames or key. The
 * other helpers chain these into routes between screens, asserting the static status where they
 * land. All tests share one canvas and the game's static state, so each must leave the game where
 * the next expects it.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless, as its README does, then paints its canvas frame by
 * frame from the test instead of the frame thread.
 */
final class Device {
  static MainCanvas canvas;
  static Graphics graphics;

  static MainCanvas start() throws Exception {
    Headless.main(new String[] { "--resizableDevice", "320", "240", "--rms", "memory", "--appclassloader", "system",
        "GameMIDlet" });
    // Waits up to 500 times 10 ms for the MIDlet and its canvas to exist.
    for (int i = 0; i < 500 && (GameMIDlet.instance == null || GameMIDlet.instance.canvas == null); ++i) {
      Thread.sleep(10);
    }
    // Clearing running and then waiting 300 ms lets the game's own loop wind down, so from here on
    // only the test paints.
    GameMIDlet.instance.running = false;
    Thread.sleep(300);
    canvas = GameMIDlet.instance.canvas;
    // An offscreen image of the 320×240 device size gives paint a Graphics to draw into.
    graphics = Image.createImage(320, 240).getGraphics();
    return canvas;
  }

  // Boots with the music off and stops at the main menu.
  static MainCanvas toMenu() throws Exception {
    start();
    // Fire on the logo, then soft-right answers no to the music question; the menu comes within
    // 100 frames.
    key(MainCanvas.KEY_FIRE);
    key(MainCanvas.KEY_SOFT_RIGHT);
    until(2, 100);
    return canvas;
  }

  // From the main menu into the battle of the given stage, unlocked on the stage map with those before it.
  static GameLevel battle(final int stage) {
    key(MainCanvas.KEY_FIRE);
    until(11, 1);
    // Unlocks stages 0 up to stage so that stage Right presses reach it; stage 1 takes one.
    for (int i = 0; i <= stage; ++i) {
      canvas.unlocked[i] = true;
    }
    for (int i = 0; i < stage; ++i) {
      key(MainCanvas.KEY_RIGHT);
    }
    key(MainCanvas.KEY_FIRE);
    // Loading needs up to 12 frames before the battle, status 7, shows.
    until(7, 12);
    return MainCanvas.gameData;
  }

  // From the battle to the main menu through the pause menu's last button.
  static void leaveBattle() {
    key(MainCanvas.KEY_SOFT_LEFT);
    frames(1);
    // Up from the first pause button wraps to the last one, which returns to the menu.
    key(MainCanvas.KEY_UP);
    key(MainCanvas.KEY_FIRE);
    until(2, 1);
  }

  static void frames(final int count) {
    for (int i = 0; i < count; ++i) {
      canvas.paint(graphics);
    }
  }

  static void key(final int key) {
    // Press and release come together, so no key stays held into the next frame.
    canvas.keyPressed(key);
    canvas.keyReleased(key);
  }

  // Paints until the screen is the given status, at most max frames.
  static void until(final int status, final int max) {
    for (int i = 0; i < max && MainCanvas.gameStatus != status; ++i) {
      frames(1);
    }
    // Fails the test if the status isn't reached within max frames.
    assertEquals(status, MainCanvas.gameStatus);
  }

  // Moves the battle cursor to a cell with the arrows.
  static void moveTo(final int column, final int row) {
    final Sprite cursor = GameLevel.player;
    // Each arrow press moves the cursor one cell, with targetX counting columns and targetY rows.
    while (cursor.targetX != column) {
      key(cursor.targetX < column ? MainCanvas.KEY_RIGHT : MainCanvas.KEY_LEFT);
    }
    while (cursor.targetY != row) {
      key(cursor.targetY < row ? MainCanvas.KEY_DOWN : MainCanvas.KEY_UP);
    }
  }
}
