/*
 * Each test starts the game afresh through Game.start or Game.atMenu, drives it only with host key
 * events, and reads the results from the canvas's fields by reflection. Menu steps go through
 * Game.key, which waits past the once-a-second menu read, while play and text screens take
 * Game.hold or Game.tap. Tests that pass "file" keep their record stores on disk, so they clear
 * them first; the others keep them in memory. Waits on game state poll against a time limit, so a
 * stuck timer fails the test instead of hanging it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** Each job of the game run from the MIDlet's start in its host, keys through the host's key path. */
public class JobsTest {

  @Test
  public void startShowsLogoFadeAndMainMenuWithMusic() throws Exception {
    Game game = Game.start("memory");
    boolean logo = false;
    boolean fade = false;
    long end = System.currentTimeMillis() + 20000;
    // The title runs on its own, and the centre pixel is sampled every 20 ms, so the logo colour
    // and the fade colour must each be seen at least once before gameState reaches 1.
    while (game.num("gameState") != 1) {
      assertTrue("no main menu", System.currentTimeMillis() < end);
      int colour = game.pixel(120, 160);
      logo |= colour == 0xAA2222; // lg.png
      fade |= colour == 0x222222; // b.png
      Thread.sleep(20);
    }
    assertTrue(logo);
    assertTrue(fade);
    assertArrayEquals(new String[] {"START", "OPTIONS", "HIGHSCORES", "HELP", "ABOUT", "EXIT"}, game.menu());
    // The pause gives the menu background time to be painted before its pixel is read.
    Thread.sleep(200);
    assertEquals(0x9AB0C8, game.pixel(200, 20)); // ms.png behind the menu
    assertEquals(Player.STARTED, ((Player[]) game.get("music"))[0].getState());
  }

  @Test
  public void menuMovesWrapsAndSkipsDisabledEntries() throws Exception {
    Game game = Game.atMenu("memory");
    // These moves trace the wrap: DOWN from START gives OPTIONS, two UPs go back past START to
    // EXIT, and DOWN from EXIT wraps to START.
    game.key(Game.DOWN);
    assertEquals("OPTIONS", game.highlighted());
    game.key(Game.UP);
    game.key(Game.UP);
    assertEquals("EXIT", game.highlighted());
    game.key(Game.DOWN);
    assertEquals("START", game.highlighted());
    // LEFT_SOFT enters START's submenu. With no saved progress, the first entry shows as *CONTINUE
    // and the highlight lands on NEW GAME; UP from there skips it and wraps to BACK.
    game.key(Game.LEFT_SOFT);
    assertEquals("*CONTINUE", game.menu()[0]);
    assertEquals("NEW GAME", game.highlighted());
    game.key(Game.UP);
    assertEquals("BACK", game.highlighted());
    game.key(Game.FIRE);
    assertEquals(0, game.num("menuLevel"));
    assertEquals("START", game.highlighted());
  }

  @Test
  public void newGameBuildsStageOneAndPlaysIt() throws Exception {
    Game game = Game.atMenu("memory");
    game.key(Game.FIRE); // START
    assertEquals("NEW GAME", game.highlighted()); // CONTINUE is disabled with no saved progress
    game.key(Game.FIRE);
    game.waitFor("gameState", 13, 10000);

    // TileSheet gives each of the three maps 80 columns and scrolls map i to i * 80 * 16 = i *
    // 1280 px, taking screenHeight / 16 rows, so 3 * 1280 makes the 3840 px level width.
    assertEquals(1, game.num("stage"));
    assertEquals(3840, game.num("levelWidth"));
    Object[] maps = (Object[]) game.get("tileMaps");
    assertEquals(3, maps.length);
    for (int i = 0; i < 3; i++) {
      assertNotNull("tile map " + i, maps[i]);
      assertEquals(i * 1280, Game.call(maps[i], "getScrollX"));
      assertEquals(80, Game.call(maps[i], "getColumns"));
      assertEquals(20, Game.call(maps[i], "getRows"));
    }
    assertEquals(3, ((Object[]) game.get("enemies")).length);
    assertEquals(50, Game.health(game.player()));
    assertEquals(0x777766, game.pixel(200, 100)); // the stage's tiles under the view
  }

