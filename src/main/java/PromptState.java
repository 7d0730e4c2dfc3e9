/**
 * A timed prompt whose mode selects both how it ends and how it is drawn. start records the
 * parameters, sets active and makes elapsed equal to startTime, so elapsed minus startTime is the
 * dt summed by update since then. update clears active when the mode's condition is met: mode 0
 * after one second, mode 2 after limit, mode 1 after kind-specific keys stepping counter through
 * the HUD pages, mode 3 after the world allows advancing and then any key. paint and its two
 * helpers draw from the same fields, reading and steering the shared Game hud, camera and world.
 */
public class PromptState
{
	TileSet imageSet;
	TileSet currentSet;
	boolean active;
	long startTime;
	long elapsed;
	int mode;
	int itemId;
	int slot;
	int kind;
	int limit;
	int counter;
	boolean done;
	
	PromptState()
	{
		imageSet = Game.tileSets[5];
	}
	
	void stop()
	{
		active = false;
	}
	
	/**
	 * counter and done are cleared on every start, so a reused instance begins again at the first
	 * page; kind 5 also resets the game's selection.
	 */
	void start(int mode, int itemId, int slot, int kind, int limit)
	{
		startTime = Game.currentTime();
		elapsed = startTime;
		this.mode = mode;
		active = true;
		this.itemId = itemId;
		this.slot = slot;
		this.kind = kind;
		this.limit = limit;
		if (kind == 5) {
			Game.resetSelection();
		}
		counter = 0;
		done = false;
	}
	
	void update(long dt)
	{
		elapsed += dt;
		Entity hero = Game.world.hero;
		switch (mode)
		{
		case 0:
			// The test is strictly greater, so at exactly 1000 the prompt stays up for one more
			// update.
			if (elapsed - startTime > 1000L) {
				active = false;
				break;
			}
			break;
		case 1:
			// each kind waits for its own keys
			switch (kind)
			{
				case 0:
					hero.active = true;
					if (Game.isKeyHeld(16)) {
						done = true;
					}
					break;
				case 1:
				case 4:
					hero.active = true;
					if (Game.isKeyHeld(2)) {
						done = true;
					}
					break;
				case 3:
				case 13:
				case 18:
					hero.active = true;
					if (Game.isKeyHeld(1)) {
						done = true;
					}
					break;
				case 5:
				case 8:
					hero.active = true;
					if ((Game.isKeyHeld(4)) || (Game.isKeyHeld(8))) {
						done = true;
					}
					break;
				case 21:
					hero.active = true;
					if ((Game.isKeyHeld(1)) || (Game.isKeyHeld(2))) {
						done = true;
					}
					break;
				default:
					hero.active = true;
					// A press is accepted only after more than 1000 have passed since start; on
					// acceptance key code 16 is released, the same code kind 0 waits for.
					if ((Game.anyKeyPressed()) && (elapsed - startTime > 1000L))
					{
						done = true;
						Game.releaseKey(16);
					}
					break;
			}
			// Each accepted press advances counter until it reaches hud.pageCount; with pageCount
			// 2 the presses take counter 0 to 1, 1 to 2, and the third closes the prompt and
			// returns the camera to following the hero.
			if (done)
			{
				hero.active = false;
				if (counter < Game.hud.pageCount)
				{
					counter += 1;
					done = false;
				}
				else {
					active = false;
					Game.camera.moving = false;
					Game.camera.followTarget(Game.world.hero, true);
				}
			}
			break;
		case 2:
			if (elapsed - startTime > limit) {
				active = false;
				break;
			}
			break;
		case 3:
			// Mode 3 has two phases, with counter as the phase flag: 0 until world.canAdvance
			// succeeds, then 1 until any key closes it; paintPrompt draws different values for
			// each phase.
			if (counter == 0)
			{
				if (Game.world.canAdvance()) {
					counter += 1;
				}
			}
			else {
				if (Game.anyKeyPressed())
				{
					hero.active = false;
					active = false;
				}
			}
			break;
		}
	}
	
