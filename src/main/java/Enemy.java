/**
 * Enemy that drops in, then wanders between waypoints inside the board.
 */
public final class Enemy extends Building {

    /** Type with its own tap box that takes several taps. */
    private static final int SOLDIER_BLOCKER = 5;

    private GameScreen world;
    /**
     * One row per variant. The row length sets how many taps a type 5 enemy absorbs, and getStatus
     * reports the entry at pathIndex in status slot 6.
     */
    private static final int[][] routeTable = {
            new int[]{9, 10, 11, 12, 16, 20},
            new int[]{10, 11, 12, 13, 17},
            new int[]{5, 7, 11},
            new int[]{11, 18}};
    /**
     * Set from world.origin[2] and [3] in initRoutes; random positions and waypoints are drawn
     * below these bounds.
     */
    private int rangeX;
    private int rangeY;
    public int type;
    /**
     * -1 means none. A type 3 enemy fills it from claimUnitSlot and follows that entity, and a
     * type 5 enemy stops moving when near it.
     */
    public int targetIndex;
    /**
     * Non-zero while falling in; it counts down to 0, and the sprite is drawn this far above y.
     */
    public int dropHeight;
    private int variant;
    /**
     * Three shorts: target x and y in board-local coordinates, then the facing direction. Set to
     * null once reached.
     */
    private short[] waypoint;
    private int direction;
    private int moveTimer;
    private int fallSpeed;
    private int pauseTimer;
    private int deathTimer;
    /**
     * 0 while alive, 1 once hit, 2 once deathTimer passes 7000 ms.
     */
    public int state;
    /**
     * 1 while a type 4 enemy heads for the item at chasedItem, otherwise 0.
     */
    private int chaseState;
    private int chasedItem;
    /**
     * -1 before any tap. Each tap on a type 5 raises it by one, and it drops back by one for every
     * 1500 ms without a tap.
     */
    private int pathIndex;
    private boolean alerted;
    private boolean finished;
    /**
     * Top-left corner of the tap box, kept at the position plus the offset set in the constructor.
     */
    private int hitX;
    private int hitY;
    private int hitOffsetX;
    private int hitOffsetY;

    public Enemy(int index, GameScreen world, int type, int variant) {
        this.index = index;
        this.world = world;
        this.type = type;
        this.variant = variant;
        targetIndex = -1;
        direction = 0;
        moveTimer = 0;
        fallSpeed = 0;
        pauseTimer = 0;
        deathTimer = 0;
        state = 0;
        chaseState = 0;
        chasedItem = -1;
        pathIndex = -1;
        alerted = false;
        finished = false;
        // Runs before the random position is drawn because it sets rangeX and rangeY, which bound
        // that position.
        initRoutes();
        x = MathUtil.randomBelow(rangeX);
        y = MathUtil.randomBelow(rangeY);
        if (type == SOLDIER_BLOCKER) {
            // A type 5 starts in the top quarter: with rangeY 320, its y is drawn below 80.
            y = MathUtil.randomBelow(rangeY >> 2);
            hitOffsetX = -world.boardPos[SOLDIER_BLOCKER][0] + 10;
            hitOffsetY = -world.boardPos[SOLDIER_BLOCKER][1] + 10;
            hitX = x + hitOffsetX;
            hitY = y + hitOffsetY;
            width = 69;
            height = 88;
        }
        // Makes y - dropHeight start at -(origin[1] + 30) whatever y is. With y 100 and origin[1]
        // 40, dropHeight is 170 and the sprite starts at -70.
        dropHeight = y + world.origin[1] + 30;
        // Replaced by a fresh waypoint on landing. direction is reset to 0 after computePath has
        // changed it.
        waypoint = computePath(true, 0, 0);
        direction = 0;
    }

