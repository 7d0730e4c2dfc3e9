/**
 * Moves an aim point from player input and shows it as a masked sight. Each updateFrame turns the
 * four direction keys into changes of aimX/aimY and adds a sway offset from Game.sniperData to get
 * targetX/targetY. It keeps the aim within 300 of the anchor and where the level camera allows,
 * then centres Game.viewport on the target. tickAnimation steps a three-state cycle kept in mode
 * and timer: mode 1 raises timer to 29, mode 0 waits for key 256, and mode 2 lowers timer while
 * moving slowly without sway. draw blacks out all but a 70-pixel window, picks the crosshair frame
 * and draws the timer bar. reset must run first, because it sets the world and player that
 * updateFrame, draw and isAimOnWalker read.
 */
public class PlayerController {
   TileMap world;
   Player2 player;
   int targetX;
   int targetY;
   /**
    * The point steered by keys, before sway is added; targetX/targetY is this plus the current
    * sway offset.
    */
   int aimX;
   int aimY;
   /**
    * Centre of the 300-pixel leash used by clampPosition; in this class only reset assigns it.
    */
   int anchorX;
   int anchorY;
   long frameTime;
   /**
    * Index of an x,y pair in Game.sniperData, not of a single entry.
    */
   int swayIndex;
   /**
    * 0 waits for key 256, 1 raises timer, 2 lowers it and cuts movement to 1 pixel per frame.
    */
   int mode;
   int timer;
   /**
    * Milliseconds gathered toward the next mode step; -1 marks a fresh start, so the first
    * tickAnimation ignores its delta.
    */
   int tickTimer;
   boolean swayEnabled;

   PlayerController() {
   }

   void reset() {
      this.world = Game.level;
      this.player = this.world.player;
      int offsetX = 50;
      // The aim starts 50 to the right of the player, or 50 to the left when kind is 1, and 32
      // above.
      if (this.player.kind == 1) {
         offsetX = -offsetX;
      }

      int offsetY = -32;
      this.targetX = this.player.posX + offsetX;
      this.aimX = this.targetX;
      this.targetY = this.player.posY + offsetY;
      this.aimY = this.targetY;
      this.anchorX = this.aimX;
      this.anchorY = this.aimY;
      this.swayIndex = 0;
      this.frameTime = 0L;
      this.swayEnabled = true;
      // Lets the camera adjust the starting aim before the first update reads it.
      this.syncViewport();
      this.tickTimer = -1;
      this.mode = 1;
      this.timer = 1;
      // One update places the viewport and target at once; since tickTimer is still -1, the 500
      // passed in does not count toward a mode step.
      this.updateFrame(500L);
   }

   /**
    * Blocked while the engine is busy or the player's input is locked.
    */
   boolean isInputAllowed(int key) {
      if (Game.engine.isBusy()) {
         return false;
      } else {
         return Game.level.player.inputLocked ? false : Game.isKeyHeld(key);
      }
   }

   /**
    * Keeps aimX/aimY within 300 of the anchor on each axis.
    */
   void clampPosition() {
      // Example: with anchorX 200, an aimX of -150 becomes -100.
      if (this.aimX < this.anchorX - 300) {
         this.aimX = this.anchorX - 300;
      }

      if (this.aimY < this.anchorY - 300) {
         this.aimY = this.anchorY - 300;
      }

      if (this.aimX > this.anchorX + 300) {
         this.aimX = this.anchorX + 300;
      }

      if (this.aimY > this.anchorY + 300) {
         this.aimY = this.anchorY + 300;
      }

   }

   void syncViewport() {
      BoxPositioner camera = Game.level.camera;
      // Puts a 109 by 109 box with its corner 63 up and left of the aim, then lets the camera move
      // it.
      camera.targetX = this.aimX - 45 - 18;
      camera.targetY = this.aimY - 45 - 18;
      camera.width = 109;
      camera.height = 109;
      camera.resolveCollisions(false);
      // The camera is shared level state, so its real size must be restored after the check.
      camera.width = Game.screenWidth;
      camera.height = Game.gameAreaHeight;
      // The aim follows wherever resolveCollisions left the box.
      this.aimX = camera.targetX + 45 + 18;
      this.aimY = camera.targetY + 45 + 18;
   }

