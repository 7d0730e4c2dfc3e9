// Snapshot of the level state: the player's position, counters and
// flags, the state of several object layers and a few level globals.
// save() records it and restore() puts it back.
public class StateSnapshot {
  // true once save() has recorded a snapshot that restore() can apply
  boolean hasSnapshot;

  boolean savedFlag = false;

  // Layer 1 tiles whose phase was 0 when the snapshot was taken:
  // their index, packed position and extra byte.
  int                pendingCount;
  /**
   * Holds at most 64 entries, so more than 64 layer 1 tiles in phase 0 would overflow these
   * arrays. The stored index is a position in layer 1, so that layer must keep its order between
   * save() and restore().
   */
  final short[] pendingIndices  = new short[64];
  final int[]   pendingPacked  = new int[64];
  final byte[]  pendingFlags    = new byte[64];
  /**
   * One entry per object, indexed by its position in the layer. Layers 5, 10, 4, 12, 9 and 2 must
   * hold at most 32 objects, layers 13 and 17 at most 16, and layer 7 at most 64. States are cut
   * to a byte, so they must lie in -128..127 to come back unchanged.
   */
  final byte[] savedFlags5  = new byte[32];
  final byte[] savedFlags10 = new byte[32];
  final byte[] savedFlags4  = new byte[32];
  final byte[] savedFlags12 = new byte[32];
  final int[] savedPacked9 = new int[32];
  final int[] savedPacked13 = new int[16];
  final byte[] savedFlags7 = new byte[64];
  final byte[] savedFlags2 = new byte[32];
  final byte[] savedFlags17 = new byte[16];
  byte savedPose;
  boolean savedOnGround;
  int     savedX;
  int     savedY;
  int     savedStage;
  int     savedCounter;
  int     savedBonus;
  boolean savedVisible;
  byte savedFacing;
  final int[] savedCounters = new int[3];

  StateSnapshot() {
    hasSnapshot = false;
  }

  // Remember where the player is standing, moved up until the
  // player's box no longer collides, together with the player's
  // counters, visibility, ground flag and pose.
  void captureBoardState() {
    // Save position
    savedX = Game.level.player.x;
    // Start one pixel above the top of the tile under the player. Then climb one pixel at a time
    // until a box 16 wide and 39 high on savedX no longer collides, which is when checkCollision()
    // returns -1.
    savedY = Game.level.tileAt(Game.level.player.x, Game.level.player.y).top - 1;
    while (Game.level.checkCollision(new Box(savedX - 8, savedY - 39, savedX + 8, savedY), 3) != -1)
      savedY--;
    savedCounters[0] = Game.level.player.counters[0];
    savedCounters[1] = Game.level.player.counters[1];
    savedCounters[2] = Game.level.player.counters[2];
    savedVisible  = Game.level.player.visible;
    savedOnGround = Game.level.player.onGround;
    savedPose  = (byte)Game.level.player.pose;
  }

  // Return the player to the state that was saved with
  // captureBoardState() and snap the camera onto the player.
  void restoreBoardState() {
    Game.level.player.counters[0] = savedCounters[0];
    Game.level.player.counters[1] = savedCounters[1];
    Game.level.player.counters[2] = savedCounters[2];
    Game.level.player.x = savedX;
    Game.level.player.y = savedY;
    Game.level.player.visible  = savedVisible;
    // While flag 7 is set, the current ground flag is kept.
    if (!Game.isFlagSet(7))
      Game.level.player.onGround = savedOnGround;
    Game.level.player.pose = savedPose;
    // savedFacing is filled by save() from its event, not by captureBoardState().
    Game.level.player.facing = savedFacing;
    // Snap is true, so the view jumps to the restored position instead of easing there.
    Game.camera.followTarget(Game.level.player, true);
  }

