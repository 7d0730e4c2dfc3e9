/**
 * Visible and animating only in state 0. Any other state hides it.
 */
public class IdleActor extends Actor {

    IdleActor(int x, int y, byte state) {
        super(x, y, state);

        this.effect = Game.effects[5];
        this.sheet = Game.sheet;
    }

    void resetState() {
        this.state = 0;
    }

    void update(long elapsed) {
        if (this.state != 0) {
            return;
        }

        playAnimation(14, elapsed);
    }

    void draw(BoxPositioner box) {
        if (this.state != 0) {
            return;
        }

        super.draw(box);
    }
}
