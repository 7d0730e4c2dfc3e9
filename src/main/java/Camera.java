// The camera determines the part of the level that shows up on the
// user's screen.  followTarget() aims it at an entity, and
// resolveCollisions() keeps the target inside the level and away from
// barriers and walls.

public class Camera {
  // Current camera position
  int posX;
  int posY;
  int anchorY;
  int anchorX;

  // Position the camera is moving towards
  int targetX;
  int targetY;

  // Size of the view
  int width;
  int height;
  boolean moving;
  int spareChar;
  // Group id of the last followed entity
  int lastSourceId;
  int savedPosX;
  int savedPosY;
  int savedAnchorY;
  int savedAnchorX;
  int savedWidth;
  int savedHeight;

  Camera() {
    this.width = Game.screenWidth;
    this.height = Game.screenHeight;
  }

  // Move the camera 16 pixels per call toward the target, snapping to
  // it once within the threshold
  void easeTowardTarget(long dt) {
    // The step of 16 never exceeds the threshold (16, or 28 for player kind 3), so the camera
    // cannot swing past the target. For example, a gap of 17 becomes 1 and then snaps.
    int threshold = 16;
    if (Game.level.player.kind == 3)
      threshold = 28;
    if ((posX >= (targetX - threshold)) && (posX <= (targetX + threshold)))
      posX = targetX;
    else if (posX - targetX < 0)
      posX += 16;
    else
      posX -= 16;
    if ((posY >= (targetY - threshold)) && (posY <= (targetY + threshold)))
      posY = targetY;
    else if (posY - targetY < 0)
      posY += 16;
    else
      posY -= 16;
  }

  // Set the target, keep it clear of the level edges, barriers and
  // walls, and move there immediately.
  void snapTo(int targetX, int targetY) {
    this.targetX = targetX;
    this.targetY = targetY;
    resolveCollisions(true);
    posX = this.targetX;
    posY = this.targetY;
  }

  // Set the target without moving the camera
  void setTarget(int targetX, int targetY) {
    this.targetX = targetX;
    this.targetY = targetY;
  }

  // Keep the target (a) within the bounds of the level, (b) clear of
  // any barrier or wall crossing the view.
  void resolveCollisions(boolean snap) {
    int i;
    // Lower bounds are applied first, so a level smaller than the view ends with a negative
    // target. A level width of 100 and a view of 160 give targetX -60.
    if (targetX < 0 )
      targetX = 0;
    if (targetY < 0 )
      targetY = 0;
    if ((targetX + width) > Game.level.width)
      targetX = Game.level.width - width;
    if ((targetY + height) > Game.level.height)
      targetY = Game.level.height - height;
    // Ensure that we aren't hitting any barriers on any touching
    // edge.
    int barrierCount = Game.level.barrierCount;
    Barrier[] barriers = Game.level.barriers;
    for (i = 0; i < barrierCount; i++) {
      Barrier barrier = barriers[ i ];
      // A barrier counts only if its top lies strictly inside the view and targetX is within
      // left..right. The view moves to the nearer edge: targetY 100, height 240 and top 150 give
      // 50 < 190, so targetY becomes 150. Without snap it moves only if the camera is already on
      // that side; otherwise it holds at posY.
      if ((targetY < barrier.top) && (barrier.top < (targetY + height)) && (barrier.left <= targetX) && (targetX <= barrier.right))
        if ((barrier.top - targetY) < ((targetY + height) - barrier.top))
          if (snap)
            targetY = barrier.top;
          else if ((posY > barrier.top) && !snap)
            targetY = barrier.top;
          else
            targetY = posY;
        else if (snap)
          targetY = barrier.top - height;
        else if ((posY < barrier.top) && !snap)
          targetY = barrier.top - height;
        else
          targetY = posY;
    }
    // Ensure that we aren't hitting any walls on any touching edge.
    int wallCount = Game.level.wallCount;
    Wall[] walls = Game.level.walls;
    // Walls follow the barrier rule on the x axis. Each barrier and wall sees the target as
    // already moved by the earlier ones, so array order matters.
    for (i = 0; i < wallCount; i++) {
      Wall wall = walls[ i ];
      if ((targetX < wall.left) && (wall.left < (targetX + width)) && (wall.top <= targetY) && (targetY <= wall.bottom))
        if ((wall.left - targetX) < ((targetX + width) - wall.left))
          if (snap)
            targetX = wall.left;
          else if (posX > wall.left)
            targetX = wall.left;
          else
            targetX = posX;
        else if (snap)
          targetX = wall.left - width;
        else if (posX < wall.left)
          targetX = wall.left - width;
        else
          targetX = posX;
    }
  }

