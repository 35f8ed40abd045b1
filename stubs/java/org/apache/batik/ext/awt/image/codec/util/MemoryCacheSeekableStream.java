// Stand-in for Batik 1.7's MemoryCacheSeekableStream (final there, with a private source field): the same seekable stream over an InputStream, cached in memory, but open to subclasses.
package org.apache.batik.ext.awt.image.codec.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * A seekable stream over a plain input stream: the bytes read from the source are kept in
 * memory, so that the stream can seek back to them.
 */
public class MemoryCacheSeekableStream extends SeekableStream
{
    /** The source stream; null once it has been read to its end and closed by a subclass. */
    protected InputStream src;
    private byte[] data = new byte[8192];
    private int length;
    private long pointer;
    private boolean foundEOS;

    public MemoryCacheSeekableStream(InputStream src)
    {
        this.src = src;
    }

    /** Reads from the source until pos bytes are cached or the source ends; returns the count. */
    private long readUntil(long pos) throws IOException
    {
        while (length < pos && !foundEOS && src != null) {
            if (length == data.length) {
                byte[] d = new byte[data.length * 2];
                System.arraycopy(data, 0, d, 0, length);
                data = d;
            }
            // Each read may fill all the free space left in the one doubling array, so the source
            // is read ahead of pos; Batik's class keeps fixed-size sectors and reads only to the
            // end of the sector holding pos.
            int n = src.read(data, length, data.length - length);
            if (n < 0)
                foundEOS = true;
            else
                length += n;
        }
        return length;
    }

    public boolean canSeekBackwards()
    {
        return true;
    }

    public long getFilePointer()
    {
        return pointer;
    }

    public void seek(long pos) throws IOException
    {
        if (pos < 0)
            throw new IOException("negative seek position");
        pointer = pos;
    }

    public int read() throws IOException
    {
        if (readUntil(pointer + 1) <= pointer)
            return -1;
        return data[(int) pointer++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        long end = readUntil(pointer + len);
        if (end <= pointer)
            return -1;
        int n = (int) Math.min(len, end - pointer);
        System.arraycopy(data, (int) pointer, b, off, n);
        pointer += n;
        return n;
    }
}
