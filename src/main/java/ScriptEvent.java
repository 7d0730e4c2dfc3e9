/**
 * A rectangular trigger zone around the hero. load reads the box relative to the sprite position
 * along with the action data. advance tests the hero's position against the box with inclusive
 * edges: entering in state 0 calls trigger, which may refuse and leave state 0 so the test repeats
 * next frame, or else sets state 2 when aggressive and 1 otherwise and runs the action for kind.
 * While inside in state 1, progress runs; leaving in state 1 calls deactivate, which restores
 * state 0. advance never changes state 2; only reset does.
 */
class ScriptEvent
  extends Sprite
{
  Entity player;
  byte kind;
  int left;
  int top;
  int right;
  int bottom;
  boolean aggressive;
  boolean mirror;
  boolean locked;
  int posX;
  int posY;
  int param;
  int extra;
  long elapsed;
  
  ScriptEvent(int x, int y, byte type)
  {
    super(x, y, type);
    player = Game.world.hero;
  }
  
  void advance(long dt)
  {
    // player inside the trigger box
    boolean inside = (left <= player.x) && (top <= player.y) && (player.x <= right) && (player.y <= bottom);
    if (inside)
    {
      if (state == 0)
      {
        trigger();
        return;
      }
      if (state == 1) {
        progress(dt);
      }
    }
    else if (state == 1)
    {
      deactivate();
    }
  }
  
  void load()
  {
    // The stream order must match: kind, horizontal offsets for left and right, vertical offsets
    // for top and bottom, three flags, then four ints; x 100 with offsets -10 and 10 gives left 90
    // and right 110.
    kind = Game.readByte();
    left = (x + Game.readShort());
    right = (x + Game.readShort());
    top = (y + Game.readShort());
    bottom = (y + Game.readShort());
    aggressive = Game.readBoolean();
    mirror = Game.readBoolean();
    locked = Game.readBoolean();
    posX = Game.readInt();
    posY = Game.readInt();
    param = Game.readInt();
    extra = Game.readInt();
  }
  
  void trigger()
  {
    if (kind == 4)
    {
      // Returning here leaves state 0, so a blocked kind 4 is tried again on every frame the hero
      // stays inside.
      if ((player.state == 3) || (player.state == 15) || (Game.shop.isLocked())) {
        return;
      }
      if ((param == 0) && (((Turret)Game.world.entities[10][0]).state != 0)) {
        return;
      }
      if ((param == 30) && (((Enemy)Game.world.entities[5][0]).state != 0)) {
        return;
      }
    }
    if (kind == 1)
    {
      if ((player.sequenceIndex == 25) || (player.state == 11)) {
        return;
      }
      int m;
      if (paramCount != 0)
      {
        // The first param byte is read unsigned as an index into group 10, and that entity must be
        // in state 4.
        m = params[0] & 0xFF;
        if (((Turret)Game.world.entities[10][m]).state != 4) {
          return;
        }
      }
    }
    if (aggressive) {
      state = 2;
    } else {
      state = 1;
    }
    Camera camera = Game.camera;
    switch (kind)
    {
    case 0: 
      player.mirrored = mirror;
      player.x = posX;
      player.y = posY;
      player.dir = ((byte)extra);
      camera.followTarget(player, true);
      player.setMode(param);
      // dir is written again after setMode, so whatever setMode does to dir, extra's value is what
      // remains.
      player.dir = ((byte)extra);
      break;
    case 1: 
      Game.world.spawnEffect(2, 36, camera.width >> 1, camera.anchorX + (camera.height >> 1) - 15, 2000);
      if ((EA_MoHA_MIDlet.trialMode) && (!EA_MoHA_MIDlet.purchased))
      {
        EA_MoHA_MIDlet.purchased = true;
        EA_MoHA_MIDlet.exitRequested = true;
        EA_MoHA_MIDlet.state = 0;
      }
      dir = player.dir;
      Game.world.addEvent(this);
      break;
    case 2: 
      progress(0L);
      break;
    case 3: 
      if (isNear()) {
        Game.world.spawnEffect(2, posX, camera.width >> 1, (camera.height >> 1) - 15, 4000);
      } else if (player.state != 13) {
        player.setMode(21);
      }
      break;
    case 4: 
      if ((Game.ready) && (state != 4) && (player.state != 13)) {
        Game.world.spawnEffect(1, posX, posY, param, extra);
      }
      break;
    case 5: 
      for (int i = 0; i < paramCount; i++) {
        ((Trap)Game.world.entities[6][(params[i] & 0xFF)]).state = 1;
      }
      break;
    case 6: 
      Game.shop.purchase(posX);
      break;
    case 7: 
      // state is already set above, so a kind 7 refused here is not tried again until the hero
      // leaves the box or reset runs.
      if (!Game.ready) {
        return;
      }
      player.active = true;
      if (player.timers[2] == 0) {
        player.timers[2] = 3;
      }
      Game.world.spawnEffect(3, 999, 0, param, extra);
      Game.resetSelection();
      player.resetState();
      Game.world.busy = true;
      elapsed = 0L;
      // Kind 7 always ends in state 1, whatever aggressive says, so progress runs its shop timer.
      state = 1;
    }
  }
  
  void progress(long dt)
  {
    switch (kind)
    {
    case 0: 
      player.goalX = param;
      player.goalY = extra;
      // Tile coordinates are goal coordinates divided by 10 with truncation, e.g. 57 gives 5.
      player.tileX = (param / 10);
      player.tileY = (extra / 10);
      break;
    case 2: 
      player.goalX = posX;
      player.goalY = posY;
      player.tileX = (posX / 10);
      player.tileY = (posY / 10);
      break;
    case 7: 
      Game.shop.itemX = posX;
      Game.shop.itemY = posY;
      if (Game.shop.isOpen())
      {
        // Time counts only while the shop is open; at 1600 state becomes 2, after which advance
        // calls neither progress nor deactivate.
        elapsed += dt;
        if (elapsed >= 1600L) {
          state = 2;
        }
      }
      break;
    }
  }
  
  void deactivate()
  {
    switch (kind)
    {
    case 2: 
      player.goalX = 0;
      player.goalY = 0;
      player.tileX *= -1;
      player.tileY *= -1;
      break;
    }
    state = 0;
  }
  
  void reset()
  {
    state = 0;
  }
}