	void paint(Camera camera)
	{
		switch (mode)
		{
		case 0:
			int icon = 0;
			// A slot outside 0 to 2 leaves icon at 0.
			switch (slot)
			{
			case 0: icon = 105; break;
			case 1: icon = 107; break;
			case 2: icon = 106; break;
			}
			Game.hud.setFont((byte)1, 0);
			Game.hud.drawSprite(122, camera.anchorY + (camera.width >> 1), camera.anchorX + (camera.height >> 2) - 7, 12, camera, -1, false);
			
			// The label is the decimal itemId followed by the HUD string, e.g. itemId 3 with slot
			// 0 gives "3" then stringFor(105).
			StringBuffer sb = new StringBuffer().append(String.valueOf(itemId));
			StringBuffer sb2 = new StringBuffer().append(Game.hud.stringFor(icon));
			
			String label = sb.append(sb2).toString();
			Game.hud.drawText(label, camera.anchorY + (camera.width >> 1), camera.anchorX + (camera.height >> 2) + 7, 12, camera, -1, false);
			break;
		
		case 1: 
			paintLabel(camera);
			break;
		case 2: 
			Game.hud.setFont((byte)1, 0);
			// itemId 124 draws a sprite at world point (slot, kind) shifted by the camera
			// position; any other id draws text instead.
			if (itemId == 124)
			{
				Game.hud.drawSprite(itemId, slot - camera.posX, kind - camera.posY, 12, camera, -1, false);
				break;
			}
			Game.hud.drawValue(itemId, camera.width - 30, camera.height);
			Game.hud.drawIcon(0, slot, kind - (Game.hud.charWidth(-1) >> 1), 8, camera);
			break;
		case 3: 
			paintPrompt(camera);
			break;
		}
	}
	
	void paintLabel(Camera camera)
	{
		short offset;
		// itemId 999 means no tile set: offset stays 0, and the camera pans to (slot, limit) only
		// when both are nonzero.
		if (itemId == 999)
		{
			offset = 0;
			if ((slot != 0) && (limit != 0))
			{
				Game.camera.moving = true;
				Game.camera.setTarget(slot, limit);
			}
		}
		else {
			currentSet = Game.tileSets[itemId];
			offset = currentSet.offsets[slot];
		}
		Game.hud.setFont((byte)1, 0);
		Game.hud.drawValue(kind, Game.world.viewport.width - 16 - offset, Game.world.viewport.height);
		Game.hud.tone = counter;
		// The panel width is at least 36 plus a character width and grows to the tile's size, e.g.
		// charWidth 12 and tile size 60 give 60.
		int width = 36 + Game.hud.charWidth(-1);
		Game.setColor(0, 0, 0);
		if (itemId != 999)
		{
			 short tileSize = currentSet.sizes[slot];
			if (tileSize > width) {
				width = tileSize;
			}
			// The minus binds before the shift, so the panel is centred: height 200 and width 60
			// give anchorX plus 70.
			Game.drawPanel(3, camera.anchorX + (camera.height - width >> 1), camera.width - 8, width);
			currentSet.drawTiles(slot, camera.anchorX + 5, camera.height - currentSet.sizes[slot] >> 1, 0, camera, true);
			Game.hud.drawIcon(counter, offset + 10, camera.anchorX, 4, camera);
			Game.setColor(229, 176, 82);
			// The gold bar starts one pixel before the panel and is two pixels wider.
			Game.drawBar(3, camera.anchorX + (camera.height - width >> 1) - 1, camera.width - 6, width + 2);
		}
		else
		{
			// Without a tile set the same panel, icon and bar are drawn 50 pixels further back.
			Game.drawPanel(4, camera.anchorX + (camera.height - width >> 1) - 50, camera.width - 8, width);
			Game.hud.drawIcon(counter, offset + 10, camera.anchorX - 50, 4, camera);
			Game.setColor(229, 176, 82);
			Game.drawBar(3, camera.anchorX + (camera.height - width >> 1) - 1 - 50, camera.width - 6, width + 2);
		}
	}
	
	void paintPrompt(Camera camera)
	{
		if (counter == 0)
		{
			Game.setColor(0, 0, 0);
			Game.drawPanel(150, 261, 90, 20);
			Game.drawPanel((camera.width >> 1) - 100, camera.anchorX + Game.screenHeight - 32, 200, 20);
			Game.hud.setFont((byte)1, 0);
			Game.hud.drawValue(kind, Game.camera.width - 16, Game.world.viewport.height);
			Game.hud.drawIcon(0, Game.camera.width >> 1, camera.anchorX, 8, camera);
		}
		else
		{
			Game.hud.setFont((byte)1, 0);
			Game.hud.drawValue(limit, Game.camera.width - 16, Game.world.viewport.height);
			Game.hud.drawIcon(0, Game.camera.width >> 1, camera.anchorX, 8, camera);
		}
	}
}
