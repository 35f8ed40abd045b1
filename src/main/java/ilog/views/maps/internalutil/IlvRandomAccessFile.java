/*
 * Lets one RandomAccessFile serve as both the random access input and output. RandomAccessFile
 * already has matching seek, getFilePointer, length, read and close methods, so declaring the
 * interfaces is enough.
 */
package ilog.views.maps.internalutil;

import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * A <code>RandomAccessFile</code> seen as a random access input and output.
 */
public class IlvRandomAccessFile extends RandomAccessFile
    implements IlvRandomAccessDataInput, IlvRandomAccessDataOutput {

    /**
     * Opens a file.
     * @param name The file path.
     * @param mode <code>"r"</code> or <code>"rw"</code>, as for
     *        <code>RandomAccessFile</code>.
     */
    public IlvRandomAccessFile(String name, String mode) throws FileNotFoundException {
        super(name, mode);
    }
}
