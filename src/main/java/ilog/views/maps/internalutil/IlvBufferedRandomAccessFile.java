/*
 * Reads a file through a byte buffer so that most reads do not reach the disk. Every read draws
 * bytes from buffer between bufferPos and bufferLimit, refilling through fillBuffer when they run
 * out. getFilePointer and seek convert between that buffer window and the underlying file
 * position. Multi-byte values are decoded big-endian.
 */
package ilog.views.maps.internalutil;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read-only random access file that buffers the bytes it reads.
 */
public class IlvBufferedRandomAccessFile implements IlvRandomAccessDataInput {

    private RandomAccessFile file;
    private byte[] buffer;
    /**
     * Count of valid bytes from the last fillBuffer; bytes from bufferPos up to this index are
     * still unread.
     */
    private int bufferLimit;
    private int bufferPos;
    private int bufferSize;

    public IlvBufferedRandomAccessFile(String name)
	throws IllegalArgumentException, FileNotFoundException,
	       SecurityException {
	this(name, 1024);
    }

    public IlvBufferedRandomAccessFile(String name,
				       int size)
	throws IllegalArgumentException, FileNotFoundException,
	       SecurityException {
	file = new RandomAccessFile(name, "r");
	bufferSize = size;
	buffer = new byte[bufferSize];
	bufferLimit = 0;
	bufferPos = 0;
    }

    public final void close()
	throws IOException
    {
	if (file != null) {
	    file.close();
	    file = null;
	}
    }

    private void fillBuffer()
	throws IOException
    {
	// May read fewer bytes than the buffer holds, or return -1 at end of file; either way the
	// bufferPos >= bufferLimit check in read then sees the end.
	bufferLimit = file.read(buffer, 0, buffer.length);
	bufferPos = 0;
    }

    public final long getFilePointer()
	throws IOException
    {
	// Subtracts the unread buffered bytes: after a 1024-byte fill from offset 0 with 100 bytes
	// consumed, 1024 - (1024 - 100) gives 100.
	return file.getFilePointer() - (bufferLimit - bufferPos);
    }

    public final long length()
	throws IOException
    {
	return file.length();
    }

    public final int read()
	throws IOException
    {
	if (bufferPos >= bufferLimit) {
	    fillBuffer();
	    if (bufferPos >= bufferLimit)
		return -1;
	}
	return buffer[bufferPos++] & 0xff;
    }

    public final void seek(long pos)
	throws IOException
    {
	// A target inside the buffer only moves bufferPos; otherwise the buffer is emptied and the
	// file seeks. With bufferPos 100 and bufferLimit 1024, seek(50) sets bufferPos to 50, while
	// seek(2000) gives delta 1900 and goes to the file.
	long delta = pos - getFilePointer();

	if (delta < 0) {
	    if ((bufferPos + delta) >= 0) {
		bufferPos += delta;
	    }
	    else {
		bufferPos = 0;
		bufferLimit = 0;
		file.seek(pos);
	    }
	}
	else if (delta > 0) {
	    if ((bufferPos + delta) <= bufferLimit) {
		bufferPos += delta;
	    }
	    else {
		bufferPos = 0;
		bufferLimit = 0;
		file.seek(pos);
	    }
	}
    }

    public final void readFully(byte b[])
	throws IOException
    {
	readFully(b, 0, b.length);
    }

    public final void readFully(byte b[],
				int start,
				int len)
	throws IOException
    {
	if (bufferPos - bufferLimit > len) {
	    System.arraycopy(buffer, bufferPos, b, start, len);
	}
	else {
	    while (len-- != 0) {
		int ch = read();
		if (ch < 0)
		    throw new EOFException();
		b[start++] = (byte)ch;
	    }
	}
    }

    public final boolean readBoolean()
	throws IOException
    {
	int ch = read();
	if (ch < 0)
	    throw new EOFException();
	return (ch != 0);
    }

    public final byte readByte()
	throws IOException
    {
	int ch = read();
	if (ch < 0)
	    throw new EOFException();
	return (byte)(ch);
    }

    public final int readUnsignedByte()
	throws IOException
    {
	// Like read, but end of file throws EOFException instead of returning -1.
	if (bufferPos >= bufferLimit) {
	    fillBuffer();
	    if (bufferPos >= bufferLimit)
		throw new EOFException();
	}
	return buffer[bufferPos++] & 0xff;
    }

    public final short readShort()
	throws IOException
    {
	int ch1 = read();
	int ch2 = read();
	// A missing byte reads as -1, which makes the OR negative. Bytes 0x12 then 0x34 give 0x1234.
	if ((ch1 | ch2) < 0)
	    throw new EOFException();
	return (short)((ch1 << 8) + (ch2 << 0));
    }

    public final int readUnsignedShort()
	throws IOException
    {
	int ch1 = read();
	int ch2 = read();
	if ((ch1 | ch2) < 0)
	    throw new EOFException();
	return (ch1 << 8) + (ch2 << 0);
    }

    public final char readChar()
	throws IOException
    {
	int ch1 = read();
	int ch2 = read();
	if ((ch1 | ch2) < 0)
	    throw new EOFException();
	return (char)((ch1 << 8) + (ch2 << 0));
    }

    public final int readInt()
	throws IOException
    {
	// Decodes straight from the buffer when more than four bytes remain; otherwise each byte goes
	// through read, which can refill between bytes.
	if ((bufferPos + 4) < bufferLimit) {
	    byte[] b = buffer;
	    int pos = bufferPos;
	    int ch1 = b[pos++] & 0xff;
	    int ch2 = b[pos++] & 0xff;
	    int ch3 = b[pos++] & 0xff;
	    int ch4 = b[pos++] & 0xff;
	    bufferPos = pos;
	    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}
	else {
	    int ch1 = read();
	    int ch2 = read();
	    int ch3 = read();
	    int ch4 = read();
	    if ((ch1 | ch2 | ch3 | ch4) < 0)
		throw new EOFException();
	    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
	}
    }

    public final long readLong()
	throws IOException
    {
	// High word first; masking the low word stops a negative value such as -1 from sign-extending
	// into the high half.
	return ((long)readInt() << 32) + (readInt() & 0xFFFFFFFFL);
    }

    public final float readFloat()
	throws IOException
    {
	return Float.intBitsToFloat(readInt());
    }

    public final double readDouble()
	throws IOException
    {
	return Double.longBitsToDouble(readLong());
    }

    public final String readLine()
	throws IOException
    {
	return null;
    }

    public final String readUTF()
	throws IOException
    {
	return null;
    }

    public final int skipBytes(int n)
	throws IOException
    {
	seek(getFilePointer() + n);
	return n;
    }

    @Override
    public void finalize() {
	try {
	    // close skips an already-null file, so this does nothing after an explicit close.
	    close();
	} catch (IOException e) {
	}
    }

}
