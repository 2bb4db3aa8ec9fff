/*
 * Checks the game store: a rewritten key keeps its last value, a missing key gives the default,
 * and static reads follow the store opened last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The game's key/value store over the phone's record stores.
 */
public class StoreTest {

    @Test
    public void storeOverwritesKeysAndReadsTheStoreOpenedLast() throws Exception {
        Phone.start();
        RecordStore store = new RecordStore();
        store.open("test");
        store.put("plan", "1");
        store.put("plan", "4");
        store.put("name", "x");
        store.close();
        new RecordStore().open("test");
        assertEquals(4, RecordStore.getInt("plan", 0));
        assertEquals(7, RecordStore.getInt("none", 7));
        // Three puts on two keys leave two records, so rewriting replaces the key's record.
        assertEquals(2, javax.microedition.rms.RecordStore.openRecordStore("test", false).getNumRecords());
        new RecordStore().open("other");
        assertNull(RecordStore.getString("plan"));
    }
}
