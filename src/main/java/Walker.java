/**
 * Layer 1 enemy. It patrols the ledge it stands on, turning at its ends and at walls, and shoots
 * the player (Player2.hurt) once it has kept him in sight for its profile's maxDelay.
 * Status 0 is alive, whatever it is doing (task says what), so a linked trigger counts it as
 * pending. Status 4 is the player's takedown (kill), 7 is down (dead, or dropped by the player)
 * and 11 is held by the player as a shield (category 2 only, set by Player2).
 * hitsLeft holds the hits it can still take; 0 means it is down and no longer a target.
 */
public class Walker extends Actor {
    /**
     * Set by chooseType(); it supplies every sequence the walker plays and maxDelay, the aim time
     * before a shot.
     */
    Layer type;
    /**
     * resetState() sets it to 3; takeHit() lowers it and never lets it go below 0.
     */
    int hitsLeft;
    // 0 walk, 1 stand at a patrol end, 2 turn, 3 aim, 5 fire
    int task;
    /**
     * Milliseconds spent in the current task: task 1 turns after 1500, and task 3 fires after
     * type.maxDelay.
     */
    long waitTime;
    /**
     * The spawn position and facing that resetState() restores. homeKind is set only in
     * chooseType(), so chooseType() must run before resetState().
     */
    int homeX;
    int homeY;
    byte homeKind;

    Walker(int x, int y, byte kind) {
        super(x, y, kind);
        sequences = Game.sequencesB;
        tiles = Game.sprites[4];
        homeX = x;
        homeY = y;
    }

    /**
     * The kind byte of the level record carries the type above the facing bit: kind >> 1 is the
     * profile mode (0 layerB, 1 layerA, 2 layerC, as built by new Layer(0/1/2)), bit 0 the facing.
     */
    void chooseType() {
        // Example: kind 5 gives 5 >> 1 = 2, so layerC, and kind & 1 = 1 is kept as the facing.
        switch (kind >> 1) {
        case 1:
            type = Game.layerA;
            break;
        case 2:
            type = Game.layerC;
            break;
        default:
            type = Game.layerB;
            break;
        }
        kind &= 1;
        homeKind = kind;
    }

    /**
     * Returns the walker to its spawn state, standing with full hits and walking.
     */
    void resetState() {
        posX = homeX;
        posY = homeY;
        kind = homeKind;
        hitsLeft = 3;
        status = 0;
        task = 0;
        waitTime = 0L;
        start(type.walkSequence);
    }

    void advance(long elapsed) {
        Player2 player = Game.level.player;
        // Any status other than 0 only plays that status's sequence: no patrol, no sight check, no
        // shooting.
        if (status != 0) {
            switch (status) {
            case 4:
                // The takedown ends with the walker down; a category 2 walker stays in the
                // player's hands (grabTakedownTarget sets status 11).
                advanceSequence(type.takedownSequence, elapsed);
                if (isFinished()) {
                    // A walker whose hits already reached 0 during the takedown was counted in
                    // takeHit(), so it is not counted a second time here.
                    if (hitsLeft != 0) {
                        Game.level.killCount++;
                    }
                    hitsLeft = 0;
                    status = 7;
                    start(type.downSequence);
                    // hitsLeft is 0 now, so restart() seeks to the end of the down sequence and
                    // the walker lies still instead of playing the fall.
                    restart();
                    player.grabTakedownTarget();
                }
                break;
            case 7:
                // Coming from another sequence (a dropped shield) plays the fall; otherwise it
                // holds the last step.
                advanceSequence(type.downSequence, elapsed);
                break;
            case 11:
                advanceSequence(type.heldSequence, elapsed);
                break;
            }
            return;
        }

        // Patrol cycle: walk (0) until blocked, stand (1), turn (2), walk again. Seeing the player
        // from walk or stand leads to aim (3), and aim leads to fire (5).
        switch (task) {
        case 0:
            if (seesPlayer(player)) {
                aim();
            } else if (blockedAhead()) {
                task = 1;
                waitTime = 0L;
                start(type.standSequence);
            } else {
                // The walk cells carry the step, so walking is playing the sequence.
                advanceSequence(type.walkSequence, elapsed);
            }
            break;
        case 1:
            advanceSequence(type.standSequence, elapsed);
            waitTime += elapsed;
            if (seesPlayer(player)) {
                aim();
            } else if (waitTime >= 1500L) {
                task = 2;
                start(type.turnSequence);
            }
            break;
        case 2:
            advanceSequence(type.turnSequence, elapsed);
            if (isFinished()) {
                // The facing flips only once the turn has played to its end.
                kind ^= 1;
                task = 0;
                start(type.walkSequence);
            }
            break;
        case 3:
            advanceSequence(type.aimSequence, elapsed);
            // Losing sight cancels the aim; the next aim() clears waitTime, so the full delay is
            // needed again.
            if (!seesPlayer(player)) {
                task = 0;
                start(type.walkSequence);
                break;
            }
            waitTime += elapsed;
            if (waitTime >= type.maxDelay) {
                task = 5;
                start(type.fireSequence);
                // A player holding a shield (state 27) toward this walker is covered.
                if (player.status != 27 || (player.kind == 0) != (posX > player.posX)) {
                    player.hurt(0);
                }
            }
            break;
        case 5:
            advanceSequence(type.fireSequence, elapsed);
            if (isFinished()) {
                // After each shot the aim starts over, so a player who stays in view is shot again
                // every maxDelay.
                aim();
            }
            break;
        }
    }

