/*
 * Boots the game, answers the sound question and checks through the player array in SurfCanvas
 * that the menu music starts, stops on hideNotify, starts again on showNotify, and that entering
 * level 0 plays sound 8.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * Job 21: with sound on, the menu music plays, stops while the game is hidden and starts again
 * when it is shown; a level starts with its jingle.
 */
public class SoundTest {
    private static Object player(int sound) {
        return ((Object[]) Harness.get("SurfCanvas", "players"))[sound];
    }

    private static int playerState(int sound) {
        return ((Number) Harness.call(player(sound), "getState")).intValue();
    }

    /**
     * Waits until the sound's player is STARTED (400) and its media time moves, which it does
     * only when the MIDI sequencer and synthesizer opened on a sound device.
     */
    private static void waitForSound(int sound) {
        // The slot may still be null, so it is checked before getState is called.
        Harness.waitUntil(() -> player(sound) != null && playerState(sound) == 400
                && ((Number) Harness.call(player(sound), "getMediaTime")).longValue() > 0, 5000, "sound " + sound + " to play");
    }

    @Test
    public void musicPlaysPausesWithTheGameAndALevelStartsWithItsJingle() {
        Harness.boot();
        Harness.waitUntil(() -> Harness.state() == 5, 15000, "the credits");
        Harness.press(Harness.SOFT_RIGHT);
        // SOFT_RIGHT leaves the credits, and SOFT_LEFT then answers the question with sound on.
        Harness.waitUntil(() -> Harness.state() == 9, 3000, "the sound question");
        Harness.press(Harness.SOFT_LEFT);
        waitForSound(0);
        assertEquals(0, Harness.intValue("currentSound"));
        Object canvas = Harness.get("GloftSUUP", "canvas");
        // Called directly, as the platform calls them when the game is hidden and shown.
        Harness.call(canvas, "hideNotify");
        assertNotEquals(400, playerState(0));
        Harness.call(canvas, "showNotify");
        waitForSound(0);
        Harness.press(Harness.FIRE);
        Harness.choose(94);
        Harness.choose(118);
        LevelMenuTest.waitForPlay(0);
        waitForSound(8);
    }
}