    /**
     * Reads the fields in exactly the order serialize writes them, so both must change together.
     */
    public Enemy(GameScreen world, byte[] savedGame) {
        super(savedGame);
        this.world = world;
        // Skips the leading kind byte 9.
        super.reader.readUnsignedByte();
        type = super.reader.readUnsignedByte();
        // Unsigned bytes are cast back to byte so that a saved -1 (255) comes back as -1. The same
        // holds for chasedItem and pathIndex.
        targetIndex = (byte)super.reader.readUnsignedByte();
        dropHeight = super.reader.readShort();
        variant = super.reader.readUnsignedByte();
        waypoint = super.reader.readShortArray();
        direction = super.reader.readUnsignedByte();
        moveTimer = super.reader.readInt();
        fallSpeed = super.reader.readUnsignedByte();
        pauseTimer = super.reader.readInt();
        deathTimer = super.reader.readInt();
        state = super.reader.readUnsignedByte();
        chaseState = super.reader.readUnsignedByte();
        chasedItem = (byte)super.reader.readUnsignedByte();
        pathIndex = (byte)super.reader.readUnsignedByte();
        alerted = super.reader.readBoolean();
        finished = super.reader.readBoolean();
        hitX = super.reader.readInt();
        hitY = super.reader.readInt();
        hitOffsetX = super.reader.readInt();
        hitOffsetY = super.reader.readInt();
        // Dropped once read. initRoutes then rebuilds the ranges and the status array, which are
        // not saved.
        super.reader = null;
        initRoutes();
    }

    private void initRoutes() {
        rangeX = world.origin[2];
        rangeY = world.origin[3];
        // Slots 0, 3 and 13 are fixed here; getStatus refreshes the others on each call.
        super.status = new int[14];
        super.status[0] = 9;
        super.status[1] = x;
        super.status[2] = y;
        super.status[3] = type;
        super.status[13] = index;
    }

    protected final byte[] serialize() {
        // Byte fields keep only their low 8 bits, so values above 255 or below -128 do not survive
        // a save.
        BinaryBuffer buffer = new BinaryBuffer(512);
        buffer.writeByte((byte)9);
        buffer.writeByte((byte)type);
        buffer.writeByte((byte)targetIndex);
        // 16 bits, as the drop height starts above 255 for an enemy low on the map.
        buffer.writeShort((short)dropHeight);
        buffer.writeByte((byte)variant);
        buffer.writeShortArray(waypoint);
        buffer.writeByte((byte)direction);
        buffer.writeInt(moveTimer);
        buffer.writeByte((byte)fallSpeed);
        buffer.writeInt(pauseTimer);
        buffer.writeInt(deathTimer);
        buffer.writeByte((byte)state);
        buffer.writeByte((byte)chaseState);
        buffer.writeByte((byte)chasedItem);
        buffer.writeByte((byte)pathIndex);
        buffer.writeBoolean(alerted);
        buffer.writeBoolean(finished);
        buffer.writeInt(hitX);
        buffer.writeInt(hitY);
        buffer.writeInt(hitOffsetX);
        buffer.writeInt(hitOffsetY);
        return buffer.toByteArray();
    }

    /**
     * Becomes true 10000 ms after a hit.
     */
    protected final boolean isFinished() {
        return finished;
    }

