/*
 * Plays stage 0's tutorial, where four tips show one after another at status 25, each numbered in
 * selectedSlot. While a tip shows, the cursor still moves and key 5 leaves the tip up. Only Fire
 * on the BATTLE_CELL cell returns to the battle and sets that tip's battleSlots entry to 2. After
 * the last tip, hasSave is set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {
  @Test
  public void theFourTipsShowInTurnAndEachClosesOnItsCell() throws Exception {
    Device.toMenu();
    Device.battle(0);
    final Sprite cursor = GameLevel.player;
    for (int tip = 0; tip < 4; ++tip) {
      // Each tip shows within three frames of the battle resuming.
      Device.until(25, 3);
      assertEquals(tip, Device.canvas.selectedSlot);
      final int column = cursor.targetX;
      Device.key(MainCanvas.KEY_RIGHT);
      assertEquals("the cursor moves while a tip shows", column + 1, cursor.targetX);
      Device.key(MainCanvas.KEY_5);
      Device.frames(1);
      assertEquals(25, MainCanvas.gameStatus);
      Device.moveTo(MainCanvas.BATTLE_CELL[0], MainCanvas.BATTLE_CELL[1]);
      Device.key(MainCanvas.KEY_FIRE);
      assertEquals(7, MainCanvas.gameStatus);
      assertEquals(2, MainCanvas.battleSlots[tip]);
    }
    Device.frames(10);
    assertEquals(7, MainCanvas.gameStatus);
    assertTrue("the last tip marks the tutorial done", MainCanvas.gameData.hasSave);
  }
}
