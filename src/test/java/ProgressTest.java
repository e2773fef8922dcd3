/*
 * Checks progress across stages: winning unlocks and saves the next stage, losing offers a fresh
 * retry, and the tdsg record holds what saveGame writes and loadGame reads. The tests share one
 * boot and the in-memory record store Device asks for, and each must leave the menu showing. The
 * helpers jump to the last wave or to one life left, so the win and loss screens come quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgressTest {
  @BeforeClass
  public static void boot() throws Exception {
    Device.toMenu();
  }

  @Before
  public void atTheMenu() {
    assertEquals(2, MainCanvas.gameStatus);
  }

  /**
   * The store is opened without creating it, so a saveGame must have run before this call; record
   * 1 holds the whole save.
   */
  private static byte[] record() throws Exception {
    final RecordStore store = RecordStore.openRecordStore("tdsg", false);
    final byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return record;
  }

  // The last wave against upgraded towers around the entry, until the win screen shows
  private static void winLastWave() {
    final GameLevel level = MainCanvas.gameData;
    // The last wave and a budget no purchase can use up leave a single wave to beat.
    level.waveNumber = level.waveCount - 1;
    level.budget = 100000;
    // A kind-50 sprite is made only to read its starting position, taken here as the entry.
    final Sprite entry = new Sprite((byte) 50);
    for (int column = 0; column < 20; ++column) {
      for (int row = 0; row < 15; ++row) {
        // Every free cell within 48 pixels (three cells) of the entry on both axes gets key 5 ten
        // times, building a tower and upgrading it.
        if (Stage.cells[column][row] == 0 && Math.abs(column * 16 - entry.posX) <= 48
            && Math.abs(row * 16 - entry.posY) <= 48) {
          Device.moveTo(column, row);
          for (int i = 0; i < 10; ++i) {
            Device.key(MainCanvas.KEY_5);
          }
        }
      }
    }
    // Waits up to 600 frames for status 19, the win screen.
    Device.until(19, 600);
  }

  private static void loseLives() {
    // With one life left, the next walker to reach the exit brings status 8, the loss screen.
    GameLevel.player.hp = 1;
    Device.until(8, 3000);
  }

  @Test
  public void winningUnlocksSavesAndLoadsTheNextStageAndAfterTheLastReturnsToTheMenu() throws Exception {
    Device.battle(1);
    winLastWave();
    // Key 5 on the win screen starts stage 2: loading at status 1, the stage unlocked and stored
    // as the record's first byte, then the battle.
    Device.key(MainCanvas.KEY_5);
    assertEquals(1, MainCanvas.gameStatus);
    assertTrue(Device.canvas.unlocked[2]);
    assertEquals(2, record()[0]);
    Device.until(7, 12);
    assertEquals(2, GameLevel.levelIndex);
    winLastWave();
    // Down and Fire choose the win screen's second button, which returns to the menu.
    Device.key(MainCanvas.KEY_DOWN);
    Device.key(MainCanvas.KEY_FIRE);
    assertEquals(2, MainCanvas.gameStatus);
    Device.frames(1);
    Device.battle(18);
    winLastWave();
    // After stage 18, the last one, soft-left leads back to the menu.
    Device.key(MainCanvas.KEY_SOFT_LEFT);
    assertEquals(2, MainCanvas.gameStatus);
    Device.frames(1);
  }

  @Test
  public void losingOffersARetryOfTheSameStageAfreshAndTheMenu() {
    final GameLevel level = Device.battle(1);
    // Steps the cursor right along row 0 until it stands on a free cell, where key 5 builds a
    // tower that the retry must clear.
    for (int column = 0; Stage.cells[column][0] != 0; ++column) {
      Device.moveTo(column + 1, 0);
    }
    Device.key(MainCanvas.KEY_5);
    assertEquals(1, level.towers.size());
    loseLives();
    // Key 5 on the loss screen restarts the same stage with 20 lives, a budget of 200, wave 0 and
    // no towers.
    Device.key(MainCanvas.KEY_5);
    Device.until(7, 12);
    assertEquals(1, GameLevel.levelIndex);
    assertEquals(20, GameLevel.player.hp);
    assertEquals(200, level.budget);
    assertEquals(0, level.waveNumber);
    assertEquals(0, level.towers.size());
    loseLives();
    // The loss screen's second button returns to the menu.
    Device.key(MainCanvas.KEY_DOWN);
    Device.key(MainCanvas.KEY_FIRE);
    assertEquals(2, MainCanvas.gameStatus);
    Device.frames(1);
  }

  @Test
  public void continueLoadsTheRecordAndTheStageMapOffersItsStages() {
    // Saves stages 0 to 3 as unlocked, then clears all but 0 in memory. When Fire on button 0
    // reloads, four Right presses stop at index 3, which shows the record was read back.
    final boolean[] unlocked = Device.canvas.unlocked;
    for (int i = 0; i < unlocked.length; ++i) {
      unlocked[i] = i <= 3;
    }
    Device.canvas.saveGame();
    for (int i = 1; i < unlocked.length; ++i) {
      unlocked[i] = false;
    }
    Device.key(MainCanvas.KEY_FIRE);
    Device.frames(1);
    assertEquals(11, MainCanvas.gameStatus);
    for (int i = 0; i < 4; ++i) {
      Device.key(MainCanvas.KEY_RIGHT);
    }
    assertEquals(3, MainCanvas.menuIndex);
    Device.key(MainCanvas.KEY_SOFT_RIGHT);
    Device.frames(1);
  }

  @Test
  public void aRecordWrittenBySaveGameIsReadBackByLoadGame() throws Exception {
    final GameLevel level = MainCanvas.gameData;
    // Each field is saved, set to its opposite and loaded, so every assert shows a value that came
    // from the record. Slots 6 and 7 carry opposite flags, so reading the wrong slot would show.
    level.levelIndex = 5;
    level.hasSave = true;
    Device.canvas.unlocked[6] = true;
    Device.canvas.unlocked[7] = false;
    Device.canvas.saveGame();
    assertEquals(21, record().length);
    level.levelIndex = 0;
    level.hasSave = false;
    Device.canvas.unlocked[6] = false;
    Device.canvas.unlocked[7] = true;
    Device.canvas.loadGame();
    assertEquals(5, GameLevel.levelIndex);
    assertTrue(level.hasSave);
    assertTrue(Device.canvas.unlocked[6]);
    assertFalse(Device.canvas.unlocked[7]);
  }
}
