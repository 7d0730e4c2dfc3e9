/**
 * Lays out text in which '|' breaks a line and '^' ends a page. wrapText splits one string into
 * pages kept in textBuffer, pageStarts and lastPage, and currentPage is the page being shown.
 */
public class TextRenderer {
    char[] textBuffer;
    int lineGap;
    int lastPage;
    int currentPage;
    int lineHeight;
    int wrapHeight;
    int revealedChars;
    int revealStep;
    int fontId;
    boolean revealDone;
    int anchorY;
    int[] pageStarts;

    TextRenderer() {
        this.revealDone = true;
        // wrapText writes pageStarts[lastPage + 1], so one string can split into at most 11 pages.
        this.pageStarts = new int[12];
        // wrapText copies the whole string here, so a string longer than 1536 chars does not fit.
        this.textBuffer = new char[1536];
        this.lineGap = 0;
        this.fontId = 0;
        this.revealStep = 1;
        this.anchorY = Game.viewport.height;
    }

    // Horizontal advance in pixels used when laying out a character.
    private short charWidth(char c) {
        short s = (short) c;
        // Casting to short turns chars above 32767 negative, which the s < 0 test catches.
        if (s < 0 || s > 127) return 18; // default for non-ASCII (Chinese etc.)
        if ((s >= 48 && s <= 57) || (s >= 97 && s <= 122)) { // digits and lowercase
            if (s == 105 || s == 108) return 6; // i, l — narrow
            if (s == 109) return 15; // m — wide
            return 12;
        }
        if (s == 64) return 18; // @
        if (s >= 65 && s <= 90) return (short)(s == 73 ? 6 : 12); // uppercase
        if (s == 46 || s == 40 || s == 41 || s == 47 || s == 45 || s == 91 || s == 93 || s == 58) return 6; // . ( ) / - [ ] :
        if (s == 35 || s == 42) return 12; // # *
        return 18; // default for Chinese etc.
    }

    /**
     * Draws up to revealCount chars (-1 for all) with a one-pixel black outline and returns the
     * width of the last measured segment. As used here, anchor bit 16 lifts by a full lineHeight,
     * 4 lifts by half, 1 right-aligns and 8 centres.
     */
    short drawString(String string, int x, int y, int anchor, BoxPositioner box, int revealCount, boolean displayOnly) {
        // In stateId 8 one fixed prompt is swapped for another string before layout.
        if (Game.stateId == 8 && string.equals("\u6309\u4efb\u610f\u952e")) {
            string = "\u6309\u5bfc\u822a\u4e2d\u95f4\u952e";
        }

        int len = string.length();
        short lineWidth = 0;
        int wrapOffset = -1;
        int screenY = y;

        if ((anchor & 20) != 0) {
            if ((anchor & 16) != 0) {
                screenY = y - this.lineHeight;
            } else if ((anchor & 4) != 0) {
                screenY = y - (this.lineHeight >> 1);
            }
        }

        int xOffset = x;
        int lineCharCount = 0;

        // A reveal count past the end draws everything and marks the reveal as finished.
        if (revealCount >= len) {
            revealCount = len;
            this.revealDone = true;
        }
        if (revealCount != -1) {
            lineCharCount = revealCount;
        } else {
            lineCharCount = len;
        }

        if (displayOnly) {
            string = string.replace('^', '|');
        }

        // Runs one step past the last char so the final segment is flushed at charIdx ==
        // lineCharCount.
        for (int charIdx = 0; charIdx < lineCharCount + 1; ++charIdx) {
            // Flush epilogue: charIdx==lineCharCount or newline marker
            if (charIdx == lineCharCount ||
                string.charAt(charIdx) == '|' || string.charAt(charIdx) == '^') {

                // lineWidth already holds this segment's measured width. For example, a right
                // anchor at x = 200 with width 60 starts drawing at 140.
                if ((anchor & 9) != 0) {
                    // horizontal anchoring
                    if ((anchor & 1) != 0) {
                        xOffset -= lineWidth; // right-aligned
                    } else if ((anchor & 8) != 0) {
                        xOffset -= lineWidth >> 1; // centered
                    }
                }

                // Four black copies at diagonal one-pixel offsets, then the coloured copy on top,
                // form the outline. Spaces advance 6 without drawing, which matches the measured
                // width.
                for (int renderIdx = wrapOffset + 1; renderIdx < charIdx; ++renderIdx) {
                    if (string.charAt(renderIdx) == ' ') {
                        xOffset += 6;
                    } else {
                        char ch = string.charAt(renderIdx);
                        int cy = screenY;
                        int cx = xOffset;
                        Game.screenGraphics.setColor(0);
                        Game.screenGraphics.drawChar(ch, cx - 1, cy + 1, 20);
                        Game.screenGraphics.drawChar(ch, cx - 1, cy - 1, 20);
                        Game.screenGraphics.drawChar(ch, cx + 1, cy + 1, 20);
                        Game.screenGraphics.drawChar(ch, cx + 1, cy - 1, 20);
                        Game.screenGraphics.setColor(231, 211, 132);
                        Game.screenGraphics.drawChar(ch, cx, cy, 20);
                        xOffset += this.charWidth(ch);
                    }
                }

                // Reset for next line
                xOffset = x;
                screenY += this.lineHeight + this.lineGap;
                wrapOffset = charIdx;
                // Width resets only on '|', so after the loop lineWidth is the last segment's
                // width.
                if (charIdx < lineCharCount && string.charAt(charIdx) == '|') {
                    lineWidth = 0;
                }
                // '^' stops drawing here, and the rest belongs to the next page.
                if (charIdx < lineCharCount && string.charAt(charIdx) == '^') {
                    if (revealCount > charIdx) {
                        this.revealDone = true;
                    }
                    return lineWidth;
                }
            } else if (charIdx < lineCharCount) {
                char ch = string.charAt(charIdx);
                if (ch == ' ') {
                    lineWidth = (short)(lineWidth + 6);
                } else {
                    lineWidth = (short)(lineWidth + this.charWidth(ch));
                }
            }
        }
        return lineWidth;
    }