  // Remember every layer 1 tile whose phase is 0.
  void collectPending() {
    int count = Game.level.layerCounts[1];
    pendingCount = 0;
    for (int i = 0; i < count; i++) {
      Tile tile = (Tile)Game.level.layers[1][i];
      if (tile.phase == 0) {
        pendingIndices[pendingCount] = (short)i;
        // Example: x = 3, y = 5 packs to 0x00030005. y must lie in 0..65535 to survive the &
        // 0xFFFF on restore.
        pendingPacked[pendingCount] = (tile.x << 16) | tile.y;
        pendingFlags[pendingCount]  = tile.extra;
        pendingCount++;
      }
    }
  }

  // This puts the remembered tiles back the way they were at the time
  // of the save.
  void applyPending() {
    for (int i = 0; i < pendingCount; i++) {
      short index = pendingIndices[i];
      Tile tile = (Tile)Game.level.layers[1][index];
      tile.phase = 0;
      tile.state = 7;
      tile.setTile(tile.tileSet.frameIndex);
      tile.refresh();
      // The arithmetic >> 16 gives x back with its sign. The & 0xFFFF gives y back only if it was
      // in 0..65535.
      tile.x = pendingPacked[i] >> 16;
      tile.y = pendingPacked[i] & 0xFFFF;
      tile.extra = pendingFlags[i];
    }
  }

  // Save the state of every object in a layer.
  void saveFlags(byte[] flags, int layer) {
    Sprite[] sprites = Game.level.layers[layer];
    int count    = Game.level.layerCounts[layer];
    for (int index = 0; index < count; index++)
      flags[index] = (byte)sprites[index].state;
  }

  // Restore the state of every object in a layer (the reverse of
  // saveFlags()).
  void loadFlags(byte[] flags, int layer) {
    Sprite[] sprites = Game.level.layers[layer];
    int count = Game.level.layerCounts[layer];
    for (int index = 0; index < count; index++) {
      sprites[index].state = flags[index];
      // Layer 10 objects in state 4 reset the timer of their layer 3
      // children.
      if (layer == 10 && sprites[index].state == 4) {
        for (int i = 0; i < sprites[index].childCount; i++) {
          // Children are packed as layer in the high and index in the low 16 bits. Only layer 3
          // children are changed, and they must be Bomb objects. This runs for every object
          // restored into state 4, whatever its state was before.
          int packed = sprites[index].children[i];
          int child_index = packed & 0xFFFF;
          int child_layer  = packed >> 16;
          Sprite child = Game.level.layers[child_layer][child_index];
          if (child_layer == 3)
            ((Bomb)child).timer = 31;
        }
      }
    }
  }

  /**
   * Refresh the layer 5 enemies that are in state 3. restore() calls this right after loadFlags()
   * for layer 5, so refresh() sees the restored states.
   */
  void refreshGroup5() {
    int count = Game.level.layerCounts[5];
    for (int index = 0; index < count; index++) {
      Enemy enemy = (Enemy)Game.level.layers[5][index];
      if (enemy.state == 3)
        enemy.refresh();
    }
  }

  // Positions are packed as x in the high and y in the low 16 bits.
  void savePacked9() {
    int count = Game.level.layerCounts[9];
    for (int index = 0; index < count; index++) {
      Marker marker = (Marker)Game.level.layers[9][index];
      savedPacked9[index] = (marker.x << 16) | marker.y;
    }
  }

  /**
   * Unlike restorePacked13(), this also calls apply() on every marker after writing its
   * coordinates.
   */
  void restorePacked9() {
    int count = Game.level.layerCounts[9];
    for (int index = 0; index < count; index++) {
      Marker marker = (Marker)Game.level.layers[9][index];
      marker.x = savedPacked9[index] >> 16;
      marker.y = savedPacked9[index] & 0xFFFF;
      marker.apply();
    }
  }

  void savePacked13() {
    int count = Game.level.layerCounts[13];
    for (int index = 0; index < count; index++) {
      UnitMover mover = (UnitMover)Game.level.layers[13][index];
      savedPacked13[index] = (mover.x << 16) | mover.y;
    }
  }

