import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started as the host starts it: MicroEmulator's headless mode loads
 * StreetBrawlerII with its own class loader, so the game's objects are reached
 * by reflection, and keys go through the host's key path.
 */
final class Game {
  /**
   * These are the host's codes for these keys. They are negative, so they never meet the character
   * codes that tap sends for digit keys.
   */
  static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

  final MIDlet midlet;
  final Object canvas;

  private Game(MIDlet midlet, Object canvas) {
    this.midlet = midlet;
    this.canvas = canvas;
  }

  /** Starts the MIDlet with record stores kept in memory, or in files under user.home ("file"). */
  static Game start(String rms) throws Exception {
    // The tests' pixel positions rest on this 240 by 320 screen, so (120, 160) is its centre.
    Headless.main(new String[] {"--rms", rms, "--resizableDevice", "240", "320", "StreetBrawlerII"});
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    long end = System.currentTimeMillis() + 10000;
    Object canvas;
    // This is polled every 20 ms for up to ten seconds.
    while ((canvas = Display.getDisplay(midlet).getCurrent()) == null) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet shows no canvas");
      }
      Thread.sleep(20);
    }
    Game game = new Game(midlet, canvas);
    // The game schedules its first timer task as its canvas comes up, which is the case the host's
    // Timer can miss.
    game.wakeTimers();
    return game;
  }

  /**
   * The host's Timer (MicroEmulator 2.0.4's MIDletTimer) can miss a task scheduled while its
   * thread is starting: it then waits for good without looking at its tasks again, and the game
   * stays on the screen it was on. This wakes the game's timers, as the host's next schedule()
   * would; a timer that runs already just looks at its tasks once more.
   */
  void wakeTimers() throws Exception {
    for (String name : new String[] {"animTimer", "sceneTimer"}) {
      Object timer = get(name);
      if (timer != null) {
        List<?> tasks = (List<?>) get(timer, "tasks");
        // notifyAll needs the list's monitor; without the synchronized block it throws
        // IllegalMonitorStateException.
        synchronized (tasks) {
          tasks.notifyAll();
        }
      }
    }
  }

  /** Removes the record stores that the host keeps in files under user.home. */
  static void clearFileStores() {
    File suite = new File(System.getProperty("user.home"), ".microemulator/suite-null");
    File[] stores = suite.listFiles();
    // listFiles gives null when the directory does not exist yet, and then nothing is removed.
    for (int i = 0; stores != null && i < stores.length; i++) {
      stores[i].delete();
    }
  }

  /** A record of one of the game's record stores, read as the game reads it. */
  static byte[] record(String store, int id) throws Exception {
    // With false, a store the game has not written yet is not made here; the call throws instead.
    RecordStore rs = RecordStore.openRecordStore(store, false);
    try {
      return rs.getRecord(id);
    } finally {
      // Closing in finally keeps the host's open count even when getRecord fails.
      rs.closeRecordStore();
    }
  }

  /** Starts the game and lets its title sequence end at once: the main menu. */
  static Game atMenu(String rms) throws Exception {
    Game game = start(rms);
    long end = System.currentTimeMillis() + 5000;
    while (game.num("gameState") == 0) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("no main menu");
      }
      game.set("animFrame", 83); // again if the game's own count wrote over it
      Thread.sleep(100);
    }
    return game;
  }

  /** START, NEW GAME: stage 1 in play. */
  Game newGame() throws Exception {
    // While nothing is saved, START opens its submenu on NEW GAME, and the second FIRE takes it.
    key(FIRE);
    key(FIRE);
    waitFor("gameState", 13, 10000);
    return this;
  }

  /** Puts the player a few steps before the right end of stage 1 or 3, and walks on. */
  void walkToTheEnd() throws Exception {
    Object player = player();
    // 3700 leaves 140 px to the right end of a 3840 px stage, and the player keeps its height.
    call(player, "setPosition", 3700, call(player, "getY"));
    hold(RIGHT, 1000);
  }

  /**
   * This walks up the superclasses, since getDeclaredField looks in one class only. A name found
   * nowhere fails the test.
   */
  static Field field(Class<?> type, String name) {
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new AssertionError("no field " + name + " in " + type);
  }

  static Object get(Object target, String name) throws Exception {
    return field(target.getClass(), name).get(target);
  }

  static void set(Object target, String name, Object value) throws Exception {
    field(target.getClass(), name).set(target, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception {
    // Methods are matched by name and argument count only, so the first overload with that count
    // wins. An exception thrown inside the method arrives wrapped in an InvocationTargetException.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
          m.setAccessible(true);
          return m.invoke(target, args);
        }
      }
    }
    throw new AssertionError("no method " + name);
  }

  Object get(String name) throws Exception {
    return get(canvas, name);
  }

  int num(String name) throws Exception {
    // Reading through Number lets fields of any numeric type work; a long is cut to its low 32
    // bits.
    return ((Number) get(name)).intValue();
  }

  void set(String name, Object value) throws Exception {
    set(canvas, name, value);
  }

  Object invoke(String name, Object... args) throws Exception {
    return call(canvas, name, args);
  }

  Object player() throws Exception {
    return get("player");
  }

  Object enemy(int i) throws Exception {
    return ((Object[]) get("enemies"))[i];
  }

  static int x(Object sprite) throws Exception {
    return (Integer) call(sprite, "getX");
  }

  static int health(Object enemy) throws Exception {
    return (Integer) get(enemy, "health");
  }

  String[] menu() throws Exception {
    return (String[]) get("currentMenu");
  }

  String highlighted() throws Exception {
    return menu()[num("menuIndex")];
  }

  /** The colour last painted at (x, y) of the screen. */
  int pixel(int x, int y) throws Exception {
    return colour((Image) get("offscreenBuffer"), x, y);
  }

  static int colour(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Dropping the alpha byte lets results compare with plain 0xRRGGBB constants.
    return rgb[0] & 0xFFFFFF;
  }

  void press(int code) {
    // The key goes through the host's display, so the canvas sees it as a device would send it.
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
  }

  void release(int code) {
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
  }

  /** A key held as long as a player holds it, then a pause for the screen to take it. */
  void hold(int code, long millis) throws Exception {
    press(code);
    Thread.sleep(millis);
    release(code);
    Thread.sleep(150);
  }

  /**
   * A key pressed and let go on a menu screen, which reads the keys once a second. (The host's
   * GameCanvas reports a key that is down when the keys are read once more at the next read.)
   */
  void key(int code) throws Exception {
    tap(code);
    // This is longer than the one-second read, so the key is taken once.
    Thread.sleep(1100);
  }

  /** A key pressed and let go at once, as the name entry takes them. */
  void tap(int code) throws Exception {
    press(code);
    release(code);
    Thread.sleep(50);
  }

  String name() throws Exception {
    return new String((char[]) get("nameChars"));
  }

  void waitFor(String name, int value, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (num(name) != value) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError(name + " is " + num(name) + ", not " + value);
      }
      // Timers are woken on every poll, since the game can schedule a task again while this waits.
      wakeTimers();
      Thread.sleep(20);
    }
  }
}
