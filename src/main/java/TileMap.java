/*
 * Holds one level's layered tile grids and the scrolling camera as static state. load reads each
 * layer's image id, size in cells, one byte per cell and flag bit set, sizes the map from the
 * largest layer at 16 pixels per cell, then reads the WidgetNode table. reset prepares the level
 * for play, and unload releases its images. updateCamera centres the view on a point within the
 * limits set by setCameraBounds, optionally easing there over panTimer calls. drawTiles paints one
 * cell of each layer after the first into screenGraphics, at a position wrapped to the tileCols by
 * tileRows buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

	private static int tileCount;
	private static byte[][] tileData;
	private static byte[] tileIds;
	private static short[] tileSizes;
	private static int[][] tileFlags;
	private static int mapWidth;
	private static int mapHeight;
	static int maxTileWidth;
	static int maxTileHeight;
	static boolean needsRedraw;
	static int cameraX;
	static int cameraY;
	static int viewWidth;
	static int viewHeight;
	static int cacheX0;
	static int cacheY0;
	static int cacheX1;
	static int cacheY1;
	private static int viewRight;
	private static int viewBottom;
	private static int scrollMaxX;
	private static int scrollMaxY;
	private static int clampMinX;
	private static int clampMaxX;
	private static int clampMinY;
	private static int clampMaxY;
	static int panTimer;
	static int panDuration;
	static WidgetNode cameraTarget;
	static Image screenImage;
	static Graphics screenGraphics;
	static int cacheWidth;
	static int cacheHeight;
	static int tileCols;
	static int tileRows;
	static boolean flipTile;
	static boolean levelEnded;
	static int levelResult;
	private static boolean frozen;

	public static void endLevel(int target) {
		levelEnded = true;
		levelResult = target;
	}

	public static void updateCamera(int x, int y) {
		int targetX = x - (viewWidth >> 1);
		int targetY = y - (viewHeight >> 1);
		if (!frozen) {
			// Clamping to the camera bounds happens before panning, so a pan heads for the clamped
			// target.
			if (targetX < clampMinX) {
				targetX = clampMinX;
			} else if (targetX > clampMaxX) {
				targetX = clampMaxX;
			}
			if (targetY < clampMinY) {
				targetY = clampMinY;
			} else if (targetY > clampMaxY) {
				targetY = clampMaxY;
			}
			if (panTimer > 0) {
				// Move gradually from the previous camera position towards the target.
				int remaining = panDuration - --panTimer;
				targetX = (targetX - cameraX) * remaining / panDuration + cameraX;
				targetY = (targetY - cameraY) * remaining / panDuration + cameraY;
				int inside = 0;
				if (targetX < 0) {
					targetX = 0;
				} else if (targetX > scrollMaxX) {
					targetX = scrollMaxX;
				} else {
					inside++;
				}
				if (targetY < 0) {
					targetY = 0;
				} else if (targetY > scrollMaxY) {
					targetY = scrollMaxY;
				} else {
					inside++;
				}
				// When both axes end up clamped to the map edge, the pan stops early.
				if (inside == 0) {
					panTimer = 0;
				}
			}
			cameraX = targetX;
			cameraY = targetY;
			viewRight = cameraX + viewWidth;
			viewBottom = cameraY + viewHeight;
		}
	}

	public static void setCameraBounds(int left, int top, int right, int bottom, int extra) {
		// The minimum is held within [0, scrollMaxX], and the maximum is right minus the view
		// width, capped at scrollMaxX; e.g. right 320 with viewWidth 240 lets the camera reach 80.
		// Any running pan is cancelled.
		clampMinX = Math.min(scrollMaxX, Math.max(left, 0));
		clampMinY = Math.min(scrollMaxY, Math.max(top, 0));
		clampMaxX = Math.min(right - viewWidth, scrollMaxX);
		clampMaxY = Math.min(bottom - viewHeight, scrollMaxY);
		panTimer = 0;
	}

	public static void resetCamera() {
		setCameraBounds(0, 0, scrollMaxX + viewWidth, scrollMaxY + viewHeight, 0);
	}

	public static void load(DataInputStream stream) throws IOException {
		tileIds = new byte[tileCount = stream.readByte()];
		tileSizes = new short[tileCount << 1];
		tileData = new byte[tileCount][];
		tileFlags = new int[tileCount][];
		maxTileWidth = 0;
		maxTileHeight = 0;
		for (int i = 0; i < tileCount; i++) {
			tileIds[i] = stream.readByte();
			Game.loadImage(tileIds[i] & 0xff);
			short width = stream.readShort();
			short height = stream.readShort();
			if (width > maxTileWidth) {
				maxTileWidth = width;
			}
			if (height > maxTileHeight) {
				maxTileHeight = height;
			}
			tileSizes[i << 1] = (short) width;
			tileSizes[(i << 1) + 1] = (short) height;
			tileData[i] = new byte[width * height];
			stream.readFully(tileData[i]);
			int flagCount = stream.readInt();
			tileFlags[i] = new int[flagCount];
			for (int j = 0; j < flagCount; j++) {
				tileFlags[i][j] = stream.readInt();
			}
		}
		// Map size in pixels comes from the largest layer; the scroll limits use viewWidth and
		// viewHeight, which must be set before load.
		mapWidth = maxTileWidth << 4;
		mapHeight = maxTileHeight << 4;
		scrollMaxX = mapWidth - viewWidth;
		scrollMaxY = mapHeight - viewHeight;
		WidgetNode.readTable(stream);
	}

	public static void reset() {
		frozen = false;
		resetCamera();
		WidgetNode.releaseAll();
		WidgetNode.resetTable();
		WidgetNode.markFlagged();
		levelEnded = false;
		panTimer = 0;
		needsRedraw = true;
		GameActor.scriptRunning = false;
		// Cached cell bounds are pushed off the map, alongside needsRedraw.
		cacheX0 = -100;
		cacheY0 = -100;
		cacheX1 = -100;
		cacheY1 = -100;
	}

	public static void unload() {
		for (int i = 0; i < tileCount; i++) {
			Game.unloadImage(tileIds[i] & 0xff);
			tileData[i] = null;
			tileFlags[i] = null;
		}
		tileIds = null;
		tileSizes = null;
		tileData = null;
		tileFlags = null;
		for (int i = 0; i < Game.imageCount; i++) {
			// Bit i * levelCount + currentLevel of Game.imageFlags marks image i for the level
			// given by Game.currentLevel at the time unload runs.
			if (Geometry.isBitSet(Game.imageFlags, i * Game.levelCount + Game.currentLevel)) {
				Game.unloadImage(i);
			}
		}
		System.gc();
	}

	public static int tileAt(int layer, int x, int y) {
		if (x >= 0 && y >= 0 && x < tileSizes[layer << 1] && y < tileSizes[(layer << 1) + 1]) {
			int tileIndex;
			// Row-major cell index; each cell owns two flag bits, and the first marks a mirrored
			// tile.
			int bitIndex = (tileIndex = tileSizes[layer << 1] * y + x) << 1;
			flipTile = Geometry.isBitSet(tileFlags[layer], bitIndex);
			return tileData[layer][tileIndex] & 0xff;
		}
		flipTile = false;
		// Outside the layer, the fixed value 10 is returned and flipTile is cleared.
		return 10;
	}

	public static void drawTiles(int col, int row) {
		// Screen cells wrap, e.g. col 25 with tileCols 16 lands at x 144.
		int px = (col % tileCols) << 4;
		int py = (row % tileRows) << 4;
		// Layer 0 is not drawn here, and cell value 255 means empty.
		for (int layer = 1; layer < tileCount; layer++) {
			int tile;
			if ((tile = tileAt(layer, col, row)) != 255) {
				Image image = Game.images[tileIds[layer] & 0xff];
				// The high nibble picks the row and the low nibble the column of 16-pixel tiles in
				// the layer's image; transform 2 is the MIDP horizontal mirror.
				int srcY = (tile >> 4) << 4;
				int srcX = (tile & 0xf) << 4;
				int flip = 0;
				if (flipTile) {
					flip = 2;
				}
				screenGraphics.drawRegion(image, srcX, srcY, 16, 16, flip, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public static boolean overlapsView(short[] rect, int offset) {
		// Inclusive test against the window from the last updateCamera call, the only place
		// viewRight and viewBottom are set.
		if (cameraX <= rect[offset + 2] && viewRight >= rect[offset] && cameraY <= rect[offset + 3] && viewBottom >= rect[offset + 1]) {
			return true;
		}
		return false;
	}
}
