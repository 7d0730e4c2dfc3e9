/*
 * Runs a six-state menu on top of the game loop. Each frame handleInput reads held keys and does
 * one of three things: it moves selectedIndex within itemCounts[state], passes a confirm key to
 * dispatchState for that state's action, or backs out to an earlier screen. paint then draws the
 * current state, with drawSubScreen and drawImageList taking states 4 and 5. initMenus fills
 * menuItems and dialogTextIds once, and toggleOptions rewrites option ids in place so the drawn
 * label follows its flag. A separate path keyed on screenType (updateTimers, paintBackground) runs
 * on a 500 ms blink and a 4000 ms page timer. All text goes through the shared TextRenderer, whose
 * style and page state each draw call sets before use.
 */
import javax.microedition.lcdui.Image;

/**
 * Menu screens. state indexes the itemCounts and menuItems rows: 0 main menu, 1 options, 2 level
 * list, 3 dialog picked by dialogId, 4 text page picked by pendingState, 5 image list. Each
 * menuItems entry is a string id that is both drawn and switched on as the item's action.
 */
public class GameScreen {
    /**
     * The same object as Game.hud, so the style, anchorY and page state set here stay in effect
     * for any other code that draws through Game.hud.
     */
    TextRenderer textRenderer;
    /**
     * Image shown in state 5. It is set to null before each load and when leaving the list. If a
     * load throws, it stays null.
     */
    Image image;
    /**
     * -1 means there was no previous frame, so the first updateTimers call after reset adds a zero
     * delta.
     */
    long lastTime;
    long blinkTimer;
    boolean blinkState;
    long elapsedTime;
    /**
     * Grows only while screenType is 1. Each time it passes 4000 ms it moves scrollPos on and
     * restarts from 0.
     */
    long pageTimer;
    int state;
    int[] itemCounts;
    /**
     * In states 0 to 3 this is the row in menuItems[state]. In state 5 it is the image index,
     * which is also the index into Game.urls.
     */
    int selectedIndex;
    int[][] menuItems;
    int[] dialogTextIds;
    int dialogId;
    /**
     * Used two ways: in state 4 it picks the page drawSubScreen draws (0 to 4), and during dialog
     * 4 it keeps the image index to return to in state 5.
     */
    int pendingState;
    int screenType;
    int frameCounter;
    int reserved;
    /**
     * Page index passed to drawPage, kept between 0 and textRenderer.lastPage.
     */
    int scrollPos;
    /**
     * Static, so it outlives this object. dispatchState saves the main-menu row, enterMainMenu
     * restores it, and resuming play resets it to 0.
     */
    public static int lastSelected;

    GameScreen() {
        this.itemCounts = new int[6];
        // Six rows, one per state. Seven columns fit the longest row, the main menu when
        // moreGamesFlag is nonzero.
        this.menuItems = new int[6][7];
        this.dialogTextIds = new int[5];
        // Game.hud, Game.moreGamesFlag and the sound, vibration and hint flags must be set before
        // construction, because initMenus reads them here.
        this.textRenderer = Game.hud;
        this.initMenus();
    }

    /**
     * Clears the screen to black and restarts every timer. screenType returns to 0 only when
     * fullReset is true.
     */
    void reset(boolean fullReset) {
        Game.setColorRgb(0, 0, 0);
        Game.fillRectangle(0, 0, Game.screenWidth, Game.screenHeight);

        if (fullReset) {
            this.screenType = 0;
        }

        this.lastTime = -1L;
        this.blinkTimer = 0L;
        this.pageTimer = 0L;
        this.elapsedTime = 0L;
    }

