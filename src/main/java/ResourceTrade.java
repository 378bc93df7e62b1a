/**
 * A market building. While it is open (status[4] is 1), the player fills a level-sized list of
 * selection slots with items taken from stock; each slot is capped by itemLimits for its item
 * type, and pendingReward sums itemValues times the amounts. Confirming removes the goods from the
 * game and starts a timed session lasting sessionDurations for the level; update then pays
 * pendingReward into game.coins once elapsed passes duration. activate must run before onTouch,
 * because it creates selection, stock and counts. The index of each of the 17 rectangles in
 * hitRects decides what a touch does, and serialize writes the fields in the order the byte-array
 * constructor reads them.
 */
public final class ResourceTrade extends Building {

    private GameScreen game;

    // ---- level / timing data ----
    private static final int[] itemValues =
            {20, 80, 200, 800, 2000, 8000, 10, 100, 1000, 100, 50, 500, 5000};

    /**
     * Indexed by level - 1 for levels 1 to 7; a level-3 session lasts 16000 update units.
     */
    private static final int[] sessionDurations =
            {20000, 18000, 16000, 10000, 5000, 3000, 3000};

    /**
     * Number of selection slots per level, indexed by level - 1; level 3 opens 5 slots.
     */
    private static final int[] slotCounts =
            {2, 3, 5, 7, 9, 9, 9};

    /**
     * Indexed by item type 0 to 12, as itemValues is: the most one slot may hold of that type.
     */
    private static final int[] itemLimits =
            {
                    10,
                    15,
                    5,
                    10,
                    5,
                    10,
                    5,
                    3,
                    2,
                    1,
                    5,
                    2,
                    1
            };

    // ---- screen layout ----

    public int[][] hitRects = new int[17][4];

    /**
     * Only columnX[0] is used, as the base of the item hit rectangles.
     */
    private int[] columnX;

    // ---- selection ----

    public int[][] stock;
    /**
     * One row per slot: {item type or -1 when empty, amount, fill percent of itemLimits}.
     */
    public int[][] selection;
    /**
     * counts[0] is the number of stock rows with a type below 10, and counts[1] the number with
     * the rest.
     */
    private int[] counts;

    // ---- tab / page ----

    public int mode; // 0 = item types below 10, 1 = the rest
    /**
     * 0 or 1; each page shows five stock rows.
     */
    public int page;

    // ---- animations ----

    public int animValue;
    /**
     * Step for moveTowards; it grows by 15 each frame while animValue is non-zero and returns to 0
     * once animValue reaches 0.
     */
    private int animTimer;

    // ---- session state ----

    public int level;
    public boolean active = false;
    private int elapsed = 0;
    private int duration;
    /**
     * The value of the current selection while the market is open; once confirmed, the amount paid
     * when the session ends.
     */
    public int pendingReward;

    // ---- ctor ----

    public ResourceTrade(int unused, GameScreen gs, int[] pos, int savedLevel) {
        this.game = gs;
        super.index = 4;
        super.x = pos[0];
        y = pos[1];
        this.width = 80;
        height = 80;
        this.level = 1;
        // -1 means there is no saved level, so level stays 1.
        if (savedLevel != -1) {
            this.level = savedLevel;
        }
        pendingReward = 0;
        // Placeholder duration until a session is confirmed with the level's real duration.
        duration = sessionDurations[0];
        initLayout();
    }

    public ResourceTrade(GameScreen gs, byte[] data) {
        super(data);
        this.game = gs;
        // Skips the type byte 6 that serialize writes first; the remaining reads follow
        // serialize's order.
        super.reader.readUnsignedByte(); // type id
        level = super.reader.readUnsignedByte();
        active = super.reader.readBoolean();
        elapsed = super.reader.readInt();
        duration = super.reader.readInt();
        pendingReward = super.reader.readInt();
        super.reader = null;
        initLayout();
    }

    // ---- layout ----

