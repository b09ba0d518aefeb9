/*
 * Checks the rules behind the jobs on a fresh canvas per test. The test calls PuzzleCanvas's own
 * methods, private ones included, through reflection. newGame builds the canvas on the running
 * MIDlet, silences music, seeds the random source and starts level 1. lay and layFull put chosen
 * kinds straight onto the board, and frames, pick and advanceSwap move the game on one step at a
 * time. No thread runs this canvas, so every change happens inside these calls, which keeps frame
 * counts and points exact.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a canvas of the running MIDlet's that no thread drives: a frame is
 * one call of the game's own tickFrame, and the game's random source is seeded.
 */
public class RulesTest {
  /**
   * One emulator start, shared by every test and ended after the last.
   */
  static Phone phone;
  PuzzleCanvas game;

  @BeforeClass
  public static void startPhone() {
    phone = Phone.firstStart();
  }

  @AfterClass
  public static void endPhone() {
    phone.end();
  }

  @Before
  public void newGame() throws Exception {
    // A canvas of the test's own, separate from the one the MIDlet shows.
    game = new PuzzleCanvas(phone.midlet);
    game.initGame();
    game.audio.disableMusic();
    // Seed 7 makes the game's random draws repeat from run to run.
    game.randomMain = new Random(7);
    call("startLevel", 1, 1, 1);
    game.readyTimer = 0;
  }

