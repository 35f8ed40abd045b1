/*
 * Wraps a DataOutput, which always writes big-endian, adding little-endian writers that swap the
 * bytes first. It keeps a running total of the bytes written so callers can learn offsets.
 */
package ilog.views.maps.internalutil;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Writes big-endian and little-endian values to a <code>DataOutput</code>
 * and counts the bytes written.
 */
public class IlvMapOutput {

    private DataOutput output;
    /**
     * The count starts at zero and covers only writes made through this object, not writes made
     * directly on the wrapped output.
     */
    private long size;

    /**
     * Creates an output writing to the given <code>DataOutput</code>.
     */
    public IlvMapOutput(DataOutput output) {
        this.output = output;
    }

    /**
     * Returns the number of bytes written through this object.
     */
    public long size() {
        return size;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        output.write(b, off, len);
        // The count grows only after the write returns, so a write that throws is not counted.
        size += len;
    }

    public void writeByte(int b) throws IOException {
        output.writeByte(b);
        size++;
    }

    public void writeBigInt(int v) throws IOException {
        output.writeInt(v);
        size += 4;
    }

    public void writeLittleShort(int v) throws IOException {
        // The int is cut to its low 16 bits and swapped before DataOutput writes it big-endian;
        // for example, 0x1234 goes out as 0x34 then 0x12.
        output.writeShort(Short.reverseBytes((short) v));
        size += 2;
    }

    public void writeLittleInt(int v) throws IOException {
        output.writeInt(Integer.reverseBytes(v));
        size += 4;
    }

    public void writeLittleDouble(double v) throws IOException {
        // The IEEE bit pattern is byte-reversed as a whole, so the low-order byte of the double is
        // written first.
        output.writeLong(Long.reverseBytes(Double.doubleToLongBits(v)));
        size += 8;
    }
}