    void handleInput() {
        // Key 16384 leaves the current screen. States 1 to 5 step back inside the menu; state 0,
        // the only other value set here, resumes play.
        if (Game.isKeyHeld(16384)) {
            if (this.state == 3 || this.state == 2 || this.state == 1 || this.state == 5 || this.state == 4) {
                if (this.state == 3 && this.dialogId == 3) {
                    this.state = 1;
                    this.selectedIndex = 0;
                    Game.clearKeys();
                } else if (this.state == 3 && this.dialogId == 4 && Game.moreGamesFlag == 3) {
                    this.state = 5;
                    this.selectedIndex = this.pendingState;
                    Game.clearKeys();
                } else if (this.state == 5) {
                    this.image = null;
                    System.gc();
                    this.state = 0;
                    this.selectedIndex = 4;
                    Game.clearKeys();
                    Game.level.needsBackgroundDraw = true;
                } else {
                    this.enterMainMenu();
                    Game.clearKeys();
                }
            } else {
                // Resumes the level: clears inMenu and both pause flags, and forces a redraw so
                // the game scene replaces the menu.
                Game.inMenu = false;
                Game.level.markDirty();
                Game.level.needsBackgroundDraw = true;
                Game.level.paused = false;
                Game.gameState.savedPaused = false;
                GameScreen.lastSelected = 0;
                Game.clearKeys();
            }
        } else if (this.state == 4) {
            // Text pages react only to scroll keys, and handleScroll clears every key on each
            // call.
            this.handleScroll();
        } else {
            // up
            if (Game.isKeyHeld(1)) {
                // Up does nothing in state 5, but the key is still released. Selection wraps from
                // 0 to itemCounts[state] - 1, for example to row 4 in a five-row menu.
                if (this.state != 5) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = this.itemCounts[this.state] - 1;
                    }
                }
                Game.releaseKey(1);
            }
            // down
            if (Game.isKeyHeld(2) && this.state != 5) {
                ++this.selectedIndex;
                if (this.selectedIndex == this.itemCounts[this.state]) {
                    this.selectedIndex = 0;
                }
                Game.releaseKey(2);
            }
            // Key 16 confirms through dispatchState in every state, including state 5, where it
            // opens the link dialog.
            if (Game.isKeyHeld(16)) {
                this.dispatchState();
                Game.clearKeys();
            }
            // Key 8192 acts like key 16 outside state 5. In state 5 it cycles through the three
            // images: indices 0 and 1 load game_0.png and game_1.png, and index 2 loads logo.png.
            if (Game.isKeyHeld(8192)) {
                if (this.state != 5) {
                    this.dispatchState();
                } else {
                    ++this.selectedIndex;
                    if (this.selectedIndex == this.itemCounts[this.state]) {
                        this.selectedIndex = 0;
                    }
                    this.image = null;
                    try {
                        this.image = (this.selectedIndex < 2)
                                ? Image.createImage("/game_" + String.valueOf(this.selectedIndex) + ".png")
                                : Image.createImage("/logo.png");
                    }
                    catch (Exception exception) {}
                }
                Game.clearKeys();
            }
        }
    }

    /**
     * Delta is the wall time since the previous call, or 0 on the first call after reset.
     */
    void updateTimers() {
        long deltaTime = 0L;
        long currentTime = Game.currentTimeMillis();
        if (this.lastTime != -1L) {
            deltaTime = currentTime - this.lastTime;
        }
        // When screenType is 1 the text pages itself. Every 4000 ms it wraps to 0 from the last
        // page, or moves on one page once the reveal is done. With lastPage 2, scrollPos goes 0,
        // 1, 2, 0.
        if (this.screenType == 1) {
            this.pageTimer += deltaTime;
            if (this.pageTimer > 4000L) {
                this.textRenderer.setStyle((byte)1, 0);
                if (this.scrollPos == this.textRenderer.lastPage) {
                    this.scrollPos = 0;
                } else if (this.textRenderer.revealDone) {
                    ++this.scrollPos;
                    if (this.scrollPos > this.textRenderer.lastPage) {
                        --this.scrollPos;
                    }
                }
                this.pageTimer = 0L;
            }
        }
        // blinkState flips each time more than 500 ms have built up, and paintBackground draws its
        // line only while it is true.
        this.blinkTimer += deltaTime;
        if (this.blinkTimer > 500L) {
            this.blinkTimer = 0L;
            this.blinkState = !this.blinkState;
        }
        this.lastTime = currentTime;

        // Key 16 here sets Game.stateId to 2. If levelIndex is still -1 it first becomes 0;
        // otherwise an active gameState sets pendingReset.
        if (Game.isKeyHeld(16)) {
            if (Game.levelIndex == -1) {
                Game.levelIndex = 0;
            } else if (Game.gameState.active) {
                Game.pendingReset = true;
            }
            Game.stateId = 2;
            Game.releaseKey(16);
        }
    }

    /**
     * screenType 0 clears a fixed 240x320 area and draws sprite sheet 7 if it is loaded. Any other
     * screenType draws no background here. While blinkState is true, string 104 is drawn with
     * anchor 24 (bits 16 and 8): centred on the viewport's midpoint and lifted one lineHeight
     * above Game.screenHeight.
     */
    void paintBackground() {
        BoxPositioner coords = Game.viewport;
        switch (this.screenType) {
            default:
                break;
            case 0: {
                Game.screenGraphics.setColor(0);
                Game.screenGraphics.fillRect(0, 0, 240, 320);
                if (Game.sprites != null && Game.sprites[7] != null) {
                    Game.sprites[7].drawSheet(0, 20, 0);
                }
                break;
            }
        }
        if (this.blinkState) {
            if (Game.languageIndex != 1) {
                this.textRenderer.setStyle((byte)0, 0);
            } else {
                this.textRenderer.setStyle((byte)1, 0);
            }
            this.textRenderer.drawLineAt(104, (coords.width + coords.screenX) >> 1, Game.screenHeight,
                    24, coords, -1, false);
        }
    }

    /**
     * Only state 0 saves lastSelected, so going back to the main menu restores the row that was
     * chosen. State 4 has no case, because handleInput sends it to handleScroll.
     */
    void dispatchState() {
        if (this.state == 0) {
            lastSelected = this.selectedIndex;
        }
        switch (this.state) {
            case 0: {
                this.dispatchMenuItem();
                break;
            }
            case 1: {
                this.toggleOptions();
                break;
            }
            case 2: {
                this.startSelectedLevel();
                break;
            }
            case 3: {
                this.answerDialog();
                break;
            }
            case 5: {
                this.openLinkDialog();
            }
        }
    }

    /**
     * Switches on the string id in the row rather than the row index, so it works with both
     * main-menu layouts from initMenus.
     */
    void dispatchMenuItem() {
        switch (this.menuItems[0][this.selectedIndex]) {
            case 54: {
                this.state = 3;
                // The dialog opens on its second item, so selecting at once takes the
                // non-confirming branch of answerDialog.
                this.selectedIndex = 1;
                this.dialogId = 1;
                break;
            }
            // Id 55 opens text page 1, and id 53 below opens page 0. Both set anchorY 20 pixels
            // above the viewport bottom.
            case 55: {
                this.state = 4;
                this.textRenderer.anchorY = Game.viewport.height - 20;
                this.pendingState = 1;
                break;
            }
            case 110: {
                this.state = 2;
                // The level list shows all 6 entries once isRegisterSet(8), otherwise unlockedLevels
                // entries.
                if (Game.isRegisterSet(8)) {
                    this.itemCounts[2] = 6;
                } else {
                    this.itemCounts[2] = Game.unlockedLevels;
                }
                this.selectedIndex = 0;
                break;
            }
            case 53: {
                this.state = 4;
                this.textRenderer.anchorY = Game.viewport.height - 20;
                this.pendingState = 0;
                break;
            }
            case 57: {
                this.state = 1;
                this.selectedIndex = 0;
                break;
            }
            // Id 125 does one of three things depending on moreGamesFlag. With 1 it shows text
            // page 3; with 3 it opens the image list on game_0.png; with any other value it opens
            // dialog 4 on its first item.
            case 125: {
                if (Game.moreGamesFlag == 1) {
                    this.state = 4;
                    this.pendingState = 3;
                    break;
                }
                if (Game.moreGamesFlag == 3) {
                    this.image = null;
                    System.gc();
                    this.state = 5;
                    this.selectedIndex = 0;
                    try {
                        this.image = Image.createImage("/game_" + String.valueOf(this.selectedIndex) + ".png");
                    }
                    catch (Exception exception) {}
                    break;
                }
                this.state = 3;
                this.selectedIndex = 0;
                this.dialogId = 4;
                break;
            }
            // Id 58 opens the scores page, pendingState 2.
            case 58: {
                this.state = 4;
                this.pendingState = 2;
            }
        }
    }

    /**
     * Sets the dialog target to Game.urls[selectedIndex] and saves that index in pendingState for
     * the way back. Dialog 4 then opens on row 0, id 74, which answerDialog treats as the
     * accepting choice.
     */
    void openLinkDialog() {
        this.state = 3;
        Game.moreGamesUrl = Game.urls[this.selectedIndex];
        this.pendingState = this.selectedIndex;
        this.selectedIndex = 0;
        this.dialogId = 4;
        Game.level.needsBackgroundDraw = true;
    }

    /**
     * Row id 74 takes the first branch: dialog 1 sets stateId 13, dialog 3 clears the scores and
     * returns to the main menu, and dialog 4 hands the URL to the platform. Any other row (75)
     * takes the second branch, which returns to the screen the dialog came from.
     */
    void answerDialog() {
        if (this.menuItems[3][this.selectedIndex] == 74) {
            switch (this.dialogId) {
                case 1: {
                    Game.stateId = 13;
                    break;
                }
                case 3: {
                    this.clearScores();
                    this.enterMainMenu();
                    break;
                }
                case 4: {
                    try {
                        // Hand the URL to the platform, then shut the MIDlet down.
                        EA_MoHA_MIDlet.instance.platformRequest(Game.moreGamesUrl);
                        Thread.sleep(500);
                        Thread.yield();
                        EA_MoHA_MIDlet.instance.destroyApp(true);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            switch (this.dialogId) {
                case 1: {
                    this.enterMainMenu();
                    break;
                }
                case 3: {
                    this.state = 1;
                    this.selectedIndex = 0;
                    break;
                }
                case 4: {
                    if (Game.moreGamesFlag == 3) {
                        this.state = 5;
                        Game.clearKeys();
                        this.selectedIndex = this.pendingState;
                        break;
                    }
                    this.enterMainMenu();
                }
            }
        }
    }

    /**
     * Each option has a pair of ids that flips with its flag, so the drawn label matches the
     * setting: sound shows 47 when on and 48 when off. Id 59 opens dialog 3 on its second item.
     */
    void toggleOptions() {
        switch (this.menuItems[1][this.selectedIndex]) {
            case 47:
            case 48: {
                Game.soundOn = !Game.soundOn;
                if (Game.soundOn) {
                    this.menuItems[1][this.selectedIndex] = 47;
                    break;
                }
                this.menuItems[1][this.selectedIndex] = 48;
                break;
            }
            case 49:
            case 50: {
                Game.vibrationOn = !Game.vibrationOn;
                if (Game.vibrationOn) {
                    this.menuItems[1][this.selectedIndex] = 49;
                    // Turning this option on also calls vibrate straight away.
                    Game.vibrate();
                    break;
                }
                this.menuItems[1][this.selectedIndex] = 50;
                break;
            }
            case 51:
            case 52: {
                Game.hintsOn = !Game.hintsOn;
                if (Game.hintsOn) {
                    this.menuItems[1][this.selectedIndex] = 51;
                    break;
                }
                this.menuItems[1][this.selectedIndex] = 52;
                break;
            }
            case 59: {
                this.state = 3;
                this.selectedIndex = 1;
                this.dialogId = 3;
            }
        }
    }

    /**
     * Rows map one-to-one to level indices, since menuItems[2] holds ids 98 to 103 in order.
     * Clearing gameState.active and setting stateId 2 hands control to the level.
     */
    void startSelectedLevel() {
        Game.inMenu = false;
        Game.level.markDirty();
        Game.level.paused = false;
        Game.gameState.active = false;
        Game.level.needsBackgroundDraw = true;
        Game.levelIndex = this.selectedIndex;
        Game.soundPlayer.onResume();
        Game.clearKeys();
        Game.stateId = 2;
    }

    /**
     * Fills a 14-pixel strip along the bottom in whatever colour was set last. A further block is
     * filled while the player state is 19 or 20.
     */
    void fillBottomStrip(BoxPositioner coords) {
        int stripHeight = 14;
        Game.fillRectangle(0, Game.screenHeight - stripHeight, Game.screenWidth, stripHeight);
        if (Game.level.getPlayerState() == 19 || Game.level.getPlayerState() == 20) {
            Game.fillRectangle(0, 155, 45, 40);
        }
    }

    /**
     * States 4 and 5 have their own painters. Every other state draws a vertically centred list of
     * menuItems[state].
     */
    void paint(BoxPositioner coords) {
        if (this.state == 4) {
            this.drawSubScreen(coords);
            return;
        }
        if (this.state == 5) {
            this.drawImageList(coords);
            return;
        }
        this.fillBottomStrip(coords);
        int yStart = 0;
        // With style 0 and gap 0 the pitch is 17, so yStart = 3 * 17 - 5 = 46 pushes the two
        // dialog rows below the dialog text.
        if (this.state == 3) {
            this.textRenderer.setStyle((byte)0, 0);
            // Dialog text comes from dialogTextIds[dialogId], and only indices 1, 3 and 4 are
            // reached.
            this.textRenderer.wrapText(this.dialogTextIds[this.dialogId], coords.width - 10, coords.height);
            this.textRenderer.drawPage(0, coords.width >> 1, coords.screenY + 40, 8, coords);
            yStart = (this.textRenderer.lineHeight + this.textRenderer.lineGap) * 3 - 5;
        } else {
            yStart = 10;
        }
        this.textRenderer.setStyle((byte)0, 3);
        // Style 0 with gap 3 gives a pitch of 20. Five rows give menuHeight = 5 * 20 - 2 * (-3) =
        // 106; the level list always uses 100. The first row then sits at (screenHeight -
        // menuHeight) / 2 + yStart.
        int menuHeight = this.state == 2 ? 100 : this.itemCounts[this.state] * (this.textRenderer.lineHeight + this.textRenderer.lineGap) - 2 * this.textRenderer.lineGap;
        for (int i = 0; i < this.itemCounts[this.state]; ++i) {
            this.textRenderer.setStyle((byte)0, 3);
            int textWidth = this.textRenderer.drawLineAt(this.menuItems[this.state][i],
                    Game.screenWidth >> 1,
                    (Game.screenHeight - menuHeight >> 1) + i * (this.textRenderer.lineHeight + this.textRenderer.lineGap) + yStart,
                    12, coords, -1, false);
            // The selected row gets a red underline 10 pixels below its y, 8 pixels wider than the
            // text and centred. Text 60 wide gives a 68-pixel line starting at (screenWidth - 68)
            // / 2.
            if (i == this.selectedIndex) {
                textWidth += 8;
                Game.setColorRgb(255, 0, 0);
                int lineY = (Game.screenHeight - menuHeight >> 1) + i * (this.textRenderer.lineHeight + this.textRenderer.lineGap) + yStart + 10;
                int lineX = Game.screenWidth - textWidth >> 1;
                Game.drawLine(lineX, lineY, lineX + textWidth, lineY);
            }
        }
        Game.drawOptionalLabels(115, 113);
    }

    /**
     * With moreGamesFlag nonzero the main menu has seven rows, adding 110 first and 125; otherwise
     * it has five. The order matters, because lastSelected and the return to row 4 from state 5
     * store row indices.
     */
    void initMenus() {
        if (Game.moreGamesFlag != 0) {
            this.menuItems[0][0] = 110;
            this.menuItems[0][1] = 58;
            this.menuItems[0][2] = 57;
            this.menuItems[0][3] = 53;
            this.menuItems[0][4] = 125;
            this.menuItems[0][5] = 55;
            this.menuItems[0][6] = 54;
            this.itemCounts[0] = 7;
        } else {
            this.menuItems[0][0] = 58;
            this.menuItems[0][1] = 57;
            this.menuItems[0][2] = 53;
            this.menuItems[0][3] = 55;
            this.menuItems[0][4] = 54;
            this.itemCounts[0] = 5;
        }
        // All dialogs share rows 74 and 75. answerDialog compares against 74.
        this.menuItems[3][0] = 74;
        this.menuItems[3][1] = 75;
        this.itemCounts[3] = 2;
        this.menuItems[1][0] = Game.soundOn ? 47 : 48;
        this.menuItems[1][1] = Game.vibrationOn ? 49 : 50;
        this.menuItems[1][2] = Game.hintsOn ? 51 : 52;
        this.itemCounts[1] = 3;
        this.menuItems[2][0] = 98;
        this.menuItems[2][1] = 99;
        this.menuItems[2][2] = 100;
        this.menuItems[2][3] = 101;
        this.menuItems[2][4] = 102;
        this.menuItems[2][5] = 103;
        // Only a starting value. dispatchMenuItem recounts the level list each time id 110 opens
        // it.
        this.itemCounts[2] = Game.unlockedLevels;
        this.itemCounts[5] = 3;
        this.dialogTextIds[0] = 79;
        this.dialogTextIds[1] = 79;
        this.dialogTextIds[2] = 76;
        this.dialogTextIds[3] = 80;
        this.dialogTextIds[4] = 127;
    }

    /**
     * Restores the saved main-menu row and resets scrollPos, so the next text page opens on page
     * 0.
     */
    void enterMainMenu() {
        Game.inMenu = true;
        Game.level.markDirty();
        Game.level.needsBackgroundDraw = true;
        this.state = 0;
        this.selectedIndex = GameScreen.lastSelected;
        this.textRenderer.setStyle((byte)0, 0);
        this.scrollPos = 0;
    }

    /**
     * pendingState 0 shows string 34, and any other value shows 35. The page starts at y 77 and
     * leaves 75 pixels below, so a 320-pixel screen gives a height of 168. wrapText rebuilds the
     * pages on every paint and resets currentPage; drawPage then sets it to scrollPos.
     */
    void drawTextPage(BoxPositioner coords) {
        int stringId = this.pendingState == 0 ? 34 : 35;
        int pageTop = 77;
        int pageHeight = Game.screenHeight - pageTop - 75;
        this.textRenderer.setStyle((byte)1, 0);
        this.textRenderer.wrapText(stringId, 220, pageHeight);
        this.textRenderer.drawPage(this.scrollPos, coords.width + coords.screenX >> 1, pageTop, 12, coords);
        this.textRenderer.drawScrollArrows(coords.width + coords.screenX >> 1, Game.screenHeight - 75 + 12, coords);
    }

    void drawScores(BoxPositioner coords) {
        this.textRenderer.setStyle((byte)1, 0);
        int emptyCount = 0;
        // A negative bestScores entry means no score. Only recorded levels get a row, at a pitch of
        // lineHeight * 2 - 12 = 34 with style 1.
        for (int i = 0; i < 6; ++i) {
            if (Game.bestScores[i] >= 0L) {
                this.textRenderer.drawLineAt(98 + i, 1, 40 + coords.screenY + i * ((this.textRenderer.lineHeight << 1) - 12),
                        2, coords, -1, false);
                Game.drawRankIcon(true, i, 167, 40 + coords.screenY + i * ((this.textRenderer.lineHeight << 1) - 12), 0L);
                String timeText = String.valueOf(Game.bestScores[i]);
                this.textRenderer.drawString(timeText, coords.width + coords.screenX - 25 + 25,
                        40 + coords.screenY + i * ((this.textRenderer.lineHeight << 1) - 12),
                        1, coords, -1, false);
            } else {
                ++emptyCount;
            }
        }
        // When all six slots are empty, one fixed message is drawn as four black copies offset by
        // a pixel, then one coloured copy on top. This is the same outline that
        // TextRenderer.drawString uses.
        if (emptyCount == 6) {
            String message = "\u65e0\u6700\u597d\u6210\u7ee9!";
            Game.screenGraphics.setColor(0);
            Game.screenGraphics.drawString(message, 71, 161, 68);
            Game.screenGraphics.drawString(message, 71, 159, 68);
            Game.screenGraphics.drawString(message, 73, 161, 68);
            Game.screenGraphics.drawString(message, 73, 159, 68);
            Game.screenGraphics.setColor(231, 211, 132);
            Game.screenGraphics.drawString(message, 72, 160, 68);
        }
    }

    /**
     * pendingState 0 and 1 draw text pages and 2 draws the scores. 3 and 4 wrap strings 126 and
     * 127 and show only their first page. Other values draw only the strip.
     */
    void drawSubScreen(BoxPositioner coords) {
        this.fillBottomStrip(coords);
        Game.drawOptionalLabels(-1, 113);
        switch (this.pendingState) {
            default:
                break;
            case 0:
            case 1: {
                this.drawTextPage(coords);
                break;
            }
            case 2: {
                this.drawScores(coords);
                Game.drawOptionalLabels(-1, 113);
                break;
            }
            case 3: {
                this.textRenderer.setStyle((byte)1, 0);
                this.textRenderer.wrapText(126, coords.width + coords.screenX - 20, coords.height);
                this.textRenderer.drawPage(0, coords.width + coords.screenX >> 1, -10 + coords.screenY, 12, coords);
                break;
            }
            case 4: {
                this.textRenderer.setStyle((byte)1, 0);
                this.textRenderer.wrapText(127, coords.width + coords.screenX - 20, coords.height);
                this.textRenderer.drawPage(0, coords.width + coords.screenX >> 1, -10 + coords.screenY, 12, coords);
            }
        }
    }

    /**
     * Indices 0 and 1 draw the image top-centred at y 30 (anchor 17) with text 128. Index 2
     * centres it on the screen (anchor 3) with text 129.
     */
    void drawImageList(BoxPositioner coords) {
        Game.setColorRgb(0, 0, 0);
        Game.fillRectangle(0, 0, Game.screenWidth, Game.screenHeight);
        int textId = 0;
        if (this.selectedIndex < 2) {
            Game.screenGraphics.drawImage(this.image, Game.screenWidth >> 1, 30, 17);
            this.fillBottomStrip(coords);
            textId = 128;
        } else {
            Game.screenGraphics.drawImage(this.image, Game.screenWidth >> 1, Game.screenHeight >> 1, 3);
            this.fillBottomStrip(coords);
            textId = 129;
        }
        this.textRenderer.setStyle((byte)1, 0);
        this.textRenderer.wrapText(textId, 230, 50);
        this.textRenderer.drawPage(0, coords.width + coords.screenX >> 1, Game.screenHeight - 70, 24, coords);
        Game.drawOptionalLabels(112, 113);
    }

    void handleScroll() {
        // Moves to the next page only after the current one is fully revealed, clamped to
        // lastPage, and up clamps at 0. Keys are cleared on every call, so one press moves one
        // page.
        if ((Game.isKeyHeld(16) || Game.isKeyHeld(2)) && this.textRenderer.revealDone) {
            ++this.scrollPos;
            if (this.scrollPos > this.textRenderer.lastPage) {
                --this.scrollPos;
            }
        }
        if (Game.isKeyHeld(1)) {
            --this.scrollPos;
            if (this.scrollPos < 0) {
                this.scrollPos = 0;
            }
        }
        Game.clearKeys();
    }

    /**
     * Called only from answerDialog, when dialog 3 is accepted.
     */
    void clearScores() {
        for (int i = 0; i < 6; ++i) {
            // -1 marks a level without a score, and drawScores skips it.
            Game.bestScores[i] = -1L;
        }
    }
}