  void restorePacked13() {
    int count = Game.level.layerCounts[13];
    for (int index = 0; index < count; index++) {
      UnitMover mover = (UnitMover)Game.level.layers[13][index];
      mover.x = savedPacked13[index] >> 16;
      mover.y = savedPacked13[index] & 0xFFFF;
    }
  }

  /**
   * Forgets the snapshot. The arrays keep their old contents, but restore() ignores them until
   * save() runs again.
   */
  void reset() {
    hasSnapshot = false;
    pendingCount = 0;
  }

  // Save the state of the world; the facing is taken from the given
  // event.
  void save(ScriptEvent event) {
    // Only the facing comes from the event; everything else is read from the level.
    savedFacing = event.facing;
    captureBoardState();
    collectPending();
    saveFlags(savedFlags5, 5);
    saveFlags(savedFlags10, 10);
    saveFlags(savedFlags4, 4);
    saveFlags(savedFlags12, 12);
    savePacked9();
    savePacked13();
    saveGlobals();
    saveGroup7();
    saveGroup2();
    saveGroup17();
    // Set only after every part has been recorded.
    hasSnapshot = true;
  }

  // Restore all of the saved state, if a snapshot was taken
  void restore() {
    if (!hasSnapshot)
      return;
    restoreBoardState();
    applyPending();
    loadFlags(savedFlags5, 5);
    // Must follow loadFlags() for layer 5, or the enemies would be refreshed with their old
    // states.
    refreshGroup5();
    loadFlags(savedFlags10, 10);
    loadFlags(savedFlags4, 4);
    loadFlags(savedFlags12, 12);
    restorePacked9();
    restorePacked13();
    restoreGlobals();
    restoreGroup7();
    restoreGroup2();
    restoreGroup17();
  }

  void saveGlobals() {
    savedStage   = Game.level.stage;
    savedCounter = Game.level.counter;
    savedBonus   = Game.level.bonus;
    // The paused flag is kept in savedFlag.
    savedFlag  = Game.level.paused;
  }

  void restoreGlobals() {
    Game.level.stage = savedStage;
    Game.level.counter = savedCounter;
    Game.level.bonus = savedBonus;
    Game.level.paused = savedFlag;
  }

  void saveGroup7() {
    int count = Game.level.layerCounts[7];
    for (int index = 0; index < count; index++) {
      ScriptEvent event = (ScriptEvent)Game.level.layers[7][index];
      savedFlags7[index] = (byte)event.state;
    }
  }

  void restoreGroup7() {
    int count = Game.level.layerCounts[7];
    for (int index = 0; index < count; index++) {
      ScriptEvent event = (ScriptEvent)Game.level.layers[7][index];
      event.state = savedFlags7[index];
    }
  }

  void saveGroup2() {
    int count = Game.level.layerCounts[2];
    for (int index = 0; index < count; index++) {
      HitAnimation hit = (HitAnimation)Game.level.layers[2][index];
      savedFlags2[index] = (byte)hit.state;
    }
  }

  void restoreGroup2() {
    int count = Game.level.layerCounts[2];
    for (int index = 0; index < count; index++) {
      HitAnimation hit = (HitAnimation)Game.level.layers[2][index];
      hit.state = savedFlags2[index];
    }
  }

  void saveGroup17() {
    int count = Game.level.layerCounts[17];
    for (int index = 0; index < count; index++) {
      TimedEntity timed = (TimedEntity)Game.level.layers[17][index];
      savedFlags17[index] = (byte)timed.state;
    }
  }

  void restoreGroup17() {
    int count = Game.level.layerCounts[17];
    for (int index = 0; index < count; index++) {
      TimedEntity timed = (TimedEntity)Game.level.layers[17][index];
      timed.state = savedFlags17[index];
    }
  }
}
