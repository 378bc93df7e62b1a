/*
 * Drives the running game with Phone taps from the main menu and checks texts, menu drawing and
 * sound against Settings and MathUtil state, then checks Settings' parsing rules directly. The
 * @Before waits until the menu is both entered and drawn and takes the game's loop lock, which the
 * drawing tests hold so the loop draws nothing meanwhile. Tests that change the language, sound
 * flags or values put them back in finally, saving progress where flags changed, so later tests
 * start from the stored state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Texts per language, the menu level file's screens, sound; the Settings rules beneath. */
public class DataTest {
    static final int MENU = MathUtil.SCR_MENU;
    MathUtil game;
    Object lock;

    @Before
    public void atMainMenu() throws Exception {
        game = Phone.start();
        Phone.waitFor("the main menu", () -> MathUtil.gameState == MENU && MathUtil.itemIds != null, 20000);
        lock = MenuTest.get(game, "lock");
        // Waits for drawnScreen as well, so the first tap or draw meets a menu the loop has
        // already drawn.
        Phone.waitFor("menu drawn", () -> (Integer) MenuTest.get(game, "drawnScreen") == MENU, 5000);
    }

    /** Screen 0 of the menu file as SceneRenderer draws it, with the loop held. */
    int[] mainMenu() {
        Image img = Image.createImage(640, 360);
        int[] rgb = new int[640 * 360];
        // Held so the game loop does not draw or change screen state during this draw.
        synchronized (lock) {
            SceneRenderer.drawScreen(img.getGraphics(), MENU);
        }
        img.getRGB(rgb, 0, 640, 0, 0, 640, 360);
        return rgb;
    }

    void at(int state) throws Exception {
        Phone.waitFor("state " + state, () -> MathUtil.gameState == state
                && (Integer) MenuTest.get(game, "drawnScreen") == state, 5000);
    }

    // ----- jobs -----

    @Test
    public void languageRowChangesTheTextsAndTheMainMenuCaptions() throws Exception {
        String lang = Settings.language;
        String options = Settings.getString("T2");
        int[] before = mainMenu();
        // Two draws agreeing show the picture depends only on the data, so a later difference
        // comes from the language.
        assertArrayEquals("the same menu draws the same", before, mainMenu());
        try {
            // Opens the options screen, which at() then waits for.
            Phone.tap(320, 172);
            at(MathUtil.SCR_OPTIONS);
            Phone.tap(320, 92);                     // language row
            assertNotEquals(lang, Settings.language);
            assertNotEquals(options, Settings.getString("T2"));
            // getString gives the key itself when no source has it, so this shows the new language
            // holds T2.
            assertFalse(Settings.getString("T2").equals("T2"));
            Phone.tap(35, 325);
            at(MENU);
            assertFalse("captions in the other language", Arrays.equals(before, mainMenu()));
            widgetIn(Settings.language);            // the news widget follows
            Thread.sleep(200);
        } finally {
            // languageIndex is put back to the old code's position in Settings.languages before
            // saving, so the stored progress keeps the old language.
            MathUtil.languageIndex = Arrays.asList(Settings.languages).indexOf(lang);
            Settings.setLanguage(lang);
            // Reloads the news widget in the restored language, which widgetIn checks after the
            // assertion.
            MathUtil.navigateNews();
            MathUtil.saveProgress();
        }
        assertEquals(options, Settings.getString("T2"));
        widgetIn(lang);
    }

    /** navigateNews' threads are unordered: a change back soon after can lose (MathUtil.navigateNews). */
    static void widgetIn(String lang) throws Exception {
        // Polls GameThread's baseName until it equals the language code.
        Phone.waitFor("widget in " + lang, () -> lang.equals(MenuTest.get(GameThread.instance, "baseName")), 5000);
    }

    /** The menu file's screens 0-11 and the info screens draw from their data (drawScene would hide a throw). */
    @Test
    public void everyScreenOfTheMenuFileDrawsWithItsImages() throws Exception {
        assertNotNull(MathUtil.logoImage);
        assertNotNull(MathUtil.lockIcon);
        Image img = Image.createImage(640, 360);
        // screenType picks which info screen drawInfoScreen draws; it is restored in finally.
        int screenType = MathUtil.screenType;
        synchronized (lock) {
            try {
                for (int s = 0; s < 12; s++) {
                    SceneRenderer.drawScreen(img.getGraphics(), s);
                }
                for (int type : new int[] {13, 12, 4}) {
                    MathUtil.screenType = type;
                    SceneRenderer.drawInfoScreen(img.getGraphics());
                }
            } finally {
                MathUtil.screenType = screenType;
            }
        }
    }

