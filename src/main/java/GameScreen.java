/*
 * Runs one level of the board game: a 100-slot entity array holds the fixed buildings in slots 0
 * to 7, and unit buildings, creatures, enemies and timed items from slot 8 on. A level starts
 * either from layout and upgrade arrays or from a byte array written by serialize, which must
 * write fields in the exact order that the byte constructor reads them. Each tick, update advances
 * game time and the entities, resolves collisions, refreshes goal progress and may start a
 * tutorial hint. Each frame, paint draws the background, the entities sorted by depth, the HUD,
 * the effects and whichever modal panel is open. The phase field ties them together: -1 while
 * playing, counting down from 10 once every goal is met, and 0 while the results panel shows.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
{
    /**
     * Sprite sheet ids for the six board images; resetState, drawSprite, drawEffects and paint all
     * pick an image by indexing this table with a 0 to 5 image slot.
     */
    private static final int[] imageIds = {
        15, 20, 21, 23, 24, 25
    };
    /**
     * Cycled by animTick % 4 to shake image 5 when its status flag is 2; the body moves by half
     * the offset and the attached group by the full offset.
     */
    private static final int[] wobbleOffsets = {
        3, -3, 5, -5
    };
    public MathUtil game;
    /**
     * Static, so every instance shares it; the level constructor loads it once, and the byte
     * constructor replaces it. Rows 6, 7, 8 and 12 place buildings, 9 anchors score text, 10 is
     * the fly-to target of effects, 11 the trade bar and 13 the goals button.
     */
    public static int[][] layoutTable = null;
    /**
     * Per-image anchor points from resetState, subtracted when board-relative sprites are drawn so
     * the anchor lands on the entity position.
     */
    public int[][] boardPos;
    public boolean touchActive;
    private int animTick;
    /**
     * Counts ticks spent paused; the hint arrow and the promo icon animate from it, so they keep
     * moving while the game clock is stopped.
     */
    private int pauseTicks;
    /**
     * Game-time limits in milliseconds: finishing before phaseOneTime earns 3 stars plus
     * rewards[1], before phaseTwoTime 2 stars plus rewards[2], otherwise 1 star.
     */
    private int phaseOneTime;
    private int phaseTwoTime;
    public boolean marketOpen;
    public boolean introShown;
    public boolean pauseMenuOpen;
    /**
     * One row per timed enemy: [0] due time in milliseconds, [1] set to 1 once spawned.
     */
    private int[][] spawnSchedule;
    /**
     * One row per goal: [0] counter index, [1] target, [2] current count, [3] done flag, [4] badge
     * y on screen, [5] badge y it slides toward.
     */
    private int[][] waves;
    /**
     * Null until the level ends; then [0] coins still to tally, [1] time still to tally, [2]
     * reward, [3] running total score, [4] stars, [5] reward copy, [6] coins, [7] bonus tallied so
     * far, [8] bonus still to tally, [9] full bonus.
     */
    public int[] stats;
    /**
     * Three values: base reward, bonus for the first time limit, bonus for the second.
     */
    private int[] rewards;
    /**
     * Health-bar offsets for the first three images only; drawSprite reads them for moving units.
     */
    private int[][] hitOffsets;
    /**
     * Fourteen tallies: [0] to [9] items collected per kind (collectCoin uses [9]), [10] to [12]
     * live creatures per kind, [13] current coins; goals read the slot named in waves[i][0].
     */
    private int[] counters;
    /**
     * Per-image offset at which the type-6 effect draws its second sprite.
     */
    private int[][] frameSizes;
    /**
     * Built on the first draw of the intro or results panel and then reused by both, since both
     * place their OK button at the same spot.
     */
    private int[] panelOkButton;
    /**
     * Rects of the four pause-menu buttons, built on the first drawPauseMenu; hitButton mode 0
     * reads them, so the menu must have been drawn before it is hit-tested.
     */
    private int[][] menuButtons;
    /**
     * Line count of the wrapped hint text; -1 means not yet measured.
     */
    public int textLines;
    /**
     * elapsedMs when the last tutorial started; update measures the delay before the next one from
     * it.
     */
    private long lastEventTime;
    /**
     * Rebuilt by whichever dialog drew them last, so hitButton tests the buttons that are
     * currently on screen.
     */
    private int[] yesButton;
    private int[] noButton;
    /**
     * Game time that advances only while unpaused; the level timer, spawn times and star
     * thresholds all compare against it.
     */
    public long elapsedMs;
    public int phase;
    public boolean failed;
    /**
     * Set when an item is collected by a tap or by autoCollect; achievement 0 requires that it
     * stay false for the whole level.
     */
    private boolean actionTaken;
    /**
     * Makes sure the results jingle plays only once, even though phase stays at 0 for many ticks.
     */
    private boolean rewardShown;
    /**
     * Makes sure statCounters[3] is counted only once per level.
     */
    public boolean rewarded;
    /**
     * Up to 30 short animations; each row holds its type at [0] and its remaining ticks at [1],
     * and the other fields vary by type (see addEffect). A free slot is null.
     */
    private int[][] effects;
    public Building[] entities;
    /**
     * Vertical pitch of heat-grid rows; the horizontal pitch is fixed at 30.
     */
    private int cellSize;
    /**
     * Id of the tutorial hint on screen, or -1; while it is set, update starts no other tutorial.
     */
    public int activeItem;
    /**
     * Per-row animation frame of the results-panel icons, kept between frames because drawFrame
     * returns the next frame.
     */
    private short[] levelStars;
    private int[] flashTimers;
    /**
     * Counts 7 down to 0 while the goal-complete flash plays; -1 means idle.
     */
    private int flashFrames;
    /**
     * OK button of the hint popup, rebuilt each time the hint is drawn and cleared by
     * checkEndConditions.
     */
    public int[] okButton;

    /**
     * Builds a fresh level from the layout array (buildings, starting units, coins, time limits,
     * rewards and goals), the spawn times and the upgrade levels in upgradeResult, then leaves it
     * paused with the intro panel showing until restart is called.
     */
    public GameScreen(MathUtil midlet, int levelIndex, int[] layout, int[] spawnTimes, int[] upgradeResult)
    {
        // The same allocations open both constructors, so every array is ready before any entity
        // constructor or resetState can reach back into this screen.
        hitOffsets = new int[3][2];
        boardPos = new int[6][4];
        pressed = false;
        stats = null;
        rewardShown = false;
        frameSizes = new int[6][4];
        paused = false;
        levelStars = new short[4];
        effects = new int[30][];
        flashTimers = new int[2];

        game = midlet;
        level = levelIndex;
        // Sets a level-wide Creature value before addUnit below creates the starting creatures.
        Creature.initEnergyDrain(level);
        unlockLevel = upgradeResult[8];

        // Loaded only when no earlier screen or save has filled the shared table.
        if(layoutTable == null)
            layoutTable = SceneRenderer.getPartPositions(7, 0, 0, 0);

        // Spawn times come in tenths of a second and are turned into milliseconds, so 45 becomes
        // 4500; the spawned flag in column 1 starts at 0.
        spawnSchedule = new int[spawnTimes.length][2];

        for(int i = 0; i < spawnSchedule.length; i++)
            spawnSchedule[i][0] = spawnTimes[i] * 100;

        // The fixed slots: 0 is the UpgradeState whose canBuy, buy and counts the rest of the
        // class relies on, 2 the worker, 4 the trade building, 6 the heat grid, 7 the upgrade
        // item; 1, 3 and 5 hold the Upgrade of the slot before them.
        entities = new Building[100];
        entities[0] = new UpgradeState(this, layoutTable[6]);
        entities[1] = new Upgrade(1, this, 0, upgradeResult[7]);
        int boostFrame = -1;

        // The first boost pair picks the worker's frame, with boost 0 taking priority over boost
        // 1; -1 means no boost frame.
        if(MathUtil.boughtBoosts[0] == 1)
            boostFrame = 6;
        else
        if(MathUtil.boughtBoosts[1] == 1)
            boostFrame = 7;
        entities[2] = new ResourceWorker(2, this, layoutTable[7], boostFrame);
        entities[3] = new Upgrade(3, this, 2, upgradeResult[6]);

        boostFrame = -1;
        if(MathUtil.boughtBoosts[2] == 1)
            boostFrame = 6;
        else
        if(MathUtil.boughtBoosts[3] == 1)
            boostFrame = 7;
        entities[4] = new ResourceTrade(4, this, layoutTable[8], boostFrame);
        entities[5] = new Upgrade(5, this, 4, upgradeResult[9]);
        entities[6] = new HeatGrid(6, this, layoutTable[12]);
        entities[7] = new UpgradeItem(7, this);
        // Rectangle of the heat grid; creatures and enemies keep board-relative coordinates, and
        // drawing adds origin[0] and origin[1] to them.
        origin = (new int[] {
            entities[6].x, entities[6].y, entities[6].width, entities[6].height
        });

        // Each used layout slot takes two consecutive entity slots from 8 on, first the
        // UnitBuilding and then its Upgrade; layout {-1, 23, ...} puts the building in slot 8 and
        // its upgrade, using upgradeResult[3], in slot 9.
        int nextSlot = 8;
        slotIndices = new int[6];
        int usedSlots = 0;
        for(int i = 0; i < 6; i++)
        {
            if(layout[i] == -1)
                continue;
            entities[nextSlot] = new UnitBuilding(nextSlot, this, i, layout[i]);
            // slotIndices keeps the building's slot for drawBackground; entries left at 0 mean no
            // building there.
            slotIndices[usedSlots++] = nextSlot;
            nextSlot++;
            // Only the units digit of the layout value picks the upgrade level; 23 gives 3.
            int tens = layout[i] / 10;
            int units = layout[i] - tens * 10;
            entities[nextSlot] = new Upgrade(nextSlot, this, nextSlot - 1, upgradeResult[units]);
            nextSlot++;
        }

        // The first empty slot after the buildings is kept only so that it can be saved and
        // restored.
        freeSlot = findFreeSlot();

        // layout[6] to layout[10] give how many units of types 0 to 4 start on the board; addUnit
        // makes types 0 to 2 creatures and the rest enemies, and a full board drops the extras
        // without error.
        for(int i = 0; i < 5; i++)
        {
            if(layout[i + 6] != 0)
                for(int k = 0; k < layout[i + 6]; k++)
                    addUnit(i);

        }

        coins = layout[11];
        // Time limits are given in seconds; 90 becomes 90000 ms.
        phaseOneTime = layout[19] * 1000;
        phaseTwoTime = layout[21] * 1000;
        rewards = new int[] {
            layout[18], layout[20], layout[22]
        };
        counters = new int[14];

        // Up to four goals come from layout[23] onward as pairs of counter index and target, and
        // the first -1 ends the list.
        int[][] waveConfig = new int[4][2];
        int waveCount = 0;
        for(int i = 0; i < 4; i++)
        {
            if(layout[23 + (i << 1)] == -1)
                break;
            waveConfig[waveCount][0] = layout[23 + (i << 1)];
            waveConfig[waveCount][1] = layout[23 + (i << 1) + 1];
            waveCount++;
        }

        waves = new int[waveCount][6];
        for(int i = 0; i < waveCount; i++)
        {
            waves[i][0] = waveConfig[i][0];
            waves[i][1] = waveConfig[i][1];
            // Badges start above the screen and staggered, at -30, -45 and so on, so they slide in
            // one after another once restart lowers their target.
            waves[i][4] = -30 - i * 15;
            waves[i][5] = waves[i][4];
        }

        marketOpen = false;
        introShown = true;
        pauseMenuOpen = false;
        bonusHint = false;
        phase = -1;
        failed = false;
        actionTaken = false;
        rewarded = false;
        scoreBonus = false;
        // resetState needs layoutTable and the entities set up above; pausing here keeps the clock
        // still while the intro panel is open.
        resetState();
        setPaused(true);
    }

    /**
     * Restores a level from bytes written by serialize, reading the fields in the same order, then
     * resumes play or reopens the pause menu depending on MathUtil.menuOnResume.
     */
    public GameScreen(MathUtil midlet, byte[] saved)
    {
        hitOffsets = new int[3][2];
        boardPos = new int[6][4];
        pressed = false;
        stats = null;
        rewardShown = false;
        frameSizes = new int[6][4];
        paused = false;
        levelStars = new short[4];
        effects = new int[30][];
        flashTimers = new int[2];

        game = midlet;
        // The read order here must match serialize field for field; any change to one must be made
        // to the other.
        BinaryBuffer buf = new BinaryBuffer(saved);
        level = buf.readUnsignedByte();
        Creature.initEnergyDrain(level);
        freeSlot = buf.readUnsignedByte();
        unlockLevel = buf.readUnsignedByte();
        coins = buf.readInt();
        phaseOneTime = buf.readInt();
        phaseTwoTime = buf.readInt();
        // Phase is saved as one byte, so the cast restores -1 from 255.
        phase = (byte)buf.readUnsignedByte();
        marketOpen = buf.readBoolean();
        failed = buf.readBoolean();
        actionTaken = buf.readBoolean();
        bonusHint = buf.readBoolean();
        int waveCount = buf.readUnsignedByte();
        waves = new int[waveCount][6];
        for(int i = 0; i < waveCount; i++)
            waves[i] = buf.readIntArray();

        elapsedMs = buf.readLong();
        lastTickMs = buf.readLong();
        int spawnCount = buf.readUnsignedByte();
        spawnSchedule = new int[spawnCount][2];
        for(int i = 0; i < spawnCount; i++)
            spawnSchedule[i] = buf.readIntArray();

        rewards = buf.readIntArray();
        counters = buf.readIntArray();
        origin = buf.readIntArray();
        levelStars = buf.readShortArray();
        int layoutCount = buf.readUnsignedByte();
        // Restoring replaces the shared static table for every screen.
        layoutTable = new int[layoutCount][];
        for(int i = 0; i < layoutCount; i++)
            layoutTable[i] = buf.readIntArray();

        int effectCount = buf.readUnsignedByte();
        // The array stays at 30 slots; saved effects refill it from slot 0 and the rest stay free.
        effects = new int[30][];
        for(int i = 0; i < effectCount; i++)
            effects[i] = buf.readIntArray();

        slotIndices = buf.readIntArray();
        entities = new Building[100];
        // Entities come back into the slot stored in their first byte, so their indices and the
        // slotIndices links stay valid; an unknown type code leaves that slot empty.
        int entityCount = buf.readUnsignedByte();
        for(int i = 0; i < entityCount; i++)
        {
            byte entityBytes[];
            // byte 0 is the slot index, byte 11 the entity type
            if((entityBytes = buf.readBytes()) != null)
                if(entityBytes[11] == 0)
                    entities[entityBytes[0]] = new UnitBuilding(this, entityBytes);
                else
                if(entityBytes[11] == 1)
                    entities[entityBytes[0]] = new Creature(this, entityBytes);
                else
                if(entityBytes[11] == 2)
                    entities[entityBytes[0]] = new TimedItem(this, entityBytes);
                else
                if(entityBytes[11] == 3)
                    entities[entityBytes[0]] = new UpgradeState(this, entityBytes);
                else
                if(entityBytes[11] == 4)
                    entities[entityBytes[0]] = new Upgrade(this, entityBytes);
                else
                if(entityBytes[11] == 5)
                    entities[entityBytes[0]] = new ResourceWorker(this, entityBytes);
                else
                if(entityBytes[11] == 6)
                    entities[entityBytes[0]] = new ResourceTrade(this, entityBytes);
                else
                if(entityBytes[11] == 7)
                    entities[entityBytes[0]] = new HeatGrid(this, entityBytes);
                else
                if(entityBytes[11] == 8)
                    entities[entityBytes[0]] = new UpgradeItem(this, entityBytes);
                else
                if(entityBytes[11] == 9)
                    entities[entityBytes[0]] = new Enemy(this, entityBytes);
        }

        // Panels are closed before resuming; when menuOnResume is set, the game pauses again
        // behind the pause menu and the music is not started.
        introShown = false;
        pauseMenuOpen = false;
        marketOpen = false;
        resetState();
        setPaused(false);
        if(MathUtil.menuOnResume)
        {
            pauseMenuOpen = true;
            setPaused(true);
        } else
        {
            MathUtil.playSound(4 + MathUtil.musicOffset, true);
        }
    }

    /**
     * Recomputes per-image positions from SceneRenderer and resets touch, hint and button state;
     * both constructors call it after layoutTable is set, because the goals button is built from
     * layoutTable[13].
     */
    private void resetState()
    {
        rewardShown = false;
        byte unitIdx = 0;
        int boardIdx = 0;
        int indexIdx = 0;
        for(int slot = 0; slot < 6; slot++)
        {
            // Only the first three images have a health bar, so only they get a hit offset, taken
            // from part 31.
            if(slot < 3)
            {
                int hitBox[][] = SceneRenderer.getPartPositions(imageIds[slot], 31, 0, 0);
                hitOffsets[unitIdx][0] = hitBox[0][0];
                hitOffsets[unitIdx++][1] = hitBox[0][1];
            }
            int pos[][] = SceneRenderer.getPartPositions(imageIds[slot], 0, 0, 0);
            boardPos[boardIdx][0] = pos[0][0];
            boardPos[boardIdx++][1] = pos[0][1];
            // The first three images take their effect offset from part 32, the others from part
            // 18.
            int state2 = 18;
            if(slot < 3)
                state2 = 32 ;
            int size[][] = SceneRenderer.getPartPositions(imageIds[slot], state2, 0, 0);
            frameSizes[indexIdx][0] = size[0][0];
            frameSizes[indexIdx++][1] = size[0][1];
        }

        selected = false;
        touchX = -1;
        touchY = -1;
        touchActive = true;
        animTick = 0;
        flashFrames = -1;
        activeItem = -1;
        textLines = -1;
        lastEventTime = 0L;
        int temp[] = {
            415, 270, 55, 30
        };
        // A 50-by-50 pause button in the bottom-right corner of the design screen.
        pauseButton = (new int[] {
            GameCanvas.designWidth - 50, GameCanvas.designHeight - 50, 50, 50
        });
        // The goals button is a 300-by-40 strip at the position given by layoutTable[13].
        goalsButton = (new int[] {
            layoutTable[13][0], layoutTable[13][1], 300, 40
        });
        closeButton = null;
        lastLevel = 0;
        goalsOpen = false;
        cellSize = 16;
        // Hint anchors are static and loaded once for all screens; anchor 16 is raised by 12
        // pixels after loading.
        if(MathUtil.hintAnchors == null)
        {
            MathUtil.hintAnchors = SceneRenderer.getPartPositions(42, 0, 0, 0);
            MathUtil.hintAnchors[16][1] -= 12;
        }
    }

    /**
     * Linear scan for the first null slot; returns -1 when all 100 slots are taken. Slots 0 to 7
     * are filled at construction, so new entities normally land at 8 or above.
     */
    private int findFreeSlot()
    {
        int count = entities.length;
        for(int i = 0; i < count; i++)
            if(entities[i] == null) return i;

        return -1;
    }

    /**
     * Returns the first timed item whose kind the UpgradeState can take and that is not yet
     * active, and marks it active so the next call returns a different one; -1 when there is none.
     */
    public final int findReadyItem()
    {
        int count = entities.length;
        for(int i = 0; i < count; i++)
            if(entities[i] != null && (entities[i] instanceof TimedItem) && ((UpgradeState)entities[0]).canBuy(((TimedItem)entities[i]).kind) && !((TimedItem)entities[i]).active)
            {
                ((TimedItem)entities[i]).active = true;
                return i;
            }

        return -1;
    }

    /**
     * Returns {type code, level, x1, y1, x2, y2} in screen terms for a unit building, the worker
     * (code 6), the upgrade state (7) or the trade building (8), with fixed offsets from each
     * entity's position; null for any other entity.
     */
    public final int[] getSpriteBounds(int entityIndex)
    {
        if(entities[entityIndex] instanceof UnitBuilding)
        {
            UnitBuilding unit = (UnitBuilding)entities[entityIndex];
            return (new int[] {
                unit.subtype, unit.category, unit.offsets[3] + unit.x, unit.offsets[4] + unit.y, unit.offsets[5] + unit.x, unit.offsets[6] + unit.y
            });
        }
        if(entities[entityIndex] instanceof ResourceWorker)
        {
            ResourceWorker rw = (ResourceWorker)entities[entityIndex];
            return (new int[] {
                6, rw.level, rw.x - 20, rw.y + 30, rw.x - 10, rw.y + 50
            });
        }
        if(entities[entityIndex] instanceof UpgradeState)
        {
            UpgradeState upgState = (UpgradeState)entities[entityIndex];
            return (new int[] {
                7, upgState.level, upgState.x + 110, upgState.y + 25, upgState.x + 115, upgState.y + 65
            });
        }
        if(entities[entityIndex] instanceof ResourceTrade)
        {
            ResourceTrade resourceTrade = (ResourceTrade)entities[entityIndex];
            return (new int[] {
                8, resourceTrade.level, entities[entityIndex].x - 34, resourceTrade.y + 29, entities[entityIndex].x - 25, resourceTrade.y + 74
            });
        } else
        {
            return null;
        }
    }

    /**
     * Types 0 to 2 become creatures and higher types enemies built with unlockLevel; returns false
     * and adds nothing when no slot is free.
     */
    public final boolean addUnit(int unitType)
    {
        int newId;
        if((newId = findFreeSlot()) != -1)
        {
            if(unitType <= 2)
                entities[newId] = new Creature(newId, this, unitType);
            else
                entities[newId] = new Enemy(newId, this, unitType, unlockLevel);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Drops the item without error when the entity array is full.
     */
    public final void addItem(int kind, int spawnX, int spawnY)
    {
        int newId;
        if((newId = findFreeSlot()) != -1)
            entities[newId] = new TimedItem(this, newId, kind, new int[] {
                spawnX, spawnY
            });
    }

    /**
     * Each enemy whose render info [5] is 1 removes every creature, and every enemy with [5] equal
     * to 0, that its rectangle overlaps, along with any overlapping timed item. Each gathered info
     * row carries the entity's slot at [4].
     */
    private void resolveCollisions()
    {
        int[][] creatures = new int[entities.length][];
        int[][] timedItems = new int[entities.length][];
        // At most 50 attacking enemies are gathered per call.
        int[][] enemies = new int[50][];
        int j = 0;
        int k = 0;
        int l = 0;

        int enemiesCount = entities.length;
        for(int i = 0; i < enemiesCount; i++)
            if(entities[i] != null)
                if((entities[i] instanceof Creature))
                    creatures[j++] = ((Creature)entities[i]).getAttributes();
                else
                if((entities[i] instanceof TimedItem))
                {
                    timedItems[k++] = ((TimedItem)entities[i]).getLayout();
                } else
                if((entities[i] instanceof Enemy))
                {
                    int enemyInfo[];
                    if((enemyInfo = ((Enemy)entities[i]).getRenderInfo())[5] == 0)
                        creatures[j++] = ((Enemy)entities[i]).getRenderInfo();
                    if(enemyInfo[5] == 1)
                        enemies[l++] = ((Enemy)entities[i]).getRenderInfo();
                }

        // A removed creature is still in the creatures array, so its cleared slot is skipped when
        // a second enemy overlaps it in the same frame.
        for(int ci = 0; ci < l; ci++)
        {
            // A removed victim leaves a type-6 flying effect, using image slot [6] of its info
            // with a starting speed of 10, and sets scoreBonus, which keeps the level from
            // counting toward the loss-free streak in checkAchievements.
            for(int cj = 0; cj < j; cj++)
                if(entities[creatures[cj][4]] != null && SceneRenderer.rectsOverlap(enemies[ci], creatures[cj]))
                {
                    addEffect(new int[] {
                        6, 10, entities[creatures[cj][4]].x, entities[creatures[cj][4]].y, creatures[cj][6]
                    });
                    entities[creatures[cj][4]] = null;
                    scoreBonus = true;
                }

            // A timed item hit by an enemy disappears with a type-7 burst at its position.
            for(int ti = 0; ti < k; ti++)
                if(entities[timedItems[ti][4]] != null && SceneRenderer.rectsOverlap(enemies[ci], timedItems[ti]))
                {
                    addEffect(new int[] {
                        7, entities[timedItems[ti][4]].x, entities[timedItems[ti][4]].y
                    });
                    entities[timedItems[ti][4]] = null;
                }

        }

    }

    /**
     * Refreshes the counters, marks goals that reached their target, and once every goal is met
     * starts the ten-tick countdown to the results and builds the stats array once.
     */
    private void updateWaves()
    {
        int counts[] = new int[3];
        int count = entities.length;
        // Only slots from 8 on are counted, since the fixed buildings are never creatures.
        for(int i = 8; i < count; i++)
            if(entities[i] != null && (entities[i] instanceof Creature))
                counts[((Creature)entities[i]).kind]++;

        for(int t = 0; t < 3; t++)
            counters[t + 10] = counts[t];

        counters[13] = coins;
        for(int i = 0; i < waves.length; i++)
        {
            // A finished goal keeps the count it had when it finished, so later losses do not undo
            // it.
            if(waves[i][3] == 0)
            {
                waves[i][2] = counters[waves[i][0]];
                if(waves[i][2] >= waves[i][1])
                {
                    // Finishing a goal lifts its badge to -10, which hides its count text in
                    // paint, and plays the 7-frame flash.
                    waves[i][3] = 1;
                    waves[i][5] = -10;
                    flashFrames = 7;
                }
            }
        }

        // While playing, any pending goal keeps phase at -1; once all are done every panel and
        // hint is closed and phase becomes 10, so update counts down ten ticks before the results
        // appear.
        if(phase == -1)
        {
            for(int i = 0; i < waves.length; i++)
                if(waves[i][3] == 0)
                {
                    phase = -1;
                    return;
                }

            introShown = false;
            goalsOpen = false;
            marketOpen = false;
            pauseMenuOpen = false;
            activeItem = -1;
            textLines = -1;
            MathUtil.infoEntity = -1;
            phase = 10;
        }
        // Built once, the first time the level is over. With phaseOneTime 60000 and elapsedMs
        // 45000, the reward is rewards[0] plus rewards[1] with 3 stars. With phaseTwoTime 120000,
        // stats[8] = 75000 / 20 = 3750 and stats[9] = 1000 + 3750 = 4750.
        if(stats == null)
        {
            stats = new int[10];
            stats[0] = coins;
            stats[1] = (int)elapsedMs;
            int base = rewards[0];
            stats[4] = 1;
            if(elapsedMs < phaseOneTime)
            {
                base += rewards[1];
                stats[4] = 3;
            } else
            if(elapsedMs < phaseTwoTime)
            {
                base += rewards[2];
                stats[4] = 2;
            }
            stats[2] = base;
            stats[3] = MathUtil.totalScore;
            stats[5] = base;
            stats[6] = coins;
            stats[7] = 1000;
            stats[8] = 0;
            if(elapsedMs < phaseTwoTime)
                stats[8] = (int)((long)(phaseTwoTime - elapsedMs) / 20L);
            stats[9] = stats[7] + stats[8];
        }
    }

    /**
     * Spawns a type-5 enemy for every schedule entry that is due and not yet spawned; an entry is
     * marked done only if addUnit succeeds, so a full board retries it on the next tick.
     */
    private void spawnTimedUnits(long currentTime)
    {
        for(int i = 0; i < spawnSchedule.length; i++)
            if(spawnSchedule[i][1] == 0 && (long)spawnSchedule[i][0] < currentTime && addUnit(5))
                spawnSchedule[i][1] = 1;
    }

    /**
     * Starts play after the intro: music starts, the intro closes, every goal badge is set to
     * slide down to y 22, and the clock resumes.
     */
    public final void restart()
    {
        MathUtil.playSound(4 + MathUtil.musicOffset, true);
        introShown = false;
        for(int i = 0; i < waves.length; i++)
            waves[i][5] = 22;

        setPaused(false);
    }

    /**
     * Collects up to max things at once: first timed items the UpgradeState can take, then landed
     * type-5 enemies in state 1 or higher when kind 9 can be bought. The candidate list holds at
     * most 20, with items ahead of coins.
     */
    public final void autoCollect(int max)
    {
        int collectable[][] = new int[20][2];
        int collectableCount = 0;
        int l;
        for(l = 0; l < entities.length; l++)
            if(entities[l] != null && (entities[l] instanceof TimedItem) && ((UpgradeState)entities[0]).canBuy(((TimedItem)entities[l]).kind))
            {
                collectable[collectableCount][0] = l;
                collectable[collectableCount][1] = 0;
                if(++collectableCount >= collectable.length)
                    break;
            }

        // Coins are gathered only if the item pass left room in the 20-entry list.
        if(collectableCount < collectable.length)
        {
            for(l = 0; l < entities.length; l++)
            {
                if(entities[l] == null)
                    continue;
                Building building;
                boolean isBuilding = (building = entities[l]) != null && (building instanceof Enemy);
                if(!isBuilding)
                    continue;
                Enemy enemy = (Enemy)building;
                boolean found = enemy.type == 5 && enemy.dropHeight == 0 && enemy.state >= 1 && ((UpgradeState)entities[0]).canBuy(9);
                if(found)
                {
                    collectable[collectableCount][0] = l;
                    collectable[collectableCount][1] = 1;
                    if(++collectableCount >= collectable.length)
                        break;
                }
            }

        }
        for(l = 0; l < max; l++)
        {
            if(l >= collectableCount)
                break;
            // Column 1 tells the kinds apart: 0 is an item, 1 a coin enemy; only items set
            // actionTaken.
            if(collectable[l][1] == 0)
            {
                collectItem(collectable[l][0]);
                actionTaken = true;
            } else
            {
                collectCoin(collectable[l][0]);
            }
        }

    }

    /**
     * Collects a timed item only if the entity exists and UpgradeState.buy accepts its kind.
     * Success plays a type-1 effect flying to the counter, bumps the kind's counter and the global
     * collect total, and frees the slot; a refused buy leaves the item in place.
     */
    public final void collectItem(int idx)
    {
        int kind = entities[idx] == null ? 0 : ((TimedItem)entities[idx]).kind;
        if(entities[idx] != null && ((UpgradeState)entities[0]).buy(kind))
        {
            addEffect(new int[] {
                1, kind, entities[idx].x, entities[idx].y
            });
            counters[kind]++;
            MathUtil.statCounters[0]++;
            entities[idx] = null;
        }
    }

    /**
     * Coin enemies have board-relative coordinates, so the heat grid's position is added to start
     * the flying effect at the right screen spot. releaseSlot frees any type-3 enemy that was
     * targeting this slot before it is cleared.
     */
    public final void collectCoin(int idx)
    {
        if(entities[idx] != null && ((UpgradeState)entities[0]).buy(9))
        {
            addEffect(new int[] {
                1, 9, entities[idx].x + ((Building)entities[6]).x, entities[idx].y + entities[6].y
            });
            counters[9]++;
            releaseSlot(idx);
            entities[idx] = null;
            touchActive = false;
        }
    }

    public final void setCursor(int mouseX, int cursorY)
    {
        ((HeatGrid)entities[6]).dropAt(mouseX, cursorY);
    }

    /**
     * Prints values below maxDigits in full and larger ones in whole thousands with a K:
     * formatCount(12345, 10000) gives "12K", formatCount(999, 1000) gives "999".
     */
    private static String formatCount(int i, int maxDigits)
    {
        String output;
        if(i < maxDigits)
            output = (new Integer(i)).toString();
        else
            output = (new Integer(i / 1000)).toString() + "K";
        return output;
    }

    /**
     * Draws the empty bar, then the full bar with clipLimit at y plus 57*(100 - ratio)/100 (ratio
     * 40 gives y + 34), and resets clipLimit to 0 so later frames draw unclipped.
     */
    private static void drawBar(Graphics g, int x, int y, int ratio)
    {
        SceneRenderer.drawFrame(g, 3, 1, x, y);
        int clipH = 57 * (100 - ratio) / 100;
        SceneRenderer.clipLimit = y + clipH;
        SceneRenderer.drawFrame(g, 3, 0, x, y);
        SceneRenderer.clipLimit = 0;
    }

    /**
     * Draws one entity according to the type code in getStatus()[0]; each branch reads its own
     * layout of the status array and returns at its end.
     */
    private void drawSprite(Graphics graphics, int entityIndex)
    {
        int info[];
        if((info = entities[entityIndex].getStatus())[0] == 0)
        {
            // For type 0, a non-zero level in info[6] picks a 4-frame block, so level 2 starts at
            // frame 5; info[8] adds the 4-frame animation. A lift in info[10] of 90 hides the
            // sprite but still draws the bar.
            int part = 0;
            if(info[6] != 0)
                part = 1 + 4 * (info[6] - 1);
            if(info[8] != 0)
                part += animTick % 4;
            if(info[10] != 90)
                SceneRenderer.drawFrame(graphics, 1, info[3] + part, info[1], info[2] - info[10]);
            if(info[6] != 0)
                drawBar(graphics, info[4], info[5], info[7]);
            return;
        }
        int part;
        if(info[0] == 2)
        {
            part = 0;
            // Type 2 has two frames per kind; info[4] equal to 1 switches between them every two
            // ticks.
            if(info[4] == 1)
                part = animTick % 4 > 1 ? 1 : 0;
            SceneRenderer.drawFrame(graphics, 2, (info[3] << 1) + part, info[1], info[2]);
            return;
        }
        if(info[0] == 3)
        {
            SceneRenderer.drawFrame(graphics, 6, 5, info[1], info[2]);
            if(info[15] != 90)
            {
                SceneRenderer.drawFrame(graphics, 6, info[3] - 1, info[1], info[2] - info[15]);
                int l = info[1] + 21;
                int k = info[2] + 16 - info[15];
                int j = l;
                // For type 3, each of ten levels repeats its digit percentOfCost times, up to 28
                // cells. They are drawn in 7 columns of 4 rows, bottom row first, and stop at the
                // first unused cell. If percentOfCost gives 3 and then 2, the cells read
                // 0,0,0,1,1.
                int[] upgradeDigits = new int[28];
                int i2 = 0;
                for(int lvlIdx = 0; lvlIdx < 10; lvlIdx++)
                {
                    int cost = ((UpgradeState)entities[0]).percentOfCost(lvlIdx);
                    for(int v = 0; v < cost; v++)
                        upgradeDigits[i2++] = lvlIdx;

                }

                int i3 = 0;
label0:
                for(int col = 0; col < 7; col++)
                {
                    for(int v = 0; v < 4; v++)
                    {
                        if(i3 >= i2)
                            break label0;
                        SceneRenderer.drawFrame(graphics, 17, upgradeDigits[i3++], j + col * 11 - 4, k + 11 * (3 - v) + 15);
                    }

                }

            }
            int x = info[1] + 30;
            int y = info[2] + 82;
            int progress = info[14];
            SceneRenderer.drawFrame(graphics, 16, 0, x, y);
            // A negative clipLimit holds a horizontal limit: progress 50 gives x + 28, so about
            // half of the 57-pixel bar shows.
            SceneRenderer.clipLimit = -(x + progress * 57 / 100);
            SceneRenderer.drawFrame(graphics, 16, 1, x, y);
            SceneRenderer.clipLimit = 0;
            return;
        }
        if(info[0] == 4)
        {
            // Type 4 is hidden unless info[5] is 1, and slot 5's entity is hidden on level 0;
            // drawing it records info[3] in lastLevel, which findActiveItem checks.
            if(info[5] != 1 || level == 0 && entityIndex == 5)
                return;
            if(info[6] == 1)
            {
                SceneRenderer.drawFrame(graphics, 4, info[3], info[1], info[2]);
                lastLevel = info[3];
            }
            if(info[3] <= 1)
                drawLabel(graphics, info[4], info[3], info[1] + 16, info[2] + 30, 9999);
            return;
        }
        if(info[0] == 5)
        {
            // For type 5, each level from 1 up starts a 4-frame block, so level 3 starts at frame
            // 8; info[8] animates it. The bar is skipped when info[5] is 7, and info[7] above 0 is
            // drawn as a number.
            part = info[5] - 1 << 2;
            if(info[8] == 1)
                part += animTick % 4;
            SceneRenderer.drawFrame(graphics, 5, 28, info[1], info[2]);
            SceneRenderer.drawFrame(graphics, 5, part, info[1], info[2] - info[9]);
            if(info[5] != 7)
                drawBar(graphics, info[3], info[4], info[6]);
            if(info[7] > 0)
                MathUtil.fonts[1].drawText(graphics, (new Integer(info[7])).toString(), info[3] + 5, info[4], 33);
            return;
        }
        if(info[0] == 6)
        {
            if(info[5] == 1 && level != 0)
            {
                SceneRenderer.drawFrame(graphics, 8, 7, info[1], info[2]);
                if(info[8] != 90)
                    SceneRenderer.drawFrame(graphics, 8, info[3] - 1, info[1], info[2] - info[8]);
            }
            // Drawing this type also opens the market when info[4] is 1 during play, so the market
            // opens as a side effect of painting.
            if(info[4] == 1 && !marketOpen && phase == -1)
            {
                marketOpen = true;
            }
            return;
        }
        if(info[0] == 8)
        {
            for(int i = 0; i < 5; i++)
            {
                // Tiles 0 to 2 are always drawn; tiles 3 and 4 only when offerStates[7] or [8] is
                // 2. Each is 41 pixels apart and is either lit with a 3-frame glow or drawn plain.
                if(i < 3 || i == 3 && MathUtil.offerStates[7] == 2 || i == 4 && MathUtil.offerStates[8] == 2)
                    if(info[i + 3] == 1)
                    {
                        SceneRenderer.drawFrame(graphics, 14, i + 5, 41 * i, info[2]);
                        SceneRenderer.drawFrame(graphics, 14, 11 + (animTick % 6 >> 1), 41 * i, info[2]);
                    } else
                    {
                        SceneRenderer.drawFrame(graphics, 14, 10, 41 * i, info[2]);
                    }
            }

            // Locked tiles 3 and 4 get a lock icon; any Throwable from drawing it is caught, so
            // the rest of the frame still draws.
            if(MathUtil.offerStates[7] != 2)
            {
                SceneRenderer.drawFrame(graphics, 14, 10, 123, info[2]);
                SceneRenderer.drawFrame(graphics, 14, 8, 123, info[2]);
                try
                {
                    graphics.drawImage(MathUtil.lockIcon, 123, info[2] + 15, 20);
                }
                catch(Throwable throwable) { }
            }
            if(MathUtil.offerStates[8] != 2)
            {
                SceneRenderer.drawFrame(graphics, 14, 10, 164, info[2]);
                SceneRenderer.drawFrame(graphics, 14, 9, 164, info[2]);
                try
                {
                    graphics.drawImage(MathUtil.lockIcon, 164, info[2] + 15, 20);
                }
                catch(Throwable throwable1) { }
            }
            return;
        }
        if(info[0] == 1)
        {
            // Walk frames: block info[5] times 4, plus 2, plus (animTick % 8) / 2, so info[5] = 1
            // at tick 13 gives 4 + 2 + 2 = 8. info[7] and then info[8] replace this with fixed
            // frames from 18 and 28.
            part = (info[5] << 2) + 2 + (animTick % 8 >> 1);
            if(info[7] != -1)
                part = 18 + info[7];
            if(info[8] != -1)
                part = 28 + info[8];
            // Board-relative position plus the grid origin, minus the image anchor, gives the
            // screen position.
            int xPos = info[1] + origin[0] - boardPos[info[3]][0];
            int yPos = info[2] + origin[1] - boardPos[info[3]][1];
            SceneRenderer.drawFrame(graphics, imageIds[info[3]], part, xPos, yPos);
            if(info[8] != -1)
                SceneRenderer.drawFrame(graphics, imageIds[info[3]], 33, xPos, yPos);
            if(info[8] == -1 && info[10] == 0)
            {
                int hitX = info[1] + origin[0] + hitOffsets[info[3]][0];
                int hitY = info[2] + origin[1] + hitOffsets[info[3]][1];
                int hp = info[6];
                SceneRenderer.drawFrame(graphics, 19, 0, hitX, hitY);
                // The 18-pixel health bar is cut at hitX + hp*18/100, so hp 50 shows 9 pixels.
                SceneRenderer.clipLimit = -(hitX + hp * 18 / 100);
                SceneRenderer.drawFrame(graphics, 19, 1, hitX, hitY);
                SceneRenderer.clipLimit = 0;
            }
            return;
        }
        if(info[0] == 9)
        {
            part = (info[5] << 2) + 2 + (animTick % 8 >> 1);
            int xPos = info[1] + origin[0] - boardPos[info[3]][0];
            int yPos = info[2] + origin[1] - boardPos[info[3]][1];
            // Image 5 uses frame 9 whenever info[12] is non-zero, shakes when it is 2, and draws
            // sprite group 40 with info[6] unless that is -1.
            if(info[3] == 5)
            {
                int extra = 0;
                if(info[12] == 2)
                    extra = wobbleOffsets[animTick % 4];
                if(info[12] != 0)
                    part = 9;
                SceneRenderer.drawFrame(graphics, imageIds[info[3]], part, xPos, yPos + (extra >> 1));
                if(info[6] != -1)
                    SceneRenderer.drawSpriteGroup(graphics, 40, info[11], xPos, yPos + extra, -1, -1, info[6]);
                return;
            }
            SceneRenderer.drawFrame(graphics, imageIds[info[3]], part, xPos, yPos);
        }
    }

    /**
     * Returns {x, y} in board coordinates for the first landed creature of the kind, or null;
     * hints add origin to place their popup.
     */
    private int[] findUnitPosition(int kind)
    {
        int entityCount = entities.length;
        for(int i = 0; i < entityCount; i++)
            if(entities[i] instanceof Creature)
            {
                Creature unit = (Creature)entities[i];
                if(unit.kind == kind && unit.dropHeight == 0)
                    return (new int[] {
                        entities[i].x, entities[i].y
                    });
            }

        return null;
    }

    /**
     * Returns {x, y, kind} for the first timed item of kind 6, or null; positions are in screen
     * terms.
     */
    private int[] findSpecialItem(int kind)
    {
        int entityCount = entities.length;
        for(int i = 0; i < entityCount; i++)
            if((entities[i] instanceof TimedItem) && ((TimedItem)entities[i]).kind == 6)
                return (new int[] {
                    entities[i].x, entities[i].y, ((TimedItem)entities[i]).kind
                });

        return null;
    }

    /**
     * Returns {x, y, category} for the first unit building of the given subtype whose animState is
     * 0, or null.
     */
    private int[] findUnitByIndex(int kind)
    {
        int entityCount = entities.length;
        for(int i = 0; i < entityCount; i++)
            if((entities[i] instanceof UnitBuilding) && ((UnitBuilding)entities[i]).subtype == kind && ((UnitBuilding)entities[i]).animState == 0)
                return (new int[] {
                    entities[i].x, entities[i].y, ((UnitBuilding)entities[i]).category
                });

        return null;
    }

    /**
     * Looks only at the first Upgrade found from slot 8 on, and returns it only when the last
     * drawn type-4 status had lastLevel 1; otherwise returns null without checking further
     * upgrades.
     */
    private int[] findActiveItem()
    {
        int entityCount = entities.length;
        for(int i = 8; i < entityCount; i++)
            if((entities[i] instanceof Upgrade))
            {
                Upgrade item = (Upgrade)entities[i];
                int info[] = item.getStatus();
                if(lastLevel == 1)
                    return (new int[] {
                        entities[i].x, entities[i].y, info[6]
                    });
                else
                    return null;
            }

        return null;
    }

    /**
     * Claims the first landed type-5 enemy that has no target by storing kind in its targetIndex;
     * returns its slot, or -1 when there is none.
     */
    public final int claimUnitSlot(int kind)
    {
        int entityCount = entities.length;
        for(int i = 0; i < entityCount; i++)
            if((entities[i] instanceof Enemy) && ((Enemy)entities[i]).type == 5 && ((Enemy)entities[i]).dropHeight == 0 && ((Enemy)entities[i]).targetIndex == -1)
            {
                ((Enemy)entities[i]).targetIndex = kind;
                return i;
            }

        return -1;
    }

    /**
     * Returns {x, y, status[12]} for the first landed enemy of the type, or null; the coordinates
     * are board-relative.
     */
    private int[] findUnitOfKind(int kind)
    {
        int entityCount = entities.length;
        for(int i = 0; i < entityCount; i++)
            if((entities[i] instanceof Enemy) && ((Enemy)entities[i]).type == kind && ((Enemy)entities[i]).dropHeight == 0)
            {
                int info[] = ((Enemy)entities[i]).getStatus();
                return (new int[] {
                    entities[i].x, entities[i].y, info[12]
                });
            }

        return null;
    }

    /**
     * Clears the target of the first type-3 enemy aimed at targetIndex; any others aimed there
     * keep their target.
     */
    private void releaseSlot(int targetIndex)
    {
        int entityCount = entities.length;
        for(int i = 0; i < entityCount; i++)
            if(entities[i] != null && (entities[i] instanceof Enemy) && ((Enemy)entities[i]).type == 3 && ((Enemy)entities[i]).targetIndex == targetIndex)
            {
                ((Enemy)entities[i]).targetIndex = -1;
                return;
            }

    }

    /**
     * Prefixes "]" for direction 0 and "[" otherwise, and always uses a 9999 threshold for the K
     * form, so 12000 shows as 12K.
     */
    private void drawLabel(Graphics g, int y, int direction, int x, int y2, int maxValue)
    {
        String symbol = "[";
        if(direction == 0)
            symbol = "]";
        MathUtil.fonts[1].drawText(g, symbol + formatCount(y, 9999), x, y2, 17);
    }

    /**
     * The button rects are cached from the panel position on the first draw. The labels come from
     * T45 to T48, with the third swapped for T162 when menuOnResume is set.
     */
    private void drawPauseMenu(Graphics graphics)
    {
        int[] panel = SceneRenderer.drawDialog(graphics, 300, BoardArt.menuHeight, null, 35, 0, false);
        int baseX = panel[0];
        int baseY = panel[1];
        if(menuButtons == null)
        {
            menuButtons = new int[4][4];
            for(int i = 0; i < 4; i++)
            {
                menuButtons[i][0] = baseX + 50;
                menuButtons[i][1] = baseY + 25 + i * 45;
                menuButtons[i][2] = 200;
                menuButtons[i][3] = 25;
            }

        }
        
        for(int i = 0; i < 4; i++)
        {
            SceneRenderer.drawFrame(graphics, 37, 9 + (MathUtil.focusedButton == i ? 1 : 0), menuButtons[i][0], menuButtons[i][1]);
            String text = Settings.getString((new StringBuffer()).append("T").append(45 + i).toString());
            if(MathUtil.menuOnResume && i == 2)
                text = Settings.getString("T162");
            MathUtil.fonts[1].drawText(graphics, text, baseX + 150, menuButtons[i][1] + 5, 17);
        }

    }

    /**
     * Each call advances the tally animation by one step. The bonus in stats[8] moves into
     * stats[7] by a tenth per frame (at least 10), then the time in stats[1] runs to 0 (at least
     * 5000 per frame), then the coins in stats[0] move into the score in stats[3].
     */
    private void drawResultsPanel(Graphics graphics)
    {
        int[] panel = SceneRenderer.drawDialog(graphics, 350, 250, Settings.getString("T27"), 35, 0, false);
        int baseX = panel[0];
        int baseY = panel[1];
        
        int budget = stats[8] / 10;
        if(budget < 10)
            budget = 10;
        int spent = stats[8];
        // With stats[8] = 3750, the step is 375, so stats[8] becomes 3375 and stats[7] gains the
        // 375 removed.
        stats[8] = SceneRenderer.moveTowards(stats[8], 0, budget);
        stats[7] += spent - stats[8];
        if(stats[8] == 0)
        {
            budget = stats[1] / 10;
            if(budget < 5000)
                budget = 5000;
            stats[1] = SceneRenderer.moveTowards(stats[1], 0, budget);
        }
        if(stats[1] == 0)
        {
            budget = stats[0] / 10;
            if(budget < 10)
                budget = 10;
            spent = stats[0];
            stats[0] = SceneRenderer.moveTowards(stats[0], 0, budget);
            stats[3] += spent - stats[0];
        }
        SceneRenderer.drawFrame(graphics, 37, 4, baseX + 260, baseY + 127);

        int maxWidth = 0;
        // For language 10 the labels are right-aligned against the widest value so that they do
        // not overlap the numbers.
        if(Settings.getInt("ILANG", 0) == 10)
        {
            int w = MathUtil.fonts[1].getTextWidth((new Integer(stats[9])).toString());
            if(w > 0)
                maxWidth = w;
            w = MathUtil.fonts[1].getTextWidth("00:00");
            if(maxWidth < w)
                maxWidth = w;
            w = MathUtil.fonts[1].getTextWidth((new Integer(stats[2])).toString());
            if(maxWidth < w)
                maxWidth = w;
            w = MathUtil.fonts[1].getTextWidth((new Integer(stats[3] + stats[0])).toString());
            if(maxWidth < w)
                maxWidth = w;
        }

        for(int i = 0; i < 4; i++)
        {
            int yPos = baseY + 41 + i * 35;
            if(i > 1)
                yPos += 20;
            SceneRenderer.drawFrame(graphics, 37, 2, baseX + 20, yPos - 5);
            if(Settings.getInt("ILANG", 0) == 10)
            {
                MathUtil.fonts[1].drawText(graphics, Settings.getString((new StringBuffer()).append("T").append(28 + i).toString()), baseX + 230 - maxWidth, yPos, 24);
                levelStars[i] = (short)SceneRenderer.drawFrame(graphics, 26 + i, levelStars[i], baseX + 20, yPos);
            } else
            {
                MathUtil.fonts[1].drawText(graphics, Settings.getString((new StringBuffer()).append("T").append(28 + i).toString()), baseX + 140, yPos, 24);
                levelStars[i] = (short)SceneRenderer.drawFrame(graphics, 26 + i, levelStars[i], baseX + 35, yPos);
            }
            // Row 0 shows the bonus tally, row 1 the time, and rows 2 and 3 the reward and the
            // score.
            String value;
            if(i == 0)
                value = (new Integer(stats[7])).toString();
            else if(i == 1)
                value = SceneRenderer.formatTime(stats[i]);
            else
                value = (new Integer(stats[i])).toString();
            MathUtil.fonts[1].drawText(graphics, value, baseX + 230, yPos + 2, 24);
        }

        // The 2- or 3-star badge appears only after the time has run down to 0.
        if(stats[4] > 1 && stats[1] == 0)
            SceneRenderer.drawFrame(graphics, 37, stats[4] != 2 ? 11 : 12, baseX + 260, baseY + 127);
        int buttonX = baseX + 147;
        int buttonY = baseY + 205;
        if(panelOkButton == null)
            panelOkButton = ((new int[] {
                buttonX, buttonY, 55, 30
            }));
        SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == -1 ? 0 : 1), buttonX, buttonY);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T5"), baseX + 175 - 4, buttonY + 6, 17);
    }

    /**
     * Height grows by 36 per goal, so three goals give a 178-pixel panel. Finished goals show
     * target/target, since their stored count stops when they finish.
     */
    private void drawGoalsPanel(Graphics graphics)
    {
        int waveCount = waves.length;
        int panelH = 70 + waveCount * 36;
        int[] panel = SceneRenderer.drawDialog(graphics, 250, panelH, null, 35, 1, false);
        int baseX = panel[0];
        int baseY = panel[1];
        for(int i = 0; i < waveCount; i++)
        {
            int yPos = baseY + 20 + i * 36;
            SceneRenderer.drawFrame(graphics, 37, 14, baseX + 20, yPos);
            SceneRenderer.drawFrame(graphics, 33, waves[i][0], baseX + 20, yPos);
            SceneRenderer.drawFrame(graphics, 37, waves[i][3] != 0 ? 16 : 15, baseX + 20, yPos);
            String text = (new StringBuffer()).append(formatCount(waves[i][2], 10000)).append("/").append(formatCount(waves[i][1], 10000)).toString();
            if(waves[i][3] == 1)
                text = (new StringBuffer()).append(formatCount(waves[i][1], 10000)).append("/").append(formatCount(waves[i][1], 10000)).toString();
            MathUtil.fonts[1].drawText(graphics, text, baseX + 190, yPos + 7, 24);
        }

        int buttonX = baseX + 97;
        int buttonY = baseY + panelH - 40;
        // Cached from the first draw; the panel only changes height with the goal count, which is
        // fixed for a level.
        if(closeButton == null)
            closeButton = ((new int[] {
                buttonX, buttonY, 55, 30
            }));
        SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == -1 ? 0 : 1), buttonX, buttonY);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T5"), baseX + 125, buttonY + 4, 17);
    }

    /**
     * Lists each goal with its target on the left and the rewards on the right: row 0 the base,
     * rows 1 and 2 the bonuses with their time limits, shifted down one row.
     */
    private void drawIntroPanel(Graphics graphics)
    {
        int[] panel = SceneRenderer.drawDialog(graphics, 350, 250, Settings.getString("T24"), 35, 0, false);
        int baseX = panel[0];
        int baseY = panel[1];
        Settings.getInt("ILANG", 0);

        MathUtil.fonts[1].drawText(graphics, Settings.getString("T25"), baseX + 20, baseY + 30, 20);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T26"), baseX + 160, baseY + 30, 20);

        int waveCount = waves.length;
        for(int i = 0; i < waveCount; i++)
        {
            int yPos = baseY + 60 + i * 35;
            SceneRenderer.drawFrame(graphics, 37, 1, baseX + 20, yPos);
            SceneRenderer.drawFrame(graphics, 33, waves[i][0], baseX + 30, yPos);
            MathUtil.fonts[1].drawText(graphics, "X", baseX + 80, yPos + 5, 20);
            MathUtil.fonts[1].drawText(graphics, formatCount(waves[i][1], 10000), baseX + 140, yPos + 5, 24);
        }
        int rightX = baseX + 350 - 40;
        for(int i = 0; i < 3; i++)
        {
            int yPos = baseY + 60 + i * 35;
            if(i > 0)
                yPos += 35;
            String value = (new Integer(rewards[i])).toString();
            if(i != 0)
            {
                value = (new StringBuffer()).append("+").append(formatCount(rewards[i], 10000)).toString();
                String time = SceneRenderer.formatTime(phaseOneTime);
                if(i == 2)
                    time = SceneRenderer.formatTime(phaseTwoTime);
                SceneRenderer.drawFrame(graphics, 37, 0, baseX + 170, yPos);
                MathUtil.fonts[1].drawText(graphics, time, rightX - 80, yPos + 5, 24);
            }
            MathUtil.fonts[1].drawText(graphics, value, rightX - 10, yPos + 5, 24);
            SceneRenderer.drawFrame(graphics, 28, 0, rightX, yPos + 5);
        }

        int buttonX = baseX + 147;
        int buttonY = baseY + 205;
        if(panelOkButton == null)
            panelOkButton = ((new int[] {
                buttonX, buttonY, 55, 30
            }));
        SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == -1 ? 0 : 1), buttonX, buttonY);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T5"), baseX + 175 - 4, buttonY + 5, 17);
    }

    /**
     * Draws the trade market of slot 4. Each of the 13 stock rows holds [0] icon, [1] quantity,
     * [2] price, [3] tab, and only rows with a non-zero quantity count toward a tab.
     */
    private void drawMarketPanel(Graphics graphics)
    {
        int[] panel = SceneRenderer.drawDialog(graphics, 500, 330, Settings.getString("T49"), 35, 0, false);
        int baseX = panel[0];
        int baseY = panel[1];
        int[][] stockRects = ((ResourceTrade)entities[4]).hitRects;
        int[][] stock = ((ResourceTrade)entities[4]).stock;
        int displayCount = 5;
        int tabCounts[] = new int[2];
        for(int i = 0; i < 13; i++)
            if(stock[i][1] != 0)
                tabCounts[stock[i][3]]++;

        // With tab counts {7, 3}, page 0 shows rows 0 to 4, page 1 shows rows 5 and 6, and mode 1
        // shows 3 rows starting at row 7.
        int startIdx = 0;
        if(((ResourceTrade)entities[4]).page == 1)
        {
            startIdx = 5;
            displayCount = tabCounts[0] - 5;
        } else
        if(tabCounts[0] < 5)
            displayCount = tabCounts[0];
        if(((ResourceTrade)entities[4]).mode == 1)
        {
            displayCount = tabCounts[1];
            startIdx = tabCounts[0];
        }
        SceneRenderer.drawFrame(graphics, 46, 6, baseX + 15, baseY + 30);
        SceneRenderer.drawFrame(graphics, 46, ((ResourceTrade)entities[4]).mode, baseX + 15, baseY + 30);
        for(int i = 0; i < 5; i++)
            SceneRenderer.drawFrame(graphics, 37, 3, baseX + 21, baseY + 73 + i * 40);

        for(int i = 0; i < displayCount; i++)
        {
            int itemY = baseY + 73 + i * 40;
            int stockRow[] = stock[i + startIdx];
            SceneRenderer.drawFrame(graphics, 47, stockRow[0], baseX + 21, itemY + 2);
            SceneRenderer.drawFrame(graphics, 47, 13, baseX + 21 + 64, itemY + 2);
            SceneRenderer.drawFrame(graphics, 37, 13, baseX + 21, itemY);
            MathUtil.fonts[1].drawText(graphics, (new StringBuffer()).append("X").append((new Integer(stockRow[1])).toString()).toString(), baseX + 21 + 36, itemY + 8, 0);
            MathUtil.fonts[1].drawText(graphics, (new Integer(stockRow[2])).toString(), baseX + 21 + 95, itemY + 8, 0);
        }

        if(((ResourceTrade)entities[4]).page == 1)
            SceneRenderer.drawFrame(graphics, 46, 3, baseX + 15, baseY + 30);
        if(((ResourceTrade)entities[4]).page == 0 && tabCounts[0] > 5 && ((ResourceTrade)entities[4]).mode == 0)
            SceneRenderer.drawFrame(graphics, 46, 4, baseX + 15, baseY + 30);
        SceneRenderer.drawFrame(graphics, 37, 7, stockRects[10][0], stockRects[10][1]);
        MathUtil.fonts[0].drawText(graphics, Settings.getString("T146"), stockRects[10][0] + (stockRects[10][2] >> 1), stockRects[10][1] + 2, 17);
        MathUtil.fonts[0].drawText(graphics, Settings.getString("T149"), stockRects[12][0] + (stockRects[12][2] >> 1), stockRects[12][1] + 2, 17);
        MathUtil.fonts[0].drawText(graphics, Settings.getString("T150"), stockRects[13][0] + (stockRects[13][2] >> 1), stockRects[13][1] + 2, 17);
        if(((ResourceTrade)entities[4]).pendingReward > 0)
        {
            SceneRenderer.drawFrame(graphics, 46, 2, baseX + 15, baseY + 30);
            SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == 11 ? 1 : 0), stockRects[11][0], stockRects[11][1]);
            MathUtil.fonts[0].drawText(graphics, Settings.getString("T5"), stockRects[11][0] + (stockRects[11][2] >> 1), stockRects[11][1] + 2, 17);
        }
        MathUtil.fonts[0].drawText(graphics, (new Integer(((ResourceTrade)entities[4]).pendingReward)).toString(), baseX + 300, baseY + 240, 17);
        int info[];
        // The panel art follows the trade building's level, status [3] minus 1, and each selection
        // slot's gauge is clipped by its fill ratio over 25 pixels.
        int lvl = (info = entities[4].getStatus())[3] - 1;
        SceneRenderer.drawFrame(graphics, 8, lvl, baseX + 270, baseY + 170);
        int slotSizes[][] = SceneRenderer.getPartPositions(38, lvl, 0, 0);
        int selectionRects[][] = ((ResourceTrade)entities[4]).selection;
        int selCount = selectionRects.length;
        for(int i = 0; i < selCount; i++)
        {
            int slotX = slotSizes[i][0] + 360 + baseX;
            int slotY = slotSizes[i][1] + 145 + baseY;
            SceneRenderer.drawFrame(graphics, 10, 0, slotX, slotY);
            if(selectionRects[i][0] != -1)
                SceneRenderer.drawFrame(graphics, 11, selectionRects[i][0], slotX, slotY + 13);
            int ratio = selectionRects[i][2];
            SceneRenderer.drawFrame(graphics, 12, 1, slotX + 23, slotY + 11);
            SceneRenderer.clipLimit = slotY + 11 + 25 * (100 - ratio) / 100;
            SceneRenderer.drawFrame(graphics, 12, 0, slotX + 23, slotY + 11);
            SceneRenderer.clipLimit = 0;
        }

    }

    /**
     * Returns 13 counts: [0] to [9] from the UpgradeState's stock, [10] to [12] live creatures of
     * kinds 0 to 2, the same layout that counters uses.
     */
    public final int[] getResourceCounts()
    {
        int counts[] = new int[13];
        int count = entities.length;
        for(int i = 0; i < count; i++)
            if(entities[i] != null && (entities[i] instanceof Creature))
            {
                int kind = ((Creature)entities[i]).kind;
                if(kind <= 2)
                    counts[kind + 10]++;
            }

        for(int i = 0; i < 10; i++)
            counts[i] = ((UpgradeState)entities[0]).counts[i];

        return counts;
    }

    /**
     * Removes up to amount creatures of the kind in slot order; an amount of 0 never matches the
     * count, so it removes them all.
     */
    public final void removeUnits(int kind, int amount)
    {
        int removed = 0;
        int count = entities.length;
        for(int i = 0; i < count; i++)
            if(entities[i] != null && (entities[i] instanceof Creature) && kind == ((Creature)entities[i]).kind)
            {
                entities[i] = null;
                if(++removed == amount)
                    return;
            }

    }

    /**
     * Draws each live effect and ages it by one tick while unpaused; a row whose lifetime reaches
     * 0 is freed. Moving types end themselves by setting the lifetime to 1 so the decrement clears
     * them.
     */
    private void drawEffects(Graphics graphics)
    {
        int count = effects.length;
        for(int i = 0; i < count; i++)
        {
            if(effects[i] == null)
                continue;
            if(effects[i][0] == 0)
            {
                // A score popup moves with its lifetime: 7 ticks at step 3 give offsets 21 down to
                // 3.
                int offset = effects[i][1] * effects[i][2];
                MathUtil.fonts[0].drawText(graphics, (new Integer(effects[i][3])).toString(), layoutTable[9][0], layoutTable[9][1] + offset, 0);
            } else
            if(effects[i][0] == 1)
            {
                // A flying icon is placed at step [1] of a 5-step path, so it moves as the
                // lifetime counts 5 down to 1.
                int pos[] = SceneRenderer.lerpPoint(effects[i][2], effects[i][3], effects[i][4], effects[i][5], 5, effects[i][1]);
                SceneRenderer.drawFrame(graphics, 45, effects[i][6], pos[0], pos[1]);
            } else
            if(effects[i][0] == 2)
            {
                // A trail of [8] beads slides along 10 path points as [1] drops: with [8] = 3,
                // lifetime 13 shows none, and lifetime 11 shows points 8 and 9.
                int beads[] = new int[effects[i][7]];
                for(int j = 0; j < effects[i][8]; j++)
                {
                    int index = j + effects[i][1] - effects[i][8];
                    if(index >= 0 && index < effects[i][7])
                        beads[index] = 1;
                }

                for(int j = 0; j < effects[i][7]; j++)
                    if(beads[j] == 1)
                    {
                        int pos[] = SceneRenderer.lerpPoint(effects[i][2], effects[i][3], effects[i][4], effects[i][5], 10, j);
                        SceneRenderer.drawFrame(graphics, 45, effects[i][6], pos[0], pos[1]);
                    }

            } else
            if(effects[i][0] == 3)
                SceneRenderer.drawFrame(graphics, 13, 4 - effects[i][1], effects[i][2], effects[i][3]);
            else
            if(effects[i][0] == 7)
                SceneRenderer.drawFrame(graphics, 2, 4 - effects[i][1] + 21, effects[i][2], effects[i][3]);
            else
            if(effects[i][0] == 4)
            {
                // Types 4 and 5 move only while unpaused, speeding up by 5 or 2 each tick, and end
                // once they leave the left or right edge.
                if(!paused)
                {
                    effects[i][2] -= effects[i][4];
                    effects[i][4] += 5;
                }
                int hitX = effects[i][2] + origin[0] - boardPos[5][0];
                int hitY = effects[i][3] + origin[1] - boardPos[5][1];
                SceneRenderer.drawFrame(graphics, imageIds[5], 10 + animTick % 4, hitX, hitY);
                if(hitX < -50)
                    effects[i][1] = 1;
            } else
            if(effects[i][0] == 5)
            {
                if(!paused)
                {
                    effects[i][2] += effects[i][4];
                    effects[i][4] += 2;
                }
                int hitX = effects[i][2] + origin[0] - boardPos[5][0];
                int hitY = effects[i][3] + origin[1] - boardPos[5][1];
                SceneRenderer.drawFrame(graphics, imageIds[5], 2 + animTick % 4, hitX, hitY);
                if(hitX > GameCanvas.designWidth)
                    effects[i][1] = 1;
            } else
            if(effects[i][0] == 6)
            {
                // Type 6 rises faster each tick, steps its overlay frame up to 2, and at screen y
                // below 30 leaves a type-7 burst and ends.
                effects[i][3] -= effects[i][4];
                effects[i][4] += 4;
                int hitX = effects[i][2] + origin[0] - boardPos[effects[i][5]][0];
                int hitY = effects[i][3] + origin[1] - boardPos[effects[i][5]][1];
                SceneRenderer.drawFrame(graphics, imageIds[effects[i][5]], 9, hitX, hitY);
                SceneRenderer.drawFrame(graphics, 44, effects[i][6], hitX + frameSizes[effects[i][5]][0], hitY + frameSizes[effects[i][5]][1]);
                if(effects[i][6] < 2)
                    effects[i][6]++;
                if(hitY < 30)
                {
                    addEffect(new int[] {
                        7, hitX + frameSizes[effects[i][5]][0], 10
                    });
                    effects[i][1] = 1;
                }
            }
            if(!paused)
            {
                effects[i][1]--;
                if(effects[i][1] == 0)
                    effects[i] = null;
            }
        }

    }

    /**
     * Brings the game to a safe stop: during play with no panel or message open it shows the pause
     * menu. It runs any pending action between two half-second sleeps, clears the hint and confirm
     * state, and pauses.
     */
    public final void checkEndConditions()
    {
        if(phase == -1 && !introShown && !marketOpen && !goalsOpen && !MathUtil.messageShown && !MathUtil.promoShown)
        {
            pauseMenuOpen = true;
            MathUtil.gameActive = false;
        }
        if(MathUtil.pendingAction != null)
        {
            MathUtil.sleep(500L);
            MathUtil.pendingAction.execute();
            MathUtil.sleep(500L);
        }
        MathUtil.infoEntity = -1;
        activeItem = -1;
        textLines = -1;
        okButton = null;
        setPaused(true);
    }

    // Each effect row holds its type at [0] and its remaining lifetime at [1].
    public final void addEffect(int info[])
    {
        // A full effects array drops the new effect; type 0 with an amount of 0 adds nothing; an
        // unknown type takes no slot.
        int count = effects.length;
        for(int i = 0; i < count; i++)
            if(effects[i] == null)
            {
                if(info[0] == 0)
                {
                    if(info[1] == 0)
                        return;
                    effects[i] = new int[4];
                    effects[i][0] = info[0];
                    // Score popup: 7 ticks at a vertical step of 3, showing the amount in [3].
                    effects[i][1] = 7;
                    effects[i][2] = 3;
                    effects[i][3] = info[1];
                    return;
                }
                if(info[0] == 1)
                {
                    effects[i] = new int[7];
                    effects[i][0] = info[0];
                    // Flying icon: 5 ticks from the given point toward layoutTable[10], with the
                    // icon frame in [6].
                    effects[i][1] = 5;
                    effects[i][2] = info[2];
                    effects[i][3] = info[3];
                    effects[i][4] = layoutTable[10][0];
                    effects[i][5] = layoutTable[10][1];
                    effects[i][6] = info[1];
                    return;
                }
                if(info[0] == 2)
                {
                    effects[i] = new int[9];
                    effects[i][0] = info[0];
                    // Bead trail: lasts 10 ticks plus the bead count, so every bead can travel the
                    // whole path.
                    effects[i][1] = 10 + info[1];
                    effects[i][2] = layoutTable[10][0];
                    effects[i][3] = layoutTable[10][1];
                    effects[i][4] = info[3];
                    effects[i][5] = info[4];
                    effects[i][6] = info[2];
                    effects[i][7] = 10;
                    effects[i][8] = info[1];
                    return;
                }
                if(info[0] == 3)
                {
                    effects[i] = new int[4];
                    effects[i][0] = info[0];
                    effects[i][1] = 4;
                    effects[i][2] = info[1];
                    effects[i][3] = info[2];
                    return;
                }
                if(info[0] == 7)
                {
                    Sound.play(MathUtil.effectSound);
                    effects[i] = new int[4];
                    effects[i][0] = info[0];
                    effects[i][1] = 4;
                    effects[i][2] = info[1];
                    effects[i][3] = info[2];
                    return;
                }
                if(info[0] == 4 || info[0] == 5)
                {
                    effects[i] = new int[5];
                    effects[i][0] = info[0];
                    // Movers are given 1000 ticks; they end earlier when they leave the screen.
                    effects[i][1] = 1000;
                    effects[i][2] = info[1];
                    effects[i][3] = info[2];
                    effects[i][4] = info[3];
                    return;
                }
                if(info[0] == 6)
                {
                    Sound.play(MathUtil.effectSound);
                    effects[i] = new int[7];
                    effects[i][0] = info[0];
                    effects[i][1] = 1000;
                    effects[i][2] = info[2];
                    effects[i][3] = info[3];
                    effects[i][4] = info[1];
                    effects[i][5] = info[4];
                    effects[i][6] = 0;
                    return;
                }
                return;
            }
    }

    /**
     * Resuming restamps lastTickMs so the next update does not add the paused time to elapsedMs;
     * pausing resets animTick.
     */
    public final void setPaused(boolean isPaused)
    {
        if(!isPaused)
            lastTickMs = System.currentTimeMillis();
        else
            animTick = 0;
        paused = isPaused;
    }

    /**
     * Writes the state in the order the byte constructor reads it. Counts are single bytes, so
     * arrays must stay under 256 entries; the 100 entity slots fit. Entities are stored with their
     * own toBytes, which carries their slot.
     */
    public final byte[] serialize()
    {
        BinaryBuffer buf = new BinaryBuffer(6494);
        buf.writeByte((byte)level);
        buf.writeByte((byte)freeSlot);
        buf.writeByte((byte)unlockLevel);
        buf.writeInt(coins);
        buf.writeInt(phaseOneTime);
        buf.writeInt(phaseTwoTime);
        // -1 is written as the byte 255 and read back through a byte cast.
        buf.writeByte((byte)phase);
        buf.writeBoolean(marketOpen);
        buf.writeBoolean(failed);
        buf.writeBoolean(actionTaken);
        buf.writeBoolean(bonusHint);
        buf.writeByte((byte)waves.length);
        for(int i = 0; i < waves.length; i++)
            buf.writeIntArray(waves[i]);

        buf.writeLong(elapsedMs);
        buf.writeLong(lastTickMs);
        buf.writeByte((byte)spawnSchedule.length);
        for(int i = 0; i < spawnSchedule.length; i++)
            buf.writeIntArray(spawnSchedule[i]);

        buf.writeIntArray(rewards);
        buf.writeIntArray(counters);
        buf.writeIntArray(origin);
        buf.writeShortArray(levelStars);
        buf.writeByte((byte)layoutTable.length);
        for(int i = 0; i < layoutTable.length; i++)
            buf.writeIntArray(layoutTable[i]);

        int validEffects = 0;
        for(int i = 0; i < effects.length; i++)
            if(effects[i] != null)
                validEffects++;

        buf.writeByte((byte)validEffects);
        for(int i = 0; i < effects.length; i++)
            if(effects[i] != null)
                buf.writeIntArray(effects[i]);

        buf.writeIntArray(slotIndices);
        int entityCount = 0;
        for(int i = 0; i < entities.length; i++)
            if(entities[i] != null)
                entityCount++;

        buf.writeByte((byte)entityCount);
        for(int i = 0; i < entities.length; i++)
            if(entities[i] != null)
                buf.writeBytes(entities[i].toBytes());

        return buf.toByteArray();
    }

    /**
     * With true, called every update, only the check for seven landed type-5 enemies runs. With
     * false, the end-of-level checks run; phase >= 0 there means the level was completed.
     */
    public final void checkAchievements(boolean levelComplete)
    {
        if(levelComplete)
        {
            if(MathUtil.achievementFlags[11] == 0 && !game.isAchievementQueued(11))
            {
                int unitCount = 0;
                int e = entities.length;
                for(int i = 0; i < e; i++)
                    if(entities[i] != null && (entities[i] instanceof Enemy) && ((Enemy)entities[i]).type == 5 && ((Enemy)entities[i]).dropHeight == 0)
                        unitCount++;

                if(unitCount >= 7)
                    game.queueAchievement(11);
            }
            return;
        }
        if(MathUtil.achievementFlags[14] == 0 && !game.isAchievementQueued(14) && phase >= 0)
        {
            // scoreBonus doubles as a once-per-level guard, so a level that lost a unit adds
            // nothing here.
            if(!scoreBonus)
            {
                MathUtil.statCounters[4]++;
                scoreBonus = true;
            }
            if(MathUtil.statCounters[4] >= 10)
                game.queueAchievement(14);
        }
        if(MathUtil.achievementFlags[0] == 0 && !game.isAchievementQueued(0) && phase >= 0 && !actionTaken)
            game.queueAchievement(0);
        if(MathUtil.achievementFlags[8] == 0 && !game.isAchievementQueued(8))
        {
            if(phase >= 0 && !bonusHint)
                MathUtil.statCounters[8]++;
            if(MathUtil.statCounters[8] >= 3)
                game.queueAchievement(8);
        }
        if(MathUtil.achievementFlags[9] == 0 && !game.isAchievementQueued(9) && level > 0 && phase >= 0 && !rewarded)
        {
            MathUtil.statCounters[3]++;
            rewarded = true;
            if(MathUtil.statCounters[3] >= 3)
                game.queueAchievement(9);
        }
        // 2400000 ms is 40 minutes of game time in one level.
        if(MathUtil.achievementFlags[1] == 0 && !game.isAchievementQueued(1) && elapsedMs >= 2400000L)
            game.queueAchievement(1);
        if(MathUtil.achievementFlags[2] == 0 && !game.isAchievementQueued(2))
        {
            boolean allComplete = true;
            // Levels count as done when their result is non-zero; the next check needs a 3 on
            // every one of the 48.
            for(int i = 0; i < 48; i++)
                if(MathUtil.levelResults[i] == 0)
                {
                    allComplete = false;
                    break;
                }

            if(allComplete)
                game.queueAchievement(2);
        }
        if(MathUtil.achievementFlags[6] == 0 && !game.isAchievementQueued(6))
        {
            boolean allComplete = true;
            for(int i = 0; i < 48; i++)
                if(MathUtil.levelResults[i] != 3)
                {
                    allComplete = false;
                    break;
                }

            if(allComplete)
                game.queueAchievement(6);
        }
        if(MathUtil.achievementFlags[7] == 0 && !game.isAchievementQueued(7) && MathUtil.totalScore >= 1000000)
            game.queueAchievement(7);
        if(MathUtil.achievementFlags[15] == 0 && !game.isAchievementQueued(15))
        {
            boolean allComplete = true;
            for(int i = 0; i < MathUtil.upgradeProgress.length; i++)
                if(MathUtil.upgradeProgress[i][0] != MathUtil.upgradeProgress[i][1])
                {
                    allComplete = false;
                    break;
                }

            if(allComplete)
                game.queueAchievement(15);
        }
        if(MathUtil.achievementFlags[4] == 0 && !game.isAchievementQueued(4) && MathUtil.statCounters[1] >= 100)
            game.queueAchievement(4);
        if(MathUtil.achievementFlags[10] == 0 && !game.isAchievementQueued(10) && MathUtil.statCounters[2] >= 100)
            game.queueAchievement(10);
        if(MathUtil.achievementFlags[5] == 0 && !game.isAchievementQueued(5) && !failed && phase >= 0 && level > 0)
            game.queueAchievement(5);
        if(MathUtil.achievementFlags[13] == 0 && !game.isAchievementQueued(13) && MathUtil.statCounters[0] >= 500)
            game.queueAchievement(13);
        if(MathUtil.achievementFlags[16] == 0 && !game.isAchievementQueued(16) && phase >= 0 && MathUtil.boughtBoosts[3] == 1)
            game.queueAchievement(16);
        if(MathUtil.achievementFlags[17] == 0 && !game.isAchievementQueued(17) && phase >= 0 && MathUtil.boughtBoosts[1] == 1)
            game.queueAchievement(17);
        if(MathUtil.achievementFlags[3] == 0 && !game.isAchievementQueued(3))
        {
            boolean allComplete = true;
            int total = MathUtil.achievementFlags.length;
            // Achievement 3 is queued once every other achievement is earned or queued.
            for(int i = 0; i < total; i++)
                if(MathUtil.achievementFlags[i] == 0 && i != 3 && !game.isAchievementQueued(i))
                {
                    allComplete = false;
                    break;
                }

            if(allComplete)
                game.queueAchievement(3);
        }
    }

    /**
     * Confirm dialog for upgrading: unitStatus[7] is the slot of the target entity, which is
     * previewed by its status type next to the cost label. The yes and no rects are rebuilt on
     * each draw, and focus id 201 is yes, 200 no.
     */
    private void drawUpgradeConfirm(Graphics graphics, int unitIndex)
    {
        int x = GameCanvas.designWidth - 250 >> 1;
        int y = GameCanvas.designHeight - 200 >> 1;
        MathUtil.plainDialog = true;
        SceneRenderer.drawDialog(graphics, 250, 200, Settings.getString("T118"), 35, 0, false);
        MathUtil.plainDialog = false;
        int unitStatus[] = entities[unitIndex].getStatus();
        SceneRenderer.drawFrame(graphics, 46, 5, x + 60, y + 35);
        int targetStatus[];
        if((targetStatus = entities[unitStatus[7]].getStatus())[0] == 0)
            SceneRenderer.drawFrame(graphics, 1, targetStatus[3] + (targetStatus[6] << 2) + 1, x + 80, y + 50);
        if(targetStatus[0] == 5)
            SceneRenderer.drawFrame(graphics, 5, targetStatus[5] << 2, x + 85, y + 50);
        if(targetStatus[0] == 3)
            SceneRenderer.drawFrame(graphics, 6, targetStatus[3], x + 71, y + 41);
        if(targetStatus[0] == 6)
            SceneRenderer.drawFrame(graphics, 8, targetStatus[3], x + 90, y + 55);
        drawLabel(graphics, unitStatus[4], unitStatus[3], x + 165, y + 125, 9999);
        yesButton = new int[] {
            x + 15, y + 200 - 40, 55, 30
        };
        noButton = new int[] {
            x + 180, y + 200 - 40, 55, 30
        };
        SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == 200 ? 1 : 0), noButton[0], noButton[1]);
        SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == 201 ? 1 : 0), yesButton[0], yesButton[1]);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T114"), noButton[0] + 25, noButton[1] + 5, 17);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T115"), yesButton[0] + 25, yesButton[1] + 5, 17);
    }

    /**
     * textLines is cached until reset to -1, so wrapped text is measured once per hint. The popup
     * is placed near the hint's target and clamped to the screen.
     */
    private void drawHint(Graphics graphics, int hintId, boolean prompt)
    {
        if(textLines == -1)
            textLines = SceneRenderer.drawWrappedText(graphics, Settings.getString((new StringBuffer()).append("T").append(82 + hintId).toString()), 1, 10000, 1000, 17, BoardArt.textWidth, 0);
        // Some languages need a taller gap, font line height plus 2; height is lines times gap
        // plus 60, at least 100, so 3 lines at 20 give 120.
        int lineGap = 20;
        if(Settings.getInt("ILANG", 0) >= 9 && lineGap < MathUtil.fonts[0].getLineHeight() + 2)
            lineGap = MathUtil.fonts[0].getLineHeight() + 2;
        int popupH = textLines * lineGap + 60;
        if(popupH < 100)
            popupH = 100;
        int popupX = MathUtil.hintAnchors[hintId][0];
        int popupY = MathUtil.hintAnchors[hintId][1];
        // Hints about moving units follow their target: board-relative finds add origin, and
        // screen-relative finds use fixed offsets. Each branch needs its target to exist, which
        // the tutorial triggers in update check first.
        if(hintId == 1)
        {
            int pos[] = findUnitPosition(0);
            popupX = pos[0] + origin[0] + 10;
            popupY = (pos[1] + origin[1]) - 24;
        } else
        if(hintId >= 20 && hintId <= 22)
        {
            int pos[] = findUnitPosition(hintId - 20);
            popupX = pos[0] + origin[0] + 10;
            popupY = (pos[1] + origin[1]) - 24;
        } else
        if(hintId == 3)
        {
            int pos[] = findSpecialItem(6);
            popupX = pos[0] + 20;
            popupY = pos[1] + 17;
        } else
        if(hintId == 11 || hintId == 12 || hintId == 13)
        {
            int pos[] = findUnitOfKind(5);
            popupX = pos[0] + origin[0] + 10;
            popupY = (pos[1] + origin[1]) - 25;
        } else
        if(hintId == 23 || hintId == 24)
        {
            int pos[] = findUnitOfKind(hintId - 23 + 3);
            popupX = pos[0] + origin[0] + 10;
            popupY = (pos[1] + origin[1]) - 25;
        } else
        if(hintId == 17)
        {
            int pos[] = findUnitByIndex(0);
            popupX = pos[0] + 40;
            popupY = pos[1] + 40;
        } else
        if(hintId >= 25 && hintId <= 30)
        {
            int pos[] = findUnitByIndex(hintId - 25);
            popupX = pos[0] + 40;
            popupY = pos[1] + 40;
        } else
        if(hintId == 18)
        {
            int pos[] = findActiveItem();
            popupX = pos[0];
            popupY = pos[1] + 10;
            if(pos[2] == 1)
            {
                if(pos[0] < GameCanvas.designWidth >> 1)
                    popupX += 30;
                else
                    popupX += 10;
            } else
            {
                popupX += 20;
            }
        }
        int popup[];
        // placePopup returns the popup's x and y, its arrow frame, and the arrow's base point.
        int innerX = (popup = MathUtil.placePopup(popupX, popupY, 250, popupH))[3];
        int innerY = popup[4];
        // Clamping keeps the popup on screen: left and top are pinned at 0, and right and bottom
        // leave a 5-pixel margin.
        if(popup[0] < 0)
            popup[0] = 0;
        if(popup[1] < 0)
            popup[1] = 0;
        if(popup[0] + 250 > GameCanvas.designWidth)
            popup[0] = (GameCanvas.designWidth - 5 - 250);
        if(popup[1] + popupH > GameCanvas.designHeight)
            popup[1] = (GameCanvas.designHeight - 5 - popupH);
        SceneRenderer.drawDialogAt(graphics, 250, popupH, null, 35, 1, popup, false);
        SceneRenderer.drawWrappedText(graphics, Settings.getString((new StringBuffer()).append("T").append(82 + hintId).toString()), 1, popup[0] + 125, popup[1] + 10, 17, BoardArt.textWidth, 0);
        okButton = ((new int[] {
            popup[0] + 97, popup[1] + popupH - 45, 55, 30
        }));
        SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == -1 ? 0 : 1), okButton[0], okButton[1]);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T5"), popup[0] + 125, popup[1] + popupH - 45 + 5, 17);
        // The arrow bobs with pauseTicks, which advance while the hint keeps the game paused.
        int arrowPos[] = MathUtil.arrowOffset(pauseTicks, popup[2]);
        SceneRenderer.drawFrame(graphics, 41, popup[2], innerX + arrowPos[0], innerY + arrowPos[1]);
    }

    /**
     * Marks the hint as seen at once, so it never fires again, and records the time that spaces
     * out the next one.
     */
    private void startTutorial(int flag)
    {
        activeItem = flag;
        setPaused(true);
        MathUtil.tutorialSeen[flag] = 1;
        lastEventTime = elapsedMs;
    }

    /**
     * Also sets bonusHint, which keeps the level from counting toward achievement 8; a flash
     * already running is not restarted.
     */
    public final void flashSlot(int slot)
    {
        bonusHint = true;
        if(flashTimers[slot] == 0)
            flashTimers[slot] = 30;
    }

    private void drawFlashes(Graphics graphics)
    {
        for(int i = 0; i < flashTimers.length; i++)
            if(flashTimers[i] > 0)
            {
                // Flashes jitter by a pixel every other frame, slot 1 mirrored sideways, and use
                // the alternate frame on their first and last tick.
                int offset = animTick % 2;
                int offsetY = offset;
                if(i == 1)
                    offset = -offset;
                int part = i;
                if(flashTimers[i] < 2 || flashTimers[i] > 29)
                    part += 2;
                SceneRenderer.drawFrame(graphics, 43, part, MathUtil.hintAnchors[i + 32][0] + offset, MathUtil.hintAnchors[i + 32][1] + offsetY);
                flashTimers[i]--;
            }

    }

    /**
     * k picks the dialog to test: 0 returns the pause-menu index, 1 and 2 the panel OK, 3 the hint
     * OK, 4 the goals close button (each 0 on a hit), 5 and 6 yes 201 or no 200, and 7 only yes. A
     * miss returns -1.
     */
    public final int hitButton(int i, int j, int k)
    {
        if(k == 0)
        {
            for(int ab = 0; ab < menuButtons.length; ab++)
                if(isInside(i, j, menuButtons[ab]))
                {
                    Sound.play(MathUtil.effectSound);
                    return ab;
                }

        } else
        if(k == 1 && panelOkButton != null)
        {
            if(isInside(i, j, panelOkButton))
                return 0;
        } else
        if(k == 2 && panelOkButton != null)
        {
            if(isInside(i, j, panelOkButton))
                return 0;
        } else
        if(k == 3 && okButton != null)
        {
            if(isInside(i, j, okButton))
            {
                Sound.play(MathUtil.effectSound);
                return 0;
            }
        } else
        if(k == 4 && closeButton != null)
        {
            if(isInside(i, j, closeButton))
                return 0;
        } else
        if(k == 5)
        {
            if(isInside(i, j, yesButton))
                return 201;
            if(isInside(i, j, noButton))
                return 200;
        } else
        if(k == 6)
        {
            if(isInside(i, j, yesButton))
                return 201;
            if(isInside(i, j, noButton))
                return 200;
        } else
        if(k == 7 && isInside(i, j, yesButton))
            return 201;
        return -1;
    }

    private static boolean isInside(int x, int y, int rect[])
    {
        if(!SceneRenderer.isNear(x, y, rect))
            return false;
        return true;
    }

    /**
     * Routes a tap by priority: an open market takes it all, then the goals button, the pause
     * button during play, debug zones, and finally the entities.
     */
    public final void handleTouch(int x, int y)
    {
        touchActive = true;
        touchX = x;
        touchY = y;
        int count;
        if(marketOpen)
        {
            // Slot 4 is the trade building, which handles the market's own buttons.
            entities[4].touch(x, y);
            return;
        }
        if(isInside(x, y, goalsButton))
        {
            goalsOpen = true;
            setPaused(true);
            return;
        }
        if(phase == -1 && isInside(x, y, pauseButton))
        {
            pauseMenuOpen = true;
            MathUtil.stopSound();
            MathUtil.gameActive = false;
            setPaused(true);
            return;
        }
        if(Settings.debugMode)
        {
            // Debug taps can finish the level at once, the same way updateWaves does, or add 20000
            // coins.
            if(isInside(x, y, new int[] {
                0, GameCanvas.designHeight - 50, 50, 50
            }))
            {
                introShown = false;
                goalsOpen = false;
                marketOpen = false;
                pauseMenuOpen = false;
                activeItem = -1;
                textLines = -1;
                MathUtil.infoEntity = -1;
                phase = 10;
                return;
            }
            if(isInside(x, y, new int[] {
                0, GameCanvas.designHeight >> 1, 50, 50
            }))
            {
                coins += 20000;
                return;
            }
        }
        pressed = false;
        // Entities are tried from the highest slot down and the loop keeps going after a hit, so
        // several can respond to one tap; a hit Upgrade ends it.
        count = entities.length - 1;
        for(int i = count; i >= 0; i--)
        {
            if(entities[i] == null || !entities[i].touch(x, y))
                continue;
            if((entities[i] instanceof Upgrade))
                return;
            if((entities[i] instanceof Enemy) && ((Enemy)entities[i]).type == 5)
                touchActive = false;
            else
            if((entities[i] instanceof TimedItem) && ((TimedItem)entities[i]).done)
            {
                collectItem(i);
                actionTaken = true;
                pressed = true;
                touchActive = false;
            }
        }

    }

    /**
     * One game tick: checks stored counters, runs the results countdown, resolves collisions,
     * advances entities by real elapsed time while unpaused, refreshes goals, and may start at
     * most one tutorial hint.
     */
    public final void update()
    {
        if(!paused)
            animTick++;
        else
            pauseTicks++;
        // randomValue, or a quarter of trialLimit if that is larger, is the default for a counter
        // not yet stored.
        randomValue = randomNext();
        // Each stored counter is decremented; once one runs out the game is stopped.
        for(int i = 0; i < MathUtil.counterKeys.length; i++)
            if((randomRoll = Settings.getInt(MathUtil.counterKeys[i], Math.max(Math.abs(randomValue), MathUtil.trialLimit >> 2))) > 0)
            {
                // Each tick removes 50 and, when trackRemaining is set, lowers remainingTime to
                // the smallest value seen.
                randomRoll -= 50;
                if(MathUtil.trackRemaining && randomRoll < MathUtil.remainingTime)
                    MathUtil.remainingTime = randomRoll > 0 ? randomRoll : 0L;
                if(randomRoll <= 0)
                {
                    randomRoll = randomNext() >> 2;
                    if(MathUtil.counterKeys[i].equals(MathUtil.trialKey))
                        try
                        {
                            try
                            {
                                Thread.sleep(50L);
                            }
                            catch(Exception exception3) { }
                            if(MathUtil.accountInfo != null && Verifier.verify(MathUtil.accountInfo[2], (new StringBuffer()).append(MathUtil.accountInfo[3]).append(MathUtil.deviceId()).toString()))
                            {
                                Settings.setValue("DDMGU", "DDMGU");
                                MathUtil.accountInfo[1] = Settings.transform(Settings.lookup(MathUtil.accountTemplates[1], true));
                            } else
                            {
                                if(MathUtil.accountInfo == null)
                                    MathUtil.accountInfo = new String[6];
                                MathUtil.accountInfo[1] = Settings.transform(Settings.lookup(MathUtil.accountTemplates[2], true));
                            }
                            MathUtil.accountInfo[0] = Settings.lookup(MathUtil.accountTemplates[0], true);
                            MathUtil.accountInfo[4] = null;
                            MathUtil.accountInfo[5] = Settings.lookup(MathUtil.accountTemplates[3], true);
                        }
                        catch(Exception exception4) { }
                    // When a counter runs out, the time is stored, the screen pauses and state 99
                    // is requested.
                    lastSaveTime = System.currentTimeMillis();
                    setPaused(true);
                    game.setState(99);
                    return;
                }
                // The lowered value is kept in counterValues under the same key.
                MathUtil.counterValues.put(MathUtil.counterKeys[i], (new StringBuffer()).append("").append(randomRoll).toString());
            }

        if(MathUtil.messageShown || MathUtil.promoShown)
            return;
        // Counting down to the results closes every panel on each tick; at 0 the music stops and
        // the star jingle plays once: sound 2 for 1 star, 8 for 2, 7 for 3.
        if(phase > 0)
        {
            phase--;
            activeItem = -1;
            textLines = -1;
            marketOpen = false;
            introShown = false;
            goalsOpen = false;
            pauseMenuOpen = false;
            MathUtil.infoEntity = -1;
            if(phase == 0)
            {
                MathUtil.stopSound();
                MathUtil.gameActive = false;
                if(!rewardShown)
                {
                    if(stats[4] == 1)
                        MathUtil.playSound(2, false);
                    else
                    if(stats[4] == 2)
                        MathUtil.playSound(8, false);
                    else
                    if(stats[4] == 3)
                        MathUtil.playSound(7, false);
                    rewardShown = true;
                }
                setPaused(true);
            }
        }
        resolveCollisions();
        checkAchievements(true);
        if(!paused)
        {
            // dt is real time since the last tick, so update rate does not change game speed.
            int dt = (int)(System.currentTimeMillis() - lastTickMs);
            elapsedMs += dt;
            spawnTimedUnits(elapsedMs);
            int count = entities.length;
            for(int i = 0; i < count; i++)
                if(entities[i] != null)
                {
                    entities[i].update(dt);
                    // Finished entities are removed: coin enemies first free any enemy targeting
                    // them, and timed items leave a burst effect.
                    if(entities[i].isFinished())
                    {
                        if((entities[i] instanceof Enemy) && ((Enemy)entities[i]).type == 5)
                            releaseSlot(i);
                        if((entities[i] instanceof TimedItem))
                            addEffect(new int[] {
                                7, entities[i].x, entities[i].y
                            });
                        entities[i] = null;
                    }
                }

            lastTickMs = System.currentTimeMillis();
        }
        updateWaves();
        // Tutorials start only during play with no hint, panel, message or confirm open.
        if(activeItem != -1 || introShown || MathUtil.messageShown || MathUtil.infoEntity != -1 || pauseMenuOpen || phase != -1 || MathUtil.promoShown)
            return;
        // Most triggers also wait 3 or 5 seconds of game time after the last hint, and each
        // started hint returns, so at most one starts per tick.
        int timeSince = (int)(elapsedMs - lastEventTime);
        if(MathUtil.tutorialSeen[0] == 0 && elapsedMs > 3000L)
        {
            startTutorial(0);
            return;
        }
        if(MathUtil.tutorialSeen[20] == 0 && timeSince > 3000 && findUnitPosition(0) != null)
        {
            startTutorial(20);
            return;
        }
        // Hints 1 to 5 form a chain, each needing the one before it to have been seen.
        if(MathUtil.tutorialSeen[1] == 0 && MathUtil.tutorialSeen[0] == 1 && timeSince > 3000 && findUnitPosition(0) != null)
        {
            startTutorial(1);
            return;
        }
        if(MathUtil.tutorialSeen[2] == 0 && MathUtil.tutorialSeen[1] == 1 && timeSince > 3000)
        {
            startTutorial(2);
            return;
        }
        if(MathUtil.tutorialSeen[3] == 0 && MathUtil.tutorialSeen[2] == 1 && timeSince > 3000)
        {
            int itemInfo[];
            if((itemInfo = findSpecialItem(6)) != null && itemInfo[2] == 6)
                startTutorial(3);
            return;
        }
        if(MathUtil.tutorialSeen[4] == 0 && MathUtil.tutorialSeen[3] == 1 && timeSince > 3000)
        {
            startTutorial(4);
            return;
        }
        if(MathUtil.tutorialSeen[5] == 0 && MathUtil.tutorialSeen[4] == 1 && ((ResourceWorker)entities[2]).timer == 0 && timeSince > 3000)
        {
            startTutorial(5);
            return;
        }
        if(MathUtil.tutorialSeen[7] == 0 && timeSince > 5000 && level == 1 && !((ResourceTrade)entities[4]).active)
        {
            startTutorial(7);
            return;
        }
        if(MathUtil.tutorialSeen[8] == 0 && timeSince > 5000 && level == 1 && ((UpgradeState)entities[0]).totalCost > 0 && effects[0] == null)
        {
            startTutorial(8);
            return;
        }
        if(MathUtil.tutorialSeen[9] == 0 && MathUtil.tutorialSeen[8] == 1 && ((UpgradeState)entities[0]).totalCost > 0 && marketOpen)
        {
            startTutorial(9);
            return;
        }
        if(MathUtil.tutorialSeen[10] == 0 && MathUtil.tutorialSeen[9] == 1 && marketOpen && activeItem == -1)
        {
            startTutorial(10);
            return;
        }
        if(MathUtil.tutorialSeen[11] == 0 && findUnitOfKind(5) != null)
        {
            startTutorial(11);
            return;
        }
        if(MathUtil.tutorialSeen[12] == 0 && MathUtil.tutorialSeen[11] == 1 && activeItem == -1 && findUnitOfKind(5) != null)
        {
            startTutorial(12);
            return;
        }
        // Hint 13 waits for a landed type-5 enemy whose status [12] is non-zero.
        if(MathUtil.tutorialSeen[13] == 0 && activeItem == -1 && findUnitOfKind(5) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitOfKind(5))[2] != 0)
                startTutorial(13);
            return;
        }
        if(MathUtil.tutorialSeen[17] == 0 && coins >= 200 && findUnitByIndex(0) != null)
        {
            startTutorial(17);
            return;
        }
        if(MathUtil.tutorialSeen[18] == 0 && findActiveItem() != null)
        {
            startTutorial(18);
            return;
        }
        if(MathUtil.tutorialSeen[19] == 0 && !((UpgradeState)entities[0]).canAfford)
        {
            startTutorial(19);
            return;
        }
        if(MathUtil.tutorialSeen[21] == 0 && timeSince > 5000 && findUnitPosition(1) != null)
        {
            startTutorial(21);
            return;
        }
        if(MathUtil.tutorialSeen[22] == 0 && timeSince > 5000 && findUnitPosition(2) != null)
        {
            startTutorial(22);
            return;
        }
        if(MathUtil.tutorialSeen[23] == 0 && timeSince > 5000 && findUnitOfKind(3) != null)
        {
            startTutorial(23);
            return;
        }
        if(MathUtil.tutorialSeen[24] == 0 && timeSince > 5000 && findUnitOfKind(4) != null)
        {
            startTutorial(24);
            return;
        }
        // Hints 25 to 30 fire for unit buildings of subtypes 0 to 5 once their category is above
        // 0.
        if(MathUtil.tutorialSeen[25] == 0 && timeSince > 5000 && findUnitByIndex(0) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitByIndex(0))[2] > 0)
                startTutorial(25);
            return;
        }
        if(MathUtil.tutorialSeen[26] == 0 && timeSince > 5000 && findUnitByIndex(1) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitByIndex(1))[2] > 0)
                startTutorial(26);
            return;
        }
        if(MathUtil.tutorialSeen[27] == 0 && timeSince > 5000 && findUnitByIndex(2) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitByIndex(2))[2] > 0)
                startTutorial(27);
            return;
        }
        if(MathUtil.tutorialSeen[28] == 0 && timeSince > 5000 && findUnitByIndex(3) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitByIndex(3))[2] > 0)
                startTutorial(28);
            return;
        }
        if(MathUtil.tutorialSeen[29] == 0 && timeSince > 5000 && findUnitByIndex(4) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitByIndex(4))[2] > 0)
                startTutorial(29);
            return;
        }
        if(MathUtil.tutorialSeen[30] == 0 && timeSince > 5000 && findUnitByIndex(5) != null)
        {
            int targetInfo[];
            if((targetInfo = findUnitByIndex(5))[2] > 0)
                startTutorial(30);
            return;
        }
        if(MathUtil.tutorialSeen[31] == 0 && ((ResourceWorker)entities[2]).level == 5 && ((ResourceWorker)entities[2]).animFrame == 0)
            startTutorial(31);
    }

    /**
     * Draws one frame in layers: background, shadows, heat grid, fixed buildings and depth-sorted
     * entities, HUD, effects, then the open panels in a fixed order so that later ones sit on top.
     */
    public final void paint(Graphics graphics)
    {
        // With cacheBackground, the background is drawn into an image once and blitted every frame
        // after that.
        if(MathUtil.cacheBackground)
        {
            if(game.backgroundCache == null)
            {
                game.backgroundCache = Image.createImage(GameCanvas.designWidth, GameCanvas.designHeight);
                drawBackground(game.backgroundCache.getGraphics());
            }
            graphics.drawImage(game.backgroundCache, 0, 0, 0);
        } else
        {
            drawBackground(graphics);
        }
        // Gathers the used slots from 8 on and counts timed items of kinds 0 to 5 for the
        // tie-break pass.
        int timedCount = 0;
        int m = 0;
        int order[] = new int[entities.length - 8];
        int l;
        for(l = 8; l < entities.length; l++)
            if(entities[l] != null)
            {
                order[m++] = l;
                int kind;
                if((entities[l] instanceof TimedItem) && (kind = ((TimedItem)entities[l]).kind) >= 0 && kind <= 5)
                    timedCount++;
            }

        // Sort by y so lower entities are drawn over higher ones; items count as 60 pixels higher.
        for(int i = 0; i < m - 1; i++)
        {
            // Selection sort by y, so lower entities draw later and appear in front; timed items
            // count as 60 pixels higher, so an item at y 100 draws before a unit at y 50.
            for(int k = i + 1; k < m; k++)
            {
                int yA = entities[order[i]].y;
                int yB = entities[order[k]].y;
                if(entities[order[i]] instanceof TimedItem)
                    yA -= 60;
                if(entities[order[k]] instanceof TimedItem)
                    yB -= 60;
                if(yA > yB)
                {
                    int tmp = order[i];
                    order[i] = order[k];
                    order[k] = tmp;
                }
            }

        }

        if(timedCount > 0)
        {
            int timedSlots[] = new int[timedCount];
            int n = 0;
            for(int i = 0; i < order.length; i++)
                if((entities[order[i]] instanceof TimedItem) && (l = ((TimedItem)entities[order[i]]).kind) >= 0 && l <= 5)
                    timedSlots[n++] = i;

            // Items of kinds 0 to 5 on the same row are reordered so that the one further right
            // draws first.
            for(int i = 0; i < timedSlots.length - 1; i++)
                for(int k = i + 1; k < timedSlots.length; k++)
                    if(entities[order[timedSlots[i]]].y == entities[order[timedSlots[k]]].y && entities[order[timedSlots[i]]].x < entities[order[timedSlots[k]]].x)
                    {
                        int tmp = order[timedSlots[i]];
                        order[timedSlots[i]] = order[timedSlots[k]];
                        order[timedSlots[k]] = tmp;
                    }

        }
        // The array is trimmed to the m used entries.
        int sortedIds[] = new int[timedCount + m - timedCount];
        for(int i = 0; i < m; i++)
            sortedIds[i] = order[i];

        order = sortedIds;
        // Shadows are drawn first for status types 1 and 9, at their status [4] y, so every sprite
        // covers them.
        for(int i = 0; i < entities.length; i++)
        {
            if(entities[i] == null)
                continue;
            int status[];
            if((status = entities[i].getStatus())[0] == 1 || status[0] == 9)
                SceneRenderer.drawFrame(graphics, imageIds[status[3]], 1, status[1] + origin[0] - boardPos[status[3]][0], status[4] + origin[1] - boardPos[status[3]][1]);
        }

        int gridCells[][] = ((HeatGrid)entities[6]).cells;
        // Heat grid of 10 by 10 cells; a cell value v picks frame (v - 1) / 4, so 9 gives frame 2.
        for(int row = 0; row < 10; row++)
            for(int col = 0; col < 10; col++)
                if(gridCells[row][col] != 0)
                    SceneRenderer.drawFrame(graphics, 22, gridCells[row][col] - 1 >> 2, row * 30 + ((HeatGrid)entities[6]).x, col * cellSize + entities[6].y);

        // Slots 2 and 3, and slot 7 when present, draw beneath the moving entities; the rest of
        // slots 0 to 7 draw above them.
        drawSprite(graphics, 2);
        drawSprite(graphics, 3);
        boolean isPreDrop = true;
        if(entities[7] != null)
        {
            drawSprite(graphics, 7);
            isPreDrop = false;
        }
        int total = order.length;
        for(int i = 0; i < total; i++)
            if(entities[order[i]] != null)
                drawSprite(graphics, order[i]);

        for(int i = 0; i < 8; i++)
            if(entities[i] != null && i != 2 && i != 3 && (i != 7 || i == 7 && isPreDrop))
                drawSprite(graphics, i);

        int currentPhase = 2;
        int nextPhase = 0;
        boolean warning = false;
        // The timer shows the current time-limit stage and the next limit, and blinks through 12
        // frames in the last 20 seconds before it.
        if(elapsedMs < phaseOneTime)
        {
            nextPhase = phaseOneTime;
            if(elapsedMs > phaseOneTime - 20000)
                warning = true;
            currentPhase = 0;
        } else
        if(elapsedMs < phaseTwoTime)
        {
            nextPhase = phaseTwoTime;
            if(elapsedMs > phaseTwoTime - 20000)
                warning = true;
            currentPhase = 1;
        }
        for(int i = 0; i < waves.length; i++)
        {
            // Badges slide 8 pixels per frame toward their target y and sit in 40-pixel columns
            // from the right edge.
            waves[i][4] = SceneRenderer.moveTowards(waves[i][4], waves[i][5], 8);
            int y = waves[i][4];
            int wx = GameCanvas.designWidth - (i + 1) * 40 - 1;
            SceneRenderer.drawFrame(graphics, 32, 0, wx, y);
            SceneRenderer.drawFrame(graphics, 11, waves[i][0], wx + 10, y);
            if(waves[i][4] != -10)
            {
                MathUtil.fonts[2].drawText(graphics, formatCount(waves[i][2], 1000), wx + 5, y + 23, 20);
                MathUtil.fonts[2].drawText(graphics, (new StringBuffer()).append("/").append(formatCount(waves[i][1], 1000)).toString(), wx + 38, y + 33, 24);
            }
        }

        SceneRenderer.drawFrame(graphics, 31, currentPhase, GameCanvas.designWidth - 171, 0);
        int timerframe = 3;
        if(warning)
            timerframe += animTick % 12;
        SceneRenderer.drawFrame(graphics, 31, timerframe, GameCanvas.designWidth - 171, 0);
        MathUtil.fonts[1].drawText(graphics, SceneRenderer.formatTime(elapsedMs), GameCanvas.designWidth - 95, -1, 24);
        if(nextPhase != 0)
            MathUtil.fonts[1].drawText(graphics, SceneRenderer.formatTime(nextPhase), GameCanvas.designWidth - 15, -1, 24);
        SceneRenderer.drawFrame(graphics, 26, animTick % 8, 52, GameCanvas.designHeight - 52);
        MathUtil.fonts[1].drawText(graphics, (new Integer(coins)).toString(), 75, GameCanvas.designHeight - 55, 0);
        int resourceInfo[];
        if(entities[4] != null && (resourceInfo = ((ResourceTrade)entities[4]).getProgressInfo()) != null)
        {
            // The trade bar fills 130 pixels by percentage, so 50 gives 65, and the reward text
            // sits left or right of the fill by resourceInfo[2].
            int fillWidth = 130 * resourceInfo[0] / 100;
            SceneRenderer.drawFrame(graphics, 9, resourceInfo[1] + 1, layoutTable[11][0] + 140 - fillWidth, layoutTable[11][1] + 30 + resourceInfo[3]);
            if(resourceInfo[2] == 0)
                MathUtil.fonts[2].drawText(graphics, (new Integer(((ResourceTrade)entities[4]).pendingReward)).toString(), layoutTable[11][0] + 140 - fillWidth + 27, layoutTable[11][1] + 36 + resourceInfo[3], 20);
            else
                MathUtil.fonts[2].drawText(graphics, (new Integer(((ResourceTrade)entities[4]).pendingReward)).toString(), layoutTable[11][0] + 140 - fillWidth - 1, layoutTable[11][1] + 36 + resourceInfo[3], 24);
        }
        // A tap queued while paused with the market open is passed to the trade building here and
        // cleared, so it is handled only once.
        if(paused && marketOpen && touchX != -1)
        {
            ((ResourceTrade)entities[4]).onTouch(touchX, touchY);
            touchX = -1;
        }
        drawEffects(graphics);
        drawFlashes(graphics);
        if(flashFrames != -1)
        {
            SceneRenderer.drawFrame(graphics, 34, 7 - flashFrames, GameCanvas.designWidth - 140, 0);
            flashFrames--;
        }
        if(marketOpen)
            drawMarketPanel(graphics);
        if(introShown)
            drawIntroPanel(graphics);
        if(phase == 0)
            drawResultsPanel(graphics);
        if(pauseMenuOpen)
            drawPauseMenu(graphics);
        if(activeItem != -1)
            drawHint(graphics, activeItem, false);
        if(goalsOpen)
            drawGoalsPanel(graphics);
        if(MathUtil.infoEntity != -1)
            drawUpgradeConfirm(graphics, MathUtil.infoEntity);
        if(MathUtil.messageShown)
            drawMessage(graphics, MathUtil.messageType);
        if(MathUtil.promoShown)
            drawPromo(graphics, MathUtil.promoType);
    }

    /**
     * Draws the static layer: scene overlay, trade bar base, building bases with an extra overlay
     * when their status [6] is set, and five toolbar tiles whose second frame set depends on
     * options[2].
     */
    private void drawBackground(Graphics graphics)
    {
        SceneRenderer.drawOverlay(graphics, 0, -MathUtil.scrollOffset, 0);
        SceneRenderer.drawFrame(graphics, 9, 0, layoutTable[11][0], layoutTable[11][1]);
        for(int i = 0; i < 6; i++)
        {
            if(slotIndices == null || slotIndices[i] == 0)
                continue;
            int entityIndex = slotIndices[i];
            int status[];
            if((status = entities[entityIndex].getStatus())[0] == 0)
            {
                SceneRenderer.drawFrame(graphics, 39, status[9], 0, 0);
                if(status[6] != 0)
                    SceneRenderer.drawFrame(graphics, 1, 126, status[1], status[2]);
            }
        }

        int rowOffset = MathUtil.options[2] == 0 ? 15 : 20;
        for(int i = 0; i < 5; i++)
        {
            int x = 41 * i;
            SceneRenderer.drawFrame(graphics, 14, i, x, 0);
            if(i < 3)
                SceneRenderer.drawFrame(graphics, 14, i + rowOffset, x, 0);
            else
                SceneRenderer.drawFrame(graphics, 14, rowOffset + 0, x, 0);
        }

    }

    /**
     * Message dialog by type: 1, 2, 6 and 8 offer yes and no, the rest a single centered OK.
     * yesButton holds the OK rect too, so hitButton modes 5 to 7 catch it.
     */
    private void drawMessage(Graphics graphics, int type)
    {
        String title;
        if(type == 6)
            title = Settings.getString("T48");
        else
        if(type == 8)
            title = Settings.getString("ONLINE");
        else
            title = Settings.getString("M8");
        int[] panel = SceneRenderer.drawDialog(graphics, 350, 250, title, 35, 0, false);
        int baseX = panel[0];
        int baseY = panel[1];
        String body = " ";
        if(type == 1)
        {
            if(Settings.useSmsText)
                body = Settings.getString("SCR_SMS_QWE");
            else
                body = Settings.getString("GTSQ");
            // Type 1 replaces the %ss% marker with the chosen number or the default one, and %pr%
            // with the price text.
            int pos;
            if((pos = body.indexOf("%ss%")) != -1)
                if(MathUtil.smsMode == 1)
                    body = (new StringBuffer()).append(body.substring(0, pos)).append("").append(MathUtil.smsNumbers[MathUtil.smsIndex].number).append(body.substring(pos + "%ss%".length())).toString();
                else
                    body = (new StringBuffer()).append(body.substring(0, pos)).append("").append(MathUtil.defaultSmsNumber).append(body.substring(pos + "%ss%".length())).toString();
            int pos2;
            if((pos2 = body.indexOf("%pr%")) != -1)
                body = (new StringBuffer()).append(body.substring(0, pos2)).append(Settings.getString("SCR_SMS_PR")).append(body.substring(pos2 + "%pr%".length())).toString();
        } else
        if(type == 2)
            body = Settings.getString("VIPREG");
        else
        if(type == 3 || type == 7)
            body = Settings.getString((new StringBuffer()).append("er").append(Menu.errorCode).toString());
        else
        if(type == 4)
            body = Settings.getString("sms_ok");
        else
        if(type == 5)
            body = Settings.getString("sms_fail");
        else
        if(type == 6)
            body = Settings.getString("T170");
        else
        if(type == 8)
            body = Settings.getString("XSIP");
        textLines = SceneRenderer.drawWrappedText(graphics, body, 0, baseX + 175, baseY + 30, 17, 320, 0);
        if(type == 1 || type == 2 || type == 6 || type == 8)
        {
            yesButton = new int[] {
                baseX + 27, (baseY + 250 - 40) - 15, 55, 30
            };
            noButton = new int[] {
                baseX + 350 - 27 - 55, (baseY + 250 - 40) - 15, 55, 30
            };
            SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == 200 ? 1 : 0), noButton[0], noButton[1]);
            SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == 201 ? 1 : 0), yesButton[0], yesButton[1]);
            MathUtil.fonts[1].drawText(graphics, Settings.getString("T114"), noButton[0] + 25, noButton[1] + 5, 17);
            MathUtil.fonts[1].drawText(graphics, Settings.getString("T115"), yesButton[0] + 25, yesButton[1] + 5, 17);
        } else
        {
            int buttonX = GameCanvas.designWidth - 55 >> 1;
            yesButton = new int[] {
                buttonX, (baseY + 250 - 40) - 15, 55, 30
            };
            SceneRenderer.drawFrame(graphics, 37, 5 + (MathUtil.focusedButton == 201 ? 1 : 0), yesButton[0], yesButton[1]);
            MathUtil.fonts[1].drawText(graphics, Settings.getString("T5"), yesButton[0] + 25, yesButton[1] + 5, 17);
        }
    }

    /**
     * nextInt() % 30111 lies from -30110 to 30110, so the result lies from 260766 to 320986,
     * always positive before Math.abs.
     */
    static int randomNext()
    {
        return Math.abs((new Random()).nextInt() % 30111 + 290876);
    }

    /**
     * Promo dialog: a centered badge with an icon that animates on pauseTicks, a FREE4 or FREE5
     * text, T119 below it placed by the first text's line count, and wide 116-pixel yes and no
     * buttons.
     */
    private void drawPromo(Graphics graphics, int promoKind)
    {
        int[] panel = SceneRenderer.drawDialog(graphics, 500, 330, null, 35, 0, false);
        int baseX = panel[0];
        int baseY = panel[1];
        int iconFrame = promoKind == 3 ? 23 : 24;
        int size[] = SceneRenderer.getPartExtent(37, 4);
        int isize[] = SceneRenderer.getPartExtent(iconFrame, 2);
        SceneRenderer.drawFrame(graphics, 37, 4, baseX + 250 - (size[0] >> 1), baseY + 30);
        int dx = isize[0] >> 1;
        int dy = size[1] - isize[1] >> 1;
        SceneRenderer.drawFrame(graphics, iconFrame, 1, baseX + 250 - dx, baseY + 30 + dy);
        SceneRenderer.drawFrame(graphics, iconFrame, 2 + (pauseTicks % 8 >> 1), baseX + 250 - dx, baseY + 30 + dy);
        String body = Settings.getString((new StringBuffer()).append("FREE").append(promoKind != 3 ? "5" : "4").toString());
        int endY = SceneRenderer.drawWrappedText(graphics, body, 0, baseX + 250, baseY + 30 + (size[1] + (isize[1] >> 1)), 17, 470, 0);
        endY += 2;
        // The second text starts the first text's line count plus 2 line heights below it.
        int space = (MathUtil.fonts[0].getLineHeight() + MathUtil.fonts[0].baselineOffset) * endY;
        SceneRenderer.drawWrappedText(graphics, Settings.getString("T119"), 3, baseX + 250, (baseY + 30 + (size[1] + (isize[1] >> 1))) - -space, 17, 470, 0);
        yesButton = new int[] {
            baseX + 27, (baseY + 330 - 40) - 15, 116, 30
        };
        noButton = new int[] {
            (baseX + 500 - 27) - 116, (baseY + 330 - 40) - 15, 116, 30
        };
        SceneRenderer.drawFrame(graphics, 37, 7 + (MathUtil.focusedButton == 200 ? 1 : 0), noButton[0], noButton[1]);
        SceneRenderer.drawFrame(graphics, 37, 7 + (MathUtil.focusedButton == 201 ? 1 : 0), yesButton[0], yesButton[1]);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T114"), noButton[0] + 58, noButton[1] + 5, 17);
        MathUtil.fonts[1].drawText(graphics, Settings.getString("T115"), yesButton[0] + 58, yesButton[1] + 5, 17);
    }

    public int level;
    private int unlockLevel;
    private int freeSlot;
    public int coins;
    /**
     * Set when the last tap collected a finished item.
     */
    public boolean pressed;
    private boolean paused;
    private boolean bonusHint;
    private boolean scoreBonus;
    /**
     * Real time of the last tick or resume, from which update measures dt.
     */
    private long lastTickMs;
    /**
     * Status [3] of the last type-4 entity drawn, which findActiveItem needs to be 1.
     */
    private int lastLevel;
    private int[] slotIndices;
    public boolean selected;
    /**
     * Last tap position; touchX is reset to -1 once the market has taken it.
     */
    public int touchY;
    public int touchX;
    public boolean goalsOpen;
    private int[] pauseButton;
    private int[] goalsButton;
    private int[] closeButton;
    /**
     * Heat grid rectangle {x, y, width, height}, saved with the level because board-relative
     * drawing depends on it.
     */
    public int origin[];
    static byte encodedB[] = {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114
    };
    static byte encodedC[] = {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110
    };
    static byte encodedD[] = {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75
    };
    static byte encodedE[] = {
        109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 
        111, 114, 109
    };
    static byte encodedF[] = {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110
    };
    static byte encodedG[] = {
        77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67
    };
    static byte encodedH[] = {
        77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101
    };
    static byte encodedI[] = {
        77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76
    };
    static byte encodedJ[] = {
        77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80
    };
    static byte encodedL[] = {
        47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 
        77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 
        70
    };
    static byte encodedM[] = {
        102, 105, 108, 101, 58, 47, 47
    };
    static byte encodedN[] = {
        104, 116, 116, 112, 58, 47, 47
    };
    static byte encodedO[] = {
        104, 116, 116, 112, 115, 58, 47, 47
    };
    static byte encodedP[] = {
        65, 67, 68, 70, 78
    };
    /**
     * Set to the current time when a stored counter runs out.
     */
    public static long lastSaveTime = -57685L;
    public static String loginFields[] = null;
    static int randomSeeds[];
    private static int randomValue;
    private static int randomRoll;

    /**
     * Fills randomSeeds with six halved values from randomNext and sets the first randomValue when
     * the class loads.
     */
    static 
    {
        byte encodedA[] = {
            77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101
        };
        byte encodedK[] = {
            15, 18, 81, 9, 14, 21, 34, 30, 97, 17
        };
        randomSeeds = (new int[] {
            randomNext() >> 1, randomNext() >> 1, randomNext() >> 1, randomNext() >> 1, randomNext() >> 1, randomNext() >> 1
        });
        randomValue = randomNext();
    }
}
