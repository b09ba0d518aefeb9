/*
 * Plays each of the game's jobs end to end through a Phone. The Phone starts the MIDlet headless
 * and drives the canvas with key presses, and each test then reads the canvas's fields. Tests that
 * restart put the new Phone in the phone field, so end() stops the game thread that is running
 * last. A restart keeps the in-memory record store, which is how settings, scores and a saved game
 * are checked across starts. Screen states are read by number: 2 is the main menu, 8 the level
 * choice and 1 play, as Phone.atMenu and Phone.play wait for them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each job the game offers, played through the MIDlet as MicroEmulator runs it. */
public class JobsTest {
  /** No line on it; the first cell swapped with the one below it makes a line across the top. */
  static final int[][] BOARD = {
      {0, 1, 1, 0, 2},
      {1, 3, 5, 1, 3},
      {2, 4, 0, 2, 4},
      {3, 5, 1, 3, 5},
      {4, 0, 2, 4, 0}};

  /**
   * Null until a test starts a Phone; end() skips it then.
   */
  Phone phone;

  @After
  public void end() {
    if (phone != null) {
      phone.end();
    }
  }

  @Test
  public void startAsksTheLanguageOnceThenShowsSplashAndMenu() {
    // A first start finds the record store empty, so the language choice (state 13) comes first.
    // Item 2 is English, as in Phone.atMenu, and it leads through the splash (10) to the menu (2).
    phone = Phone.firstStart();
    PuzzleCanvas canvas = phone.canvas;
    assertEquals(13, canvas.screenState);
    phone.menuTo(2);
    phone.press(Phone.FIRE, () -> canvas.screenState == 10);
    Phone.waitFor(() -> canvas.screenState == 2);
    assertEquals("NEW GAME", canvas.langStrings[1]);

    // On a later start the stored language skips the choice: the splash comes first, with the
    // English strings already loaded.
    phone = phone.restart();
    assertEquals(10, phone.canvas.screenState);
    assertEquals("NEW GAME", phone.canvas.langStrings[1]);
  }

