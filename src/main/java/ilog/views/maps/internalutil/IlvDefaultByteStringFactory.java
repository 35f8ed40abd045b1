/*
 * Decodes an inclusive byte range into a new String, with the named encoding or the platform
 * default.
 */
package ilog.views.maps.internalutil;

import java.io.IOException;

/**
 * Decodes bytes with an encoding, making a new string each time.
 */
public class IlvDefaultByteStringFactory implements IlvByteStringFactory {

    private String encoding;

    /**
     * Creates a factory.
     * @param encoding The encoding name, or <code>null</code> for the
     *        platform default.
     */
    public IlvDefaultByteStringFactory(String encoding) {
        this.encoding = encoding;
    }

    public String getString(byte[] bytes, int start, int end) throws IOException {
        // The end index is inclusive: start 3 and end 5 give 3 bytes, and end = start - 1 gives 0
        // bytes, which yields an empty string.
        int length = end - start + 1;
        if (length <= 0)
            return "";
        // An unknown encoding name makes the String constructor throw
        // UnsupportedEncodingException, an IOException, which is why the method declares it.
        return encoding == null ? new String(bytes, start, length)
            : new String(bytes, start, length, encoding);
    }
}
