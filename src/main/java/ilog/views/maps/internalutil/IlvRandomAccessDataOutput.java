package ilog.views.maps.internalutil;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A <code>DataOutput</code> that can move to any position.
 */
public interface IlvRandomAccessDataOutput extends DataOutput {

    /**
     * Moves to the given byte offset.
     */
    void seek(long pos) throws IOException;

    /**
     * Closes the output.
     */
    void close() throws IOException;
}
