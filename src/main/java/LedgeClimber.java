/**
 * The hazard hurts the player while in state 0. isFinished() moves it to state 1, which holds for
 * 2000 ms. State 2 plays animation 9, then opens the block and waits 1000 ms. State 3 holds.
 */
public class LedgeClimber extends Actor {
    long timer;
    Block target;

    LedgeClimber(int x, int y, byte state) {
        super(x, y, state);

        this.sheet = Game.sheet;
        this.effect = Game.effects[5];
    }

    void update(long elapsed) {
        switch (this.state) {
            case 0:
                grabLedge();

                playAnimation(8, elapsed);
                break;
            case 1:
                playAnimation(8, elapsed);

                this.timer += elapsed;
                if (this.timer < 2000) {
                    return;
                }
                this.state = 2;
                this.timer = 0;
                break;
            case 2:
                playAnimation(9, elapsed);

                if (isAnimationDone()) {
                    releaseLedge();

                    // The timer only runs after the animation completes. releaseLedge() repeats
                    // each frame while waiting.
                    this.timer += elapsed;
                    if (this.timer < 1000) {
                        return;
                    }
                    this.state = 3;
                    break;
                } else {
                    return;
                }
            case 3:
                setAnimation(9);
                break;
        }
    }

    void releaseLedge() {
        this.target.bottom = 1;
        this.target.top = 0;
    }

    /**
     * Polling this while in state 0 also starts the sequence.
     */
    boolean isFinished() {
        if (this.state == 3) {
            return true;
        }
        if (this.state == 0) {
            this.state = 1;
            this.timer = 0;
        }
        return false;
    }

    void resetState() {
        this.state = 0;
        attachTarget(this.target);
    }

    /**
     * The block spans y-70 to y-8, starting 3 units left of x.
     */
    void attachTarget(Block block) {
        this.target = block;
        block.left = this.x - 3;
        block.top = this.y - 70;
        block.bottom = this.y - 8;
    }

    void grabLedge() {
        Player2 player = Game.level.player;
        if (player.hitbox.overlaps(this.x - 15, this.y - 70, this.x + 10, this.y)) {
            // Every update while overlapping pushes the player 8 units and applies hurt(2), unless
            // the player is in state 13.
            if (player.state != 13) {
                player.x += 8;

                player.hurt(2);

            }
        }
    }

    void drawSprite(BoxPositioner box) {
        this.effect.activate(this.effect.lastSlot - 1, this.x + 12, this.y - 51, 0, box);
    }
}
