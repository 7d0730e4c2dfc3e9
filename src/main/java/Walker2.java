public class Walker2 extends Actor {
	Player2 player;
	int topY;
	int bottomY;
	int targetY;
	int homeX;
	int homeY;
	byte messageId;

	Walker2(int x, int y, byte subtype, int start, int end, byte message) {
		super(x, y, subtype);
		player = Game.level.player;
		topY = start;
		bottomY = end;
		sequences = Game.sequencesC;
		tiles = Game.sprites[5];
		homeX = x;
		homeY = y;
		messageId = message;
	}

	/**
	 * Sends the walker toward bottomY, shows message 118 for 2000 ms, and always returns true.
	 */
	boolean activate() {
		setTarget(bottomY);
		Game.level.startAnimation(2, 118, Game.viewport.width >> 1, (Game.viewport.screenY + (Game.viewport.height >> 1)) - 15, 2000);
		return true;
	}

	void setTarget(int target) {
		targetY = target;
		status = 1;
	}

	void resetState() {
		status = 0;
		posX = homeX;
		posY = homeY;
	}

	/**
	 * Signals actors in layer 16 within 44 pixels horizontally and between topY - 50 and bottomY
	 * vertically, skipping those whose sequence already equals signal.
	 */
	void alertNearby(int signal) {
		int size = Game.level.layerSizes[16];
		for (int n = 0; n < size; n++) {
			Actor actor = (Actor) Game.level.layers[16][n];
			if (actor.posX >= posX - 44 && actor.posX <= posX + 44
					&& actor.posY >= topY - 50 && actor.posY <= bottomY
					&& actor.sequenceIndex != signal) {
				actor.start(signal);
			}
		}

	}

	void advance(long elapsed) {
		// While idle, sends signal 21 when the player is near and 18 otherwise.
		if (status == 0) {
			if (anyDone()) {
				alertNearby(21);
			} else {
				alertNearby(18);
			}
			advanceSequence(16, elapsed);
			return;
		}
		this.elapsed += elapsed;
		if (this.elapsed <= 90L) {
			return;
		}
		int movingUp = 0;
		if (posY < targetY) {
			posY += 6;
			// While the player is in status 23 (riding), its posY moves with this posY.
			if (player.status == 23) {
				player.posY = posY;
				player.updateHitbox();
			}
			// Snaps to the target so the 6-pixel steps never overshoot. Example: posY 106, target
			// 110 gives 112, snapped to 110.
			if (posY >= targetY) {
				posY = targetY;
				status = 0;
				if (player.status == 23) {
					Game.releaseKey(1);
					Game.releaseKey(2);
					player.posY = posY;
					player.setState(0);
					player.updateHitbox();
				}
				alertNearby(18);
				return;
			}
		}
		if (posY > targetY) {
			movingUp = 1;
			posY -= 6;
			if (player.status == 23) {
				player.posY = posY;
				player.updateHitbox();
			}
			if (posY <= targetY) {
				posY = targetY;
				status = 0;
				if (player.status == 23) {
					Game.releaseKey(1);
					Game.releaseKey(2);
					player.posY = posY;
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
