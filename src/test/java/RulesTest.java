/*
 * Checks game rules by reading and setting fields of SurfCanvas, Actor and the canvas through
 * Harness, mostly with the game paused so the frame thread does not race the calls. Method names
 * fix the run order a_ to j_, and tests build on each other: c_ starts level 0 and leaves it
 * paused, d_ and e_ go on in that level, and from f_ on each test starts its own level with
 * playPaused. blank and drawn measure what a draw call painted, and the slot helpers read the
 * level's actor table.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules the jobs rest on: text layout, frames, resource groups, and in play pickups,
 * damage, checkpoints with tile undo, paths, zones and looping maps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Runs once, so every test shares one booted game.
     */
    @BeforeClass
    public static void start() {
        Harness.bootToMenu();
    }

    static Object sprite(int i) {
        return ((Object[]) Harness.get("SurfCanvas", "sprites"))[i];
    }


    static int[] scores() {
        return (int[]) Harness.get("SurfCanvas", "scoreCounts");
    }

    /**
     * Goes through Number so int, short and byte fields all read alike.
     */
    static int num(Object owner, String field) {
        return ((Number) Harness.get(owner, field)).intValue();
    }

    /**
     * Starts level n on Normal from wherever the game is, past its dialog and message, and
     * pauses it so that calls from the test don't race the frame thread.
     */
    static void playPaused(int level) {
        // Outside state 8 the current level is unloaded before the new one is set up.
        if (Harness.state() != 8) {
            Harness.call(Harness.get("GloftSUUP", "canvas"), "unloadLevel", true);
        }
        Harness.set("SurfCanvas", "difficulty", 1);
        // Fixing these startStats entries before loading gives every level the same start whatever
        // earlier tests left.
        int[] stats = (int[]) Harness.get("SurfCanvas", "startStats");
        stats[3] = 3;
        stats[4] = 3;
        stats[5] = 0;
        Harness.call("SurfCanvas", "resetLoader");
        Harness.set("SurfCanvas", "level", level);
        Harness.set("SurfCanvas", "state", 16);
        LevelMenuTest.waitForPlay(level);
        // FIRE is pressed until no dialog timer runs (-1) and no message is left, so the test
        // begins in play and not behind a dialog.
        while (Harness.intValue("dialogTimer") != -1 || Harness.intValue("messageTimer") > 0) {
            Harness.press(Harness.FIRE);
        }
        pause();
    }

    static void pause() {
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.state() == 21, 2000, "the pause menu");
    }

    static void resume() {
        Harness.choose(169);
        assertEquals(17, Harness.state());
    }

    /**
     * The first scene actor of a type, made if it is not there.
     */
    static Object actorOfType(int type) {
        byte[] types = (byte[]) Harness.get("Actor", "sceneTypes");
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                Harness.call("Actor", "spawn", i);
                return ((Object[]) Harness.get("Actor", "actors"))[i];
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    /**
     * The scene slots of actors of a type, in map order.
     */
    static java.util.List<Integer> slots(int type) {
        byte[] types = (byte[]) Harness.get("Actor", "sceneTypes");
        java.util.List<Integer> slots = new java.util.ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                slots.add(i);
            }
        }
        return slots;
    }

    static Object actor(int slot) {
        return ((Object[]) Harness.get("Actor", "actors"))[slot];
    }

    static int sceneX(int slot) {
        return ((short[]) Harness.get("Actor", "sceneX"))[slot];
    }

    static int sceneY(int slot) {
        return ((short[]) Harness.get("Actor", "sceneY"))[slot];
    }

    /**
     * The collision value at the bottom left of an actor's scene position.
     */
    static int tileUnder(int slot) {
        // Reads one pixel above the actor's scene y; in f_ a touched crate gives -1 there and an
        // intact one 5.
        return ((Number) Harness.call(Harness.get("GloftSUUP", "canvas"), "getTileTypeAtPixel", sceneX(slot), sceneY(slot) - 1)).intValue();
    }

    /**
     * Moves the player, and the view with it, as a checkpoint restart does, and makes the actors
     * near the new view.
     */
    static void teleport(int x, int y) {
        // The camera is snapped and updated before refreshActors, so actors are made around the
        // new view and not the old one.
        Harness.call(Harness.player(), "setPosition", x, y);
        Harness.call(Harness.player(), "snapCamera", true);
        Harness.call(Harness.get("GloftSUUP", "canvas"), "updateCamera", false);
        Harness.call("Actor", "refreshActors");
    }

    /**
     * Left, top, right and bottom of the pixels drawn in a 320x240 image.
     */
    static int[] drawn(Image image) {
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        // Starts inverted, with right and bottom at -1, so an image with nothing drawn keeps right
        // below left.
        int[] box = {320, 240, -1, -1};
        for (int i = 0; i < rgb.length; i++) {
            // Only colour bits count and blank paints black, so black pixels that are drawn are
            // not seen.
            if ((rgb[i] & 0xffffff) != 0) {
                box[0] = Math.min(box[0], i % 320);
                box[1] = Math.min(box[1], i / 320);
                // Right and bottom are exclusive: a lone pixel at (73, 93) gives {73, 93, 74, 94}.
                box[2] = Math.max(box[2], i % 320 + 1);
                box[3] = Math.max(box[3], i / 320 + 1);
            }
        }
        return box;
    }

    static Image blank() {
        Image image = Image.createImage(320, 240);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        return image;
    }

    @Test
    public void a_textWrapsAtSpacesAndLineBreaksAndAnchorsPlaceIt() {
        Object font = sprite(0);
        String[] lines = (String[]) Harness.call(font, "wrap", "surf the big wave\nnow", 60);
        assertEquals("now", lines[lines.length - 1]);
        assertTrue(lines.length > 2);
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < lines.length - 1; i++) {
            Harness.call(font, "measure", lines[i]);
            // A line may pass width 60 only when it is a single word with no space to break at.
            assertTrue(lines[i], Harness.intValue("Sprite", "lastWidth") <= 60 || !lines[i].contains(" "));
            words.append(i > 0 ? " " : "").append(lines[i]);
        }
        // Joining the lines with single spaces must give back the text, so wrapping drops or
        // splits no word.
        assertEquals("surf the big wave", words.toString());
        int height = (Integer) Harness.call(font, "fontHeight");
        Image image = blank();
        // 10 is VCENTER | RIGHT: the text ends at x 200 and is centred on y 100.
        Harness.call(font, "drawString", image.getGraphics(), "WAVE", 200, 100, 10);
        int[] box = drawn(image);
        Harness.call(font, "measure", "WAVE");
        int width = Harness.intValue("Sprite", "lastWidth");
        assertTrue(box[2] <= 200 && box[0] >= 200 - width && box[1] >= 100 - height / 2 && box[3] <= 100 + height / 2 + 1);
        image = blank();
        // 33 is HCENTER | BOTTOM for the whole wrapped block.
        Harness.call(font, "drawWrapped", image.getGraphics(), "surf the big wave\nnow", 160, 200, 60, 33);
        box = drawn(image);
        // box[0] + box[2] is twice the centre, so being within 8 of 320 puts the block within 4
        // pixels of x 160.
        assertTrue(box[3] <= 200 && box[1] >= 200 - lines.length * height && Math.abs(box[0] + box[2] - 320) < 8);
    }

    @Test
    public void b_aFrameRectIsWhereTheFrameIsPainted() {
        Object arrows = sprite(4);
        int[] rect = new int[4];
        Harness.call(arrows, "getFrameRect", rect, 0, 0, 32);
        assertArrayEquals(new int[]{-7, -7, 7, 7}, rect);
        Image image = blank();
        Harness.call(arrows, "paintFrame", image.getGraphics(), 0, 0, 80, 100, 0, 0, 0);
        // The painted box is the frame rect moved by (80, 100): -7 + 80 = 73, -7 + 100 = 93, 7 +
        // 80 = 87, 7 + 100 = 107.
        assertArrayEquals(new int[]{73, 93, 87, 107}, drawn(image));
    }

    @Test
    public void c_eachGroupHoldsWhatItsScreensDraw() {
        // Menus: fonts, icons, title logo; the splash and title picture were dropped for good.
        assertNotNull(sprite(9));
        assertNull(sprite(1));
        assertNull(sprite(10));
        assertNull(sprite(7));
        // Starting level 0 drops the menu's sprite 9 and loads sprites 7 and 3; the level stays
        // paused for d_ and e_.
        playPaused(0);
        assertNotNull(sprite(7));
        assertNotNull(sprite(3));
        assertNull(sprite(9));
        int[] table = (int[]) Harness.get("SurfCanvas", "resourceTable");
        // The splash sprite's entry (after the font's two) left every group.
        assertEquals(0, table[2 * 4 + 1]);
    }

    @Test
    public void d_pickupsCountTowardsTheTargetsAndAHundredShellsMakeALife() {
        byte[] types = (byte[]) Harness.get("Actor", "sceneTypes");
        int targets = 0;
        for (byte t : types) {
            // Each type 3 actor counts once and each type 5 actor five times.
            targets += t == 3 ? 1 : t == 5 ? 5 : 0;
        }
        assertEquals(targets, Harness.intValue("totalTargets"));
        int[] before = scores().clone();
        int shells = Harness.counters()[2];
        // One touch of each type adds 1 and 5 shells, 6 in all, and raises score counts 0 and 2
        // once each.
        Harness.call(actorOfType(3), "touch", Harness.player());
        Harness.call(actorOfType(5), "touch", Harness.player());
        assertEquals(shells + 6, Harness.counters()[2]);
        assertEquals(before[0] + 1, scores()[0]);
        assertEquals(before[2] + 1, scores()[2]);
        // From 99, one more shell makes 100, which becomes a life and sets the shells back to 0;
        // actorOfType spawns the same first slot again for this touch.
        Harness.counters()[2] = 99;
        int lives = Harness.counters()[0];
        Harness.call(actorOfType(3), "touch", Harness.player());
        assertEquals(0, Harness.counters()[2]);
        assertEquals(lives + 1, Harness.counters()[0]);
    }

    @Test
    public void e_aHitCostsAHeartFlashesAndTheLastHeartKills() {
        Object rock = actorOfType(7);
        // The first hit takes hearts from 3 to 2, counts in scoreCounts[3] and starts the flash
        // timer, during which a second hit costs nothing.
        Harness.call(rock, "touch", Harness.player());
        assertEquals(2, Harness.counters()[1]);
        assertEquals(1, scores()[3]);
        assertTrue(Harness.intValue("Actor", "flashTimer") > 0);
        Harness.call(rock, "touch", Harness.player());
        assertEquals(2, Harness.counters()[1]);
        // The frame thread must run for the timer to reach 0 and clear player flag 16384.
        resume();
        Harness.waitUntil(() -> Harness.intValue("Actor", "flashTimer") == 0, 5000, "the flashing to end");
        assertFalse((Boolean) Harness.call(Harness.player(), "hasFlag", 16384));
        // With one heart left the hit kills: the retry screen (18) shows with the player in state
        // 28, and SOFT_LEFT there gives back 3 hearts.
        Harness.counters()[1] = 1;
        Harness.call(rock, "touch", Harness.player());
        Harness.waitUntil(() -> Harness.state() == 18, 5000, "the retry screen");
        assertEquals(28, Harness.get(Harness.player(), "state"));
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(3, Harness.counters()[1]);
    }

    @Test
    public void f_aCheckpointRestartUndoesOnlyTheTileChangesMadeAfterIt() {
        playPaused(6);
        int checkpoint = slots(9).get(0);
        int before = slots(11).get(0);
        int after = -1;
        for (int crate : slots(11)) {
            // Slots are in map order, so this keeps the first crate past the checkpoint; once
            // after is set the condition holds it.
            after = after < 0 && crate > checkpoint ? crate : after;
        }
        int[] crates = {before, after};
        for (int i = 0; i < 2; i++) {
            Harness.call("Actor", "spawn", crates[i]);
            Harness.set(Harness.player(), "speedX", 4096);
            Harness.call(actor(crates[i]), "touch", Harness.player());
            if (i == 0) {
                // Shells are 7 when the checkpoint is reached, so the restart must give back 7.
                Harness.counters()[2] = 7;
                Harness.call("Actor", "spawn", checkpoint);
                Harness.call(actor(checkpoint), "touch", Harness.player());
                assertEquals(182, Harness.intValue("messageId"));
            }
            assertEquals(-1, tileUnder(crates[i]));
        }
        resume();
        Harness.call(Harness.player(), "die");
        Harness.waitUntil(() -> Harness.state() == 18, 5000, "the retry screen");
        // The restart puts the player at the checkpoint's x; the crate touched before it keeps
        // tile -1, the one touched after gets 5 back.
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(sceneX(checkpoint), num(Harness.player(), "posX"));
        assertEquals(7, Harness.counters()[2]);
        assertEquals(-1, tileUnder(before));
        assertEquals(5, tileUnder(after));
    }

    @Test
    public void g_aRampLaunchesTheSurferAndALogCarriesIt() {
        playPaused(4);
        int ramp = slots(35).get(0);
        teleport(sceneX(ramp) - 30, sceneY(ramp));
        resume();
        Harness.waitUntil(() -> (Boolean) Harness.get(Harness.player(), "onPath"), 3000, "the ramp ride");
        Harness.waitUntil(() -> !(Boolean) Harness.get(Harness.player(), "onPath"), 3000, "the ramp's end");
        // A negative speedY after the ramp means the surfer rises, as y grows downwards.
        assertTrue(num(Harness.player(), "speedY") < 0);
        pause();
        int log = slots(4).get(0);
        // Placed 40 pixels above the log and off the ground, the surfer falls and must land on the
        // log's path at the log's y.
        teleport(sceneX(log) + 16, sceneY(log) - 40);
        Harness.set(Harness.player(), "onGround", false);
        resume();
        Harness.waitUntil(() -> (Boolean) Harness.get(Harness.player(), "onPath"), 3000, "landing on the log");
        assertEquals(sceneY(log), num(Harness.player(), "posY"));
    }

    @Test
    public void h_aZoneFiresOnceAndAScriptedPanEndsWhenSkipped() {
        playPaused(2);
        short[] ids = (short[]) Harness.get("SurfCanvas", "zoneIds");
        byte[] zoneTypes = (byte[]) Harness.get("SurfCanvas", "zoneTypes");
        int script = -1;
        for (int z = 0; z < zoneTypes.length; z++) {
            // Keeps the last zone of type 1.
            script = zoneTypes[z] == 1 ? z : script;
        }
        byte[] cell = ((byte[][][]) Harness.get("SurfCanvas", "zoneCells"))[script][0];
        // The cell's first two bytes are an x, high byte first: bytes 1 and 32 give 288.
        teleport((cell[0] & 0xff) << 8 | cell[1] & 0xff, 192);
        resume();
        Object scripted = Harness.get("Actor", "scriptActor");
        Harness.waitUntil(() -> (Boolean) Harness.get(scripted, "scripted"), 2000, "the camera sequence");
        assertEquals(ids[script], num(scripted, "stateArg"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitUntil(() -> !(Boolean) Harness.get(scripted, "scripted"), 2000, "the skip");
        // After the skip the trigger index must stay put for five frames, so the zone fires only
        // once.
        int fired = Harness.intValue("Actor", "triggerIndex");
        Harness.frames(5);
        assertEquals(fired, Harness.intValue("Actor", "triggerIndex"));
        assertFalse((Boolean) Harness.get(scripted, "scripted"));
    }

    @Test
    public void i_aScrollingMapLoopsItsSection() {
        playPaused(1);
        assertTrue((Boolean) Harness.get("Actor", "loopingMap"));
        int mapWidth = ((int[]) Harness.get(Harness.get("GloftSUUP", "canvas"), "layerPixelWidths"))[0];
        resume();
        // No key is pressed while the view moves, hence the long wait; passing layer 0's width
        // means the section looped at least once.
        Harness.waitUntil(() -> Harness.intValue("cameraX") > mapWidth, 60000, "the view past the map's end");
        assertTrue(Harness.intValue("Actor", "loopIndex") >= 1);
    }

    @Test
    public void j_everyLevelLoadsWithItsStartFinishAndTargets() {
        for (int level = 0; level < 19; level++) {
            playPaused(level);
            assertNotNull(Harness.player());
            assertNotNull(Harness.get("Actor", "scriptActor"));
            assertNotNull(Harness.get("Actor", "levelActor"));
            assertTrue(Harness.intValue("totalTargets") > 0);
            // Levels 1, 3 and 10 upwards scroll; the boolean is boxed so it compares with the
            // Boolean that call returns.
            assertEquals(level >= 10 || level == 1 || level == 3, Harness.call("SurfCanvas", "isScrollingScene"));
        }
    }
}
