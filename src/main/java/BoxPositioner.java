/**
 * Holds a camera box in map coordinates whose size defaults to the screen width and game area
 * height. Callers set a target point, and resolveCollisions clamps it to the map bounds and pushes
 * it off camera ledges (horizontal) and camera edges (vertical). followEntity derives the target
 * from the player each frame, and stepTowardTarget then moves posX and posY 16 px per call toward
 * it. followActor and moveToward drive the camera during scripted scenes; moveToward keeps target
 * equal to position. saveState and restoreState copy position, size and screen offset as a pair.
 */
public class BoxPositioner {
    int posX;

    int posY;

    int width;

    int height;

    int screenX;

    int screenY;

    int targetX;

    int targetY;

    int savedPosX;

    int savedPosY;

    int savedWidth;

    int savedHeight;

    int savedScreenX;

    int savedScreenY;

    int slotIndex;

    boolean moved;

    int lastStepIndex;

    BoxPositioner() {
        width = Game.screenWidth;
        height = Game.gameAreaHeight;
    }

    /**
     * The step value is only the snap tolerance, and movement is always 16 px. With posX 100 and
     * targetX 120, 100 lies outside 104..136, so posX becomes 116. On the next call 116 is within
     * tolerance and snaps to 120. Player status 3 widens the tolerance to 28.
     */
    void stepTowardTarget(long elapsed) {
        int step = 16;
        if (Game.level.player.status == 3) {
            step = 28;
        }
        if (posX >= targetX - step && posX <= targetX + step) {
            posX = targetX;
        } else if (posX - targetX < 0) {
            posX += 16;
        } else {
            posX -= 16;
        }
        if (posY >= targetY - step && posY <= targetY + step) {
            posY = targetY;
        } else if (posY - targetY < 0) {
            posY += 16;
        } else {
            posY -= 16;
        }
    }

