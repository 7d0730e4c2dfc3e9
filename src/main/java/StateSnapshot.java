// Snapshot of the level state: the player's position, ammo and
// flags, the state of several object layers and a few level globals.
// notifyTrigger() records it and restoreState() puts it back.
public class StateSnapshot {
  // true once notifyTrigger() has recorded a snapshot that restoreState() can apply
  boolean active;

  boolean savedPaused = false;

  // Layer 1 walkers whose hitsLeft was 0 when the snapshot was taken:
  // their index, packed position and kind byte.
  int                idleCount;
  /**
   * Holds at most 64 entries, so more than 64 layer 1 walkers with hitsLeft 0 would overflow
   * these arrays. The stored index is a position in layer 1, so that layer must keep its order
   * between notifyTrigger() and restoreState().
   */
  final short[] idleIndices  = new short[64];
  final int[]   idlePositions  = new int[64];
  final byte[]  idleKinds    = new byte[64];
  /**
   * One entry per object, indexed by its position in the layer. Layers 5, 10, 4, 12, 9 and 2 must
   * hold at most 32 objects, layers 13 and 17 at most 16, and layer 7 at most 64. States are cut
   * to a byte, so they must lie in -128..127 to come back unchanged.
   */
  final byte[] flags5  = new byte[32];
  final byte[] flags10 = new byte[32];
  final byte[] flags4  = new byte[32];
  final byte[] flags12 = new byte[32];
  final int[] positions9 = new int[32];
  final int[] positions13 = new int[16];
  final byte[] states7 = new byte[64];
  final byte[] states2 = new byte[32];
  final byte[] states17 = new byte[16];
  byte savedWeapon;
  boolean savedSecondaryWeapon;
  int     savedX;
  int     savedY;
  int     savedKillCount;
  int     savedHeadshotCount;
  int     savedRetryCount;
  boolean savedOutdoors;
  byte savedKind;
  final int[] savedAmmo = new int[3];

  StateSnapshot() {
    active = false;
  }

  // Remember where the player is standing, moved up until the
  // player's box no longer collides, together with the player's
  // ammo, outdoors flag, secondary-weapon flag and weapon.
  void captureBoardState() {
    // Save position
    savedX = Game.level.player.posX;
    // Start one pixel above the ledge under the player. Then climb one pixel at a time until a box
    // 16 wide and 39 high on savedX no longer collides, which is when findCollisionIndex() returns
    // -1.
    savedY = Game.level.findLedgeBelow(Game.level.player.posX, Game.level.player.posY).y - 1;
    while (Game.level.findCollisionIndex(new Rect(savedX - 8, savedY - 39, savedX + 8, savedY), 3) != -1)
      savedY--;
    savedAmmo[0] = Game.level.player.ammo[0];
    savedAmmo[1] = Game.level.player.ammo[1];
    savedAmmo[2] = Game.level.player.ammo[2];
    savedOutdoors  = Game.level.player.outdoors;
    savedSecondaryWeapon = Game.level.player.hasSecondaryWeapon;
    savedWeapon  = (byte)Game.level.player.weaponIndex;
  }

  // Return the player to the state that was saved with
  // captureBoardState() and snap the camera onto the player.
  void restoreBoardState() {
    Game.level.player.ammo[0] = savedAmmo[0];
    Game.level.player.ammo[1] = savedAmmo[1];
    Game.level.player.ammo[2] = savedAmmo[2];
    Game.level.player.posX = savedX;
    Game.level.player.posY = savedY;
    Game.level.player.outdoors  = savedOutdoors;
    // While register 7 (HASMACHINEGUN) is set, the current secondary-weapon flag is kept.
    if (!Game.isRegisterSet(7))
      Game.level.player.hasSecondaryWeapon = savedSecondaryWeapon;
    Game.level.player.weaponIndex = savedWeapon;
    // savedKind is filled by notifyTrigger() from its trigger, not by captureBoardState().
    Game.level.player.kind = savedKind;
    // Snap is true, so the view jumps to the restored position instead of easing there.
    Game.viewport.followEntity(Game.level.player, true);
  }

