import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The screen's Exit command, fired by the left soft key as the host delivers it.
public class ExitTest {
    @Test
    public void exitEndsTheWorkerAndWritesTheSettings() throws Exception {
        Host.start();
        Game game = NET_Lizard.game;
        Thread worker = game.worker;
        AudioManager.musicVolume = 55;
        // The host hands the key to the screen on its event thread.
        MIDletBridge.getMIDletAccess(NET_Lizard.instance).getDisplayAccess().keyPressed(-6);
        for (int i = 0; i < 100 && NET_Lizard.instance != null; i++) {
            Thread.sleep(20);
        }
        worker.join(2000);
        assertFalse(worker.isAlive());
        assertNull(NET_Lizard.instance);
        assertNull(NET_Lizard.game);
        assertNull(Resources.data);
        assertEquals(0, NET_Lizard.appState);
        // The music that the start played is stopped.
        assertEquals(0, Sound.players.size());

        RecordStore store = RecordStore.openRecordStore(GameEngine.settingsStoreName, false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(GameEngine.settingsLength, record.length);
        assertEquals(55, record[13]);
        assertEquals(1, record[1]);
    }
}
