/**
 * Base of the board entities. Holds the slot index, position, tap box, the status array read by
 * the drawing code and the save reader. The saved form is the slot (byte 0), x, y, width and
 * height as 16-bit values, then the subclass payload with a 16-bit length, so the payload's type
 * tag sits at byte 11.
 */
public abstract class Building {

    protected int index;
    public int x;
    public int y;
    protected int width;
    protected int height;
    protected int[] status;
    protected BinaryBuffer reader;

    public Building() {
    }

    /**
     * Restores the header; reader is left at the payload's type tag for the subclass.
     */
    public Building(byte[] data) {
        reader = new BinaryBuffer(data);
        index = reader.readUnsignedByte();
        x = reader.readShort();
        y = reader.readShort();
        width = reader.readShort();
        height = reader.readShort();
        // Skips the payload's 16-bit length. 1 + 4 × 2 + 2 = 11, so the subclass starts reading at
        // the payload's type tag.
        reader.readShort();
    }

    public final byte[] toBytes() {
        byte[] payload = serialize();
        // Only the nine header bytes are written here. The constructor skips a 16-bit length after
        // them, so serialize() has to start its payload with that length.
        BinaryBuffer writer = new BinaryBuffer(11 + (payload == null ? 0 : payload.length));
        writer.writeByte((byte) index);
        // Each value is cut to 16 bits, so positions outside the short range do not survive a
        // save.
        writer.writeShort((short) x);
        writer.writeShort((short) y);
        writer.writeShort((short) width);
        writer.writeShort((short) height);
        writer.writeBytes(payload);
        return writer.toByteArray();
    }

    protected abstract byte[] serialize();

    protected void update(int delta) {
    }

    protected boolean isFinished() {
        return false;
    }

    protected int[] getStatus() {
        return status;
    }

    /** The tap action. */
    protected void activate() {
    }

    /** Tap test: a tap inside the box runs activate(). */
    protected boolean touch(int tx, int ty) {
        // A tap outside the box reports false and leaves activate() unrun.
        if (!SceneRenderer.isNear(tx, ty, new int[]{x, y, width, height})) {
            return false;
        }
        activate();
        return true;
    }

    protected int[] getAttributes() {
        return null;
    }
}