  // Remember every layer 1 walker whose hitsLeft is 0.
  void collectPending() {
    int count = Game.level.layerSizes[1];
    idleCount = 0;
    for (int i = 0; i < count; i++) {
      Walker walker = (Walker)Game.level.layers[1][i];
      if (walker.hitsLeft == 0) {
        idleIndices[idleCount] = (short)i;
        // Example: x = 3, y = 5 packs to 0x00030005. y must lie in 0..65535 to survive the &
        // 0xFFFF on restore.
        idlePositions[idleCount] = (walker.posX << 16) | walker.posY;
        idleKinds[idleCount]  = walker.kind;
        idleCount++;
      }
    }
  }

  // This puts the remembered walkers back the way they were at the time
  // of the save.
  void applyPending() {
    for (int i = 0; i < idleCount; i++) {
      short index = idleIndices[i];
      Walker walker = (Walker)Game.level.layers[1][index];
      walker.hitsLeft = 0;
      walker.status = 7;
      walker.start(walker.type.downSequence);
      walker.restart();
      // The arithmetic >> 16 gives x back with its sign. The & 0xFFFF gives y back only if it was
      // in 0..65535.
      walker.posX = idlePositions[i] >> 16;
      walker.posY = idlePositions[i] & 0xFFFF;
      walker.kind = idleKinds[i];
    }
  }

  // Save the state of every object in a layer.
  void saveFlags(byte[] flags, int layer) {
    GroupEntry[] sprites = Game.level.layers[layer];
    int count    = Game.level.layerSizes[layer];
    for (int index = 0; index < count; index++)
      flags[index] = (byte)sprites[index].status;
  }

  // Restore the state of every object in a layer (the reverse of
  // saveFlags()).
  void loadFlags(byte[] flags, int layer) {
    GroupEntry[] sprites = Game.level.layers[layer];
    int count = Game.level.layerSizes[layer];
    for (int index = 0; index < count; index++) {
      sprites[index].status = flags[index];
      // Layer 10 objects in state 4 reset the countdown of their layer 3
      // children.
      if (layer == 10 && sprites[index].status == 4) {
        for (int i = 0; i < sprites[index].count; i++) {
          // Children are packed as layer in the high and index in the low 16 bits. Only layer 3
          // children are changed, and they must be Door objects. This runs for every object
          // restored into state 4, whatever its state was before.
          int packed = sprites[index].indices[i];
          int child_index = packed & 0xFFFF;
          int child_layer  = packed >> 16;
          GroupEntry child = Game.level.layers[child_layer][child_index];
          if (child_layer == 3)
            ((Door)child).countdown = 31;
        }
      }
    }
  }

  /**
   * Release the block of the layer 5 climbers that are in state 3. restoreState() calls this right
   * after loadFlags() for layer 5, so openBlock() sees the restored states.
   */
  void refreshGroup5() {
    int count = Game.level.layerSizes[5];
    for (int index = 0; index < count; index++) {
      LedgeClimber enemy = (LedgeClimber)Game.level.layers[5][index];
      if (enemy.status == 3)
        enemy.openBlock();
    }
  }

  // Positions are packed as x in the high and y in the low 16 bits.
  void savePacked9() {
    int count = Game.level.layerSizes[9];
    for (int index = 0; index < count; index++) {
      WalkingActor marker = (WalkingActor)Game.level.layers[9][index];
      positions9[index] = (marker.posX << 16) | marker.posY;
    }
  }

  /**
   * Unlike restorePacked13(), this also calls placeSensors() on every block after writing its
   * coordinates.
   */
  void restorePacked9() {
    int count = Game.level.layerSizes[9];
    for (int index = 0; index < count; index++) {
      WalkingActor marker = (WalkingActor)Game.level.layers[9][index];
      marker.posX = positions9[index] >> 16;
      marker.posY = positions9[index] & 0xFFFF;
      marker.placeSensors();
    }
  }

