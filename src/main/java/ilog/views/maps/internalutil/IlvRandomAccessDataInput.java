package ilog.views.maps.internalutil;

import java.io.DataInput;
import java.io.IOException;

/**
 * A <code>DataInput</code> that can move to any position.
 */
public interface IlvRandomAccessDataInput extends DataInput {

    /**
     * Moves to the given byte offset.
     */
    void seek(long pos) throws IOException;

    /**
     * Returns the current byte offset.
     */
    long getFilePointer() throws IOException;

    /**
     * Returns the length in bytes.
     */
    long length() throws IOException;

    /**
     * Reads one byte, or returns -1 at the end.
     */
    int read() throws IOException;

    /**
     * Closes the input.
     */
    void close() throws IOException;
}
