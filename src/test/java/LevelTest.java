/*
 * Starts levels through the real menu path and then drives GameScreen by hand: start sets
 * levelResults so the levels before n count as played and taps level n's slot, play also closes
 * the intro, and frame stands in for one loop step. Checks read public fields, the goals decoded
 * from serialize(), and counts of entity types. toMenu saves level results, tutorial flags and
 * score; backToMenu takes any running level back to the menu by the results or pause-exit taps,
 * copies the saved values back and saves progress, so each test starts from the same stored state.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Levels started from the level grid as MathUtil starts them, played by taps at the
 * entities' own boxes. Each level test holds MathUtil's loop lock, so the level moves only on the
 * test's frames (update + paint, as the loop does); long entity timers get the tick GameScreen
 * passes them (update(ms)), level time the public elapsedMs.
 */
public class LevelTest {

    /**
     * Shared by all tests: the game from Phone.start, and the lock and off-screen image fetched
     * once in toMenu.
     */
    static MathUtil game;
    static Object lock;
    static Image screen;
    int[] savedResults, savedTutorials;
    int savedScore;

    @Before
    public void toMenu() throws Exception {
        game = Phone.start();
        Phone.waitFor("the main menu", () -> MathUtil.gameState == MathUtil.SCR_MENU && MathUtil.itemIds != null
                && (Integer) MenuTest.get(game, "drawnScreen") == MathUtil.SCR_MENU && MathUtil.itemIds.length > 14, 20000);
        if (lock == null) {
            // Read by reflection, with access forced, on the first test only.
            java.lang.reflect.Field f = MathUtil.class.getDeclaredField("lock");
            f.setAccessible(true);
            lock = f.get(game);
            screen = Image.createImage(640, 360);
        }
        // Copies taken so tests may overwrite results, tutorial flags and score; backToMenu copies
        // them back.
        savedResults = MathUtil.levelResults.clone();
        savedTutorials = MathUtil.tutorialSeen.clone();
        savedScore = MathUtil.totalScore;
        // Marking every tutorial seen keeps hints from opening over a test's taps; tests that want
        // a hint clear one entry.
        Arrays.fill(MathUtil.tutorialSeen, 1);
    }

    @After
    public void backToMenu() throws Exception {
        if (MathUtil.gameState == MathUtil.ST_PLAY) {
            GameScreen v = game.gameView;
            synchronized (lock) {
                // Clears every overlay a test may leave open, so the taps below reach the results
                // or the pause button.
                MathUtil.infoEntity = -1;
                MathUtil.messageShown = false;
                MathUtil.promoShown = false;
                v.introShown = v.goalsOpen = v.marketOpen = false;
                v.activeItem = -1;
                // Advances any positive phase to its end; at phase 0 the results panel is closed
                // by its OK tap, and any other phase leaves through pause, exit and the confirming
                // yes.
                while (v.phase > 0) {
                    v.update();
                }
                frame();
                if (v.phase == 0) {
                    Phone.tap(319, 275); // results OK
                } else {
                    Phone.tap(615, 335); // pause button
                    frame();
                    Phone.tap(320, 252); // pause menu: exit
                    frame();
                    Phone.tap(199, 265); // exit confirm: yes
                }
            }
        }
        // From the level grid, tile 6 leads back to the main menu awaited below.
        if (MathUtil.gameState == MathUtil.SCR_LEVELS) {
            Thread.sleep(200);
            tapTile(6);
        }
        Phone.waitFor("the main menu again", () -> MathUtil.gameState == MathUtil.SCR_MENU, 3000);
        MathUtil.writeStore(MathUtil.LEVEL_STORE, null);
        // 48 level results and 32 tutorial flags are copied back, then saved with the score.
        System.arraycopy(savedResults, 0, MathUtil.levelResults, 0, 48);
        System.arraycopy(savedTutorials, 0, MathUtil.tutorialSeen, 0, 32);
        MathUtil.totalScore = savedScore;
        MathUtil.saveProgress();
        Phone.waitFor("the main menu drawn", () -> (Integer) MenuTest.get(game, "drawnScreen") == MathUtil.SCR_MENU
                && MathUtil.itemIds.length > 14, 3000);
    }

    // ----- helpers -----

