/*
 * Creates the canvas and a frame thread once, on the first startApp; later calls only show the
 * canvas again. Each frame the thread repaints, waits for the paint to finish, then sleeps.
 * destroyApp clears running, so the loop ends after its current sleep. quit and prepareExit are
 * the static entry points other classes use to stop the music and leave.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the host starts: shows MainCanvas and repaints it every frameDelay milliseconds.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
  static GameMIDlet instance;
  static int frameDelay = 60;
  // The portal address that the info page lists
  static final String PORTAL = "http://www.portal.example/";
  MainCanvas canvas;
  boolean running;

  public GameMIDlet() {
    instance = this;
  }

  protected void startApp() {
    // The canvas check keeps a resumed MIDlet from starting a second frame thread.
    if (canvas == null) {
      canvas = new MainCanvas();
      running = true;
      new Thread(this).start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  public void run() {
    while (running) {
      canvas.repaint();
      // serviceRepaints blocks until paint returns, so a slow frame stretches the period beyond
      // frameDelay.
      canvas.serviceRepaints();
      try {
        Thread.sleep(frameDelay);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }
  }

  protected void pauseApp() {
    Music.stop();
  }

  protected void destroyApp(final boolean unconditional) {
    running = false;
    Music.stop();
  }

  static void quit() {
    instance.destroyApp(true);
    instance.notifyDestroyed();
  }

  /**
   * Stops the music; page 1 (more games) also asks the platform to open the portal.
   */
  static void prepareExit(final int page) {
    Music.stop();
    if (page == 1) {
      try {
        instance.platformRequest(PORTAL);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
  }
}
