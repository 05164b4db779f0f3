/*
 * Runs a side-scrolling brawler on a MIDP GameCanvas as one state machine held in gameState.
 * loadAssets loads fonts, saved settings, both record stores, the MIDI players and the images,
 * then schedules a RedrawTask every 75 ms. updateState advances one frame per call and dispatches
 * to the title animation, the menus, the text panels, stage loading, the stage-entry transition,
 * live play or name entry. During play, renderLevel handles exits and health pickups and then
 * calls updateEnemies or updateBoss, both of which end in drawHud. All drawing uses the one static
 * Graphics, whose translation doubles as the camera, so screens reset it before drawing in screen
 * coordinates.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The static fields (graphics, score, stage, volume, music, hitSpark, levelWidth and the layout
 * values) live at class level, which is what lets the static drawSoftKeys and the random helpers
 * reach them without an instance.
 */
final class BrawlerCanvas extends GameCanvas {

  /**
   * Width of the current level in pixels. startStage sets it to 3840 for stages 1 to 3 and 480 for
   * stage 4; the camera clamp in state 13 and the win zone in renderLevel both read it.
   */
  static int levelWidth = 240;
  private static int screenWidth = 240;
  static int screenHeight = 320;
  /**
   * Stored in three bytes by saveSettings and insertScore, so only values up to 16777215 survive a
   * save and reload.
   */
  static int score = 0;
  /**
   * Which menu currentMenu holds: 0 main, 1 pause, 2 options, 3 volume, 4 vibration, 5 yes/no
   * confirm, 6 continue/new game. updateMenu dispatches fire presses on this value.
   */
  private int menuLevel;
  private int menuIndex;
  /**
   * Entries beginning with '*' count as disabled: updateMenu does not draw them and moves the
   * cursor past them.
   */
  private String[] currentMenu;
  private boolean vibrationEnabled = true;
  /**
   * Set when the yes/no menu was opened from "new game" over existing progress; it selects the
   * warning text in state 1 and the restart action in updateMenu.
   */
  private boolean confirmRestart;
  private boolean confirmExit;
  /**
   * True while the pause menu stands in for a running game. It stops updateState from overwriting
   * savedState, and it sends the options submenus back to the pause menu.
   */
  private boolean paused;

  private StreetBrawlerII midlet;
  static Graphics graphics;
  private Font smallFont;
  private Font boldFont;
  private String aboutText = " [ABOUT]~  ~Street Brawler II 1.0 \u00a9 2012. ~ ~ALL RIGHTS RESERVED.~ ~GAME DEVELOPED BY : ~ SAMPLE STUDIO.~ ~PUBLISHED BY :~SAMPLE STUDIO.~ ~[CREDITS]~ ~GAME DESIGN : ~Alex Doe~ ~PROGRAMMERS : ~Alex Doe~Jamie Roe~ ~ARTISTS : ~Sam Poe~ ~PRODUCER : ~Chris Moe~ ~TESTER : ~Pat Loe";
  private Timer animTimer;
  private TileMap[] tileMaps;
  private Enemy player;
  private Enemy[] enemies;
  private Image mBackground = null; // title screen background
  private Image tileImage = null; // fade animation
  private String[] scoreLabels = null; // scoreboard user labels
  private int[] scores = new int[5]; // scoreboard scores
  private Image[] hudImages;
  private Image pickupImage;
  private boolean gameWon = false;
  /**
   * Starts at -69, so on the title screen frames -68 to -41 run the logo reveal, -40 to -1 the
   * tile fade, and frame 0 swaps in the menu background.
   */
  private int animFrame = -69; // transition animation progress
  private int animOffset = 20; // animation offset
  /**
   * One of 0 to 4 from nextRandom(5). It picks the clip shape of the title reveal and of the
   * stage-entry transition.
   */
  private int transitionType; // transition animation type
  /**
   * Each row holds four bounds passed straight to player.overlaps; touching an active row ends the
   * stage.
   */
  private int[][] exitAreas; // stage exit areas
  private boolean[] exitActive; // exit area active flags
  private int[][] pickupPositions; // health pickup positions
  private boolean[] pickupActive; // health pickup available flags
  /**
   * Grows by 1000 ms each time a stage-4 pickup respawns, capped at 20000.
   */
  private int respawnDelay = 5000; // pickup respawn delay (ms)
  private long[] respawnTimes; // pickup respawn timestamps
  /**
   * Index of the active stage-4 pickup the boss is told about, or -1 if there is none.
   */
  private int pickupIndex; // available pickup the boss may go for
  /**
   * Timestamp before which menus and text screens ignore the key state, so a held key does not
   * repeat on every 75 ms frame.
   */
  private long keyRepeatTime = -1; // key repeat delay

  private static int centerX = screenWidth / 2;
  private static int centerY = screenHeight / 2;
  private static int menuX = screenWidth / 4;
  /**
   * Picks between the TC, SC and EN label arrays everywhere a menu or message is chosen; the shown
   * code only reads it.
   */
  private static int language = 2; // 0=TC, 1=SC, 2=EN
  /**
   * Saved as volume / 33 in two bits and restored as that value times 33, so 100 comes back as 99
   * after a restart.
   */
  static int volume = 66; // sound volume level
  /**
   * Screen state read by updateState: 0 title, 1 menu, 2 high scores, 3 new game, 4 stage loading,
   * 5 name entry, 6 about, 7 controls, 8 stage-entry transition, 13 play.
   */
  private static int gameState;
  /**
   * The three label sets run in parallel with the same entry count and order, so menuIndex and the
   * switch cases in updateMenu mean the same entry in every language.
   */
  private String[] mainMenuTc = {
    "\u958B\u59CB", "\u9078\u64C7", "\u5206\u6578", "\u5E6B\u52A9", "\u95DC\u65BC", "\u9000\u51FA"};
  /**
   * Entry 0 is rewritten at run time. It gets a '*' prefix when no saved stage exists, loses it
   * after a save or a finished name entry, and becomes a resume label after leaving a paused game
   * for the main menu.
   */
  private String[] continueMenuTc = {
    "*" + "\u7E7C\u7E8C", "\u65B0\u904A\u6232", "\u56DE\u4E0A\u9801"};
  private String[] soundMenuTc = {
    "\u8072\u97F3", "\u632F\u52D5", "\u56DE\u4E0A\u9801"};
  private String[] volumeMenuTc = {
    "\u95DC", "\u4F4E", "\u4E2D", "\u9AD8", "\u56DE\u4E0A\u9801"};
  private String[] vibrationMenuTc = {
    "\u958B", "\u95DC", "\u56DE\u4E0A\u9801"};
  private String[] yesNoTc = {
    "\u5426", "\u662F"};
  private String[] pauseMenuTc = {
    "\u91CD\u65B0\u958B\u59CB", "\u8072\u97F3", "\u632F\u52D5", "\u4E3B\u76EE\u9304"};
  private String[] mainMenuSc = {
    "\u5F00\u59CB", "\u9009\u62E9", "\u5206\u6570", "\u5E2E\u52A9", "\u5173\u4E8E", "\u9000\u51FA"};
  private String[] continueMenuSc = {
    "*" + "\u7EE7\u7EED", "\u65B0\u6E38\u620F", "\u56DE"};
  private String[] soundMenuSc = {
    "\u58F0\u97F3", "\u632F\u52A8", "\u56DE"};
  private String[] volumeMenuSc = {
    "\u5173", "\u4F4E", "\u4E2D", "\u9AD8", "\u56DE"};
  private String[] vibrationMenuSc = {
    "\u5F00", "\u5173", "\u56DE"};
  private String[] yesNoSc = {
    "\u5426", "\u662F"};
  private String[] pauseMenuSc = {
    "\u91CD\u65B0\u5F00\u59CB", "\u58F0\u97F3", "\u632F\u52A8", "\u4E3B\u76EE\u5F55"};
  private String[] mainMenuEn = {
    "START", "OPTIONS", "HIGH" + "SCORES", "HELP", "ABOUT", "EXIT"};
  private String[] continueMenuEn = {
    "*" + "CONTINUE", "NEW GAME", "BACK"};
  private String[] soundMenuEn = {
    "SOUNDS", "VIBRATIONS", "BACK"};
  private String[] volumeMenuEn = {
    "OFF", "LOW", "MEDIUM", "HIGH", "BACK"};
  private String[] vibrationMenuEn = {
    "ON", "OFF", "BACK"};
  private String[] yesNoEn = {
    "NO", "YES"};
  private String[] pauseMenuEn = {
    "RESUME", "SOUNDS", "VIBRATIONS", "MAIN MENU"
  };
  /**
   * A '~' marks a forced line break for wrapText; this text is wrapped when HELP is chosen and
   * shown in state 7.
   */
  private String controlsText = "CONTROLS:" + "" + "~ " + "~JUMP = 2/UP key." + "~" + "~LEFT = 4/LEFT key" + "~" + "~RIGHT = 6/RIGHT key" + "~" + "~DUCK/DOWN = 8/DOWN key" + "~" + "~HIGH SWING = 2 AND FIRE key" + "~" + "~LOW SWING = 8 AND FIRE key" + "~" + "~BACK KICK = LEFT/RIGHT AND FIRE key" + "~" + "LOW SWING = LEFT/RIGHT " + "AND FIRE key" + "~" + "~HIT = 5/FIRE key" + "~" + "~PAUSE = RIGHT SOFT key." + "~";
  /**
   * Wrapped by showEnding and shown above the name box once the boss stage is won.
   */
  private String endingText = "CONGRATULATIONS!!!" + "~" + "You had finished " + "playing Street Brawler II" + ". Hope you enjoyed it." + "~" + ":-)";
  /**
   * Stage numbers used here are 1, 3 and 4, since the stage 1 exit jumps straight to 3. The value
   * is saved in settings byte 1 so CONTINUE can restart the stage.
   */
  static int stage;
  /**
   * Matches the 6-byte name field at the start of each 14-byte high-score record.
   */
  private static int maxNameLength = 6; // max name length for scoreboard
  private boolean nameEntryActive;
  /**
   * Space-padded name buffer edited by keyReleased and copied byte by byte into record bytes 0 to
   * 5 by insertScore.
   */
  private char[] nameChars = {
    ' ', ' ', ' ', ' ', ' ', ' '
  };
  private int nameLength; // current name input length
  /**
   * Number of extra presses of the same key inside the multi-tap window; it picks which letter of
   * that key is shown.
   */
  private int charRepeatCount; // presses of the same key
  private int lastKey = -1; // last key pressed
  /**
   * Multi-tap deadline: a second press of the same key before this time cycles the last character
   * instead of adding a new one.
   */
  private long keyTimeout; // key repeat timeout
  private static long keyTimeoutMs = 2000L; // timeout duration
  /**
   * Set by key code -6 in keyPressed and treated as a fire press by the menus and text screens,
   * which clear it once used.
   */
  private boolean actionPressed; // action key press state
  /**
   * Created by initMusic with three players; index 0 is the looping background track.
   */
  static Player[] music; // 0=bg, 1=sword, 2=attack
  private RecordStore recordStore;
  /**
   * Settings record layout: byte 0 holds the volume level in bits 0 and 1 and the vibration flag
   * in bit 2, byte 1 the stage, and bytes 2 to 4 the score, low byte first.
   */
  private byte[] settingsBuffer = new byte[5];
  static Sprite hitSpark;
  /**
   * These three are set by setFontMetrics. wrapText uses charWidth for its width estimate and
   * drawWrappedText uses lineHeight for line spacing.
   */
  private int charWidth;
  private int lineHeight;
  private int spacing;
  private Sprite cursorSprite;
  /**
   * Side of the growing black panel drawn by animateCursorBox. Setting it to 0 replays the opening
   * animation on the next text screen.
   */
  private int panelSize;
  /**
   * Filled by wrapText, at most 150 lines, and read a page at a time by drawWrappedText from
   * scrollOffset on.
   */
  private String[] wrappedLines; // text lines
  private int linesPerPage; // visible lines
  private int lineCount; // total lines
  private int scrollOffset; // scroll position
  private Image[] buttonImages;
  private Timer sceneTimer;
  /**
   * Scheduled on sceneTimer by startStage; state 4 polls its loadedCount before building the
   * level.
   */
  private TileSheet actorTask; // task for the stage tile maps
  /**
   * Kept in 24 bits by the generator in nextRandom and nextSignedRandom.
   */
  private static int randomSeed;

