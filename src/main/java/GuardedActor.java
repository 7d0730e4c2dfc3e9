/**
 * State 0 means inactive, and nothing is updated or drawn.
 */
public class GuardedActor extends Actor {
    boolean isReady;
    int mode;

    GuardedActor(int x, int y, byte state) {
        super(x, y, state);
        this.sheet = Game.sheet;
        this.effect = Game.effects[5];
    }

    void update(long time) {
        if (this.state == 0) {
            return;
        }
        Object placeholder = null;
        switch (this.mode) {
            default:
                this.playAnimation(this.mode, time);
                break;
            case 3:
                this.playAnimation(3, time);
                BoxPositioner camera = Game.level.camera;
                // Deactivate once it leaves the camera's horizontal span
                if (this.x - 10 <= camera.posX + camera.width && this.x + 10 >= camera.posX) {
                } else {
                    this.state = 0;
                }
                break;
        }
    }

    void draw(BoxPositioner box) {
        if (this.state == 0) {
            return;
        }
        super.draw(box);
    }

    /**
     * Reads the mode byte, then the ready flag. The order must match the level data.
     */
    void readSettings() {
        this.mode = Game.readUnsignedByte();
        this.isReady = Game.readBoolean();
    }

    void resetState() {
        // A ready actor starts inactive.
        if (this.isReady) {
            this.state = 0;
        } else {
            this.state = 1;
        }
    }
}
