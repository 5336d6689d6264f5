/*
 * Sequential reader over a packet byte array. Every read advances the cursor by the field's size,
 * and decoding is done by Tools helpers. Reads do not consult length; available() reports how much
 * remains.
 */
package unnamed;

/**
 * Reads a received packet payload front to back. Numbers are little-endian, the byte order
 * PacketSender and Tools.writeShort/writeInt use; a string is a u16 byte length followed by that
 * many bytes of UTF-16 units, each unit little-endian (Tools.writeShort + Tools.writeStringRaw).
 */
public class PacketReader {

    private byte[] data;
    private int length;
    private int position;

    /**
     * Reads the first len bytes of buf. The buffer is not copied, so it must not be refilled while
     * this reader is in use.
     */
    public PacketReader(byte[] buf, int len) {
        this.data = buf;
        this.length = len;
        this.position = 0;
    }

    /**
     * A reader over a copy of other's bytes, at other's position; used to keep a packet for later
     * while the receive buffer is reused.
     */
    public PacketReader(PacketReader other) {
        this.length = other.length;
        this.data = new byte[other.length];
        // Only the first length bytes are copied, so the copy stays valid after the source buffer
        // is reused.
        System.arraycopy(other.data, 0, this.data, 0, other.length);
        this.position = other.position;
    }

    public byte readByte() {
        return data[position++];
    }

    public int readUnsignedByte() {
        // Example: byte 0xF0 reads as -16 from readByte and as 240 here.
        return data[position++] & 0xFF;
    }

    public short readShort() {
        short value = Tools.readShort(data, position);
        position += 2;
        return value;
    }

    public int readUnsignedShort() {
        // Masking drops the sign, so 0xFFFF reads as 65535 rather than -1.
        return readShort() & 0xFFFF;
    }

    public int readInt() {
        int value = Tools.readInt(data, position);
        position += 4;
        return value;
    }

    public long readLong() {
        // The low word comes first and is masked so it does not sign-extend over the high half;
        // low 0xFFFFFFFF with high 0 gives 4294967295, not -1.
        long low = readInt() & 0xFFFFFFFFL;
        long high = readInt();
        return (high << 32) | low;
    }

    public String readString() {
        // The prefix counts bytes, not characters: a 3-character string carries a length of 6.
        int byteLength = readUnsignedShort();
        String value = Tools.readString(data, position, byteLength);
        position += byteLength;
        return value;
    }

    public void skip(int count) {
        // Moves the cursor without reading; a negative count moves it back.
        position += count;
    }

    public void skipBytes(int count) {
        skip(count);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void seek(int position) {
        setPosition(position);
    }

    /**
     * Bytes left to read.
     */
    public int available() {
        return length - position;
    }

    // Other names the handlers read the same fields under.

    public String readText() {
        return readString();
    }

    public String readUTF() {
        return readString();
    }

    public int readId() {
        return readInt();
    }

    public byte readCount() {
        return readByte();
    }

    public byte readNumber() {
        return readByte();
    }

    public short readLevel() {
        return readShort();
    }

    public short readValue() {
        return readShort();
    }

    public short readVarInt() {
        return readShort();
    }
}