    private void initLayout() {
        int panelX, panelY;
        // status[0] is 6, the same value serialize writes first.
        super.status = new int[9];
        super.status[0] = 6;
        super.status[1] = super.x;
        super.status[2] = y;
        // Centres a 500 x 330 panel in the design size; subtraction binds before the shift, so a
        // design width of 800 gives (800 - 500) >> 1 = 150.
        panelX = GameCanvas.designWidth - 500 >> 1;
        panelY = GameCanvas.designHeight - 330 >> 1;
        columnX = new int[]{panelX + 21, panelX + 73};
        int idx = 0;
        // Builds indexes 0 to 9 as row * 2 + col, so onTouch recovers the row as idx >> 1 and the
        // column as the parity; row 2, column 1 is index 5 at x = panelX + 197 and y = panelY +
        // 168.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 2; col++) {
                hitRects[idx][0] = columnX[0] + (col == 0 ? 141 : 176);
                hitRects[idx][1] = row * 40 + panelY + 73 + 15;
                hitRects[idx][2] = col == 0 ? 25 : 47;
                hitRects[idx][3] = 20;
                idx++;
            }
        }
        // Same panel top as panelY; the buttons sit in the bottom 40 pixels.
        int bottomY = (GameCanvas.designHeight - 330 >> 1) + 330 - 40;
        // The rectangles after the loop take indexes 10 to 16, which onTouch matches by number.
        hitRects[idx++] = new int[]{panelX + 350, bottomY, 116, 40}; // cancel
        hitRects[idx++] = new int[]{panelX + 275, bottomY, 50, 40};  // confirm
        hitRects[idx++] = new int[]{panelX + 256, panelY + 60, 140, 30}; // first tab
        hitRects[idx++] = new int[]{panelX + 256, panelY + 100, 140, 30}; // second tab
        hitRects[idx++] = new int[]{panelX + 433, panelY + 75, 30, 30}; // reset
        hitRects[idx++] = new int[]{panelX + 115, panelY + 45, 30, 30}; // first page
        // Index 16, which onTouch treats as the second page button.
        hitRects[idx] = new int[]{panelX + 115, panelY + 285, 30, 30};
        mode = 0;
        page = 0;
    }

    // ---- persistence ----

    protected final byte[] serialize() {
        BinaryBuffer bb;
        (bb = new BinaryBuffer(512)).writeByte((byte) 6);
        bb.writeByte((byte) level);
        bb.writeBoolean(active);
        bb.writeInt(elapsed);
        bb.writeInt(duration);
        bb.writeInt(pendingReward);
        return bb.toByteArray();
    }

    // ---- progress query ----

    public final int[] getProgressInfo() {
        // There is no progress to report while no session is running.
        if (!active) {
            return null;
        }
        int[] info = new int[4];
        // The first half of the session counts info[0] up from 0 to 100 with an even info[1]; the
        // second half counts it back down with info[1] one higher. With duration 20000, elapsed
        // 5000 gives 5000 * 100 / 10000 = 50, and elapsed 15000 gives 100 - 50 = 50.
        if (duration >> 1 > elapsed) {
            info[1] = (level - 1 << 1);
            info[0] = elapsed * 100 / (duration >> 1);
            info[2] = 0;
            if (level == 7) {
                // info[3] is -3 only at level 7, and stays 0 otherwise.
                info[3] = -3;
            }
            if (level == 6) {

            }
        } else {
            info[1] = (level - 1 << 1) + 1;
            info[0] = 100 - (elapsed - (duration >> 1)) * 100 / (duration >> 1);
            info[2] = 1;
            if (level == 7) {
                info[3] = -3;
            }
        }
        return info;
    }

    // ---- per-frame update ----

    protected final void update(int dt) {
        // animValue eases back to 0 a little faster each frame, because animTimer grows.
        if (animValue != 0) {
            animValue = SceneRenderer.moveTowards(animValue, 0, animTimer);
            animTimer += 15;
        } else {
            animTimer = 0;
        }
        if (!active) {
            return;
        }
        elapsed += dt;
        // elapsed is not cleared here; confirming a new session resets it.
        if (elapsed > duration) {
            game.coins += pendingReward;
            pendingReward = 0;
            active = false;
        }
    }

    // ---- input ----

    public final void onTouch(int x, int y) {
        int idx;
        // Every rectangle is tested, so a touch inside two overlapping rectangles performs both
        // actions.
        for (idx = 0; idx < hitRects.length; idx++) {
            int[] rect = hitRects[idx];
            int ty = y;
            // The bounds are inclusive with one extra pixel before the left and top edges: x
            // passes from rect[0] - 1 to rect[0] + rect[2].
            boolean hit = x <= rect[0] + rect[2] && ty <= rect[1] + rect[3] && rect[0] <= x + 1 && rect[1] <= ty + 1;
            if (hit) {
                int row;
                // Confirm acts only when the selection has value. Types below 10 are sold through
                // the UpgradeState in entity 0, the rest go through removeUnits as type - 10, and
                // type 9 also sets game.rewarded.
                if (idx == 11 && pendingReward > 0) {
                    for (row = 0; row < selection.length; row++) {
                        if (selection[row][0] != -1) {
                            if (selection[row][0] == 9) {
                                game.rewarded = true;
                            }
                            if (selection[row][0] < 10) {
                                ((UpgradeState) game.entities[0]).sell(selection[row][0], selection[row][1]);
                            } else {
                                game.removeUnits(selection[row][0] - 10, selection[row][1]);
                            }
                        }
                    }
                    duration = sessionDurations[level - 1];
                    this.active = true;
                    elapsed = 0;
                    game.marketOpen = false;
                    game.setPaused(false);
                    // Clearing status[4] marks the market closed, so the next activate builds a
                    // fresh selection.
                    super.status[4] = 0;
                    return;
                }
                // Cancelling closes the market without removing any goods.
                if (idx == 10) { // cancel
                    game.marketOpen = false;
                    game.setPaused(false);
                    super.status[4] = 0;
                    return;
                }
                if (idx == 12) { // first tab
                    mode = 0;
                    page = 0;
                }
                if (idx == 13) { // second tab
                    mode = 1;
                    page = 0;
                }
                if (idx == 15) { // first page
                    page = 0;
                }
                // The second page exists only on the first tab, and only when it has more than
                // five rows.
                if (idx == 16 && counts[0] > 5 && mode == 0) { // second page
                    page = 1;
                }
                // Reset clears the slots only when something is selected, then rebuilds stock from
                // the game's counts.
                if (idx == 14 && pendingReward != 0) { // reset
                    selection = new int[slotCounts[level - 1]][3];
                    for (row = 0; row < selection.length; row++) {
                        selection[row][0] = -1;
                    }
                    recalcSelection();
                }
                // stock is sorted by type, so the second tab's rows start right after the
                // counts[0] first-tab rows; page 1 starts at row 5.
                int offset = 0;
                if (mode == 1) {
                    offset = counts[0];
                }
                if (page == 1) {
                    offset = 5;
                }
                // half is the row on the page and parity is the column, from the idx = row * 2 +
                // col layout.
                int half = idx >> 1;
                int parity = idx - (half << 1);
                // With counts {7, 3}, mode 0 and page 1, a touch on index 3 passes because 7 - 5 >
                // 1, and selects stock row 1 + 5 = 6.
                if (counts[mode] - page * 5 > half && idx < 10) {
                    int kind = parity;
                    int type = half + offset;
                    ResourceTrade self = this;
                    int resource = self.stock[type][0];
                    int amount = self.stock[type][1];
                    // The left column adds one item; the right adds the whole remaining stock
                    // amount of that row.
                    if (kind == 0) {
                        amount = 1;
                    }
                    // spread the amount over slots of the same type, then over free slots
                    int rest, res;
                    // Each pass first fills a slot of the same type that is below its limit,
                    // otherwise the first empty slot, and carries the overflow on. With limit 5,
                    // 12 items and a same-type slot holding 3: 2 go there, then 5 into one empty
                    // slot and 5 into the next. The loop stops when nothing is left or no slot
                    // remains, and anything left over is dropped.
                    do {
                        res = resource;
                        ResourceTrade self1 = self;
                        int s = 0;
                        int found;
                        while (true) {
                            if (s >= self1.selection.length) {
                                found = -1;
                                break;
                            }
                            if (res == self1.selection[s][0] && self1.selection[s][1] < itemLimits[res]) {
                                found = s;
                                break;
                            }
                            s++;
                        }
                        int slot = found;
                        if (found == -1) {
                            ResourceTrade self2 = self;
                            int free = 0;
                            do {
                                int freeIdx;
                                if (free < self2.selection.length) {
                                    if (self2.selection[free][0] != -1) {
                                        free++;
                                        continue;
                                    }
                                    freeIdx = free;
                                } else {
                                    freeIdx = -1;
                                }
                                slot = freeIdx;
                                break;
                            } while (true);
                        }
                        if (slot == -1) {
                            break;
                        }
                        int amt = amount;
                        int res2 = resource;
                        int slot2 = slot;
                        ResourceTrade self3 = self;
                        self.selection[slot2][0] = res2;
                        int delta;
                        if ((delta = itemLimits[res2] - self3.selection[slot2][1]) >= amt) {
                            self3.selection[slot2][1] += amt;
                            rest = 0;
                        } else {
                            self3.selection[slot2][1] += delta;
                            rest = amt - delta;
                        }
                        amount = rest;
                    } while (rest != 0);
                    recalcSelection();
                    // Returns to page 0 once the first tab fits on one page.
                    if (counts[0] <= 5) {
                        page = 0;
                    }
                }
            }
        }
    }

    // ---- selection helpers ----

    private void recalcSelection() {
        // The selected amounts are subtracted from the per-type counts the game returns, so stock
        // shows only what is still available.
        int[] stats = game.getResourceCounts();
        pendingReward = 0;
        for (int i = 0; i < selection.length; i++) {
            if (selection[i][0] != -1) {
                stats[selection[i][0]] -= selection[i][1];
                pendingReward += itemValues[selection[i][0]] * selection[i][1];
                // Fill percent of the slot: 3 items with limit 5 give 60.
                selection[i][2] = selection[i][1] * 100 / itemLimits[selection[i][0]];
            }
        }
        // Rows are {type, remaining amount, value, tab}, in ascending type order, with at most one
        // row for each of the 13 types.
        stock = new int[13][4];
        int count = 0;
        for (int t = 0; t < stats.length; t++) {
            if (stats[t] != 0) {
                stock[count][0] = t;
                stock[count][1] = stats[t];
                stock[count][2] = itemValues[t];
                stock[count][3] = t < 10 ? 0 : 1;
                count++;
            }
        }
        counts = new int[2];
        for (int t = 0; t < count; t++) {
            counts[stock[t][3]]++;
        }
        // Achievement 12 is queued once, when all 13 item types have a non-zero remaining count.
        if (!game.game.isAchievementQueued(12) && MathUtil.achievementFlags[12] == 0 && counts[0] + counts[1] == 13) {
            game.game.queueAchievement(12);
        }
    }

    // ---- open session ----

    protected final void activate() {
        // Opening is refused during a running session, on game level 0, and while game.pressed is
        // set.
        if (active || game.level == 0 || game.pressed) {
            return;
        }
        // Only a closed market opens; this builds empty slots sized for the level, fills stock and
        // counts, and pauses the game.
        if (super.status[4] == 0) {
            super.status[4] = 1;
            page = 0;
            mode = 0;
            selection = new int[slotCounts[level - 1]][3];
            for (int i = 0; i < selection.length; i++) {
                selection[i][0] = -1;
            }
            recalcSelection();
            game.setPaused(true);
        }
    }

    // ---- status array ----

    protected final int[] getStatus() {
        super.status[3] = level;
        // status[5] is 1 only while no session is running.
        super.status[5] = active ? 0 : 1;
        super.status[8] = animValue;
        return super.status;
    }
}
