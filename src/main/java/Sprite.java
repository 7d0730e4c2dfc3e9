/*
 * Loads a frame table and palette-indexed pixels from the game stream and draws frames in three
 * ways. readHeader reads sizes, offsets and the palette, and readPixels then reads the pixel
 * bytes, turning those of sprites[0] into Images; buildDeferredImages later fills the mode 1
 * frames that were left out. drawSheetRegion and drawInView cut frames from a loaded sheet, while
 * drawFrame and drawFrameTo use the per-frame Images. Software composition runs in the shared
 * static rgbBuffer: clearBuffer zeroes it, blit writes palette indices, blitLight adds intensity
 * and tint bits, and resolveColors maps each entry through Game.litPalette to ARGB, in that order.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Sprite {
    int frameCount;
    short[] widths;
    short[] heights;
    /**
     * Used two ways: as the frame's position on the sheet in drawSheetRegion, and as its offset
     * inside a 32-pixel cell in drawFrame, drawFrameTo and blit.
     */
    short[] offsetsX;
    short[] offsetsY;
    /**
     * When set, pixel index 0 is skipped or made fully transparent instead of drawn.
     */
    boolean[] transparent;
    /**
     * Start of each frame in pixels; frames are stored back to back, row by row.
     */
    int[] dataOffsets;
    byte[] pixels;
    boolean active;
    short tag;
    int[] extraData;
    Image[] images;
    Image sheet;
    private byte paletteBanks;
    private short paletteSize;
    private int paletteOffset;
    private boolean headerFlag;
    /**
     * Scratch shared by every Sprite and allocated elsewhere; it must hold the largest frame and
     * clip area, and building images overwrites any composition in progress.
     */
    static int[] rgbBuffer;
    /**
     * Sum of width times height over all frames, which is the length of pixels.
     */
    int totalBytes = 0;

    /**
     * Turns world coordinates into screen ones by subtracting the viewport origin and adding its
     * on-screen position (screenX/screenY). Draws from the sheet, so nothing appears when no sheet
     * is loaded.
     */
    void drawInView(int index, int baseX, int baseY, int flags, BoxPositioner viewport) {
        int dx = baseX - viewport.posX + viewport.screenX;
        int dy = baseY - viewport.posY + viewport.screenY;
        drawSheetRegion(index, dx, dy, flags);
    }

    /**
     * absolute skips the world-to-screen conversion and draws at baseX, baseY as given.
     */
    void drawInViewOrScreen(int index, int baseX, int baseY, int flags, BoxPositioner viewport, boolean absolute) {
        if (absolute) {
            drawSheetRegion(index, baseX, baseY, flags);
            return;
        }

        int dx = baseX - viewport.posX + viewport.screenX;
        int dy = baseY - viewport.posY + viewport.screenY;
        drawSheetRegion(index, dx, dy, flags);
    }

    void drawFrame(int index, int x, int y, int flags) {
        switch (flags) {
            case 0: // no flip
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x, y is the image's top-left
                // corner.
                Game.screenGraphics.drawImage(images[index], offsetsX[index] + x, offsetsY[index] + y, 20);
                break;
            case 1: // horizontal flip
                Game.screenGraphics.drawRegion(images[index], 0, 0, widths[index], heights[index], 2, offsetsX[index] + x, offsetsY[index] + y, 20);
                break;
            case 2: // vertical flip
                Game.screenGraphics.drawRegion(images[index], 0, 0, widths[index], heights[index], 1, offsetsX[index] + x, offsetsY[index] + y, 20);
                break;
            case 3: // both flip (use rotation as shortcut)
                Game.screenGraphics.drawRegion(images[index], 0, 0, widths[index], heights[index], 3, offsetsX[index] + x, offsetsY[index] + y, 20);
                break;
        }
    }

    /**
     * Draws the whole sheet with its top-left at x, y.
     */
    void drawSheet(int index, int x, int y) {
        if (sheet != null) {
            Game.screenGraphics.drawImage(sheet, x, y, 20);
        }
    }

    void drawSheetRegion(int index, int baseX, int baseY, int flags) {
        if (sheet == null) {
            return;
        }

        switch (flags) {
            case 0:
                // The clip is saved because clipRect below can only narrow it.
                int clipX = Game.screenGraphics.getClipX();
                int clipY = Game.screenGraphics.getClipY();
                int clipW = Game.screenGraphics.getClipWidth();
                int clipH = Game.screenGraphics.getClipHeight();

                Game.screenGraphics.clipRect(baseX, baseY, widths[index], heights[index]);
                // Shifting the whole sheet by the frame's sheet position makes that region land at
                // baseX, baseY, and the clip hides the rest.
                Game.screenGraphics.drawImage(sheet, baseX - offsetsX[index], baseY - offsetsY[index], 20);
                // Without this restore, later drawing would stay clipped to this frame.
                Game.screenGraphics.setClip(clipX, clipY, clipW, clipH);
                break;
            case 1:
                // Transforms 2, 1 and 3 are the MIDP mirror, mirror-plus-rotate-180 and rotate-180
                // codes, applied to the frame's rectangle on the sheet.
                Game.screenGraphics.drawRegion(sheet, offsetsX[index], offsetsY[index], widths[index], heights[index], 2, baseX, baseY, 20);
                break;
            case 2:
                Game.screenGraphics.drawRegion(sheet, offsetsX[index], offsetsY[index], widths[index], heights[index], 1, baseX, baseY, 20);
                break;
            case 3:
                Game.screenGraphics.drawRegion(sheet, offsetsX[index], offsetsY[index], widths[index], heights[index], 3, baseX, baseY, 20);
                break;
        }
    }

    void drawFrameTo(int index, int baseX, int baseY, int flags, Graphics g) {
        if (images != null && images[index] != null) {
            if (flags == 0) {
                g.drawImage(images[index], baseX + offsetsX[index], baseY + offsetsY[index], 20);
            } else if ((flags & 1) != 0 && (flags & 2) != 0) {
                // Flipped frames are mirrored inside a 32-pixel cell: offset 4 and width 10 place
                // the left edge at base plus 18.
                g.drawRegion(images[index], 0, 0, widths[index], heights[index], 3, (32 - (offsetsX[index] + widths[index])) + baseX, (32 - (offsetsY[index] + heights[index])) + baseY, 20);
            } else if ((flags & 1) != 0) {
                g.drawRegion(images[index], 0, 0, widths[index], heights[index], 2, (32 - (offsetsX[index] + widths[index])) + baseX, baseY + offsetsY[index], 20);
            } else if ((flags & 2) != 0) {
                g.drawRegion(images[index], 0, 0, widths[index], heights[index], 1, baseX + offsetsX[index], (32 - (offsetsY[index] + heights[index])) + baseY, 20);
            }
        }
    }

    void readHeader() {
        this.paletteBanks = Game.readUnsignedByte();
        this.paletteSize = Game.readUnsignedShort();
        if (this.paletteSize != 0) {
            // Taken before readPalette runs; readPixels adds this to each palette index.
            this.paletteOffset = Game.paletteIndex;
            // Loads paletteBanks times paletteSize colours; no palette is read when paletteSize is
            // 0.
            Game.readPalette(this == Game.sprites[0], this.paletteBanks * this.paletteSize);
        }
        this.headerFlag = Game.readBoolean();
        this.frameCount = Game.readUnsignedShort();
        this.widths = new short[this.frameCount];
        this.heights = new short[this.frameCount];
        this.offsetsX = new short[this.frameCount];
        this.offsetsY = new short[this.frameCount];
        this.transparent = new boolean[this.frameCount];
        this.images = new Image[this.frameCount];
        this.dataOffsets = new int[this.frameCount];

        this.totalBytes = 0;
        for (int i = 0; i < this.frameCount; i++) {
            this.widths[i] = (short) (Game.readUnsignedByte() & 0xFF);
            this.heights[i] = (short) (Game.readUnsignedByte() & 0xFF);
            this.transparent[i] = Game.readBoolean();
            this.offsetsX[i] = Game.readUnsignedShort();
            this.offsetsY[i] = Game.readUnsignedShort();
            // Example: frames of 10 by 8 and 4 by 4 get offsets 0 and 80, and totalBytes ends at
            // 96.
            this.dataOffsets[i] = this.totalBytes;
            this.totalBytes += this.widths[i] * this.heights[i];
        }

        // For sprites[2], frames 100 through 108 have offsetsY lowered by 217, so it must have at
        // least 109 frames.
        if (this == Game.sprites[2]) {
            for (int i = 108; i >= 100; i--) {
                this.offsetsY[i] -= 217;
            }
        }
    }

    /**
     * Must follow readHeader, which sets totalBytes and dataOffsets. Only sprites[0] builds images
     * here, and only for frames whose Game.byteTable entry exceeds 1. Other frames get a null
     * image, and the mode 1 ones are filled later by buildDeferredImages.
     */
    int readPixels() {
        this.pixels = new byte[this.totalBytes];
        Game.readBytes(this.pixels, 0, this.totalBytes);

        // Other sprites keep only the raw indices, for blit and blitLight.
        if (this != Game.sprites[0]) {
            return this.totalBytes;
        }

        for (int frame = 0; frame < this.frameCount; frame++) {
            // Frames whose byteTable entry is 1 are left to buildDeferredImages.
            if (Game.byteTable[frame] > 1) {
                int endX = this.widths[frame];
                int endY = this.heights[frame];
                int startX = 0;
                int startY = 0;
                int index = 0;
                int srcOffset = this.dataOffsets[frame] + (startY * this.widths[frame]) + startX;
                int stride = this.widths[frame];
                int delta = 1;

                if (this.transparent[frame]) {
                    for (int y = endY; y > 0; y--) {
                        for (int x = endX, p = srcOffset; x > 0; x--, p += delta) {
                            int pixelIndex = this.pixels[p];
                            if (pixelIndex != 0) {
                                // Each 5-bit channel is shifted up by 3: the value 0x7FFF gives
                                // 248 for red, green and blue, and so 0xFFF8F8F8.
                                int pixel = Game.paletteColors[this.paletteOffset + (pixelIndex & 0xFF)];
                                // Converter RGB555 para RGB888
                                int r = ((pixel >> 10) & 0x1F) << 3;
                                int gr = ((pixel >> 5) & 0x1F) << 3;
                                int b = (pixel & 0x1F) << 3;
                                rgbBuffer[index] = 0xFF000000 | (r << 16) | (gr << 8) | b;
                            } else {
                                // Zero ARGB has alpha 0, so index 0 shows as a hole.
                                rgbBuffer[index] = 0;
                            }
                            index++;
                        }
                        srcOffset += stride;
                    }
                } else {
                    for (int y = endY; y > 0; y--) {
                        for (int x = endX, p = srcOffset; x > 0; x--, p += delta) {
                            int pixel = Game.paletteColors[this.paletteOffset + (this.pixels[p] & 0xFF)];
                            // Converter RGB555 para RGB888
                            int r = ((pixel >> 10) & 0x1F) << 3;
                            int gr = ((pixel >> 5) & 0x1F) << 3;
                            int b = (pixel & 0x1F) << 3;
                            rgbBuffer[index] = 0xFF000000 | (r << 16) | (gr << 8) | b;
                            index++;
                        }
                        srcOffset += stride;
                    }
                }
                
                // processAlpha true makes createRGBImage honour the alpha byte, so the zero
                // entries stay transparent.
                this.images[frame] = Image.createRGBImage(rgbBuffer, this.widths[frame], this.heights[frame], true);
            } else {
                this.images[frame] = null;
            }
        }

        return this.totalBytes;
    }

    /**
     * Call after readPixels; only mode 1 frames still lacking an image are built. Game.litPalette
     * entries are used directly as ARGB, and index 0 is always transparent whatever the frame's
     * transparent flag.
     */
    void buildDeferredImages() {
        for (int frame = 0; frame < this.frameCount; frame++) {
            if (Game.byteTable[frame] == 1 && this.images[frame] == null) {
                int endX = this.widths[frame];
                int endY = this.heights[frame];
                int startX = 0;
                int startY = 0;
                int index = 0;
                int srcOffset = this.dataOffsets[frame] + (startY * this.widths[frame]) + startX;
                int stride = this.widths[frame];
                int delta = 1;

                for (int y = endY; y > 0; y--) {
                    for (int x = endX, p = srcOffset; x > 0; x--, p += delta) {
                        // The byte is signed; the test only checks for zero, and the & 0xFF below
                        // turns it into a 0 to 255 index.
                        int pixel = this.pixels[p];
                        
                        if (pixel != 0) {
                            rgbBuffer[index] = Game.litPalette[pixel & 0xFF];
                        } else {
                            rgbBuffer[index] = 0; // Transparente
                        }
                        index++;
                    }
                    srcOffset += stride;
                }

                this.images[frame] = Image.createRGBImage(rgbBuffer, this.widths[frame], this.heights[frame], true);
            }
        }
    }

    void clearBuffer(ClipRect clip) {
        // Only width times height entries are cleared, from index 0, so the buffer is treated as
        // packed rows of clip.width.
        int size = clip.width * clip.height;
        for (int t = 0; t < size; t++) {
            rgbBuffer[t] = 0;
        }
    }

    void loadImage(String imageName) {
        try {
            // If loading fails, sheet keeps its earlier value, and sheet draws do nothing while it
            // is null.
            this.sheet = Image.createImage(imageName);
        } catch (Exception ex) {
            // Handle exception silently
        }
    }

    void blit(int index, int x, int y, int flags, ClipRect clip) {
        int finalW = this.widths[index];
        int finalH = this.heights[index];
        int xOffset = 0;
        int yOffset = 0;
        
        // Coordinates become relative to the clip, whose top-left is buffer entry 0.
        x -= clip.originX;
        y -= clip.originY;

        // Flipped frames use the same mirrored placement in a 32-pixel cell as drawFrameTo.
        if ((flags & 1) == 0) {
            x += this.offsetsX[index];
        } else {
            x += 32 - (this.offsetsX[index] + this.widths[index]);
        }
        
        if ((flags & 2) == 0) {
            y += this.offsetsY[index];
        } else {
            y += 32 - (this.offsetsY[index] + this.heights[index]);
        }

        // Example: a 10-wide frame at x -3 skips 3 source columns and writes 7, starting at x 0.
        if (x < 0) {
            xOffset = -x;
            finalW += x;
            x = 0;
        }
        if (x + finalW > clip.width) {
            finalW = clip.width - x;
        }
        // A width of 0 passes this check, but the copy loop then writes nothing.
        if (finalW < 0) {
            return;
        }

        if (y < 0) {
            yOffset = -y;
            finalH += y;
            y = 0;
        }
        if (y + finalH > clip.height) {
            finalH = clip.height - y;
        }
        if (finalH < 0) {
            return;
        }

        // Example: with clip width 100, x 5 and y 2 give a start of 205.
        int destStart = (clip.width * y) + x;
        int startPixel = this.dataOffsets[index];
        int xDir = 1;
        
        // When flipped, the scan starts from the far column, minus any clipped columns, and walks
        // backward.
        if ((flags & 1) != 0) {
            xOffset = this.widths[index] - xOffset - 1;
            xDir = -1;
        }
        
        int yDir = this.widths[index];
        if ((flags & 2) != 0) {
            yOffset = this.heights[index] - yOffset - 1;
            yDir = -this.widths[index];
        }

        int srcIndex = (this.widths[index] * yOffset) + xOffset + startPixel;

        // Opaque frames copy every index; transparent ones leave the buffer unchanged where the
        // index is 0.
        if (!this.transparent[index]) {
            while (finalH-- != 0) {
                for (int i = finalW, sI = srcIndex; i-- != 0; sI += xDir, destStart++) {
                    // Stores the palette index, not a colour; resolveColors turns it into ARGB
                    // later.
                    rgbBuffer[destStart] = this.pixels[sI] & 0xFF; // Converter byte para int usando bitwise AND
                }
                srcIndex += yDir;
                // Moves past the unwritten part of the row to the same column on the next row.
                destStart += clip.width - finalW;
            }
        } else {
            while (finalH-- != 0) {
                for (int i = finalW, sI = srcIndex; i-- != 0; sI += xDir, destStart++) {
                    int pixel = this.pixels[sI];

                    if (pixel != 0) {
                        rgbBuffer[destStart] = pixel & 0xFF; // Converter byte para int usando bitwise AND
                    }
                }
                srcIndex += yDir;
                destStart += clip.width - finalW;
            }
        }
    }

    /**
     * Every entry must be a valid Game.litPalette index, including the intensity and tint bits
     * added by blitLight. Tint 2, intensity 5 and base 7 give (2 << 13) | (5 << 8) | 7 = 17671.
     */
    void resolveColors(ClipRect clip) {
        int[] colors = Game.litPalette;
        int size = clip.width * clip.height;
        for (int t = 0; t < size; t++) {
            // Entries still 0 after clearBuffer resolve to litPalette[0].
            rgbBuffer[t] = colors[rgbBuffer[t]];
        }
    }

    void blitLight(int index, int tint, int level, int x, int y, int flags, ClipRect clip) {
        int finalW = this.widths[index];
        int finalH = this.heights[index];
        int xOffset = 0;
        int yOffset = 0;
        
        // Unlike blit, frame offsets and the 32-pixel cell are not used; flags only reverse the
        // scan direction.
        x -= clip.originX;
        y -= clip.originY;

        if (x < 0) {
            xOffset = -x;
            finalW += x;
            x = 0;
        }
        if (x + finalW > clip.width) {
            finalW = clip.width - x;
        }
        if (finalW < 0) {
            return;
        }

        if (y < 0) {
            yOffset = -y;
            finalH += y;
            y = 0;
        }
        if (y + finalH > clip.height) {
            finalH = clip.height - y;
        }
        if (finalH < 0) {
            return;
        }

        int destStart = (clip.width * y) + x;
        int xDir = 1;
        
        if ((flags & 1) != 0) {
            xOffset = this.widths[index] - xOffset - 1;
            xDir = -1;
        }
        
        int yDir = this.widths[index];
        if ((flags & 2) != 0) {
            yOffset = this.heights[index] - yOffset - 1;
            yDir = -this.widths[index];
        }

        int row = 0;
        int srcIndex = (this.widths[index] * yOffset) + xOffset + this.dataOffsets[index];
        // Tint moves to bits 13 and up, and a lower level subtracts more from each source byte.
        tint <<= 13;
        level = 31 - level;

        // Adds the frame's intensity to bits 8..12 of each buffer entry, saturating at 31
        for (row = finalH; row != 0; --row) {
            for (int i = finalW, sI = srcIndex; i != 0; --i, sI += xDir, destStart++) {
                // Example: level 21 subtracts 10, so a byte of 25 gives 15, and with 20 already in
                // the buffer the sum 35 saturates at 31.
                int intensity = (this.pixels[sI] & 0xFF) - level; // Converter byte para int usando bitwise AND
                if (intensity > 0) {
                    int pixel = rgbBuffer[destStart];
                    intensity += pixel >> 8 & 31;
                    if (intensity > 31) {
                        intensity = 31;
                    }

                    // The low byte from blit is kept, any earlier tint bits are replaced, and
                    // entries where intensity was not positive stay untouched.
                    rgbBuffer[destStart] = tint | intensity << 8 | (pixel & 255);
                }
            }

            srcIndex += yDir;
            destStart += clip.width - finalW;
        }
    }
}
