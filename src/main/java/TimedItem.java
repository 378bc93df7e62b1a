/** Building state for a timed item (kind + timer + two flags). */
public final class TimedItem extends Building {

    private GameScreen owner;

    /** Item kind id. */
    public int kind;
    private int timer;
    public boolean done;
    public boolean active;

    public TimedItem(GameScreen owner, int type, int kind, int[] pos) {
        this.owner = owner;
        this.index = type;
        x = pos[0];
        y = pos[1];
        width = 44;
        height = 37;
        this.kind = kind;
        timer = 0;
        done = false;
        active = false;
        initFields();
    }

    public TimedItem(GameScreen owner, byte[] data) {
        super(data);
        this.owner = owner;
        // Reads the fields back in the order serialize writes them, starting with its leading tag
        // byte.
        super.reader.readUnsignedByte();
        kind = super.reader.readUnsignedByte();
        timer = super.reader.readInt();
        done = super.reader.readBoolean();
        active = super.reader.readBoolean();
        super.reader = null;
        initFields();
    }

    private void initFields() {
        // status holds the tag 2, position and kind; slot 4 stays 0 until update sets it to 1.
        super.status = new int[5];
        super.status[0] = 2;
        super.status[1] = x;
        super.status[2] = y;
        super.status[3] = kind;
    }

    protected final byte[] serialize() {
        BinaryBuffer w = new BinaryBuffer(512);
        w.writeByte((byte) 2);
        w.writeByte((byte) kind);
        w.writeInt(timer);
        w.writeBoolean(done);
        w.writeBoolean(active);
        return w.toByteArray();
    }

    protected final boolean isFinished() {
        // The item counts as finished once the accumulated timer passes 8000, which is 3000 after
        // status slot 4 is raised.
        if (timer > 8000) {
            return true;
        }
        return false;
    }

    public final int[] getLayout() {
        int[] layout = new int[7];
        layout[4] = index;
        // Layout positions are relative to the owner's origin, with y moved down by 25.
        layout[0] = x - owner.origin[0];
        layout[1] = y + 25 - owner.origin[1];
        layout[2] = 30;
        layout[3] = 3;
        layout[5] = 0;
        layout[6] = kind;
        return layout;
    }

    protected final void activate() {
        done = true;
    }

    protected final void update(int delta) {
        // The timer only grows; nothing in this class resets it, so status slot 4 stays 1 once
        // set.
        timer += delta;
        if (timer > 5000) {
            super.status[4] = 1;
        }
    }

    protected final int[] getStatus() {
        return super.status;
    }
}
