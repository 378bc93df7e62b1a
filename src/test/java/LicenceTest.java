/*
 * Drives the game from its main menu to check three licence paths. An exhausted trial counter ends
 * a started level on the expiry screen without saving it. The licence check refuses both the
 * stored licence value and an arbitrary one. A purchase from the in-level shop sends one SMS
 * through the emulator connection, and its paid flag decides whether the offer unlocks. atMainMenu
 * snapshots the four progress arrays so that backToMainMenu can copy them back, leave any open
 * level, clear the level store and rewrite the progress record. toShop, buy and backFromShop must
 * run in that order, since each starts on the screen the one before it leaves.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The trial counter, the refused licence check and the SMS purchase on the stand-ins. */
public class LicenceTest {
    static final int MENU = MathUtil.SCR_MENU;
    MathUtil game;
    /**
     * Clones of the live progress arrays, taken before each test; teardown copies them back
     * element by element, so they must be copies rather than the same arrays.
     */
    int[] results, tutorials, offers, boosts;

    @Before
    public void atMainMenu() throws Exception {
        game = Phone.start();
        // Waits up to 20000 ms until the game reports the menu and itemIds is non-null.
        Phone.waitFor("the main menu", () -> MathUtil.gameState == MENU && MathUtil.itemIds != null, 20000);
        results = MathUtil.levelResults.clone();
        tutorials = MathUtil.tutorialSeen.clone();
        offers = MathUtil.offerStates.clone();
        boosts = MathUtil.boughtBoosts.clone();
        // Filled after the clone, so teardown restores the player's real seen flags rather than
        // all ones.
        java.util.Arrays.fill(MathUtil.tutorialSeen, 1);
        at(MENU);
    }

    @After
    public void backToMainMenu() throws Exception {
        // Cleared first, so a test that fails mid-purchase leaves no paid state for the next one.
        Connection.setPaid(false);
        if (MathUtil.gameState != MENU) {
            Method m = MathUtil.class.getDeclaredMethod("leaveLevel", int.class);
            m.setAccessible(true);
            // leaveLevel is private and is called reflectively while holding the object in the
            // game's lock field, so it cannot interleave with other code synchronized on it;
            // pendingRestore is nulled first so no saved level is reopened afterwards.
            synchronized (MenuTest.get(game, "lock")) {
                java.lang.reflect.Field f = MathUtil.class.getDeclaredField("pendingRestore");
                f.setAccessible(true);
                f.set(game, null);
                m.invoke(game, MENU);
            }
        }
        // Copies contents into the existing static arrays rather than replacing the references.
        System.arraycopy(results, 0, MathUtil.levelResults, 0, results.length);
        System.arraycopy(tutorials, 0, MathUtil.tutorialSeen, 0, tutorials.length);
        System.arraycopy(offers, 0, MathUtil.offerStates, 0, offers.length);
        System.arraycopy(boosts, 0, MathUtil.boughtBoosts, 0, boosts.length);
        // Clears the level store before rewriting progress, so the next test starts with no level
        // to continue.
        MathUtil.writeStore(MathUtil.LEVEL_STORE, null);
        MathUtil.saveProgress();
    }

    void at(int state) throws Exception {
        // For states below ST_EXPIRED, drawnScreen must also equal the state; from ST_EXPIRED
        // upward only gameState is compared.
        Phone.waitFor("state " + state, () -> MathUtil.gameState == state
                && (state >= MathUtil.ST_EXPIRED || (Integer) MenuTest.get(game, "drawnScreen") == state), 5000);
    }

    /** Play, level 1's slot: the level behind its intro. */
    GameScreen startLevel() throws Exception {
        Phone.tap(320, 122);
        at(MathUtil.SCR_LEVELS);
        Phone.tap(200, 110);
        Phone.waitFor("a level", () -> MathUtil.gameState == MathUtil.ST_PLAY && game.gameView != null, 10000);
        return game.gameView;
    }

    // ----- jobs -----

    @Test
    public void trialRunOutStopsTheLevelOnTheExpiryScreenUnsaved() throws Exception {
        // The counter entry may be absent, so finally removes it in that case rather than putting
        // back a null.
        Object counter = MathUtil.counterValues.get(MathUtil.trialKey);
        long lastSave = GameScreen.lastSaveTime;
        // The store is pre-filled with one byte, so the later null read shows the expiry path left
        // the store empty, not merely that nothing was written.
        MathUtil.writeStore(MathUtil.LEVEL_STORE, new byte[] {1});
        try {
            // With the counter at "400" the test expects remainingTime to be at most zero once a
            // level starts, so this value counts as a used-up trial.
            MathUtil.counterValues.put(MathUtil.trialKey, "400");
            startLevel();
            Phone.waitFor("the expiry", () -> MathUtil.gameState == MathUtil.ST_EXPIRED, 5000);
            assertEquals(13, MathUtil.screenType);
            assertNull(game.gameView);
            assertNotNull(MathUtil.accountInfo[0]);
            assertNull("the level is not saved", MathUtil.readStore(MathUtil.LEVEL_STORE));
            assertTrue(MathUtil.remainingTime <= 0);
            // at() would not wait for drawing in the expiry state, so the drawn info screen is
            // awaited here separately.
            Phone.waitFor("expiry screen drawn", () -> (Integer) MenuTest.get(game, "drawnScreen") == MathUtil.SCR_INFO, 3000);
        } finally {
            if (counter == null) {
                MathUtil.counterValues.remove(MathUtil.trialKey);
            } else {
                MathUtil.counterValues.put(MathUtil.trialKey, counter);
            }
            // remainingTime goes back to Long.MAX_VALUE and accountInfo to null so that later
            // tests do not start in expiry.
            MathUtil.remainingTime = Long.MAX_VALUE;
            MathUtil.accountInfo = null;
            GameScreen.lastSaveTime = lastSave;
        }
    }

