/**
 * State 0 means inactive, and nothing is updated or drawn.
 */
public class GuardedActor extends Actor {
    boolean startsInactive;
    int mode;

    GuardedActor(int x, int y, byte kind) {
        super(x, y, kind);
        this.sequences = Game.sequencesC;
        this.tiles = Game.sprites[5];
    }

    void advance(long time) {
        if (this.status == 0) {
            return;
        }
        switch (this.mode) {
            default:
                this.advanceSequence(this.mode, time);
                break;
            case 3:
                this.advanceSequence(3, time);
                BoxPositioner camera = Game.level.camera;
                // Deactivate once it leaves the camera's horizontal span
                if (this.posX - 10 <= camera.posX + camera.width && this.posX + 10 >= camera.posX) {
                } else {
                    this.status = 0;
                }
                break;
        }
    }

    void onViewport(BoxPositioner box) {
        if (this.status == 0) {
            return;
        }
        super.onViewport(box);
    }

    /**
     * Reads the mode byte, then the startsInactive flag. The order must match the level data.
     */
    void readSettings() {
        this.mode = Game.readUnsignedByte();
        this.startsInactive = Game.readBoolean();
    }

    void resetState() {
        // Such an actor waits at status 0 until a trigger zone sets status 1.
        if (this.startsInactive) {
            this.status = 0;
        } else {
            this.status = 1;
        }
    }
}
