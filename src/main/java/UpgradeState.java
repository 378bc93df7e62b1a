/**
 * Building holding bought unit counts per tier, limited by a spending capacity
 * that depends on its level.
 */
public final class UpgradeState extends Building {

    private GameScreen owner;

    /** Spending capacity for each level (one entry per level). */
    private static final int[] levelThresholds = { 120, 200, 400, 800, 2000 };

    /** Cost per unit bought for each tier. */
    private static final int[] unitCosts = { 5, 2, 20, 10, 60, 40, 10, 30, 80, 60 };

    public boolean canAfford;
    public int animValue;
    private int animTimer;
    public int level;
    public short[] counts;
    /** Total cost of all bought units. */
    public int totalCost;

    public UpgradeState(GameScreen owner, int[] pos) {
        this.owner = owner;
        x = pos[0];
        // y is stored 20 lower than the given position, and initData subtracts the 20 again for
        // the status.
        y = pos[1] + 20;
        width = 114;
        height = 70;
        level = 1;
        // Ten tiers, matching the ten entries of unitCosts.
        counts = new short[10];
        totalCost = 0;
        initData();
    }

    public UpgradeState(GameScreen owner, byte[] data) {
        super(data);
        this.owner = owner;
        super.reader.readUnsignedByte();
        level = super.reader.readUnsignedByte();
        totalCost = super.reader.readInt();
        counts = super.reader.readShortArray();
        super.reader = null;
        initData();
    }

    private void initData() {
        canAfford = true;
        super.status = new int[16];
        super.status[0] = 3;
        super.status[1] = x;
        super.status[2] = y - 20;
    }

    protected final byte[] serialize() {
        BinaryBuffer w = new BinaryBuffer(512);
        w.writeByte((byte) 3);
        w.writeByte((byte) level);
        w.writeInt(totalCost);
        w.writeShortArray(counts);
        return w.toByteArray();
    }

    public final int sell(int tier, int count) {
        // Sells at most what is owned and returns the number sold. With 3 owned and a request for
        // 5, it sells 3 and totalCost drops by three unit costs.
        int toSell = counts[tier];
        if (toSell > count) {
            toSell = count;
        }
        counts[tier] -= toSell;
        totalCost -= unitCosts[tier] * toSell;
        return toSell;
    }

    public final boolean buy(int tier) {
        if (canBuy(tier)) {
            counts[tier]++;
            totalCost += unitCosts[tier];
            return true;
        }
        return false;
    }

    public final boolean canBuy(int tier) {
        // The check is strict, so spending can never reach the capacity: at level 1, a total of
        // 115 plus a cost of 5 equals 120, which is refused. A refusal also flashes owner slot 1.
        canAfford = totalCost + unitCosts[tier] < levelThresholds[level - 1];
        if (!canAfford) {
            owner.flashSlot(1);
        }
        return canAfford;
    }

    public final int percentOfCost(int tier) {
        int spent = counts[tier] * unitCosts[tier];
        // Gives the tier's share of capacity scaled by 1000, then divided by 35. At level 1, four
        // tier-2 units cost 80, so 80*1000/120 = 666 and 666/35 = 19.
        return spent * 1000 / levelThresholds[level - 1] / 35;
    }

    protected final void update(int delta) {
        if (animValue != 0) {
            // Each step increases animTimer by 15, which is passed as the third argument to
            // moveTowards; the timer resets once animValue reaches 0.
            animValue = SceneRenderer.moveTowards(animValue, 0, animTimer);
            animTimer += 15;
        } else {
            animTimer = 0;
        }
    }

    protected final int[] getStatus() {
        super.status[3] = level;
        for (int i = 0; i < 10; i++) {
            super.status[i + 4] = counts[i];
        }
        // Spending as a whole percentage of capacity, for example 60 of 120 gives 50.
        super.status[14] = totalCost * 100 / levelThresholds[level - 1];
        super.status[15] = animValue;
        return super.status;
    }

    protected final void activate() {
        // Activation is passed to entity 4 when it exists; otherwise the owner collects
        // automatically for this level.
        if (owner.entities[4] != null) {
            owner.entities[4].activate();
        } else {
            owner.autoCollect(level);
        }
    }
}
