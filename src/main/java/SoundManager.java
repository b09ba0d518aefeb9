import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {

  public Player titlePlayer;
  public Player gamePlayer;

  short[] shortBuffer;
  byte[] byteBuffer;

  boolean titleEnabled = true;
  boolean enabled = true;
  boolean muted = false;
  boolean gameStopped = false;
  int soundState = 0;

  public SoundManager() {
    init();
  }

  public void enableTitle() {
    titleEnabled = true;
  }

  public void disableTitle() {
    titleEnabled = false;
  }

  public void enableMusic() {
    enabled = true;
    muted = false;
  }

  public void disableMusic() {
    enabled = false;
    muted = true;
  }

  private void init() {
  }

  private void createTitlePlayer() {
    try {
      titlePlayer = Manager.createPlayer(this.getClass()
          .getResourceAsStream("/res/titel.mid"), "audio/midi");
      titlePlayer.realize();
      titlePlayer.prefetch();
      // A loop count of 1 plays the title tune a single time.
      titlePlayer.setLoopCount(1);
    } catch (MediaException e) {
    } catch (IOException e) {
    }
  }

  private void createGamePlayer() {
    try {
      gamePlayer = Manager.createPlayer(this.getClass()
          .getResourceAsStream("/res/ingame.mid"), "audio/midi");
      gamePlayer.realize();
      gamePlayer.prefetch();
      // A loop count of -1 repeats the in-game tune until it is stopped.
      gamePlayer.setLoopCount(-1);
    } catch (MediaException e) {
    } catch (IOException e) {
    }
  }

  public void onEvent(int event) {
    if (titleEnabled) {
    }
  }

  public void playTitle() {
    // the title tune is played only once
    if (enabled && !muted) {
      // A title player that closed itself at the end of the tune is rebuilt too.
      if (titlePlayer == null || titlePlayer.getState() == Player.CLOSED) {
        createTitlePlayer();
      }
      // Setting muted here stops later calls from replaying the title, but it also blocks the
      // title until enableMusic clears it.
      muted = true;
      try {
        // A player that failed to load stays null, and the title stays silent.
        if (titlePlayer != null && titlePlayer.getState() != Player.STARTED)
          titlePlayer.start();
      } catch (MediaException e) {
      }
    }
  }

  public void playGame() {
    if (enabled) {
      if (gamePlayer == null) {
        createGamePlayer();
      }
      try {
        if (gamePlayer != null && gamePlayer.getState() != Player.STARTED)
          gamePlayer.start();
      } catch (MediaException e) {
      }
    }
  }

  public void stopTitleIfPlaying() {
    // Only a playing title is closed; a paused one keeps its player.
    if (titlePlayer != null && titlePlayer.getState() == Player.STARTED) {
      muted = true;
      try {
        titlePlayer.stop();
        titlePlayer.close();
        titlePlayer = null;
      } catch (MediaException e) {
      }
    }
  }

  /**
   * Closes the title player whatever its state and drops it, so the next playTitle rebuilds it.
   * A player that closed itself at the end of the tune is dropped without being stopped.
   */
  public void stopTitle() {
    if (titlePlayer != null) {
      muted = true;
      try {
        if (titlePlayer.getState() != Player.CLOSED)
          titlePlayer.stop();
        titlePlayer.close();
        titlePlayer = null;
      } catch (MediaException e) {
      }
    }
  }

  /**
   * The game player is released only when it is playing; playGame creates a fresh one next time.
   */
  public void stopGame() {
    if (gamePlayer != null && gamePlayer.getState() == Player.STARTED) {
      gameStopped = true;
      try {
        gamePlayer.stop();
        gamePlayer.close();
        gamePlayer = null;
      } catch (MediaException e) {
      }
    }
  }
}
