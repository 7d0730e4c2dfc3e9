/*
 * Runs the application on one Canvas: a per-frame state machine in paint, resource loading in
 * small steps, key and tap input folded into a bitmask, and saving to a record store. run()
 * re-queues itself on the display thread every frame, performs the load step that paint asked for
 * through updateRequested, requests a repaint and sleeps out the rest of a 40 ms frame. paint
 * dispatches on stateId to update and draw the current screen, then copies keyState into
 * lastKeyState so a new press can be told from a held key. Most state is static and shared with
 * other classes, including the level, the HUD text renderer, the menu and one resource stream that
 * every read helper consumes in file order. Progress goes through byteBuffer and bufferPos,
 * written and read field by field in one fixed order.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * paint and run share the same statics. run asks for loads through updateRequested, and paint
 * moves stateId forward and latches keys. The key and pointer callbacks only edit the key masks
 * and a few flags.
 */
public class Game extends Canvas implements Runnable  {
    /**
     * Default select and soft-key codes. init replaces each one that a JAD property supplies, and
     * keyToMask compares against the current values.
     */
    static int selectKeyCode = -5;
    static int leftSoftKeyCode = -6;
    static int rightSoftKeyCode = -7;
    /**
     * The first Graphics that paint receives. Every static draw helper uses it, so they fail until
     * the first paint has run.
     */
    static javax.microedition.lcdui.Graphics screenGraphics;
    static SoundPlayer soundPlayer;
    /**
     * One stream shared by all read helpers. openResource replaces it and closeResource nulls it.
     */
    static InputStream resourceStream;
    static int deathTimer;
    /**
     * Set by hideNotify and cleared by the right soft key or a tap on the return label. showNotify
     * also clears it during play when no script is running.
     */
    static boolean paused;
    static boolean saveLoaded;
    /**
     * Created in loadStrings just before loadSaveData fills it.
     */
    static StateSnapshot gameState;
    static boolean pendingReset;
    /**
     * The screen the paint state machine is in. init starts it at 19, the first loading frame.
     */
    static int stateId;
    static boolean transitioning;
    /**
     * Consumed in state 1, where the next draw is skipped once whether the menu is open or not.
     */
    static boolean skipFrame;
    /**
     * Bitmask built with keyToMask from the keys currently down. The game reads this through
     * isKeyHeld and isKeyPressed.
     */
    static int keyState;
    /**
     * keyState as it was at the end of the previous painted frame.
     */
    static int lastKeyState;
    /**
     * Keys that are physically down, tracked even while paused. A press whose bit is already here
     * is ignored, which drops repeated press events from a held key.
     */
    static int heldKeys;
    static int[] scratchSlots = new int[8];
    static int animTick;
    /**
     * These are defaults only. init reads screenHeight from the canvas and derives gameAreaHeight
     * from it, while screenWidth stays 240.
     */
    static int screenHeight = 320;
    static int gameAreaHeight = 232;
    static int screenWidth = 240;
    static int[] litPalette = new int[24576];
    /**
     * The save record being written or read. It is null except during writeSaveData and
     * loadSaveData.
     */
    static byte[] byteBuffer;
    /**
     * Next free slot in paletteColors. readPalette advances it, and no method in this class resets
     * it.
     */
    static int paletteIndex = 0;
    /**
     * 15-bit colours read by readPalette, which buildPalette expands into litPalette.
     */
    static int[] paletteColors = new int[256];
    /**
     * Red, green and blue for each lights_palette.txt line, stored at index*3.
     */
    static short[] lightParams = new short[48];
    static boolean soundOn;
    static boolean hintsOn;
    static boolean vibrationOn;
    static int levelIndex;
    /**
     * Slot 3 is never filled in this class, and slots 6 and 8 are nulled after their headers are
     * read.
     */
    static Sprite[] sprites = new Sprite[11];
    static TileMap level;
    static BoxPositioner viewport;
    static Sequence[] sequencesA;
    static Sequence[] sequencesB;
    static Sequence[] sequencesC;
    static Sequence[] sequencesD;
    static Layer layerA;
    static Layer layerB;
    static Layer layerC;
    /**
     * Counts completed paint calls. The pause overlay's early return is not counted.
     */
    static int frameCounter;
    static int fpsValue;
    static int fpsCounter;
    static long fpsStartTime;
    static long frameBudget;
    static long sleepTime;
    static TextRenderer hud;
    static GameScreen menu;
    /**
     * Cursor into byteBuffer, shared by the save writers and readers. Each save or load starts it
     * at 0.
     */
    static int bufferPos;
    /**
     * Seeded from the clock in init and advanced by nextRandom.
     */
    static long randomSeed;
    static PlayerController playerController;
    static ScriptVm engine;
    static boolean drawing;
    static int stringCount;
    static String[] strings;
    static boolean inMenu;
    /**
     * Page of the wrapped briefing text. updateBriefing keeps it between 0 and hud.lastPage.
     */
    static int briefingPage;
    /**
     * Written to and read from the save. A fresh save starts it at 1.
     */
    static int unlockedLevels;
    static boolean actionPending;
    static int panelY;
    static int rowHeight;
    static int briefingHeight;
    static int scratchInt;
    static String timeText = new String();
    /**
     * Saved with progress. drawResultScreen shows it and derives the time score from it.
     */
    static long playTimeMs;
    static long briefingFrames;
    /**
     * Per-level score thresholds for the rank icon, indexed 0 to 5 like bestScores.
     */
    static int[] scoreThresholdsA = new int[6];
    static int[] scoreThresholdsB = new int[6];
    /**
     * Best score per level, -1 until one has been recorded.
     */
    static long[] bestScores = new long[6];
    static short[] sniperData;
    static int sniperDataLength;
    static boolean resultRedrawRequested;
    static boolean repaintRequested;
    static long lastTimeMark;
    /**
     * Score shown on the result screen and passed to drawRankIcon.
     */
    static long scoreValue;
    static short[] shortTable;
    static byte[] byteTable;

    /**
     * Shown by drawBackground while loading, and dropped in state 17 once the light bank is in.
     */
    Image logoImage;
    static int languageIndex;
    String languageCode;
    EA_MoHA_MIDlet midlet;
    static final boolean DEBUG = true;
    static int moreGamesFlag = 0;
    static String moreGamesUrl = null;
    static String[] urls = new String[3];
    static final int NO_ACTION = -1;
    static final String NO_TEXT = null;

    public static Image keyImage, arrowImage;

    /**
     * Set by paint to ask run() for the load step of the new stateId. updateState clears it.
     */
    public static boolean updateRequested;
    /**
     * Cleared while updateState loads and set when it finishes. The loading states in paint wait
     * for it.
     */
    public static boolean stateReady;
    static boolean shutdownRequested;
    private byte lastStateCode = -1;
    /**
     * Key code that a tap sends. pointerReleased releases the same code.
     */
    public int lastKey;


    public Game()
    {
        try
        {
            // Images load here, before init. A failure is printed and leaves the later images in
            // this block unset.
            keyImage   = Image.createImage ("/key.png");
            arrowImage = Image.createImage ("/arrow.png");

            // This is sized with the default gameAreaHeight of 232, because init only recomputes
            // that from the real screen later. It is 300 pixels wider than the screen.
            TileMap.backdropImage = Image.createImage(screenWidth + 300, gameAreaHeight);
        }
        catch ( Exception ex )
        {
            ex.printStackTrace ();
        }
    }

    boolean init(EA_MoHA_MIDlet app)
    {
        midlet = app;
        frameCounter = 0;
        fpsStartTime = -1;
        frameBudget = 80;
        animTick = 0;
        seedRandom();
        initTimeTables();
        saveLoaded = false;

        soundPlayer = new SoundPlayer();
        createSoundPlayers();
        drawing = false;
        String locale = System.getProperty("microedition.locale");
        String forcedLocale = EA_MoHA_MIDlet.instance.getAppProperty("Force-Locale");
        // A Force-Locale property of at least 2 characters overrides the device locale. Anything
        // unsupported falls back to "en".
        if (forcedLocale != null && forcedLocale.length() >= 2)
            locale = forcedLocale;
        if (locale == null || locale.length() < 2)
            locale = "en";
        boolean supported = false;
        if (locale.substring(0, 2).compareTo("en") == 0) supported = true;
        if (locale.substring(0, 2).compareTo("fr") == 0) supported = true;
        if (locale.substring(0, 2).compareTo("it") == 0) supported = true;
        if (locale.substring(0, 2).compareTo("de") == 0) supported = true;
        if (locale.substring(0, 2).compareTo("es") == 0) supported = true;
        if (!supported)
            locale = "en";
        languageCode = locale.substring(0, 2);
        // The index order (en 0, fr 1, es 2, it 3, de 4) does not follow the order of the checks
        // above, and must match the per-language data it selects.
        if (languageCode.compareTo("en") == 0) languageIndex = 0;
        else if (languageCode.compareTo("fr") == 0) languageIndex = 1;
        else if (languageCode.compareTo("it") == 0) languageIndex = 3;
        else if (languageCode.compareTo("de") == 0) languageIndex = 4;
        else if (languageCode.compareTo("es") == 0) languageIndex = 2;
        setFullScreenMode(true);
        screenHeight = getHeight();
        // 28 + 60 pixels are reserved outside the game area, so a 320-pixel screen gives 232. This
        // runs after full-screen mode so getHeight reports the full height.
        gameAreaHeight = screenHeight - 28 - 60;

        // Sized only after gameAreaHeight is known: 240 x 232 = 55680 ints on a 320-pixel screen.
        Sprite.rgbBuffer = new int[screenWidth * gameAreaHeight];

        String str = EA_MoHA_MIDlet.instance.getAppProperty("SELECTKEY");
        // The JAD can override each key code. A non-numeric value throws from parseInt, and init
        // does not catch it.
        if (str != null)
            selectKeyCode = Integer.parseInt(str);
        str = EA_MoHA_MIDlet.instance.getAppProperty("LEFTSOFTKEY");
        if (str != null)
            leftSoftKeyCode = Integer.parseInt(str);
        str = EA_MoHA_MIDlet.instance.getAppProperty("RIGHTSOFTKEY");
        if (str != null)
            rightSoftKeyCode = Integer.parseInt(str);
        inMenu = false;
        // State 19 starts the loading chain in paint. No load is requested yet.
        stateId = 19;
        try {
            // A missing logo leaves logoImage null, so drawBackground then shows only white.
            logoImage = Image.createImage("/logo.png");
        } catch (Exception e) {
        }
        // init only asks for a paint; it does not queue run().
        repaint();
        return true;
    }

