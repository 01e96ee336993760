/*
 * Holds the level's actors in static tables and runs them each frame. initScene reads the scene
 * entries, resetActors makes the fixed actors and places the player, and refreshActors, called as
 * the view moves, makes spawnable actors near the view and gathers those in range into extras,
 * which updateActors and drawAll then walk. touch is where player contact lands: pickups, hazards,
 * checkpoints and breakables, with collect marking a slot gone so it is not made again until a
 * reset clears it. The same statics also drive the wave overlay and the script actor's camera
 * pans.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Everything in a level that is not map: the player (a Surfer), pickups, hazards, paths, the
 * finish, spectators, the script actor that runs camera sequences, and the three HUD items.
 * Scene actors live in actors[] by slot, the scene's order; spawnable ones are made only while
 * near the view. Positions are map pixels, most actors standing on (posX, posY).
 */
public class Actor {
    /**
     * Actor type numbers, as stored in each scene entry and used as the row into definitions.
     */
    static final int PLAYER = 0;
    static final int SCRIPT = 1;
    static final int FINISH = 2;
    static final int RAIL = 4;
    static final int COLLECTIBLE = 6;
    static final int GULL = 8;
    static final int CHECKPOINT = 9;
    static final int BREAKABLE = 11;
    static final int RAMP = 35;
    /**
     * Definition flags: made near the view only, hurts on contact, a pickup worth its value.
     */
    static final int SPAWNED = 1;
    static final int HURTS = 2;
    static final int PICKUP = 4;
    /**
     * Actor flag: not drawn this frame (the blink of a flashing player).
     */
    static final int HIDDEN = 16384;

    /**
     * Receives path registrations and camera targets; spawn of a rail or ramp and snapCamera both
     * call it, so it must be set first.
     */
    public static SurfCanvas canvas;
    public static Surfer player;
    public static Actor scriptActor;
    public static Actor levelActor;
    /**
     * Indexed by scene slot; null for a slot not made now, with actorLoaded telling the same.
     */
    public static Actor[] actors;
    public static boolean[] actorLoaded;
    public static int actorCount;
    /**
     * Actors within reach of the view this frame, rebuilt by refreshActors; any past the 64th are
     * neither updated nor drawn.
     */
    public static Actor[] extras = new Actor[64];
    public static int extraCount;
    public static int flashTimer;
    /**
     * Frames since initScene, counted by updateActors.
     */
    public static int levelTicks;
    /**
     * Pairs of collision cell index and the value it had before the level changed it.
     */
    public static short[] tileChanges = new short[256];
    public static int tileChangeCount;
    public static byte checkpointChangeCount;
    /**
     * Zones fired so far, in order; triggerIndex of them are set.
     */
    public static int[] triggers = new int[32];
    public static int triggerCount = 32;
    public static int triggerIndex;
    /**
     * While set, the camera keeps its x (y) instead of following the player.
     */
    public static boolean cameraFlagX;
    public static boolean cameraFlagY;
    public static boolean loopingMap;
    public static int loopStart;
    public static int loopBase;
    public static int loopLength;
    public static int loopOrigin;
    public static int loopWidth;
    public static int loopIndex;
    /**
     * Five bytes per actor type: animation in sprite 7, width, height, flags, value.
     */
    static byte[] definitions;
    /**
     * Speed of the scrolling view or of the overlay, in percent of the tuning table's.
     */
    static int scenePace;
    /**
     * Wave front x in 8.8 fixed point map pixels.
     */
    static int overlayX;
    static byte[] sceneTypes;
    static short[] sceneX;
    static short[] sceneY;
    static byte[] sceneLayers;
    static short[][] sceneParams;
    /**
     * Slots collected or broken; refreshActors skips such a slot until a reset clears its flag.
     */
    static boolean[] gone;
    /**
     * Scene slot of the PLAYER entry; with several, the last one read.
     */
    static int playerSlot;

