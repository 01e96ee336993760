/*
 * Plays one game from end to end: BeforeClass types the cheat keys and starts level 0 with row
 * 118. Tests run in name order, each going on from where the last stopped. a rides, b pauses and
 * restarts, c finishes into level 1, d and e die there, f goes through bonus level 11 to level 2,
 * and g plays level 10 through to the store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 9-12 and the play cheats: a new game on Normal, played through its dialog, pause menu,
 * finish and results, then deaths and game over.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() {
        Harness.bootToMenu();
        Harness.keys("jhvnhvn");
        Harness.choose(94);
        Harness.choose(118);
        LevelMenuTest.waitForPlay(0);
    }


    static int playerX() {
        return (Integer) Harness.get(Harness.player(), "posX");
    }

    static void finishWithCheat() {
        // Types 'u' and waits up to 10 seconds for the results, state 24.
        Harness.keys("u");
        Harness.waitUntil(() -> Harness.state() == 24, 10000, "the results");
    }

    /**
     * Fire pages through the dialog and cuts the messages after it short; then the surfer rides
     * right for a while.
     */
    static void ride(int frames) {
        // dialogTimer -1 means there is no dialog, and messageTimer above 0 means a message is
        // still shown.
        while (Harness.intValue("dialogTimer") != -1 || Harness.intValue("messageTimer") > 0) {
            Harness.press(Harness.FIRE);
        }
        Harness.hold(Harness.RIGHT);
        Harness.frames(frames);
        Harness.release(Harness.RIGHT);
    }

    @Test
    public void a_dialogThenTheSurferRidesAndCollects() {
        assertTrue(Harness.intValue("barHeight") > 0);
        while (Harness.intValue("dialogTimer") != -1) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(236, Harness.intValue("messageId"));
        int x = playerX();
        ride(40);
        // Forty frames with RIGHT held carry the surfer more than 100 pixels; counters[2] and
        // scoreCounts[0] must agree.
        assertTrue(playerX() > x + 100);
        assertTrue(Harness.counters()[2] > 0);
        assertEquals(Harness.counters()[2], ((int[]) Harness.get("SurfCanvas", "scoreCounts"))[0]);
    }

    @Test
    public void b_losingFocusPausesAndThePauseMenuRowsDoWhatTheySay() {
        Object canvas = Harness.get("GloftSUUP", "canvas");
        // Hiding and showing the canvas brings up the pause menu.
        Harness.call(canvas, "hideNotify");
        Harness.call(canvas, "showNotify");
        Harness.waitUntil(() -> Harness.state() == 21, 2000, "the pause menu");
        assertArrayEquals(new int[]{169, 141, 142, 170, 171, 139}, Harness.menuRows());
        Harness.choose(141);
        assertEquals(11, Harness.intValue("menu"));
        Harness.press(Harness.SOFT_RIGHT);
        assertEquals(1, Harness.intValue("selection"));
        Harness.choose(142);
        assertTrue((Boolean) Harness.get("SurfCanvas", "helpOpen"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.choose(170);
        assertTrue((Boolean) Harness.get("SurfCanvas", "confirmOpen"));
        // Accepting row 170's question restarts the level: counters[2] is back to 0 and the surfer
        // is under x 64.
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(17, Harness.state());
        assertEquals(0, Harness.counters()[2]);
        assertTrue(playerX() < 64);
        Harness.press(Harness.SOFT_LEFT);
        // SOFT_LEFT reopens the pause menu, and row 169 goes back to play.
        Harness.choose(169);
        assertEquals(17, Harness.state());
    }

    @Test
    public void c_cheatsAddLivesAndFinishIntoResultsAndTheNextLevel() {
        ride(30);
        Harness.keys("j");
        // 'j' adds 99 to the 3 lives a game starts with.
        assertEquals(3 + 99, Harness.counters()[0]);
        Harness.keys("u");
        // From play, 'u' stops at the finish (state 22) first.
        Harness.waitUntil(() -> Harness.state() == 22, 2000, "the finish");
        finishWithCheat();
        assertTrue(((int[]) Harness.get("SurfCanvas", "highScores"))[0] > 0);
        // The first finish records a highscore and unlocks a second level; SOFT_LEFT starts level
        // 1.
        assertEquals(2, Harness.intValue("unlockedLevels"));
        Harness.press(Harness.SOFT_LEFT);
        LevelMenuTest.waitForPlay(1);
    }

    @Test
    public void d_deathOffersARetryFromTheCheckpoint() {
        int lives = Harness.counters()[0];
        Harness.call(Harness.player(), "die");
        Harness.waitUntil(() -> Harness.state() == 18, 5000, "the retry screen");
        // The scrolling scene's death animation.
        assertEquals(54, Harness.get(Harness.player(), "state"));
        // A death costs one life. The retry screen is state 18, and SOFT_LEFT resumes at the
        // checkpoint's x.
        assertEquals(lives - 1, Harness.counters()[0]);
        Harness.press(Harness.SOFT_LEFT);
        assertEquals(17, Harness.state());
        assertEquals(((int[]) Harness.get("SurfCanvas", "checkpoint"))[0], playerX());
    }

    @Test
    public void e_theLastLifeEndsInGameOver() {
        // With one life left, dying leads to game over (state 20).
        Harness.counters()[0] = 1;
        Harness.call(Harness.player(), "die");
        Harness.waitUntil(() -> Harness.state() == 20, 5000, "game over");
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitUntil(() -> Harness.state() == 8, 5000, "the main menu");
    }

    @Test
    public void f_allFourStarsLeadToTheBonusLevelAndOnToTheNextLevel() {
        Harness.choose(93);
        // The level menu's first-game notice closes on fire.
        Harness.press(Harness.FIRE);
        Harness.choose(150);
        Harness.waitUntil(() -> Harness.state() == 8 && Harness.intValue("menu") == 9, 5000, "the difficulty menu");
        Harness.choose(118);
        LevelMenuTest.waitForPlay(1);
        // 0x1e sets bits 1 to 4 of counters[3]; finishing then shows notice 100 and sets bit 0 of
        // bonusCollected.
        Harness.counters()[3] = 0x1e;
        finishWithCheat();
        assertEquals(100, Harness.intValue("noticeText"));
        assertEquals(1, Harness.intValue("bonusCollected") & 1);
        Harness.press(Harness.FIRE);
        Harness.frames(2);
        Harness.press(Harness.SOFT_LEFT);
        LevelMenuTest.waitForPlay(11);
        Harness.keys("u");
        LevelMenuTest.waitForPlay(2);
    }

    @Test
    public void g_levelTenOnNormalEndsWithTheCreditsAndOpensExpert() {
        Harness.press(Harness.SOFT_LEFT);
        Harness.choose(171);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.state() == 8, 5000, "the main menu");
        // The menu's logo, loaded although the level after the bonus level opened no pack.
        assertNotNull(((Object[]) Harness.get("SurfCanvas", "sprites"))[9]);
        Harness.keys("u");
        Harness.choose(93);
        Harness.choose(159);
        Harness.waitUntil(() -> Harness.state() == 8 && Harness.intValue("menu") == 9, 5000, "the difficulty menu");
        Harness.choose(118);
        // After the main menu has seen 'u', the level menu's row 159 leads to level 10.
        LevelMenuTest.waitForPlay(10);
        finishWithCheat();
        // After level 10's results, extraState is 2. SOFT_LEFT shows the ending, the next keys
        // reach the store (state 14), and leaving it gives the main menu with notice 101.
        assertEquals(2, Harness.intValue("extraState"));
        Harness.press(Harness.SOFT_LEFT);
        assertTrue((Boolean) Harness.get("SurfCanvas", "showingEnding"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.state() == 14, 5000, "the store");
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitUntil(() -> Harness.state() == 8, 5000, "the main menu");
        assertEquals(101, Harness.intValue("noticeText"));
    }
}
