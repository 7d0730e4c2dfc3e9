/**
 * Runs an action when the player's position lies inside a rectangle read from level data, with
 * kind2 choosing the action. advance drives a small status machine. In status 0, entering fires
 * doAction; in status 1, tick runs each frame while the player stays inside, and leaving calls
 * finish to return to 0. Status 2 leaves the zone inert until resetState. The actions write
 * straight into the shared player, viewport, level and engine state.
 */
class TriggerZone extends GroupEntry {
	Player2 owner = Game.level.player;
	byte kind2;
	int minX, minY, maxX, maxY;
	boolean repeat, forward, hasItem;
	int posX2, posY2;
	int cellX, cellY;
	long elapsed;
	
	TriggerZone(int x, int y, byte kind) {
		super(x, y, kind);
	}
	
	/**
	 * Any status other than 0 or 1, such as 2, makes this a no-op whether the player is inside or
	 * not.
	 */
	void advance(long dt) {
		// true while the player stands inside the zone
		boolean inside = minX <= owner.posX && minY <= owner.posY && owner.posX <= maxX && owner.posY <= maxY;
		if (inside) {
			if (status == 0) {
				doAction();
			} else if (status == 1) {
				tick(dt);
			}
		} else if (status == 1) {
			finish();
		}
	}
	
	void readData() {
		kind2 = Game.readUnsignedByte();
		// Reads must keep this order: minX, maxX, minY, maxY. Edges are offsets from the zone's
		// position and are inclusive, so posX 100 with offsets 10 and 40 spans x 110 to 140.
		minX = posX + Game.readUnsignedShort();
		maxX = posX + Game.readUnsignedShort();
		minY = posY + Game.readUnsignedShort();
		maxY = posY + Game.readUnsignedShort();
		repeat = Game.readBoolean();
		forward = Game.readBoolean();
		hasItem = Game.readBoolean();
		posX2 = Game.readLeInt();
		posY2 = Game.readLeInt();
		cellX = Game.readLeInt();
		cellY = Game.readLeInt();
	}
	
	void doAction() {
		ActionRunner ar;
		// Each guard here returns before status changes, so the zone stays at 0 and retries on the
		// next advance while the player remains inside.
		if (kind2 == 4) {
			if (owner.status == 3 || owner.status == 15)
				return;

			if (Game.engine.isBusy())
				return;
			
			// cellX also picks which entity may block firing: 0 checks the first runner in layer
			// 10, 30 checks the climber in layer 5.
			if (cellX == 0) {
				ar = (ActionRunner) Game.level.layers[10][0];
				if (ar.status != 0)
					return;
			}

			if (cellX == 30) {
				LedgeClimber ac = (LedgeClimber) Game.level.layers[5][0];
				if (ac.status != 0)
					return;
			}

		}

		if (kind2 == 1) {
			if (owner.sequenceIndex == 25 || owner.status == 11) {
				return;
			}
			// When entries are listed, the low byte of the first index picks a runner in layer 10,
			// and the zone fires only once it reaches status 4.
			if (count != 0) {
				int j = indices[0] & 0xff;
				ar = (ActionRunner) Game.level.layers[10][j];
				if (ar.status != 4)
					return;
			}
		}

		// Status is set before the action runs; case 7 later forces it to 1 so tick can run its
		// timer.
		if (repeat)
			status = 2;
		else
			status = 1;

		BoxPositioner o = Game.viewport;

		switch (kind2) {
			case 0:
				owner.outdoors = forward;
				owner.posX = posX2;
				owner.posY = posY2;
				owner.kind = (byte)cellY;
				// kind is written both before and after setState, so cellY is in place while
				// setState runs and after it.
				o.followEntity(owner, true);
				owner.setState(cellX);
				owner.kind = (byte)cellY;
				break;

			case 1:
				Game.level.startAnimation(2, 36, (Game.viewport.width >> 1), (Game.viewport.screenY + (Game.viewport.height >> 1)) - 15, 2000);
				if (EA_MoHA_MIDlet.trialMode) {
					EA_MoHA_MIDlet.purchasePending = true;
					EA_MoHA_MIDlet.phase = 0;
				}

				kind = owner.kind;
				Game.level.notifyTrigger(this);
				break;

			case 2:
				// Applies the step values at once instead of waiting for the next advance.
				tick(0);
				break;

			case 3:
				if (anyDone()) {
					Game.level.startAnimation(2, posX2, (Game.viewport.width >> 1), (Game.viewport.height >> 1) - 15, 4000);
				} else if (owner.status != 13) {
					owner.setState(21);
				}
				break;

			case 4:
				if (Game.hintsOn && status != 4 && owner.status != 13) {
					Game.level.startAnimation(1, posX2, posY2, cellX, cellY);
				}
				break;

			case 5:
				// Sets status 1 on each guarded actor in layer 6 named by the low byte of a listed
				// index.
				for (int j = 0; j < this.count; j++)
					((GuardedActor) Game.level.layers[6][this.indices[j] & 0xff]).status = 1;
				break;

			case 6:
				Game.engine.jumpToLabel(posX2);
				break;

			case 7:
				if (Game.hintsOn == false)
					return;

				owner.inputLocked = true;
				// The third ammo slot is topped up to 3 only when it is empty.
				if (owner.ammo[2] == 0)
					owner.ammo[2] = 3;

				Game.level.startAnimation(3, 999, 0, cellX, cellY);
				Game.clearKeys();
				owner.startSniper();
				Game.level.needsBackgroundDraw = true;
				elapsed = 0;
				status = 1;
		}
	}
	
	void tick(long dt) {
		switch (kind2) {
			case 0:
				owner.hitStepX = cellX;
				owner.hitStepY = cellY;
				// Knock steps are a tenth of the hit steps by integer division, so cellX 25 gives
				// 2 and -25 gives -2.
				owner.knockStepX = cellX / 10;
				owner.knockStepY = cellY / 10;
				break;

			case 2:
				owner.hitStepX = posX2;
				owner.hitStepY = posY2;
				owner.knockStepX = posX2 / 10;
				owner.knockStepY = posY2 / 10;
				break;

			case 7:
				Game.engine.operandA = posX2;
				Game.engine.operandB = posY2;
				// elapsed grows only on frames where moveSniperTo returns true; once the summed dt
				// reaches 1600, status 2 stops further ticks.
				if (Game.engine.moveSniperTo()) {
					elapsed += dt;
					if (elapsed >= 1600)
						status = 2;
				}
				break;
		}
	}
	
	void finish() {
		switch (kind2) {
			case 2:
				owner.hitStepX = 0;
				owner.hitStepY = 0;
				// On leaving, hit steps are cleared but knock steps only flip sign.
				owner.knockStepX *= -1;
				owner.knockStepY *= -1;
				break;
		}

		status = 0;
	}
	
	void resetState() {
		status = 0;
	}

}
