/**
 * Plays sequence 14 and draws itself only while status is 0, which resetState sets; any other
 * status freezes its animation and hides it from the viewport.
 */
public class IdleActor extends Actor {

    IdleActor(int x, int y, byte kind) {
        super(x, y, kind);

        this.tiles = Game.sprites[5];
        this.sequences = Game.sequencesC;
    }

    void resetState() {
        this.status = 0;
    }

    void advance(long elapsed) {
        if (this.status != 0) {
            return;
        }

        advanceSequence(14, elapsed);
    }

    void onViewport(BoxPositioner box) {
        if (this.status != 0) {
            return;
        }

        super.onViewport(box);
    }
}
