/*
 * Holds one loaded level: a 32-pixel tile grid with composite tile definitions, numbered object
 * layers, horizontal ledges and vertical edges for collision, and four kinds of rectangular
 * regions. load reads all of these in file order through Game's resource reader. It appends ledge
 * and edge slots for climbing and walking actors after the file geometry and hands those slots to
 * the actors, then remaps door palettes and resets the level. Each frame, update advances timers,
 * animators, effects and layers, handles the level exit and hazards, moves the camera and rebuilds
 * the visible-door list; drawWorld then renders the tile buffer, backdrop, layers, foreground
 * tiles and HUD. The collision queries scan the ledge and edge arrays linearly, and release drops
 * every level reference so the next load can start fresh.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	/**
	 * Map size in pixels; the grid has mapWidth/32 columns and mapHeight/32 rows, so leftover
	 * pixels get no cell (1000 wide gives 31 columns).
	 */
	int mapWidth;
	int mapHeight;
	short tileDefCount;
	Tile[] tileDefs;
	/**
	 * Row-major, one short per cell: the cell at column c and row r sits at r * (mapWidth/32) + c.
	 */
	short[] tileGrid;
	short layerCount;
	/**
	 * Entry count per layer number; this class reads fixed layers directly (0 player, 3 doors, 5
	 * climbers, 7 trigger zones, 9 walking actors, 14 hazard objects).
	 */
	int[] layerSizes;
	/**
	 * Indexed by layer number; createLayerObject decides the object type from that number, and a
	 * layer with no entries holds null.
	 */
	GroupEntry[][] layers;
	int visibleSpriteCount;
	/**
	 * Shared 50-slot list refilled by collectVisibleSprites on each update; drawSprites reads only
	 * the first visibleSpriteCount entries.
	 */
	static Door[] visibleSprites;
	/**
	 * Fixed pool of ten; startNextEffect takes the first slot whose status is 0.
	 */
	PatternPlayer[] effectSlots;
	short[] animTable;
	/**
	 * Indexed by tile id; a positive value makes the backdrop and foreground passes paint that
	 * tile directly with drawFrameTo.
	 */
	byte[] tileTypeFlags;
	Sprite tileSprite;
	RegionUpdater regionUpdater;
	/**
	 * Null after construction, yet drawBackground and drawForeground call it, so it must be
	 * assigned before the first draw.
	 */
	ScreenRenderer objectRenderer;
	/**
	 * The ledge and edge counts include the slots added for actors, not only the segments read
	 * from the file.
	 */
	int ledgeCount;
	Ledge[] ledges;
	int edgeCount;
	/**
	 * Order in the array: file edges, then one per climber, then two per walking actor;
	 * findStaticLedge relies on the matching order for ledges.
	 */
	Block[] edges;
	int cameraLedgeCount;
	/**
	 * Read in the same three-short format as ledges and edges, but kept in separate arrays that
	 * the collision queries here do not scan.
	 */
	Ledge[] cameraLedges;
	int cameraEdgeCount;
	Block[] cameraEdges;
	int spawnCount;
	Rect[] spawns;
	int triggerCount;
	Rect[] triggers;
	int hitRegionCount;
	/**
	 * Hit regions hurt the player in checkHazards and also block walking actors in isPathBlocked.
	 */
	Rect[] hitRegions;
	int exitRegionCount;
	Rect[] exitRegions;
	/**
	 * Single shared effect actor; status 0 means free and 1 means playing, so startEffect ignores
	 * requests while one is running.
	 */
	Actor activeEffect;
	Player2 player;
	BoxPositioner camera;
	/**
	 * -1 means no previous frame, which makes the next delta zero.
	 */
	long lastTime;
	/**
	 * Set by resetLevel; drawHud paints the full HUD backdrop and ammo icons only while it is set,
	 * then clears it.
	 */
	boolean needsBackgroundDraw;
	boolean redrawPending;

	/**
	 * Pool of ten; load creates entries only in empty slots, so they persist across loads unless
	 * release nulled them.
	 */
	Effect[] animators;

	/**
	 * Earliest startTime among active kind-0 animators, written by updateAnimators and read by
	 * drawAnimators.
	 */
	long minEffectTime;
	/**
	 * These three counters feed computeScore when the level ends and are zeroed only on a full
	 * reset.
	 */
	int killCount;
	int headshotCount;
	int retryCount;
	/**
	 * Load draws into this image through its Graphics, drawWorld pushes each rebuilt tile region
	 * into it, and drawBackground copies it to the screen.
	 */
	static Image backdropImage;

	Graphics graphics;

	ClipRect dirtyRect;
	/**
	 * While set, update leaves the level for the main menu instead of advancing it.
	 */
	boolean paused;

	/**
	 * The 128 layer slots and 10-entry pools are fixed. Game.viewport, Game.shortTable,
	 * Game.byteTable and Game.sprites must be ready before construction.
	 */
	TileMap() {
		this.layerSizes = new int[128];
		this.layers = new GroupEntry[128][];
		this.effectSlots = new PatternPlayer[10];
		this.animators = new Effect[10];
		this.graphics = null;
		this.dirtyRect = new ClipRect();
		this.paused = false;
		this.ledges = null;
		this.edges = null;
		this.cameraLedges = null;
		this.cameraEdges = null;
		this.spawns = null;
		this.triggers = null;
		this.hitRegions = null;
		this.exitRegions = null;
		this.tileDefs = null;
		this.tileGrid = null;
		// The shared viewport object, so camera moves made elsewhere are seen by every draw here.
		this.camera = Game.viewport;
		for (int i = 0; i < 10; ++i) {
			this.effectSlots[i] = new PatternPlayer();
		}
		this.animTable = Game.shortTable;
		this.tileTypeFlags = Game.byteTable;
		this.tileSprite = Game.sprites[0];
		// Sized once from the camera; a later change of camera size does not resize it.
		this.regionUpdater = new RegionUpdater(this.camera.width, this.camera.height);
		this.objectRenderer = null;
	}

	/**
	 * The read order here is the level file layout: size, tile definitions (4 shorts each), grid,
	 * layers, ledges, edges, camera ledges, camera edges, then four region counts. Any change must
	 * match the file.
	 */
	void load(final String resourceName) {
		// The Graphics is fetched once and kept, so backdropImage must exist before the first load
		// or this dereference throws.
		if (this.graphics == null) {
			this.graphics = TileMap.backdropImage.getGraphics();
		}
		Game.openResource(resourceName);
		this.mapWidth = Game.readUnsignedShort();
		this.mapHeight = Game.readUnsignedShort();
		// Each axis is divided separately: 1000 by 480 pixels gives 31 * 15 = 465 cells.
		final int cellCount = this.mapWidth / 32 * (this.mapHeight / 32);
		this.tileDefCount = Game.readUnsignedShort();
		this.tileDefs = new Tile[this.tileDefCount];
		for (int i = 0; i < 10; ++i) {
			if (this.animators[i] == null) {
				this.animators[i] = new Effect();
			}
		}
		for (int i = 0; i < this.tileDefCount; ++i) {
			this.tileDefs[i] = new Tile();
			// The four shorts use the same bit layout as grid cells: tile id in the low 12 bits,
			// bit 13 for foreground, bits 14 and up as drawing flags.
			this.tileDefs[i].layer0 = Game.readUnsignedShort();
			this.tileDefs[i].layer1 = Game.readUnsignedShort();
			this.tileDefs[i].layer2 = Game.readUnsignedShort();
			this.tileDefs[i].layer3 = Game.readUnsignedShort();
		}
		this.tileGrid = new short[cellCount];
		for (int i = 0; i < cellCount; ++i) {
			this.tileGrid[i] = Game.readUnsignedShort();
		}
		this.layerCount = Game.readUnsignedShort();
		for (int j = 0; j < this.layerCount; ++j) {
			// A zero count leaves the layer null; loops elsewhere are bounded by layerSizes, so
			// they never touch the null.
			final short entryCount = Game.readUnsignedShort();
			this.layerSizes[j] = entryCount;
			if (this.layerSizes[j] == 0) {
				this.layers[j] = null;
			}
			else {
				this.layers[j] = new GroupEntry[entryCount];
				final GroupEntry[] entries = this.layers[j];
				for (int l = 0; l < entryCount; ++l) {
					// createLayerObject consumes the position, kind and type-specific fields, and
					// readIndices then continues on the same stream, so the two must stay in this
					// order.
					final GroupEntry entry = this.createLayerObject(j, l);
					entry.readIndices();
					entries[l] = entry;
				}
				// The first object in layer 0 becomes the player; if layer 0 is empty, player
				// keeps whatever it held before.
				if (j == 0) {
					this.player = (Player2)this.layers[0][0];
				}
			}
		}
		// These counts must be read after all layers are loaded, because they size the actor slots
		// below.
		final int climberCount = this.layerSizes[5];
		final int walkerCount = this.layerSizes[9];
		final short fixedLedgeCount = Game.readUnsignedShort();
		// every walking actor contributes two extra ledges and two extra edges
		this.ledgeCount = fixedLedgeCount + (walkerCount << 1);
		if (this.ledgeCount != 0) {
			this.ledges = new Ledge[this.ledgeCount];
	
			// File ledges fill indices 0 to fixedLedgeCount-1; walker i then owns
			// fixedLedgeCount+2i and +2i+1, so with four file ledges walker 1 gets 6 and 7.
			for (int j = 0; j < fixedLedgeCount; ++j) {
				this.ledges[j] = new Ledge();
				this.ledges[j].y = Game.readUnsignedShort();
				this.ledges[j].left = Game.readUnsignedShort();
				this.ledges[j].right = Game.readUnsignedShort();
			}
			final GroupEntry[] walkers = this.layers[9];
			for (int i = 0; i < walkerCount; ++i) {

				// The pair starts blank; the walking actor fills in the coordinates through the
				// references it receives.
				this.ledges[fixedLedgeCount + (i << 1)] = new Ledge();
				this.ledges[fixedLedgeCount + 1 + (i << 1)] = new Ledge();
				((WalkingActor)walkers[i]).setLedges(this.ledges[fixedLedgeCount + (i << 1)], this.ledges[fixedLedgeCount + 1 + (i << 1)]);
			}
		}
		final short fixedEdgeCount = Game.readUnsignedShort();
		// Example: 5 file edges, 2 climbers and 3 walkers give 13 edges; climbers take 5 and 6,
		// and walker i takes 7+2i and 8+2i.
		this.edgeCount = fixedEdgeCount + climberCount + (walkerCount << 1);
		if (this.edgeCount != 0) {
			this.edges = new Block[this.edgeCount];

			for (int i = 0; i < fixedEdgeCount; ++i) {
				this.edges[i] = new Block();
				this.edges[i].x = Game.readUnsignedShort();
				this.edges[i].top = Game.readUnsignedShort();
				this.edges[i].bottom = Game.readUnsignedShort();
			}
			final GroupEntry[] climbers = this.layers[5];
			// Each climber gets one blank Block that it positions itself through attachTarget.
			for (int i = 0; i < climberCount; ++i) {
				this.edges[i + fixedEdgeCount] = new Block();
				((LedgeClimber)climbers[i]).attachTarget(this.edges[i + fixedEdgeCount]);
			}
			final GroupEntry[] walkers = this.layers[9];
			for (int i = 0; i < walkerCount; ++i) {

				this.edges[(i << 1) + fixedEdgeCount + climberCount] = new Block();
				this.edges[(i << 1) + fixedEdgeCount + climberCount + 1] = new Block();
				((WalkingActor)walkers[i]).setBoxes(this.edges[(i << 1) + fixedEdgeCount + climberCount], this.edges[(i << 1) + fixedEdgeCount + climberCount + 1]);
			}
		}
		// Camera geometry comes after the collision geometry, in the same three-short format.
		this.cameraLedgeCount = Game.readUnsignedShort();
		if (this.cameraLedgeCount != 0) {
			this.cameraLedges = new Ledge[this.cameraLedgeCount];
	
			for (int i = 0; i < this.cameraLedgeCount; ++i) {
				this.cameraLedges[i] = new Ledge();
				this.cameraLedges[i].y = Game.readUnsignedShort();
				this.cameraLedges[i].left = Game.readUnsignedShort();
				this.cameraLedges[i].right = Game.readUnsignedShort();
			}
		}
		this.cameraEdgeCount = Game.readUnsignedShort();
		if (this.cameraEdgeCount != 0) {
			this.cameraEdges = new Block[this.cameraEdgeCount];

			for (int i = 0; i < this.cameraEdgeCount; ++i) {
				this.cameraEdges[i] = new Block();
				this.cameraEdges[i].x = Game.readUnsignedShort();
				this.cameraEdges[i].top = Game.readUnsignedShort();
				this.cameraEdges[i].bottom = Game.readUnsignedShort();
			}
		}
		this.spawnCount = Game.readUnsignedShort();
		if (this.spawnCount != 0) {
			this.spawns = new Rect[this.spawnCount];
	
			// Each region reads its four bounds from the file and is tagged with its kind, 0 to 3.
			for (int i = 0; i < this.spawnCount; ++i) {
				this.spawns[i] = new Rect();
				this.spawns[i].readFrom((byte)0);
			}
		}
		this.triggerCount = Game.readUnsignedShort();
		if (this.triggerCount != 0) {
			this.triggers = new Rect[this.triggerCount];
	
			for (int i = 0; i < this.triggerCount; ++i) {
				this.triggers[i] = new Rect();
				this.triggers[i].readFrom((byte)1);
			}
		}
		this.hitRegionCount = Game.readUnsignedShort();
		if (this.hitRegionCount != 0) {
			this.hitRegions = new Rect[this.hitRegionCount];

			for (int i = 0; i < this.hitRegionCount; ++i) {
				this.hitRegions[i] = new Rect();
				this.hitRegions[i].readFrom((byte)2);
			}
		}
		this.exitRegionCount = Game.readUnsignedShort();
		if (this.exitRegionCount != 0) {
			this.exitRegions = new Rect[this.exitRegionCount];

			for (int i = 0; i < this.exitRegionCount; ++i) {
				this.exitRegions[i] = new Rect();
				this.exitRegions[i].readFrom((byte)3);
			}
		}
		// All level data has been read by now; the steps that follow only build runtime state.
		Game.closeResource();
		this.activeEffect = new Actor(0, 0, (byte)0);
		// Must run after layer 3 is loaded, because it rewrites each door's slot into a palette
		// index.
		this.assignSpriteSlots();
		System.gc();

		// A pending reset takes the restoreState path; otherwise the level starts clean. The flag
		// is consumed here so the next load clears again.
		this.resetLevel(!Game.pendingReset);
		Game.pendingReset = false;
	}

	/**
	 * Drops every level reference so the arrays can be collected; nothing but load may run
	 * afterwards, since update and draw would meet null arrays. The animators are nulled too, so
	 * load rebuilds them.
	 */
	void release() {
		for (int i = 0; i < 10; ++i) {
			this.animators[i] = null;
		}
		for (int i = 0; i < this.tileDefCount; ++i) {
			this.tileDefs[i] = null;
		}
		this.tileDefs = null;
		this.tileGrid = null;
		for (int i = 0; i < this.layerCount; ++i) {
			for (int j = 0; j < this.layerSizes[i]; ++j) {
				this.layers[i][j] = null;
			}
			this.layers[i] = null;
		}
		for (int i = 0; i < this.ledgeCount; ++i) {
			this.ledges[i] = null;
		}
		this.ledges = null;
		for (int i = 0; i < this.edgeCount; ++i) {
			this.edges[i] = null;
		}
		this.edges = null;
		for (int i = 0; i < this.cameraLedgeCount; ++i) {
			this.cameraLedges[i] = null;
		}
		this.cameraLedges = null;
		for (int i = 0; i < this.cameraEdgeCount; ++i) {
			this.cameraEdges[i] = null;
		}
		this.cameraEdges = null;
		for (int i = 0; i < this.spawnCount; ++i) {
			this.spawns[i] = null;
		}
		this.spawns = null;
		for (int i = 0; i < this.triggerCount; ++i) {
			this.triggers[i] = null;
		}
		this.triggers = null;
		for (int i = 0; i < this.hitRegionCount; ++i) {
			this.hitRegions[i] = null;
		}
		this.hitRegions = null;
		for (int i = 0; i < this.exitRegionCount; ++i) {
			this.exitRegions[i] = null;
		}
		this.exitRegions = null;
		this.activeEffect = null;
		System.gc();
	}

	// Maps up to three distinct door slots onto palettes 0, 1 and 2.
	void assignSpriteSlots() {
		final int doorCount = this.layerSizes[3];
		// 9999999 marks that no door was seen; it is tested after both scans.
		int minSlot = 9999999;
		int midSlot = -1;
		int maxSlot = -1;
		for (int i = 0; i < doorCount; ++i) {
			final Door door = (Door)this.layers[3][i];
			if (minSlot > door.slot) {
				minSlot = door.slot;
			}
			if (maxSlot < door.slot) {
				maxSlot = door.slot;
			}
		}
		// Any door whose slot is neither the minimum nor the maximum becomes mid, and the last
		// such door wins when there are several.
		for (int j = 0; j < doorCount; ++j) {
			final Door door = (Door)this.layers[3][j];
			if (door.slot != minSlot && door.slot != maxSlot) {
				midSlot = door.slot;
			}
		}
		// No doors at all: palette 0 is still built, with zeros.
		if (minSlot == 9999999) {
			Game.buildPalette((short)0, (short)0, (short)0, (short)0);
			return;
		}
		// One distinct slot uses palette 0 only; two distinct slots move the larger into mid.
		// Example: slots 4, 9, 4 give min 4 and max 9 with no mid, so mid becomes 9, max becomes
		// -1, and the doors end as 0, 1, 0.
		if (maxSlot == minSlot) {
			midSlot = (maxSlot = -1);
		}
		else if (midSlot == -1) {
			midSlot = maxSlot;
			maxSlot = -1;
		}
		// lightParams holds three entries per slot, so slot s reads indices 3s to 3s+2.
		Game.buildPalette((short)0, Game.lightParams[minSlot * 3], Game.lightParams[minSlot * 3 + 1], Game.lightParams[minSlot * 3 + 2]);
		if (midSlot != -1) {
			Game.buildPalette((short)1, Game.lightParams[midSlot * 3], Game.lightParams[midSlot * 3 + 1], Game.lightParams[midSlot * 3 + 2]);
		}
		if (maxSlot != -1) {
			Game.buildPalette((short)2, Game.lightParams[maxSlot * 3], Game.lightParams[maxSlot * 3 + 1], Game.lightParams[maxSlot * 3 + 2]);
		}
		// Remapping compares raw slots against the chosen values; after the two-slot case max is
		// -1, so no door can match it.
		for (int k = 0; k < doorCount; ++k) {
			final Door door = (Door)this.layers[3][k];
			if (door.slot == minSlot) {
				door.slot = 0;
			}
			else if (door.slot == midSlot) {
				door.slot = 1;
			}
			else if (door.slot == maxSlot) {
				door.slot = 2;
			}
		}
	}

	/**
	 * Plays at (x, y) with sprite set 5 and sequencesC; a request that arrives while the effect is
	 * still playing is dropped.
	 */
	void startEffect(final int x, final int y, final int sequence, final byte kind) {
		if (this.activeEffect.status != 0) {
			return;
		}
		this.activeEffect.tiles = Game.sprites[5];
		this.activeEffect.sequences = Game.sequencesC;
		this.activeEffect.status = 1;
		this.activeEffect.posX = x;
		this.activeEffect.posY = y;
		this.activeEffect.kind = kind;
		this.activeEffect.start(sequence);
	}

	/**
	 * Builds an effect-style actor for object layers; the layers call it with modes 5+variant, 10,
	 * 12, 15 and 18.
	 */
	Actor createEffect(final short posX, final short posY, final byte kind, final byte mode) {
		final Actor actor = new Actor(posX, posY, kind);
		actor.sequences = Game.sequencesC;
		actor.tiles = Game.sprites[5];
		actor.startSequence = mode;
		return actor;
	}

	/**
	 * Every entry starts with posX, posY and a kind byte; the extra fields read afterwards depend
	 * on the layer. A layer number above 17 returns null, and load would then fail calling
	 * readIndices on it.
	 */
	GroupEntry createLayerObject(final int layer, final int index) {
		final short posX = Game.readUnsignedShort();
		final short posY = Game.readUnsignedShort();
		final byte kind = Game.readUnsignedByte();
		boolean facingLeft = false;
		switch (layer) {
			case 0: {
				facingLeft = Game.readBoolean();
				return new Player2(posX, posY, kind, facingLeft);
			}
			case 1: {
				final Walker walker = new Walker(posX, posY, kind);
				walker.chooseType();
				return walker;
			}
			case 2: {
				final byte itemKind = Game.readUnsignedByte();
				final byte amount = Game.readUnsignedByte();
				return new Powerup(posX, posY, kind, itemKind, amount);
			}
			case 3: {
				final Door door = new Door(posX, posY, kind);
				door.init();
				return door;
			}
			case 4: {
				final byte variant = Game.readUnsignedByte();
				return this.createEffect(posX, posY, kind, (byte)(5 + variant));
			}
			case 5: {
				return new LedgeClimber(posX, posY, kind);
			}
			case 6: {
				final GuardedActor guardedActor = new GuardedActor(posX, posY, kind);
				guardedActor.readSettings();
				return guardedActor;
			}
			case 7: {
				final TriggerZone triggerZone = new TriggerZone(posX, posY, kind);
				triggerZone.readData();
				return triggerZone;
			}
			case 8: {
				return this.createEffect(posX, posY, kind, (byte)10);
			}
			case 9: {
				return new WalkingActor(posX, posY, kind);
			}
			case 10: {
				final ActionRunner actionRunner = new ActionRunner(posX, posY, kind);
				actionRunner.readFlags();
				return actionRunner;
			}
			case 11: {
				return this.createEffect(posX, posY, kind, (byte)12);
			}
			case 12: {
				return new IdleActor(posX, posY, kind);
			}
			case 13: {
				final short endX = Game.readUnsignedShort();
				final short endY = Game.readUnsignedShort();
				final byte mode = Game.readUnsignedByte();
				return new Walker2(posX, posY, kind, endX, endY, mode);
			}
			case 14: {
				return this.createEffect(posX, posY, kind, (byte)15);
			}
			case 15: {
				final WaitSequence waitSeq = new WaitSequence(posX, posY, kind);
				waitSeq.readData();
				return waitSeq;
			}
			case 16: {
				return this.createEffect(posX, posY, kind, (byte)18);
			}
			case 17: {
				return new TimedAnimator(posX, posY, kind);
			}
			default: {
				return null;
			}
		}
	}

	/**
	 * Every layer entry is reset and every animator deactivated before the engine is rebound.
	 * frameBudget returns to 80 and lastTime to -1, so the next update starts with delta 0.
	 */
	void resetLevel(final boolean clearAll) {
		this.redrawPending = false;
		this.regionUpdater.needsInit = true;
		Game.frameBudget = 80L;
		this.lastTime = -1L;
		Game.seedRandom();

		this.needsBackgroundDraw = true;
		for (int i = 0; i < this.layerCount; ++i) {
			final int size = this.layerSizes[i];
			final GroupEntry[] entries = this.layers[i];
			for (int j = 0; j < size; ++j) {
				entries[j].resetState();
			}
		}
		for (int k = 0; k < 10; ++k) {
			this.animators[k].deactivate();
		}
		Game.engine.bindGame();
		if (clearAll) {
			// With clearAll in states 4, 0 or 18 the method returns early, leaving playTimeMs, the
			// counters and the game state untouched.
			if (Game.stateId == 4 || Game.stateId == 0 || Game.stateId == 18) {
				return;
			}
			Game.gameState.clearState();
			Game.playTimeMs = 0L;
			this.killCount = 0;
			this.headshotCount = 0;
			this.retryCount = 0;
		}
		else {
			// A partial reset restores the saved game state instead of clearing it, and keeps the
			// score counters.
			Game.gameState.restoreState();
		}

	}

	/**
	 * Forces the region updater to rebuild the whole buffer on the next draw.
	 */
	void markDirty() {
		this.regionUpdater.needsInit = true;
		this.redrawPending = false;
	}

	/**
	 * The array is null when the layer is empty, but the loop never reads it then because size is
	 * 0.
	 */
	void updateLayer(final int layer, final long delta) {
		final int size = this.layerSizes[layer];
		final GroupEntry[] entries = this.layers[layer];
		for (int i = 0; i < size; ++i) {
			entries[i].advance(delta);
		}
	}

	void checkHazards() {
		// Status 13 and sequence 25 both skip all hazard checks for this frame.
		if (this.player.status == 13) {
			return;
		}
		final int left = this.player.hitbox.left;
		final int top = this.player.hitbox.top;
		final int right = this.player.hitbox.right;
		final int bottom = this.player.hitbox.bottom;
		if (this.player.sequenceIndex == 25) {
			return;
		}
		// The first touching hit region deals hurt(3) and ends the check, so layer 14 is not
		// tested that frame.
		for (int i = 0; i < this.hitRegionCount; ++i) {
			if (this.hitRegions[i].touches(left, top, right, bottom)) {
				this.player.hurt(3);
				return;
			}
		}
		// Status 3 with stepIndex at 6 or below is immune to layer 14 only; hit regions were
		// already checked.
		if (this.player.status == 3 && this.player.stepIndex <= 6) {
			return;
		}
		final int size = this.layerSizes[14];
		final GroupEntry[] entries = this.layers[14];
		for (int j = 0; j < size; ++j) {
			final GroupEntry entry = entries[j];
			// Each layer 14 object covers 12 pixels either side and 14 pixels above its position:
			// one at (100, 200) spans x 88 to 112 and y 186 to 200. Every overlapping object calls
			// hurt(4), so several can hit in one frame.
			if (entry.posX - 12 <= right && entry.posX + 12 >= left && entry.posY - 14 <= bottom && entry.posY >= top) {
				this.player.hurt(4);
			}
		}
	}

	void update() {
		long delta = 0L;
		// Without a previous frame the delta stays 0, so the first update after a reset moves
		// nothing.
		final long now = Game.currentTimeMillis();
		if (this.lastTime != -1L) {
			delta = now - this.lastTime;
		}
		// Only a gap under 128 ms adds to playTimeMs. The first frame after a reset or a pause
		// therefore adds nothing, though the full delta still reaches the updates below.
		if (delta < 128L && Game.stateId != 4 && !Game.engine.isBusy() && this.player.status != 13) {
			Game.playTimeMs += delta;
		}
		// In state 1 this key either skips a running script or leaves for the menu. Skipping
		// resets the engine and jumps to lastLabel + 7; when that label is 14 (lastLabel 7), the
		// level is not reset first.
		if (Game.isKeyHeld(16384) && Game.stateId == 1) {
			if (Game.engine.isBusy() && Game.isKeyHeld(16384)) {
				Game.releaseKey(16384);
				Game.engine.resetPc();
				final int label = Game.engine.lastLabel + 7;
				if (label != 14) {
					this.resetLevel(false);
				}
				Game.soundPlayer.onStop();
				Game.engine.jumpToLabel(label);
				Game.skipFrame = true;
				return;
			}
			// Unless the player has status 13 while the key is still held, the level exits to the
			// main menu and draws one frame; in that one case the key is released and the frame
			// carries on.
			if (this.player.status != 13 || !Game.isKeyHeld(16384)) {
				Game.menu.enterMainMenu();
				Game.soundPlayer.stopCurrent();
				this.drawWorld(false);
				Game.clearKeys();
				return;
			}
			Game.releaseKey(16384);
		}
		// The paused path also skips any running script, then moves the camera 32 pixels down
		// before drawing the frame shown behind the menu.
		if (this.paused) {
			if (Game.engine.isBusy()) {
				Game.releaseKey(16384);
				Game.engine.resetPc();
				final int label = Game.engine.lastLabel + 7;
				if (label != 14) {
					this.resetLevel(false);
				}
				Game.soundPlayer.onStop();
				Game.engine.jumpToLabel(label);
				Game.skipFrame = true;
			}
			Game.menu.enterMainMenu();
			Game.soundPlayer.stopCurrent();
			this.camera.posY += 32;
			this.drawWorld(false);
			Game.clearKeys();
			return;
		}
		// lastTime is set only after the early returns, so a frame spent in the menu paths leaves
		// the old time in place.
		this.lastTime = now;
		// Animators, effects and trigger layer 7 advance before the exit check, so they also run
		// on the frame the level ends.
		this.updateAnimators(delta);
		this.updateEffects(delta);
		this.updateLayer(7, delta);
		// Status 21 ends the level: the score is computed and the best score kept. Finishing level
		// 2 moves levelIndex to 3 and unlocks at least 4 levels; finishing the sixth level leads
		// to state 12 instead.
		if (this.player.status == 21) {
			Game.scoreValue = Game.computeScore(Game.levelIndex, Game.playTimeMs, this.killCount, this.headshotCount, this.retryCount);
			if (Game.bestScores[Game.levelIndex] < Game.scoreValue) {
				Game.bestScores[Game.levelIndex] = Game.scoreValue;
			}
			++Game.levelIndex;
			if (Game.levelIndex < 6) {
				if (Game.unlockedLevels < Game.levelIndex + 1) {
					Game.unlockedLevels = Game.levelIndex + 1;
				}
				Game.stateId = 6;
				Game.resultRedrawRequested = true;
				Game.lastTimeMark = Game.currentTimeMillis();
				Game.gameState.active = false;
			}
			else {
				Game.levelIndex = -1;
				Game.pendingReset = false;
				Game.transitioning = false;
				Game.stateId = 12;
				// The walk key that reached the exit is still down; updateIntro leaves on any key.
				Game.clearKeys();
			}
			return;
		}
		// Hazards are checked against the player's hitbox from the previous step, before layer 0
		// moves the player.
		this.checkHazards();
		this.updateLayer(0, delta);
		int animatorBusy = 0;
		int i;
		// look for an active animator of kind 1
		for (i = 0; i < 10 && (!this.animators[i].active || this.animators[i].kind != 1); ++i) {}
		if (i < 10) {
			animatorBusy = 1;
		}
		// Layer 0 and layer 7 have already run. Layer 1 runs only when no kind-1 animator is
		// active and the state is 4, the engine pc is 0, or repeatCount has reached 20.
		for (int j = 1; j < this.layerCount; ++j) {
			if (j != 7 && (j != 1 || animatorBusy == 0 && (Game.stateId == 4 || Game.engine.pc == 0 || Game.engine.repeatCount >= 20))) {
				this.updateLayer(j, delta);
			}
		}
		// The effect frees itself (status 0) once its sequence finishes.
		if (this.activeEffect.status == 1) {
			this.activeEffect.advanceSequence(this.activeEffect.sequenceIndex, delta);
			if (this.activeEffect.isFinished()) {
				this.activeEffect.status = 0;
			}
		}
		// The camera follows the player unless its moved flag is set, but it always steps toward
		// its target.
		if (!this.camera.moved) {
			this.camera.followEntity(this.player, false);
		}
		this.camera.stepTowardTarget(delta);
		// Doors are collected after the camera step, so the list matches the position used for the
		// next draw.
		this.collectVisibleSprites();
		Game.scanLedges();
	}

	/**
	 * Calls onViewport on each entry; drawLayer below does the same with drawOverlay, and both
	 * return at once for an empty layer, whose array is null.
	 */
	void renderLayer(final int layer, final BoxPositioner boxPositioner) {
		final int size = this.layerSizes[layer];
		if (size == 0) {
			return;
		}
		final GroupEntry[] entries = this.layers[layer];
		for (int i = 0; i < size; ++i) {
			entries[i].onViewport(boxPositioner);
		}
	}

	void drawLayer(final int layer, final BoxPositioner boxPositioner) {
		final int size = this.layerSizes[layer];
		if (size == 0) {
			return;
		}
		final GroupEntry[] entries = this.layers[layer];
		for (int i = 0; i < size; ++i) {
			entries[i].drawOverlay(boxPositioner);
		}
	}

	public int getPlayerState() {
		return this.player.status;
	}

	void drawHud(final BoxPositioner boxPositioner) {
		final Sprite sprite = Game.sprites[10];
		// Frame 0 is the full HUD backdrop, painted only when a redraw was requested; frame 1 is
		// the 28-pixel bar at the bottom.
		if (this.needsBackgroundDraw) {
			sprite.drawInViewOrScreen(0, 0, 0, 0, boxPositioner, true);
		}
		if (!Game.inMenu && Game.stateId != 8 && Game.stateId != 6 && Game.stateId != 12) {
			sprite.drawInViewOrScreen(1, 0, Game.screenHeight - 28, 0, boxPositioner, true);
			// The current clip is saved so it can be restored after the key image is clipped.
			final int clipX = Game.screenGraphics.getClipX();
			final int clipY = Game.screenGraphics.getClipY();
			final int clipWidth = Game.screenGraphics.getClipWidth();
			final int clipHeight = Game.screenGraphics.getClipHeight();
			final int width = Game.keyImage.getWidth();
			final int height = Game.keyImage.getHeight();
			if (this.player.status != 19 && this.player.status != 20) {
				// Status 19 or 20 shows the upper half of the key image; any other status shows
				// the lower half. The old clip is restored afterwards.
				Game.screenGraphics.clipRect(5, Game.screenHeight - 20, width, height / 2);
				Game.screenGraphics.drawImage(Game.keyImage, 5, Game.screenHeight - 20 - height / 2, 20);
			}
			else {
				Game.screenGraphics.clipRect(5, Game.screenHeight - 20, width, height / 2);
				Game.screenGraphics.drawImage(Game.keyImage, 5, Game.screenHeight - 20, 20);
			}
			Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			// Frames above 1 are drawn near the right edge, shifted left by one more pixel for
			// each higher index.
			if (Game.languageIndex > 1) {
				sprite.drawInViewOrScreen(Game.languageIndex, Game.screenWidth - (12 + Game.languageIndex), Game.screenHeight - 28 + 7, 0, boxPositioner, true);
			}
		}
		else {
			// Without a HUD, a black 28-pixel strip is painted below the play area, which starts
			// at y 60.
			Game.screenGraphics.setColor(0, 0, 0);
			Game.screenGraphics.fillRect(0, 60 + Game.gameAreaHeight, Game.screenWidth, 28);
		}
		// These states skip the ammo and timer but still clear the redraw flag.
		if (Game.stateId == 6 || this.player.status == 13 || Game.stateId == 8 || Game.stateId == 12 || Game.inMenu) {
			this.needsBackgroundDraw = false;
			return;
		}
		if (this.needsBackgroundDraw) {
			final Sprite weaponSprite = Game.sprites[5];
			// Only weapons 0 to 2 show ammo: one icon per round using frame 5+weapon, each placed
			// one pixel after the last. With frame width 4 the icons land at x 55, 60, 65.
			if (this.player.weaponIndex < 3) {
				for (int i = 0; i < this.player.ammo[this.player.weaponIndex]; ++i) {
					final int ammoFrame = 5 + this.player.weaponIndex;
					weaponSprite.drawInViewOrScreen(ammoFrame, 55 + i * (weaponSprite.widths[ammoFrame] + 1), 30, 0, boxPositioner, true);
				}
				weaponSprite.drawInViewOrScreen(2 + this.player.weaponIndex, 82, 15, 0, boxPositioner, true);
			}
		}
		// The play timer is hidden in state 4.
		if (Game.stateId != 4) {
			this.drawStatusText(boxPositioner);
		}
		this.needsBackgroundDraw = false;
	}

	void drawWorld(final boolean withSprites) {
		// On the first level a running script is skipped before anything is drawn, so that frame
		// shows nothing new.
		if (Game.levelIndex == 0 && Game.engine.isBusy()) {
			Game.engine.resetPc();
			final int label = Game.engine.lastLabel + 7;
			if (label != 14) {
				this.resetLevel(false);
			}
			Game.engine.jumpToLabel(label);
			Game.skipFrame = true;
			return;
		}
		// Moving the updater yields the segments of the buffer that must be rebuilt for the new
		// camera position.
		this.regionUpdater.moveTo(this.camera.posX, this.camera.posY);
		for (int i = 0; i < this.regionUpdater.segmentCount; ++i) {
			final ClipRect clipRect = this.regionUpdater.segments[i];
			// Each segment is cleared, tiled, optionally overlaid with doors, and then turned into
			// RGB by resolveColors.
			this.tileSprite.clearBuffer(clipRect);
			this.drawTilesInRect(clipRect);
			if (withSprites) {
				this.drawSprites(clipRect);
			}
			this.tileSprite.resolveColors(clipRect);
			// drawRGB takes pixels from Sprite.rgbBuffer, so each region is built and pushed out
			// before the next region reuses that buffer.
			this.graphics.drawRGB(Sprite.rgbBuffer, 0, clipRect.width, clipRect.offsetX, clipRect.offsetY, clipRect.width, clipRect.height, false);
		}
		// The camera clip is set again after drawBackground so the layers start from the same clip
		// whatever the backdrop drawing left.
		Game.screenGraphics.setClip(this.camera.screenX, this.camera.screenY, this.camera.width, this.camera.height);
		this.drawBackground(Game.screenGraphics);
		Game.screenGraphics.setClip(this.camera.screenX, this.camera.screenY, this.camera.width, this.camera.height);
		// Back-to-front order: later calls paint over earlier ones. In state 6, layers 12, 1 and 0
		// and the walker overlays are left out.
		this.renderLayer(6, this.camera);
		this.renderLayer(15, this.camera);
		this.renderLayer(4, this.camera);
		this.renderLayer(10, this.camera);
		this.renderLayer(17, this.camera);
		if (Game.stateId != 6) {
			this.renderLayer(12, this.camera);
		}
		this.renderLayer(13, this.camera);
		this.renderLayer(16, this.camera);
		this.renderLayer(5, this.camera);
		if (Game.stateId != 6) {
			this.renderLayer(1, this.camera);
		}
		this.renderLayer(9, this.camera);
		this.renderLayer(2, this.camera);
		if (Game.stateId != 6) {
			this.renderLayer(0, this.camera);
		}
		if (Game.stateId != 6) {
			this.drawLayer(1, this.camera);
		}
		// The player's own animator is drawn after the walker overlays and before the climber
		// overlays.
		this.player.animator.onViewport(this.camera);
		if (this.activeEffect.status != 0) {
			this.activeEffect.onViewport(this.camera);
		}
		this.drawLayer(5, this.camera);
		this.renderLayer(8, this.camera);
		this.renderLayer(14, this.camera);
		this.renderLayer(11, this.camera);
		// Register 2 turns on the red geometry overlay.
		if (Game.isRegisterSet(2)) {
			this.drawGeometryDebug();
		}
		// Foreground tiles are painted after every actor so they cover them; the clip is then
		// opened to the full screen for the HUD.
		this.drawEffects(this.camera);
		this.drawForeground(Game.screenGraphics);
		Game.screenGraphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		if (this.player.status == 19 || this.player.status == 20) {
			Game.playerController.draw(this.camera);
		}
		// A 240-pixel strip of scrolling text sits just above the 28-pixel HUD bar.
		EA_MoHA_MIDlet.drawScrollingText(Game.screenGraphics, 0, Game.screenHeight - 28 - EA_MoHA_MIDlet.fontHeight - 2, 240, EA_MoHA_MIDlet.fontHeight + 2);
		this.drawHud(this.camera);
		if (!Game.inMenu) {
			this.drawAnimators(this.camera);
		}
		// While a script runs in state 1, black bars repeatCount pixels tall close in from the top
		// and bottom of the play area.
		if (Game.engine.isBusy() && Game.stateId == 1) {
			Game.setColorRgb(0, 0, 0);
			Game.fillRectangle(0, 60, Game.screenWidth, Game.engine.repeatCount);
			Game.fillRectangle(0, 60 + Game.gameAreaHeight - Game.engine.repeatCount, Game.screenWidth, 60 + Game.engine.repeatCount);
			Game.drawOptionalLabels(-1, 116);
		}
		// advanceDeathTimer runs on every drawn frame while these conditions hold, so the death
		// timer that Player2.updateRecover waits on grows per drawn frame.
		if ((this.player.sequenceIndex == 16 && this.player.stepIndex >= 1) || (this.player.sequenceIndex == 36 && this.player.stepIndex > 20) || (this.player.sequenceIndex == 35 && this.player.isFinished())) {
			this.advanceDeathTimer(this.camera);
		}
	}

	// Nearest ledge at or below y that spans x.
	Ledge findLedgeBelow(final int x, final int y) {
		Ledge best = null;
		int bestDistance = 999999999;
		for (int i = 0; i < this.ledgeCount; ++i) {
			final Ledge ledge = this.ledges[i];
			// A ledge exactly at y counts with distance 0; on ties the earlier ledge is kept, and
			// null means none spans x.
			if (y <= ledge.y && ledge.left <= x && x <= ledge.right) {
				final int ledgeY = ledge.y;
				if (ledgeY - y < bestDistance) {
					bestDistance = ledgeY - y;
					best = ledge;
				}
			}
		}
		return best;
	}

	/**
	 * Mask bit 2 tests ledges and bit 1 tests edges. The result indexes whichever array matched,
	 * and with mask 3 any ledge hit wins before edges are tried, so the caller must know which
	 * array the index refers to. Returns -1 when nothing overlaps.
	 */
	int findCollisionIndex(final Rect rect, final int mask) {
		if ((mask & 0x2) != 0x0) {
			for (int i = 0; i < this.ledgeCount; ++i) {
				final Ledge ledge = this.ledges[i];
				if (rect.top <= ledge.y && ledge.y <= rect.bottom && rect.left <= ledge.right && ledge.left <= rect.right) {
					return i;
				}
			}
		}
		if ((mask & 0x1) != 0x0) {
			for (int j = 0; j < this.edgeCount; ++j) {
				final Block block = this.edges[j];
				if (rect.left <= block.x && block.x <= rect.right && rect.top <= block.bottom && block.top <= rect.bottom) {
					return j;
				}
			}
		}
		return -1;
	}

	/**
	 * Scans every edge, including those owned by climbers and walking actors.
	 */
	boolean hasEdgeInSpan(final int minX, final int maxX, final int y) {
		for (int i = 0; i < this.edgeCount; ++i) {
			final Block block = this.edges[i];
			if (minX <= block.x && block.x <= maxX && block.top <= y && y <= block.bottom) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The actor's own two sensor blocks are skipped, so it does not block itself.
	 */
	boolean isPathBlocked(final Rect rect, final WalkingActor actor) {
		for (int i = 0; i < this.edgeCount; ++i) {
			final Block block = this.edges[i];
			if (block != actor.frontSensor && block != actor.backSensor && rect.left <= block.x && block.x <= rect.right && block.top <= rect.bottom
					&& rect.top <= block.bottom) {
				return true;
			}
		}
		for (int i = 0; i < this.exitRegionCount; ++i) {
			if (this.exitRegions[i].touches(rect.left, rect.top, rect.right, rect.bottom)) {
				return true;
			}
		}
		for (int i = 0; i < this.hitRegionCount; ++i) {
			final Rect region = this.hitRegions[i];
			// Hit regions are tested against a fixed 30-by-24 box above the actor, not against
			// rect: an actor at (100, 200) uses x 85 to 115 and y 176 to 200.
			if (new Rect(actor.posX - 15, actor.posY - 24, actor.posX + 15, actor.posY).overlaps(region.left, region.top, region.right, region.bottom)) {
				return true;
			}
		}
		return false;
	}

	Block findEdge(final int y, final int minX, final int maxX, final boolean fromRight) {
		Block best = null;
		int bestDistance = 999999999;
		for (int i = 0; i < this.edgeCount; ++i) {
			final Block block = this.edges[i];
			if (minX <= block.x && block.x <= maxX && block.top <= y && y <= block.bottom) {
				// fromRight measures from maxX and otherwise from minX; the nearest edge wins,
				// with earlier edges kept on ties.
				final int distance = fromRight ? (maxX - block.x) : (block.x - minX);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = block;
				}
			}
		}
		return best;
	}

	// Only the ledges read from the level file, not those of walking actors.
	Ledge findStaticLedge(final int x, final int minY, final int maxY, final boolean fromBottom) {
		Ledge best = null;
		int bestDistance = 999999999;
		// Valid only because file ledges come before walker ledges. Example: 10 ledges with 3
		// walkers leaves indices 0 to 3.
		final int staticCount = this.ledgeCount - this.layerSizes[9] * 2;
		for (int i = 0; i < staticCount; ++i) {
			final Ledge ledge = this.ledges[i];
			if (minY <= ledge.y && ledge.y <= maxY && ledge.left <= x && x <= ledge.right) {
				// fromBottom picks the ledge nearest maxY, otherwise the one nearest minY.
				final int distance = fromBottom ? (maxY - ledge.y) : (ledge.y - minY);
				if (distance < bestDistance) {
					bestDistance = distance;
					best = ledge;
				}
			}
		}
		return best;
	}

	void clampToBounds(final int x, final int y) {
		int clampedX = x;
		int clampedY = y;
		if (clampedX < 0) {
			clampedX = 0;
		}
		if (clampedY < 0) {
			clampedY = 0;
		}
		if (clampedX >= Game.level.mapWidth) {
			clampedX = Game.level.mapWidth - 1;
		}
		if (clampedY >= Game.level.mapHeight) {
			clampedY = Game.level.mapHeight - 1;
		}
	}

	/**
	 * True when the segment crosses at least one ledge or edge; the crossing fractions are only
	 * compared with the no-hit value.
	 */
	boolean traceSight(final int fromX, final int fromY, final int toX, final int toY, final int extraX, final int extraY) {
		final int ledgeHit = this.firstLedgeCrossing(fromX, fromY, toX, toY);
		final int edgeHit = this.firstEdgeCrossing(fromX, fromY, toX, toY);
		final int nearest = (ledgeHit < edgeHit) ? ledgeHit : edgeHit;
		if (nearest == 327680) {
			return false;
		}
		return true;
	}

	// Returns the 16.16 fraction along the segment of the first ledge crossed, 327680 if none.
	int firstLedgeCrossing(int x1, int y1, int x2, int y2) {
		int swapped = 0;
		// Endpoints are swapped so y1 <= y2, and the swap is remembered so the result is still
		// measured from the caller's start point.
		if (y1 > y2) {
			swapped = 1;
			final int tempY = y1;
			y1 = y2;
			y2 = tempY;
			final int tempX = x1;
			x1 = x2;
			x2 = tempX;
		}
		int minX;
		int maxX;
		if (x1 <= x2) {
			minX = x1;
			maxX = x2;
		}
		else {
			minX = x2;
			maxX = x1;
		}
		int nearest = 327680;
		for (int i = 0; i < this.ledgeCount; ++i) {
			final Ledge ledge = this.ledges[i];
			final int ledgeY = ledge.y;
			if (ledgeY >= y1 && ledgeY <= y2) {
				// A horizontal segment never crosses a ledge, which also keeps the division below
				// from using y2 - y1 = 0.
				if (y1 == y2 && ledgeY == y1) {
					continue;
				}
				if (ledge.left > maxX || ledge.right < minX) {
					continue;
				}
				// scaledX is the segment's x at ledgeY multiplied by (y2 - y1), compared with the
				// ledge ends scaled the same way. From (0, 0) to (100, 50) with a ledge at y 25
				// spanning 40 to 60: 2500 lies between 2000 and 3000, so it counts, and the
				// fraction is (25 << 16) / 50 = 32768, half way.
				final int scaledX = x2 * (ledgeY - y1) + x1 * (y2 - ledgeY);
				if (ledge.left * (y2 - y1) > scaledX || scaledX > ledge.right * (y2 - y1)) {
					continue;
				}
				int fraction = (ledgeY - y1 << 16) / (y2 - y1);
				if (swapped != 0) {
					// After a swap the fraction is flipped so it runs from the caller's original
					// first point.
					fraction = 65536 - fraction;
				}
				if (fraction >= nearest) {
					continue;
				}
				nearest = fraction;
			}
		}
		return nearest;
	}

	// Returns the 16.16 fraction along the segment of the first edge crossed, 327680 if none.
	int firstEdgeCrossing(int x1, int y1, int x2, int y2) {
		int swapped = 0;
		if (x1 > x2) {
			swapped = 1;
			final int tempX = x1;
			x1 = x2;
			x2 = tempX;
			final int tempY = y1;
			y1 = y2;
			y2 = tempY;
		}
		int minY;
		int maxY;
		if (y1 <= y2) {
			minY = y1;
			maxY = y2;
		}
		else {
			minY = y2;
			maxY = y1;
		}
		int nearest = 327680;
		for (int i = 0; i < this.edgeCount; ++i) {
			final Block block = this.edges[i];
			final int edgeX = block.x;
			if (edgeX >= x1 && edgeX <= x2) {
				// A vertical segment never crosses an edge, which also keeps x2 - x1 from being
				// zero in the division.
				if (x1 == x2 && edgeX == x1) {
					continue;
				}
				if (block.top > maxY || block.bottom < minY) {
					continue;
				}
				// Same divide-free test as firstLedgeCrossing, with the axes exchanged: y at the
				// edge's x is checked against top..bottom, scaled by (x2 - x1).
				final int scaledY = y2 * (edgeX - x1) + y1 * (x2 - edgeX);
				if (block.top * (x2 - x1) > scaledY || scaledY > block.bottom * (x2 - x1)) {
					continue;
				}
				int fraction = (edgeX - x1 << 16) / (x2 - x1);
				if (swapped != 0) {
					fraction = 65536 - fraction;
				}
				if (fraction >= nearest) {
					continue;
				}
				nearest = fraction;
			}
		}
		return nearest;
	}

	void drawGeometryDebug() {
		// Ledges and edges are drawn in camera space; each layer entry is then given onLeave with
		// the camera.
		Game.setColorRgb(255, 0, 0);
		for (int i = 0; i < this.ledgeCount; ++i) {
			final Ledge ledge = this.ledges[i];
			Game.drawLine(ledge.left - this.camera.posX, ledge.y - this.camera.posY, ledge.right - this.camera.posX, ledge.y - this.camera.posY);
		}
		for (int j = 0; j < this.edgeCount; ++j) {
			final Block block = this.edges[j];
			Game.drawLine(block.x - this.camera.posX, block.top - this.camera.posY, block.x - this.camera.posX, block.bottom - this.camera.posY);
		}
		for (int k = 0; k < this.layerCount; ++k) {
			final int size = this.layerSizes[k];
			final GroupEntry[] entries = this.layers[k];
			for (int l = 0; l < size; ++l) {
				entries[l].onLeave(this.camera);
			}
		}
	}

	void notifyTrigger(final TriggerZone triggerZone) {
		Game.gameState.notifyTrigger(triggerZone);
	}

	/**
	 * Starts the first idle slot; when all ten are busy the request is dropped.
	 */
	void startNextEffect(final int x, final int y) {
		for (int i = 0; i < 10; ++i) {
			final PatternPlayer patternPlayer = this.effectSlots[i];
			if (patternPlayer.status == 0) {
				patternPlayer.start(x, y);
				break;
			}
		}
	}

	void updateEffects(final long delta) {
		// Every slot advances and renders, idle ones included.
		for (int i = 0; i < 10; ++i) {
			this.effectSlots[i].advance(delta);
		}
	}

	void drawEffects(final BoxPositioner boxPositioner) {
		for (int i = 0; i < 10; ++i) {
			this.effectSlots[i].renderRows(boxPositioner);
		}
	}

	/**
	 * The first trigger zone with kind2 7 decides the answer: open means status 2. Without such a
	 * zone the gate reads as closed.
	 */
	boolean isGateOpen() {
		final int size = this.layerSizes[7];
		for (int i = 0; i < size; ++i) {
			final TriggerZone triggerZone = (TriggerZone)this.layers[7][i];
			if (triggerZone.kind2 == 7) {
				return triggerZone.status == 2;
			}
		}
		return false;
	}

	/**
	 * Uses the first inactive animator; when all ten are active the request is dropped.
	 */
	void startAnimation(final int kind, final int value, final int slot, final int stage, final int limit) {
		for (int i = 0; i < 10; ++i) {
			if (!this.animators[i].active) {
				this.animators[i].activate(kind, value, slot, stage, limit);
				break;
			}
		}
	}

	/**
	 * Actors that are not kind 0 always tick. A kind-0 actor ticks only when its startTime equals
	 * minEffectTime, the earliest among them; drawAnimators applies the same rule, so what is
	 * drawn matches what was advanced.
	 */
	void updateAnimators(final long delta) {
		this.minEffectTime = Long.MAX_VALUE;
		for (int i = 0; i < 10; ++i) {
			// The >= lets animators with equal start times share the minimum, so they all tick:
			// start times 500, 300 and 300 give 300, and both 300s advance.
			if (this.animators[i].active && this.animators[i].kind == 0 && this.minEffectTime >= this.animators[i].startTime) {
				this.minEffectTime = this.animators[i].startTime;
			}
		}
		for (int j = 0; j < 10; ++j) {
			if (this.animators[j].active) {
				if (this.animators[j].kind != 0) {
					this.animators[j].tick(delta);
				}
				else if (this.animators[j].startTime == this.minEffectTime) {
					this.animators[j].tick(delta);
				}
			}
		}
	}

	/**
	 * Relies on minEffectTime from the last updateAnimators; a draw without an update in between
	 * reuses that older value.
	 */
	void drawAnimators(final BoxPositioner boxPositioner) {
		for (int i = 0; i < 10; ++i) {
			if (this.animators[i].active) {
				if (this.animators[i].kind != 0) {
					this.animators[i].draw(boxPositioner);
				}
				else if (this.animators[i].startTime == this.minEffectTime) {
					this.animators[i].draw(boxPositioner);
				}
			}
		}
	}

	void advanceDeathTimer(final BoxPositioner boxPositioner) {
		// Grows by 16 per call, so ten drawn frames add 160.
		Game.deathTimer += 16;
	}

	void drawStatusText(final BoxPositioner boxPositioner) {
		Game.hud.setStyle((byte)1, 0);
		// formatTime fills Game.timeText; four of its characters are drawn one by one at fixed x
		// positions 87, 103, 128 and 144, and index 2 is not drawn.
		Game.formatTime(Game.playTimeMs);
		Game.screenGraphics.setColor(231, 211, 132);
		Game.screenGraphics.drawChar(Game.timeText.charAt(0), 87, Game.screenHeight - 28 + 5 + 2, 20);
		Game.screenGraphics.drawChar(Game.timeText.charAt(1), 87 + 16, Game.screenHeight - 28 + 5 + 2, 20);
		Game.screenGraphics.drawChar(Game.timeText.charAt(3), 128, Game.screenHeight - 28 + 5 + 2, 20);
		Game.screenGraphics.drawChar(Game.timeText.charAt(4), 128 + 16, Game.screenHeight - 28 + 5 + 2, 20);
	}

	void collectVisibleSprites() {
		// The window reaches half a screen left and right of the camera, and a quarter of the play
		// height above and below plus 16. With screen width 240 and posX 1000, x runs from 880 to
		// 1360.
		final int minX = this.camera.posX - Game.screenWidth / 2;
		final int minY = this.camera.posY - Game.gameAreaHeight / 4;
		final int maxX = this.camera.posX + Game.screenWidth + Game.screenWidth / 2;
		final int maxY = this.camera.posY + Game.gameAreaHeight + Game.gameAreaHeight / 4 + 16;
		this.visibleSpriteCount = 0;
		final int doorCount = this.layerSizes[3];
		if (doorCount == 0) {
			return;
		}
		final GroupEntry[] entries = this.layers[3];
		for (int i = 0; i < doorCount; ++i) {
			final Door door = (Door)entries[i];
			final int posX = door.posX;
			// Door bounds come from the width and height of its frame in sprite set 1.
			final int right = door.posX + Game.sprites[1].widths[door.spriteId];
			final int posY = door.posY;
			final int bottom = door.posY + Game.sprites[1].heights[door.spriteId];
			if (posX <= maxX && right >= minX && bottom >= minY && posY <= maxY) {
				TileMap.visibleSprites[this.visibleSpriteCount++] = door;
			}
		}
	}

	// Grid cells: bit 12 selects a composite tile definition, 0xFFF in the low bits is empty,
	// bits 14 and up are passed along as drawing flags.
	boolean drawTilesInRect(final ClipRect clipRect) {
		try {
			// clipRect's origin is in map pixels. The last column and row are clamped to the grid;
			// the first ones are used as they are.
			final int firstCol = clipRect.originX / 32;
			int lastCol = (clipRect.originX + clipRect.width - 1) / 32;
			final int firstRow = clipRect.originY / 32;
			int lastRow = (clipRect.originY + clipRect.height - 1) / 32;
			final int cols = this.mapWidth / 32;
			final int rows = this.mapHeight / 32;
			if (lastCol >= cols) {
				lastCol = cols - 1;
			}
			if (lastRow >= rows) {
				lastRow = rows - 1;
			}
			int pixelY = firstRow * 32;
			int rowStart = firstRow * cols;
			for (int i = firstRow; i <= lastRow; ++i) {
				int pixelX = firstCol * 32;
				int cell = rowStart + firstCol;
				for (int j = firstCol; j <= lastCol; ++j) {
					final short value = this.tileGrid[cell];
					// Composite cells always draw layers 0 and 1, and draw layers 2 and 3 only
					// when their id is not 0xFFF.
					if ((value & 0x1000) != 0x0) {
						final Tile tile = this.tileDefs[value & 0xFFF];
						this.tileSprite.blit(tile.layer0 & 0xFFF, pixelX, pixelY, tile.layer0 >> 14, clipRect);
						this.tileSprite.blit(tile.layer1 & 0xFFF, pixelX, pixelY, tile.layer1 >> 14, clipRect);
						if ((tile.layer2 & 0xFFF) != 0xFFF) {
							this.tileSprite.blit(tile.layer2 & 0xFFF, pixelX, pixelY, tile.layer2 >> 14, clipRect);
						}
						if ((tile.layer3 & 0xFFF) != 0xFFF) {
							this.tileSprite.blit(tile.layer3 & 0xFFF, pixelX, pixelY, tile.layer3 >> 14, clipRect);
						}
					}
					else {
						// Shifting a short keeps its sign, so a cell with bit 15 set yields flags
						// of -2 or -1 rather than 2 or 3.
						final int drawFlags = value >> 14;
						final short tileId = (short)(value & 0xFFF);
						if (tileId != 4095) {
							this.tileSprite.blit(tileId, pixelX, pixelY, drawFlags, clipRect);
						}
					}
					pixelX += 32;
					++cell;
				}
				rowStart += cols;
				pixelY += 32;
			}
		}
		catch (Exception e) {
			// An exception is printed and stops the tiles for this region only; the caller still
			// resolves and pushes the region.
			e.printStackTrace();
		}
		return false;
	}

	void drawSprites(final ClipRect clipRect) {
		final Sprite sprite = Game.sprites[1];
		for (int i = 0; i < this.visibleSpriteCount; ++i) {
			final Door door = TileMap.visibleSprites[i];
			// Each door is blitted twice: at its position with its own flags, then one frame width
			// to the right with bit 0 added to the flags.
			sprite.blitLight(door.spriteId, door.slot, door.depth, door.posX, door.posY, door.flags, clipRect);
			final short width = sprite.widths[door.spriteId];
			sprite.blitLight(door.spriteId, door.slot, door.depth, door.posX + width, door.posY, door.flags | 0x1, clipRect);
		}
	}

	/**
	 * Backdrop parallax: rows above 97 stay fixed, and the rest scrolls at a quarter of the camera
	 * speed, wrapping every 300 pixels. Two copies cover the seam. Example: posX 1300 gives 325 %
	 * 300 = 25, so the copies start at screenX-25 and lastX+275.
	 */
	boolean drawBackground(final Graphics graphics) {
		if (this.player.outdoors) {
			// The caller's clip is saved, and each of the three backdrop draws clips to its own
			// strip before restoring it.
			final int clipX = Game.screenGraphics.getClipX();
			final int clipY = Game.screenGraphics.getClipY();
			final int clipWidth = Game.screenGraphics.getClipWidth();
			final int clipHeight = Game.screenGraphics.getClipHeight();
			Game.screenGraphics.clipRect(this.camera.screenX, this.camera.screenY, 300, Game.gameAreaHeight);
			Game.screenGraphics.drawImage(TileMap.backdropImage, this.camera.screenX - Game.screenWidth, this.camera.screenY, 20);
			Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			Game.screenGraphics.clipRect(this.camera.screenX - (this.camera.posX >> 2) % 300, this.camera.screenY + 97, 300, Game.gameAreaHeight - 97);
			Game.screenGraphics.drawImage(TileMap.backdropImage, this.camera.screenX - (this.camera.posX >> 2) % 300 - Game.screenWidth, this.camera.screenY + 97 - 97, 20);
			Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			Game.screenGraphics.clipRect(this.camera.screenX + (300 - (this.camera.posX >> 2) % 300), this.camera.screenY + 97, 300, Game.gameAreaHeight - 97);
			Game.screenGraphics.drawImage(TileMap.backdropImage, this.camera.screenX + (300 - (this.camera.posX >> 2) % 300) - Game.screenWidth, this.camera.screenY + 97 - 97, 20);
			Game.screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
			// The queue is emptied before the visible tiles are walked, so only this frame's tiles
			// are flushed.
			this.objectRenderer.clearQueue();
			int firstCol = this.camera.posX / 32;
			int lastCol = (this.camera.posX + this.camera.width - 1) / 32;
			int firstRow = this.camera.posY / 32;
			int lastRow = (this.camera.posY + this.camera.height - 1) / 32;
			final int cols = this.mapWidth / 32;
			final int rows = this.mapHeight / 32;
			if (lastCol >= cols) {
				lastCol = cols - 1;
			}
			if (lastRow >= rows) {
				lastRow = rows - 1;
			}
			int screenY = firstRow * 32 - this.camera.posY;
			int rowStart = firstRow * cols;
			for (int i = firstRow; i <= lastRow; ++i) {
				int screenX = firstCol * 32 - this.camera.posX;
				int cell = rowStart + firstCol;
				for (int j = firstCol; j <= lastCol; ++j) {
					final short value = this.tileGrid[cell];
					if ((value & 0x1000) != 0x0) {
						final Tile tile = this.tileDefs[value & 0xFFF];
						// Composite cells go to the renderer whole, with the raw cell value.
						this.objectRenderer.drawTile(value, tile, screenX, screenY, graphics);
					}
					else {
						final int drawFlags = value >> 14;
						// layerBits bit 0 is cell bit 13; those foreground tiles are skipped here
						// unless their type flag is positive, and drawForeground paints them
						// later.
						final int layerBits = value >> 13;
						final short tileId = (short)(value & 0xFFF);
						if (tileId != 4095) {
							// Tiles with a positive type flag are painted directly in screen
							// coordinates. Transparent tiles are clipped and drawn now; the rest are
							// queued and flushed after the loop.
							if (this.tileTypeFlags[tileId] > 0) {
								this.tileSprite.drawFrameTo(tileId, screenX + this.camera.screenX, screenY + this.camera.screenY, drawFlags, graphics);
							}
							else if (this.tileSprite.transparent[tileId] && (layerBits & 0x1) == 0x0) {
								this.objectRenderer.clipAndDraw(tileId, screenX, screenY, drawFlags);
							}
							else if ((layerBits & 0x1) == 0x0) {
								this.objectRenderer.enqueue(tileId, screenX, screenY, drawFlags, layerBits);
							}
						}
					}
					screenX += 32;
					++cell;
				}
				rowStart += cols;
				screenY += 32;
			}
			// Queued tiles are flushed and rendered only after the whole grid walk.
			this.objectRenderer.flushQueue();
			this.objectRenderer.renderAll();
		}
		else {
			// Indoors there is no parallax: the renderer draws its wrapped backdrop instead.
			this.objectRenderer.drawWrapped(null);
		}
		return false;
	}

	// Draws only the tiles with bit 13 set, which belong in front of the actors.
	boolean drawForeground(final Graphics graphics) {
		try {
			final int firstCol = this.camera.posX / 32;
			int lastCol = (this.camera.posX + this.camera.width - 1) / 32;
			final int firstRow = this.camera.posY / 32;
			int lastRow = (this.camera.posY + this.camera.height - 1) / 32;
			final int cols = this.mapWidth / 32;
			final int rows = this.mapHeight / 32;
			if (lastCol >= cols) {
				lastCol = cols - 1;
			}
			if (lastRow >= rows) {
				lastRow = rows - 1;
			}
			int screenY = firstRow * 32 - this.camera.posY;
			int rowStart = firstRow * cols;
			for (int i = firstRow; i <= lastRow; ++i) {
				int screenX = firstCol * 32 - this.camera.posX;
				int cell = rowStart + firstCol;
				for (int j = firstCol; j <= lastCol; ++j) {
					final short value = this.tileGrid[cell];
					if ((value & 0x1000) != 0x0) {
						final Tile tile = this.tileDefs[value & 0xFFF];
						// Each composite layer is checked for its own bit 13; layers 2 and 3 are
						// also skipped when their id is 0xFFF.
						if ((tile.layer0 >> 13 & 0x1) != 0x0) {
							if (this.tileTypeFlags[tile.layer0 & 0xFFF] > 0) {
								this.tileSprite.drawFrameTo(tile.layer0 & 0xFFF, screenX + this.camera.screenX, screenY + this.camera.screenY, tile.layer0 >> 14, graphics);
							}
							else {
								this.objectRenderer.clipAndDraw(tile.layer0 & 0xFFF, screenX, screenY, tile.layer0 >> 14);
							}
						}
						if ((tile.layer1 >> 13 & 0x1) != 0x0) {
							if (this.tileTypeFlags[tile.layer1 & 0xFFF] > 0) {
								this.tileSprite.drawFrameTo(tile.layer1 & 0xFFF, screenX + this.camera.screenX, screenY + this.camera.screenY, tile.layer1 >> 14, graphics);
							}
							else {
								this.objectRenderer.clipAndDraw(tile.layer1 & 0xFFF, screenX, screenY, tile.layer1 >> 14);
							}
						}
						if ((tile.layer2 & 0xFFF) != 0xFFF && (tile.layer2 >> 13 & 0x1) != 0x0) {
							if (this.tileTypeFlags[tile.layer2 & 0xFFF] > 0) {
								this.tileSprite.drawFrameTo(tile.layer2 & 0xFFF, screenX + this.camera.screenX, screenY + this.camera.screenY, tile.layer2 >> 14, graphics);
							}
							else {
								this.objectRenderer.clipAndDraw(tile.layer2 & 0xFFF, screenX, screenY, tile.layer2 >> 14);
							}
						}
						if ((tile.layer3 & 0xFFF) != 0xFFF && (tile.layer3 >> 13 & 0x1) != 0x0) {
							if (this.tileTypeFlags[tile.layer3 & 0xFFF] > 0) {
								this.tileSprite.drawFrameTo(tile.layer3 & 0xFFF, screenX + this.camera.screenX, screenY + this.camera.screenY, tile.layer3 >> 14, graphics);
							}
							else {
								this.objectRenderer.clipAndDraw(tile.layer3 & 0xFFF, screenX, screenY, tile.layer3 >> 14);
							}
						}
					}
					else {
						final int drawFlags = value >> 14;
						final int layerBits = value >> 13;
						final short tileId = (short)(value & 0xFFF);
						// A plain cell is drawn only when it is not empty and its bit 13 is set.
						if (tileId != 4095 && (layerBits & 0x1) != 0x0) {
							if (this.tileTypeFlags[tileId] > 0) {
								this.tileSprite.drawFrameTo(tileId, screenX + this.camera.screenX, screenY + this.camera.screenY, drawFlags, graphics);
							}
							else {
								this.objectRenderer.clipAndDraw(tileId, screenX, screenY, drawFlags);
							}
						}
					}
					screenX += 32;
					++cell;
				}
				rowStart += cols;
				screenY += 32;
			}
		}
		catch (final Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Cells outside the grid, such as -1 or tileGrid.length, count as empty; a composite cell is
	 * never empty, and a plain cell is empty only when its id is 0xFFF.
	 */
	boolean isEmptyCell(final int cell) {
		if (cell < 0) {
			return true;
		}
		if (cell >= this.tileGrid.length) {
			return true;
		}
		final short value = this.tileGrid[cell];
		if ((value & 0x1000) != 0x0) {
			return false;
		}
		if ((short)(value & 0xFFF) != 4095) {
			return false;
		}
		return true;
	}

	void markRedrawNeeded() {
		// Only sets the flag; resetLevel and markDirty clear it again.
		this.redrawPending = true;
	}

	void clearScreen() {
		// Fills the camera area on screen with white.
		Game.screenGraphics.setColor(255, 255, 255);
		Game.screenGraphics.fillRect(this.camera.screenX, this.camera.screenY, this.camera.width, this.camera.height);
	}

	static {
		// The visible-door list is fixed at 50 entries. backdropImage stays null until it is
		// assigned outside this class, and load needs it set.
		TileMap.visibleSprites = new Door[50];
		TileMap.backdropImage = null;
	}
}
