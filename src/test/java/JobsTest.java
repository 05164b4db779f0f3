import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each job of the game run from the MIDlet's start in its host, keys through the host's key path. */
public class JobsTest {

  @Test
  public void newGameBuildsStageOneAndPlaysIt() throws Exception {
    Game game = Game.atMenu("memory");
    game.key(Game.FIRE); // START
    assertEquals("NEW GAME", game.highlighted()); // CONTINUE is disabled with no saved progress
    game.key(Game.FIRE);
    game.waitFor("gameState", 13, 10000);

    assertEquals(1, game.num("stage"));
    assertEquals(3840, game.num("levelWidth"));
    Object[] maps = (Object[]) game.get("actors");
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
}
