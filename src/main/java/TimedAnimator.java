/**
 * Once triggerNearby wakes idle actors above it and sets status 1, advance runs a timed chain.
 * After 800 ms it starts an effect left of the actor, and 200 ms later it starts a second effect
 * to the right and switches to sequence 6. It then waits in status 3 until any of the ten effect
 * slots becomes non-idle, after which it keeps playing sequence 6. activateLinked activates every
 * packed linked entry.
 */
public class TimedAnimator extends Actor {

    long elapsedTime;

    TimedAnimator(int x, int y, byte kind) {
        super(x, y, kind);
        sequences = Game.sequencesD;
        tiles = Game.sprites[9];
        elapsedTime = 0L;
    }

    void activateLinked() {
        TileMap map = Game.level;
        for (int i = 0; i < count; i++) {
            int packed = indices[i];
            map.layers[packed >> 16][packed & 0xFFFF].activate();
        }
    }

    boolean allIdle() {
        for (int i = 0; i < 10; i++) {
            if (Game.level.effectSlots[i].status != 0) return false;
        }
        return true;
    }

    void advance(long elapsed) {
        TileMap map = Game.level;
        switch (status) {
        case 0:
            advanceSequence(5, elapsed);
            return;
        case 1:
            elapsedTime += elapsed;
            // The timer resets to 0 on each transition, so any time past the threshold is dropped.
            // For example, 850 ms accumulated still leaves 0 for the next 200 ms wait.
            if (elapsedTime >= 800L) {
                Game.level.startNextEffect(posX - 43, posY - 23);
                status = 2;
                elapsedTime = 0L;
            }
            return;
        case 2:
            elapsedTime += elapsed;
            if (elapsedTime >= 200L) {
                map.startNextEffect(posX + 24, posY - 23);
                advanceSequence(6, elapsed);
                elapsedTime = 0L;
                status = 3;
            }
            return;
        case 3:
            elapsedTime += elapsed;
            // The chain moves on as soon as any slot is non-idle, that is, once a started effect
            // is running.
            if (!allIdle()) status = 4;
            return;
        case 4:
            advanceSequence(6, elapsed);
            return;
        default:
            return;
        }
    }

    void resetState() {
        status = 0;
        start(5);
    }

    void triggerNearby() {
        int n = Game.level.layerSizes[12];
        for (int i = 0; i < n; i++) {
            IdleActor idle = (IdleActor)Game.level.layers[12][i];
            // The wake region matches the scripted action's: within 200 px horizontally and
            // strictly above by less than 200 px.
            if (Math.abs(idle.posX - posX) < 200 && posY - idle.posY < 200 && posY - idle.posY > 0) {
                idle.status = 1;
            }
        }
        elapsedTime = 0L;
        status = 1;
    }
}
