/*
 * Presents a whole file, mapped read-only into memory, as a seekable input stream. The buffer's
 * position serves as the file pointer, so seek, read and getFilePointer all move or report one
 * shared position, and backward seeks cost nothing.
 */
package ilog.views.maps.format.image;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.batik.ext.awt.image.codec.util.SeekableStream;

/**
 * A seekable stream over a file mapped in memory, for the image decoders that seek back and
 * forth in the file.
 */
class IlvMappedMemoryCacheSeekableStream extends SeekableStream
{
    private final MappedByteBuffer buffer;

    /**
     * Maps a file.
     * @param file The name of the file.
     * @exception IOException If the file cannot be opened or mapped.
     */
    public IlvMappedMemoryCacheSeekableStream(String file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            buffer = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
        } finally {
            // The file is closed right away, because a mapping stays valid after its channel is
            // closed.
            raf.close();
        }
    }

    public boolean canSeekBackwards() {
        return true;
    }

    public long getFilePointer() {
        return buffer.position();
    }

    public void seek(long pos) throws IOException {
        if (pos < 0)
            throw new IOException("negative seek position");
        // Positions past the end are clamped to the end, where reads then report the end of the
        // stream.
        buffer.position((int) Math.min(pos, buffer.limit()));
    }

    public int read() {
        // Masking returns the byte as 0 to 255, which keeps -1 free to signal the end of data.
        return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        // A zero-length read returns 0 even at the end, as the stream contract requires.
        if (len == 0)
            return 0;
        if (!buffer.hasRemaining())
            return -1;
        int n = Math.min(len, buffer.remaining());
        buffer.get(b, off, n);
        return n;
    }
}
