public class Projectile extends Animation {

    int reserved;
    int velocityX;
    int velocityY;

    Projectile(int posX, int posY, byte stance) {
        super(posX, posY, stance);

        sequences = Game.projectileSequences;
        tiles = Game.images[9];
    }

    void advance(long delta) {
        // The box spans one full step of motion on each axis around the current position.
        Box boundsPN = new Box(this.posX - Math.abs(velocityX), posY - Math.abs(velocityY), this.posX + Math.abs(velocityX), posY + Math.abs(velocityY));
        switch (stage) {
            case 1:
                advanceSequence(4, delta);
                if (Game.world.collide(boundsPN, 2) != -1) { // Vertical hit: damp and bounce
                    velocityX >>= 1;
                    if (velocityX == 0) {
                        // Comes to rest without moving further this step
                        velocityY = 0;
                        stage = 2;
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
                } else if (Game.world.collide(boundsPN, 1) != -1) { // Horizontal hit: reverse direction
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

    void launch(int stance, int posX, int posY) {
        this.posX = posX;
        // The projectile spawns 36 above the given point and 10 ahead in the facing direction.
        this.posY = posY - 36;

        if (stance == 0) { // Facing right
            this.posX += 10;
            velocityX = 4;
        } else { // Facing left
            this.posX -= 10;
            velocityX = -4;
        }

        velocityY = 1;
        stage = 1;
    }

    void reset() {
        stage = 0;
        start(4);
    }

    void paintStep(Camera camera) {
        // Stage 0 means inactive, and reset puts it back there, so nothing is drawn.
        if (stage == 0) {
            return;
        }
        super.paintStep(camera);
    }
}
