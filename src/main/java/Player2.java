// Player2: the player character: movement, weapons, health and death.
class Player2 extends Actor
{
    // Cached refs
    TileMap stage; // local stage reference (= Game.level)

    int phase; // 1=alive, 0=dead
    boolean outdoors;
    boolean hasSecondaryWeapon;
    /**
     * Spawn values captured by the constructor; resetState copies them back into posX, posY, kind
     * and outdoors, so every reset returns the player to where it was created.
     */
    byte startDir;
    boolean startOutdoors;
    int startX;
    int startY;

    int actionNextState; // state to enter after the timed animation ends
    int actionCode;  // animation played by state 255
    boolean skipLandingCheck; // skip the landing check when set
    /**
     * When false, enterStep applies frame offsets without asking canMoveBy. setState turns it off
     * for the ladder, ledge climb, elevator, teleport and some timed actions, and turns it back on
     * for every other state.
     */
    boolean checksCollision;
    /**
     * World-space box rebuilt by updateHitbox from posX and posY. canMoveBy copies and widens it
     * for probes, and shots use hitbox.top + 8 as their row, so it must be current before any of
     * those run.
     */
    Rect hitbox;
    /**
     * Always 0, 1 or 2 here: cycleWeapon wraps it modulo 3, pickWeapon and startSniper assign
     * those values directly, and endSniper restores a saved one.
     */
    int weaponIndex;
    int[] ammo = new int[4]; // ammo per weapon slot

    int stepOffset; // horizontal shift found by canDrop
    /**
     * posY at the moment state 11 or 12 was entered; updateFallDown subtracts it from the landing
     * posY to get the fall height.
     */
    int fallFromY;
    /**
     * posY when the jump (state 3) began; state 12 turns into a normal fall once posY drops below
     * it.
     */
    int takeoffY;
    /**
     * Set by checkTriggers while the feet overlap a level trigger rect, by states 16, 23 and 24,
     * and by hurt. setState clears it for most states.
     */
    boolean hidden;
    /**
     * The rect being climbed. snapTo and findLadder set it, and the ladder updaters and hurt clamp
     * posY against its top and bottom.
     */
    Rect ladder;
    /**
     * Walker killed by tryAttack. grabTakedownTarget may turn it into heldGuard, and hurt calls
     * retreat on it if the hit lands during state 14.
     */
    Walker takedownTarget;
    /**
     * Guard carried in states 27 and 28. Its status is 11 while held and 7 after release or when
     * the player is hurt.
     */
    Walker heldGuard;
    ActionRunner lever;
    WalkingActor crate;
    Walker2 elevator;

    /**
     * Offsets and per-step signs that updateLeaveTarget computes from the camera position;
     * resetState zeroes knockX, knockY, hitStepX and hitStepY.
     */
    int knockX;
    int knockY;
    int knockStepX;
    int knockStepY;
    int hitStepX;
    int hitStepY;
    /**
     * Viewport position saved by startSniper and put back by endSniper.
     */
    int savedViewX;
    int savedViewY;
    /**
     * Aim height that updateRecoil returns to after fireSniper raises the aim by 20.
     */
    int savedAimY;

    /**
     * -1 means no first down press is pending on the ladder; otherwise the time of that first
     * press, used by updateLadder to detect a double tap.
     */
    long downTapTime;
    int hitKind; // cause of death; selects the death animation
    /**
     * savedWeapon and savedState belong to aim mode; savedX, savedY, savedDir and savedOutdoors
     * hold the teleport destination computed by tryTeleporter.
     */
    int savedWeapon;
    int savedState;
    int savedX;
    int savedY;
    byte savedDir;
    boolean savedOutdoors;

    /**
     * pad is overwritten by each pad tryTeleporter examines; destPad is the pad linked through
     * pad.indices[0].
     */
    WaitSequence pad;
    WaitSequence destPad;
    BounceSprite animator;
    boolean inputLocked;
    TimedAnimator target;
    /**
     * Edge chosen by tryLedge for a high climb; updateLedgeClimb places posY relative to its top.
     */
    Block climbEdge;

    Player2(int x, int y, byte dir, boolean outdoors)
    {
        // phase is left at Java's default 0 and hitbox at null, so setState ignores most states
        // until resetState has run.
        super(x, y, dir);
        this.startX = x;
        this.startY = y;
        this.outdoors = outdoors;
        this.startOutdoors = outdoors;
        this.startDir = dir;
        stage = Game.level;
        sequences = Game.sequencesA;
        tiles = Game.sprites[2];
        animator = new BounceSprite(x, y, dir);
    }

    // ----- Initialization & state -----

    void resetState()
    {
        // phase must be 1 before setState(0) further down, or the death guard in setState would
        // drop that call.
        phase = 1;
        inputLocked = false;
        Game.deathTimer = 280;
        outdoors = startOutdoors;
        stage.camera.moved = false;
        // Keys still held from before the reset are cleared so they do not act on the first frame.
        Game.clearKeys();

        posX = startX;
        posY = startY;
        kind = startDir;
        knockX = 0;
        knockY = 0;
        hitStepX = 0;
        hitStepY = 0;
        hasSecondaryWeapon = false;
        hidden = false;

        weaponIndex = 0;
        // Slot 0 starts empty on level index 0 and with 2 rounds on other levels.
        ammo[0] = (Game.levelIndex == 0) ? 0 : 2;
        ammo[1] = 0;
        ammo[2] = 0;
        // Register 5 gives 10 rounds in slots 0 and 2. Register 7 or 5 also unlocks slot 1 with 15
        // rounds, so register 5 alone fills all three.
        if (Game.isRegisterSet(5))
        {
            ammo[0] = 10;
            ammo[2] = 10;
        }
        if (Game.isRegisterSet(7) || Game.isRegisterSet(5))
        {
            hasSecondaryWeapon = true;
            ammo[1] = 15;
        }

        animator.reset();
        // setState runs before updateHitbox so the box is sized for the new status. pickWeapon
        // then takes the best slot; for example, with ammo {10, 15, 10} it picks slot 1.
        setState(0);
        updateHitbox();
        pickWeapon();
        Game.viewport.followEntity(this, true);
    }

    // Begin a behavior state. State 255 plays the actionCode animation
    // and then enters actionNextState.
    void setState(int s)
    {
        // While dead only states 13 and 11 may be entered
        boolean deathSafe = (s == 13 || s == 11);
        // While phase is 0, every other request is silently ignored. So hurt sets phase before it
        // picks 11 or 13, and resetState sets phase back to 1 before calling setState(0).
        if (phase == 0 && !deathSafe) return;

        // Every state change first restores these defaults, and the cases below override them.
        status = s;
        skipLandingCheck = false;
        checksCollision = true;
        // hidden survives the change only for states 4, 5, 19 and 20. States 16, 23 and 24 set
        // it, and every other state clears it.
        boolean savedTrig = hidden;
        hidden = false;

        switch (s)
        {
            case 3:
                // Remembers the takeoff height that state 12 compares against later.
                takeoffY = posY;
                skipLandingCheck = true;
                break;

            case 4:
                hidden = savedTrig;
                // Rebuilt at once so the low crawl box is in place before the next collision
                // check.
                updateHitbox();
                break;

            case 5:
            case 19:
            case 20:
                hidden = savedTrig;
                break;

            case 6:
                skipLandingCheck = true;
                checksCollision = false;
                // A fresh climb forgets any pending down tap and picks the ladder rect under the
                // player.
                downTapTime = -1;
                findLadder();
                break;

            case 11:
            case 12:
                checksCollision = true;
                skipLandingCheck = true;
                // Fall height is measured from here, so each new fall starts counting again.
                fallFromY = posY;
                break;

            case 13:
                skipLandingCheck = true;
                // The death bounce starts from the current facing and position.
                animator.launch(kind, posX, posY);
                break;

            case 16:
                hidden = true;
                break;

            case 17:
            {
                // posX is restored, so the push state starts where the player stood.
                int oldX = posX;
                start(15);
                posX = oldX;
                break;
            }
            case 18:
                skipLandingCheck = true;
                checksCollision = false;
                start(26);
                break;

            case 23:
                skipLandingCheck = true;
                checksCollision = false;
                hidden = true;
                break;

            case 24:
                hidden = true;
                checksCollision = false;
                break;

            case 25:
                hidden = false;
                checksCollision = false;
                break;

            case 29:
            case 30:
            case 31:
                // Each of these states restarts sequence 0 and skips the landing check.
                start(0);
                skipLandingCheck = true;
                break;

            case 255: // timed action — actionCode selects the sprite
                // These timed actions move the player through geometry, so collision and landing
                // checks are off. Action 4 skips only the landing check.
                if (actionCode == 6 || actionCode == 7 || actionCode == 10
                        || actionCode == 13 || actionCode == 25)
                {
                    skipLandingCheck = true;
                    checksCollision = false;
                }
                if (actionCode == 4) skipLandingCheck = true;
                break;

            default:
                break;
        }
    }

