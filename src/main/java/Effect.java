/**
 * Runs one on-screen message or prompt at a time. activate stores the parameters and restarts the
 * clock, tick gets elapsed milliseconds each frame and clears active when the effect ends, and
 * draw renders it by kind. kind gives value, slot, stage and limit their meaning. Kind 0 shows
 * value with a label chosen by slot for 1000 ms, and kind 1 pages text stage beside sprite value
 * while locking player input until a key set by the stage is held. Kind 2 shows text value for
 * limit ms, and kind 3 shows text stage until the level gate opens, then text limit until any key
 * is held.
 */
public class Effect {
	Sprite frames;
	Sprite iconSprite;
	boolean active;
	long startTime;
	long currentTime;
	int kind;
	int value;
	int slot;
	int stage;
	int limit;
	int counter;
	boolean done;

	Effect() {
		frames = Game.sprites[5];
	}

	void deactivate() {
		active = false;
	}

	void activate(int kind, int value, int slot, int stage, int limit) {
		startTime = Game.currentTimeMillis();
		currentTime = startTime;
		this.kind = kind;
		active = true;
		this.value = value;
		this.slot = slot;
		this.stage = stage;
		this.limit = limit;
		if (stage == 5) {
			Game.clearKeys();
		}
		// The object is reused, so every activate restarts at page 0 with done cleared; a done
		// left true from an earlier run would end a kind 1 effect on its first tick.
		counter = 0;
		done = false;
	}

	void tick(long elapsed) {
		currentTime += elapsed;

		Player2 player = Game.level.player;
		switch (kind) {
		case 0:
			if (currentTime - startTime > 1000L) {
				active = false;
			}
			break;

		case 1:
			// player.inputLocked stays true each tick until the key set by the stage is held.
			switch (stage) {
			case 0:
				player.inputLocked = true;
				if (Game.isKeyHeld(16)) {
					done = true;
				}
				break;

			case 1:
			case 4:
				player.inputLocked = true;
				if (Game.isKeyHeld(2)) {
					done = true;
					break;
				}
				break;

			case 2:
			case 6:
			case 7:
			case 9:
			case 10:
			case 11:
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			default:
				player.inputLocked = true;
				// These stages need any key plus 1000 ms of age, so a key already held when the
				// message appears cannot dismiss it within the first second.
				if (Game.anyKeyHeld() && currentTime - startTime > 1000L) {
					done = true;
					Game.releaseKey(16);
				}
				break;

			case 3:
			case 13:
			case 18:
				player.inputLocked = true;
				if (Game.isKeyHeld(1)) {
					done = true;
					break;
				}
				break;

			case 5:
			case 8:
				player.inputLocked = true;
				if (Game.isKeyHeld(4) || Game.isKeyHeld(8)) {
					done = true;
					break;
				}
				break;

			case 21:
				player.inputLocked = true;
				if (Game.isKeyHeld(1) || Game.isKeyHeld(2)) {
					done = true;
					break;
				}
				break;
			}
			// Each press below hud.lastPage advances counter and waits again. Example:
			// lastPage 2 needs three presses; then the viewport follows the player again.
			if (done) {
				// Input is unlocked on every press, but while pages remain the next tick locks it
				// again.
				player.inputLocked = false;
				if (counter < Game.hud.lastPage) {
					counter++;
					done = false;
				} else {
					active = false;
					// Undoes the viewport move that drawItem makes for value 999 and points the
					// view back at the player.
					Game.viewport.moved = false;
					Game.viewport.followEntity(Game.level.player, true);
				}
			}
			break;

		case 2:
			if (currentTime - startTime > limit) {
				active = false;
			}
			break;

		case 3:
			// There are two phases: with counter at 0 it polls isGateOpen and advances once, and
			// after that any held key unlocks the player and ends the effect.
			if (counter == 0) {
				if (Game.level.isGateOpen()) {
					counter++;
				}
				break;
			}
			if (Game.anyKeyHeld()) {
				player.inputLocked = false;
				active = false;
			}
			break;
		}
	}

