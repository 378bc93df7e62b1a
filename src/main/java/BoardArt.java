/**
 * Sizes of the in-level panels: the height of the pause menu and the width of hint texts.
 */
public final class BoardArt {
    /**
     * Public and mutable, so any class may change these at run time.
     */
    public static int menuHeight = 200;
    public static int textWidth = 230;
}
