/*
 * Wraps an input stream in Batik's file-cached seekable stream and closes that source stream when
 * the wrapper is finalized.
 */
package ilog.views.maps.format.image;

import java.io.IOException;
import java.io.InputStream;

import org.apache.batik.ext.awt.image.codec.util.FileCacheSeekableStream;

class FileCacheOwningSeekableStream extends FileCacheSeekableStream {

    public FileCacheOwningSeekableStream(InputStream s) throws IOException {
        super(s);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalize() {
        // Close the source stream
        if (super.stream != null) {
            try {
                super.stream.close();
            } catch (IOException e) {}
            // Clearing the field makes any later finalize call skip the close.
            super.stream = null;
        }
    }

}
