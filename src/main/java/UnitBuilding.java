/**
 * A production building placed at one of GameScreen's layout slots. Its code k splits into
 * category (tens digit) and subtype (units digit), e.g. 23 gives category 2 and subtype 3.
 * Activating a category-0 building forwards to the next entity; otherwise it asks the UpgradeState
 * in entities[0] to sell and, on a non-zero count, starts a countdown of more than 10000 ms that
 * update advances and that then spawns that many items. getStatus packs position, timer and
 * animation into a shared int array, and serialize writes the byte layout the second constructor
 * reads back.
 */
public final class UnitBuilding extends Building
{
    private GameScreen game;
    /**
     * Indexed by subtype; the value is passed to sell and to the effect that activate adds.
     */
    private static int[] slotOrder = {
        6, 0, 7, 2, 8, 4
    };
    public int offsets[];
    public int animState;
    private int animTimer;
    public int subtype;
    public int category;
    private int variant;
    private boolean busy;
    private int elapsed;
    private int pendingCount;

    public UnitBuilding(int i, GameScreen gameScreen, int j, int k)
    {
        index = i;
        game = gameScreen;
        x = GameScreen.layoutTable[j][0];
        y = GameScreen.layoutTable[j][1];
        width = 100;
        height = 75;
        category = k / 10;
        subtype = k - category * 10;
        variant = j;
        busy = false;
        elapsed = 0;
        pendingCount = 0;
        initFields();
    }

    public UnitBuilding(GameScreen gameScreen, byte data[])
    {
        super(data);
        game = gameScreen;
        // Fields are read in the exact order serialize writes them; the first byte is the 0 marker
        // and is skipped.
        reader.readUnsignedByte();
        subtype = reader.readUnsignedByte();
        category = reader.readUnsignedByte();
        variant = reader.readUnsignedByte();
        busy = reader.readBoolean();
        elapsed = reader.readInt();
        pendingCount = reader.readUnsignedByte();
        reader = null;
        initFields();
    }

    private void initFields()
    {
        status = new int[11];
        animState = 0;
        offsets = new int[7];
        // Variants 0 to 2 spawn items to the right, stepping +10 from x+95; higher variants spawn
        // to the left, stepping -10 from x-47.
        if(variant < 3)
        {
            offsets[0] = 95;
            offsets[1] = 40;
            offsets[2] = 10;
            offsets[3] = -35;
            offsets[4] = 40;
            status[4] = 95 + x;
        } else
        {
            offsets[0] = -47;
            offsets[1] = 40;
            offsets[2] = -10;
            offsets[3] = 90;
            offsets[4] = 40;
            status[4] = -10 + x;
        }
        offsets[5] = 50;
        offsets[6] = 50;
        status[0] = 0;
        status[1] = x;
        status[2] = y;
        status[3] = subtype * 21;
        status[5] = 10 + y;
        status[9] = variant;
    }

    protected final byte[] serialize()
    {
        BinaryBuffer bytebuffer = new BinaryBuffer(512);
        bytebuffer.writeByte((byte)0);
        bytebuffer.writeByte((byte)subtype);
        bytebuffer.writeByte((byte)category);
        bytebuffer.writeByte((byte)variant);
        bytebuffer.writeBoolean(busy);
        bytebuffer.writeInt(elapsed);
        bytebuffer.writeByte((byte)pendingCount);
        return bytebuffer.toByteArray();
    }

    public final void update(int tickDelta)
    {
        if(animState != 0)
        {
            // animTimer grows by 15 per update while animState is non-zero and returns to 0 once
            // animState reaches 0.
            animState = SceneRenderer.moveTowards(animState, 0, animTimer);
            animTimer += 15;
        } else
        {
            animTimer = 0;
        }
        if(busy && category != 0)
        {
            elapsed += tickDelta;
            // Example: with pendingCount 3 and a variant below 3, items appear at x+95, x+105 and
            // x+115, all at y+40.
            if(elapsed > 10000)
            {
                for(int i = 0; i < pendingCount; i++)
                    game.addItem(subtype, x + offsets[0] + offsets[2] * i, y + offsets[1]);

                busy = false;
                elapsed = 0;
            }
            return;
        }
    }

    public final int[] getStatus()
    {
        status[6] = category;
        // Elapsed is reported in tenths of a second, e.g. 5000 ms becomes 50; the countdown ends
        // once it passes 100.
        status[7] = elapsed / 100;
        status[8] = busy ? 1 : 0;
        status[10] = animState;
        return status;
    }

    public final void activate()
    {
        if(category == 0)
        {
            game.entities[index + 1].activate();
            return;
        }
        // A building already counting down ignores further activations.
        if(busy)
            return;
        int i;
        // sell returns how many items to produce; 0 leaves the building idle.
        if((i = ((UpgradeState)game.entities[0]).sell(UnitBuilding.slotOrder[subtype], category)) != 0)
        {
            game.addEffect(new int[] {
                2, i, slotOrder[subtype], status[4], y
            });
            busy = true;
            pendingCount = i;
            elapsed = 0;
        }
    }

    public final boolean touch(int touchX, int touchY)
    {
        if(!SceneRenderer.isNear(touchX, touchY, new int[] {
            x, y, width, height
        }))
            return false;
        activate();
        return true;
    }
}
