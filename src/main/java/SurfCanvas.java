/*
 * Runs the whole game inside one full-screen MIDP canvas. A thread started by the constructor
 * calls repaint and serviceRepaints about every 70 ms, and each paint latches the keys, advances a
 * numbered state machine and draws the frame; the states cover boot loading, splash and credits,
 * menus, level loading, play, death, results and the store. Most fields are static and shared with
 * Actor, Surfer and Sprite, so the order in which states call loaders, camera updates and draw
 * routines matters. Resource files are read whole, LZMA-decoded in memory and parsed through one
 * shared DataInputStream, one small step per frame so the loading bar keeps moving. Tile maps are
 * drawn into a wrap-around 336 by 240 back buffer, saves go to a 512-byte record, and sounds play
 * through Mobile Media API players.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the frame loop in run. The PlayerListener callback lets playerUpdate count
 * down loops and stop a sound when its media ends.
 */
public final class SurfCanvas extends Canvas implements Runnable, PlayerListener {
    public static GloftSUUP app;
    public static Graphics gfx;
    /**
     * Current state of the machine in updateState. setState changes it and also clears input and
     * marks the menu dirty.
     */
    public static int state;
    /**
     * Frame counter bumped by every paint. State 21 undoes its own bump, and drawMenuItem uses
     * tick % 10 to blink the store marker.
     */
    public static int tick;
    public static boolean running = true;
    public static long now;
    public static long frameStart;
    public static boolean paused = false;
    /**
     * Bit mask of HUD parts to repaint: 1 the digits of counter 0, 2 the counter 1 frame, 4 and 8
     * the counter 2 digits and the counter 3 marks, 0x10 one fixed frame. The value 31 sets all
     * five bits and also repaints the whole strip.
     */
    public static int hudDirty;
    public static Actor[] hudItems;
    /**
     * Five values per HUD item, passed in order to Actor.init by initHudItems; three items make
     * fifteen values.
     */
    public static int[] hudItemParams = {3, 26, 0, 48, 0, 3, 27, 1, 125, 0, 3, 1, 2, 234, 0};
    public static int hudAnimFrame;
    public static int cameraX;
    public static int cameraY;
    /**
     * 336 by 240 image used as a torus: map cells are drawn at positions taken modulo its size,
     * and drawScrollingBackground copies up to four pieces to the screen. 336 is 21 columns and
     * 240 is 15 rows of 16-pixel cells.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static Image[] tileImages;
    public static int[] tilesPerRow;
    /**
     * Per-layer cell arrays from loadMapStep. Layers 0 and 1 hold one byte per cell (bit 7 mirrors
     * the tile, the low 7 bits pick it, 127 draws nothing); layer 2 holds collision values packed
     * two 4-bit cells per byte.
     */
    public static byte[][] mapLayers;
    boolean redrawAll;
    int layerCount;
    int[] layerWidths;
    int[] layerHeights;
    int[] layerPixelWidths;
    int[] layerPixelHeights;
    int[] layerIds;
    static int initLoadStep;
    public static byte reservedFlag;
    /**
     * Snapshot restored by startLevel(true): 0 and 1 player position, 2 scripted flag, 3 to 6
     * player counters, 7 Surfer.checkpointBonus, 8 to 10 scoreCounts[0], [2] and [1].
     */
    public static int[] checkpoint = new int[11];
    /**
     * Only indices 3, 4 and 5 are used. They seed player counters 1, 0 and 2 when a level starts,
     * and state 23 copies counters 0 and 2 into them for the next level.
     */
    public static int[] startStats = new int[11];
    public static int messageId = -1;
    public static int messageTimer;
    /**
     * Inclusive range of map cells currently painted in the back buffer. updateViewport compares
     * it with the camera's range so it draws only the newly exposed columns and rows.
     */
    public static int drawnLeft;
    public static int drawnRight;
    public static int drawnTop;
    public static int drawnBottom;
    /**
     * Up to seven rails or ramps the player can ride. pathSegments keeps five ints per slot: left
     * x, its y, right x, its y, and a mode taken from the actor's state.
     */
    static Actor[] pathActors = new Actor[7];
    int[] pathSegments = new int[35];
    boolean leftHalf;
    /**
     * Frames counted after level loading reaches 100; play starts at 10.
     */
    public static int loadFrames = 0;
    /**
     * Level-end countdown for state 22: 0 means the sequence has not started, then 64 down to 1.
     */
    public static int finishTimer = 0;
    /**
     * Frames left of the black fade used when a scripted sequence is skipped.
     */
    public static int fadeFrames;
    public static int level;
    public static boolean playStartJingle;
    long timer;
    /**
     * Current height of the letterbox bars, kept between 0 and 28 by drawBannerBars.
     */
    public static int barHeight;
    public static boolean barsRetracting = true;
    static int[] viewRect = new int[4];
    /**
     * Point the camera should centre on. 160 and 106 are half of the 320 by 212 play area below
     * the 28-pixel HUD; updateCamera resets the target to the current centre after each move, so
     * callers set it again every frame.
     */
    int targetX = 160;
    int targetY = 106;
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeFrames;
    public static Actor cameraSubject;
    /**
     * Cleared by setFollowFlags(..., false) and set back to true after every gameplay frame, so an
     * instant camera jump lasts one frame.
     */
    static boolean smoothCamera = true;
    static boolean cameraSlow = false;
    /**
     * Base number of pixels the camera may move per frame on its main axis, added to the subject's
     * speed in updateCamera.
     */
    static int cameraSpeed = 6;
    static int loadStep;
    static int nextState;
    static int prevState;
    static int configSize;
    static byte[] configData;
    static String[] packNames;
    static int[] packSizes;
    // Four ints per entry: type and loaded flag, group mask, pack index, offset in pack.
    static int[] resourceTable;
    /**
     * Entry type in the low byte: 0 starts a sprite, 1 adds another image to the sprite above it,
     * 2 is a sound. Bit 0x100 marks the entry as loaded, and bit n of the second int puts it in
     * load group n.
     */
    static int resourceCount;
    public static byte[] glyphFlags;
    public static String[] texts;
    static Sprite[] sprites;
    public static short textPack = 0;
    public static boolean restartMusic;
    static int currentPack = -1;
    static int loadPhase = 1;
    /**
     * Byte position inside the currently open pack; readBytes skips forward from here to an
     * entry's offset.
     */
    static int packOffset = 0;
    /**
     * Count sprite and sound entries while loadResources walks the table, so the n-th type-0 entry
     * fills sprites[n] and the n-th sound fills soundData[n].
     */
    static int spriteIndex = 0;
    static int soundIndex = 0;
    static int progress;
    static int levelLoadStep;
    /**
     * Flags from the first byte of the scene file: bit 0 read by isWaveScene, bit 1 by
     * isScrollingScene, bit 2 by hasOverlayScene.
     */
    static int sceneFlags;
    static int mapLoadStep;
    static int tileLoadStep;
    static int zoneCount;
    static short[] zoneIds;
    static byte[] zoneTypes;
    static byte[] zoneLayerCounts;
    static short[][] zoneLayerIds;
    static byte[][] zoneCellCounts;
    static byte[][][] zoneCells;
    static int sceneLoadStep;
    /**
     * Key masks from keyCodeToMask. keyPressed replaces pressedKeys and heldKeys, keyRepeated adds
     * to heldKeys and keyReleased collects releases; paint copies them into the latched pair that
     * isPressed and isHeld read, so input stays fixed for the whole frame.
     */
    static int pressedKeys;
    static int latchedPressed;
    static int heldKeys;
    static int latchedHeld;
    static int releasedKeys;
    static DataInputStream input;
    static int loadIndex;
    static int entryCount;
    static int[] entryOffsets;
    public static Random random = new Random();
    /**
     * One row per menu id. Header values used by the code: [1] item count, [2] rows visible at
     * once, [3] default item, [4] y of the first row, [5] row spacing, [7] 1 when the left soft
     * key activates, [9] 1 when the right soft key goes back.
     */
    public static short[][] menus = {{0, 9, 5, 1, 90, 22, 3, 1, 2, 0, 93, 1, 94, 1, 96, 1, 98, 1, 97, 1, 141, 1, 142, 1,
            99, 1, 139, 1}, {0, 6, 6, 0, 75, 22, 3, 1, 4, 1, 169, 1, 141, 1, 142, 1, 170, 1, 171, 1, 139, 1},
            {0, 11, 6, 0, 80, 22, 3, 1, 4, 1, 149, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155, 1, 156, 1, 157, 1,
            158, 1, 159, 1},
            {0, 8, 6, 0, 80, 22, 3, 1, 4, 1, 160, 1, 161, 1, 162, 1, 163, 1, 164, 1, 165, 1, 166, 1, 167, 1},
            {0, 1, 1, 0, 120, 25, 3, 1, 2, 1, -1, 1}, {0, 3, 3, 0, 85, 22, 3, 1, 4, 1, 172, 1, 174, 1, 106, 1},
            {0, 1, 1, 0, 50, 0, 3, 0, 4, 1, -1, 1}, {0, 1, 1, 0, 70, 50, 3, 0, 4, 1, -1, 1},
            {0, 1, 1, 0, 110, 25, 3, 1, 4, 1, -1, 1}, {0, 3, 3, 0, 90, 22, 3, 1, 4, 1, 117, 1, 118, 1, 119, 1},
            {0, 11, 11, 0, 60, 14, 3, 0, 4, 1, 149, 1, 150, 1, 151, 1, 152, 1, 153, 1, 154, 1, 155, 1, 156, 1, 157, 1,
            158, 1, 159, 1}, {0, 2, 2, 0, 85, 22, 3, 1, 2, 1, 172, 1, 174, 1}};
    /**
     * Read from /Bin, one per main level: the index of the bonus level it unlocks, or -1. Bonus
     * level ids are that index plus 11, so index 0 means level 11.
     */
    public static int[] bonusLevels;
    public static int menuDepth;
    /**
     * Saved menu, scroll and selection per depth in [0], [1] and [2]; pushMenu writes and
     * returnFromMenu reads, up to five levels deep.
     */
    public static int[][] menuStack = new int[5][3];
    public static int menu;
    public static int selection;
    public static int scrollTop;
    public static int itemCount;
    /**
     * slideStep counts the 30 frames of the slide-out after a level pick; slideState is set to 10
     * when the slide starts and scales row movement in drawMenu.
     */
    public static int slideStep;
    public static int slideState;
    public static short[] menuItems;
    public static boolean menuDirty = true;
    public static boolean menuFullRedraw = true;
    /**
     * Text id of the popup drawn over the menus, or -1; noticeTimer counts its frames down in
     * drawNotice.
     */
    public static int noticeText = -1;
    public static int noticeTimer = 0;
    public static boolean noticeDismissed = false;
    /**
     * These shorts, vibrationOn and highScores are the persisted values, written in this order by
     * loadOrSaveRecord.
     */
    public static short unlockedLevels = 1;
    public static short bonusUnlocked = 0;
    public static short bonusCollected = 0;
    public static short extraState = 0;
    public static short progressState = 0;
    /**
     * Best score per main level 0 to 10, updated in state 23.
     */
    public static int[] highScores = new int[11];
    public static boolean showingEnding;
    public static boolean confirmQuit;
    public static boolean playingBonusDirect;
    public static int difficulty;
    public static int scrollFrames = 3;
    public static int scrollOffset = 0;
    public static int titleBarColor;
    public static int[] levelIcons;
    public static int iconFrame;
    public static int creditsHeight;
    public static int creditsLines;
    public static int creditsScroll;
    public static int helpPage;
    public static int scoreScroll;
    public static boolean confirmOpen;
    public static boolean helpOpen;
    public static int returnState;
    public static int totalTargets;
    public static int[] scoreCounts;
    public static short[] scoreIcons;
    public static int[] scoreValues;
    /**
     * Multipliers in tenths for score counts 0 and 2 at difficulty 0, 1 and 2: 5 halves them, 10
     * keeps them, 15 adds half.
     */
    public static final int[] difficultyMultipliers;
    public static int dialogText;
    public static int dialogTimer;
    /**
     * Pairs of first and last text id of the dialog played before main level n, at n * 2 and n * 2
     * + 1; updateDialog walks from the first to the last.
     */
    public static short[] dialogRanges;
    public static int dialogLine;
    public static String speakerName;
    public static String speakerTag;
    public static int speakerShown;
    public static String dialogBody;
    public static byte[] saveData;
    public static int savePos;
    public static boolean saveWriting;
    public static boolean vibrationOn;
    /**
     * Time the last vibration started, how many more are queued, and how long each lasts in
     * milliseconds.
     */
    public static long lastVibrate;
    public static int vibrateRepeats;
    public static int vibrateDuration;
    public static boolean cheatMode;
    public static int cheatStep;
    /**
     * Key masks that must be pressed in this order on the main menu; through keyCodeToMask these
     * are the keys j, h, v, n, h, v, n.
     */
    public static final int[] cheatSequence;
    public static final String[] storeKeys;
    public static final String valueNo;
    public static final String valueDelete;
    public static String[] storeUrls;
    public static boolean smsEnabled;
    public static int storePageCount;
    public static boolean endingFinished;
    public static String pendingUrl;
    public static boolean confirmLaunch;
    public static short storeVisited;
    public static short storePages;
    /**
     * One bit per store page: bit i means storeKeys[i] is offered there. Pages 0 to 2 show one
     * item each, 3 to 5 are lists, 6 the combined list and 7 the gift page.
     */
    public static short[] storeItems;
    public static int storePage;
    public static int storeSelection;
    public static int storeTicks;
    public static int storeScroll;
    public static int storeItemCount;
    public static int storeTitle;
    public static int contactSelection;
    public static int contactScroll;
    public static String codeInput;
    public static String phoneInput;
    /**
     * Start time of a contact request; updateStore gives up after 30 seconds in mode 6.
     */
    static long requestTime;
    public static int storeMode;
    /**
     * Modes to return to when the back key leaves a store sub-screen; storeModeDepth is the stack
     * height.
     */
    public static int[] storeModeStack;
    public static int storeModeDepth;
    public static int storeError;
    public static int storeHint;
    public static int hintWidth;
    public static int hintY;
    /**
     * Horizontal bounce of the page arrows, kept between 0 and 5 and reversed at each end.
     */
    public static int arrowOffset;
    public static int arrowDelta;
    public static int leftArrowFlash;
    public static int rightArrowFlash;
    /**
     * Raw sound files until createPlayer turns each into a realized Player and drops the bytes.
     */
    public static byte[][] soundData;
    public static boolean soundOn;
    private static int currentSound;
    private static int currentLoops;
    public static boolean soundEnded;
    public static boolean musicAllowed;
    /**
     * Sound and loop count remembered by suspendSound, or -1 when nothing is to resume.
     */
    public static int pausedSound;
    public static int pausedLoops;
    /**
     * One Player per sound index 0 to 8, created once and reused; stopping rewinds a player rather
     * than closing it.
     */
    private static Player[] players;
    /**
     * Sounds that suspendSound remembers so they can resume after the canvas is hidden.
     */
    public static final short[] resumableSounds;
    public static int lastMusic;
    /**
     * Shared state of the LZMA decoder below; loadResource is synchronized because these fields
     * are static.
     */
    static byte[] lzInput;
    static int lzInputLength;
    static long lzRange;
    static long lzCode;
    static int lzInputPos;
    static byte[] lzOutput;
    static short[] lzProbs;

    static {
        int[] offsets = {272, 54, 109, 65, 200, 73, 72, 130, 127, 147, 254, 141, 27, 207, 154, 196, 254, 185};
        titleBarColor = 3860223;
        levelIcons = new int[]{0, 2, 0, 2, 0, 1, 0, 0, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0};
        iconFrame = 0;
        helpPage = 0;
        scoreScroll = 0;
        confirmOpen = false;
        helpOpen = false;
        totalTargets = 0;
        scoreCounts = new int[4];
        scoreIcons = new short[]{2, 0, -8, 3, 29, -11, 2, 2, -8};
        scoreValues = new int[]{10, 100, 50, -100};
        difficultyMultipliers = new int[]{5, 10, 15};
        dialogText = -1;
        dialogTimer = -1;
        dialogRanges = new short[]{183, 183, 184, 184, 185, 190, 191, 197, 198, 204, 205, 208, 209, 211, 212, 216, 217,
                221, 222, 229, 230, 235};
        dialogLine = -1;
        speakerName = "";
        speakerShown = -1;
        saveData = null;
        cheatMode = false;
        cheatStep = 0;
        cheatSequence = new int[]{32768, 1024, 2048, 8192, 1024, 2048, 8192};
        // Suffixes of the URL-<key> application properties read by initStoreLinks. A key's position
        // in this array is also its bit in storeItems and its offset for store texts and icons.
        storeKeys = new String[]{"SUUP", "DOGZ", "STTH", "BBRK", "WH-AND1", "WH-LOST", "WH-RKRT", "WH", "BS-ASP3",
                "BS-MMN", "BS-BRBO", "BS", "OPERATOR", "ACTION", "RECOMMEND"};
        // Both are compared with upper-cased property values, so "no", "No" and "NO" all match.
        valueNo = new String("no").toUpperCase();
        valueDelete = new String("del").toUpperCase();
        pendingUrl = "";
        storeVisited = 0;
        codeInput = "";
        phoneInput = "";
        storeModeStack = new int[5];
        // Nine slots each for raw sound bytes and players, matching the sound indices passed to
        // playSound.
        soundData = new byte[9][];
        soundOn = false;
        currentSound = -1;
        currentLoops = 0;
        musicAllowed = true;
        pausedSound = -1;
        pausedLoops = 0;
        players = new Player[9];
        resumableSounds = new short[]{0, 8, 1};
        lastMusic = -1;
    }

    @Override
    public final void run() {
        // Frames are paced by busy-waiting with Thread.yield until 70 ms have passed since
        // frameStart. If the clock reads earlier than frameStart the wait ends at once instead of
        // stalling.
        while (running) {
            frameStart = System.currentTimeMillis();
            // Any exception thrown while painting is dropped so one bad frame does not stop the
            // loop.
            try {
                repaint();
                serviceRepaints();
            } catch (Exception ex) {
            }
            do {
                now = System.currentTimeMillis();
                Thread.yield();
            } while (now < frameStart + 70L && now >= frameStart);
        }
        // State 25 or a confirmed store launch clears running; only then is the MIDlet destroyed,
        // from this thread.
        app.destroyApp(true);
    }

    /**
     * Called from hideNotify. Stops sound, remembering resumable music, and clears keys so a key
     * held when the canvas was hidden does not register later; a second call does nothing while
     * paused.
     */
    private static void pauseGame() {
        if (paused) {
            return;
        }
        paused = true;
        suspendSound();
        clearKeys();
    }

    /**
     * Gameplay (17) and the level-end sequence (22) come back into the pause menu instead of
     * resuming play, and the whole screen and HUD are marked for redraw since the display may have
     * been covered.
     */
    private static void resumeGame() {
        if (!paused) {
            return;
        }
        paused = false;
        if (state == 17 || state == 22) {
            openMenu(1);
            setState(21);
        }
        menuDirty = true;
        menuFullRedraw = true;
        hudDirty = 31;
        resumeSoundState();
        // On the pause menu itself the cursor returns to its first item unless a confirm or help
        // screen is open.
        if (state == 21 && menu == 1 && !confirmOpen && !helpOpen) {
            selection = 0;
        }
        clearKeys();
    }

    @Override
    protected final void hideNotify() {
        pauseGame();
    }

    @Override
    protected final void showNotify() {
        resumeGame();
    }

    @Override
    public final void paint(Graphics graphics) {
        gfx = graphics;
        tick++;
        latchKeys();
        updateState();
        updateShake();
        updateVibration();
        if (cheatMode) {
            sprites[0].drawString(gfx, "CHEAT MODE", 5, 30, 0);
        }
        clearLatchedKeys();
    }

