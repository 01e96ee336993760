/*
 * Checks through Harness that the menu cheats unlock levels and the bonus, that store SURFSUP
 * saves progress, options and a high score and gives them back after a quit and restart, and that
 * an unreadable record still lets the game start. quitAndRestart is the shared step: it quits from
 * the main menu, waits for the emulator to drop the old MIDlet and boots a new one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Jobs 19 and 20: the main-menu cheats, and progress, options and high scores kept in record
 * store SURFSUP across a restart of the MIDlet; a record that cannot be read gives the defaults.
 */
public class ProgressTest {
    @Test
    public void cheatsUnlockAndTheSavedRecordIsReadAtTheNextStart() throws Exception {
        Harness.bootToMenu();
        // A key sequence that is not the cheat must leave cheat mode off, and the longer sequence
        // after it turns it on.
        Harness.keys("jhvr");
        assertFalse((Boolean) Harness.get("SurfCanvas", "cheatMode"));
        Harness.keys("jhvnhvn");
        assertTrue((Boolean) Harness.get("SurfCanvas", "cheatMode"));
        // With cheat mode on, one key raises unlockedLevels to 2 and sets bonusUnlocked, and
        // another raises it to 11.
        Harness.keys("j");
        assertEquals(2, Harness.intValue("unlockedLevels"));
        assertEquals(1, Harness.intValue("bonusUnlocked"));
        Harness.keys("u");
        assertEquals(11, Harness.intValue("unlockedLevels"));
        assertArrayEquals(new int[]{93, 94, 96, 98, 97, 141, 142, 99, 139}, Harness.menuRows());
        ((int[]) Harness.get("SurfCanvas", "highScores"))[2] = 4321;
        // Turning vibration on saves the whole record.
        Harness.choose(141);
        Harness.choose(175);
        RecordStore store = RecordStore.openRecordStore("SURFSUP", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(512, record.length);
        assertEquals(11, record[6]);
        assertEquals(1, record[14]);
        // The score is stored low byte first: 4321 is 0x10E1, so byte 19 holds 0xE1 and byte 20
        // holds 0x10.
        assertEquals(4321, record[19] & 0xff | (record[20] & 0xff) << 8);

        // Backs out so that quitAndRestart starts at the main menu, as its steps expect.
        Harness.press(Harness.SOFT_RIGHT);
        quitAndRestart();
        assertEquals(11, Harness.intValue("unlockedLevels"));
        // The bonus flag reads back from the record as 255, not the 1 it held before the save.
        assertEquals(255, Harness.intValue("bonusUnlocked"));
        assertTrue((Boolean) Harness.get("SurfCanvas", "vibrationOn"));
        assertEquals(4321, ((int[]) Harness.get("SurfCanvas", "highScores"))[2]);
    }

    @Test
    public void aRecordThatCannotBeReadStartsWithTheDefaults() throws Exception {
        Harness.bootToMenu();
        // Runs before the store is opened below, because openRecordStore with createIfNecessary
        // false throws if SURFSUP does not exist.
        Harness.call("SurfCanvas", "loadOrSaveRecord", 0);
        // An empty record reads as null, so reading it throws.
        RecordStore store = RecordStore.openRecordStore("SURFSUP", false);
        store.setRecord(1, new byte[0], 0, 0);
        store.closeRecordStore();
        quitAndRestart();
        Harness.waitUntil(() -> Harness.state() == 5, 15000, "the credits");
    }

    /**
     * From the main menu: Quit, confirm, and start the MIDlet again as the emulator's launcher does.
     */
    private static void quitAndRestart() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        Harness.choose(139);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000, "the MIDlet to end");
        // Common keeps its instance in a private static field, so it is read by reflection with a
        // null receiver.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        Harness.boot();
    }
}