    @Test
    public void soundRowOffStopsTheMenuMusicAndOnStartsIt() throws Exception {
        int sound = MathUtil.flags[3], music = MathUtil.flags[0];
        try {
            MathUtil.flags[3] = 1;
            MathUtil.flags[0] = 1;
            // Sound and music are switched on and music started, so the off tap has music to stop.
            MathUtil.soundEnabled = MathUtil.musicEnabled = true;
            Music.play();
            Phone.waitFor("menu music", Music::isActive, 3000);
            Phone.tap(320, 172);
            at(MathUtil.SCR_OPTIONS);
            Phone.tap(320, 142);                    // sound row: off
            assertFalse(MathUtil.soundEnabled);
            assertFalse(Music.isActive());
            Phone.tap(320, 142);                    // on again
            assertTrue(MathUtil.soundEnabled);
            assertTrue(Music.isActive());
            Phone.tap(35, 325);
            at(MENU);
        } finally {
            MathUtil.flags[3] = sound;
            MathUtil.flags[0] = music;
            // Saves the restored flags, then reads progress back from the store.
            MathUtil.saveProgress();
            MathUtil.loadProgress();
        }
    }

    // ----- rules -----

    @Test
    public void getIntReadsNumbersAndFallsBackToTheDefault() {
        try {
            // getInt trims, so the padded value parses to 1200.
            Settings.setValue("DT_N", " 1200 ");
            assertEquals(1200, Settings.getInt("DT_N", 5));
            Settings.setValue("DT_N", "x1");
            assertEquals(5, Settings.getInt("DT_N", 5));    // not a number
            assertEquals(-3, Settings.getInt("DT_NONE", -3)); // no source holds it
            // T2 holds a text, so parseInt fails and the default comes back.
            assertEquals(7, Settings.getInt("T2", 7));      // a text
        } finally {
            // values is looked up before the language texts, so a left-over key would shadow them
            // in later tests.
            Settings.values.remove("DT_N");
        }
    }

    @Test
    public void splitOnCaretKeepsEmptyParts() {
        // Separators at 1, 2 and 4 give a, the empty part between the carets, b, and the empty
        // tail after the last caret.
        assertArrayEquals(new String[] {"a", "", "b", ""}, Settings.split("a^^b^", '^'));
        assertArrayEquals(new String[] {"", "x"}, Settings.split("^x", '^'));
        // The part after the last separator is always added, so an empty text gives one empty
        // part.
        assertArrayEquals(new String[] {""}, Settings.split("", '^'));
        assertArrayEquals(new String[] {"a b"}, Settings.split("a b", '^'));
    }

    @Test
    public void missingKeyGivesTheKeyOrNullAndAMissingLanguageKeepsTheTexts() {
        assertEquals("DT_MISSING", Settings.getString("DT_MISSING"));
        assertEquals("DT_MISSING", Settings.lookup("DT_MISSING", true));
        assertNull(Settings.lookup("DT_MISSING", false));
        String lang = Settings.language, options = Settings.getString("T2");
        assertFalse(Settings.setLanguage("xx"));
        assertEquals(lang, Settings.language);
        assertEquals(options, Settings.getString("T2"));
    }

    /** Language setting 9 and up draws only code-like text (digits) with the image font. */
    @Test
    public void codeTextCentredUnderALanguageOfNineOrMoreIsLiftedByTheImageFont() throws Exception {
        BitmapFont font = MathUtil.fonts[1];
        Image centred = Image.createImage(200, 100), top = Image.createImage(200, 100);
        int[] a = new int[200 * 100], b = new int[200 * 100];
        synchronized (lock) {
            int lift = font.getLineHeight() - font.baselineOffset;   // the image font's, as ILANG is 0
            try {
                Settings.setValue("ILANG", "9");
                // The centred drawing uses anchor 65; the expected one draws the same text lift
                // pixels higher with anchor 1, so equality shows how far the image font moves code
                // text.
                font.drawText(centred.getGraphics(), "120", 100, 50, 65);
                font.drawText(top.getGraphics(), "120", 100, 50 - lift, 1);
            } finally {
                Settings.values.remove("ILANG");
                // useImageFont is set back to true once ILANG is removed, so later tests draw with
                // the image font.
                MathUtil.useImageFont = true;
            }
        }
        centred.getRGB(a, 0, 200, 0, 0, 200, 100);
        top.getRGB(b, 0, 200, 0, 0, 200, 100);
        // More than one colour shows something was drawn, so the equality below is not of two
        // blank images.
        assertTrue("drawn", Arrays.stream(a).distinct().count() > 1);
        assertArrayEquals(b, a);
    }
}
