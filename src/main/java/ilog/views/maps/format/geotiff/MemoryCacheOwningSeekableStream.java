package ilog.views.maps.format.geotiff;

import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.ext.awt.image.codec.util.MemoryCacheSeekableStream;

/**
 * A subclass of MemoryCacheSeekableStream that closes its stream in the finalize method.
 */
class MemoryCacheOwningSeekableStream extends MemoryCacheSeekableStream {

    /**
     * Takes ownership of s, which finalize closes.
     */
    public MemoryCacheOwningSeekableStream(InputStream s) {
        super(s);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalize() {
        // Close the source stream
        if (super.src != null) {
            // Close errors are ignored. Clearing src makes a second call do nothing.
            try {
                super.src.close();
            } catch (IOException e) {}
            super.src = null;
        }
    }

}
