/**
 * One entry with a fixed field order; the byte constructor reads the fields in the order they are
 * declared.
 */
public final class SaveRecord {

    // Fields
    public String name;
    public String label;
    public byte type;
    public long timestamp;
    public int score;
    public String tag;
    public String note;
    public boolean locked;
    public boolean active;
    public int slot;

    /**
     * Constructor 1: Creates a new entry with default values.
     * @param id   The name of this entry.
     * @param slot Stored as the entry's type.
     */
    public SaveRecord(String id, int slot) {
        this.name = id;
        // The slot argument goes into type only, cut to a byte; the slot field itself starts at
        // -1.
        this.type = (byte) slot;
        
        // Random number as the label
        this.label = new Integer(MathUtil.randomBelow(100000)).toString();
        
        this.timestamp = 0;
        this.score = 0;
        this.tag = "-";
        this.note = "-";
        this.locked = false;
        this.active = false;
        this.slot = -1;
    }

    /**
     * Constructor 2: Reads an entry from serialized bytes.
     * @param data Raw byte data.
     */
    public SaveRecord(byte[] data) {
        // Reads the fields in the same order as they are declared; a change to the field list
        // needs a matching change to the stored layout.
        BinaryBuffer buffer = new BinaryBuffer(data);
        
        this.name = buffer.readString();
        this.label = buffer.readString();
        this.type = (byte) buffer.readUnsignedByte();
        this.timestamp = buffer.readLong();
        this.score = buffer.readInt();
        this.tag = buffer.readString();
        this.note = buffer.readString();
        this.locked = buffer.readBoolean();
        this.active = buffer.readBoolean();
        this.slot = buffer.readInt();
    }
}