    public int type;
    /**
     * spawn replaces this with the scene entry's own array, shared rather than copied.
     */
    public short[] params = new short[1];
    public int slot;
    public int posX;
    public int posY;
    /**
     * Left, top, right and bottom in map pixels.
     */
    public int[] bounds = new int[4];
    public int state;
    public int stateArg;
    public int stateFrame;
    public int layer;
    public int pathSlot = -1;
    /**
     * 8.8 fixed point pixels per frame.
     */
    public int speedX;
    public int speedY;
    /**
     * Vertical draw and camera offset: the lane offset in scrolling scenes, or the hop of a
     * celebrating spectator.
     */
    public int offsetY;
    public int[] counters = new int[4];
    public int[] timers = new int[1];
    /**
     * True while step runs the camera sequence.
     */
    public boolean scripted;
    int flags;
    int sprite = 7;
    int animation;
    int frame;
    boolean looping = true;
    int width;
    int height;
    int hudIndex;
    /**
     * Set by dispose; removed actors are skipped by update, draw and the extras list.
     */
    boolean removed;

    static void loadDefinitions() throws Exception {
        // One count byte, then five bytes per type, read in one go.
        definitions = new byte[SurfCanvas.readByte() * 5];
        SurfCanvas.readFully(definitions);
    }

    static int definition(int type, int field) {
        // Masked to 0..255, so a stored byte of -1 reads as 255.
        return definitions[type * 5 + field] & 0xff;
    }

    /**
     * The scene's loop section in map columns (first column below 0 for none) and its pace.
     */
    static void setSceneBounds(int base, int length, int pace) {
        loopingMap = base >= 0;
        loopBase = base;
        loopLength = length;
        loopStart = base + length;
        // Columns are 16 pixels wide: base 10 and length 5 give loopStart 15, loopOrigin 240 and
        // loopWidth 80.
        loopOrigin = loopStart * 16;
        loopWidth = length * 16;
        loopIndex = 0;
        scenePace = pace;
    }

    /**
     * Actors: short count, then per actor byte type, short x, short y, byte layer, byte parameter
     * count and the parameters as shorts. Each pickup counts its value in targets.
     */
    static void initScene() throws Exception {
        actorCount = SurfCanvas.readShort();
        sceneTypes = new byte[actorCount];
        sceneX = new short[actorCount];
        sceneY = new short[actorCount];
        sceneLayers = new byte[actorCount];
        sceneParams = new short[actorCount][];
        actors = new Actor[actorCount];
        actorLoaded = new boolean[actorCount];
        gone = new boolean[actorCount];
        // Summed below from every pickup entry's value, whether or not the actor is ever made.
        SurfCanvas.totalTargets = 0;
        for (int i = 0; i < actorCount; i++) {
            sceneTypes[i] = SurfCanvas.readByte();
            sceneX[i] = SurfCanvas.readShort();
            sceneY[i] = SurfCanvas.readShort();
            sceneLayers[i] = SurfCanvas.readByte();
            // One more slot than the stored count, left at 0, so an entry with no parameters still
            // reads params[0] as 0.
            sceneParams[i] = new short[SurfCanvas.readByte() + 1];
            for (int p = 1; p < sceneParams[i].length; p++) {
                sceneParams[i][p - 1] = SurfCanvas.readShort();
            }
            if (sceneTypes[i] == PLAYER) {
                playerSlot = i;
            }
            if ((definition(sceneTypes[i], 3) & PICKUP) != 0) {
                SurfCanvas.totalTargets += definition(sceneTypes[i], 4);
            }
        }
        // Actors of a previous scene are forgotten here; resetActors makes the player and the
        // rest.
        player = null;
        scriptActor = null;
        levelActor = null;
        extraCount = 0;
        triggerIndex = 0;
        levelTicks = 0;
        Surfer.checkpointBonus = 0;
        SurfCanvas.checkpoint[7] = 0;
    }

    static boolean isSpawnable(int id) {
        return (definition(sceneTypes[id], 3) & SPAWNED) != 0;
    }

