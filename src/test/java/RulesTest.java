/*
 * Each test starts the game at its menu, so the classes come from the host's class loader, then
 * calls single methods by reflection on prepared inputs and checks the fields they change. The
 * tests cover TileMap bounds, frame cutting and painting, the damage and score of takeHit, the
 * top-five score table, name entry keys and text wrapping.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, run in the game as the host loads it. */
public class RulesTest {

  @Test
  public void tileMapChecksBoundsAndCutsEachFrameFromTheSheet() throws Exception {
    Game game = Game.atMenu("memory");
    // TileSheet's static fields are set through the game's class loader, so the TileMap built next
    // reads this 2 by 2 sheet and fills this frames array.
    ClassLoader loader = game.canvas.getClass().getClassLoader();
    Class<?> sheet = loader.loadClass("TileSheet");
    Image image = Image.createImage(32, 32); // frames 1 2 / 3 4
    Graphics g = image.getGraphics();
    int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00};
    for (int i = 0; i < 4; i++) {
      g.setColor(colours[i]);
      g.fillRect((i % 2) * 16, (i / 2) * 16, 16, 16);
    }
    Image[] frames = new Image[4];
    Game.field(sheet, "image").set(null, image);
    Game.field(sheet, "columns").set(null, 2);
    Game.field(sheet, "frameCount").set(null, 4);
    Game.field(sheet, "frames").set(null, frames);

    Object map = loader.loadClass("TileMap").getConstructor(int.class, int.class, int.class, int.class)
        .newInstance(3, 2, 16, 16);
    // Tile n takes frame n - 1: tile 4 is cut from the bottom-right square and tile 2 from the
    // top-right. Tile 0 and tiles never set leave their frames null.
    Game.call(map, "setTile", 2, 1, 4);
    Game.call(map, "setTile", 1, 0, 2);
    Game.call(map, "setTile", 0, 0, 0); // no tile, no frame
    assertEquals(0xFFFF00, Game.colour(frames[3], 8, 8));
    assertEquals(0x00FF00, Game.colour(frames[1], 0, 15));
    assertNull(frames[0]);
    assertNull(frames[2]);

    // A 3 by 2 map with four frames refuses x outside 0-2, y outside 0-1 and tile 5. The error
    // arrives here wrapped by Method.invoke.
    int[][] outside = {{-1, 0, 1}, {3, 0, 1}, {0, -1, 1}, {0, 2, 1}, {0, 0, 5}};
    for (int[] tile : outside) {
      try {
        Game.call(map, "setTile", tile[0], tile[1], tile[2]);
        throw new AssertionError("setTile took " + tile[0] + "," + tile[1] + "," + tile[2]);
      } catch (InvocationTargetException e) {
        assertTrue(e.getCause() instanceof IndexOutOfBoundsException);
      }
    }

