import java.util.Hashtable;

/**
 * Widget fonts by path, loaded once. A path is a folder holding BitmapFont's font_0.png/.dat;
 * a relative path is taken inside the current theme's font folder.
 */
public final class FontFactory {
    private static Hashtable fonts = new Hashtable();

    /**
     * Synchronized so that two callers never load the same path twice, nor see each other's change
     * of the image-font flag.
     */
    public static synchronized BitmapFont getFont(String path) {
        if (!path.startsWith("/")) {
            String main = Theme.getInstance().getMainFontPath();
            // Drops the last two segments of the main font path. For example, "/fonts/main/x"
            // gives the base "/fonts/", so "big" becomes "/fonts/big".
            path = main.substring(0, main.lastIndexOf('/', main.lastIndexOf('/') - 1) + 1) + path;
        }
        // Cached under the resolved path, so each folder loads once whichever form the caller
        // used.
        BitmapFont font = (BitmapFont) fonts.get(path);
        if (font == null) {
            font = new BitmapFont();
            // BitmapFont only loads its pages while the image font is on
            boolean imageFont = MathUtil.useImageFont;
            MathUtil.useImageFont = true;
            font.load(path + "/");
            // The caller's setting is restored after loading.
            MathUtil.useImageFont = imageFont;
            fonts.put(path, font);
        }
        return font;
    }
}