    /**
     * Both fields are written before setState(255) reads actionCode to choose its flags. If the
     * player is dead the fields still change, but setState ignores the request.
     */
    void setStateWithAction(int nextState, int animCode)
    {
        actionNextState = nextState;
        actionCode = animCode;
        setState(255);
    }

    // ----- Frame updates -----

    // Take the current frame's duration and apply its movement offset.
    void enterStep()
    {
        // The frame's duration becomes the delay before the next step, and its offset moves the
        // player.
        AnimFrame frame = sequences[sequenceIndex].frames[stepIndex];
        elapsed = 0;
        delay = frame.duration;
        short dx = frame.dx;
        short dy = frame.dy;
        // Register 6 moves the player by every frame offset with no collision test.
        if (Game.isRegisterSet(6))
        {
            // For kind 1 only dx is mirrored; dy applies the same way for both facings.
            if ((kind & 1) != 0) posX -= dx;
            else posX += dx;
            posY += dy;
            updateHitbox();
            return;
        }
        if (dx != 0 || dy != 0)
        {
            // canMoveBy negates dx itself for kind 1, so passing the raw frame offset tests the
            // same direction the move below takes. A blocked step leaves the position, and so the
            // hitbox, unchanged.
            if (checksCollision && !canMoveBy(dx, dy)) return;
            if ((kind & 1) != 0) posX -= dx;
            else posX += dx;
            posY += dy;
        }
        updateHitbox();
    }

    // Recompute the hitbox around the current position.
    // Standing body: 8 each side, 39 tall.
    // States 4 and 5 use a low, wide box.
    void updateHitbox()
    {
        // Created on first use, since resetState is the first caller.
        if (hitbox == null) hitbox = new Rect();
        hitbox.left = posX - 8;
        hitbox.right = posX + 8;
        hitbox.top = posY - 39;
        hitbox.bottom = posY;
        // States 13 and 16 keep only the lowest 9 px; for example posY 100 gives top 91.
        if (status == 13 || status == 16) hitbox.top += 30;
        // From step 2, timed action 10 switches to the same 40-wide, 12-tall box as states 4 and
        // 5.
        if (status == 255 && actionCode == 10 && stepIndex >= 2)
        {
            hitbox.left = posX - 20;
            hitbox.right = posX + 20;
            hitbox.top = posY - 12;
            hitbox.bottom = posY;
        }
        if (status == 4 || status == 5)
        {
            hitbox.left = posX - 20;
            hitbox.right = posX + 20;
            hitbox.top = posY - 12;
            hitbox.bottom = posY;
        }
    }

    // ----- Input predicates -----

    boolean canAct(int keyMask)
    {
        // Input is ignored while the engine is busy or input is locked, whatever keys are held.
        if (Game.engine.isBusy()) return false;
        if (inputLocked) return false;
        return Game.isKeyHeld(keyMask);
    }

    /**
     * speed is in facing terms and dy in world terms. hitbox must already exist, since it is
     * copied.
     */
    boolean canMoveBy(int speed, int dy)
    {
        if (Game.isRegisterSet(6)) return true;
        if (kind != 0) speed = -speed;
        Rect bbox = new Rect(hitbox);
        // Only the side the player moves toward is widened. For example, with hitbox 92..108, kind
        // 1 and speed 6, the speed becomes -6 and the probe spans 86..108.
        if (speed < 0) bbox.left = hitbox.left + speed;
        else if (speed > 0) bbox.right = hitbox.right + speed;
        if (dy < 0) bbox.top = hitbox.top + dy;
        else if (dy > 0) bbox.bottom = hitbox.bottom + dy;
        // A result of -1 means nothing in collision class 3 overlaps the widened box.
        return stage.findCollisionIndex(bbox, 3) == -1;
    }

    void updateNearbyObjects()
    {
        // Actors in layer 11 whose sequence 13 has ended go back to 12. Those within 10 px of the
        // feet row and inside the hitbox narrowed by 4 per side start 13; for example, hitbox
        // 92..108 accepts posX 96..104.
        int count = stage.layerSizes[11];
        GroupEntry[] layerArr = stage.layers[11];
        for (int i = 0; i < count; i++)
        {
            Actor n = (Actor) layerArr[i];
            if (n.sequenceIndex == 13 && n.isFinished()) n.start(12);
            if (n.posY >= posY - 10 && n.posY <= posY + 10
                && hitbox.left + 4 <= n.posX && n.posX <= hitbox.right - 4
                && n.sequenceIndex != 13)
            {
                n.start(13);
            }
        }
    }

    boolean snapTo(Rect rect)
    {
        // Computed in world terms, then negated for facing so that canMoveBy's own negation
        // restores it. For example, posX 45 on a 40..60 ladder probes +5 for either facing.
        int speed = (rect.left + rect.right) / 2 - posX;
        if (kind != 0) speed = -speed;
        if (!canMoveBy(speed, 0)) return false;
        // ladder changes only when the sideways move is clear; posX then jumps straight to the
        // rect's centre.
        this.ladder = rect;
        posX = (rect.left + rect.right) / 2;
        return true;
    }

    void findLadder()
    {
        int n = stage.spawnCount;
        for (int i = 0; i < n; i++)
        {
            Rect p = stage.spawns[i];
            // The first spawn rect within 8 px sideways, spanning from its top to 15 below its
            // bottom, wins. If none matches, ladder is left unchanged.
            if (p.left - 8 < posX && posX < p.right + 8
                && p.top <= posY && posY <= p.bottom + 15)
            {
                ladder = p;
                return;
            }
        }
    }

    // ----- Per-tap ledge interactions -----

    boolean tryClimb(boolean upwards)
    {
        // Upward climbs use the same reach test as findLadder. Downward climbs need a rect whose
        // top is exactly 2 below the feet. The first rect in reach decides: if snapTo is blocked
        // the search stops with false.
        int n = stage.spawnCount;
        for (int i = 0; i < n; i++)
        {
            Rect p = stage.spawns[i];
            if (!(p.left - 8 < posX && posX < p.right + 8)) continue;
            if (upwards)
            {
                if (p.top <= posY && posY <= p.bottom + 15)
                {
                    if (!snapTo(p)) return false;
                    // Action 4 (up) or 7 (down) plays first, then state 6 takes over. hurt ignores
                    // hits while action 7 runs.
                    setStateWithAction(6, 4);
                    return true;
                }
            }
            else if (p.top == posY + 2)
            {
                if (!snapTo(p)) return false;
                setStateWithAction(6, 7);
                return true;
            }
        }
        return false;
    }

    boolean tryCover()
    {
        // Layer 8 entries on the same row within 18 px qualify. The first one found decides, and
        // if a standing box at its x collides, cover fails without trying others.
        int n = stage.layerSizes[8];
        GroupEntry[] layerArr = stage.layers[8];
        for (int i = 0; i < n; i++)
        {
            GroupEntry r = layerArr[i];
            if (r.posY != posY) continue;
            if (!(r.posX - 18 <= posX && posX <= r.posX + 18)) continue;
            // Standing-sized box centred on the cover entry, checked before the player moves
            // there.
            Rect h = new Rect(r.posX - 8, posY - 39, r.posX + 8, posY);
            if (Game.level.findCollisionIndex(h, 3) != -1) return false;
            posX = r.posX;
            setState(16);
            return true;
        }
        return false;
    }

    boolean tryPush()
    {
        int n = stage.layerSizes[9];
        GroupEntry[] layerArr = stage.layers[9];
        for (int i = 0; i < n; i++)
        {
            WalkingActor d = (WalkingActor) layerArr[i];
            // Only crates with status 0 on the player's exact row can be pushed.
            if (d.status != 0) continue;
            if (d.posY != posY) continue;
            // The crate must be 0 to 36 px ahead in the facing direction.
            int minDx = -36;
            int maxDx = 0;
            if (kind != 0)
            {
                minDx = 0;
                maxDx = 36;
            }
            if (!(d.posX + minDx <= posX && posX <= d.posX + maxDx)) continue;
            // Checks only a thin band 26 to 28 above the crate's posY, against ledges.
            Rect h = new Rect(d.posX + minDx, d.posY - 28, d.posX + maxDx, d.posY - 26);
            // Collision class 2 is tested here, not class 3 as in the other probes.
            if (Game.level.findCollisionIndex(h, 2) != -1) return false;
            // tick reads this reference for every push step.
            crate = d;
            setState(17);
            return true;
        }
        return false;
    }

