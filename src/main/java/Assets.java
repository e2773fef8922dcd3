/*
 * Loads every image slot once, trying indices 0 to 199 in turn. load must run before
 * DrawQueue.draw reads the array, or every image entry draws nothing.
 */
import javax.microedition.lcdui.Image;

/**
 * The images Painter draws, by index: /img/<index>.png. Indices without a file stay null.
 */
public final class Assets {
  static final Image[] images = new Image[200];

  static void load() {
    for (int i = 0; i < images.length; ++i) {
      try {
        images[i] = Image.createImage(new StringBuffer().append("/img/").append(i).append(".png").toString());
      } catch (Exception ex) {
        images[i] = null;
      }
    }
  }
}
