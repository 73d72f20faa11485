/**
 * Serialises values into a fixed 20000-byte buffer through one advancing cursor, with writeInt
 * storing the high byte first. Callers read getBuffer up to getPosition, and reset zeroes the
 * whole buffer and rewinds.
 */
public class ByteWriter {

    private String title = null;
    private byte[] buffer;
    private int position;

    public ByteWriter() {
        buffer = new byte[20000];
        reset();
    }

    public void reset() {
        position = 0;
        for( int i = 0; i < 20000; ++i ) buffer[i] = 0;
    }

    public void writeByte(byte value) {
        // Writing past 20000 bytes throws ArrayIndexOutOfBoundsException.
        buffer[position++] = value;
    }

    public void writeBoolean(boolean value) {
        buffer[position++] = (byte)(value ? 1 : 0);
    }

    public void writeInt( int value ) {
        buffer[position++] = (byte)((value >> 24) & 0xFF);
        buffer[position++] = (byte)((value >> 16) & 0xFF);
        buffer[position++] = (byte)((value >> 8) & 0xFF);
        buffer[position++] = (byte)(value & 0xFF);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return position;
    }
}