    /**
     * Makes the actor of slot id from its scene entry; paths register with the canvas.
     */
    static void spawn(int id) {
        Actor a = new Actor();
        a.slot = id;
        a.type = sceneTypes[id];
        a.params = sceneParams[id];
        a.layer = sceneLayers[id];
        // In a scrolling scene each layer is drawn one lane lower: layer 2 sits 2 * LANE pixels
        // down.
        a.offsetY = SurfCanvas.isScrollingScene() ? a.layer * Surfer.tune(Surfer.LANE) : 0;
        a.animation = definition(a.type, 0);
        a.width = definition(a.type, 1);
        a.height = definition(a.type, 2);
        // A breakable's size comes from its parameters rather than its definition, and must be set
        // before setPosition builds its bounds.
        if (a.type == BREAKABLE) {
            a.width = a.params[0];
            a.height = a.params[1];
        }
        a.setPosition(sceneX[id], sceneY[id]);
        // A checkpoint at or below the reached bonus is already passed, so it starts on its next
        // animation, the one touch leaves it on.
        if (a.type == CHECKPOINT && a.params[0] <= Surfer.checkpointBonus) {
            a.animation++;
        }
        actors[id] = a;
        actorLoaded[id] = true;
        if (a.type == SCRIPT) {
            scriptActor = a;
        } else if (a.type == FINISH) {
            levelActor = a;
        }
        if (a.type == RAIL || a.type == RAMP) {
            canvas.addPath(a);
        }
    }

    /**
     * A level start (or, with restore, a checkpoint restart): spawnable actors are dropped to be
     * made again near the view, except those gone before the checkpoint; the others are made
     * now. The player is kept if there is one and put at the scene's start.
     */
    static void resetActors(boolean restore) {
        SurfCanvas.ensurePathSlots();
        if (player == null) {
            player = new Surfer();
            player.slot = playerSlot;
        }
        for (int i = 0; i < actorCount; i++) {
            actorLoaded[i] = false;
            actors[i] = null;
            // On a restore, gone flags stay only for slots at or left of the checkpoint x, so
            // pickups taken before it stay taken and later ones come back.
            if (!restore || sceneX[i] > SurfCanvas.checkpoint[0]) {
                gone[i] = false;
            }
            // Fixed actors are made at once; spawnable ones wait for refreshActors.
            if (i != playerSlot && !isSpawnable(i)) {
                spawn(i);
            }
        }
        actors[playerSlot] = player;
        actorLoaded[playerSlot] = true;
        player.type = PLAYER;
        player.layer = sceneLayers[playerSlot];
        player.setPosition(sceneX[playerSlot], sceneY[playerSlot]);
        player.reset();
        if (!restore) {
            Surfer.checkpointBonus = 0;
            SurfCanvas.checkpoint[7] = 0;
        }
        // Shift binds looser than minus, so this is (x - 200) << 8: a start x of 300 puts the wave
        // at 100 pixels, 25600 in 8.8.
        overlayX = (restore ? SurfCanvas.checkpoint[0] : sceneX[playerSlot]) - 200 << 8;
        extraCount = 0;
        loopIndex = 0;
        cameraFlagX = false;
        cameraFlagY = false;
    }

    /**
     * Map x range an actor of slot i can cover: both ends of a rail, a ramp's run, a gull's
     * flight.
     */
    static int extent(int i, boolean right) {
        int x = sceneX[i];
        int type = sceneTypes[i];
        // Default reach is 24 pixels each side; a gull adds its flight range params[0], so a gull
        // at 400 with 40 covers 336 to 464, matching the swing in update.
        int reach = 24;
        if (type == RAIL) {
            // A rail's params[0] is its partner's slot; the span is the same from either end when
            // the partner points back.
            int other = sceneX[sceneParams[i][0]];
            return right ? Math.max(x, other) : Math.min(x, other);
        } else if (type == RAMP) {
            return right ? x + sceneParams[i][1] : x;
        } else if (type == GULL) {
            reach += sceneParams[i][0];
        } else if (type == BREAKABLE) {
            return right ? x + sceneParams[i][0] : x - 8;
        }
        return right ? x + reach : x - reach;
    }