    /**
     * With stringId -1 this draws the current page slice of textBuffer, otherwise the whole stored
     * string. The slice bounds are read either way, so currentPage + 1 must index pageStarts.
     * revealCount is passed on.
     */
    short drawLineAt(int stringId, int x, int y, int anchor, BoxPositioner box, int revealCount, boolean displayOnly) {
        int lineLen = this.pageStarts[this.currentPage + 1] - this.pageStarts[this.currentPage];
        char[] chars;

        if (stringId == -1) {
            chars = new char[lineLen];
            System.arraycopy(this.textBuffer, this.pageStarts[this.currentPage], chars, 0, lineLen);
        } else {
            chars = this.getText(stringId).toCharArray();
        }

        lineLen = chars.length;
        return this.drawString(new String(chars), x, y, anchor, box, revealCount, displayOnly);
    }

    /**
     * Inserts breaks in place. The last space before the running pixel width passes
     * maxLineWidth becomes '|', or '^' when the next line would exceed totalHeight. An explicit
     * '|' also becomes '^' in that case.
     */
    void wrapText(int stringId, int maxLineWidth, int totalHeight) {
        char[] text = Game.strings[stringId].toCharArray();

        int charIdx;
        int usedHeight = charIdx = 0;
        short lineWidth = 0;
        short widthBeforeSpace = 0;
        // Kept as the page height for the vertical anchoring in drawPage.
        this.wrapHeight = totalHeight;
        this.lastPage = 0;
        this.pageStarts[this.lastPage] = 0;
        this.currentPage = 0;
        int textLen = text.length;
        System.arraycopy(text, 0, this.textBuffer, 0, textLen);

        int lastSpace = 0;
        usedHeight = this.lineHeight;

        for (charIdx = 0; charIdx < textLen; ++charIdx) {
            if (this.textBuffer[charIdx] == '|') {
                // With lineHeight 23 and lineGap -6 the used height runs 23, 40, 57, 74, so with
                // totalHeight 60 the fourth line opens a new page.
                usedHeight += this.lineHeight + this.lineGap;
                if (usedHeight > totalHeight) {
                    this.textBuffer[charIdx] = '^';
                    ++this.lastPage;
                    this.pageStarts[this.lastPage] = charIdx + 1;
                    usedHeight = this.lineHeight;
                }
                lineWidth = 0;
            } else if (this.textBuffer[charIdx] == '^') {
                ++this.lastPage;
                this.pageStarts[this.lastPage] = charIdx + 1;
                usedHeight = this.lineHeight;
                lineWidth = 0;
            } else if (lineWidth > maxLineWidth) {
                usedHeight += this.lineHeight + this.lineGap;
                if (usedHeight > totalHeight) {
                    this.textBuffer[lastSpace] = '^';
                    ++this.lastPage;
                    this.pageStarts[this.lastPage] = lastSpace + 1;
                    usedHeight = this.lineHeight;
                } else {
                    this.textBuffer[lastSpace] = '|';
                }
                // Keeps the width measured after the break space, which carries over to the new
                // line.
                lineWidth = (short)(lineWidth - widthBeforeSpace);
            } else if (this.textBuffer[charIdx] == ' ') {
                lastSpace = charIdx;
                widthBeforeSpace = lineWidth;
                lineWidth = (short)(lineWidth + 6);
            } else {
                lineWidth = (short)(lineWidth + this.charWidth(this.textBuffer[charIdx]));
            }
        }
        // End sentinel, so the last page also has a pageStarts[currentPage + 1].
        this.pageStarts[this.lastPage + 1] = charIdx;
    }