    /**
     * Builds the 3D lookup table for lighting effects
     * Pre-calculates lit versions of all 256 colors at 32 brightness levels
     */
    static void buildPalette(short set, short redMul, short greenMul, short blueMul)
    {
        // Palette entries are 15-bit colour: red in bits 10 to 14, green in bits 5 to 9, blue in
        // bits 0 to 4. For each of the 32 steps, a channel is scaled by step*mul/7905 plus a fixed
        // 7/31 floor, then boosted by 75 percent and expanded to 8 bits. Since 7905 = 31*255, step
        // 31 with mul 255 reproduces the channel before the floor is added.
        for (int step = 0; step < 32; step++)
        {
            // Every colour is computed anew for each step, so one call rewrites the whole
            // 8192-entry block of its set.
            for (int index = 0; index < 256; index++)
            {
                if (index == 0) // Index 0 is always transparent
                {
                    // Colour 0 gets alpha 0, so it stays transparent at every step and in every
                    // set.
                    litPalette[(set << 13) | (step << 8) | index] = 0;
                    continue;
                }

                // Get base RGB from palette
                short color = (short)paletteColors[index];
                short red = (short)((color >> 10) & 0x1F);
                short green = (short)((color >> 5) & 0x1F);
                short blue = (short)(color & 0x1F);

                // Scale green from 5 bits to 6 bits
                green = (short)((green * 63) / 31);

                // Apply light parameters based on step level
                short factorRed = (short)((red * step * redMul) / 7905 + (red * 7) / 31);
                short factorGreen = (short)((green * step * greenMul) / 7905 + (green * 7) / 31);
                short factorBlue = (short)((blue * step * blueMul) / 7905 + (blue * 7) / 31);
                // Cap values at maximum
                if (factorRed > 31) factorRed = 31;
                // Green was widened to 6 bits, so its cap is 63 where red and blue cap at 31.
                if (factorGreen > 63) factorGreen = 63;
                if (factorBlue > 31) factorBlue = 31;

                // For example, red 10 at step 0 gives 0 + 70/31 = 2. The boost below raises it to
                // 2 + 150/100 = 3, which is drawn as 3*255/31 = 24. Red 31 at step 31 with mul 255
                // gives 31 + 7 = 38, which is capped to 31.
                red = factorRed;
                green = factorGreen;
                blue = factorBlue;
                // Apply additional boost
                factorRed = (short)(factorRed + (factorRed * 75) / 100);
                factorGreen = (short)(factorGreen + (factorGreen * 75) / 100);
                factorBlue = (short)(factorBlue + (factorBlue * 75) / 100);
                // Cap again after boost
                if (factorRed > 31) factorRed = 31;
                if (factorGreen > 63) factorGreen = 63;
                if (factorBlue > 31) factorBlue = 31;
                red = factorRed;
                green = factorGreen;
                blue = factorBlue;
                // Store as ARGB (alpha=0xFF always)
                int a = 0xFF << 24;
                // Scale from palette range to full color range
                int r = (red * 255) / 31 << 16;
                // Green was widened to 6 bits, so it is scaled by 255/63, and 63 becomes 255.
                int g = (green * 255) / 63 << 8;
                int b = (blue * 255) / 31;
                // Each set spans 8192 entries (32 steps of 256 colours), so the 24576-entry buffer
                // only fits sets 0 to 2. For example, set 1, step 2, colour 5 gives 8192 + 512 + 5
                // = 8709.
                int index2 = (set << 13) | (step << 8) | index;
                litPalette[index2] = a|r|g|b;
            }
        }
    }

    /**
     * With max 31, 20 becomes 35 and is capped to 31. Integer division truncates, so 10 becomes
     * 17.
     */
    int boostAndCap(int value, int max)
    {
        int base = value;
        // This applies the same 75 percent boost as buildPalette: 100 becomes 175, then it is
        // capped at max.
        int capped = base + (base * 75) / 100;
        if (capped > max) capped = max;
        return capped;
    }

    void clearShortTable()
    {
        // A new array starts zeroed, so the loop leaves every entry at 0. The table covers indices
        // 0 to 254.
        shortTable = new short[255];
        for (int i = 0; i < 255; i++) {
            shortTable[i] = 0;
        }
    }

    void initCharTable()
    {
        // Every entry not set below stays 0. Only the values 1 and 2 are assigned, over indices 0
        // to 254.
        byteTable = new byte[255];
        for (int i = 0; i < 255; i++) {
            byteTable[i] = 0;
        }
        byteTable[3] = 1;
        byteTable[6] = 1;
        byteTable[7] = 1;
        byteTable[15] = 1;
        byteTable[17] = 1;
        byteTable[21] = 1;
        byteTable[23] = 1;
        byteTable[24] = 1;
        byteTable[31] = 1;
        byteTable[35] = 1;
        byteTable[36] = 1;
        byteTable[60] = 1;
        byteTable[62] = 1;
        byteTable[81] = 2;
        byteTable[82] = 2;
        byteTable[84] = 1;
        byteTable[86] = 1;
        byteTable[96] = 2;
        byteTable[103] = 1;
        byteTable[104] = 2;
        byteTable[105] = 1;
        byteTable[106] = 1;
        byteTable[108] = 1;
        byteTable[114] = 2;
        byteTable[115] = 2;
        byteTable[117] = 1;
        byteTable[118] = 1;
        byteTable[119] = 1;
        byteTable[120] = 2;
        byteTable[121] = 2;
        byteTable[122] = 2;
        byteTable[126] = 1;
        byteTable[132] = 2;
        byteTable[133] = 2;
        byteTable[136] = 1;
        byteTable[137] = 2;
        byteTable[138] = 2;
        byteTable[139] = 2;
        byteTable[140] = 2;
        byteTable[141] = 2;
        byteTable[142] = 2;
        byteTable[145] = 1;
        byteTable[144] = 1;
        byteTable[146] = 1;
        byteTable[147] = 1;
        byteTable[153] = 2;
        byteTable[154] = 2;
        byteTable[155] = 2;
        byteTable[156] = 2;
        byteTable[157] = 2;
        byteTable[160] = 2;
        byteTable[161] = 2;
        byteTable[163] = 1;
        byteTable[164] = 1;
        byteTable[165] = 1;
        byteTable[173] = 2;
        byteTable[174] = 2;
        byteTable[176] = 1;
        byteTable[177] = 1;
        byteTable[178] = 2;
        byteTable[179] = 2;
        byteTable[181] = 1;
        byteTable[196] = 1;
        byteTable[197] = 1;
        byteTable[210] = 1;
        byteTable[213] = 1;
        byteTable[215] = 1;
        byteTable[217] = 1;
        byteTable[220] = 1;
        byteTable[222] = 1;
        byteTable[223] = 1;
        byteTable[224] = 1;
        byteTable[225] = 1;
    }

    void loadStrings()
    {
        clearShortTable();
        initCharTable();
        // The viewport's screen origin is 60 pixels down, the same 60 that init reserves above the
        // game area.
        viewport = new BoxPositioner();
        viewport.screenX = 0;
        viewport.screenY = 60;
        // The snapshot must exist before loadSaveData below fills it.
        gameState = new StateSnapshot();
        // Layout is a u16 count, then that many strings, each a u16 length followed by UTF-8
        // bytes. The file is chosen by the two-letter language code from init.
        openResource("strings_" + languageCode + ".bin");
        stringCount = readUnsignedShort();
        strings = new String[stringCount];
        for (int i = 0; i < stringCount; i++) {
            strings[i] = readUtf8String();
        }

        // These two entries are replaced with fixed text for every language, so the string file
        // must hold at least 120 strings.
        strings[34] = "荣誉勋章|版本:1.0|发行商: |示例软件|开发工作室|客服电话: |010-55501234|邮箱: |service@|mail.example|内容提供：|示例娱乐";
        strings[119] = "任务失败 是否续关？";

        closeResource();
        if (EA_MoHA_MIDlet.instance.getAppProperty("MoreGames_Impl") == null) {
            moreGamesFlag = 0;
        }
        // Loading the save also sets soundOn, vibrationOn, hintsOn and unlockedLevels. With no
        // record it writes the defaults first.
        loadSaveData();
        level = null;
    }

    void loadSprites()
    {
        // Load step for state 10. The four sequence tables come first in this file, then the
        // sprite headers.
        openResource("generic.pk");
        sequencesA = readSpriteArray();
        sequencesB = readSpriteArray();
        sequencesC = readSpriteArray();
        sequencesD = readSpriteArray();
        sequencesA[5].setOffset(0, -3);
        sequencesA[8].setOffset(0, 3);
        // Headers go into fresh Sprite objects. Their pixels come later, from tiles.dat,
        // lights.dat or PNG images.
        sprites[2] = new Sprite();
        sprites[1] = new Sprite();
        sprites[7] = new Sprite();
        sprites[8] = new Sprite();
        sprites[0] = new Sprite();
        sprites[4] = new Sprite();
        sprites[5] = new Sprite();
        sprites[9] = new Sprite();
        sprites[6] = new Sprite();
        sprites[10] = new Sprite();
        // Headers are read in the order they appear in generic.pk, not in slot order. Reordering
        // these calls misreads every later header.
        sprites[0].readHeader();
        sprites[2].readHeader();
        sprites[4].readHeader();
        sprites[5].readHeader();
        sprites[9].readHeader();
        sprites[6].readHeader();
        sprites[1].readHeader();
        sprites[7].readHeader();
        sprites[8].readHeader();
        sprites[10].readHeader();
        hud = new TextRenderer();
        closeResource();
        // Slots 8 and 6 are read only to advance the stream and are then dropped.
        sprites[8] = null;
        sprites[6] = null;
    }

    void loadLevelData()
    {
        // Load step for state 14. The script engine is set up and positioned at label 0 before the
        // text tables are read.
        engine = new ScriptVm();
        engine.initTables();
        engine.loadScriptFiles();
        engine.jumpToLabel(0);
        Tokenizer tokenizer = new Tokenizer();
        tokenizer.setSource("sniper.txt");
        sniperData = tokenizer.readShorts();
        sniperDataLength = sniperData.length;
        tokenizer.setSource("lights_palette.txt");
        int index = 0;
        // One line per light set. The loop ends when scanLine finds no more lines.
        while (tokenizer.scanLine()) {
            tokenizer.readWord();
            tokenizer.skipSpace();
            tokenizer.readWord();
            short lightRed = tokenizer.parseShort(tokenizer.token, 0);
            tokenizer.skipSpace();
            tokenizer.readWord();
            short lightGreen = tokenizer.parseShort(tokenizer.token, 0);
            tokenizer.skipSpace();
            tokenizer.readWord();
            short lightBlue = tokenizer.parseShort(tokenizer.token, 0);
            // lightParams holds 48 shorts, so lights_palette.txt may have at most 16 lines; a
            // seventeenth throws out of bounds. Each line has a leading word that is skipped,
            // followed by the red, green and blue values.
            lightParams[index * 3] = lightRed;
            lightParams[index * 3 + 1] = lightGreen;
            lightParams[index * 3 + 2] = lightBlue;
            ++index;
        }
        layerA = new Layer(1);
        layerB = new Layer(0);
        layerC = new Layer(2);
        playerController = new PlayerController();
    }