    // The y given to setScroll reads back as 0. A new mutable image is white, so after the 16 px
    // scroll, empty column 0 at x 16-31 stays white, column 1 paints at 32-47 and column 2 at
    // 48-63.
    Game.call(map, "setScroll", 16, 99);
    assertEquals(0, Game.call(map, "getScrollY"));
    Image view = Image.createImage(80, 32);
    Game.call(map, "paint", view.getGraphics(), 0, 0);
    assertEquals(0x00FF00, Game.colour(view, 36, 4)); // column 1 after the 16 px scroll
    assertEquals(0xFFFF00, Game.colour(view, 52, 20));
    assertEquals(0xFFFFFF, Game.colour(view, 20, 4)); // column 0 holds no tile
  }

  @Test
  public void takeHitDamagesAndScoresByKindOfHit() throws Exception {
    Game game = Game.atMenu("memory");
    Class<?> enemy = game.canvas.getClass().getClassLoader().loadClass("Enemy");
    Constructor<?> make = enemy.getDeclaredConstructor(Image.class, int.class, int.class, int.class);
    make.setAccessible(true);
    Image sheet = Image.createImage(88 * 8, 94 * 4);
    // kind, hit type, state, health before, health after, score gained, hit taken
    int[][] hits = {
      {1, -1, 0, 50, 5, 15, 1}, // a back kick takes 30 more from kind 1
      {2, -1, 0, 50, 35, 15, 1},
      {3, 1, 0, 50, 42, 5, 1},
      {4, 3, 0, 50, 46, 25, 1}, // the boss loses less
      {2, 1, 2, 50, 50, 0, 0}, // a guard stops a punch
      {2, 3, 2, 50, 30, 25, 1}, // but not a hit of type 3
      {3, 3, 0, 20, 0, 25, 1}, // and dies
      {0, 0, 0, 50, 45, 0, 1}, // the player, hit by an enemy
      {0, 1, 0, 50, 50, 0, 0}, // the player, attacking
    };
    for (int[] hit : hits) {
      // hitType and engaged are static, so each row sets them again, and score is zeroed so the
      // row's gain can be read alone. For example, kind 2 hit by type -1 drops from 50 to 35 and
      // adds 15 points, while kind 1 drops to 5.
      Object target = make.newInstance(sheet, 88, 94, hit[0]);
      Game.set(target, "state", hit[2]);
      Game.set(target, "health", hit[3]);
      Game.field(enemy, "hitType").set(null, hit[1]);
      Game.field(enemy, "engaged").set(null, false);
      game.set("score", 0);
      String kind = "kind " + hit[0] + ", hit " + hit[1] + ", state " + hit[2];
      assertEquals(kind, hit[6] == 1, Game.call(target, "takeHit", 1, false));
      assertEquals(kind, hit[4], Game.health(target));
      assertEquals(kind, hit[5], game.num("score"));
      if (hit[4] == 0) {
        assertEquals(kind, 5, Game.get(target, "state"));
      }
    }
  }

  @Test
  public void insertScoreKeepsTheFiveBestInOrder() throws Exception {
    Game game = Game.atMenu("memory");
    // Eight scores go in with names A to H. The table keeps 50, 50, 40, 30, 20, with B ahead of D
    // because the earlier of two equal scores stays first; 10, 5 and 0 are dropped.
    int[] scores = {30, 50, 10, 50, 40, 20, 5, 0};
    for (int i = 0; i < scores.length; i++) {
      game.set("score", scores[i]);
      game.set("nameChars", ((char) ('A' + i) + "     ").toCharArray());
      game.invoke("insertScore");
    }
    int[] table = new int[5];
    String[] names = (String[]) game.invoke("loadScores", table);
    assertArrayEquals(new int[] {50, 50, 40, 30, 20}, table);
    assertArrayEquals(new String[] {"B     ", "D     ", "E     ", "A     ", "F     "}, names);
  }

  @Test
  public void nameEntryCyclesLettersThenTheDigitAndClears() throws Exception {
    Game game = Game.atMenu("memory");
    // Pressing 2 five times cycles A, B, C, the digit 2 and back to A in the same slot, while a
    // different key starts the next letter.
    game.invoke("showEnding"); // then the name entry
    String[] typed = new String[5];
    for (int i = 0; i < 5; i++) {
      game.tap('2');
      typed[i] = game.name().trim();
    }
    assertArrayEquals(new String[] {"A", "B", "C", "2", "A"}, typed);
    for (int i = 0; i < 5; i++) {
      game.tap('7'); // P Q R S 7
    }
    game.tap('8');
    game.tap('8');
    assertEquals("A7U", game.name().trim());
    game.tap(-8);
    assertEquals("A7", game.name().trim());
    // RIGHT ends the letter, so 9 pressed again gives a second W. Once six letters are set, 4
    // changes nothing.
    game.tap('9');
    game.tap(Game.RIGHT); // the letter is done: the same key starts the next one
    game.tap('9');
    game.tap('6');
    game.tap('5');
    assertEquals("A7WWMJ", game.name());
    game.tap('4'); // six letters at most
    assertEquals("A7WWMJ", game.name());
  }

  @Test
  public void wrapTextBreaksAtMarksThenWordsThenCharacters() throws Exception {
    Game game = Game.atMenu("memory");
    String[][] cases = { // text, then its lines at 220 px (21 characters of 10 px)
      {"HIGH SCORES", "HIGH SCORES"},
      {"~ONE~TWO", "ONE", "TWO"},
      {"THE QUICK BROWN FOX JUMPS OVER", "THE QUICK BROWN FOX ", "JUMPS OVER"},
      {"ABCDEFGHIJKLMNOPQRSTUVWXYZ", "ABCDEFGHIJKLMNOPQRSTU", "VWXYZ"},
    };
    for (String[] c : cases) {
      // wrapText returns the line count and leaves the lines in wrappedLines. A ~ forces a break
      // and is dropped, and a word break keeps its trailing space, giving 20 characters because
      // JUMPS would pass 21. A word too long is cut at 21 characters, leaving VWXYZ.
      int count = (Integer) game.invoke("wrapText", c[0], 220, 0);
      String[] lines = new String[count];
      System.arraycopy((String[]) game.get("wrappedLines"), 0, lines, 0, count);
      assertArrayEquals(c[0], java.util.Arrays.copyOfRange(c, 1, c.length), lines);
    }
  }
}
