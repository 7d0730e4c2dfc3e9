/*
 * Repaints map cells over a wrapping background image while limiting the redraw to the screen
 * regions that changed. For each cell, drawSprite runs its four tile layers through addRect, which
 * collects each tile's on-screen rectangle into a small dirty list and merges it with the previous
 * rectangle where possible. mergeRects then moves that list into a larger merged list, which flush
 * later repaints rect by rect with drawRect. When a transparent tile is not enclosed by an earlier
 * rect, tracking stops for the cell: pending rects are flushed at once, and each later layer is
 * either drawn directly or has its background redrawn through addTileRect. Background drawing goes
 * to Game.screenGraphics, and the clip is reset to the viewport after each pass.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer {
   Level context;
   Image tileImage;
   /**
    * Its anchorY is added to every x coordinate and its anchorX to every y coordinate, turning
    * cell-relative positions into screen positions.
    */
   Camera viewport;
   /**
    * offsetX and offsetY give where the background image wraps; drawRect uses them to split the
    * view into four quadrants.
    */
   ScrollBuffer size;
   TileSet tiles;
   /**
    * Four slots, the most one drawSprite call can fill: each layer adds at most one rect, and the
    * whole-cell case adds one and skips the layers.
    */
   Box[] dirtyRects;
   /**
    * Holds rects gathered across cells until flush paints and empties it, with room for 256.
    */
   Box[] mergedRects;
   int mergedCount;
   int dirtyCount;
   /**
    * True while rects are being tracked for the current cell; addRect clears it when a transparent
    * tile is not fully covered by an earlier rect.
    */
   boolean useDirty;
   /**
    * Set when a tile's rect fills the whole 32-by-32 cell; drawSprite checks it after layer 0 to
    * skip layers 1 to 3.
    */
   boolean fullRedraw;
   Box scratchRect;
   int currentFrame;

   public TileRenderer(Level level) {
      // Every box is created up front, and later calls reuse them through set, copyFrom and
      // mergeWith instead of allocating.
      this.dirtyRects = new Box[4];
      this.mergedRects = new Box[256];
      this.useDirty = true;
      this.fullRedraw = false;
      this.scratchRect = new Box();
      this.currentFrame = 0;
      this.context = level;
      this.tileImage = Level.backgroundImage;
      this.viewport = level.camera;
      this.size = level.scrollBuffer;
      this.tiles = level.tileSet;

      int index;
      for(index = 0; index < 4; ++index) {
         this.dirtyRects[index] = new Box(0, 0, 0, 0);
      }

      for(index = 0; index < 256; ++index) {
         this.mergedRects[index] = new Box(0, 0, 0, 0);
      }

   }

   void setFrame(int frame) {
      if (this.currentFrame != frame) {
         this.currentFrame = frame;
         this.isVisible(this.context.focusTile, frame);
      }

   }

   /**
    * Drops pending rects from both lists without painting them.
    */
   void clearRects() {
      this.mergedCount = 0;
      this.dirtyCount = 0;
   }

   /**
    * Each dirty rect is either folded into the last merged rect, when mergeWith reports success,
    * or copied into the next free slot.
    */
   void mergeRects() {
      for(int index = 0; index < this.dirtyCount; ++index) {
         if (this.mergedCount == 0) {
            this.mergedRects[this.mergedCount].copyFrom(this.dirtyRects[index]);
            ++this.mergedCount;
         } else if (!this.mergedRects[this.mergedCount - 1].mergeWith(this.dirtyRects[index])) {
            this.mergedRects[this.mergedCount].copyFrom(this.dirtyRects[index]);
            ++this.mergedCount;
         }
      }

      this.dirtyCount = 0;
   }

   /**
    * Sends one tile's rect straight into the merged list. A transparent tile, or layerFlags with
    * bit 0 set, finds no enclosing rect in the emptied dirty list, so nothing is added.
    */
   void rebuildDirty(int tile, int x, int y, int flags, int layerFlags) {
      this.dirtyCount = 0;
      this.useDirty = true;
      this.addRect(tile, x, y, flags, layerFlags);
      this.mergeRects();
   }

   /**
    * Uses the same rect math as addRect, but repaints the background under the tile at once
    * instead of queuing it, then restores the viewport clip.
    */
   void addTileRect(int tile, int x, int y, int flags) {
      int left = this.tiles.offsetX[tile] + x + this.viewport.anchorY;
      int top = this.tiles.offsetY[tile] + y + this.viewport.anchorX;
      if ((flags & 1) != 0 && (flags & 4) == 0) {
         left = 32 - (this.tiles.offsetX[tile] + this.tiles.widths[tile]) + x + this.viewport.anchorY;
      }

      if ((flags & 2) != 0) {
         top = 32 - (this.tiles.offsetY[tile] + this.tiles.heights[tile]) + y + this.viewport.anchorX;
      }

      int right = left + this.tiles.widths[tile];
      int bottom = top + this.tiles.heights[tile];
      this.scratchRect.set(left, top, right, bottom);
      this.drawRect(this.scratchRect);
      Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
   }

   void addRect(int tile, int x, int y, int flags, int layerFlags) {
      int left = this.tiles.offsetX[tile] + x + this.viewport.anchorY;
      int top = this.tiles.offsetY[tile] + y + this.viewport.anchorX;
      // Bit 0 mirrors the tile horizontally inside its 32-pixel cell unless bit 2 is also set. For
      // example, offsetX 4 and width 10 place it at x+4 unflipped, but at 32-(4+10)=18, spanning
      // x+18 to x+28, when flipped.
      if ((flags & 1) != 0 && (flags & 4) == 0) {
         left = 32 - (this.tiles.offsetX[tile] + this.tiles.widths[tile]) + x + this.viewport.anchorY;
      }

      // Bit 1 mirrors the tile vertically in the same way, using offsetY and the height.
      if ((flags & 2) != 0) {
         top = 32 - (this.tiles.offsetY[tile] + this.tiles.heights[tile]) + y + this.viewport.anchorX;
      }

      int right = left + this.tiles.widths[tile];
      int bottom = top + this.tiles.heights[tile];
      // A transparent tile, or one whose layer flag bit 0 is set, stays tracked only if an earlier
      // dirty rect already encloses it. Otherwise tracking stops, and no later call adds a rect
      // until drawSprite or rebuildDirty turns it back on.
      if (this.tiles.transparent[tile] || (layerFlags & 1) != 0) {
         if (!this.useDirty) {
            return;
         }

         this.useDirty = false;

         for(int index = 0; index < this.dirtyCount; ++index) {
            if (this.dirtyRects[index].encloses(left, top, right, bottom)) {
               this.useDirty = true;
               break;
            }
         }
      }

      // The new rect is folded into the last dirty rect when mergeWith succeeds, and appended
      // otherwise.
      if (this.useDirty) {
         if (this.dirtyCount == 0) {
            this.dirtyRects[this.dirtyCount].set(left, top, right, bottom);
            ++this.dirtyCount;
         } else if (!this.dirtyRects[this.dirtyCount - 1].mergeWith(left, top, right, bottom)) {
            this.dirtyRects[this.dirtyCount].set(left, top, right, bottom);
            ++this.dirtyCount;
         }

         if (this.tiles.widths[tile] == 32 && this.tiles.heights[tile] == 32) {
            this.fullRedraw = true;
         }

      }
   }

   // Redraws the wrapped background image in up to four quadrants; a null rect redraws all of them.
   void drawRect(Box rect) {
      // The image is drawn shifted left by offsetX and up by offsetY, and the parts pushed off the
      // left and top reappear at the right and bottom. Example: with viewWidth 176 and offsetX 40,
      // screen columns 0 to 135 show image columns 40 to 175, and columns 136 to 175 show image
      // columns 0 to 39.
      if (rect != null) {
         Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
         // A quadrant is painted only if the rect overlaps it. The clip is narrowed to the
         // quadrant with clipRect, the image is drawn with anchor 20 (TOP | LEFT), and the clip is
         // reset to the rect for the next quadrant.
         if (rect.overlaps(Game.viewWidth - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), Game.viewWidth, this.viewport.anchorX + Game.viewHeight)) {
            Game.screenGraphics.clipRect(Game.viewWidth - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), this.size.offsetX, this.size.offsetY);
            Game.screenGraphics.drawImage(this.tileImage, Game.viewWidth - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), 20);
            Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
         }

         if (rect.overlaps(Game.viewWidth - this.size.offsetX, this.viewport.anchorX, Game.viewWidth, this.viewport.anchorX + Game.viewHeight - this.size.offsetY)) {
            Game.screenGraphics.clipRect(Game.viewWidth - this.size.offsetX, this.viewport.anchorX, this.size.offsetX, Game.viewHeight - this.size.offsetY);
            Game.screenGraphics.drawImage(this.tileImage, Game.viewWidth - this.size.offsetX, this.viewport.anchorX - this.size.offsetY, 20);
            Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
         }

         if (rect.overlaps(0, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), Game.viewWidth - this.size.offsetX, this.viewport.anchorX + Game.viewHeight)) {
            Game.screenGraphics.clipRect(0, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), Game.viewWidth - this.size.offsetX, this.size.offsetY);
            Game.screenGraphics.drawImage(this.tileImage, 0 - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), 20);
            Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
         }

         if (rect.overlaps(0, this.viewport.anchorX, Game.viewWidth - this.size.offsetX, this.viewport.anchorX + Game.viewHeight - this.size.offsetY)) {
            Game.screenGraphics.clipRect(0, this.viewport.anchorX, Game.viewWidth - this.size.offsetX, Game.viewHeight - this.size.offsetY);
            Game.screenGraphics.drawImage(this.tileImage, 0 - this.size.offsetX, this.viewport.anchorX - this.size.offsetY, 20);
            Game.screenGraphics.setClip(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
         }
      } else {
         // Here each quadrant is clipped against the whole viewport rather than against a rect.
         Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
         Game.screenGraphics.clipRect(Game.viewWidth - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), this.size.offsetX, this.size.offsetY);
         Game.screenGraphics.drawImage(this.tileImage, Game.viewWidth - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), 20);
         Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
         Game.screenGraphics.clipRect(Game.viewWidth - this.size.offsetX, this.viewport.anchorX, this.size.offsetX, Game.viewHeight - this.size.offsetY);
         Game.screenGraphics.drawImage(this.tileImage, Game.viewWidth - this.size.offsetX, this.viewport.anchorX - this.size.offsetY, 20);
         Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
         Game.screenGraphics.clipRect(0, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), Game.viewWidth - this.size.offsetX, this.size.offsetY);
         Game.screenGraphics.drawImage(this.tileImage, 0 - this.size.offsetX, this.viewport.anchorX + (Game.viewHeight - this.size.offsetY), 20);
         Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
         Game.screenGraphics.clipRect(0, this.viewport.anchorX, Game.viewWidth - this.size.offsetX, Game.viewHeight - this.size.offsetY);
         Game.screenGraphics.drawImage(this.tileImage, 0 - this.size.offsetX, this.viewport.anchorX - this.size.offsetY, 20);
         Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
      }

   }

   /**
    * Paints the background under every merged rect, then resets the clip and empties the list, so
    * dirty rects reach it only after mergeRects.
    */
   void flush() {
      for(int index = 0; index < this.mergedCount; ++index) {
         this.drawRect(this.mergedRects[index]);
      }

      Game.screenGraphics.setClip(this.viewport.anchorY, this.viewport.anchorX, this.viewport.width, this.viewport.height);
      this.mergedCount = 0;
   }

   // Each layer value packs the tile index (low 12 bits) with flag bits 13 and 14 and up.
   void drawSprite(short cellFlags, MapCell cell, int x, int y, Graphics graphics) {
      // Each call starts a fresh cell: the dirty list is empty, tracking is on and no full-cell
      // rect has been recorded.
      this.dirtyCount = 0;
      this.useDirty = true;
      boolean firstFlush = true;
      this.fullRedraw = false;
      // With bit 13 of cellFlags clear, the whole cell is marked dirty and its layers are not
      // examined.
      if ((cellFlags >> 13 & 1) == 0) {
         this.dirtyRects[this.dirtyCount].set(x + this.viewport.anchorY, y + this.viewport.anchorX, x + this.viewport.anchorY + 32, y + this.viewport.anchorX + 32);
         ++this.dirtyCount;
         this.fullRedraw = true;
      } else {
         this.addRect(cell.layer0 & 4095, x, y, cell.layer0 >> 14, cell.layer0 >> 13);
         // When tracking has just stopped, the first time in this cell, the rects gathered so far
         // are merged and painted at once, so the background is restored before this layer is
         // drawn on it.
         if (!this.useDirty) {
            if (firstFlush) {
               firstFlush = false;
               this.mergeRects();
               this.flush();
            }

            // A layer with bit 13 clear is drawn straight to graphics when the level's count for
            // its tile is positive; otherwise only the background under it is repainted.
            if ((cell.layer0 >> 13 & 1) == 0) {
               if (this.context.tileCounts[cell.layer0 & 4095] > 0) {
                  this.tiles.drawDirect(cell.layer0 & 4095, x + this.viewport.anchorY, y + this.viewport.anchorX, cell.layer0 >> 14, graphics);
               } else {
                  this.addTileRect(cell.layer0 & 4095, x, y, cell.layer0 >> 14);
               }
            }
         }
      }

      // A full-cell rect from the first step or from layer 0 skips layers 1 to 3.
      if (!this.fullRedraw) {
         this.addRect(cell.layer1 & 4095, x, y, cell.layer1 >> 14, cell.layer1 >> 13);
         if (!this.useDirty) {
            if (firstFlush) {
               firstFlush = false;
               this.mergeRects();
               this.flush();
            }

            if ((cell.layer1 >> 13 & 1) == 0) {
               if (this.context.tileCounts[cell.layer1 & 4095] > 0) {
                  this.tiles.drawDirect(cell.layer1 & 4095, x + this.viewport.anchorY, y + this.viewport.anchorX, cell.layer1 >> 14, graphics);
               } else {
                  this.addTileRect(cell.layer1 & 4095, x, y, cell.layer1 >> 14);
               }
            }
         }

         // Index 4095, with all twelve low bits set, marks an empty layer 2 or 3; layers 0 and 1
         // are not checked for it.
         if ((cell.layer2 & 4095) != 4095) {
            this.addRect(cell.layer2 & 4095, x, y, cell.layer2 >> 14, cell.layer2 >> 13);
            if (!this.useDirty) {
               if (firstFlush) {
                  firstFlush = false;
                  this.mergeRects();
                  this.flush();
               }

               if ((cell.layer2 >> 13 & 1) == 0) {
                  if (this.context.tileCounts[cell.layer2 & 4095] > 0) {
                     this.tiles.drawDirect(cell.layer2 & 4095, x + this.viewport.anchorY, y + this.viewport.anchorX, cell.layer2 >> 14, graphics);
                  } else {
                     this.addTileRect(cell.layer2 & 4095, x, y, cell.layer2 >> 14);
                  }
               }
            }
         }

         if ((cell.layer3 & 4095) != 4095) {
            this.addRect(cell.layer3 & 4095, x, y, cell.layer3 >> 14, cell.layer3 >> 13);
            if (!this.useDirty) {
               if (firstFlush) {
                  firstFlush = false;
                  this.mergeRects();
                  this.flush();
               }

               if ((cell.layer3 >> 13 & 1) == 0) {
                  if (this.context.tileCounts[cell.layer3 & 4095] > 0) {
                     this.tiles.drawDirect(cell.layer3 & 4095, x + this.viewport.anchorY, y + this.viewport.anchorX, cell.layer3 >> 14, graphics);
                  } else {
                     this.addTileRect(cell.layer3 & 4095, x, y, cell.layer3 >> 14);
                  }
               }
            }
         }
      }

      // Rects still pending go to the merged list for a later flush when tracking lasted through
      // the cell or a full-cell rect was recorded.
      if (this.useDirty && firstFlush || this.fullRedraw) {
         this.mergeRects();
      }

   }

   /**
    * True if any tile of the 2-by-2 block starting at tile is present, with stride as the row
    * width; for example, tile 10 with stride 20 checks 10, 11, 30 and 31.
    */
   boolean isVisible(int tile, int stride) {
      return !this.context.hasTile(tile) && !this.context.hasTile(tile + 1) && !this.context.hasTile(tile + stride) && !this.context.hasTile(tile + stride + 1) ? false : true;
   }

   void drawBackdrop(Graphics graphics, int frame) {
      // Fills a 300-pixel-wide dark gray strip to the right of the view, then clips to the
      // viewport size at the origin.
      graphics.setClip(Game.viewWidth, 0, 300, Game.viewHeight);
      graphics.setColor(40, 40, 40);
      graphics.fillRect(Game.viewWidth, 0, 300, Game.viewHeight);
      graphics.setClip(0, 0, this.viewport.width, this.viewport.height);
   }
}