    /**
     * Load step for state 16. sprites[0] takes its pixels from tiles.dat, while three other slots
     * load PNG images.
     */
    void loadTileBank()
    {
        openResource("tiles.dat");
        sprites[0].readPixels();
        closeResource();
        sprites[4].loadImage("/enemy.png");
        sprites[5].loadImage("/sprites.png");
        sprites[9].loadImage("/sprites2.png");
    }

    void loadLightBank()
    {
        // Load step for state 17: light pixels from lights.dat, then the agent image.
        openResource("lights.dat");
        sprites[1].readPixels();
        closeResource();
        sprites[2].loadImage("/agent.png");
    }

    void loadTitleBank()
    {
        // Load step for state 15: title and HUD images only. The title pixels are dropped again in
        // state 3.
        sprites[7].loadImage("/title.png");
        sprites[10].loadImage("/hud.png");
    }

    /**
     * Reads count little-endian u16 colours from the open stream and appends them to paletteColors
     * when keep is set.
     */
    static void readPalette(boolean keep, int count)
    {
        if (keep) {
            for (int i = 0; i < count; i++) {
                short value = readUnsignedShort();
                // paletteIndex carries over between calls, so all loaded entries together must not
                // exceed 256.
                paletteColors[paletteIndex++] = value;
            }
        } else {
            // skip the entries
            for (int i = 0; i < count; i++) {
                // Skipped entries are still read so the stream stays aligned with the next field.
                readUnsignedShort();
            }
        }
    }

    /**
     * Reads a u16 count, then loads that many sequences in turn. A count of 0x8000 or more reads
     * as negative, and the array allocation throws.
     */
    Sequence[] readSpriteArray()
    {
        short count = readUnsignedShort();
        Sequence[] sequences = new Sequence[count];
        for (int i = 0; i < count; i++) {
            sequences[i] = new Sequence();
            sequences[i].load();
        }
        return sequences;
    }

    /**
     * Runs in state 3 on the black loading frame. The script restarts from its beginning before
     * the new level loads.
     */
    void updateLevel() {
        engine.resetPc();
        // The TileMap object is reused: release runs on the old level, and the same object then
        // loads the next file.
        if (level != null) {
            level.release();
        }
        if (level == null) {
            level = new TileMap();
        }
        // This is set before load so the level sees the saved flag.
        level.paused = gameState.savedPaused;
        switch (levelIndex) {
            case 0:
                level.load("l0.bin");
                if (level.objectRenderer == null) {
                    level.objectRenderer = new ScreenRenderer(level);
                }
                // The renderer is created once and reused by later loads. Levels 0 to 2 use index
                // 1 and levels 3 to 5 use index 2. Any other levelIndex loads nothing.
                level.objectRenderer.setIndex(1);
                level.tileSprite.buildDeferredImages();
                break;
            case 1:
                level.load("l1.bin");
                if (level.objectRenderer == null) {
                    level.objectRenderer = new ScreenRenderer(level);
                }
                level.objectRenderer.setIndex(1);
                level.tileSprite.buildDeferredImages();
                break;
            case 2:
                level.load("l2.bin");
                if (level.objectRenderer == null) {
                    level.objectRenderer = new ScreenRenderer(level);
                }
                level.objectRenderer.setIndex(1);
                level.tileSprite.buildDeferredImages();
                break;
            case 3:
                level.load("l3.bin");
                if (level.objectRenderer == null) {
                    level.objectRenderer = new ScreenRenderer(level);
                }
                level.objectRenderer.setIndex(2);
                level.tileSprite.buildDeferredImages();
                break;
            case 4:
                level.load("l4.bin");
                if (level.objectRenderer == null) {
                    level.objectRenderer = new ScreenRenderer(level);
                }
                level.objectRenderer.setIndex(2);
                level.tileSprite.buildDeferredImages();
                break;
            case 5:
                level.load("l5.bin");
                if (level.objectRenderer == null) {
                    level.objectRenderer = new ScreenRenderer(level);
                }
                level.objectRenderer.setIndex(2);
                level.tileSprite.buildDeferredImages();
                break;
        }
        System.gc();
    }