    /**
     * Advances the timers, then either keeps the enemy falling or moves it towards its waypoint.
     * Type 4 chases items and type 3 follows a claimed entity, and several branches return early.
     */
    protected final void update(int elapsed) {
        moveTimer += elapsed;
        if (pathIndex > -1)
            pauseTimer += elapsed;
        if (state > 0) {
            deathTimer += elapsed;
            // After a hit, the enemy switches to state 2 at 7000 ms and is marked finished at
            // 10000 ms. It then adds effect 4 or 5 depending on which half of the board it is on:
            // with rangeX 240 and x 130, 130 > 120 gives effect 5.
            if (deathTimer > 7000) {
                state = 2;
            }
            if (deathTimer > 10000) {
                int effect = 4;
                if (x > rangeX >> 1)
                    effect = 5;
                world.addEffect(new int[] {
                        effect, x, y, 10
                });
                finished = true;
            }
        }
        boolean timedOut = false;
        // timedOut is true on one update per 3000 ms and drives both the waking of a type 5 and
        // the item search of a type 4.
        if (moveTimer > 3000) {
            moveTimer = 0;
            timedOut = true;
        }
        // Taps on a type 5 must come within 1500 ms of each other, or its progress slips back one
        // step.
        if (state == 0 && pauseTimer > 1500) {
            pauseTimer = 0;
            pathIndex--;
        }
        if (dropHeight != 0) {
            // Still dropping in; a timeout wakes it.
            if (timedOut)
                alerted = true;
            // Type 5 only falls once alerted.
            if (type == SOLDIER_BLOCKER && alerted || type != SOLDIER_BLOCKER) {
                // fallSpeed grows by 10 per update, not per millisecond, so successive updates
                // cover 0, 10, 20, 30 and so on.
                dropHeight = SceneRenderer.moveTowards(dropHeight, 0, fallSpeed);
                fallSpeed += 10;
            }
            // Landed: pick a waypoint.
            if (dropHeight == 0) {
                waypoint = computePath(true, 0, 0);
                // Returns, so the new waypoint is first followed on the next update.
                return;
            }
        } else {
            int step = 2;
            // Faster while chasing an item or following a target.
            if (chaseState == 1 || (targetIndex != -1 && type == 3))
                step = 5;
            // Only a living enemy moves; a hit one stays where it is.
            if (waypoint != null && state == 0) {
                if (type == SOLDIER_BLOCKER && targetIndex != -1) {
                    // Stop once within 18 units of the target.
                    int dx = x - (world.entities[targetIndex]).x;
                    int dy = y - (world.entities[targetIndex]).y;
                    if (MathUtil.sqrt(dx * dx + dy * dy) < 18)
                        step = 0;
                }
                // Each axis moves towards the waypoint separately. The waypoint counts as reached
                // when neither axis changes, except with step 0, so a stopped type 5 keeps its
                // waypoint.
                int moveX = MathUtil.moveTowards(x, waypoint[0], step);
                int moveY = MathUtil.moveTowards(y, waypoint[1], step);
                // Waypoint reached.
                if (moveX == x && moveY == y && step != 0)
                    waypoint = null;
                x = moveX;
                y = moveY;
                // Keeps the tap box on the enemy.
                hitX = x + hitOffsetX;
                hitY = y + hitOffsetY;
            }
            if (chaseState == 0 && waypoint == null)
                waypoint = computePath(true, 0, 0);
            if (type == 4) {
                // The waypoint holds the item position minus origin, so the chase is dropped when
                // the item is gone or no longer sits at that point.
                if (chasedItem != -1 && (world.entities[chasedItem] == null ||
                        (waypoint != null && (world.entities[chasedItem].x != waypoint[0]
                                + world.origin[0] || world.entities[chasedItem].y != waypoint[1]
                                + world.origin[1])))) {
                    waypoint = null;
                    chasedItem = -1;
                    chaseState = 0;
                }
                // A null waypoint while chasing means the item was reached, since only the wander
                // branch refills it.
                if (chaseState == 1 && waypoint == null) {
                    // Reached the item: collect it.
                    world.collectItem(chasedItem);
                    chaseState = 0;
                    chasedItem = -1;
                    return;
                }
                // On each timeout, look for an item to chase.
                if (chaseState == 0 && timedOut) {
                    int idx;
                    // Searches at most once per 3000 ms, and the update returns whether or not an
                    // item is found.
                    if ((idx = world.findReadyItem()) != -1) {
                        waypoint = computePath(false,
                                world.entities[idx].x - world.origin[0], (world.entities[idx]).y
                                - world.origin[1]);
                        chaseState = 1;
                        chasedItem = idx;
                    }
                    return;
                }
            } else if (type == 3) {
                // Follow another entity, asking the world for one first.
                if (targetIndex == -1) {
                    // If this returns -1, the claim is retried on the next update.
                    targetIndex = world.claimUnitSlot(index);
                    return;
                }
                // The waypoint is renewed on every update, 15 units below the target, so the enemy
                // tracks a moving target.
                if (world.entities[targetIndex] != null)
                    waypoint = computePath(false, world.entities[targetIndex].x,
                            (world.entities[targetIndex]).y + 15);
            }
        }
    }

