/**
 * A vertical mover between fixed heights. activate sets target to bottomY and state 1. advance
 * then moves y 6 toward target on each frame once elapsed exceeds 90, carrying the hero while the
 * hero's state is 23. On arrival it snaps to target, returns to state 0 and, when carrying,
 * releases two keys and sets the hero to mode 0. Each frame notifyNearby restarts group-16
 * animations near it with a sequence chosen from 18 to 21 by state, hero proximity and direction.
 */
public class UnitMover
  extends Animation
{
  Entity hero = Game.world.hero;
  int topY;
  int bottomY;
  int startPos;
  int target;
  int startY;
  byte flag;
  
  UnitMover(int x, int y, byte type, int topY, int bottomY, byte flag)
  {
    super(x, y, type);
    this.topY = topY;
    this.bottomY = bottomY;
    sequences = Game.frameSet;
    tiles = Game.tileSets[5];
    startPos = x;
    startY = y;
    this.flag = flag;
  }
  
  boolean activate()
  {
    setTarget(bottomY);
    Game.world.spawnEffect(2, 118, Game.camera.width >> 1, Game.camera.anchorX + (Game.camera.height >> 1) - 15, 2000);
    return true;
  }
  
  void setTarget(int newTarget)
  {
    target = newTarget;
    state = 1;
  }
  
  /**
   * target is left as it was; only state and position return to their constructor values.
   */
  void reset()
  {
    state = 0;
    x = startPos;
    y = startY;
  }
  
  
  /**
   * Affects animations within 44 horizontally and with y in [topY - 50, bottomY]. An animation
   * already showing the sequence is not restarted.
   */
  void notifyNearby(int sequence)
  {
    int count = Game.world.counts[16];
    for (int j = 0; j < count; j++)
    {
      Animation other = (Animation)Game.world.entities[16][j];
      if ((other.x >= x - 44) && (other.x <= x + 44) && (other.y >= topY - 50) && (other.y <= bottomY) && (other.sequenceIndex != sequence)) {
        other.start(sequence);
      }
    }
  }
  
  void advance(long dt)
  {
    if (state == 0)
    {
      if (isNear()) {
        notifyNearby(21);
      } else {
        notifyNearby(18);
      }
      advanceSequence(16, dt);
      return;
    }
    elapsed += dt;
    if (elapsed <= 90L) {
      return;
    }
    int direction = 0;
    // Overshoot is clamped: y 100 with target 103 steps to 106 and then snaps back to 103.
    if (y < target)
    {
      y += 6;
      if (hero.state == 23)
      {
        hero.y = y;
        hero.refresh();
      }
      if (y >= target)
      {
        y = target;
        state = 0;
        if (hero.state == 23)
        {
          Game.releaseKey(1);
          Game.releaseKey(2);
          hero.y = y;
          hero.setMode(0);
          hero.refresh();
        }
        notifyNearby(18);
        return;
      }
    }
    // After an upward step that stays below target this test fails, so at most one branch moves y
    // per frame.
    if (y > target)
    {
      direction = 1;
      y -= 6;
      if (hero.state == 23)
      {
        hero.y = y;
        hero.refresh();
      }
      if (y <= target)
      {
        y = target;
        state = 0;
        if (hero.state == 23)
        {
          Game.releaseKey(1);
          Game.releaseKey(2);
          hero.y = y;
          hero.setMode(0);
          hero.refresh();
        }
        notifyNearby(18);
        return;
      }
    }
    // direction stays 0 for increasing y, giving sequence 20, and becomes 1 for decreasing y,
    // giving 19.
    if (direction != 0) {
      notifyNearby(19);
    } else {
      notifyNearby(20);
    }
  }
}