  @Test
  public void mainMenuOffersItsItemsAndPlaysTheTitleTuneOnce() {
    phone = Phone.atMenu();
    PuzzleCanvas canvas = phone.canvas;
    // key 3 prints the level's names, also before any game has been played
    phone.press(51, () -> true);
    Phone.waitFor(() -> titleIs(canvas, Player.STARTED));
    assertEquals(2, canvas.menuIndex);
    // Continue is only offered while a game is paused.
    phone.press(Phone.UP, () -> canvas.menuIndex == 1);
    Phone.waitFor(() -> canvas.menuIndex == 2);
    // Four presses from item 2 would reach item 6; the highlight is expected to stop at item 5.
    for (int i = 0; i < 4; i++) {
      phone.press(Phone.DOWN, () -> true);
    }
    Phone.waitFor(() -> canvas.menuIndex == 5);

    // Once heard out, the tune is played again only after music is switched off and on.
    Phone.waitFor(() -> titleIs(canvas, Player.CLOSED));
    // Item 4 opens the options (state 5). There, the first two presses of fire turn music off and
    // on again, and the right soft key goes back to the menu, where the tune must start over.
    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> canvas.screenState == 5);
    phone.press(Phone.FIRE, () -> !canvas.musicOn);
    phone.press(Phone.FIRE, () -> canvas.musicOn);
    phone.press(Phone.SOFT_RIGHT, () -> canvas.screenState == 2);
    Phone.waitFor(() -> titleIs(canvas, Player.STARTED));
  }

  /**
   * A null player counts as being in no state, so this stays false until the title player exists.
   */
  static boolean titleIs(PuzzleCanvas canvas, int state) {
    Player title = canvas.audio.titlePlayer;
    return title != null && title.getState() == state;
  }

  @Test
  public void levelSelectStartsRoundOneWithTheLevelsKinds() {
    phone = Phone.atMenu();
    PuzzleCanvas canvas = phone.canvas;
    Phone.waitFor(() -> titleIs(canvas, Player.CLOSED));
    phone.press(Phone.FIRE, () -> canvas.screenState == 8);
    // One press right moves the choice from level 1 to level 2.
    phone.press(Phone.RIGHT, () -> canvas.menuLevel == 2 && canvas.menuVisible[6] > -1);
    assertEquals(-1, canvas.menuVisible[7]);
    phone.press(Phone.FIRE, () -> canvas.screenState == 1);
    // Round one of level 2 asks for 25 cells, with kinds 0 to 6 (kindRange 7).
    assertEquals(1, canvas.levelCount);
    assertEquals(25, canvas.remainingMonsters);
    assertEquals(7, canvas.kindRange);
    Phone.waitFor(() -> canvas.audio.gamePlayer != null && canvas.audio.gamePlayer.getState() == Player.STARTED);
    Phone.waitFor(() -> canvas.autoTimer > 0 && canvas.cellsStatic);
    int cells = 0;
    for (int cell = 0; cell < canvas.maxCells; cell++) {
      if (canvas.cellKind[cell] > -1) {
        cells++;
        // an extra (kinds 10 and up) may turn up at any time
        assertTrue(canvas.cellKind[cell] < 7 || canvas.cellKind[cell] >= 10);
      }
    }
    // 25 live cells fill the 5 by 5 board.
    assertEquals(25, cells);
  }

  @Test
  public void swappingNeighboursIntoALineClearsItAndScores() {
    phone = Phone.atMenu().play(1);
    PuzzleCanvas canvas = phone.canvas;
    phone.setBoard(BOARD);
    phone.moveHand(0, 0);
    // The first pick is held once swapB names a slot. The second pick, on the cell below, makes
    // the top-row line.
    phone.press(Phone.FIRE, () -> canvas.swapB > -1);
    phone.moveHand(0, 1);
    // Three cells at 10 points each give at least 30, and the quota drops from 25 to at most 22.
    phone.press(Phone.FIRE, () -> canvas.score >= 30 && canvas.remainingMonsters <= 22);
  }

  @Test
  public void bombClearsItsEightNeighbours() {
    phone = Phone.atMenu().play(1);
    PuzzleCanvas canvas = phone.canvas;
    int[][] board = {BOARD[0], BOARD[1], {2, 4, 10, 2, 4}, BOARD[3], BOARD[4]};
    phone.setBoard(board);
    phone.moveHand(2, 2);
    // The bomb and its eight neighbours are 9 cells: 9 times 10 gives 90 points, and 25 minus 9
    // leaves at most 16.
    phone.press(Phone.FIRE, () -> canvas.score >= 90 && canvas.remainingMonsters <= 16);
  }

  @Test
  public void clearingTheQuotaStartsTheNextRoundAndTimeOutEndsTheGame() {
    phone = Phone.atMenu().play(1);
    PuzzleCanvas canvas = phone.canvas;
    // A quota of 0 ends round one, and round 2 asks for 30 cells.
    canvas.remainingMonsters = 0;
    Phone.waitFor(() -> canvas.levelCount == 2 && canvas.remainingMonsters == 30);
    assertTrue(canvas.timeLeft <= 260);

    // With one unit left the clock runs out. The test waits until the time is below -8 before fire
    // leaves play for the name entry (12).
    canvas.timeLeft = 1;
    Phone.waitFor(() -> canvas.timeUp && canvas.timeLeft < -8);
    phone.press(Phone.FIRE, () -> canvas.screenState != 1);
    assertEquals(12, canvas.screenState);
  }

  @Test
  public void pauseOpensTheMenuAndContinueResumesTheSameBoard() {
    phone = Phone.atMenu().play(1);
    PuzzleCanvas canvas = phone.canvas;
    int[] kinds = canvas.cellKind.clone();
    // The right soft key pauses into the main menu, with Continue (item 1) highlighted.
    phone.press(Phone.SOFT_RIGHT, () -> canvas.screenState == 2);
    assertTrue(canvas.continueMode);
    assertEquals(1, canvas.menuIndex);
    phone.press(Phone.FIRE, () -> canvas.screenState == 1);
    assertFalse(canvas.continueMode);
    assertArrayEquals(kinds, canvas.cellKind);
  }

  @Test
  public void highScoreTakesANameIsStoredAndShownInTheTables() {
    phone = Phone.atMenu().play(1);
    PuzzleCanvas canvas = phone.canvas;
    canvas.score = 500;
    canvas.timeLeft = 1;
    Phone.waitFor(() -> canvas.timeUp && canvas.timeLeft < -8);
    phone.press(Phone.FIRE, () -> canvas.screenState == 12);
    assertEquals(1, canvas.entryRank);
    // Up changes the first letter from A to B, and right moves the letter cursor. Fire then stores
    // the name and shows the tables (11).
    phone.press(Phone.UP, () -> canvas.nameChars[0][0][0] == 'B');
    phone.press(Phone.RIGHT, () -> canvas.letterCursor == 1);
    phone.press(Phone.FIRE, () -> canvas.screenState == 11);
    assertEquals(500, canvas.scoreTable[0][0]);
    assertEquals("BAAAAAAA", canvas.playerNames[0][0]);
    assertEquals("NOBODY", canvas.playerNames[0][1]);

    phone = phone.restart();
    PuzzleCanvas later = phone.canvas;
    assertEquals(500, later.scoreTable[0][0]);
    Phone.waitFor(() -> later.screenState == 2);
    // After the restart, options item 4 opens the same tables, and their pages turn with right and
    // left.
    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> later.screenState == 5);
    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> later.screenState == 11);
    assertEquals("BAAAAAAA", later.playerNames[0][0]);
    phone.press(Phone.RIGHT, () -> later.pageNumber == 1);
    phone.press(Phone.RIGHT, () -> later.pageNumber == 2);
    phone.press(Phone.LEFT, () -> later.pageNumber == 1);
  }

  @Test
  public void optionsSwitchMusicEffectsAndLanguageAndAreStoredOnLeaving() {
    phone = Phone.atMenu();
    PuzzleCanvas canvas = phone.canvas;
    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> canvas.screenState == 5);
    // The first fire in the options toggles music; item 2 toggles effects and item 3 the language.
    phone.press(Phone.FIRE, () -> !canvas.musicOn);
    phone.menuTo(2);
    phone.press(Phone.FIRE, () -> !canvas.effectsOn);
    phone.menuTo(3);
    phone.press(Phone.FIRE, () -> "NEUES SPIEL".equals(canvas.langStrings[1]));
    // German is kept as language -1.
    assertEquals(-1, canvas.language);
    // Leaving with the right soft key stores the options, which the restart reads back.
    phone.press(Phone.SOFT_RIGHT, () -> canvas.screenState == 2);

    phone = phone.restart();
    assertFalse(phone.canvas.musicOn);
    assertFalse(phone.canvas.effectsOn);
    assertEquals("NEUES SPIEL", phone.canvas.langStrings[1]);
  }

  @Test
  public void helpHasEightPagesAndAboutIsShown() {
    phone = Phone.atMenu();
    PuzzleCanvas canvas = phone.canvas;
    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> canvas.screenState == 5);
    // Options item 5 opens help (state 4), starting at page 1.
    phone.menuTo(5);
    phone.press(Phone.FIRE, () -> canvas.screenState == 4);
    assertEquals("GOAL OF THE GAME", canvas.helpStrings[0]);
    for (int page = 2; page <= 8; page++) {
      int next = page;
      phone.press(Phone.RIGHT, () -> canvas.pageNumber == next);
    }
    // The condition is met once rightHeld reads 0, and the page must still be 8 after the extra
    // press.
    phone.press(Phone.RIGHT, () -> canvas.rightHeld == 0);
    assertEquals(8, canvas.pageNumber);
    phone.press(Phone.LEFT, () -> canvas.pageNumber == 7);
    phone.press(Phone.SOFT_RIGHT, () -> canvas.screenState == 2);

    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> canvas.screenState == 5);
    // Options item 6 shows the about screen (9).
    phone.menuTo(6);
    phone.press(Phone.FIRE, () -> canvas.screenState == 9);
  }

  @Test
  public void quitEndsTheMidlet() {
    phone = Phone.atMenu();
    PuzzleCanvas canvas = phone.canvas;
    // Main menu item 5 quits. The game thread ends, and the emulator no longer holds this MIDlet
    // as current.
    phone.menuTo(5);
    phone.press(Phone.FIRE, () -> !canvas.gameThread.isAlive());
    assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
  }

  @Test
  public void loadGameRestoresThePausedGameOnALaterStart() {
    phone = Phone.atMenu();
    PuzzleCanvas canvas = phone.canvas;
    phone.menuTo(3);
    // With no saved game, item 3 only starts the penalty timer, and the menu stays.
    phone.press(Phone.FIRE, () -> canvas.penaltyTimer > 0);
    assertEquals(2, canvas.screenState);
    phone.menuTo(2);
    phone.play(3);
    // round 3 of the hard level plays with a kind more than its 8
    for (int round = 2; round <= 3; round++) {
      int next = round;
      // Each zeroed quota ends one round; the loop waits for rounds 2 and 3.
      canvas.remainingMonsters = 0;
      Phone.waitFor(() -> canvas.levelCount == next);
    }
    Phone.waitFor(() -> canvas.autoTimer > 0 && canvas.cellsStatic);
    // Pausing shows the menu in Continue mode, so item 5 saves the game as it quits.
    phone.press(Phone.SOFT_RIGHT, () -> canvas.screenState == 2);
    int[] kinds = Phone.kinds(canvas);
    phone.menuTo(5);
    // Score and time are read just before the save, for the later comparison.
    int score = canvas.score;
    int time = canvas.timeLeft;
    phone.press(Phone.FIRE, () -> !canvas.gameThread.isAlive());

    // a later start that only visits the options keeps the stored game
    phone = phone.restart();
    PuzzleCanvas between = phone.canvas;
    Phone.waitFor(() -> between.screenState == 2);
    phone.menuTo(4);
    phone.press(Phone.FIRE, () -> between.screenState == 5);
    phone.press(Phone.SOFT_RIGHT, () -> between.screenState == 2);

    phone = phone.restart();
    PuzzleCanvas later = phone.canvas;
    Phone.waitFor(() -> later.screenState == 2);
    // Item 3 loads the stored game: level 3, round 3 with 9 kinds, and the same score, time and
    // board.
    phone.menuTo(3);
    phone.press(Phone.FIRE, () -> later.screenState == 1);
    assertEquals(3, later.levelNumber);
    assertEquals(3, later.levelCount);
    assertEquals(9, later.kindRange);
    assertEquals(score, later.score);
    assertEquals(time, later.savedTime);
    assertArrayEquals(kinds, Phone.kinds(later));
  }
}
