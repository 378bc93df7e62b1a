import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The game's settings table: the texts and numbers of the chosen language, read from the
 * resource /lang/<code>.txt (UTF-8, one key=value a line, '#' starts a comment), the values the
 * game sets while running, and the JAD "dat" table as the last source.
 */
public final class Settings {
    /** Language codes with a text resource, and their names for the language option. */
    public static final String[] languages = { "en", "de" };
    /**
     * Same order as languages: a name belongs to the code at the same index.
     */
    public static final String[] languageNames = { "English", "Deutsch" };

    /** The code of the loaded language, null before the first load. */
    public static String language = null;

    /**
     * Values set while the game runs (setValue, the trial counters); looked up before the texts.
     * MathUtil.counterValues is this table, so getInt reads back what the trial loop stores.
     */
    public static final Hashtable values = new Hashtable();
    private static Hashtable texts = new Hashtable();

    public static boolean enabled = true;
    public static boolean highQuality = false;
    public static boolean showBadge = false;
    public static boolean showHint = false;
    public static boolean showExtra = false;
    public static boolean useSmsText = false;
    public static boolean debugMode = false;
    public static boolean unlockedDemo = false;
    public static boolean unlockedFull = false;
    public static int bonus = 0;

    /**
     * Loads the texts of the language with the given code. Returns false and keeps the texts
     * already loaded when there is no such resource.
     */
    public static boolean setLanguage(String code) {
        // Built apart and swapped in only after a full read, so a failed read keeps the old texts
        // and language.
        Hashtable table = new Hashtable();
        InputStream in = null;
        try {
            in = Settings.class.getResourceAsStream("/lang/" + code + ".txt");
            if (in == null) {
                return false;
            }
            String[] lines = readLines(in);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int eq = line.indexOf('=');
                // eq <= 0 skips lines with no '=' and lines whose key would be empty. Only the key
                // is trimmed. A key given twice keeps its last value, and a value may hold further
                // '='.
                if (line.startsWith("#") || eq <= 0) {
                    continue;
                }
                table.put(line.substring(0, eq).trim(), line.substring(eq + 1));
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // in is still null when the resource is missing; the empty catch takes that close
                // too.
                in.close();
            } catch (Exception e) {
            }
        }
        texts = table;
        language = code;
        return true;
    }

    /** The lines of a UTF-8 stream, without their line ends; a last line end starts no line. */
    static String[] readLines(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        // The whole stream is collected before decoding, so a UTF-8 character split across two
        // 1024-byte reads still decodes.
        while ((n = in.read(buf)) > 0) {
            all.write(buf, 0, n);
        }
        String text = new String(all.toByteArray(), "UTF-8");
        // Only one final line end is dropped: "a\n\n" gives "a" and "".
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        String[] lines = split(text, '\n');
        for (int i = 0; i < lines.length; i++) {
            // Strips the CR of CRLF lines.
            if (lines[i].endsWith("\r")) {
                lines[i] = lines[i].substring(0, lines[i].length() - 1);
            }
        }
        return lines;
    }

    private static String find(String key) {
        if (language == null) {
            // Loads on first lookup; if this fails, language stays null and the next lookup tries
            // again.
            setLanguage(languages[0]);
        }
        String value = (String) values.get(key);
        if (value == null) {
            value = (String) texts.get(key);
        }
        // The JAD table is asked only once gameMIDlet.instance is set; before that an unknown key
        // gives null.
        if (value == null && gameMIDlet.instance != null) {
            value = ResourceTable.lookupString(key, null);
        }
        return value;
    }

    /**
     * The text for the key; a key that no source holds gives the key itself, so a text is never
     * null.
     */
    public static String getString(String key) {
        String value = find(key);
        return value == null ? key : value;
    }

    /**
     * The number for the key, or the default when no source holds it or it is not a number.
     */
    public static int getInt(String key, int defaultValue) {
        String value = find(key);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Trimmed, so " 1200 " reads 1200; a value beyond int range also gives the default.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * The value for the key; when no source holds it, the key itself if orKey is set, else null.
     */
    public static String lookup(String key, boolean orKey) {
        String value = find(key);
        return value == null && orKey ? key : value;
    }

    /**
     * Fills the device id in for "%id%", so that a text can show the id an activation code is
     * made for.
     */
    public static String transform(String text) {
        int pos;
        // Each pass replaces the first occurrence; 4 is the length of "%id%".
        while ((pos = text.indexOf("%id%")) != -1) {
            text = text.substring(0, pos) + MathUtil.deviceId() + text.substring(pos + 4);
        }
        return text;
    }

    public static void setValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Splits at every separator and keeps empty parts, so "a^^b" gives "a", "", "b".
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int pos;
        // n separators give n + 1 parts, so an empty text gives one empty part.
        while ((pos = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Serves the licence code, whose configuration values stay encoded: nothing is decoded here.
     * A missing value throws; any other value gives no bytes, which matches no licence constant
     * and is no address.
     */
    public static byte[] decodeBytes(String value, int key, boolean flag) {
        if (value == null) {
            throw new IllegalArgumentException();
        }
        return new byte[0];
    }
}
