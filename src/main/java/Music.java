/*
 * Keeps at most one Player. play closes the previous one before opening the next track, and stop
 * releases the player and forgets it, so a second stop does nothing.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music: one looped MIDI track at a time, from /snd/<track>.mid.
 */
public final class Music {
  static Player player;

  static void play(final int track) {
    stop();
    try {
      player = Manager.createPlayer(Music.class.getResourceAsStream(
          new StringBuffer().append("/snd/").append(track).append(".mid").toString()), "audio/midi");
      // -1 loops the track until stop closes it.
      player.setLoopCount(-1);
      player.start();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  static void stop() {
    if (player != null) {
      player.close();
      player = null;
    }
  }
}