  @Test
  public void pauseAndResumeWhereTheGameWas() throws Exception {
    // Walking right and then waiting lets the player stop before its x is read, so RESUME must
    // bring back that same x.
    Game game = Game.atMenu("memory").newGame();
    game.hold(Game.RIGHT, 500);
    Thread.sleep(500);
    int x = Game.x(game.player());
    game.hold(Game.RIGHT_SOFT, 100);
    assertEquals(1, game.num("gameState"));
    assertArrayEquals(new String[] {"RESUME", "SOUNDS", "VIBRATIONS", "MAIN MENU"}, game.menu());
    game.key(Game.FIRE);
    assertEquals(13, game.num("gameState"));
    assertEquals(x, Game.x(game.player()));

    // Putting another Displayable on the display must pause the game by itself, sending it back to
    // gameState 1 with paused set.
    Display.getDisplay(game.midlet).setCurrent(new Form("another screen"));
    game.waitFor("gameState", 1, 2000);
    assertTrue((Boolean) game.get("paused"));
  }

  @Test
  public void optionsAreSavedAndReadAtTheNextStart() throws Exception {
    // The stores are kept in files here, so files left by earlier runs are cleared and the record
    // starts from the defaults.
    Game.clearFileStores();
    Game game = Game.atMenu("file");
    game.key(Game.DOWN);
    game.key(Game.FIRE); // OPTIONS
    assertEquals("SOUNDS", game.highlighted());
    game.key(Game.FIRE);
    assertEquals("MEDIUM", game.highlighted());
    game.key(Game.UP);
    game.key(Game.FIRE); // LOW
    assertEquals(33, game.num("volume"));
    game.key(Game.DOWN);
    game.key(Game.FIRE); // VIBRATIONS
    assertEquals("ON", game.highlighted());
    game.key(Game.DOWN);
    game.key(Game.FIRE); // OFF
    // In the record read next, LOW is volume level 1 and vibration off leaves bit 2 clear, so byte
    // 0 is 1 and the stage and score bytes are still 0.
    assertFalse((Boolean) game.get("vibrationEnabled"));
    // byte 0: volume level 0-3 in bits 0-1, vibration in bit 2; then stage and score
    assertArrayEquals(new byte[] {1, 0, 0, 0, 0}, Game.record("JDB", 1));

    // A second start on the same file stores must read these options back instead of taking the
    // defaults.
    game = Game.start("file");
    assertEquals(33, game.num("volume"));
    assertFalse((Boolean) game.get("vibrationEnabled"));
  }

  @Test
  public void helpAndAboutScrollAndReturn() throws Exception {
    Game game = Game.atMenu("memory");
    // Three UPs from START wrap to EXIT, then move to ABOUT, then to HELP.
    game.key(Game.UP);
    game.key(Game.UP);
    game.key(Game.UP);
    game.key(Game.FIRE); // HELP
    game.waitFor("gameState", 7, 1000);
    String[] lines = (String[]) game.get("wrappedLines");
    assertEquals("CONTROLS:", lines[0]);
    // Keys are sent only once panelSize reaches 200. The help text is longer than one page, so a
    // short DOWN scrolls it, and a longer UP brings the offset back to 0.
    game.waitFor("panelSize", 200, 3000); // the panel opens, then the text takes keys
    assertTrue(game.num("lineCount") > game.num("linesPerPage"));
    game.hold(Game.DOWN, 100);
    assertTrue(game.num("scrollOffset") > 0);
    game.hold(Game.UP, 500);
    assertEquals(0, game.num("scrollOffset"));
    game.hold(Game.FIRE, 100);
    assertEquals(1, game.num("gameState"));

    game = Game.atMenu("memory"); // the menu takes that FIRE once more: see Game.key
    // Two UPs from START reach ABOUT.
    game.key(Game.UP);
    game.key(Game.UP);
    game.key(Game.FIRE);
    game.waitFor("gameState", 6, 1000);
    assertEquals(" [ABOUT]", ((String[]) game.get("wrappedLines"))[0]);
    game.waitFor("panelSize", 200, 3000);
    game.hold(Game.LEFT_SOFT, 100); // the left soft key returns as FIRE does
    assertEquals(1, game.num("gameState"));
    // After more than one menu read, the highlight must still be START.
    Thread.sleep(1200);
    assertEquals("START", game.highlighted());
  }