    /**
     * Rebuilds extras from the actors near the view, making spawnable ones that came near and
     * dropping those that left (a rail with its partner).
     */
    static void refreshActors() {
        extraCount = 0;
        // A 48-pixel margin on each side makes actors before they come into sight.
        int left = SurfCanvas.viewRect[0] - 48;
        int right = SurfCanvas.viewRect[2] + 48;
        for (int i = 0; i < actorCount; i++) {
            boolean near = extent(i, true) >= left && extent(i, false) <= right;
            if (!actorLoaded[i]) {
                if (!near || gone[i] || !isSpawnable(i)) {
                    continue;
                }
                // A freshly made actor falls through and joins extras in the same pass.
                spawn(i);
            } else if (!near && isSpawnable(i)) {
                Actor a = actors[i];
                if (a.type == RAIL || a.type == RAMP) {
                    SurfCanvas.removePath(a);
                }
                // The partner end is cleared as well, so both ends of a rail leave together.
                if (a.type == RAIL && actorLoaded[a.params[0]]) {
                    actors[a.params[0]] = null;
                    actorLoaded[a.params[0]] = false;
                }
                actors[i] = null;
                actorLoaded[i] = false;
                continue;
            }
            // Only loaded slots reach here, so actors[i] is set; the player is listed even when
            // far from the view.
            if ((near || i == playerSlot) && !actors[i].removed && extraCount < extras.length) {
                extras[extraCount++] = actors[i];
            }
        }
    }

    static void updateActors() {
        levelTicks++;
        for (int i = 0; i < extraCount; i++) {
            // touch can remove an actor during an earlier update in the same frame, so each is
            // checked again.
            if (!extras[i].removed) {
                extras[i].update();
            }
        }
    }

    static void drawAll(Graphics g) {
        for (int i = 0; i < extraCount; i++) {
            // The player is skipped here and drawn last, over everything else.
            if (extras[i] != player && !extras[i].removed) {
                extras[i].draw(g);
            }
        }
        if (player != null) {
            player.draw(g);
        }
    }

    /**
     * The overlay is a breaking wave that rolls in from the left at the scene's pace, never out
     * of the view's left edge; the player dies when it reaches them.
     */
    static void updateOverlay() {
        // The wave moves every frame by the tuned pace scaled by scenePace percent, in 8.8 units.
        overlayX += Surfer.tune(Surfer.PACE) * scenePace / 100;
        int behind = (SurfCanvas.cameraX + 8) << 8;
        if (overlayX < behind) {
            overlayX = behind;
        }
        // Death once the player's x minus 10 falls left of the front: front 250 and player 259
        // give 249 < 250.
        if (player.posX - 10 < overlayX >> 8) {
            player.die();
        }
    }

    static void drawOverlay(Graphics g) {
        // edge is the front's screen x, shaken with the rest of the view; both fills run from the
        // screen's left edge to it and the half arc caps it.
        int edge = (overlayX >> 8) - SurfCanvas.cameraX - SurfCanvas.shakeX;
        g.setColor(0x2060c0);
        g.fillRect(0, 60, edge + 8, 180);
        g.setColor(0xf0f8ff);
        g.fillRect(0, 44, edge, 196);
        g.fillArc(edge - 16, 28, 32, 32, 0, 180);
    }

    static void unloadAll() {
        player = null;
        scriptActor = null;
        levelActor = null;
        actors = null;
        actorLoaded = null;
        actorCount = 0;
        extraCount = 0;
    }

    /**
     * Drops an actor from the level; a path also leaves the canvas's path slots.
     */
    static void dispose(Actor actor) {
        if (actor == null) {
            return;
        }
        actor.removed = true;
        // Path removal needs the canvas's path list to exist.
        if ((actor.type == RAIL || actor.type == RAMP) && SurfCanvas.pathActors != null) {
            SurfCanvas.removePath(actor);
        }
        // The slot is cleared only while it still holds this actor, so a stale actor cannot unload
        // one made later in its slot.
        if (actors != null && actors[actor.slot] == actor) {
            actors[actor.slot] = null;
            actorLoaded[actor.slot] = false;
        }
    }

