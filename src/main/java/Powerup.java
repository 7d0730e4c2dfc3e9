/**
 * Collectible that advance checks each frame while status is 0. A player within 20 pixels
 * vertically and inside the kind's horizontal window gets ammo for kinds 0 to 2. For kind 3 the
 * player gets the secondary weapon, selected, with 10 ammo capped at 16. Collection sets status 1,
 * which hides the item in onViewport and stops further pickup until resetState.
 */
public class Powerup extends Actor {
	byte itemKind;
	byte amount;

	Powerup(int x, int y, byte subtype, byte itemKind, byte amount) {
		super(x, y, subtype);
		sequences = Game.sequencesC;
		tiles = Game.sprites[9];
		this.itemKind = itemKind;
		this.amount = amount;
	}

	void advance(long elapsed) {
		if (status != 0) {
			return;
		}
		Player2 player = Game.level.player;
		// Pickup needs the player within 20 pixels vertically.
		if (player.posY < posY - 20 || player.posY > posY + 20) {
			return;
		}
		if ((itemKind == 0 || itemKind == 1 || itemKind == 2)
				&& posX - 24 <= player.posX
				&& player.posX <= posX + 16) {
			if (!player.hasSecondaryWeapon && itemKind == 1) {
				return;
			}
			int max = 0;
			if (itemKind == 0) {
				max = 8;
			} else if (itemKind == 1) {
				max = 16;
			} else if (itemKind == 2) {
				max = 8;
			}
			int added = amount;
			// Ammo is capped at 8, 16 and 8 for kinds 0, 1 and 2. Example: amount 5 with ammo 6
			// gives added 2; a full count gives 0 and the item stays.
			if (added + player.ammo[itemKind] > max) {
				added = max - player.ammo[itemKind];
			}
			if (added == 0) {
				return;
			}
			player.ammo[itemKind] += added;
			if (player.ammo[player.weaponIndex] == 0) {
				player.pickWeapon();
			}
			status = 1;
			Game.level.startAnimation(0, added, itemKind, 0, 0);
			Game.level.needsBackgroundDraw = true;
		}
		if (itemKind == 3 && posX - 22 <= player.posX
				&& player.posX <= posX + 32) {
			status = 1;
			player.hasSecondaryWeapon = true;
			player.ammo[1] += 10;
			if (player.ammo[1] > 16) {
				player.ammo[1] = 16;
			}
			player.weaponIndex = 1;
			Game.level.needsBackgroundDraw = true;
		}
	}

	void onViewport(BoxPositioner positioner) {
		if (status == 1) {
			return;
		} else {
			tiles.drawInView(itemKind, posX - 16, posY - 16, kind, positioner);
			return;
		}
	}

	void resetState() {
		status = 0;
	}
}
