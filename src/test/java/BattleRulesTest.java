/*
 * Checks the battle rules on map 1 by calling GameLevel and Sprite directly. The level is built
 * once for the class, and each test starts with no walkers or towers, a budget of 200 and 20
 * player hp. step runs dead-sprite removal, then the towers, then all sprites, and never spawns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BattleRulesTest {
  static GameLevel level;

  @BeforeClass
  public static void boot() throws Exception {
    Device.toMenu();
    level = Device.battle(1);
  }

  // No waves: each test puts its own walkers on the map.
  @Before
  public void empty() {
    level.activeSprites = new Vector();
    level.towers = new Vector();
    level.budget = 200;
    GameLevel.player.hp = 20;
  }

  // The first cell holding the given code
  private static int[] cell(final int code) {
    for (int column = 0; column < 20; ++column) {
      for (int row = 0; row < 15; ++row) {
        if (Stage.cells[column][row] == code) {
          return new int[] { column, row };
        }
      }
    }
    // null when the map has no such cell; buildAt would then fail on it.
    return null;
  }

  private static void buildAt(final int[] cell) {
    Device.moveTo(cell[0], cell[1]);
    Device.key(MainCanvas.KEY_5);
  }

  // One frame of the battle without spawning
  private static void step() {
    level.removeDeadSprites();
    level.updateTowers();
    level.updateAll();
  }

  @Test
  public void buildingTakesFreeGroundAndBudgetAndUpgradesATower() {
    // Path (2) and blocked (5) cells take no tower.
    buildAt(cell(2));
    buildAt(cell(5));
    assertEquals(0, level.towers.size());
    level.budget = 49;
    // 49 is below the 50 that the default choice costs.
    buildAt(cell(0));
    assertEquals(0, level.towers.size());
    level.budget = 200;
    // KEY_4 picks index 3, kind 24 at a cost of 110, and also moves the cursor left; buildAt moves
    // it back.
    Device.key(MainCanvas.KEY_4);
    buildAt(cell(0));
    assertEquals(1, level.towers.size());
    assertEquals(24, ((Sprite) level.towers.elementAt(0)).kind);
    // 200 - 110 = 90.
    assertEquals(90, level.budget);
    level.budget = 29;
    // The cursor still stands on the tower, so fire upgrades it; 29 is below UPGRADE_COST.
    Device.key(MainCanvas.KEY_FIRE);
    assertEquals(0, ((Sprite) level.towers.elementAt(0)).frame);
    level.budget = 30;
    Device.key(MainCanvas.KEY_FIRE);
    assertEquals(1, ((Sprite) level.towers.elementAt(0)).frame);
    assertEquals(0, level.budget);
  }

  @Test
  public void aWalkerFollowsThePathOutOfTheMapAndCostsALife() {
    // Kind 58 walks 4 pixels a frame, so it lands on every path cell's corner.
    final Sprite walker = new Sprite((byte) 58);
    level.activeSprites.addElement(walker);
    int pathCells = 0;
    for (int column = 0; column < 20; ++column) {
      for (int row = 0; row < 15; ++row) {
        pathCells += Stage.cells[column][row] >= 1 && Stage.cells[column][row] <= 4 ? 1 : 0;
      }
    }
    int visited = 0;
    while (level.activeSprites.size() > 0) {
      // Counts only corner positions on the 320 by 240 map, and each of them must be a path cell.
      if (walker.posX % 16 == 0 && walker.posY % 16 == 0 && walker.posX >= 0 && walker.posY >= 0
          && walker.posX < 320 && walker.posY < 240) {
        final byte cell = Stage.cells[walker.posX / 16][walker.posY / 16];
        assertTrue(cell >= 1 && cell <= 4);
        ++visited;
      }
      step();
    }
    // Equal counts mean the walker crossed every path cell exactly once.
    assertEquals(pathCells, visited);
    // Leaving the map took one of the player's 20 hp.
    assertEquals(19, GameLevel.player.hp);
  }

  @Test
  public void aTowerInRangeFiresUntilTheWalkerDiesAndIsRemoved() {
    final Sprite walker = new Sprite((byte) 52);
    level.activeSprites.addElement(walker);
    final Sprite tower = new Sprite((byte) 20);
    // The tower sits on the walker's centre, so the walker is in range from the start.
    tower.hitX = walker.posX + 8;
    tower.hitY = walker.posY + 8;
    // Grade 1 doubles each shot's damage.
    tower.frame = 1;
    level.towers.addElement(tower);
    boolean fired = false;
    for (int i = 0; i < 100 && level.activeSprites.size() > 0; ++i) {
      fired |= walker.attached.size() > 0;
      step();
    }
    assertTrue(fired);
    assertEquals(0, level.activeSprites.size());
    assertEquals(8, walker.state);
    // Kind 52 pays 52 - 45 = 7 when killed.
    assertEquals(207, level.budget);
    assertEquals(20, GameLevel.player.hp);
  }

  @Test
  public void aTowerOutOfRangeDoesNotFire() {
    final Sprite walker = new Sprite((byte) 52);
    level.activeSprites.addElement(walker);
    final Sprite tower = new Sprite((byte) 21);
    tower.hitX = walker.posX + 8;
    // 84 pixels below the centre, beyond range 4 of 16-pixel cells, which is 64 pixels.
    tower.hitY = walker.posY + 8 + 4 * 16 + 20;
    level.towers.addElement(tower);
    step();
    // Still 9: the tower never started a cooldown.
    assertEquals(9, tower.state);
    assertEquals(0, walker.attached.size());
  }
}
