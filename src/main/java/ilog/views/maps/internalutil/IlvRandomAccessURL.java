/*
 * Gives random-access reads over a URL whose stream only moves forward. position counts bytes
 * consumed. Forward seeks skip ahead on the open stream, while backward seeks close the
 * connection, reopen it through open and skip from the start. Values are decoded big-endian byte
 * by byte.
 */
package ilog.views.maps.internalutil;

import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class IlvRandomAccessURL implements IlvRandomAccessDataInput {

    private URL url;
    private InputStream stream;
    private URLConnection connection;
    /**
     * Bytes consumed since the stream was opened; close resets it to 0.
     */
    private long position;

    public IlvRandomAccessURL(URL url)
	throws IllegalArgumentException, SecurityException, IOException {
	this.url = url;
	open();
    }

    void open()
	throws IOException {
	connection = IlvURLUtil.openConnection(url);
	stream = new BufferedInputStream(connection.getInputStream());
    }

    public final void close()
	throws IOException
    {
	if (stream != null) {
	    stream.close();
	    stream = null;
	}
	if (connection != null) {
	    connection = null;
	}
	// Resetting to 0 keeps position in step with the fresh stream that seek opens right after
	// closing.
	position = 0;
    }

    public final long getFilePointer()
    {
	return position;
    }

    public final long length()
	throws IOException
    {
	// Content length reported by the connection, which is -1 when the server does not give it.
	return connection.getContentLength();
    }

    public final int read()
	throws IOException
    {
        // End of stream throws EOFException here rather than returning -1.
        int c = stream.read();
	if (c >= 0)
	    position++;
	else
	    throw new EOFException();
	return c;
    }

    public final void seek(long pos)
	throws IOException
    {
	// From position 500, seek(100) reopens the stream and skips 100 bytes, seek(800) skips 300
	// bytes on the open stream, and an equal target does nothing.
	long delta = pos - getFilePointer();
	if (delta < 0) {
	    // The stream cannot go backwards: reopen it and skip from the start
	    close();
	    open();
	    skipFully(pos);
	    position = pos;
	}
	else if (delta > 0) {
	    skipFully(delta);
	    position += delta;
	}
    }

    void skipFully(long len) {
	try {
	    while (len != 0) {
		long count = stream.skip(len);
		// InputStream.skip may return 0 before the end, so one byte is read to tell a stall from
		// end of stream: -1 ends the loop, otherwise it counts as one skipped byte.
		if (count == 0) {
		    if (stream.read() < 0)
			break;
		    count = 1;
		}
		len -= count;
	    }
	}
	catch (IOException e) {
	    e.printStackTrace();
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
	while (len-- != 0) {
	    int ch = read();
	    if (ch < 0)
		throw new EOFException();
	    b[start++] = (byte)ch;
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
	// read already returns 0 to 255 and throws at end of stream.
	return read();
    }

    public final short readShort()
	throws IOException
    {
	int ch1 = read();
	int ch2 = read();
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
	int ch1 = read();
	int ch2 = read();
	int ch3 = read();
	int ch4 = read();
	if ((ch1 | ch2 | ch3 | ch4) < 0)
	    throw new EOFException();
	// Big-endian: bytes 0x00 0x00 0x01 0x02 give 258.
	return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0);
    }

    public final long readLong()
	throws IOException
    {
	// High word first; the low word is masked so it does not sign-extend.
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
	// Moves forward through seek and skipFully; n is returned as given.
	seek(getFilePointer() + n);
	return n;
    }

    @Override
    public void finalize() {
	try {
	    close();
	} catch (IOException e) {
	}
    }

}