    public void run() {
        // After shutdown, run() returns without re-queuing itself, which ends the loop.
        if (shutdownRequested) {
            return;
        }
        try {
            // run() re-queues itself with callSerially, so it runs once per frame on the display
            // thread after the pending repaint.
            if (!EA_MoHA_MIDlet.instance.isReady()) {
                // Until the MIDlet reports ready, each frame only re-queues itself.
                EA_MoHA_MIDlet.display.callSerially(this);
                return;
            }
            // A pending purchase takes the whole frame. One message is sent, and updateState and
            // repaint wait for the next run.
            if (EA_MoHA_MIDlet.purchasePending) {
                String smsBody;
                String smsAddress;
                int sendOption;
                // Phase 0 picks the target and message text by variant. Every other phase uses
                // smsCodes[0] and purchaseMessages at the phase index.
                if (EA_MoHA_MIDlet.phase == 0) {
                    // The message body is the code, the subscriber id, phase+1 and two commas;
                    // phase 1 appends "2,,".
                    smsBody = EA_MoHA_MIDlet.smsCodes[EA_MoHA_MIDlet.variant] + EA_MoHA_MIDlet.subscriberId + ((EA_MoHA_MIDlet.phase) + 1) + ",,";
                    if (EA_MoHA_MIDlet.variant == 1) {
                        sendOption = 1;
                        EA_MoHA_MIDlet.instance.openConnection("sms://1066000001", null);
                        smsAddress = EA_MoHA_MIDlet.purchaseMessages[5];
                    } else {
                        EA_MoHA_MIDlet.instance.openConnection("sms://10660000", null);
                        sendOption = 3;
                        smsAddress = EA_MoHA_MIDlet.purchaseMessages[0];
                    }
                } else {
                    EA_MoHA_MIDlet.instance.openConnection("sms://10660000", null);
                    smsAddress = EA_MoHA_MIDlet.purchaseMessages[EA_MoHA_MIDlet.phase];
                    smsBody = EA_MoHA_MIDlet.smsCodes[0] + EA_MoHA_MIDlet.subscriberId + ((EA_MoHA_MIDlet.phase) + 1) + ",,";
                    sendOption = 1;
                }
                System.out.println("code: " + smsBody);

                EA_MoHA_MIDlet.instance.sendMessage(smsAddress, this, smsBody, sendOption, sendOption);
                clearKeys();
                // level must already exist here. In the code above, the flag is only set during
                // play with a level loaded.
                level.needsBackgroundDraw = true;
                // Cleared so the message is sent only once per request.
                EA_MoHA_MIDlet.purchasePending = false;
                EA_MoHA_MIDlet.display.callSerially(this);
                return;

            }
            // repaint only requests a paint, so the measured time covers updateState and not the
            // drawing.
            long startTime = System.currentTimeMillis();
            // updateState runs only when paint has asked for a load step.
            if (updateRequested) {
                updateState();
            }
            repaint();
            EA_MoHA_MIDlet.display.callSerially(this);
            // This targets 40 ms per frame, about 25 frames per second. A frame that takes 40 ms
            // or longer does not sleep at all.
            sleepTime = 40 - (System.currentTimeMillis() - startTime);
            if (sleepTime > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // This runs a collection when free heap drops below 8000 bytes.
            if (Runtime.getRuntime().freeMemory() < 8000) {
                System.gc();
            }
        } catch (Exception ex) {
            // An exception thrown before callSerially is reached ends the loop, because run is not
            // queued again.
            ex.printStackTrace();
            // screenGraphics is set in paint, so this needs at least one paint to have happened.
            screenGraphics.setColor(0x0000ff00);
            screenGraphics.drawString(ex.toString(), 10, 260, Graphics.LEFT | Graphics.TOP);
        }
        // State 13 is set by the quit choice in updateLevelEnd.
        if (stateId == 13) {
            EA_MoHA_MIDlet.instance.destroyApp(false);
            EA_MoHA_MIDlet.instance.notifyDestroyed();
        }
    }

    /**
     * Takes effect at the next run call; the current frame completes.
     */
    void shutdown()
    {
        shutdownRequested = true;
    }

    /**
     * Loads one step per request, chosen by the state paint has just moved to: 0 strings and save,
     * 10 sprite data, 14 scripts and tables, 15 title images, 16 tiles, 17 lights, 18 the menu.
     * Any other state loads nothing but still reports ready.
     */
    public void updateState() {
        // This runs inside run(), so paint only sees stateReady after the load for the current
        // state has finished.
        stateReady = false;
        switch (stateId) {
            case 0:
                loadStrings();
                break;
            case 10:
                loadSprites();
                break;
            case 14:
                loadLevelData();
                break;
            case 15:
                loadTitleBank();
                break;
            case 16:
                loadTileBank();
                break;
            case 17:
                loadLightBank();
                logoImage = null;
                break;
            case 18:
                menu = new GameScreen();
                menu.reset(true);
                break;
        }
        // A collection runs after every step, even when nothing was loaded.
        System.gc();
        stateReady = true;
        updateRequested = false;
    }

    public void paint(javax.microedition.lcdui.Graphics graphics) {
        try {
            drawing = true;
            // Only the first Graphics is kept, and the static draw helpers all use this cached
            // object.
            if (screenGraphics == null) {
                screenGraphics = graphics;
            }
            // The pause overlay uses fixed 240x320 coordinates. Its early return skips the frame
            // counter and saveKeyState.
            if (paused && ((stateId == 1 && engine.isBusy()) || (stateId != 1 && !inMenu))) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                graphics.setColor(0);
                graphics.fillRect(0, 290, 240, 30);
                graphics.setColor(231, 211, 132);
                graphics.drawString("暂停", 120, 160, Graphics.BASELINE|Graphics.HCENTER);
                graphics.drawString("返回", 240, 319, Graphics.RIGHT|Graphics.BOTTOM);
                return;
            }
            // Loading runs through states 19, 0, 10, 14, 15, 16, 17 and 18, then goes to 4 (or to
            // 9 when a save was loaded). Each state asks run() to load one step and moves on once
            // stateReady is set.
            switch (stateId) {
                // Each loading state repaints the logo screen every frame until its step is ready.
                case 0:
                    drawBackground();
                    if (stateReady) {
                        // stateReady is still true from the step just finished. updateState clears
                        // it again before loading the step for the new stateId.
                        updateRequested = true;
                        stateId = 10;
                    }
                    lastStateCode = 0;
                    break;
                case 1:
                    if (!inMenu) {
                        // The script runs before the level update within the same frame.
                        engine.execute();
                        level.update();
                        // skipFrame drops one draw but still advances the script and the level.
                        if (skipFrame) {
                            skipFrame = false;
                        } else {
                            level.drawWorld(true);
                        }
                    }
                    if (inMenu) {
                        if (skipFrame) {
                            skipFrame = false;
                        } else {
                            // While the menu is open the world is drawn without updating, behind
                            // the menu.
                            level.drawWorld(false);
                        }
                        menu.handleInput();
                        // The menu takes input and draws over the frozen world.
                        menu.paint(viewport);
                    }
                    break;
                case 2:
                    drawBlackScreen();
                    // State 2 draws the black loading screen one frame before state 3 does the
                    // heavy level load, so the screen appears first.
                    stateId = 3;
                    lastStateCode = 8;
                    break;
                case 3:
                    drawBlackScreen();
                    // The title sheet's pixels are dropped before the level load, so they are not
                    // held alongside it.
                    if (sprites[7].pixels != null) {
                        sprites[7].pixels = null;
                    }
                    updateLevel();
                    // Without an active saved game the level opens on the briefing in state 5;
                    // otherwise play starts directly.
                    if (! (gameState.active)) {
                        // Besides preparing the briefing text, enterLevelState also writes the
                        // save.
                        enterLevelState();
                        stateId = 5;
                    } else {
                        clearKeys();
                        soundPlayer.stopCurrent();
                        stateId = 1;
                    }
                    lastStateCode = 9;
                    break;
                case 4:
                    // State 4 is the main menu screen; both returnToMenu and state 18 lead here.
                    menu.updateTimers();
                    menu.paintBackground();
                    lastStateCode = 7;
                    break;
                case 5:
                    updateBriefing();
                    // updateBriefing can switch to play; in that case sound is reset and a black
                    // frame is drawn instead of the briefing.
                    if (stateId == 5) { // updateBriefing may leave this state
                        drawBriefing();
                    } else {
                        soundPlayer.onResume();
                        drawBlackScreen();
                    }
                    break;
                case 6:
                    // updateTransition can leave state 6 for the next level or the menu. In that
                    // case the result screen is not drawn again.
                    updateTransition();
                    if (stateId == 6) {
                        drawResultScreen();
                    }
                    break;
                case 8:
                    // Drawing comes first, so the frame that reads a continue or quit key still
                    // shows the retry screen.
                    drawRetryScreen();
                    updateLevelEnd();
                    break;
                case 9:
                    updateSaveCheck();
                    drawCredits();
                    break;
                case 10:
                    drawBackground();
                    if (stateReady) {
                        updateRequested = true;
                        stateId = 14;
                    }
                    lastStateCode = 1;
                    break;
                case 12:
                    // State 12 shows wrapped text over the world until any key leads to the result
                    // screen.
                    updateIntro();
                    drawStatusBar(viewport);
                    break;
                case 14:
                    drawBackground();
                    if (stateReady) {
                        updateRequested = true;
                        stateId = 15;
                    }
                    lastStateCode = 2;
                    break;
                case 15:
                    drawBackground();
                    if (stateReady) {
                        updateRequested = true;
                        stateId = 16;
                    }
                    lastStateCode = 3;
                    break;
                case 16:
                    drawBackground();
                    if (stateReady) {
                        updateRequested = true;
                        stateId = 17;
                    }
                    lastStateCode = 4;
                    break;
                case 17:
                    drawBackground();
                    if (stateReady) {
                        if (!saveLoaded) {
                            updateRequested = true;
                            stateId = 18;
                        } else {
                            stateId = 9;
                        }
                    }
                    lastStateCode = 5;
                    break;
                case 18:
                    drawBackground();
                    if (stateReady) {
                        stateId = 4;
                    }
                    lastStateCode = 6;
                    break;
                case 19:
                    // On the very first frame the screen is cleared to white, and the strings and
                    // save load is requested for state 0.
                    System.gc();
                    graphics.setColor(0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);

                    updateRequested = true;
                    stateId = 0;
                    break;
            }
            frameCounter ++;
            saveKeyState();
            drawing = false;
        } catch (Exception ex) {
            // A failure is printed and drawn in blue at y 300. The rest of that frame, including
            // the key latch, is skipped.
            ex.printStackTrace();
            graphics.setColor(0x00ff);
            graphics.drawString(ex.toString(), 10, 300, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawDot(int x) {
        screenGraphics.drawString(".", x, 190, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * True on every frame the key's bit is set.
     */
    static boolean isKeyHeld(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * True only on the first painted frame after a press. Mask 0x10 with keyState 0x10 and
     * lastKeyState 0 gives true; on the next frame both are 0x10 and it gives false.
     */
    static boolean isKeyPressed(int mask) {
        return (keyState & mask) != 0 && (lastKeyState & mask) == 0;
    }

    static boolean anyKeyHeld() {
        return keyState != 0;
    }

    /**
     * heldKeys is left alone, so a key still held down stays ignored until it is released and
     * pressed again. animTick is reset as well.
     */
    static void clearKeys() {
        keyState = 0;
        lastKeyState = 0;
        animTick = 0;
    }

    /**
     * Drops the bits from keyState only; heldKeys and lastKeyState keep them.
     */
    static void releaseKey(int mask)
    {
        keyState &= ~mask;
    }

    public void pointerPressed(int x, int y){
        // 0x1f37 is a placeholder key code. pointerReleased releases whatever lastKey holds once
        // the tap handlers have finished, so each press and release stay paired.
        lastKey = 0x1f37;
        // This is the same pause test as in paint, so taps follow what the overlay shows.
        if (paused && ((stateId == 1 && engine.isBusy()) || (stateId != 1 && !inMenu))) {
            // tap on the "return" label resumes
            if (x > 180 && x < 240 && y > 290 && y < 320) {
                paused = false;
                drawing = false;
                // Either branch leaves resultRedrawRequested true, so the result screen redraws on
                // the next frame in state 6.
                if (stateId == 6 || !resultRedrawRequested) {
                    resultRedrawRequested = true;
                }
                if (stateId == 4 && soundOn) {
                }
                if (stateId == 5) {
                    if (soundOn) {
                        // In the briefing, unpausing replays sound 8 when sound is on.
                        playSound(8);
                    }
                }
            }
        } else {
            // Only the briefing and play states react to taps.
            if (stateId == 5) {
                handleTapMenu(x, y);
            }
            if (stateId == 1) {
                handleTapPlay(x, y);
            }
        }
    }

    private void handleTapMenu(int x, int y) {
        // -7 is the default right soft code. A JAD override of rightSoftKeyCode changes what
        // keyToMask makes of it.
        if (x > 180 && x < 240 && y > 290 && y < 320) { lastKey = -7; }
        // In state 5, '8' maps to down (0x02), which updateBriefing uses to advance, and '2' maps
        // to up (0x01), which goes back a page.
        if (x > 97 && x < 117 && y > 240 && y < 260) { lastKey = Canvas.KEY_NUM8; }
        if (x > 125 && x < 145 && y > 240 && y < 260) { lastKey = Canvas.KEY_NUM2; }
        // A tap outside every box still passes the placeholder code to keyPressed.
        keyPressed(lastKey);
    }

    private void handleTapPlay(int x, int y) {
        // The bottom-right box acts as the right soft key, the same as in the briefing.
        if (x > 180 && x < 240 && y > 290 && y < 320) {
            lastKey = -7;
        }
        if (!inMenu) {
            if (x > 5 && x < 44 && y > 290 && y < 320) {
                // The left button sends '0' while the player is in state 19 or 20 and '*'
                // otherwise.
                if( level.getPlayerState() == 19 || level.getPlayerState() == 20)
                {
                        lastKey = Canvas.KEY_NUM0;
                }
                else{
                        lastKey = Canvas.KEY_STAR;
                }
            }
            // The second button sends '#', mask 0x400.
            if (x > 44 && x < 83 && y > 290 && y < 320) { lastKey = Canvas.KEY_POUND; }
        } else {
            // While the menu is shown, the bottom-left box sends the default left soft code.
            if (x > 0 && x < 60 && y > 290 && y < 320) {
                lastKey = -6;
            }
            // Menu rows are 20 pixels tall. Their top edges differ per menu state and must match
            // where the menu draws them.
            if (menu.state == 0 &&  x > 90 && x < 150) {
                // Bounds are exclusive, so y exactly 117 selects no row, while y 150 selects row
                // 2.
                if (y > 97 && y < 117) { menu.selectedIndex = 0; }
                else if (y > 117 && y < 137) { menu.selectedIndex = 1; }
                else if (y > 137 && y < 157) { menu.selectedIndex = 2; }
                else if (y > 157 && y < 177) { menu.selectedIndex = 3; }
                else if (y > 177 && y < 197) { menu.selectedIndex = 4; }
                else if (y > 197 && y < 217) { menu.selectedIndex = 5; }
            }
            if (menu.state == 1 &&  x > 90 && x < 150) {
                if (y > 117 && y < 137) { menu.selectedIndex = 0; }
                else if (y > 137 && y < 157) { menu.selectedIndex = 1; }
                else if (y > 157 && y < 177) { menu.selectedIndex = 2; }
                else if (y > 177 && y < 197) { menu.selectedIndex = 3; }
            }
            if (menu.state == 2 &&  x > 60 && x < 180) {
                // Rows past the menu's item count cannot be selected: with itemCounts 3, y 175
                // selects nothing.
                if (y > 110 && y < 130) { menu.selectedIndex = 0; }
                else if (menu.itemCounts[menu.state] > 1 && y > 130 && y < 150) { menu.selectedIndex = 1; }
                else if (menu.itemCounts[menu.state] > 2 && y > 150 && y < 170) { menu.selectedIndex = 2; }
                else if (menu.itemCounts[menu.state] > 3 && y > 170 && y < 190) { menu.selectedIndex = 3; }
                else if (menu.itemCounts[menu.state] > 4 && y > 190 && y < 210) { menu.selectedIndex = 4; }
                else if (menu.itemCounts[menu.state] > 5 && y > 210 && y < 230) { menu.selectedIndex = 5; }
            }
            if (menu.state == 3 &&  x > 90 && x < 150) {
                if (y > 174 && y < 194) { menu.selectedIndex = 0; }
                else if (y > 194 && y < 214) { menu.selectedIndex = 1; }
            }
            // In menu state 4, only selections 2 and 3 have arrow boxes.
            if (menu.state == 4) {
                if (menu.selectedIndex == 1) {
                }
                if (menu.selectedIndex == 3) {
                    // The arrow boxes send '8' and '2', which map to down and up.
                    if (x > 97 && x < 117 && y > 240 && y < 260) {
                        lastKey = Canvas.KEY_NUM8;
                    }
                    if (x > 125 && x < 145 && y > 240 && y < 260) {
                        lastKey = Canvas.KEY_NUM2;
                    }
                }
                if (menu.selectedIndex == 2) {
                    if (x > 97 && x < 117 && y > 240 && y < 260) {
                        lastKey = Canvas.KEY_NUM8;
                    }
                    if (x > 125 && x < 145 && y > 240 && y < 260) {
                        lastKey = Canvas.KEY_NUM2;
                    }
                }
            }
        }
        keyPressed(lastKey);
    }

    public void pointerReleased(int x, int y) {
        // Releases whatever code the matching press sent, wherever the release happens.
        keyReleased(lastKey);
    }

    public void keyPressed(int keyCode) {
        // ***********************************************************************
        // pause/unpause
        // ***********************************************************************
        if (paused) {
            // Only the right soft key unpauses. Every other key is dropped without touching
            // heldKeys or keyState.
            if (keyCode == rightSoftKeyCode) {
                paused = false;
                drawing = false;
                if (stateId == 6 || !resultRedrawRequested) {
                    resultRedrawRequested = true;
                }
                if (stateId == 4 && soundOn) {
                }
                if (stateId == 5 && soundOn) {
                    playSound(8);
                }
            }
            return;
        }

        // ***********************************************************************
        // key '9' during play starts an SMS purchase
        // ***********************************************************************
        if (stateId == 1 && keyCode == 57) {
            // '9' (code 57) during play flags a purchase for the next run call, unless the player
            // is in status 13 or the menu is open. The key is still recorded below.
            if (level != null && level.player != null && level.player.status != 13) {
                if (!inMenu) {
                    EA_MoHA_MIDlet.purchasePending = true;
                    EA_MoHA_MIDlet.phase = 1;
                }
            }
        }

        // ***********************************************************************
        // blocked keys
        // ***********************************************************************
        if (stateId == 5 && keyCode == selectKeyCode) {
            // In the briefing the select key never sets bit 0x10, but the '5' key still does.
            return;
        }
        // While the retry screen is up, directions are dropped so they cannot add a bit to
        // keyState, which updateLevelEnd compares with a single mask.
        if (stateId == 8) {
            int gameAction = getGameAction(keyCode);
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                return;
            }
            if (gameAction != Canvas.FIRE && keyCode == Canvas.KEY_NUM5 && keyCode != leftSoftKeyCode && keyCode != rightSoftKeyCode) {
                return;
            }
        }

        // ***********************************************************************
        // every key
        // ***********************************************************************
        if ((heldKeys & keyToMask(keyCode)) != 0) {
            // A press whose bit is already held is ignored, which drops repeated press events
            // while a key stays down.
            return;
        }
        heldKeys |= keyToMask(keyCode);
        if (paused) {
            return;
        }
        // keyState is what the game reads. It changes only while not paused.
        keyState |= keyToMask(keyCode);
    }

    public void keyReleased(int keyCode) {
        // ***********************************************************************
        // blocked keys
        // ***********************************************************************
        if (stateId == 8) {
            int gameAction = getGameAction(keyCode);
            // Directions are ignored on release as well as on press while in state 8.
            if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
                return;
            }
        }

        // ***********************************************************************
        // every key
        // ***********************************************************************
        heldKeys &= ~keyToMask(keyCode);
        // heldKeys was cleared above even while paused, so a key released during a pause can
        // register again once play resumes. keyState keeps its bit until a later release or
        // clearKeys.
        if (paused) {
            return;
        }
        keyState &= ~keyToMask(keyCode);
    }

    void saveKeyState() {
        // This runs once per painted frame, so isKeyPressed is true for exactly one frame per
        // press. The pause overlay returns earlier in paint and skips it.
        lastKeyState = keyState;
    }

    int keyToMask(int keyCode) {
        int mask = 0;
        // The mask bits are 0x01 up ('2'), 0x02 down ('8'), 0x04 left ('4'), 0x08 right ('6'),
        // 0x10 fire ('5' and select), 0x40 '*', 0x100 '0', 0x400 '#', 0x800 '9', 0x8000
        // '1'/'3'/'7', 0x2000 left soft and 0x4000 right soft. Digit codes are matched before the
        // configurable soft-key codes.
        switch (keyCode) {
            case Canvas.KEY_POUND:
                mask = 0x0400;
                break;
            case Canvas.KEY_STAR:
                mask = 0x40;
                break;
            case Canvas.KEY_NUM0:
                mask = 0x0100;
                break;
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM7:
                mask = 0x8000;
                break;
            case Canvas.KEY_NUM2:
                mask = 0x01;
                break;
            case Canvas.KEY_NUM4:
                mask = 0x04;
                break;
            case Canvas.KEY_NUM5:
                mask = 0x10;
                break;
            case Canvas.KEY_NUM6:
                mask = 0x08;
                break;
            case Canvas.KEY_NUM8:
                mask = 0x02;
                break;
            case Canvas.KEY_NUM9:
                mask = 0x0800;
                break;
            default:
                if (keyCode == selectKeyCode) {
                    mask = 16;
                } else if (keyCode == leftSoftKeyCode) {
                    mask = 8192;
                } else if (keyCode == rightSoftKeyCode) {
                    mask = 16384;
                } else {
                    // The values are the Canvas game-action constants. Any other key maps to 0 and
                    // sets no bit.
                    switch (getGameAction(keyCode)) {
                        case Canvas.UP:
                            mask = 0x01;
                            break;
                        case Canvas.LEFT:
                            mask = 0x04;
                            break;
                        case Canvas.RIGHT:
                            mask = 0x08;
                            break;
                        case Canvas.DOWN:
                            mask = 0x02;
                            break;
                    }
                }
                break;
        }
        return mask;
    }

    static void vibrate()
    {
        soundPlayer.vibrate();
    }

    static long currentTimeMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Spins on the clock for duration milliseconds, keeping the calling thread busy the whole
     * time.
     */
    void busyWait(long duration)
    {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < duration) {
        }
    }

    static int readResourceToReader(String path, Tokenizer tokenizer)
    {
        // The resource is read twice. The first pass only counts bytes to size the char buffer,
        // and the second pass fills it. Each byte becomes one char in the 0 to 255 range with no
        // charset decoding. A missing resource leaves the count at 0.
        resourceStream = Game.class.getResourceAsStream("/" + path);
        int count = 0;
        try {
            while (resourceStream.read() != -1) {
                count ++;
            }
        }
        catch (Exception ex) {}
        try {
            resourceStream.close();
        }
        catch (Exception ex) {}
        resourceStream = null;
        tokenizer.buffer = null;
        tokenizer.buffer = new char[count];
        resourceStream = Game.class.getResourceAsStream("/" + path);
        for (int i = 0; i < count; i++) {
            try {
                tokenizer.buffer[i] = (char)resourceStream.read();
            }
            catch (Exception ex) {}
        }
        try {
            resourceStream.close();
        }
        catch (Exception ex) {}
        // Returns the byte count, which is 0 for a missing or empty resource.
        return count;
    }

    /**
     * All read helpers below consume this one stream in order, so fields must be read in file
     * order. A missing resource leaves it null; the helpers then catch the resulting exception and
     * return 0 or leave values at 0.
     */
    static void openResource(String path)
    {
        resourceStream = Game.class.getResourceAsStream("/" + path);
    }

    static void closeResource()
    {
        // A null stream is tolerated because the exception is swallowed, and the field is nulled
        // either way.
        try {
            resourceStream.close();
        }
        catch (Exception ex) {}
        resourceStream = null;
    }

    static short readUnsignedShort()
    {
        try {
            // The two bytes are little-endian: 0x34 then 0x12 gives 0x1234. Because the result is
            // a short, values from 0x8000 up come back negative. At end of stream both reads
            // return -1, which masks to 0xFFFF, so the result is -1.
            return (short)((resourceStream.read() & 0xFF) + ((resourceStream.read() & 0xFF) << 8));
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Masking and then casting back to byte makes 200 read as -56, so callers mask with 0xFF again
     * to get 0 to 255. End of stream gives -1.
     */
    static byte readUnsignedByte()
    {
        try {
            return (byte)(resourceStream.read() & 0xFF);
        }
        catch (Exception ex) {
            return 0;
        }
    }

    /**
     * A single read may return fewer bytes than the buffer holds. The count is not checked, so a
     * short read leaves the rest of the buffer unchanged.
     */
    static void readBytes(byte[] buffer)
    {
        try {
            resourceStream.read(buffer);
        }
        catch (Exception ex) {}
    }

    static void readBytes(byte[] buffer, int offset, int length)
    {
        try
        {
            resourceStream.read(buffer, offset, length);
        }
        catch (Exception ex) {}
    }

    static void readSignedShorts(short[] values, int count)
    {
        // This reads one byte per value with no mask, so end of stream is stored as -1.
        for (int i = 0; i < count; i++) {
            int value = 0;
            try {
                value = resourceStream.read();
            } catch (Exception ex) {}
            values[i] = (short)value;
        }
    }

    static void readLeShorts(short[] values, int count)
    {
        // Low byte first: 0x34 then 0x12 gives 0x1234. End of stream gives 0xFFFF, stored as -1.
        for (int i = 0; i < count; i++) {
            int low = 0;
            int high = 0;
            try {
                low = resourceStream.read() & 0xFF;
                high = resourceStream.read() & 0xFF;
            }
            catch (Exception ex) {}
            values[i] = (short)(high << 8 | low);
        }
    }

    static void readUnsignedBytes(short[] values, int count)
    {
        // Each value is 0 to 255; end of stream stores 255.
        for (int i = 0; i < count; i++) {
            int value = 0;
            try {
                value = resourceStream.read() & 0xFF;
            } catch (Exception ex) {}
            values[i] = (short)value;
        }
    }

    static void readLeInts(int[] values, int count)
    {
        // b0 is the lowest byte, so 01 00 00 80 gives 0x80000001, a negative int.
        for (int i = 0; i < count; i++) {
            int b0 = 0;
            int b1 = 0;
            int b2 = 0;
            int b3 = 0;
            try {
                b0 = resourceStream.read() & 0xFF;
                b1 = resourceStream.read() & 0xFF;
                b2 = resourceStream.read() & 0xFF;
                b3 = resourceStream.read() & 0xFF;
            } catch (Exception ex) {}
            values[i] = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        }
    }

    static int readLeInt()
    {
        // A failure part way through returns 0, not a partly built value.
        int value = 0;

        try {
            int b0 = resourceStream.read() & 0xFF;
            int b1 = resourceStream.read() & 0xFF;
            int b2 = resourceStream.read() & 0xFF;
            int b3 = resourceStream.read() & 0xFF;
            value = (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
        } catch (Exception ex) {}
        return value;
    }

    static boolean readBoolean()
    {
        // Only a byte of exactly 1 is true; 2 or 255 reads as false.
        return readUnsignedByte() == 1;
    }

    static String readUtf8String()
    {
        // The length prefix must stay below 32768. Larger lengths read as negative, and the array
        // allocation sits outside the try block.
        short length = readUnsignedShort();
        byte[] bytes = new byte[length];
        // A read failure returns null, and the caller stores that null.
        String text = null;
        try {
            resourceStream.read(bytes);
            text = new String(bytes, 0, length, "UTF-8");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return text;
    }

    static void skipChars(int count)
    {
        // Each call skips two bytes, so count 3 skips 6 bytes.
        for (int i = 0; i < count; i++) {
            readUnsignedShort();
        }
    }

    static void drawRectangle(int x, int y, int width, int height)
    {
        screenGraphics.drawRect(x, y, width, height);
    }

    static void fillRectangle(int x, int y, int width, int height)
    {
        screenGraphics.fillRect(x, y, width, height);
    }

    static void drawLine(int x1, int y1, int x2, int y2)
    {
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    void drawPoint(int x, int y)
    {
        drawLine(x, y, x, y);
    }

    void drawNumberAt(int value, int x, int y)
    {
        drawTextAt(String.valueOf(value), x, y);
    }

    void drawTextAt(String text, int x, int y)
    {
        // Always draws in red at the top-left anchor.
        screenGraphics.setColor(255, 0, 0);
        screenGraphics.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }

    static void setColorRgb(int red, int green, int blue)
    {
        screenGraphics.setColor(red, green, blue);
    }

    int measureWidth(String text)
    {
        return 0;
    }

    void updateFpsCounter()
    {
        long now = currentTimeMillis();
        // The first call only starts the timer and counts that frame as 1.
        if (fpsStartTime == -1) {
            fpsStartTime = now;
            fpsCounter = 1;
            return;
        }
        // The frame count is published once per second and then restarted.
        if (now - fpsStartTime >= 1000) {
            fpsValue = fpsCounter;
            fpsStartTime = now;
            // The frame that crosses the second is not counted, and the new count starts at 0.
            fpsCounter = 0;
            return;
        }
        fpsCounter++;
    }

    int getRegister(int index)
    {
        return engine.registers[index];
    }

    /**
     * Only a register value of exactly 1 counts as set.
     */
    static boolean isRegisterSet(int index)
    {
        return engine.registers[index] == 1;
    }

    static void seedRandom()
    {
        randomSeed = currentTimeMillis();
    }

    int nextRandom()
    {
        // This uses the well-known 1103515245/12345 linear congruential constants. Bits above 15
        // are returned.
        randomSeed = randomSeed * 1103515245L + 12345L;
        return (int)(randomSeed >> 16);
    }

    /**
     * Scales 16 random bits into the range from min up to but not including max. With min 10, max
     * 20 and bits 0x8000 it returns 10 + (0x8000*10 >> 16) = 15. Equal bounds always return min.
     */
    int randomRange(short min, short max)
    {
        return min + (((nextRandom() & 0xFFFF) * (max - min)) >> 16);
    }

    static void playSound(int sound)
    {
        // No sound plays while the script engine is busy, even with sound on.
        if (engine.isBusy()) return;

        if (soundOn) {
            soundPlayer.play(sound);
        }
    }

    void enterLevelState()
    {
        soundPlayer.stopCurrent();
        // Progress is saved each time a level's briefing is prepared.
        writeSaveData();
        briefingPage = 0;
        menu.screenType = 0;
        int titleIndex = 0;
        // Levels 0 to 5 use title strings 37 to 42. Any other index leaves 0.
        switch (levelIndex) {
            case 0:
                titleIndex = 37;
                break;
            case 1:
                titleIndex = 38;
                break;
            case 2:
                titleIndex = 39;
                break;
            case 3:
                titleIndex = 40;
                break;
            case 4:
                titleIndex = 41;
                break;
            case 5:
                titleIndex = 42;
                break;
        }
        hud.revealDone = false;
        hud.revealedChars = 0;
        // Briefing text starts 54 pixels down, in rows 14 pixels apart.
        panelY = 54;
        rowHeight = 14;
        // On a 320-pixel screen this is 320 - 54 - 75 = 191.
        briefingHeight = screenHeight - panelY - 75;
        hud.setStyle((byte)1, 0);
        hud.wrapText(titleIndex, 230, briefingHeight);
        soundPlayer.play(8);
        // briefingFrames counts updateBriefing calls from here.
        briefingFrames = 0L;
    }

    void updateBriefing()
    {
        briefingFrames += 1L;
        // A level loaded with the saved flag skips the briefing and goes straight to play.
        if (level.paused) {
            hud.revealedChars = 0;
            hud.revealDone = true;
            stateId = 1;
            clearKeys();
            soundPlayer.stopCurrent();
            return;
        }
        // The right soft key skips the rest of the briefing.
        if (isKeyHeld(16384)) {
            hud.revealedChars = 0;
            hud.revealDone = true;
            stateId = 1;
            clearKeys();
            soundPlayer.stopCurrent();
            return;
        }
        // The first press of select or down only sets revealDone; the next one advances a page.
        // Past the last page, select starts play while down undoes the step and stays on the last
        // page.
        if (isKeyHeld(16) || isKeyHeld(2)) {
            if (hud.revealDone) {
                briefingPage ++;
                if (briefingPage > hud.lastPage) {
                    if (isKeyHeld(16)) {
                        soundPlayer.stopCurrent();
                        briefingPage = hud.lastPage;
                        stateId = 1;
                    }
                    else {
                        briefingPage --;
                    }
                }
                else {
                    hud.revealedChars = 0;
                    hud.revealDone = false;
                }
            }
            else {
                hud.revealDone = true;
            }
        }
        // Up goes back a page and restarts its reveal. On page 0 nothing changes.
        if (isKeyHeld(1)) {
            briefingPage --;
            if (briefingPage < 0) {
                briefingPage = 0;
            } else {
                hud.revealDone = false;
                hud.revealedChars = 0;
            }
        }
        // Keys are cleared each frame so one press acts once.
        clearKeys();
    }

    void drawBriefing()
    {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        hud.setStyle((byte)1, 0);
        hud.drawPage(briefingPage, 4, panelY, 2, viewport);
        hud.drawScrollArrows(viewport.width >> 1, screenHeight - 75 + 10, viewport);
        // Only the bottom label, string 116, is drawn.
        drawOptionalLabels(-1, 116);
    }

    void updateTransition()
    {
        // Keys are ignored for one second after the result screen opens, so a key held from the
        // previous screen does not skip it.
        if (currentTimeMillis() - lastTimeMark < 1000) {
            return;
        }
        if (anyKeyHeld()) {
            // Only 0 to 5 are level indices. Anything else returns to the menu and resets
            // levelIndex to -1.
            if (levelIndex < 6 && levelIndex >= 0) {
                // State 2 then loads the level now held in levelIndex.
                stateId = 2;
            }
            else
            {
                // returnToMenu leaves state 4 set, with the menu reset.
                returnToMenu();
                levelIndex = -1;
                transitioning = false;
            }
            soundPlayer.stopCurrent();
            clearKeys();
        }
    }

    void drawResultScreen()
    {
        int margin = 12;
        int finishedLevel;
        // The row index is the level before levelIndex, or 5 when levelIndex is -1, so levelIndex
        // 0 must not reach this method.
        if (levelIndex == -1) {
            finishedLevel = 5;
        } else {
            finishedLevel = levelIndex - 1;
        }

        // The screen is drawn once per request. Unpausing in state 6 sets resultRedrawRequested
        // again to redraw it.
        if (resultRedrawRequested) {
            level.markDirty();
            level.needsBackgroundDraw = true;
            level.drawWorld(false);
            hud.setStyle((byte)1, 0);
            // Row spacing follows the font: lineHeight 20 gives 40 - 23 = 17 pixels.
            int rowStep = (hud.lineHeight << 1) - 20 - 3;
            int rowY = 60 + viewport.screenY;
            hud.drawLineAt(89, margin - 4 + 3, rowY, 2, viewport, -1, false);
            // The rank comes from scoreValue, not from the stored best.
            int rankIcon = drawRankIcon(false, finishedLevel, 154, rowY, scoreValue);
            hud.drawLineAt(90 + rankIcon, viewport.width - 25 - 3, rowY, 1, viewport, -1, false);

            rowY += rowStep + 22 - 20;
            hud.drawLineAt(84, margin, rowY, 2, viewport, -1, false);
            // formatTime writes timeText, which is copied before it is drawn.
            formatTime(playTimeMs);
            String timeString = new String(timeText);
            hud.drawString(timeString, viewport.width - (margin + 43) - 40, rowY, 1, viewport, -1, false);
            // For example, 250000 ms gives 10000 - 2500 = 7500. Long times floor at 0.
            long timeScore = 10000L - playTimeMs / 100L;
            if (timeScore < 0L) {
                timeScore = 0L;
            }
            String timeScoreString = String.valueOf(timeScore);
            hud.drawString(timeScoreString, viewport.width - (margin + 8), rowY, 1, viewport, -1, false);

            rowY += rowStep;
            hud.drawLineAt(86, margin, rowY, 2, viewport, -1, false);
            String retryCountString = String.valueOf(level.retryCount);
            hud.drawString(retryCountString, viewport.width - (margin + 43) - 40, rowY, 1, viewport, -1, false);
            // Each retry costs 100 points, so 3 retries show -300.
            String retryPenaltyString = String.valueOf(-level.retryCount * 100);
            hud.drawString(retryPenaltyString, viewport.width - (margin + 8), rowY, 1, viewport, -1, false);

            rowY += rowStep;
            hud.drawLineAt(87, margin, rowY, 2, viewport, -1, false);
            String headshotString = String.valueOf(level.headshotCount);
            hud.drawString(headshotString, viewport.width - (margin + 43) - 40, rowY, 1, viewport, -1, false);
            // Headshots earn 100 points and kills 50, the same weights computeScore uses.
            String headshotPoints = String.valueOf(100 * level.headshotCount);
            hud.drawString(headshotPoints, viewport.width - (margin + 8), rowY, 1, viewport, -1, false);

            rowY += rowStep;
            hud.drawLineAt(88, margin, rowY, 2, viewport, -1, false);
            String killString = String.valueOf(level.killCount);
            hud.drawString(killString, viewport.width - (margin + 43) - 40, rowY, 1, viewport, -1, false);
            String killPoints = String.valueOf(50 * level.killCount);
            hud.drawString(killPoints, viewport.width - (margin + 8), rowY, 1, viewport, -1, false);

            rowY += rowStep;
            String scoreString = String.valueOf(scoreValue);
            hud.drawLineAt(121, margin, rowY, 2, viewport, -1, false);
            hud.drawString(scoreString, viewport.width - (margin + 8), rowY, 1, viewport, -1, false);

            rowY += rowStep;
            hud.drawLineAt(85, margin, rowY, 2, viewport, -1, false);
            // A level with no recorded best shows -1.
            String bestScoreString = String.valueOf(bestScores[finishedLevel]);
            hud.drawString(bestScoreString, viewport.width - (margin + 8), rowY, 1, viewport, -1, false);

            hud.setStyle((byte)0, 0);
            // Level titles are consecutive strings from 98, so finishing level 2 shows string 100.
            hud.drawLineAt(98 + finishedLevel, viewport.width >> 1, 15 + viewport.screenY, 40, viewport, -1, false);
            hud.drawLineAt(83, viewport.width >> 1, 35 + viewport.screenY, 40, viewport, -1, false);
            hud.setStyle((byte)1, 0);
            hud.drawLineAt(95, viewport.width >> 1, screenHeight - 5, 24, viewport, -1, false);
            // The sound replays on every redraw of this screen.
            soundPlayer.play(10);
            resultRedrawRequested = false;
        }
    }

    static void writeSaveData()
    {
        // Once a save has been loaded in this session, nothing more is written.
        if (saveLoaded) {
            return;
        }
        // The fields below fill the first 989 bytes; the rest of the 2777-byte buffer is stored as
        // zeros. Multi-byte values are little-endian. The order here must match loadSaveData field
        // for field, or every later field shifts.
        byteBuffer = new byte[2777];
        bufferPos = 0;
        // 1 is stored for the full game and 0 for trial mode. loadSaveData treats anything other
        // than 1 as trial.
        writeInt(EA_MoHA_MIDlet.trialMode ? 0 : 1);
        writeBool(false);
        writeBool(soundOn);
        writeBool(vibrationOn);
        writeBool(hintsOn);
        writeInt(unlockedLevels);
        writeLong(playTimeMs);
        writeInt(gameState.idleCount);
        writeShorts(gameState.idleIndices, 64);
        writeIntArray(gameState.idlePositions, 64);
        writeBytes(gameState.idleKinds, 64);
        writeBytes(gameState.flags5, 32);
        writeBytes(gameState.flags10, 32);
        writeBytes(gameState.flags4, 32);
        writeBytes(gameState.flags12, 32);
        writeIntArray(gameState.positions9, 32);
        writeIntArray(gameState.positions13, 16);
        writeBytes(gameState.states17, 16);
        writeInt(gameState.savedX);
        writeInt(gameState.savedY);
        writeByte(gameState.savedWeapon);
        writeIntArray(gameState.savedAmmo, 3);
        writeLongArray(bestScores, 6);
        writeInt(gameState.savedHeadshotCount);
        writeInt(gameState.savedRetryCount);
        writeInt(gameState.savedKillCount);
        writeBytes(gameState.states7, 64);
        writeBytes(gameState.states2, 32);
        writeBool(gameState.savedSecondaryWeapon);
        writeBool(gameState.savedOutdoors);
        writeByte(gameState.savedKind);
        writeBool(gameState.savedPaused);
        // The whole buffer is stored as the store's single record.
        writeRecord();
        byteBuffer = null;
        System.gc();
    }

    static void loadSaveData()
    {
        byteBuffer = new byte[2777];
        // hasSaveRecord replaces byteBuffer with the stored record. A record shorter than the
        // fields read below throws out of bounds.
        if (false == hasSaveRecord()) {
            // no save yet: write defaults
            levelIndex = -1;
            // The defaults are sound, vibration and hints on, no active game, one unlocked level
            // and no play time.
            soundOn = true;
            vibrationOn = true;
            hintsOn = true;
            gameState.active = false;
            unlockedLevels = 1;
            playTimeMs = 0;
            for (int i = 0; i < 6; i++) {
                // -1 marks a level whose best score has not been recorded yet.
                bestScores[i] = -1;
            }
            // The defaults are written at once so the next start finds a record.
            writeSaveData();
            return;
        }
        bufferPos = 0;
        EA_MoHA_MIDlet.trialMode = (readSaveInt() != 1);
        gameState.active = readBoolFromSave();
        soundOn = readBoolFromSave();
        vibrationOn = readBoolFromSave();
        hintsOn = readBoolFromSave();
        unlockedLevels = readSaveInt();
        playTimeMs = readSaveLong();
        gameState.idleCount = readSaveInt();
        readSaveShorts(gameState.idleIndices, 64);
        readSaveIntArray(gameState.idlePositions, 64);
        readSaveBytes(gameState.idleKinds, 64);
        readSaveBytes(gameState.flags5, 32);
        readSaveBytes(gameState.flags10, 32);
        readSaveBytes(gameState.flags4, 32);
        readSaveBytes(gameState.flags12, 32);
        readSaveIntArray(gameState.positions9, 32);
        readSaveIntArray(gameState.positions13, 16);
        readSaveBytes(gameState.states17, 16);
        gameState.savedX = readSaveInt();
        gameState.savedY = readSaveInt();
        gameState.savedWeapon = readSaveByte();
        readSaveIntArray(gameState.savedAmmo, 3);
        readSaveLongArray(bestScores, 6);
        gameState.savedHeadshotCount = readSaveInt();
        gameState.savedRetryCount = readSaveInt();
        gameState.savedKillCount = readSaveInt();
        readSaveBytes(gameState.states7, 64);
        readSaveBytes(gameState.states2, 32);
        gameState.savedSecondaryWeapon = readBoolFromSave();
        gameState.savedOutdoors = readBoolFromSave();
        gameState.savedKind = readSaveByte();
        gameState.savedPaused = readBoolFromSave();
        byteBuffer = null;
        System.gc();
    }

    static void drawOptionalLabels(int topIndex, int bottomIndex)
    {
        hud.setStyle((byte)1, 0);
        int height = screenHeight;
        int width = screenWidth;
        if (topIndex != -1) {
            // An index of -1 skips that side. The top index is drawn at x 0 and the bottom index
            // at the screen's right edge, both at the bottom edge.
            hud.drawString(strings[topIndex], 0, height, 18, viewport, -1, false);
        }
        if (bottomIndex != -1) {
            hud.drawString(strings[bottomIndex], width, height, 17, viewport, -1, false);
        }
    }

    void returnToMenu()
    {
        // Sound stops, the menu resets and transitioning is set; paint then runs state 4.
        soundPlayer.onStop();
        stateId = 4;
        transitioning = true;
        menu.reset(false);
    }

    static void scanLedges()
    {
        int count = level.layerSizes[5];
        int i = 0;
        // stops at the first climber inside the viewport
        while (i < count) {
            // Every entry of layer 5 is cast to LedgeClimber, so that layer must hold only those.
            LedgeClimber climber = (LedgeClimber)level.layers[5][i];
            // A climber's box spans 18 pixels left and right of x and 73 pixels up from y. The
            // loop stops at the first climber that overlaps the viewport.
            if (climber.posX + 18 <= viewport.posX || climber.posY - 73 <= viewport.posY
                    || climber.posX - 18 >= viewport.posX + viewport.width
                    || climber.posY >= viewport.posY + viewport.height) {
                i++;
                continue;
            }
            if (climber.status == 1 && climber.startSequence != 1 && climber.startSequence != 4 && climber.startSequence == 8) {
            }
            break;
        }
    }

    void updateLevelEnd()
    {
        if (anyKeyHeld()) {
            // keyState is compared with ==, so exactly one key must be down: left soft or select
            // continues, right soft alone quits.
            if (keyState == 8192
            || keyState == 16) {
                // Continue
                if (!EA_MoHA_MIDlet.trialMode) {
                    // Continuing records a purchase through the MIDlet unless trial mode is on.
                    EA_MoHA_MIDlet.markPurchased();
                }
                soundPlayer.stopCurrent();
                // The count is read before resetLevel and written back after it, so the increment
                // does not depend on what the reset does to the field.
                int retryCount = level.retryCount;
                level.resetLevel(false);
                retryCount++;
                level.retryCount = retryCount;
                clearKeys();
                level.markDirty();
                stateId = 1;
                return;
            }
            if (keyState == 16384) {
                // Quit
                soundPlayer.stopCurrent();
                clearKeys();
                // run() ends the application once it sees state 13.
                stateId = 13;
            }
        }
    }

    void drawRetryScreen()
    {
        // This draws only when requested; showNotify sets the flag in state 8.
        if (repaintRequested) {
            level.markDirty();
            level.needsBackgroundDraw = true;
            level.drawWorld(false);
            setColorRgb(0, 0, 0);
            // A black band 34 pixels tall, starting 15 pixels above the middle of the game area,
            // sits behind the prompt.
            fillRectangle(
                    viewport.screenX,
                    viewport.screenY + (viewport.height >> 1) - 15,
                    viewport.width, 34);
            hud.setStyle((byte)0, 0);
            // String 119 is the fixed text that loadStrings puts there.
            hud.drawLineAt(119,
                    viewport.screenX + (viewport.width >> 1),
                    viewport.screenY + (viewport.height >> 1), 12, viewport, -1, false);
            // String 74 goes on the left and 75 on the right.
            drawOptionalLabels(74, 75);
            repaintRequested = false;
        }
    }

    static void formatTime(long millis)
    {
        // Minutes and seconds are shown as two digits each: 125000 ms gives "02:05".
        long hours = millis / 3600000L;
        long minutes = (millis - hours * 3600000L) / 60000L;
        long seconds = (millis - hours * 3600000L - minutes * 60000L) / 1000L;
        StringBuffer buffer = new StringBuffer();
        timeText = "";
        // Hours appear only from one hour up and are not zero-padded, so 3725000 ms gives 1:02:05.
        if (hours > 0L) {
            buffer = buffer.append(hours).append(':');
        }
        timeText = buffer.append(minutes / 10L).append(minutes % 10L).append(':')
                .append(seconds / 10L).append(seconds % 10L).toString();
    }

    static long computeScore(int stage, long time, int bonusA, int bonusB, int penalty)
    {
        // This matches the rows on the result screen. For example, 250000 ms, 2 fifties, 1 hundred
        // and 1 retry gives 7500 + 100 + 100 - 100 = 7600. A negative total becomes 0.
        long timeBonus = 10000L - time / 100L;
        if (timeBonus < 0L) {
            timeBonus = 0L;
        }
        long total = timeBonus + 50 * bonusA + 100 * bonusB - 100 * penalty;
        return total > 0L ? total : 0L;
    }

    static int drawRankIcon(boolean useBestScore, int levelIdx, int x, int y, long score)
    {
        long value;
        if (useBestScore) {
            value = bestScores[levelIdx];
        } else {
            value = score;
        }
        int rank;
        // A value of at least threshold A draws frame 4, at least B draws frame 5, and below B or
        // zero draws frame 6. The return value is 0 to 2, which drawResultScreen adds to string
        // 90.
        if (value != 0L) {
            // Level 0 with 8000 lies between 7851 and 9050, so frame 5 is drawn and 1 is returned.
            // A stored best of -1 falls below both thresholds.
            if (value >= scoreThresholdsA[levelIdx]) rank = 4;
            else if (value >= scoreThresholdsB[levelIdx]) rank = 5;
            else rank = 6;
        } else {
            rank = 6;
        }
        // Drawn through sprites[9], the same sheet the projectile uses.
        sprites[9].drawInViewOrScreen(rank, x, y, 0, viewport, true);
        return rank - 4;
    }

    void drawBackground() {
        screenGraphics.setColor(0xffffff);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        if (logoImage != null){
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();

            // After the first loads, the logo is shifted up 93 pixels and a 155-pixel-tall band is
            // shown. The caller's clip is restored afterwards.
            if (stateId != 0 && stateId != 10 && stateId != 14) {
            screenGraphics.clipRect(52, 82, 136, 155); //Limiting drawing area
            screenGraphics.drawImage(logoImage, 52, 82 - 93, Graphics.TOP | Graphics.LEFT);
            }
            else {
            screenGraphics.clipRect(52, 113, 136, 93); //Limiting drawing area
            screenGraphics.drawImage(logoImage, 52, 113, Graphics.TOP | Graphics.LEFT);
            }
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    void drawProgressBar(int filled)
    {
        screenGraphics.setColor(255, 255, 255);
        // The bar sits at three quarters of the height plus 20, which is y 260 on a 320-pixel
        // screen.
        screenGraphics.drawRect(screenWidth >> 2, (screenHeight >> 2) * 3 + 20, screenWidth >> 1, 15);
        // filled runs from 0 to 5. Each step is a fifth of half the width, 24 pixels on a
        // 240-pixel screen.
        screenGraphics.fillRect(screenWidth >> 2, (screenHeight >> 2) * 3 + 20, ((screenWidth >> 1) / 5) * filled, 15);
        // The caption needs the strings, so it is left out until state 0's step has loaded them.
        if (strings != null && strings[44] != null) {
            screenGraphics.drawString(strings[44], screenWidth >> 1, (screenHeight >> 2) * 3 + 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    void drawBlackScreen()
    {
        screenGraphics.setColor(0, 0, 0);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        hud.setStyle((byte)0, 0);
        // String 44 is drawn at the centre point of the screen.
        hud.drawLineAt(44, screenWidth >> 1, screenHeight >> 1, 12, viewport, -1, false);
    }

    void initTimeTables()
    {
        // For each level, A is above B, so the rank tests run from best to worst.
        scoreThresholdsA[0] = 9050;
        scoreThresholdsA[1] = 8800;
        scoreThresholdsA[2] = 8261;
        scoreThresholdsA[3] = 8301;
        scoreThresholdsA[4] = 7771;
        scoreThresholdsA[5] = 7061;
        scoreThresholdsB[0] = 7851;
        scoreThresholdsB[1] = 6811;
        scoreThresholdsB[2] = 6061;
        scoreThresholdsB[3] = 6161;
        scoreThresholdsB[4] = 6501;
        scoreThresholdsB[5] = 5471;
    }

    void updateSaveCheck()
    {
        if (anyKeyHeld()) {
            stateId = 18;
            clearKeys();
            return;
        }
    }

    void drawCredits()
    {
        hud.drawLineAt(95, viewport.width >> 1, viewport.height - 2, 24, viewport, -1, false);
    }

    void drawStatusBar(BoxPositioner box)
    {
        // The world is drawn without updating, and string 95 is added once actionPending is set.
        level.drawWorld(false);
        hud.drawPage(0, box.width >> 1, box.screenY, 12, box);
        if (actionPending) {
            hud.drawLineAt(95, box.width >> 1, box.height + 28 - 2, 24, box, -1, false);
        }
    }

    void updateIntro()
    {
        // The flag is set before the test, so any held key leaves at once and starts the
        // one-second guard in updateTransition.
        actionPending = true;
        if (anyKeyHeld() && actionPending) {
            stateId = 6;
            resultRedrawRequested = true;
            lastTimeMark = currentTimeMillis();
            clearKeys();
            return;
        }
        else {
            hud.setStyle((byte)1, 0);
            hud.wrapText(43, viewport.width - 10, viewport.height - 10);
        }
    }

    static void createSoundPlayers()
    {
        soundPlayer.createPlayers();
    }

    public void showNotify()
    {
        // Any return to view forces the background to redraw, and on the retry screen it also
        // redraws the overlay.
        if (level != null) {
            level.needsBackgroundDraw = true;
            if (stateId == 8) {
                repaintRequested = true;
            }
        }
        // Only play without a running script unpauses by itself. Other states wait for the right
        // soft key.
        if (stateId == 1) {
            if (!engine.isBusy()) {
                paused = false;
                drawing = false;
            }
        }
    }

    public void hideNotify()
    {
        if (level != null) {
            level.needsBackgroundDraw = true;
        }
        // Hiding always pauses. During free play, the main menu is opened so play resumes behind
        // it.
        paused = true;
        if (stateId == 1 && !inMenu && !engine.isBusy()) {
            // keyState is cleared before enterMainMenu, so the menu opens with no key down.
            keyState = 0;
            menu.enterMainMenu();
        }
        clearKeys();
        soundPlayer.stopCurrent();
    }

    static void writeByte(byte value)
    {
        // There is no bounds check, so writing past 2777 bytes throws.
        byteBuffer[bufferPos ++] = value;
    }

    static void writeBool(boolean value)
    {
        writeByte((byte)(value ? 1 : 0));
    }

    static void writeInt(int value)
    {
        // Little-endian, so 0x12345678 is written as 78 56 34 12.
        writeByte((byte)(value & 0xFF));
        writeByte((byte)((value >> 8) & 0xFF));
        writeByte((byte)((value >> 16) & 0xFF));
        writeByte((byte)((value >> 24) & 0xFF));
    }

    static void writeLong(long value)
    {
        // The same low-byte-first order over eight bytes, so 1 is written as 01 followed by seven
        // zeros.
        writeByte((byte)(value & 0xFFL));
        writeByte((byte)((value >> 8) & 0xFFL));
        writeByte((byte)((value >> 16) & 0xFFL));
        writeByte((byte)((value >> 24) & 0xFFL));
        writeByte((byte)((value >> 32) & 0xFFL));
        writeByte((byte)((value >> 40) & 0xFFL));
        writeByte((byte)((value >> 48) & 0xFFL));
        writeByte((byte)((value >> 56) & 0xFFL));
    }

    static void writeBytes(byte[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            writeByte(values[i]);
        }
    }

    static void writeShorts(short[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            short value = values[i];
            writeByte((byte)(value & 0xFF));
            // The shift keeps the sign, but the byte cast takes its low 8 bits, which are the high
            // byte: -2 (0xFFFE) is written FE FF.
            writeByte((byte)(value >> 8));
        }
    }

    static void writeIntArray(int[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            writeInt(values[i]);
        }
    }

    static void writeLongArray(long[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            writeLong(values[i]);
        }
    }

    static byte readSaveByte()
    {
        return byteBuffer[bufferPos ++];
    }

    static boolean readBoolFromSave()
    {
        return readSaveByte() == 1;
    }

    static int readSaveInt()
    {
        // Bytes come low first, matching writeInt.
        int b0 = readSaveByte() & 0xFF;
        int b1 = readSaveByte() & 0xFF;
        int b2 = readSaveByte() & 0xFF;
        int b3 = readSaveByte() & 0xFF;
        return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
    }

    static long readSaveLong()
    {
        int b0 = readSaveByte() & 0xFF;
        int b1 = readSaveByte() & 0xFF;
        int b2 = readSaveByte() & 0xFF;
        int b3 = readSaveByte() & 0xFF;
        int b4 = readSaveByte() & 0xFF;
        int b5 = readSaveByte() & 0xFF;
        int b6 = readSaveByte() & 0xFF;
        // The last byte is read inline here. b0 to b2 shifted as ints stay below 2^24, so they
        // join the long without sign problems.
        return (long)(readSaveByte() & 0xFF) << 56 | (long)b6 << 48 | (long)b5 << 40 |
                (long)b4 << 32 | (long)b3 << 24 | b2 << 16 |
                b1 << 8 | b0;
    }

    static void readSaveBytes(byte[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            values[i] = readSaveByte();
        }
    }

    static void readSaveIntArray(int[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            values[i] = readSaveInt();
        }
    }

    static void readSaveShorts(short[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            // Low byte first, matching writeShorts, so FE FF gives -2.
            int low = readSaveByte() & 0xFF;
            values[i] = (short)((readSaveByte() & 0xFF) << 8 | low);
        }
    }

    static void readSaveLongArray(long[] values, int count)
    {
        for (int i = 0; i < count; i++) {
            values[i] = readSaveLong();
        }
    }

    static boolean hasSaveRecord()
    {
        boolean found = true;
        try {
            // The store is created if missing. Only the first record is ever read, and any failure
            // reports no save, which causes the defaults to be written over it.
            RecordStore store = RecordStore.openRecordStore("mohadata240", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                byteBuffer = store.getRecord(enumeration.nextRecordId());
            } else {
                found = false;
            }
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex) {
            found = false;
        }
        return found;
    }

    static void writeRecord()
    {
        try {
            RecordStore store = RecordStore.openRecordStore("mohadata240", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                // This overwrites the first record in place, so the store holds at most one
                // record. Failures are swallowed, so a failed save is not reported.
                store.setRecord(enumeration.nextRecordId(), byteBuffer, 0, byteBuffer.length);
            } else {
                store.addRecord(byteBuffer, 0, byteBuffer.length);
            }
            enumeration.destroy();
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
}