    static void tapTile(int t) throws Exception {
        // The tap is the midpoint of the part's position and its extent values: position 100,50
        // and extent 200,90 give a tap at 150,70.
        int[][] p = SceneRenderer.getPartPositions(MathUtil.itemIds[t], 0, 0, 0);
        int[] e = SceneRenderer.getPartExtent(MathUtil.itemIds[t], 0);
        Phone.tap((p[0][0] + e[0]) / 2, (p[0][1] + e[1]) / 2);
    }

    /** Opens the level grid from the main menu (Play) and taps the slot of level n. */
    static GameScreen start(int n) throws Exception {
        // Levels before n get result 1 and later ones 0; level n's own entry is left as the test
        // set it.
        for (int k = 0; k < 48; k++) {
            if (k != n) {
                MathUtil.levelResults[k] = k < n ? 1 : 0;
            }
        }
        tapTile(11);
        Phone.waitFor("the level grid", () -> MathUtil.gameState == MathUtil.SCR_LEVELS, 3000);
        // Gives the grid time after the state change before its tile is tapped.
        Thread.sleep(250);
        // The slot is tile n % 6, so level 20 taps tile 2 and level 36 tile 0; the assertion below
        // checks the level that opened.
        tapTile(n % 6);
        Phone.waitFor("level " + n, () -> MathUtil.gameState == MathUtil.ST_PLAY && game.gameView != null, 5000);
        assertEquals(n, game.gameView.level);
        return game.gameView;
    }

    /** One loop step: tick and paint. Call with the lock held. */
    static void frame() {
        // update before paint, the order the game loop keeps; callers hold the lock so the loop
        // itself does not step between.
        game.gameView.update();
        game.gameView.paint(screen.getGraphics());
    }

    static void tapBox(Building b) throws Exception {
        // Taps the centre of the entity's box in screen coordinates.
        Phone.tap(b.x + b.width / 2, b.y + b.height / 2);
    }

    /** Level start behind the intro, OK tapped: playing. Call with the lock held. */
    static GameScreen play(int n) throws Exception {
        GameScreen v = start(n);
        synchronized (lock) {
            // The first frame puts up the intro, and 319,275 is its OK.
            frame();
            Phone.tap(319, 275);
            frame();
        }
        return v;
    }

    /** The goals {kind, goal, current, done, ...} as the level save holds them. */
    static int[][] goals(GameScreen v) {
        // The level save starts with 20 bytes that are skipped; a count byte and one int array per
        // goal follow.
        BinaryBuffer b = new BinaryBuffer(v.serialize());
        for (int i = 0; i < 20; i++) {
            b.readUnsignedByte();
        }
        int[][] w = new int[b.readUnsignedByte()][];
        for (int i = 0; i < w.length; i++) {
            w[i] = b.readIntArray();
        }
        return w;
    }

    static int count(GameScreen v, Class<?> type) {
        int n = 0;
        // Empty slots are null, and isInstance(null) is false, so they do not count.
        for (Building b : v.entities) {
            n += type.isInstance(b) ? 1 : 0;
        }
        return n;
    }

    static int slotOf(GameScreen v, Class<?> type, int from) {
        // Searches from the last slot down to from, so the entity of the type in the highest slot
        // is found; -1 when none.
        for (int i = v.entities.length - 1; i >= from; i--) {
            if (type.isInstance(v.entities[i])) {
                return i;
            }
        }
        return -1;
    }

    /** Hens without grass die within 17 s and are cleared (the frames run their death). */
    static void starve(GameScreen v) {
        for (Building b : v.entities) {
            // Each Creature gets one-second ticks, at most 17, while its status entry 8 stays
            // negative.
            for (int s = 0; b instanceof Creature && s < 17 && b.getStatus()[8] < 0; s++) {
                b.update(1001);
            }
        }
        // Twelve frames let the deaths play out before the count.
        for (int i = 0; i < 12; i++) {
            frame();
        }
        assertEquals(0, count(v, Creature.class));
    }

    /** Places a product where the creatures drop them (clear of the field) and taps it. */
    static void collect(GameScreen v, int kind) throws Exception {
        // The item is added at 480,250 and tapped 22,18 inside that point, the same offset the
        // tests use from a dropped product's x and y.
        v.addItem(kind, 480, 250);
        frame();
        Phone.tap(502, 268);
        frame();
    }

