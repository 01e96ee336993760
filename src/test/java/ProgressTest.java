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
 * store SURFSUP across a restart of the MIDlet.
 */
public class ProgressTest {
    @Test
    public void cheatsUnlockAndTheSavedRecordIsReadAtTheNextStart() throws Exception {
        Harness.bootToMenu();
        Harness.keys("jhvr");
        assertFalse((Boolean) Harness.get("SurfCanvas", "cheatMode"));
        Harness.keys("jhvnhvn");
        assertTrue((Boolean) Harness.get("SurfCanvas", "cheatMode"));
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
        assertEquals(4321, record[19] & 0xff | (record[20] & 0xff) << 8);

        Object midlet = MIDletBridge.getCurrentMIDlet();
        Harness.press(Harness.SOFT_RIGHT);
        Harness.choose(139);
        Harness.press(Harness.SOFT_LEFT);
        Harness.waitUntil(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000, "the MIDlet to end");
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        Harness.boot();
        assertEquals(11, Harness.intValue("unlockedLevels"));
        assertEquals(255, Harness.intValue("bonusUnlocked"));
        assertTrue((Boolean) Harness.get("SurfCanvas", "vibrationOn"));
        assertEquals(4321, ((int[]) Harness.get("SurfCanvas", "highScores"))[2]);
    }
}
