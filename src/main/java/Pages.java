/*
 * Draws the startup logo and the fixed text pages. Each page queues its lines through Painter and
 * passes its two soft key labels to MainCanvas.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The logo and the short text pages: about (70), more games (71) and exit (73).
 */
public final class Pages {
  static Image logo;

  // Assets are not loaded yet when the logo shows, so it loads its own image.
  static void init() {
    try {
      logo = Image.createImage("/img/98.png");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static void drawLogo(final Graphics g) {
    MainCanvas.fillScreen(g, 16777215);
    if (logo != null) {
      g.drawImage(logo, 160, 120, Graphics.HCENTER | Graphics.VCENTER);
    }
    // menuIndex counts logo frames: after 41 frames, about 2.5 seconds at the default 60 ms delay,
    // the logo moves on to status 33, just as a key press does.
    if (++MainCanvas.menuIndex > 40) {
      MainCanvas.setStatus((byte) 33);
    }
  }

  static void logoKeyPressed(final int key) {
    MainCanvas.setStatus((byte) 33);
  }

  static void drawAbout(final Graphics g) {
    drawPage(g, new String[] { "游戏关于", "19", "1.0" }, "Trở Lại", "更多游戏");
  }

  static void drawMoreGames(final Graphics g) {
    drawPage(g, new String[] { "更多游戏", "WWW.PORTAL.EXAMPLE" }, "OK", "退出");
  }

  static void drawExit(final Graphics g) {
    drawPage(g, new String[] { "退出" }, "是", "否");
  }

  private static void drawPage(final Graphics g, final String[] lines, final String left, final String right) {
    MainCanvas.fillScreen(g, 0);
    for (int i = 0; i < lines.length; ++i) {
      // Adding the origin cancels the subtraction in DrawQueue.draw, so the lines stay at fixed
      // screen spots: centred on x 160, starting at y 60, in steps of 30 pixels.
      Painter.drawText((byte) 4, lines[i], GameScreen.originX + 160, GameScreen.originY + 60 + i * 30, 17,
          16777215, 1);
    }
    MainCanvas.drawSoftKeys(left, right);
  }
}
