/**
 * Moves a 36-by-25 box that starts at its spawn point and can be stepped sideways, fall and land.
 * canStep rejects a move blocked by the map, a live walker or a layer 14 actor, and turns nearby
 * walkers to face it. stepX shifts it and starts a fall (status 1) when the ledge beneath changes.
 * The fall drops 12 px per call and hits walkers until the ledge changes again. A 60 ms wait
 * (status 2) and a one-pixel settle (status 3) follow before it returns to rest in status 0. After
 * each move, the two blocks and two ledges are rewritten to outline the box.
 */
public class WalkingActor extends Actor {

    int startX;

    int startY;

    /**
     * The map is captured when the object is built. canStep uses it, while the other methods read
     * Game.level directly.
     */
    TileMap map= Game.level;

    int landingY;

    Block frontSensor;

    Block backSensor;

    Ledge upperLedge;

    Ledge lowerLedge;

    WalkingActor(int x, int y, byte kind) {
        super(x, y, kind);
        startX = x;
        startY = y;
        sequences = Game.sequencesC;
        tiles = Game.sprites[5];
    }

    void resetState() {
        posX = startX;
        posY = startY;
        status = 0;
        // All four sensor fields must already hold objects, because setBoxes and setLedges write
        // through them.
        placeSensors();
        start(11);
    }

    void advance(long elapsed) {
        if (status == 0) return;
        switch (status) {
        case 1:
            fall(elapsed);
            return;
        case 2:
            waitTimer(elapsed);
            return;
        case 3:
            settle(elapsed);
            return;
        }
    }

    void placeSensors() {
        setBoxes(frontSensor, backSensor);
        setLedges(upperLedge, lowerLedge);
    }

    void setBoxes(Block front, Block back) {
        frontSensor = front;
        backSensor = back;
        front.x = posX - 18;
        front.top = posY - 25;
        front.bottom = posY;

        back.x = posX + 18;
        back.top = posY - 25;
        back.bottom = posY;
    }

    void setLedges(Ledge upper, Ledge lower) {
        upperLedge = upper;
        lowerLedge = lower;
        upper.y = posY - 25;
        upper.left = posX - 18;
        upper.right = posX + 18;

        lower.y = posY;
        lower.left = posX - 18;
        lower.right = posX + 18;
    }

    boolean canStep(int dir) {
        // The rectangle spans the box. Both directions trim 4 px off the top, and a non-positive
        // dir also trims 4 px off the right.
        Rect r = new Rect(posX - 18, posY - 25, posX + 18, posY);
        if (dir > 0) {
            r.top += 4;
        } else {
            r.top += 4;
            r.right -= 4;
        }
        if (map.isPathBlocked(r, this)) return false;

        int m = Game.level.layerSizes[1];
        for (int j = 0; j < m; j++) {
            Walker walker = (Walker)Game.level.layers[1][j];
            // Live walkers on the same row within reach are turned by side. Any live walker
            // overlapping the block stops the step, as does a layer 14 actor on the same row.
            if (walker.posY != posY || walker.hitsLeft == 0) continue;
            // For example, with posX 100 and a walker at 170, 110 <= 124 and 230 >= 76, so it is
            // turned to kind 1. Then 158 <= 118 fails, so that walker does not block.
            if (walker.posX - 60 <= posX + 24 && walker.posX + 60 >= posX - 24) {
                if (walker.posX <= posX) {
                    walker.kind = 0;
                } else {
                    walker.kind = 1;
                }
            }
            if (walker.posX - 12 <= posX + 18 && walker.posX + 12 >= posX - 18) return false;
        }

        int n = Game.level.layerSizes[14];
        for (int k = 0; k < n; k++) {
            Actor actor = (Actor)Game.level.layers[14][k];
            if (actor.posY == posY && actor.posX - 13 <= posX + 18 && actor.posX + 13 >= posX - 18) return false;
        }
        return true;
    }

    void stepX(int dx) {
        Ledge before = Game.level.findLedgeBelow(posX, posY + 1);
        posX += dx;
        // Ledges are compared by reference, so moving onto a different ledge object starts a fall.
        // It is then pushed 24 px further, with the direction set by the player's kind.
        if (Game.level.findLedgeBelow(posX, posY + 1) != before) {
            status = 1;
            if (Game.level.player.kind == 0) posX += 24;
            else posX -= 24;
        }
        setBoxes(frontSensor, backSensor);
        setLedges(upperLedge, lowerLedge);
    }

    boolean crushWalkers() {
        boolean hit = false;
        int m = Game.level.layerSizes[1];
        GroupEntry[] layer = Game.level.layers[1];
        for (int j = 0; j < m; j++) {
            Walker walker = (Walker)layer[j];
            if (walker.hitsLeft == 0) continue;
            // Walkers within 24 px horizontally and roughly 40 px vertically of the box take a
            // 10-point hit.
            if (walker.posX <= posX + 24 && walker.posX + 6 >= posX - 24 && walker.posY - 42 <= posY && walker.posY >= posY - 38) {
                walker.takeHit(10, true);
                hit = true;
            }
        }
        return hit;
    }

    void fall(long elapsed) {
        Ledge before = Game.level.findLedgeBelow(posX, posY + 1);
        posY += 12;
        // Landing uses the ledge found before this drop. For example, with before.y 200, posY 195
        // drops to 207, the ledge changes, and posY becomes 199.
        if (Game.level.findLedgeBelow(posX, posY + 1) != before) {
            posY = before.y - 1;
            this.elapsed = 0L;
            status = 2;
        }
        crushWalkers();
        setBoxes(frontSensor, backSensor);
        setLedges(upperLedge, lowerLedge);
    }

    void waitTimer(long elapsed) {
        this.elapsed += elapsed;
        if (this.elapsed < 60L) return;
        status = 3;
        // landingY records the rest height and the box rises 1 px. settle then lowers it back and
        // ends in status 0 on the next call.
        landingY = posY;
        posY--;
    }

    void settle(long elapsed) {
        posY++;
        if (posY >= landingY) {
            posY = landingY;
            status = 0;
        }
    }
}
