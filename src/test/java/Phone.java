import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * The game as MicroEmulator runs it: the MIDlet started headless, with the game's classes from the
 * test's own class path and the record store in memory, played through the canvas's key handlers.
 */
class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_RIGHT = -7;

  MonsterPuzzle midlet;
  PuzzleCanvas canvas;

  /** A first start on a new phone: the record store is empty. */
  static Phone firstStart() {
    Headless.main(new String[] {"--usesystemclassloader", "MonsterPuzzle"});
    return current();
  }

  /** A later start: the MIDlet is started again by the same emulator, so the record store is kept. */
  Phone restart() {
    // The old game thread is stopped first so only the new MIDlet's canvas runs.
    end();
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    return current();
  }

  private static Phone current() {
    Phone phone = new Phone();
    phone.midlet = (MonsterPuzzle) MIDletBridge.getCurrentMIDlet();
    phone.canvas = phone.midlet.canvas;
    return phone;
  }

  /** First start, English chosen, up to the main menu. */
  static Phone atMenu() {
    Phone phone = firstStart();
    // Item 2 of the language list is English.
    phone.press(DOWN, () -> phone.canvas.menuIndex == 2);
    phone.press(FIRE, () -> phone.canvas.screenState == 2);
    return phone;
  }

  /** From the main menu: New game, the level chosen, and the board landed. */
  Phone play(int level) {
    press(FIRE, () -> canvas.screenState == 8);
    for (int l = 2; l <= level; l++) {
      int next = l;
      press(RIGHT, () -> canvas.menuLevel == next);
    }
    press(FIRE, () -> canvas.screenState == 1);
    waitFor(() -> canvas.autoTimer > 0 && canvas.cellsStatic);
    return this;
  }

  /** Holds the key until the game has done what it should, then lets it go. */
  void press(int key, BooleanSupplier until) {
    // When until is () -> true, the key is let go at once.
    canvas.keyPressed(key);
    waitFor(until);
    canvas.keyReleased(key);
  }

  /** Moves the highlight of a menu to an item with the down and up keys. */
  void menuTo(int index) {
    while (canvas.menuIndex != index) {
      int from = canvas.menuIndex;
      // Any change of index ends a press. If the index skips an item, the loop keeps going until
      // it reaches the target.
      press(from < index ? DOWN : UP, () -> canvas.menuIndex != from);
    }
  }

  static void waitFor(BooleanSupplier condition) {
    // The test fails after twenty seconds, polling every 5 ms.
    long end = System.currentTimeMillis() + 20000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        fail("the game did not get there in time");
      }
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    }
  }

  void frames(int count) {
    for (int i = 0; i < count; i++) {
      int frame = canvas.frameCounter;
      waitFor(() -> canvas.frameCounter != frame);
    }
  }

  /** The slot of the live cell at a board place; columns and rows count from the top left. */
  static int cellAt(PuzzleCanvas canvas, int col, int row) {
    for (int cell = 0; cell < canvas.maxCells; cell++) {
      // Landed cells sit on a 34-pixel grid from (20, 21): place (2, 2) is x 88, y 89. Moving
      // cells match no place.
      if (canvas.cellKind[cell] > -1 && canvas.cellX[cell] == 20 + 34 * col && canvas.cellY[cell] == 21 + 34 * row) {
        return cell;
      }
    }
    return -1;
  }

  /** The kinds of the live cells by board place, row by row; -1 where no cell has landed. */
  static int[] kinds(PuzzleCanvas canvas) {
    int[] kinds = new int[25];
    for (int place = 0; place < 25; place++) {
      int cell = cellAt(canvas, place % 5, place / 5);
      kinds[place] = cell < 0 ? -1 : canvas.cellKind[cell];
    }
    return kinds;
  }

  /** Gives the landed cells the kinds of rows[row][col], with the game held still meanwhile. */
  void setBoard(int[][] rows) {
    canvas.paused = true;
    // Two frames pass so the game thread has seen the pause before any kind changes.
    frames(2);
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 5; col++) {
        // Every place must hold a landed cell, because a -1 from cellAt throws.
        canvas.cellKind[cellAt(canvas, col, row)] = rows[row][col];
      }
    }
    canvas.paused = false;
  }

  void moveHand(int col, int row) {
    // The cursor moves on the same grid as the cells: across first, then up or down.
    while (canvas.cursorX != 20 + 34 * col) {
      int x = canvas.cursorX;
      press(x < 20 + 34 * col ? RIGHT : LEFT, () -> canvas.cursorX != x);
    }
    while (canvas.cursorY != 21 + 34 * row) {
      int y = canvas.cursorY;
      press(y < 21 + 34 * row ? DOWN : UP, () -> canvas.cursorY != y);
    }
  }

  /** Ends the game thread the way the game's own quit does. */
  void end() {
    canvas.stopThread();
    waitFor(() -> !canvas.gameThread.isAlive());
  }
}
