public class Walker2 extends Actor {
	Player2 player;
	int startX;
	int endX;
	int targetY;
	int homeX;
	int homeY;
	byte direction;

	Walker2(int x, int y, byte subtype, int start, int end, byte dir) {
		super(x, y, subtype);
		player = Game.level.player;
		startX = start;
		endX = end;
		behavior = Game.idleBehavior;
		sprite = Game.sprites[5];
		homeX = x;
		homeY = y;
		direction = dir;
	}

	/**
	 * Sends the walker toward endX, shows message 118 for 2000 ms, and always returns true.
	 */
	boolean strike() {
		setTarget(endX);
		Game.level.startAnimation(2, 118, Game.viewport.width >> 1, (Game.viewport.lastY + (Game.viewport.height >> 1)) - 15, 2000);
		return true;
	}

	void setTarget(int target) {
		targetY = target;
		state = 1;
	}

	void reset() {
		state = 0;
		xPos = homeX;
		yPos = homeY;
	}

	/**
	 * Signals actors in layer 16 within 44 pixels horizontally and between startX - 50 and endX
	 * vertically, skipping those whose group already equals signal.
	 */
	void alertNearby(int signal) {
		int count = Game.level.layerSizes[16];
		for (int n = 0; n < count; n++) {
			Actor actor = (Actor) Game.level.layers[16][n];
			if (actor.xPos >= xPos - 44 && actor.xPos <= xPos + 44
					&& actor.yPos >= startX - 50 && actor.yPos <= endX
					&& actor.group != signal) {
				actor.alert(signal);
			}
		}

	}

	void update(long elapsed) {
		// While idle, sends signal 21 when the player is near and 18 otherwise.
		if (state == 0) {
			if (isPlayerNear()) {
				alertNearby(21);
			} else {
				alertNearby(18);
			}
			animate(16, elapsed);
			return;
		}
		timer += elapsed;
		if (timer <= 90L) {
			return;
		}
		int movingUp = 0;
		if (yPos < targetY) {
			yPos += 6;
			// When player.savedHeight is 23, the player's savedWidth moves with yPos.
			if (player.savedHeight == 23) {
				player.savedWidth = yPos;
				player.updateHitbox();
			}
			// Snaps to the target so the 6-pixel steps never overshoot. Example: yPos 106, target
			// 110 gives 112, snapped to 110.
			if (yPos >= targetY) {
				yPos = targetY;
				state = 0;
				if (player.savedHeight == 23) {
					Game.releaseKey(1);
					Game.releaseKey(2);
					player.savedWidth = yPos;
					player.setState(0);
					player.updateHitbox();
				}
				alertNearby(18);
				return;
			}
		}
		if (yPos > targetY) {
			movingUp = 1;
			yPos -= 6;
			if (player.savedHeight == 23) {
				player.savedWidth = yPos;
				player.updateHitbox();
			}
			if (yPos <= targetY) {
				yPos = targetY;
				state = 0;
				if (player.savedHeight == 23) {
					Game.releaseKey(1);
					Game.releaseKey(2);
					player.savedWidth = yPos;
					player.setState(0);
					player.updateHitbox();
				}
				alertNearby(18);
				return;
			}
		}
		// Signal 19 while moving up, 20 while moving down.
		if (movingUp != 0) {
			alertNearby(19);
		} else {
			alertNearby(20);
		}
	}
}
