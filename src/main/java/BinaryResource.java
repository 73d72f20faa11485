/*
 * Loads a slice of a bundled ".vth" resource into memory, then reads it in order through one
 * shared cursor. The constructor skips to the offset and, when given length zero, takes the length
 * from a three-byte little-endian prefix. The read methods advance position without checking it
 * against length.
 */
import java.io.InputStream;

public class BinaryResource {

    public byte[] data;

    private int position = 0;

    private int length;

    protected BinaryResource(String name, int offset, int length) {

        this.length = length;
        try {
            InputStream inputStream = getClass().getResourceAsStream("/" + name + ".vth");
            long skipped;
            // skip may consume fewer bytes than asked, so it repeats until offset is used up or a
            // call skips nothing.
            while (offset > 0 && (skipped = inputStream.skip(offset)) > 0) {
                offset -= skipped;
            }

            if (length == 0) {
                // read the length directly from the data
                int a = inputStream.read() & 0xFF;
                int b = inputStream.read() & 0xFF;
                int c = inputStream.read() & 0xFF;

                // Little-endian: the bytes 0x10, 0x00, 0x00 give a length of 16.
                this.length = (c << 16) | (b << 8) | a;
            }

            this.data = new byte[this.length];
            for (int i = 0; i < this.length; i++) {
                this.data[i] = (byte) inputStream.read();
            }

            inputStream.close();
        } catch (Exception e) {
        }

    }

    public int getLength() {
        return length;
    }

    public byte readByte() {
        return this.data[position++];
    }

    public int readMediumInt() {
        int a = this.data[position++] & 0xFF;
        int b = this.data[position++] & 0xFF;
        int c = this.data[position++] & 0xFF;

        return (c << 16) | (b << 8) | a;
    }

    public String readString() {
        String s = "";

        int ch = 0;
        do {
            ch = (this.data[position++] & 0xFF);
            if (ch != 0) {
                // Each byte is stored inverted, so 0xBE becomes 255 - 190 = 65, 'A'. A zero byte
                // ends the string and is consumed.
                ch = (255 - (ch & 0xFF));
                s += (char) ch;
            }
        } while (ch != 0);

        return s;
    }


}
