public class Powerup extends Actor {
	byte kind;
	byte amount;

	Powerup(int x, int y, byte subtype, byte kind, byte amount) {
		super(x, y, subtype);
		behavior = Game.idleBehavior;
		sprite = Game.sprites[9];
		this.kind = kind;
		this.amount = amount;
	}

	void update(long elapsed) {
		if (state != 0) {
			return;
		}
		Player2 player = Game.level.player;
		// savedWidth is compared with yPos and savedLastY with xPos. Pickup needs the player
		// within 20 pixels vertically.
		if (player.savedWidth < yPos - 20 || player.savedWidth > yPos + 20) {
			return;
		}
		if ((kind == 0 || kind == 1 || kind == 2)
				&& xPos - 24 <= player.savedLastY
				&& player.savedLastY <= xPos + 16) {
			// Kind 1 cannot be picked up before the secondary weapon is owned.
			if (!player.hasSecondaryWeapon && kind == 1) {
				return;
			}
			int max = 0;
			if (kind == 0) {
				max = 8;
			} else if (kind == 1) {
				max = 16;
			} else if (kind == 2) {
				max = 8;
			}
			// Ammo is capped at max. Example: kind 0, ammo 6, amount 5 gives added 2. A full slot
			// gives 0, and the item stays.
			int added = amount;
			if (added + player.ammo[kind] > max) {
				added = max - player.ammo[kind];
			}
			if (added == 0) {
				return;
			}
			player.ammo[kind] += added;
			if (player.ammo[player.weaponIndex] == 0) {
				player.pickWeapon();
			}
			state = 1;
			Game.level.startAnimation(0, added, kind, 0, 0);
			Game.level.needsBackgroundDraw = true;
		}
		// Grants the weapon and 10 ammo capped at 16, then selects it.
		if (kind == 3 && xPos - 22 <= player.savedLastY
				&& player.savedLastY <= xPos + 32) {
			state = 1;
			player.hasSecondaryWeapon = true;
			player.ammo[1] += 10;
			if (player.ammo[1] > 16) {
				player.ammo[1] = 16;
			}
			player.weaponIndex = 1;
			Game.level.needsBackgroundDraw = true;
		}
	}

	void draw(BoxPositioner positioner) {
		if (state == 1) {
			return;
		} else {
			sprite.drawInView(kind, xPos - 16, yPos - 16, flip, positioner);
			return;
		}
	}

	void reset() {
		state = 0;
	}
}
