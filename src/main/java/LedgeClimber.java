/**
 * The hazard hurts the player while in state 0. activate() moves it to state 1, which holds for
 * 2000 ms. State 2 plays animation 9, then opens the block and waits 1000 ms. State 3 holds.
 */
public class LedgeClimber extends Actor {
    /**
     * Milliseconds accumulated in states 1 and 2; it is zeroed when state 1 starts and again on
     * the switch to state 2, so each wait counts from 0.
     */
    long timer;
    /**
     * The block this hazard controls; resetState reuses it, so attachTarget must have been called
     * once before the first reset.
     */
    Block target;

    LedgeClimber(int x, int y, byte kind) {
        super(x, y, kind);

        this.sequences = Game.sequencesC;
        this.tiles = Game.sprites[5];
    }

    void advance(long elapsed) {
        switch (this.status) {
            case 0:
                // Runs every frame in state 0, so a player who stays inside the box is pushed and
                // hurt again on each frame.
                pushPlayer();

                advanceSequence(8, elapsed);
                break;
            case 1:
                advanceSequence(8, elapsed);

                this.timer += elapsed;
                if (this.timer < 2000) {
                    return;
                }
                this.status = 2;
                this.timer = 0;
                break;
            case 2:
                advanceSequence(9, elapsed);

                if (isFinished()) {
                    openBlock();

                    // The timer only runs after the animation completes. openBlock() repeats
                    // each frame while waiting.
                    this.timer += elapsed;
                    if (this.timer < 1000) {
                        return;
                    }
                    this.status = 3;
                    break;
                } else {
                    return;
                }
            case 3:
                // Calls start(9) on every frame in state 3; the timer is not reset here.
                start(9);
                break;
        }
    }

    void openBlock() {
        // Collapses the block to top 0 and bottom 1, replacing the span that attachTarget set.
        this.target.bottom = 1;
        this.target.top = 0;
    }

    boolean activate() {
        // Returns true only once state 3 is reached; a call in state 0 starts the 2000 ms
        // countdown, and calls in states 1 and 2 change nothing and return false.
        if (this.status == 3) {
            return true;
        }
        if (this.status == 0) {
            this.status = 1;
            this.timer = 0;
        }
        return false;
    }

    void resetState() {
        this.status = 0;
        attachTarget(this.target);
    }

    void attachTarget(Block block) {
        this.target = block;
        // Places the block relative to this actor: at posX 100, posY 200 it gets x 97, top 130 and
        // bottom 192.
        block.x = this.posX - 3;
        block.top = this.posY - 70;
        block.bottom = this.posY - 8;
    }

    void pushPlayer() {
        Player2 player = Game.level.player;
        // The test box runs from posX-15 to posX+10 and from posY-70 to posY; a player in status
        // 13 is not pushed or hurt.
        if (player.hitbox.overlaps(this.posX - 15, this.posY - 70, this.posX + 10, this.posY)) {
            if (player.status != 13) {
                player.posX += 8;

                player.hurt(2);

            }
        }
    }

    void drawOverlay(BoxPositioner box) {
        // Draws the last frame of the sheet 12 right of and 51 above the actor's anchor.
        this.tiles.drawInView(this.tiles.frameCount - 1, this.posX + 12, this.posY - 51, 0, box);
    }
}
