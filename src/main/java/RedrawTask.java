/*
 * Each timer tick advances the canvas state, then flushes its graphics to the screen.
 */
import java.util.TimerTask;

final class RedrawTask extends TimerTask {
	private BrawlerCanvas screen;

	RedrawTask(BrawlerCanvas screen) {
		this.screen = screen;
	}

	public final void run() {
		screen.updateState();
		screen.flushGraphics();
	}
}