  /**
   * GameCanvas(false) keeps key events flowing to keyPressed and keyReleased alongside
   * getKeyStates, which the soft-key and name-entry handling rely on.
   */
  BrawlerCanvas(StreetBrawlerII m) {
    super(false);
    setFullScreenMode(true);
    // Seeding from the clock makes the first transition type and later hints differ between runs.
    randomSeed = (int) System.currentTimeMillis();
    midlet = m;
    graphics = getGraphics();
    graphics.setColor(0);
    graphics.fillRect(0, 0, screenWidth, screenHeight);
    transitionType = nextRandom(5);
  }

  /**
   * Must run before the first frame, since updateState dereferences music, the images and the
   * sprites without checks. The redraw timer is started last, after everything else is loaded.
   */
  final void loadAssets() {
    smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    //read settings
    readSettings:
    {
      // On a first run the store exists but has no record 1, so getRecord throws and the break
      // leaves the default volume, vibration and stage in place.
      try {
        recordStore = RecordStore.openRecordStore("JDB", true);
        settingsBuffer = recordStore.getRecord(1);
        recordStore.closeRecordStore();
      }      catch (Exception rse) {
        System.out.println("cant open settings recordStore for reading" + rse);
        break readSettings;
      }
      // Example: a stored byte 0 of 6 (binary 110) gives volume 2 * 33 = 66 and vibration on.
      volume = (settingsBuffer[0] & 3) * 33;

      if ((settingsBuffer[0] & 4) == 0) {
        vibrationEnabled = false;
      } else {
        vibrationEnabled = true;
      }
      stage = settingsBuffer[1];

      // Only a saved stage from 1 to 4 enables CONTINUE; a 0 from an empty record keeps it starred
      // and skipped.
      if ((stage > 0) && (stage <= 4)) {
        if (language == 0) {
          continueMenuTc[0] = "\u7E7C\u7E8C";
        } else if (language == 1) {
          continueMenuSc[0] = "\u7EE7\u7EED";
        } else {
          continueMenuEn[0] = "CONTINUE";
        }
      } else {
        if (language == 0) {
          continueMenuTc[0] = "*" + "\u7E7C\u7E8C";
        } else if (language == 1) {
          continueMenuSc[0] = "*" + "\u7EE7\u7EED";
        } else {
          continueMenuEn[0] = "*" + "CONTINUE";
        }
      }
    }

    //create highscoretable

    try {
      recordStore = RecordStore.openRecordStore("JScoresDB", true);
      // Seeds five zeroed 14-byte records so getRecord(1) to getRecord(5) in loadScores and
      // insertScore find data. Zero scores are not drawn on the high-score screen.
      if (recordStore.getNumRecords() <= 0)// if no records are present
      {
        byte buffer[] = new byte[14];
        recordStore.addRecord(buffer, 0, 14);
        recordStore.addRecord(buffer, 0, 14);
        recordStore.addRecord(buffer, 0, 14);
        recordStore.addRecord(buffer, 0, 14);
        recordStore.addRecord(buffer, 0, 14);
        recordStore.closeRecordStore();
      } else {
        recordStore.closeRecordStore();
      }
    }    catch (Exception cne) {
      System.out.println("cant write into rs : " + cne);
    }

    initMusic();

    gameState = 0;
    // Called here only to fill the scores array; the returned names are fetched again when the
    // high-score screen first draws.
    loadScores(scores);

    try {
      player = new Enemy(Image.createImage("/player.png"), 88, 94, 0);

      pickupImage = Image.createImage("/h.png");
      hudImages = new Image[3];

      hudImages[0] = Image.createImage("/ph.png");
      hudImages[1] = Image.createImage("/mh.png");

      buttonImages = new Image[6];
      buttonImages[0] = Image.createImage("/use.png");
      buttonImages[1] = Image.createImage("/ok.png");
      buttonImages[2] = Image.createImage("/cancel.png");
      buttonImages[3] = Image.createImage("/pause.png");
      buttonImages[4] = Image.createImage("/up.png");
      buttonImages[5] = Image.createImage("/down.png");
      cursorSprite = new Sprite(Image.createImage("/box.png"), 8, 8);

      // These enemies serve the first stage; state 3 builds fresh ones for a new game, and
      // loadLevel swaps in a single boss for stage 4.
      enemies = new Enemy[3];
      enemies[0] = new Enemy(Image.createImage("/e1.png"), 81, 93, 2);
      enemies[1] = new Enemy(Image.createImage("/e2.png"), 81, 78, 1);
      enemies[2] = new Enemy(Image.createImage("/e3.png"), 88, 72, 3);
      hitSpark = new Sprite(Image.createImage("/bld.png"), 21, 23);
    }    catch (IOException ioe) {
      System.out.println("error while creating gameAssets");
      ioe.printStackTrace();
    }

    try {
      mBackground = Image.createImage("/lg.png");
      tileImage = Image.createImage("/b.png");
    }    catch (IOException ioe) {
      ioe.printStackTrace();
    }

    animTimer = new Timer();
    // A fixed 75 ms period sets the game speed: every per-frame step, such as animFrame and
    // animOffset, advances once per tick.
    animTimer.scheduleAtFixedRate(new RedrawTask(this), 0, 75);
  }

