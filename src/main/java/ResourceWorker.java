/**
 * A coin-spending building with two modes, chosen by level. Below level 5, a run can start only
 * when the timer is 0: activate pays runCosts for the level, update counts the timer up to 3000
 * and stops the run, and taps then lower the timer back to 0. From level 5 on, activate toggles an
 * automatic mode that pays runCosts each time the timer passes 1000, until coins run short.
 * getStatus packs this state into status, and serialize writes the fields in the order the
 * byte-array constructor reads them.
 */
public final class ResourceWorker extends Building {

    private GameScreen game;
    /**
     * Indexed by level - 1 for levels 1 to 7; a run costs 19 coins at level 1 and nothing at level
     * 7.
     */
    private static int[] runCosts = {19, 17, 15, 14, 7, 3, 0};
    /**
     * Read only below level 5; at level 1, five taps of 600 take the timer from 3000 to 0.
     */
    private static int[] tapSteps = {600, 440, 300, 200, 7, 3, 0};
    /**
     * Automatic mode switch, used only from level 5 on.
     */
    private boolean enabled;
    public int level;
    private boolean running;
    /**
     * Below level 5, taps lower it toward 0 and a run raises it to 3000; from level 5 on, it
     * counts toward the next payment.
     */
    public int timer;
    public int animFrame;
    private int animTimer;

    public ResourceWorker(int idx, GameScreen gs, int[] pos, int savedLevel) {
        this.game = gs;
        super.index = 2;
        x = pos[0];
        y = pos[1];
        level = 1;
        // -1 means there is no saved level, so level stays 1.
        if (savedLevel != -1) {
            level = savedLevel;
        }
        running = false;
        enabled = true;
        // Starting at 3000 means the player must tap the timer down to 0 before the first run.
        timer = 3000;
        initLayout();
    }

    public ResourceWorker(GameScreen gs, byte[] data) {
        super(data);
        this.game = gs;
        // Skips the type byte 5 that serialize writes first.
        super.reader.readUnsignedByte(); // type id
        level = super.reader.readUnsignedByte();
        running = super.reader.readBoolean();
        enabled = super.reader.readBoolean();
        timer = super.reader.readInt();
        super.reader = null;
        initLayout();
    }

    private void initLayout() {
        super.status = new int[10];
        super.status[0] = 5;
        super.status[1] = x;
        super.status[2] = y;
        // status[3] and status[4] hold a point offset (77, 20) from the building position.
        super.status[3] = x + 77;
        super.status[4] = y + 20;
        width = 80;
        height = 80;
    }

    protected final byte[] serialize() {
        BinaryBuffer bb;
        (bb = new BinaryBuffer(512)).writeByte((byte) 5);
        bb.writeByte((byte) level);
        bb.writeBoolean(running);
        bb.writeBoolean(enabled);
        bb.writeInt(timer);
        return bb.toByteArray();
    }

    protected final void update(int dt) {
        if (animFrame != 0) {
            animFrame = SceneRenderer.moveTowards(animFrame, 0, animTimer);
            animTimer += 15;
        } else {
            animTimer = 0;
        }
        // At these levels running simply mirrors enabled, and the return below skips the run
        // timer.
        if (level >= 5) {
            running = enabled;
            if (enabled) {
                timer += dt;
                // Each time the timer exceeds 1000 it either pays the cost, adds an effect {0,
                // cost} and moves the cursor to a random point within 300 x 170, or switches the
                // mode off; the timer then restarts at 0 either way.
                if (timer > 1000) {
                    if (game.coins >= runCosts[level - 1]) {
                        game.coins -= runCosts[level - 1];
                        game.addEffect(new int[]{0, runCosts[level - 1]});
                        game.setCursor(MathUtil.randomBelow(300), MathUtil.randomBelow(170));
                    } else {
                        enabled = false;
                    }
                    timer = 0;
                }
            }
            return;
        }
        if (!running) {
            return;
        }
        timer += dt;
        // The run ends by clamping the timer at 3000, the same value a new worker starts with.
        if (timer > 3000) {
            running = false;
            timer = 3000;
        }
    }

    public final void onTouch(int x, int y) {
        if (level >= 5) {
            return;
        }
        // Taps do nothing unless game.touchActive is set.
        if (!game.touchActive) {
            return;
        }
        // Each tap removes tapSteps of the level, clamped at 0; a tap on an empty timer flashes
        // slot 0 instead.
        if (!running && timer > 0) {
            timer -= tapSteps[level - 1];
            if (timer < 0) {
                timer = 0;
            }
            // The cursor moves to the tapped point.
            game.setCursor(x, y);
        } else if (!running) {
            game.flashSlot(0);
        }
    }

    protected final void activate() {
        if (level >= 5) {
            enabled = !enabled;
            // Toggling on is undone when the coins cannot cover the next payment; at level 7 the
            // cost is 0, so that check always passes.
            if (game.coins < runCosts[level - 1]) {
                enabled = false;
            }
            return;
        }
        // A run starts only from a timer of 0; with too few coins nothing happens.
        if (!running && timer == 0) {
            if (game.coins >= runCosts[level - 1]) {
                game.coins -= runCosts[level - 1];
                running = true;
                timer = 0;
            }
        } else {
            return;
        }
    }

    protected final int[] getStatus() {
        super.status[5] = level;
        // Scales the timer for display: 3000 becomes 100.
        super.status[6] = timer / 30;
        if (timer == 0) {
            // The cost is shown only while the timer is 0 and a run can start.
            super.status[7] = runCosts[level - 1];
        } else {
            super.status[7] = 0;
        }
		super.status[8] = running ? 1 : 0;
        // At automatic levels the timer is hidden and the cost is always shown.
        if (level >= 5) {
            super.status[6] = 0;
            super.status[7] = runCosts[level - 1];
        }
        super.status[9] = animFrame;
        return super.status;
    }

    /**
     * Returns true when the point is near the building's bounds, after calling activate; otherwise
     * it returns false and does nothing.
     */
    public final boolean touch(int x, int y) {
        if (!SceneRenderer.isNear(x, y, new int[]{this.x, this.y, width, height})) {
            return false;
        }
        activate();
        return true;
    }
}