    /**
     * Handles a tap on this enemy.
     */
    protected final void activate() {
        // Still dropping: ignore.
        if (dropHeight != 0)
            return;
        // Already hit: hand over to the world.
        if (state != 0) {
            // A tap on an enemy already hit goes to collectCoin with this enemy's index.
            world.collectCoin(index);
            return;
        }
        // Type 5 takes one tap per route entry before it is hit.
        if (type == SOLDIER_BLOCKER) {
            // With variant 2 (row length 3), taps one to three take pathIndex from -1 to 2, and
            // the fourth tap hits. Each tap also restarts the 1500 ms slip timer.
            if (pathIndex != routeTable[variant].length - 1) {
                pauseTimer = 0;
                pathIndex++;
                return;
            }
            // A hit sets the world's failed flag and state 1, which starts the death timer in
            // update.
            world.failed = true;
            state = 1;
            MathUtil.statCounters[2]++;
        }
    }

    protected final int[] getStatus() {
        super.status[1] = x;
        // Drawn raised while still dropping.
        if (dropHeight != 0)
            super.status[2] = y - dropHeight;
        else
            super.status[2] = y;
        // The sort key stays the ground position.
        super.status[4] = y;
        super.status[5] = direction;
        super.status[7] = hitX;
        super.status[8] = hitY;
        super.status[9] = width;
        super.status[10] = height;
        super.status[11] = variant;
        super.status[12] = state;
        // Slot 6 reports the route entry for the taps so far, or -1 before any tap.
        if (pathIndex != -1)
            super.status[6] = routeTable[variant][pathIndex];
        else
            super.status[6] = -1;
        return super.status;
    }

    public final int[] getRenderInfo() {
        int[] renderInfo = new int[7];
        renderInfo[4] = index;
        renderInfo[0] = x;
        renderInfo[1] = y;
        renderInfo[5] = 0;
        // Slot 5 is 2 while falling, for type 3 and for a hit type 5, 1 for a living type 5, and 0
        // otherwise.
        if (dropHeight != 0) {
            renderInfo[2] = -1000;
            renderInfo[5] = 2;
        } else if (type == SOLDIER_BLOCKER) {
            renderInfo[5] = 1;
            if (state > 0)
                renderInfo[5] = 2;
        }
        if (type == 3)
            renderInfo[5] = 2;
        renderInfo[2] = 30;
        renderInfo[3] = 6;
        renderInfo[6] = type;
        return renderInfo;
    }

    /**
     * Picks a waypoint, either random within range or the given point, and
     * sets the facing direction from the angle towards it.
     */
    private short[] computePath(boolean useRandom, int x2, int y2) {
        // Slot 2 holds the facing direction, which also becomes the enemy's direction.
        short[] point = new short[3];
        if (useRandom) {
            point[0] = (short) MathUtil.randomBelow(rangeX);
            point[1] = (short) MathUtil.randomBelow(rangeY);
        } else {
            point[0] = (short) x2;
            point[1] = (short) y2;
        }
        int angle = MathUtil.angleBetween(x, y, point[0], point[1]);
        point[2] = 3;
        // Angles below 30 or from 330 give 2, 160 to 200 give 0, and above 200 but below 330 give
        // 1; all others give 3. For example, 90 gives 3 and 250 gives 1.
        if ((angle < 30 && angle >= 0) || angle >= 330)
            point[2] = 2;
        if (angle >= 160 && angle <= 200)
            point[2] = 0;
        if (angle > 200 && angle < 330)
            point[2] = 1;
        direction = point[2];
        return point;
    }

    /**
     * Tap hit test against the box of a type 5 enemy; other types never match.
     */
    public final boolean touch(int x, int y) {
        if (type != SOLDIER_BLOCKER)
            return false;
        // Screen coordinates are turned into board-local ones before they are compared with the
        // box.
        int localX = x - world.origin[0];
        int localY = y - world.origin[1];
        // The box spans hitX to hitX + width, with 5 units of slack on the left and top. With hitX
        // 100 and width 69, a localX from 95 to 169 matches.
        if (localX <= hitX + width && localY <= hitY + height &&
                hitX <= localX + 5 && hitY <= localY + 5) {
            activate();
            return true;
        }
        return false;
    }
}