    boolean tryCrawl()
    {
        Block edge;
        int reach;
        if (kind == 0)
        {
            // Looks for an edge up to 39 px ahead along the feet row; with none, crawling starts
            // with posX unchanged.
            edge = stage.findEdge(posY, posX, posX + 39, false);
        }
        else
        {
            edge = stage.findEdge(posY, posX - 39, posX, true);
        }
        if (edge == null) return true;
        reach = edge.x - posX;
        if (reach < 0) reach = -reach;
        if (kind == 0)
        {
            // With posX 100 and an edge at 120, reach is 20: the probe spans 80..119, and if it is
            // clear posX becomes 80.
            Rect probe = new Rect(posX + reach - 40, posY - 12, posX + reach - 1, posY);
            if (stage.findCollisionIndex(probe, 3) == -1)
            {
                posX += reach - 40;
                return true;
            }
            return false;
        }
        // With posX 100 and an edge at 85, reach is 15: the probe spans 86..125, and if it is
        // clear posX becomes 125.
        Rect probe = new Rect(posX - reach + 1, posY - 12, posX + (40 - reach), posY);
        if (stage.findCollisionIndex(probe, 3) == -1)
        {
            posX += 40 - reach;
            return true;
        }
        return false;
    }

    boolean tryStandUp()
    {
        int offset;
        // Up to 38 positions one pixel apart are tried and the first clear one wins. posX moves by
        // the number of failed tries: forward for kind 0, backward for kind 1. If none is clear,
        // posX stays put and false is returned.
        Rect h = new Rect(posX - 8, posY - 39, posX + 8, posY);
        if (kind != 0)
        {
            h.left += 19;
            h.right += 19;
            offset = -19;
            while (offset < 19)
            {
                if (stage.findCollisionIndex(h, 3) == -1)
                {
                    posX -= offset + 19;
                    return true;
                }
                h.left--;
                h.right--;
                offset++;
            }
        }
        else
        {
            h.left -= 19;
            h.right -= 19;
            offset = -19;
            while (offset < 19)
            {
                if (stage.findCollisionIndex(h, 3) == -1)
                {
                    posX += offset + 19;
                    return true;
                }
                h.left++;
                h.right++;
                offset++;
            }
        }
        return false;
    }

    boolean isAnimating()
    {
        // In these states updateNearbyObjects runs every frame even when posX does not change.
        if (status == 255 || status == 11 || status == 5 || status == 31) return true;
        return false;
    }

    // ----- Weapon control -----

    void pickWeapon()
    {
        // Slots are preferred in the order 1, 2, 0. When all are empty, weaponIndex and the redraw
        // flag stay as they were.
        if (ammo[1] != 0)
        {
            weaponIndex = 1;
            Game.level.needsBackgroundDraw = true;
            return;
        }
        if (ammo[2] != 0)
        {
            weaponIndex = 2;
            Game.level.needsBackgroundDraw = true;
            return;
        }
        if (ammo[0] != 0)
        {
            weaponIndex = 0;
            Game.level.needsBackgroundDraw = true;
            return;
        }
    }

    void cycleWeapon()
    {
        // With weaponIndex 0 and ammo {2, 0, 5}, slot 1 is empty so the loop lands on 2. When
        // every slot is empty, the loop wraps back to the starting slot and stops.
        if (!canAct(64)) return;
        int savedLast = weaponIndex;
        weaponIndex++;
        weaponIndex %= 3;
        while (ammo[weaponIndex] <= 0)
        {
            if (savedLast == weaponIndex) break;
            weaponIndex++;
            weaponIndex %= 3;
        }
        // Slot 1 without the secondary weapon is skipped to 2 even when slot 2 has no ammo.
        if (weaponIndex == 1 && !hasSecondaryWeapon) weaponIndex = 2;
        if (savedLast != weaponIndex)
        {
            // The key is released only when the slot changed; otherwise it stays held and the
            // cycle is tried again next frame.
            Game.releaseKey(64);
            Game.level.needsBackgroundDraw = true;
        }
        // Leaving slot 2 while aiming ends aim mode.
        if (status == 19 && weaponIndex != 2) endSniper();
    }

    // Master per-frame update — switch on the current behavior state.
    void advance(long delta)
    {
        // Weapon switching is checked on every frame before the state runs; oldX decides below
        // whether nearby objects need an update.
        cycleWeapon();
        int oldX = posX;
        switch (status)
        {
            case 0: updateIdle(delta); break;
            case 1:
                // Sequence 1 plays a turn, then the facing flips and the player is idle again.
                advanceSequence(1, delta);
                if (isFinished())
                {
                    kind ^= 1;
                    setState(0);
                    start(0);
                }
                break;
            case 2: updateWalk(delta); break;
            case 3: updateJump(delta); break;
            case 4: updateCrawl(delta); break;
            case 5:
                advanceSequence(12, delta);
                if (isFinished())
                {
                    kind ^= 1;
                    setState(4);
                    start(11);
                    // Returns before the landing check and the nearby update for this frame.
                    return;
                }
                break;
            case 6: updateLadder(delta); break;
            case 7: updateAutoFire(delta); break;
            case 8: updateShot(delta); break;
            case 9: updateWeaponReady(delta); break;
            // State 10 follows standing up from a crawl with mask 16, so the attack runs on the
            // next frame.
            case 10: setState(0); tryAttack(); break;
            case 11: updateFallDown(delta); break;
            // State 12 becomes a normal fall once posY is below takeoffY.
            case 12: updateFallDown(delta); if (posY > takeoffY) { setState(11); } break;
            case 13: updateDeath(delta); break;
            case 15: updatePullLever(delta); break;
            case 16: updateCover(delta); break;
            case 17: updatePush(delta); break;
            case 18: updateLedgeClimb(delta); break;
            case 19: updateSniper(delta); break;
            case 20: updateRecoil(delta); break;
            case 22: updateElevator(delta); break;
            case 24: updateTeleport(delta); break;
            case 25: updateTeleportArrive(delta); break;
            case 27: updateHoldingGuard(delta); break;
            case 28: updateTurnWithGuard(delta); break;
            case 32: updateWalkToTarget(delta); break;
            case 33: updateLeaveTarget(delta); break;
            case 255:
                // Timed actions run their sequence once and then move to the state stored by
                // setStateWithAction.
                advanceSequence(actionCode, delta);
                if (isFinished()) setState(actionNextState);
                break;
            // States without a case only get the checks below.
            default:
                break;
        }
        // States that set skipLandingCheck, and aim states 19 and 20, skip the fall check.
        if (!skipLandingCheck && status != 19 && status != 20) checkLanding();
        // Objects nearby react only when the player moved sideways or is in an animating state.
        if (posX != oldX || isAnimating()) updateNearbyObjects();
    }

