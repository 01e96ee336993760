/*
 * Checks the main menu on a first start and the menus its rows open: highscores, options, help,
 * about and quit. Tests share one MIDlet in name order and return to menu 0 with back(); z sorts
 * last because it ends the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 5, 13-17: the main menu and what its rows open, on a first start (no progress).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() {
        Harness.bootToMenu();
    }

    private static void back() {
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitUntil(() -> Harness.intValue("menu") == 0, 2000, "the main menu");
    }

    @Test
    public void a_mainMenuScrollsAndWrapsOverItsVisibleRows() {
        // Without progress, bonus levels or a visited store: no Continue or Bonus rows.
        assertArrayEquals(new int[]{94, 98, 97, 141, 142, 99, 139}, Harness.menuRows());
        Harness.press(Harness.UP);
        // UP on row 0 wraps to row 6 with scrollTop 2, so five rows show: 2 to 6.
        assertEquals(6, Harness.intValue("selection"));
        assertEquals(2, Harness.intValue("scrollTop"));
        Harness.press(Harness.DOWN);
        assertEquals(0, Harness.intValue("selection"));
        assertEquals(0, Harness.intValue("scrollTop"));
        for (int i = 0; i < 4; i++) {
            Harness.press(Harness.DOWN);
        }
        // Four DOWNs from row 0 reach row 4, and the list scrolls so rows 1 to 5 show.
        assertEquals(4, Harness.intValue("selection"));
        assertEquals(1, Harness.intValue("scrollTop"));
    }

    @Test
    public void b_highScoresListElevenLevels() {
        Harness.choose(98);
        assertEquals(10, Harness.intValue("menu"));
        assertEquals(11, Harness.menuRows().length);
        back();
        // Coming back keeps the highscores row selected.
        assertEquals(98, Harness.menuRows()[Harness.intValue("selection")]);
    }

    @Test
    public void c_optionsToggleSoundAndVibrationAndResetAll() {
        Harness.choose(141);
        assertArrayEquals(new int[]{173, 175, 106}, Harness.menuRows());
        Harness.choose(173);
        assertTrue((Boolean) Harness.get("SurfCanvas", "soundOn"));
        Harness.choose(175);
        assertTrue((Boolean) Harness.get("SurfCanvas", "vibrationOn"));
        // Each toggle changes its row's own id: 173 becomes 172 and 175 becomes 174.
        assertArrayEquals(new int[]{172, 174, 106}, Harness.menuRows());
        Harness.choose(106);
        assertEquals(4, Harness.intValue("menu"));
        assertEquals(109, Harness.menuRows()[0]);
        // Row 106 asks first in menu 4; SOFT_LEFT accepts and returns to options with vibration
        // off.
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.intValue("menu") == 5, 2000, "the options menu");
        assertFalse((Boolean) Harness.get("SurfCanvas", "vibrationOn"));
        back();
    }

    @Test
    public void d_helpHasThreePagesThatWrap() {
        Harness.choose(142);
        assertEquals(7, Harness.intValue("menu"));
        Harness.press(Harness.RIGHT);
        Harness.press(Harness.RIGHT);
        assertEquals(2, Harness.intValue("helpPage"));
        Harness.press(Harness.RIGHT);
        assertEquals(0, Harness.intValue("helpPage"));
        Harness.press(Harness.LEFT);
        assertEquals(2, Harness.intValue("helpPage"));
        back();
    }

    @Test
    public void e_aboutShowsTheMidletVersion() {
        Harness.choose(99);
        assertEquals(6, Harness.intValue("menu"));
        String about = ((String[]) Harness.get("SurfCanvas", "texts"))[76];
        assertTrue(about, about.contains("Version 1.0.0") && !about.contains("X.X.X"));
        int scroll = Harness.intValue("creditsScroll");
        Harness.frames(3);
        // creditsScroll grows while frames pass.
        assertTrue(Harness.intValue("creditsScroll") > scroll);
        back();
    }

    @Test
    public void z_quitAsksAndEndsTheMidlet() {
        // Held so its destroyed field can still be read after the launcher becomes current.
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        Harness.choose(139);
        assertEquals(176, Harness.menuRows()[0]);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 3000, "the MIDlet to end");
        assertTrue((Boolean) Harness.get(midlet, "destroyed"));
    }
}
