/**
 * A creature that falls in, wanders, looks for heat cells when low on energy, eats them, drops an
 * item every 20 seconds and plays a death animation when its energy reaches zero.
 */
public final class Creature extends Building {

    // --- Constants & Static Caches ---
    
    private static final int[] maxEnergy; 
    private static int[] energyDrain;  

    static {
        // Maximum energy for kinds 0 to 2; the health percent is energy relative to this value.
        maxEnergy = new int[] { 50, 80, 150 };
    }

    // --- Instance Variables ---
    
    private GameScreen world; // Reference to the game world instance

    private int tick = 0;
    public int kind;
    private int energy;
    public int dropHeight;
    private int healthPercent;
    private int facing;
    private int mode;           // Current AI mode/state
    private int fallSpeed;
    private int timer;
    private int itemSeconds;

    private int phase;          // Death animation phase (-1 while alive)
    private int eatFrame;    // Base frame of the eating indicator (-1 when not eating)
    
    private short[] path;       // current move target (X, Y, facing)
    private short[] target;     // Eat target (Grid X, Grid Y, distance)

    public static String tagA = "";
    public static String tagB = "";

    private int spawnX;         // Max spawn width
    private int spawnY;         // Max spawn height

    // --- Constructors ---

    public static void initEnergyDrain( int i ) {
        // Energy lost per second for kinds 0 to 2 while mode is 2 or below; the argument is not
        // used. This must run before any update, or energyDrain is null.
        energyDrain = new int[] {3,8,15};
    }
    
    public Creature(int id, GameScreen world, int type) {
        this.index = id;
        this.world = world;
        this.kind = type;

        // initPosition must come first, as it sets the spawn bounds and creates status.
        this.initPosition();

        // Random Position on map
        this.x = MathUtil.randomBelow(spawnX);
        this.y = MathUtil.randomBelow(spawnY);
        
        // dropHeight is the fall height; it starts above the map and drops to zero before the creature
        // moves.
        this.dropHeight = y + world.origin[1] + 30;
        
        this.status[1] = x;
        this.status[2] = y;

        // Initialize Stats
        if (type < 3) {
            // A kind of 3 or more leaves energy at zero, and the lookups in maxEnergy during update
            // then fail.
            this.energy = maxEnergy[type];
        }

        // Initialize Logic/Animation defaults
        this.phase = -1;
        this.fallSpeed = 10;
        this.mode = 0;
        this.itemSeconds = 0;
        this.timer = 0;
        this.eatFrame = -1;
        this.target = new short[2];
        this.path = this.pickTarget(true);
        this.facing = 0;
        this.healthPercent = 100;
    }

    public Creature(GameScreen world, byte[] data) {
        super(data);
        this.world = world;
        
        // Deserialize data
        this.reader.readUnsignedByte(); // Read version/tag
        this.kind = this.reader.readUnsignedByte();
        this.energy = this.reader.readUnsignedByte();
        this.dropHeight = this.reader.readShort();
        this.healthPercent = this.reader.readUnsignedByte();
        this.facing = this.reader.readUnsignedByte();
        this.mode = this.reader.readUnsignedByte();
        this.fallSpeed = this.reader.readUnsignedByte();
        this.timer = this.reader.readInt();
        this.itemSeconds = this.reader.readInt();
        // Cast back to byte so a stored 255 becomes -1 again for phase and eatFrame.
        this.phase = (byte) this.reader.readUnsignedByte();
        this.eatFrame = (byte) this.reader.readUnsignedByte();
        this.path = this.reader.readShortArray();
        this.target = this.reader.readShortArray();
        this.reader = null; // Free memory

        // Runs after deserializing because it needs the world and the kind; it replaces status
        // with a new array.
        this.initPosition();
    }

    /**
     * Shared initialization logic.
     */
    private void initPosition() {
        // Calculate maximum boundaries based on current world map size
        this.spawnX = this.world.origin[2];
        this.spawnY = this.world.origin[3];

        this.status = new int[11];
        this.status[0] = 1;
        this.status[3] = this.kind;
    }

    // --- Serialization ---

    @Override
    protected final byte[] serialize() {
        BinaryBuffer writer = new BinaryBuffer(512);
        
        // The field order here must match the order read by the byte constructor.
        writer.writeByte((byte) 1);
        writer.writeByte((byte) this.kind);
        writer.writeByte((byte) this.energy);
        // 16 bits, as dropHeight (the fall height) starts above 255 for a creature low on the map.
        writer.writeShort((short) this.dropHeight);
        writer.writeByte((byte) this.healthPercent);
        writer.writeByte((byte) this.facing);
        writer.writeByte((byte) this.mode);
        writer.writeByte((byte) this.fallSpeed);
        writer.writeInt(this.timer);
        writer.writeInt(this.itemSeconds);
        writer.writeByte((byte) this.phase);
        writer.writeByte((byte) this.eatFrame);
        writer.writeShortArray(this.path);
        writer.writeShortArray(this.target);

        return writer.toByteArray();
    }

