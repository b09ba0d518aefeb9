/*
 * Builds the puzzle canvas and sets up its game in the constructor, so startApp only has to show
 * it and start its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MonsterPuzzle extends MIDlet {
  PuzzleCanvas canvas;
  Display display;

  public MonsterPuzzle() {
    canvas = new PuzzleCanvas(this);
    display = Display.getDisplay(this);
    canvas.initGame();
  }

  public void startApp() {
    display.setCurrent(canvas);
    canvas.startThread();
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    // The canvas is taken off the screen and paused before notifyDestroyed reports the MIDlet as
    // destroyed.
    display.setCurrent(null);
    canvas.onPause();

    notifyDestroyed();
  }
}