    /**
     * Starts in state 0; loading begins on the first paint driven by the new thread, not here.
     */
    public SurfCanvas(GloftSUUP midlet) {
        app = midlet;
        state = 0;
        setFullScreenMode(true);
        Display.getDisplay(app).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Reads the save record (mode 1) first, since textPack from it decides which text entry the
     * boot loader reads.
     */
    private void beginSession() {
        Actor.canvas = this;
        timer = 0L;
        loadOrSaveRecord(1);
        resetLoader();
    }

    /**
     * Repaints one column of the 28-pixel HUD strip by clipping the full background frame to x..x
     * + width, then restores the full-screen clip for later drawing.
     */
    private static void redrawHudBackground(int x, int width) {
        setClipRect(gfx, x, 0, width, 28);
        sprites[3].paintFrame(gfx, 0, 0, 0, 0, 0, 0, 0);
        setClipRect(gfx, 0, 0, 320, 240);
    }

    public static void requestRedraw(int flags) {
        hudDirty |= flags;
    }

    private static void initHudItems() {
        hudDirty = 31;
        hudItems = new Actor[3];
        for (int i = 0; i < 3; i++) {
            hudItems[i] = new Actor();
            hudItems[i].init(hudItemParams[i * 5], hudItemParams[i * 5 + 1], hudItemParams[i * 5 + 2],
                    hudItemParams[i * 5 + 3], hudItemParams[i * 5 + 4]);
        }
    }

    /**
     * Each dirty bit redraws only its own column, so a frame usually costs a few small draws.
     * Example: lives 23 draws digit frames 8 and 9 at x 91 and 98, frame 6 being digit 0.
     */
    public static void drawHud() {
        if (hudDirty == 31) {
            sprites[3].paintFrame(gfx, 0, 0, 0, 0, 0, 0, 0);
            sprites[3].paintFrame(gfx, 5, 0, 85, 0, 0, 0, 0);
            sprites[3].paintFrame(gfx, 28, 0, 179, 0, 0, 0, 0);
        }
        if ((hudDirty & 0x10) != 0) {
            sprites[3].paintFrame(gfx, 21, 0, 48, 0, 0, 0, 0);
            hudDirty &= ~0x10;
        }
        if ((hudDirty & 1) != 0) {
            // Negative counter values are shown as 0.
            int livesLeft = Actor.player.counters[0];
            if (livesLeft < 0) {
                livesLeft = 0;
            }
            redrawHudBackground(91, 15);
            if (livesLeft < 10) {
                sprites[3].paintFrame(gfx, 6 + livesLeft, 0, 91, 0, 0, 0, 0);
            } else {
                sprites[3].paintFrame(gfx, 6 + livesLeft / 10, 0, 91, 0, 0, 0, 0);
                sprites[3].paintFrame(gfx, 6 + livesLeft % 10, 0, 98, 0, 0, 0, 0);
            }
            hudDirty &= ~1;
        }
        if ((hudDirty & 2) != 0) {
            redrawHudBackground(125, 36);
            // Counter 1 picks frame 23 onward. Frame 23 (counter value 1) is animated and keeps
            // bit 2 set so it redraws every frame; other frames draw once and clear the bit.
            int frame = 23 + Actor.player.counters[1] - 1;
            if (frame != 23 || state == 21) {
                hudAnimFrame = 0;
            }
            sprites[3].paintFrame(gfx, frame, hudAnimFrame, 125, 0, 0, 0, 0);
            hudAnimFrame = (hudAnimFrame + 1) % sprites[3].frameCount(frame);
            if (frame != 23) {
                hudDirty &= ~2;
            }
        }
        // Either bit 4 or bit 8 redraws the two digits of counter 2; only bit 4 is cleared here,
        // and bit 8 is cleared by the next block.
        if ((hudDirty & 0xc) != 0) {
            redrawHudBackground(198, 18);
            int tens = Actor.player.counters[2] / 10;
            sprites[3].paintFrame(gfx, 6 + tens, 0, 198, 0, 0, 0, 0);
            int ones = Actor.player.counters[2] % 10;
            sprites[3].paintFrame(gfx, 6 + ones, 0, 205, 0, 0, 0, 0);
            hudDirty &= ~4;
        }
        if ((hudDirty & 8) != 0) {
            redrawHudBackground(234, 45);
            sprites[3].paintFrame(gfx, 29, 0, 234, 0, 0, 0, 0);
            // Bits 1 to 4 of counter 3 each add one overlay frame, 16 to 19, over frame 29.
            for (int bit = 1; bit < 5; bit++) {
                if ((Actor.player.counters[3] & 1 << bit) != 0) {
                    sprites[3].paintFrame(gfx, 16 + bit - 1, 0, 234, 0, 0, 0, 0);
                }
            }
            hudDirty &= ~8;
        }
        // The three HUD actors render every frame, whatever the dirty bits say.
        for (int i = 0; i < 3; i++) {
            hudItems[i].render(false);
        }
    }

    /**
     * The play area (320 by 212 at y 28) maps to a window of the 336 by 240 back buffer that may
     * wrap on either axis, so it is copied in one, two or four pieces.
     */
    private void drawScrollingBackground() {
        int viewX = cameraX + shakeX;
        int viewY = cameraY + shakeY;
        int px = viewX % 336;
        int py = viewY % 240;
        // Right and bottom edges of the window in buffer space; qx > px means no horizontal wrap.
        // Example: viewX 330 gives px 330 and qx 314, so a 6-pixel strip from x 330 and a
        // 314-pixel strip from x 0 are drawn side by side.
        int qx = (viewX + 320) % 336;
        int qy = (viewY + 212) % 240;
        if (qx > px) {
            if (qy > py) {
                drawTileRegion(gfx, px, py, 320, 212, 0, 28);
                return;
            }
            drawTileRegion(gfx, px, py, 320, 240 - py, 0, 28);
            // 268 - py is 28 plus the 240 - py rows already drawn from the lower part of the
            // buffer.
            drawTileRegion(gfx, px, 0, 320, qy, 0, 268 - py);
            return;
        }
        if (qy > py) {
            drawTileRegion(gfx, px, py, 336 - px, 212, 0, 28);
            drawTileRegion(gfx, 0, py, qx, 212, 336 - px, 28);
            return;
        }
        drawTileRegion(gfx, px, py, 336 - px, 240 - py, 0, 28);
        drawTileRegion(gfx, px, 0, 336 - px, qy, 0, 268 - py);
        drawTileRegion(gfx, 0, py, qx, 240 - py, 336 - px, 28);
        drawTileRegion(gfx, 0, 0, qx, qy, 336 - px, 268 - py);
    }

    /**
     * Copies one rectangle of the back buffer to the screen. The clip selects the destination, and
     * the image offset maps srcX/srcY onto dstX/dstY.
     */
    private static void drawTileRegion(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
        setClipRect(graphics, dstX, dstY, width, height);
        graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    private static void beginLoad() {
        initLoadStep = 1;
    }

    /**
     * Sub-steps of level setup, one per call from stepLevelLoad case 7; returns true only on step
     * 5, after the camera has been placed.
     */
    private boolean stepInitLoad() {
        boolean done = false;
        switch (initLoadStep) {
            case 1:
                resetScore();
                initLoadStep = 2;
                break;
            case 2:
                // Records the fresh player's start as the checkpoint, with counters 1, 0 and 2
                // taken from startStats, so a restart before any checkpoint returns here.
                Actor.resetActors(false);
                checkpoint[0] = Actor.player.posX;
                checkpoint[1] = Actor.player.posY;
                checkpoint[2] = Actor.player.scripted ? 1 : 0;
                checkpoint[3] = Actor.player.counters[1] = startStats[3];
                checkpoint[4] = Actor.player.counters[0] = startStats[4];
                checkpoint[5] = Actor.player.counters[2] = startStats[5];
                checkpoint[6] = 0;
                checkpoint[10] = 0;
                checkpoint[8] = 0;
                checkpoint[9] = 0;
                loadIndex = 0;
                initLoadStep = 3;
                break;
            case 3:
                initLoadStep = 4;
                break;
            case 4:
                {
                    // redrawAll makes the next renderFrame repaint the whole back buffer; the
                    // camera snaps to the player without smoothing.
                    redrawAll = true;
                    setCameraTarget(160, 106);
                    Actor.player.snapCamera(false);
                    updateCamera(false);
                    initLoadStep = 5;
                    break;
                }
            case 5:
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    /**
     * Restarts the current level: restore true goes back to the last checkpoint, false to the
     * level start. A new Surfer replaces the player in the same actor slot.
     */
    private void startLevel(boolean restore) {
        pausedSound = -1;
        lastMusic = -1;
        pausedLoops = 1;
        finishTimer = 0;
        checkpoint[4] = Actor.player.counters[0];
        barHeight = 0;
        int slot = Actor.player.slot;
        Actor.player = new Surfer();
        Actor.player.slot = slot;
        Actor.actors[slot] = Actor.player;
        Actor.flashTimer = 0;
        Actor.levelTicks = 0;
        // Actor.tileChanges holds pairs (cell index, old collision value); changes recorded after
        // checkpointChangeCount are undone for a restore, all of them otherwise.
        byte startIndex = 0;
        if (restore) {
            startIndex = Actor.checkpointChangeCount;
        }
        // Undo tile changes made after the checkpoint (or all of them).
        for (int i = startIndex; i < Actor.tileChangeCount; i++) {
            // Same nibble rule as getTileAt: even cell indexes live in the low 4 bits, odd ones in
            // the high 4 bits.
            if (Actor.tileChanges[i * 2] % 2 == 0) {
                mapLayers[2][Actor.tileChanges[i * 2] / 2] &= 0xf0;
                mapLayers[2][Actor.tileChanges[i * 2] / 2] |= (byte) (Actor.tileChanges[i * 2 + 1] & 0xf);
            } else {
                mapLayers[2][Actor.tileChanges[i * 2] / 2] &= 0xf;
                mapLayers[2][Actor.tileChanges[i * 2] / 2] |= (byte) ((Actor.tileChanges[i * 2 + 1] & 0xf) << 4);
            }
        }
        // The change list is cut back to the restored point so the same cells can be recorded
        // again.
        Actor.tileChangeCount = startIndex;
        // Every actor is marked unloaded and all triggers reset before resetActors, so the level
        // repopulates from scratch.
        for (int i = 0; i < Actor.actorCount; i++) {
            Actor.actorLoaded[i] = false;
        }
        for (int i = 0; i < Actor.triggerCount; i++) {
            Actor.triggers[i] = -1;
        }
        Actor.triggerIndex = 0;
        Actor.resetActors(restore);
        for (int i = 0; i < 7; i++) {
            pathActors[i] = null;
        }
        Actor.scriptActor.scripted = false;
        // Counter 1 is reset to 3 rather than taken from checkpoint[3]; the other counters and the
        // score counts come back from the snapshot.
        if (restore) {
            Actor.player.setPosition(checkpoint[0], checkpoint[1]);
            Actor.player.scripted = checkpoint[2] == 1;
            Actor.player.counters[1] = 3;
            Actor.player.counters[0] = checkpoint[4];
            Actor.player.counters[2] = checkpoint[5];
            Actor.player.counters[3] = checkpoint[6];
            Surfer.checkpointBonus = checkpoint[7];
            scoreCounts[0] = checkpoint[8];
            scoreCounts[2] = checkpoint[9];
            scoreCounts[1] = checkpoint[10];
        } else {
            checkpoint[0] = Actor.player.posX;
            checkpoint[1] = Actor.player.posY;
            checkpoint[2] = Actor.player.scripted ? 1 : 0;
            checkpoint[3] = Actor.player.counters[1] = startStats[3];
            checkpoint[4] = Actor.player.counters[0] = startStats[4];
            checkpoint[5] = Actor.player.counters[2] = startStats[5];
            Actor.player.counters[3] = 0;
            checkpoint[6] = 0;
            checkpoint[8] = 0;
            checkpoint[9] = 0;
            checkpoint[10] = 0;
            resetScore();
        }
        redrawAll = true;
        hudDirty = 31;
        messageId = -1;
        // The camera jumps to the player without smoothing; setFollowFlags also turns smoothing
        // off for the next gameplay frame.
        setCameraTarget(Actor.player.posX, Actor.player.posY);
        Actor.player.snapCamera(false);
        updateCamera(false);
        setFollowFlags(false, false, false);
        Actor.refreshActors();
    }

    /**
     * Draw order: HUD with the full clip, newly exposed cells into the back buffer, the buffer
     * onto the play area, actors clipped below the HUD, the optional overlay, the message popup
     * and finally the soft key icons.
     */
    private void renderFrame(Graphics graphics) {
        setClipRect(graphics, 0, 0, 320, 240);
        drawHud();
        updateViewport(redrawAll);
        drawScrollingBackground();
        redrawAll = false;
        setClipRect(graphics, 0, 28, 320, 212);
        Actor.drawAll(graphics);
        if (hasOverlayScene()) {
            Actor.drawOverlay(graphics);
        }
        drawPopup(graphics);
        setClipRect(graphics, 0, 0, 320, 240);
        drawSoftKeys(1, -1);
    }

    /**
     * Message 182 stays up for 10 frames; every other message stays for 40. In state
     * 17, 182 is the only message during which actors keep moving.
     */
    static void showMessage(int id) {
        messageId = id;
        messageTimer = id == 182 ? 10 : 40;
    }

    /**
     * FIRE ends a showing message early by setting the timer to 0, so the box draws one last
     * frame. messageTimer is decremented on every call and keeps falling below 0 once the message
     * is gone; state 17 treats any negative value as no message.
     */
    private static void drawPopup(Graphics graphics) {
        if (isPressed(Surfer.FIRE) && messageTimer > 0) {
            messageTimer = 0;
        }
        if (messageTimer-- < 0) {
            return;
        }
        if (messageId >= 0 && messageId < texts.length) {
            int textHeight = sprites[0].textHeight(texts[messageId], 200);
            setClipRect(graphics, 0, 0, 320, 240);
            graphics.setColor(16777215);
            // A rounded box 20 pixels taller than the wrapped text (200 wide) with a 1-pixel
            // border; the triangle blinks on 5 of every 10 frames.
            fillRoundRect(graphics, 55, 34, 210, textHeight + 20, 5, 5);
            graphics.setColor(6858980);
            fillRoundRect(graphics, 56, 35, 208, textHeight + 20 - 2, 5, 5);
            sprites[0].drawWrapped(graphics, texts[messageId], 60, 44, 200, Graphics.TOP | Graphics.LEFT);
            sprites[3].paintFrame(gfx, 31, 0, 60, 27, 0, 0, 0);
            if (messageTimer % 10 < 5) {
                graphics.setColor(16777215);
                fillTriangleShape(graphics, 255, 34 + textHeight + 20 - 7, 261, 34 + textHeight + 20 - 7, 258, 34 + textHeight + 20 - 7 + 3);
            }
            return;
        }
    }

    /**
     * Works in 16-pixel cells. The view spans cellX..cellX + 20 and cellY..cellY + 14, 21 columns
     * and 15 rows, which exactly fill the 336 by 240 back buffer, so each visible cell has its own
     * place in the wrap-around buffer.
     */
    private void updateViewport(boolean reset) {
        int viewX = cameraX + shakeX;
        int viewY = cameraY + shakeY;
        int cellX = viewX / 16;
        int cellY = viewY / 16;
        int cellRight = cellX + 19 + 1;
        int cellBottom = cellY + 13 + 1;
        if (reset) {
            drawMapRegion(cellX, cellY, cellRight, cellBottom);
            drawnLeft = cellX;
            drawnTop = cellY;
            drawnRight = cellRight;
            drawnBottom = cellBottom;
        }
        // Moving right draws the columns after the old right edge, moving left the columns before
        // the old left edge. Example: drawnLeft 10 and cellX 11 draw only column 31 (drawnRight 30
        // + 1 up to cellRight 31).
        if (drawnLeft != cellX) {
            int fromX;
            int toX;
            if (drawnLeft < cellX) {
                fromX = drawnRight + 1;
                toX = cellRight;
            } else {
                fromX = cellX;
                toX = drawnLeft - 1;
            }
            drawMapRegion(fromX, cellY, toX, cellBottom);
            drawnLeft = cellX;
            drawnRight = cellRight;
        }
        // Same rule for rows; a change in either drawn edge triggers it.
        if (drawnTop != cellY || drawnBottom != cellBottom) {
            int fromY;
            int toY;
            if (drawnTop < cellY) {
                fromY = drawnBottom + 1;
                toY = cellBottom;
            } else {
                fromY = cellY;
                toY = drawnTop - 1;
            }
            drawMapRegion(cellX, fromY, cellRight, toY);
            drawnTop = cellY;
            drawnBottom = cellBottom;
        }
    }

    // Draws map cells into the wrap-around back buffer.
    private void drawMapRegion(int x1, int y1, int x2, int y2) {
        // Coordinates are clamped to the map. On a looping map the right edge is left open because
        // columns past loopStart are remapped below.
        if (x1 < 0) {
            x1 = 0;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        if (x2 >= layerWidths[0] && !Actor.loopingMap) {
            x2 = layerWidths[0] - 1;
        }
        if (y2 >= layerHeights[0]) {
            y2 = layerHeights[0] - 1;
        }
        int py = y1 * 16 % 240;
        // Buffer positions start at the cell's pixel position modulo the buffer size and wrap as
        // the loops advance.
        int px = x1 * 16 % 336;
        setClipRect(backGraphics, 0, 0, 336, 240);
        // Only layers 0 and 1 are drawn, and layer 1 only when the map has more than one layer;
        // layer 2 holds collision values.
        int topLayer = mapLayers.length > 1 ? 1 : 0;
        for (int cy = y1; cy <= y2; cy++) {
            int dx = px;
            for (int cx = x1; cx <= x2; cx++) {
                int srcX = cx;
                // Remaps a column into the loop. Example: loopBase 10, loopLength 30 and cx 45
                // read column 10 + 35 % 30 = 15.
                if (Actor.loopingMap && cx >= Actor.loopStart) {
                    srcX = Actor.loopBase + (cx - Actor.loopBase) % Actor.loopLength;
                }
                int cellIndex = layerWidths[0] * cy + srcX;
                for (int layer = 0; layer <= topLayer; layer++) {
                    int tile = mapLayers[layer][cellIndex] & 0xff;
                    int flip = 0;
                    // Bit 7 selects transform 2, which in MIDP is TRANS_MIRROR, a left-right
                    // mirror.
                    if ((tile & 0x80) != 0) {
                        flip = 2;
                    }
                    int tileId = tile & 0x7f;
                    if (tileId != 127) {
                        // Tiles are numbered row by row in the tileset image. Example: 10 tiles
                        // per row and tileId 23 cut the 16 by 16 square at x 48, y 32.
                        int srcRow = tileId / tilesPerRow[0] * 16;
                        int srcCol = tileId % tilesPerRow[0] * 16;
                        backGraphics.drawRegion(tileImages[0], srcCol, srcRow, 16, 16, flip, dx, py, Graphics.TOP | Graphics.LEFT);
                    }
                }
                dx += 16;
                if (dx >= 336) {
                    dx -= 336;
                }
            }
            py += 16;
            if (py >= 240) {
                py -= 240;
            }
        }
    }

    /**
     * Collision value of a cell: 0..14, or -1 for the stored 15. Cells outside the map read as 3,
     * one of the isClearTile values.
     */
    final int getTileAt(int tx, int ty) {
        // Uses layer 2's size. Example: width 20 and (tx 5, ty 1) give idx 25, which is odd, so
        // the value is the high nibble of byte 12.
        int width = layerWidths[2];
        int height = layerHeights[2];
        if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
            int idx = width * ty + tx;
            int value;
            if ((idx & 1) == 0) {
                value = mapLayers[2][idx >> 1] & 0xf;
            } else {
                // The shift sign-extends the byte, but masking with 0xf keeps only the 4 wanted
                // bits.
                value = (byte) (mapLayers[2][idx >> 1] >> 4) & 0xf;
            }
            if (value == 15) {
                value = -1;
            }
            return value;
        }
        return 3;
    }

    /**
     * Writes one collision nibble; cells outside the layer are ignored. With record true, the
     * first write to a cell saves its old value in Actor.tileChanges so startLevel can undo it,
     * and later writes to the same cell keep that original value.
     */
    private void setTile(int tx, int ty, int value, boolean record) {
        int width = layerWidths[2];
        int height = layerHeights[2];
        if (tx >= 0 && tx < width && ty >= 0 && ty < height) {
            int idx = width * ty + tx;
            if (record) {
                boolean found = false;
                for (int i = 0; i < Actor.tileChangeCount; i++) {
                    if (Actor.tileChanges[i * 2] == idx) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Actor.tileChanges[Actor.tileChangeCount * 2] = (short) idx;
                    if (idx % 2 == 0) {
                        Actor.tileChanges[Actor.tileChangeCount * 2 + 1] = (short) (mapLayers[2][idx / 2] & 0xf);
                    } else {
                        Actor.tileChanges[Actor.tileChangeCount * 2 + 1] = (short) (mapLayers[2][idx / 2] >> 4 & 0xf);
                    }
                    Actor.tileChangeCount++;
                }
            }
            // Even cells use the low nibble and odd cells the high one; the other half of the byte
            // is kept.
            if (idx % 2 == 0) {
                mapLayers[2][idx / 2] &= 0xf0;
                mapLayers[2][idx / 2] |= (byte) (value & 0xf);
                return;
            }
            mapLayers[2][idx / 2] &= 0xf;
            mapLayers[2][idx / 2] |= (byte) ((value & 0xf) << 4);
            return;
        }
    }

    /**
     * Scrolling scenes have no collision: every point reads -1, which isClearTile treats as clear.
     */
    public final byte getTileTypeAtPixel(int px, int py) {
        if (isScrollingScene()) {
            return -1;
        }
        // The pixel bounds of layer 2 are checked here as well, so outside points return 3 without
        // calling getTileAt.
        if (px >= 0 && px < layerPixelWidths[2] && py >= 0 && py < layerPixelHeights[2]) {
            return (byte) getTileAt(px / 16, py / 16);
        }
        return 3;
    }

    /**
     * Types -1, 2 and 3 count as passable; every other value blocks.
     */
    public static final boolean isClearTile(int type) {
        return type == -1 || type == 3 || type == 2;
    }

    /**
     * Exact complement of isClearTile.
     */
    public static final boolean isBlockingTile(int type) {
        return type != -1 && type != 3 && type != 2;
    }

    /**
     * Writes one collision value into every cell touched by bounds (left, top, right, bottom in
     * pixels), both ends inclusive. record decides whether the old values are recorded for undo.
     */
    public static final void setTiles(int[] bounds, int value, boolean record) {
        // Example: bounds running from x 20 to 47 cover cell columns 1 and 2 (20 / 16 and 47 /
        // 16).
        int x1 = bounds[0] / 16;
        int x2 = bounds[2] / 16;
        int y1 = bounds[1] / 16;
        int y2 = bounds[3] / 16;
        for (int cx = x1; cx <= x2; cx++) {
            for (int cy = y1; cy <= y2; cy++) {
                GloftSUUP.canvas.setTile(cx, cy, value, record);
            }
        }
    }

    /**
     * unloadLevel sets pathActors to null; this recreates the seven slots before they are used
     * again.
     */
    public static void ensurePathSlots() {
        if (pathActors == null) {
            pathActors = new Actor[7];
        }
    }

    /**
     * Registers a rail or ramp actor. params[0] names the linked actor (for a rail, its other
     * end), which is spawned first when it is spawnable and not yet loaded.
     */
    public final void addPath(Actor actor) {
        short id = actor.params[0];
        if (!Actor.actorLoaded[id] && Actor.isSpawnable(id)) {
            Actor.spawn(id);
        }
        int slot;
        // Scans the filled slots from the front: a rail already stored under either of its ends,
        // or a ramp already stored, is not added twice. The scan ends at the first empty slot.
        for (slot = 0; slot < 7 && pathActors[slot] != null; slot++) {
            if (actor.type == Actor.RAIL) {
                if (actor == pathActors[slot] || Actor.actors[id] == pathActors[slot]) {
                    return;
                }
            } else if (actor.type == Actor.RAMP) {
                if (actor == pathActors[slot]) {
                    return;
                }
            } else {
                break;
            }
        }
        if (slot < 7) {
            pathActors[slot] = actor;
            if (actor.type == Actor.RAIL) {
                Actor other = Actor.actors[id];
                // Rail ends are stored with the smaller x first, so x1 <= x2 holds for clampToPath
                // and findPathSegment.
                if (actor.posX > other.posX) {
                    pathSegments[slot * 5] = other.posX;
                    pathSegments[slot * 5 + 1] = other.posY;
                    pathSegments[slot * 5 + 2] = actor.posX;
                    pathSegments[slot * 5 + 3] = actor.posY;
                } else {
                    pathSegments[slot * 5] = actor.posX;
                    pathSegments[slot * 5 + 1] = actor.posY;
                    pathSegments[slot * 5 + 2] = other.posX;
                    pathSegments[slot * 5 + 3] = other.posY;
                }
            } else if (actor.type == Actor.RAMP) {
                // A ramp runs from its bottom-left corner to its top-right corner, reading bounds
                // as left, top, right, bottom.
                pathSegments[slot * 5] = actor.bounds[0];
                pathSegments[slot * 5 + 1] = actor.bounds[3];
                pathSegments[slot * 5 + 2] = actor.bounds[2];
                pathSegments[slot * 5 + 3] = actor.bounds[1];
            }
            pathSegments[slot * 5 + 4] = actor.state;
        }
    }

    /**
     * Frees the slot holding this actor; a rail is also found through its linked end. Like
     * addPath, it spawns the linked actor first when needed.
     */
    public static void removePath(Actor actor) {
        short id = actor.params[0];
        if (!Actor.actorLoaded[id] && Actor.isSpawnable(id)) {
            Actor.spawn(id);
        }
        int slot;
        for (slot = 0; slot < 7 && (pathActors[slot] == null
                || (actor.type == Actor.RAIL ? actor != pathActors[slot] && Actor.actors[actor.params[0]] != pathActors[slot] : actor.type != Actor.RAMP || actor != pathActors[slot])); slot++) {
        }
        if (slot < 7) {
            pathActors[slot] = null;
        }
    }

    /**
     * Returns the y the actor may occupy at x on its path, or y unchanged when it has no path or x
     * lies beyond the segment. Between the ends the height is interpolated; example x1 0, y1 100,
     * x2 64, y2 36 and x 16 give (36 - 100) * 16 / 64 + 100 = 84.
     */
    public final int clampToPath(int x, int y, Actor actor) {
        if (actor.pathSlot < 0) {
            return y;
        }
        boolean flag = pathSegments[actor.pathSlot * 5 + 4] == 4;
        int x1 = pathSegments[actor.pathSlot * 5];
        int x2 = pathSegments[actor.pathSlot * 5 + 2];
        if (x > x2 || x < x1) {
            return y;
        }
        int y1 = pathSegments[actor.pathSlot * 5 + 1];
        int y2 = pathSegments[actor.pathSlot * 5 + 3];
        boolean rising = pathSegments[actor.pathSlot * 5 + 1] < pathSegments[actor.pathSlot * 5 + 3];
        int pathY;
        // At either end the actor is moved one pixel in x, left when y1 < y2 and right otherwise,
        // and that end's y is used.
        if (x == x2) {
            if (rising) {
                actor.posX--;
            } else {
                actor.posX++;
            }
            pathY = y2;
        } else if (x == x1) {
            if (rising) {
                actor.posX--;
            } else {
                actor.posX++;
            }
            pathY = y1;
        } else {
            pathY = (y2 - y1) * (x - x1) / (x2 - x1) + y1;
        }
        // Mode 4 snaps the actor onto the line (plus 2) when its top edge is above it; other modes
        // only stop y from going below the line.
        if (flag) {
            if (actor.bounds[1] < pathY) {
                return actor.snapToY(actor.state, actor.stateArg, actor.stateFrame, pathY, true) + 2;
            }
            return y;
        }
        if (y > pathY) {
            return pathY;
        }
        return y;
    }

    /**
     * Returns the y of the end whose x is nearer to x; on a tie the right end (x2) wins.
     */
    public final int pathEndAt(int x, int y, int slot) {
        if (slot < 0) {
            return y;
        }
        int x1 = pathSegments[slot * 5];
        int x2 = pathSegments[slot * 5 + 2];
        if (absValue(x1 - x) < absValue(x2 - x)) {
            return pathSegments[slot * 5 + 1];
        }
        return pathSegments[slot * 5 + 3];
    }

    /**
     * Same choice as pathEndAt, returning the end's x instead of its y.
     */
    public final int nearestPathEnd(int x, int slot) {
        if (slot < 0) {
            return x;
        }
        int x1 = pathSegments[slot * 5];
        int x2 = pathSegments[slot * 5 + 2];
        if (absValue(x1 - x) < absValue(x2 - x)) {
            return pathSegments[slot * 5];
        }
        return pathSegments[slot * 5 + 2];
    }

    /**
     * True when the point is on or below the path line within its x span. While the actor is
     * landing it also records in leftHalf whether x lies left of the middle, (x1 + x2) >> 1.
     */
    public final boolean isBelowPath(int x, int y, Actor actor) {
        if (actor.pathSlot < 0) {
            return false;
        }
        if (pathActors[actor.pathSlot] == null) {
            return false;
        }
        int x1 = pathSegments[actor.pathSlot * 5];
        int x2 = pathSegments[actor.pathSlot * 5 + 2];
        if (actor.isLanding()) {
            leftHalf = x < x1 + x2 >> 1;
        }
        if (x > x2 || x < x1) {
            return false;
        }
        int y1 = pathSegments[actor.pathSlot * 5 + 1];
        int y2 = pathSegments[actor.pathSlot * 5 + 3];
        if (y >= (y2 - y1) * (x - x1) / (x2 - x1) + y1) {
            return true;
        }
        return false;
    }

    /**
     * targetX and targetY equal the camera centre after updateCamera, so this tests whether a
     * point lies within 160 by 106 pixels of it, inside the play area.
     */
    public final boolean isInView(int x, int y) {
        if (absValue(targetX - x) < 160 && absValue(targetY - y) < 106) {
            return true;
        }
        return false;
    }

    /**
     * Walks from the first point toward the second in 4-pixel steps along the longer axis,
     * interpolating the other coordinate, and fails at the first sample whose tile is not clear.
     * Example: (0, 0) to (10, 2) samples x 0, 4 and 8; x 12 is outside the range, so the walk
     * stops.
     */
    public final boolean hasClearLine(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int cx = x1;
        int cy = y1;
        if (dx == 0 && dy == 0) {
            return true;
        }
        if (absValue(dx) > absValue(dy)) {
            while (isBetweenOrdered(cx, x1, x2)) {
                if (!isClearTile(getTileTypeAtPixel(cx, cy))) {
                    return false;
                }
                cx += dx > 0 ? 4 : -4;
                cy = (y2 - y1) * (cx - x1) / (x2 - x1) + y1;
            }
        } else {
            while (isBetweenOrdered(cy, y1, y2)) {
                if (!isClearTile(getTileTypeAtPixel(cx, cy))) {
                    return false;
                }
                cy += dy > 0 ? 4 : -4;
                cx = (x2 - x1) * (cy - y1) / (y2 - y1) + x1;
            }
        }
        return true;
    }

    /**
     * Picks the path slot whose line, at this x, is vertically nearest to y and reachable from (x,
     * y) by a clear vertical line; -1 when no path spans x. In scrolling scenes only paths whose
     * layer is 0 to 2 below px count.
     */
    public final int findPathSegment(int x, int y, int px) {
        int bestSlot = -1;
        int bestDist = Integer.MAX_VALUE;
        for (int slot = 0; slot < 7; slot++) {
            int dist;
            if (pathActors[slot] != null && (!isScrollingScene() || (dist = px - pathActors[slot].layer) >= 0 && dist <= 2)) {
                int x1 = pathSegments[slot * 5];
                int y1 = pathSegments[slot * 5 + 1];
                int x2 = pathSegments[slot * 5 + 2];
                int y2 = pathSegments[slot * 5 + 3];
                if (isWithinRange(x, x1, x2)) {
                    // Line height at x, the same interpolation as clampToPath.
                    int yAt = (y2 - y1) * (x - x1) / (x2 - x1) + y1;
                    if (hasClearLine(x, y, x, yAt) && absValue(y - yAt) < bestDist) {
                        bestDist = absValue(y - yAt);
                        bestSlot = slot;
                    }
                }
            }
        }
        return bestSlot;
    }

    /**
     * Binds the actor to the nearest usable path at its x. A ramp takes its mode here, 0 when the
     * ramp's state is 2 and 1 otherwise; rails keep the mode addPath stored.
     */
    public final boolean attachToPath(Actor actor) {
        int slot = findPathSegment(actor.posX, actor.bounds[1], actor.layer);
        if (slot == -1) {
            actor.pathSlot = -1;
            return false;
        }
        actor.pathSlot = slot;
        Actor path = pathActors[slot];
        if (path.type != Actor.RAIL) {
            pathSegments[slot * 5 + 4] = path.state == 2 ? 0 : 1;
        }
        return true;
    }

    private void clearMapArrays() {
        layerWidths = null;
        layerHeights = null;
        layerPixelWidths = null;
        layerPixelHeights = null;
    }

    /**
     * Runs in each frame of state 19. Until a death animation is set, the camera pans toward a
     * spot that puts the player near the middle; on arrival the scene type picks animation 28, 54
     * or 65 and sound 7 plays.
     */
    private static void updateDeathSequence() {
        if (Actor.player.isDead()) {
            if (Actor.player.state != 28 && Actor.player.state != 54 && Actor.player.state != 65) {
                if (Actor.player.hasFlag(Actor.HIDDEN)) {
                    Actor.player.setFlag(Actor.HIDDEN, false);
                }
                int targetX = Actor.player.posX - 160;
                int targetY = Actor.player.posY + Actor.player.offsetY - 150 + 28;
                int dx = targetX - cameraX;
                int dy = targetY - cameraY;
                int adx = dx >= 0 ? dx : -dx;
                int ady = dy >= 0 ? dy : -dy;
                // Pan speed is capped at 4 pixels per frame on the longer axis, the shorter one
                // scaled by an 8.8 fixed-point slope. Example: dx 40 and dy 10 give slope 64, so
                // the step is dx 4 and dy 4 * 64 >> 8 = 1.
                if (adx > ady) {
                    if (adx > 4) {
                        int slope = (dy << 8) / dx;
                        dy = (dx = dx > 0 ? 4 : -4) * slope >> 8;
                    }
                } else if (ady > 4) {
                    int slope = (dx << 8) / dy;
                    dx = (dy = dy > 0 ? 4 : -4) * slope >> 8;
                }
                cameraX += dx;
                cameraY += dy;
                if (cameraX == targetX && cameraY == targetY) {
                    if (isWaveScene()) {
                        Actor.player.setAnimation(28, 28, false);
                    } else if (isScrollingScene()) {
                        Actor.player.setAnimation(54, 54, false);
                    } else if (hasOverlayScene()) {
                        Actor.player.setAnimation(65, 65, false);
                    }
                    playSound(7, 1, true);
                    return;
                }
            } else {
                // Once the player's state is one of the three death animations, play continues in
                // state 18 while counter 0 is above 0, otherwise in state 20.
                if (Actor.player.counters[0] <= 0) {
                    setState(20);
                    return;
                }
                setState(18);
            }
        }
    }

    /**
     * Draws a 48-pixel disc centred slightly above the player's screen position (the 28-pixel HUD
     * offset minus 16), then the player on top of it.
     */
    private static void drawPlayerShadow() {
        gfx.setColor(16777215);
        gfx.fillArc(Actor.player.posX - cameraX - 24, Actor.player.posY + Actor.player.offsetY - cameraY - 24 + 28 - 16, 48, 48, 0, 360);
        Actor.player.draw(gfx);
    }

    /**
     * Visible lines are 220 / lineHeight + 1, counting one partial line; the scroll starts that
     * many lines negative so the text enters from below. Example: lineHeight 20 gives 12 lines and
     * creditsScroll -240.
     */
    private static void initCredits() {
        int lineHeight = sprites[0].lineHeight(0);
        creditsHeight = sprites[0].textHeight(texts[18], 300);
        creditsLines = 220 / lineHeight + 1;
        creditsScroll = -(creditsLines * sprites[0].lineHeight(0));
    }

    /**
     * Draws only the lines that can fall in the 220-pixel window from y 10. Example: lineHeight 20
     * and creditsScroll 50 give firstLine 2 at y 10 + 40 - 50 = 0, half hidden by the clip; while
     * the scroll is negative firstLine stays 0 and y sits below the window.
     */
    private static void stepCredits() {
        drawSoftKeys(-1, 0);
        setClipRect(gfx, 0, 10, 320, 220);
        int lineIndex = creditsScroll / sprites[0].lineHeight(0);
        int firstLine = lineIndex < 0 ? 0 : lineIndex;
        int y = 10 + firstLine * sprites[0].lineHeight(0) - creditsScroll;
        sprites[0].drawWrappedLines(gfx, texts[18], 160, y, 300, firstLine, creditsLines, Graphics.TOP | Graphics.HCENTER);
        creditsScroll += 2;
        setClipRect(gfx, 0, 0, 320, 240);
    }

    /**
     * One step of the current state per paint. States load in small steps and draw their own
     * frame; most change state through setState, which clears input so the key that caused a
     * change is not handled again by the new state.
     */
    private void updateState() {
        switch (state) {
            // States 0 and 1 run once each: the save is read, then /Config is loaded completely
            // within a single frame.
            case 0:
                beginSession();
                setState(1);
                return;
            case 1:
                loadConfig();
                setState(2);
                return;
            // Splash: timer counts frames of sprite 1's animation 0, and loading only begins after
            // its last frame. When loading ends, timer becomes a millisecond clock for the two
            // 3-second screens that follow.
            case 2:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                if (sprites[1] != null) {
                    sprites[1].paintFrame(gfx, 0, (int) timer, 160, 120, 0, 0, 0);
                }
                if (sprites[1] != null && timer < sprites[1].frameCount(0) - 1) {
                    timer += 1L;
                    return;
                }
                drawLoadingBar();
                if (stepBootLoad()) {
                    resetLoader();
                    timer = System.currentTimeMillis();
                    setState(3);
                    return;
                }
                break;
            case 3:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                sprites[1].paintFrame(gfx, 1, 0, 160, 120, 0, 0, 0);
                if (System.currentTimeMillis() - timer > 3000L) {
                    timer = System.currentTimeMillis();
                    setState(4);
                    return;
                }
                break;
            case 4:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                sprites[1].paintFrame(gfx, 2, 0, 160, 80, 0, 0, 0);
                sprites[0].drawWrapped(gfx, texts[16], 160, 130, 300, Graphics.TOP | Graphics.HCENTER);
                sprites[0].drawWrapped(gfx, texts[17], 160, 190, 300, Graphics.TOP | Graphics.HCENTER);
                if (System.currentTimeMillis() - timer > 3000L) {
                    initCredits();
                    timer = System.currentTimeMillis();
                    setState(5);
                    return;
                }
                break;
            // Credits scroll until they pass their height or the key with mask 131072 (key code
            // -7) skips them; then the sound question appears in state 9.
            case 5:
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                stepCredits();
                if (creditsScroll <= creditsHeight && !isPressed(131072)) {
                    break;
                }
                timer = 0L;
                openMenu(4);
                setState(9);
                return;
            // Transition loading started by beginTransition; stepLoad itself enters the next state
            // when finished.
            case 6:
                drawLoadingScreen(false);
                if (stepLoad()) {
                    loadFrames = 0;
                    menuDirty = true;
                    progress = 0;
                    return;
                }
                break;
            // Menu music (sound 0) is requested on every main menu frame; startSound ignores the
            // request while it already plays or while musicAllowed is false.
            case 8: {
                if (menu == 0) {
                    playSound(0, 1, restartMusic);
                }
                handleCheats();
                handleMenuInput();
                drawMenu(false);
                clearKeys();
                return;
            }
            // Mask 65536 (key code -6) turns sound on and 131072 turns it off; both lead to the
            // title screen.
            case 9: {
                drawMenu(false);
                if (isPressed(65536)) {
                    setState(12);
                    soundOn = true;
                    playSound(0, 1, true);
                } else if (isPressed(131072)) {
                    setState(12);
                    soundOn = false;
                }
                clearKeys();
                return;
            }
            // On FIRE, sprites 1 and 10, drawn by the splash and title states, are freed and their
            // group masks cleared so later group loads do not bring them back.
            case 12: {
                sprites[10].paintFrame(gfx, 0, 0, 0, 0, 0, 0, 0);
                sprites[9].paintFrame(gfx, 0, 0, 160, 3, 0, 0, 0);
                if (timer++ % 5L < 2L) {
                    sprites[0].drawWrapped(gfx, texts[104], 160, 210, 150, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (isPressed(Surfer.FIRE) || isHeld(Surfer.FIRE)) {
                    unloadEntry(1, -1, 0, true);
                    unloadEntry(10, -1, 0, true);
                    menuDirty = true;
                    openMenu(0);
                    setState(8);
                }
                clearKeys();
                return;
            }
            // progress is 0 when this state is entered, so the first frame only draws the loading
            // screen; from the second frame loadResources(21) is stepped once per frame until
            // group 21 is in.
            case 13:
                if (progress != 0 && loadResources(21)) {
                    progress = 100;
                    openStore();
                    setState(14);
                }
                drawLoadingScreen(false);
                progress += 15;
                return;
            case 14:
                if (updateStore()) {
                    drawStore();
                    return;
                }
                break;
            // Slide-out of the chosen menu row; drawMenu(true) returns true after 30 slide steps.
            // A main level picked from the level list goes through the difficulty menu (9) first,
            // otherwise the level loads.
            case 15:
                if (drawMenu(true)) {
                    if (level < 11 && menu != 9) {
                        openMenu(9);
                        setState(8);
                        return;
                    }
                    setState(16);
                    return;
                }
                if (slideState < 10) {
                    slideState = 10;
                }
                if (slideState == 10 && slideStep < 30) {
                    slideStep++;
                    return;
                }
                break;
            // When loading reports 100, the dialog and letterbox bars are set up for main levels
            // while bonus levels start without them, and the screen stays 10 more frames before
            // play begins.
            case 16:
                drawLoadingScreen(true);
                if (stepLevelLoad(level) == 100) {
                    if (level < 11) {
                        dialogTimer = 0;
                        dialogText = dialogRanges[level * 2];
                        barHeight = 28;
                        barsRetracting = false;
                    } else {
                        barHeight = 0;
                        barsRetracting = true;
                        dialogTimer = -1;
                    }
                    Actor.flashTimer = 0;
                    if (++loadFrames >= 10) {
                        initHudItems();
                        setState(17);
                        playStartJingle = true;
                        return;
                    }
                }
                break;
            case 17: {
                if (cheatMode) {
                    handleCheats();
                }
                Actor.refreshActors();
                // The world only moves when no dialog is running and no message is showing,
                // message 182 excepted.
                if (dialogTimer == -1 && (messageTimer < 0 || messageTimer >= 0 && messageId == 182)) {
                    if (Actor.scriptActor.scripted) {
                        // Skipping a scripted sequence: the key with mask 131072 starts a 4-frame
                        // black fade, after which the script runs to its end within one frame.
                        if (fadeFrames == 0 && isPressed(131072)) {
                            fadeFrames = 4;
                            cameraX = Actor.scriptActor.posX - 160;
                            cameraY = Actor.scriptActor.posY - 106;
                            return;
                        }
                        if (fadeFrames > 0) {
                            setClipRect(gfx, 0, 0, 320, 240);
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, 320, 240);
                            if (--fadeFrames != 0) {
                                return;
                            }
                            while (Actor.scriptActor.scripted) {
                                Actor.scriptActor.step();
                            }
                        } else {
                            Actor.scriptActor.step();
                        }
                    } else {
                        Actor.updateActors();
                        if (hasOverlayScene()) {
                            Actor.updateOverlay();
                        }
                    }
                }
                // A camera boost ends when the camera reaches its horizontal target, bringing the
                // speed back to 6. Smoothing and slow mode are restored every frame, so
                // setFollowFlags and cameraSlow hold for one frame only.
                if (updateCamera(smoothCamera) && Surfer.cameraBoost) {
                    Surfer.cameraBoost = false;
                    cameraSpeed = 6;
                }
                smoothCamera = true;
                cameraSlow = false;
                renderFrame(gfx);
                if (Actor.scriptActor.scripted || dialogTimer > -1 || Actor.player.timers[0] > 1 || barHeight > 0) {
                    drawBannerBars();
                }
                if (Actor.flashTimer > 0) {
                    Actor.flashTimer--;
                    if (Actor.flashTimer == 0) {
                        Actor.player.setFlashing(false);
                    }
                }
                if (dialogTimer > -1) {
                    updateDialog();
                    drawDialog(gfx);
                }
                // Opening the pause menu remembers music 1 or 8 so resuming can restart it.
                if (isPressed(65536)) {
                    if (currentSound != 1 && currentSound != 8) {
                        lastMusic = -1;
                    } else {
                        lastMusic = currentSound;
                    }
                    openMenu(1);
                    setState(21);
                }
                setClipRect(gfx, 0, 0, 320, 240);
                if (playStartJingle) {
                    playSound(8, 1, true);
                    playStartJingle = false;
                    return;
                }
                break;
            }
            // Reached from the death sequence while counter 0 is above 0: either start key
            // restarts from the checkpoint, and mask 131072 unloads the level and returns to the
            // main menu through a loading transition.
            case 18: {
                setClipRect(gfx, 0, 0, 320, 240);
                drawHud();
                setClipRect(gfx, 0, 28, 320, 212);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                gfx.setColor(16777215);
                sprites[0].drawWrapped(gfx, texts[180], 160, 70, 150, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(3, 2);
                setClipRect(gfx, 0, 0, 320, 240);
                drawPlayerShadow();
                if (isPressed(65536) || isPressed(Surfer.FIRE)) {
                    startLevel(true);
                    setState(17);
                    return;
                }
                if (isPressed(131072)) {
                    unloadLevel(true);
                    resetLoader();
                    clearMenuStack();
                    menuDirty = true;
                    beginTransition(18, 8);
                    setState(6);
                    return;
                }
                break;
            }
            case 19: {
                updateDeathSequence();
                setClipRect(gfx, 0, 0, 320, 240);
                drawHud();
                setClipRect(gfx, 0, 28, 320, 240);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                drawPlayerShadow();
                setClipRect(gfx, 0, 0, 320, 240);
                drawSoftKeys(-1, -1);
                return;
            }
            case 20: {
                setClipRect(gfx, 0, 0, 320, 240);
                drawHud();
                setClipRect(gfx, 0, 28, 320, 240);
                gfx.setColor(0);
                gfx.fillRect(0, 0, 320, 240);
                gfx.setColor(16777215);
                sprites[0].drawWrapped(gfx, texts[168], 160, 70, 150, Graphics.TOP | Graphics.HCENTER);
                drawPlayerShadow();
                drawSoftKeys(-1, 4);
                if (isPressed(131072)) {
                    unloadLevel(true);
                    resetLoader();
                    clearMenuStack();
                    menuDirty = true;
                    beginTransition(20, 8);
                    setState(6);
                    return;
                }
                break;
            }
            // Pause menu; the tick rollback keeps tick constant while paused. Help and confirm
            // screens take over input while open.
            case 21:
                tick--;
                if (helpOpen) {
                    drawHelp(false);
                    handleHelpInput();
                } else if (confirmOpen) {
                    drawConfirm(menuItems[selection * 2]);
                    handleConfirmInput();
                } else {
                    drawMenu(false);
                    handlePauseMenuInput();
                }
                clearKeys();
                return;
            // Level end. On the first frame each non-spawnable actor of type 49 gets
            // startCelebration with a running index and finishTimer starts at 64; later frames
            // call finishCelebration, or celebrate when finishTimer is 1, and then state 23
            // follows. From the second frame the loop walks Actor.extras instead of Actor.actors.
            case 22: {
                int index = 0;
                for (int i = 0; i < (finishTimer == 0 ? Actor.actorCount : Actor.extraCount); i++) {
                    Actor actor;
                    if ((finishTimer == 0 ? !Actor.isSpawnable(i) : !Actor.isSpawnable(Actor.extras[i].slot)) && (actor = finishTimer == 0 ? Actor.actors[i] : Actor.extras[i]).type == 49) {
                        if (finishTimer == 0) {
                            actor.startCelebration(index++);
                        } else if (finishTimer == 1) {
                            actor.celebrate();
                        } else {
                            actor.finishCelebration();
                        }
                    }
                }
                Actor.refreshActors();
                if (finishTimer == 0) {
                    finishTimer = 64;
                    playSound(1, 1, true);
                    hudDirty = 31;
                    vibrate(1500);
                } else if (--finishTimer <= 0) {
                    setState(23);
                }
                renderFrame(gfx);
                if (timer++ % 5L < 2L) {
                    sprites[0].drawWrapped(gfx, texts[181], 160, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (isPressed(65536)) {
                    if (currentSound != 1 && currentSound != 8) {
                        lastMusic = -1;
                    } else {
                        lastMusic = currentSound;
                    }
                    openMenu(1);
                    setState(21);
                    return;
                }
                break;
            }
            // Carries counters 0 and 2 into startStats for the next level and records a new best
            // score before the level is unloaded.
            case 23:
                startStats[3] = 3;
                startStats[4] = Actor.player.counters[0];
                startStats[5] = Actor.player.counters[2];
                if (level < 11 && highScores[level] < computeScore()) {
                    highScores[level] = computeScore();
                }
                stopSound();
                if (level < 11) {
                    recordLevelComplete();
                    unloadLevel(false);
                    confirmQuit = false;
                    beginTransition(23, 24);
                    setState(6);
                } else if (level < 19 && !playingBonusDirect) {
                    int levelIndex = -1;
                    for (int i = 0; i < bonusLevels.length; i++) {
                        if (bonusLevels[i] + 11 == level) {
                            levelIndex = i;
                        }
                    }
                    if (levelIndex < 0) {
                        System.out.println("***can't find main level!");
                    }
                    level = levelIndex + 1;
                    unloadLevel(false);
                    Actor.dispose(Actor.levelActor);
                    Actor.levelActor = null;
                    resetLoader();
                    setState(16);
                } else {
                    unloadLevel(true);
                    resetLoader();
                    beginTransition(23, 8);
                    setState(6);
                }
                // The save is written at every level end.
                loadOrSaveRecord(0);
                return;
            case 24:
                drawResults();
                handleResultsInput();
                break;
            case 25:
                running = false;
                return;
            default:
                break;
        }
    }

    public static void setState(int newState) {
        // After level 10 is finished on difficulty 1 (extraState 2), every entry into state 8
        // shows notice 101; drawMenu sets extraState to 1 when that notice expires on the main
        // menu.
        if (extraState == 2 && newState == 8) {
            noticeText = 101;
            noticeTimer = 30;
        }
        clearKeys();
        state = newState;
        menuDirty = true;
    }

    /**
     * Letterbox bars grow or shrink 27 pixels per frame within 0..28, so they close in two frames
     * (0, 27, 28) and open in two (28, 1, 0). While retracting, the HUD is marked dirty because
     * the top bar covered it.
     */
    private static void drawBannerBars() {
        if (barHeight <= 0 && barsRetracting) {
            return;
        }
        setClipRect(gfx, 0, 0, 320, barHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 320, barHeight);
        setClipRect(gfx, 0, 240 - barHeight, 320, barHeight);
        gfx.setColor(0);
        gfx.fillRect(0, 240 - barHeight, 320, barHeight);
        gfx.setColor(16777215);
        drawSoftKeys(1, 0);
        if (barsRetracting) {
            hudDirty = 31;
            barHeight -= 27;
        } else {
            barHeight += 27;
        }
        barHeight = clampValue(barHeight, 0, 28);
    }

    final void setCameraTarget(int x, int y) {
        this.targetX = x;
        this.targetY = y;
    }

    /**
     * updateShake flips the offsets' sign every frame until frames run out. Example: setShake(3,
     * 0, 4) makes shakeX 3, then -3, 3, -3 and finally 0 over the next four updates.
     */
    public static void setShake(int offsetX, int offsetY, int frames) {
        shakeX = offsetX;
        shakeY = offsetY;
        shakeFrames = frames;
    }

    public static void setFollowFlags(boolean holdX, boolean holdY, boolean smooth) {
        Actor.cameraFlagX = holdX;
        Actor.cameraFlagY = holdY;
        smoothCamera = smooth;
    }

    private static void updateShake() {
        if (shakeFrames == 0) {
            return;
        }
        if (--shakeFrames == 0) {
            shakeX = 0;
            shakeY = 0;
            return;
        }
        shakeX *= -1;
        shakeY *= -1;
    }

    /**
     * Moves the camera toward the target centre and returns true when the horizontal target is
     * reached. Afterwards the target is reset to the new centre and cameraSubject to null, so
     * callers set both again each frame; the subject defaults to the player.
     */
    private boolean updateCamera(boolean smooth) {
        boolean reached = false;
        if (cameraSubject == null) {
            cameraSubject = Actor.player;
        }
        // Top-left is the target minus half the play area, clamped to the map; looping maps get a
        // very large right limit instead of the map width.
        int newX = clampValue(targetX - 160, 0, Actor.loopingMap ? 268435455 : layerPixelWidths[0] - 320);
        int newY = clampValue(targetY - 106, 0, layerPixelHeights[0] - 212);
        if (smooth) {
            int dx = newX - cameraX;
            int dy = newY - cameraY;
            int adx = dx >= 0 ? dx : -dx;
            int ady = dy >= 0 ? dy : -dy;
            // Smooth mode caps the step on the longer axis at the subject's speed (8.8 fixed
            // point, shifted by 8) plus cameraSpeed. Example: dx 30, dy 15 and speedX 512 give
            // limit 8 and slope 128, so the step is 8 and 4. cameraSlow lowers only the horizontal
            // limit, by 10.
            if (adx > ady) {
                int limit = (absValue(cameraSubject.speedX) >> 8) + cameraSpeed;
                if (cameraSlow) {
                    limit -= 10;
                }
                if (adx > limit) {
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? limit : -limit) * slope >> 8;
                }
            } else {
                int limit = (absValue(cameraSubject.speedY) >> 8) + cameraSpeed;
                if (ady > limit) {
                    int slope = (dx << 8) / dy;
                    dx = (dy = dy > 0 ? limit : -limit) * slope >> 8;
                }
            }
            cameraX += dx;
            cameraY += dy;
        } else {
            cameraX = newX;
            cameraY = newY;
        }
        if (targetX == cameraX + 160) {
            reached = true;
        }
        targetX = cameraX + 160;
        targetY = cameraY + 106;
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
        viewRect[2] = cameraX + 320;
        viewRect[3] = cameraY + 212;
        cameraSubject = null;
        // On a looping scrolling map, loopIndex advances once the view's right edge passes
        // loopOrigin + loopIndex * loopWidth.
        if (isScrollingScene() && Actor.loopingMap && viewRect[2] >= Actor.loopOrigin + Actor.loopIndex * Actor.loopWidth) {
            Actor.loopIndex++;
        }
        return reached;
    }

    static int clampValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Inclusive range test that accepts the two bounds in either order.
     */
    private static boolean isBetweenOrdered(int value, int from, int to) {
        if (from < to) {
            if (value >= from && value <= to) {
                return true;
            }
            return false;
        }
        if (value >= to && value <= from) {
            return true;
        }
        return false;
    }

    /**
     * Reads /Config: a size byte and that many config bytes, then Actor.loadDefinitions while the
     * stream is open, pack names and sizes, and the resource table of four ints per entry.
     * Resource group 0 is then loaded to the end in this one call, and the /Bin tables follow. Any
     * exception ends the method quietly, leaving later fields unset.
     */
    private void loadConfig() {
        try {
            openResource("/Config");
            configSize = readByte();
            configData = new byte[configSize];
            readFully(configData);
            Actor.loadDefinitions();
            byte packCount = readByte();
            packNames = new String[packCount];
            packSizes = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packNames[i] = readString();
            }
            for (int i = 0; i < packCount; i++) {
                packSizes[i] = readInt();
            }
            resourceCount = readByte();
            resourceTable = new int[resourceCount * 4];
            for (int i = 0; i < resourceTable.length; i++) {
                resourceTable[i] = readInt();
            }
            sprites = new Sprite[43];
            while (!loadResources(0)) {
            }
            loadMainTables();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * /Text starts with an offset table; after readTextHeader the stream stands at the first
     * entry, so skipping entryOffsets[index] reaches entry index. Each entry is a count followed
     * by that many UTF strings, which replace the whole texts array.
     */
    private static void loadText(int index) throws Exception {
        openResource("/Text");
        readTextHeader();
        skipBytes(entryOffsets[index]);
        if (texts != null) {
            texts = null;
        }
        short textCount = readShort();
        texts = new String[textCount];
        for (int i = 0; i < textCount; i++) {
            texts[i] = readString();
        }
    }

    /**
     * Frees texts 16 to 118 during level loading; the level texts from 120 up that the loading
     * screen shows stay. loadText reads the full table again when the loader next runs it.
     */
    private static void clearTexts() {
        for (int i = 16; i < 119; i++) {
            texts[i] = null;
        }
    }

    /**
     * Fills 320 * progress / 100 pixels of the bar, with progress capped at 100. Example: progress
     * 40 fills 128 pixels and paints the other 192 in the second colour.
     */
    private static void drawLoadingBar() {
        gfx.setColor(16777215);
        gfx.fillRect(0, 225, 320, 8);
        gfx.setColor(6416098);
        if (progress > 100) {
            progress = 100;
        }
        gfx.fillRect(0, 226, 320 * progress / 100, 6);
        gfx.setColor(291000);
        gfx.fillRect(320 * progress / 100, 226, 320 - 320 * progress / 100, 6);
    }

    /**
     * Boot loading, one step per frame: glyph flags from /Mi, the text table, the store links,
     * then resource group 1 over many frames. progress gains 5 on every call and step 100 waits
     * for it to reach 100, so the bar always finishes. An exception leaves loadStep unchanged and
     * the step is retried next frame.
     */
    private boolean stepBootLoad() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 1:
                    loadStep = 2;
                    break;
                case 2:
                    {
                        openResource("/Mi");
                        // /Mi holds a length short followed by that many flag bytes, read later by
                        // loadEntry for sprites 11 to 13.
                        glyphFlags = new byte[readShort()];
                        readFully(glyphFlags);
                        loadStep = 4;
                        break;
                    }
                case 4:
                    loadText(textPack);
                    loadStep = 5;
                    break;
                case 5:
                    initStoreLinks();
                    loadStep = 7;
                    break;
                case 7:
                    if (loadResources(1)) {
                        loadStep = 100;
                    }
                    break;
                case 100:
                    if (progress >= 100) {
                        done = true;
                        sprites[0].lineOffset = 0;
                    }
                    break;
                default:
                    break;
            }
            progress += 5;
        } catch (Exception ex) {
        }
        return done;
    }

    /**
     * Prepares stepLoad: fromState is kept in prevState (only 14 changes stepLoad's behaviour),
     * and toState is entered when loading ends.
     */
    private static void beginTransition(int fromState, int toState) {
        loadStep = 1;
        nextState = toState;
        prevState = fromState;
        progress = 0;
    }

    /**
     * Reloads the texts and resource group 1 after a level or the store, then enters nextState. If
     * menus were pushed, the last one is reopened with its selection; otherwise entering 8 opens
     * the main menu. Music may restart except after the store.
     */
    private boolean stepLoad() {
        boolean done = false;
        try {
            switch (loadStep) {
                case 1:
                    progress += 5;
                    loadText(textPack);
                    loadStep = 7;
                    break;
                case 7:
                    if (loadResources(1)) {
                        loadStep = 100;
                        progress = 100;
                    }
                    progress += 6;
                    break;
                case 100:
                    done = true;
                    setState(nextState);
                    if (menuDepth > 0) {
                        returnFromMenu();
                    } else if (nextState == 8) {
                        openMenu(0);
                    }
                    if (prevState != 14) {
                        musicAllowed = true;
                        restartMusic = true;
                    }
                    sprites[0].lineOffset = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        return done;
    }

    // Phase 0 frees every entry that the group does not need; later phases load one entry per call.
    private boolean loadResources(int group) {
        // Phase 0 runs whole in one call. It walks the table with spriteIndex and soundIndex in
        // step, treating a type-0 entry and the type-1 entries after it as one sprite whose image
        // i is entry + i.
        if (loadPhase == 0) {
            spriteIndex = 0;
            soundIndex = 0;
            int entry = 0;
            while (entry < resourceCount) {
                int base = entry * 4;
                if ((resourceTable[base + 0] & 0xff) == 0) {
                    int keepMask = 0;
                    int part = entry;
                    do {
                        // Sprites 11 and 12 are emptied in every phase 0, whatever the group;
                        // loadEntry rebuilds their per-index images when they are loaded again.
                        if (spriteIndex != 11 && spriteIndex != 12) {
                            if ((resourceTable[part * 4 + 1] & 1 << group) == 0 && (resourceTable[part * 4 + 0] & 0x100) != 0) {
                                if (sprites[spriteIndex] != null && sprites[spriteIndex].images != null) {
                                    sprites[spriteIndex].images[part - entry] = null;
                                }
                                resourceTable[part * 4 + 0] &= 0xff;
                            } else if ((resourceTable[part * 4 + 1] & 1 << group) != 0) {
                                // keepMask collects the images this group still needs; a sprite
                                // left with none is dropped entirely.
                                keepMask |= 1 << part - entry;
                            }
                        } else {
                            if (sprites[spriteIndex] != null && sprites[spriteIndex].images != null) {
                                sprites[spriteIndex].images[part - entry] = null;
                            }
                            resourceTable[part * 4 + 0] &= 0xff;
                        }
                        part++;
                    } while (part < resourceCount && (resourceTable[part * 4 + 0] & 0xff) == 1);
                    if (sprites[spriteIndex] != null && keepMask == 0) {
                        sprites[spriteIndex] = null;
                    }
                    entry = part;
                    spriteIndex++;
                    continue;
                }
                if ((resourceTable[base + 0] & 0xff) == 2) {
                    if ((resourceTable[base + 1] & 1 << group) == 0 && (resourceTable[base + 0] & 0x100) != 0) {
                        soundData[soundIndex] = null;
                        resourceTable[base + 0] &= 0xff;
                    }
                    entry++;
                    soundIndex++;
                }
            }
            // After freeing, the collector runs and the thread yields so it can work before
            // loading starts on the next call.
            runGc();
            spriteIndex = 0;
            soundIndex = 0;
            loadPhase++;
            for (int i = 0; i < 300; i++) {
                Thread.yield();
            }
            return false;
        }
        // From phase 1 on, loadPhase - 1 is the next table entry to examine. Each call loads at
        // most one sprite or sound and saves where to continue, so large groups spread over many
        // frames. True means the end of the table was reached; the pack stream is then closed,
        // which also resets loadPhase to 0 for the next group.
        int entry;
        int pending = 0;
        int active;
        if ((entry = loadPhase - 1) < resourceCount) {
            pending = 1;
            active = 1;
        } else {
            active = 0;
        }
        outer: while (true) {
            if (active != 0) {
                int searching = pending;
                while (searching != 0) {
                    int base = entry * 4;
                    if ((resourceTable[base + 0] & 0xff) == 0) {
                        int wantedMask = 0;
                        int newMask = 0;
                        int part = entry;
                        do {
                            // newMask has this group's images that are not loaded yet, wantedMask
                            // every image of this group. If any image is new, the whole sprite is
                            // rebuilt with all wanted images.
                            if ((resourceTable[part * 4 + 1] & 1 << group) != 0 && (resourceTable[part * 4 + 0] & 0x100) == 0) {
                                newMask |= 1 << part - entry;
                                resourceTable[part * 4 + 0] |= 0x100;
                            }
                            if ((resourceTable[part * 4 + 1] & 1 << group) != 0) {
                                wantedMask |= 1 << part - entry;
                            }
                            part++;
                        } while (part < resourceCount && (resourceTable[part * 4 + 0] & 0xff) == 1);
                        if (newMask != 0) {
                            loadEntry(entry, wantedMask, part);
                            searching = 0;
                        }
                        entry = part;
                        spriteIndex++;
                    } else if ((resourceTable[base + 0] & 0xff) == 2) {
                        if ((resourceTable[base + 1] & 1 << group) != 0 && (resourceTable[base + 0] & 0x100) == 0) {
                            loadEntry(entry, 0, entry + 1);
                            resourceTable[base + 0] |= 0x100;
                            searching = 0;
                        }
                        entry++;
                        soundIndex++;
                    }
                    // Reaching the end of the table, even right after a load, finishes the group
                    // within this same call.
                    if (entry >= resourceCount) {
                        active = 0;
                        continue outer;
                    }
                }
                if (entry < resourceCount) {
                    loadPhase = entry + 1;
                    return false;
                }
                closeResource();
                Sprite.sharedBuffer = null;
                return true;
            }
            pending = 0;
            active = 1;
        }
    }

    /**
     * Loads one sprite (entries entry..next - 1) or one sound. The length is the gap to the next
     * entry's offset, or to the pack size when the next entry starts a new pack (offset 0) or the
     * table ends. Example: offsets 1200 and 3400 give 2200 bytes.
     */
    private void loadEntry(int entry, int mask, int next) {
        boolean isLast = false;
        if (next == resourceCount || resourceTable[next * 4 + 3] == 0) {
            isLast = true;
        }
        int base = entry * 4;
        int length;
        if (isLast) {
            length = packSizes[resourceTable[base + 2] & 0xffff] - resourceTable[base + 3];
        } else {
            length = resourceTable[next * 4 + 3] - resourceTable[base + 3];
        }
        try {
            // Switching packs opens the new pack from its start. readBytes only moves forward, so
            // entries of one pack have to be requested in increasing offset order.
            if ((resourceTable[base + 2] & 0xffff) != currentPack) {
                currentPack = resourceTable[base + 2] & 0xffff;
                openResource(new StringBuffer().append("/").append(packNames[currentPack]).toString());
                packOffset = 0;
            }
            if ((resourceTable[base + 0] & 0xff) == 0) {
                if (sprites[spriteIndex] != null) {
                    sprites[spriteIndex] = null;
                }
                sprites[spriteIndex] = new Sprite();
                sprites[spriteIndex].load(readBytes(resourceTable[base + 3], length), 0);
                // Sprites 11, 12 and 13 build one image per index, 144, 128 and 42 of them, whose
                // flags start at 0, 144 and 272 in glyphFlags. Flag bit 8 adds a second image
                // built with 1 instead of 0 as the first argument.
                if (spriteIndex >= 11 && spriteIndex <= 13) {
                    sprites[spriteIndex].multiPalette = true;
                    int flagStart = 0;
                    int glyphCount = 144;
                    if (spriteIndex == 12) {
                        flagStart = 144;
                        glyphCount = 128;
                    } else if (spriteIndex == 13) {
                        flagStart = 272;
                        glyphCount = 42;
                    }
                    for (int glyph = 0; glyph < glyphCount; glyph++) {
                        sprites[spriteIndex].buildImage(0, glyph, glyph, -1);
                        if ((glyphFlags[flagStart + glyph] & 8) != 0) {
                            sprites[spriteIndex].buildImage(1, glyph, glyph, -1);
                        }
                    }
                } else if (spriteIndex != 32) {
                    for (int image = 0; image < sprites[spriteIndex].imageCount; image++) {
                        if ((mask & 1 << image) != 0) {
                            sprites[spriteIndex].buildImage(image, 0, -1, -1);
                        }
                    }
                }
                sprites[spriteIndex].finishLoading();
                return;
            }
            // Sounds keep their bytes only until prepareSound makes a player from them.
            soundData[soundIndex] = readBytes(resourceTable[base + 3], length);
            prepareSound(soundIndex);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Skips from packOffset to targetOffset when it lies ahead, reads length bytes and keeps
     * packOffset equal to the stream position inside the pack.
     */
    private static byte[] readBytes(int targetOffset, int length) throws Exception {
        int skip = targetOffset - packOffset;
        if (skip > 0) {
            skipBytes(skip);
            packOffset += skip;
        }
        byte[] bytes = new byte[length];
        readFully(bytes);
        packOffset += length;
        return bytes;
    }

    /**
     * Frees the index-th entry of the given type, that is the index-th sprite or sound. For a
     * sprite, part -1 frees every image and a part number frees that image only; the sprite itself
     * goes when no image is left. clear also zeroes the group mask so no later group load brings
     * it back.
     */
    private static void unloadEntry(int index, int part, int type, boolean clear) {
        if (type != 0 && type != 2) {
            return;
        }
        int seen = 0;
        for (int entry = 0; entry < resourceCount; entry++) {
            int base = entry * 4;
            if ((resourceTable[base + 0] & 0xff) == type) {
                if (seen == index) {
                    if (type == 0) {
                        int current = entry;
                        boolean empty = true;
                        do {
                            if (part < 0 || part == current - entry) {
                                if (clear) {
                                    resourceTable[current * 4 + 1] = 0;
                                }
                                resourceTable[current * 4 + 0] &= 0xff;
                                if (sprites[index].images != null) {
                                    sprites[index].images[current - entry] = null;
                                }
                            }
                            if (sprites[index].images != null && sprites[index].images[current - entry] != null) {
                                empty = false;
                            }
                            current++;
                        } while (current < resourceCount && (resourceTable[current * 4 + 0] & 0xff) == 1);
                        if (empty) {
                            sprites[index] = null;
                            return;
                        }
                        return;
                    }
                    if (clear) {
                        resourceTable[base + 1] = 0;
                    }
                    resourceTable[base + 0] &= 0xff;
                    soundData[index] = null;
                    return;
                }
                seen++;
            }
        }
    }

    /**
     * Rewinds both the transition loader and the level loader to their first steps and empties the
     * bar.
     */
    private static void resetLoader() {
        progress = 0;
        loadStep = 1;
        levelLoadStep = 1;
    }

    /**
     * Level loading runs its steps in the order 1, 0, 3, 6, 5, 4, 2, 7, 8: free unused resources
     * and create the back buffer, read the map, the tileset and the scene, load group levelId + 2,
     * place the player, then fill the bar. Each call does one step and returns progress; state 16
     * waits for 100.
     */
    private int stepLevelLoad(int levelId) {
        try {
            switch (levelLoadStep) {
                case 0:
                    {
                        // One call with loadPhase at 0 frees what the level group does not need;
                        // clearTexts frees most menu texts as well.
                        loadResources(levelId + 2);
                        clearTexts();
                        if (backBuffer == null) {
                            backBuffer = Image.createImage(336, 240);
                            backGraphics = backBuffer.getGraphics();
                        }
                        progress++;
                        levelLoadStep = 3;
                        break;
                    }
                case 1:
                    progress++;
                    pausedSound = -1;
                    lastMusic = -1;
                    pausedLoops = 1;
                    levelLoadStep = 0;
                    break;
                case 2:
                    // Map, tile and scene loading each end with closeResource, which resets
                    // loadPhase to 0, so this step begins with another freeing pass before loading
                    // the level group.
                    if (loadResources(levelId + 2)) {
                        beginLoad();
                        levelLoadStep = 7;
                        break;
                    }
                    progress++;
                    break;
                case 3:
                    beginMapLoad();
                    levelLoadStep = 6;
                    progress++;
                    break;
                case 4:
                    if (loadSceneStep(levelId)) {
                        levelLoadStep = 2;
                        break;
                    }
                    progress++;
                    break;
                case 5:
                    if (loadTilesStep()) {
                        levelLoadStep = 4;
                        beginSceneLoad();
                        break;
                    }
                    progress++;
                    break;
                case 6:
                    if (loadMapStep(levelId)) {
                        levelLoadStep = 5;
                        beginTileLoad();
                        break;
                    }
                    progress++;
                    break;
                case 7:
                    if (stepInitLoad()) {
                        levelLoadStep = 8;
                        break;
                    }
                    progress++;
                    break;
                case 8:
                    progress += 5;
                    if (progress > 100) {
                        progress = 100;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
        // The collector runs after every step, whether it succeeded or not.
        runGc();
        return progress;
    }

    /**
     * Drops the back buffer, map, tiles, zones and path slots so the next level can allocate its
     * own. Actors are freed only when unloadActors is true; state 23 passes false.
     */
    private void unloadLevel(boolean unloadActors) {
        backBuffer = null;
        backGraphics = null;
        Actor.extraCount = 0;
        Actor.checkpointChangeCount = 0;
        Actor.tileChangeCount = 0;
        finishTimer = 0;
        messageId = -1;
        for (int i = 0; i < 7; i++) {
            if (pathActors != null) {
                pathActors[i] = null;
            }
        }
        pathActors = null;
        clearMapArrays();
        mapLayers = null;
        tileImages = null;
        tilesPerRow = null;
        layerIds = null;
        zoneTypes = null;
        zoneIds = null;
        zoneLayerCounts = null;
        zoneLayerIds = null;
        zoneCellCounts = null;
        zoneCells = null;
        dialogBody = "";
        dialogLine = -1;
        speakerShown = -1;
        speakerName = "";
        if (unloadActors) {
            Actor.unloadAll();
        }
        runGc();
    }

    private static void beginMapLoad() {
        mapLoadStep = 1;
    }

    /**
     * Reads /Map<id> one layer per call. Each layer has an id byte, width and height shorts, then
     * one byte per cell.
     */
    private boolean loadMapStep(int mapId) throws Exception {
        boolean done = false;
        switch (mapLoadStep) {
            case 1:
                openResource(new StringBuffer().append("/Map").append(mapId).toString());
                mapLoadStep = 2;
                break;
            case 2:
                mapLoadStep = 3;
                break;
            case 3:
                layerCount = readByte();
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerPixelWidths = new int[layerCount];
                layerPixelHeights = new int[layerCount];
                mapLayers = new byte[layerCount][];
                tilesPerRow = new int[layerCount];
                layerIds = new int[layerCount];
                mapLoadStep = 4;
                loadIndex = 0;
                break;
            case 4:
                {
                    int layer = loadIndex;
                    if (layer < layerCount) {
                        layerIds[layer] = readByte();
                        layerWidths[layer] = readShort();
                        layerHeights[layer] = readShort();
                        layerPixelWidths[layer] = layerWidths[layer] * 16;
                        layerPixelHeights[layer] = layerHeights[layer] * 16;
                        int cells = layerWidths[layer] * layerHeights[layer];
                        // Layer 2 is stored one byte per cell in the file. Example: 5 cells read 5
                        // bytes into 3 packed bytes, the last holding only a low nibble.
                        if (layer == 2) {
                            // The collision layer packs two 4-bit cells per byte.
                            int packedSize = (cells + 1) / 2;
                            mapLayers[2] = new byte[packedSize];
                            for (int i = 0; i < cells / 2; i++) {
                                byte lo = readByte();
                                mapLayers[layer][i] = (byte) (lo & 0xf);
                                byte hi = readByte();
                                mapLayers[layer][i] |= (byte) ((hi & 0xf) << 4);
                            }
                            if (cells % 2 == 1) {
                                byte lo = readByte();
                                mapLayers[layer][packedSize - 1] = (byte) (lo & 0xf);
                            }
                        } else {
                            mapLayers[layer] = new byte[cells];
                            readFully(mapLayers[layer]);
                        }
                        loadIndex++;
                        break;
                    }
                    mapLoadStep = 5;
                    break;
                }
            case 5:
                closeResource();
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    private static void beginTileLoad() {
        tileLoadStep = 1;
    }

    /**
     * Returns the map layer whose id equals a tileset's index in /Tile, or -1 when no layer uses
     * it.
     */
    private int indexOfTileset(int id) {
        int length = layerIds.length;
        for (int i = 0; i < length; i++) {
            if (layerIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * /Tile uses the same offset header as /Text. One tileset per call: only the one used by map
     * layer 0 is decoded into an Image, the others are skipped; tilesPerRow is the image width in
     * 16-pixel tiles.
     */
    private boolean loadTilesStep() throws Exception {
        boolean done = false;
        switch (tileLoadStep) {
            case 1:
                openResource("/Tile");
                tileLoadStep = 2;
                break;
            case 2:
                readTextHeader();
                tileLoadStep = 3;
                break;
            case 3:
                tileImages = new Image[layerCount];
                loadIndex = 0;
                tileLoadStep = 4;
                break;
            case 4:
                {
                    int index = loadIndex;
                    if (index < entryCount) {
                        int slot = indexOfTileset(index);
                        int size = entryOffsets[index + 1] - entryOffsets[index];
                        if (slot == 0) {
                            byte[] data = new byte[size];
                            readFully(data);
                            tileImages[slot] = Image.createImage(data, 0, size);
                            tilesPerRow[slot] = tileImages[slot].getWidth() / 16;
                        } else {
                            skipBytes(size);
                        }
                        loadIndex++;
                        break;
                    }
                    tileLoadStep = 5;
                    break;
                }
            case 5:
                closeResource();
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    private static void beginSceneLoad() {
        sceneLoadStep = 1;
    }

    /**
     * Reads /Scene<id>. The first byte holds the scene flags; two bytes and two shorts are
     * skipped, and three shorts go to Actor.setSceneBounds. Actor.initScene runs while the stream
     * is open. Steps 2, 6 and 7 only advance.
     */
    private static boolean loadSceneStep(int sceneId) throws Exception {
        boolean done = false;
        switch (sceneLoadStep) {
            case 1:
                openResource(new StringBuffer().append("/Scene").append(sceneId).toString());
                sceneLoadStep = 2;
                break;
            case 2:
                sceneLoadStep = 3;
                break;
            case 3:
                {
                    sceneFlags = readByte();
                    readByte();
                    readByte();
                    readShort();
                    readShort();
                    Actor.setSceneBounds(readShort(), readShort(), readShort());
                    sceneLoadStep = 4;
                    break;
                }
            case 4:
                Actor.initScene();
                sceneLoadStep = 5;
                break;
            case 5:
                {
                    // Zones: a short is skipped, then per zone a type byte, an id short and a
                    // layer count; per layer an id short and a cell count with 8 bytes per cell.
                    readShort();
                    zoneCount = readByte();
                    zoneTypes = new byte[zoneCount];
                    zoneIds = new short[zoneCount];
                    zoneLayerCounts = new byte[zoneCount];
                    zoneLayerIds = new short[zoneCount][];
                    zoneCellCounts = new byte[zoneCount][];
                    zoneCells = new byte[zoneCount][][];
                    for (int zone = 0; zone < zoneCount; zone++) {
                        zoneTypes[zone] = readByte();
                        zoneIds[zone] = readShort();
                        byte layers = readByte();
                        zoneLayerCounts[zone] = layers;
                        zoneLayerIds[zone] = new short[layers];
                        zoneCellCounts[zone] = new byte[layers];
                        zoneCells[zone] = new byte[layers][];
                        for (int layer = 0; layer < layers; layer++) {
                            zoneLayerIds[zone][layer] = readShort();
                            byte cells = readByte();
                            zoneCellCounts[zone][layer] = cells;
                            zoneCells[zone][layer] = new byte[cells * 8];
                            readFully(zoneCells[zone][layer]);
                        }
                    }
                    sceneLoadStep = 6;
                    break;
                }
            case 6:
                sceneLoadStep = 7;
                break;
            case 7:
                sceneLoadStep = 8;
                break;
            case 8:
                closeResource();
                done = true;
                break;
            default:
                break;
        }
        return done;
    }

    // Maps device key codes to the internal key bit masks.
    private static int keyCodeToMask(int keyCode) {
        // Codes -1 to -7 become masks 1, 2, 4, 8, 524288, 65536 and 131072. The letter keys m, r,
        // t, y, f, g, h, v, b, n take bits 4 to 13 in that order, which updateStore also reads as
        // digits 0 to 9. Unknown codes give 0.
        switch (keyCode) {
            case -7:
                return 131072;
            case -6:
                return 65536;
            case -5:
                return 524288;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            case 'b':
                return 4096;
            case 'f':
                return 256;
            case 'g':
                return 512;
            case 'h':
                return 1024;
            case 'j':
                return 32768;
            case 'm':
                return 16;
            case 'n':
                return 8192;
            case 'r':
                return 32;
            case 't':
                return 64;
            case 'u':
                return 16384;
            case 'v':
                return 2048;
            case 'y':
                return 128;
            default:
                return 0;
        }
    }

    static boolean isHeld(int mask) {
        if ((latchedHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean anyKeyPressed() {
        if (latchedPressed != 0) {
            return true;
        }
        return false;
    }

    static boolean isPressed(int mask) {
        if ((latchedPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Copies the live key state for this frame, then applies releases: both live masks become the
     * still-held keys, so a key released this frame is seen now and gone next frame.
     */
    private static void latchKeys() {
        latchedHeld = heldKeys;
        latchedPressed = pressedKeys;
        if (releasedKeys != 0) {
            pressedKeys = heldKeys &= ~releasedKeys;
        }
        releasedKeys = 0;
    }

    /**
     * A press seen this frame is cleared from pressedKeys so isPressed reports it once, while
     * heldKeys keeps reporting the key until it is released.
     */
    private static void clearLatchedKeys() {
        if ((latchedPressed & pressedKeys) != 0) {
            pressedKeys = 0;
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        // A new press replaces the held and pressed masks instead of adding to them, so only the
        // newest key counts.
        int mask = keyCodeToMask(keyCode);
        heldKeys = mask;
        pressedKeys = mask;
    }

    @Override
    protected final void keyRepeated(int keyCode) {
        // Codes -6 and -7 never repeat; other repeats add to the held mask only.
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        heldKeys |= keyCodeToMask(keyCode);
    }

    /**
     * Drops both live and latched input; setState and the menus call it so one key is not handled
     * twice.
     */
    private static void clearKeys() {
        latchedHeld = 0;
        latchedPressed = 0;
        heldKeys = 0;
        pressedKeys = 0;
    }

    @Override
    protected final void keyReleased(int keyCode) {
        releasedKeys |= keyCodeToMask(keyCode);
    }

    public static boolean isWaveScene() {
        if ((sceneFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isScrollingScene() {
        if ((sceneFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    public static boolean hasOverlayScene() {
        if ((sceneFlags & 4) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Zero counts as negative: signOf(0) is -1.
     */
    public static int signOf(int value) {
        if (value > 0) {
            return 1;
        }
        return -1;
    }

    /**
     * Inclusive, with the bounds in either order, like isBetweenOrdered.
     */
    public static boolean isWithinRange(int value, int a1, int b1) {
        if (value <= a1 && value >= b1) {
            return true;
        }
        if (value <= b1 && value >= a1) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the shared input with the named resource, read whole and decompressed in memory by
     * loadResource; the previous stream and its offset table are dropped. Failures are swallowed.
     */
    private static void openResource(String name) {
        try {
            if (input != null) {
                entryOffsets = null;
                input.close();
            }
            input = new DataInputStream(new ByteArrayInputStream(loadResource(name)));
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Besides closing the stream, resets the loader cursors: pack, pack offset, sprite and sound
     * counters and loadPhase.
     */
    private static void closeResource() {
        spriteIndex = 0;
        soundIndex = 0;
        currentPack = -1;
        packOffset = 0;
        loadPhase = 0;
        if (input != null) {
            entryOffsets = null;
            try {
                input.close();
                input = null;
                return;
            } catch (IOException ex) {
                return;
            }
        }
    }

    /**
     * Header of /Text and /Tile: a count, then count ints giving where each entry ends.
     * entryOffsets[0] is 0, so entry i spans entryOffsets[i] to entryOffsets[i + 1], counted from
     * the end of the header.
     */
    private static void readTextHeader() throws Exception {
        loadIndex = 0;
        entryCount = readShort();
        entryOffsets = new int[entryCount + 1];
        entryOffsets[0] = 0;
        for (int i = 1; i < entryCount + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    /**
     * Reads and discards in chunks of at most 5120 bytes to keep the temporary buffer small.
     */
    private static void skipBytes(int count) throws Exception {
        int chunk;
        for (; count > 0; count -= chunk) {
            byte[] buffer = new byte[chunk = count > 5120 ? 5120 : count];
            input.read(buffer);
        }
    }

    static byte readByte() throws Exception {
        return input.readByte();
    }

    static void readFully(byte[] buffer) throws Exception {
        input.read(buffer);
    }

    private static String readString() throws Exception {
        return input.readUTF();
    }

    static short readShort() throws Exception {
        return input.readShort();
    }

    /**
     * Big-endian: bytes 0x01 and 0x2C give 300.
     */
    public static int readUnsignedShort(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff);
    }

    private static int readInt() throws Exception {
        return input.readInt();
    }

    /**
     * Inclusive range. Example: min 2 and max 5 return 2 + n % 4, a value from 2 to 5.
     */
    public static int randomRange(int min, int max) {
        int nextInt = random.nextInt();
        if (nextInt < 0) {
            nextInt = -nextInt;
        }
        return min + nextInt % (max - min + 1);
    }

    public static void runGc() {
        System.gc();
        Thread.yield();
    }

    // Integer square root: table-based first guess, then Newton iteration.
    public static int isqrt(long value) {
        // Non-positive values give 0. The loop counts the nibbles of value in shift, and a small
        // correction looked up by the leading nibble sets the starting exponent so the first guess
        // is near the root.
        if (value <= 0L) {
            return 0;
        }
        long high = value;
        byte shift = 0;
        while (high > 15L) {
            high >>= 4;
            shift += 4;
        }
        long estimate = value >> ((byte) (shift + (4919131752702878224L >> (byte) (high * 4L) & 7L)) >> 1);
        while (true) {
            // Newton steps next = (e + value / e) / 2 until two estimates differ by at most 1.
            // Example for 100 starting from 12: next is 10, then 10 again, so 10 is returned.
            long next = estimate + value / estimate >> 1;
            if (estimate - next <= 1L && next - estimate <= 1L) {
                return (int) next;
            }
            estimate = next;
        }
    }

    public static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    public static void setClipRect(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void fillRoundRect(Graphics graphics, int x, int y, int width, int height, int arcW, int arcH) {
        graphics.fillRoundRect(x, y, width, height, arcW, arcH);
    }

    private static void fillTriangleShape(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    private static void setBinaryOpen(boolean open) {
        if (open) {
            openResource("/Bin");
            return;
        }
        closeResource();
    }

    /**
     * Returns null if the stream fails partway.
     */
    private static int[] readIntArray(int count) {
        try {
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = input.readInt();
            }
            return values;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * /Bin holds 11 ints for bonusLevels, 19 ints that are read past, then 91 ints for
     * Surfer.tuningTable.
     */
    private static void loadMainTables() {
        setBinaryOpen(true);
        bonusLevels = readIntArray(11);
        readIntArray(19);
        Surfer.tuningTable = readIntArray(91);
        setBinaryOpen(false);
    }

    private static void pushMenu() {
        menuStack[menuDepth][0] = menu;
        menuStack[menuDepth][2] = selection;
        menuStack[menuDepth][1] = scrollTop;
        menuDepth++;
    }

    private static void clearMenuStack() {
        menuDepth = 0;
    }

    /**
     * Drops one saved level without reopening it; followed by returnFromMenu it goes back two
     * menus.
     */
    private static void popMenu() {
        menuDepth--;
    }

    /**
     * Adjusts menus[menuId] before openMenu copies it: item visibility flags and toggled labels.
     * Sound stops on every menu change except the main menu in state 8 and anything in state 12,
     * so menu music keeps playing there.
     */
    private static void prepareMenu(int menuId) {
        if (!(menuId == 0 && state == 8 || state == 12)) {
            stopSound();
        }
        switch (menuId) {
            case 0:
                // Main menu rows: index 2 shows once any bonus is unlocked, index 0 once
                // progressState is non-zero, index 4 only when a store page exists.
                setMenuItemFlag(0, 2, (short) 1, bonusUnlocked != 0);
                setMenuItemFlag(0, 0, (short) 1, progressState != 0);
                if (storePages == 0) {
                    setMenuItemFlag(0, 4, (short) 1, false);
                    return;
                }
                break;
            case 1:
                // Opening the pause menu from another state remembers which state to return to.
                if (state != 21) {
                    returnState = state;
                    return;
                }
                break;
            case 2:
                // Only the first unlockedLevels levels are listed.
                for (int i = 0; i < menus[2][1]; i++) {
                    setMenuItemFlag(2, i, (short) 1, i < unlockedLevels);
                }
                if (progressState == 2) {
                    noticeText = 103;
                    noticeTimer = 30;
                    return;
                }
                break;
            case 3:
                for (int i = 0; i < 8; i++) {
                    setMenuItemFlag(3, i, (short) 1, (1 << i & bonusUnlocked) != 0);
                }
                break;
            case 4:
                // The confirm menu's text depends on the item that opened it, still in menuItems:
                // 94 asks 108, 106 asks 109, 139 asks 176; with no items at all it uses 110.
                if (menuItems != null) {
                    switch (menuItems[selection * 2]) {
                        case 94:
                            setMenuItemText(menuId, 0, (short) 108);
                            return;
                        case 106:
                            setMenuItemText(menuId, 0, (short) 109);
                            break;
                        case 139:
                            setMenuItemText(menuId, 0, (short) 176);
                            return;
                        default:
                            break;
                    }
                    return;
                }
                setMenuItemText(menuId, 0, (short) 110);
                return;
            case 5:
                setMenuItemText(menuId, 0, soundOn ? (short) 172 : (short) 173);
                setMenuItemText(menuId, 1, vibrationOn ? (short) 174 : (short) 175);
                return;
            case 6:
                initAbout();
                return;
            case 7:
                helpPage = 0;
                return;
            case 10:
                scoreScroll = 0;
                break;
            case 11:
                setMenuItemText(menuId, 0, soundOn ? (short) 172 : (short) 173);
                setMenuItemText(menuId, 1, vibrationOn ? (short) 174 : (short) 175);
                return;
            default:
                break;
        }
    }

    // Menu rows: header values, then pairs of text id and visibility flags from index 10.
    private static void openMenu(int menuId) {
        // Copies the visible items (flag bit 1) into menuItems as (text id, flags) pairs. The
        // default item in header [3] is translated to its position among visible items; example,
        // with items 0 and 1 hidden, default 3 becomes selection 1.
        menuDirty = true;
        prepareMenu(menuId);
        menu = menuId;
        itemCount = 0;
        for (int i = 0; i < menus[menu][1]; i++) {
            if ((menus[menu][10 + i * 2 + 1] & 1) != 0) {
                itemCount++;
            }
        }
        int visible = 0;
        selection = 0;
        if (menuItems != null) {
            menuItems = null;
        }
        menuItems = new short[itemCount * 2];
        for (int i = 0; i < menus[menu][1]; i++) {
            if ((menus[menu][10 + i * 2 + 1] & 1) != 0) {
                if (i == menus[menuId][3]) {
                    selection = visible;
                }
                menuItems[visible * 2] = menus[menu][10 + i * 2];
                menuItems[visible * 2 + 1] = menus[menu][10 + i * 2 + 1];
                visible++;
            }
        }
        // The main menu opens on its first visible row while its first item is 93.
        if (menuId == 0 && menus[menuId][10] == 93) {
            selection = 0;
        }
        scrollTop = 0;
        iconFrame = 0;
    }

    /**
     * Reopens the saved menu through openMenu, which runs prepareMenu again, then puts back the
     * saved selection and scroll.
     */
    private static void returnFromMenu() {
        if (menuDepth > 0) {
            menuDepth--;
            openMenu(menuStack[menuDepth][0]);
            selection = menuStack[menuDepth][2];
            scrollTop = menuStack[menuDepth][1];
        }
    }

    /**
     * Keeps one row of margin around the selection when a menu has more items than rows. Example
     * with 9 items and 5 rows: moving down to item 4 from scrollTop 0 scrolls to 1 (4 > 0 + 5 -
     * 2), and wrapping up to item 8 jumps to scrollTop 4.
     */
    private static int clampScroll(boolean up) {
        if (menus[menu][2] < itemCount) {
            if (up) {
                if (selection == itemCount - 1) {
                    scrollTop = itemCount - menus[menu][2];
                } else if (selection < scrollTop + 1) {
                    scrollTop = selection - 1;
                }
                if (scrollTop < 0) {
                    scrollTop = 0;
                }
            } else {
                if (selection == 0) {
                    scrollTop = 0;
                } else if (selection > scrollTop + menus[menu][2] - 2) {
                    scrollTop = selection - menus[menu][2] + 2;
                }
                if (scrollTop > itemCount - menus[menu][2]) {
                    scrollTop = itemCount - menus[menu][2];
                }
            }
        }
        return scrollTop;
    }

    private static void setMenuItemFlag(int menuId, int item, short flag, boolean set) {
        short flags = menus[menuId][10 + item * 2 + 1];
        if (set) {
            menus[menuId][10 + item * 2 + 1] = (short) (flags | flag);
            return;
        }
        menus[menuId][10 + item * 2 + 1] = (short) (flags & ~flag);
    }

    private static void setMenuItemText(int menuId, int item, short textId) {
        menus[menuId][10 + item * 2] = textId;
    }

    /**
     * Wraps around; menus with fewer than two items ignore the keys.
     */
    private static void selectPrevious() {
        if (itemCount < 2) {
            return;
        }
        selection = (selection + itemCount - 1) % itemCount;
        scrollTop = clampScroll(true);
    }

    private static void selectNext() {
        if (itemCount < 2) {
            return;
        }
        selection = (selection + 1) % itemCount;
        scrollTop = clampScroll(false);
    }

    /**
     * Up and down move the selection in the list menus; the high score list (10) moves scoreScroll
     * instead and the confirm menu (4) ignores them. iconFrame restarts so the new row's icon
     * animation begins at its first frame.
     */
    private static void handleMenuScroll() {
        menuDirty = true;
        iconFrame = 0;
        switch (menu) {
            case 0:
            case 2:
            case 3:
            case 5:
            case 9: {
                if (itemCount < 2) {
                    return;
                }
                int previousTop = scrollTop;
                if (isPressed(Surfer.UP)) {
                    selectPrevious();
                    if (previousTop == scrollTop && selection != itemCount - 1) {
                        scrollOffset = -scrollFrames;
                        return;
                    }
                    break;
                }
                selectNext();
                if (previousTop == scrollTop && selection != 0) {
                    scrollOffset = scrollFrames;
                    return;
                }
                break;
            }
            case 4:
                return;
            case 10:
                if (isPressed(Surfer.UP)) {
                    scoreScroll--;
                    if (scoreScroll < 0) {
                        scoreScroll = 0;
                        return;
                    }
                    break;
                }
                else if (isPressed(Surfer.DOWN)) {
                    scoreScroll++;
                    if (scoreScroll + 11 > 11) {
                        scoreScroll = 0;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * While a notice is showing, only FIRE acts, and it dismisses the notice. FIRE activates the
     * selection except on the confirm menu, which takes only the soft keys; left and right flip
     * help pages.
     */
    private static void handleMenuInput() {
        if (scrollOffset == 0) {
            if (isPressed(Surfer.UP) || isPressed(Surfer.DOWN)) {
                if (noticeTimer <= 0) {
                    handleMenuScroll();
                }
            } else if (isPressed(65536) || isPressed(131072)) {
                if (noticeTimer <= 0) {
                    handleSoftKeys();
                }
            } else if (isPressed(Surfer.FIRE)) {
                if (noticeTimer > 0) {
                    noticeDismissed = true;
                } else if (menu != 4) {
                    activateItem();
                }
            } else if (menu == 7 && (isPressed(Surfer.LEFT) || isPressed(Surfer.RIGHT))) {
                switchHelpPage();
            }
        }
        if (scrollOffset != 0) {
            scrollOffset = 0;
            menuDirty = true;
        }
    }

    /**
     * Header [7] enables activation from mask 65536 and header [9] enables going back with mask
     * 131072.
     */
    private static void handleSoftKeys() {
        if (isPressed(65536) && menus[menu][7] == 1) {
            activateItem();
        } else if (isPressed(131072) && menus[menu][9] == 1) {
            returnFromMenu();
        }
        menuDirty = true;
    }

    /**
     * Each submenu push saves the current menu so the back key can return to it. On the difficulty
     * menu, item 2 stays locked while extraState is 0 and shows notice 102 instead.
     */
    private static void activateItem() {
        switch (menu) {
            case 0:
                pushMenu();
                activateMainItem();
                break;
            case 2:
                pushMenu();
                startSelectedLevel();
                break;
            case 3:
                pushMenu();
                startBonusLevel();
                break;
            case 4:
                pushMenu();
                activateConfirmItem();
                break;
            case 5:
                pushMenu();
                activateOptionsItem();
                break;
            case 9:
                if (selection == 2 && extraState == 0) {
                    noticeText = 102;
                    noticeTimer = 30;
                    break;
                }
                pushMenu();
                startNewGame();
                break;
            default:
                break;
        }
        menuDirty = true;
    }

    /**
     * Opens the menu tied to the chosen text id: 94 goes to the difficulty menu on a first game
     * and to the confirm menu when progress exists, and 97 starts loading the store.
     */
    private static void activateMainItem() {
        switch (menuItems[selection * 2]) {
            case 93:
                openMenu(2);
                return;
            case 94:
                if (progressState == 0) {
                    openMenu(9);
                    return;
                }
                openMenu(4);
                return;
            case 96:
                openMenu(3);
                return;
            case 97:
                stopSound();
                progress = 0;
                setState(13);
                break;
            case 98:
                openMenu(10);
                return;
            case 99:
                openMenu(6);
                return;
            case 139:
                openMenu(4);
                return;
            case 141:
                openMenu(5);
                return;
            case 142:
                openMenu(7);
                return;
            default:
                break;
        }
    }

    /**
     * activateItem pushed the options menu, so returnFromMenu pops and reopens it and the label is
     * flipped in the fresh copy. The label changes before the flag: sound on shows 172, so a press
     * stores 173 and turns sound off.
     */
    private static void activateOptionsItem() {
        switch (menuItems[selection * 2]) {
            case 106:
                openMenu(4);
                break;
            case 172:
            case 173:
                returnFromMenu();
                menuItems[selection * 2] = soundOn ? (short) 173 : (short) 172;
                soundOn = !soundOn;
                if (soundOn) {
                    playSound(2, 1, true);
                    musicAllowed = true;
                    return;
                }
                break;
            case 174:
            case 175:
                returnFromMenu();
                menuItems[selection * 2] = vibrationOn ? (short) 175 : (short) 174;
                setVibration(!vibrationOn);
                if (vibrationOn) {
                    vibrate(1500);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Visible level items are the first unlockedLevels ones, so the row index is the level number.
     */
    private static void startSelectedLevel() {
        level = selection;
        slideStep = 0;
        slideState = 0;
        setState(15);
    }

    /**
     * Bonus items use text ids 160 to 167, so id 160 maps to level 11. Bonus levels started here
     * begin with counters 3, 1 and 0 and return to the menu when done.
     */
    private static void startBonusLevel() {
        level = menuItems[selection * 2] - 160 + 11;
        slideStep = 0;
        slideState = 0;
        startStats[3] = 3;
        startStats[4] = 1;
        startStats[5] = 0;
        playingBonusDirect = true;
        setState(15);
    }

    /**
     * Difficulty 0, 1 and 2 start counter 0 at 5, 3 and 1. The first new game sets progressState
     * to 2 and saves.
     */
    private static void startNewGame() {
        difficulty = selection;
        if (difficulty == 0) {
            startStats[3] = 3;
            startStats[4] = 5;
        } else if (difficulty == 1) {
            startStats[3] = 3;
            startStats[4] = 3;
        } else {
            startStats[3] = 3;
            startStats[4] = 1;
        }
        startStats[5] = 0;
        if (progressState == 0) {
            progressState = 2;
            unlockedLevels = 1;
            level = 0;
            loadOrSaveRecord(0);
        }
        // Main levels start with their opening dialog and closed bars; level stays as it was
        // unless this is the first game.
        if (level < 11) {
            dialogLine = -1;
            dialogTimer = 0;
            dialogText = dialogRanges[level * 2];
            barHeight = 28;
            barsRetracting = false;
        }
        slideStep = 0;
        slideState = 0;
        setState(15);
    }

    /**
     * 108 starts over: progress is cleared and saved, the confirm menu is popped, the saved
     * selection below it is reset, and the difficulty menu opens.
     */
    private static void activateConfirmItem() {
        switch (menuItems[selection * 2]) {
            case 108:
                progressState = 0;
                level = 0;
                bonusCollected = 0;
                unlockedLevels = 1;
                loadOrSaveRecord(0);
                popMenu();
                menuStack[menuDepth - 1][2] = 0;
                openMenu(9);
                return;
            case 109:
                // 109 erases all saved data. The rows shown for progress and bonuses vanish from
                // the main menu, so its saved scroll and selection, three levels down the stack,
                // shift up one row for each.
                if (progressState != 0) {
                    menuStack[menuDepth - 3][1]--;
                    menuStack[menuDepth - 3][2]--;
                }
                if (bonusUnlocked != 0) {
                    menuStack[menuDepth - 3][1]--;
                    menuStack[menuDepth - 3][2]--;
                }
                if (menuStack[0][1] < 0) {
                    menuStack[0][1] = 0;
                }
                progressState = 0;
                extraState = 0;
                bonusUnlocked = 0;
                bonusCollected = 0;
                unlockedLevels = 1;
                vibrationOn = false;
                for (int i = 0; i < 11; i++) {
                    highScores[i] = 0;
                }
                // After saving, popMenu and returnFromMenu go back two levels, to the options
                // menu.
                loadOrSaveRecord(0);
                popMenu();
                returnFromMenu();
                break;
            case 176:
                setState(25);
                return;
            default:
                break;
        }
    }

    /**
     * Left icon 3 when header [7] allows activation and help is closed; right icon 4, or 2 on the
     * confirm menu, when header [9] allows going back. States 10 and 11 show no right icon.
     */
    private static void drawMenuSoftKeys() {
        int leftKey = -1;
        int rightKey = -1;
        if (menus[menu][7] == 1 && !helpOpen) {
            leftKey = 3;
        }
        if (menus[menu][9] == 1) {
            if (state == 10 || state == 11) {
                rightKey = -1;
            } else if (menu != 4) {
                rightKey = 4;
            } else {
                rightKey = 2;
            }
        }
        drawSoftKeys(leftKey, rightKey);
    }

    /**
     * Frames of sprite 6 anchored to the bottom-left (x 10) and bottom-right corners; -1 hides a
     * side.
     */
    private static void drawSoftKeys(int leftIcon, int rightIcon) {
        for (int side = 0; side < 2; side++) {
            if (side == 0 && leftIcon >= 0) {
                sprites[6].paintFrame(gfx, leftIcon, 0, 10, 240, Graphics.BOTTOM | Graphics.LEFT, 0, 0);
            } else if (rightIcon >= 0) {
                sprites[6].paintFrame(gfx, rightIcon, 0, 320, 240, Graphics.BOTTOM | Graphics.RIGHT, 0, 0);
            }
        }
    }

    private static void drawArrow(int x, int y, int frame) {
        sprites[4].paintFrame(gfx, frame, 0, x, y, 0, 0, 0);
    }

    /**
     * One-pixel rows blended from RGB (0, 142, 252) at the top; row 239 gets (7, 8, 78) because
     * the integer divisions round toward zero.
     */
    private static void drawGradient() {
        for (int y = 0; y < 240; y++) {
            gfx.setColor(0 + 8 * y / 240, 142 + -135 * y / 240, 252 + -175 * y / 240);
            gfx.fillRect(0, y, 320, 1);
        }
    }

    /**
     * Returns true when the menu is fully drawn, or when sliding once slideStep has reached 30.
     * About, help and high score menus have their own full-screen drawing.
     */
    private static boolean drawMenu(boolean sliding) {
        if (menu == 6) {
            drawAbout(0);
            return true;
        }
        if (menu == 7) {
            drawHelp(true);
            return true;
        }
        if (menu == 10) {
            drawHighScores();
            return true;
        }
        // Nothing changed, so the frame is kept and only what animates is repainted.
        if (!menuFullRedraw && !menuDirty && !sliding && scrollOffset == 0) {
            if (menu == 0 && storeVisited == 0 && !sliding && menuItems[selection * 2] != 97) {
                // Only the blinking store entry needs redrawing.
                for (int row = scrollTop; row < scrollTop + (menus[menu][2] > itemCount ? itemCount : (int) menus[menu][2]); row++) {
                    if (menuItems[row * 2] == 97) {
                        int y = 90 + 22 * (row - scrollTop);
                        setClipRect(gfx, 0, y - 11, 320, 22);
                        drawGradient();
                        drawMenuItem(row, 130, y, Graphics.VCENTER | Graphics.LEFT);
                        setClipRect(gfx, 0, 0, 320, 240);
                    }
                }
            }
        } else {
            // Full redraw: background, title or HUD, arrows when rows are hidden above or below,
            // every visible row and the soft keys.
            drawGradient();
            if (menu == 0) {
                sprites[9].paintFrame(gfx, 0, 0, 160, 3, 0, 0, 0);
            } else if (menu != 1 && menu != 11) {
                if (menu != 4 || menuItems[selection * 2] == 176) {
                    int titleId = 0;
                    gfx.setColor(titleBarColor);
                    gfx.fillRect(0, 0, 320, 25);
                    switch (menu) {
                        case 2:
                            titleId = 93;
                            break;
                        case 3:
                            titleId = 96;
                            break;
                        case 4:
                            titleId = 139;
                            break;
                        case 5:
                            titleId = 141;
                            break;
                        case 9:
                            titleId = 116;
                            break;
                        default:
                            break;
                    }
                    setClipRect(gfx, 0, 0, 320, 240);
                    sprites[8].drawWrapped(gfx, texts[titleId], 160, 1, 150, Graphics.HCENTER);
                    sprites[5].paintFrame(gfx, 10, 0, 0, 12, 0, 0, 0);
                }
            } else {
                hudDirty = 31;
                drawHud();
            }
            if (menu != 4 && itemCount > 1 && itemCount > menus[menu][2] && !sliding) {
                if (scrollTop > 0) {
                    drawArrow(160, menus[menu][4] - menus[menu][5], 2);
                }
                if (scrollTop + menus[menu][2] < itemCount) {
                    drawArrow(160, menus[menu][4] + menus[menu][5] * menus[menu][2], 3);
                }
            }
            if (scrollOffset != 0 && menu != 4) {
                drawSelectionBar(false);
            }
            for (int row = scrollTop; row < scrollTop + (menus[menu][2] > itemCount ? itemCount : (int) menus[menu][2]); row++) {
                int x = 160;
                int anchor = Graphics.VCENTER | Graphics.HCENTER;
                if (menu == 0) {
                    x = 130;
                    anchor = Graphics.VCENTER | Graphics.LEFT;
                }
                // Row y is header [4] plus header [5] per row from scrollTop. While sliding at
                // slideState 10, every row moves onto the selected row's y.
                int y = menus[menu][4] + menus[menu][5] * (row - scrollTop);
                if (sliding) {
                    y += (selection - row) * menus[menu][5] * slideState / 10;
                }
                drawMenuItem(row, x, y, anchor);
            }
            if (!sliding && noticeTimer <= 0) {
                drawMenuSoftKeys();
            }
            if (menuDirty) {
                menuDirty = false;
            }
            // menuFullRedraw forces one more full redraw on the following frame by setting
            // menuDirty again.
            if (menuFullRedraw) {
                menuFullRedraw = false;
                menuDirty = true;
            }
        }
        // The selection bar and its row are redrawn every frame so the icon keeps animating.
        if (scrollOffset == 0 && menu != 4) {
            drawSelectionBar(sliding && slideState == 10);
        }
        if (menu != 4 || menuDirty) {
            drawMenuItem(selection, menu == 0 ? 130 : 160, menus[menu][4] + menus[menu][5] * (selection - scrollTop), menu == 0 ? Graphics.VCENTER | Graphics.LEFT : Graphics.VCENTER | Graphics.HCENTER);
        }
        sprites[0].palette = 0;
        // When a notice expires its side effects apply: on the main menu extraState becomes 1 and
        // is saved, on the level list progressState becomes 1 and is saved, and on the difficulty
        // menu the cursor moves to item 2.
        if (noticeTimer > 0) {
            drawNotice();
            if (noticeTimer == 0) {
                if (menu == 0) {
                    extraState = 1;
                    loadOrSaveRecord(0);
                    selection = 0;
                } else if (menu == 2) {
                    progressState = 1;
                    loadOrSaveRecord(0);
                } else if (menu == 9) {
                    selection = 2;
                }
            }
        }
        if (sliding && slideStep < 30) {
            return false;
        }
        return true;
    }

    /**
     * The pause state draws with sprite 0; elsewhere sprite 8 uses palette 1 for the store item, 2
     * for the selected row outside menus 1, 4 and 11, and 0 otherwise.
     */
    private static void drawMenuItem(int index, int x, int y, int anchor) {
        if (state == 21) {
            sprites[0].drawWrapped(gfx, texts[menuItems[index * 2]], x, y, 150, anchor);
        } else {
            if (menuItems[index * 2] == 97) {
                sprites[8].palette = 1;
            } else if (index == selection && menu != 1 && menu != 11 && menu != 4) {
                sprites[8].palette = 2;
            } else {
                sprites[8].palette = 0;
            }
            sprites[8].drawWrapped(gfx, texts[menuItems[index * 2]], x, y, 150, anchor);
            sprites[8].palette = 0;
        }
        // Level rows with a bonus show frame 3 once it is collected and frame 4 until then, at x
        // 240.
        if (menu == 2 && bonusLevels[index] >= 0) {
            if ((1 << bonusLevels[index] & bonusCollected) != 0) {
                sprites[5].paintFrame(gfx, 3, 0, 240, y, 0, 0, 0);
            } else {
                sprites[5].paintFrame(gfx, 4, 0, 240, y, 0, 0, 0);
            }
        }
        // A marker blinks beside the store item until the store has been visited, and another
        // stays beside item 119 while extraState is 0; Sprite.lastWidth from measure places each
        // 10 pixels past its label.
        if (menuItems[index * 2] == 97 && storeVisited == 0 && tick % 10 < 5) {
            sprites[8].measure(texts[97]);
            sprites[5].paintFrame(gfx, 9, 0, x + Sprite.lastWidth + 10, y, 0, 0, 0);
        }
        if (menuItems[index * 2] == 119 && extraState == 0) {
            sprites[8].measure(texts[119]);
            sprites[5].paintFrame(gfx, 11, 0, x + Sprite.lastWidth + 10, y, 0, 0, 0);
        }
    }

    /**
     * Erases the icon's previous frame by repainting the gradient inside that frame's rectangle,
     * then draws the bar and the next icon frame. Sliding moves the icon right 8 pixels per
     * slideStep, 240 pixels over 30 steps, and clips later drawing to the right of it.
     */
    private static void drawSelectionBar(boolean sliding) {
        int[] rect = new int[4];
        int x = 80;
        int y = menus[menu][4] + menus[menu][5] * (selection - scrollTop) + menus[menu][5] * -scrollOffset / scrollFrames;
        int spriteId;
        int animation;
        switch (menu) {
            case 0:
            case 1:
            case 5:
            case 11:
                spriteId = 4;
                animation = 0;
                break;
            case 2:
                spriteId = 5;
                animation = levelIcons[selection];
                break;
            case 3:
                spriteId = 5;
                animation = levelIcons[selection + 11];
                break;
            default:
                spriteId = 5;
                animation = 0;
                break;
        }
        sprites[spriteId].getFrameRect(rect, animation, (iconFrame - 1 + sprites[spriteId].frameCount(animation)) % sprites[spriteId].frameCount(animation), 32);
        setClipRect(gfx, 80 + rect[0], y + rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        drawGradient();
        if (sliding) {
            x = 80 + slideStep * 8;
        }
        setClipRect(gfx, 0, 0, 320, 240);
        gfx.setColor(15752312);
        gfx.fillRect(0, y - 10 - 1, 320, 22);
        gfx.setColor(16773120);
        gfx.fillRect(0, y - 10, 320, 20);
        sprites[spriteId].paintFrame(gfx, animation, iconFrame, x, y, 0, 0, 0);
        iconFrame++;
        if (sliding) {
            setClipRect(gfx, x + rect[2], y - 10, 320 - x, 20);
        }
        if (iconFrame >= sprites[spriteId].frameCount(animation)) {
            iconFrame = 0;
        }
    }

    /**
     * Box 20 pixels taller than the text at 140 wide, centred on y 100. Each call counts
     * noticeTimer down; at 0 or after a FIRE dismissal the notice clears and the menu redraws.
     */
    private static void drawNotice() {
        int boxH = sprites[0].textHeight(texts[noticeText], 140) + 20;
        gfx.setColor(16777215);
        fillRoundRect(gfx, 85, 100 - boxH / 2, 150, boxH, 5, 5);
        gfx.setColor(6858980);
        fillRoundRect(gfx, 87, 100 - boxH / 2 + 2, 146, boxH - 4, 5, 5);
        sprites[0].drawWrapped(gfx, texts[noticeText], 160, 100, 140, Graphics.VCENTER | Graphics.HCENTER);
        if (noticeTimer % 10 < 5) {
            gfx.setColor(16777215);
            fillTriangleShape(gfx, 224, 100 + boxH / 2 - 8, 230, 100 + boxH / 2 - 8, 227, 100 + boxH / 2 - 8 + 3);
        }
        noticeTimer--;
        if (noticeTimer <= 0 || noticeDismissed) {
            noticeText = -1;
            noticeTimer = 0;
            noticeDismissed = false;
            menuDirty = true;
        }
    }

    /**
     * Unlocks the next level: finishing level 2 with unlockedLevels 3 raises it to 4, while
     * replaying an earlier level changes nothing. All four marks of counter 3 (bits 1 to 4, mask
     * 0x1e) collect and unlock the level's bonus the first time, with notice 100.
     */
    private static void recordLevelComplete() {
        if (level >= unlockedLevels - 1) {
            unlockedLevels = (short) (level + 2);
        }
        if (bonusLevels[level] != -1 && (1 << bonusLevels[level] & bonusCollected) == 0 && (Actor.player.counters[3] & 0x1e) == 30) {
            bonusCollected = (short) (bonusCollected | 1 << bonusLevels[level]);
            short previous = bonusUnlocked;
            bonusUnlocked = (short) (bonusUnlocked | 1 << bonusLevels[level]);
            if (previous != bonusUnlocked) {
                noticeText = 100;
                noticeTimer = 30;
            }
        }
        if (level == 10 && difficulty == 1 && extraState == 0) {
            extraState = 2;
        }
        loadOrSaveRecord(0);
    }

    /**
     * The first frame and any dirty frame draw the whole screen; other frames repaint only the
     * bottom 29 rows holding the bar. With showInfo, texts 149 + level and 120 + level are shown.
     */
    private static void drawLoadingScreen(boolean showInfo) {
        if (progress == 0) {
            stopSound();
        }
        if (!(progress == 0 || menuDirty)) {
            setClipRect(gfx, 0, 211, 320, 29);
        }
        drawGradient();
        setClipRect(gfx, 0, 0, 320, 240);
        if (progress == 0 || menuDirty) {
            if (sprites[0] != null) {
                sprites[0].drawWrapped(gfx, texts[140], 160, 206, 150, Graphics.BOTTOM | Graphics.HCENTER);
            }
            if (showInfo && sprites[0] != null) {
                sprites[0].drawString(gfx, texts[149 + level], 12, 48, Graphics.TOP | Graphics.LEFT);
                sprites[0].drawWrapped(gfx, texts[120 + level], 12, 74, 296, Graphics.TOP | Graphics.LEFT);
            }
        }
        drawLoadingBar();
        // Frame 1 of sprite 4 marks the end of the bar's fill.
        if (sprites[4] != null) {
            sprites[4].paintFrame(gfx, 1, 0, 320 * progress / 100, 222, 0, 0, 0);
        }
        if (menuDirty) {
            menuDirty = false;
        }
    }

    /**
     * Credits window of 184 pixels: 184 / lineHeight + 1 lines, starting that many lines below
     * view.
     */
    private static void initAbout() {
        sprites[0].lineOffset = 0;
        int lineHeight = sprites[0].lineHeight(0);
        creditsHeight = sprites[0].textHeight(texts[76], 320);
        creditsLines = 184 / lineHeight;
        creditsLines++;
        creditsScroll = -(creditsLines * sprites[0].lineHeight(0));
        // Replaces the first "X.X.X" with the MIDlet-Version property; a placeholder at position 0
        // is left alone.
        int placeholder = texts[76].indexOf("X.X.X");
        // Replace the version placeholder with the MIDlet version.
        if (placeholder > 0) {
            String version = GloftSUUP.midlet.getAppProperty("MIDlet-Version");
            texts[76] = new StringBuffer().append(texts[76].substring(0, placeholder)).append(version).append(texts[76].substring(placeholder + 5, texts[76].length())).toString();
        }
        sprites[0].lineOffset = 0;
    }

    /**
     * Mode 0 is the about menu and restarts the scroll after the end; mode 1 is the ending, which
     * scrolls once while handleResultsInput watches creditsScroll pass creditsHeight.
     */
    private static void drawAbout(int mode) {
        drawGradient();
        if (mode == 0) {
            gfx.setColor(titleBarColor);
            gfx.fillRect(0, 0, 320, 25);
            sprites[8].drawWrapped(gfx, texts[99], 160, 1, 150, Graphics.HCENTER);
            sprites[5].paintFrame(gfx, 10, 0, 0, 12, 0, 0, 0);
            drawSoftKeys(-1, 4);
        } else {
            drawSoftKeys(-1, 0);
        }
        sprites[0].lineOffset = 0;
        setClipRect(gfx, 0, 28, 320, 184);
        int lineIndex = creditsScroll / sprites[0].lineHeight(0);
        int firstLine = lineIndex < 0 ? 0 : lineIndex;
        int y = 28 + firstLine * sprites[0].lineHeight(0) - creditsScroll;
        sprites[0].drawWrappedLines(gfx, texts[76], 160, y, 320, firstLine, creditsLines, Graphics.TOP | Graphics.HCENTER);
        creditsScroll += 2;
        if (mode == 0 && creditsScroll > creditsHeight) {
            creditsScroll = -(creditsLines * sprites[0].lineHeight(0));
        }
        setClipRect(gfx, 0, 0, 320, 240);
        sprites[0].lineOffset = 0;
    }

    /**
     * Three pages that wrap both ways: left from page 0 gives page 2.
     */
    private static void switchHelpPage() {
        if (isPressed(Surfer.LEFT)) {
            helpPage = (helpPage + 3 - 1) % 3;
        } else {
            helpPage = (helpPage + 3 + 1) % 3;
        }
        menuDirty = true;
    }

    /**
     * Redraws only when menuDirty. Inside the menus it draws a title bar, from the pause menu the
     * HUD; texts 143 + page and 146 + page are the page's heading and body.
     */
    private static void drawHelp(boolean inMenu) {
        if (!menuDirty) {
            return;
        }
        String body = texts[146 + helpPage];
        drawGradient();
        if (inMenu) {
            gfx.setColor(titleBarColor);
            gfx.fillRect(0, 0, 320, 25);
            sprites[8].drawWrapped(gfx, texts[142], 160, 1, 150, Graphics.HCENTER);
            sprites[5].paintFrame(gfx, 10, 0, 0, 12, 0, 0, 0);
        } else {
            hudDirty = 31;
            drawHud();
        }
        drawArrow(30, 67, 5);
        drawArrow(290, 67, 4);
        sprites[0].palette = 0;
        sprites[0].drawWrapped(gfx, texts[143 + helpPage], 160, 60, 150, Graphics.HCENTER);
        sprites[0].drawWrapped(gfx, body, 160, 85, 150, Graphics.TOP | Graphics.HCENTER);
        drawMenuSoftKeys();
        menuDirty = false;
    }

    /**
     * Each row pairs a text id from menu 10's items with that level's best score, or "--" for 0.
     */
    private static void drawHighScores() {
        if (!menuDirty) {
            return;
        }
        drawGradient();
        drawMenuSoftKeys();
        gfx.setColor(titleBarColor);
        gfx.fillRect(0, 0, 320, 25);
        sprites[8].drawWrapped(gfx, texts[98], 160, 1, 150, Graphics.HCENTER);
        sprites[5].paintFrame(gfx, 10, 0, 0, 12, 0, 0, 0);
        int y = menus[menu][4];
        for (int row = scoreScroll; row < menus[menu][2] + scoreScroll; row++) {
            sprites[0].palette = 1;
            sprites[0].drawString(gfx, texts[menus[menu][10 + row * 2]], 32, y, Graphics.VCENTER | Graphics.LEFT);
            sprites[0].palette = 0;
            if (highScores[row] > 0) {
                sprites[0].drawString(gfx, new StringBuffer().append("").append(highScores[row]).toString(), 288, y, Graphics.VCENTER | Graphics.RIGHT);
            } else {
                sprites[0].drawString(gfx, "--", 288, y, Graphics.VCENTER | Graphics.RIGHT);
            }
            y += menus[menu][5];
        }
        if (scoreScroll > 0) {
            drawArrow(160, menus[menu][4] - menus[menu][5], 2);
        }
        if (scoreScroll + menus[menu][2] < itemCount) {
            drawArrow(160, menus[menu][4] + menus[menu][5] * menus[menu][2], 3);
        }
        menuDirty = false;
    }

    /**
     * FIRE (pressed or held) and mask 65536 activate. 139, 170 and 171 open a confirm screen, 141
     * opens the in-game options (menu 11), and 169 resumes play.
     */
    private static void handlePauseMenuInput() {
        if (isPressed(Surfer.FIRE) || isHeld(Surfer.FIRE) || isPressed(65536)) {
            menuDirty = true;
            switch (menuItems[selection * 2]) {
                case 139:
                case 170:
                case 171:
                    confirmOpen = true;
                    return;
                case 141:
                    openMenu(11);
                    return;
                case 142:
                    helpPage = 0;
                    helpOpen = true;
                    return;
                case 169:
                    hudDirty = 31;
                    // Resuming returns to the state saved by prepareMenu(1) and replays the music
                    // remembered when pausing.
                    setState(returnState);
                    playSound(lastMusic, 1, false);
                    lastMusic = -1;
                    return;
                case 172:
                case 173:
                    menuItems[selection * 2] = soundOn ? (short) 173 : (short) 172;
                    soundOn = !soundOn;
                    if (soundOn) {
                        playSound(2, 1, true);
                        return;
                    }
                    break;
                case 174:
                case 175:
                    menuItems[selection * 2] = vibrationOn ? (short) 175 : (short) 174;
                    setVibration(!vibrationOn);
                    if (vibrationOn) {
                        vibrate(1500);
                    }
                    break;
                default:
                    break;
            }
            return;
        } else if (isPressed(131072)) {
            if (menu == 11) {
                openMenu(1);
                selection = 1;
                return;
            }
            hudDirty = 31;
            setState(returnState);
            playSound(lastMusic, 1, false);
            lastMusic = -1;
            return;
        } else if (isPressed(Surfer.DOWN)) {
            selection = (selection + 1) % itemCount;
            menuDirty = true;
            return;
        } else if (isPressed(Surfer.UP)) {
            selection = (selection - 1 + itemCount) % itemCount;
            menuDirty = true;
        }
    }

    /**
     * Question text: 176 for item 139, 178 for 170, 179 for 171.
     */
    private static void drawConfirm(int itemId) {
        if (!menuDirty) {
            return;
        }
        hudDirty = 31;
        drawHud();
        setClipRect(gfx, 0, 28, 320, 212);
        drawGradient();
        gfx.setColor(16494655);
        setClipRect(gfx, 0, 0, 320, 240);
        int questionId = 0;
        switch (itemId) {
            case 139:
                questionId = 176;
                break;
            case 170:
                questionId = 178;
                break;
            case 171:
                questionId = 179;
                break;
            default:
                break;
        }
        sprites[0].drawWrapped(gfx, texts[questionId], 160, 110, 150, Graphics.HCENTER);
        drawSoftKeys(3, 2);
        menuDirty = false;
    }

    private static void handleHelpInput() {
        if (isPressed(Surfer.LEFT) || isPressed(Surfer.RIGHT)) {
            switchHelpPage();
        } else if (isPressed(131072)) {
            helpOpen = false;
            menuDirty = true;
        }
    }

    /**
     * 139 exits the game (state 25), 170 restarts the level from its start, and 171 unloads and
     * returns to the main menu through a loading transition; mask 131072 closes the question.
     */
    private void handleConfirmInput() {
        if (isPressed(65536)) {
            menuDirty = true;
            switch (menuItems[selection * 2]) {
                case 139:
                    setState(25);
                    confirmOpen = false;
                    return;
                case 170:
                    if (level < 11) {
                        dialogLine = -1;
                        dialogTimer = 0;
                        dialogText = dialogRanges[level * 2];
                        barHeight = 28;
                        barsRetracting = false;
                    }
                    startLevel(false);
                    setState(17);
                    playStartJingle = true;
                    confirmOpen = false;
                    break;
                case 171:
                    unloadLevel(true);
                    resetLoader();
                    clearMenuStack();
                    beginTransition(21, 8);
                    setState(6);
                    confirmOpen = false;
                    return;
                default:
                    break;
            }
            return;
        } else if (isPressed(131072)) {
            confirmOpen = false;
            menuDirty = true;
        }
    }

    private static void resetScore() {
        scoreCounts[0] = 0;
        scoreCounts[1] = 0;
        scoreCounts[2] = 0;
        scoreCounts[3] = 0;
    }

    /**
     * Values per count are 10, 100, 50 and -100, and counts 0 and 2 are scaled by the difficulty
     * multiplier in tenths. Example at difficulty 2 with counts 12, 1, 2, 1: 180 + 100 + 150 - 100
     * = 330. A negative total gives 0.
     */
    private static int computeScore() {
        int total = 0;
        for (int i = 0; i < 4; i++) {
            int multiplier = 10;
            if (i == 0 || i == 2) {
                multiplier = difficultyMultipliers[difficulty];
            }
            total += scoreCounts[i] * scoreValues[i] * multiplier / 10;
        }
        if (total > 0) {
            return total;
        }
        return 0;
    }

    private void handleResultsInput() {
        // While the quit question is open only its two answers are read.
        if (confirmQuit) {
            if (isPressed(65536)) {
                unloadLevel(true);
                resetLoader();
                clearMenuStack();
                setState(8);
                openMenu(0);
                return;
            }
            if (isPressed(131072)) {
                confirmQuit = false;
                clearKeys();
            }
            return;
        } else if (isPressed(65536) && noticeTimer < 0) {
            // After level 10 the first key press starts the ending credits; endingFinished is set
            // at once when there is no store.
            if (!showingEnding && level == 10) {
                restartMusic = true;
                showingEnding = true;
                if (storePages == 0) {
                    endingFinished = true;
                }
                initAbout();
                return;
            }
            // During the ending, a key press after the store prompt leaves for the menu or, with
            // store pages, for the store.
            if (showingEnding) {
                if (endingFinished) {
                    endingFinished = false;
                    showingEnding = false;
                    unloadLevel(true);
                    resetLoader();
                    clearMenuStack();
                    if (storePages == 0) {
                        openMenu(0);
                        setState(8);
                        return;
                    }
                    progress = 0;
                    setState(13);
                }
                return;
            }
            // Otherwise the next level loads: the bonus level when all four marks were collected
            // and the level has one, else level + 1.
            if (level < 18 && level != 10) {
                if ((Actor.player.counters[3] & 0x1e) == 30 && bonusLevels[level] != -1) {
                    level = bonusLevels[level] + 11;
                    playingBonusDirect = false;
                } else {
                    level++;
                }
                unloadLevel(true);
                resetLoader();
                setState(16);
            }
            return;
        } else if (isPressed(Surfer.FIRE) || isHeld(Surfer.FIRE)) {
            if (noticeTimer > 1) {
                noticeDismissed = true;
                return;
            }
        } else if ((isPressed(131072) || showingEnding && creditsScroll > creditsHeight && !endingFinished) && noticeTimer < 0) {
            if (showingEnding) {
                if (endingFinished) {
                    endingFinished = false;
                    showingEnding = false;
                    unloadLevel(true);
                    resetLoader();
                    clearMenuStack();
                    openMenu(0);
                    setState(8);
                    return;
                }
                endingFinished = true;
                clearKeys();
                return;
            }
            confirmQuit = true;
        }
    }

    /**
     * Row layout: y 53 holds counts 0 and 2 side by side, y 89 count 1 with the collected marks,
     * then the penalty row at 125, the total at 161 and the rating at 207.
     */
    private static void drawResults() {
        if (confirmQuit) {
            drawGradient();
            sprites[0].drawWrapped(gfx, texts[179], 160, 120, 150, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftKeys(3, 2);
            return;
        }
        if (!showingEnding) {
            int score = computeScore();
            drawGradient();
            sprites[8].drawWrapped(gfx, texts[111], 160, 22, 150, Graphics.VCENTER | Graphics.HCENTER);
            int y = 53;
            for (int row = 0; row < 3; row++) {
                int multiplier = 10;
                if (row == 0 || row == 2) {
                    multiplier = difficultyMultipliers[difficulty];
                }
                sprites[scoreIcons[row * 3]].paintFrame(gfx, scoreIcons[row * 3 + 1], 0, row == 2 ? 178 : 22, y + scoreIcons[row * 3 + 2], 0, 0, 0);
                if (row == 1) {
                    for (int bit = 1; bit < 5; bit++) {
                        if ((Actor.player.counters[3] & 1 << bit) != 0) {
                            sprites[3].paintFrame(gfx, 16 + bit - 1, 0, 22, y - 11, 0, 0, 0);
                        }
                    }
                }
                if (row != 0 && row != 2) {
                    sprites[0].drawWrapped(gfx, new StringBuffer().append("x ").append(scoreCounts[row]).toString(), 105, y, 150, Graphics.VCENTER | Graphics.LEFT);
                } else {
                    sprites[0].drawWrapped(gfx, new StringBuffer().append("x ").append(scoreCounts[row]).toString(), row == 0 ? 70 : 245, y, 150, Graphics.VCENTER | Graphics.LEFT);
                }
                sprites[0].drawWrapped(gfx, new StringBuffer().append("").append(scoreCounts[row] * scoreValues[row] * multiplier / 10).toString(), row == 0 ? 145 : row == 1 ? 180 : 300, y, 150, Graphics.VCENTER | Graphics.RIGHT);
                y += row == 1 ? -36 : 36;
            }
            y += 36;
            sprites[8].drawWrapped(gfx, texts[112], 22, y, 150, Graphics.VCENTER | Graphics.LEFT);
            sprites[0].palette = 1;
            sprites[0].drawWrapped(gfx, new StringBuffer().append("x ").append(scoreCounts[3]).toString(), 105, y, 150, Graphics.VCENTER | Graphics.LEFT);
            sprites[0].drawWrapped(gfx, new StringBuffer().append("").append(scoreCounts[3] * -100).toString(), 180, y, 150, Graphics.VCENTER | Graphics.RIGHT);
            sprites[0].palette = 0;
            y += 36;
            sprites[8].drawWrapped(gfx, texts[113], 22, y, 150, Graphics.VCENTER | Graphics.LEFT);
            sprites[0].drawWrapped(gfx, new StringBuffer().append("").append(score).toString(), 180, y, 150, Graphics.VCENTER | Graphics.RIGHT);
            y += 46;
            // Rating from the share of targets hit, each count 2 weighing 5, floored at 61
            // percent: rating = 3 - (pct - 61) / 10, so 100 gives 0 and 85 gives 1, shown as frame
            // 5 + rating.
            int pct = (scoreCounts[0] + scoreCounts[2] * 5) * 100 / totalTargets;
            if (pct < 61) {
                pct = 61;
            }
            int rating = 3 - (pct - 61) / 10;
            sprites[8].drawWrapped(gfx, texts[114], 22, y - 7, 150, Graphics.VCENTER | Graphics.LEFT);
            sprites[5].paintFrame(gfx, 5 + rating, 0, 98, y - 22, 0, 0, 0);
            if (noticeTimer > 1) {
                drawNotice();
                return;
            }
            // -1 tells handleResultsInput that input is now allowed.
            noticeTimer = -1;
            drawSoftKeys(0, 4);
            return;
        }
        if (endingFinished && storePages != 0) {
            drawGradient();
            drawSoftKeys(3, 2);
            sprites[0].drawWrapped(gfx, texts[65], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        drawAbout(1);
    }

    // Dialog lines start with a two-letter speaker tag such as "M:".
    private static void drawDialog(Graphics graphics) {
        if (dialogText == -1 || dialogLine < 0) {
            return;
        }
        // The first two characters choose the speaker. "M:" lines go in the lower-left box; any
        // other tag opens the upper-right box, named from texts 248 to 251, and the two boxes swap
        // colours.
        dialogBody = texts[dialogText].substring(2);
        speakerTag = texts[dialogText].substring(0, 2);
        boolean isMain = false;
        if (speakerTag.compareTo("M:") == 0) {
            isMain = true;
        } else {
            speakerShown = 0;
            if (speakerTag.compareTo("C:") == 0) {
                speakerName = texts[251];
            } else if (speakerTag.compareTo("T:") == 0) {
                speakerName = texts[248];
            } else if (speakerTag.compareTo("G:") == 0) {
                speakerName = texts[249];
            } else if (speakerTag.compareTo("L:") == 0) {
                speakerName = texts[250];
            }
        }
        if (dialogText < 0 || dialogText >= texts.length) {
            return;
        }
        // Boxes are three text lines high; drawWrappedLines shows the three lines starting at
        // dialogLine.
        int boxHeight = 3 * sprites[0].fontHeight();
        int titleHeight = sprites[0].fontHeight();
        setClipRect(graphics, 0, 0, 320, 240);
        graphics.setColor(16777215);
        fillRoundRect(graphics, 1, 157, 160, boxHeight + 10, 5, 5);
        fillRoundRect(graphics, 1, 157 - titleHeight - 2, 160, titleHeight + 2, 5, 5);
        graphics.setColor(isMain ? 6858980 : 4751520);
        fillRoundRect(graphics, 2, 158, 158, boxHeight + 10 - 2, 5, 5);
        fillRoundRect(graphics, 2, 157 - titleHeight - 2 + 1, 158, titleHeight + 2 - 2, 5, 5);
        sprites[0].drawWrapped(gfx, texts[247], 81, 157 - titleHeight - 1, 150, Graphics.TOP | Graphics.HCENTER);
        if (isMain) {
            sprites[0].drawWrappedLines(gfx, dialogBody, 6, 162, 150, dialogLine, 3, Graphics.TOP | Graphics.LEFT);
            if (dialogTimer % 10 < 5) {
                graphics.setColor(16777215);
                fillTriangleShape(graphics, 151, 157 + boxHeight + 10 - 7, 157, 157 + boxHeight + 10 - 7, 154, 157 + boxHeight + 10 - 7 + 3);
            }
        }
        if (speakerShown != -1) {
            graphics.setColor(16777215);
            fillRoundRect(graphics, 159, 45, 160, boxHeight + 10, 5, 5);
            fillRoundRect(graphics, 159, 45 - titleHeight - 2, 160, titleHeight + 2, 5, 5);
            graphics.setColor(isMain ? 4751520 : 6858980);
            fillRoundRect(graphics, 160, 46, 158, boxHeight + 10 - 2, 5, 5);
            fillRoundRect(graphics, 160, 45 - titleHeight - 2 + 1, 158, titleHeight + 2 - 2, 5, 5);
            sprites[0].drawWrapped(gfx, speakerName, 239, 45 - titleHeight - 1, 150, Graphics.TOP | Graphics.HCENTER);
            if (!isMain) {
                sprites[0].drawWrappedLines(gfx, dialogBody, 164, 50, 150, dialogLine, 3, Graphics.TOP | Graphics.LEFT);
                if (dialogTimer % 10 < 5) {
                    graphics.setColor(16777215);
                    fillTriangleShape(graphics, 309, 45 + boxHeight + 10 - 7, 315, 45 + boxHeight + 10 - 7, 312, 45 + boxHeight + 10 - 7 + 3);
                }
            }
        }
    }

    private static void updateDialog() {
        if (isPressed(131072) || isPressed(Surfer.FIRE)) {
            dialogTimer = 0;
        }
        if (dialogTimer == 0) {
            if (dialogLine == -1) {
                dialogLine = 0;
            } else {
                dialogLine += 3;
                int lines = sprites[0].lineCount(dialogBody, 150);
                if (lines <= 3 || dialogLine / 3 > (lines + 3 - 1) / 3 - 1) {
                    dialogLine = 0;
                    dialogText++;
                }
            }
            if (dialogLine >= 0) {
                dialogTimer = 60;
            }
            // Past the level's last text, or on mask 131072, the dialog ends, the bars retract and
            // message 236 + level appears.
            if (dialogText > dialogRanges[level * 2 + 1] || isPressed(131072)) {
                dialogTimer = -1;
                dialogText = -1;
                barsRetracting = true;
                dialogLine = -1;
                speakerShown = -1;
                speakerName = "";
                hudDirty = 31;
                showMessage(236 + level);
                return;
            }
            return;
        }
        dialogTimer--;
    }

    /**
     * Shared by reading and writing: in write mode the value is stored and returned, in read mode
     * the stored value is returned, so one call sequence defines the record layout.
     */
    private static boolean serializeBoolean(boolean value) {
        if (saveWriting) {
            saveData[savePos++] = (byte) (value ? 1 : 0);
            return value;
        }
        if (saveData[savePos++] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Little-endian 16 bits, sign-extended when read. Example: 300 is written as the bytes 44 and
     * 1.
     */
    private static int serializeShort(int value) {
        int result = value;
        if (saveWriting) {
            saveData[savePos++] = (byte) (value & 0xff);
            saveData[savePos++] = (byte) (value >> 8 & 0xff);
        } else {
            result = (short) (saveData[savePos++] & 0xff | (saveData[savePos++] & 0xff) << 8);
        }
        return result;
    }

    // Mode 1 reads the saved record (or defaults); mode 0 writes the current state.
    private static void loadOrSaveRecord(int mode) {
        // 1 (no usable record) unless a record of 512 bytes is read, so a store that throws gives
        // the defaults.
        int loaded = 1;
        // Reads only when record 1 exists and is exactly 512 bytes long.
        if (mode == 1) {
            try {
                RecordStore store = RecordStore.openRecordStore("SURFSUP", true);
                if (store.getNumRecords() > 0) {
                    saveData = store.getRecord(1);
                    loaded = saveData.length != 512 ? 1 : 0;
                } else {
                    loaded = 1;
                }
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // Without a usable record, mode 1 runs the same sequence in write mode on a scratch
        // buffer, which keeps the current defaults and stores nothing.
        if (mode != 0 && loaded == 0) {
            saveWriting = false;
        } else {
            saveData = new byte[512];
            saveWriting = true;
        }
        savePos = 0;
        // Layout: seven shorts, one boolean byte and eleven high-score shorts, 37 bytes of the
        // 512.
        textPack = (short) serializeShort(textPack);
        storeVisited = (short) serializeShort(storeVisited);
        progressState = (short) serializeShort(progressState);
        unlockedLevels = (short) serializeShort(unlockedLevels);
        bonusUnlocked = (short) serializeShort(bonusUnlocked);
        extraState = (short) serializeShort(extraState);
        bonusCollected = (short) serializeShort(bonusCollected);
        vibrationOn = serializeBoolean(vibrationOn);
        for (int i = 0; i < 11; i++) {
            highScores[i] = (short) serializeShort(highScores[i]);
        }
        // Record 1 is added the first time and overwritten afterwards.
        if (mode == 0) {
            try {
                RecordStore store = RecordStore.openRecordStore("SURFSUP", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(saveData, 0, 512);
                } else {
                    store.setRecord(1, saveData, 0, 512);
                }
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        saveData = null;
        runGc();
    }

    /**
     * Ignored while vibration is off or a burst is still pending; 1500 ms runs once, other
     * durations twice.
     */
    static void vibrate(int duration) {
        if (vibrationOn && vibrateRepeats == 0) {
            vibrateDuration = duration;
            vibrateRepeats = vibrateDuration == 1500 ? 1 : 2;
            System.out.println(new StringBuffer().append("*** vibrate!! duration: ").append(vibrateDuration).append(", loop: ").append(vibrateRepeats).toString());
        }
    }

    /**
     * The setting is saved at once.
     */
    private static void setVibration(boolean on) {
        vibrationOn = on;
        loadOrSaveRecord(0);
    }

    /**
     * The next vibration starts only after the previous one plus 100 ms has passed.
     */
    private static void updateVibration() {
        if (vibrationOn && vibrateRepeats > 0 && System.currentTimeMillis() - lastVibrate > vibrateDuration + 100) {
            try {
                Display.getDisplay(GloftSUUP.midlet).vibrate(vibrateDuration);
                lastVibrate = System.currentTimeMillis();
                if (vibrateRepeats-- == 0) {
                    lastVibrate = 0L;
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    // Entering the key sequence on the main menu toggles cheat mode.
    private static void handleCheats() {
        // Any other key resets progress through the sequence; completing it toggles cheat mode.
        if (state == 8 && menu == 0) {
            if (isPressed(cheatSequence[cheatStep])) {
                cheatStep++;
                if (cheatStep == cheatSequence.length) {
                    cheatStep = 0;
                    cheatMode = !cheatMode;
                }
            } else if (anyKeyPressed()) {
                cheatStep = 0;
            }
        }
        if (cheatMode) {
            // On the main menu, mask 16384 unlocks every level and bonus and 32768 unlocks one
            // more level with its bonus; in play, 16384 ends the level and 32768 adds 99 to
            // counter 0.
            if (state == 8 && menu == 0) {
                if (isPressed(16384)) {
                    if (progressState == 0) {
                        progressState = 2;
                    }
                    unlockedLevels = 11;
                    bonusCollected = 255;
                    bonusUnlocked = 255;
                    menuDirty = true;
                    openMenu(0);
                    return;
                }
                if (isPressed(32768) && unlockedLevels < 11) {
                    if (progressState == 0) {
                        progressState = 2;
                    }
                    bonusCollected = (short) (bonusCollected | 1 << bonusLevels[unlockedLevels]);
                    bonusUnlocked = (short) (bonusUnlocked | 1 << bonusLevels[unlockedLevels]);
                    unlockedLevels++;
                    menuDirty = true;
                    openMenu(0);
                    return;
                }
                return;
            }
            if (state != 17) {
                return;
            }
            if (isPressed(16384)) {
                setState(22);
                return;
            }
            if (isPressed(32768) && Actor.player != null) {
                Actor.player.addCounter(0, 99);
            }
        }
    }

    /**
     * Clears the lowest set bit per pass, so 0b1011 takes three passes.
     */
    private static int bitCount(int value) {
        int count = 0;
        while (value != 0) {
            value &= value - 1;
            count++;
        }
        return count;
    }

    /**
     * value must be non-zero. Example: 2048 gives 11.
     */
    private static int trailingZeros(int value) {
        int count = 0;
        while ((value & 1) != 1) {
            value >>= 1;
            count++;
        }
        return count;
    }

    // Reads the store links from the application properties and decides which store pages exist.
    private static void initStoreLinks() {
        // Property values "NO" and "DEL" in any case are special. Keys 1 to 3 get a page each
        // (storePages bits 0 to 2) unless set to DEL, even with no URL, and list their item only
        // with a real URL. Keys 4 to 7, 8 to 11 and 12 to 13 fill pages 3, 4 and 5, which exist
        // only when one of their keys has a real URL.
        storePages = 0;
        storeUrls = new String[16];
        storeItems = new short[9];
        for (int i = 0; i < 15; i++) {
            String key = new StringBuffer().append("URL-").append(storeKeys[i]).toString();
            storeUrls[i] = GloftSUUP.midlet.getAppProperty(key);
            if (storeUrls[i] == null || storeUrls[i].trim().length() == 0) {
                storeUrls[i] = null;
            }
            if (i == 0) {
                if (storeUrls[i] != null && storeUrls[i].toUpperCase().compareTo(valueNo) != 0 && storeUrls[i].toUpperCase().compareTo(valueDelete) != 0) {
                    storeItems[6] = (short) (storeItems[6] | 1 << i);
                }
            } else if (i >= 1 && i <= 3) {
                if (storeUrls[i] == null || storeUrls[i].toUpperCase().compareTo(valueDelete) != 0) {
                    storePages = (short) (storePages | 1 << i - 1);
                    if (storeUrls[i] != null && storeUrls[i].toUpperCase().compareTo(valueNo) != 0) {
                        storeItems[i - 1] = (short) (storeItems[i - 1] | 1 << i);
                    }
                }
            } else if (i >= 4 && i <= 7) {
                if (storeUrls[i] != null && storeUrls[i].toUpperCase().compareTo(valueNo) != 0 && storeUrls[i].toUpperCase().compareTo(valueDelete) != 0) {
                    storeItems[3] = (short) (storeItems[3] | 1 << i);
                }
                if (i == 7 && storeItems[3] != 0) {
                    storePages = (short) (storePages | 8);
                }
            } else if (i >= 8 && i <= 11) {
                if (storeUrls[i] != null && storeUrls[i].toUpperCase().compareTo(valueNo) != 0 && storeUrls[i].toUpperCase().compareTo(valueDelete) != 0) {
                    storeItems[4] = (short) (storeItems[4] | 1 << i);
                }
                if (i == 11 && storeItems[4] != 0) {
                    storePages = (short) (storePages | 16);
                }
            } else if (i >= 12 && i <= 13) {
                if (storeUrls[i] != null && storeUrls[i].toUpperCase().compareTo(valueNo) != 0 && storeUrls[i].toUpperCase().compareTo(valueDelete) != 0) {
                    storeItems[5] = (short) (storeItems[5] | 1 << i);
                }
                if (i == 13 && storeItems[5] != 0) {
                    storePages = (short) (storePages | 32);
                }
            } else if (i == 14) {
                if ((storeItems[5] & 0x1000) != 0) {
                    storeItems[6] = (short) (storeItems[6] | 0x4000);
                }
                for (int page = 0; page < 5; page++) {
                    storeItems[6] = (short) (storeItems[6] | storeItems[page]);
                }
                storeItems[6] = (short) (storeItems[6] & ~0x80);
                storeItems[6] = (short) (storeItems[6] & ~0x800);
                if (storeUrls[i] != null && storeUrls[i].toUpperCase().compareTo(valueNo) != 0 && storeUrls[i].toUpperCase().compareTo(valueDelete) != 0) {
                    if (storeItems[6] != 0) {
                        storePages = (short) (storePages | 64);
                    }
                    if (storeUrls[i].startsWith("1") || storeUrls[i].startsWith("2")) {
                        smsEnabled = true;
                        if (storeUrls[i].startsWith("2")) {
                            storePages = (short) (storePages | 128);
                        }
                    }
                    storeItems[7] = (short) (storeItems[7] | 1 << i);
                    storeUrls[14] = storeUrls[15] = storeUrls[i].substring(storeUrls[i].toLowerCase().indexOf("http") > 0 ? storeUrls[i].toLowerCase().indexOf("http") : 0);
                }
            }
        }
        // storePageCount decides whether the page arrows appear and page switching is possible.
        storePageCount = bitCount(storePages);
    }

    /**
     * Starts on the first existing page, so storePages needs at least one bit set. The first visit
     * is saved, which stops the blinking store marker on the main menu.
     */
    private static void openStore() {
        storeTicks = 0;
        storeScroll = 0;
        storeSelection = 0;
        storePage = 0;
        arrowOffset = 5;
        arrowDelta = -1;
        storeModeDepth = 0;
        storeMode = 0;
        pendingUrl = "";
        confirmLaunch = false;
        while ((storePages & 1 << storePage) == 0) {
            storePage++;
        }
        storeTitle = storeTitleFor(storePage);
        storeHint = storeHintFor(storePage);
        new ContactList();
        if (storeVisited == 0) {
            storeVisited = 1;
            loadOrSaveRecord(0);
        }
        sprites[0].lineOffset = 0;
    }

    /**
     * Pages 3 to 5 have fixed titles; pages 6 and 7 change title with storeMode 0 to 5.
     */
    private static int storeTitleFor(int page) {
        int textId = -1;
        if (page == 3) {
            textId = 42;
        } else if (page == 4) {
            textId = 43;
        } else if (page == 5) {
            textId = 34;
        } else if (page == 6 || page == 7) {
            if (storeMode == 0) {
                textId = 44;
            } else if (storeMode == 1) {
                textId = 45;
            } else if (storeMode == 2) {
                textId = 46;
            } else if (storeMode == 3) {
                textId = 47;
            } else if (storeMode == 4) {
                textId = 54;
            } else if (storeMode == 5) {
                textId = 55;
            }
        }
        return textId;
    }

    /**
     * Also sets where the blinking hint sits: y 120 and 100 wide for pages 0 to 2, y 185 or 130
     * and 130 wide for the others.
     */
    private static int storeHintFor(int page) {
        int textId = -1;
        if (page >= 0 && page <= 2) {
            textId = 37;
            hintY = 120;
            hintWidth = 100;
        } else if (page == 5) {
            textId = 38;
            hintY = 185;
            hintWidth = 130;
        } else if (page == 6) {
            if (smsEnabled) {
                textId = 40;
            } else {
                textId = 39;
            }
            hintY = 185;
            hintWidth = 130;
        } else if (page == 7) {
            textId = 41;
            hintY = 185;
            hintWidth = 130;
        } else if (page == 8) {
            textId = 38;
            hintY = 130;
            hintWidth = 130;
        }
        return textId;
    }

    /**
     * Turns the list position into a storeKeys index by finding the storeSelection-th set bit.
     * Example: items at bits 4, 6 and 7 with selection 1 give 6.
     */
    private static int selectedUrlIndex() {
        int result = -1;
        int position = 0;
        for (int bit = 0; bit < 16; bit++) {
            if ((storeItems[storePage] & 1 << bit) != 0) {
                if (position == storeSelection) {
                    result = bit;
                }
                position++;
            }
        }
        return result;
    }

    /**
     * Store input for one frame. storeMode 0 and 1 are the entry screens of pages 6 and 7, 2 the
     * item list, 3 the contact list, 4 phone entry, 5 code entry, 6 waiting on ContactList.
     * Returns false only when leaving the store.
     */
    private static boolean updateStore() {
        String url = null;
        storeTicks++;
        // A chosen URL waits for confirmation; accepting hands it to platformRequest and ends the
        // frame loop.
        if (confirmLaunch) {
            if (isPressed(65536)) {
                try {
                    GloftSUUP.midlet.platformRequest(pendingUrl);
                } catch (Exception ex) {
                }
                running = false;
            } else if (isPressed(131072)) {
                pendingUrl = "";
                confirmLaunch = false;
            }
            return true;
        }
        // While ContactList.state is 1 input is ignored; in mode 6 the wait ends after 30 seconds
        // by setting state 3.
        if (ContactList.state == 1) {
            if (storeMode == 6 && System.currentTimeMillis() - requestTime > 30000L) {
                ContactList.state = 3;
            }
            return true;
        }
        // Contact reading ended in state 3 while on the contact list, so the number is typed
        // instead.
        if (ContactList.state == 3 && storeMode == 3) {
            phoneInput = "";
            storeError = -1;
            storeMode = 4;
            storeTitle = storeTitleFor(storePage);
        }
        // Mask 131072 leaves the store from any page without sub-screens and from the entry
        // screens of pages 6 and 7.
        if ((storePage != 6 && storePage != 7 || storeMode == 0 || storeMode == 1) && isPressed(131072)) {
            ContactList.cancel();
            clearMenuStack();
            beginTransition(14, 8);
            setState(6);
            sprites[0].lineOffset = 0;
            return false;
        }
        if (storePageCount > 1) {
            // The arrows bounce between offsets 0 and 5; left and right skip to the previous or
            // next existing page, wrapping over pages 0 to 8.
            arrowOffset += arrowDelta;
            if (arrowOffset < 0 || arrowOffset > 5) {
                if (arrowOffset < 0) {
                    arrowOffset = 0;
                }
                if (arrowOffset > 5) {
                    arrowOffset = 5;
                }
                arrowDelta = -arrowDelta;
            }
            if (leftArrowFlash > 0) {
                leftArrowFlash--;
            }
            if (rightArrowFlash > 0) {
                rightArrowFlash--;
            }
            if ((storeMode == 0 || storeMode == 1) && (isPressed(Surfer.LEFT) || isPressed(Surfer.RIGHT))) {
                if (isPressed(Surfer.LEFT)) {
                    do {
                        storePage--;
                        if (storePage < 0) {
                            storePage = 8;
                        }
                    } while ((storePages & 1 << storePage) == 0);
                    leftArrowFlash = 3;
                } else {
                    do {
                        storePage++;
                        if (storePage >= 9) {
                            storePage = 0;
                        }
                    } while ((storePages & 1 << storePage) == 0);
                    rightArrowFlash = 3;
                }
                if (storePage == 6) {
                    storeMode = 0;
                } else if (storePage == 7) {
                    storeMode = 1;
                }
                storeModeDepth = 0;
                storeSelection = 0;
                storeScroll = 0;
                storeItemCount = bitCount(storeItems[storePage]);
                storeTitle = storeTitleFor(storePage);
                storeHint = storeHintFor(storePage);
            }
        }
        // Lists show 3 rows (2 on page 5) and scroll one row at a time.
        if ((storePage == 3 || storePage == 4 || storePage == 5 || storePage == 6 && storeMode == 2) && storeItemCount > 1) {
            if (isPressed(Surfer.UP) && storeSelection > 0) {
                storeSelection--;
                if (storeSelection < storeScroll) {
                    storeScroll--;
                }
            } else if (isPressed(Surfer.DOWN) && storeSelection < storeItemCount - 1) {
                storeSelection++;
                if (storeSelection - (storePage == 5 ? 2 : 3) + 1 > storeScroll) {
                    storeScroll++;
                }
            }
        }
        if (storeMode == 4) {
            // Digit keys: 16368 is 0x3ff0, the ten letter masks from 16 to 8192, and the digit is
            // the bit number minus 4. Example: mask 2048 (key v) appends 7. Input stops at 19
            // characters, and mask 4 deletes the last one.
            if (isPressed(16368)) {
                if (storeError >= 0) {
                    storeError = -1;
                }
                if (phoneInput.length() < 19) {
                    phoneInput = new StringBuffer().append(phoneInput).append(trailingZeros(latchedPressed & 0x3ff0) - trailingZeros(16)).toString();
                }
                return true;
            }
            if (isPressed(4)) {
                if (phoneInput.length() > 0) {
                    phoneInput = phoneInput.substring(0, phoneInput.length() - 1);
                }
                return true;
            }
        } else if (storeMode == 5) {
            if (isPressed(16368)) {
                if (storeError >= 0) {
                    storeError = 57;
                }
                if (codeInput.length() < 19) {
                    codeInput = new StringBuffer().append(codeInput).append(trailingZeros(latchedPressed & 0x3ff0) - trailingZeros(16)).toString();
                }
                return true;
            }
            if (isPressed(4)) {
                if (codeInput.length() > 0) {
                    codeInput = codeInput.substring(0, codeInput.length() - 1);
                }
                return true;
            }
        }
        if (storePage == 6) {
            if (isPressed(65536) || isPressed(Surfer.FIRE)) {
                if (storeMode == 0) {
                    storeModeStack[storeModeDepth++] = storeMode;
                    storeMode = 2;
                    storeTitle = storeTitleFor(storePage);
                } else if (storeMode == 2) {
                    int urlIndex = selectedUrlIndex();
                    // SMS link: the page 6 base plus "&SMS=yes&game=" and the part of the key
                    // after its '-', or the whole key when it has none. Item 14 uses the whole of
                    // key 12 instead.
                    String base = new StringBuffer().append(storeUrls[14]).append("&SMS=yes").toString();
                    if (urlIndex != 14) {
                        url = new StringBuffer().append(base).append("&game=").append(storeKeys[urlIndex].substring(storeKeys[urlIndex].indexOf('-') + 1)).toString();
                    } else {
                        url = new StringBuffer().append(base).append("&game=").append(storeKeys[12].substring(storeKeys[urlIndex].indexOf('-') + 1)).toString();
                    }
                }
            } else if (isPressed(131072)) {
                if (storeMode == 2 || storeMode == 3 || storeMode == 4 || storeMode == 5) {
                    storeError = -1;
                    storeMode = storeModeStack[--storeModeDepth];
                    storeTitle = storeTitleFor(storePage);
                } else if (storeMode == 6) {
                    storeModeDepth = 0;
                    storeError = -1;
                    storeMode = 0;
                    storeTitle = storeTitleFor(storePage);
                }
            } else if ((isPressed(Surfer.UP) || isPressed(Surfer.DOWN)) && storeMode == 3) {
                if (isPressed(Surfer.UP) && contactSelection > 0) {
                    contactSelection--;
                    if (contactSelection < contactScroll) {
                        contactScroll--;
                    }
                } else if (isPressed(Surfer.DOWN) && contactSelection < ContactList.count - 1) {
                    contactSelection++;
                    if (contactSelection - 10 + 1 > contactScroll) {
                        contactScroll++;
                    }
                }
            }
        } else if (storePage == 7) {
            if (isPressed(65536) || isPressed(Surfer.FIRE)) {
                if (storeMode == 1) {
                    storeModeStack[storeModeDepth++] = storeMode;
                    phoneInput = "";
                    storeMode = 4;
                    storeTitle = storeTitleFor(storePage);
                } else if (storeMode == 3) {
                    if (contactSelection == 0) {
                        storeModeStack[storeModeDepth++] = storeMode;
                        phoneInput = "";
                        storeError = -1;
                        storeMode = 4;
                        storeTitle = storeTitleFor(storePage);
                    } else {
                        // Gift link: the page 7 base with the chosen contact's number, or the
                        // typed one, encoded by ContactList.encode; an empty typed number shows
                        // error text 61.
                        url = new StringBuffer().append(storeUrls[15]).append("&GIFT=yes&SMSF=").append(ContactList.encode(ContactList.entries[contactSelection][1])).toString();
                    }
                } else if (storeMode == 4) {
                    if (phoneInput.length() == 0) {
                        storeError = 61;
                    } else {
                        url = new StringBuffer().append(storeUrls[15]).append("&GIFT=yes&SMSF=").append(ContactList.encode(phoneInput)).toString();
                    }
                }
            } else if (isPressed(131072)) {
                if (storeMode == 3 || storeMode == 4) {
                    storeError = -1;
                    storeMode = storeModeStack[--storeModeDepth];
                    storeTitle = storeTitleFor(storePage);
                }
            } else if ((isPressed(Surfer.UP) || isPressed(Surfer.DOWN)) && storeMode == 3) {
                if (isPressed(Surfer.UP) && contactSelection > 0) {
                    contactSelection--;
                    if (contactSelection < contactScroll) {
                        contactScroll--;
                    }
                } else if (isPressed(Surfer.DOWN) && contactSelection < ContactList.count - 1) {
                    contactSelection++;
                    if (contactSelection - 10 + 1 > contactScroll) {
                        contactScroll++;
                    }
                }
            }
        } else if (storePage == 3 || storePage == 4 || storePage == 5) {
            if (isPressed(65536) || isPressed(Surfer.FIRE)) {
                url = storeUrls[selectedUrlIndex()];
            }
        } else if ((isPressed(65536) || isPressed(Surfer.FIRE)) && storeItems[storePage] != 0) {
            url = storeUrls[selectedUrlIndex()];
        }
        // Any non-empty URL waits in pendingUrl for confirmation.
        if (!(url == null || url.equals("") || url.length() <= 0)) {
            pendingUrl = url;
            confirmLaunch = true;
        }
        return true;
    }

    /**
     * Blends from colorA at the top to colorB at row 120, then back toward colorA. Example (0,
     * 250): blue rises to 250 at row 120 and falls to 3 at row 239.
     */
    private static void drawSplitGradient(int colorA, int colorB) {
        int r1 = colorA >> 16;
        int g1 = colorA >> 8 & 0xff;
        int b1 = colorA & 0xff;
        int r2 = colorB >> 16;
        int g2 = colorB >> 8 & 0xff;
        int b2 = colorB & 0xff;
        int dr = r2 - r1;
        int dg = g2 - g1;
        int db = b2 - b1;
        int cr = r1;
        int cg = g1;
        int cb = b1;
        for (int y = 0; y < 240; y++) {
            int step;
            if (y < 120) {
                step = y;
            } else if (y == 120) {
                cr = r2;
                cg = g2;
                cb = b2;
                step = 0;
            } else {
                step = 120 - y;
            }
            gfx.setColor(cr + dr * step / 120, cg + dg * step / 120, cb + db * step / 120);
            gfx.drawLine(0, y, 320, y);
        }
    }

    /**
     * blink hides the text on 5 of every 10 ticks; showBox puts a box as tall as the wrapped text
     * behind it.
     */
    private static void drawStoreText(int textId, int y, int maxWidth, boolean showBox, boolean blink) {
        if (blink && storeTicks % 10 >= 5) {
            return;
        }
        if (showBox) {
            int textH = sprites[0].textHeight(texts[textId], maxWidth);
            gfx.setColor(16711680);
            gfx.fillRect(160 - maxWidth / 2, y - textH / 2, maxWidth, textH);
        }
        sprites[0].drawWrapped(gfx, texts[textId], 160, y, maxWidth, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * While a launch waits only the confirmation question is drawn; otherwise the page picture or
     * header, title, list with its selection frame, mode screens, hint, arrows and soft keys, in
     * that order.
     */
    private static void drawStore() {
        if (storePage >= 0 && storePage <= 5) {
            drawSplitGradient(0, 250);
        } else if (storePage == 8) {
            drawSplitGradient(0, 0);
        } else {
            drawSplitGradient(8388736, 16711808);
        }
        if (confirmLaunch) {
            sprites[0].drawWrapped(gfx, texts[66], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            drawSoftKeys(3, 2);
            return;
        }
        if (storePage <= 2) {
            sprites[39 + storePage].paintFrame(gfx, 0, 0, 160, 90, 0, 0, 0);
            sprites[0].drawWrapped(gfx, texts[19 + storePage], 160, 172, 160, Graphics.TOP | Graphics.HCENTER);
        }
        if (storePage > 2 && storePage != 8) {
            sprites[37].paintFrame(gfx, 0, 0, 160, 11, 0, 0, 0);
        }
        if (storeTitle >= 0 && ContactList.state != 1) {
            sprites[0].drawWrapped(gfx, texts[storeTitle], 160, 25, 160, Graphics.TOP | Graphics.HCENTER);
        }
        if (storePage == 3 || storePage == 4 || storePage == 5 || storePage == 6 && storeMode == 2) {
            int iconX = storePage == 5 ? 112 : 105;
            int listY = storePage == 5 ? 90 : 80;
            int textX = storePage == 5 ? 129 : 117;
            int textWidth = storePage == 5 ? 96 : 102;
            int rowHeight = storePage == 5 ? 40 : 34;
            int boxY = listY - rowHeight / 2 + (storeSelection - storeScroll) * rowHeight;
            int visibleRows = storePage == 5 ? 2 : 3;
            int index = 0;
            int shown = 0;
            // Walks the page's item bits, skips rows above storeScroll and stops after the visible
            // count; icon frame i and text 22 + i follow the storeKeys index.
            for (int item = 0; item < 16; item++) {
                if ((storeItems[storePage] & 1 << item) != 0) {
                    if (index >= storeScroll) {
                        sprites[38].paintFrame(gfx, item, 0, iconX, listY + (index - storeScroll) * rowHeight, 0, 0, 0);
                        sprites[0].drawWrapped(gfx, texts[22 + item], textX, listY + (index - storeScroll) * rowHeight, textWidth, Graphics.VCENTER | Graphics.LEFT);
                        shown++;
                    }
                    index++;
                }
                if (shown >= visibleRows) {
                    break;
                }
            }
            gfx.setColor(storePage == 6 ? 16777215 : 16711680);
            gfx.drawRect(94, boxY, 132, rowHeight);
            gfx.drawRect(95, boxY + 1, 130, rowHeight - 2);
            if (storeItemCount > (storePage == 5 ? 2 : 3)) {
                if (storeSelection > 0) {
                    sprites[37].paintFrame(gfx, 7, 0, 160, 61, 0, 0, 0);
                }
                if (storeSelection < storeItemCount - 1) {
                    sprites[37].paintFrame(gfx, 8, 0, 160, 168, 0, 0, 0);
                }
            }
        }
        if (storePage == 6 && storeMode == 0) {
            if (smsEnabled) {
                sprites[0].drawWrapped(gfx, texts[48], 160, 120, 120, Graphics.BOTTOM | Graphics.HCENTER);
                sprites[0].drawWrapped(gfx, texts[49], 160, 120, 120, Graphics.TOP | Graphics.HCENTER);
            } else {
                sprites[0].drawWrapped(gfx, texts[48], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        if (storePage == 7 && storeMode == 1) {
            sprites[0].drawWrapped(gfx, texts[50], 160, 100, 120, Graphics.BOTTOM | Graphics.HCENTER);
            sprites[0].drawWrapped(gfx, texts[51], 160, 100, 120, Graphics.TOP | Graphics.HCENTER);
        }
        // Contact list: ten rows of 15 pixels, with markers on both sides of the selected name
        // placed from Sprite.lastWidth of that row's text.
        if (storeMode == 3) {
            if (ContactList.state != 1 && ContactList.entries != null) {
                gfx.setColor(16777215);
                gfx.drawRect(10, 55, 300, 150);
                for (int row = contactScroll; row < (ContactList.count < contactScroll + 10 ? ContactList.count : contactScroll + 10); row++) {
                    sprites[0].drawWrapped(gfx, ContactList.entries[row][0], 160, 56 + (row - contactScroll) * 15, 120, Graphics.TOP | Graphics.HCENTER);
                    if (row == contactSelection) {
                        int leftX = 160 - Sprite.lastWidth / 2 - 1;
                        int rightX = 160 + Sprite.lastWidth / 2 + 1;
                        int markerY = 56 + (row - contactScroll) * 15 + 7;
                        sprites[37].paintFrame(gfx, 5, 0, leftX, markerY, 0, 0, 0);
                        sprites[37].paintFrame(gfx, 6, 0, rightX, markerY, 0, 0, 0);
                    }
                }
            } else {
                sprites[0].drawWrapped(gfx, texts[60], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        // The text cursor blinks just after the typed text, using the width of the string just
        // drawn.
        if (storeMode == 4 || storeMode == 5) {
            gfx.setColor(16777215);
            gfx.drawRect(20, 80, 280, 21);
            sprites[0].drawWrapped(gfx, storeMode == 4 ? phoneInput : codeInput, 160, 90, 280, Graphics.VCENTER | Graphics.HCENTER);
            if (storeTicks % 10 < 5) {
                int cursorX = 160 + Sprite.lastWidth / 2 + 2;
                gfx.drawLine(cursorX, 83, cursorX, 98);
            }
            if (storeError > 0) {
                drawStoreText(storeError, 185, 120, storeError != 57, false);
            }
        }
        if (storeMode == 6) {
            if (ContactList.state == 1) {
                sprites[0].drawWrapped(gfx, texts[52], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            } else if (ContactList.state == 3) {
                sprites[0].drawWrapped(gfx, texts[59], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            } else {
                sprites[0].drawWrapped(gfx, texts[smsEnabled ? 58 : 67], 160, 120, 120, Graphics.VCENTER | Graphics.HCENTER);
            }
        }
        if (storeHint >= 0 && (storeMode == 0 || storeMode == 1) && storeItems[storePage] != 0) {
            drawStoreText(storeHint, hintY, hintWidth, true, true);
        }
        if (storePageCount > 1 && (storeMode == 0 || storeMode == 1)) {
            sprites[37].paintFrame(gfx, leftArrowFlash > 0 ? 3 : 1, 0, arrowOffset, 120, 0, 0, 0);
            sprites[37].paintFrame(gfx, rightArrowFlash > 0 ? 4 : 2, 0, 320 - arrowOffset, 120, 0, 0, 0);
        }
        if (ContactList.state != 1) {
            if (storeMode == 6 || storeItems[storePage] == 0) {
                drawSoftKeys(-1, 4);
                return;
            }
            drawSoftKeys(3, 4);
        }
    }

    private static void prepareSound(int index) {
        createPlayer(index);
        runGc();
    }

    // Picks the content type from the file signature.
    private static void createPlayer(int index) {
        // Each sound gets one player, and the bytes are released once it is realized. Signatures:
        // "MThd" MIDI, "RIFF" WAV, "MMMD" SMAF; anything else is treated as AMR.
        if (soundData == null || soundData[index] == null) {
            return;
        }
        if (players[index] != null) {
            return;
        }
        try {
            if (soundData[index][0] == 'M' && soundData[index][1] == 'T' && soundData[index][2] == 'h' && soundData[index][3] == 'd') {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/midi");
            } else if (soundData[index][0] == 'R' && soundData[index][1] == 'I' && soundData[index][2] == 'F' && soundData[index][3] == 'F') {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/x-wav");
            } else if (soundData[index][0] != 'M' || soundData[index][1] != 'M' || soundData[index][2] != 'M' || soundData[index][3] != 'D') {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/amr");
            } else {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/x-smaf");
            }
            players[index].realize();
            soundData[index] = null;
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Remembers the current sound and its loops only if it is one of resumableSounds; lastMusic
     * takes it unless it is the menu music 0. Any current sound is then stopped.
     */
    private static void suspendSound() {
        boolean found = false;
        if (currentSound == -1) {
            lastMusic = -1;
        } else {
            int i = 0;
            while (true) {
                if (i >= resumableSounds.length) {
                    break;
                }
                if (currentSound != resumableSounds[i]) {
                    i++;
                } else {
                    pausedSound = currentSound;
                    if (currentSound != 0) {
                        lastMusic = currentSound;
                    }
                    pausedLoops = currentLoops;
                    found = true;
                    break;
                }
            }
            stopSound();
            if (found) {
                return;
            }
        }
        pausedSound = -1;
    }

    /**
     * On the main menu or title the menu music restarts; elsewhere only currentSound is set back,
     * and resuming from the pause menu plays lastMusic.
     */
    private static void resumeSoundState() {
        if (pausedSound != -1) {
            if ((state == 8 && menu == 0) || state == 12) {
                playSound(0, pausedLoops, false);
            } else {
                currentSound = pausedSound;
            }
        }
        pausedSound = -1;
    }

    /**
     * A sound cannot interrupt one with a higher value: menu music 0 has 4, sounds 1, 7 and 8 have
     * 2, sounds 2 to 6 have 1, and no sound has 0. Example: while 1 plays, a request for 3 is
     * ignored.
     */
    private static int soundPriority(int sound) {
        switch (sound) {
            case -1:
                return 0;
            case 0:
                return 4;
            case 1:
            case 7:
            case 8:
                return 2;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Entry point used across the game; every request goes through startSound.
     */
    public static void playSound(int sound, int loops, boolean force) {
        startSound(sound, loops);
    }

    private static void startSound(int sound, int loops) {
        // Needs sound on and a realized player. Menu music also needs musicAllowed, which starting
        // it clears; stopCurrentSound sets it again unless the music ended by itself.
        if (sound >= 0 && sound < 9 && soundOn && players[sound] != null) {
            if (soundPriority(sound) < soundPriority(currentSound)) {
                return;
            }
            if (sound == 0 && !musicAllowed) {
                return;
            }
            try {
                if (playingSound() == sound) {
                    return;
                }
                if (sound != currentSound) {
                    stopCurrentSound();
                }
                players[sound].addPlayerListener(GloftSUUP.canvas);
                // loops 0 keeps the player's current loop count.
                if (loops != 0) {
                    players[sound].setLoopCount(loops);
                }
                players[sound].start();
                currentSound = sound;
                currentLoops = loops;
                if (sound == 0) {
                    musicAllowed = false;
                    restartMusic = false;
                }
                return;
            } catch (Exception ex) {
                stopCurrentSound();
                return;
            }
        }
    }

    private static void stopSound() {
        stopCurrentSound();
    }

    private static void stopCurrentSound() {
        if (currentSound < 0 || players[currentSound] == null) {
            return;
        }
        try {
            players[currentSound].removePlayerListener(GloftSUUP.canvas);
            // The player is rewound so the next start plays from the beginning.
            if (players[currentSound].getState() == Player.STARTED) {
                players[currentSound].stop();
                if (players[currentSound].getState() != Player.PREFETCHED) {
                    Thread.yield();
                }
            }
            players[currentSound].setMediaTime(0L);
            players[currentSound].realize();
            Thread.yield();
            // Stopping menu music early allows it to start again later; if it ended by itself it
            // stays off until musicAllowed is set elsewhere.
            if (currentSound == 0) {
                musicAllowed = !soundEnded;
            }
            currentSound = -1;
            currentLoops = 0;
            soundEnded = false;
            return;
        } catch (Exception ex) {
            currentSound = -1;
            currentLoops = 0;
            return;
        }
    }

    /**
     * The current sound while its player is running, else -1.
     */
    private static int playingSound() {
        if (currentSound < 0 || players[currentSound] == null || players[currentSound].getState() != Player.STARTED) {
            return -1;
        }
        return currentSound;
    }

    @Override
    public final void playerUpdate(Player player, String event, Object eventData) {
        try {
            if (!event.equals(PlayerListener.END_OF_MEDIA) && !event.equals(PlayerListener.ERROR)) {
                return;
            }
            if (currentLoops == 0 || currentLoops == 1) {
                if (event.equals(PlayerListener.END_OF_MEDIA)) {
                    soundEnded = true;
                }
                stopSound();
                return;
            }
            if (currentLoops > 1) {
                currentLoops--;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Past the end of the input it feeds 255 bytes.
     */
    private static int nextInputByte() {
        if (lzInputPos == lzInputLength) {
            return 255;
        }
        return lzInput[lzInputPos++] & 0xff;
    }

    /**
     * The range starts at 2^32 - 1 and the code takes the first five input bytes, as LZMA's range
     * coder does.
     */
    private static void initRangeDecoder(byte[] data, int length) {
        lzInput = data;
        lzInputLength = length;
        lzInputPos = 0;
        lzCode = 0L;
        lzRange = 4294967295L;
        for (int i = 0; i < 5; i++) {
            lzCode = lzCode << 8 | nextInputByte();
        }
    }

    /**
     * Probabilities are 11-bit, 2048 meaning certain zero, and bound splits the range in that
     * ratio. Decoding 0 moves the probability 1/32 of the way toward 2048, decoding 1 moves it
     * 1/32 toward 0. Below 2^24 the range is renormalised by shifting in a byte.
     */
    private static int decodeBit(int index) {
        long bound = (lzRange >> 11) * lzProbs[index];
        if (lzCode < bound) {
            lzRange = bound;
            int delta = 2048 - lzProbs[index];
            lzProbs[index] += delta >> 5;
            if (lzRange < 16777216L) {
                lzCode = lzCode << 8 | nextInputByte();
                lzRange <<= 8;
            }
            return 0;
        }
        lzRange -= bound;
        lzCode -= bound;
        lzProbs[index] -= lzProbs[index] >> 5;
        if (lzRange < 16777216L) {
            lzCode = lzCode << 8 | nextInputByte();
            lzRange <<= 8;
        }
        return 1;
    }

    /**
     * Literal after a match: bits are decoded in the context of the byte at distance rep0 until
     * the first bit that differs from it; the rest use the plain literal probabilities.
     */
    private static int decodeLiteral(int base, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Eight bits through a 256-leaf tree; the result keeps a 0x100 marker bit that callers mask
     * off.
     */
    private static int decodeByte(int base) {
        int symbol = 1;
        while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {
        }
        return symbol;
    }

    /**
     * Decodes bits most significant first and removes the leading 1. Example with 3 bits decoding
     * 1, 0, 1: symbol goes 3, 6, 13 and 13 - 8 = 5 is returned.
     */
    private static int decodeBitTree(int base, int bits) {
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bits);
    }

    /**
     * Three ranges: 0 to 7 and 8 to 15 from per-posState trees, 16 to 271 from a shared 8-bit
     * tree; the caller adds 2, the shortest match.
     */
    private static int decodeLength(int base, int posState) {
        if (decodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        } else if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        } else {
            return 16 + decodeBitTree(base + 258, 8);
        }
    }

    /**
     * Same tree walk as decodeBitTree, but the first bit decoded is the least significant.
     */
    private static int decodeReverseBits(int base, int bits) {
        int index = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    /**
     * Bits at a fixed probability of one half, used for the middle bits of long distances.
     */
    private static int decodeDirectBits(int count) {
        long range = lzRange;
        long code = lzCode;
        int result = 0;
        for (int i = count; i > 0; i--) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = code << 8 | nextInputByte();
            }
        }
        lzRange = range;
        lzCode = code;
        return result;
    }

    // LZMA decoder used for the packed resource files.
    private static int decodeStream(int probBytes, int literalContextBits, int literalPosBits, int posBits, byte[] data, int dataLength, int outSize) {
        // Probability layout: 0 is-match, 192 is-rep, 204, 216 and 228 rep choices, 240 rep0-long,
        // 432 distance slots, 688 and 802 distance bits, 818 match lengths, 1332 rep lengths, 1846
        // literals at 768 per context. Returns 2 when the model does not fit probBytes, 0 after
        // outSize bytes.
        int probCount = 1846 + (768 << literalContextBits + literalPosBits);
        short[] probs = lzProbs;
        int lzState = 0;
        boolean afterMatch = false;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << posBits) - 1;
        int literalPosMask = (1 << literalPosBits) - 1;
        if (probBytes < probCount * 2) {
            return 2;
        }
        for (int i = 0; i < probCount; i++) {
            probs[i] = 1024;
        }
        initRangeDecoder(data, dataLength);
        while (outPos < outSize) {
            int posState = outPos & posMask;
            if (decodeBit(0 + (lzState << 4) + posState) == 0) {
                // Literal context: the top lc bits of the previous byte and the low lp bits of the
                // position select one of 2^(lc + lp) tables.
                int literalBase = 1846 + 768 * (((outPos & literalPosMask) << literalContextBits) + ((prevByte & 0xff) >> 8 - literalContextBits));
                // State update after a literal as in LZMA: states 0 to 3 return to 0, 4 to 9 drop
                // by 3, 10 and 11 by 6.
                if (lzState < 4) {
                    lzState = 0;
                } else if (lzState < 10) {
                    lzState -= 3;
                } else {
                    lzState -= 6;
                }
                if (afterMatch) {
                    prevByte = decodeLiteral(literalBase, lzOutput[outPos - rep0]) & 0xff;
                    afterMatch = false;
                } else {
                    prevByte = decodeByte(literalBase) & 0xff;
                }
                lzOutput[outPos++] = (byte) prevByte;
            } else {
                afterMatch = true;
                int length;
                if (decodeBit(192 + lzState) == 1) {
                    if (decodeBit(204 + lzState) == 0) {
                        // Short rep: a single byte copied from distance rep0.
                        if (decodeBit(240 + (lzState << 4) + posState) == 0) {
                            lzState = lzState < 7 ? 9 : 11;
                            prevByte = lzOutput[outPos - rep0] & 0xff;
                            lzOutput[outPos++] = (byte) prevByte;
                            continue;
                        }
                    } else {
                        int distance;
                        if (decodeBit(216 + lzState) == 0) {
                            distance = rep1;
                        } else {
                            if (decodeBit(228 + lzState) == 0) {
                                distance = rep2;
                            } else {
                                distance = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = distance;
                    }
                    length = decodeLength(1332, posState);
                    lzState = lzState < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    lzState = lzState < 7 ? 7 : 10;
                    length = decodeLength(818, posState);
                    // Distance slot chosen with the length, capped at 3, as context. Example: slot
                    // 9 has 3 extra bits over base (2 | 1) << 3 = 24, giving 24 to 31, then 1 is
                    // added for the stored distance.
                    int posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6);
                    if (posSlot >= 4) {
                        int directBits = (posSlot >> 1) - 1;
                        int base = (2 | posSlot & 1) << directBits;
                        if (posSlot < 14) {
                            rep0 = base + decodeReverseBits(688 + base - posSlot - 1, directBits);
                        } else {
                            rep0 = base + (decodeDirectBits(directBits - 4) << 4) + decodeReverseBits(802, 4);
                        }
                    } else {
                        rep0 = posSlot;
                    }
                    rep0++;
                }
                // Copies length + 2 bytes from rep0 back, stopping at outSize; source and
                // destination may overlap.
                length += 2;
                do {
                    prevByte = lzOutput[outPos - rep0] & 0xff;
                    lzOutput[outPos++] = (byte) prevByte;
                }
                while (--length > 0 && outPos < outSize);
            }
        }
        return 0;
    }

    /**
     * 13-byte LZMA header: 5 property bytes and an 8-byte size, of which decompressBlock reads the
     * low 4. lzProbs is released afterwards; the output stays in lzOutput for loadResource.
     */
    private static void decompress(byte[] packed) {
        byte[] header = new byte[13];
        byte[] body = new byte[packed.length - 13];
        System.arraycopy(packed, 0, header, 0, 13);
        System.arraycopy(packed, 13, body, 0, body.length);
        decompressBlock(header, body);
        lzProbs = null;
        runGc();
    }

    /**
     * The first property byte is (pb * 5 + lp) * 9 + lc. Example 93: 93 - 90 gives posBits 2, the
     * remaining 3 is below 9 so lp is 0, and lc is 3; the model then needs 1846 + (768 << 3) =
     * 7990 probabilities.
     */
    private static void decompressBlock(byte[] header, byte[] data) {
        try {
            int[] props = new int[13];
            for (int i = 0; i < 5; i++) {
                props[i] = header[i] & 0xff;
            }
            int outSize = 0;
            for (int i = 0; i < 4; i++) {
                outSize += (header[i + 5] & 0xff) << i * 8;
            }
            int remainder = props[0];
            int posBits = 0;
            for (; remainder >= 45; remainder -= 45) {
                posBits++;
            }
            int literalPosBits = 0;
            for (; remainder >= 9; remainder -= 9) {
                literalPosBits++;
            }
            int literalContextBits = remainder;
            int probBytes = (1846 + (768 << literalContextBits + literalPosBits)) * 2;
            lzOutput = new byte[outSize];
            lzProbs = new short[probBytes / 2];
            decodeStream(probBytes, literalContextBits, literalPosBits, posBits, data, data.length, outSize);
            runGc();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Reads as many bytes as available() reports in a single read, then closes the stream.
     */
    private static final byte[] readAll(InputStream stream) throws Exception {
        byte[] data = new byte[stream.available()];
        stream.read(data);
        stream.close();
        return data;
    }

    /**
     * Resources are looked up through String's class, so names are absolute paths from the JAR
     * root such as "/Config".
     */
    private static final byte[] readResource(String name) {
        try {
            return readAll("".getClass().getResourceAsStream(name));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Synchronized because the decoder works on static fields; lzOutput is handed to the caller
     * and cleared. A missing resource makes decompress throw, and null is returned.
     */
    private static synchronized byte[] loadResource(String name) {
        try {
            decompress(readResource(name));
            runGc();
            byte[] output = lzOutput;
            lzOutput = null;
            return output;
        } catch (Exception ex) {
            return null;
        }
    }
}
