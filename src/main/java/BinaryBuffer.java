// Little-endian reader and writer over a fixed-size byte array
public final class BinaryBuffer
{
	/**
	 * Backing array. Reads index it directly, so a read is bounded by the array size rather than
	 * by length, and reading past the array throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] data;
	/**
	 * A single cursor shared by reads and writes. Nothing moves it back, so bytes that were just
	 * written can only be read after the caller resets it to 0.
	 */
	public int position;
	/**
	 * Furthest byte ever written. toByteArray copies this many bytes, even if position was later
	 * moved back.
	 */
	private int length;
	/**
	 * Writes at or past this index are dropped by writeByte.
	 */
	private int capacity;
	
	public BinaryBuffer(int initialCapacity){
		length = 0;
		data = new byte[initialCapacity];
		capacity = initialCapacity;
	}
	
	/**
	 * Wraps the given array as it is, without copying. Length and capacity are both its size and
	 * position starts at 0, so the whole array is ready to read.
	 */
	public BinaryBuffer(byte[] initialData){
		data = initialData;
		capacity = (length = data.length);
	}
	
	/**
	 * Returns a copy of bytes 0 to length-1, or null when nothing has been written, so an empty
	 * buffer never yields an empty array.
	 */
	public final byte[] toByteArray(){
		if (length == 0){
			return null;
		}
		byte[] cpy = new byte[length];
		System.arraycopy(data, 0, cpy, 0, length);
		return cpy;
	}
	
	public final int readUnsignedByte(){
		// The mask turns the signed byte into 0 to 255; for example the byte -1 reads as 255.
		return data[position++] & 0xff;
	}
	
	public final boolean readBoolean(){
		return readUnsignedByte() != 0;
	}
	
	public final short readShort(){
		int i = readUnsignedByte();
		// The low byte comes first. Bytes 0x34 then 0x12 give 0x1234.
		return (short)(i | readUnsignedByte() << 8);
	}
	
	public final int readInt(){
		int i;
		int i1;
		int i2;
		
		// Four bytes are assembled low byte first. The bytes 0x78 0x56 0x34 0x12 give 0x12345678.
		i1 = (i = (i2 = (i1 = readUnsignedByte()) | readUnsignedByte() << 8) | readUnsignedByte() << 16) | readUnsignedByte() << 24;
		return i1;
	}
	
	public final long readLong(){
		// Each byte is widened to long before it is shifted, so the shifts of 32 to 56 reach the
		// upper half instead of wrapping as an int shift would.
		return (long)readUnsignedByte() | (long)readUnsignedByte() << 8 | (long)readUnsignedByte() << 16 | (long)readUnsignedByte() << 24 | (long)readUnsignedByte() << 32 | (long)readUnsignedByte() << 40 | (long)readUnsignedByte() << 48 | (long)readUnsignedByte() << 56;
	}
	
	public final byte[] readBytes(){
			
			int size;
			// The length prefix is an unsigned 16-bit value. A length of 0 yields null, so null
			// and empty arrays both read back as null. Reading past the end throws.
			if ((size = readShort() & 0xffff) == 0){
				return null;
			}
			byte[] array = new byte[size];
		  for (int i = 0; i < size; i++) array[i] = (byte)readUnsignedByte();
		  return array;
	}
	
	/**
	 * The prefix counts elements, not bytes, and as in readBytes a count of 0 returns null.
	 */
	public final short[] readShortArray(){
		int size;
		if ((size = readShort() & 0xffff) == 0){
			return null;
		}
		short[] array = new short[size];
		for (int i = 0; i < size; i++) array[i] = readShort();
		return array;
	}
	
	public final int[] readIntArray(){
		int size;
		if ((size = readShort() & 0xffff) == 0){
			return null;
		}
		int[] array = new int[size];
		for (int i = 0; i < size; i++) array[i] = readInt();
		return array;
	}
	
	public final String readString(){
		// writeString stores an empty string as length 0, which readBytes gives back as null.
		byte[] bytes = readBytes();
		return bytes == null ? "" : new String(bytes);
	}
	
	// Writes past the capacity are ignored
	public final void writeByte(byte value){
		// position must be below capacity, and length only grows when the write goes past the
		// previous end.
		if (position < capacity){
			data[position++] = value;
			if (position > length){
				length = position;
			}
		}
	}
	
	public final void writeBoolean(boolean value){
		if (value){
			writeByte((byte)1);
		}
		else {
			writeByte((byte)0);
		}
	}
	
	public final void writeShort(short value){
		writeByte((byte)value);
		writeByte((byte)(value >> 8));
	}
	
	public final void writeInt(int value){
		writeByte((byte)value);
		writeByte((byte)(value >> 8));
		writeByte((byte)(value >> 16));
		writeByte((byte)(value >>> 24));
	}
	
	public final void writeLong(long value){
		writeByte((byte)(value & 0xff));
		writeByte((byte)(value >> 8 & 0xff));
		writeByte((byte)(value >> 16 & 0xff));
		writeByte((byte)(value >> 24 & 0xff));
		writeByte((byte)(value >> 32 & 0xff));
		writeByte((byte)(value >> 40 & 0xff));
		writeByte((byte)(value >> 48 & 0xff));
		writeByte((byte)(value >> 56 & 0xff));
	}
	
	/**
	 * Writes a 2-byte little-endian count followed by the raw bytes. Null is written as a count of
	 * 0 with no data.
	 */
	public final void writeBytes(byte[] value){
		if (value == null){
			writeShort((short)0);
		}
		else {
			writeShort((short)value.length);
			for (int i = 0; i < value.length; i++) writeByte(value[i]);
		}
	}
	
	public final void writeShortArray(short[] array){
		if (array == null){
			writeShort((short)0);
		}
		else {
			writeShort((short)array.length);
			for (int i = 0; i < array.length; i++) writeShort(array[i]);
		}
	}
	
	public final void writeIntArray(int[] array){
		if (array == null){
			writeShort((short)0);
		}
		else {
			writeShort((short)array.length);
			for (int i = 0; i < array.length; i++) writeInt(array[i]);
		}
	}
	
	public final void writeString(String value){
		// getBytes uses the platform default encoding, the same one new String uses in readString.
		writeBytes(value.getBytes());
	}
}