    /**
     * A HUD item: sprite animation drawn at screen x, y; index 0-2 selects the HUD part it
     * covers.
     */
    void init(int sprite, int animation, int index, int x, int y) {
        this.sprite = sprite;
        this.animation = animation;
        this.hudIndex = index;
        posX = x;
        posY = y;
    }

    /**
     * Draws the current frame with SurfCanvas's graphics, in map coordinates when world is set
     * and at the screen position otherwise (the HUD items, whose HUD part then needs a redraw
     * while they animate).
     */
    void render(boolean world) {
        paint(SurfCanvas.gfx, world);
    }

    private void paint(Graphics g, boolean world) {
        Sprite s = SurfCanvas.sprites[sprite];
        if (s == null) {
            return;
        }
        int count = s.frameCount(animation);
        // Past the end, a looping animation restarts and a one-shot one holds its last frame.
        if (frame >= count) {
            frame = looping ? 0 : count - 1;
        }
        if (world) {
            s.paintFrame(g, animation, frame, screenX(), screenY(), 0, 0, 0);
        } else {
            s.paintFrame(g, animation, frame, posX, posY, 0, 0, 0);
            // An animated HUD item asks for its part to be redrawn every frame; a single-frame one
            // asks nothing.
            if (count > 1) {
                SurfCanvas.requestRedraw(hudIndex == 0 ? 0x10 : hudIndex == 1 ? 2 : 8);
            }
        }
        // Frames advance one per paint, so animation speed follows the draw rate.
        frame++;
    }

    int screenX() {
        return posX - SurfCanvas.cameraX - SurfCanvas.shakeX;
    }

    int screenY() {
        // offsetY is added only here, so lanes and hops move the picture but not posY or bounds.
        return posY + offsetY - SurfCanvas.cameraY - SurfCanvas.shakeY + 28;
    }

    /**
     * Paths are drawn as lines and wedges; the script actor is never seen.
     */
    void draw(Graphics g) {
        if (hasFlag(HIDDEN) || type == SCRIPT) {
            return;
        }
        if (type == RAMP) {
            g.setColor(0xa0522d);
            // The wedge runs from the foot at posX to params[1] right, rising params[2] at its far
            // end, matching the ramp's bounds.
            g.fillTriangle(screenX(), screenY(), screenX() + params[1], screenY() - params[2], screenX() + params[1], screenY());
        } else if (type == RAIL) {
            Actor other = actors[params[0]];
            // Drawn only from the lower-slot end and only while both ends are loaded, so a rail
            // appears once.
            if (other != null && slot < other.slot) {
                g.setColor(0x603010);
                g.fillRect(screenX(), screenY() - 1, other.posX - posX, 4);
            }
        } else if (type == BREAKABLE) {
            g.setColor(0x5d3a1a);
            g.fillRect(screenX(), screenY() - height, width, height);
            g.setColor(0xc08040);
            // Leaves a 2-pixel border around the inner fill.
            g.fillRect(screenX() + 2, screenY() - height + 2, width - 4, height - 4);
        } else {
            paint(g, true);
        }
    }

    /**
     * One frame of an actor's own behaviour: gulls fly to and fro, the finish waits for the
     * player to cross it.
     */
    void update() {
        if (type == GULL) {
            // t runs 0..127; the triangle wave (t or 128 - t) minus 32 spans -32..32, scaled to
            // plus or minus params[0]: with 40, t 0 gives x - 40 and t 64 gives x + 40, one round
            // trip every 128 frames.
            int t = ++stateFrame % 128;
            setPosition(sceneX[slot] + ((t < 64 ? t : 128 - t) - 32) * params[0] / 32, posY);
        } else if (type == FINISH && player.posX >= posX && !player.isDead()) {
            SurfCanvas.setState(22);
        }
    }

