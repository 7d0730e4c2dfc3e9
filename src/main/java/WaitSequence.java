/**
 * Plays an intro sequence, then idles in status 2 and gates progress through activate, which
 * returns true only when no listed entry is busy. While entries are busy, activate starts a
 * message animation and switches to a 2500 wait in status 3, after which the object returns to
 * status 2. anyBusy resolves each packed index through the shared level layers.
 */
class WaitSequence extends Actor {
	int mode;
	boolean exitOutdoors;
	byte exitKind;
	long timer;
	byte messageId;
	
	WaitSequence(int x, int y, byte kind) {
		super(x, y, kind);
		sequences = Game.sequencesD;
		tiles = Game.sprites[9];
	}
	
	void readData() {
		mode = Game.readUnsignedByte();
		exitOutdoors = Game.readBoolean();
		exitKind = Game.readUnsignedByte();
		messageId = Game.readUnsignedByte();
	}
	
	boolean isDone() {
		// Never reports done, so anyBusy counts this object busy only while its status is 3.
		return false;
	}
	
	void advance(long dt) {
		switch (status) {
			case 0:
				advanceSequence(1, dt);
				if (isFinished())
					status = 2;
				break;

			case 1:
				advanceSequence(0, dt);
				if (isFinished())
					status = 2;
				break;

			case 2:
				switch (mode) {
					case 0:
						if (count == 0) {
							start(3);
						} else {
							advanceSequence(3, dt);
						}
						break;
					case 1:
						start(2);
						break;
				}
				break;

			case 3:
				// timer is not reset on leaving status 3, so it is at least 2500 and the next
				// activate in status 2 returns true.
				timer += dt;
				if (timer >= 2500)
					status = 2;
				break;
		}
	}
	
	void resetState() {
		status = 2;
	}
	
	boolean activate() {
		if (status == 2) {
			// A timer of 2000 or more means a status-3 wait has already run, so the gate opens
			// whatever the entries report.
			if (anyBusy() == false || timer >= 2000)
				return true;
			status = 3;
			timer = 0;
			Game.level.startAnimation(2, 31, (Game.viewport.width >> 1), (Game.viewport.screenY + (Game.viewport.height >> 1)) - 15, 2000);
		}
		return false;
	}

	boolean anyBusy() {
		TileMap map = Game.level;
		for (int j = 0; j < count; j++) {
			// high 16 bits select the layer, low 16 bits the entry
			int packed = indices[j];
			// For example, packed 0x00050003 reads layer 5, entry 3.
			GroupEntry entry = map.layers[packed >> 16][packed & 0xffff];
			if (entry.isDone())
				return true;

			if (entry.status == 3)
				return true;
		}

		return false;
	}

}