    // --- Core Update Logic ---

    @Override
    public final void update(int delta) {
        this.tick++;
        this.timer += delta;
        
        boolean isPerSecond = false;
        
        // Access Heat Grid from world
        HeatGrid heatGrid = (HeatGrid) this.world.entities[6];
        int totalHeat = heatGrid.total;

        // 1. Energy Decay (1 Second Tick)
        if (this.timer > 1000) {
            this.timer = 0;
            isPerSecond = true;
            
            if (this.mode <= 2) {
                this.energy -= energyDrain[this.kind]; // Standard energy consumption
            }
        }

        // 2. Falling / Spawning Logic
        if (this.dropHeight != 0) {
            // The fall speed grows by 10 every update, so the drop accelerates.
            this.dropHeight = SceneRenderer.moveTowards(this.dropHeight, 0, this.fallSpeed);
            this.fallSpeed += 10; // Accelerate
            
            if (this.dropHeight == 0) {
                // Landed
                this.path = this.pickTarget(true);
            }
        } 
        else {
            // 3. Movement Logic
            int moveSpeed = 5;
            if (this.healthPercent <= 40) {
                moveSpeed = 10; // Run fast if low health
            }

            if (this.path != null) {
                int nextX = SceneRenderer.moveTowards(this.x, this.path[0], moveSpeed);
                int nextY = SceneRenderer.moveTowards(this.y, this.path[1], moveSpeed);

                // Check if arrived at destination
                if (nextX == this.x && nextY == this.y) {
                    this.path = null;
                }

                // Only move while the death animation has not started
                if (this.phase == -1) {
                    this.x = nextX;
                    this.y = nextY;
                }
            }

            // 4. AI State Machine
            
            // State: Searching for Food (Low Health)
            if (this.healthPercent <= 40 && this.mode == 0 && totalHeat > 0) {
                this.path = this.pickTarget(false); // Find food
                if (this.path != null) {
                    this.mode = 1;
                }
            }

            // State: Arrived at Food
            if (this.target != null && this.path == null && this.mode == 1) {
                this.mode = 4;     // Eating Mode
                // Setting the timer to 1000 is not enough for the next check, which needs more
                // than 1000.
                this.timer = 1000; // Force immediate eat logic
            }

            // State: Eating (Heat Grid Consumption)
            if (this.target != null && isPerSecond && this.mode == 4) {
                // Pick the eating indicator frames
                this.eatFrame = MathUtil.randomBelow(2) * 5;
                
                int foodAmount = 10; 
                short x = this.target[0];
                short y = this.target[1];
                
                // Consume from grid
                if (heatGrid.cells[x][y] < foodAmount) {
                    foodAmount = heatGrid.cells[x][y];
                }
                
                heatGrid.cells[x][y] -= foodAmount; 
                foodAmount <<= 1; // Convert food to energy
                
                // A cell found empty ends eating; otherwise the creature keeps eating it each
                // second.
                if (foodAmount == 0) {
                    // Food depleted
                    this.eatFrame = -1;
                    this.target = null;
                    
                    // Hunger update
                    if (this.energy < maxEnergy[this.kind] && totalHeat != 0) {
                        this.path = this.pickTarget(false); // Look for more food
                        this.mode = 1;
                    } else {
                        this.mode = 0; // Wander
                    }
                }
                
                this.energy += foodAmount;
                // Energy is capped at the maximum for the kind.
                if (this.energy > maxEnergy[this.kind]) {
                    this.energy = maxEnergy[this.kind];
                }
            }

            // Recalculate HP percentage
            this.healthPercent = this.energy * 100 / maxEnergy[this.kind];

            // Idle Wander Logic
            if (this.path == null && this.mode != 4) {
                this.path = this.pickTarget(true);
                this.mode = 0;
            }
        }

        // 5. Production Logic
        if (isPerSecond) {
            this.itemSeconds++;
            
            if (this.itemSeconds == 20) {
                // Drop Item
                this.world.addItem(
                    this.kind + 6, 
                    this.x + this.world.origin[0], 
                    this.y + this.world.origin[1] - 12
                );
                this.itemSeconds = 0;
            }
        }

        // 6. Death Logic
        if (this.healthPercent <= 0 && this.mode != 3) {
            // Mode 3 marks death so this step runs only once; phase then counts up each update.
            this.mode = 3;
            this.phase = 0;
        }

        // 7. Animation Update
        if (this.phase != -1) {
            this.phase++;
        }
    }

