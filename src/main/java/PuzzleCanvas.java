/*
 * Runs a match-three puzzle game on a full-screen canvas. A game thread calls tickFrame, repaints,
 * then sleeps frameDelay ms; tickFrame runs either the board logic (updateGame) or the menu logic
 * (updateMenu) depending on screenState. Cells live in parallel arrays indexed by slot: position,
 * kind, column group, falling flag, shake and eight neighbour links. Floating score texts,
 * explosions and hints use pooled slot arrays in the same way. Key events set held flags that the
 * frame logic reads and clears, and keyPressed and tickFrame share the canvas lock. initGame has
 * to run before startThread, because it allocates every array the frame code reads, loads the
 * stored settings and save, and picks the first screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class PuzzleCanvas extends FullCanvas implements Runnable {
   /**
    * Created by startThread; its run loop exits once quitRequested is set and then calls
    * midlet.destroyApp(false).
    */
   Thread gameThread;
   private MonsterPuzzle midlet;
   long lockTime;
   int bonusCount;
   int actionFlag;
   /**
    * Rank 1 to 3 that recordScore gave the last score within its level, or 99 when it made no
    * entry; name entry uses entryRank - 1 as the nameChars row, so it must be 1..3 while screen 12
    * is active.
    */
   int entryRank;
   /**
    * Monsters still to clear in this round; each matched cell and each exploded cell of kind 10 or
    * lower takes one off, and at zero updateGame explodes the whole board and starts goTimer.
    */
   int remainingMonsters;
   /**
    * Set to 5 whenever a match is removed; while it is above zero the gravity and refill step in
    * updateGame is skipped, so explosions show before cells drop into the gaps.
    */
   int flashTimer;
   int savedMonsters;
   int screenWidth;
   int screenHeight;
   int menuState;
   /**
    * 1 after a fire press that the frame logic has not yet consumed; keyReleased, setScreen and
    * the board and menu handlers set it back to 0.
    */
   int fireHeld;
   /**
    * savedLevel through savedScore, with savedMonsters and the savedCell arrays, hold one
    * suspended game as written to and read from the record store; savedRound above zero is what
    * lets the main menu restore it.
    */
   int savedLevel;
   int savedRound;
   int savedTime;
   int savedScore;
   int drawY;
   /**
    * Highlighted menu entry counted from 1; keyPressed moves it up and down and updateMenu clamps
    * it per screen, for example to 2..5 on the main menu when no game is suspended.
    */
   int menuIndex;
   int scrollPos;
   /**
    * Number of ordinary monster kinds dealt out, from 6 on level 1 up to at most 10; new cells get
    * kinds 0 to kindRange - 1.
    */
   int kindRange;
   /**
    * Frames left in the cleared-board phase; 17 is set on every clear, and when it reaches 0
    * updateGame starts the next round through startLevel.
    */
   int goTimer;
   int frameDelay;
   /**
    * Reset on every screen change and round start and raised once per tickFrame; updateGame runs
    * the no-move check on every 50th frame and the refill on every second frame from it.
    */
   int frameCounter;
   int animFrame;
   int selectedCell;
   int gridX;
   /**
    * Pixel position of the hand cursor; a fire press only hits a cell whose cellX and cellY equal
    * it exactly, so moves step by the 34 px pitch, and -10 or -40 keep it off the board.
    */
   int cursorX;
   int cursorY;
   int bonusTimer;
   /**
    * Frames of joker mode; while above zero a fire press explodes the cell under the cursor
    * instead of picking it, and the faces twitch at random.
    */
   int jokerTimer;
   int centerX;
   int gridY;
   int frameState;
   /**
    * Shared page counter: help pages 1 to 8 on screen 4, the level shown (0 to 2) on the
    * high-score screen 11, and the level number during name entry on screen 12.
    */
   int pageNumber;
   /**
    * Difficulty 1 to 3 chosen on the level screen; the score and name tables are indexed with
    * levelNumber - 1.
    */
   int levelNumber;
   /**
    * Game time in frames, capped at maxTime; once the ready banner is gone it falls by one per
    * frame down to -10, time runs out at 0, and the keys only file the score once it is below -8.
    */
   int timeLeft;
   int maxTime;
   int spareCounter;
   int spareFlag;
   int introTicks;
   int introPhase;
   int menuTicks;
   /**
    * Score in points; every award is a multiple of 10, which the record store relies on by saving
    * score / 10.
    */
   int score;
   /**
    * Number of match waves since the last fire press; removeMatches raises it after each wave, so
    * chain reactions pay more per cell.
    */
   int comboLevel;
   /**
    * Set by the quit menu entry or stopThread; run checks it between frames, so the current frame
    * always completes.
    */
   boolean quitRequested;
   /**
    * Set when timeLeft reaches 0; it freezes the board logic and shows the game-over image until
    * the player files the score.
    */
   boolean timeUp;
   boolean paused;
   boolean tutorialSeen;
   boolean effectsOn;
   boolean pendingReset;
   /**
    * True while a started game has been left for the main menu; it adds the continue entry, makes
    * quit copy the board into the save fields, and startLevel clears it.
    */
   boolean continueMode;
   /**
    * Menu screens are only drawn when this is true and paint clears it, so any change to a menu
    * must set it; the board screen is drawn every frame regardless.
    */
   boolean redrawNeeded;
   boolean musicOn;
   boolean messagesActive;
   boolean selectionLocked;
   boolean levelWon;
   boolean ignoreInput;
   /**
    * menuSoundPending, the pendingSound flags, levelWon and ignoreInput are one-frame requests:
    * clearRequests resets them at the start of tickFrame and flushSoundRequests turns the set ones
    * into audio.onEvent calls at its end.
    */
   boolean menuSoundPending;
   boolean pendingSoundOne;
   boolean pendingSoundFour;
   boolean pendingSoundThree;
   boolean pendingSoundEight;
   boolean pendingSoundNine;
   boolean pendingSoundSeven;
   /**
    * True when the board or a menu is idle; keycode -7 only leaves the board or sets actionFlag
    * while it holds, and updateMenu sets it every frame, so on menu screens -7 always works as
    * back.
    */
   boolean cellsStatic;
   Image lineImage;
   Image backPattern;
   Image titleLogo;
   Image spareImage;
   Image handImage;
   Image splashLogo;
   Image menuArrow;
   Image cursorImage;
   Image timerBar;
   Image readyImage;
   Image gameOverImage;
   Image greatImage;
   /**
    * Indexed by monster kind 0 to 9; faceImagesActive holds the variant drawn while a cell's
    * cellShake is above zero.
    */
   Image[] faceImages;
   Image[] faceImagesActive;
   Image[] explosionImages;
   /**
    * Indexed by kind - 10: bomb, clock, go, joker and treasure chest, in the order
    * triggerCellEffect handles kinds 10 to 14.
    */
   Image[] extraImages;
   Image[] borderImages;
   /**
    * Frames the bottom status line shows currentMessage instead of the timer bar and score;
    * setMessage sets 16 and the joker 100.
    */
   int messageTimer;
   int cancelTimer;
   /**
    * Frames during which the main menu shows langStrings[22]; set to 10 when restore is chosen
    * while no saved round exists.
    */
   int penaltyTimer;
   /**
    * -1 selects the DE text files and any other value the EN ones; 0 means no choice yet and makes
    * initGame open the language screen.
    */
   int language;
   String currentMessage;
   short spareShort;
   /**
    * Selects the branch of updateMenu, updateGame and paint that runs: 1 board, 2 main menu, 4
    * help, 5 options, 8 level choice, 9 info, 10 splash, 11 high scores, 12 name entry, 13
    * language choice.
    */
   int screenState;
   /**
    * Round within the current level, 1 on a new game and one higher after each cleared board;
    * startLevel derives the monster quota, the time and the kind count from it.
    */
   int levelCount;
   int letterCursor;
   /**
    * Last horizontal arrow pressed, 1 for left and 2 for right; paint highlights the matching "<<"
    * or ">>" with it.
    */
   int menuDirection;
   /**
    * Set from menuIndex by a fire press; updateMenu acts on it and zeroes it at the end of the
    * frame, so each press is handled exactly once.
    */
   int menuAction;
   int menuReady;
   int menuCount;
   /**
    * Level picked on the level screen, 1 to 3; it also decides how many faces that screen shows.
    */
   int menuLevel;
   /**
    * Becomes 1 the first time a round is ready for a pick; until then the swap and undo animations
    * and match removal do not run.
    */
   int autoTimer;
   /**
    * Frames of the ready banner at the start of a fresh round; the board logic, timer and floating
    * messages wait while it is above zero.
    */
   int readyTimer;
   /**
    * upHeld, downHeld, rightHeld and leftHeld are 1 after a press; the frame logic clears them
    * when it uses them, so one press moves one step.
    */
   short upHeld = 0;
   short downHeld = 0;
   short rightHeld = 0;
   short leftHeld = 0;
   /**
    * Board geometry in pixels: cells are 32 px with a 2 px gap, giving a 34 px pitch; cellX and
    * cellY hold a cell's centre, and its image is drawn cellPad = 16 px up and left of it.
    */
   int cellSize = 32;
   int cellPad = 16;
   int gridCols = 5;
   int gridRows = 5;
   int cellGap = 2;
   int leftMargin = 4;
   int topMargin = 14;
   /**
    * Parallel per-slot cell arrays of length maxCells; cellKind -1 marks a free slot, 0 to 9 are
    * monsters and 10 to 14 extras.
    */
   int[] cellX;
   int[] cellY;
   int[] cellKind;
   int[] cellDropTimer;
   /**
    * 1 while a cell has nothing beneath it and drops 34 px per frame; match checks ignore falling
    * cells.
    */
   int[] cellFalling;
   int[] cellMatched;
   int[] swapDx;
   int[] swapDy;
   /**
    * Column 0 to 4 the cell is counted in, used as the index into columnCounts; a swap exchanges
    * it together with the positions.
    */
   int[] cellGroup;
   /**
    * Frames left to draw the cell with its active face; cursor hover, falling and random twitches
    * set it.
    */
   int[] cellShake;
   int[] savedCellX;
   int[] savedCellY;
   int[] savedKind;
   int[] savedGroup;
   /**
    * neighbors[slot][dir] is the slot of the live cell one pitch away in direction dir, or -1;
    * updateNeighbors rebuilds it from exact positions.
    */
   int[][] neighbors;
   int[] menuX;
   int[] menuY;
   /**
    * Per face on the level screen: -1 hidden, 0 plain face, above 0 frames left showing the active
    * face.
    */
   int[] menuVisible;
   /**
    * 0 when idle, 1 to 35 while a swap that made no match slides back one pixel per step.
    */
   int undoPhase;
   int maxCells = 100;
   /**
    * Search start for a free cell slot, not a count; updateGame resets it to 0 each frame and the
    * add helpers pre-increment it, so slot 0 is never filled by them.
    */
   int cellCount = 0;
   Random randomMain;
   Random randomFx;
   Random randomSpawn;
   /**
    * Filled from rand.dat; randomKind walks it cyclically from randomIndex.
    */
   int[] randomTable;
   int randomIndex = 0;
   int flashX;
   int flashY;
   int maxExplosions = 100;
   int[] explodeX;
   int[] explodeY;
   int[] explodeFrame;
   int[] explodeTimer;
   /**
    * explodeCount, messageCount and hintCount are search starts for free slots, used the same way
    * as cellCount.
    */
   int explodeCount;
   int[] messageX;
   int[] messageY;
   int[] messageTimers;
   String[] messages;
   int maxMessages = 100;
   int messageCount;
   int maxHints = 10;
   int[] hintX;
   int[] hintY;
   int[] hintTimer;
   int[] hintStep;
   int[] hintKind;
   int[] hintFrame;
   int hintCount;
   int barWidth = 0;
   int startLevelNo = 1;
   int spawnCounter;
   String[] langStrings;
   String[] helpStrings;
   SoundManager audio;
   /**
    * nameChars[level][rank][letter], 8 letters per name, with a space meaning an empty letter.
    */
   char[][][] nameChars;
   /**
    * scoreTable[level][rank] with rank 0 the best; the store saves values divided by 10, so they
    * stay multiples of 10.
    */
   int[][] scoreTable;
   /**
    * Display strings built from nameChars whenever the high-score screen opens.
    */
   String[][] playerNames;
   /**
    * swapB is the first cell picked and swapA the cell under the cursor at the latest press; -1
    * means none.
    */
   int swapA;
   int swapB;
   /**
    * 0 after a cancelled pick or while cells fall, 1 waiting for a first pick, 2 with swapB
    * picked; updateGame recomputes it from swapB every frame.
    */
   int selectionState = 0;
   /**
    * 0 when idle, 1 to 35 while the two cells slide toward each other, 999 once the swap is done
    * and awaits the match check in removeMatches.
    */
   int swapPhase;
   /**
    * Indices into neighbors; updateNeighbors stores under dirLeft the cell 34 px to the right on
    * screen and under dirRight the one to the left, the diagonals are mirrored the same way, and
    * up and down follow the screen.
    */
   int dirUp = 0;
   int dirDown = 1;
   int dirRight = 2;
   int dirLeft = 3;
   int dirUpRight = 4;
   int dirUpLeft = 5;
   int dirDownRight = 6;
   int dirDownLeft = 7;
   int nameLength = 8;
   /**
    * Live cells per column, raised by the add helpers and lowered on every removal; the refill
    * adds a cell to any column holding fewer than gridRows.
    */
   int[] columnCounts;
   static Image fontLight;
   static Image fontDark;
   static int fontHeight = 9;
   /**
    * fontTable[glyph][0] is the glyph's x offset inside the font strip image and
    * fontTable[glyph][1] its width in pixels.
    */
   static int[][] fontTable;
   static final int ALIGN_LEFT = 0;
   static final int ALIGN_RIGHT = 1;
   static final int ALIGN_CENTER = 3;

   /**
    * Sets a fixed 176 x 208 pixel screen with centre x 88; arrays, resources and the first screen
    * are set up later by initGame.
    */
   public PuzzleCanvas(MonsterPuzzle midlet) {
      super();
      this.screenWidth = 176;
      this.screenHeight = 208;
      this.centerX = 88;
      this.audio = new SoundManager();
      this.midlet = midlet;
   }

   public void onPause() {
      this.hideNotify();
   }

   /**
    * Reads 999 bytes into randomTable[0..998]; each is cast to a signed byte, so bytes above 127
    * are stored as negatives, and a stream that ends early fills the rest with -1. An I/O error
    * returns before the garbage collection.
    */
   private void loadRandomTable(String path) {
      DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));

      try {
         for (int i = 0; i < 999; ++i) {
            this.randomTable[i] = (byte) stream.read();
         }
      } catch (IOException e) {
         e.printStackTrace();
         return;
      }

      System.gc();
   }

   /**
    * Appends .png to the path; an image that cannot be read yields null, which is what the
    * caller's field then holds.
    */
   private Image loadImage(String path) {
      Image image = null;

      try {
         image = Image.createImage(path + ".png");
      } catch (IOException e) {
      }

      return image;
   }

   /**
    * Stage 0 loads every image the game draws; stage 1 only drops the splash logo so its memory
    * can be collected. Garbage collection runs before and after either stage.
    */
   private void loadImages(int stage) {
      System.gc();
      if (stage == 0) {
         this.greatImage = this.loadImage("/res/great");
         this.gameOverImage = this.loadImage("/res/gameover");
         this.readyImage = this.loadImage("/res/ready");
         this.lineImage = this.loadImage("/res/line");
         this.cursorImage = this.loadImage("/res/cursor");
         this.timerBar = this.loadImage("/res/zeit");
         this.menuArrow = this.loadImage("/res/menu_arrow");
         this.splashLogo = this.loadImage("/res/gamgo");
         this.titleLogo = this.loadImage("/res/titellogo");
         this.handImage = this.loadImage("/res/hand");
         this.backPattern = this.loadImage("/res/backpattern208");
         this.borderImages = new Image[8];

         int index;
         // Border files 1 to 8 go to indices 0 to 7; paint draws indices 0 to 3 as the four
         // corners and 4 to 7 as the left, right, top and bottom edges.
         for (index = 1; index < 9; ++index) {
            this.borderImages[index - 1] = this.loadImage("/res/border" + index);
         }

         this.faceImages = new Image[10];
         this.faceImagesActive = new Image[10];

         // Face file n+1 is monster kind n; the file with the added a is the active variant of the
         // same face.
         for (index = 1; index < 11; ++index) {
            this.faceImages[index - 1] = this.loadImage("/res/face" + index);
            this.faceImagesActive[index - 1] = this.loadImage("/res/face" + index + "a");
         }

         this.extraImages = new Image[5];
         this.extraImages[0] = this.loadImage("/res/extra_bomb");
         this.extraImages[1] = this.loadImage("/res/extra_clock");
         this.extraImages[2] = this.loadImage("/res/extra_go");
         this.extraImages[3] = this.loadImage("/res/extra_joker");
         this.extraImages[4] = this.loadImage("/res/extra_treasurechest");
         this.explosionImages = new Image[6];

         for (index = 1; index < 7; ++index) {
            this.explosionImages[index - 1] = this.loadImage("/res/explo" + index);
         }
      }

      if (stage == 1) {
         this.splashLogo = null;
      }

      System.gc();
   }

   /**
    * font.dat is read with readLine: the first entry is skipped, the second gives the glyph count,
    * and each further entry is split at commas. Any failure prints a message and leaves fontTable
    * partly filled, or null if the count was never read.
    */
   public void loadFonts() {
      try {
         fontLight = Image.createImage("/res/font1.png");
         fontDark = Image.createImage("/res/font2.png");
      } catch (Exception e) {
         System.out.println("EF");
      }

      try {
         InputStream resourceAsStream = this.getClass().getResourceAsStream("/res/font.dat");
         System.out.println("-------------------------");
         System.out.println("Loading Font.dat");
         this.readLine(resourceAsStream);
         int lineCount = Integer.parseInt(this.readLine(resourceAsStream));
         System.out.println("> FONT LINES=" + lineCount);
         fontTable = new int[lineCount][2];

         // each line lists comma-terminated values; the first one is skipped
         for (int row = 0; row < lineCount; ++row) {
            String line = this.readLine(resourceAsStream);
            int length = line.length();
            int column = 0;
            int valueIndex = 0;
            int comma;

            // Each token ends at a comma, so an entry without a final comma makes indexOf return
            // -1 and substring throw, and the catch skips the rest. Example: an entry "A,10,6,"
            // skips "A" and stores offset 10 and width 6.
            for (int pos = 0; pos < length; pos = comma + 1) {
               comma = line.indexOf(",", pos);
               String token = line.substring(pos, comma);
               if (column > 0) {
                  fontTable[row][valueIndex++] = Integer.parseInt(token);
               }

               ++column;
            }
         }

         resourceAsStream.close();
         System.out.println("> Loading OK!");
      } catch (Exception e) {
         System.out.println("> Load Fontdata ERR=" + e);
      }

   }

   // color 1 uses the first font image
   public void drawText(Graphics graphics, String text, int x, int y, int align, int color) {
      // The clip is saved here and restored at the end because drawGlyphs narrows it to each
      // glyph's box.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipHeight = graphics.getClipHeight();
      int clipWidth = graphics.getClipWidth();
      if (align == ALIGN_CENTER) {
         // Centred text is measured with the same 1 px overlap used while drawing, and characters
         // without a glyph count 5 px. Example: widths 6 and 7 give 5 + 6 = 11, so x moves 5 px
         // left and the text is then drawn left aligned.
         int totalWidth = 0;

         for (int pos = 0; pos < text.length(); ++pos) {
            int glyph = this.glyphIndex(text.charAt(pos));
            int width;
            if (glyph != -1) {
               width = fontTable[glyph][1];
            } else {
               width = 5;
            }

            totalWidth += width - 1;
         }

         x -= totalWidth / 2;
         align = ALIGN_LEFT;
         this.drawGlyphs(graphics, text, align, x, y, color);
      }

      if (align == ALIGN_LEFT) {
         this.drawGlyphs(graphics, text, align, x, y, color);
      }

      if (align == ALIGN_RIGHT) {
         this.drawGlyphs(graphics, text, align, x, y, color);
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Each glyph is cut from the font strip by clipping to its box at x and drawing the whole strip
    * offset px further left; neighbouring glyphs overlap by 1 px. Left mode walks forward from x,
    * right mode walks backward so x is the right edge of the text.
    */
   void drawGlyphs(Graphics graphics, String text, int mode, int x, int y, int color) {
      switch (mode) {
         case ALIGN_LEFT:
            for (int pos = 0; pos < text.length(); ++pos) {
               int glyph = this.glyphIndex(text.charAt(pos));
               // A character without a glyph leaves a 3 px gap here and a 4 px gap in right mode.
               if (glyph == -1) {
                  x += 3;
               } else {
                  int offset = fontTable[glyph][0];
                  int glyphWidth = fontTable[glyph][1];
                  graphics.setClip(x, y, glyphWidth, fontHeight);
                  if (color == 1) {
                     graphics.drawImage(fontLight, x - offset, y, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(fontDark, x - offset, y, Graphics.TOP | Graphics.LEFT);
                  }

                  x += glyphWidth - 1;
               }
            }
            break;
         case ALIGN_RIGHT: {
            for (int k = text.length() - 1; k > -1; --k) {
               int glyph = this.glyphIndex(text.charAt(k));
               if (glyph == -1) {
                  x -= 4;
               } else {
                  int offset = fontTable[glyph][0];
                  int glyphWidth = fontTable[glyph][1];
                  x -= glyphWidth - 1;
                  graphics.setClip(x, y, glyphWidth, fontHeight);
                  if (color == 1) {
                     graphics.drawImage(fontLight, x - offset, y, Graphics.TOP | Graphics.LEFT);
                  } else {
                     graphics.drawImage(fontDark, x - offset, y, Graphics.TOP | Graphics.LEFT);
                  }
               }
            }
            break;
         }
         default:
            break;
      }

   }

   /**
    * The range checks after the switch map digits to 0 to 9 and A to Z to 10 to 35; the switch
    * places some punctuation in slots 36 to 45, with ( and ) mapping to 40 and 41. Anything else,
    * lowercase letters other than c included, gives -1, which the drawing code treats as a gap.
    */
   public int glyphIndex(int ch) {
      int index = -1;
      switch (ch) {
         case 33:
            index = 38;
            break;
         case 40:
            index = ch;
            break;
         case 41:
            index = ch;
            break;
         case 44:
            index = 36;
            break;
         case 46:
            index = 37;
            break;
         case 58:
            index = 39;
            break;
         case 60:
            index = 42;
            break;
         case 62:
            index = 43;
            break;
         case 64:
            index = 45;
            break;
         case 99:
            index = 44;
      }

      if (ch > 47 && ch < 58) {
         index = ch - 48;
      } else if (ch > 64 && ch < 91) {
         index = ch - 55;
      }

      return index;
   }

   /**
    * Returns a slot to the free state: kind -1, column -1 and no neighbours; a negative cell is
    * ignored. Callers lower columnCounts themselves before calling it.
    */
   private void resetCell(int cell) {
      if (cell > -1) {
         this.cellShake[cell] = 0;
         this.cellKind[cell] = -1;
         this.cellDropTimer[cell] = 0;
         this.cellX[cell] = 0;
         this.cellY[cell] = 0;
         this.cellFalling[cell] = 0;
         this.swapDx[cell] = 0;
         this.swapDy[cell] = 0;
         this.cellMatched[cell] = 0;
         this.cellGroup[cell] = -1;
         this.neighbors[cell][0] = -1;
         this.neighbors[cell][1] = -1;
         this.neighbors[cell][2] = -1;
         this.neighbors[cell][3] = -1;
         this.neighbors[cell][4] = -1;
         this.neighbors[cell][5] = -1;
         this.neighbors[cell][6] = -1;
         this.neighbors[cell][7] = -1;
      }
   }

   /**
    * Shows message on the status line for 16 frames, replacing any message still showing.
    */
   private void setMessage(String message) {
      this.messageTimer = 16;
      this.currentMessage = message;
   }

   /**
    * A timer of -1 marks the floating message slot free.
    */
   private void resetMessage(int slot) {
      this.messageX[slot] = 0;
      this.messageY[slot] = 0;
      this.messageTimers[slot] = -1;
      this.messages[slot] = "";
   }

   /**
    * A frame of -1 marks the explosion slot free; updateGame and paint skip such slots.
    */
   private void resetExplosion(int slot) {
      this.explodeFrame[slot] = -1;
      this.explodeTimer[slot] = -1;
      this.explodeX[slot] = 0;
      this.explodeY[slot] = 0;
   }

   private void resetHint(int slot) {
      if (slot > -1) {
         this.hintTimer[slot] = -1;
         this.hintStep[slot] = -1;
         this.hintX[slot] = 0;
         this.hintY[slot] = 0;
         this.hintKind[slot] = 0;
         this.hintFrame[slot] = 0;
      }
   }

   // reads up to the next ';' and skips the two line-break characters after it
   private String readLine(InputStream stream) {
      // On an exception the text read so far is dropped and the empty string is returned.
      String line = "";
      String text = "";

      try {
         char ch;
         do {
            ch = (char) stream.read();
            if (ch != ';') {
               text = text + ch;
            }
         } while (ch != ';');

         line = text;
         stream.read();
         stream.read();
      } catch (Exception e) {
         System.out.println("readline-Fehler");
      }

      return line;
   }

   /**
    * Reads 46 entries into langStrings in the readLine format: text up to ';' followed by two
    * line-break characters. lang -1 picks the DE file and any other value the EN file; on an error
    * the remaining entries keep their old values.
    */
   private void loadLanguage(int lang) {
      String path;
      if (lang == -1) {
         path = "/res/langDE.txt";
      } else {
         path = "/res/langEN.txt";
      }

      try {
         InputStream resourceAsStream = this.midlet.getClass().getResourceAsStream(path);

         for (int index = 0; index < 46; ++index) {
            String text = "";

            char ch;
            do {
               ch = (char) resourceAsStream.read();
               if (ch != ';') {
                  text = text + ch;
               }
            } while (ch != ';');

            this.langStrings[index] = text;
            resourceAsStream.read();
            resourceAsStream.read();
         }

         resourceAsStream.close();
      } catch (Exception e) {
         System.out.println("Fehler beim Sprachdatei-Lesen.");
      }

   }

   /**
    * Same format with 120 entries; the help screen shows 13 per page, so its eight pages use
    * indices 0 to 103.
    */
   private void loadHelp(int lang) {
      String path;
      if (lang == -1) {
         path = "/res/hilfeDE.txt";
      } else {
         path = "/res/hilfeEN.txt";
      }

      try {
         InputStream resourceAsStream = this.midlet.getClass().getResourceAsStream(path);

         for (int index = 0; index < 120; ++index) {
            String text = "";

            char ch;
            do {
               ch = (char) resourceAsStream.read();
               if (ch != ';') {
                  text = text + ch;
               }
            } while (ch != ';');

            this.helpStrings[index] = text;
            resourceAsStream.read();
            resourceAsStream.read();
         }

         resourceAsStream.close();
      } catch (Exception e) {
         System.out.println("Fehler beim Hilfedatei-Lesen.");
      }

   }

   /**
    * Has to run before the game thread starts: it allocates every array the frame code uses, reads
    * the record store (which writes into nameChars, scoreTable and the saved arrays, so they must
    * exist first), then loads texts for the stored language, fonts, images and the random table.
    */
   public void initGame() {
      this.penaltyTimer = 0;
      this.messageTimer = 0;
      this.actionFlag = 0;
      this.langStrings = new String[47];
      this.helpStrings = new String[130];
      this.nameChars = new char[3][3][this.nameLength];

      for (int layer = 0; layer < 3; ++layer) {
         for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < this.nameLength; ++col) {
               this.nameChars[layer][row][col] = ' ';
            }
         }
      }

      this.scoreTable = new int[3][3];
      this.playerNames = new String[3][3];
      this.continueMode = false;
      this.randomMain = new Random();
      // Picks a start position in randomTable: nextInt() / 5368709 lies in about -400..400, so
      // adding 400 gives 0..800; the clamps below hold it in 0..999 in any case.
      this.randomIndex = this.randomMain.nextInt() / (Integer.MAX_VALUE / 400) + 400;
      if (this.randomIndex < 0) {
         this.randomIndex = 0;
      }

      if (this.randomIndex > 999) {
         this.randomIndex = 999;
      }

      this.menuReady = 1;
      this.redrawNeeded = false;
      this.lockTime = 9223372036854L;
      this.randomTable = new int[1000];
      this.columnCounts = new int[17];
      this.menuX = new int[10];
      this.menuY = new int[10];
      this.menuVisible = new int[10];
      this.cellX = new int[this.maxCells];
      this.cellY = new int[this.maxCells];
      this.cellKind = new int[this.maxCells];
      this.cellDropTimer = new int[this.maxCells];
      this.cellFalling = new int[this.maxCells];
      this.cellMatched = new int[this.maxCells];
      this.swapDx = new int[this.maxCells];
      this.swapDy = new int[this.maxCells];
      this.cellGroup = new int[this.maxCells];
      this.cellShake = new int[this.maxCells];
      this.neighbors = new int[this.maxCells][8];

      int slot;
      // Every cell slot starts free with kind -1, which the add helpers and all loops rely on.
      for (slot = 0; slot < this.maxCells; ++slot) {
         this.resetCell(slot);
      }

      this.savedCellX = new int[this.maxCells];
      this.savedCellY = new int[this.maxCells];
      this.savedKind = new int[this.maxCells];
      this.savedGroup = new int[this.maxCells];
      this.messageX = new int[this.maxMessages];
      this.messageY = new int[this.maxMessages];
      this.messageTimers = new int[this.maxMessages];
      this.messages = new String[this.maxMessages];

      for (slot = 0; slot < this.maxMessages; ++slot) {
         this.resetMessage(slot);
      }

      this.explodeX = new int[this.maxExplosions];
      this.explodeY = new int[this.maxExplosions];
      this.explodeFrame = new int[this.maxExplosions];
      this.explodeTimer = new int[this.maxExplosions];

      for (slot = 0; slot < this.maxExplosions; ++slot) {
         this.resetExplosion(slot);
      }

      this.hintX = new int[this.maxHints];
      this.hintY = new int[this.maxHints];
      this.hintKind = new int[this.maxHints];
      this.hintTimer = new int[this.maxHints];
      this.hintStep = new int[this.maxHints];
      this.hintFrame = new int[this.maxHints];

      for (slot = 0; slot < this.maxHints; ++slot) {
         this.resetHint(slot);
      }

      this.frameDelay = 30;
      this.frameCounter = 0;
      this.animFrame = 0;
      this.quitRequested = false;
      this.fireHeld = 0;
      this.musicOn = true;
      // Music is enabled here and switched off again below if the stored setting read by
      // accessRecordStore says so.
      this.audio.enableMusic();
      this.savedLevel = 0;
      this.effectsOn = true;
      // Overwrites tutorialSeen, musicOn, effectsOn, language, the high scores, the names and the
      // saved game with the stored values.
      this.accessRecordStore(1);
      this.loadLanguage(this.language);
      // tutorialSeen comes from record byte 0; while it is false the title music is disabled.
      if (!this.tutorialSeen) {
         this.audio.disableTitle();
      }

      if (!this.musicOn) {
         this.audio.disableMusic();
      }

      this.gridX = 24;
      this.gridY = 17;
      this.randomFx = new Random();

      for (slot = 0; slot < 11; ++slot) {
         this.randomFx.nextLong();
      }

      this.loadFonts();
      this.loadImages(0);
      this.loadRandomTable("/res/rand.dat");
      this.randomSpawn = new Random();

      for (slot = 0; slot < 13; ++slot) {
         this.randomSpawn.nextLong();
      }

      this.menuState = 1;
      // language 0 means no choice is stored yet, so the language screen 13 comes first; otherwise
      // the splash screen 10.
      if (this.language == 0) {
         this.setScreen(13);
      } else {
         this.setScreen(10);
      }

   }

   // mode 1 loads settings, high scores and the saved game; any other mode writes them back.
   // Numbers are kept in base-128 digits so that every stored byte stays non-negative.
   private void accessRecordStore(int mode) {
      RecordStore store = null;

      try {
         try {
            // Opening without create throws when the store does not exist yet; the catch then
            // creates it and adds a 600-byte record with defaults, which becomes record 1: bytes 0
            // to 2 set to 1, no language, zero scores, blank names and an empty save.
            store = RecordStore.openRecordStore("meins", false);
         } catch (Exception e) {
            System.out.println("Fehler beim RecordStore-Öffnen.");
            System.out.println("neues RecordStore angelegt");
            store = RecordStore.openRecordStore("meins", true);
            byte[] data = new byte[600];
            data[0] = 1;
            data[1] = 1;
            data[2] = 1;
            data[3] = 0;

            int pos=0;
            for(pos = 4; pos < 31; ++pos) {
               data[pos] = 0;
            }

            // Bytes 31 to 102 hold 3 levels x 3 ranks x 8 letters, initialised to spaces (32).
            int charPos = 31;

            int row;
            for(int layer = 0; layer < 3; ++layer) {
               for(row = 0; row < 3; ++row) {
                  for(int col = 0; col < this.nameLength; ++col) {
                     data[charPos] = 32;
                     ++charPos;
                  }
               }
            }

            // Bytes 150 to 158 are the save header and bytes 159 to 308 the 25 saved cells of 6
            // bytes each.
            pos = 150;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;
            data[pos++] = 0;

            for(row = 0; row < this.gridCols * this.gridRows; ++row) {
               data[pos++] = 0;
               data[pos++] = 0;
               data[pos++] = 0;
               data[pos++] = 0;
               data[pos++] = 0;
               data[pos++] = 0;
            }

            store.addRecord(data, 0, data.length);
         }

         if (mode == 1) {
            byte[] record = store.getRecord(1);
            if (record[0] == 0) {
               this.tutorialSeen = false;
            } else {
               this.tutorialSeen = true;
            }

            if (record[1] == 0) {
               this.musicOn = false;
            } else {
               this.musicOn = true;
            }

            if (record[2] == 0) {
               this.effectsOn = false;
            } else {
               this.effectsOn = true;
            }

            // 0 means no language chosen yet, 10 is German (-1) and 11 is English (1). Any other
            // byte value leaves language unchanged.
            if (record[3] == 0) {
               this.language = 0;
            }

            if (record[3] == 10) {
               this.language = -1;
            }

            if (record[3] == 11) {
               this.language = 1;
            }

            // Each score is three base-128 digits of score / 10. Example: bytes 0, 9 and 82 give
            // (0 + 9*128 + 82) * 10 = 12340.
            this.scoreTable[0][0] = (record[4] * 128 * 128 + record[5] * 128 + record[6]) * 10;
            this.scoreTable[0][1] = (record[7] * 128 * 128 + record[8] * 128 + record[9]) * 10;
            this.scoreTable[0][2] = (record[10] * 128 * 128 + record[11] * 128 + record[12]) * 10;
            this.scoreTable[1][0] = (record[13] * 128 * 128 + record[14] * 128 + record[15]) * 10;
            this.scoreTable[1][1] = (record[16] * 128 * 128 + record[17] * 128 + record[18]) * 10;
            this.scoreTable[1][2] = (record[19] * 128 * 128 + record[20] * 128 + record[21]) * 10;
            this.scoreTable[2][0] = (record[22] * 128 * 128 + record[23] * 128 + record[24]) * 10;
            this.scoreTable[2][1] = (record[25] * 128 * 128 + record[26] * 128 + record[27]) * 10;
            this.scoreTable[2][2] = (record[28] * 128 * 128 + record[29] * 128 + record[30]) * 10;
            int pos = 31;

            for(int layer = 0; layer < 3; ++layer) {
               for(int row = 0; row < 3; ++row) {
                  for(int col = 0; col < this.nameLength; ++col) {
                     this.nameChars[layer][row][col] = (char)record[pos];
                     ++pos;
                  }
               }
            }

            pos = 150;
            // Save header: level and round in one byte each, time in two digits, score in three,
            // monsters in two; each cell then holds x and y in two digits each, its kind and its
            // column.
            this.savedLevel = record[pos++];
            this.savedRound = record[pos++];
            this.savedTime = record[pos++] * 128 + record[pos++];
            this.savedScore = (record[pos++] * 128 * 128 + record[pos++] * 128 + record[pos++]) * 10;
            this.savedMonsters = record[pos++] * 128 + record[pos++];

            for(int cell = 0; cell < this.gridCols * this.gridRows; ++cell) {
               this.savedCellX[cell] = record[pos++] * 128 + record[pos++];
               this.savedCellY[cell] = record[pos++] * 128 + record[pos++];
               this.savedKind[cell] = record[pos++];
               this.savedGroup[cell] = record[pos++];
            }
         } else {
            byte[] data = new byte[600];
            if (this.tutorialSeen) {
               data[0] = 1;
            } else {
               data[0] = 0;
            }

            if (this.musicOn) {
               data[1] = 1;
            } else {
               data[1] = 0;
            }

            if (this.effectsOn) {
               data[2] = 1;
            } else {
               data[2] = 0;
            }

            // When language is 0, byte 3 stays 0, and the language screen shows again on the
            // next start.
            if (this.language == -1) {
               data[3] = 10;
            }

            if (this.language == 1) {
               data[3] = 11;
            }

            // Writing mirrors the read: 12340 / 10 = 1234 gives 1234 / 128 / 128 = 0, 1234 / 128 %
            // 128 = 9 and 1234 % 128 = 82. A score fits while score / 10 stays below 128^3.
            data[4] = (byte)(this.scoreTable[0][0] / 10 / 128 / 128);
            data[5] = (byte)(this.scoreTable[0][0] / 10 / 128 % 128);
            data[6] = (byte)(this.scoreTable[0][0] / 10 % 128);
            data[7] = (byte)(this.scoreTable[0][1] / 10 / 128 / 128);
            data[8] = (byte)(this.scoreTable[0][1] / 10 / 128 % 128);
            data[9] = (byte)(this.scoreTable[0][1] / 10 % 128);
            data[10] = (byte)(this.scoreTable[0][2] / 10 / 128 / 128);
            data[11] = (byte)(this.scoreTable[0][2] / 10 / 128 % 128);
            data[12] = (byte)(this.scoreTable[0][2] / 10 % 128);
            data[13] = (byte)(this.scoreTable[1][0] / 10 / 128 / 128);
            data[14] = (byte)(this.scoreTable[1][0] / 10 / 128 % 128);
            data[15] = (byte)(this.scoreTable[1][0] / 10 % 128);
            data[16] = (byte)(this.scoreTable[1][1] / 10 / 128 / 128);
            data[17] = (byte)(this.scoreTable[1][1] / 10 / 128 % 128);
            data[18] = (byte)(this.scoreTable[1][1] / 10 % 128);
            data[19] = (byte)(this.scoreTable[1][2] / 10 / 128 / 128);
            data[20] = (byte)(this.scoreTable[1][2] / 10 / 128 % 128);
            data[21] = (byte)(this.scoreTable[1][2] / 10 % 128);
            data[22] = (byte)(this.scoreTable[2][0] / 10 / 128 / 128);
            data[23] = (byte)(this.scoreTable[2][0] / 10 / 128 % 128);
            data[24] = (byte)(this.scoreTable[2][0] / 10 % 128);
            data[25] = (byte)(this.scoreTable[2][1] / 10 / 128 / 128);
            data[26] = (byte)(this.scoreTable[2][1] / 10 / 128 % 128);
            data[27] = (byte)(this.scoreTable[2][1] / 10 % 128);
            data[28] = (byte)(this.scoreTable[2][2] / 10 / 128 / 128);
            data[29] = (byte)(this.scoreTable[2][2] / 10 / 128 % 128);
            data[30] = (byte)(this.scoreTable[2][2] / 10 % 128);
            int pos = 31;

            for(int layer = 0; layer < 3; ++layer) {
               for(int row = 0; row < 3; ++row) {
                  for(int col = 0; col < this.nameLength; ++col) {
                     // Name letters are stored as single bytes; the name entry only produces
                     // spaces and A to Z, which all fit.
                     data[pos] = (byte)this.nameChars[layer][row][col];
                     ++pos;
                  }
               }
            }

            pos = 150;
            data[pos++] = (byte)this.savedLevel;
            data[pos++] = (byte)this.savedRound;
            data[pos++] = (byte)(this.savedTime / 128);
            data[pos++] = (byte)(this.savedTime % 128);
            data[pos++] = (byte)(this.savedScore / 10 / 128 / 128);
            data[pos++] = (byte)(this.savedScore / 10 / 128 % 128);
            data[pos++] = (byte)(this.savedScore / 10 % 128);
            data[pos++] = (byte)(this.savedMonsters / 128);
            data[pos++] = (byte)(this.savedMonsters % 128);

            // The saved board is written with the other save fields, as the loader reads it back:
            // a dense list of gridCols*gridRows cells.
            for(int cell = 0; cell < this.gridCols * this.gridRows; ++cell) {
               data[pos++] = (byte)(this.savedCellX[cell] / 128);
               data[pos++] = (byte)(this.savedCellX[cell] % 128);
               data[pos++] = (byte)(this.savedCellY[cell] / 128);
               data[pos++] = (byte)(this.savedCellY[cell] % 128);
               data[pos++] = (byte)this.savedKind[cell];
               data[pos++] = (byte)this.savedGroup[cell];
            }

            // Record 1 is replaced as a whole, so every field is written even when only a setting
            // changed.
            store.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         System.out.println("Fehler beim RecordStore-Bearbeiten.");
      } finally {
         try {
            store.closeRecordStore();
            store = null;
            System.gc();
         } catch (Exception e) {
            System.out.println("Fehler beim RecordStore-Schließen.");
         }

      }

   }

   /**
    * Starts run on a new thread; initGame must have run first.
    */
   public void startThread() {
      this.gameThread = new Thread(this);
      this.gameThread.start();
   }

   /**
    * Each frame updates the logic under the canvas lock, requests a repaint and waits for it with
    * serviceRepaints, so painting has finished before the frameDelay sleep.
    */
   public void run() {
      while (!this.quitRequested) {
         this.tickFrame();
         this.repaint();
         this.serviceRepaints();

         try {
            Thread.sleep(this.frameDelay);
         } catch (Exception e) {
         }
      }

      // The loop only ends when quitRequested is set, so reaching here always destroys the MIDlet.
      if (this.quitRequested) {
         this.midlet.destroyApp(false);
      }

   }

   public void stopThread() {
      this.quitRequested = true;
   }

   /**
    * Inserts score into the three-place table of the current level, moving lower entries and their
    * names down one place; the comparisons are strict, so a tie does not beat an entry. Example:
    * table 500, 300, 100 and score 350 give rank 2, so 300 and its name move to third and 350
    * takes second. A new entry opens name entry 12, otherwise the main menu.
    */
   private void recordScore() {
      boolean recorded = false;
      this.entryRank = 99;
      if (this.score > this.scoreTable[this.levelNumber - 1][2]) {
         recorded = true;
         this.entryRank = 3;
         if (this.score > this.scoreTable[this.levelNumber - 1][1]) {
            this.entryRank = 2;
         }

         if (this.score > this.scoreTable[this.levelNumber - 1][0]) {
            this.entryRank = 1;
         }

         if (this.entryRank == 3) {
            this.scoreTable[this.levelNumber - 1][2] = this.score;
         }

         if (this.entryRank == 2) {
            this.scoreTable[this.levelNumber - 1][2] = this.scoreTable[this.levelNumber - 1][1];

            int col;
            for(col = 0; col < this.nameLength; ++col) {
               this.nameChars[this.levelNumber - 1][2][col] = this.nameChars[this.levelNumber - 1][1][col];
            }

            this.scoreTable[this.levelNumber - 1][1] = this.score;
         }

         if (this.entryRank == 1) {
            this.scoreTable[this.levelNumber - 1][2] = this.scoreTable[this.levelNumber - 1][1];

            for(int col = 0; col < this.nameLength; ++col) {
               this.nameChars[this.levelNumber - 1][2][col] = this.nameChars[this.levelNumber - 1][1][col];
            }

            this.scoreTable[this.levelNumber - 1][1] = this.scoreTable[this.levelNumber - 1][0];

            for(int col = 0; col < this.nameLength; ++col) {
               this.nameChars[this.levelNumber - 1][1][col] = this.nameChars[this.levelNumber - 1][0][col];
            }

            this.scoreTable[this.levelNumber - 1][0] = this.score;
         }
      }

      System.out.println("Eintrag als " + this.entryRank + ".");
      this.timeUp = false;
      if (recorded) {
         this.setScreen(12);
      } else {
         this.setScreen(2);
         this.redrawNeeded = true;
      }

   }

   /**
    * On menu screens (state above 1) fire turns menuIndex into menuAction; on screen 12 it
    * confirms the name, on screen 8 it starts the level, and on the board after time up it files
    * the score once timeLeft is below -8.
    */
   private void handleMenuKey() {
      if (this.screenState > 1) {
         this.menuAction = this.menuIndex;
      }

      if (this.screenState == 12) {
         this.actionFlag = 1;
      }

      if (this.screenState == 8) {
         this.fireHeld = 1;
      }

      if (this.screenState == 1) {
         this.fireHeld = 1;
         if (this.timeUp && this.timeLeft < -8) {
            this.recordScore();
            this.redrawNeeded = true;
         }
      }

   }

   // Keys are taken between the game thread's frames, so a screen change never lands mid-frame.
   public synchronized void keyPressed(int keyCode) {
      // All held flags are cleared first, so only the key just pressed counts as held.
      this.redrawNeeded = true;
      this.fireHeld = 0;
      this.leftHeld = 0;
      this.rightHeld = 0;
      this.upHeld = 0;
      this.downHeld = 0;
      // Each direction is taken from its game action value, its number key or the phone's arrow
      // key (-1 to -4).
      if (keyCode == LEFT || keyCode == KEY_NUM4 || keyCode == -3) {
         this.leftHeld = 1;
      }

      if (keyCode == RIGHT || keyCode == KEY_NUM6 || keyCode == -4) {
         this.rightHeld = 1;
      }

      if (keyCode == DOWN || keyCode == KEY_NUM8 || keyCode == -2) {
         this.downHeld = 1;
         if (this.screenState > 1) {
            ++this.menuIndex;
         }
      }

      if (keyCode == UP || keyCode == KEY_NUM2 || keyCode == -1) {
         this.upHeld = 1;
         if (this.screenState > 1) {
            --this.menuIndex;
         }
      }

      // Key 5, with the centre key (-5) and the left soft key (-6), acts as fire or select.
      if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6) {
         this.handleMenuKey();
      }

      // Keycode -7 picks continue on the main menu when a game is suspended, leaves an idle
      // running board for the main menu, acts as back on menu screens through actionFlag, and
      // files the score after time up.
      if (keyCode == -7) {
         if (this.continueMode && this.screenState == 2) {
            this.menuAction = 1;
         }

         if (!this.timeUp && !this.paused && this.screenState == 1 && this.cellsStatic) {
            this.continueMode = true;
            this.setScreen(2);
            this.redrawNeeded = true;
         }

         if (this.cellsStatic) {
            this.actionFlag = 1;
         }

         if (this.screenState == 1 && this.timeUp && this.timeLeft < -8) {
            this.recordScore();
            this.redrawNeeded = true;
         }
      }

      // Key 3 prints the current level's names to the console, once a game has set the level.
      if (keyCode == KEY_NUM3 && this.levelNumber > 0) {
         for (int row = 0; row < 3; ++row) {
            System.out.println();

            for (int col = 0; col < this.nameLength; ++col) {
               System.out.print(this.nameChars[this.levelNumber - 1][row][col]);
            }
         }

         System.out.println("Eintrag als " + this.entryRank + ".");
      }

   }

   /**
    * Releasing any key clears fire; each direction flag is cleared only by its own keys.
    */
   public void keyReleased(int keyCode) {
      this.fireHeld = 0;
      if (keyCode == LEFT || keyCode == KEY_NUM4 || keyCode == -3) {
         this.leftHeld = 0;
      }

      if (keyCode == RIGHT || keyCode == KEY_NUM6 || keyCode == -4) {
         this.rightHeld = 0;
      }

      if (keyCode == DOWN || keyCode == KEY_NUM8 || keyCode == -2) {
         this.downHeld = 0;
      }

      if (keyCode == UP || keyCode == KEY_NUM2 || keyCode == -1) {
         this.upHeld = 0;
      }

      if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6 || keyCode == -7) {
         this.fireHeld = 0;
      }

   }

   /**
    * Every screen change stops the game music and resets the menu cursor, page, arrow highlight,
    * frame counter and pending actions before the per-screen setup below.
    */
   private void setScreen(int screen) {
      if (!this.musicOn) {
         this.audio.disableMusic();
      }

      this.messageTimer = 0;
      this.audio.stopGame();
      this.actionFlag = 0;
      this.fireHeld = 0;
      this.redrawNeeded = true;
      this.menuIndex = 1;
      this.scrollPos = 0;
      this.menuDirection = 2;
      this.frameCounter = 0;
      this.menuAction = 0;
      this.flashX = 0;
      this.flashY = 0;
      this.pageNumber = 1;
      this.menuLevel = 1;
      // The main menu opens on entry 2 for a new game, or on entry 1 (continue) when a game is
      // suspended.
      if (screen == 2) {
         this.menuTicks = 0;
         this.menuIndex = 2;
         if (this.continueMode) {
            this.menuIndex = 1;
         }

         this.menuState = 2;
      }

      if (screen == 10) {
         this.introTicks = 0;
         this.introPhase = 0;
      }

      // Name entry prefills all 8 letters of the new row with A, so entryRank must already be
      // 1..3.
      if (screen == 12) {
         this.letterCursor = 0;
         this.pageNumber = this.levelNumber;

         for (int idx = 0; idx < this.nameLength; ++idx) {
            this.nameChars[this.levelNumber - 1][this.entryRank - 1][idx] = 'A';
         }
      }

      if (screen == 4) {
         this.menuIndex = 3;
      }

      if (screen == 13) {
         this.menuIndex = 1;
      }

      // The level screen opens with level 1's layout: five faces at y 120 with x = 88 - 64 +
      // 32*idx, that is 24 to 152, and a sixth at x 88, y 155.
      if (screen == 8) {
         this.menuIndex = 3;
         this.menuLevel = 1;

         for (int idx = 0; idx < 10; ++idx) {
            this.menuVisible[idx] = -1;
         }

         for (int idx = 0; idx < 6; ++idx) {
            this.menuVisible[idx] = 1;
            if (idx < 5) {
               this.menuY[idx] = 120;
               this.menuX[idx] = this.centerX - 2 * this.cellSize + idx * this.cellSize;
            } else {
               this.menuY[idx] = 155;
               this.menuX[idx] = this.centerX - 0 * this.cellSize + (idx - 5) * this.cellSize;
            }
         }
      }

      if (screen == 11) {
         // pageNumber shows the level last played, or level 0 before any game has set levelNumber.
         this.pageNumber = this.levelNumber - 1;
         if (this.pageNumber < 0) {
            this.pageNumber = 0;
         }

         for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 3; ++col) {
               this.playerNames[row][col] = "";

               for (int idx = 0; idx < this.nameLength; ++idx) {
                  this.playerNames[row][col] = this.playerNames[row][col] + this.nameChars[row][col][idx];
               }

               // A name of 8 spaces was never entered and is shown as langStrings[43].
               if (this.playerNames[row][col].equals("        ")) {
                  this.playerNames[row][col] = this.langStrings[43];
               }
            }
         }
      }

      this.screenState = screen;
   }

   /**
    * Places a new cell in the first free slot after cellCount, 231 px ((32 + 1) * (5 + 2)) above
    * y, so it drops in from off screen; for example a row-0 target of 14 starts at -217. group is
    * the column, counted in columnCounts.
    */
   private void addFallingCell(int x, int y, int kind, int group) {
      do {
         ++this.cellCount;
      } while (this.cellKind[this.cellCount] > -1 && this.cellCount < this.maxCells);

      this.cellKind[this.cellCount] = kind;
      this.cellX[this.cellCount] = x;
      this.cellY[this.cellCount] = y - (this.cellSize + 1) * (this.gridRows + 2);
      this.cellFalling[this.cellCount] = 1;
      this.cellMatched[this.cellCount] = 0;
      this.swapDx[this.cellCount] = 0;
      this.swapDy[this.cellCount] = 0;
      this.cellShake[this.cellCount] = 0;
      this.cellGroup[this.cellCount] = group;
      ++this.columnCounts[group];
   }

   /**
    * Like addFallingCell, but places the cell exactly at x, y and not falling; used to restore a
    * saved board.
    */
   private void addCell(int x, int y, int kind, int group) {
      do {
         ++this.cellCount;
      } while (this.cellKind[this.cellCount] > -1 && this.cellCount < this.maxCells);

      this.cellKind[this.cellCount] = kind;
      this.cellX[this.cellCount] = x;
      this.cellY[this.cellCount] = y;
      this.cellFalling[this.cellCount] = 0;
      this.cellMatched[this.cellCount] = 0;
      this.swapDx[this.cellCount] = 0;
      this.swapDy[this.cellCount] = 0;
      this.cellGroup[this.cellCount] = group;
      ++this.columnCounts[group];
      this.cellShake[this.cellCount] = 0;
   }

   /**
    * Puts floating text in the next free message slot after messageCount; it lives 5 frames while
    * updateGame moves it up 1 px per frame.
    */
   private void addMessage(int x, int y, String text) {
      do {
         ++this.messageCount;
      } while (this.messageTimers[this.messageCount] > -1 && this.messageCount < this.maxMessages);

      this.messageTimers[this.messageCount] = 5;
      this.messageX[this.messageCount] = x;
      this.messageY[this.messageCount] = y;
      this.messages[this.messageCount] = text;
      this.messagesActive = true;
   }

   /**
    * Starts a six-frame explosion at x, y in a slot found after explodeCount.
    */
   private void addExplosion(int x, int y) {
      do {
         ++this.explodeCount;
      } while (this.explodeFrame[this.explodeCount] > 0 && this.explodeCount < this.maxExplosions);

      this.explodeFrame[this.explodeCount] = 0;
      this.explodeX[this.explodeCount] = x;
      this.explodeY[this.explodeCount] = y;
      this.explodeTimer[this.explodeCount] = 0;
   }

   /**
    * Claims a hint slot after hintCount with kind -4 and the given step.
    */
   private void addHint(int x, int y, int step) {
      do {
         ++this.hintCount;
      } while (this.hintTimer[this.hintCount] > 0 && this.hintCount < this.maxHints);

      this.hintTimer[this.hintCount] = 0;
      this.hintX[this.hintCount] = x;
      this.hintY[this.hintCount] = y;
      this.hintKind[this.hintCount] = -4;
      this.hintStep[this.hintCount] = step;
   }

   // takes the next value from the preloaded table that does not exceed the limit
   private int randomKind(int limit) {
      int value;
      do {
         // The index wraps from 998 back to 1, so entry 0 is never read; the result is the table
         // value minus one, so with limit k it is at most k - 1.
         if (this.randomIndex < 998) {
            ++this.randomIndex;
         } else {
            this.randomIndex = 1;
         }

         value = this.randomTable[this.randomIndex];
      } while (value > limit);

      return value - 1;
   }

   // drops cells stacked on the same spot, then links each cell to its eight neighbours
   private void updateNeighbors() {
      int other;
      // When two live cells share a spot, the higher slot is freed and its column count lowered,
      // so the lower slot survives.
      for (int idx = 0; idx < this.maxCells; ++idx) {
         if (this.cellKind[idx] > -1) {
            for (other = 0; other < this.maxCells; ++other) {
               if (this.cellKind[other] > -1 && other != idx && this.cellX[idx] == this.cellX[other] && this.cellY[idx] == this.cellY[other]) {
                  if (idx > other) {
                     --this.columnCounts[this.cellGroup[idx]];
                     this.resetCell(idx);
                  } else {
                     --this.columnCounts[this.cellGroup[other]];
                     this.resetCell(other);
                  }
               }
            }
         }
      }

      // Neighbours are matched by exact offsets of one 34 px pitch, so cells in mid-swap or at odd
      // positions get no links to their surroundings.
      for (int idx = 0; idx < this.maxCells; ++idx) {
         if (this.cellKind[idx] > -1) {
            this.neighbors[idx][this.dirDown] = -1;
            this.neighbors[idx][this.dirUp] = -1;
            this.neighbors[idx][this.dirRight] = -1;
            this.neighbors[idx][this.dirLeft] = -1;
            this.neighbors[idx][this.dirUpRight] = -1;
            this.neighbors[idx][this.dirUpLeft] = -1;
            this.neighbors[idx][this.dirDownRight] = -1;
            this.neighbors[idx][this.dirDownLeft] = -1;

            for (other = 0; other < this.maxCells; ++other) {
               if (this.cellKind[other] > -1) {
                  if (this.cellX[idx] == this.cellX[other] && this.cellY[idx] == this.cellY[other] - this.cellSize - this.cellGap) {
                     this.neighbors[idx][this.dirDown] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] && this.cellY[idx] == this.cellY[other] + this.cellSize + this.cellGap) {
                     this.neighbors[idx][this.dirUp] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] - this.cellSize - this.cellGap && this.cellY[idx] == this.cellY[other]) {
                     this.neighbors[idx][this.dirLeft] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] + this.cellSize + this.cellGap && this.cellY[idx] == this.cellY[other]) {
                     this.neighbors[idx][this.dirRight] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] - this.cellSize - this.cellGap && this.cellY[idx] == this.cellY[other] - this.cellSize - this.cellGap) {
                     this.neighbors[idx][this.dirDownLeft] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] + this.cellSize + this.cellGap && this.cellY[idx] == this.cellY[other] - this.cellSize - this.cellGap) {
                     this.neighbors[idx][this.dirDownRight] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] - this.cellSize - this.cellGap && this.cellY[idx] == this.cellY[other] + this.cellSize + this.cellGap) {
                     this.neighbors[idx][this.dirUpLeft] = other;
                  }

                  if (this.cellX[idx] == this.cellX[other] + this.cellSize + this.cellGap && this.cellY[idx] == this.cellY[other] + this.cellSize + this.cellGap) {
                     this.neighbors[idx][this.dirUpRight] = other;
                  }
               }
            }
         }
      }

   }

   /**
    * Clears every slot, deals gridCols x gridRows random kinds 0 to kinds - 1 as falling cells,
    * links them, then rerolls until no three equal cells line up. The links are taken at the start
    * positions, which keep the 34 px pitch, so the lines found there are the same lines the landed
    * board shows.
    */
   private void buildBoard(int level, int kinds) {
      this.kindRange = kinds;

      int cell;
      for (cell = 0; cell < this.maxCells; ++cell) {
         this.resetCell(cell);
      }

      for (int col = 0; col < this.gridCols; ++col) {
         for (int row = 0; row < this.gridRows; ++row) {
            // nextInt may be negative, so the remainder is folded into 0..kinds - 1.
            int kind = this.randomMain.nextInt() % kinds;
            if (kind < 0) {
               kind = -kind;
            }

            // Columns land at x = 20, 54, 88, 122 and 156 (col*34 + 16 + 4). Rows aim at y = 14 +
            // 34*row. The last argument is the column, which indexes columnCounts.
            this.addFallingCell(col * (this.cellSize + this.cellGap) + this.cellPad + this.leftMargin, (this.cellSize + this.cellGap) * row + this.topMargin, kind, col);
         }
      }

      this.updateNeighbors();

      // breakEqualities is repeated until a whole pass finds no line of three.
      do {
         System.out.println("Ändere Gleichheiten");
      } while (this.breakEqualities());

      // The cursor stays off the board until the first ready frame moves it onto slot 1.
      this.cursorX = -10;
      this.cursorY = -10;
      this.swapA = 1;
   }

   /**
    * Restores the saved cells in place with addCell, so none of them fall.
    */
   private void rebuildBoard() {
      // startLevel's count, with the round's extra kinds, stays; the level's own count is the least.
      int kinds = this.kindRange;
      if (this.levelNumber == 1 && kinds < 6) {
         kinds = 6;
      }

      if (this.levelNumber == 2 && kinds < 7) {
         kinds = 7;
      }

      if (this.levelNumber == 3 && kinds < 8) {
         kinds = 8;
      }

      this.kindRange = kinds;

      int cell;
      for (cell = 0; cell < this.maxCells; ++cell) {
         this.resetCell(cell);
      }

      // Only the first gridCols * gridRows saved entries are used, the number the quit path copies
      // and the record store holds; the randomKind call only advances the table index.
      for (cell = 0; cell < this.gridCols * this.gridRows; ++cell) {
         this.randomKind(kinds);
         this.addCell(this.savedCellX[cell], this.savedCellY[cell], this.savedKind[cell], this.savedGroup[cell]);
      }

      this.updateNeighbors();

      do {
         System.out.println("Ändere Gleichheiten");
      } while (this.breakEqualities());

      this.cursorX = -10;
      this.cursorY = -10;
      this.swapA = 1;
      System.out.println("Spiel wiederhergestellt");
   }

   /**
    * Frees all cells and hints and restarts the search cursors at 0; explosions and messages are
    * freed from slot 1 upward.
    */
   private void clearBoardState() {
      this.cellCount = 0;
      this.messageCount = 0;

      int slot;
      for (slot = 0; slot < this.maxCells; ++slot) {
         this.resetCell(slot);
      }

      for (slot = 0; slot < this.maxHints; ++slot) {
         this.resetHint(slot);
      }

      for (slot = 1; slot < this.maxExplosions; ++slot) {
         this.resetExplosion(slot);
      }

      for (slot = 1; slot < this.maxMessages; ++slot) {
         this.resetMessage(slot);
      }

   }

   // level 99 resumes the running game, 98 restores the saved one, anything else starts fresh
   private void startLevel(int level, int count, int mode) {
      // Switches from title to game music, marks the board busy and requests sound event 9 for
      // this frame.
      this.audio.stopTitle();
      this.audio.playGame();
      this.cellsStatic = false;
      this.flashTimer = 0;
      this.levelCount = count;
      this.continueMode = false;
      this.pendingSoundNine = true;
      this.maxTime = 600;
      this.entryRank = 99;
      boolean freshStart = true;
      this.autoTimer = 0;
      if (level == 99) {
         freshStart = false;
      }

      // Restoring a save reloads the counters and then rebuilds the board from the saved cells.
      // The kind count comes from the saved level and round, as for a fresh start of that round.
      if (level == 98) {
         freshStart = false;
         this.clearBoardState();
         this.levelCount = this.savedRound;
         this.levelNumber = this.savedLevel;
         this.remainingMonsters = this.savedMonsters;
         this.timeLeft = this.savedTime;
         this.score = this.savedScore;
         this.frameCounter = 0;
         this.pendingReset = false;
         this.timeUp = false;
         this.paused = false;
         this.selectedCell = -1;
         this.swapA = -1;
         this.swapB = -1;
         this.selectionState = 0;
         this.swapPhase = 0;
         this.undoPhase = 0;
         this.autoTimer = 0;

         for (int idx = 0; idx < 17; ++idx) {
            this.columnCounts[idx] = 0;
         }

         if (this.levelNumber == 1) {
            this.kindRange = 6 + this.levelCount / 3;
         }

         if (this.levelNumber == 2) {
            this.kindRange = 7 + this.levelCount / 3;
         }

         if (this.levelNumber == 3) {
            this.kindRange = 8 + this.levelCount / 3;
         }

         if (this.kindRange > 10) {
            this.kindRange = 10;
         }

         this.rebuildBoard();
         this.jokerTimer = 0;
         this.goTimer = 0;
         this.messagesActive = false;
         this.setMessage(this.langStrings[11] + " " + this.remainingMonsters + " " + this.langStrings[12]);
      }

      // Fresh round: the quota is 5 per round plus 20 and the time 300 - 20 per round, at least
      // 100. Example: round 1 gives 25 monsters and 280 frames, round 10 gives 70 monsters and 100
      // frames.
      if (freshStart) {
         this.clearBoardState();
         this.levelNumber = level;
         this.remainingMonsters = count * 5 + 20;
         this.frameCounter = 0;
         this.timeLeft = 300 - count * 20;
         if (this.timeLeft < 100) {
            this.timeLeft = 100;
         }

         this.levelCount = count;
         this.pendingReset = false;
         this.timeUp = false;
         this.paused = false;
         this.selectedCell = -1;
         this.swapA = -1;
         this.swapB = -1;
         this.selectionState = 0;
         this.swapPhase = 0;
         this.undoPhase = 0;
         this.cancelTimer = 0;
         this.autoTimer = 0;

         for (int idx = 0; idx < 17; ++idx) {
            this.columnCounts[idx] = 0;
         }

         // Kinds start at 6, 7 or 8 for levels 1 to 3 and gain one per three rounds, at most 10.
         // Example: level 2, round 4 gives 7 + 1 = 8.
         if (level == 1) {
            this.kindRange = 6 + this.levelCount / 3;
         }

         if (level == 2) {
            this.kindRange = 7 + this.levelCount / 3;
         }

         if (level == 3) {
            this.kindRange = 8 + this.levelCount / 3;
         }

         if (this.kindRange > 10) {
            this.kindRange = 10;
         }

         this.buildBoard(level, this.kindRange);
         this.jokerTimer = 0;
         // mode 1, used from the level screen, resets the score; later rounds pass 0 and keep it.
         if (mode == 1) {
            this.score = 0;
         }

         this.messagesActive = false;
         this.goTimer = 0;
         this.readyTimer = 20;
      }

      // Round 99 skips both blocks, so board, time and score stay as they were and only the board
      // screen returns.
      this.screenState = 1;
   }

   /**
    * Runs one frame of whichever menu screen is active, acting on menuAction, actionFlag and the
    * held flags set by the keys.
    */
   private void updateMenu() {
      this.cellsStatic = true;
      if (this.penaltyTimer > 0) {
         --this.penaltyTimer;
         this.redrawNeeded = true;
      }

      if (this.menuIndex < 1) {
         this.menuIndex = 1;
      }

      // On the main menu menuTicks starts the title music on the fifth frame after the screen
      // opens.
      if (this.screenState == 2) {
         ++this.menuTicks;
         if (this.menuTicks == 5) {
            this.audio.playTitle();
         }

         if (this.menuIndex > 5) {
            this.menuIndex = 5;
         }

         if (!this.continueMode && this.menuIndex < 2) {
            this.menuIndex = 2;
         }

         // Action numbers equal the main menu entries: 1 continue, 2 new game, 3 restore, 4
         // options, 5 quit.
         if (this.menuAction == 1) {
            this.menuSoundPending = true;
            if (this.continueMode) {
               this.startLevel(99, this.levelCount, 0);
            }
         }

         if (this.menuAction == 2) {
            this.menuSoundPending = true;
            this.setScreen(8);
         }

         if (this.menuAction == 3) {
            this.menuSoundPending = true;
            // Restore needs a saved round; otherwise the notice is shown for 10 frames instead.
            if (this.savedRound > 0) {
               this.startLevel(98, this.savedRound, 0);
            } else {
               this.penaltyTimer = 10;
               this.redrawNeeded = true;
            }
         }

         if (this.menuAction == 4) {
            this.menuSoundPending = true;
            this.setScreen(5);
         }

         // Quitting first copies the running game into the save fields, then writes the record
         // store before the loop stops. The live cells are copied in slot order, as a dense list.
         if (this.menuAction == 5) {
            if (this.continueMode) {
               this.savedLevel = this.levelNumber;
               this.savedRound = this.levelCount;
               this.savedScore = this.score;
               this.savedTime = this.timeLeft;
               this.savedMonsters = this.remainingMonsters;
               int saved = 0;

               for (int cell = 0; cell < this.maxCells; ++cell) {
                  if (this.cellKind[cell] > -1) {
                     this.savedCellX[saved] = this.cellX[cell];
                     this.savedCellY[saved] = this.cellY[cell];
                     this.savedKind[saved] = this.cellKind[cell];
                     this.savedGroup[saved++] = this.cellGroup[cell];
                  }
               }
            }

            this.accessRecordStore(2);
            this.quitRequested = true;
         }
      }

      // Help screen: the arrows turn pages 1 to 8 and back returns to the main menu.
      if (this.screenState == 4) {
         this.menuAction = 0;
         if (this.leftHeld == 1) {
            this.menuDirection = 1;
            this.menuAction = 1;
            this.leftHeld = 0;
         }

         if (this.rightHeld == 1) {
            this.menuDirection = 2;
            this.menuAction = 2;
            this.rightHeld = 0;
         }

         if (this.menuAction == 1 && this.pageNumber > 1) {
            --this.pageNumber;
         }

         if (this.actionFlag == 1) {
            this.menuSoundPending = true;
            this.setScreen(2);
         }

         if (this.menuAction == 2 && this.pageNumber < 8) {
            ++this.pageNumber;
         }
      }

      // Options screen: entries 1 to 3 toggle music, effects and language in place, 4 opens the
      // scores, 5 help, 6 info, and back saves the settings and returns.
      if (this.screenState == 5) {
         if (this.menuIndex > 6) {
            this.menuIndex = 6;
         }

         if (this.menuAction == 1) {
            // Switching music off also stops the title tune if it is playing.
            this.musicOn = !this.musicOn;
            this.menuAction = 0;
            if (!this.musicOn) {
               this.audio.disableMusic();
               this.audio.stopTitleIfPlaying();
            } else {
               this.audio.enableMusic();
            }
         }

         if (this.menuAction == 2) {
            this.effectsOn = !this.effectsOn;
            this.menuAction = 0;
         }

         if (this.menuAction == 3) {
            // language is -1 or 1, so negating it switches between the German and English text
            // files.
            this.language = -this.language;
            this.loadLanguage(this.language);
            this.menuAction = 0;
         }

         if (this.menuAction == 4) {
            this.menuSoundPending = true;
            this.setScreen(11);
         }

         if (this.menuAction == 5) {
            this.menuSoundPending = true;
            this.loadHelp(this.language);
            this.setScreen(4);
         }

         if (this.menuAction == 6) {
            this.menuSoundPending = true;
            this.setScreen(9);
         }

         if (this.actionFlag == 1) {
            if (!this.musicOn) {
               this.menuSoundPending = true;
            }

            this.accessRecordStore(2);
            this.setScreen(2);
         }
      }

      int idx;
      // The level screen is redrawn every frame so its faces can twitch; the arrows change the
      // level between 1 and 3 and rebuild the face layout, and fire starts round 1 of that level
      // with the score reset.
      if (this.screenState == 8) {
         this.redrawNeeded = true;
         this.menuAction = 0;
         boolean moved = false;
         if (this.leftHeld == 1) {
            this.menuDirection = 1;
            this.menuAction = 1;
            this.leftHeld = 0;
            moved = true;
         }

         if (this.rightHeld == 1) {
            this.menuDirection = 2;
            this.menuAction = 2;
            this.rightHeld = 0;
            moved = true;
         }

         if (this.menuAction == 1 && this.menuLevel > 1) {
            --this.menuLevel;
         }

         if (this.menuAction == 2 && this.menuLevel < 3) {
            ++this.menuLevel;
         }

         if (this.fireHeld == 1) {
            this.startLevel(this.menuLevel, 1, 1);
         }

         if (this.actionFlag == 1) {
            this.menuSoundPending = true;
            this.setScreen(2);
         }

         if (moved) {
            for (idx = 0; idx < 10; ++idx) {
               this.menuVisible[idx] = -1;
            }

            if (this.menuLevel == 1) {
               for (idx = 0; idx < 6; ++idx) {
                  this.menuVisible[idx] = 1;
                  if (idx < 5) {
                     this.menuY[idx] = 120;
                     this.menuX[idx] = this.centerX - 2 * this.cellSize + idx * this.cellSize;
                  } else {
                     this.menuY[idx] = 155;
                     this.menuX[idx] = this.centerX - 0 * this.cellSize + (idx - 5) * this.cellSize;
                  }
               }
            }

            // Level 2 shows seven faces, the bottom two at x 72 and 104; level 3 shows eight, the
            // bottom three at x 56, 88 and 120.
            if (this.menuLevel == 2) {
               for (idx = 0; idx < 7; ++idx) {
                  this.menuVisible[idx] = 1;
                  if (idx < 5) {
                     this.menuY[idx] = 120;
                     this.menuX[idx] = this.centerX - 2 * this.cellSize + idx * this.cellSize;
                  } else {
                     this.menuY[idx] = 155;
                     this.menuX[idx] = this.centerX - 1 * this.cellSize + (idx - 5) * this.cellSize + this.cellPad;
                  }
               }
            }

            if (this.menuLevel == 3) {
               for (idx = 0; idx < 8; ++idx) {
                  this.menuVisible[idx] = 1;
                  if (idx < 5) {
                     this.menuY[idx] = 120;
                     this.menuX[idx] = this.centerX - 2 * this.cellSize + idx * this.cellSize;
                  } else {
                     this.menuY[idx] = 155;
                     this.menuX[idx] = this.centerX - 1 * this.cellSize + (idx - 5) * this.cellSize;
                  }
               }
            }
         }

         // A shown face is set to 4 whenever randomKind(10) returns 1 and counts down each frame;
         // each call also advances the table index shared with the kind rerolls.
         for (idx = 0; idx < 10; ++idx) {
            if (this.menuVisible[idx] > -1) {
               if (this.randomKind(10) == 1) {
                  this.menuVisible[idx] = 4;
               }

               if (this.menuVisible[idx] > 0) {
                  --this.menuVisible[idx];
               }
            }
         }
      }

      if (this.screenState == 9) {
         this.menuIndex = 1;
         if (this.actionFlag == 1) {
            this.menuSoundPending = true;
            this.setScreen(2);
         }
      }

      if (this.screenState == 10) {
         this.menuIndex = 0;
      }

      // High-score screen: the arrows step through levels 0 to 2 and back returns to the main
      // menu.
      if (this.screenState == 11) {
         if (this.actionFlag == 1) {
            this.menuSoundPending = true;
            this.setScreen(2);
         }

         this.menuAction = 0;
         if (this.leftHeld == 1) {
            this.menuDirection = 1;
            this.menuAction = 1;
            this.leftHeld = 0;
         }

         if (this.rightHeld == 1) {
            this.menuDirection = 2;
            this.menuAction = 2;
            this.rightHeld = 0;
         }

         if (this.menuAction == 1 && this.pageNumber > 0) {
            --this.pageNumber;
         }

         if (this.menuAction == 2 && this.pageNumber < 2) {
            ++this.pageNumber;
         }
      }

      // Name entry: left and right move among the 8 letters, up and down change the letter under
      // the cursor.
      if (this.screenState == 12) {
         if (this.leftHeld == 1 && this.letterCursor > 0) {
            --this.letterCursor;
            this.leftHeld = 0;
         }

         if (this.rightHeld == 1 && this.letterCursor < this.nameLength - 1) {
            ++this.letterCursor;
            this.rightHeld = 0;
         }

         if (this.upHeld == 1) {
            this.upHeld = 0;
            // upHeld steps the letter forward: a space becomes 'A', and 'Z' is the top.
            if (this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] == ' ') {
               this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] = 'A';
            } else if (this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] < 'Z') {
               ++this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor];
            }
         }

         // downHeld steps the letter back: 'A' becomes a space and a space stays a space.
         if (this.downHeld == 1) {
            this.downHeld = 0;
            if (this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] == ' ') {
               this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] = ' ';
            } else if (this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] == 'A') {
               this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor] = ' ';
            } else {
               --this.nameChars[this.levelNumber - 1][this.entryRank - 1][this.letterCursor];
            }
         }

         // Confirming stores the table with the new name at once and shows the high scores.
         if (this.actionFlag == 1) {
            this.menuSoundPending = true;
            this.accessRecordStore(2);
            this.setScreen(11);
            this.redrawNeeded = true;
         }
      }

      // The language choice is stored immediately and the splash screen follows.
      if (this.screenState == 13) {
         if (this.menuIndex > 2) {
            this.menuIndex = 2;
         }

         if (this.menuAction == 1) {
            this.language = -1;
            this.loadLanguage(this.language);
            this.accessRecordStore(2);
            this.redrawNeeded = true;
            this.setScreen(10);
         }

         if (this.menuAction == 2) {
            this.language = 1;
            this.loadLanguage(this.language);
            this.accessRecordStore(2);
            this.redrawNeeded = true;
            this.setScreen(10);
         }
      }

      this.menuAction = 0;
   }

   private void clearMatchFlags() {
      for (int idx = 0; idx < this.maxCells; ++idx) {
         if (this.cellKind[idx] > -1) {
            this.cellMatched[idx] = 0;
         }
      }

   }

   /**
    * Marks and removes every three in a line of resting cells, scores them, and settles a finished
    * swap: kept if it made a match, reversed if not. Returns whether any match was found.
    */
   private boolean removeMatches() {
      this.clearMatchFlags();
      boolean found = false;

      // mark every resting cell that sits in the middle of three equal cells in a line
      for (int idx = 0; idx < this.maxCells; ++idx) {
         // Only resting cells (cellFalling 0) can match. A cell still falling never counts, even if
         // its kind lines up.
         if (this.cellKind[idx] > -1 && this.cellFalling[idx] == 0) {
            if (this.neighbors[idx][this.dirRight] > -1 && this.neighbors[idx][this.dirLeft] > -1 && this.cellFalling[this.neighbors[idx][this.dirRight]] == 0
                    && this.cellFalling[this.neighbors[idx][this.dirLeft]] == 0 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirRight]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirLeft]]) {
               this.cellMatched[idx] = 1;
               this.cellMatched[this.neighbors[idx][this.dirRight]] = 1;
               this.cellMatched[this.neighbors[idx][this.dirLeft]] = 1;
               found = true;
            }

            if (this.neighbors[idx][this.dirUp] > -1 && this.neighbors[idx][this.dirDown] > -1 && this.cellFalling[this.neighbors[idx][this.dirUp]] == 0
                    && this.cellFalling[this.neighbors[idx][this.dirDown]] == 0 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirUp]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirDown]]) {
               this.cellMatched[idx] = 1;
               this.cellMatched[this.neighbors[idx][this.dirUp]] = 1;
               this.cellMatched[this.neighbors[idx][this.dirDown]] = 1;
               found = true;
            }

            if (this.neighbors[idx][this.dirUpRight] > -1 && this.neighbors[idx][this.dirDownLeft] > -1 && this.cellFalling[this.neighbors[idx][this.dirUpRight]] == 0
                    && this.cellFalling[this.neighbors[idx][this.dirDownLeft]] == 0 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirUpRight]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirDownLeft]]) {
               this.cellMatched[idx] = 1;
               this.cellMatched[this.neighbors[idx][this.dirUpRight]] = 1;
               this.cellMatched[this.neighbors[idx][this.dirDownLeft]] = 1;
               found = true;
            }

            if (this.neighbors[idx][this.dirUpLeft] > -1 && this.neighbors[idx][this.dirDownRight] > -1 && this.cellFalling[this.neighbors[idx][this.dirUpLeft]] == 0
                    && this.cellFalling[this.neighbors[idx][this.dirDownRight]] == 0 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirUpLeft]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirDownRight]]) {
               this.cellMatched[idx] = 1;
               this.cellMatched[this.neighbors[idx][this.dirUpLeft]] = 1;
               this.cellMatched[this.neighbors[idx][this.dirDownRight]] = 1;
               found = true;
            }
         }
      }

      if (found) {
         for (int idx = 0; idx < this.maxCells; ++idx) {
            if (this.cellKind[idx] > -1) {
               if (this.cellMatched[idx] > 0) {
                  // Points per cell rise with comboLevel: 0 gives 10, 1 gives 20, up to 60 at 5;
                  // higher levels match none of the cases and give 10. Each removed cell also adds
                  // 10 frames of time unless time is up, capped at maxTime.
                  int points = 10;
                  if (this.comboLevel == 1) {
                     points = 20;
                  }

                  if (this.comboLevel == 2) {
                     points = 30;
                  }

                  if (this.comboLevel == 3) {
                     points = 40;
                  }

                  if (this.comboLevel == 4) {
                     points = 50;
                  }

                  if (this.comboLevel == 5) {
                     points = 60;
                  }

                  this.addMessage(this.cellX[idx], this.cellY[idx], "" + points);
                  this.score += points;
                  --this.columnCounts[this.cellGroup[idx]];
                  --this.remainingMonsters;
                  this.addExplosion(this.cellX[idx], this.cellY[idx]);
                  this.resetCell(idx);
                  if (!this.timeUp) {
                     this.timeLeft += 10;
                  }

                  if (this.timeLeft > this.maxTime) {
                     this.timeLeft = this.maxTime;
                  }
               }

               // These run for every cell that was live when found was true, so the count message
               // and flashTimer = 5 are set even when one group was removed.
               if (this.remainingMonsters > 0) {
                  this.setMessage(this.langStrings[11] + " " + this.remainingMonsters + " " + this.langStrings[12]);
               }

               this.flashTimer = 5;
            }
         }
      }

      // Clearing all deltas here keeps advanceUndo from moving anything after a swap that matched.
      if (found) {
         for (int idx = 0; idx < this.maxCells; ++idx) {
            if (this.cellKind[idx] > -1) {
               this.swapDx[idx] = 0;
               this.swapDy[idx] = 0;
            }
         }
      }

      if (found) {
         ++this.comboLevel;
      }

      // A swap that made a match ends here: the pair is released and the board waits for a new
      // first pick.
      if (this.swapPhase > 0 && found) {
         this.swapDx[this.swapA] = 0;
         this.swapDy[this.swapA] = 0;
         this.swapDx[this.swapB] = 0;
         this.swapDy[this.swapB] = 0;
         this.swapPhase = 0;
         this.selectionState = 1;
         this.swapB = -1;
         this.swapA = -1;
         System.out.println("Twins entfernen");
      }

      // a finished swap that produced no match is played back in reverse
      if (!found && this.swapPhase == 999) {
         System.out.println("Ruecktauschen");
         this.undoPhase = 1;
         this.swapPhase = 0;
         this.swapDx[this.swapA] = -this.swapDx[this.swapA];
         this.swapDy[this.swapA] = -this.swapDy[this.swapA];
         this.swapDx[this.swapB] = -this.swapDx[this.swapB];
         this.swapDy[this.swapB] = -this.swapDy[this.swapB];
      }

      return found;
   }

   /**
    * Rerolls kinds so that no three equal cells line up; it is called while dealing a board. found
    * is never reset inside the loop, so once one line is seen, that cell and every later live cell
    * in slot order get a new kind, and callers repeat until a pass finds nothing.
    */
   private boolean breakEqualities() {
      boolean found = false;

      for (int idx = 0; idx < this.maxCells; ++idx) {
         if (this.cellKind[idx] > -1) {
            if (this.neighbors[idx][this.dirRight] > -1 && this.neighbors[idx][this.dirLeft] > -1 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirRight]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirLeft]]) {
               found = true;
            }

            if (this.neighbors[idx][this.dirUp] > -1 && this.neighbors[idx][this.dirDown] > -1 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirUp]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirDown]]) {
               found = true;
            }

            if (this.neighbors[idx][this.dirUpRight] > -1 && this.neighbors[idx][this.dirDownLeft] > -1 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirUpRight]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirDownLeft]]) {
               found = true;
            }

            if (this.neighbors[idx][this.dirUpLeft] > -1 && this.neighbors[idx][this.dirDownRight] > -1 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirUpLeft]]
                    && this.cellKind[idx] == this.cellKind[this.neighbors[idx][this.dirDownRight]]) {
               found = true;
            }

            if (found) {
               this.cellKind[idx] = this.randomKind(this.kindRange);
            }
         }
      }

      return found;
   }

   /**
    * Moves both swap cells one pixel along their deltas per call; from swapPhase 1 to 35 that is
    * 34 steps, exactly one pitch, and updateGame calls it four times per frame, so a swap takes
    * about nine frames. At the end the column groups follow the cells, swapPhase becomes 999 and
    * the links are rebuilt for removeMatches.
    */
   private boolean advanceSwap() {
      if (this.swapPhase > 0 && this.swapPhase != 999) {
         if (this.swapPhase < this.cellSize + this.cellGap + 1) {
            ++this.swapPhase;
            this.cellX[this.swapA] += this.swapDx[this.swapA];
            this.cellY[this.swapA] += this.swapDy[this.swapA];
            this.cellX[this.swapB] += this.swapDx[this.swapB];
            this.cellY[this.swapB] += this.swapDy[this.swapB];
            this.cellsStatic = false;
         } else {
            // The column groups are swapped along with the positions, so columnCounts still counts
            // each column correctly after a horizontal or diagonal swap.
            int group = this.cellGroup[this.swapA];
            this.cellGroup[this.swapA] = this.cellGroup[this.swapB];
            this.cellGroup[this.swapB] = group;
            System.out.println("Tauschen fertig");
            this.swapPhase = 999;
            this.updateNeighbors();
         }
      }

      return false;
   }

   /**
    * Slides the cells back along the negated deltas in the same 34 steps, swaps the column groups
    * back, clears the deltas and releases swapB so the board waits for a new first pick.
    */
   private boolean advanceUndo() {
      if (this.undoPhase > 0) {
         if (this.undoPhase < this.cellSize + this.cellGap + 1) {
            ++this.undoPhase;
            this.cellX[this.swapA] += this.swapDx[this.swapA];
            this.cellY[this.swapA] += this.swapDy[this.swapA];
            this.cellX[this.swapB] += this.swapDx[this.swapB];
            this.cellY[this.swapB] += this.swapDy[this.swapB];
            this.cellsStatic = false;
         } else {
            int group = this.cellGroup[this.swapA];
            this.cellGroup[this.swapA] = this.cellGroup[this.swapB];
            this.cellGroup[this.swapB] = group;
            System.out.println("Ruecktauschen fertig");
            this.swapDx[this.swapA] = 0;
            this.swapDy[this.swapA] = 0;
            this.swapDx[this.swapB] = 0;
            this.swapDy[this.swapB] = 0;
            this.swapPhase = 0;
            this.undoPhase = 0;
            this.selectionState = 1;
            this.swapB = -1;
            this.updateNeighbors();
         }
      }

      return false;
   }

   /**
    * Awards 10 points and frees the cell behind an explosion; kinds up to 10, the bomb included,
    * also count toward the quota. A negative or free slot is ignored, so a second call on the same
    * slot does nothing.
    */
   private void explodeCell(int cell) {
      if (cell > -1 && this.cellKind[cell] > -1) {
         this.addMessage(this.cellX[cell], this.cellY[cell], "10");
         this.score += 10;
         if (this.cellKind[cell] <= 10) {
            --this.remainingMonsters;
            this.setMessage(this.langStrings[11] + " " + this.remainingMonsters + " " + this.langStrings[12]);
         }

         this.addExplosion(this.cellX[cell], this.cellY[cell]);
         --this.columnCounts[this.cellGroup[cell]];
         this.resetCell(cell);
      }

   }

   // kinds 10 to 14 are extras: bomb, clock, go, joker and treasure chest
   private int triggerCellEffect(int cell) {
      // Applies the extra at cell and returns its kind, or 0 for an ordinary monster; the extra
      // itself is exploded at the end, after its effect.
      int effect = 0;
      if (this.cellKind[cell] == 10) {
         System.out.println("Bombe");
         effect = 10;
         // The links are refreshed first so the bomb reaches exactly the eight cells touching it
         // now.
         this.updateNeighbors();
         int neighbor = this.neighbors[cell][this.dirUp];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirDown];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirRight];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirLeft];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirUpRight];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirUpLeft];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirDownRight];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }

         neighbor = this.neighbors[cell][this.dirDownLeft];
         if (neighbor > -1) {
            this.explodeCell(neighbor);
         }
      }

      int pick;
      if (this.cellKind[cell] == 11) {
         System.out.println("Clock");
         effect = 11;
         // The clock refills time to maxTime.
         this.timeLeft = this.maxTime;
         this.setMessage(this.langStrings[16]);
      }

      if (this.cellKind[cell] == 12) {
         System.out.println("GO");
         effect = 12;
         this.goTimer = 17;

         // Go explodes every live cell, the trigger cell included, so the final explodeCell below
         // then finds a free slot and does nothing.
         for (pick = 0; pick < this.maxCells; ++pick) {
            if (this.cellKind[pick] > -1) {
               this.explodeCell(pick);
            }
         }

         this.setMessage(this.langStrings[17]);
      }

      if (this.cellKind[cell] == 13) {
         System.out.println("JOKER");
         effect = 13;
         this.setMessage(this.langStrings[18]);
         // Joker mode lasts 100 frames, with its message kept up for the same time.
         this.messageTimer = 100;
         this.jokerTimer = 100;
      }

      if (this.cellKind[cell] == 14) {
         System.out.println("Schatztruhe");
         effect = 14;
         // The chest picks the clock, go or joker effect, folding the remainder of nextInt into
         // 0..2.
         pick = this.randomMain.nextInt() % 3;
         if (pick < 0) {
            pick = -pick;
         }

         if (pick == 0) {
            this.timeLeft = this.maxTime;
            this.setMessage(this.langStrings[16]);
         }

         if (pick == 1) {
            this.goTimer = 17;

            for (int idx = 0; idx < this.maxCells; ++idx) {
               if (this.cellKind[idx] > -1) {
                  this.explodeCell(idx);
               }
            }

            this.setMessage(this.langStrings[17]);
         }

         if (pick == 2) {
            System.out.println("JOKER");
            this.setMessage(this.langStrings[18]);
            this.messageTimer = 100;
            this.jokerTimer = 100;
         }
      }

      if (effect > 0) {
         this.explodeCell(cell);
      }

      return effect;
   }

   /**
    * True when cell has a neighbour of its own kind in any direction other than direction.
    */
   private boolean hasSameNeighbor(int cell, int direction) {
      boolean found = false;

      for (int d = 0; d < 8; ++d) {
         if (d != direction && this.neighbors[cell][d] > -1 && this.cellKind[cell] == this.cellKind[this.neighbors[cell][d]]) {
            found = true;
         }
      }

      return found;
   }

   /**
    * Finds the cell on the side opposite direction and returns false only when that cell has a
    * neighbour, other than in direction, of the same kind as cell; with no cell opposite it
    * returns true. Each of the eight directions sets oppositeDir in one of the branches below.
    */
   private boolean isBlockedNeighbor(int cell, int direction) {
      boolean clear = true;
      int opposite = -1;
      int oppositeDir = 1;
      if (direction == this.dirRight) {
         oppositeDir = this.dirLeft;
      }

      if (direction == this.dirLeft) {
         oppositeDir = this.dirRight;
      }

      if (direction == this.dirUp) {
         oppositeDir = this.dirDown;
      }

      if (direction == this.dirDown) {
         oppositeDir = this.dirUp;
      }

      if (direction == this.dirUpRight) {
         oppositeDir = this.dirDownLeft;
      }

      if (direction == this.dirUpLeft) {
         oppositeDir = this.dirDownRight;
      }

      if (direction == this.dirDownLeft) {
         oppositeDir = this.dirUpRight;
      }

      if (direction == this.dirDownRight) {
         oppositeDir = this.dirUpLeft;
      }

      if (this.neighbors[cell][oppositeDir] > -1) {
         opposite = this.neighbors[cell][oppositeDir];
      }

      if (opposite > -1) {
         boolean found = false;

         for (int dir = 0; dir < 8; ++dir) {
            if (dir != direction && this.neighbors[opposite][dir] > -1 && this.cellKind[cell] == this.cellKind[this.neighbors[opposite][dir]]) {
               found = true;
            }
         }

         if (found) {
            clear = false;
         }
      }

      return clear;
   }

   /**
    * Returns true only when no live cell has a resting same-kind neighbour for which
    * hasSameNeighbor or isBlockedNeighbor holds. Example: an equal pair at the board edge has no
    * cell opposite, so isBlockedNeighbor is true and the pair counts as a move.
    */
   private boolean noMovesLeft() {
      boolean clear = true;

      for (int idx = 0; idx < this.maxCells; ++idx) {
         if (this.cellKind[idx] > -1) {
            for (int dir = 0; dir < 8; ++dir) {
               if (this.neighbors[idx][dir] > -1 && this.cellFalling[this.neighbors[idx][dir]] == 0 && this.cellKind[idx] == this.cellKind[this.neighbors[idx][dir]]
                       && (this.hasSameNeighbor(idx, dir) || this.isBlockedNeighbor(idx, dir))) {
                  clear = false;
               }
            }
         }
      }

      return clear;
   }

   /**
    * One board frame: resets the slot search cursors, waits out the ready banner, handles a
    * cleared board and the go countdown, cursor and picks, swap animation and matching, gravity
    * and refill, then floating text, explosions and time.
    */
   private void updateGame() {
      this.cellCount = 0;
      this.messageCount = 0;
      this.explodeCount = 0;
      this.hintCount = 0;
      this.frameState = 0;
      this.cellsStatic = false;
      if (this.readyTimer > 0) {
         --this.readyTimer;
      }

      if (this.readyTimer == 0) {
         if (!this.timeUp && !this.paused) {
            if (this.flashTimer > 0) {
               --this.flashTimer;
            }

            // Quota met: the board explodes once, and the goTimer check keeps this from repeating
            // on later frames.
            if (this.remainingMonsters <= 0 && this.goTimer == 0) {
               this.goTimer = 17;

               for (int idx = 0; idx < this.maxCells; ++idx) {
                  if (this.cellKind[idx] > -1) {
                     this.explodeCell(idx);
                  }
               }

               this.setMessage(this.langStrings[19]);
            }

            // The joker message is renewed every frame with a 2-frame timer, so it shows exactly
            // while joker mode lasts.
            if (this.jokerTimer > 0) {
               --this.jokerTimer;
               this.setMessage(this.langStrings[18]);
               this.messageTimer = 2;
            }

            // During the go countdown the cursor is parked and picks are cleared so no input
            // reaches the board.
            if (this.goTimer > 0) {
               --this.goTimer;
               this.cursorX = -40;
               this.cursorY = -40;
               this.swapA = -1;
               this.swapB = -1;
               this.cellsStatic = false;
               if (this.goTimer == 0) {
                  this.startLevel(this.levelNumber, this.levelCount + 1, 0);
               }
            }

            if (this.selectionState > 0 && this.goTimer == 0) {
               this.cellsStatic = true;
               // with no move left, some cells turn into "go" extras
               if (this.frameCounter % 50 == 0 && this.noMovesLeft()) {
                  for (int idx = 0; idx < this.maxCells; ++idx) {
                     // The remainder is 1 for roughly one live cell in 40, and each such cell
                     // turns into a go extra.
                     if (this.cellKind[idx] > -1 && this.randomMain.nextInt() % 20 == 1) {
                        this.addExplosion(this.cellX[idx], this.cellY[idx]);
                        this.cellKind[idx] = 12;
                     }
                  }
               }
            } else {
               this.cellsStatic = false;
            }

            if (this.selectionState > 0) {
               // leftHeld moves the cursor left in x and upHeld moves it up in y. The bounds are x
               // in 25..151 and y from 34 up to (5-1)*32 + 5 + 14 = 147.
               if (this.leftHeld == 1 && this.cursorX > this.leftMargin + this.cellPad + 5) {
                  this.cursorX -= this.cellSize + this.cellGap;
               }

               if (this.rightHeld == 1 && this.cursorX < this.screenWidth - this.cellPad - this.leftMargin - 5) {
                  this.cursorX += this.cellSize + this.cellGap;
               }

               // The cursor steps one 34 px pitch per press within the bounds, so it always lands
               // on a cell position.
               if (this.upHeld == 1 && this.cursorY > this.cellSize + 2) {
                  this.cursorY -= this.cellSize + this.cellGap;
               }

               if (this.downHeld == 1 && this.cursorY < (this.gridRows - 1) * this.cellSize + this.gridRows + this.topMargin) {
                  this.cursorY += this.cellSize + this.cellGap;
               }

               // Cells under the cursor twitch while no fire press is pending, which marks the
               // hover.
               if (this.fireHeld == 0) {
                  for (int idx = 0; idx < this.maxCells; ++idx) {
                     if (this.cellKind[idx] > -1 && this.cursorX == this.cellX[idx] && this.cursorY == this.cellY[idx]) {
                        this.cellShake[idx] = 2;
                     }
                  }
               }

               // Fire: comboLevel restarts and the cell under the cursor becomes swapA; in joker
               // mode it explodes at once, and triggerCellEffect fires any extra. Only a plain
               // monster with nothing picked yet becomes the first pick, swapB, and fire is
               // cleared so the second-pick block below waits for the next press.
               int handled = 0;
               if (this.swapPhase == 0 && this.undoPhase == 0 && this.fireHeld == 1) {
                  this.comboLevel = 0;

                  for (int idx = 0; idx < this.maxCells; ++idx) {
                     if (this.cellKind[idx] > -1 && this.cursorX == this.cellX[idx] && this.cursorY == this.cellY[idx]) {
                        this.swapA = idx;
                        if (this.jokerTimer > 0) {
                           this.explodeCell(idx);
                        }

                        handled = this.triggerCellEffect(idx);
                     }
                  }

                  if (this.jokerTimer == 0 && handled == 0 && this.selectionState == 1) {
                     this.swapB = this.swapA;
                     this.selectionState = 2;
                     this.fireHeld = 0;
                  }
               }

               // Second press: a cell that is not adjacent, including the same cell again, cancels
               // the pick; an adjacent one starts the swap with swapPhase 1 and unit deltas toward
               // each other. Example: if swapA sits one pitch right of swapB on screen it is
               // neighbors[swapB][dirLeft], so swapB gets dx +1 and swapA dx -1.
               if (this.swapPhase == 0 && this.undoPhase == 0 && this.goTimer == 0 && this.fireHeld == 1 && this.selectionState == 2) {
                  System.out.println(handled);
                  if (handled > 0) {
                     this.swapB = -1;
                     this.swapA = -1;
                     this.fireHeld = 0;
                  }

                  if (handled == 0) {
                     if (this.neighbors[this.swapB][this.dirRight] != this.swapA && this.neighbors[this.swapB][this.dirLeft] != this.swapA && this.neighbors[this.swapB][this.dirUp] != this.swapA
                             && this.neighbors[this.swapB][this.dirDown] != this.swapA && this.neighbors[this.swapB][this.dirUpRight] != this.swapA
                             && this.neighbors[this.swapB][this.dirUpLeft] != this.swapA && this.neighbors[this.swapB][this.dirDownRight] != this.swapA
                             && this.neighbors[this.swapB][this.dirDownLeft] != this.swapA) {
                        this.swapB = -1;
                        this.selectionState = 0;
                        System.out.println("keine Nachbarn");
                     } else {
                        System.out.println("vertauschen");
                        this.swapPhase = 1;
                        if (this.neighbors[this.swapB][this.dirRight] == this.swapA) {
                           this.swapDx[this.swapB] = -1;
                           this.swapDx[this.swapA] = 1;
                        }

                        if (this.neighbors[this.swapB][this.dirLeft] == this.swapA) {
                           this.swapDx[this.swapB] = 1;
                           this.swapDx[this.swapA] = -1;
                        }

                        if (this.neighbors[this.swapB][this.dirDown] == this.swapA) {
                           this.swapDy[this.swapB] = 1;
                           this.swapDy[this.swapA] = -1;
                        }

                        if (this.neighbors[this.swapB][this.dirUp] == this.swapA) {
                           this.swapDy[this.swapB] = -1;
                           this.swapDy[this.swapA] = 1;
                        }

                        if (this.neighbors[this.swapB][this.dirUpRight] == this.swapA) {
                           this.swapDx[this.swapB] = -1;
                           this.swapDx[this.swapA] = 1;
                           this.swapDy[this.swapB] = -1;
                           this.swapDy[this.swapA] = 1;
                        }

                        if (this.neighbors[this.swapB][this.dirUpLeft] == this.swapA) {
                           this.swapDx[this.swapB] = 1;
                           this.swapDx[this.swapA] = -1;
                           this.swapDy[this.swapB] = -1;
                           this.swapDy[this.swapA] = 1;
                        }

                        if (this.neighbors[this.swapB][this.dirDownRight] == this.swapA) {
                           this.swapDx[this.swapB] = -1;
                           this.swapDx[this.swapA] = 1;
                           this.swapDy[this.swapB] = 1;
                           this.swapDy[this.swapA] = -1;
                        }

                        if (this.neighbors[this.swapB][this.dirDownLeft] == this.swapA) {
                           this.swapDx[this.swapB] = 1;
                           this.swapDx[this.swapA] = -1;
                           this.swapDy[this.swapB] = 1;
                           this.swapDy[this.swapA] = -1;
                        }
                     }
                  }
               }

               // The held flags are consumed here every frame, so each key press moves the cursor
               // one step only.
               this.leftHeld = 0;
               this.rightHeld = 0;
               this.downHeld = 0;
               this.upHeld = 0;
               this.fireHeld = 0;
            }

            // Swap and undo advance four pixels per frame, with a match check between them that
            // turns a finished swap (999) into a kept or reversed one.
            if (this.autoTimer > 0 && this.goTimer == 0) {
               this.advanceSwap();
               this.advanceSwap();
               this.advanceSwap();
               this.advanceSwap();
               this.removeMatches();
               this.advanceUndo();
               this.advanceUndo();
               this.advanceUndo();
               this.advanceUndo();
            }

            // swapB decides the state for the rest of the frame; the fall loop below may still set
            // it to 0.
            if (this.swapB > -1) {
               this.selectionState = 2;
            } else {
               this.selectionState = 1;
            }

            // Gravity only runs when no match flash, swap or undo is under way.
            if (this.flashTimer == 0 && this.swapPhase == 0 && this.undoPhase == 0 && this.selectionState != 3) {
               this.updateNeighbors();

               // a cell falls unless it rests on the bottom row or on another cell
               int idx;
               for (idx = 0; idx < this.maxCells; ++idx) {
                  if (this.cellKind[idx] > -1) {
                     this.cellFalling[idx] = 1;
                     // A cell rests once below y 150; spawned cells start 231 px above their row
                     // target and fall 34 px a frame, so columns settle at y = 21 + 34*row with
                     // the bottom row at 157.
                     if (this.cellY[idx] > (this.cellSize + this.cellGap) * (this.gridRows - 1) + this.topMargin) {
                        this.cellFalling[idx] = 0;
                     }
                  }
               }

               for (idx = 0; idx < this.maxCells; ++idx) {
                  if (this.cellKind[idx] > -1 && this.neighbors[idx][this.dirDown] > -1) {
                     this.cellFalling[idx] = 0;
                  }
               }

               for (idx = 0; idx < this.maxCells; ++idx) {
                  if (this.cellKind[idx] > -1) {
                     if (this.cellFalling[idx] == 1) {
                        this.cellY[idx] += this.cellSize + this.cellGap;
                        this.selectionState = 0;
                        this.cellShake[idx] = 2;
                        this.cellsStatic = false;
                     }

                     // Each cell also twitches at random, about once in 500 frames.
                     if (this.randomMain.nextInt() % 500 == 0) {
                        this.cellShake[idx] = 4;
                     }

                     if (this.jokerTimer > 0) {
                        if (this.randomKind(10) > 5) {
                           this.cellShake[idx] = 2;
                        } else {
                           this.cellShake[idx] = 0;
                        }
                     }

                     if (this.cellShake[idx] > 0) {
                        --this.cellShake[idx];
                     }

                     // A resting cell that is not part of the pick turns into a treasure chest
                     // about once in 22000 frames.
                     if (idx != this.swapA && idx != this.swapB && this.cellFalling[idx] == 0 && this.randomMain.nextInt() % 22000 == 0) {
                        this.addExplosion(this.cellX[idx], this.cellY[idx]);
                        this.cellKind[idx] = 14;
                     }
                  }
               }

               if (this.swapB > -1) {
                  this.cellShake[this.swapB] = 1;
               }

               if (this.swapA > -1) {
                  this.cellShake[this.swapA] = 1;
               }

               // refill every column that has fewer cells than rows
               if (this.goTimer == 0 && this.frameCounter % 2 == 0) {
                  for (int col = 0; col < this.gridCols; ++col) {
                     // columnCounts counts the live cells per column. A column below gridRows gets
                     // one new falling cell every other frame.
                     if (this.columnCounts[col] < this.gridRows) {
                        int kind = this.randomMain.nextInt() % this.kindRange;
                        if (kind < 0) {
                           kind = -kind;
                        }

                        // About one spawned cell in 60 becomes an extra of kind 10 to 13; chests
                        // only come from the random change above.
                        if (this.randomMain.nextInt() % 60 == 0) {
                           int bonusKind = this.randomMain.nextInt() % 4;
                           if (bonusKind < 0) {
                              bonusKind = -bonusKind;
                           }

                           kind = bonusKind + 10;
                        }

                        this.addFallingCell(col * (this.cellSize + this.cellGap) + this.cellPad + this.leftMargin, (this.cellSize + this.cellGap) * (this.gridRows - 1) + this.topMargin, kind, col);
                     }
                  }
               }
            }

            // The first time the board is ready, the cursor jumps to slot 1, the first slot the
            // add helpers fill, and autoTimer unlocks swapping.
            if (this.selectionState == 1 && this.autoTimer == 0) {
               this.autoTimer = 1;
               this.cursorX = this.cellX[1];
               this.cursorY = this.cellY[1];
               System.out.println("erste Markierung");
            }
         }

         this.messagesActive = false;

         // Live messages count down and rise 1 px per frame; expired ones at -1 are reset each
         // frame.
         for (int idx = 0; idx < this.maxMessages; ++idx) {
            if (this.messageTimers[idx] > -1) {
               this.messagesActive = true;
               --this.messageTimers[idx];
               --this.messageY[idx];
               this.cellsStatic = false;
            } else {
               this.resetMessage(idx);
            }
         }

         if (this.messageTimer > 0) {
            --this.messageTimer;
         }

         // Explosions step through frames 0 to 5 and then free their slot.
         for (int idx = 0; idx < this.maxExplosions; ++idx) {
            if (this.explodeFrame[idx] > -1) {
               this.cellsStatic = false;
               if (this.explodeFrame[idx] < 5) {
                  ++this.explodeFrame[idx];
               } else {
                  this.explodeFrame[idx] = -1;
               }
            }
         }

         // Time keeps running to -10 so that the -8 checks in the key handlers only file the score
         // after game over has shown for a while.
         if (this.timeLeft > -10) {
            --this.timeLeft;
         }

         // timeUp is set on the frame timeLeft equals 0; the countdown above passes 0 exactly
         // once.
         if (this.timeLeft == 0 && !this.paused && this.goTimer == 0) {
            this.timeUp = true;
            this.setMessage(this.langStrings[10]);
            if (this.timeLeft == 0) {
               this.pendingSoundSeven = true;
            }
         }

         // After time up the cursor and picks are cleared and the faces shake randomly.
         if (this.timeUp) {
            this.cursorX = -40;
            this.cursorY = -40;
            this.swapA = -1;
            this.swapB = -1;
            this.messageTimer = 0;

            for (int idx = 0; idx < this.maxCells; ++idx) {
               if (this.cellKind[idx] > -1) {
                  if (this.randomMain.nextInt() % 10 > 5) {
                     this.cellShake[idx] = 4;
                  }

                  if (this.cellShake[idx] > 0) {
                     --this.cellShake[idx];
                  }
               }
            }
         }
      }

      if (this.ignoreInput) {
         this.fireHeld = 0;
      }

   }

   /**
    * Raises the slot's timer until it reaches limit, then sets it to value.
    */
   private void addHintAt(int slot, int value, int limit) {
      if (this.hintTimer[slot] < limit) {
         ++this.hintTimer[slot];
      } else {
         this.hintTimer[slot] = value;
      }

   }

   private void clearRequests() {
      this.selectionLocked = false;
      this.pendingSoundOne = false;
      this.pendingSoundEight = false;
      this.levelWon = false;
      this.pendingSoundThree = false;
      this.pendingSoundFour = false;
      this.ignoreInput = false;
      this.menuSoundPending = false;
      this.pendingSoundNine = false;
      this.pendingSoundSeven = false;
   }

   /**
    * Turns each set request into audio.onEvent with its number; pendingSoundFour and levelWon both
    * send event 4.
    */
   private void flushSoundRequests() {
      if (this.menuSoundPending) {
         this.audio.onEvent(2);
      }

      if (this.pendingSoundThree) {
         this.audio.onEvent(3);
      }

      if (this.pendingSoundOne) {
         this.audio.onEvent(1);
      }

      if (this.pendingSoundEight) {
         this.audio.onEvent(8);
      }

      if (this.pendingSoundFour) {
         this.audio.onEvent(4);
      }

      if (this.levelWon) {
         this.audio.onEvent(4);
      }

      if (this.ignoreInput) {
         this.audio.onEvent(6);
      }

      if (this.pendingSoundNine) {
         this.audio.onEvent(9);
      }

      if (this.pendingSoundSeven) {
         this.audio.onEvent(7);
      }

   }

   /**
    * Order within a frame: clear the one-frame requests, advance frameCounter, run the board or
    * menu logic, then play the requested sounds.
    */
   private synchronized void tickFrame() {
      this.clearRequests();
      ++this.frameCounter;
      if (this.screenState == 1) {
         this.updateGame();
      } else {
         this.updateMenu();
      }

      this.flushSoundRequests();
   }

   /**
    * The board screen is repainted fully every frame; menu screens are drawn only while
    * redrawNeeded is set. The splash screen advances its own counter here, so it lasts 30 painted
    * frames before the main menu.
    */
   public void paint(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      int m;
      if (this.screenState == 10) {
         if (this.introPhase == 0) {
            graphics.setColor(255, 78, 0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.splashLogo, 30, 93, 0);
            if (this.introTicks < 30) {
               ++this.introTicks;
            } else {
               this.setScreen(2);
            }
         }
      }

      if (this.screenState == 1) {
         graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
         if (this.effectsOn) {
            for (int col = 0; col < 7; ++col) {
               // Seven strips 25 px apart cover the 176 px width.
               graphics.drawImage(this.backPattern, 1 + 25 * col, 0, 0);
            }
         }
      }

      if (this.screenState == 1) {
         for (m = 0; m < this.maxCells; ++m) {
            if (this.cellKind[m] > -1) {
               // Kinds below 10 draw faces, using the active variant while the cell shakes; kinds
               // 10 to 14 draw the extra images.
               if (this.cellKind[m] < 10) {
                  if (this.cellShake[m] == 0) {
                     graphics.drawImage(this.faceImages[this.cellKind[m]], this.cellX[m] - this.cellPad, this.cellY[m] - this.cellPad, 0);
                  } else {
                     graphics.drawImage(this.faceImagesActive[this.cellKind[m]], this.cellX[m] - this.cellPad, this.cellY[m] - this.cellPad, 0);
                  }
               } else {
                  graphics.drawImage(this.extraImages[this.cellKind[m] - 10], this.cellX[m] - this.cellPad, this.cellY[m] - this.cellPad, 0);
               }
            }
         }

         // The cursor frame marks the first pick, swapB, one pixel outside its cell image.
         if (this.selectionState > 0 && this.swapB > -1) {
            graphics.drawImage(this.cursorImage, this.cellX[this.swapB] - this.cellPad - 1, this.cellY[this.swapB] - this.cellPad - 1, 0);
         }

         for (m = 0; m < this.maxExplosions; ++m) {
            if (this.explodeFrame[m] > -1) {
               graphics.drawImage(this.explosionImages[this.explodeFrame[m]], this.explodeX[m] - this.cellPad, this.explodeY[m] - this.cellPad, 0);
            }
         }

         graphics.drawImage(this.borderImages[0], 0, 0, 0);
         graphics.drawImage(this.borderImages[1], 0, this.screenHeight - 12, 0);
         graphics.drawImage(this.borderImages[2], this.screenWidth - 12, 0, 0);
         graphics.drawImage(this.borderImages[3], this.screenWidth - 12, this.screenHeight - 12, 0);
         graphics.drawImage(this.borderImages[4], 0, 12, 0);
         graphics.drawImage(this.borderImages[5], this.screenWidth - 3, 12, 0);
         graphics.drawImage(this.borderImages[6], 12, 0, 0);
         graphics.drawImage(this.borderImages[7], 12, this.screenHeight - 3, 0);
         graphics.drawImage(this.menuArrow, 158, 198, 0);
      }

      if (this.screenState == 1) {
         if (!this.paused && !this.timeUp) {
            this.barWidth = 58 * this.timeLeft / this.maxTime;
         }

         int barX;
         if (this.readyTimer > 0) {
            this.drawText(graphics, this.langStrings[13] + " " + this.levelCount, this.centerX, 135, ALIGN_CENTER, 1);
            this.drawText(graphics, this.langStrings[20] + " " + this.remainingMonsters + " " + this.langStrings[21], this.centerX, 150, ALIGN_CENTER, 1);
         }

         barX = 23;
         int barY = 187;
         // The timer bar is up to 60 px wide: timeLeft 300 of 600 shows 30 px, and zero or
         // negative time draws none.
         int barLen = 60 * this.timeLeft / this.maxTime;
         if (this.messageTimer == 0) {
            if (barLen > 0) {
               graphics.setClip(barX, barY, barLen, 7);
               graphics.drawImage(this.timerBar, barX, barY, 0);
            }

            this.drawText(graphics, "" + this.score, 153, 187, ALIGN_RIGHT, 1);
         }

         // The comparison with langStrings[17] is by reference and holds because setMessage stores
         // that same String object, so the go message also shows while goTimer runs.
         if ((!this.timeUp && this.goTimer == 0 && this.readyTimer == 0 || this.currentMessage == this.langStrings[17]) && this.messageTimer > 0) {
            this.drawText(graphics, this.currentMessage, this.centerX, 187, ALIGN_CENTER, 1);
         }

         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         graphics.drawImage(this.lineImage, 9, 175, 0);
         if (this.selectionState > 0) {
            graphics.drawImage(this.handImage, this.cursorX, this.cursorY, 0);
         }

         // Floating scores are centred on their cell position, 4 px higher.
         for (m = 0; m < this.maxMessages; ++m) {
            if (this.messageTimers[m] > -1) {
               this.drawText(graphics, this.messages[m], this.messageX[m], this.messageY[m] - 4, ALIGN_CENTER, 1);
            }
         }

         if (this.timeUp) {
            graphics.drawImage(this.gameOverImage, 8, 75, 0);
         }

         if (this.goTimer > 0) {
            graphics.drawImage(this.greatImage, 40, 75, 0);
         }

         // The ready image shows as long as readyTimer, together with the round and quota text
         // drawn above.
         if (this.readyTimer > 0) {
            graphics.drawImage(this.readyImage, 38, 55, 0);
         }
      }

      // Shared frame for menu screens: background, borders, the arrow icon unless on the main menu
      // with no suspended game, and the title logo except on help, level and language screens.
      if (this.redrawNeeded) {
         if (this.screenState != 1 && this.screenState != 10) {
            for (m = 0; m < 7; ++m) {
               graphics.drawImage(this.backPattern, 1 + 25 * m, 0, 0);
            }

            graphics.drawImage(this.borderImages[0], 0, 0, 0);
            graphics.drawImage(this.borderImages[1], 0, this.screenHeight - 12, 0);
            graphics.drawImage(this.borderImages[2], this.screenWidth - 12, 0, 0);
            graphics.drawImage(this.borderImages[3], this.screenWidth - 12, this.screenHeight - 12, 0);
            graphics.drawImage(this.borderImages[4], 0, 12, 0);
            graphics.drawImage(this.borderImages[5], this.screenWidth - 3, 12, 0);
            graphics.drawImage(this.borderImages[6], 12, 0, 0);
            graphics.drawImage(this.borderImages[7], 12, this.screenHeight - 3, 0);
            if (this.screenState != 2 || this.continueMode) {
               graphics.drawImage(this.menuArrow, 158, 198, 0);
            }

            if (this.screenState != 10 && this.screenState != 4 && this.screenState != 8 && this.screenState != 13) {
               graphics.drawImage(this.titleLogo, 14, 20, 0);
               if (this.continueMode) {
                  this.drawText(graphics, this.langStrings[9], this.centerX, 7, ALIGN_CENTER, 2);
               }
            }
         }

         // With no suspended game the main menu lists entries 2 to 5 using langStrings 1, 2, 3 and
         // 5; with one it lists entries 1 to 5, the last using langStrings[6], 5 px higher. The
         // highlighted entry is drawn in colour 2.
         if (this.screenState == 2) {
            if (!this.continueMode) {
               this.drawY = 73;
               if (this.menuIndex == 2) {
                  this.drawText(graphics, this.langStrings[1], this.centerX, 50 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[1], this.centerX, 50 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 3) {
                  this.drawText(graphics, this.langStrings[2], this.centerX, 60 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[2], this.centerX, 60 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 4) {
                  this.drawText(graphics, this.langStrings[3], this.centerX, 70 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[3], this.centerX, 70 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 5) {
                  this.drawText(graphics, this.langStrings[5], this.centerX, 80 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[5], this.centerX, 80 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.penaltyTimer > 0) {
                  this.drawText(graphics, this.langStrings[22], this.centerX, 30 + this.drawY, ALIGN_CENTER, 2);
               }
            } else {
               this.drawY = 68;
               if (this.menuIndex == 1) {
                  this.drawText(graphics, this.langStrings[0], this.centerX, 50 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[0], this.centerX, 50 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 2) {
                  this.drawText(graphics, this.langStrings[1], this.centerX, 60 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[1], this.centerX, 60 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 3) {
                  this.drawText(graphics, this.langStrings[2], this.centerX, 70 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[2], this.centerX, 70 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 4) {
                  this.drawText(graphics, this.langStrings[3], this.centerX, 80 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[3], this.centerX, 80 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.menuIndex == 5) {
                  this.drawText(graphics, this.langStrings[6], this.centerX, 90 + this.drawY, ALIGN_CENTER, 2);
               } else {
                  this.drawText(graphics, this.langStrings[6], this.centerX, 90 + this.drawY, ALIGN_CENTER, 1);
               }

               if (this.penaltyTimer > 0) {
                  this.drawText(graphics, this.langStrings[22], this.centerX, 30 + this.drawY, ALIGN_CENTER, 2);
               }
            }

            this.drawText(graphics, this.langStrings[7], this.centerX, 197, ALIGN_CENTER, 2);
         } else if (this.screenState != 3 && this.screenState != 6) {
            if (this.screenState == 4) {
               this.drawText(graphics, this.langStrings[4], this.centerX, 15, ALIGN_CENTER, 2);
               this.drawY = 20;

               // Help shows 13 lines per page, starting at helpStrings[(page - 1) * 13]; pages 7
               // and 8 add the extra images beside their text.
               for (m = 0; m < 13; ++m) {
                  this.drawText(graphics, this.helpStrings[m + (this.pageNumber - 1) * 13], 5, 20 + 11 * m + this.drawY, ALIGN_LEFT, 1);
               }

               String title = "";
               if (this.language == -1) {
                  title = "DIE EXTRAS";
               }

               if (this.language == 1) {
                  title = "THE EXTRAS";
               }

               if (this.pageNumber == 7) {
                  this.drawText(graphics, title, this.centerX, 20 + this.drawY, ALIGN_CENTER, 1);
                  graphics.drawImage(this.extraImages[0], 5, 41 + this.drawY, 0);
                  graphics.drawImage(this.extraImages[1], 5, 80 + this.drawY, 0);
                  graphics.drawImage(this.extraImages[2], 5, 118 + this.drawY, 0);
               }

               if (this.pageNumber == 8) {
                  this.drawText(graphics, title, this.centerX, 20 + this.drawY, ALIGN_CENTER, 1);
                  graphics.drawImage(this.extraImages[3], 5, 53 + this.drawY, 0);
                  graphics.drawImage(this.extraImages[4], 5, 114 + this.drawY, 0);
               }

               if (this.pageNumber > 1) {
                  if (this.menuDirection == 1) {
                     this.drawText(graphics, "<<", 40, 193, ALIGN_LEFT, 2);
                  } else {
                     this.drawText(graphics, "<<", 40, 193, ALIGN_LEFT, 1);
                  }
               }

               this.drawText(graphics, this.langStrings[15] + " " + this.pageNumber, this.centerX, 193, ALIGN_CENTER, 1);
               if (this.pageNumber < 8) {
                  if (this.menuDirection == 2) {
                     this.drawText(graphics, ">>", 136, 193, ALIGN_RIGHT, 2);
                  } else {
                     this.drawText(graphics, ">>", 136, 193, ALIGN_RIGHT, 1);
                  }
               }
            } else if (this.screenState == 5) {
               this.drawY = 30;
               this.drawText(graphics, this.langStrings[3], this.centerX, 100, ALIGN_CENTER, 1);
               // Option labels are left aligned at x 13 and values right aligned at x 163, and a
               // row's label and value share the highlight.
               int opt1;
               if (this.menuIndex == 1) {
                  opt1 = 2;
               } else {
                  opt1 = 1;
               }

               this.drawText(graphics, this.langStrings[30], 13, 90 + this.drawY, ALIGN_LEFT, opt1);
               int opt2;
               if (this.menuIndex == 2) {
                  opt2 = 2;
               } else {
                  opt2 = 1;
               }

               this.drawText(graphics, this.langStrings[31], 13, 100 + this.drawY, ALIGN_LEFT, opt2);
               int opt3;
               if (this.menuIndex == 3) {
                  opt3 = 2;
               } else {
                  opt3 = 1;
               }

               this.drawText(graphics, this.langStrings[28], 13, 110 + this.drawY, ALIGN_LEFT, opt3);
               int opt4;
               if (this.menuIndex == 1) {
                  opt4 = 2;
               } else {
                  opt4 = 1;
               }

               if (this.musicOn) {
                  this.drawText(graphics, this.langStrings[32], 163, 90 + this.drawY, ALIGN_RIGHT, opt4);
               } else {
                  this.drawText(graphics, this.langStrings[33], 163, 90 + this.drawY, ALIGN_RIGHT, opt4);
               }

               int opt5;
               if (this.menuIndex == 2) {
                  opt5 = 2;
               } else {
                  opt5 = 1;
               }

               if (this.effectsOn) {
                  this.drawText(graphics, this.langStrings[32], 163, 100 + this.drawY, ALIGN_RIGHT, opt5);
               } else {
                  this.drawText(graphics, this.langStrings[33], 163, 100 + this.drawY, ALIGN_RIGHT, opt5);
               }

               int opt6;
               if (this.menuIndex == 3) {
                  opt6 = 2;
               } else {
                  opt6 = 1;
               }

               if (this.language == -1) {
                  this.drawText(graphics, this.langStrings[24], 163, 110 + this.drawY, ALIGN_RIGHT, opt6);
               } else {
                  this.drawText(graphics, this.langStrings[25], 163, 110 + this.drawY, ALIGN_RIGHT, opt6);
               }

               int opt7;
               if (this.menuIndex == 4) {
                  opt7 = 2;
               } else {
                  opt7 = 1;
               }

               this.drawText(graphics, this.langStrings[8], 13, 120 + this.drawY, ALIGN_LEFT, opt7);
               int opt8;
               if (this.menuIndex == 5) {
                  opt8 = 2;
               } else {
                  opt8 = 1;
               }

               this.drawText(graphics, this.langStrings[4], 13, 130 + this.drawY, ALIGN_LEFT, opt8);
               int opt9;
               if (this.menuIndex == 6) {
                  opt9 = 2;
               } else {
                  opt9 = 1;
               }

               this.drawText(graphics, this.langStrings[14], 13, 140 + this.drawY, ALIGN_LEFT, opt9);
            } else if (this.screenState == 8) {
               this.drawText(graphics, this.langStrings[1], this.centerX, 25, ALIGN_CENTER, 2);

               // Face m is monster kind m; menuVisible 0 draws the plain image and above 0 the
               // active one.
               for (m = 0; m < 10; ++m) {
                  if (this.menuVisible[m] > -1) {
                     if (this.menuVisible[m] == 0) {
                        graphics.drawImage(this.faceImages[m], this.menuX[m] - this.cellPad, this.menuY[m] - this.cellPad, 0);
                     } else {
                        graphics.drawImage(this.faceImagesActive[m], this.menuX[m] - this.cellPad, this.menuY[m] - this.cellPad, 0);
                     }
                  }
               }

               if (this.menuLevel == 1) {
                  this.drawText(graphics, this.langStrings[36] + " " + this.langStrings[37], this.centerX, 50, ALIGN_CENTER, 2);
                  this.drawText(graphics, this.langStrings[34], this.centerX, 70, ALIGN_CENTER, 1);
                  this.drawText(graphics, "6 " + this.langStrings[35], this.centerX, 80, ALIGN_CENTER, 1);
               }

               if (this.menuLevel == 2) {
                  this.drawText(graphics, this.langStrings[36] + " " + this.langStrings[38], this.centerX, 50, ALIGN_CENTER, 2);
                  this.drawText(graphics, this.langStrings[34], this.centerX, 70, ALIGN_CENTER, 1);
                  this.drawText(graphics, "7 " + this.langStrings[35], this.centerX, 80, ALIGN_CENTER, 1);
               }

               if (this.menuLevel == 3) {
                  this.drawText(graphics, this.langStrings[36] + " " + this.langStrings[39], this.centerX, 50, ALIGN_CENTER, 3);
                  this.drawText(graphics, this.langStrings[34], this.centerX, 70, ALIGN_CENTER, 1);
                  this.drawText(graphics, "8 " + this.langStrings[35], this.centerX, 80, ALIGN_CENTER, 1);
               }

               if (this.menuDirection == 1) {
                  this.drawText(graphics, "<<", 40, 193, ALIGN_LEFT, 2);
                  this.drawText(graphics, ">>", 136, 193, ALIGN_RIGHT, 1);
               } else {
                  this.drawText(graphics, "<<", 40, 193, ALIGN_LEFT, 1);
                  this.drawText(graphics, ">>", 136, 193, ALIGN_RIGHT, 2);
               }

               // START blinks: frameCounter % 4 / 2 switches between colours 1 and 2 every two
               // frames.
               this.drawText(graphics, "START", this.centerX, 193, ALIGN_CENTER, this.frameCounter % 4 / 2 + 1);
            } else if (this.screenState == 9) {
               this.drawText(graphics, this.langStrings[14], this.centerX, 100, ALIGN_CENTER, 2);
               this.drawY = 70;
               this.drawText(graphics, "MONSTERPUZZLE", this.centerX, 48 + this.drawY, ALIGN_CENTER, 1);
               this.drawText(graphics, "(V1.0)", this.centerX, 60 + this.drawY, ALIGN_CENTER, 1);
               this.drawText(graphics, "(C) 2005 STUDIO", this.centerX, 72 + this.drawY, ALIGN_CENTER, 1);
               this.drawText(graphics, this.langStrings[41], this.centerX, 86 + this.drawY, ALIGN_CENTER, 2);
               this.drawText(graphics, "SUPPORT@STUDIO.EXAMPLE", this.centerX, 98 + this.drawY, ALIGN_CENTER, 1);
               this.drawText(graphics, "WWW.STUDIO.EXAMPLE", this.centerX, 110 + this.drawY, ALIGN_CENTER, 1);
            } else if (this.screenState == 11) {
               this.drawText(graphics, this.langStrings[8], this.centerX, 100, ALIGN_CENTER, 2);
               this.drawText(graphics, this.langStrings[40], this.centerX, 115, ALIGN_CENTER, 1);
               // langStrings 37 to 39 name the levels; page 0 to 2 picks one, matching the 36 +
               // menuLevel used on the level screen.
               this.drawText(graphics, this.langStrings[37 + this.pageNumber], this.centerX, 125, ALIGN_CENTER, 1);
               this.drawY = 80;
               this.drawText(graphics, "1. " + this.playerNames[this.pageNumber][0], 11, 60 + this.drawY, ALIGN_LEFT, 1);
               this.drawText(graphics, "" + this.scoreTable[this.pageNumber][0], 165, 60 + this.drawY, ALIGN_RIGHT, 1);
               this.drawText(graphics, "2. " + this.playerNames[this.pageNumber][1], 11, 72 + this.drawY, ALIGN_LEFT, 1);
               this.drawText(graphics, "" + this.scoreTable[this.pageNumber][1], 165, 72 + this.drawY, ALIGN_RIGHT, 1);
               this.drawText(graphics, "3. " + this.playerNames[this.pageNumber][2], 11, 84 + this.drawY, ALIGN_LEFT, 1);
               this.drawText(graphics, "" + this.scoreTable[this.pageNumber][2], 165, 84 + this.drawY, ALIGN_RIGHT, 1);
               if (this.menuDirection == 1) {
                  this.drawText(graphics, "<<", 40, 193, ALIGN_LEFT, 2);
               } else {
                  this.drawText(graphics, "<<", 40, 193, ALIGN_LEFT, 1);
               }

               if (this.menuDirection == 2) {
                  this.drawText(graphics, ">>", 136, 193, ALIGN_RIGHT, 2);
               } else {
                  this.drawText(graphics, ">>", 136, 193, ALIGN_RIGHT, 1);
               }
            } else if (this.screenState == 12) {
               this.drawText(graphics, this.langStrings[44], this.centerX, 100, ALIGN_CENTER, 1);
               this.drawText(graphics, this.langStrings[40], this.centerX, 120, ALIGN_CENTER, 1);
               this.drawText(graphics, this.langStrings[36 + this.pageNumber], this.centerX, 135, ALIGN_CENTER, 2);
               this.drawText(graphics, this.langStrings[23] + " " + this.entryRank, this.centerX, 150, ALIGN_CENTER, 1);
               this.drawY = 20;

               // Letters are centred at x = 45 + 12*m, a space is drawn as an underscore, and the
               // letter under letterCursor uses colour 2.
               for (m = 0; m < this.nameLength; ++m) {
                  int charX = this.centerX - 36 + m * 12 - 7;
                  char ch;
                  if (this.nameChars[this.levelNumber - 1][this.entryRank - 1][m] == ' ') {
                     ch = '_';
                  } else {
                     ch = this.nameChars[this.levelNumber - 1][this.entryRank - 1][m];
                  }

                  if (this.letterCursor == m) {
                     this.drawText(graphics, "" + ch, charX, 170, ALIGN_CENTER, 2);
                  } else {
                     this.drawText(graphics, "" + ch, charX, 170, ALIGN_CENTER, 1);
                  }
               }
            } else if (this.screenState == 13) {
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
               this.drawText(graphics, this.langStrings[26], this.centerX, 85, ALIGN_CENTER, 1);
               this.drawText(graphics, this.langStrings[27], this.centerX, 95, ALIGN_CENTER, 1);
               int opt1;
               if (this.menuIndex == 1) {
                  opt1 = 2;
               } else {
                  opt1 = 1;
               }

               this.drawText(graphics, this.langStrings[24], this.centerX, 110, ALIGN_CENTER, opt1);
               int opt2;
               if (this.menuIndex == 2) {
                  opt2 = 2;
               } else {
                  opt2 = 1;
               }

               this.drawText(graphics, this.langStrings[25], this.centerX, 120, ALIGN_CENTER, opt2);
            }
         }

         // Cleared after drawing, so menu screens are drawn again only after something sets it.
         this.redrawNeeded = false;
      }

   }
}