    /** As init runs them, without and with a licence value: refused, the trial stays. */
    @Test
    public void licenceCheckIsRefusedAndTheGameStaysATrial() throws Exception {
        Object lic = Settings.values.get(MathUtil.LICENCE_KEY);
        try {
            // A null entry writes nothing, so the first pass checks whatever licence value was
            // already stored (or none), and the second pass checks "x".
            for (String value : new String[] {null, "x"}) {
                if (value != null) {
                    Settings.values.put(MathUtil.LICENCE_KEY, value);
                }
                SceneRenderer.verifyRecord(Settings.values, MathUtil.LICENCE_KEY, 0);
                SceneRenderer.syncLicense(Settings.values, MathUtil.LICENCE_KEY, 0);
                assertFalse(Settings.unlockedFull);
                assertFalse(Settings.unlockedDemo);
                assertNull(Settings.values.get("DDMGU"));
                String tag = License.tagB;
                assertTrue(tag.length() > 0);
                // Opens the store, creating it if absent, named by the last 32 characters of tagB:
                // a 40-character tag starts at index 8, while a tag shorter than 32 gives max(32,
                // len) - 32 = 0 and is used whole.
                RecordStore rs = RecordStore.openRecordStore(tag.substring(Math.max(32, tag.length()) - 32), true);
                try {
                    // The check passes when the store is empty, or when its first record read as a
                    // string differs from okRecord.
                    assertTrue(rs.getNumRecords() == 0
                            || !new String(rs.getRecord(1)).equals(new String(Constants.okRecord)));
                } finally {
                    rs.closeRecordStore();
                }
            }
            assertTrue("a licence value that decodes to nothing is no licence",
                    SceneRenderer.verifyRecord(Settings.values, MathUtil.LICENCE_KEY, 0));
        } finally {
            if (lic == null) {
                Settings.values.remove(MathUtil.LICENCE_KEY);
            } else {
                Settings.values.put(MathUtil.LICENCE_KEY, lic);
            }
        }
    }

    /** Pause, shop: the offer screen on both unit tiers (9); buy, yes: unpaid, locked; OK. */
    void toShop() throws Exception {
        GameScreen v = startLevel();
        Phone.tap(319, 275);                        // intro OK
        Phone.tap(615, 335);                        // pause
        assertTrue(v.pauseMenuOpen);
        Phone.tap(320, 215);                        // shop
        at(MathUtil.SCR_OFFER);
        assertEquals(9, MathUtil.offerIndex);
    }

    void buy() throws Exception {
        // The count before the tap lets the check find exactly one new entry, at index sent.
        int sent = Connection.sent.size();
        Phone.tap(320, 272);                        // buy
        assertTrue(MathUtil.messageShown);
        assertEquals(1, MathUtil.messageType);
        Thread.sleep(150);                          // the message drawn: its buttons placed
        Phone.tap(199, 265);                        // yes
        assertEquals(sent + 1, Connection.sent.size());
        assertTrue(Connection.sent.get(sent).startsWith(MathUtil.defaultSmsNumber + "|"));
    }

    /** Back from the shop: the kept level continues on its pause menu; its menu item 2 leaves. */
    void backFromShop() throws Exception {
        Phone.tap(319, 265);                        // OK
        assertFalse(MathUtil.messageShown);
        // Points LevelTest's static game at this test's instance before its tapTile helper is
        // used.
        LevelTest.game = game;
        LevelTest.tapTile(MathUtil.TILE_OFFER_BACK);
        // Leaving the shop returns to the kept level, so this waits for gameView to be set again.
        Phone.waitFor("the kept level", () -> game.gameView != null, 10000);
        Thread.sleep(150);
        Phone.tap(320, 215);
        at(MENU);
    }

    @Test
    public void unpaidSmsLeavesTheOfferLocked() throws Exception {
        toShop();
        buy();
        assertEquals(5, MathUtil.messageType);
        assertTrue(MathUtil.messageShown);
        // After an unpaid send, both offer 9 and offer 7 stay in state 1.
        assertEquals(1, MathUtil.offerStates[9]);
        assertEquals(1, MathUtil.offerStates[7]);
        backFromShop();
    }

    @Test
    public void paidSmsOwnsTheBoostAndTheNextLevelHasIt() throws Exception {
        // Clearing the boosts and setting offer 0 to state 1 lets the paid purchase be seen moving
        // them to 2 and 1.
        java.util.Arrays.fill(MathUtil.boughtBoosts, 0);
        MathUtil.offerStates[0] = 1;
        toShop();
        LevelTest.game = game;
        LevelTest.tapTile(MathUtil.TILE_OFFER_NEXT);
        assertEquals(0, MathUtil.offerIndex);       // boost 0
        Connection.setPaid(true);
        try {
            buy();
        } finally {
            Connection.setPaid(false);
        }
        assertEquals(4, MathUtil.messageType);
        assertEquals(2, MathUtil.offerStates[0]);
        assertEquals(1, MathUtil.boughtBoosts[0]);
        backFromShop();
        GameScreen v = startLevel();
        // A level started after the purchase must reflect boughtBoosts[0] = 1; its entity at index
        // 2 is expected at level 6.
        assertEquals("the boosted worker", 6, ((ResourceWorker) v.entities[2]).level);
    }
}
