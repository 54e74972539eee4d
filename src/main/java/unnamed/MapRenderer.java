/*
 * cells holds one tile index per cell, row by row, with columns cells per row. draw walks only the
 * cells the 176x208 camera window overlaps and copies each tile from the tileset, which is loaded
 * on first use; release drops it so the next draw loads it again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Draws the tile map that StatusPanel.loadMap hands over: 16x16 tiles from one tileset image
public final class MapRenderer {
    public static int columns;
    public static int rows;
    public static byte[] cells;
    private static final String TILESET = "/map/tiles.png";
    private static Image tileset;

    public static void draw(int cameraX, int cameraY, Graphics g) {
        if (cells == null) return;
        if (tileset == null) tileset = ResourceLoader.loadImage(TILESET);
        if (tileset == null) return;
        // Tiles per tileset row: index t comes from column t % perRow and row t / perRow, so on a
        // 128-pixel-wide sheet tile 19 is read from (48, 32).
        int perRow = tileset.getWidth() >> 4;
        int firstCol = Math.max(0, cameraX >> 4);
        int firstRow = Math.max(0, cameraY >> 4);
        // Stops at the first row whose top lies below the screen; at camera y 0 that is rows 0 to
        // 12, since 12*16 = 192 < 208.
        for (int r = firstRow; r < rows && (r << 4) < cameraY + 208; r++) {
            for (int c = firstCol; c < columns && (c << 4) < cameraX + 176; c++) {
                int tile = cells[r * columns + c];
                Canvas2D.drawRegion(g, tileset, (c << 4) - cameraX, (r << 4) - cameraY, 16, 16,
                        (tile % perRow) << 4, (tile / perRow) << 4);
            }
        }
    }

    public static void release() {
        tileset = null;
    }
}