  void savePacked13() {
    int count = Game.level.layerSizes[13];
    for (int index = 0; index < count; index++) {
      Walker2 mover = (Walker2)Game.level.layers[13][index];
      positions13[index] = (mover.posX << 16) | mover.posY;
    }
  }

  void restorePacked13() {
    int count = Game.level.layerSizes[13];
    for (int index = 0; index < count; index++) {
      Walker2 mover = (Walker2)Game.level.layers[13][index];
      mover.posX = positions13[index] >> 16;
      mover.posY = positions13[index] & 0xFFFF;
    }
  }

  /**
   * Forgets the snapshot. The arrays keep their old contents, but restoreState() ignores them
   * until notifyTrigger() runs again.
   */
  void clearState() {
    active = false;
    idleCount = 0;
  }

  // Save the state of the world; the facing is taken from the given
  // trigger.
  void notifyTrigger(TriggerZone trigger) {
    // Only the facing comes from the trigger; everything else is read from the level.
    savedKind = trigger.kind;
    captureBoardState();
    collectPending();
    saveFlags(flags5, 5);
    saveFlags(flags10, 10);
    saveFlags(flags4, 4);
    saveFlags(flags12, 12);
    savePacked9();
    savePacked13();
    saveGlobals();
    saveGroup7();
    saveGroup2();
    saveGroup17();
    // Set only after every part has been recorded.
    active = true;
  }

  // Restore all of the saved state, if a snapshot was taken
  void restoreState() {
    if (!active)
      return;
    restoreBoardState();
    applyPending();
    loadFlags(flags5, 5);
    // Must follow loadFlags() for layer 5, or the enemies would be refreshed with their old
    // states.
    refreshGroup5();
    loadFlags(flags10, 10);
    loadFlags(flags4, 4);
    loadFlags(flags12, 12);
    restorePacked9();
    restorePacked13();
    restoreGlobals();
    restoreGroup7();
    restoreGroup2();
    restoreGroup17();
  }

  void saveGlobals() {
    savedKillCount   = Game.level.killCount;
    savedHeadshotCount = Game.level.headshotCount;
    savedRetryCount   = Game.level.retryCount;
    // The paused flag is kept in savedPaused.
    savedPaused  = Game.level.paused;
  }

  void restoreGlobals() {
    Game.level.killCount = savedKillCount;
    Game.level.headshotCount = savedHeadshotCount;
    Game.level.retryCount = savedRetryCount;
    Game.level.paused = savedPaused;
  }

  void saveGroup7() {
    int count = Game.level.layerSizes[7];
    for (int index = 0; index < count; index++) {
      TriggerZone trigger = (TriggerZone)Game.level.layers[7][index];
      states7[index] = (byte)trigger.status;
    }
  }

  void restoreGroup7() {
    int count = Game.level.layerSizes[7];
    for (int index = 0; index < count; index++) {
      TriggerZone trigger = (TriggerZone)Game.level.layers[7][index];
      trigger.status = states7[index];
    }
  }

  void saveGroup2() {
    int count = Game.level.layerSizes[2];
    for (int index = 0; index < count; index++) {
      Powerup powerup = (Powerup)Game.level.layers[2][index];
      states2[index] = (byte)powerup.status;
    }
  }

  void restoreGroup2() {
    int count = Game.level.layerSizes[2];
    for (int index = 0; index < count; index++) {
      Powerup powerup = (Powerup)Game.level.layers[2][index];
      powerup.status = states2[index];
    }
  }

  void saveGroup17() {
    int count = Game.level.layerSizes[17];
    for (int index = 0; index < count; index++) {
      TimedAnimator timed = (TimedAnimator)Game.level.layers[17][index];
      states17[index] = (byte)timed.status;
    }
  }

  void restoreGroup17() {
    int count = Game.level.layerSizes[17];
    for (int index = 0; index < count; index++) {
      TimedAnimator timed = (TimedAnimator)Game.level.layers[17][index];
      timed.status = states17[index];
    }
  }
}