  @Test
  public void exitAsksThenEndsTheMidlet() throws Exception {
    Game game = Game.atMenu("memory");
    Player music = ((Player[]) game.get("music"))[0];
    assertEquals(Player.STARTED, music.getState());
    // UP from START wraps to EXIT. Its confirm shows at menuLevel 5 with NO first, and NO returns
    // to level 0.
    game.key(Game.UP);
    game.key(Game.FIRE); // EXIT
    assertEquals(5, game.num("menuLevel"));
    assertArrayEquals(new String[] {"NO", "YES"}, game.menu());
    game.key(Game.FIRE); // NO
    assertEquals(0, game.num("menuLevel"));
    // UP and FIRE open the confirm again, and DOWN moves to YES.
    game.key(Game.UP);
    game.key(Game.FIRE);
    game.key(Game.DOWN);
    game.key(Game.FIRE); // YES
    // Ending the MIDlet must change the host's current MIDlet and stop the music. It must also
    // stop the menu's key reads, so keyRepeatTime cannot change across 1.5 s, longer than one
    // read.
    assertTrue(game.midlet != org.microemu.MIDletBridge.getCurrentMIDlet());
    assertTrue(music.getState() != Player.STARTED);
    Object lastRead = game.get("keyRepeatTime"); // the menu reads the keys once a second
    Thread.sleep(1500);
    assertEquals("the game still runs", lastRead, game.get("keyRepeatTime"));
  }