   void updateFrame(long delta) {
      boolean moved = false;
      boolean steady = this.mode == 2;
      int speed = steady ? 1 : 6;
      // Key masks 4, 8, 1 and 2 move the aim left, right, up and down.
      if (this.isInputAllowed(4)) {
         this.aimX -= speed;
         moved = true;
      }

      if (this.isInputAllowed(8)) {
         this.aimX += speed;
         moved = true;
      }

      if (this.isInputAllowed(1)) {
         this.aimY -= speed;
         moved = true;
      }

      if (this.isInputAllowed(2)) {
         this.aimY += speed;
         moved = true;
      }

      this.tickAnimation(delta);
      // Sway moves only while no key moved the aim, outside mode 2, and only when swayEnabled is
      // set.
      if (!moved && !steady && this.swayEnabled) {
         ++this.swayIndex;
         // sniperData holds interleaved x,y pairs, so sniperDataLength entries give
         // sniperDataLength / 2 positions.
         if (this.swayIndex >= Game.sniperDataLength >> 1) {
            this.swayIndex = 0;
         }
      }

      short offsetX = Game.sniperData[this.swayIndex << 1];
      short offsetY = Game.sniperData[(this.swayIndex << 1) + 1];
      this.targetX = this.aimX + offsetX;
      this.targetY = this.aimY + offsetY;
      // Only the aim is clamped, so the target built just above still uses the aim before
      // clamping.
      this.clampPosition();
      this.syncViewport();
      BoxPositioner viewport = Game.viewport;
      // Centres the viewport on the target. Example: with mapWidth 500, a posX of 520 becomes 499,
      // but exactly 500 is left as it is.
      viewport.posX = this.targetX - viewport.width / 2;
      viewport.posY = this.targetY - viewport.height / 2;
      if (viewport.posX < -31) {
         viewport.posX = -31;
      }

      if (viewport.posX > this.world.mapWidth) {
         viewport.posX = this.world.mapWidth - 1;
      }

      if (viewport.posY < -31) {
         viewport.posY = -31;
      }

      if (viewport.posY > this.world.mapHeight) {
         viewport.posY = this.world.mapHeight - 1;
      }

      // Copying the position into the targets stops the viewport from easing toward an older spot.
      viewport.targetX = viewport.posX;
      viewport.targetY = viewport.posY;
   }

   /**
    * Only layer 1 entries with non-zero hitsLeft count, and every layer 1 entry must be a Walker
    * or the cast fails. The default box is 9 wide and covers 39 pixels above the feet down to the
    * feet. Type mode 2 instead uses a 10-wide box 15 to 24 pixels off to the side opposite its
    * facing (where Player2 reaches for it), rows 39 to 18 above the feet.
    */
   boolean isAimOnWalker() {
      int px = this.targetX;
      int py = this.targetY;
      int layerSize = this.world.layerSizes[1];

      int idx;
      for(idx = 0; idx < layerSize; ++idx) {
         Walker entry = (Walker)this.world.layers[1][idx];
         if (entry.hitsLeft != 0) {
            int minX = entry.posX - 4;
            int maxX = entry.posX + 4;
            int minY = entry.posY - 39;
            int maxY = entry.posY;
            if (entry.type.mode == 2) {
               byte offMin = -24;
               byte offMax = -15;
               if (entry.kind == 1) {
                  offMin = 15;
                  offMax = 24;
               }

               minX = entry.posX + offMin;
               maxX = entry.posX + offMax;
               minY = entry.posY - 39;
               maxY = entry.posY - 18;
            }

            // Bounds are inclusive: a Walker at posX 100 in the default box is hit for px from 96
            // to 104.
            if (minX <= px && px <= maxX && minY <= py && py <= maxY) {
               break;
            }
         }
      }

      // True only when the loop broke early on a hit.
      return idx < layerSize;
   }

   void drawFrameBorder(boolean withBorder) {
      BoxPositioner viewport = Game.viewport;
      // Example: a target 100 right of viewport.posX gives 65, so the clear window spans viewport
      // x 65 to 135.
      int borderWidth = this.targetX - viewport.posX - 35;
      int borderHeight = this.targetY - viewport.posY - 35;
      Game.setColorRgb(0, 0, 0);
      // Black strips above, below, left and right of the 70 by 70 window.
      Game.fillRectangle(viewport.screenX, viewport.screenY, viewport.width, borderHeight);
      Game.fillRectangle(viewport.screenX, viewport.screenY + borderHeight + 70, viewport.width, viewport.height - (borderHeight + 70));
      Game.fillRectangle(viewport.screenX, viewport.screenY, borderWidth, viewport.height);
      Game.fillRectangle(viewport.screenX + borderWidth + 70, viewport.screenY, viewport.width - (borderWidth + 70), viewport.height);
   }

