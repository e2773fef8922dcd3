/*
 * Holds one frame's drawing commands in fixed arrays that are reused, so nothing is allocated per
 * frame. Painter fills an entry through add and then sets the fields its kind needs. MainCanvas
 * reorders the indices by layer, replays each entry through draw, and then clear resets count.
 * Slots are overwritten rather than freed, so a field that a kind does not set keeps an older
 * value.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The entries Painter queues during one frame. MainCanvas sorts order by layers, draws each entry
 * with draw and then sets count to 0. Positions are world positions; draw subtracts the screen
 * origin. A full queue drops further entries.
 */
public final class DrawQueue {
  static final int MAX = 1024;
  static final byte IMAGE = 5;
  static int count = 0;
  /**
   * Draw order: add writes order[i] = i, and this identity is reordered by layer before drawing.
   */
  static int[] order = new int[MAX];
  static int[] layers = new int[MAX];
  // Per entry: kind, x, y, w, h, a, b, fill, anchor, colour or image, transform, source x, source y.
  static int[][] data = new int[MAX][13];
  static String[] texts = new String[MAX];

  /**
   * Takes the next entry for a shape of the given kind (0 round rect, 1 rect, 2 arc, 4 text, 5
   * image); returns null when the queue is full.
   */
  static int[] add(final byte kind, final int x, final int y, final int w, final int h, final int anchor,
      final int colour, final int layer) {
    // At 1024 entries every further call gets null, so the rest of that frame's drawing is lost
    // instead of overrunning the arrays.
    if (count >= MAX) {
      return null;
    }
    order[count] = count;
    layers[count] = layer;
    final int[] entry = data[count];
    entry[0] = kind;
    entry[1] = x;
    entry[2] = y;
    entry[3] = w;
    entry[4] = h;
    entry[8] = anchor;
    entry[9] = colour;
    // A reused slot could still hold the text of an earlier frame.
    texts[count] = null;
    ++count;
    return entry;
  }

  static void clear() {
    count = 0;
  }

  static void draw(final Graphics g, final int index) {
    final int[] entry = data[index];
    // World to screen: an entry at world x 100 with originX 40 draws at screen x 60.
    final int x = entry[1] - GameScreen.originX;
    final int y = entry[2] - GameScreen.originY;
    // Fields 5 to 7 are read only for shapes, and drawShape sets them after add.
    final boolean fill = entry[7] != 0;
    g.setColor(entry[9]);
    switch (entry[0]) {
      case 0: {
        if (fill) {
          g.fillRoundRect(x, y, entry[3], entry[4], entry[5], entry[6]);
        } else {
          g.drawRoundRect(x, y, entry[3], entry[4], entry[5], entry[6]);
        }
        break;
      }
      case 1: {
        if (fill) {
          g.fillRect(x, y, entry[3], entry[4]);
        } else {
          g.drawRect(x, y, entry[3], entry[4]);
        }
        break;
      }
      case 2: {
        if (fill) {
          g.fillArc(x, y, entry[3], entry[4], entry[5], entry[6]);
        } else {
          g.drawArc(x, y, entry[3], entry[4], entry[5], entry[6]);
        }
        break;
      }
      case 4: {
        g.setFont(MainCanvas.font);
        g.drawString(texts[index], x, y, entry[8]);
        break;
      }
      case IMAGE: {
        final Image image = Assets.images[entry[9]];
        if (image != null) {
          // A width of -1 stands for the whole image.
          g.drawRegion(image, entry[11], entry[12], entry[3] < 0 ? image.getWidth() : entry[3],
              entry[3] < 0 ? image.getHeight() : entry[4], entry[10], x, y, entry[8]);
        }
        break;
      }
    }
  }
}