    void tryAttack()
    {
        // Only walkers on the player's exact row are considered.
        GroupEntry[] layer = Game.level.layers[1];
        int n = Game.level.layerSizes[1];
        Walker best = null;
        int bestDist = 10000;
        for (int i = 0; i < n; i++)
        {
            Walker w = (Walker) layer[i];
            if (w.posY != posY) continue;
            if (w.hitsLeft == 0)
            {
                // Only category-2 actors within reach can be grabbed
                if (w.type.mode != 2) continue;
                // A walker with no hits left and mode 2 is grabbed at once when its x-12..x+18
                // span overlaps posX-12..posX+18; the loop ends there.
                if (!(w.posX - 12 <= posX + 18 && w.posX + 18 >= posX - 12)) continue;
                if (w.posY != posY) continue;
                heldGuard = w;
                heldGuard.status = 11;
                setState(27);
                Game.vibrate();
                kind = heldGuard.kind;
                updateHoldingGuard(0);
                posX = heldGuard.posX;
                return;
            }
            // Other actors: keep the closest one within reach
            int enemyX = w.posX;
            if (w.type.mode == 2)
            {
                // For mode 2 the reach test is centred 18 px to one side. For example, posX 150
                // with kind 0 becomes 132, which is reachable for player posX from 100 to 164.
                enemyX += ((w.kind == 0) ? -18 : 18);
            }
            if (!(enemyX - 14 <= posX + 18 && enemyX + 14 >= posX - 18)) continue;
            int dist = enemyX - posX;
            if (dist < 0) dist = -dist;
            if (dist < bestDist)
            {
                best = w;
                bestDist = dist;
            }
        }
        if (best != null)
        {
            // Move onto the closest actor and take hold of it
            Walker target = best;
            target.kind = kind;
            int oldX = posX;
            // The player steps onto the target; if the standing box then collides, the player
            // stays put and the target moves onto the player instead.
            posX = target.posX;
            setState(0);
            updateHitbox();
            if (stage.findCollisionIndex(hitbox, 3) != -1)
            {
                posX = oldX;
                target.posX = posX;
            }
            Game.releaseKey(16);
            target.kill();
            takedownTarget = target;
            // State 14 is not drawn by onViewport, and hurt calls retreat on the target while in
            // it.
            setState(14);
            return;
        }
        // A lever and a charge target are tried only when no shootable enemy is in front.
        if (findNearestEnemy() == null)
        {
            if (tryLever()) return;
            if (tryEnterTarget()) return;
        }
        // From idle, a wall within 24 px ahead at chest height blocks the attack without a
        // message.
        if (status == 0)
        {
            boolean blocked = false;
            int probeY = hitbox.top + 8;
            if (kind == 0)
            {
                if (stage.findEdge(probeY, posX, posX + 24, false) != null) blocked = true;
            }
            else
            {
                if (stage.findEdge(probeY, posX - 24, posX, true) != null) blocked = true;
            }
            if (blocked) return;
        }
        if (ammo[weaponIndex] == 0)
        {
            // An empty slot shows message 120 centred on screen and releases the key so it does
            // not repeat every frame.
            Game.level.startAnimation(2, 120,
                Game.viewport.width / 2, Game.viewport.height / 2, 1000);
            Game.releaseKey(16);
            return;
        }
        if (status != 9)
        {
            // From any state but 9, slot 1 fires at once (state 7); other slots play action 17
            // first and then enter 8. From state 9 the draw is skipped.
            if (weaponIndex == 1)
            {
                Game.vibrate();
                setState(7);
            }
            else
            {
                setStateWithAction(8, 17);
            }
        }
        else if (weaponIndex == 1) setState(7);
        else setState(8);
    }

    void checkTriggers()
    {
        // Cleared first so hidden reflects only this frame's overlap.
        hidden = false;
        // The box is 30 wide and reaches 18 up from the feet.
        int left = posX - 15;
        int right = posX + 15;
        int top = posY - 18;
        int bottom = posY;
        int n = Game.level.triggerCount;
        Rect[] triggers = Game.level.triggers;
        for (int i = 0; i < n; i++)
        {
            if (triggers[i].overlaps(left, top, right, bottom))
            {
                hidden = true;
                return;
            }
        }
    }

    // ----- Per-state updaters -----

    void updateIdle(long delta)
    {
        // Several masks are tested in turn on one frame, so a later branch can replace the state
        // an earlier one chose.
        advanceSequence(0, delta);
        if (canAct(1024)) { startSniper(); return; }
        // Mask 8 walks when facing 0, trying a push if blocked; when facing 1 it turns (state 1).
        // Mask 4 mirrors this.
        if (canAct(8))
        {
            if (kind == 0)
            {
                if (canMoveBy(6, 0))
                {
                    // Advancing sequence 2 by 200 ms starts the walk cycle before state 2 takes
                    // over.
                    advanceSequence(2, 200);
                    setState(2);
                }
                else if (tryPush()) return;
            }
            else setState(1);
        }
        if (canAct(4))
        {
            if (kind == 0) setState(1);
            else if (canMoveBy(6, 0))
            {
                advanceSequence(2, 200);
                setState(2);
            }
            else if (tryPush()) return;
        }
        if (canAct(2))
        {
            // Mask 2 tries, in order, elevator, climbing down, cover, then crawling. tryCrawl
            // fails only when its probe collides.
            if (tryElevator()) return;
            if (tryClimb(false)) return;
            if (tryCover()) return;
            if (tryCrawl()) setStateWithAction(4, 10);
        }
        if (canAct(1))
        {
            if (tryTeleporter()) return;
            if (tryElevator()) return;
            if (tryClimb(true)) return;
            // The key is released before tryLedge so one press gives one jump or climb.
            Game.releaseKey(1);
            tryLedge();
        }
        if (canAct(16)) tryAttack();
    }

    void updateWalk(long delta)
    {
        if (canAct(16))
        {
            // An attack press drops back to idle, and the attack is handled in the same frame by
            // updateIdle.
            setState(0);
            updateIdle(0);
            return;
        }
        if (kind == 0)
        {
            // canAct is false while the engine is busy, so the busy test keeps the walk going
            // without input. Movement comes from the frame offsets applied through enterStep.
            if (canAct(8) || Game.engine.isBusy())
            {
                if (canMoveBy(6, 0)) advanceSequence(2, delta);
                else if (tryPush()) return;
                else { setState(0); return; }
            }
            else { setState(0); }
        }
        else
        {
            if (canAct(4) || Game.engine.isBusy())
            {
                if (canMoveBy(6, 0)) advanceSequence(2, delta);
                else if (tryPush()) return;
                else { setState(0); return; }
            }
            else { setState(0); }
        }
    }

    void shoot()
    {
        // Only a default case exists, so every slot fires the same way.
        switch (weaponIndex)
        {
            default:
            {
                // Ammo is spent even when the shot hits an enemy; flag 5 makes shots free.
                boolean skip = hitNearestEnemy();
                if (!Game.isRegisterSet(5))
                {
                    ammo[weaponIndex]--;
                    Game.level.needsBackgroundDraw = true;
                    if (ammo[weaponIndex] <= 0)
                    {
                        ammo[weaponIndex] = 0;
                        // An emptied slot passes to the next slot with ammo, and the fire key is
                        // released so the new weapon does not fire at once.
                        pickWeapon();
                        Game.releaseKey(16);
                    }
                }
                if (skip) return;
                Block edge;
                int impactRow = hitbox.top + 8;
                if (kind == 0)
                {
                    // The impact effect goes on the first edge ahead within one camera width, at
                    // chest height.
                    edge = stage.findEdge(impactRow, posX, posX + stage.camera.width, false);
                    if (edge != null) stage.startEffect(edge.x, impactRow, 17, (byte)0);
                }
                else
                {
                    edge = stage.findEdge(impactRow, posX - stage.camera.width, posX, true);
                    if (edge != null) stage.startEffect(edge.x, impactRow, 17, (byte)1);
                }
                return;
            }
        }
    }

    void updateWeaponReady(long delta)
    {
        // Slot 1 uses its own ready pose, sequence 21.
        if (weaponIndex != 1) advanceSequence(20, delta);
        else advanceSequence(21, delta);
        if (canAct(1024)) { startSniper(); return; }
        // Any direction key lowers the weapon and is handled by updateIdle in the same frame.
        if (canAct(8) || canAct(4) || canAct(2) || canAct(1))
        {
            Game.releaseKey(16);
            setState(0);
            updateIdle(0);
        }
        if (canAct(16)) tryAttack();
    }

    void updateShot(long delta)
    {
        // advanceSequence reports whether a new step began; firing and cancelling only happen on
        // such frames.
        boolean newStep = advanceSequence(18, delta);
        if (isFinished()) setState(9);
        if (!newStep) return;
        // After step 2 a direction key cancels the shot animation; the shot itself happens on step
        // 0.
        if (stepIndex > 2 && (canAct(4) || canAct(8) || canAct(2)))
        {
            setState(0);
            updateIdle(0);
        }
        else if (stepIndex == 0)
        {
            Game.releaseKey(16);
            shoot();
        }
    }

    void updateAutoFire(long delta)
    {
        Game.vibrate();
        // Each pass through step 0 of sequence 19 fires one round for as long as mask 16 stays
        // held.
        if (!advanceSequence(19, delta)) return;
        if (stepIndex == 0) shoot();
        if (!canAct(16))
        {
            // On release the current sound stops and the weapon stays raised in state 9.
            Game.soundPlayer.stopCurrent();
            setState(9);
        }
    }

