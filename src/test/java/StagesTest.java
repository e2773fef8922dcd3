/*
 * Plays into each of the 19 stages in turn from one boot. For each it checks the level index, the
 * wave count (15 for stage 0, 20 for the others) and a cell layout no earlier stage had. It also
 * checks that the first walker reaches the exit and costs one of the 20 lives.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StagesTest {
  @Test
  public void everyStageLoadsItsOwnLayoutAndItsWalkersReachTheExit() throws Exception {
    Device.toMenu();
    final Vector layouts = new Vector();
    for (int stage = 0; stage < 19; ++stage) {
      final GameLevel level = Device.battle(stage);
      assertEquals(stage, GameLevel.levelIndex);
      assertEquals(stage == 0 ? 15 : 20, level.waveCount);
      final StringBuffer layout = new StringBuffer();
      // Flattens the 20×15 grid column by column into a string of cell values, which must contain
      // a 2 or a 4 and must not match an earlier stage's string.
      for (int column = 0; column < 20; ++column) {
        for (int row = 0; row < 15; ++row) {
          layout.append(Stage.cells[column][row]);
        }
      }
      assertTrue(layout.toString().indexOf('2') >= 0 || layout.toString().indexOf('4') >= 0);
      assertTrue("stage " + stage + " has a layout of its own", !layouts.contains(layout.toString()));
      layouts.addElement(layout.toString());
      // Waits up to 1500 frames for the first life to be lost.
      for (int i = 0; i < 1500 && GameLevel.player.hp == 20; ++i) {
        Device.frames(1);
      }
      assertEquals(19, GameLevel.player.hp);
      Device.leaveBattle();
    }
  }
}
