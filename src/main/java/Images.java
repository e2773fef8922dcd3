/**
 * Frame tables of the effect sheets: each rect is {sx, sy, w, h}, and the Alt table holds the
 * matching {dx, dy} that centres the frame on the effect's position.
 */
public final class Images {
  /**
   * 19 frames of 24 by 24 pixels in a single row of 19.
   */
  static final short[][] effectSheet = rects(19, 24, 24, 19);
  static final short[][] effectSheetAlt = offsets(19, 24, 24);
  static final short[][] fontSheet = rects(18, 16, 16, 18);
  static final short[][] fontSheetAlt = offsets(18, 16, 16);
  static final short[][] burstSheet = rects(6, 32, 32, 3);
  static final short[][] burstSheetAlt = offsets(6, 32, 32);

  // count cells of w by h, laid out in rows of columns cells
  private static short[][] rects(final int count, final int w, final int h, final int columns) {
    final short[][] rects = new short[count][];
    for (int i = 0; i < count; ++i) {
      // Frame i sits at column i % columns and row i / columns: in burstSheet (3 columns), frame 4
      // starts at (32, 32).
      rects[i] = new short[] { (short) (i % columns * w), (short) (i / columns * h), (short) w, (short) h };
    }
    return rects;
  }

  private static short[][] offsets(final int count, final int w, final int h) {
    final short[][] offsets = new short[count][];
    for (int i = 0; i < count; ++i) {
      // Moves back by half the frame's size, so a 24-pixel frame placed at (100, 50) is drawn from
      // (88, 38).
      offsets[i] = new short[] { (short) (-w / 2), (short) (-h / 2) };
    }
    return offsets;
  }
}
