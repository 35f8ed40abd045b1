// Stand-in for Batik 1.7's FileCacheSeekableStream (final there, with a private source field): the same seekable stream over an InputStream, cached in a temporary file, but open to subclasses.
package org.apache.batik.ext.awt.image.codec.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A seekable stream over a plain input stream: the bytes read from the source are copied into a
 * temporary file, deleted on close, so that the stream can seek back to them.
 */
public class FileCacheSeekableStream extends SeekableStream
{
    /** The source stream. */
    protected InputStream stream;
    private File cacheFile;
    private RandomAccessFile cache;
    private final byte[] buf = new byte[4096];
    private long length;
    private long pointer;
    private boolean foundEOF;

    public FileCacheSeekableStream(InputStream stream) throws IOException
    {
        this.stream = stream;
        cacheFile = File.createTempFile("jai-FCSS-", ".tmp");
        cacheFile.deleteOnExit();
        cache = new RandomAccessFile(cacheFile, "rw");
    }

    /** Copies the source into the cache until pos bytes are there or the source ends. */
    private long readUntil(long pos) throws IOException
    {
        while (length < pos && !foundEOF && stream != null) {
            // Each pass asks the source for a full 4096-byte buffer, so the source may be read up
            // to 4095 bytes past pos; Batik's class asks only for the bytes still missing.
            int n = stream.read(buf, 0, buf.length);
            if (n < 0) {
                foundEOF = true;
            } else {
                cache.seek(length);
                cache.write(buf, 0, n);
                length += n;
            }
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
        cache.seek(pointer++);
        return cache.read();
    }

    public int read(byte[] b, int off, int len) throws IOException
    {
        if (len == 0)
            return 0;
        long end = readUntil(pointer + len);
        if (end <= pointer)
            return -1;
        int n = (int) Math.min(len, end - pointer);
        cache.seek(pointer);
        cache.readFully(b, off, n);
        pointer += n;
        return n;
    }

    /** Closes and deletes the cache file; the source stream is left to its owner. */
    public void close() throws IOException
    {
        super.close();
        cache.close();
        cacheFile.delete();
    }
}