  @Test
  public void fightingHurtsBothSidesAndDeadEnemiesComeBack() throws Exception {
    Game game = Game.atMenu("memory").newGame();
    Object player = game.player();
    // After each FIRE, all three enemies are checked, since any of them may be in reach, and hit
    // keeps an enemy whose health fell below 50.
    game.hold(Game.RIGHT, 400); // the enemies act once they are in view
    Object hit = null;
    long end = System.currentTimeMillis() + 20000;
    while (hit == null) {
      assertTrue("no enemy was hit", System.currentTimeMillis() < end);
      game.hold(Game.FIRE, 100);
      for (int i = 0; i < 3; i++) {
        if (Game.health(game.enemy(i)) < 50) {
          hit = game.enemy(i);
        }
      }
    }
    assertTrue(game.num("score") > 0);
    // With no more keys, the enemies must lower the player's health within the same 20 s limit.
    while (Game.health(player) == 50) {
      assertTrue("the enemies hurt no one", System.currentTimeMillis() < end);
      Thread.sleep(100);
    }

    int x = Game.x(hit);
    // At health 1, the next landed hit kills the enemy, putting it in state 5. It must then come
    // back with its full 50 health, more than 150 px to the right of where it fell.
    Game.set(hit, "health", 1);
    while (Game.health(hit) > 0) {
      assertTrue("the enemy did not die", System.currentTimeMillis() < end + 20000);
      game.hold(Game.FIRE, 100);
    }
    assertEquals(5, Game.get(hit, "state"));
    end = System.currentTimeMillis() + 10000;
    while (Game.health(hit) != 50) {
      assertTrue("the dead enemy did not come back", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    assertTrue(Game.x(hit) > x + 150);
  }

  @Test
  public void healthPickupRestoresHealthBelowFifty() throws Exception {
    Game game = Game.atMenu("memory").newGame();
    Object player = game.player();
    boolean[] active = (boolean[]) game.get("pickupActive");
    // DOWN at full health must leave the pickup active; only after health is set to 20 does DOWN
    // take it.
    Game.call(player, "setPosition", 51 * 16 - 56, Game.call(player, "getY")); // on the second pickup
    Thread.sleep(200);
    game.hold(Game.DOWN, 200);
    assertTrue("taken at full health", active[1]);
    Game.set(player, "health", 20);
    game.hold(Game.DOWN, 200);
    assertFalse(active[1]);
    assertTrue(Game.health(player) >= 45); // 50, less an enemy's hit at most
  }

  @Test
  public void stageEndsSaveProgressAndLoadTheNextStage() throws Exception {
    Game game = Game.atMenu("memory").newGame();
    // Score 300 is stored low byte first across three bytes: 300 = 1 * 256 + 44, hence 44, 1, 0
    // after the settings byte 6 = 2 | 4 and stage 3.
    game.set("score", 300);
    // The old sceneTimer is kept so its host cancelled flag can be read after the switch; stage 1
    // leads straight to stage 3.
    Object stageOneTimer = game.get("sceneTimer");
    game.walkToTheEnd();
    game.waitFor("stage", 3, 2000);
    assertEquals(true, Game.get(stageOneTimer, "cancelled")); // the host's Timer flag
    // volume MEDIUM (2) with vibration (4), stage 3, score 300 in three bytes
    assertArrayEquals(new byte[] {6, 3, 44, 1, 0}, Game.record("JDB", 1));
    game.waitFor("gameState", 13, 10000);
    assertEquals(0x557755, game.pixel(200, 100)); // stage 3's tiles
    assertEquals(3, ((Object[]) game.get("tileMaps")).length);

    Thread.sleep(500); // the player lands in stage 3
    game.walkToTheEnd();
    game.waitFor("stage", 4, 2000);
    game.waitFor("gameState", 13, 10000);
    assertEquals(4, Game.record("JDB", 1)[1]);
    // Stage 4 is a single map 480 px wide with a single enemy.
    assertEquals(480, game.num("levelWidth"));
    assertEquals(1, ((Object[]) game.get("tileMaps")).length);
    assertEquals(1, ((Object[]) game.get("enemies")).length);
  }

  @Test
  public void bossTakesHealthPickupsAndBeatingItEndsTheGame() throws Exception {
    Game game = Game.atMenu("memory");
    // Byte 1 set to 4 makes CONTINUE start stage 4. Without its star, the first submenu entry is
    // one the menu lets the player pick, as *CONTINUE is skipped when there is no progress.
    game.set("settingsBuffer", new byte[] {6, 4, 0, 0, 0}); // saved at the end of stage 3
    ((String[]) game.get("continueMenuEn"))[0] = "CONTINUE";
    game.key(Game.FIRE);
    game.key(Game.FIRE); // CONTINUE
    game.waitFor("gameState", 13, 10000);
    Object boss = game.enemy(0);
    boolean[] active = (boolean[]) game.get("pickupActive");

    // At health 20, the boss must take a pickup and go back to 50. taken is the index of the
    // pickup that went, and it must come back within 7 s.
    Game.set(boss, "health", 20);
    long end = System.currentTimeMillis() + 15000;
    while (active[0] && active[1]) {
      assertTrue("the boss took no pickup", System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
    assertEquals(50, Game.health(boss));
    int taken = active[0] ? 1 : 0;
    end = System.currentTimeMillis() + 7000;
    while (!active[taken]) {
      assertTrue("the pickup did not come back", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }

    active[0] = false; // no pickups in the way of the end
    active[1] = false;
    // Respawn times of Long.MAX_VALUE keep both pickups away, so the boss cannot heal while it is
    // beaten from health 1.
    long[] respawn = (long[]) game.get("respawnTimes");
    respawn[0] = Long.MAX_VALUE;
    respawn[1] = Long.MAX_VALUE;
    Game.set(boss, "health", 1);
    end = System.currentTimeMillis() + 30000;
    while (Game.health(boss) > 0) {
      assertTrue("the boss was not beaten", System.currentTimeMillis() < end);
      game.hold(Game.FIRE, 100);
    }
    // Once the boss falls, walking right must reach gameState 5, where the ending text shows with
    // name entry open.
    while (game.num("gameState") != 5) {
      assertTrue("no ending", System.currentTimeMillis() < end + 10000);
      game.hold(Game.RIGHT, 300);
    }
    assertEquals("CONGRATULATIONS!!!", ((String[]) game.get("wrappedLines"))[0]);
    assertTrue((Boolean) game.get("nameEntryActive"));
  }

  @Test
  public void deathAsksForANameThatGoesIntoTheScores() throws Exception {
    Game game = Game.atMenu("memory").newGame();
    game.set("score", 77);
    // At health 5 the enemies soon end the game, which then asks for a name under gameState 5.
    Game.set(game.player(), "health", 5);
    game.hold(Game.RIGHT, 400);
    game.waitFor("gameState", 5, 30000);
    String[] lines = (String[]) game.get("wrappedLines");
    assertTrue(lines[game.num("lineCount") - 1].trim().equalsIgnoreCase("Enter your name:"));

    game.hold(Game.FIRE, 100); // an empty name is not taken
    assertEquals(5, game.num("gameState"));
    // Two presses of 7 give P and then Q in one slot, 3 starts a second letter D, and the clear
    // key -8 removes it, leaving Q padded with spaces to six characters.
    game.tap('7');
    game.tap('7');
    game.tap('3');
    game.tap(-8); // clear
    assertEquals("Q     ", game.name());
    game.hold(Game.FIRE, 100);
    game.waitFor("gameState", 2, 2000);
    // The first score record holds the six name characters, then the score 77 in byte 6.
    byte[] first = Game.record("JScoresDB", 1);
    assertEquals("Q     ", new String(first, 0, 6));
    assertEquals(77, first[6]);
  }

  @Test
  public void highScoresListStoredNamesAndScores() throws Exception {
    Game game = Game.atMenu("memory");
    // Two scores go in through insertScore itself. DOWN twice then reaches HIGHSCORES, which must
    // list the higher score first and leave 0 in the empty third row.
    game.set("score", 45);
    game.set("nameChars", "BO    ".toCharArray());
    game.invoke("insertScore");
    game.set("score", 120);
    game.set("nameChars", "ALEX  ".toCharArray());
    game.invoke("insertScore");
    game.set("score", 0);
    game.key(Game.DOWN);
    game.key(Game.DOWN);
    game.key(Game.FIRE); // HIGHSCORES
    assertEquals(2, game.num("gameState"));
    game.waitFor("panelSize", 200, 3000);
    Thread.sleep(200);
    String[] names = (String[]) game.get("scoreLabels");
    int[] scores = (int[]) game.get("scores");
    assertEquals("ALEX  ", names[0]);
    assertEquals(120, scores[0]);
    assertEquals("BO    ", names[1]);
    assertEquals(45, scores[1]);
    assertEquals(0, scores[2]);
    game.hold(Game.FIRE, 100);
    assertEquals(1, game.num("gameState"));
  }

  @Test
  public void continueResumesSavedProgressAfterARestart() throws Exception {
    Game.clearFileStores();
    Game game = Game.atMenu("file").newGame();
    // 70000 is above 65535, so the saved score needs its third byte to come back whole after the
    // restart.
    game.set("score", 70000);
    game.walkToTheEnd();
    game.waitFor("stage", 3, 2000);

    game = Game.atMenu("file");
    game.key(Game.FIRE); // START
    assertEquals("CONTINUE", game.highlighted());
    game.key(Game.DOWN);
    // With saved progress, CONTINUE is highlighted first, and NEW GAME asks before starting. NO
    // leads to menuLevel 6 with CONTINUE highlighted again, and CONTINUE then restores stage 3 and
    // the score.
    game.key(Game.FIRE); // NEW GAME asks first
    assertEquals(5, game.num("menuLevel"));
    assertArrayEquals(new String[] {"NO", "YES"}, game.menu());
    game.key(Game.FIRE); // NO
    assertEquals(6, game.num("menuLevel"));
    assertEquals("CONTINUE", game.highlighted());
    game.key(Game.FIRE);
    game.waitFor("gameState", 13, 10000);
    assertEquals(3, game.num("stage"));
    assertEquals(70000, game.num("score"));
  }
}