    /**
     * The player touched this actor.
     */
    void touch(Surfer p) {
        int defFlags = definition(type, 3);
        if ((defFlags & PICKUP) != 0) {
            // Values above 1 count as a big pickup, with their own score slot and sound.
            boolean big = definition(type, 4) > 1;
            p.addCounter(2, definition(type, 4));
            SurfCanvas.scoreCounts[big ? 2 : 0]++;
            SurfCanvas.playSound(big ? 4 : 3, 1, false);
            collect();
        } else if ((defFlags & HURTS) != 0) {
            p.hurt();
        } else if (type == COLLECTIBLE) {
            // Each collectible sets bit params[0] of counter 3; the message shows once bits 1 to 4
            // are all set.
            p.addCounter(3, 1 << params[0]);
            SurfCanvas.scoreCounts[1]++;
            SurfCanvas.playSound(5, 1, false);
            if ((p.counters[3] & 0x1e) == 0x1e) {
                SurfCanvas.showMessage(177);
            }
            collect();
        } else if (type == CHECKPOINT && params[0] > Surfer.checkpointBonus) {
            p.saveCheckpoint(this);
            animation++;
        } else if (type == BREAKABLE) {
            // Breaks when right is held or the player is fast enough; otherwise the player bounces
            // back at half speed, 512 becoming -256.
            if (SurfCanvas.isHeld(Surfer.RIGHT) || p.speedX >= Surfer.tune(Surfer.BREAK)) {
                // The collision cells under the breakable's box are rewritten.
                SurfCanvas.setTiles(new int[]{posX, bounds[1], posX + width - 1, bounds[3]}, 15, true);
                SurfCanvas.setShake(2, 2, 4);
                SurfCanvas.playSound(6, 1, false);
                collect();
            } else {
                p.speedX = -p.speedX / 2;
            }
        }
    }

    void collect() {
        // Marking gone keeps refreshActors from making it again.
        gone[slot] = true;
        dispose(this);
    }

    void setPosition(int x, int y) {
        posX = x;
        posY = y;
        if (type == RAMP) {
            bounds[0] = x;
            bounds[1] = y - params[2];
            bounds[2] = x + params[1];
            bounds[3] = y;
        } else if (type == BREAKABLE) {
            // A breakable reaches 8 pixels left of x and ends a pixel above y; others centre on x
            // with feet at y, so width 10 and height 20 at 100,50 give 95,30,105,50.
            bounds[0] = x - 8;
            bounds[1] = y - height;
            bounds[2] = x + width - 1;
            bounds[3] = y - 1;
        } else {
            bounds[0] = x - width / 2;
            bounds[1] = y - height;
            bounds[2] = x + width / 2;
            bounds[3] = y;
        }
    }

    boolean overlaps(Actor a) {
        // Strict tests, so boxes that only share an edge do not overlap; in scrolling scenes the
        // layers must match too.
        return bounds[0] < a.bounds[2] && a.bounds[0] < bounds[2] && bounds[1] < a.bounds[3] && a.bounds[1] < bounds[3]
                && (!SurfCanvas.isScrollingScene() || a.layer == layer);
    }

    void setAnimation(int animation, int state, boolean loop) {
        this.animation = animation;
        this.state = state;
        this.looping = loop;
        frame = 0;
        stateFrame = 0;
    }

    boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    void setFlag(int mask, boolean on) {
        flags = on ? flags | mask : flags & ~mask;
    }

    /**
     * A plain actor never reports being dead or landing.
     */
    boolean isDead() {
        return false;
    }

    boolean isLanding() {
        return false;
    }

    /**
     * Puts the actor's feet at y in the given state; returns y.
     */
    int snapToY(int state, int stateArg, int stateFrame, int y, boolean snap) {
        this.state = state;
        this.stateArg = stateArg;
        this.stateFrame = stateFrame;
        // Without snap only the state changes, and the current posY is returned.
        if (snap) {
            setPosition(posX, y);
            speedY = 0;
        }
        return posY;
    }