   void tickAnimation(long delta) {
      if (this.tickTimer == -1) {
         this.tickTimer = 0;
      } else {
         this.tickTimer = (int)(this.tickTimer + delta);
      }

      // Any time beyond 120 is dropped: 100 plus a delta of 50 gives 150, a step happens, and the
      // count restarts at 0, not at 30.
      if (this.tickTimer > 120) {
         this.tickTimer = 0;
         switch(this.mode) {
         case 0:
            // The key is released so the same press cannot also end mode 2 on the next step.
            if (Game.isKeyHeld(256)) {
               Game.releaseKey(256);
               this.mode = 2;
            }
            break;
         case 1:
            ++this.timer;
            // Going from 1 to 29 takes 28 steps.
            if (this.timer >= 29) {
               this.timer = 29;
               this.mode = 0;
            }
            break;
         case 2:
            --this.timer;
            // A fresh press of key 256 ends mode 2 early.
            if (this.timer <= 1 || Game.isKeyHeld(256)) {
               Game.releaseKey(256);
               this.timer = 1;
               this.mode = 1;
            }
         }

      }
   }

   void resetTimer() {
      // In mode 2 the mode stays 2; the next step lowers timer to 0 and switches to mode 1.
      if (this.mode == 2) {
         this.timer = 1;
      } else {
         // Example: a timer of 29 drops to 9 and begins rising again.
         this.timer -= 20;
         this.mode = 1;
         if (this.timer < 1) {
            this.timer = 1;
         }
      }

   }

   void drawHud(BoxPositioner view, boolean showExtra) {
      byte yOffset = 11;
      Game.setColorRgb(0, 0, 0);
      Game.fillRectangle(6, 171 + yOffset, 33, 4);
      Game.setColorRgb(99, 101, 158);
      Game.drawRectangle(6, 171 + yOffset, 33, 4);
      if (this.mode == 0) {
         // Mode 0 blinks the bar by switching colour on odd and even frames.
         if ((Game.frameCounter & 1) != 0) {
            Game.setColorRgb(139, 85, 0);
         } else {
            Game.setColorRgb(255, 0, 0);
         }
      } else {
         Game.setColorRgb(139, 85, 0);
      }

      // The bar line is timer pixels long; at most 29, so it stays inside the 33-wide frame that
      // starts at x 6.
      Game.drawLine(8, 173 + yOffset, 8 + this.timer, 173 + yOffset);
      Game.setColorRgb(237, 218, 172);
      Game.hud.setStyle((byte)1, 0);
      if (this.mode == 1) {
         Game.hud.drawLineAt(62, 9, 153 + yOffset - 3, 34, view, -1, false);
      } else if (this.mode == 0) {
         Game.hud.drawLineAt(63, 4, 136 + yOffset - 3, 34, view, -1, false);
         Game.hud.drawLineAt(64, 5, 153 + yOffset - 3, 34, view, -1, false);
      } else {
         Game.hud.drawLineAt(65, 5, 153 + yOffset - 3, 34, view, -1, false);
      }

      if (showExtra) {
         Game.hud.drawLineAt(66, view.width >> 1, view.screenY + Game.gameAreaHeight - 32, 40, view, -1, false);
      }

      Game.hud.drawLineAt(123, 150, 250 + yOffset, 34, view, -1, false);
   }

   void draw(BoxPositioner view) {
      // highlight is set when traceSight from target to the player's upper body succeeds, or when
      // the aim is near the player.
      boolean highlight = this.world.traceSight(this.targetX, this.targetY, this.player.posX, this.player.hitbox.top + 8, 0, 0) || this.isNearAnchor();
      this.drawFrameBorder(highlight);
      Sprite sprite = Game.sprites[5];
      // Frame 1 marks a Walker under the aim, but only when highlight is false.
      if (this.isAimOnWalker() && !highlight) {
         sprite.drawInView(1, this.targetX - 5, this.targetY - 5, 0, view);
      } else {
         sprite.drawInView(0, this.targetX - 5, this.targetY - 5, 0, view);
      }

      // Four copies of frame 21, flipped by flags 0 to 3, form corners of a 90 by 90 square
      // centred on the target.
      sprite.drawInView(21, this.targetX - 45, this.targetY - 45, 0, view);
      sprite.drawInView(21, this.targetX, this.targetY - 45, 1, view);
      sprite.drawInView(21, this.targetX - 45, this.targetY, 2, view);
      sprite.drawInView(21, this.targetX, this.targetY, 3, view);
      if (!Game.engine.isBusy()) {
         this.drawHud(view, highlight);
      }

   }

   /**
    * Uses aimX/aimY without sway: from 36 left to 36 right of the player, and from 64 above
    * to 24 below.
    */
   boolean isNearAnchor() {
      return this.player.posX - 36 <= this.aimX && this.aimX <= this.player.posX + 36 && this.player.posY - 64 <= this.aimY && this.aimY <= this.player.posY + 24;
   }
}
