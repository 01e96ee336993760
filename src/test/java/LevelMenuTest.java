/*
 * Goes from the main menu through new game, the level menu and the bonus menu into play, checking
 * menu numbers, row ids and level fields. Tests share one MIDlet in name order: b needs the
 * progress that a made, and each test returns to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 6-8: a new game, the level menu and the bonus menu, each leading into its level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelMenuTest {
    @BeforeClass
    public static void start() {
        Harness.bootToMenu();
    }

    static void waitForPlay(int level) {
        // Play is state 17; the level number must match.
        Harness.waitUntil(() -> Harness.state() == 17, 15000, "level " + level);
        assertEquals(level, Harness.intValue("level"));
    }

    static void quitToMenu() {
        // Quitting takes SOFT_LEFT into the pause menu (state 21), row 171, and a second SOFT_LEFT
        // before the main menu returns.
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.state() == 21, 2000, "the pause menu");
        Harness.choose(171);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.state() == 8 && Harness.intValue("menu") == 0, 5000, "the main menu");
    }

    @Test
    public void a_newGameLocksExpertThenStartsLevelZeroWithItsDialog() {
        Harness.choose(94);
        assertArrayEquals(new int[]{117, 118, 119}, Harness.menuRows());
        // Row 119 starts nothing: menu 9 stays open, with notice 102.
        Harness.choose(119);
        assertEquals(102, Harness.intValue("noticeText"));
        assertEquals(9, Harness.intValue("menu"));
        Harness.choose(117);
        Harness.waitUntil(() -> Harness.state() == 16, 5000, "the level load");
        waitForPlay(0);
        assertEquals(0, Harness.intValue("difficulty"));
        assertEquals(2, Harness.intValue("progressState"));
        assertEquals(183, Harness.intValue("dialogText"));
        assertEquals(5, Harness.counters()[0]);
        quitToMenu();
        // Once a game has started, the main menu gains row 93 at its top.
        assertEquals(93, Harness.menuRows()[0]);
    }

    @Test
    public void b_newGameOverProgressAsksFirst() {
        Harness.choose(94);
        // With progress, row 94 opens menu 4 first. SOFT_LEFT moves on to the difficulty menu with
        // progressState 0, and SOFT_RIGHT backs out.
        assertEquals(4, Harness.intValue("menu"));
        assertEquals(108, Harness.menuRows()[0]);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.intValue("menu") == 9, 2000, "the difficulty menu");
        assertEquals(0, Harness.intValue("progressState"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitUntil(() -> Harness.intValue("menu") == 0, 2000, "the main menu");
    }

    @Test
    public void c_levelMenuListsUnlockedLevelsWithTheirBonusMarks() {
        Harness.keys("jhvnhvnjj");
        Harness.choose(93);
        assertEquals(2, Harness.intValue("menu"));
        assertArrayEquals(new int[]{149, 150, 151}, Harness.menuRows());
        // Levels 1 and 2 have bonus levels 0 and 1, collected by the cheat.
        assertEquals(3, Harness.intValue("bonusCollected"));
        Harness.press(Harness.FIRE);
        Harness.choose(151);
        // The rows slide into the chosen one, then the difficulty menu opens.
        Harness.waitUntil(() -> Harness.state() == 8 && Harness.intValue("menu") == 9, 5000, "the difficulty menu");
        Harness.choose(118);
        waitForPlay(2);
        assertEquals(1, Harness.intValue("difficulty"));
        quitToMenu();
    }

    @Test
    public void d_bonusMenuStartsABonusLevelDirectly() {
        Harness.choose(96);
        assertArrayEquals(new int[]{160, 161}, Harness.menuRows());
        Harness.choose(161);
        // Level 12 starts without the difficulty menu and without a dialog.
        waitForPlay(12);
        assertTrue((Boolean) Harness.get("SurfCanvas", "playingBonusDirect"));
        assertEquals(-1, Harness.intValue("dialogTimer"));
    }
}
