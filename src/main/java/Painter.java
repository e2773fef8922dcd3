/**
 * Queues every drawing call in DrawQueue with its layer (the last argument), in world positions.
 * Images are given by their index in Assets.images; one not loaded yet draws nothing.
 */
public final class Painter {
  static int byteToInt(final byte b) {
    // Reads a byte as unsigned: (byte) -1 gives 255.
    return b & 0xFF;
  }

  static void drawRect(final byte kind, final int x, final int y, final int w, final int h, final boolean fill,
      final int anchor, final int colour, final int layer) {
    drawShape(kind, x, y, w, h, 0, 0, fill, anchor, colour, layer);
  }

  /**
   * Kind 0 is a round rect with arc sizes a and b, 1 a rect, 2 an arc from angle a over angle b.
   */
  static void drawShape(final byte kind, final int x, final int y, final int w, final int h, final int a,
      final int b, final boolean fill, final int anchor, final int colour, final int layer) {
    // When the queue is full this is null and the shape is dropped without error.
    final int[] entry = DrawQueue.add(kind, x, y, w, h, anchor, colour, layer);
    if (entry != null) {
      entry[5] = a;
      entry[6] = b;
      entry[7] = fill ? 1 : 0;
    }
  }

  static void drawText(final byte kind, final String s, final int x, final int y, final int anchor,
      final int colour, final int layer) {
    if (DrawQueue.add(kind, x, y, 0, 0, anchor, colour, layer) != null) {
      // add has just taken slot count - 1, so the text goes into the same entry.
      DrawQueue.texts[DrawQueue.count - 1] = s;
    }
  }

  static void drawImage(final int image, final int x, final int y, final int anchor, final byte transform,
      final int layer) {
    // Width and height of -1 tell DrawQueue.draw to use the whole image, from (0, 0).
    drawImageRegion(image, x, y, 0, 0, -1, -1, anchor, transform, layer);
  }

  static void drawTile(final int image, final int x, final int y, final int anchor, final byte transform,
      final int layer) {
    // Tiles are whole images, drawn exactly as drawImage draws them.
    drawImage(image, x, y, anchor, transform, layer);
  }

  static void drawImageRegion(final int image, final int x, final int y, final int sx, final int sy, final int w,
      final int h, final int anchor, final byte transform, final int layer) {
    final int[] entry = DrawQueue.add(DrawQueue.IMAGE, x, y, w, h, anchor, image, layer);
    if (entry != null) {
      entry[10] = transform;
      entry[11] = sx;
      entry[12] = sy;
    }
  }

  /**
   * rect is {sx, sy, w, h}.
   */
  static void drawImageRect(final int image, final int x, final int y, final int[] rect, final int anchor,
      final byte transform, final int layer) {
    drawImageRegion(image, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
  }

  static void drawFrame(final int image, final int x, final int y, final short[] rect, final int anchor,
      final byte transform, final int layer) {
    // Same as drawImageRect, but takes the short rects of the tables in Images.
    drawImageRegion(image, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, layer);
  }

  /**
   * Draws rects[frame] at (x, y) moved by offsets[frame], mirrored as the flags ask.
   */
  static void drawEffectFrame(final int image, final int frame, final int x, final int y, final short[][] rects,
      final short[][] offsets, final boolean flipX, final boolean flipY, final int layer) {
    final short[] rect = rects[frame];
    // 2 is TRANS_MIRROR, 1 TRANS_MIRROR_ROT180 (upside down) and 3 TRANS_ROT180 (both).
    final byte transform = (byte) ((flipX ? 2 : 0) | (flipY ? 1 : 0));
    // Anchor 20 is top left, so the offset places the frame's corner; with the centring offsets
    // from Images the frame ends up centred on (x, y).
    drawImageRegion(image, x + offsets[frame][0], y + offsets[frame][1], rect[0], rect[1], rect[2], rect[3], 20,
        transform, layer);
  }

  static void drawCounter(final int image, final int value, final int x, final int y, final int digitW,
      final int gap, final int anchor, final int layer, final int digitH, final int unused) {
    // Negative values draw as 0.
    drawDigits(image, String.valueOf(Math.max(value, 0)), x, y, digitW, digitH, gap, anchor, layer);
  }

  static void drawFraction(final int image, final int a, final int b, final int x, final int y, final int digitW,
      final int digitH, final int layer, final int anchor, final int unused) {
    // The characters have no gap between them: 3/10 reads cells 3, 10, 1 and 0.
    drawDigits(image, a + "/" + b, x, y, digitW, digitH, 0, anchor, layer);
  }

  // The strip holds the cells 0 to 9 and then '/', each digitW wide.
  private static void drawDigits(final int image, final String s, final int x, final int y, final int digitW,
      final int digitH, final int gap, final int anchor, final int layer) {
    for (int i = 0; i < s.length(); ++i) {
      final char c = s.charAt(i);
      final int cell = c == '/' ? 10 : c - '0';
      // The source x is the cell times digitW: with digitW 8 and gap 1, the value 305 reads source
      // x 24, 0 and 40 and draws them at x, x + 9 and x + 18.
      drawImageRegion(image, x + i * (digitW + gap), y, cell * digitW, 0, digitW, digitH, anchor, (byte) 0, layer);
    }
  }
}