	void draw(BoxPositioner positioner) {
		switch (kind) {
		case 0:
			short labelId = 0;
			switch (slot) {
			case 0:
				labelId = 105;
				break;

			case 1:
				labelId = 107;
				break;

			case 2:
				labelId = 106;
				break;
			}
			Game.hud.setStyle((byte) 1, 0);
			// Text 122 and the value line sit 7 pixels above and below the point a quarter of the
			// way down the box. Example: screenY 0 and height 200 give y 43 and 57.
			Game.hud.drawLineAt(122, positioner.screenX + (positioner.width >> 1), (positioner.screenY + (positioner.height >> 2)) - 7, 12, positioner, -1, false);
			String message = (new StringBuffer()).append(String.valueOf(value)).append(Game.hud.getText(labelId)).toString();
			Game.hud.drawString(message, positioner.screenX + (positioner.width >> 1), (positioner.screenY + (positioner.height >> 2)) + 7, 12, positioner, -1, false);
			break;

		case 1:
			drawItem(positioner);
			break;

		case 2:
			Game.hud.setStyle((byte) 1, 0);
			// Text 124 is drawn as one line at slot, stage shifted by the positioner's posX and
			// posY. Other ids are wrapped 30 pixels narrower than the box and centred vertically
			// on stage. Example: a measured height of 40 with stage 100 gives a top of 80.
			if (value == 124) {
				Game.hud.drawLineAt(value, slot - positioner.posX, stage - positioner.posY, 12, positioner, -1, false);
				break;
			}
			Game.hud.wrapText(value, positioner.width - 30, positioner.height);
			Game.hud.drawPage(0, slot, stage - (Game.hud.measureHeight(-1) >> 1), 8, positioner);
			break;

		case 3:
			drawPrompt(positioner);
			break;
		}
	}

	void drawItem(BoxPositioner positioner) {
		short iconWidth;
		// Value 999 means no icon, so the text gets the full width; nonzero slot and limit also
		// move the viewport to that point.
		if (value == 999) {
			iconWidth = 0;
			if (slot != 0 && limit != 0) {
				Game.viewport.moved = true;
				Game.viewport.setTargetRaw(slot, limit);
			}
		} else {
			iconSprite = Game.sprites[value];
			iconWidth = iconSprite.widths[slot];
		}
		Game.hud.setStyle((byte) 1, 0);
		Game.hud.wrapText(stage, Game.level.camera.width - 16 - iconWidth, Game.level.camera.height);
		Game.hud.currentPage = counter;
		// The box is the text height plus 36, or the icon height if that is taller, and it is
		// centred vertically. Example: height 200 and boxHeight 60 put its top at screenY + 70,
		// and the border is drawn one pixel outside it.
		int boxHeight = Game.hud.measureHeight(-1) + 36;
		Game.setColorRgb(0, 0, 0);
		if (value != 999) {
			short iconHeight = Game.sprites[value].heights[slot];
			if (iconHeight > boxHeight) {
				boxHeight = iconHeight;
			}

			Game.fillRectangle(3, positioner.screenY + ((positioner.height - boxHeight) >> 1), positioner.width - 8, boxHeight);
			iconSprite.drawInViewOrScreen(slot, positioner.screenY + 5, positioner.height - iconSprite.heights[slot] >> 1, 0, positioner, true);
			Game.hud.drawPage(counter, iconWidth + 10, positioner.screenY, 4, positioner);
			Game.setColorRgb(229, 176, 82);
			Game.drawRectangle(3, (positioner.screenY + ((positioner.height - boxHeight) >> 1)) - 1, positioner.width - 6, boxHeight + 2);
		} else {
			Game.fillRectangle(4, (positioner.screenY + ((positioner.height - boxHeight) >> 1)) - 50, positioner.width - 8, boxHeight);
			Game.hud.drawPage(counter, iconWidth + 10, positioner.screenY - 50, 4, positioner);
			Game.setColorRgb(229, 176, 82);
			Game.drawRectangle(3, ((positioner.screenY + ((positioner.height - boxHeight) >> 1)) - 1) - 50, positioner.width - 6, boxHeight + 2);
		}
	}

	void drawPrompt(BoxPositioner positioner) {
		if (counter == 0) {
			Game.setColorRgb(0, 0, 0);
			Game.fillRectangle(150, 261, 90, 20);
			Game.fillRectangle((positioner.width >> 1) - 100, positioner.screenY + Game.gameAreaHeight - 32, 200, 20);
			Game.hud.setStyle((byte) 1, 0);
			Game.hud.wrapText(stage, Game.viewport.width - 16, Game.level.camera.height);
			Game.hud.drawPage(0, Game.viewport.width >> 1, positioner.screenY, 8, positioner);
		} else {
			Game.hud.setStyle((byte) 1, 0);
			Game.hud.wrapText(limit, Game.viewport.width - 16, Game.level.camera.height);
			Game.hud.drawPage(0, Game.viewport.width >> 1, positioner.screenY, 8, positioner);
		}
	}
}
