/**
 * Hit tests in pixels, and the track the collision sounds go with.
 */
public final class Collision {
  static int musicTrack = 0;

  static boolean overlapsRect(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2,
      final int w2, final int h2) {
    // The comparisons are strict, so rectangles that only share an edge do not overlap: x1 = 0, w1
    // = 10 and x2 = 10 gives 10 < 10, which is false.
    return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
  }

  /**
   * True when the circle around (cx, cy) with radius r touches the rectangle.
   */
  static boolean hitsRect(final int cx, final int cy, final int r, final int x, final int y, final int w,
      final int h) {
    // dx and dy run from the centre to the rectangle's nearest point, found by clamping: centre
    // (0, 0), r = 5 and a rect at (3, 4) give that point as (3, 4), and 9 + 16 <= 25 hits.
    final int dx = cx - Math.max(x, Math.min(cx, x + w));
    final int dy = cy - Math.max(y, Math.min(cy, y + h));
    return dx * dx + dy * dy <= r * r;
  }

  static void clearAll() {
    musicTrack = 0;
  }

  static void setMusicTrack(final int track) {
    musicTrack = track;
  }
}
