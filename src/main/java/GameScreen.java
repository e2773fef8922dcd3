/*
 * Turns a text map file into Stage.cells, queues the map for drawing, and keeps the view origin
 * that DrawQueue subtracts from every world position. follow records a wanted origin and flush
 * clamps it to the map, so flush must run after follow for the view to move.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The battle map's view: its origin on the map, the cell size, and the map's cells drawn through
 * Painter. Stage.cells holds the cells: 0 free ground, 1 to 4 the path (the direction a walker
 * leaves the cell: up, right, down, left), 5 blocked.
 */
public final class GameScreen {
  static int originX = 0;
  static int originY = 0;
  static int tileWidth = 16;
  static int tileHeight = 16;
  // Columns and rows of the map
  static int[] viewSize = { 20, 15 };
  static int panelState = 0;
  /**
   * While true, follow leaves the wanted origin unchanged.
   */
  boolean locked = false;
  int width;
  int height;
  private int wantedX;
  private int wantedY;

  GameScreen(final int width, final int height, final GameLevel level) {
    this.width = width;
    this.height = height;
  }

  void setViewport(final int x, final int y) {
    originX = x;
    originY = y;
  }

  /**
   * Reads /dat/map<level>.txt: one line per row, '.' ground, '#' blocked, and the path as '^',
   * '>', 'v' and '<'. Every cell outside the layout is blocked.
   */
  void loadStage(final int level) {
    final String[] lines = MainCanvas.splitLines(
        MainCanvas.loadTextFile(new StringBuffer().append("map").append(level).append(".txt").toString()), "\n");
    for (int column = 0; column < Stage.cells.length; ++column) {
      for (int row = 0; row < Stage.cells[column].length; ++row) {
        byte cell = 5;
        if (row < lines.length && column < lines[row].length()) {
          // The character's index in the string is the cell code: '.' gives 0 and '>' gives 2
          // (right). Any other character gives -1 and becomes blocked.
          cell = (byte) ".^>v<".indexOf(lines[row].charAt(column));
          if (cell < 0) {
            cell = 5;
          }
        }
        Stage.cells[column][row] = cell;
      }
    }
  }

  /**
   * Queues the ground as one image, and the path and blocked cells over it.
   */
  void drawPanel(final Graphics g, final boolean ground, final boolean rest) {
    if (ground) {
      Painter.drawImage(100, 0, 0, 20, (byte) 0, 0);
    }
    if (rest) {
      for (int column = 0; column < viewSize[0]; ++column) {
        for (int row = 0; row < viewSize[1]; ++row) {
          if (Stage.cells[column][row] != 0) {
            // All four path directions share image 102 and blocked cells use 101. Ground cells get
            // no overlay, since image 100 already covers them.
            Painter.drawImage(Stage.cells[column][row] == 5 ? 101 : 102, column * tileWidth, row * tileHeight, 20,
                (byte) 0, 1);
          }
        }
      }
    }
  }

  /**
   * Centres the view on (x, y), a little ahead of the facing; flush applies it.
   */
  void follow(final int x, final int y, final boolean facing) {
    if (!this.locked) {
      // Example: width 320, x 200 and facing right give 200 - 160 + 16 = 56.
      this.wantedX = x - this.width / 2 + (facing ? tileWidth : -tileWidth);
      this.wantedY = y - this.height / 2;
    }
  }

  // Keeps the origin on the map: a map of one screen keeps it at 0.
  void flush() {
    // Example: wantedX -30 gives 0; with 40 columns, 640 pixels, and a 320-pixel screen, wantedX
    // 400 is cut to 320.
    originX = Math.max(0, Math.min(this.wantedX, viewSize[0] * tileWidth - this.width));
    originY = Math.max(0, Math.min(this.wantedY, viewSize[1] * tileHeight - this.height));
  }
}
