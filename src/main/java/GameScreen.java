import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's central state and screen driver. GameCanvas hands over to it in its state 11:
 * update() runs one frame of the current screen (vars[146]) and paintState() draws it.
 * The managers (GameLogic, GameView, GameController, MapController, PieceManager, SoundManager,
 * HudManager, Controller) keep their state here.
 */
public class GameScreen {

    // ---- menu rows: { type, selected item, (label, target row, action) x items } ----
    static final short SELECT = 0, LEVEL = 1, CONFIRM = 2, CHOICE = 3, TEXT = 4, LANGUAGE = 5, SCORES = 6, PAGE = 10;

    // actions run by SoundManager.runAction
    static final short START_LEVEL = 0, FREE_PLAY = 1, CONTINUE = 2, SOUND_ON = 3, SOUND_OFF = 4,
            SOUND_TOGGLE = 5, BUY = 6, RESUME = 7, QUIT_LEVEL = 8, MAIN_MENU = 9;

    // first row of each menu set in cycleTable: set 0 title, 1 main menu, 2 pause, 10 first-run language list
    static final int[] MENU_BASE = { 0, 2, 12, -1, -1, -1, -1, -1, -1, -1, 16 };
    // parent row of every row, per menu set (below -1: leave the menus)
    static final int[][] MENU_PARENTS = { { -2, 0 }, { -2, 0, 0, 0, 0, 0, 0, 5, 0, 0 },
            { -2, 0, 0, 0 }, {}, {}, {}, {}, {}, {}, {}, { 0 } };
    // question shown above a yes/no row, by cycleTable index
    static final short[] QUESTIONS = { -1, 272, -1, -1, -1, -1, -1, -1, -1, -1, -1, 271,
            -1, -1, 273, -1, -1 };

    /**
     * initAssets replaces rows MENU_BASE[1] + 7 and MENU_BASE[10] with one shared language list,
     * so those two rows only hold their contents until then.
     */
    static final short[][] cycleTable = {
        // set 0: 0 title, 1 sound question after the first language choice
        { SELECT, 0, 256, 0, MAIN_MENU },
        { CHOICE, 0, 257, -1, SOUND_ON, 260, -1, SOUND_OFF },
        // set 1: 0 main list, 1 level selector, 2 quick start, 3 help, 4 exit page, 5 options,
        //        6 level scores, 7 language, 8 loading, 9 quit question
        { SELECT, 0, 244, -1, FREE_PLAY, 245, 1, -1, 246, 5, -1, 247, 3, -1, 248, 6, -1, 250, 9, -1,
                251, 0, BUY },
        { LEVEL, 1, 252, -1, START_LEVEL, 252, -1, START_LEVEL, 252, -1, START_LEVEL, 252, -1, START_LEVEL,
                252, -1, START_LEVEL, 252, -1, START_LEVEL, 252, -1, START_LEVEL, 252, -1, START_LEVEL,
                252, -1, START_LEVEL, 252, -1, START_LEVEL, 252, -1, START_LEVEL },
        { CONFIRM, 0, 256, -1, CONTINUE, 244, -1, FREE_PLAY },
        { TEXT, 0, 267, 0, -1 },
        { PAGE, 0, 268, -1, -1 },
        { SELECT, 0, 261, 5, SOUND_TOGGLE, 263, 7, -1 },
        { SCORES, 0, 252, 0, -1, 253, 0, -1 },
        { LANGUAGE, 0 },
        { TEXT, 0, 269, -1, -1 },
        { CHOICE, 0, 260, 0, -1, 257, 4, -1 },
        // set 2 (in game): 0 pause list, 1 help, 2 quit question, 3 options
        { SELECT, 0, 265, -1, RESUME, 247, 1, -1, 246, 3, -1, 266, 2, -1 },
        { TEXT, 0, 267, 0, -1 },
        { CHOICE, 0, 260, 0, -1, 257, -1, QUIT_LEVEL },
        { SELECT, 0, 261, 3, SOUND_TOGGLE },
        // set 10: 0 language list
        { LANGUAGE, 0 },
    };

    // advisor hints (text ids) for: debt, unhappy, long fire, long unrest, health, education,
    // leisure, little leisure, few roads, nothing can grow
    static final short[] HINTS = { 292, 293, 301, 302, 298, 300, 299, 296, 303, 304 };

    // ---- texts of this class, as canvas text indices ----
    static final int TXT_MONTHS = 342, TXT_FUNDS = 310, TXT_POPULATION = 311, TXT_WEEK = 312;