    void updateHoldingGuard(long delta)
    {
        // The key opposite the facing turns with the held guard (state 28).
        if (canAct(1) || canAct(2)) releaseHeldGuard();
        else if (canAct(4) && kind == 0) setState(28);
        else if (canAct(8) && kind == 1) setState(28);
        else if (canAct(16)) updateHoldingFire(delta);
        else start(29);
    }

    void releaseHeldGuard()
    {
        // Status 7 hands the guard back to its own logic. The keys are released so the same press
        // does not climb or attack next frame.
        heldGuard.status = 7;
        Game.releaseKey(16);
        Game.releaseKey(1);
        Game.releaseKey(2);
        setState(0);
    }

    void updateHoldingFire(long delta)
    {
        // A shot lands on step 1 of sequence 29, and this path does not reduce ammo.
        boolean newStep = advanceSequence(29, delta);
        Game.vibrate();
        if (newStep && stepIndex == 1) hitNearestEnemy();
    }

    void updateTurnWithGuard(long delta)
    {
        advanceSequence(30, delta);
        if (isFinished())
        {
            kind ^= 1;
            // The held guard turns along with the player.
            heldGuard.kind = kind;
            start(29);
            setState(27);
        }
    }

    void updateCrawl(long delta)
    {
        if (canAct(1024)) { startSniper(); return; }
        if (canAct(8))
        {
            // Pressing against the facing starts state 5, which turns while still crawling.
            if (kind != 0) { setState(5); return; }
            advanceSequence(11, delta);
        }
        if (canAct(4))
        {
            if (kind != 1) { setState(5); return; }
            advanceSequence(11, delta);
        }
        // Standing up needs a clear spot from tryStandUp, which may shift posX. Mask 1 ends idle,
        // mask 16 ends in state 10, which attacks.
        if (canAct(1) && tryStandUp()) setStateWithAction(0, 13);
        if (canAct(16) && tryStandUp()) setStateWithAction(10, 13);
        if (canAct(2))
        {
            if (tryClimb(false)) return;
            if (tryCover()) return;
        }
        // Run every crawl frame so hidden follows the trigger rects under the player.
        checkTriggers();
    }

    void updateJump(long delta)
    {
        advanceSequence(3, delta);
        if (stepIndex >= 7)
        {
            Ledge ledge = stage.findLedgeBelow(posX, posY);
            // From frame 7 on, no ledge or one more than 9 below starts a fall. Being blocked
            // ahead starts state 12.
            if (ledge == null || ledge.y > posY + 9) { setState(11); return; }
            if (!canMoveBy(6, 0)) { setState(12); return; }
        }
        if (isFinished()) setState(0);
    }

    boolean updateLadderUp(long delta)
    {
        // With ladder.top 100 the climb stops at posY 132, and action 6 then leads to idle.
        advanceSequence(5, delta);
        if (posY <= ladder.top + 32)
        {
            posY = ladder.top + 32;
            Game.releaseKey(1);
            setStateWithAction(0, 6);
            Game.soundPlayer.stopCurrent();
            return true;
        }
        return false;
    }

    // Returns true when the player left the ladder, by falling or by reaching a ledge.
    boolean updateLadderDown(long delta)
    {
        // With top 100 and bottom 300, only posY strictly between 150 and 280 can start a fall
        // when the way down is blocked.
        if (posY > ladder.top + 50 && posY < ladder.bottom - 20 && !canMoveBy(0, 6))
        {
            Game.soundPlayer.stopCurrent();
            setState(11);
            return true;
        }
        advanceSequence(8, delta);
        // posY never goes past the ladder's bottom.
        if (posY > ladder.bottom) posY = ladder.bottom;
        Ledge ledge = stage.findLedgeBelow(posX, posY);
        // The climb ends once the feet are within 3 px above the ledge below.
        if (ledge == null || posY < ledge.y - 3) return false;
        Game.soundPlayer.stopCurrent();
        // Leaves posY one above the ledge, the standing rule used by checkLanding.
        posY = ledge.y - 1;
        Game.releaseKey(2);
        setStateWithAction(0, 9);
        return true;
    }

    void updateLadder(long delta)
    {
        if (canAct(1))
        {
            updateLadderUp(delta);
            return;
        }
        if (canAct(2))
        {
            // Key 2 was not held last frame, so this is a new press. Two presses within 400 ms
            // drop off the ladder if no ledge overlaps and the ledge below is within 80.
            if ((Game.lastKeyState & 2) == 0)
            {
                if (downTapTime == -1)
                {
                    downTapTime = Game.currentTimeMillis();
                }
                else
                {
                    Ledge below = stage.findLedgeBelow(posX, posY);
                    // The drop also needs the body clear of class 2 collision and a ledge no more
                    // than 80 below.
                    if (Game.currentTimeMillis() - downTapTime <= 400
                        && stage.findCollisionIndex(hitbox, 2) == -1
                        && below != null && below.y - posY <= 80)
                    {
                        Game.soundPlayer.stopCurrent();
                        Game.releaseKey(2);
                        setState(11);
                        downTapTime = -1;
                        return;
                    }
                    // A slow or refused second tap resets the detector, so the next press counts
                    // as a new first tap.
                    downTapTime = -1;
                }
            }
            updateLadderDown(delta);
            return;
        }
        Game.soundPlayer.stopCurrent();
        // Sideways keys on the ladder only change the facing: mask 4 sets kind 1, mask 8 sets kind
        // 0.
        if (canAct(4)) kind = 1;
        else if (canAct(8)) kind = 0;
    }

    Walker findNearestEnemy()
    {
        Walker best = null;
        int n = stage.layerSizes[1];
        // Any real distance is smaller, so the first valid candidate always replaces it.
        int bestRange = 9999999;
        int i = 0;
        while (i < n)
        {
            Walker w = (Walker) stage.layers[1][i];
            // Only candidates with hitsLeft non-zero and not in state 4 count. They must be
            // reachable, in front, and from 40 above to 20 below. The nearest by x wins, and ties
            // keep the earlier one.
            if (w.hitsLeft == 0) { i++; continue; }
            if (w.status == 4) { i++; continue; }
            if (!w.canReach()) { i++; continue; }
            if (kind == 0 && w.posX < posX) { i++; continue; }
            if (kind == 1 && w.posX > posX) { i++; continue; }
            if (w.posY < posY - 40 || w.posY > posY + 20) { i++; continue; }
            int dist = w.posX - posX;
            if (dist < 0) dist = -dist;
            if (dist < bestRange)
            {
                bestRange = dist;
                best = w;
            }
            i++;
        }
        return best;
    }

    boolean hitNearestEnemy()
    {
        TileMap level;
        int probeRow, fromX, toX;
        level = Game.level;
        Walker nearest = findNearestEnemy();
        if (nearest == null) return false;
        if (nearest.type.mode == 2)
        {
            // A category-2 guard facing the player absorbs the shot: an effect plays at its front
            // and it takes no damage.
            if (posX < nearest.posX)
            {
                if (nearest.kind == 1)
                {
                    level.startEffect(nearest.posX + 3, nearest.posY - 31, 17, (byte)0);
                    return true;
                }
            }
            else if (posX > nearest.posX)
            {
                if (nearest.kind == 0)
                {
                    level.startEffect(nearest.posX - 3, nearest.posY - 31, 17, (byte)1);
                    return true;
                }
            }
        }
        // At chest height, any edge between the two x positions blocks the shot and false is
        // returned, so shoot draws its wall effect.
        probeRow = hitbox.top + 8;
        fromX = posX;
        toX = nearest.posX;
        if (toX < fromX)
        {
            int t = toX; toX = fromX; fromX = t;
        }
        if (!level.hasEdgeInSpan(fromX, toX, probeRow))
        {
            // An unblocked shot deals 1 point.
            nearest.takeHit(1, false);
            return true;
        }
        return false;
    }

    boolean canDrop()
    {
        // Edges within 8 px on each side, one row below the feet. Edges on both sides mean the
        // player is held up and cannot drop.
        Block left = stage.findEdge(posY + 1, posX - 8, posX, true);
        Block right = stage.findEdge(posY + 1, posX, posX + 8, false);
        if (left != null && right != null) return false;
        stepOffset = 0;
        // A single edge slides the drop away from it. For example, posX 100 with a left edge at 95
        // gives 95 - 92 + 1 = 4; a right edge at 105 gives 105 - 108 - 1 = -4.
        if (left != null) stepOffset += left.x - (posX - 8) + 1;
        if (right != null) stepOffset = right.x - (posX + 8) - 1;
        // The shifted body, plus one row below it, must be free of class 3 collision.
        Rect probe = new Rect(posX - 8 + stepOffset, posY - 38, posX + 8 + stepOffset, posY + 1);
        if (stage.findCollisionIndex(probe, 3) != -1) return false;
        return true;
    }

