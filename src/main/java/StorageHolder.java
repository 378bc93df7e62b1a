/*
 * Maps string keys to byte values in one record store: each record is the key in writeUTF form
 * followed by the raw value, and find scans the records for the key. getLong/putLong and
 * loadNews/saveNews turn numbers and item lists into bytes and go through loadBytes and store, so
 * every access opens and closes the store once.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keyed byte records in the widget's record store ("YourCraft"). Record 1 is the version tag that
 * GameThread writes; every other record is a UTF key followed by the value bytes. Each call opens
 * the store and closes it again, so it works after GameThread has closed its handle. Called from the
 * updater, the downloader and the host thread, hence synchronized.
 */
public final class StorageHolder {
    private static final String NAME = "YourCraft";
    public RecordStore recordStore;

    public final synchronized byte[] loadBytes(String key) {
        RecordStore rs = null;
        try {
            // Passing true creates the store when it is absent, so a first read finds no record
            // and returns null.
            rs = RecordStore.openRecordStore(NAME, true);
            int id = find(rs, key);
            if (id < 0) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
            // Reading the key leaves exactly the value in the stream, and available() on the
            // byte-array stream gives its length.
            in.readUTF();
            byte[] value = new byte[in.available()];
            in.readFully(value);
            return value;
        } catch (Exception e) {
            // Any failure, such as a store that cannot be opened, reads the same as an absent key.
            return null;
        } finally {
            close(rs);
        }
    }

    public final synchronized void store(String key, byte[] value) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(NAME, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            out.writeUTF(key);
            // The value carries no length of its own, which is why loadBytes takes the rest of the
            // record; a null value throws here and is only logged.
            out.write(value);
            byte[] data = bos.toByteArray();
            // An existing key is overwritten in place, so store keeps one record per key.
            int id = find(rs, key);
            if (id < 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(id, data, 0, data.length);
            }
        } catch (Exception e) {
            GameThread.instance.logMessage("StorageHolder::store " + key + ": " + e);
        } finally {
            close(rs);
        }
    }

    public final long getLong(String key, long def) {
        byte[] b = loadBytes(key);
        // Only exactly eight bytes count as a long; any other stored value gives the default.
        if (b == null || b.length != 8) {
            return def;
        }
        long v = 0;
        for (int i = 0; i < 8; i++) {
            // Big-endian, with each byte masked to 0..255 so its sign does not spread: bytes 00 00
            // 00 00 00 00 01 2C give 300.
            v = (v << 8) | (b[i] & 0xff);
        }
        return v;
    }

    public final void putLong(String key, long value) {
        byte[] b = new byte[8];
        // Fills from the last byte with the lowest eight bits; the signed shift keeps negative
        // values intact, so -1 becomes eight 0xFF bytes and getLong reads back -1.
        for (int i = 7; i >= 0; i--, value >>= 8) {
            b[i] = (byte) value;
        }
        store(key, b);
    }

    /** The stored valid items of key, at most count of them; null if none. */
    public final Vector loadNews(String key, int count) {
        byte[] b = loadBytes(key);
        if (b == null) {
            return null;
        }
        Vector v = new Vector();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
            // The stored count comes first; reading stops at that count or at count, whichever is
            // smaller.
            for (int n = in.readInt(), i = 0; i < n && i < count; i++) {
                v.addElement(NewsItem.read(in));
            }
        } catch (Exception e) {
            // Items read before a failure are kept.
            GameThread.instance.logMessage("StorageHolder::loadNews: " + e);
        }
        return v.size() == 0 ? null : v;
    }

    /** Stores the valid items of news under key, in list order. */
    public final void saveNews(String key, Vector news) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bos);
            Vector valid = new Vector();
            for (int i = 0; news != null && i < news.size(); i++) {
                if (((NewsItem) news.elementAt(i)).isValid()) {
                    valid.addElement(news.elementAt(i));
                }
            }
            // The count is of valid items only, matching the number of items written after it.
            out.writeInt(valid.size());
            for (int i = 0; i < valid.size(); i++) {
                ((NewsItem) valid.elementAt(i)).write(out);
            }
            store(key, bos.toByteArray());
        } catch (Exception e) {
            GameThread.instance.logMessage("StorageHolder::saveNews: " + e);
        }
    }

    private static int find(RecordStore rs, String key) throws Exception {
        RecordEnumeration e = rs.enumerateRecords(null, null, false);
        try {
            while (e.hasNextElement()) {
                int id = e.nextRecordId();
                // Skipped because it holds no UTF key to compare.
                if (id == 1) {
                    continue;
                }
                byte[] r = rs.getRecord(id);
                if (r != null && key.equals(new DataInputStream(new ByteArrayInputStream(r)).readUTF())) {
                    return id;
                }
            }
        } finally {
            // Releases the enumeration also when a match returns early or a read throws.
            e.destroy();
        }
        return -1;
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception ignored) {
        }
    }
}
