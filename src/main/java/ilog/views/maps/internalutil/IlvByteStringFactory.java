package ilog.views.maps.internalutil;

import java.io.IOException;

/**
 * Makes strings from bytes.
 */
public interface IlvByteStringFactory {

    /**
     * Returns the string of the bytes <code>start</code> to <code>end</code>
     * (inclusive); an empty string when <code>end</code> is before
     * <code>start</code>.
     */
    String getString(byte[] bytes, int start, int end) throws IOException;
}
