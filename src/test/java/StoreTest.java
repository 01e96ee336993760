/*
 * Opens the store once from the main menu, then walks its pages with the arrow keys and checks the
 * links they leave in pendingUrl. The tests run in name order and share the store, each moving on
 * with goToPage from where the last one stopped; e_ must come last because confirming a link ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 18: the store's pages from the JAD's URL-* properties, its lists, links, SMS and gift
 * pages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {
    @BeforeClass
    public static void start() {
        Harness.bootToMenu();
        Harness.choose(97);
        Harness.waitUntil(() -> Harness.state() == 14, 5000, "the store");
    }

    private static int page() {
        return Harness.intValue("storePage");
    }

    private static void goToPage(int page) {
        // Pages wrap, so pressing RIGHT reaches any page that storePages holds.
        while (page() != page) {
            Harness.press(Harness.RIGHT);
        }
    }

    private static String pendingUrl() {
        return (String) Harness.get("SurfCanvas", "pendingUrl");
    }

    @Test
    public void a_everyPageTheJadGivesIsThereAndPagesWrap() {
        // Keys 1-3 give pages 0-2, keys 4-7 page 3, 8-11 page 4, 12-13 page 5, RECOMMEND ("2...")
        // the SMS page 6 and the gift page 7.
        assertEquals(255, Harness.intValue("storePages"));
        assertTrue((Boolean) Harness.get("SurfCanvas", "smsEnabled"));
        assertEquals(1, Harness.intValue("storeVisited"));
        assertEquals(0, page());
        // LEFT from the first page wraps to page 7, and RIGHT brings it back to 0.
        Harness.press(Harness.LEFT);
        assertEquals(7, page());
        Harness.press(Harness.RIGHT);
        assertEquals(0, page());
    }

    @Test
    public void b_listSelectionAsksBeforeOpeningItsLink() {
        goToPage(3);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertTrue((Boolean) Harness.get("SurfCanvas", "confirmLaunch"));
        assertEquals("http://localhost/store/list-a/2", pendingUrl());
        // SOFT_RIGHT declines, so the link is not opened and the store stays.
        Harness.press(Harness.SOFT_RIGHT);
        assertFalse((Boolean) Harness.get("SurfCanvas", "confirmLaunch"));
    }

    @Test
    public void c_smsPageSendsTheChosenGame() {
        goToPage(6);
        Harness.press(Harness.FIRE);
        assertEquals(2, Harness.intValue("storeMode"));
        Harness.press(Harness.FIRE);
        assertEquals("http://localhost/store/recommend?from=game&SMS=yes&game=SUUP", pendingUrl());
        Harness.press(Harness.SOFT_RIGHT);
        Harness.press(Harness.SOFT_RIGHT);
        assertEquals(0, Harness.intValue("storeMode"));
    }

    @Test
    public void d_giftPageNeedsANumberTypedWithTheDigitLetters() {
        goToPage(7);
        Harness.press(Harness.FIRE);
        assertEquals(4, Harness.intValue("storeMode"));
        Harness.press(Harness.FIRE);
        // Sending with no number gives error 61; the letter keys then have to give the digits 12.
        assertEquals(61, Harness.intValue("storeError"));
        Harness.keys("rtm");
        Harness.press(Harness.LEFT);
        assertEquals("12", Harness.get("SurfCanvas", "phoneInput"));
        Harness.press(Harness.FIRE);
        assertEquals("http://localhost/store/recommend?from=game&GIFT=yes&SMSF=12", pendingUrl());
    }

    @Test
    public void e_aConfirmedLinkGoesToThePlatformAndEndsTheGame() {
        // d_ leaves its gift link pending, so SOFT_LEFT here confirms it and the emulator ends
        // this MIDlet.
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 3000, "the MIDlet to end");
    }
}
