/**
 * A projectile that falls under gravity, bounces off one kind of collision and reverses off
 * another until it comes to rest. launch places it and sets status 1. advance then moves it each
 * update while playing sequence 4, and onViewport hides it while status is 0. Each vertical hit
 * halves the horizontal speed, and once that reaches zero it enters status 2, still drawn but no
 * longer moving or animating. Construction reads the shared sequence and sprite tables, so they
 * must already be loaded.
 */
public class BounceSprite extends Actor {

    int reserved;
    int velocityX;
    int velocityY;

    BounceSprite(int posX, int posY, byte kind) {
        super(posX, posY, kind);

        // This reads the shared tables, so Game.loadSprites must have filled sequencesD and
        // sprites[9] before construction.
        sequences = Game.sequencesD;
        tiles = Game.sprites[9];
    }

    void advance(long delta) {
        // The box spans one full step of motion on each axis around the current position.
        Rect bounds = new Rect(this.posX - Math.abs(velocityX), posY - Math.abs(velocityY), this.posX + Math.abs(velocityX), posY + Math.abs(velocityY));
        // Only status 1 moves. Because super.advance is never called, in status 2 the sprite stays
        // where it stopped and its sequence no longer steps.
        switch (status) {
            case 1:
                advanceSequence(4, delta);
                // The vertical test runs first, so a box touching both kinds only bounces.
                // Horizontal speed 4 halves to 2, then 1, then 0 on the third such hit.
                if (Game.level.findCollisionIndex(bounds, 2) != -1) { // Vertical hit: damp and bounce
                    velocityX >>= 1;
                    if (velocityX == 0) {
                        // Comes to rest without moving further this step
                        velocityY = 0;
                        status = 2;
                        break;
                    } else {
                        if (velocityY < 0) {
                            // A hit while rising reverses and speeds up the bounce, so -5 becomes
                            // 7. A hit while falling halves and reverses, so 6 becomes -3.
                            velocityY = -velocityY + 2;
                        } else {
                            velocityY = -(velocityY >> 1);
                        }
                    }
                } else if (Game.level.findCollisionIndex(bounds, 1) != -1) { // Horizontal hit: reverse direction
                    velocityX = -velocityX;
                }
                this.posX += velocityX;
                posY += velocityY;
                // This is gravity. Growth stops once velocityY reaches 8 or more, so it never
                // exceeds 9 (7 + 2).
                if (velocityY < 8) {
                    velocityY += 2;
                }
                break;
        }
    }

    void launch(int facing, int posX, int posY) {
        this.posX = posX;
        // The projectile spawns 36 above the given point and 10 ahead in the facing direction.
        this.posY = posY - 36;

        // Any facing other than 0 launches to the left.
        if (facing == 0) { // Facing right
            this.posX += 10;
            velocityX = 4;
        } else { // Facing left
            this.posX -= 10;
            velocityX = -4;
        }

        velocityY = 1;
        status = 1;
    }

    void reset() {
        status = 0;
        start(4);
    }

    void onViewport(BoxPositioner camera) {
        // Status 0 means inactive, and reset puts it back there, so nothing is drawn.
        if (status == 0) {
            return;
        }
        super.onViewport(camera);
    }
}
