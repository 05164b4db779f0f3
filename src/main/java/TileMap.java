import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    private int tileWidth;
    private int tileHeight;

    private int columns;
    private int rows;

    private int[][] tiles;

    private int scrollX;
    private int scrollY;

    private boolean ready;

//------------------------------------------------------------------------------

    /**
     * Creates a new TileMap with the given dimensions in tiles. Tiles are
     * always 16x16 pixels; the tile size parameters are not used.
     *
     * @param columns width of the new TileMap in tiles
     * @param rows height of the new TileMap in tiles
     *
     * @throws IllegalArgumentException if the tile sheet image width or height
     * is not a multiple of 16
     */
    public TileMap(int columns, int rows, int tileWidth, int tileHeight) {
        // TileSheet.image must already be loaded before any TileMap is built, since its size is
        // checked here.
        if (TileSheet.image.getWidth() % 16 != 0 || TileSheet.image.getHeight() % 16 != 0) {
            throw new IllegalArgumentException();
        }

        this.columns = columns;
        this.rows = rows;
        // Indexed row first; every cell starts at 0, meaning no tile.
        this.tiles = new int[rows][columns];

        // Fixed at 16 because drawing and frame slicing use shifts by 4 and 16-pixel fills.
        this.tileWidth = 16;
        this.tileHeight = 16;

        ready = true;

    }


    //------------------------------------------------------------------------------

    /**
     * Sets the tile at a specific column and row, creating the frame image
     * for the tile index if it does not exist yet.
     *
     * @param column column where the tile will be set (0 is the first)
     * @param row row where the tile will be set (0 is the first)
     * @param tileIndex 1-based index of the frame in the tile sheet to
     * use as tile. A value of 0 means no tile is placed in the specific column
     * and row.
     *
     * @throws IndexOutOfBoundsException
     * if column or row are negative, or if column is greater than or equal to the
     * columns in this TileMap, or if row is greater than or equal to the rows in
     * this TileMap, or if tileIndex is greater than the frame count
     */


    public final void setTile(int column, int row, int tileIndex) {
        if (column < 0 || column >= columns || row < 0 || row >= rows) {
            throw new IndexOutOfBoundsException();
        }
        // A negative index passes this check; it is stored but never drawn, because paint only
        // draws positive values.
        if (tileIndex > TileSheet.frameCount) {
            throw new IndexOutOfBoundsException();
        }

        tiles[row][column] = tileIndex;

        // now we prepare the frame too
        if (--tileIndex >= 0) {
            // Frames are cached on TileSheet and built only once per index, shared by every map.
            if (TileSheet.frames[tileIndex] == null) {
                try {
                    TileSheet.frames[tileIndex] = Image.createImage(tileWidth, tileHeight);

                    Graphics g = TileSheet.frames[tileIndex].getGraphics();
                    // The fill shows through wherever the sheet image is transparent.
                    g.setColor(0xBEDDF3);
                    g.fillRect(0, 0, 16, 16);
                    // Shifts the sheet so only this cell lands in the frame, e.g. 8 sheet columns
                    // and index 10 give offset (-32, -16).
                    g.drawImage(TileSheet.image, -(tileIndex % TileSheet.columns) << 4, -(tileIndex / TileSheet.columns) << 4, 0);
                } catch (Exception ex) {
                    // The frame stays null, so a later setTile with the same index tries again.
                    System.out.println("ex while creating a frame of index" + tileIndex);
                }
            }
        }
    }

//------------------------------------------------------------------------------

    /**
     * Gets the horizontal position of this TileMap's scroll.
     *
     * @return the horizontal position in pixels of the TileMap's scroll
     *
     * @see TileMap#setScroll
     * @see TileMap#getScrollY
     */


    public final int getScrollX() {
        return scrollX;
    }

//------------------------------------------------------------------------------

    /**
     * Gets the vertical position of this TileMap's scroll.
     *
     * @return the vertical position in pixels of this TileMap's scroll
     *
     * @see TileMap#setScroll
     * @see TileMap#getScrollX
     */


    public final int getScrollY() {
        return scrollY;
    }

//------------------------------------------------------------------------------

    /**
     * Gets the width of this TileMap in tiles.
     *
     * @return the number of columns in this TileMap, i.e. the width in tiles
     *
     * @see TileMap#getRows
     */
    public final int getColumns() {
        return columns;
    }

//------------------------------------------------------------------------------

    /**
     * Retrieves the height of this TileMap in tiles.
     *
     * @return number of rows in this TileMap, i.e. the height in tiles
     *
     * @see TileMap#getColumns
     */


    public final int getRows() {
        return rows;
    }

//------------------------------------------------------------------------------

    /**
     * Sets the position of the TileMap scrolling.
     *
     * The scroll defaults to x = 0, y = 0 (top left). Only the horizontal
     * scroll is taken; the vertical scroll is always reset to 0.
     *
     * @param x desired TileMap horizontal scroll in pixels relative to the left
     *
     * @param y ignored
     *
     * @see TileMap#getScrollX
     * @see TileMap#getScrollY
     */


    public final void setScroll(int x, int y) {
        this.scrollX = x;
        // Vertical scroll is always kept at 0.
        this.scrollY = 0;
    }

//------------------------------------------------------------------------------

    /**
     * Draws the visible part of this TileMap's tiles, offset by the scroll,
     * in the given Graphics context.
     *
     * @param g Graphics context to paint the tiles to
     * @param left left edge in pixels used to find the first visible column
     * @param top top edge in pixels used to find the first visible row
     * @throws NullPointerException if g is null
     */
    public final void paint(Graphics g, int left, int top) {
        if (g == null) {
            throw new NullPointerException();
        }

        if (!this.ready) {
            return;
        }

        // For example, left 0 and scrollX -40 give 40 / 16 = 2, so drawing starts at column 2.
        int startColumn = (left - scrollX) / tileWidth;
        int startRow = (top - scrollY) / tileHeight;

        if (startColumn < 0) {
            startColumn = 0;
        }

        if (startRow < 0) {
            startRow = 0;
        }

        // draw at most 16 columns and 21 rows
        int maxColumn = startColumn + 16;
        // Sixteen columns by 21 rows covers 256 by 336 pixels.
        int maxRow = startRow + 21;

        // clamp the range to the map bounds
        if (maxColumn > columns) {
            maxColumn = columns;
        }

        if (maxRow > rows) {
            maxRow = rows;
        }

        for (int x = startColumn; x < maxColumn; x++) {
            for (int y = startRow; y < maxRow; y++) {
                int index = tiles[y][x];
                if (index > 0) {
                    index--;

                    // position the tile relative to the scroll
                    g.drawImage(TileSheet.frames[index], scrollX + (x << 4), scrollY + (y << 4), 0);
                }
            }
        }
    }

}
