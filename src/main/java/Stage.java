/*
 * Holds the battle's shared static grid and counters, and draws two pages for MainCanvas. One is
 * the stage title with its wave; the other is the single record slot, used for saving when the
 * status is 30 and for loading otherwise. Positions add the screen origin, so the text stays fixed
 * on screen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The battle's map grid and counters, the stage page (status 23) and the record's slot page (30
 * saves, 31 loads).
 */
public final class Stage {
  // cells[column][row], see GameScreen
  static byte[][] cells = new byte[40][30];
  static byte[][] units = new byte[5][30];
  static int[] counters = new int[9];
  static int step = 0;
  static int mode = 0;
  GameLevel level;
  int page = 0;

  Stage(final GameLevel level) {
    this.level = level;
  }

  static void setMode(final int mode) {
    Stage.mode = mode;
  }

  void init() {
    this.reset();
  }

  void reset() {
    // Zeros the counters, step and page, but leaves cells and mode alone.
    for (int i = 0; i < counters.length; ++i) {
      counters[i] = 0;
    }
    step = 0;
    this.page = 0;
  }

  void resetPage(final int page) {
    this.page = page;
  }

  /**
   * The notice of effect type 13: the amount, red when subType is 3.
   */
  void showEffect(final int x, final int y, final int subType, final int amount) {
    // Layer 950 draws the notice above the map; the text is red for subType 3 and a lighter colour
    // otherwise.
    Painter.drawText((byte) 4, new StringBuffer().append("+").append(amount).toString(), GameScreen.originX + 160 + x,
        GameScreen.originY + 100 + y, 17, subType == 3 ? 16711680 : 16771679, 950);
  }

  // The stage page: the stage's name and its wave.
  void draw(final Graphics g) {
    Painter.drawText((byte) 4, stageName(), GameScreen.originX + 160, GameScreen.originY + 80, 17, 16777215, 1);
    // waveNumber counts from 0, so the first of 5 waves reads 1/5.
    Painter.drawText((byte) 4,
        new StringBuffer().append(this.level.waveNumber + 1).append("/").append(this.level.waveCount).toString(),
        GameScreen.originX + 160, GameScreen.originY + 120, 17, 16777215, 1);
  }

  void handleKey(final int key) {
    if (key == MainCanvas.KEY_SOFT_LEFT) {
      MainCanvas.setStatus((byte) 2);
    }
  }

  // The record's one slot, showing the current stage.
  void drawSlots(final int x, final int y, final int layer) {
    MainCanvas.drawBox(GameScreen.originX + x + 60, GameScreen.originY + y + 90, 200, 40, layer, true);
    Painter.drawText((byte) 4, stageName(), GameScreen.originX + x + 160, GameScreen.originY + y + 101, 17, 0,
        layer);
  }

  void handleSlotKey(final int key) {
    switch (key) {
      case MainCanvas.KEY_SOFT_LEFT:
      case MainCanvas.KEY_FIRE:
      case MainCanvas.KEY_5: {
        // Status 30 saves. Otherwise a load happens only if a record exists, and both paths return
        // to status 2.
        if (MainCanvas.gameStatus == 30) {
          MainCanvas.instance.saveGame();
        } else if (MainCanvas.instance.hasSaveGame()) {
          MainCanvas.instance.loadGame();
        }
        MainCanvas.setStatus((byte) 2);
        break;
      }
      case MainCanvas.KEY_SOFT_RIGHT: {
        // Goes back to MainCanvas.lastStatus without saving or loading.
        MainCanvas.setStatus(MainCanvas.lastStatus);
        break;
      }
    }
  }

  private String stageName() {
    // An index past the name table shows the last name: level index 9 with 5 names shows the
    // fifth.
    return MainCanvas.stageNames[Math.min(GameLevel.levelIndex, MainCanvas.stageNames.length - 1)];
  }
}