    boolean checkLanding()
    {
        Ledge ledge = stage.findLedgeBelow(posX, posY);
        if (ledge == null) return false;
        // The player counts as standing when the ledge's top is exactly one pixel below posY.
        // Landing code sets posY = top - 1 to meet this rule.
        if (posY + 1 == ledge.y) return true;
        // Otherwise a fall starts when canDrop allows it.
        if (!canDrop()) return false;
        else { setState(11); return true; }
    }

    void updateFallDown(long delta)
    {
        advanceSequence(22, delta);
        int n;
        // The player drops at most 12 px per frame, sliding stepOffset sideways each pixel; n < 12
        // means the fall stopped this frame.
        for (n = 0; n < 12; n++)
        {
            if (!canDrop()) break;
            posY++;
            posX += stepOffset;
        }
        if (n < 12)
        {
            // A player hurt in mid-air lands into the death state.
            if (phase <= 0) { setState(13); return; }
            // Fall height is measured from fallFromY, which is set on entering 11 or 12. Falling
            // from 200 to 320 is 120 > 110, which hurts unless flag 4 is set.
            if (posY - fallFromY > 110 && !Game.isRegisterSet(4)) hurt(1);
            else
            {
                // The down key is released so landing does not trigger a down action at once.
                Game.releaseKey(2);
                setState(0);
            }
        }
    }

    // ----- Damage / state handlers -----

    void hurt(int damageType)
    {
        // Hits are ignored while action 7 runs, and also in the checks below while register 4 is
        // set or the engine is busy.
        if (status == 255 && actionCode == 7) return;
        if (!(Game.isRegisterSet(4) || Game.engine.isBusy()))
        {
            if (status == 23 || status == 22 || status == 28) return;
            if (phase == 0) return;
            // Whatever the player was holding or taking down is let go before the death.
            if (status == 14) takedownTarget.retreat();
            if (status == 27) heldGuard.status = 7;
            hitKind = damageType;
            // phase drops to 0 before any setState below, so only states 11 and 13 can still be
            // entered.
            phase = 0; // mark dead
            hidden = true;
            skipLandingCheck = false;
            // On a ladder, the body is first pushed to at least 42 below the ladder top.
            if ((status == 6 || status == 255 && (actionCode == 6 || actionCode == 7))
                && posY < ladder.top + 42)
            {
                posY = ladder.top + 42;
            }
            // If canDrop allows, checkLanding decides whether a fall (state 11) starts, and the
            // death follows on landing. Otherwise death state 13 starts at once.
            if (canDrop()) checkLanding();
            else setState(13);
        }
    }

    void updateDeath(long delta)
    {
        animator.advance(delta);
        // hitKind 2 uses sequence 36, 4 uses 35, and every other value uses 16.
        if (hitKind == 2) advanceSequence(36, delta);
        else if (hitKind == 4) advanceSequence(35, delta);
        else advanceSequence(16, delta);
        // The game-over switch waits for the animation to finish and for deathTimer to reach 0x300
        // (768). resetState sets deathTimer to 280.
        if (isFinished() && Game.deathTimer >= 0x300)
        {
            Game.soundPlayer.onStop();
            Game.soundPlayer.play(12);
            // Switches Game.stateId to 8 and requests a repaint after the sound change.
            Game.stateId = 8;
            Game.repaintRequested = true;
        }
    }

    void grabTakedownTarget()
    {
        setState(0);
        // Only a mode-2 target becomes a held guard; any other target leaves the player idle.
        if (takedownTarget.type.mode == 2)
        {
            heldGuard = takedownTarget;
            heldGuard.status = 11;
            setState(27);
            kind = heldGuard.kind;
            updateHoldingGuard(0);
            Game.releaseKey(16);
            posX = heldGuard.posX;
        }
    }

    boolean tryEnterTarget()
    {
        int n = stage.layerSizes[17];
        // Charge targets are never used on level index 0.
        if (Game.levelIndex == 0) return false;
        int i = 0;
        while (i < n)
        {
            TimedAnimator a = (TimedAnimator) stage.layers[17][i];
            // The first idle animator in layer 17 wins if posY is within 30 above to 40 below it
            // and posX within 90 left to 80 right of it.
            if (a.status != 0) { i++; continue; }
            if (posY < a.posY - 30) { i++; continue; }
            if (posY > a.posY + 40) { i++; continue; }
            if (posX < a.posX - 90) { i++; continue; }
            if (posX > a.posX + 80) { i++; continue; }
            Game.releaseKey(16);
            target = a;
            a.activateLinked();
            setState(32);
            return true;
        }
        return false;
    }

    boolean tryLever()
    {
        int n = stage.layerSizes[10];
        GroupEntry[] layerArr = stage.layers[10];
        for (int i = 0; i < n; i++)
        {
            ActionRunner r = (ActionRunner) layerArr[i];
            if (r.status != 0) continue;
            int minDx, maxDx;
            if (kind == 0) { minDx = -30; maxDx = 30; }
            else { minDx = -30; maxDx = 30; }
            // The lever qualifies when the player is at its row or up to 40 below, and within 30
            // px sideways.
            if (!(posY >= r.posY && posY <= r.posY + 40)) continue;
            if (!(posX >= r.posX + minDx && posX <= r.posX + maxDx)) continue;
            // Stands 14 px from the lever, on the side it faces from.
            if (kind == 0) posX = r.posX - 14;
            else posX = r.posX + 14;
            lever = r;
            // The lever is marked in use and restarted at step 0 so both animations begin
            // together.
            r.status = 1;
            lever.stepIndex = 0;
            lever.enterStep();
            setState(15);
            return true;
        }
        return false;
    }

    void updatePullLever(long delta)
    {
        // The lever is released on frame 1.
        if (advanceSequence(23, delta) && stepIndex == 1) lever.seekEnd();
        if (isFinished())
        {
            Game.clearKeys();
            // Keys are cleared so input held during the pull does not act in state 26.
            setState(26);
            lever.status = 2;
        }
    }

    void updateWalkToTarget(long delta)
    {
        // The player walks with sequence 2, facing the target, and is clamped so the walk never
        // passes target.posX.
        if (posX < target.posX)
        {
            kind = 0;
            advanceSequence(2, delta);
            if (posX > target.posX) posX = target.posX;
        }
        else if (posX > target.posX)
        {
            kind = 1;
            advanceSequence(2, delta);
            if (posX < target.posX) posX = target.posX;
        }
        else
        {
            // Once level with the target, sequence 33 plays; then message 32 appears and state 33
            // begins.
            advanceSequence(33, delta);
            if (isFinished())
            {
                Game.level.startAnimation(2, 32,
                    Game.viewport.width / 2, Game.viewport.height / 2, 1000);
                setState(33);
            }
        }
    }

    void updateLeaveTarget(long delta)
    {
        BoxPositioner view = Game.level.camera;
        // The player walks left until 85 px left of the target, then faces 0 and triggers things
        // nearby.
        int triggerX = target.posX - 85;
        if (posX > triggerX)
        {
            kind = 1;
            advanceSequence(2, delta);
            if (posX <= triggerX)
            {
                posX = triggerX;
                kind = 0;
                target.triggerNearby();
            }
            return;
        }
        advanceSequence(34, delta);
        if (target.status == 4)
        {
            Game.level.camera.moved = false;
            // For example, with posX 500 and camera posX 300, knockX is -(500 - 40 - 300) = -160,
            // so knockStepX is 3. knockY works the same way against screenHeight - 18.
            knockX = -(posX - 40 - view.posX);
            hitStepX = 0;
            if (knockX > 0) knockStepX = -3;
            else knockStepX = 3;
            knockY = -(posY - (Game.screenHeight - 18) - view.posY);
            hitStepY = 0;
            if (knockY > 0) knockStepY = -1;
            else knockStepY = 1;
            setState(0);
        }
    }

    void updateCover(long delta)
    {
        if (canAct(1024)) { startSniper(); return; }
        advanceSequence(24, delta);
        // Mask 1 leaves cover with the key released; side or attack keys leave it and run
        // updateIdle in the same frame.
        if (canAct(1)) { Game.releaseKey(1); setState(0); return; }
        if (canAct(4) || canAct(8) || canAct(16)) { setState(0); updateIdle(0); }
    }

