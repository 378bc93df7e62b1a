/*
 * Keeps six long counters and an installation id in one record of the st_data record store, and
 * turns the non-zero counters into a URL-encoded query fragment. load must run first: it sets the
 * active flag that increment and buildSubmitUrl check, and either creates the record with a fresh
 * id on first run or reads the id and counters back. saveAndClose writes them and clears the flag,
 * after which increments are ignored and buildSubmitUrl returns null. urlEncode uses toUtf8 and
 * appendEscaped for bytes outside its pass-through set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class ProgressStore {
    /**
     * Indexed 0 to 5; increment checks against 6, and save writes all of them in this order after
     * the id.
     */
    static private long[] counters = new long[6];
    /**
     * Set by load and cleared by a load failure or saveAndClose; while false, increment does
     * nothing and buildSubmitUrl returns null.
     */
    static private boolean active = false;
    
    /**
     * Installation id, taken from the clock when the store is first created
     */
    static private long uid = -1;
    
    /**
     * HEX chars for url encode
     */
    static private char[] hexChars = 
    		{'0', '1', '2', '3', 
    		 '4', '5', '6', '7', 
    		 '8', '9', 'A', 'B', 
    		 'C', 'D', 'E', 'F'};

    /**
     * Opens the record store, creating it on first run, and reads the counters
     */
    public final static void load() {
        // Set before the store is touched so a failure in either block below can clear it again.
        active = true;

        try {
            RecordStore store;
            // An empty store means first run: it is closed before save reopens it, and save then
            // adds the record with the new id and the current counters.
            if ((store = RecordStore.openRecordStore("st_data", true)).getNumRecords() == 0) {
                store.closeRecordStore();
                uid = System.currentTimeMillis();
                save();
                return;
            }
            store.closeRecordStore();
        } catch (Exception exc) {
            active = false;
            exc.printStackTrace();
        }

        // Also reached after a failure in the first block; the read is still tried, but active
        // stays false.
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("st_data", true)).getNumRecords() != 0) {
                // The record holds seven longs, the id then counters 0 to 5, as save writes them;
                // a shorter record makes readLong throw and clears active.
                byte[] record = store.getRecord(1);
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(record));
                uid = input.readLong();

                for (int i = 0; i < counters.length; ++i) {
                    counters[i] = input.readLong();
                }

                input.close();
                store.closeRecordStore();
            }

        } catch (Exception exc) {
            active = false;
            exc.printStackTrace();
        }
    }

    /**
     * Writes the counters and stops counting
     */
    public final static void saveAndClose() {
        save();

        // Cleared after the write, so no increment changes the counters after the last save.
        active = false;
    }

    /**
     * Builds the query part with the non-zero counters, or null if there is nothing to send
     */
    public final static String buildSubmitUrl(int gameId) {
        StringBuffer url;
        if (!active) {
            return null;
        } else {
            url = new StringBuffer("");
            url.append("&game_id=").append(gameId);
            url.append("&uid=").append(uid);
            url.append("&st_v=").append(1);
            url.append("&st_val=");
            String values = "";

            for (int i = 0; i < counters.length; ++i) {
                if (counters[i] > 0) {
                    // Each counter above zero adds index|value; so counter 0 at 3 and counter 4 at
                    // 1 give 0|3;4|1; before trimming.
                    values = (new StringBuffer(values)).append(i).append("|").append(counters[i]).append(";").toString();
                }
            }

            if (values.length() > 0) {
                // Drops the trailing semicolon, leaving 0|3;4|1.
                values = values.substring(0, values.length() - 1);
            }

            // With no counter above zero, values is empty and nothing is sent.
            if (values.length() <= 0) {
                return null;
            } else {
                // The separators are escaped here, so | becomes %7C and ; becomes %3B.
                url.append(urlEncode(values));
                return url.toString();
            }
        }
    }

    /**
     * Increments the counter with the given index
     */
    public final static void increment(int index) {
        // Out-of-range indexes are ignored; the change stays in memory until the next save.
        if (active && index >= 0 && index < 6) {
            ++counters[index];
        }
    }

    /**
     * Writes the id and the counters to the record store
     */
    private final static void save() {
        try {
            // Passing true creates the store when missing, so save also works on first run.
            RecordStore store = RecordStore.openRecordStore("st_data", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeLong(uid);

            for (int i = 0; i < counters.length; ++i) {
                output.writeLong(counters[i]);
            }

            output.close();
            byte[] record = bytes.toByteArray();
            // Record 1 is overwritten once it exists, keeping a single record; on an empty store
            // addRecord creates it, and a new store's first record gets id 1.
            if (store.getNumRecords() != 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }

            store.closeRecordStore();
        } catch (Exception exc) {
            // Errors are only printed; active and the in-memory counters keep their values.
            exc.printStackTrace();
        }
    }

    /**
     * Encodes the string for use in a URL query
     */
    static private String urlEncode(String text) {
        StringBuffer result = new StringBuffer();
        byte[] bytes = toUtf8(text);
        int pos = 0;

        while (pos < bytes.length) {
            byte value;
            // Letters, digits and the characters . - * _ ! pass through unchanged.
            if ((value = bytes[pos++]) >= 97 && value <= 122 || value >= 65 && value <= 90 || value >= 48 && value <= 57 || value == 46 || value == 45 || value == 42 || value == 95 || value == 33) {
                result.append((char) value);
            } else if (value == 32) {
                result.append('+');
            } else if (value < 128) {
                // Any byte not matched above becomes one %XX escape, e.g. ';' (59) gives %3B.
                appendEscaped(value, result);
            } else if (value < 224) {
                appendEscaped(value, result);
                appendEscaped(bytes[pos++], result);
            } else if (value < 240) {
                appendEscaped(value, result);
                appendEscaped(bytes[pos++], result);
                appendEscaped(bytes[pos++], result);
            }
        }

        return result.toString();
    }

    /**
     * Appends the byte as %XX
     */
    private static void appendEscaped(int value, StringBuffer result) {
        result.append('%');
        // Masking keeps only the low byte's nibbles, so a negative byte such as -61 still maps to
        // C and 3, giving %C3.
        result.append(hexChars[(value & 240) >> 4]);
        result.append(hexChars[value & 15]);
    }

    /**
     * Encodes the string as modified UTF-8
     */
    private static byte[] toUtf8(String text) {
        // Two passes over the text: the first sizes the array, the second fills it.
        int pos = 0;
        int length = text.length();
        int size = 0;

        char ch;
        int i;
        for (i = 0; i < length; ++i) {
            // Chars 1 to 127 take one byte, chars above 2047 three bytes, and the rest, including
            // char 0, two bytes.
            if ((ch = text.charAt(i)) >= 1 && ch <= 127) {
                ++size;
            } else if (ch > 2047) {
                size += 3;
            } else {
                size += 2;
            }
        }

        byte[] bytes = new byte[size];

        for (i = 0; i < length; ++i) {
            if ((ch = text.charAt(i)) >= 1 && ch <= 127) {
                bytes[pos++] = (byte) ch;
            } else if (ch != 0 && (ch < 128 || ch > 2047)) {
                bytes[pos++] = (byte) (224 | 15 & ch >> 12);
                bytes[pos++] = (byte) (128 | 63 & ch >> 6);
                bytes[pos++] = (byte) (128 | 63 & ch);
            } else {
                // Char 0 and chars 128 to 2047 take two bytes, so char 0 becomes C0 80 rather than
                // a zero byte; e.g. 233 gives C3 A9.
                bytes[pos++] = (byte) (192 | 31 & ch >> 6);
                bytes[pos++] = (byte) (128 | 63 & ch);
            }
        }

        return bytes;
    }
}