    /**
     * Points the camera at this actor, a little ahead of it; immediate moves the camera there
     * now.
     */
    void snapCamera(boolean immediate) {
        int x = posX + Surfer.tune(Surfer.LOOK_AHEAD);
        int y = posY + offsetY - 48;
        canvas.setCameraTarget(x, y);
        if (immediate) {
            // The camera corner is set 160 left of and 106 above the target.
            SurfCanvas.cameraX = x - 160;
            SurfCanvas.cameraY = y - 106;
        }
    }

    /**
     * Adds n to counter i and marks its HUD part for redraw: 0 lives, 1 health, 2 pickups (100
     * of them make a life), 3 collectible bits.
     */
    void addCounter(int i, int n) {
        counters[i] += n;
        // A total of 95 plus 7 leaves 2 and adds a life through the recursive call, which also
        // marks the lives part for redraw.
        if (i == 2 && counters[2] >= 100) {
            counters[2] -= 100;
            addCounter(0, 1);
        }
        SurfCanvas.requestRedraw(i == 0 ? 1 : i == 1 ? 2 : i == 2 ? 4 : 8);
    }

    void setFlashing(boolean on) {
        // The actor is left visible; stateArg only records whether flashing is on.
        setFlag(HIDDEN, false);
        stateArg = on ? 1 : 0;
    }

    /**
     * A spectator's celebration: index staggers the hops.
     */
    void startCelebration(int index) {
        setAnimation(definition(type, 0) + 1, 1, true);
        // A negative stateFrame holds the hop: index 2 stays grounded until stateFrame climbs from
        // -6 to 0.
        stateFrame = -3 * index;
    }

    /**
     * The last frame of the finish: spectators land.
     */
    void celebrate() {
        offsetY = 0;
        setAnimation(definition(type, 0), 0, true);
    }

    /**
     * One hop step of a celebrating spectator.
     */
    void finishCelebration() {
        stateFrame++;
        int t = stateFrame < 0 ? 0 : stateFrame % 8;
        // A parabola over 8 frames: t 0 is on the ground, t 4 is 16 pixels up.
        offsetY = -t * (8 - t);
    }

    /**
     * One frame of the scripted camera sequence: pan to the target, hold, pan back to the
     * player, then end.
     */
    void step() {
        if (!scripted) {
            return;
        }
        int speed = Surfer.tune(Surfer.PAN_SPEED);
        // State 0 heads for stateArg; the other states use the player's look-ahead point, which
        // state 2 pans back to.
        int target = state == 0 ? stateArg : player.posX + Surfer.tune(Surfer.LOOK_AHEAD);
        if (state == 1) {
            if (++stateFrame >= Surfer.tune(Surfer.PAN_HOLD)) {
                state = 2;
            }
        } else if (Math.abs(target - posX) <= speed) {
            posX = target;
            if (state == 0) {
                state = 1;
            } else {
                scripted = false;
                // Reaching the player ends the sequence and lets the bars retract.
                SurfCanvas.barsRetracting = true;
            }
        } else {
            posX += target > posX ? speed : -speed;
        }
        // speedX carries the pan speed, adjusted by cameraSpeed, in 8.8 form.
        speedX = (speed + 10 - SurfCanvas.cameraSpeed) << 8;
        SurfCanvas.cameraSubject = this;
        SurfCanvas.cameraSlow = true;
        canvas.setCameraTarget(posX, posY);
    }

    /**
     * Starts a camera sequence from the player's view to map x target.
     */
    void startScript(int target) {
        // Starts from the same point snapCamera aims at, so the pan begins without a jump.
        posX = player.posX + Surfer.tune(Surfer.LOOK_AHEAD);
        posY = player.posY + player.offsetY - 48;
        stateArg = target;
        state = 0;
        stateFrame = 0;
        scripted = true;
        SurfCanvas.barsRetracting = false;
    }
}