    /** Meets the goals of level 1 (4 eggs, 2 kind-0 products, 340 coins) while playing. */
    static void meetGoals(GameScreen v, long elapsed) throws Exception {
        for (int i = 0; i < 4; i++) {
            collect(v, 6);
        }
        collect(v, 0);
        collect(v, 0);
        // Pausing first keeps the clock from moving past elapsedMs, so the results use exactly the
        // given time.
        Phone.tap(615, 335); // pause: time stands still
        v.elapsedMs = elapsed;
        v.coins = 340;
        // Frames run until phase 0, when the results are up.
        while (v.phase != 0) {
            frame();
        }
    }

    // ----- one test a job -----

    @Test
    public void levelStartsBehindItsIntroAndOkStartsPlay() throws Exception {
        GameScreen v = start(0);
        synchronized (lock) {
            frame();
            assertTrue(v.introShown);
            // A running clock would show this 60 ms sleep; behind the intro elapsedMs stays 0.
            Thread.sleep(60);
            frame();
            assertEquals("paused behind the intro", 0L, v.elapsedMs);
            Phone.tap(319, 275);
            assertFalse(v.introShown);
            Thread.sleep(60);
            frame();
            assertTrue("the clock runs", v.elapsedMs > 0);
            assertEquals(2, goals(v).length);
        }
    }