    Random random = new Random();

    GameCanvas canvas;
    Graphics graphics;
    Painter painter;
    MapLoader spriteFactory;

    /**
     * vars[146] picks the current screen: 9 in a level, 12 title, 13 loading, 14 result, 15 main
     * menu, 16 info screen, 20 first-run language list. vars[239] is the number of key events read
     * this frame.
     */
    int[] vars = new int[257];
    boolean[] flags = new boolean[80];
    SpriteImage[] sprites = new SpriteImage[75];
    SpriteImage[] fonts = new SpriteImage[9];
    SpriteImage[] hudSprites = new SpriteImage[4];
    SpriteImage[] tileSprites;
    /**
     * readKeys writes at most 7 events per frame (ids 0 to 5 and 7), so 16 slots are always
     * enough.
     */
    byte[] events = new byte[16];

    short width;
    short height;
    short viewWidth;
    short viewHeight;
    short scrollX;
    short scrollY;
    int left;
    int top;
    int right;
    int bottom;
    short[][] rects = new short[30][4];
    int rectCount;
    byte mapWidth;
    byte mapHeight;
    short[] tiles;
    int screenY;
    int gridSize;
    int cursorX;
    int cursorY;
    int cursor2;
    int mode;
    int menuX;

    // menus
    int menuRow;
    int pendingUp;
    boolean ready;
    boolean waitingForKey;
    int[] parentRows = MENU_PARENTS[0];
    // one map set: the pause list skips its items 1 and 4 (Controller.adjustValue)
    short[][] tileMap = new short[1][];
    int stage;
    int languageCount;
    int elapsed2;
    short questionText;

    // loading
    int subState;
    boolean loading;
    int mapId;

    // catalogue and building panel
    int selectedEntry;
    byte[] entryTiles = { -1 };
    short[] tempBuffer;

    // the level's scheduled events (read by MapController.loadState)
    byte[] kinds = new byte[0];
    short[] delays = new short[0];
    short[] offsets = new short[0];
    byte[] masks = new byte[0];
    int[] amounts = new int[0];
    byte[] levels;
    byte[] groups;
    byte[] colorIds;
    byte[] speeds;
    int[] baseValues;
    int[] durations;
    int[] xCoords;
    int[] yCoords;
    int[] widths;
    int[] heights;
    int[] angles;
    // scheduled event kinds and their names: fire, earthquake, meteors, looters, unrest, gas leak
    int[] eventKinds = { 0, 1, 2, 3, 4, 5 };
    int[] eventTitles = { 305, 306, 307, 309, 310, 311 };
    int title;

    // level parameters and score
    byte lives;
    byte leisureWeight;
    byte educationWeight;
    byte happinessWeight;
    byte healthWeight;
    int levelScore;
    int[] scores = new int[10];
    long gameTicks;
    long textPageTimer;

    // map data
    int archiveId;
    short[][] attributes;
    byte fillValue;
    short firstCount;
    short[][] entries;
    byte[] rawData;
    short[] scrollBuffer;
    long randomSeed;
    long tickCount;
    long weekTimer;
    long tileTimer;
    int weekOfMonth;
    int ringCursor;

    // units: 512 slots
    byte[][] unitDefs;
    byte[] unitIds = new byte[512];
    byte[] unitX = new byte[512];
    byte[] unitY = new byte[512];
    byte[] unitFlags = new byte[512];
    byte[] unitTimers = new byte[512];
    byte[] unitCounts;
    byte[] typeToIndex = new byte[262];
    int[] extraCosts = new int[0];
    int funds;
    int bgDirty;
    int blinkTime;
    int pressTime;
    long idleTicks;

    // live objects drawn by GameView
    int[] blockCells;
    AnimatedSprite[] blockSprites;
    byte[] blockTimers;
    int blockHintTimer;
    byte[] cursorCells;
    AnimatedSprite cursorFrom;
    AnimatedSprite cursorTo;
    int blinkTimer;
    int moveTimer;
    int[] dropCells;
    int dropTimer;
    AnimatedSprite bonusSprite;
    short[] bonusBox;
    int[] quakeCells;
    int[] markCells;
    int[] ringCells;
    AnimatedSprite[] ringSprites;
    int ringCount;
    int pendingRings;
    int[] slotCells;
    AnimatedSprite[] slotSprites;
    AnimatedSprite[] slotEffects;
    byte[] slotTimers;
    int slotHintTimer;
    byte shakeX;
    byte shakeY;
    long lastUpdate;
    byte[] spriteGroup;
    short[] spriteIndex;
    AnimatedSprite[] pieces;
    byte[][] pieceData;
    long spawnTimer;