    /**
     * The target is clamped first and the position then jumps straight to it, with no easing.
     */
    void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
        resolveCollisions(true);
        posX = targetX;
        posY = targetY;
    }

    /**
     * The target is stored unclamped, and the position is left unchanged.
     */
    void setTargetRaw(int x, int y) {
        targetX = x;
        targetY = y;
    }

    /**
     * The map-bound clamps run in order, so on a map narrower than the box the right clamp wins.
     * For example, mapWidth 100 with width 240 gives targetX -140.
     */
    void resolveCollisions(boolean snap) {
        if (targetX < 0) targetX = 0;
        if (targetY < 0) targetY = 0;
        if (targetX + width > Game.level.mapWidth) targetX = Game.level.mapWidth - width;
        if (targetY + height > Game.level.mapHeight) targetY = Game.level.mapHeight - height;
        int n = Game.level.cameraLedgeCount;
        Ledge[] ledges = Game.level.cameraLedges;
        for (int i = 0; i < n; i++) {
            Ledge ledge = ledges[i];
            // A ledge counts only if its y lies strictly inside the box vertically and targetX
            // falls within left..right. Ledges are handled before edges, each against the running
            // target, so earlier pushes change which later ones overlap.
            if (targetY >= ledge.y || ledge.y >= targetY + height || ledge.left > targetX || targetX > ledge.right) continue;
            // A ledge in the upper half moves the top down onto it. For example, with targetY 0,
            // height 160 and ledge y 40, 40 < 120 gives targetY 40. Without snap this applies only
            // if the camera is already below the ledge; otherwise the vertical target holds at
            // posY.
            if (ledge.y - targetY < targetY + height - ledge.y) {
                if (snap) {
                    targetY = ledge.y;
                    continue;
                }
                if (posY > ledge.y && !snap) {
                    targetY = ledge.y;
                    continue;
                }
                targetY = posY;
                continue;
            }
            // A ledge in the lower half puts the bottom edge on it, with the same snap and posY
            // rule mirrored.
            if (snap) {
                targetY = ledge.y - height;
                continue;
            }
            if (posY < ledge.y && !snap) {
                targetY = ledge.y - height;
                continue;
            }
            targetY = posY;
        }
        int m = Game.level.cameraEdgeCount;
        Block[] blocks = Game.level.cameraEdges;
        for (int j = 0; j < m; j++) {
            Block block = blocks[j];
            // Edges apply the same half-box rule on the horizontal axis, using x and the
            // top..bottom span.
            if (targetX >= block.x || block.x >= targetX + width || block.top > targetY || targetY > block.bottom) continue;
            if (block.x - targetX < targetX + width - block.x) {
                if (snap) {
                    targetX = block.x;
                    continue;
                }
                if (posX > block.x) {
                    targetX = block.x;
                    continue;
                }
                targetX = posX;
                continue;
            }
            if (snap) {
                targetX = block.x - width;
                continue;
            }
            if (posX < block.x) {
                targetX = block.x - width;
                continue;
            }
            targetX = posX;
        }
    }

    void followEntity(Player2 entity, boolean snap) {
        // Statuses 19, 20 and 29 leave the target untouched.
        if (entity.status == 19 || entity.status == 20 || entity.status == 29) return;

        // Kind 0 places the player 40 px from the left edge, and any other kind 40 px from the
        // right. With the default height, the player sits 18 px above the bottom.
        targetX = entity.kind == 0 ? entity.posX - 40 : entity.posX - (Game.screenWidth - 40);
        targetY = entity.posY - (Game.gameAreaHeight - 18);

        if (entity.status == 16) {
            targetX = entity.posX - width / 2;
        }
        if (entity.status == 13 && entity.sequenceIndex == 35) {
            if (entity.kind == 0) targetX -= 20;
            else targetX += 20;
        }

        // The camera offset eases only outside statuses 6 and 255, or when the animation step has
        // changed since the previous call.
        if ((entity.status == 6 && entity.stepIndex != lastStepIndex) ||
            (entity.status == 255 && entity.stepIndex != lastStepIndex) ||
            (entity.status != 255 && entity.status != 6)) {

            // knockX eases by knockStepX toward hitStepX and clamps to it once its magnitude would
            // reach it. When hitStepX is 0, the offset steps while the next value still has the
            // opposite sign to the step, then settles to 0. For example, with knockX -30, step 10
            // and hit 0, the sequence is -20, -10, then 0 because 0*10 is not negative.
            if (entity.hitStepX != 0) {
                if (Math.abs(entity.knockX + entity.knockStepX) < Math.abs(entity.hitStepX)) {
                    entity.knockX += entity.knockStepX;
                } else {
                    entity.knockX = entity.hitStepX;
                }
            } else if ((entity.knockX + entity.knockStepX) * entity.knockStepX < 0) {
                entity.knockX += entity.knockStepX;
            } else {
                entity.knockX = entity.hitStepX;
            }

            if (entity.hitStepY != 0) {
                if (Math.abs(entity.knockY + entity.knockStepY) < Math.abs(entity.hitStepY)) {
                    entity.knockY += entity.knockStepY;
                } else {
                    entity.knockY = entity.hitStepY;
                }
            } else if ((entity.knockY + entity.knockStepY) * entity.knockStepY < 0) {
                entity.knockY += entity.knockStepY;
            } else {
                entity.knockY = entity.hitStepY;
            }
        }

        targetX += entity.knockX;
        targetY += entity.knockY;
        lastStepIndex = entity.stepIndex;

        // Statuses 3 and 12 freeze the vertical target at the current camera y.
        if (entity.status == 3 || entity.status == 12) {
            targetY = posY;
        }
        if (Game.engine.isBusy() && Game.engine.lastLabel == 3) {
            targetY += Game.engine.repeatCount;
        }

        resolveCollisions(snap);

        // If the player ends up a full box away after collision pushes, the target jumps by one
        // width or height. For example, with targetX 0, width 240 and player at 260, targetX
        // becomes 240. Only the snap path clamps this again, through setTarget.
        if (targetX + width < entity.posX) targetX += width;
        if (targetX > entity.posX + 40) targetX -= width;
        if (targetY + height < entity.posY) targetY += height;
        if (targetY > entity.posY + 40) targetY -= height;

        if (snap) setTarget(targetX, targetY);
        else setTargetRaw(targetX, targetY);
    }

    /**
     * The test is inclusive, so boxes that only touch count as overlapping.
     */
    boolean overlaps(int x1, int y1, int x2, int y2) {
        if (x2 >= posX && y2 >= posY && posX + width >= x1 && posY + height >= y1) {
            return true;
        }
        return false;
    }

    /**
     * Centres the actor horizontally with it 5 px above the bottom edge. The same wrap-by-one-box
     * and reclamp as followEntity follow.
     */
    void followActor(GroupEntry actor) {
        moved = true;
        setTarget(actor.posX - width / 2, actor.posY - (height - 5));
        resolveCollisions(true);
        if (targetX + width < actor.posX) {
            targetX += width;
        }
        if (targetX > actor.posX + 40) {
            targetX -= width;
        }
        if (targetY + height < actor.posY) {
            targetY += height;
        }
        if (targetY > actor.posY + 40) {
            targetY -= height;
        }
        setTarget(targetX, targetY);
    }

    /**
     * Each axis moves by its step without overshooting. For example, posX 10 toward 40 with step
     * 16 goes 26, then 40 rather than 42. Only on arrival of both axes does it clear moved and
     * return true.
     */
    boolean moveToward(int x, int y, int stepX, int stepY) {
        moved = true;
        int dx = posX - x;
        int dy = posY - y;
        if (dx > 0) {
            posX -= stepX;
            if (posX < x) {
                posX = x;
            }
        } else if (dx < 0) {
            posX += stepX;
            if (posX > x) {
                posX = x;
            }
        }
        if (dy > 0) {
            posY -= stepY;
            if (posY < y) {
                posY = y;
            }
        } else if (dy < 0) {
            posY += stepY;
            if (posY > y) {
                posY = y;
            }
        }
        targetX = posX;
        targetY = posY;
        if (posX == x && posY == y) {
            moved = false;
            return true;
        }

        return false;
    }

    void saveState() {
        savedPosX = posX;
        savedPosY = posY;
        savedScreenX = screenX;
        savedScreenY = screenY;
        savedWidth = width;
        savedHeight = height;
    }

    /**
     * Changes position and size only, leaving the screen offsets as they are.
     */
    void setPosition(int x, int y, int w, int h, int spare1, int spare2) {
        posX = x;
        posY = y;
        width = w;
        height = h;
    }

    void restoreState() {
        posX = savedPosX;
        posY = savedPosY;
        screenX = savedScreenX;
        screenY = savedScreenY;
        width = savedWidth;
        height = savedHeight;
    }

    void onIdle() {
        // hook
    }

    void onEvent(int kind, int param) {
        // hook
    }
}
