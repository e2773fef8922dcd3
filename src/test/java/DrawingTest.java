/*
 * Checks the draw queue and image helpers by painting one frame into the back buffer and reading
 * its pixels back. Painter calls queue entries, and the next frame draws the queue and empties it.
 * Each test starts at status 62 with a black buffer and a zero screen origin. Image slot 199
 * serves as a scratch slot.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class DrawingTest {
  @BeforeClass
  public static void boot() throws Exception {
    Device.start();
    // Assets are loaded by hand because this class never passes through the loading screen.
    Assets.load();
  }

  // Status 62 draws nothing but the queue.
  @Before
  public void blank() {
    MainCanvas.gameStatus = 62;
    MainCanvas.fillScreen(MainCanvas.backBuffer.getGraphics(), 0);
    GameScreen.originX = 0;
    GameScreen.originY = 0;
  }

  private static int pixel(final int x, final int y) {
    final int[] rgb = new int[1];
    MainCanvas.backBuffer.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so that pixels compare as 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }

  @Test
  public void entriesAreDrawnInLayerOrderAndEqualLayersInQueueOrder() {
    // The last argument is the layer: the layer-2 blue square is drawn first, then the layer-5 red
    // and green squares in queue order. Each colour stays visible only outside the squares drawn
    // after it.
    Painter.drawRect((byte) 1, 0, 0, 20, 20, true, 20, 0xFF0000, 5);
    Painter.drawRect((byte) 1, 0, 0, 10, 10, true, 20, 0x00FF00, 5);
    Painter.drawRect((byte) 1, 0, 0, 30, 30, true, 20, 0x0000FF, 2);
    Device.frames(1);
    assertEquals(0x00FF00, pixel(5, 5));
    assertEquals(0xFF0000, pixel(15, 15));
    assertEquals(0x0000FF, pixel(25, 25));
    assertEquals(0, DrawQueue.count);
  }

  @Test
  public void positionsAreShiftedByTheScreenOrigin() {
    GameScreen.originX = 100;
    GameScreen.originY = 50;
    // At origin (100, 50), a rect at world (110, 60) lands at screen (10, 10), so (12, 12) is
    // inside it and (112, 62) stays black.
    Painter.drawRect((byte) 1, 110, 60, 5, 5, true, 20, 0xFFFFFF, 1);
    Device.frames(1);
    assertEquals(0xFFFFFF, pixel(12, 12));
    assertEquals(0, pixel(112, 62));
  }

  @Test
  public void scalingDownSamplesTheMappedSourceRows() {
    final int[] rows = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF };
    // Scaling a 1×4 column to height 2 keeps source rows 1 and 3, green and white.
    final Image scaled = MainCanvas.scaleImage(Image.createRGBImage(rows, 1, 4, false), 1, 2);
    final int[] rgb = new int[2];
    scaled.getRGB(rgb, 0, 1, 0, 0, 1, 2);
    assertEquals(0x00FF00, rgb[0] & 0xFFFFFF);
    assertEquals(0xFFFFFF, rgb[1] & 0xFFFFFF);
  }

  @Test
  public void anImageNotLoadedDrawsNothing() {
    Assets.images[199] = null;
    // The empty slot is skipped, while the rect queued after it still draws.
    Painter.drawImage(199, 0, 0, 20, (byte) 0, 1);
    Painter.drawRect((byte) 1, 0, 0, 4, 4, true, 20, 0xFFFFFF, 2);
    Device.frames(1);
    assertEquals(0xFFFFFF, pixel(1, 1));
    assertEquals(0, pixel(10, 10));
  }

  @Test
  public void counterAndFractionDigitsAreCutFromTheirCells() {
    // A strip of 11 cells, 4 pixels wide, cell n's red is (n + 1) * 16
    final int[] rgb = new int[44 * 2];
    for (int i = 0; i < rgb.length; ++i) {
      rgb[i] = 0xFF000000 | (i % 44 / 4 + 1) << 20;
    }
    Assets.images[199] = Image.createRGBImage(rgb, 44, 2, false);
    // Counter 305 draws cells 3, 0 and 5, 5 pixels apart, read back as 4, 1 and 6. The fraction 7
    // over 12 draws cell 7, divider cell 10, then cells 1 and 2, 4 pixels apart.
    Painter.drawCounter(199, 305, 0, 2, 4, 1, 36, 1, 2, 0);
    Painter.drawFraction(199, 7, 12, 0, 10, 4, 2, 1, 36, 0);
    Device.frames(1);
    // Shifting out the low 20 bits leaves each cell's index plus one.
    assertEquals(4, pixel(1, 1) >> 20);
    assertEquals(1, pixel(6, 1) >> 20);
    assertEquals(6, pixel(11, 1) >> 20);
    assertEquals(8, pixel(1, 9) >> 20);
    assertEquals(11, pixel(5, 9) >> 20);
    assertEquals(2, pixel(9, 9) >> 20);
    assertEquals(3, pixel(13, 9) >> 20);
  }
}
