/*
 * Wraps a DataInput and adds every byte read or skipped to a running index, so readers can ask
 * where they are and move to absolute offsets. Big-endian values come straight from the DataInput;
 * the little-endian ones read the same bytes and reverse them. Every read goes through these
 * methods, since a read made on getInput() directly leaves the index behind.
 */
package ilog.views.maps.format;

import ilog.views.maps.internalutil.IlvRandomAccessDataInput;

import java.io.DataInput;
import java.io.IOException;

/**
 * Reads big-endian and little-endian values from a <code>DataInput</code>
 * and counts the bytes read, so that readers know their position.
 */
public class IlvMapInput {

    private DataInput input;
    /**
     * The count of bytes consumed since construction, or the last location set; the only way it
     * goes down is a seek on a random access input.
     */
    private long index;

    /**
     * Creates an input reading from the given <code>DataInput</code>.
     */
    public IlvMapInput(DataInput input) {
        this.input = input;
    }

    /**
     * Returns the underlying input.
     */
    public DataInput getInput() {
        return input;
    }

    /**
     * Returns the position of the next byte to read: the number of bytes
     * read and skipped, or the last location set.
     */
    public long getIndex() {
        return index;
    }

    /**
     * Moves to the given position. A random access input seeks to it; any
     * other input can only skip forward.
     */
    public void setLocation(long location) throws IOException {
        // Only a random access input can seek, and the index is set to the new place.
        if (input instanceof IlvRandomAccessDataInput) {
            ((IlvRandomAccessDataInput) input).seek(location);
            index = location;
        } else {
            // A sequential input moves forward by skipping the difference from the index, so it
            // fails on any earlier location.
            if (location < index)
                throw new IOException("Cannot move backward in a sequential input");
            skipBytes((int) (location - index));
        }
    }

    /**
     * Reads exactly <code>len</code> bytes into <code>b</code> at
     * <code>off</code> and returns <code>len</code>.
     */
    public int read(byte[] b, int off, int len) throws IOException {
        input.readFully(b, off, len);
        index += len;
        return len;
    }

    /**
     * Skips exactly <code>n</code> bytes and returns <code>n</code>.
     * @exception java.io.EOFException The end of the input was reached.
     */
    public int skipBytes(int n) throws IOException {
        int left = n;
        while (left > 0) {
            int skipped = input.skipBytes(left);
            // DataInput.skipBytes may skip fewer bytes or none; one byte is then read instead,
            // which throws EOFException at the end of the input, so the loop either skips all n
            // bytes or throws.
            if (skipped <= 0) {
                input.readByte();
                skipped = 1;
            }
            left -= skipped;
        }
        // The index grows only after the whole skip succeeded.
        index += n;
        return n;
    }

    public byte readByte() throws IOException {
        byte b = input.readByte();
        index++;
        return b;
    }

    public int readUnsignedByte() throws IOException {
        int b = input.readUnsignedByte();
        index++;
        return b;
    }

    public int readInt() throws IOException {
        int v = input.readInt();
        index += 4;
        return v;
    }

    public long readLong() throws IOException {
        long v = input.readLong();
        index += 8;
        return v;
    }

    public double readDouble() throws IOException {
        // The eight big-endian bytes are read as a long and taken as IEEE 754 bits.
        return Double.longBitsToDouble(readLong());
    }

    public short readBigShort() throws IOException {
        short v = input.readShort();
        index += 2;
        return v;
    }

    public int readBigUnsignedShort() throws IOException {
        // The mask keeps the low 16 bits, so a short of -1 gives 65535.
        return readBigShort() & 0xFFFF;
    }

    public int readBigInt() throws IOException {
        return readInt();
    }

    public long readBigUnsignedInt() throws IOException {
        // The mask widens to long without sign, so an int of -1 gives 4294967295.
        return readInt() & 0xFFFFFFFFL;
    }

    public double readBigDouble() throws IOException {
        return readDouble();
    }

    public short readLittleShort() throws IOException {
        return Short.reverseBytes(readBigShort());
    }

    public int readLittleInt() throws IOException {
        // The four bytes are read big-endian and reversed: bytes 01 00 00 00 read as 0x01000000
        // and give 1.
        return Integer.reverseBytes(readInt());
    }

    public double readLittleDouble() throws IOException {
        return Double.longBitsToDouble(Long.reverseBytes(readLong()));
    }
}