    // Pushes the crate one step once enough time has passed.
    boolean tick(long delta)
    {
        elapsed += delta;
        // The crate is pushed 4 px once over 90 ms have passed. A row change or a blocked step
        // ends the push and returns true.
        if (elapsed <= 90) return false;
        elapsed = 0;
        if (crate.posY != posY) { setState(0); return true; }
        int speed = (kind == 0) ? 4 : -4;
        if (crate.canStep(speed))
        {
            crate.stepX(speed);
            stepIndex++;
            // The push animation loops: stepIndex wraps to 0, and enterStep applies that frame's
            // offset to the player.
            if (stepIndex >= sequences[sequenceIndex].count) stepIndex = 0;
            enterStep();
            return false;
        }
        setState(0);
        return true;
    }

    void updatePush(long delta)
    {
        // Only the key that matches the facing pushes. Without it the push ends unless the engine
        // is busy.
        boolean pushHeld = (kind == 0 && canAct(8)) || (kind == 1 && canAct(4));
        if (pushHeld)
        {
            tick(delta);
            return;
        }
        if (!Game.engine.isBusy()) setState(0);
    }

    void tryLedge()
    {
        Block lowEdge = null;
        Block highEdge = null;

        // Edges within 50 px ahead are looked for at the feet row and 27 px higher.
        if (kind == 0) lowEdge = stage.findEdge(posY, posX, posX + 50, false);
        else lowEdge = stage.findEdge(posY, posX - 50, posX, true);
        if (kind == 0) highEdge = stage.findEdge(posY - 27, posX, posX + 50, false);
        else highEdge = stage.findEdge(posY - 27, posX - 50, posX, true);

        Block edge = lowEdge;
        if (lowEdge != null && highEdge != null)
        {
            if (kind == 0)
            {
                // The higher edge wins when it is nearer than the low one or less than 20 px
                // beyond it. For example, facing 0 with the low edge at 130 and the high one at
                // 140, the gap is 10, so the high edge is used.
                if (lowEdge.x > highEdge.x || (highEdge.x - lowEdge.x) < 20)
                    edge = highEdge;
            }
            if (kind == 1)
            {
                if (lowEdge.x < highEdge.x || (lowEdge.x - highEdge.x) < 20)
                    edge = highEdge;
            }
        }
        if (edge == null) { setState(3); return; }
        int dist = edge.x - posX;
        // No edge, or one 33 or more ahead (kind 0) or 25 or more behind (kind 1), gives a plain
        // jump.
        if (kind == 0 && dist >= 33) { setState(3); return; }
        if (kind == 1 && dist <= -25) { setState(3); return; }

        int rise = posY - edge.top;
        // An edge top 70 or more above the feet is too high, and nothing happens.
        if (rise >= 70) return;

        int n = stage.layerSizes[5];
        GroupEntry[] layerArr = stage.layers[5];
        int i = 0;
        while (i < n)
        {
            LedgeClimber c = (LedgeClimber) layerArr[i];
            // An edge already targeted by an entry in layer 5 is not climbed.
            if (c.target == edge) return;
            i++;
        }

        // A 32-wide, 45-tall space above the edge top must be free of class 3 collision.
        Rect probe = new Rect(edge.x - 16, posY - 45 - rise,
            edge.x + 16, posY - rise - 1);
        if (kind == 1)
        {
            probe.right = edge.x + 16;
            probe.left = edge.x - 16;
        }
        if (stage.findCollisionIndex(probe, 3) != -1) return;

        // Rises up to 32 use the short step-up action 25; taller ones stand the player 21 px from
        // the edge and start the climb, state 18.
        if (rise <= 32) setStateWithAction(0, 25);
        else
        {
            if (kind == 0) posX = edge.x - 21;
            else posX = edge.x + 21;
            climbEdge = edge;
            setState(18);
        }
    }

    void updateLedgeClimb(long delta)
    {
        // On step 3 posY is set to climbEdge.top + 45, relative to the edge.
        if (advanceSequence(26, delta) && stepIndex == 3)
            posY = climbEdge.top + 45;
        if (isFinished()) setState(0);
    }

    void onLeave(BoxPositioner camera)
    {
        // The hitbox outline is drawn in green, then a 3x3 red marker with a yellow centre pixel
        // at posX, posY, all in camera coordinates.
        Game.setColorRgb(0, 0xFF, 0);
        Game.drawLine(hitbox.left - camera.posX, hitbox.top - camera.posY,
            hitbox.right - camera.posX, hitbox.top - camera.posY);
        Game.drawLine(hitbox.left - camera.posX, hitbox.bottom - camera.posY,
            hitbox.right - camera.posX, hitbox.bottom - camera.posY);
        Game.drawLine(hitbox.left - camera.posX, hitbox.top - camera.posY,
            hitbox.left - camera.posX, hitbox.bottom - camera.posY);
        Game.drawLine(hitbox.right - camera.posX, hitbox.top - camera.posY,
            hitbox.right - camera.posX, hitbox.bottom - camera.posY);
        Game.setColorRgb(0xFF, 0, 0);
        int cx = posX - camera.posX;
        int cy = posY - camera.posY;
        Game.fillRectangle(cx - 1, cy - 1, 3, 3);
        Game.setColorRgb(0xFF, 0xFF, 0);
        Game.fillRectangle(cx, cy, 1, 1);
    }

    // ----- Aim mode entry/exit -----

    void startSniper()
    {
        // Saves state, weapon and viewport for endSniper, then forces slot 2.
        savedState = status;
        // Aim mode always uses slot 2; the key is released so the same press does not leave it at
        // once.
        savedWeapon = weaponIndex;
        weaponIndex = 2;
        Game.releaseKey(1024);
        setState(19);
        savedViewX = Game.viewport.posX;
        savedViewY = Game.viewport.posY;
        // The aim controller restarts fresh each time aim mode begins.
        Game.playerController.reset();
        Game.level.needsBackgroundDraw = true;
    }

    void endSniper()
    {
        Game.viewport.posX = savedViewX;
        Game.viewport.posY = savedViewY;
        Game.releaseKey(1024);
        weaponIndex = savedWeapon;
        // Returning through setState restores the old state's flags, for example cover setting
        // hidden again.
        setState(savedState);
        Game.level.needsBackgroundDraw = true;
    }

    void updateSniper(long delta)
    {
        // Aim from crawl (4) or cover (16) keeps that pose; from any other state the standing
        // pose, sequence 20, plays.
        if (savedState != 4 && savedState != 16) start(20);
        PlayerController ctrl = Game.playerController;
        if (canAct(1024))
        {
            endSniper();
            return;
        }
        // The player faces the aim point: kind 0 when aimX is at or right of posX.
        if (ctrl.aimX >= posX) kind = 0;
        else kind = 1;

        // A shot needs traceSight to return false from the target point to chest height, and the
        // aim not near its anchor.
        if (canAct(16)
            && !stage.traceSight(ctrl.targetX, ctrl.targetY, posX, hitbox.top + 8, 0, 0)
            && !ctrl.isNearAnchor())
        {
            Game.releaseKey(16);
            fireSniper(true);
        }
        ctrl.updateFrame(delta);
    }

