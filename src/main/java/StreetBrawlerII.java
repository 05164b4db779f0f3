/*
 * MIDlet that creates the game canvas and loads its assets once, shows the canvas on start, and
 * forwards vibration requests.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StreetBrawlerII extends MIDlet {
	private BrawlerCanvas game;
	private Display display;

	public StreetBrawlerII() {
		game = new BrawlerCanvas(this);
		display = Display.getDisplay(this);
		// Loading happens only here, so each later startApp call just reshows the canvas.
		game.loadAssets();
	}

	public void startApp() {
		// display the game canvas
		display.setCurrent(game);
	}

	public void pauseApp() { }

	public void destroyApp(boolean unconditional) { }

	public void vibrate(int duration) {
		display.vibrate(duration);
	}
}