    void drawPage(int pageIdx, int x, int y, int anchor, BoxPositioner box) {
        this.currentPage = pageIdx;
        int pageHeight = this.measureHeight(-1);

        if ((anchor & 20) != 0) {
            if ((anchor & 16) != 0) {
                y -= pageHeight - this.wrapHeight;
            } else if ((anchor & 4) != 0) {
                // Shift binds looser than minus, so this is (pageHeight - wrapHeight) >> 1.
                y -= pageHeight - this.wrapHeight >> 1;
            }
        }

        // Until the reveal completes, 3 - revealStep flips between 1 and 2. The visible prefix
        // therefore grows by 2, then 1, giving three chars per two calls.
        if (this.revealDone) {
            this.drawLineAt(-1, x, y, anchor, box, -1, false);
        } else {
            this.drawLineAt(-1, x, y, anchor, box, this.revealedChars, false);
            this.revealStep = 3 - this.revealStep;
            this.revealedChars += this.revealStep;
        }
    }

    /**
     * With extraGap 0 the gap is negative, so the line pitch is 17 for style 0 and 18 for style
     * 1. Other style values leave the settings unchanged.
     */
    void setStyle(byte fontStyle, int extraGap) {
        switch (fontStyle) {
            case 0: {
                this.lineHeight = 23;
                this.lineGap = extraGap - 6;
                this.fontId = 0;
                break;
            }
            case 1: {
                this.lineHeight = 23;
                this.lineGap = extraGap - 5;
                this.fontId = 125;
            }
        }
    }

    /**
     * arrowImage holds two arrows side by side, and clipping to half its width shows one of them.
     * The next-page arrow is drawn half a width to the left so its right half lands in the clip.
     * The saved clip is restored because clipRect only narrows it.
     */
    void drawScrollArrows(int x, int y, BoxPositioner box) {
        int savedClipX = Game.screenGraphics.getClipX();
        int savedClipY = Game.screenGraphics.getClipY();
        int savedClipW = Game.screenGraphics.getClipWidth();
        int savedClipH = Game.screenGraphics.getClipHeight();
        int arrowW = Game.arrowImage.getWidth();
        int arrowH = Game.arrowImage.getHeight();

        if (this.currentPage > 0) {
            Game.screenGraphics.clipRect(x + 5, y - 8, arrowW / 2, arrowH);
            Game.screenGraphics.drawImage(Game.arrowImage, x + 5, y - 8, 20);
            Game.screenGraphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }

        if (this.currentPage < this.lastPage) {
            int arrowX = x - 5 - 18;
            int arrowY = y - 8;
            Game.screenGraphics.clipRect(arrowX, arrowY, arrowW / 2, arrowH);
            Game.screenGraphics.drawImage(Game.arrowImage, arrowX - arrowW / 2, arrowY, 20);
            Game.screenGraphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * Counts only '|' breaks up to the first '^', so a single line measures 0. The result is the
     * height beyond the first line.
     */
    int measureHeight(int stringId) {
        int lineLength = this.pageStarts[this.currentPage + 1] - this.pageStarts[this.currentPage];
        char[] chars;

        if (stringId == -1) {
            chars = new char[lineLength];
            System.arraycopy(this.textBuffer, this.pageStarts[this.currentPage], chars, 0, lineLength);
        } else {
            chars = this.getText(stringId).toCharArray();
        }

        lineLength = chars.length;
        int totalHeight = 0;

        for (int charIdx = 0; charIdx < lineLength; ++charIdx) {
            if (chars[charIdx] == '|') {
                totalHeight += this.lineHeight + this.lineGap;
            }
            if (chars[charIdx] == '^') {
                return totalHeight;
            }
        }
        return totalHeight;
    }

    /**
     * Overrides box.height only for this draw and then restores it. Anchor 12 centres horizontally
     * and lifts by half a line.
     */
    void drawCentered(int x, int y, int height, BoxPositioner box) {
        int savedHeight = box.height;
        box.height = height;
        this.drawLineAt(-1, x, y, 12, box, -1, true);
        box.height = savedHeight;
    }

    String getText(int idx) {
        return Game.strings[idx];
    }
}
