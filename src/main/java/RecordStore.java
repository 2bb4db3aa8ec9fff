import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;

/**
 * The game's key/value store over a MIDP record store, so values last across runs. Each record
 * holds one key and its value as two UTF strings. getInt and getString read the store opened
 * last.
 */
public final class RecordStore
{
    /**
     * Both tables are static and cleared by open, so every instance and the static getters see the
     * store opened last.
     */
    private static Hashtable values = new Hashtable();

    private static Hashtable recordIds = new Hashtable();

    private javax.microedition.rms.RecordStore store;

    public final void open(String name) throws Exception
    {
        // true creates the store if it does not exist yet.
        store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
        values.clear();
        recordIds.clear();
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while (records.hasNextElement())
        {
            // If two records hold the same key, the one enumerated last wins.
            int id = records.nextRecordId();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            String key = in.readUTF();
            values.put(key, in.readUTF());
            recordIds.put(key, new Integer(id));
        }
        records.destroy();
    }

    /**
     * A key already stored has its record overwritten; a new key gets a record of its own.
     */
    public final void put(String key, String value) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeUTF(value);
        byte[] data = bytes.toByteArray();
        Integer id = (Integer) recordIds.get(key);
        if (id == null)
        {
            // The new record's id is kept, so the next put for this key overwrites it instead of
            // adding a second record.
            recordIds.put(key, new Integer(store.addRecord(data, 0, data.length)));
        }
        else
        {
            store.setRecord(id.intValue(), data, 0, data.length);
        }
        values.put(key, value);
    }

    public final void close() throws Exception
    {
        // The cached values stay after close, so getInt and getString still answer.
        store.closeRecordStore();
    }

    public static int getInt(String key, int dflt)
    {
        String value = getString(key);
        // A stored value that is not a number throws NumberFormatException instead of returning
        // dflt.
        return value == null ? dflt : Integer.parseInt(value);
    }

    public static String getString(String key)
    {
        return (String) values.get(key);
    }
}
