/*
 * Loads a packed archive of named binary entries from a classpath resource or, failing that, from
 * the first record of a record store, and returns entries as images or strings. load reads three
 * header ints, hands the name block to parseNames, then reads every entry's bytes into one array.
 * parseNames derives each entry's offset into that array from the running sum of sizes. Lookups go
 * through indexOf, so load must have succeeded before getImage or getString is called.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class ImageArchive {

    /**
     * Name bytes per entry, indexed in step with offsets and sizes.
     */
    public byte names[][];
    public int offsets[];
    public short sizes[];
    /**
     * All entries' bytes back to back; entry i spans offsets[i] up to offsets[i] + sizes[i].
     */
    public byte data[];
    private int namesLength, count, totalLength;
    /**
     * Set only after a complete read; stays false when the stream is null or a read fails.
     */
    public boolean loaded;
    public static byte key = 0x6d;

    public ImageArchive(String name) {
        // A missing pack gives a null stream, which load ignores, leaving loaded false.
        InputStream is = openStream(name);
        load(is);
    }

    public ImageArchive() {
    }

    /**
     * Removes every '/' and '.', so "/img/pack.dat" becomes "imgpackdat", the record-store name
     * used as the fallback source.
     */
    public static String stripPathSeparators(String filename) {
        String retString = "";
        for (int i = 0; i < filename.length(); i++) {
            if (filename.charAt(i) != '/' && filename.charAt(i) != '.') {
                retString += filename.charAt(i);
            }
        }
        return retString;
    }

    public void load(InputStream is) {
        if (is != null) {
            try {
                // readFully: a stream may return fewer bytes than asked for on one read
                DataInputStream in = new DataInputStream(is);
                byte header[] = new byte[4];

                in.readFully(header);
                // The first int is the length of the whole pack, including this 12-byte header.
                totalLength = GameCanvas.readInt(header);

                in.readFully(header);
                namesLength = GameCanvas.readInt(header);

                in.readFully(header);
                count = GameCanvas.readInt(header);

                byte t[] = new byte[namesLength];
                in.readFully(t);
                parseNames(t);

                // Entry bytes fill the rest: with totalLength 112 and namesLength 20, 112 - 20 -
                // 12 = 80 bytes.
                data = new byte[totalLength - namesLength - 12];
                in.readFully(data);

                is.close();
                is = null;
                System.gc();
                loaded = true;

            } catch (IOException e) {
                loaded = false;
            }
        }
        System.gc();
    }

    public static InputStream openStream(String packName) {
        boolean success = false;
        InputStream is = null;



        System.out.println("packName=" + packName);
        try {
            is = "o".getClass().getResourceAsStream(packName);
            if (is == null) {
                success = false;
            } else {
                success = true;
            }
        } catch (Exception e) {
            success = false;
        }

        // fall back to a record store named after the pack path
        if (!success) {
            try {

                // Passing true creates the store if it is absent, so an empty store yields no
                // stream.
                RecordStore rs = RecordStore.openRecordStore(
                        stripPathSeparators(packName), true);

                if (rs.getNumRecords() > 0) {
                    // Record IDs start at 1, so this is the first record.
                    byte[] p = rs.getRecord(1);
                    is = new ByteArrayInputStream(p);
                    success = true;
                }
                rs.closeRecordStore();
            } catch (RecordStoreException e) {
            }
        }

        // Null when neither the resource nor a stored record was found.
        return success ? is : null;
    }

    public Image getImage(String name) {
        int i = indexOf(name);
        if (i == -1) {
            return null;
        }
        try {
            // createImage decodes the entry's slice in place; a decoding failure is caught and
            // reported as null.
            return Image.createImage(data, offsets[i], sizes[i]);
        } catch (Exception ex) {
            return null;
        }
    }

    public String getStringByName(String name) {
        return getString(indexOf(name));
    }

    /**
     * Returns null for an unknown name.
     */
    public String getString(int index) {
        if (index == -1) {
            return null;
        }
        return GameCanvas.decodeUtf8(data, offsets[index], sizes[index]);
    }

    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        // getBytes uses the platform default encoding; if names repeat, the first matching entry
        // wins.
        byte t[] = name.getBytes();
        for (int i = 0; i < offsets.length; i++) {
            if (matches(i, t)) {
                return i;
            }
        }
        return -1;
    }

    // compares the stored name with the query, skipping the query's first byte
    private boolean matches(int i, byte a[]) {
        // A query must be one byte longer than the stored name; for example, "/a.png" matches
        // stored "a.png".
        if (names[i].length != a.length - 1) {
            return false;
        }
        for (int k = 1; k < a.length; k++) {
            if (names[i][k - 1] != a[k]) {
                return false;
            }
        }
        return true;
    }

    // each '\r'-separated entry is a 4-byte big-endian size followed by the name
    private void parseNames(byte data[]) {
        names = new byte[count][];
        offsets = new int[count];
        sizes = new short[count];

        int beg = 0;
        int off = 0;
        int ind = 0;
        for (int i = 0; i < data.length; i++) {
            if (data[i] == (byte) '\r' || i == data.length - 1) {
                // The last segment may end at the block's end without a '\r'.
                int end = data[i] == (byte) '\r' ? i : i + 1;
                // An entry is recorded only when the span since beg holds more than the four size
                // bytes.
                if (end - beg - 4 > 0) {
                    // The cast to short keeps only the last two size bytes, read as a signed
                    // value.
                    sizes[ind] = (short) ((data[beg] << 0x18)
                            | (data[beg + 1] << 0x10)
                            | (data[beg + 2] << 0x8)
                            | (data[beg + 3] & 0xff));
                    offsets[ind] = off;
                    // Offsets are running sums, so sizes 30 and 50 give offsets 0 and 30.
                    off += sizes[ind];
                    names[ind] = new byte[end - beg - 4];
                    for (int k = 0; k < end - beg - 4; k++) {
                        names[ind][k] = data[beg + 4 + k];
                    }
                    beg = i + 1;
                    ind++;
                }
            }
        }
        System.gc();
    }
}
