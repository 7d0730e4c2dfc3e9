/**
 * Runs a two-phase scripted action for an actor whose status is set to 2 from outside. In status 2
 * it saves the camera position and the player's outdoors flag, wakes nearby actors in layers 12
 * and 4, and moves to status 3. In status 3, runAction is called every frame until the camera has
 * reached the chosen focus entry and that entry's activate returns true. It then activates every
 * linked entry, restores the saved camera and player state, and ends in status 4. readFlags must
 * read faceLeft before panView.
 */
public class ActionRunner extends Actor {

    boolean faceLeft;

    boolean panView;

    int savedX;

    int savedY;

    boolean savedFacingLeft;

    ActionRunner(int x, int y, byte kind) {
        super(x, y, kind);
        sequences = Game.sequencesC;
        tiles = Game.sprites[5];
    }

    void advance(long elapsed) {
        BoxPositioner viewport = Game.viewport;
        Player2 player = Game.level.player;
        switch (status) {
        case 2:
            savedX = viewport.posX;
            savedY = viewport.posY;
            savedFacingLeft = player.outdoors;
            status = 3;
            int n = Game.level.layerSizes[12];
            for (int i = 0; i < n; i++) {
                IdleActor idle = (IdleActor)Game.level.layers[12][i];
                // A layer 12 actor wakes only if it lies within 200 px horizontally and strictly
                // above this one by less than 200 px. With this at posY 250, an actor at 100 wakes
                // because 150 is in range, and one at 250 does not because 0 is not above 0.
                if (Math.abs(idle.posX - posX) < 200 && posY - idle.posY < 200 && posY - idle.posY > 0) {
                    idle.status = 1;
                }
            }
            int m = Game.level.layerSizes[4];
            for (int j = 0; j < m; j++) {
                Actor actor = (Actor)Game.level.layers[4][j];
                if (Math.abs(actor.posX - posX) < 200 && Math.abs(actor.posY - posY) < 200) {
                    actor.status = 1;
                }
            }
            return;
        case 3:
            runAction();
            return;
        }
    }

    void runAction() {
        TileMap map = Game.level;
        BoxPositioner viewport = Game.viewport;
        Player2 player = Game.level.player;
        player.outdoors = faceLeft;
        GroupEntry focus = null;

        // Each packed index holds the layer in its high 16 bits and the slot in its low 16. For
        // example, 0x00030007 is layer 3, slot 7. This loop re-arms doors to 31 on every frame
        // until the action completes.
        for (int i = 0; i < count; i++) {
            int packed = indices[i];
            int index = packed & 0xFFFF;
            int layerId = packed >> 16;
            focus = map.layers[layerId][index];
            if (layerId == 3) {
                ((Door)focus).countdown = 31;
            }
        }
        // The focus becomes the first linked entry in layer 5, 15 or 13. If there is none, it is
        // the last entry, and it is null only when count is 0.
        for (int k = 0; k < count; k++) {
            int packed = indices[k];
            int index = packed & 0xFFFF;
            int layerId = packed >> 16;
            focus = map.layers[layerId][index];
            if (layerId == 5 || layerId == 15 || layerId == 13) {
                break;
            }
        }
        if (focus != null) {
            if (panView) {
                // The top-left target centres the focus horizontally and leaves it 8 px below the
                // bottom edge. A false return means the camera is still moving, so the routine
                // repeats next frame.
                if (!viewport.moveToward(focus.posX - (viewport.width >> 1), focus.posY - viewport.height - 8, 16, 16)) {
                    return;
                }
            } else {
                viewport.followActor(focus);
            }
            // A focus that is not ready keeps the camera marked as moved and retries next frame.
            if (!focus.activate()) {
                viewport.moved = true;
                return;
            }
            // The focus is activated a second time here along with every other linked entry.
            for (int k = 0; k < count; k++) {
                int packed = indices[k];
                int index = packed & 0xFFFF;
                int layerId = packed >> 16;
                map.layers[layerId][index].activate();
            }
        }

        status = 4;
        viewport.moved = false;
        viewport.setTarget(savedX, savedY);
        player.outdoors = savedFacingLeft;
        player.setState(0);
    }

    void resetState() {
        status = 0;
        start(4);
    }

    void readFlags() {
        faceLeft = Game.readBoolean();
        panView = Game.readBoolean();
    }
}