    // messages: { type, text, p3, p4, title } each
    int[] messages = new int[40];
    int messageCount;
    int[] message;

    private long lastFrame;

    public GameScreen(GameCanvas canvas) {
        this.canvas = canvas;
        width = (short) canvas.screenWidth;
        height = (short) canvas.screenHeight;
    }

    /** Loads what the whole session needs once, then opens the first menu; GameCanvas calls it on every entry to its state 11. */
    public void initAssets() {
        // painter is null only before the first call, so the session assets below load once. Later
        // entries only reset the menus.
        boolean first = painter == null;
        if (first) {
            painter = new Painter(this);
            spriteFactory = new MapLoader(this);
            GameLogic.getInstance(this).loadSprites();
            GameController.getInstance(this).loadPopupImages();
            GameLogic.getInstance(this).loadUnitDefs();
            // Pairs of { sprites slot, pack image number }.
            short[] icons = { 22, 25098, 24, 25096, 33, 25102, 40, 25103, 49, 25101, 52, 25099, 64, 25097,
                    68, 25100, 70, 25104, 44, 25105 };
            for (int i = 0; i < icons.length; i += 2) {
                sprites[icons[i]] = getFont(null, icons[i + 1], (byte) -1, tempBuffer);
            }
            setProgress(10);
            // setupStage must raise subState on each call, or this loop never ends.
            while (subState < 40) {
                PieceManager.getInstance(this).setupStage();
            }
            vars[179] = MapController.getInstance(this).readLevelCount();
            // A stored 0 is read as 1.
            vars[142] = Math.max(1, canvas.getExtra(4));
            for (int i = 0; i < 10; i++) {
                scores[i] = canvas.getExtra(20 + i);
            }
            canvas.musicEnabled = canvas.getExtra(11) != 0;
            for (int i = 0; i < 6; i++) {
                if (GameCanvas.languageCodes[i] != null) {
                    languageCount++;
                }
            }
            // Row layout: { LANGUAGE, selected, then (label, target, action) per language }. Only
            // the action slot is filled, with the language's index. For example, with languages at
            // indices 0 and 2 the list has 8 entries, and list[4] = 0, list[7] = 2.
            short[] list = new short[2 + 3 * languageCount];
            list[0] = LANGUAGE;
            for (int i = 0, n = 2; i < 6; i++) {
                if (GameCanvas.languageCodes[i] != null) {
                    list[n + 2] = (short) i;
                    n += 3;
                }
            }
            // Both rows share one array, so a change through either one shows in the other.
            cycleTable[MENU_BASE[1] + 7] = list;
            cycleTable[MENU_BASE[10]] = list;
        }
        // tiles is set only once a level has been loaded, so there are units to clear only then.
        if (tiles != null) {
            GameLogic.getInstance(this).clearUnits();
        }
        loading = false;
        flags[24] = false;
        // the first start's language list, else the title once, else (back from the buy screen) the main menu
        int set = canvas.savedLanguage == -1 ? 10 : first ? 0 : 1;
        vars[146] = set == 10 ? 20 : set == 0 ? 12 : 15;
        SoundManager.getInstance(this).selectMenuSet(set);
        SoundManager.getInstance(this).play(0);
        lastFrame = System.currentTimeMillis();
    }

    /** One frame: reads the keys into events, then runs the current screen. */
    public void update() {
        long now = System.currentTimeMillis();
        // The step is clamped to 0..250 ms. A long stall or a clock that goes backwards then moves
        // the game by at most a quarter second.
        int elapsed = (int) Math.min(250, Math.max(0, now - lastFrame));
        lastFrame = now;
        // Keys are read before the switch, so every screen sees this frame's presses exactly once.
        readKeys();
        switch (vars[146]) {
            case 12:
                if (vars[111] != 0 || menuRow != 0) {
                    SoundManager.getInstance(this).selectMenuSet(0);
                    SoundManager.getInstance(this).play(0);
                }
                menuInput();
                break;
            case 13:
                updateLoading();
                break;
            case 9:
                GameLogic.getInstance(this).tick(elapsed);
                break;
            case 14:
                GameController.getInstance(this).handleEventQueue(elapsed);
                break;
            case 16:
                // The first frame on this screen loads its images, and drawing waits for them
                // (paintState checks sprites[37] too). After that, any key ends the wait.
                if (sprites[37] == null) {
                    GameController.getInstance(this).loadInfoScreen();
                } else if (vars[239] > 0) {
                    waitingForKey = false;
                }
                GameController.getInstance(this).updateInfoScreen(elapsed);
                break;
            default:
                menuInput();
                break;
        }
    }

