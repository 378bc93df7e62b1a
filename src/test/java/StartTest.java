import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** The game starts on the phone host and its first screens advance to the main menu. */
public class StartTest {

    @Test
    public void firstScreensReachTheMainMenu() throws Exception {
        MathUtil game = Phone.start();
        // Another test may have started the game already, in which case the wait can return at
        // once.
        Phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() {
                return MathUtil.gameState == MathUtil.SCR_MENU && MathUtil.itemIds != null;
            }
        }, 20000);
        assertNotNull(MathUtil.fonts[0]);
        // The canvas returned by Phone.start must be the displayable shown.
        assertEquals(game, javax.microedition.lcdui.Display.getDisplay(gameMIDlet.instance).getCurrent());
    }
}
