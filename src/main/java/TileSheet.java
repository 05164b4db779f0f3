import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;

// Loads the stage's tile sheet and map data, then builds one of the stage's
// tile maps on each run, side by side across the map data.
final class TileSheet extends TimerTask {
	static Image image; // tile sheet of the stage, 16x16 frames
	static int frameCount, columns;
	static Image[] frames; // frames made by TileMap.setTile on first use
	int loadedCount; // tile maps built so far

	private TileMap[] maps;
	private int stage;
	private byte[] cells; // map data: one character a tile ('0' = none), one line a row
	private int lineLength, mapColumns;

	TileSheet(TileMap[] maps) {
		this.maps = maps;
		stage = BrawlerCanvas.stage;
	}

	public final void run() {
		// the host runs a periodic task again even after cancel()
		if (loadedCount >= maps.length) {
			return;
		}
		try {
			if (cells == null) {
				loadStage();
			}
			int rows = BrawlerCanvas.screenHeight / 16;
			int left = loadedCount * mapColumns;
			TileMap map = new TileMap(mapColumns, rows, 16, 16);
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < mapColumns; x++) {
					map.setTile(x, y, cells[y * lineLength + left + x] - '0');
				}
			}
			map.setScroll(left << 4, 0);
			maps[loadedCount] = map;
			loadedCount++;
		} catch (Exception e) {
			System.out.println("cant build tile map " + loadedCount + " of stage " + stage + ": " + e);
		}
	}

	private void loadStage() throws Exception {
		image = Image.createImage("/tiles" + stage + ".png");
		columns = image.getWidth() / 16;
		frameCount = columns * (image.getHeight() / 16);
		frames = new Image[frameCount];

		InputStream in = getClass().getResourceAsStream("/map" + stage + ".txt");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[512];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		byte[] data = out.toByteArray();

		int width = 0;
		while (data[width] != '\n') {
			width++;
		}
		lineLength = width + 1;
		mapColumns = width / maps.length;
		cells = data;
	}
}
