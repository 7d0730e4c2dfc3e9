/*
 * Repaints the 32-pixel cells of a scrolling tile map over a backdrop image that wraps at
 * regionUpdater's offsets, tracking the screen rectangles where the backdrop must be redrawn.
 * drawTile handles up to four layers of one cell. enqueueCell turns each frame into a screen
 * rectangle in the per-tile queue, flushQueue merges the queue into the cells list, and renderAll
 * repaints the backdrop under every listed cell through drawWrapped and empties the list. When a
 * transparent or mode-flagged frame is not enclosed by a queued rectangle, the pending rectangles
 * are flushed and repainted before that frame is handled. Backdrop repaints go to
 * Game.screenGraphics and leave its clip at the viewport.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScreenRenderer {
	TileMap tileMap;
	Image backdropImage;
	BoxPositioner viewport;
	RegionUpdater regionUpdater;
	Sprite tiles;
	/**
	 * Holds rectangles for the tile being drawn. drawTile resets it first and queues at most one
	 * rectangle per layer, so four slots suffice.
	 */
	Rect[] queue;
	/**
	 * Merged rectangles collected across tiles until renderAll repaints the backdrop under them.
	 */
	Rect[] cells;
	int cellCount;
	int queuedCount;
	boolean visible;
	/**
	 * Set by the whole-cell flag or by a visible 32x32 frame; once it is set, drawTile skips the
	 * later layers and flushes.
	 */
	boolean covered;
	Rect scratch;
	int index;

	/**
	 * These references are read from tileMap once, so a later replacement of those tileMap fields
	 * is not seen here.
	 */
	public ScreenRenderer(TileMap tileMap) {
		queue = new Rect[4];
		cells = new Rect[256];
		visible = true;
		covered = false;
		scratch = new Rect();
		index = 0;
		this.tileMap = tileMap;
		backdropImage = tileMap.backdropImage;
		viewport = tileMap.camera;
		regionUpdater = tileMap.regionUpdater;
		tiles = tileMap.tileSprite;
		for (int i = 0; i < 4; i++) {
			queue[i] = new Rect(0, 0, 0, 0);
		}
		for (int j = 0; j < 256; j++) {
			cells[j] = new Rect(0, 0, 0, 0);
		}
	}

	void setIndex(int i) {
		if (index != i) {
			index = i;
			drawBackground(tileMap.graphics, i);
		}
	}

	/**
	 * Discards both the queued and the collected rectangles without repainting them.
	 */
	void clearQueue() {
		cellCount = 0;
		queuedCount = 0;
	}

	/**
	 * A rectangle is dropped only when it merges into the last cell, so earlier duplicates
	 * stay. cells holds 256, so renderAll or clearQueue must empty it before more accumulate.
	 */
	void flushQueue() {
		for (int i = 0; i < queuedCount; i++) {
			if (cellCount == 0) {
				cells[cellCount].copyFrom(queue[i]);
				cellCount++;
				continue;
			}
			if (!cells[cellCount - 1].mergeWith(queue[i])) {
				cells[cellCount].copyFrom(queue[i]);
				cellCount++;
			}
		}

		queuedCount = 0;
	}

	/**
	 * Single-frame path: the rectangle goes straight into cells and is repainted at the next
	 * renderAll.
	 */
	void enqueue(int frame, int x, int y, int transform, int mode) {
		queuedCount = 0;
		visible = true;
		enqueueCell(frame, x, y, transform, mode);
		flushQueue();
	}

	/**
	 * Builds the same rectangle as enqueueCell, but repaints the backdrop inside it at once
	 * instead of queuing it.
	 */
	void clipAndDraw(int frame, int x, int y, int transform) {
		int left = tiles.offsetsX[frame] + x + viewport.screenX;
		int top = tiles.offsetsY[frame] + y + viewport.screenY;
		if ((transform & 1) != 0 && (transform & 4) == 0) {
			left = 32 - (tiles.offsetsX[frame] + tiles.widths[frame]) + x
					+ viewport.screenX;
		}
		if ((transform & 2) != 0) {
			top = 32 - (tiles.offsetsY[frame] + tiles.heights[frame]) + y
					+ viewport.screenY;
		}
		int right = left + tiles.widths[frame];
		int bottom = top + tiles.heights[frame];
		scratch.set(left, top, right, bottom);
		drawWrapped(scratch);
		// drawWrapped leaves the clip on the rectangle, so it is widened back to the viewport
		// here.
		Game.screenGraphics.setClip(viewport.screenX, viewport.screenY,
				viewport.width, viewport.height);
	}

	/**
	 * Bit 1 mirrors horizontally unless bit 4 is set, and bit 2 mirrors vertically, both inside
	 * the 32-pixel cell. Example: xOffset 4, width 10, x 0, screenX 0 gives left 4 unmirrored, and
	 * 32 - 14 = 18 mirrored, so right is 28.
	 */
	void enqueueCell(int frame, int x, int y, int transform, int mode) {
		int left = tiles.offsetsX[frame] + x + viewport.screenX;
		int top = tiles.offsetsY[frame] + y + viewport.screenY;
		if ((transform & 1) != 0 && (transform & 4) == 0) {
			left = 32 - (tiles.offsetsX[frame] + tiles.widths[frame]) + x
					+ viewport.screenX;
		}
		if ((transform & 2) != 0) {
			top = 32 - (tiles.offsetsY[frame] + tiles.heights[frame]) + y
					+ viewport.screenY;
		}
		int right = left + tiles.widths[frame];
		int bottom = top + tiles.heights[frame];
		// For transparent frames or mode bit 1, the frame stays queued only if a queued rectangle
		// encloses it. Once visible is false it stays false for the rest of the tile.
		if ((tiles.transparent[frame] || (mode & 1) != 0) && visible) {
			visible = false;
			for (int n = 0; n < queuedCount; n++) {
				if (queue[n].encloses(left, top, right, bottom)) {
					visible = true;
					break;
				}
			}

		}
		if (visible) {
			if (queuedCount == 0) {
				queue[queuedCount].set(left, top, right, bottom);
				queuedCount++;
			} else if (!queue[queuedCount - 1]
					.mergeWith(left, top, right, bottom)) {
				queue[queuedCount].set(left, top, right, bottom);
				queuedCount++;
			}
			// A full 32x32 frame covers the cell, so drawTile skips the remaining layers.
			if (tiles.widths[frame] == 32 && tiles.heights[frame] == 32) {
				covered = true;
			}
		}
	}

	void drawTile(short cellFlags, Tile tile, int x, int y, Graphics g) {
		queuedCount = 0;
		visible = true;
		boolean repaintPending = true;
		covered = false;
		// With cell flag bit 13 clear, the whole 32x32 cell is queued and no layer is looked at.
		// Example: x 64, y 32, screenX 0 and screenY 16 give 64,48 to 96,80.
		if ((cellFlags >> 13 & 1) == 0) {
			queue[queuedCount].set(x + viewport.screenX, y + viewport.screenY, x
					+ viewport.screenX + 32, y + viewport.screenY + 32);
			queuedCount++;
			covered = true;
		} else {
			// Layer words hold the frame in the low 12 bits, the mode in bit 13 and the transform
			// from bit 14 up. Example: 0x4005 is frame 5 with transform 1 and the mode bit clear.
			enqueueCell(tile.layer0 & 0xfff, x, y, tile.layer0 >> 14,
					tile.layer0 >> 13);
			// repaintPending makes the flush and repaint happen once per call, before the first frame
			// is painted, so the backdrop never covers a painted layer.
			if (!visible) {
				if (repaintPending) {
					repaintPending = false;
					flushQueue();
					renderAll();
				}
				// With layer bit 13 set, nothing is painted for this frame. With it clear, a
				// tileTypeFlags value above 0 paints the frame into g, and 0 or less has
				// clipAndDraw repaint the backdrop over the frame's rectangle.
				if ((tile.layer0 >> 13 & 1) == 0) {
					if (tileMap.tileTypeFlags[tile.layer0 & 0xfff] > 0) {
						tiles.drawFrameTo(tile.layer0 & 0xfff, x
								+ viewport.screenX, y + viewport.screenY,
								tile.layer0 >> 14, g);
					} else {
						clipAndDraw(tile.layer0 & 0xfff, x, y,
								tile.layer0 >> 14);
					}
				}
			}
		}
		// Layers 1 to 3 are skipped once a full-cell frame or the whole-cell flag has set covered.
		if (!covered) {
			enqueueCell(tile.layer1 & 0xfff, x, y, tile.layer1 >> 14,
					tile.layer1 >> 13);
			if (!visible) {
				if (repaintPending) {
					repaintPending = false;
					flushQueue();
					renderAll();
				}
				if ((tile.layer1 >> 13 & 1) == 0) {
					if (tileMap.tileTypeFlags[tile.layer1 & 0xfff] > 0) {
						tiles.drawFrameTo(tile.layer1 & 0xfff, x + viewport.screenX,
								y + viewport.screenY, tile.layer1 >> 14, g);
					} else {
						clipAndDraw(tile.layer1 & 0xfff, x, y,
								tile.layer1 >> 14);
					}
				}
			}
			// Frame number 4095, with all twelve bits set, marks an empty layer 2 or 3.
			if ((tile.layer2 & 0xfff) != 4095) {
				enqueueCell(tile.layer2 & 0xfff, x, y, tile.layer2 >> 14,
						tile.layer2 >> 13);
				if (!visible) {
					if (repaintPending) {
						repaintPending = false;
						flushQueue();
						renderAll();
					}
					if ((tile.layer2 >> 13 & 1) == 0) {
						if (tileMap.tileTypeFlags[tile.layer2 & 0xfff] > 0) {
							tiles.drawFrameTo(tile.layer2 & 0xfff, x
									+ viewport.screenX, y + viewport.screenY,
									tile.layer2 >> 14, g);
						} else {
							clipAndDraw(tile.layer2 & 0xfff, x, y,
									tile.layer2 >> 14);
						}
					}
				}
			}
			if ((tile.layer3 & 0xfff) != 4095) {
				enqueueCell(tile.layer3 & 0xfff, x, y,
						tile.layer3 >> 14, tile.layer3 >> 13);
				if (!visible) {
					if (repaintPending) {
						repaintPending = false;
						flushQueue();
						renderAll();
					}
					if ((tile.layer3 >> 13 & 1) == 0) {
						if (tileMap.tileTypeFlags[tile.layer3 & 0xfff] > 0) {
							tiles.drawFrameTo(tile.layer3 & 0xfff, x
									+ viewport.screenX, y + viewport.screenY,
									tile.layer3 >> 14, g);
						} else {
							clipAndDraw(tile.layer3 & 0xfff, x, y,
									tile.layer3 >> 14);
						}
					}
				}
			}
		}
		// This reads as (visible && repaintPending) || covered; the queued rectangles move into
		// cells for the next renderAll.
		if (visible && repaintPending || covered) {
			flushQueue();
		}
	}

	/**
	 * Returns true when any of the 2x2 cells tile, tile + 1, tile + stride and tile + stride + 1
	 * is empty by isEmptyCell, and false only when all four are non-empty. Example: tile 10 with
	 * stride 40 checks 10, 11, 50 and 51.
	 */
	boolean hasSolidTile(int tile, int stride) {
		if (!tileMap.isEmptyCell(tile) && !tileMap.isEmptyCell(tile + 1)
				&& !tileMap.isEmptyCell(tile + stride) && !tileMap.isEmptyCell(tile + stride + 1)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Fills the 300-pixel strip to the right of screenWidth with dark grey, then leaves the clip
	 * at the viewport's size, measured from the origin.
	 */
	void drawBackground(Graphics graphics, int i) {
		graphics.setClip(Game.screenWidth, 0, 300, Game.gameAreaHeight);
		graphics.setColor(40, 40, 40);
		graphics.fillRect(Game.screenWidth, 0, 300, Game.gameAreaHeight);
		graphics.setClip(0, 0, viewport.width, viewport.height);
	}

	/**
	 * Every cell is repainted before the list is emptied, so rectangles flushed from several tiles
	 * share one pass.
	 */
	void renderAll() {
		for (int i = 0; i < cellCount; i++) {
			drawWrapped(cells[i]);
		}

		Game.screenGraphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);
		cellCount = 0;
	}

	// Redraws the backdrop image, wrapped around in four pieces, inside the
	// given rectangle, or over the whole view when it is null.
	void drawWrapped(Rect rect) {
		if (rect != null) {
			Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
			// The pieces split at screenWidth - regionUpdater.offsetX and
			// gameAreaHeight - regionUpdater.offsetY. The image is shifted by -regionUpdater.offsetX or
			// -regionUpdater.offsetY, so its far edge fills the near piece.
			if (rect.overlaps(Game.screenWidth - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY),  Game.screenWidth, viewport.screenY + Game.gameAreaHeight)) {
				Game.screenGraphics.clipRect(Game.screenWidth - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), regionUpdater.offsetX, regionUpdater.offsetY);
				Game.screenGraphics.drawImage(backdropImage, Game.screenWidth - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Graphics.TOP | Graphics.LEFT);
				// clipRect only narrows the current clip, so the rectangle's clip is restored
				// before the next piece.
				Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
			}
			// Example: screenWidth 240 and offsetX 40 show image columns 0 to 39 at screen columns
			// 200 to 239, and image columns 40 to 239 at screen columns 0 to 199.
			if (rect.overlaps(Game.screenWidth - regionUpdater.offsetX, viewport.screenY, Game.screenWidth, viewport.screenY + Game.gameAreaHeight - regionUpdater.offsetY)) {
				Game.screenGraphics.clipRect(Game.screenWidth - regionUpdater.offsetX, viewport.screenY, regionUpdater.offsetX, Game.gameAreaHeight - regionUpdater.offsetY);
				Game.screenGraphics.drawImage(backdropImage, Game.screenWidth - regionUpdater.offsetX, viewport.screenY - regionUpdater.offsetY, Graphics.TOP | Graphics.LEFT);
				Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
			}
			if (rect.overlaps(0, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Game.screenWidth - regionUpdater.offsetX, viewport.screenY + Game.gameAreaHeight)) {
				Game.screenGraphics.clipRect(0, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Game.screenWidth - regionUpdater.offsetX, regionUpdater.offsetY);
				Game.screenGraphics.drawImage(backdropImage, 0 - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Graphics.TOP | Graphics.LEFT);
				Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
			}
			if (rect.overlaps(0, viewport.screenY, Game.screenWidth - regionUpdater.offsetX, viewport.screenY + Game.gameAreaHeight - regionUpdater.offsetY)) {
				Game.screenGraphics.clipRect(0, viewport.screenY, Game.screenWidth - regionUpdater.offsetX, Game.gameAreaHeight - regionUpdater.offsetY);
				Game.screenGraphics.drawImage(backdropImage, 0 - regionUpdater.offsetX, viewport.screenY - regionUpdater.offsetY, Graphics.TOP | Graphics.LEFT);
				Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
			}
		} else {
			// A null rectangle repaints all four pieces with no overlap test, and the clip is
			// reset to the viewport before each clipRect.
			Game.screenGraphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);

			Game.screenGraphics.clipRect(Game.screenWidth - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), regionUpdater.offsetX, regionUpdater.offsetY);
			Game.screenGraphics.drawImage(backdropImage, Game.screenWidth - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Graphics.TOP | Graphics.LEFT);
			Game.screenGraphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);
			Game.screenGraphics.clipRect(Game.screenWidth - regionUpdater.offsetX, viewport.screenY, regionUpdater.offsetX, Game.gameAreaHeight - regionUpdater.offsetY);
			Game.screenGraphics.drawImage(backdropImage, Game.screenWidth - regionUpdater.offsetX, viewport.screenY - regionUpdater.offsetY, Graphics.TOP | Graphics.LEFT);
			Game.screenGraphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);

			Game.screenGraphics.clipRect(0, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Game.screenWidth - regionUpdater.offsetX, regionUpdater.offsetY);
			Game.screenGraphics.drawImage(backdropImage, 0 - regionUpdater.offsetX, viewport.screenY + (Game.gameAreaHeight - regionUpdater.offsetY), Graphics.TOP | Graphics.LEFT);
			Game.screenGraphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);
			Game.screenGraphics.clipRect(0, viewport.screenY, Game.screenWidth - regionUpdater.offsetX, Game.gameAreaHeight - regionUpdater.offsetY);
			Game.screenGraphics.drawImage(backdropImage, 0 - regionUpdater.offsetX, viewport.screenY - regionUpdater.offsetY, Graphics.TOP | Graphics.LEFT);
			Game.screenGraphics.setClip(viewport.screenX, viewport.screenY, viewport.width, viewport.height);
		}
	}
}
