/*
 * Drives a cold boot from the first logo through the second logo and credits, answers the sound
 * question with SOFT_LEFT, and passes the title into the main menu, checking screen size, loaded
 * sprites, texts and menu contents on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Jobs 1-4: start, intro, sound question, title.
 */
public class BootTest {
    @Test
    public void bootsThroughSplashLogosCreditsAndSoundQuestionToTheMenu() {
        Harness.boot();
        Canvas canvas = (Canvas) Harness.get("GloftSUUP", "canvas");
        // The 320 by 240 canvas comes from the emulated device.
        assertEquals(320, canvas.getWidth());
        assertEquals(240, canvas.getHeight());
        Harness.waitUntil(() -> Harness.state() == 3, 10000, "the first logo");
        // The splash played through its frames and the boot groups and texts are loaded.
        Object[] sprites = (Object[]) Harness.get("SurfCanvas", "sprites");
        assertNotNull(sprites[0]);
        assertNotNull(sprites[8]);
        assertEquals("Press Enter", ((String[]) Harness.get("SurfCanvas", "texts"))[104]);
        Harness.waitUntil(() -> Harness.state() == 4, 5000, "the second logo");
        Harness.waitUntil(() -> Harness.state() == 5, 5000, "the credits");
        // SOFT_RIGHT skips the credits.
        Harness.press(Harness.SOFT_RIGHT);
        Harness.waitUntil(() -> Harness.state() == 9, 2000, "the sound question");
        assertEquals(4, Harness.intValue("menu"));
        assertEquals(110, Harness.menuRows()[0]);
        // SOFT_LEFT answers the sound question, and the title then shows with soundOn set.
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> Harness.state() == 12, 2000, "the title");
        assertTrue((Boolean) Harness.get("SurfCanvas", "soundOn"));
        Harness.press(Harness.FIRE);
        Harness.waitUntil(() -> Harness.state() == 8, 2000, "the main menu");
        assertEquals(0, Harness.intValue("menu"));
    }
}
