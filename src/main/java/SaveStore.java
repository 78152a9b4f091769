import javax.microedition.rms.RecordStore;

/**
 * A record store opened by name, created when missing. Every failure is quiet: a store that
 * could not be opened counts no records and reads as null.
 */
public class SaveStore {

    private RecordStore store;

    public void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            store = null;
        }
    }

    public int count() {
        try {
            return store.getNumRecords();
        } catch (Exception e) {
            return 0;
        }
    }

    public byte[] read(int id) {
        try {
            return store.getRecord(id);
        } catch (Exception e) {
            return null;
        }
    }

    public String readString(int id) {
        byte[] bytes = read(id);
        return bytes == null ? "" : new String(bytes);
    }

    public void add(byte[] bytes) {
        try {
            store.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
        store = null;
    }

    public static void delete(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
