/**
 * A level pickup that the player collects by overlapping it. While state is 0, advance checks that
 * the player is within 20 pixels vertically and inside a horizontal window around x. Kinds 0 to 2
 * add amount to the matching ammo slot, trimmed to a limit of 8, 16 or 8, and kind 1 only once the
 * player has the weapon; for example, amount 5 with 6 held in slot 0 adds 2. A pickup that would
 * add nothing stays in place, while a successful one posts an event with the gain. Kind 3 gives
 * the weapon and 10 ammo capped at 16, and selects it. Collecting sets state 1, which hides the
 * pickup in paintStep until reset.
 */
public class HitAnimation extends Animation {
   byte kind;
   byte amount;

   HitAnimation(int x, int y, byte flags, byte kind, byte amount) {
      super(x, y, flags);
      this.sequences = Game.effectFrames;
      this.tiles = Game.tileSets[9];
      this.kind = kind;
      this.amount = amount;
   }

   void advance(long delta) {
      if (this.state == 0) {
         Entity player = Game.scene.player;
         if (player.y >= this.y - 20 && player.y <= this.y + 20) {
            int limit;
            int gained;
            if ((this.kind == 0 || this.kind == 1 || this.kind == 2) && this.x - 24 <= player.x && player.x <= this.x + 16) {
               if (player.hasWeapon || this.kind != 1) {
                  limit = 0;
                  switch(this.kind) {
                  case 0:
                     limit = 8;
                     break;
                  case 1:
                     limit = 16;
                     break;
                  case 2:
                     limit = 8;
                  }

                  gained = this.amount;
                  if (gained + player.ammo[this.kind] > limit) {
                     gained = limit - player.ammo[this.kind];
                  }

                  if (gained != 0) {
                     player.ammo[this.kind] += gained;
                     if (player.ammo[player.weaponIndex] == 0) {
                        player.switchWeapon();
                     }

                     this.state = 1;
                     Game.scene.addEvent(0, gained, this.kind, 0, 0);
                     Game.scene.hudDirty = true;
                  }
               }
            }

            if (this.kind == 3 && this.x - 22 <= player.x && player.x <= this.x + 32) {
               this.state = 1;
               player.hasWeapon = true;
               player.ammo[1] += 10;
               if (player.ammo[1] > 16) {
                  player.ammo[1] = 16;
               }

               player.weaponIndex = 1;
               Game.scene.hudDirty = true;
            }

         }
      }
   }

   void paintStep(Camera camera) {
      if (this.state != 1) {
         this.tiles.draw(this.kind, this.x - 16, this.y - 16, this.flags, camera);
      }
   }

   void reset() {
      this.state = 0;
   }
}