    void fireSniper(boolean switchWhenEmpty)
    {
        int headshot, i, n;
        PlayerController ctrl = Game.playerController;
        // An empty slot 2 only shows message 120 near the top of the screen, and the state is
        // unchanged.
        if (ammo[2] == 0)
        {
            Game.level.startAnimation(2, 120,
                Game.viewport.width / 2, 33, 800);
            return;
        }
        if (!Game.isRegisterSet(5))
        {
            ammo[2]--;
            Game.level.needsBackgroundDraw = true;
            if (ammo[2] <= 0)
            {
                ammo[2] = 0;
                if (switchWhenEmpty) pickWeapon();
            }
        }
        n = stage.layerSizes[1];
        int cx = ctrl.targetX;
        int cy = ctrl.targetY;
        headshot = 0;
        i = 0;
        while (i < n)
        {
            Walker w = (Walker) stage.layers[1][i];
            if (w.hitsLeft == 0) { i++; continue; }
            // A normal walker is hit in a box 8 wide and 39 tall. A mode-2 guard is hit only in a
            // 9-wide, 21-tall strip beside it, on the side set by its kind.
            int left = w.posX - 4;
            int right = w.posX + 4;
            int top = w.posY - 39;
            int bottom = w.posY;
            if (w.type.mode == 2)
            {
                int lOff = -24, rOff = -15;
                if (w.kind == 1) { lOff = 15; rOff = 24; }
                left = w.posX + lOff;
                right = w.posX + rOff;
                top = w.posY - 39;
                bottom = w.posY - 18;
            }
            if (left <= cx && cx <= right && top <= cy && cy <= bottom)
            {
                // A hit within the top 5 px counts as a headshot; for example, with posY 200 that
                // is cy from 161 to 166.
                if (cy <= w.posY - 34) headshot = 1;
                // The loop does not stop, so every walker under the crosshair takes 10.
                w.takeHit(10, false);
            }
            i++;
        }
        if (headshot != 0 && Game.stateId != 4)
        {
            Game.level.startAnimation(2, 61,
                Game.viewport.width / 2, 93, 1200);
            if (Game.stateId != 4) Game.level.headshotCount++;
        }
        // If the last round switched the slot away from 2, aim mode ends at once.
        if (weaponIndex != 2)
        {
            endSniper();
            return;
        }
        elapsed = 0;
        savedAimY = Game.playerController.aimY;
        // The aim is raised 20 px as recoil, and updateRecoil brings it back down.
        Game.playerController.aimY -= 20;
        Game.playerController.updateFrame(0x1F4);
        Game.playerController.resetTimer();
        setState(20);
    }

    void updateRecoil(long delta)
    {
        // 8 px per frame, so a 20 px kick returns in three frames (8, 16, 24, then clamped). Keys
        // are cleared each frame so no input acts during recoil.
        Game.playerController.aimY += 8;
        Game.clearKeys();
        Game.playerController.updateFrame(delta);
        if (Game.playerController.aimY >= savedAimY)
        {
            Game.playerController.aimY = savedAimY;
            setState(19);
            return;
        }
    }

    boolean tryElevator()
    {
        int n = stage.layerSizes[13];
        int i = 0;
        while (i < n)
        {
            // elevator is overwritten by each candidate, so after a miss it holds the last one
            // examined.
            elevator = (Walker2) stage.layers[13][i];
            if (elevator.status != 0) { i++; continue; }
            // topY and bottomY bound the rows this elevator serves; both are compared against posY.
            if (posY < elevator.topY) { i++; continue; }
            if (posY > elevator.bottomY) { i++; continue; }
            if (elevator.posX - 36 > posX || posX > elevator.posX + 36) { i++; continue; }
            // A done elevator shows its own message and consumes the press.
            if (elevator.anyDone())
            {
                Game.releaseKey(1);
                Game.releaseKey(2);
                Game.level.startAnimation(2, elevator.messageId,
                    Game.viewport.width >> 1,
                    (Game.viewport.height >> 1) - 35, 2000);
                return true;
            }
            // Calls the elevator to this row. Boarding happens only when it is already level with
            // the player.
            if (elevator.posY != posY)
            {
                Game.level.startAnimation(2, 97,
                    Game.viewport.width / 2,
                    Game.viewport.height / 3, 1000);
                Game.releaseKey(1);
                Game.releaseKey(2);
                elevator.setTarget(posY);
            }
            else
            {
                posX = elevator.posX;
                setState(22);
                // The first elevator frame runs at once, so a side key still held ends the ride
                // right away.
                updateElevator(0);
            }
            return true;
        }
        return false;
    }

    void rideElevatorUp()
    {
        if (posY == elevator.topY) return;
        // Looks for a ledge between the elevator's top row and its current row; with none, the
        // ride does not start.
        Ledge below = stage.findStaticLedge(posX, elevator.topY, elevator.posY, true);
        if (below == null) return;
        // The target is one above the gate's top, so the elevator stops at a standing height.
        elevator.setTarget(below.y - 1);
        setState(23);
    }

    void rideElevatorDown()
    {
        if (posY == elevator.bottomY) return;
        // Looks from 2 below the elevator down to 2 past its bottom row; the target is one above
        // the ledge found.
        Ledge above = stage.findStaticLedge(posX, elevator.posY + 2, elevator.bottomY + 2, false);
        if (above == null) return;
        elevator.setTarget(above.y - 1);
        setState(23);
    }

    void updateElevator(long delta)
    {
        advanceSequence(14, delta);
        // A side key steps off the elevator, and the press is handled by updateIdle in the same
        // frame.
        if (canAct(4) || canAct(8))
        {
            Game.releaseKey(1);
            Game.releaseKey(2);
            setState(0);
            updateIdle(0);
            return;
        }
        if (canAct(1))
        {
            rideElevatorUp();
            return;
        }
        if (canAct(2)) rideElevatorDown();
    }

    void onViewport(BoxPositioner camera)
    {
        // Drawing is skipped in state 14.
        if (status == 14) return;
        super.onViewport(camera);
    }

    void updateTeleport(long delta)
    {
        advanceSequence(27, delta);
        if (isFinished())
        {
            // A pad with no links leaves the player where it was, showing message 117 only when
            // its messageId is 0.
            if (pad.count == 0)
            {
                setState(0);
                if (pad.messageId == 0)
                {
                    Game.level.startAnimation(2, 117,
                        Game.viewport.width >> 1,
                        (Game.viewport.height >> 1) - 20, 1000);
                }
            }
            else
            {
                // The destination was computed by tryTeleporter; the camera jumps there and the
                // arrive sequence 28 plays.
                posX = savedX;
                posY = savedY;
                kind = savedDir;
                outdoors = savedOutdoors;
                Game.viewport.followEntity(this, true);
                setState(25);
                start(28);
                // The destination pad's status goes back to 0 on arrival.
                destPad.status = 0;
            }
        }
    }

    void updateTeleportArrive(long delta)
    {
        advanceSequence(28, delta);
        if (isFinished()) setState(0);
    }

    boolean tryTeleporter()
    {
        int i, n;
        n = stage.layerSizes[15];
        i = 0;
        while (i < n)
        {
            pad = (WaitSequence) Game.level.layers[15][i];
            // The first pad within 18 px sideways and 32 px vertically is used; pad keeps the last
            // one examined.
            if (Math.abs(posX - pad.posX) < 18 && Math.abs(posY - pad.posY) < 32) break;
            i++;
        }
        if (i == n) return false;
        int bn = stage.layerSizes[9];
        GroupEntry[] blockerLayer = stage.layers[9];
        for (i = 0; i < bn; i++)
        {
            WalkingActor b = (WalkingActor) blockerLayer[i];
            if (Math.abs(b.posY - pad.posY) > 32) continue;
            // Any layer-9 walker within 42 px sideways and 32 px vertically of the pad blocks the
            // teleport.
            if (Math.abs(b.posX - pad.posX) < 42) return false;
        }
        if (pad.isDone())
        {
            Game.releaseKey(1);
            Game.level.startAnimation(2, pad.messageId,
                Game.viewport.width >> 1,
                (Game.viewport.height >> 1) - 15, 2000);
            return true;
        }
        if (pad.count > 0)
        {
            // indices[0] & 255 reads the link as an unsigned byte index into layer 15.
            destPad = (WaitSequence) Game.level.layers[15][pad.indices[0] & 255];
            savedOutdoors = pad.exitOutdoors;
            savedX = destPad.posX;
            // The destination is one above the first gate within 200 below the linked pad; a pad
            // with no such gate is not used.
            Ledge gate = stage.findStaticLedge(savedX, destPad.posY, destPad.posY + 200, false);
            if (gate == null) return false;
            savedY = gate.y - 1;
            pad.status = 1;
            savedDir = pad.exitKind;
        }
        // A pad with count 0 still starts the teleport animation; updateTeleport then returns the
        // player to idle.
        posX = pad.posX;
        setState(24);
        return true;
    }

    boolean advanceAlongWall(int targetX, int targetY)
    {
        // Moves at most 1 px right per call, never past targetX, and drops up to 4 px while
        // canDrop allows.
        posX++;
        if (posX > targetX) posX = targetX;
        int k = 0;
        while (k < 4)
        {
            if (!canDrop()) break;
            posY++;
            k++;
        }
        // true once targetY is reached or the drop stopped early (then the player is idle); false
        // while a full 4 px drop happened.
        if (posY >= targetY) return true;
        if (k == 4) return false;
        else { setState(0); return true; }
    }
}
