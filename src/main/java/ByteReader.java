/**
 * High level helper around a byte stream that can also operate on strings.
 * Provides convenience methods for reading integers, shorts and raw rows of
 * bytes with basic bounds checking.
 */
public class ByteReader {
    /**
     * Character source that the read methods use only while isText is also true; setData and
     * setDataRange set it to a one-space string, and reset sets it to null.
     */
    protected String text = null;
    protected byte[] data = null;
    /**
     * Read limit checked by readUnsignedByte and readBytes; a value of -1 turns that check off,
     * and readByte itself checks against data.length instead.
     */
    protected int length;
    /**
     * Index of the next byte or character, shared by every read method and advanced by each byte
     * it consumes.
     */
    protected int position;
    boolean isText = false;

    public ByteReader() {
        this.reset();
    }

    public final String getText() {
        return this.text;
    }

    /**
     * A length of 0 means the whole array, so setData(buf, 0) on a 10-byte buf gives a limit of
     * 10; the array itself is kept, not copied.
     */
    public final void setData(byte[] bytes, int length) {
        if (length == 0) {
            length = bytes.length;
        }

        this.text = " ";
        this.data = bytes;
        this.position = 0;
        this.length = length;
    }

    /**
     * Copies source[start..end) into a new array; an end of 0 means the end of source, so start 2
     * and end 0 on an 8-byte source copy 6 bytes and set length to 6.
     */
    public final void setDataRange(byte[] source, int start, int end) {
        if (end == 0) {
            end = source.length;
        }

        this.text = " ";
        this.isText = false;
        this.data = new byte[end - start];

        for (int i = start; i < end; ++i) {
            this.data[i - start] = source[i];
        }

        this.position = 0;
        this.length = end - start;
    }

    /**
     * Clears only text and position; data and length stay, so the same bytes can be read again
     * from the start.
     */
    public void reset() {
        this.text = null;
        this.position = 0;
    }

    /**
     * Past the end of data, or with no data, this returns 0 and leaves position where it is.
     */
    public final byte readByte() {
        if (this.text != null && this.isText) {
            return (byte) this.text.charAt(this.position++);
        } else {
            return this.data != null && this.position < this.data.length ? this.data[this.position++] : 0;
        }
    }

    /**
     * The cast keeps the -1 end marker from readUnsignedByte as -1.
     */
    public final short readByteAsShort() {
        return (short) this.readUnsignedByte();
    }

    /**
     * Returns -1 once position reaches length; otherwise the signed byte is shifted into 0..255,
     * so a stored byte of -1 comes back as 255.
     */
    public int readUnsignedByte() {
        if (this.length != -1 && this.position >= this.length) {
            return -1;
        } else {
            int value = this.readByte();
            if (value < 0) {
                value += 256;
            }

            return value;
        }
    }

    /**
     * Reads len bytes one at a time; if the limit is hit partway it returns null, and the bytes
     * read so far stay consumed.
     */
    public byte[] readBytes(int offset, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            if (this.length != -1 && this.position >= this.length)
                return null;
            out[i] = this.readByte();
        }
        return out;
    }

    /**
     * Big-endian: bytes 0x01 0x02 0x03 0x04 give 0x01020304. In the data branch, fewer than four
     * bytes left returns -1 without moving position.
     */
    public final int readInt() {
        if (this.text != null && this.isText) {
            int b0 = this.text.charAt(this.position++);
            if (b0 < 0)
                b0 += 256;

            int b1 = this.text.charAt(this.position++);
            if (b1 < 0)
                b1 += 256;

            int b2 = this.text.charAt(this.position++);
            if (b2 < 0)
                b2 += 256;

            int b3 = this.text.charAt(this.position++);
            if (b3 < 0)
                b3 += 256;

            return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;

        } else if (this.data != null && this.position + 4 <= this.data.length) {
            int b0 = this.data[this.position++];
            if (b0 < 0)
                b0 += 256;

            int b1 = this.data[this.position++];
            if (b1 < 0)
                b1 += 256;

            int b2 = this.data[this.position++];
            if (b2 < 0)
                b2 += 256;

            int b3 = this.data[this.position++];
            if (b3 < 0)
                b3 += 256;

            return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
        } else
            return -1;
    }

    /**
     * Little-endian: the first byte is the lowest, so 0x04 0x03 0x02 0x01 give 0x01020304; the
     * data branch checks no remaining length first.
     */
    public final int readIntLittleEndian() {
        if (this.text != null && this.isText) {
            int b0 = this.text.charAt(this.position++);
            if (b0 < 0)
                b0 += 256;

            int b1 = this.text.charAt(this.position++);
            if (b1 < 0)
                b1 += 256;

            int b2 = this.text.charAt(this.position++);
            if (b2 < 0)
                b2 += 256;

            int b3 = this.text.charAt(this.position++);
            if (b3 < 0)
                b3 += 256;

            return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;

        } else if (this.data != null) {
            int b0 = this.data[this.position++];
            if (b0 < 0)
                b0 += 256;

            int b1 = this.data[this.position++];
            if (b1 < 0)
                b1 += 256;

            int b2 = this.data[this.position++];
            if (b2 < 0)
                b2 += 256;

            int b3 = this.data[this.position++];
            if (b3 < 0)
                b3 += 256;

            return (b3 << 24) + (b2 << 16) + (b1 << 8) + b0;
        } else
            return 0;
    }

    /**
     * Big-endian pair cast to short, so 0xFF 0xFE reads as -2.
     */
    public final short readShort() {
        if (this.text != null && this.isText) {
            int b0 = this.text.charAt(this.position++);
            if (b0 < 0)
                b0 += 256;

            int b1 = this.text.charAt(this.position++);
            if (b1 < 0)
                b1 += 256;

            return (short) ((b0 << 8) + b1);

        } else if (this.data != null) {
            int b0 = this.data[this.position++];
            if (b0 < 0)
                b0 += 256;

            int b1 = this.data[this.position++];
            if (b1 < 0)
                b1 += 256;

            return (short) ((b0 << 8) + b1);
        } else
            return 0;
    }

    /**
     * Little-endian pair: 0x34 0x12 reads as 0x1234.
     */
    public final short readShortLittleEndian() {
        if (this.text != null && this.isText) {
            int b0 = this.text.charAt(this.position++);
            if (b0 < 0)
                b0 += 256;

            int b1 = this.text.charAt(this.position++);
            if (b1 < 0)
                b1 += 256;

            return (short) ((b1 << 8) + b0);
        } else if (this.data != null) {
            int b0 = this.data[this.position++];
            if (b0 < 0)
                b0 += 256;

            int b1 = this.data[this.position++];
            if (b1 < 0)
                b1 += 256;

            return (short) ((b1 << 8) + b0);
        } else
            return 0;
    }

    /**
     * Any nonzero byte is true; past the end readByte gives 0, so this gives false.
     */
    public final boolean readBoolean() {
        return this.readByte() != 0;
    }

    /**
     * Skips up to count bytes and returns how many were consumed; with 3 bytes left before the
     * limit and count 5, it returns 3.
     */
    public final int readUpTo(int count) {
        int i;
        for (i = 0; i < count; ++i) {
            if (this.readUnsignedByte() == -1) {
                return i;
            }
        }

        return i;
    }
}
