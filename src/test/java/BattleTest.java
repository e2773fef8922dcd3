/*
 * Drives the game through the stage map, the pause menu and one stage-1 battle with key presses
 * and painted frames, checking status and level fields after each step. The class boots once to
 * the main menu, so each test must end back at status 2, where the next one starts without a
 * reboot. The first and third tests get there with Device.leaveBattle; the pause test gets there
 * because its last button opens the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest {
  @BeforeClass
  public static void boot() throws Exception {
    Device.toMenu();
  }

  @Test
  public void stageMapOffersOnlyUnlockedStagesAndStartsTheBattle() {
    // Fire on the menu opens status 11, the stage map; with only stage 0 unlocked, Right leaves
    // the selection at 0.
    Device.key(MainCanvas.KEY_FIRE);
    Device.frames(1);
    assertEquals(11, MainCanvas.gameStatus);
    Device.key(MainCanvas.KEY_RIGHT);
    assertEquals(0, MainCanvas.menuIndex);
    // Soft-right backs out to the menu, and Fire then reopens the map for key 5 to start the
    // stage.
    Device.key(MainCanvas.KEY_SOFT_RIGHT);
    assertEquals(2, MainCanvas.gameStatus);
    Device.frames(1);
    Device.key(MainCanvas.KEY_FIRE);
    Device.frames(1);
    // A non-null sprite list planted here lets the test show that starting a stage clears it to
    // null.
    MainCanvas.gameData.activeSprites = new java.util.Vector();
    Device.key(MainCanvas.KEY_5);
    assertEquals(1, MainCanvas.gameStatus);
    assertEquals(null, MainCanvas.gameData.activeSprites);
    // Loading stays at status 1 for ten more frames and reaches the battle, status 7, on the
    // eleventh.
    Device.frames(10);
    assertEquals(1, MainCanvas.gameStatus);
    Device.frames(1);
    assertEquals(7, MainCanvas.gameStatus);
    assertEquals(0, GameLevel.levelIndex);
    Device.leaveBattle();
  }

  @Test
  public void pauseMenuResumesAndOpensMusicHelpAndTheMenu() {
    Device.battle(1);
    // The status each pause button opens, top to bottom: resume, music, help and the main menu.
    final int[] screens = { 7, 4, 5, 2 };
    for (int button = 0; button < screens.length; ++button) {
      Device.key(MainCanvas.KEY_SOFT_LEFT);
      Device.frames(1);
      assertEquals(3, MainCanvas.gameStatus);
      for (int i = 0; i < button; ++i) {
        Device.key(MainCanvas.KEY_DOWN);
      }
      Device.key(MainCanvas.KEY_FIRE);
      assertEquals(screens[button], MainCanvas.gameStatus);
      Device.frames(1);
      // Music and help go back to the pause menu with one soft-right and to the battle with a
      // second; the last button ends the loop at the menu.
      if (button == 1 || button == 2) {
        Device.key(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(3, MainCanvas.gameStatus);
        Device.key(MainCanvas.KEY_SOFT_RIGHT);
        assertEquals(7, MainCanvas.gameStatus);
        Device.frames(1);
      }
    }
  }

  @Test
  public void battleSpawnsWalkersBuildsTowersAndFires() {
    final GameLevel level = Device.battle(1);
    final Sprite cursor = GameLevel.player;
    assertTrue(Device.canvas.showStory);
    assertEquals(0, level.waveNumber);
    assertEquals(20, level.waveCount);
    assertEquals(200, level.budget);
    assertEquals(20, cursor.hp);
    // Within 25 frames the story banner is gone and the first walker, kind 57, has spawned.
    Device.frames(25);
    assertFalse("the banner is over", Device.canvas.showStory);
    assertEquals(1, level.activeSprites.size());
    final Sprite walker = (Sprite) level.activeSprites.elementAt(0);
    assertEquals(57, walker.kind);

    // A free cell beside the path, two cells ahead of the first walker
    int column = 0;
    int row = 0;
    // Scans every cell and keeps the last free one (value 0) whose top-left corner, at 16 pixels a
    // cell, lies under 64 pixels from the walker in summed x and y distance.
    for (int c = 0; c < 20; ++c) {
      for (int r = 0; r < 15; ++r) {
        if (Stage.cells[c][r] == 0 && Math.abs(c * 16 - walker.posX) + Math.abs(r * 16 - walker.posY) < 64) {
          column = c;
          row = r;
        }
      }
    }
    Device.moveTo(column, row);
    // Key 3 then key 5 builds a kind-23 tower for 90 of the 200 budget; Fire on the same cell
    // raises its frame to 1 for another 30.
    Device.key(MainCanvas.KEY_3);
    Device.key(MainCanvas.KEY_5);
    assertEquals(1, level.towers.size());
    final Sprite tower = (Sprite) level.towers.elementAt(0);
    assertEquals(23, tower.kind);
    assertEquals(110, level.budget);
    Device.key(MainCanvas.KEY_FIRE);
    assertEquals(1, tower.frame);
    assertEquals(80, level.budget);

    // Gives the tower up to 100 frames to kill the walker; a sprite attached to the walker at any
    // frame counts as a shot.
    boolean fired = false;
    for (int i = 0; i < 100 && walker.hp > 0; ++i) {
      Device.frames(1);
      fired |= walker.attached.size() > 0;
    }
    assertTrue(fired);
    assertTrue(walker.hp <= 0);
    assertTrue("the kill pays", level.budget > 80);
    Device.leaveBattle();
  }
}