    void aim() {
        task = 3;
        waitTime = 0L;
        start(type.aimSequence);
    }

    /**
     * The player must be alive and not hidden (Player2.hidden: in cover, crawling through a
     * trigger region, riding or teleporting), on this floor (24 px up or down), in front within
     * 160 px, with this walker on screen and no wall between them at chest height.
     */
    boolean seesPlayer(Player2 player) {
        // The cheap checks come first; the wall test on the level runs only when all the others
        // pass.
        if (player.phase == 0 || player.hidden) {
            return false;
        }
        if (Math.abs(player.posY - posY) > 24) {
            return false;
        }
        int ahead = player.posX - posX;
        // Kind 0 looks toward greater x. Example: a walker at x 100 with kind 1 and the player at
        // 40 gives ahead -60, negated to 60, so the player is in front.
        if (kind != 0) {
            ahead = -ahead;
        }
        if (ahead < 0 || ahead > 160 || !canReach()) {
            return false;
        }
        // The wall is tested over the span between the two at posY - 30.
        return !Game.level.hasEdgeInSpan(Math.min(posX, player.posX), Math.max(posX, player.posX), posY - 30);
    }

    /**
     * True when the floor ends or a wall stands within 16 px ahead. The walker stands one pixel
     * above its ledge, as the player does.
     */
    boolean blockedAhead() {
        int aheadX = (kind != 0) ? posX - 16 : posX + 16;
        Ledge floor = Game.level.findLedgeBelow(aheadX, posY + 1);
        // A ledge found ahead that is not level with this one (floor.y != posY + 1) counts as the
        // end of the floor, so the walker never steps down.
        if (floor == null || floor.y != posY + 1) {
            return true;
        }
        // Walls are tested lower than in seesPlayer(), at posY - 10, over the 16 px ahead.
        return Game.level.hasEdgeInSpan(Math.min(posX, aheadX), Math.max(posX, aheadX), posY - 10);
    }

    /**
     * Only a walker inside the camera view can be reached.
     */
    boolean canReach() {
        BoxPositioner view = Game.level.camera;
        // The bottom test uses posY - 40, so a walker up to 40 px below the view's bottom edge
        // still counts as on screen.
        return posX >= view.posX && posX <= view.posX + view.width && posY >= view.posY && posY - 40 <= view.posY + view.height;
    }

    // Player2.tryAttack has caught it from behind; the takedown sequence shows both of them.
    void kill() {
        status = 4;
        start(type.takedownSequence);
    }

    /**
     * The player was hit during the takedown, so the walker is let go and walks on.
     */
    void retreat() {
        if (status == 4) {
            status = 0;
            task = 0;
            start(type.walkSequence);
        }
    }

    /**
     * Re-enters the current state from its start after a change from outside (ScriptVm
     * killenemy, StateSnapshot restore): its timers clear, and a walker that is down lies still on
     * the last step of its sequence instead of playing it again.
     */
    void restart() {
        task = 0;
        waitTime = 0L;
        // A walker that is down keeps its current sequence and jumps to its last step; any other
        // walker restarts sequenceIndex from its first step.
        if (hitsLeft == 0) {
            seekEnd();
        } else {
            start(sequenceIndex);
        }
    }

    /**
     * A shot (fromWorld false) that leaves it standing turns it toward the player and it aims at
     * once; a falling crate (fromWorld true) gives nothing away. Brought down during a takedown,
     * it still finishes the takedown, which hands the player back his control.
     */
    void takeHit(int damage, boolean fromWorld) {
        hitsLeft -= damage;
        if (hitsLeft <= 0) {
            hitsLeft = 0;
            Game.level.killCount++;
            // During a takedown the status stays 4, so advance() finishes the takedown, and its
            // hitsLeft check avoids counting this kill twice.
            if (status != 4) {
                status = 7;
                start(type.downSequence);
            }
        } else if (!fromWorld && status == 0) {
            // Faces the player: kind 1 when the player is at a smaller x.
            kind = (byte)((Game.level.player.posX < posX) ? 1 : 0);
            aim();
        }
    }

    // The takedown and the held walker are drawn over the player (drawOverlay); the rest under him.
    void onViewport(BoxPositioner view) {
        if (status != 4 && status != 11) {
            super.onViewport(view);
        }
    }

    void drawOverlay(BoxPositioner view) {
        if (status == 4 || status == 11) {
            super.onViewport(view);
        }
    }
}
