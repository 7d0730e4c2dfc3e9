public class TimedEntity extends Animation {
  // Time spent in the current state
  long elapsed2;

  TimedEntity(int x, int y, byte layer) {
    super(x, y, layer);
    sequences  = Game.scrollBuffer;
    tiles = Game.tileSets[ 9 ];
    elapsed2 = 0;
  }

  // Tick every child object; each child is packed as layer in the
  // high and index in the low 16 bits.
  void tickAll() {
    Level level = Game.level;
    for (int i = 0; i < childCount; i++) {
      int packed = children[ i ];
      int index = packed & 0xFFFF;
      int layer = packed >> 16;
      level.layers[ layer ][ index ].tick();
    }
  }

  // Return true if none of the first ten slots is active
  boolean allIdle() {
    for (int i = 0; i < 10; i++) {
      // Game.level.slots must have at least ten entries.
      if (Game.level.slots[ i ].state != 0)
        return false;
    }
    return true;
  }

  // State 1 waits 800 ms and spawns to the left, state 2 waits 200 ms
  // and spawns to the right, state 3 waits until a slot becomes
  // active.
  void advance(long delta) {
    final int barHeight = 23;
    final int lightning = 24;
    Level level = Game.level;
    switch (state) {
      // States outside 0..4 do nothing.
      default:
        break;
      case 0:
        advanceSequence(5, delta);
        break;
      case 1:
        // Time adds up across calls, and the overshoot is dropped when the wait ends. Example:
        // with deltas of 300, the spawn happens on the third call at 900, and the extra 100 is
        // lost.
        elapsed2 += delta;
        if (elapsed2 >= 800L) {
          Game.level.spawn(this.x - 43 , y - barHeight);
          state = 2;
          elapsed2 = 0L;
        }
        break;
      case 2:
        elapsed2 += delta;
        if (elapsed2 >= 200L) {
          level.spawn(this.x + lightning , y - barHeight);
          advanceSequence(6, delta);
          elapsed2 = 0L;
          state = 3;
        }
        break;
      case 3:
        // elapsed2 keeps growing here, but no wait depends on it. Any nonzero slot moves the
        // entity to state 4.
        elapsed2 += delta;
        if (!allIdle())
          state = 4;
        break;
      case 4:
        advanceSequence(6, delta);
        break;
    }
  }

  void reset() {
    state = 0;
    start(5);
  }

  // Activate layer 12 effects less than 200 pixels away horizontally
  // and up to 200 pixels above, then start the state machine.
  void alertNearby() {
    int count = Game.level.layerCounts[ 12 ];
    for (int index = 0; index < count; index++) {
      EffectAnimation effect = (EffectAnimation)Game.level.layers[ 12 ][ index ];
      // Only effects strictly above count, 1 to 199 pixels higher; an effect at the same height is
      // skipped.
      if ((Math.abs(effect.x - this.x) < 200) && ( y - effect.y < 200 ) && ( y - effect.y > 0 ))
        effect.state = 1;
    }
    elapsed2 = 0L;
    state = 1;
  }
}