    @Override
    protected final boolean isFinished() {
        // Death animation completes at phase 9
        if (this.phase == 9) {
            return true;
        }
        return false;
    }

    @Override
    public final void activate() {
        // no reset implementation
    }

    @Override
    public final int[] getStatus() {
        this.status[1] = this.x;
        
        if (this.dropHeight != 0) 
            this.status[2] = this.y - this.dropHeight;
        else 
            this.status[2] = this.y;

        this.status[4] = this.y;
        this.status[5] = this.facing;
        this.status[6] = this.healthPercent;

        if (this.eatFrame != -1) 
            this.status[7] = this.eatFrame + this.tick % 5;
        else 
            this.status[7] = -1;

        // Three updates per death frame, giving frames 0 to 3.
        this.status[8] = this.phase >= 0 ? this.phase / 3 : -1;
        this.status[10] = this.dropHeight;

        return this.status;
    }

    @Override
    public final int[] getAttributes() {
        int[] attrs = new int[7];
        attrs[4] = this.index;
        attrs[0] = this.x;
        attrs[1] = this.y;

        // A falling creature gets width -1000, so no enemy's box overlaps it.
        if (this.dropHeight != 0) 
            attrs[2] = -1000;
        else
            attrs[2] = 30;
        attrs[3] = 3;
        attrs[5] = 0;
        attrs[6] = this.kind;
        
        return attrs;
    }

    /**
     * Selects a target location for movement, feeding, or wandering.
     * Uses internal 'world' reference to access GameScreen helpers.
     */
    private short[] pickTarget(boolean isWander) { 
        short[] chosenPath = new short[3];
        
        if (isWander) {
            // Random Wander
            chosenPath[0] = (short) MathUtil.randomBelow(this.spawnX);
            chosenPath[1] = (short) MathUtil.randomBelow(this.spawnY);
        } 
        else {
            // Search for Food (Heat Grid)
            HeatGrid grid = (HeatGrid) this.world.entities[6];
            int curGridX = this.x / grid.cellWidth;
            int curGridY = this.y / grid.cellHeight;
            
            short[] closest = new short[3];
            // 1000 means no cell found yet.
            closest[2] = 1000; // Min distance tracker

            for (int x = 0; x < 10; x++) {
                for (int y = 0; y < 10; y++) {
                    if (grid.cells[x][y] != 0) {
                        int dx = curGridX - x;
                        int dy = curGridY - y;
                        int dist = SceneRenderer.sqrt(dx * dx + dy * dy);
                        
                        if (dist < 0) {
                            dist = -dist;
                        }
                        
                        // Only a strictly smaller distance replaces the best, so ties keep the
                        // first cell in scan order.
                        if (closest[2] > dist) {
                            closest[0] = (short)x;
                            closest[1] = (short)y;
                            closest[2] = (short)dist;
                        }
                    }
                }
            }
            
            if (closest[2] != 1000) {
                this.target = closest;
            } else {
                this.target = null;
            }
            
            // Convert Grid Coords to World Coords
            int[] worldPos;
            if (this.target != null) {
                int cellW = ((HeatGrid) this.world.entities[6]).cellWidth;
                int cellH = ((HeatGrid) this.world.entities[6]).cellHeight;
                
                int destGridX = cellW * this.target[0];
                destGridX += MathUtil.randomBelow(cellW);
                
                int destGridY = cellH * this.target[1];
                destGridY += MathUtil.randomBelow(cellH);
                
                worldPos = new int[]{ destGridX, destGridY };
            } else {
                worldPos = null;
            }
            
            // fallback
            if (worldPos == null) {
                return null;
            }
            
            chosenPath[0] = (short)worldPos[0];
            chosenPath[1] = (short)worldPos[1];
            // Finding food resets mode to 0, so callers that need mode 1 set it after this call.
            this.mode = 0;
        }
        
        // Calculate Facing Direction based on movement angle
        int angle = SceneRenderer.angleBetween(
            this.x, 
            this.y, 
            chosenPath[0], 
            chosenPath[1] 
        );
        
        chosenPath[2] = 3;
        
        // Angle 0 to 29 or 330 and above gives facing 2, 160 to 200 gives 0, 201 to 329 gives 1,
        // and the rest gives 3.
        if ((angle < 30 && angle >= 0) || angle >= 330) {
            chosenPath[2] = 2;
        }
        if (angle >= 160 && angle <= 200) { 
            chosenPath[2] = 0;
        }
        if (angle > 200 && angle < 330) { 
            chosenPath[2] = 1; 
        }
        
        this.facing = chosenPath[2];
        return chosenPath;
    }
}
