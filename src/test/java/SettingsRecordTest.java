import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The settings record read at start, with defaults where there is none.
public class SettingsRecordTest {
    @Test
    public void missingRecordGivesDefaultsAndAStoredOneDrivesTheNextStart() throws Exception {
        // The host's record stores start empty, so the first start writes the defaults.
        Host.start();
        assertEquals(GameEngine.defaultLevel, GameEngine.currentLevel);
        assertTrue(GameEngine.musicOn);
        assertEquals(GameEngine.maxHintLevel, GameEngine.hintLevel);
        byte[] record = readRecord();
        assertEquals(1, record[1]);
        assertEquals(80, record[13]);

        // The host closes the MIDlet, which writes the record; another one is stored in its place.
        MIDletBridge.getMIDletAccess(NET_Lizard.instance).destroyApp(true);
        assertEquals(0, Sound.players.size());
        record[1] = 0;
        record[12] = 1;
        RecordStore.deleteRecordStore(GameEngine.settingsStoreName);
        RecordStore store = RecordStore.openRecordStore(GameEngine.settingsStoreName, true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();

        // A new VM would read the store again; the flag below is how it starts.
        ImageTools.firstLoad = true;
        NET_Lizard midlet = new NET_Lizard();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        assertEquals(1, GameEngine.currentLevel);
        assertFalse(GameEngine.musicOn);
        GameEngine engine = NET_Lizard.game.engine;
        assertEquals("Level 2", engine.title);
        // Level 1 has no path image, so the screen has no route.
        assertNull(engine.route);
        assertEquals(0, Sound.players.size());
    }

    private static byte[] readRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore(GameEngine.settingsStoreName, false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
