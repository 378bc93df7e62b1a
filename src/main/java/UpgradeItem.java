/**
 * A five-tier purchase bar at the screen origin, each tier 41 pixels wide. activate picks the tier
 * from the touch x, shows a promo instead for tiers 3 and 4 unless their offer state is 2, and
 * otherwise buys the tier through addUnit if coins cover the cost. While buildState[2] is set
 * every cost is halved and each purchase counts down buildState[1]; at zero the discount ends and
 * buildState[0] selects which offer states change. getStatus marks which tiers are affordable.
 */
public final class UpgradeItem extends Building
{
    private GameScreen game;
    private static int[] upgradeCosts = {
        100, 1000, 10000, 100, 100
    };
    private int tickInterval;

    public UpgradeItem(int i, GameScreen gameScreen)
    {
        index = 7;
        game = gameScreen;
        x = 0;
        y = 0;
        initFields();
    }

    public UpgradeItem(GameScreen gameScreen, byte data[])
    {
        super(data);
        game = gameScreen;
        reader = null;
        initFields();
    }

    private void initFields()
    {
        tickInterval = 41;
        width = 5 * tickInterval;
        height = 52;
        status = new int[10];
        status[0] = 8;
        status[1] = x;
        status[2] = y;
    }

    protected final byte[] serialize()
    {
        // Only the type byte 8 is written, and the loading constructor reads nothing further.
        return new byte[] {
            (byte)8
        };
    }

    protected final void update(int i)
    {
    }

    protected final void activate()
    {
        // Example: a touch 130 pixels right of x gives 130 / 41 = tier 3.
        int tier = (game.touchX - x) / tickInterval;
        UpgradeItem upgrade = this;
        if(tier == 3 && MathUtil.offerStates[7] != 2 || tier == 4 && MathUtil.offerStates[8] != 2)
        {
            MathUtil.promoShown = true;
            MathUtil.promoType = tier;
            gameMIDlet.gameScreen.gameView.setPaused(true);
            return;
        }
        // Coins are checked before addUnit and only taken if it succeeds; with the discount
        // active, 60 coins buy the 100-cost tier.
        if(tier >= 0 && tier < 5 && (upgrade.game.coins >= upgradeCosts[tier] || upgrade.game.coins >= upgradeCosts[tier] >> 1 && MathUtil.buildState[2] != 0) && upgrade.game.addUnit(tier))
        {
            int cost = upgradeCosts[tier];
            if(MathUtil.buildState[2] != 0)
            {
                cost >>= 1;
                // buildState[1] counts the discounted purchases left; progress is saved after
                // every discounted buy.
                MathUtil.buildState[1]--;
                if(MathUtil.buildState[1] == 0)
                {
                    if(MathUtil.buildState[0] == 0)
                    {
                        MathUtil.offerStates[4] = 0;
                        MathUtil.offerStates[5] = 1;
                        MathUtil.pendingScreen = 5;
                    } else
                    if(MathUtil.buildState[0] == 1)
                    {
                        MathUtil.offerStates[5] = 0;
                        MathUtil.offerStates[6] = 1;
                        MathUtil.pendingScreen = 6;
                    } else
                    if(MathUtil.buildState[0] == 2)
                        MathUtil.offerStates[6] = 0;
                    MathUtil.slotFlags[MathUtil.buildState[0] + 4] = 0;
                    MathUtil.buildState[0] = -1;
                    MathUtil.buildState[2] = 0;
                }
                MathUtil.saveProgress();
            }
            upgrade.game.coins -= cost;
            MathUtil.statCounters[1]++;
        }
    }

    protected final int[] getStatus()
    {
        for(int i = 0; i < upgradeCosts.length; i++)
        {
            // Tier i's flag goes in status[i + 3]; with the discount the flag uses half the cost,
            // e.g. 50 for tier 0.
            status[i + 3] = game.coins >= upgradeCosts[i] ? 1 : 0;
            if(MathUtil.buildState[2] != 0)
                status[i + 3] = game.coins >= upgradeCosts[i] >> 1 ? 1 : 0;
        }

        return status;
    }
}