  // Aim the camera at an entity.  With 'snap' the camera jumps there,
  // otherwise only the target is set.  Entities of kind 19, 20 and 29
  // are ignored.
  void followTarget(Entity entity, boolean snap) {
    // Kinds 19, 20 and 29 leave both the camera and the entity untouched.
    if (entity.kind == 19 || entity.kind == 20)
      return;
    if (entity.kind == 29)
      return;
    // Facing 0 puts the entity 40 pixels from the left edge, and any other facing puts it 40
    // pixels from the right edge. Vertically it sits 18 pixels above the bottom. With screenWidth
    // 240, targetX is x - 200.
    targetX = (entity.facing == 0) ? ( entity.x - 40) : (entity.x - ( Game.screenWidth - 40));
    targetY =  entity.y - ( Game.screenHeight - 18);
    if (entity.kind == 16) {
      targetX = entity.x - width / 2;
    }
    if (( entity.kind == 13 ) && ( entity.subtype == 35 )) {
      if (entity.facing == 0)
        targetX -= 20;
      else
        targetX = targetX + 20;
    }
    // Apply the entity's acceleration, limited by its maximum
    // velocity.  Kinds 6 and 255 only do so when their group differs
    // from the last followed one.
    if (( ( entity.kind == 6 ) && ( entity.groupId != lastSourceId )) || ((entity.kind == 255) && (entity.groupId != lastSourceId)) || ((entity.kind != 255) && (entity.kind != 6))) {
      // This writes the entity's own velX and velY on every call. Kinds 6 and 255 get only one
      // step per change of group.
      if (entity.maxVelX != 0) {
        // Once |vel + accel| reaches |max|, the velocity becomes max itself.
        if (Math.abs(entity.velX + entity.accelX) < Math.abs(entity.maxVelX) )
          entity.velX += entity.accelX;
        else
          entity.velX = entity.maxVelX;
      } else {
        // With a zero maximum, accel is added only while the result keeps the opposite sign to
        // accel. After that the velocity is set to 0: velX 5 with accel -2 gives 3, then 1, then
        // 0.
        if ((entity.velX + entity.accelX) * entity.accelX < 0)
          entity.velX = entity.velX + entity.accelX;
        else
          entity.velX = entity.maxVelX;
      }
      if (entity.maxVelY != 0) {
        if (Math.abs(entity.velY + entity.accelY) < Math.abs(entity.maxVelY) )
          entity.velY += entity.accelY;
        else
          entity.velY = entity.maxVelY;
      } else {
        if ((entity.velY + entity.accelY) * entity.accelY < 0)
          entity.velY = entity.velY + entity.accelY;
        else
          entity.velY = entity.maxVelY;
      }
    }
    targetX = targetX + entity.velX;
    targetY = targetY + entity.velY;
    lastSourceId = entity.groupId;
    // Kinds 3 and 12 keep the current vertical position.
    if ((entity.kind == 3) || (entity.kind == 12))
      targetY = posY;
    if (Game.input.isActive() && (Game.input.mode == 3))
      targetY = targetY + Game.input.jumpOffset;
    // The shifts back toward the entity come after this call. Only the snap path clamps them
    // again, through snapTo(); setTarget() does not.
    resolveCollisions(snap);
  // If they're outside the screen area, make sure that they move
  // back into it.
    if ((targetX + width) < entity.x)
      targetX += width;
    if (targetX > (entity.x + 40) )
      targetX -= width;
    if ((targetY + height) < entity.y)
      targetY += height;
    if (targetY > (entity.y + 40))
      targetY -= height;
    if (snap)
      snapTo(targetX, targetY);
    else
      setTarget(targetX, targetY);
  }

  // Return true if the given rectangle overlaps the camera view
  boolean intersects(int left, int top, int right, int bottom) {
    // Edges are inclusive, so a rectangle that only touches the view counts.
    if ((right >= posX) && (bottom >= posY) && (posX + width >= left) && (posY + height >= top))
      return true;
    else
      return false;
  }

  // Immediately centre on a sprite.
  void centerOn(Sprite sprite) {
    moving = true;
    // Places the sprite half a view from the left and 5 pixels above the bottom. The target is
    // then clamped and shifted a view size if the sprite fell outside, and snapped again.
    snapTo(sprite.x - width / 2, sprite.y - (height - 5));
    resolveCollisions(true);
    if ((targetX + width) < sprite.x)
      targetX += width;
    if (targetX > (sprite.x + 40) )
      targetX -= width;
    if ((targetY + height) < sprite.y)
      targetY += height;
    if (targetY > (sprite.y + 40))
      targetY -= height;
    snapTo(targetX, targetY);
  }

  // Travel the camera directly towards (x, y), at (stepX, stepY)
  // pixels per iteration.  Returns true once it has arrived.
  boolean moveTowards(int x, int y, int stepX, int stepY) {
    moving = true;
    int dx = posX - x;
    int dy = posY - y;
    if (dx > 0) {
      posX -= stepX;
      // Clamping keeps each step from passing (x, y). With a zero step on an axis that still
      // differs, this never returns true.
      if (posX < x)
        posX = x;
    } else if (dx < 0) {
      posX += stepX;
      if (posX > x)
        posX = x;
    }
    if (dy > 0) {
      posY -= stepY;
      if (posY < y)
        posY = y;
    } else if (dy < 0) {
      posY += stepY;
      if (posY > y)
        posY = y;
    }
    // The target follows the position, so a later easeTowardTarget() keeps the camera where it is.
    targetX = posX;
    targetY = posY;
    if ((posX == x) && (posY == y)) {
      moving = false;
      return true;
    } else {
      return false;
    }
  }

  void onViewChanged(int x, int y) {
  }

  /**
   * There is only one slot, so a second saveState() overwrites the first. The target and the
   * moving flag are not saved.
   */
  void saveState() {
    savedPosX = posX;
    savedPosY = posY;
    savedAnchorY = anchorY;
    savedAnchorX = anchorX;
    savedWidth = width;
    savedHeight = height;
  }

  void restoreState() {
    posX = savedPosX;
    posY = savedPosY;
    anchorY = savedAnchorY;
    anchorX = savedAnchorX;
    width = savedWidth;
    height = savedHeight;
  }

  void setRect(int x, int y, int width, int height, int right, int bottom) {
    posX = x;
    posY = y;
    this.width = width;
    this.height = height;
  }

  void onFrameEnd() {
  }
}
