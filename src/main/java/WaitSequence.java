class WaitSequence extends Actor {
	int mode;
	boolean loopOn;
	byte count;
	long timer;
	byte level;
	
	WaitSequence(int x, int y, byte type) {
		super(x, y, type);
		sprite = Game.spriteBank;
		sound = Game.soundBank[9];
	}
	
	void readData() {
		mode = Game.readUnsignedByte();
		loopOn = Game.readBoolean();
		count = Game.readUnsignedByte();
		level = Game.readUnsignedByte();
	}
	
	boolean isFinished() {
		return false;
	}
	
	void update(long dt) {
		switch (state) {
			case 0:
				runPhase(1, dt);
				if (isReached())
					state = 2;
				break;

			case 1:
				runPhase(0, dt);
				if (isReached())
					state = 2;
				break;

			case 2:
				switch (mode) {
					case 0:
						if (indexCount == 0) {
							startPhase(3);
						} else {
							runPhase(3, dt);
						}
						break;
					case 1:
						startPhase(2);
						break;
				}
				break;

			case 3:
				// timer is not reset on leaving state 3, so it is at least 2500 and the next
				// awaitReady in state 2 returns true.
				timer += dt;
				if (timer >= 2500)
					state = 2;
				break;
		}
	}
	
	void restart() {
		state = 2;
	}
	
	boolean awaitReady() {
		if (state == 2) {
			// Passes when nothing is flagged or 2000 ms have built up since the last reset.
			if (anyBusy() == false || timer >= 2000)
				return true;
			state = 3;
			timer = 0;
			Game.level.startAnimation(2, 31, (Game.viewport.width >> 1), (Game.viewport.lastY + (Game.viewport.height >> 1)) - 15, 2000);
		}
		return false;
	}

	boolean anyBusy() {
		TileMap mp = Game.level;
		for (int j = 0; j < indexCount; j++) {
			// high 16 bits select the layer, low 16 bits the entry
			int k = indices[j];
			GroupEntry obj = mp.layers[k >> 16][k & 0xffff];
			// Either isDone or status 3 counts as busy. An empty index list gives false.
			if (obj.isDone())
				return true;

			if (obj.status == 3)
				return true;
		}

		return false;
	}

}