    public void paintState(Graphics g) {
        graphics = g;
        g.setClip(0, 0, width, height);
        switch (vars[146]) {
            case 9:
                MapController.getInstance(this).updateScroll();
                GameLogic.getInstance(this).paintGame();
                drawBars();
                break;
            case 14:
                GameController.getInstance(this).drawResultScreen();
                break;
            case 16:
                if (sprites[37] != null) {
                    GameController.getInstance(this).drawInfoScreen();
                }
                break;
            default:
                // Loaded on the first menu frame and kept for the rest of the session.
                if (sprites[72] == null) {
                    sprites[72] = new SpriteImage(canvas, this);
                    sprites[72].setImage(canvas, "FILE", 5400);
                }
                drawPanel(0, 0, width, height, 0x2A6E3C);
                painter.drawFrame(sprites[72], width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                GameView.getInstance(this).drawHud();
                short[] row = cycleTable[vars[95]];
                if (row[0] == TEXT || row[0] == PAGE) {
                    drawLabel(vars[191], 2, height - 4, Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
        }
        // The managers may narrow the clip, so it is reset to the full screen for whatever draws
        // next.
        g.setClip(0, 0, width, height);
    }

    /** The game is hidden: in a level the pause menu opens. */
    public void pauseGame() {
        // The pause menu opens only in a level and only when flags 21, 34 and 40 are all clear, so
        // a second hide does not reopen it.
        if (vars[146] == 9 && !flags[21] && !flags[34] && !flags[40]) {
            flags[12] = false;
            flags[21] = true;
        }
        canvas.stopSound();
    }

    /** The game is shown again: animations restart, the map is redrawn and the music resumes. */
    public void resumeGame() {
        if (vars[146] == 9) {
            GameView.getInstance(this).redrawAll();
            MapController.getInstance(this).markDirty();
        } else {
            canvas.playSound(0);
        }
        // Without this, the first frame after showing would count the hidden time, up to the 250
        // ms clamp.
        lastFrame = System.currentTimeMillis();
    }

    // ---- keys ----

    private void readKeys() {
        GameCanvas c = canvas;
        int n = 0;
        // Event ids: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 back, 7 key 0. The arrows and the
        // keypad 2/8/4/6 give the same ids.
        if (c.upPressed || c.key2Pressed) {
            events[n++] = 0;
        }
        if (c.downPressed || c.key8Pressed) {
            events[n++] = 1;
        }
        if (c.leftPressed || c.key4Pressed) {
            events[n++] = 2;
        }
        if (c.rightPressed || c.key6Pressed) {
            events[n++] = 3;
        }
        if (c.firePressed || c.softLeftPressed) {
            events[n++] = 4;
        }
        if (c.softRightPressed) {
            events[n++] = 5;
        }
        if (c.key0Pressed) {
            events[n++] = 7;
        }
        vars[239] = n;
        // Press flags are cleared each frame, so a press counts in one frame only.
        c.upPressed = c.downPressed = c.leftPressed = c.rightPressed = c.firePressed = c.softLeftPressed = false;
        c.softRightPressed = c.key0Pressed = c.key2Pressed = c.key4Pressed = c.key5Pressed = c.key6Pressed = c.key8Pressed = false;
    }

    /** Menu keys: arrows move, fire or left soft key enters, right soft key goes back. */
    void menuInput() {
        Controller control = Controller.getInstance(this);
        for (int i = 0; i < vars[239]; i++) {
            int event = events[i];
            // Ids 0 to 3 become a step: 2 gives dx -1, 3 gives dx +1, 0 gives dy -1, 1 gives dy
            // +1.
            if (event < 4) {
                control.moveCursor(event == 2 ? -1 : event == 3 ? 1 : 0, event == 0 ? -1 : event == 1 ? 1 : 0);
            } else if (event == 4) {
                control.updateSelection();
            } else if (event == 5) {
                // In demo mode, back on a PAGE row buys instead of going back.
                if (canvas.demoMode && cycleTable[vars[95]][0] == PAGE) {
                    SoundManager.getInstance(this).runAction(BUY);
                } else {
                    control.handleBack();
                }
            }
        }
    }

    // ---- loading a level ----

    private void updateLoading() {
        // Records are written only when vars[142] has changed, not on every loading frame.
        if (canvas.getExtra(4) != vars[142]) {
            canvas.setExtra(4, vars[142]);
            canvas.saveRecords();
        }
        // flags[36] cancels the load and returns to the main menu.
        if (flags[36]) {
            if (tiles != null) {
                GameLogic.getInstance(this).clearUnits();
            }
            flags[36] = false;
            mode = 0;
            vars[146] = 15;
            SoundManager.getInstance(this).selectMenuSet(1);
            SoundManager.getInstance(this).play(0);
            return;
        }
        // The load runs one step per frame: the first call sets things up and sets progress 25,
        // then updateStage runs until 40, progress jumps to 66, loadLevelStep runs until 95, and
        // then the level starts. Each step must raise subState, or loading stalls.
        if (!loading) {
            loading = true;
            if (tiles != null) {
                GameLogic.getInstance(this).clearUnits();
            }
            // vars[180] == -1 means free play. Otherwise it is the level number, which also
            // indexes scores.
            mapId = vars[180] == -1 ? MapController.getInstance(this).loadFreePlay(-1)
                    : MapController.getInstance(this).resetAndLoad(vars[180]);
            GameController.getInstance(this).loadCategoryIcons();
            GameLogic.getInstance(this).resetState();
            PieceManager.getInstance(this).clearPieces();
            SoundManager.getInstance(this).selectMenuSet(1);
            SoundManager.getInstance(this).play(8);
            flags[24] = true;
            setProgress(25);
        } else if (subState < 40) {
            GameView.getInstance(this).updateStage();
        } else if (subState < 66) {
            setProgress(66);
        } else if (subState < 95) {
            GameLogic.getInstance(this).loadLevelStep(mapId);
        } else {
            loading = false;
            flags[24] = false;
            gridSize = mapWidth - 1;
            SoundManager.getInstance(this).selectMenuSet(-1);
            vars[146] = 9;
            MapController.getInstance(this).updateScroll();
            GameLogic.getInstance(this).clampCursor();
        }
    }

    public void setProgress(int step) {
        subState = step;
        // vars[110] mirrors the progress for drawing.
        vars[110] = step;
    }

    /** Resets what one run of a level counts. */
    public void resetCounters() {
        vars[161] = -1;
        vars[92] = 0;
        vars[101] = eventKinds.length;
        gameTicks = 0;
        messageCount = 0;
        message = null;
        flags[40] = false;
        flags[73] = false;
        flags[28] = false;
    }

    // ---- data ----

    /** A data block of the pack: the entry named name + id. */
    public byte[] loadBinary(int archive, String name, int id, int length) {
        // archive and length are not used. A missing entry gives null.
        BinaryResource entry = canvas.findEntry(name + id);
        return entry == null ? null : entry.data;
    }

    /**
     * Fills set[id] for each id (all ids when ids is null) with the image that attrs[id][0] names
     * for this sprite type, in the palette variant key[0] when the pack has one.
     */
    public SpriteImage[] buildSpriteSet(byte type, SpriteImage[] set, short[] ids, short[][] attrs, byte mode, short[] key) {
        // With ids null every index of attrs is loaded. Negative ids, slots already filled and
        // null attrs are skipped, so each image loads at most once.
        int count = ids == null ? attrs.length : ids.length;
        for (int i = 0; i < count; i++) {
            int id = ids == null ? i : ids[i];
            if (id >= 0 && set[id] == null && attrs[id] != null) {
                set[id] = loadPart("G" + type + "_" + attrs[id][0], key);
            }
        }
        return set;
    }

    /** One image of the pack by its number, in the palette variant key[0] when the pack has one. */
    public SpriteImage getFont(SpriteImage current, short id, byte mode, short[] key) {
        return loadPart("I" + id, key);
    }

    private SpriteImage loadPart(String name, short[] key) {
        SpriteImage part = new SpriteImage(canvas, this);
        // Falls back to the plain image when there is no key or no variant image.
        Image variant = key == null ? null : canvas.loadImage(name, name + "_" + key[0]);
        if (variant == null) {
            part.loadImage(name);
        } else {
            part.image = variant;
            part.width = variant.getWidth();
            part.height = variant.getHeight();
        }
        return part;
    }

    public void releaseSprite(SpriteImage[] set, int id) {
        set[id] = null;
    }

    /** Draw transform of a sprite part. */
    public int getTransform(short value) {
        // The low three bits give transforms 0..7. For example, 13 gives 5.
        return value & 7;
    }

    public void setRawData(byte[] data) {
        rawData = data;
    }

    /**
     * Redraws the map into the back buffer's rectangle (srcX, srcY, w, h); the buffer pixel (x, y)
     * shows the view pixel (x - dstX, y - dstY).
     */
    public void drawTiles(SpriteImage buffer, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        Graphics g = buffer.offscreenGraphics;
        g.setClip(srcX, srcY, w, h);
        g.setColor(0x1B4F2A);
        g.fillRect(srcX, srcY, w, h);
        if (tiles == null) {
            return;
        }
        GameLogic logic = GameLogic.getInstance(this);
        // A tile x starts at pixel x * 24 + vars[139] + dstX. The -1 takes in a partly visible
        // tile at the left or top edge, and also the rounding toward zero of negative division.
        // For example, srcX 50 with offsets 0 gives 50 / 24 - 1 = 1.
        int firstX = Math.max(0, (srcX - dstX - vars[139]) / 24 - 1);
        int firstY = Math.max(0, (srcY - dstY - vars[138]) / 24 - 1);
        // Stops once a tile's left edge is past the right edge of the rectangle, or the map ends.
        for (int x = firstX; x < mapWidth && x * 24 + vars[139] + dstX < srcX + w; x++) {
            for (int y = firstY; y < mapHeight && y * 24 + vars[138] + dstY < srcY + h; y++) {
                SpriteImage tile = tileImage(logic.getTile(x, y));
                if (tile != null && tile.image != null) {
                    g.drawImage(tile.image, x * 24 + vars[139] + dstX, y * 24 + vars[138] + dstY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The back buffer's clip is reset to the whole buffer for later draws.
        g.setClip(0, 0, buffer.width, buffer.height);
    }

    private SpriteImage tileImage(int tile) {
        // Unknown tile ids, or ids with no entry, draw nothing, and the background fill shows
        // instead.
        if (entries == null || tile < 0 || tile >= entries.length || entries[tile] == null) {
            return null;
        }
        int kind = entries[tile][0];
        return kind < 0 || kind >= tileSprites.length ? null : tileSprites[kind];
    }

    /** An animated tile changed its frame: its cell is drawn again. */
    public void redrawCell(short tile, int row, int col) {
        // row sets the horizontal position of the dirty rectangle and col the vertical one.
        MapController.getInstance(this).addDirtyRect(row * 24 + vars[139], col * 24 + vars[138], 24, 24);
    }

    /** Population weight of a growing building by the first view id of its group. */
    public int populationWeight(int viewId) {
        // View ids come in groups of four. For example, 101, 102 and 103 all clear to 100 and
        // weigh 4.
        switch (viewId & ~3) {
            case 100:
                return 4;
            case 104:
            case 112:
            case 116:
            case 120:
                return 2;
            case 108:
            case 124:
            case 128:
                return 3;
            case 132:
            case 136:
            case 140:
            case 144:
                return 1;
            default:
                return 0;
        }
    }

    public int nextRandom() {
        // Clearing the sign bit keeps the result in 0..Integer.MAX_VALUE.
        return random.nextInt() & 0x7FFFFFFF;
    }

    /** The unit in slot i is gone: its slot waits for the ring animation played on its cell. */
    public void markVisited(int i) {
        // Bit 0x40 marks the slot as waiting. pendingRings counts the rings not yet launched.
        unitFlags[i] |= 0x40;
        pendingRings++;
        GameView.getInstance(this).tryLaunchRing(i);
    }

    // ---- in game ----

    /**
     * The live city's weekly checks: the level is won at its target population and lost after
     * months of deep debt; the advisor's hints come every vars[21] weeks; big cities draw fires
     * and unrest each month.
     */
    public void updateCity(int elapsed) {
        // flags[28] lasts one frame only. flags[76] is one-shot: the checks below run once each
        // time it is set.
        flags[28] = false;
        gameTicks += elapsed;
        if (!flags[76]) {
            return;
        }
        flags[76] = false;
        MapController map = MapController.getInstance(this);
        // A win is checked first, so reaching the limit wins even in the week that bankruptcy
        // would also end the level.
        if (map.reachedLimit()) {
            endLevel(true);
        } else if (map.isBankrupt()) {
            endLevel(false);
        } else {
            if (map.isNearFull()) {
                addEvent(2, 290, 0);
            }
            if (map.isHintDue()) {
                boolean[] hints = { map.isInDebt(), map.isUnhappy(), map.fireLastsLong(), map.unrestLastsLong(),
                        map.needsHealth(), map.needsEducation(), map.needsLeisure(), map.hasLittleLeisure(),
                        map.needsMoreRoads(), map.cannotGrow() };
                // Only the first true check in HINTS order is shown, so debt outranks all the
                // other hints.
                for (int i = 0; i < hints.length; i++) {
                    if (hints[i]) {
                        addEvent(2, HINTS[i], 0);
                        break;
                    }
                }
            }
            if (weekOfMonth == 1) {
                GameView.getInstance(this).spawnMonthlyFire();
                GameView.getInstance(this).spawnMonthlyUnrest();
            }
        }
    }

    private void endLevel(boolean won) {
        flags[73] = won;
        // Clears the pause and message overlays, so none of them stays above the result screen.
        flags[12] = flags[21] = flags[34] = flags[40] = flags[47] = flags[62] = false;
        levelScore = MapController.getInstance(this).computeScore();
        // Free play (vars[180] -1) keeps no record. A level's score is saved in extra 20 + level,
        // and only when it beats the stored one.
        if (vars[180] >= 0 && levelScore > scores[vars[180]]) {
            scores[vars[180]] = levelScore;
            canvas.setExtra(20 + vars[180], levelScore);
            canvas.saveRecords();
        }
        GameController.getInstance(this).loadResultScreen();
        vars[146] = 14;
    }

    /** A scheduled event's warning was read: the event happens. */
    private void startEvent(int kind) {
        GameView view = GameView.getInstance(this);
        switch (kind) {
            case 0:
                view.spawnRandomFire();
                break;
            case 1:
                view.triggerQuake();
                break;
            case 2:
                view.triggerDrop();
                break;
            case 3:
                view.startLooting();
                break;
            case 4:
                view.spawnRandomBlock();
                break;
            default:
                startHazard();
                break;
        }
    }

    /** A gas leak under a random road cell: its marker blinks until a fire engine comes or it explodes. */
    private void startHazard() {
        // All cells are scanned from a random start with wraparound, stopping at the first road.
        // For example, on a 10 x 8 map with start 75, step 5 reaches cell 80, which is x 0, y 8 %
        // 8 = 0. Nothing happens when a marker is already placed or there is no road.
        int start = Math.abs(nextRandom()) % (mapWidth * mapHeight);
        GameLogic logic = GameLogic.getInstance(this);
        for (int i = 0; i < mapWidth * mapHeight && cursorCells[0] == -1; i++) {
            int x = (start + i) % mapWidth;
            int y = (start + i) / mapWidth % mapHeight;
            if (logic.isRoadTile(logic.getTile(x, y))) {
                cursorCells[0] = (byte) x;
                cursorCells[1] = (byte) y;
                moveTimer = 24;
                cursorFrom.play();
            }
        }
    }

    public void addEvent(int type, int text, int param) {
        queueEvent(type, text, param, 0);
    }

    /** Queues a message; a scheduled event's message (p4 7) keeps the event's title. */
    public void queueEvent(int type, int text, int p3, int p4) {
        // Holds 8 messages of 5 ints each. Messages beyond that are dropped.
        if (messageCount < messages.length / 5) {
            int at = messageCount++ * 5;
            messages[at] = type;
            messages[at + 1] = text;
            messages[at + 2] = p3;
            messages[at + 3] = p4;
            // The title is the one current when the message is queued, not when it is shown.
            messages[at + 4] = title;
        }
    }

    /** Shows the next queued message when none is on screen. */
    public void dequeueEvent() {
        // Only one message is on screen at a time. flags[40] also stops vars[20] from being
        // overwritten before closeMessage restores it.
        if (flags[40] || messageCount == 0) {
            return;
        }
        message = new int[5];
        System.arraycopy(messages, 0, message, 0, 5);
        // The remaining messages move up one place, so the queue stays first in, first out.
        System.arraycopy(messages, 5, messages, 0, --messageCount * 5);
        flags[12] = false;
        flags[40] = true;
        // The bottom bar text is saved in vars[20] while the message shows.
        vars[20] = vars[36];
        vars[36] = 291;
    }

    /** The message on screen is read; a scheduled event's warning starts that event. */
    void closeMessage() {
        flags[40] = false;
        vars[36] = vars[20];
        // The event to start is found by the title stored with the message. Every kind whose title
        // matches is started.
        if (message[3] == 7) {
            for (int j = 0; j < eventTitles.length; j++) {
                if (eventTitles[j] == message[4]) {
                    startEvent(eventKinds[j]);
                }
            }
        }
        GameView.getInstance(this).commitSelection();
        // Shows the next queued message, if there is one.
        dequeueEvent();
    }

    /** Drops the commands of this frame that are not read yet. */
    public void clearKeyEvents() {
        vars[239] = 0;
    }

    /** Leaves the menus from their root row. */
    public void finishState() {
        SoundManager.getInstance(this).play(-1);
    }

    private void drawBars() {
        painter.setClipRect(0, 0, width, height);
        drawPanel(0, 0, width, 24, 0x203040);
        drawPanel(0, height - 15, width, 15, 0x203040);
        int style = 20;
        // vars[237] counts from 1, so month 1 uses text TXT_MONTHS.
        drawText(canvas.getText(TXT_MONTHS + vars[237] - 1) + " " + vars[245] + " " + canvas.getText(TXT_WEEK) + weekOfMonth,
                2, 1, Graphics.TOP | Graphics.LEFT, style);
        drawText(canvas.getText(TXT_FUNDS) + funds, 2, 12, Graphics.TOP | Graphics.LEFT, style);
        drawText(canvas.getText(TXT_POPULATION) + vars[224], width - 2, 12, Graphics.TOP | Graphics.RIGHT, style);
        painter.drawFrame(sprites[74], 2, height - 13, Graphics.TOP | Graphics.LEFT);
        drawText(text(vars[36]), width - 2, height - 1, Graphics.BOTTOM | Graphics.RIGHT, style);
    }

    // ---- text and drawing helpers ----

    String text(int id) {
        // -1 gives an empty string. Every other id goes through IdRemapper before lookup.
        return id == -1 ? "" : canvas.getText(IdRemapper.remapPrimary(id));
    }

    public int getFontHeight() {
        return canvas.smallCharHeight + 2;
    }

    public int textWidth(String s) {
        return canvas.measureText(s, 0, false);
    }

    public int textWidthById(int id) {
        return textWidth(text(id));
    }

    public int countTextLines(int id, int w) {
        return canvas.wrapText(text(id), w, 16, 0).length;
    }

    public void drawText(String s, int x, int y, int anchor) {
        drawText(s, x, y, anchor, 16);
    }

    private void drawText(String s, int x, int y, int anchor, int style) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // canvas.drawText takes a top-left position, so the anchor is turned into one here.
            x -= textWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= getFontHeight() >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getFontHeight();
        }
        canvas.drawText(graphics, s, x, y + 1, 0, style, 0, 0);
        // canvas.drawText may leave a narrower clip behind.
        graphics.setClip(0, 0, width, height);
    }

    public void drawLabel(int id, int x, int y, int anchor) {
        drawText(text(id), x, y, anchor);
    }

    public void drawLabelId(String label, int spacing, int maxWidth, int x, int y, int anchor) {
        drawText(label, x, y, anchor);
    }

    public void drawNumber(int n, int x, int y, int anchor) {
        drawText("" + n, x, y, anchor);
    }

    /** Wrapped text in the box (x, y, w, h) from line firstLine on; HCENTER centres each line, VCENTER the block. */
    public void drawWrappedDefault(int id, int x, int y, int w, int h, int firstLine, int anchor) {
        String[] lines = canvas.wrapText(text(id), w, 16, 0);
        int pitch = getFontHeight() + 3;
        // At least one line is drawn even when the box is shorter than one line. For example, h 60
        // with a 12 px font gives a pitch of 15 and 4 lines.
        int count = Math.max(1, Math.min(lines.length - firstLine, h / pitch));
        if ((anchor & Graphics.VCENTER) != 0) {
            y += (h - count * pitch) >> 1;
        }
        for (int i = firstLine; i < lines.length && i < firstLine + count; i++) {
            int lineX = (anchor & Graphics.HCENTER) != 0 ? x + ((w - textWidth(lines[i])) >> 1) : x;
            drawText(lines[i], lineX, y + (i - firstLine) * pitch, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(int x, int y, int w, int h) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0x203040);
        // drawRect covers w + 1 pixels, so w - 1 keeps the frame inside w.
        graphics.drawRect(x, y, w - 1, h - 1);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public void drawPanel(int x, int y, int w, int h, int color) {
        graphics.setClip(0, 0, width, height);
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    public void drawBorderedSprite(SpriteImage s, int x, int y, int outer, int inner) {
        // A 2 px outer and a 1 px inner border around the sprite.
        drawPanel(x - 2, y - 2, s.getWidth() + 4, s.getHeight() + 4, outer);
        drawPanel(x - 1, y - 1, s.getWidth() + 2, s.getHeight() + 2, inner);
        painter.drawFrame(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