    @Test
    public void fieldTapsGrowGrassFromTheWellWhichRefillsForCoins() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            ResourceWorker well = (ResourceWorker) v.entities[2];
            HeatGrid field = (HeatGrid) v.entities[6];
            for (int i = 0; i < 5; i++) {
                Phone.tap(320, 225);
                frame();
                // Each tap takes 600 of the well's 3000, floored at 0: 2400, 1800, 1200, 600, then
                // 0 after the fifth.
                assertEquals(3000 - Math.min(3000, 600 * (i + 1)), well.timer);
            }
            // Four more frames let the watered grass show in field.total.
            for (int i = 0; i < 4; i++) {
                frame();
            }
            int grass = field.total;
            assertTrue("grass grew", grass > 0);
            Phone.tap(320, 225);
            frame();
            assertEquals("an empty well waters nothing", grass, field.total);
            int coins = v.coins;
            tapBox(well);
            assertEquals("refill costs 19", coins - 19, v.coins);
            // A 3001 ms tick after the paid refill brings the timer back to 3000.
            well.update(3001);
            assertEquals("full again", 3000, well.timer);
        }
    }

    @Test
    public void boughtAnimalGivesAProductTappedIntoTheWarehouse() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            int animals = count(v, Creature.class);
            int bought = MathUtil.statCounters[1];
            // Tapping the first tier buys one Creature and leaves 100 coins.
            Phone.tap(20, 26); // shop strip, first tier
            assertEquals(100, v.coins);
            assertEquals(animals + 1, count(v, Creature.class));
            assertEquals(bought + 1, MathUtil.statCounters[1]);
            Creature hen = (Creature) v.entities[slotOf(v, Creature.class, 8)];
            // Twenty one-second ticks are enough for the hen to drop an egg, product kind 6.
            for (int s = 0; s < 20; s++) {
                hen.update(1001);
            }
            TimedItem egg = (TimedItem) v.entities[slotOf(v, TimedItem.class, 8)];
            assertEquals(6, egg.kind);
            frame();
            // 22,18 inside the product's corner hits it, as in collect.
            Phone.tap(egg.x + 22, egg.y + 18);
            assertEquals(1, ((UpgradeState) v.entities[0]).counts[6]);
            assertEquals(-1, slotOf(v, TimedItem.class, 8));
            // The goal's current count, entry 2, moves only on the next frame.
            frame();
            assertEquals("goal counts the egg", 1, goals(v)[0][2]);
        }
    }

    @Test
    public void truckSellsStockForCoinsAfterItsTrip() throws Exception {
        GameScreen v = play(1);
        // Clearing hint 9 lets the market's hint open; backToMenu puts the flag back.
        MathUtil.tutorialSeen[9] = 0;
        synchronized (lock) {
            collect(v, 6);
            collect(v, 6);
            ResourceTrade truck = (ResourceTrade) v.entities[4];
            tapBox(truck);
            frame();
            assertTrue("trade panel open", v.marketOpen);
            frame();
            assertEquals("the market's hint", 9, v.activeItem);
            // 27,15 inside okButton closes the hint that opened over the market.
            Phone.tap(v.okButton[0] + 27, v.okButton[1] + 15); // closed over the open market
            frame();
            int[] all = truck.hitRects[1];
            // Taps the centre of rect 1; two eggs at 10 each give pendingReward 20.
            Phone.tap(all[0] + all[2] / 2, all[1] + all[3] / 2);
            frame();
            assertEquals(20, truck.pendingReward);
            int[] ok = truck.hitRects[11];
            // Rect 11 confirms: the panel closes and the truck leaves with the eggs.
            Phone.tap(ok[0] + ok[2] / 2, ok[1] + ok[3] / 2);
            frame();
            assertFalse(v.marketOpen);
            assertTrue(truck.active);
            assertEquals("eggs loaded", 0, ((UpgradeState) v.entities[0]).counts[6]);
            int coins = v.coins;
            // A 20001 ms tick ends the trip and pays the pending 20.
            truck.update(20001);
            assertEquals(coins + 20, v.coins);
            assertFalse(truck.active);
        }
    }

    @Test
    public void secondMarketPageTakesOnlyTheRowsItShows() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            for (int kind : new int[] {0, 1, 2, 3, 4, 6}) { // six goods types, and the stock's hay (type 10)
                collect(v, kind);
            }
            ResourceTrade truck = (ResourceTrade) v.entities[4];
            tapBox(truck);
            frame();
            for (int idx : new int[] {16, 2}) { // page two, which shows the sixth type alone; its second row
                Phone.tap(truck.hitRects[idx][0] + 10, truck.hitRects[idx][1] + 10);
                frame();
            }
            assertEquals("nothing on an empty row", 0, truck.pendingReward);
            // Rect 0 on page two is the sixth type, eggs, at 10 a piece.
            Phone.tap(truck.hitRects[0][0] + 10, truck.hitRects[0][1] + 10);
            frame();
            assertEquals("one egg", 10, truck.pendingReward);
            Phone.tap(truck.hitRects[10][0] + 10, truck.hitRects[10][1] + 10); // cancel
        }
    }

    @Test
    public void bearFallsIsCagedBySevenTapsAndCarriedOff() throws Exception {
        GameScreen v = play(2);
        synchronized (lock) {
            // Past 60 s the level drops its bear, which the next frame adds.
            v.elapsedMs = 60001;
            frame();
            int slot = slotOf(v, Enemy.class, 8);
            assertTrue("the bear of 60 s", slot > 0);
            Enemy bear = (Enemy) v.entities[slot];
            // Starts the bear's fall; frames run until it lands at drop height 0.
            bear.update(3001);
            while (bear.dropHeight != 0) {
                frame();
            }
            int caged = MathUtil.statCounters[2];
            for (int t = 1; t <= 7; t++) {
                assertEquals("not caged before tap " + t, 0, bear.state);
                int[] s = bear.getStatus();
                // Aims 30,40 into the bear from its status entries 7 and 8, shifted by the board
                // origin.
                Phone.tap(v.origin[0] + s[7] + 30, v.origin[1] + s[8] + 40);
                frame();
            }
            assertEquals(1, bear.state);
            assertEquals(caged + 1, MathUtil.statCounters[2]);
            // A 10001 ms tick ends the caged bear's stay; the next frame clears its slot.
            bear.update(10001);
            frame();
            assertNull("carried off", v.entities[slot]);
        }
    }

    @Test
    public void goalsMetShowResultsWithStarsAndTheLevelKeepsThem() throws Exception {
        // Result 0 makes this a first win; flag 15 is cleared here and put back at the end.
        MathUtil.levelResults[1] = 0;
        int score = MathUtil.totalScore;
        int fullyUpgraded = MathUtil.achievementFlags[15];
        MathUtil.achievementFlags[15] = 0;
        GameScreen v = play(1);
        synchronized (lock) {
            meetGoals(v, 60000);
            assertEquals(3, v.stats[4]);
            assertEquals("base + 3-star bonus", 110 + 55, v.stats[5]);
            assertEquals(340, v.stats[6]);
            // Time score: 1000 + (228000 - 60000) / 20 = 1000 + 8400 = 9400.
            assertEquals(1000 + (228000 - 60000) / 20, v.stats[9]);
            frame();
            Phone.tap(319, 275);
        }
        assertEquals(MathUtil.SCR_LEVELS, MathUtil.gameState);
        assertEquals(3, MathUtil.levelResults[1]);
        // The total score grows by stats entry 6, the 340 coins held.
        assertEquals(score + 340, MathUtil.totalScore);
        assertTrue(MathUtil.isLevelOpen(2));
        assertFalse("nothing upgraded", MathUtil.achievementFlags[15] == 1 || game.isAchievementQueued(15));
        MathUtil.achievementFlags[15] = fullyUpgraded;
    }

    @Test
    public void upgradeDialogBuildsTheBuildingForItsPrice() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            UnitBuilding b = (UnitBuilding) v.entities[8];
            assertEquals(0, b.category);
            frame();
            tapBox(b);
            // Tapping the building in slot 8 opens info 9, the dialog with Yes and No.
            assertEquals(9, MathUtil.infoEntity);
            frame();
            Phone.tap(402, 255); // No
            assertEquals(-1, MathUtil.infoEntity);
            assertEquals(0, b.category);
            frame();
            tapBox(b);
            frame();
            Phone.tap(237, 255); // Yes
            // Yes raises category to 1 and spends every coin.
            assertEquals(1, b.category);
            assertEquals(0, v.coins);
            assertEquals(-1, MathUtil.infoEntity);
            frame();
            tapBox(b);
            assertEquals("nothing left to pay with", -1, MathUtil.infoEntity);
        }
    }

    @Test
    public void tutorialHintAndAchievementAppearOnceEach() throws Exception {
        // Hint 0 and achievement 11 are cleared; @After restores the hint flag and finally the
        // achievement.
        MathUtil.tutorialSeen[0] = 0;
        int earned = MathUtil.achievementFlags[11];
        MathUtil.achievementFlags[11] = 0;
        GameScreen v = play(2);
        try {
            synchronized (lock) {
                // Past 3 s hint 0 opens; at 9 s it does not open again.
                v.elapsedMs = 3001;
                frame();
                assertEquals(0, v.activeItem);
                frame();
                Phone.tap(v.okButton[0] + 27, v.okButton[1] + 15);
                assertEquals(-1, v.activeItem);
                v.elapsedMs = 9000;
                frame();
                assertEquals("shown once", -1, v.activeItem);
                // With the hens gone, seven bears are added to an empty field.
                starve(v);
                for (int i = 0; i < 7; i++) {
                    v.addUnit(5);
                }
                for (Building b : v.entities) {
                    if (b instanceof Enemy) {
                        // Each Enemy gets the 3001 ms tick that starts its fall; the 40 frames
                        // then land them.
                        b.update(3001);
                    }
                }
                for (int i = 0; i < 40; i++) {
                    frame();
                }
                assertEquals("seven bears landed", 1, MathUtil.achievementFlags[11]);
                assertTrue(game.isAchievementQueued(11));
            }
            // Outside the lock, so the loop can show the popup and take it off the queue.
            Phone.waitFor("the popup shown and gone", () -> !game.isAchievementQueued(11), 6000);
            Thread.sleep(300);
            assertFalse("not again", game.isAchievementQueued(11) || MathUtil.showPopup);
        } finally {
            MathUtil.achievementFlags[11] = earned;
        }
    }

    static Enemy landed(GameScreen v, int type) {
        Enemy e = null;
        for (Building b : v.entities) {
            // Keeps the last Enemy of the type in slot order; with none, e stays null and the
            // update below throws.
            e = b instanceof Enemy && ((Enemy) b).type == type ? (Enemy) b : e;
        }
        // 3001 ms starts the fall and update(0) steps it until it lands.
        e.update(3001);
        while (e.dropHeight != 0) {
            e.update(0);
        }
        return e;
    }

    @Test
    public void henEatsTheGrassAndStarvesWithoutIt() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            HeatGrid field = (HeatGrid) v.entities[6];
            // Nine taps water the field for the grass the hen eats.
            for (int i = 0; i < 9; i++) {
                Phone.tap(320, 225);
                frame();
            }
            int grass = field.total;
            Creature hen = (Creature) v.entities[slotOf(v, Creature.class, 8)];
            for (int t = 0; t < 400; t++) { // 40 s, more than a hen lives unfed
                hen.update(100);
            }
            // update(0) recomputes total before the comparison.
            field.update(0);
            assertTrue("grass eaten", field.total < grass);
            assertTrue("fed hen alive", hen.getStatus()[6] > 0 && !hen.isFinished());
            for (int[] c : field.cells) {
                Arrays.fill(c, 0);
            }
            for (int t = 0; t < 10; t++) { // the field's total is still the old one
                hen.update(1001);
            }
            // The hen takes no grass target though the stale total still counts grass.
            assertNull("no empty cell taken for grass", MenuTest.get(hen, "target"));
            frame();
            starve(v);
        }
    }

    @Test
    public void buildingTurnsAStoredEggIntoItsProduct() throws Exception {
        GameScreen v = play(4);
        synchronized (lock) {
            UnitBuilding b = (UnitBuilding) v.entities[8];
            UpgradeState store = (UpgradeState) v.entities[0];
            frame();
            tapBox(b);
            // Status entry 8 is 0 while idle and 1 while the building works an egg.
            assertEquals("no egg, no work", 0, b.getStatus()[8]);
            collect(v, 6);
            tapBox(b);
            assertEquals(1, b.getStatus()[8]);
            assertEquals("egg taken from the warehouse", 0, store.counts[6]);
            // 10001 ms finishes the work and drops product kind 0.
            b.update(10001);
            TimedItem p = (TimedItem) v.entities[slotOf(v, TimedItem.class, 8)];
            assertEquals(0, p.kind);
            assertEquals(0, b.getStatus()[8]);
            frame();
            Phone.tap(p.x + 22, p.y + 18);
            assertEquals(1, store.counts[0]);
        }
    }

    @Test
    public void dogHoldsTheBear() throws Exception {
        GameScreen v = play(20);
        synchronized (lock) {
            Enemy dog = landed(v, 3);
            v.addUnit(5);
            Enemy bear = landed(v, 5);
            // After one dog step the bear's targetIndex is the dog's index.
            dog.update(0);
            assertEquals(dog.index, bear.targetIndex);
            // 300 paired steps let the two meet; 50 more show the bear no longer moves.
            for (int i = 0; i < 300; i++) {
                dog.update(0);
                bear.update(0);
            }
            int x = bear.x, y = bear.y;
            for (int i = 0; i < 50; i++) {
                dog.update(0);
                bear.update(0);
            }
            assertEquals("held in place", x + "," + y, bear.x + "," + bear.y);
        }
    }

    @Test
    public void catCollectsAProductIntoTheWarehouse() throws Exception {
        GameScreen v = play(36);
        synchronized (lock) {
            Enemy cat = landed(v, 4);
            // An egg is put 150,80 from the board origin for the cat to fetch.
            v.addItem(6, v.origin[0] + 150, v.origin[1] + 80);
            int slot = slotOf(v, TimedItem.class, 8);
            cat.update(3001);
            // Steps the cat at most 200 times, stopping once the egg's slot empties.
            for (int i = 0; i < 200 && v.entities[slot] != null; i++) {
                cat.update(0);
            }
            assertNull("picked up", v.entities[slot]);
            assertEquals(1, ((UpgradeState) v.entities[0]).counts[6]);
        }
    }

    // ----- rules -----

    @Test
    public void goalsCountOnlyWhatTheWarehouseTakesAndStayMet() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            collect(v, 8); // 80 of the warehouse's 120
            for (int i = 0; i < 4; i++) {
                collect(v, 6); // 10 each: the fourth would reach 120
            }
            assertEquals(3, goals(v)[0][2]);
            assertEquals("the egg that does not fit stays", 1, count(v, TimedItem.class));
            assertEquals(0, goals(v)[1][2]);
            v.coins = 340;
            frame();
            // The third goal's done entry, index 3, sets once coins reach 340 and stays after they
            // drop to 0.
            assertEquals(1, goals(v)[2][3]);
            v.coins = 0;
            frame();
            assertEquals("a met goal stays met", 1, goals(v)[2][3]);
            // Phase stays -1, not the 0 of the results, so the level has not ended.
            assertEquals(-1, v.phase);
        }
    }

    @Test
    public void starsAndRewardFollowTheTwoTimeLimits() throws Exception {
        start(1);
        int[] upgrades = {2, 0, 0, 0, 0, 0, 3, 3, 0, 3};
        // Two limits: under 90000 ms three stars and 150, from 90000 two stars and 120, from
        // 150000 one star and 100.
        long[] times = {89999, 90000, 149999, 150000};
        int[] stars = {3, 2, 2, 1};
        int[] reward = {150, 120, 120, 100};
        synchronized (lock) {
            for (int i = 0; i < times.length; i++) {
                int[] layout = {0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 150, 0, 0, 0, 0, 0, 0, 100, 90, 50, 150, 20, -1};
                GameScreen board = new GameScreen(game, 1, layout, new int[0], upgrades);
                board.elapsedMs = times[i];
                // One update computes the results for the set time.
                board.update();
                assertEquals("stars at " + times[i], stars[i], board.stats[4]);
                assertEquals(reward[i], board.stats[5]);
                // Time score 1000 + max(0, 150000 - t) / 20: 89999 gives 1000 + 3000 = 4000, and
                // 150000 gives 1000.
                assertEquals(1000 + (int) Math.max(0, 150000 - times[i]) / 20, board.stats[9]);
            }
        }
    }

    @Test
    public void productBlinksAfterFiveSecondsAndVanishesAfterEightUncounted() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            v.addItem(6, 480, 250);
            int slot = slotOf(v, TimedItem.class, 8);
            TimedItem egg = (TimedItem) v.entities[slot];
            // 5001 ms makes the egg blink, status entry 4 = 1, while it stays in its slot.
            egg.update(5001);
            frame();
            assertEquals(1, egg.getStatus()[4]);
            assertSame(egg, v.entities[slot]);
            // 3000 ms more, 8001 in all, removes it; a tap where it lay counts nothing.
            egg.update(3000);
            frame();
            assertNull(v.entities[slot]);
            Phone.tap(502, 268);
            assertEquals(0, goals(v)[0][2]);
            assertEquals(0, ((UpgradeState) v.entities[0]).counts[6]);
        }
    }

    @Test
    public void cageLevelSetsTheTapsABearTakes() throws Exception {
        start(2);
        // Taps a bear needs for upgrade entry 8 set to 0, 1, 2 and 3, the row.
        int[] taps = {7, 6, 4, 3};
        synchronized (lock) {
            for (int row = 0; row < 4; row++) {
                int[] layout = {0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 150, 0, 0, 0, 0, 0, 0, 100, 90, 50, 150, 20, 13, 99999, -1};
                GameScreen board = new GameScreen(game, 2, layout, new int[0], new int[] {2, 0, 0, 0, 0, 0, 3, 3, row, 3});
                board.restart();
                board.addUnit(5);
                Enemy bear = (Enemy) board.entities[slotOf(board, Enemy.class, 8)];
                bear.update(3001);
                while (bear.dropHeight != 0) {
                    board.update();
                }
                for (int t = 1; t <= taps[row]; t++) {
                    assertEquals("row " + row + " tap " + t, 0, bear.state);
                    int[] s = bear.getStatus();
                    // handleTouch is called on this board directly, as it is not the game's view.
                    board.handleTouch(board.origin[0] + s[7] + 30, board.origin[1] + s[8] + 40);
                    if (t == 1 && row == 0) {
                        bear.update(1501); // a pause without taps loses one step
                        // The repeat touch after the pause makes up the lost step, so row 0 still
                        // cages after the loop's seventh tap.
                        board.handleTouch(board.origin[0] + s[7] + 30, board.origin[1] + s[8] + 40);
                    }
                }
                assertEquals("row " + row + " caged", 1, bear.state);
            }
        }
    }

    @Test
    public void levelInProgressIsSavedAndRestoredWhole() throws Exception {
        GameScreen v = play(2);
        synchronized (lock) {
            Phone.tap(20, 26); // a hen
            collect(v, 6);
            v.addItem(7, 480, 250);
            v.elapsedMs = 60001;
            for (int i = 0; i < 30; i++) {
                frame();
            }
            v.coins = 777;
            // stopGame writes the level save, which must equal a fresh serialize of the board.
            game.stopGame();
            byte[] saved = MathUtil.readStore(MathUtil.LEVEL_STORE);
            assertArrayEquals(v.serialize(), saved);
            // menuOnResume makes the restored level open on its pause menu; it is reset at once.
            MathUtil.menuOnResume = true;
            GameScreen back = new GameScreen(game, saved);
            MathUtil.menuOnResume = false;
            assertTrue("opens on the pause menu", back.pauseMenuOpen);
            assertFalse(back.introShown);
            byte[] again = back.serialize();
            // With two goals the tick starts at 29 + 52 = 81; its eight bytes are zeroed in both
            // copies.
            int tick = 29 + 26 * goals(v).length; // lastTickMs is restamped on restore
            Arrays.fill(again, tick, tick + 8, (byte) 0);
            Arrays.fill(saved, tick, tick + 8, (byte) 0);
            assertArrayEquals(saved, again);
            assertEquals(777, back.coins);
            assertEquals(1, ((UpgradeState) back.entities[0]).counts[6]);
            // One update and paint show the restored board runs.
            back.update();
            back.paint(screen.getGraphics());
        }
    }

    // ----- faults -----

    @Test
    public void firstLevelCanBeWonWithoutATruck() throws Exception {
        GameScreen v = play(0);
        synchronized (lock) {
            // Tapping entity 4, the truck on other levels, opens no trade here.
            tapBox(v.entities[4]);
            frame();
            assertFalse("no trade on level 0", v.marketOpen);
            for (int[] g : goals(v)) {
                // Goal kind 13 is a coin target, which the start coins must cover.
                if (g[0] == 13) {
                    assertTrue("coin goal " + g[1] + " above the start coins " + v.coins, g[1] <= v.coins);
                }
            }
        }
    }

    @Test
    public void henUnderTwoBearsIsTakenOnce() throws Exception {
        GameScreen v = play(2);
        synchronized (lock) {
            int hen = slotOf(v, Creature.class, 8);
            // Lands the hen first so both bears can be placed on it.
            while (((Creature) v.entities[hen]).dropHeight != 0) {
                v.entities[hen].update(0);
            }
            for (int i = 0; i < 2; i++) {
                v.addUnit(5);
                Enemy bear = (Enemy) v.entities[slotOf(v, Enemy.class, 8)];
                bear.update(3001);
                while (bear.dropHeight != 0) {
                    bear.update(0);
                }
                bear.x = v.entities[hen].x;
                bear.y = v.entities[hen].y;
            }
            frame(); // GameScreen.resolveCollisions: the second bear finds the slot already cleared
            assertNull(v.entities[hen]);
            // Effects of kind 6 are counted; exactly one means one carry-off.
            assertEquals("carried off once", 1, Arrays.stream((int[][]) MenuTest.get(v, "effects"))
                    .filter(e -> e != null && e[0] == 6).count());
        }
    }

    @Test
    public void lastHalfPriceBuyOfTheThirdPackClosesItsOffer() throws Exception {
        int[] build = MathUtil.buildState.clone(), offers = MathUtil.offerStates.clone(), slots = MathUtil.slotFlags.clone();
        GameScreen v = play(1);
        try {
            synchronized (lock) {
                // buildState and offerStates are set by hand; their copies come back in finally.
                System.arraycopy(new int[] {2, 1, 1}, 0, MathUtil.buildState, 0, 3); // pack 2 bought, one buy left
                MathUtil.offerStates[6] = 2;
                Phone.tap(20, 26); // shop strip, first tier
                // Half price leaves 150 coins; the offer closes, buildState[0] becomes -1 and no
                // screen is pending.
                assertEquals("half price", 150, v.coins);
                assertEquals(0, MathUtil.offerStates[6]);
                assertEquals(-1, MathUtil.buildState[0]);
                assertEquals(-1, MathUtil.pendingScreen);
            }
        } finally {
            System.arraycopy(build, 0, MathUtil.buildState, 0, 3);
            System.arraycopy(offers, 0, MathUtil.offerStates, 0, offers.length);
            System.arraycopy(slots, 0, MathUtil.slotFlags, 0, slots.length);
            MathUtil.saveProgress();
        }
    }

    @Test
    public void tapOnTheWarehouseMarkerOpensTheWarehouseUpgrade() throws Exception {
        GameScreen v = play(1);
        synchronized (lock) {
            v.coins = 1000;
            frame();
            // With 1000 coins, tapping entity 1 opens info 1.
            tapBox(v.entities[1]);
            assertEquals(1, MathUtil.infoEntity);
        }
    }
}