  /**
   * Advances and draws one frame of the current state. The state 3 case falls through into state 4
   * so that a new game starts loading on the same tick.
   */
  final void updateState() {
    switch (gameState) {
      //Title Screen
      case 0:
        animFrame++;
        // Logo reveal: the clip region starts with animOffset 20 and grows each frame by
        // screenWidth / 30 = 8 or screenHeight / 30 = 10 pixels.
        if (animFrame < -40) // Animate logo transition
        {
          switch (transitionType) {
            case 0:
              // Reveals from both side edges: the logo is drawn inside a left strip, then the
              // right strip is set as the clip for the shared draw after the switch.
              graphics.setClip(0, 0, animOffset, screenHeight);
              graphics.drawImage(mBackground, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
              graphics.setClip(screenWidth - animOffset, 0, animOffset, screenHeight);
              animOffset = animOffset + screenWidth / 30;
              break;
            case 2:
              // A horizontal band centred on the screen, 2 * animOffset tall.
              graphics.setClip(0, centerY - animOffset, screenWidth, animOffset << 1);
              animOffset = animOffset + screenHeight / 30;
              break;
            case 3:
              graphics.setClip(centerX - animOffset, 0, animOffset << 1, screenHeight);
              animOffset = animOffset + screenWidth / 30;
            case 4:
            default:
              // A square centred on the screen with side 2 * animOffset.
              graphics.setClip(centerX - animOffset, centerY - animOffset,
                  (animOffset << 1), (animOffset << 1));
              animOffset = animOffset + screenHeight / 30;
          }
          graphics.drawImage(mBackground,
              centerX, centerY,
              Graphics.HCENTER | Graphics.VCENTER);
        } else if (animFrame >= -40 && animFrame < 0) // Fade to background
        {
          graphics.setClip(0, 0, screenWidth, screenHeight);
          // screenHeight / 16 gives 20 tiles, drawn 20 px apart, so rows from y 0 to 380 are
          // covered.
          for (int i = 0; i < screenHeight / 16; i++) {
            graphics.drawImage(tileImage, screenWidth / 2, i * (20), Graphics.TOP | Graphics.HCENTER);
          }
        } else if (animFrame == 0) {
          // At frame 0 the logo image is replaced by the menu background, which the later branches
          // and the menu state draw.
          try {
            mBackground = Image.createImage("/ms.png");
          }          catch (Exception ex) {
            System.out.println("cant find menuscreen");
            ex.printStackTrace();
          }
        } // Show background
        else if (animFrame > 30 && animFrame < 83) {
          graphics.drawImage(mBackground, 0, 0, 0);
        } else // Show main menu
        {
          // Any frame not matched above, first reached at frame 1, resets the animation counters,
          // installs the main menu and moves to state 1.
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.drawImage(mBackground, 0, 0, 0);
          score = 0;
          animFrame = 0;
          animOffset = 0;
          if (language == 0) {
            currentMenu = mainMenuTc;
          } else if (language == 1) {
            currentMenu = mainMenuSc;
          } else {
            currentMenu = mainMenuEn;
          }
          menuLevel = 0;
          keyTimeout = System.currentTimeMillis() + 200L;
          gameState = 1;
          // Music only starts when volume is non-zero, and it is not restarted if the player is
          // already in the STARTED state.
          if (volume > 0) {
            if (music[0].getState() != Player.STARTED) {
              try {
                music[0].start();
              }              catch (MediaException ex) {
                ex.printStackTrace();
              }
            }
          }
        }
        break;

      //Menu screen
      case 1:
        // Clears any camera offset left by play, so the menu draws in screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.drawImage(mBackground, 0, 0, 0);
        // menuLevel 5 is the yes/no confirm: a restart over saved progress shows a two-line
        // warning, anything else a plain question.
        if (menuLevel == 5) {
          if (confirmRestart) {
            graphics.drawString("YOU WILL LOSE YOUR", centerX, 80, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("CURRENT PROGRESS!", centerX, 96, Graphics.TOP | Graphics.HCENTER);
          } else {
            graphics.drawString("ARE YOU SURE?", centerX, 96, Graphics.TOP | Graphics.HCENTER);
          }
        } else if (paused) {
          graphics.drawString("GAME PAUSED", centerX, 96, Graphics.TOP | Graphics.HCENTER);
        }
        updateMenu();
        drawSoftKeys(buttonImages[1], null);
        break;

      //High scores screen
      case 2: {
        graphics.drawImage(mBackground, 0, 0, 0);
        // Labels load once per visit; the exit path below sets scoreLabels back to null so the
        // next visit reloads them from the store.
        if (scoreLabels == null) {
          scoreLabels = loadScores(scores);
        }
        // Rows and input are handled only after the panel has grown to full size.
        if (animateCursorBox()) {
          for (int i = 0; i < 5; i++) {
            if (scores[i] > 0) {
              graphics.setFont(smallFont);
              // Rows sit 32 px apart (i << 4 << 1) from y 90, so row 2 is at y 154. Names align
              // left at x 40 and scores right at x 180.
              graphics.drawString(scoreLabels[i], 40, 90 + (i << 4 << 1), Graphics.TOP | Graphics.LEFT);
              graphics.drawString("" + scores[i], 180, 90 + (i << 4 << 1), Graphics.TOP | Graphics.RIGHT);
            }
          }
          drawWrappedText(screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER, 2, 0xFFFFFF, screenHeight - 150);
          drawSoftKeys(buttonImages[1], null);
          // Until the 50 ms window expires, key keeps the raw bitmask, which is never -5, so fire
          // is only recognised when the window has elapsed.
          int key = getKeyStates();
          if (keyRepeatTime < System.currentTimeMillis()) {
            keyRepeatTime = System.currentTimeMillis() + 50L;
            key = getKeyStates();
            if ((key & UP_PRESSED) != 0) {
              key = -1; // up
            } else if ((key & DOWN_PRESSED) != 0) {
              key = 1; // down
            } else if ((key & FIRE_PRESSED) != 0) {
              key = -5; // fire
            }
          }
          // Fire or the action key returns to the main menu. The getKeyStates call flushes the
          // latched press so the menu does not act on it again.
          if ((key == -5) || (actionPressed == true)) {
            //return to main menu
            menuIndex = 0;
            paused = false;
            if (language == 0) {
              currentMenu = mainMenuTc;
            } else if (language == 1) {
              currentMenu = mainMenuSc;
            } else {
              currentMenu = mainMenuEn;
            }
            menuLevel = 0;
            keyTimeout = System.currentTimeMillis() + 200L;
            gameState = 1;
            scoreLabels = null;
            actionPressed = false;
            getKeyStates();
          }
        }
        break;
      }

      // New game: resets stage, health, enemies and score, then falls into state 4 to wait for the
      // tile maps.
      case 3:
        stage = 1;

        // 50 is full health here, the same 50 px as the health bars in drawHud.
        player.health = 50;
        enemies = new Enemy[3];
        try {
          enemies[0] = new Enemy(Image.createImage("/e1.png"), 81, 93, 2);
          enemies[1] = new Enemy(Image.createImage("/e2.png"), 81, 78, 1);
          enemies[2] = new Enemy(Image.createImage("/e3.png"), 88, 72, 3);
        }        catch (IOException ioe) {
          ioe.printStackTrace();
        }
        score = 0;
        scrollOffset = 0;
        panelSize = 0;
        graphics.translate(-graphics.getTranslateX(),
            -graphics.getTranslateY());
        startStage();
        gameState = 4;
      case 4:
        gameWon = false;
        try {
          music[0].stop();
        }        catch (MediaException ex) {
          ex.printStackTrace();
        }

        // Waits until the TileSheet task reports at least one loaded map, showing "Loading..."
        // until then. The level is then built and the stage-entry transition starts from frame 0.
        if (actorTask.loadedCount > 0) {
          loadLevel();
          gameState = 8;
          transitionType = nextRandom(5);
          animOffset = 0;
          animFrame = 0;
          getKeyStates();
        } else {
          graphics.drawString("Loading...",
              centerX,
              screenHeight - 10,
              Graphics.BOTTOM | Graphics.HCENTER);
        }
        break;
      case 5:
        graphics.drawImage(mBackground, 0, 0, 0);
        if (animateCursorBox()) {
          graphics.setColor(0xD0FCFA);

          graphics.setFont(smallFont);

          drawWrappedText(screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER, 2, 0xFFFFFF, screenHeight - 150);
          //key repeat
          if ((nameLength < (maxNameLength - (1))) && (nameChars[nameLength] != ' ')) {
            if (keyTimeout < System.currentTimeMillis()) {
              nameLength++;
              charRepeatCount = 0;
            }
          }
          // The name box is 80 x 20 px, centred horizontally 30 px below screen centre.
          graphics.drawRect(centerX - (40), centerY + (30), (80), (20));

          graphics.setFont(boldFont);
          String name = new String(nameChars);
          graphics.drawString(name, centerX - (35), centerY + (33), 0);

          if (nameLength > 0) {
            drawSoftKeys(buttonImages[1], buttonImages[2]);
            // The underscore cursor is placed right after the typed characters by measuring them
            // in the bold font.
            graphics.drawString("_", centerX - (35) + boldFont.charsWidth(nameChars, 0, nameLength), centerY + (27), 0);
          } else {
            graphics.drawString("_", centerX - (35), centerY + (27), 0);
          }
          // keyReleased clears nameEntryActive when the name is confirmed. The score is then
          // stored and the high-score screen opens with a fresh panel animation.
          if (nameEntryActive == false) {
            insertScore();
            nameEntryActive = false;
            scoreLabels = null;
            if (language == 0) {
              lineCount = wrapText("\u5206\u6578", screenWidth - (20), 0);
            } else if (language == 1) {
              lineCount = wrapText("\u5206\u6570", screenWidth - (20), 0);
            } else {
              lineCount = wrapText("HIGH SCORES", screenWidth - (20), 0);
            }
            scrollOffset = 0;
            panelSize = 0;
            actionPressed = false;
            gameState = 2;
            if (language == 0) {
              // Reaching this point enables CONTINUE, since the stage was saved on entering it.
              continueMenuTc[0] = "\u7E7C\u7E8C";
            } else if (language == 1) {
              continueMenuSc[0] = "\u7EE7\u7EED";
            } else {
              continueMenuEn[0] = "CONTINUE";
            }

          }

        }
        break;
      case 6:
        graphics.drawImage(mBackground, 0, 0, 0);
        graphics.setFont(smallFont);
        // State 6 shows the wrapped about text in a panel; up and down scroll it one line per 50
        // ms.
        int key = 0;
        if (animateCursorBox()) {
          drawWrappedText(screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER, 2, 0xFFFFFF, screenHeight - 150);
          drawSoftKeys(buttonImages[1], null);
          key = getKeyStates();
          if (keyRepeatTime < System.currentTimeMillis()) {
            keyRepeatTime = System.currentTimeMillis() + 50L;
            key = getKeyStates();
            if ((key & UP_PRESSED) != 0) {
              key = -1; // up
            } else if ((key & DOWN_PRESSED) != 0) {
              key = 1; // down
            } else if ((key & FIRE_PRESSED) != 0) {
              key = -5; // fire
            }
          }
          // The down arrow shows only while lines remain below. Example: 20 lines with 12 per page
          // allow scrollOffset to reach 8.
          if (scrollOffset + linesPerPage < lineCount) {
            graphics.drawImage(buttonImages[5], centerX, centerY + 100, Graphics.VCENTER | Graphics.HCENTER);
            if (key == 1) {
              scrollOffset++; // scroll down
            }
          }
          //Draw Up arrow
          if (scrollOffset > 0) {
            graphics.drawImage(buttonImages[4], centerX, centerY - 100, Graphics.VCENTER | Graphics.HCENTER);
            if (key == -1) {
              scrollOffset--; // scroll up
            }
          }
          // Fire or the action key returns to the menu state with menuLevel unchanged, so the same
          // menu reappears.
          if ((key == -5) || (actionPressed == true)) {
            //return to previous menu
            keyTimeout = System.currentTimeMillis() + 200L;
            gameState = 1;
            actionPressed = false;
          }
        }
        break;

      // State 7 is the same scrolling panel used for the controls text.
      case 7:
        graphics.drawImage(mBackground, 0, 0, 0);
        graphics.setFont(smallFont);
        if (animateCursorBox()) {
          drawWrappedText(screenWidth / 2, 70, Graphics.TOP | Graphics.HCENTER, 2, 0xFFFFFF, screenHeight - 150);
          drawSoftKeys(buttonImages[1], null);
          key = getKeyStates();
          if (keyRepeatTime < System.currentTimeMillis()) {
            keyRepeatTime = System.currentTimeMillis() + 50L;
            key = getKeyStates();
            if ((key & UP_PRESSED) != 0) {
              key = -1; // up
            } else if ((key & DOWN_PRESSED) != 0) {
              key = 1; // down
            } else if ((key & FIRE_PRESSED) != 0) {
              key = -5; // fire
            }
          }
          if (scrollOffset + linesPerPage < lineCount) {
            graphics.drawImage(buttonImages[5], centerX, centerY + 100, Graphics.VCENTER | Graphics.HCENTER);
            if (key == 1) {
              scrollOffset++; // scroll down
            }
          }
          //Draw Up arrow
          if (scrollOffset > 0) {
            graphics.drawImage(buttonImages[4], centerX, centerY - 100, Graphics.VCENTER | Graphics.HCENTER);
            if (key == -1) {
              scrollOffset--; // scroll up
            }
          }
          if ((key == -5) || (actionPressed == true)) {
            //return to previous menu
            keyTimeout = System.currentTimeMillis() + 200L;
            gameState = 1;
            actionPressed = false;
          }
        }

        break;
      // Stage-entry transition: for 30 frames the map and player are drawn inside a growing clip,
      // then play starts.
      case 8:
        animFrame++;
        if (animFrame < 30) {
          switch (transitionType) {
            case 0:
              graphics.setClip(0, 0, animOffset, screenHeight);
              drawTileMaps();
              player.paint(graphics);
              graphics.setClip(screenWidth - animOffset, 0, animOffset, screenHeight);
              animOffset = animOffset + screenWidth / 30;
              break;
            case 2:
              graphics.setClip(0, centerY - animOffset, screenWidth, animOffset << 1);
              animOffset = animOffset + screenHeight / 30;
              break;
            // Reveals from the top and bottom edges: a top strip is drawn here, and the bottom
            // strip becomes the clip for the shared draw after the switch.
            case 1:
              graphics.setClip(0, 0, screenWidth, animOffset);
              drawTileMaps();
              player.paint(graphics);
              graphics.setClip(0, screenHeight - animOffset, screenWidth, animOffset);
              animOffset = animOffset + screenWidth / 30;
              break;
            case 3:
              graphics.setClip(centerX - animOffset, 0, animOffset << 1, screenHeight);
              animOffset = animOffset + screenWidth / 30;
            case 4:
            default:
              graphics.setClip(centerX - animOffset, centerY - animOffset,
                  (animOffset << 1), (animOffset << 1));
              animOffset = animOffset + screenHeight / 30;
          }
          drawTileMaps();
          player.paint(graphics);
        } else // Start playing
        {
          getKeyStates();
          // On the boss stage one frame of renderLevel runs with no keys before play, so pickups,
          // the boss and the HUD are drawn at once.
          if (stage == 4) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            renderLevel(0);
            int tx = -graphics.getTranslateX();
            int ty = -graphics.getTranslateY();
            graphics.translate(tx, ty);
            drawTileMaps();
            player.paint(graphics);
            gameState = 13;
          } else {
            gameState = 13;
          }
        }
        break;
      case 13:
        try {
          int keyPressed = getKeyStates();
          // Any held key cancels a pending soft-key action, so a stale action press is not
          // replayed later.
          if (keyPressed != 0) {
            actionPressed = false;
          }
          // A true result from player.updateState is treated as the player's death. It leads to a
          // random hint and the name entry screen.
          if (player.updateState(keyPressed)) {
            // Player is dead: show a hint and ask for a name
            switch (nextRandom(20)) {
              case 1:
              case 2:
              case 3:
                if (stage == 4) {
                  lineCount = wrapText("Try again and kill the villain. And dont let him pick the health.~ Enter Your name:",
                      screenWidth + 20, 0);
                  break;
                }
                lineCount = wrapText("Dont die easy!~Use action kicks for more damage and score.~ Enter Your name:",
                    screenWidth + 20, 0);
                break;
              case 4:
              case 5:
              case 6:
                if (stage == 4) {
                  lineCount = wrapText("Try your best moves. And dont let him pick the health.~ Enter Your name:",
                      screenWidth + 20, 0);
                  break;
                }
                lineCount = wrapText("Be careful!~You can use autoBackKick by pressing opposite direction during attack.~ Enter Your name:",
                    screenWidth + 20, 0);
                break;
              case 7:
              case 8:
              case 9:
                if (stage == 4) {
                  lineCount = wrapText("Now, who will save your kingdom?~ ~Enter Your name:", screenWidth + 20, 0);
                  break;
                }
                lineCount = wrapText("Watch your enemies moves!~Use low kick to hurt ducking enemy.~ Enter Your name:",
                    screenWidth + 20, 0);
                break;
              default:
                if (stage == 4) {
                  lineCount = wrapText("Try again and kill the villain. And dont let him pick the health.~ Enter Your name:",
                      screenWidth + 20, 0);
                  break;
                }
                lineCount = wrapText("Dont get yourself killed!~Back Kick is very effective against the Enemy.~ Enter Your name:",
                    screenWidth + 20, 0);
                break;
            }
            // Every route into state 5 resets the panel and the camera, flushes keys and arms
            // nameEntryActive, so that keyReleased starts taking letters.
            scrollOffset = 0;
            panelSize = 0;
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            gameState = 5;
            getKeyStates();
            actionPressed = false;
            nameEntryActive = true;
            break;
          }
          if (!gameWon) {
            int offsetX = 0;
            // The camera follows the player's horizontal middle, not the sprite's left edge.
            int playerMidX = player.getX() + (player.frameWidth >> 1);
            int offsetY = 0;
            int viewY = player.getY() - 70;
            // The view only scrolls once the player passes the screen centre, so the level's left
            // edge stays fixed at the start.
            if (playerMidX >= centerX) {
              offsetX = centerX - playerMidX;
            }
            // Scroll the view to follow the player
            moveCamera:
            {
              // Vertical scrolling is only done on stage 1. On other stages, or when the view is
              // above centre, a player below the screen bottom has fallen out.
              if (stage < 2 && viewY > centerY) {
                offsetY = centerY - viewY;
              } else if (player.getY() > screenHeight) {
                // Player fell off the level
                if (language == 0) {
                  lineCount = wrapText("\u5225\u6389\u5165\u7aaa\u5751\u88e1!~\u505a\u4e00\u8dd1\u8df3\u52d5\u4f5c.~ ~ ~\u8f38\u5165\u4f60\u7684\u540d\u5b57:",
                      screenWidth + 20, 0);
                } else if (language == 1) {
                  lineCount = wrapText("\u522b\u6389\u5165\u6d3c\u5751\u91cc! ~\u505a\u4e00\u8dd1\u8df3\u52a8\u4f5c.~ ~ ~\u8f93\u5165\u4f60\u7684\u540d\u5b57:",
                      screenWidth + 20, 0);
                } else {
                  lineCount = wrapText("Dont fall in the water!~Take a running jump.~ ~ ~Enter your name:",
                      screenWidth + 20, 0);
                }
                scrollOffset = 0;
                panelSize = 0;
                graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
                gameState = 5;
                getKeyStates();
                actionPressed = false;
                nameEntryActive = true;
                break moveCamera;
              }
              // Example: levelWidth 3840 and a player midpoint at 3800 give offsetX -3680, so
              // viewX is 3680. Since 3680 + 240 > 3840, the view is shifted back by 80 to 3600,
              // which holds the level's right edge at the screen edge.
              graphics.translate(offsetX - graphics.getTranslateX(), offsetY - graphics.getTranslateY());
              int viewX = -graphics.getTranslateX();
              if (viewX + screenWidth > levelWidth) {
                graphics.translate(viewX + screenWidth - levelWidth, 0);
              }
            }
            // Tiles are drawn first so pickups, enemies, the player and the HUD drawn by
            // renderLevel land on top.
            drawTileMaps();
            renderLevel(keyPressed);
            break;
          }
          showEnding();
        }        catch (Exception cce) {
          System.out.println("problem");
          cce.printStackTrace();
        }
        break;
      default:
        break;
    }
    // While not paused, savedState tracks the live state, so resumeGame returns to wherever play
    // was when pauseGame froze it.
    if (paused == false) {
      savedState = gameState;
    }

  }

  /**
   * Per-stage play logic for one frame. key is the getKeyStates bitmask, used for the pickup
   * prompts.
   */
  private void renderLevel(int key) {
    switch (stage) {
      case 1:

        // An exit that the player touches on stage 1 advances to stage 3. The stage is saved
        // first, and the loading state then builds the new maps.
        for (int i = exitAreas.length - 1; i >= 0; i--) {
          if (exitActive[i]) {
            if (player.overlaps(exitAreas[i][0], exitAreas[i][1],
                exitAreas[i][2], exitAreas[i][3])) {
              stage = 3;
              saveSettings();
              panelSize = 0;
              scrollOffset = 0;
              graphics.translate(-graphics.getTranslateX(),
                  -graphics.getTranslateY());
              getKeyStates();
              startStage();
              gameState = 4;
              exitActive[i] = false;
              break;
            }
          }
        }
        // Health pickups
        for (int i = pickupPositions.length - 1; i >= 0; i--) {
          if (pickupActive[i]) {
            graphics.drawImage(pickupImage, pickupPositions[i][0],
                pickupPositions[i][1], 0);
            // Pickups can only be used below full health; at full health they are just drawn.
            if (player.health < 50) {
              if (player.overlaps(pickupPositions[i][0] + 30,
                  pickupPositions[i][1],
                  pickupPositions[i][0],
                  pickupPositions[i][1])) {
                graphics.drawImage(buttonImages[5],
                    -graphics.getTranslateX() + centerX,
                    -graphics.getTranslateY() + screenHeight - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
                // Down without fire is required, so a low swing (down plus fire) does not consume
                // a pickup by accident.
                if (((key & DOWN_PRESSED) != 0)
                    && ((key & FIRE_PRESSED) == 0)) {
                  player.health = 50;
                  pickupActive[i] = false;
                }
                break;
              }
            }
          }
        }
        // Draw order depends on player.state: in state 6 the enemies are updated and painted first
        // so the player appears on top; otherwise the enemies are painted over the player.
        if (player.state == 6) {
          updateEnemies();
          player.paint(graphics);
        } else {
          player.paint(graphics);
          updateEnemies();
        }
        drawSoftKeys(null, buttonImages[3]);
        break;

      case 3:

        for (int i = exitAreas.length - 1; i >= 0; i--) {
          if (exitActive[i]) {
            if (player.overlaps(exitAreas[i][0], exitAreas[i][1],
                exitAreas[i][2], exitAreas[i][3])) {
              stage = 4;
              saveSettings();
              panelSize = 0;
              scrollOffset = 0;
              graphics.translate(-graphics.getTranslateX(),
                  -graphics.getTranslateY());
              getKeyStates();
              actionPressed = false;
              startStage();
              gameState = 4;
              exitActive[i] = false;
            }
          }
        }
        // Health pickups
        for (int i = pickupPositions.length - 1; i >= 0; i--) {
          if (pickupActive[i]) {
            graphics.drawImage(pickupImage, pickupPositions[i][0],
                pickupPositions[i][1], 0);
            if (player.health < 50) {
              if (player.overlaps(pickupPositions[i][0] + 30,
                  pickupPositions[i][1],
                  pickupPositions[i][0],
                  pickupPositions[i][1])) {
                // On stage 3 a pickup above the player's mid-height prompts up, and one below it
                // prompts down; the matching key without fire takes it.
                if (pickupPositions[i][1] < player.getY()
                    + player.frameHeight / 2) {
                  graphics.drawImage(buttonImages[4],
                      -graphics.getTranslateX() + centerX,
                      -graphics.getTranslateY() + screenHeight - 2,
                      Graphics.BOTTOM | Graphics.HCENTER);
                  if (((key & UP_PRESSED) != 0)
                      && ((key & FIRE_PRESSED) == 0)) {
                    player.health = 50;
                    pickupActive[i] = false;
                  }
                  break;
                } else {
                  graphics.drawImage(buttonImages[5],
                      -graphics.getTranslateX() + centerX,
                      -graphics.getTranslateY() + screenHeight - 2,
                      Graphics.BOTTOM | Graphics.HCENTER);
                  if (((key & DOWN_PRESSED) != 0)
                      && ((key & FIRE_PRESSED) == 0)) {
                    player.health = 50;
                    pickupActive[i] = false;
                  }
                  break;
                }
              }
            }
          }
        }
        if (player.state == 6) {
          updateEnemies();
          player.paint(graphics);
        } else {
          player.paint(graphics);
          updateEnemies();
        }
        drawSoftKeys(null, buttonImages[3]);
        break;

      case 4:
        // Stage 4 keeps the player between x 50 and 480.
        if (player.getX() < 50) {
          player.setPosition(50, player.getY());
        } else if (player.getX() > 480) {
          player.setPosition(480, player.getY());
        }

        // The boss is painted under the player when player.state is 6 or once the boss is dead.
        if (player.state == 6
            || (enemies[0].health <= 0)) {
          updateBoss();
          player.paint(graphics);
        } else {
          player.paint(graphics);
          updateBoss();
        }
        // pickupIndex is rebuilt after updateBoss has run, so the boss acts on the previous
        // frame's choice. The loop runs downward, so the lowest-numbered active pickup is kept
        // unless a break ends the loop early.
        pickupIndex = -1;
        // Health pickups
        for (int i = pickupPositions.length - 1; i >= 0; i--) {
          if (pickupActive[i] == true) {
            pickupIndex = i;
            graphics.drawImage(pickupImage, pickupPositions[i][0],
                pickupPositions[i][1], 0);
            if (player.health < 50) {
              if (player.overlaps(pickupPositions[i][0],
                  pickupPositions[i][1],
                  pickupPositions[i][0] + 22,
                  pickupPositions[i][1] + 19)) {
                graphics.drawImage(buttonImages[5],
                    -graphics.getTranslateX() + centerX,
                    -graphics.getTranslateY() + screenHeight - 2,
                    Graphics.BOTTOM | Graphics.HCENTER);
                if (((key & DOWN_PRESSED) != 0)
                    && ((key & FIRE_PRESSED) == 0)) {
                  player.health = 50;
                  pickupActive[i] = false;
                  pickupIndex = -1;
                  // A used boss-room pickup comes back after respawnDelay, counted from when it
                  // was taken.
                  respawnTimes[i] = System.currentTimeMillis()
                      + respawnDelay;
                }
                break;
              }
            }
            // The boss can take an active pickup when it is below full health, overlaps it and is
            // in state 2. That pickup then respawns the same way.
            if (pickupIndex >= 0) {
              if (enemies[0].health < 50) {
                if (enemies[0].overlaps(pickupPositions[i][0],
                    pickupPositions[i][1],
                    pickupPositions[i][0] + 22,
                    pickupPositions[i][1] + 19)) {
                  graphics.drawImage(buttonImages[5],
                      -graphics.getTranslateX() + centerX,
                      -graphics.getTranslateY() + screenHeight - 2,
                      Graphics.BOTTOM | Graphics.HCENTER);
                  if (enemies[0].state == 2) {
                    enemies[0].health = 50;
                    pickupActive[i] = false;
                    respawnTimes[i] = System.currentTimeMillis()
                        + respawnDelay;
                  }
                  break;
                }
              }
            }
          } else if ((stage == 4)
              && (respawnTimes[i] < System.
              currentTimeMillis())) {
            respawnDelay += 1000;
            if (respawnDelay > 20000) {
              respawnDelay = 20000;
            }
            pickupActive[i] = true;
          }
        }

        // With the boss dead, the stage is won by reaching the bottom-right corner: the last 50 px
        // of the level width and the bottom 90 px of the screen.
        if (enemies[0].health <= 0 && player.overlaps(levelWidth - 50, screenHeight - 90,
            levelWidth, screenHeight)) {
          gameWon = true;
          showEnding();
        } else if (gameWon) {
          showEnding();
        } else if (player.health <= 0) {
          // At zero health, death starts once; player.state 5 is skipped so startDeath is not
          // restarted each frame.
          if (player.state != 5) {
            player.startDeath(false);
          }
        }
        drawSoftKeys(null, buttonImages[3]);
        break;
      default:
        break;
    }
  }

  /**
   * Runs the boss for one frame: it checks body contact, lets the boss decide using the pickup
   * chosen last frame, resolves the player's attack and draws the HUD.
   */
  private void updateBoss() {
    Enemy.enemySide = 0;
    boolean engaged = false;
    // Check player-boss collision
    if (enemies[0].health > 0) {
      if (player.overlaps(enemies[0].getX(), enemies[0].getY(),
          enemies[0].getX() + enemies[0].frameWidth,
          enemies[0].getY() + enemies[0].frameHeight)) {
        engaged = true;
      }
    }
    // The boss gets a pickup position only when one is available, otherwise null.
    enemies[0].decide((pickupIndex < 0) ? null : pickupPositions[pickupIndex],
        player, engaged);
    enemies[0].paint(graphics);

    // Damage applies only while player.state is 6 and Enemy.engaged is false, to a boss not in
    // state 5 whose sprite collides with the player.
    if (player.state == 6) {
      if (!Enemy.engaged) {
        if (enemies[0].state != 5) {
          if (player.collidesWith(enemies[0], false)) {
            // The player counts as left of the boss when x + 27 is at or before the boss's x. A
            // hitType of -1 reverses which facing direction connects.
            if ((player.getX() + 27) <= enemies[0].getX()) {
              if (player.facingRight) {
                if (Enemy.hitType != -1) {
                  enemies[0].takeHit(1, player.guarding);
                }
              } else if (Enemy.hitType == -1) {
                enemies[0].takeHit(1, player.guarding);
              }
            } else {
              if (player.facingRight) {
                if (Enemy.hitType == -1) {
                  enemies[0].takeHit(1, player.guarding);
                }
              } else if (Enemy.hitType != -1) {
                enemies[0].takeHit(1, player.guarding);
              }
            }
          }
        }
      }
    }
    drawHud(engaged);
  }

  /**
   * Runs the regular enemies for one frame: it finds the one touching the player, lets the visible
   * ones act and draw, resets those left far behind, then applies the player's attack.
   */
  private void updateEnemies() {
    Enemy.enemySide = 0;
    boolean engaged = false;
    int engagedIdx = -1;
    int tx = -graphics.getTranslateX();
    int ty = -graphics.getTranslateY();
    int px = player.getX();
    // Check player-enemy collision
    for (int i = enemies.length - 1; i >= 0; i--) {
      // Only check collision with living enemies
      if (enemies[i].health > 0) {
        // Contact is tested against a vertical line through the enemy's horizontal centre, and
        // only the first living enemy found from the end of the array counts.
        if (player.overlaps(
            enemies[i].getX() + enemies[i].frameWidth / 2,
            enemies[i].getY(),
            enemies[i].getX() + enemies[i].frameWidth / 2,
            enemies[i].getY() + enemies[i].frameHeight)) {
          engaged = true;
          engagedIdx = i;
          // Enemy.enemySide records on which side of the player the touching enemy stands: 1 when
          // it is to the right, -1 otherwise.
          if ((px + 27) <= enemies[engagedIdx].getX()) {
            Enemy.enemySide = 1;
          } else {
            Enemy.enemySide = -1;
          }
          // An jumping enemy lands one hit on the player
          if (player.state != 5 && !enemies[i].hitLanded
              && enemies[i].state == 6) {
            enemies[i].hitLanded = true;
            player.takeHit(1, enemies[i].guarding);
          }
          break;
        }
      }
    }
    if (stage == 4) {
      enemies[0].decide((pickupIndex < 0) ? null : pickupPositions[pickupIndex],
          player, engaged);
      enemies[0].paint(graphics);
      graphics.setColor(0xFF0000);
      graphics.fillRect(enemies[0].getX(), enemies[0].getY() - 5, 50, 3);
      graphics.setColor(0x00FF00);
      graphics.fillRect(enemies[0].getX(), enemies[0].getY() - 5,
          enemies[0].health, 3);
    } else {
      for (int i = enemies.length - 1; i >= 0; i--) {
        // Only enemies within the view widened by 20 px on each side act and draw, so enemies
        // further along the level stay where loadLevel put them.
        if (enemies[i].overlaps(tx - 20, ty,
            tx + screenWidth + 20, ty + screenHeight)) {
          // Enemy is visible, let it act
          // The enemy colliding with the player is not treated as engaged
          enemies[i].reactTo(px, (i == engagedIdx) ? false : engaged);
          // Draw health bar before painting enemy
          if (enemies[i].health > 0) {
            // Health bars are 50 px red with a green overlay as wide as the health, so 30 health
            // shows 30 px of green.
            graphics.setColor(0xFF0000);
            graphics.fillRect(enemies[i].getX(), enemies[i].getY() - 5, 50, 3);
            graphics.setColor(0x00FF00);
            graphics.fillRect(enemies[i].getX(), enemies[i].getY() - 5,
                enemies[i].health, 3);
          }
          enemies[i].paint(graphics);
        }
      }
      // Reset enemies left far behind the player
      for (int i = enemies.length - 1; i >= 0; i--) {
        // Enemies found 200 to 250 px behind the player are reset.
        if (enemies[i].overlaps(px - 250, ty,
            px - 200, ty + screenHeight)) {
          enemies[i].reset();
        }
      }
    }
    if (player.state == 6) {
      if (!Enemy.engaged) {
        if (engagedIdx >= 0) {
          if (enemies[engagedIdx].state != 5) {
            if (player.collidesWith(enemies[engagedIdx], false)) {
              // Same side rule as updateBoss, but the side is judged from a third of the player's
              // frame width.
              if ((px + player.frameWidth / 3) <= enemies[engagedIdx].getX()) {
                if (player.facingRight) {
                  if (Enemy.hitType != -1) {
                    enemies[engagedIdx].takeHit(1, player.guarding);
                  }
                } else if (Enemy.hitType == -1) {
                  enemies[engagedIdx].takeHit(1, player.guarding);
                }
              } else {
                if (player.facingRight) {
                  if (Enemy.hitType == -1) {
                    enemies[engagedIdx].takeHit(1, player.guarding);
                  }
                } else if (Enemy.hitType != -1) {
                  enemies[engagedIdx].takeHit(1, player.guarding);
                }
              }
            }
          }
        }
      }
    }
    drawHud(engaged);
  }

  /**
   * Draws the fixed top bar in view coordinates: portrait, player health, score box and, on stage
   * 4, the boss portrait and health.
   */
  private void drawHud(boolean engaged) {
    if (engaged) {
      // While in contact, the portrait background flickers: red 103 to 202, green and blue 14 to
      // 53, chosen fresh each frame.
      graphics.setColor(153 + nextSignedRandom(50), 34 + nextSignedRandom(20),
          34 + nextSignedRandom(20));
    } else {
      graphics.setColor(0x11aa11);
    }
    // Negated translation is the view's top-left corner in level coordinates, which keeps the HUD
    // fixed on screen while the camera moves.
    int tx = -graphics.getTranslateX();
    int ty = -graphics.getTranslateY();
    graphics.fillRoundRect(tx + 2, ty + 2, hudImages[0].getWidth(),
        hudImages[0].getHeight(), 5, 5);
    graphics.drawImage(hudImages[0], tx + 2, ty + 2, 0);
    graphics.setColor(0);
    // Draw health bars
    graphics.setColor(0xFF0000);
    graphics.fillRoundRect(tx + 45, ty + 3, 50, 4, 1, 1);
    graphics.setColor(0x00FF00);
    graphics.fillRoundRect(tx + 45, ty + 3, player.health, 4, 1, 1);
    // Draw score
    String scoreText = "" + score;
    graphics.setFont(smallFont);
    int fontHeight = smallFont.getHeight();
    // The score box is sized from the measured text width, so it widens as the score gains digits.
    int textWidth = smallFont.charsWidth(scoreText.toCharArray(), 0, scoreText.length());
    // Draw background box for score
    graphics.setColor(0xFFB90F);
    graphics.drawRoundRect(tx + 45, ty + 10, textWidth + 14, fontHeight + 4, 3, 3);
    // Fill background
    graphics.setColor(0);
    graphics.fillRoundRect(tx + 46, ty + 11, textWidth + 13, fontHeight + 3, 3, 3);
    // Draw score text
    graphics.setColor(0xFFB90F);
    graphics.drawString(scoreText, tx + 53, ty + 12, 0);
    if (stage == 4) {
      graphics.drawImage(hudImages[1],
          tx + screenWidth - 2,
          ty + 2,
          Graphics.RIGHT | Graphics.TOP);
      graphics.setColor(0);
      graphics.setColor(0xFF0000);
      // The boss bar starts at x 146 (45 + 240 - 139) and drains from the left. At 20 health the
      // green part spans 176 to 196, sharing its right edge with the full bar.
      graphics.fillRoundRect(tx + 45 + screenWidth - 139,
          ty + 3, 50, 4, 1, 1);
      graphics.setColor(0x00FF00);
      graphics.fillRoundRect(tx + 45 + screenWidth - 139
          + (50 - enemies[0].health),
          ty + 3, enemies[0].health, 4, 1, 1);
    }
  }

  /**
   * The ending reuses the name-entry state, so a win still ends with the score being recorded.
   */
  private void showEnding() {
    // Prepare ending text
    lineCount = wrapText(endingText, screenWidth + 20, 0);
    scrollOffset = 0;
    panelSize = 0;
    graphics.translate(-graphics.getTranslateX(),
        -graphics.getTranslateY());
    getKeyStates();
    gameState = 5;
    nameEntryActive = true;
  }

  /**
   * Builds the per-stage layout: exits, pickups and the starting positions of the player and the
   * enemies. State 4 calls it once the tile maps have begun loading.
   */
  private void loadLevel() {
    int hgh = pickupImage.getHeight();
    int pickupY = 0;
    switch (stage) {
      case 1:

        // One exit straddling the level's right edge, from 24 px before it to 48 px past it.
        exitAreas = new int[][]{
          // level exit area
          {levelWidth - 24, 224, levelWidth + 48, 272}
        };
        exitActive = new boolean[exitAreas.length];
        for (int i = exitActive.length - 1; i >= 0; i--) {
          exitActive[i] = true;
        }

        // Pickup x values are tile columns times 16 px; pickups rest on the screen bottom.
        pickupPositions = new int[][]{
          {21 * 16, screenHeight - hgh},
          {51 * 16, screenHeight - hgh},
          {72 * 16, screenHeight - hgh},
          {92 * 16, screenHeight - hgh},
          {120 * 16, screenHeight - hgh},
          {140 * 16, screenHeight - hgh},
          {180 * 16, screenHeight - hgh},
          {220 * 16, screenHeight - hgh},
        };
        pickupActive = new boolean[pickupPositions.length];
        for (int i = pickupActive.length - 1; i >= 0; i--) {
          pickupActive[i] = true;
        }
        player.reset();
        player.setPosition(60, screenHeight - 110);
        for (int i = enemies.length - 1; i >= 0; i--) {
          // Enemies start 200, 300 and 400 px to the right of the player. Their y is shifted by
          // the height difference so their bottoms line up with the player's.
          enemies[i].setPosition(
              player.getX() + 200 + i * 100,
              player.getY() - (enemies[i].frameHeight - player.frameHeight));
        }
        break;

      case 3:
        // pickup height
        pickupY = pickupImage.getHeight() + 10;
        exitAreas = new int[][]{
          // level exit area
          {levelWidth - 24, 224, levelWidth + 48, 272}
        };
        exitActive = new boolean[exitAreas.length];
        for (int i = exitActive.length - 1; i >= 0; i--) {
          exitActive[i] = true;
        }
        // Health pickups
        pickupPositions = new int[][]{
          {41 * 16, screenHeight - pickupY},
          {68 * 16, screenHeight - pickupY},
          {92 * 16, screenHeight - pickupY},
          {125 * 16, screenHeight - pickupY},
          {140 * 16, screenHeight - pickupY},
          {180 * 16, screenHeight - pickupY},
          {200 * 16, screenHeight - pickupY},
          {240 * 16, screenHeight - pickupY},
        };
        pickupActive = new boolean[pickupPositions.length];
        for (int i = pickupActive.length - 1; i >= 0; i--) {
          pickupActive[i] = true;
        }
        player.reset();
        player.setPosition(60, screenHeight - 128);
        for (int i = enemies.length - 1; i >= 0; i--) {
          enemies[i].setPosition(
              player.getX() + 200 + i * 100,
              player.getY() - (enemies[i].frameHeight - player.frameHeight));
        }

        break;
      case 4:
        player.reset();
        player.setPosition(60, screenHeight - 100);
        pickupPositions = new int[][]{
          {6 * 16, screenHeight - hgh},
          {25 * 16, screenHeight - hgh},
        };
        pickupActive = new boolean[pickupPositions.length];
        // respawnTimes is only allocated here, matching the respawn code in renderLevel, which
        // only runs on stage 4.
        respawnTimes = new long[pickupPositions.length];
        for (int i = pickupActive.length - 1; i >= 0; i--) {
          pickupActive[i] = true;
        }
        // Stage 4 replaces the enemy array with one boss at index 0, which updateBoss and drawHud
        // address directly.
        enemies = new Enemy[1];
        try {
          enemies[0] = new Enemy(Image.createImage("/e4.png"), 55, 76, 4);
        }        catch (IOException iO) {
          iO.printStackTrace();
        }
        enemies[0].setPosition(player.getX() + 300, screenHeight - 170);
        break;
      default:
        break;
    }
  }

  /**
   * Called by MIDP when the canvas leaves the screen. It stops the background music and pauses
   * only during play, since states below 13 have nothing to freeze.
   */
  protected final void hideNotify() {
    try {
      music[0].stop();
    }    catch (MediaException ex) {
      ex.printStackTrace();
    }

    if (gameState >= 13) {
      pauseGame();
    }
  }

  //menu related methods
  private void updateMenu() {
    // Reads the keys, acts on a fire press for the current menuLevel, moves the cursor past
    // disabled entries, then draws the entries in a column.
    int key = 0;
    // Handle input with delay
    if (keyRepeatTime < System.currentTimeMillis()) {
      // After a key is read, further keys are ignored for one second.
      keyRepeatTime = System.currentTimeMillis() + 1000L;
      key = getKeyStates();
      if (key != 0) {
        if (volume > 0) {
          if (music[0].getState() != Player.STARTED) {
            try {
              music[0].start();
            }            catch (MediaException ex2) {
              ex2.printStackTrace();
            }
          }
        }
        if ((key & UP_PRESSED) != 0) {
          key = -1; // up arrow
        } else if ((key & DOWN_PRESSED) != 0) {
          key = 1; // down arrow
        } else if ((key & FIRE_PRESSED) != 0) {
          key = -5; // fire/select
        }
      }
    }

    // Handle action button
    if (actionPressed) {
      key = -5;
    }
    actionPressed = false;

    // Process selection
    if (key == -5) // fire key
    {
      switch (menuLevel) {
        case 0: // main menu...
          switch (menuIndex) {
            case 0: //"continue", "new Game", "back",
              if (language == 0) {
                currentMenu = continueMenuTc;
              } else if (language == 1) {
                currentMenu = continueMenuSc;
              } else {
                currentMenu = continueMenuEn;
              }
              menuLevel = 6;
              break;
            case 1: //"sound", "vibration", "back"
              currentMenu = soundMenuEn;
              menuLevel = 2;
              break;
            case 2://"highscore", "back",
              //display highscore
              lineCount = wrapText("HIGH SCORES", screenWidth - (20), 0);
              scrollOffset = 0;
              panelSize = 0;
              gameState = 2;
              break;
            case 3://"controls", "back"
              //display controls,
              lineCount = wrapText(controlsText, screenWidth - (20), 0);
              scrollOffset = 0;
              panelSize = 0;
              gameState = 7;
              break;
            case 4:
              // display about screen
              lineCount = wrapText(aboutText, screenWidth - (20), 0);
              scrollOffset = 0;
              panelSize = 0;
              gameState = 6;
              break;
            default: // exit
              menuIndex = 0;
              if (language == 0) {
                currentMenu = yesNoTc;
              } else if (language == 1) {
                currentMenu = yesNoSc;
              } else {
                currentMenu = yesNoEn;
              }
              menuLevel = 5;
              confirmExit = true;
              break;
          }
          break;
        case 1://pause menu
          switch (menuIndex) {
            case 0: // resume game
              resumeGame();
              break;
            case 1: // sound menu
              // Puts the cursor on the current volume: 66 / 33 = 2, the medium entry.
              menuIndex = volume / 33;
              if (language == 0) {
                currentMenu = volumeMenuTc;
              } else if (language == 1) {
                currentMenu = volumeMenuSc;
              } else {
                currentMenu = volumeMenuEn;
              }
              menuLevel = 3;
              break;
            case 2: // Vibration menu
              if (vibrationEnabled) {

                menuIndex = 0;
              } else {

                menuIndex = 1;
              }
              if (language == 0) {
                currentMenu = vibrationMenuTc;
              } else if (language == 1) {
                currentMenu = vibrationMenuSc;
              } else {
                currentMenu = vibrationMenuEn;
              }
              menuLevel = 4;
              break;
            case 3: //Main menu
              menuIndex = 0;

              if (language == 0) {
                currentMenu = mainMenuTc;
              } else if (language == 1) {
                currentMenu = mainMenuSc;
              } else {
                currentMenu = mainMenuEn;
              }
              menuLevel = 0;
              // Flushes the latched fire press so the main menu does not act on it.
              getKeyStates();//Fire key is already pressed

              if (language == 0) {
                // Renaming entry 0 to a resume label makes the continue menu's first entry call
                // resumeGame while paused is still true.
                continueMenuTc[0] = "\u91CD\u65B0\u958B\u59CB";
              } else if (language == 1) {
                continueMenuSc[0] = "\u91CD\u65B0\u5F00\u59CB";
              } else {
                continueMenuEn[0] = "RESUME";
              }

              // The one-second lockout keeps a held fire key from picking a main menu entry
              // straight away.
              keyRepeatTime = System.currentTimeMillis() + 1000L;
              break;
            default:
              break;
          }
          break;
        case 2://options: sound, vibration and back
          switch (menuIndex) {
            case 0: //volume menu
              menuIndex = volume / 33;
              if (language == 0) {
                currentMenu = volumeMenuTc;
              } else if (language == 1) {
                currentMenu = volumeMenuSc;
              } else {
                currentMenu = volumeMenuEn;
              }
              menuLevel = 3;
              break;
            case 1: // vibration menu

              if (vibrationEnabled) {
                menuIndex = 0;
              } else {
                menuIndex = 1;
              }
              if (language == 0) {
                currentMenu = vibrationMenuTc;
              } else if (language == 1) {
                currentMenu = vibrationMenuSc;
              } else {
                currentMenu = vibrationMenuEn;
              }
              menuLevel = 4;
              break;
            default: //"back"
              if (paused) {
                if (language == 0) {
                  currentMenu = pauseMenuTc;
                } else if (language == 1) {
                  currentMenu = pauseMenuSc;
                } else {
                  currentMenu = pauseMenuEn;
                }
                menuLevel = 1;
              } else {//main menu
                if (language == 0) {
                  currentMenu = mainMenuTc;
                } else if (language == 1) {
                  currentMenu = mainMenuSc;
                } else {
                  currentMenu = mainMenuEn;
                }
                menuLevel = 0;
              }
              break;
          }
          break;

        case 3://sound menu: "off", "low", "medium", "high", "back"
          //save volume
          switch (menuIndex) {
            case 0:
              // The four levels map to volumes 0, 33, 66 and 100. Each is saved and pushed to the
              // players by initMusic, which stops them when volume is 0.
              volume = 0;
              saveSettings();
              initMusic();
              break;
            case 1:
              volume = 33;
              saveSettings();
              initMusic();
              break;
            case 2:
              volume = 66;
              saveSettings();
              initMusic();
              break;
            case 3:
              volume = 100;
              saveSettings();
              initMusic();
              break;
            default: //"back"
              break;
          }
          if (paused) {
            if (language == 0) {
              currentMenu = pauseMenuTc;
            } else if (language == 1) {
              currentMenu = pauseMenuSc;
            } else {
              currentMenu = pauseMenuEn;
            }
            menuLevel = 1;
          } else {
            if (language == 0) {
              currentMenu = soundMenuTc;
            } else if (language == 1) {
              currentMenu = soundMenuSc;
            } else {
              currentMenu = soundMenuEn;
            }
            menuLevel = 2;
          }
          break;

        case 4:// vibration menu: on, off, back
          switch (menuIndex) {
            case 0: //vibration on
              vibrationEnabled = true;
              // A one-second vibration confirms the choice.
              midlet.vibrate(1000);
              saveSettings();
              break;
            case 1: //vibration off
              vibrationEnabled = false;
              saveSettings();
              break;
            default: // "back"
              break;
          }
          if (paused) {
            if (language == 0) {
              currentMenu = pauseMenuTc;
            } else if (language == 1) {
              currentMenu = pauseMenuSc;
            } else {
              currentMenu = pauseMenuEn;
            }
            menuLevel = 1;
          } else {
            if (language == 0) {
              currentMenu = soundMenuTc;
            } else if (language == 1) {
              currentMenu = soundMenuSc;
            } else {
              currentMenu = soundMenuEn;
            }
            menuLevel = 2;
          }
          break;

        case 5: // confirm menu //"no", "yes"
          switch (menuIndex) {
            case 0:
              if (confirmExit) {
                // Return to main menu
                confirmExit = false;
                menuIndex = 0;
                if (language == 0) {
                  currentMenu = mainMenuTc;
                } else if (language == 1) {
                  currentMenu = mainMenuSc;
                } else {
                  currentMenu = mainMenuEn;
                }
                menuLevel = 0;
              } else if (confirmRestart) {

                menuIndex = 0;
                if (language == 0) {
                  currentMenu = continueMenuTc;
                } else if (language == 1) {
                  currentMenu = continueMenuSc;
                } else {
                  currentMenu = continueMenuEn;
                }
                menuLevel = 6;
              } else {
                menuIndex = 0;
                if (language == 0) {
                  currentMenu = mainMenuTc;
                } else if (language == 1) {
                  currentMenu = mainMenuSc;
                } else {
                  currentMenu = mainMenuEn;
                }
                menuLevel = 0;
              }
              break;
            case 1:
              // Yes on the exit confirm stops the players, cancels the redraw timer and ends the
              // MIDlet.
              if (confirmExit) {
                // Exit game
                try {
                  for (int i = music.length - 1; i >= 0; i--) {
                    music[i].stop();
                  }
                }
                catch (MediaException ex1) {
                  ex1.printStackTrace();
                }
                animTimer.cancel();
                animTimer = null;
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
              } else if (confirmRestart) {
                // Restart the game
                paused = false;
                gameState = 3;
              }
              break;
            default:
              break;
          }
          break;
        case 6:
          switch (menuIndex) {
            case 0://Continue
              if (paused) {
                confirmRestart = false;
                paused = false;
                resumeGame();
              } else {
                // Not paused: continue from the saved stage and score, or start a new game when no
                // valid stage is stored.
                stage = settingsBuffer[1];
                if ((stage > 0) && (stage <= 4)) {
                  // Rebuilds the three little-endian score bytes. The masks drop the sign
                  // extension of Java bytes, so bytes 0x70, 0x11 and 0x01 give 70000.
                  score = (0xff & settingsBuffer[2])//lowest byte
                      | (0xff00 & (settingsBuffer[3] << 8))
                      | (0xff0000 & (settingsBuffer[4] << 16));
                  scrollOffset = 0;
                  panelSize = 0;
                  graphics.translate(-graphics.getTranslateX(),
                      -graphics.getTranslateY());
                  startStage();
                  gameState = 4;
                } else {
                  gameState = 3;
                }
              }
              break;
            case 1:
              if (language == 0) {
                // A starred continue entry means there is nothing to lose, so a new game starts at
                // once; otherwise the yes/no confirm is shown first.
                if (continueMenuTc[0].charAt(0) == '*') {
                  gameState = 3;
                } else {
                  confirmRestart = true;
                  menuIndex = 0;
                  currentMenu = yesNoTc;
                  menuLevel = 5;
                }
              } else if (language == 1) {
                if (continueMenuSc[0].charAt(0) == '*') {
                  gameState = 3;
                } else {
                  confirmRestart = true;
                  menuIndex = 0;
                  currentMenu = yesNoSc;
                  menuLevel = 5;
                }
              } else {
                if (continueMenuEn[0].charAt(0) == '*') {
                  gameState = 3;
                } else {
                  confirmRestart = true;
                  menuIndex = 0;
                  currentMenu = yesNoEn;
                  menuLevel = 5;
                }
              }
              break;
            default://"back"
              if (language == 0) {
                currentMenu = mainMenuTc;
              } else if (language == 1) {
                currentMenu = mainMenuSc;
              } else {
                currentMenu = mainMenuEn;
              }
              menuLevel = 0;
              break;
          }
          break;
        default:
          break;
      }
      // Reset menu selection for certain menus
      if ((menuLevel != 3) && (menuLevel != 4)) {
        menuIndex = 0;
      }

    }

    // Skip disabled entries (marked with '*')
    if ((currentMenu[menuIndex].charAt(0)) == '*') {
      key = 1;
    }
    if ((key == 1) || (key == -1)) {
      // The cursor wraps at both ends and keeps stepping past starred entries. Example: up from
      // index 0 in a 3-entry menu lands on 2.
      do {
        menuIndex += key;

        if (menuIndex == -1) {
          menuIndex = currentMenu.length - 1;
        } else if (menuIndex == currentMenu.length) {
          menuIndex = 0;
        }

      } while ((currentMenu[menuIndex].charAt(0)) == '*');

    }


    // Draw current menu
    int startY = 110; // Starting Y position
    // Entries are drawn 21 px apart from y 110, centred on x 60, with the selected one in orange.
    for (int i = 0; i < currentMenu.length; i++) {
      if (currentMenu[i].charAt(0) != '*') {
        if (i == menuIndex) {
          graphics.setFont(boldFont);

          graphics.setColor(0xFFC000);
        } else {

          graphics.setFont(boldFont);
          graphics.setColor(0x78);
        }
        graphics.drawString(currentMenu[i],
            menuX,
            startY + i * 21,
            Graphics.TOP | Graphics.HCENTER);
      }
    }
  }

  /**
   * Key code -7, which the controls text lists as pause, pauses during play. Key -6 is latched as
   * an action press for the next frame.
   */
  public final void keyPressed(int keyCode) {
    if (keyCode == -7) {
      if (gameState >= 13) {
        pauseGame();
      }
    } else if (keyCode == -6) {
      actionPressed = true;
    }
  }

  /**
   * State restored by resumeGame; pauseGame and updateState keep it current.
   */
  private int savedState = -1; // Previous game state for pause/resume

  /**
   * Repeated calls while paused do nothing, so savedState keeps the play state rather than the
   * menu state.
   */
  private void pauseGame() {
    if (paused == true) {
      return;
    }
    try {
      music[0].stop();
    }    catch (MediaException ex) {
      ex.printStackTrace();
    }
    graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());

    // Set menu for pause state
    if (language == 0) {
      currentMenu = pauseMenuTc;
    } else if (language == 1) {
      currentMenu = pauseMenuSc;
    } else {
      currentMenu = pauseMenuEn;
    }
    menuLevel = 1;
    menuIndex = 0;
    savedState = gameState;
    keyTimeout = System.currentTimeMillis() + 200L;
    getKeyStates();
    gameState = 1;
    paused = true;
  }

  /**
   * Returns to the state saved when play was paused.
   */
  private void resumeGame() {
    paused = false;
    try {
      music[0].stop();
    }    catch (MediaException ex) {
      ex.printStackTrace();
    }

    gameState = savedState;

  }

  /**
   * Multi-tap name entry on key release. Keys 2 to 9 add or cycle letters, -8, -7 and -23 delete,
   * -4 ends the current cycle, and -5 or -6 confirm once a character exists.
   */
  public final void keyReleased(int keyCode) {
    // Handle name entry input
    if (nameEntryActive) {
      if (((keyCode > KEY_NUM1) && (keyCode <= KEY_NUM9))) {
        // A second press of the same key inside the 2000 ms window replaces the last character
        // with that key's next letter.
        if ((lastKey == keyCode) && (keyTimeout > System.currentTimeMillis()) && (nameLength > 0)) {
          // Same key again before the timeout: cycle the last character
          nameLength--;
          charRepeatCount++;
          keyTimeout = System.currentTimeMillis() + keyTimeoutMs;
          lastKey = keyCode;
          switch (keyCode) {
            case KEY_NUM7: // 7 key: P Q R S 7
              if (charRepeatCount < 4) {
                // Example for the 7 key (code 55) at the first repeat: 55 + 15 + 10 + 1 = 81, the
                // letter 'Q'. The cycle is P, Q, R, S, the digit 7, then back to P.
                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50) + charRepeatCount);
              } else if (charRepeatCount == 4) {
                nameChars[nameLength] = (char) keyCode;
              } else {
                charRepeatCount = 0;
                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50));
              }
              break;

            case KEY_NUM8: // 8 key: T U V 8
              if (charRepeatCount < 3) {
                // The 8 key cycles T, U, V, the digit 8, then back to T.
                nameChars[nameLength] = (char) ('T' + charRepeatCount);
              } else if (charRepeatCount == 3) {
                nameChars[nameLength] = (char) keyCode;
              } else {
                charRepeatCount = 0;
                nameChars[nameLength] = 'T';
              }
              break;

            case KEY_NUM9: // 9 key: W X Y Z 9
              if (charRepeatCount < 4) {
                // The 9 key cycles W, X, Y, Z, the digit 9, then back to W.
                nameChars[nameLength] = (char) ('W' + charRepeatCount);
              } else if (charRepeatCount == 4) {
                nameChars[nameLength] = (char) keyCode;
              } else {
                charRepeatCount = 0;
                nameChars[nameLength] = 'W';
              }
              break;

            default: // Other number keys (2-6): three letters and the digit
              if (charRepeatCount < 3) {
                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50) + charRepeatCount);
              } else if (charRepeatCount == 3) {
                nameChars[nameLength] = (char) keyCode;
              } else {
                charRepeatCount = 0;
                nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50));
              }
              break;
          }
          nameLength++;
          return;
        }
        // A different key, or the same key after the window, starts a new character if fewer than
        // six exist.
        if (nameLength < maxNameLength) {
          // New key: first character of the key
          charRepeatCount = 0;
          keyTimeout = System.currentTimeMillis() + keyTimeoutMs;
          lastKey = keyCode;
          switch (keyCode) {
            case KEY_NUM1:
              nameChars[nameLength] = '-';
              break;
            case KEY_NUM8:
              nameChars[nameLength] = 'T';
              break;
            case KEY_NUM9:
              nameChars[nameLength] = 'W';
              break;
            default:
              // MIDP key codes equal the digit characters, so keyCode + 15 + 2 * (keyCode - 50)
              // gives the first letter: 50 gives 'A', 51 gives 'D', 54 gives 'M'.
              nameChars[nameLength] = (char) (keyCode + 15 + 2 * (keyCode - 50));
              break;
          }
          nameLength++;
        }
      } else if ((keyCode == -8) || (keyCode == -7) || (keyCode == -23)) {
        if (nameLength > 0) {
          nameLength--;
          nameChars[nameLength] = ' ';
          keyTimeout = System.currentTimeMillis();
        }
      } else if (keyCode == -4) {
        // Key -4 only expires the window, letting the same key be pressed again for the next
        // letter.
        keyTimeout = System.currentTimeMillis();
      } else if ((keyCode == -5)
          || (keyCode == -6)) {
        // Confirming an empty name is ignored; clearing the flag lets state 5 store the score.
        if ((nameLength) > 0) {

          nameEntryActive = false;
        }
      }
    }
  }
  // Initialize music players if not already created

  private void initMusic() {
    // Players are built once; later calls only reapply the volume or stop playback.
    if (music == null) {
      String[] musicFiles = {
        "/bg.mid", "/sword.mid", "/attack.mid", "/bg2.mid"
      };
      String fileExtension = "mid";

      // Only three players are allocated, so only the first three file names are loaded.
      music = new Player[3];
      for (int i = 0; i < music.length; i++) {
        try {
          InputStream is = this.getClass().getResourceAsStream(musicFiles[i]);
          // Choosing the content type from the file extension lets a non-MIDI file load as WAV.
          if (musicFiles[i].endsWith(fileExtension)) {
            music[i] = Manager.createPlayer(is, "audio/midi");
          } else {
            music[i] = Manager.createPlayer(is,
                "audio/X-wav");
          }

          music[i].realize();
        }        catch (Exception ex) {
          ex.printStackTrace();
          System.out.println(" " + ex.getMessage());
        }
      }
      // A loop count of -1 makes the background track repeat without end.
      music[0].setLoopCount(-1); // Loop background music
    }
    // A non-zero volume is set on the players' volume controls; zero stops all three instead of
    // setting level 0.
    if (volume > 0) {
      VolumeControl vc = (VolumeControl) music[0].getControl("VolumeControl");
      vc.setLevel(volume);
      vc = (VolumeControl) music[0].getControl("VolumeControl");
      vc.setLevel(volume);
      vc = (VolumeControl) music[1].getControl("VolumeControl");
      vc.setLevel(volume);
      vc = (VolumeControl) music[2].getControl("VolumeControl");
      vc.setLevel(volume);

    } else {
      try {
        music[0].stop();
        music[1].stop();
        music[2].stop();
      }
      catch (MediaException ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Writes the settings record. Example: volume 66 with vibration on gives byte 0 = 2 | 4 = 6, and
   * score 70000 (0x011170) gives bytes 0x70, 0x11, 0x01.
   */
  private void saveSettings() {
    //bit 0-1 volume level 0-3, bit 2 = vibration on/off
    //store in first byte
    settingsBuffer[0] = 0;

    settingsBuffer[0] = (byte) (volume / 33);
    if (vibrationEnabled) {
      settingsBuffer[0] |= 4;//00000100
    }

    settingsBuffer[1] = (byte) stage;
    //next three bytes contain score
    settingsBuffer[2] = (byte) score;
    settingsBuffer[3] = (byte) (score >>> 8);
    settingsBuffer[4] = (byte) (score >>> 16);

    try {
      recordStore = RecordStore.openRecordStore("JDB", true);
      // Record 1 is updated in place if the store holds any record, otherwise it is created as the
      // first record.
      if (recordStore.getNumRecords() > 0) {
        recordStore.setRecord(1, settingsBuffer, 0, 5);
      } else {
        recordStore.addRecord(settingsBuffer, 0, 5);
      }
      recordStore.closeRecordStore();
    }    catch (Exception cn) {
      System.out.println("cant write into rs : " + cn);
    }
  }

  /**
   * Reads the five high-score records: bytes 0 to 5 are the name, bytes 6 to 8 the score, low byte
   * first. Scores go into the caller's array and names are returned; if a read fails, the rest
   * stay null or unchanged.
   */
  private String[] loadScores(int[] scores) {
    String[] scoreNames = new String[5];
    // Load high scores from RMS: bytes 0-5 name, bytes 6-8 score
    try {
      recordStore = RecordStore.openRecordStore("JScoresDB", true);
      byte[] scoreData = recordStore.getRecord(1);
      scoreNames[0] = new String(scoreData, 0, 6);
      scores[0] = (0xff & scoreData[6])
          | (0xff00 & (scoreData[7] << 8))
          | (0xff0000 & (scoreData[8] << 16));
      scoreData = recordStore.getRecord(2);
      scoreNames[1] = new String(scoreData, 0, 6);
      scores[1] = (0xff & scoreData[6])
          | (0xff00 & (scoreData[7] << 8))
          | (0xff0000 & (scoreData[8] << 16));
      scoreData = recordStore.getRecord(3);
      scoreNames[2] = new String(scoreData, 0, 6);
      scores[2] = (0xff & scoreData[6])
          | (0xff00 & (scoreData[7] << 8))
          | (0xff0000 & (scoreData[8] << 16));
      scoreData = recordStore.getRecord(4);
      scoreNames[3] = new String(scoreData, 0, 6);
      scores[3] = (0xff & scoreData[6])
          | (0xff00 & (scoreData[7] << 8))
          | (0xff0000 & (scoreData[8] << 16));
      scoreData = recordStore.getRecord(5);
      scoreNames[4] = new String(scoreData, 0, 6);
      scores[4] = (0xff & scoreData[6])
          | (0xff00 & (scoreData[7] << 8))
          | (0xff0000 & (scoreData[8] << 16));
      recordStore.closeRecordStore();
    }    catch (Exception rse) {
      System.out.println("cant open scores recordStore " + rse);
    }
    return scoreNames;
  }

  /**
   * Puts the current score into the sorted top-five table when it beats an entry; a score of 0 is
   * never stored.
   */
  private void insertScore() {
    if (score > 0) {
      int insertPos = -1;
      int[] storedScores = new int[5];
      byte[][] buff = new byte[14][5];
      try {
        recordStore = RecordStore.openRecordStore("JScoresDB", true);
        buff[0] = recordStore.getRecord(1);
        storedScores[0] = (0xff & buff[0][6])
            | (0xff00 & (buff[0][7] << 8))
            | (0xff0000 & (buff[0][8] << 16));
        buff[1] = recordStore.getRecord(2);
        storedScores[1] = (0xff & buff[1][6])
            | (0xff00 & (buff[1][7] << 8))
            | (0xff0000 & (buff[1][8] << 16));
        buff[2] = recordStore.getRecord(3);
        storedScores[2] = (0xff & buff[2][6])
            | (0xff00 & (buff[2][7] << 8))
            | (0xff0000 & (buff[2][8] << 16));
        buff[3] = recordStore.getRecord(4);
        storedScores[3] = (0xff & buff[3][6])
            | (0xff00 & (buff[3][7] << 8))
            | (0xff0000 & (buff[3][8] << 16));
        buff[4] = recordStore.getRecord(5);
        storedScores[4] = (0xff & buff[4][6])
            | (0xff00 & (buff[4][7] << 8))
            | (0xff0000 & (buff[4][8] << 16));
        // Scanning downward leaves insertPos at the highest row the score beats. Example: stored
        // scores 500, 300, 100, 0, 0 and a score of 200 give insertPos 2; a score below all five
        // gives -1 and nothing is written.
        for (int i = 4; i >= 0; i--) {
          if (score > storedScores[i]) {
            insertPos = i;
          }
        }
        if (insertPos != -1) {
          // Shift lower entries down by one
          int i = 4;
          while (i > insertPos - 1) {
            System.arraycopy(buff[i - 1], 0, buff[i], 0, 14);
            if (--i == 0) {
              break;
            }
          }
          buff[insertPos][0] = (byte) nameChars[0];
          buff[insertPos][1] = (byte) nameChars[1];
          buff[insertPos][2] = (byte) nameChars[2];
          buff[insertPos][3] = (byte) nameChars[3];
          buff[insertPos][4] = (byte) nameChars[4];
          buff[insertPos][5] = (byte) nameChars[5];
          buff[insertPos][6] = (byte) score;
          buff[insertPos][7] = (byte) (score >>> 8);
          buff[insertPos][8] = (byte) (score >>> 16);
          // Only records from insertPos on are rewritten, since those are the only rows that
          // changed.
          for (int j = insertPos; j < 5; j++) {
            recordStore.setRecord(j + 1, buff[j], 0, 14);
          }
          if (language == 0) {
            mainMenuTc[2] = "\u5206\u6578";
          } else if (language == 1) {
            mainMenuSc[2] = "\u5206\u6570";
          } else {
            mainMenuEn[2] = "HIGHSCORES";
          }
        }
        recordStore.closeRecordStore();
      }      catch (Exception cne) {
        System.out.println("cant open scores recordStore " + "for updation" + cne);
      }

    }

  }

  /**
   * Font id 0 uses fixed metrics (10 px lines and characters); id 2 takes them from the small
   * system font.
   */
  private void setFontMetrics(int fontID) {
    if (fontID == 0) {
      // Set custom font metrics
      lineHeight = 10;
      charWidth = 10;
      spacing = 6;
    } else if (fontID == 2) {
      // Set system font metrics
      lineHeight = smallFont.getHeight();
      charWidth = smallFont.charWidth('B');
    }
  }

  /**
   * Grows a black, orange-framed panel over several frames and returns true only once it is full
   * size. Callers draw their text and handle input only then.
   */
  private boolean animateCursorBox() {
    if (panelSize < 200) {
      // Each step closes a fifth of the gap plus one, so the side goes 0, 41, 73, 99 and so on.
      // The step never exceeds the gap, so it lands exactly on 200.
      panelSize += ((200 - panelSize) / 5) + 1;
      graphics.setColor(0);
      graphics.fillRect(centerX - (panelSize >> 1), centerY - (panelSize >> 1), panelSize, panelSize);
      graphics.setColor(0xFFC000);
      graphics.drawRect(centerX - (panelSize >> 1), centerY - (panelSize >> 1), panelSize, panelSize);
      cursorSprite.setFrame(0);
      cursorSprite.setPosition(centerX - (panelSize >> 1), centerY - (panelSize >> 1));
      cursorSprite.paint(graphics);
      cursorSprite.setFrame(1);
      cursorSprite.setPosition(centerX + (panelSize >> 1) - 7, centerY - (panelSize >> 1));
      cursorSprite.paint(graphics);
      cursorSprite.setFrame(2);
      cursorSprite.setPosition(centerX - (panelSize >> 1), centerY + (panelSize >> 1) - 7);
      cursorSprite.paint(graphics);
      cursorSprite.setFrame(3);
      cursorSprite.setPosition(centerX + (panelSize >> 1) - 7, centerY + (panelSize >> 1) - 7);
      cursorSprite.paint(graphics);
      // Keys pressed during the animation are flushed so they do not act once the panel is
      // complete.
      getKeyStates();
      return false;
    } else {
      graphics.setColor(0);
      graphics.fillRect(centerX - 100, centerY - 100,
          200, 200);
      graphics.setColor(0xFFC000);
      graphics.drawRect(centerX - 100, centerY - 100,
          200, 200);
      cursorSprite.setFrame(0);
      cursorSprite.setPosition(centerX - 100, centerY - 100);
      cursorSprite.paint(graphics);
      cursorSprite.setFrame(1);
      cursorSprite.setPosition(centerX + 100 - 7, centerY - 100);
      cursorSprite.paint(graphics);
      cursorSprite.setFrame(2);
      cursorSprite.setPosition(centerX - 100, centerY + 100 - 7);
      cursorSprite.paint(graphics);
      cursorSprite.setFrame(3);
      cursorSprite.setPosition(centerX + 100 - 7, centerY + 100 - 7);
      cursorSprite.paint(graphics);
      return true;
    }
  }

  /**
   * Splits text into wrappedLines and returns the line count. It estimates width as characters
   * times 10 px, so a maxWidth of 220 allows lines of up to 21 characters. '~' forces a break, and
   * long lines break after the last space or punctuation mark.
   */
  private int wrapText(String text, int maxWidth, int firstLineWidth) {
    setFontMetrics(0);
    int pixelWidth;
    int lastSpaceIndex = 0;
    int lastLineBreak = 0;
    char currentChar;
    String currentLine = "";
    wrappedLines = new String[150];
    int currentLineNum = 0;
    int charCount = 0;
    for (int i = 0; i < text.length(); i++) {
      currentChar = text.charAt(i);
      charCount++;
      // Build current line
      currentLine += text.charAt(i);
      // Width is estimated by character count with the fixed metrics, not measured with a font.
      pixelWidth = currentLine.length() * charWidth;
      // Track spaces and punctuation for word breaks
      if ((currentChar == ' ' || currentChar == '.' || currentChar == '!'
          || currentChar == '?' || currentChar == ',' || currentChar == '-' || currentChar == '=')) {
        lastSpaceIndex = i;
        lastLineBreak = charCount;
      }
      // Handle manual line breaks (~ character)
      if (currentChar == '~') {
        // A '~' at the start of a line adds no line
        if (charCount != 1) {
          // End current line
          if (currentLine.length() > 0) {
            wrappedLines[currentLineNum] = currentLine.substring(0, currentLine.length() - 1);
          } else {
            wrappedLines[currentLineNum] = "";
          }
          currentLineNum++;
        }
        currentLine = "";
        charCount = 0;
        lastLineBreak = 0;
      }
      // Handle line wrapping
      if (pixelWidth >= maxWidth || i >= text.length() - 1) {
        if (lastLineBreak <= 0) {
          if (pixelWidth < maxWidth) {
            // Last line with no word breaks
            wrappedLines[currentLineNum] = currentLine.substring(0, currentLine.length());
            return currentLineNum + 1;
          } else {
            // Break at character boundary
            if (currentLine.length() > 0) {
              wrappedLines[currentLineNum] = currentLine.substring(0, currentLine.length() - 1);
            } else {
              wrappedLines[currentLineNum] = "";
            }
            // The character that overflowed is left off the stored line, and stepping i back makes
            // it the first character of the next line.
            i--;
            currentLineNum++;
            currentLine = "";
            charCount = 0;
            lastLineBreak = 0;
          }
        } else {
          if (pixelWidth < maxWidth) {
            // Last line fits
            wrappedLines[currentLineNum] = currentLine.substring(0, currentLine.length());
            return currentLineNum + 1;
          } else {
            // Break at word boundary
            wrappedLines[currentLineNum] = currentLine.substring(0, lastLineBreak);
            i = lastSpaceIndex;
            currentLineNum++;
            currentLine = "";
            charCount = 0;
            lastLineBreak = 0;
          }
        }
      }
    }
    // Reached only when the loop runs out without returning.
    return currentLineNum;
  }

  /**
   * Draws one page of wrappedLines from scrollOffset. Lines are lineHeight + 4 apart, so with
   * fixed metrics an area height of 170 gives 14 px lines and 12 lines per page; null lines are
   * skipped.
   */
  private void drawWrappedText(int anchorX, int anchorY, int alignment, int lineSpacing, int textColor, int areaHeight) {
    int lineHeightWithSpacing = lineHeight + 4;
    linesPerPage = areaHeight / lineHeightWithSpacing;
    for (int i = scrollOffset; i < scrollOffset + linesPerPage; i++) {
      if (wrappedLines[i] != null) {
        graphics.setColor(textColor);
        graphics.
            drawString(wrappedLines[i],
            anchorX,
            anchorY + (i - scrollOffset) * lineHeightWithSpacing,
            alignment);
      }
    }
  }

  /**
   * Draws the left and right soft-key images in the bottom corners of the current view; a null
   * image leaves that corner empty.
   */
  private static void drawSoftKeys(Image image1, Image image2) {
    int tx = -graphics.getTranslateX();
    int ty = -graphics.getTranslateY();
    if (image1 != null) {
      graphics.drawImage(image1,
          tx + 2,
          ty + screenHeight - 2,
          Graphics.BOTTOM | Graphics.LEFT);
    }
    if (image2 != null) {
      graphics.drawImage(image2,
          tx + screenWidth - 2,
          ty + screenHeight - 2,
          Graphics.BOTTOM | Graphics.RIGHT);
    }
  }

  /**
   * Prepares a stage: it allocates empty tile map slots, restarts the TileSheet loader on a 75 ms
   * timer, sets the level width and gives the stage number to the player.
   */
  private void startStage() {
    if (stage == 4) {
      tileMaps = new TileMap[1]; // one tile map for the boss room
    } else {
      tileMaps = new TileMap[3]; // three tile maps for regular stages
    }
    actorTask = new TileSheet(tileMaps);
    // Any earlier loader timer is cancelled so only one TileSheet task runs at a time.
    if (sceneTimer != null) {
      sceneTimer.cancel();
    }
    sceneTimer = new Timer();
    sceneTimer.scheduleAtFixedRate(actorTask, 0,
        75L);

    switch (stage) {
      case 1:
      case 2:
      case 3:
        levelWidth = 3840;
        break;
      case 4:
        levelWidth = 480;
        break;
      default:
        break;
    }
    // Called after levelWidth is set, so platform setup sees the new stage's size.
    player.setupPlatforms(stage);
  }

  /**
   * Clips to the current view and paints the tile maps that intersect it; null map slots are
   * skipped.
   */
  private void drawTileMaps() {
    int clipX = -graphics.getTranslateX();
    int clipY = -graphics.getTranslateY();
    graphics.setClip(clipX, clipY, screenWidth, screenHeight);
    if (stage == 4) {
      // For boss stage, just draw the background with translation offset
      tileMaps[0].paint(graphics, -graphics.getTranslateX(),
          -graphics.getTranslateY());
    } else {
      // For regular stages, draw visible tile maps with translation offset
      int rightEdge = clipX + screenWidth;
      int bottomEdge = clipY + screenHeight;
      for (int i = tileMaps.length - 1; i >= 0; i--) {
        if (tileMaps[i] != null) {
          int mapLeft = tileMaps[i].getScrollX();
          int mapRight = mapLeft + (tileMaps[i].getColumns() * 16);
          int mapTop = tileMaps[i].getScrollY();
          int mapBottom = mapTop + (tileMaps[i].getRows() * 16);
          // Check if map is visible in current viewport
          if (mapLeft < rightEdge && mapTop < bottomEdge
              && mapRight > clipX && mapBottom > clipY) {
            tileMaps[i].paint(graphics, clipX, clipY);
          }
        }
      }
    }
  }

  /**
   * A linear congruential step kept to 24 bits. The result uses bits 8 to 23 modulo max, so
   * nextRandom(5) returns 0 to 4; max must be positive.
   */
  static int nextRandom(int max) {
    randomSeed = ((randomSeed * -554899859) + 11) & 0xFFFFFF;
    return (randomSeed >>> 8) % max;
  }

  /**
   * Same generator, result shifted to the range from -max to max - 1; nextSignedRandom(20) yields
   * -20 to 19.
   */
  private static int nextSignedRandom(int max) {
    randomSeed = ((randomSeed * -554899859) + 11) & 0xFFFFFF;
    return ((randomSeed >>> 8) % (max << 1)) - max;
  }
}