  /**
   * Finds the method by name alone, opens it for private access and calls it on game; Integer
   * arguments reach int parameters through reflection's unboxing.
   */
  Object call(String name, Object... args) throws Exception {
    for (Method method : PuzzleCanvas.class.getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        try {
          return method.invoke(game, args);
        } catch (InvocationTargetException e) {
          // The game's own exception is rethrown in place of the reflection wrapper.
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Lays resting cells where rows[row][col] is not -1, in the places the game lands them. */
  void lay(int[][] rows) throws Exception {
    // The board and the column counts are emptied first, so earlier layings leave nothing behind.
    call("clearBoardState");
    game.columnCounts = new int[17];
    // Fewer than five rows leave the lower rows empty.
    for (int row = 0; row < rows.length; row++) {
      for (int col = 0; col < 5; col++) {
        if (rows[row][col] > -1) {
          // Cells sit at the game's own pixel places. For example, column 2, row 1 lies at x 20 +
          // 68 = 88 and y 21 + 34 = 55.
          call("addCell", 20 + 34 * col, 21 + 34 * row, rows[row][col], col);
        }
      }
    }
    // Neighbours are worked out once, after every cell is laid.
    call("updateNeighbors");
  }

  /** Lays a full board and plays frames until a pick is taken. */
  void layFull(int[][] rows) throws Exception {
    lay(rows);
    frames(2);
  }

  void frames(int count) throws Exception {
    for (int frame = 0; frame < count; frame++) {
      call("tickFrame");
    }
  }

  int cellAt(int col, int row) {
    return Phone.cellAt(game, col, row);
  }

  /** Waits for the board to be still, as a player would, then picks the cell at a place. */
  void pick(int col, int row) throws Exception {
    // Plays up to 30 frames while selectionState is 0, then sets the cursor straight onto the
    // place.
    for (int frame = 0; frame < 30 && game.selectionState == 0; frame++) {
      frames(1);
    }
    game.cursorX = 20 + 34 * col;
    game.cursorY = 21 + 34 * row;
    // Fire is held over one frame, so tickFrame sees the press.
    game.keyPressed(Phone.FIRE);
    frames(1);
    game.keyReleased(Phone.FIRE);
  }

  static int[] flat(int[][] rows) {
    int[] kinds = new int[25];
    for (int place = 0; place < 25; place++) {
      // Places run row by row, as in Phone.kinds: place 7 is row 1, column 2.
      kinds[place] = rows[place / 5][place % 5];
    }
    return kinds;
  }

  static int[][] withExtra(int kind, int col, int row) {
    int[][] rows = new int[5][];
    for (int r = 0; r < 5; r++) {
      // Rows are copied, so BOARD itself stays unchanged.
      rows[r] = JobsTest.BOARD[r].clone();
    }
    rows[row][col] = kind;
    return rows;
  }

  int live() {
    int count = 0;
    for (int cell = 0; cell < game.maxCells; cell++) {
      if (game.cellKind[cell] > -1) {
        count++;
      }
    }
    return count;
  }

  @Test
  public void threeInALineVanishInEachDirectionButNotWhileOneFalls() throws Exception {
    // A row, a column and both diagonals, all of kind 3, and each running through column 1, row 1.
    int[][][] lines = {
        {{-1, -1, -1, -1, -1}, {3, 3, 3, -1, -1}},
        {{-1, 3, -1, -1, -1}, {-1, 3, -1, -1, -1}, {-1, 3, -1, -1, -1}},
        {{3, -1, -1, -1, -1}, {-1, 3, -1, -1, -1}, {-1, -1, 3, -1, -1}},
        {{-1, -1, 3, -1, -1}, {-1, 3, -1, -1, -1}, {3, -1, -1, -1, -1}}};
    for (int[][] line : lines) {
      lay(line);
      game.score = 0;
      game.comboLevel = 0;
      // With comboLevel 0, three cells give 30 points and leave no live cell.
      assertTrue((Boolean) call("removeMatches"));
      assertEquals(30, game.score);
      assertEquals(0, live());

      lay(line);
      // Marking the shared cell at column 1, row 1 as falling keeps the whole line in place.
      game.cellFalling[cellAt(1, 1)] = 1;
      assertFalse((Boolean) call("removeMatches"));
      assertEquals(3, live());
    }
  }

  @Test
  public void pointsGrowWithEachCascadeOfAMove() throws Exception {
    game.comboLevel = 0;
    game.score = 0;
    lay(new int[][] {{2, 2, 2, -1, -1}});
    call("removeMatches");
    assertEquals(30, game.score);
    // comboLevel is not reset between the two lines, so the second line adds 60, twice the first's
    // 30.
    lay(new int[][] {{-1, -1, 4, 4, 4}});
    call("removeMatches");
    assertEquals(90, game.score);
  }

  @Test
  public void everyNeighbourSwapsAMoveWithoutALineIsPlayedBackAndAFarPickIsDropped() throws Exception {
    layFull(JobsTest.BOARD);
    int centre = cellAt(2, 2);
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        if (dx == 0 && dy == 0) {
          continue;
        }
        int other = cellAt(2 + dx, 2 + dy);
        pick(2, 2);
        pick(2 + dx, 2 + dy);
        assertTrue(game.swapPhase > 0);
        // advanceSwap is called until phase 999, by which point the two cells have traded places.
        while (game.swapPhase != 999) {
          call("advanceSwap");
        }
        assertEquals(20 + 34 * (2 + dx), game.cellX[centre]);
        assertEquals(21 + 34 * (2 + dy), game.cellY[centre]);
        assertEquals(20 + 34 * 2, game.cellX[other]);
        assertEquals(21 + 34 * 2, game.cellY[other]);
        // BOARD has no line that a swap with the centre can make. Frames play until the swap and
        // its undo are both done, and then the board matches BOARD again with no points given.
        for (int frame = 0; frame < 20 && (game.swapPhase != 0 || game.undoPhase != 0); frame++) {
          frames(1);
        }
        assertArrayEquals(flat(JobsTest.BOARD), Phone.kinds(game));
        assertEquals(0, game.score);
      }
    }

    // A pick three places away drops the first pick instead of swapping.
    pick(0, 0);
    assertTrue(game.swapB > -1);
    pick(3, 3);
    assertEquals(-1, game.swapB);
    assertEquals(0, game.swapPhase);
  }

  @Test
  public void extrasHaveTheirEffects() throws Exception {
    // a bomb in a corner takes the three cells beside it
    layFull(withExtra(10, 0, 0));
    game.score = 0;
    pick(0, 0);
    // The bomb and its three neighbours are 4 cells: 40 points, and 25 minus 4 leaves 21.
    assertEquals(40, game.score);
    assertEquals(21, live());

    layFull(withExtra(11, 2, 2));
    game.timeLeft = 100;
    pick(2, 2);
    // Kind 11 refills the clock from 100 to within one unit of maxTime.
    assertTrue(game.timeLeft >= game.maxTime - 1);

    layFull(withExtra(13, 2, 2));
    pick(2, 2);
    // Kind 13 starts the joker timer. The next pick then removes its cell at once, and no first
    // pick is held.
    assertTrue(game.jokerTimer > 0);
    pick(0, 0);
    assertEquals(-1, cellAt(0, 0));
    assertEquals(-1, game.swapB);

    layFull(withExtra(12, 2, 2));
    // The joker from the step before may still be running, so it is stopped before kind 12 is
    // picked.
    game.jokerTimer = 0;
    pick(2, 2);
    // Kind 12 clears the whole board. Within 18 frames round 2 starts, with a quota of 30.
    assertEquals(0, live());
    frames(18);
    assertEquals(2, game.levelCount);
    assertEquals(30, game.remainingMonsters);

    // the treasure chest gives one of clock, go and joker, and each of them in time
    boolean[] seen = new boolean[3];
    for (int seed = 0; seed < 40; seed++) {
      // Each seed restarts level 1 with its own random source, so the tries draw different
      // effects.
      call("startLevel", 1, 1, 1);
      game.readyTimer = 0;
      game.randomMain = new Random(seed);
      layFull(withExtra(14, 2, 2));
      game.timeLeft = 100;
      pick(2, 2);
      boolean[] effect = {game.timeLeft >= game.maxTime - 1, game.goTimer > 0, game.jokerTimer > 0};
      int effects = 0;
      for (int e = 0; e < 3; e++) {
        effects += effect[e] ? 1 : 0;
        seen[e] |= effect[e];
      }
      assertEquals(1, effects);
    }
    assertArrayEquals(new boolean[] {true, true, true}, seen);
  }

  @Test
  public void highScoreRankingMovesLowerPlacesDownAndTiesDoNotEnter() throws Exception {
    // Level 2 ranks scores in scoreTable[1].
    game.levelNumber = 2;
    game.scoreTable[1] = new int[] {300, 200, 100};
    String[] names = {"FIRST   ", "SECOND  ", "THIRD   "};
    for (int rank = 0; rank < 3; rank++) {
      game.nameChars[1][rank] = names[rank].toCharArray();
    }
    game.score = 250;
    // 250 lies between 300 and 200, so it takes rank 2. 200 moves to rank 3, 100 drops out, the
    // new place gets the name AAAAAAAA, and the name entry (12) opens.
    call("recordScore");
    assertEquals(2, game.entryRank);
    assertEquals(12, game.screenState);
    assertArrayEquals(new int[] {300, 250, 200}, game.scoreTable[1]);
    assertEquals("FIRST   ", new String(game.nameChars[1][0]));
    assertEquals("AAAAAAAA", new String(game.nameChars[1][1]));
    assertEquals("SECOND  ", new String(game.nameChars[1][2]));

    game.score = 200;
    call("recordScore");
    // A tie with the lowest score, 200, does not enter: entryRank is 99, the menu (2) shows and
    // the table is unchanged.
    assertEquals(99, game.entryRank);
    assertEquals(2, game.screenState);
    assertArrayEquals(new int[] {300, 250, 200}, game.scoreTable[1]);

    game.score = 400;
    call("recordScore");
    // 400 tops the table and pushes each name down one place.
    assertEquals(1, game.entryRank);
    assertArrayEquals(new int[] {400, 300, 250}, game.scoreTable[1]);
    assertEquals("FIRST   ", new String(game.nameChars[1][1]));
    assertEquals("AAAAAAAA", new String(game.nameChars[1][2]));
  }

  @Test
  public void recordStoreKeepsSettingsScoresNamesAndTheSavedGame() throws Exception {
    layFull(withExtra(14, 4, 4));
    game.musicOn = false;
    game.effectsOn = false;
    game.language = -1;
    // Each level table has its entry at a different rank, so a mix-up of levels or ranks would
    // show.
    game.scoreTable = new int[][] {{20971500, 0, 0}, {0, 12340, 0}, {0, 0, 10}};
    game.nameChars[2][1] = "ZZ  TOP ".toCharArray();
    // Save and quit from the menu of a paused game
    game.levelNumber = 3;
    game.levelCount = 7;
    game.timeLeft = 300;
    game.score = 123450;
    game.remainingMonsters = 31;
    game.continueMode = true;
    game.screenState = 2;
    game.menuAction = 5;
    // updateMenu with menuAction 5 on a paused menu writes the settings, tables, names and game to
    // the record store.
    call("updateMenu");

    // A second canvas reads all of it back in initGame.
    PuzzleCanvas later = new PuzzleCanvas(phone.midlet);
    later.initGame();
    assertFalse(later.musicOn);
    assertFalse(later.effectsOn);
    assertEquals(-1, later.language);
    for (int level = 0; level < 3; level++) {
      assertArrayEquals(game.scoreTable[level], later.scoreTable[level]);
    }
    assertEquals("ZZ  TOP ", new String(later.nameChars[2][1]));
    assertEquals(3, later.savedLevel);
    assertEquals(7, later.savedRound);
    assertEquals(300, later.savedTime);
    assertEquals(123450, later.savedScore);
    assertEquals(31, later.savedMonsters);
    // Saved cells follow the slot order of the live cells.
    int saved = 0;
    for (int cell = 0; cell < game.maxCells; cell++) {
      if (game.cellKind[cell] > -1) {
        assertEquals(game.cellX[cell], later.savedCellX[saved]);
        assertEquals(game.cellY[cell], later.savedCellY[saved]);
        assertEquals(game.cellKind[cell], later.savedKind[saved]);
        assertEquals(game.cellGroup[cell], later.savedGroup[saved]);
        saved++;
      }
    }
    assertEquals(25, saved);
  }
}
