/*
 * Holds a single setting, whether images get high-quality scaling, and reads and writes it under
 * the field name highQuality.
 */
package ilog.views.maps.rendering;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * The settings with which images are drawn.
 */
public class IlvMapImageRenderingStyle extends IlvMapRenderingStyle {

    /**
     * False unless set or read from a stream, so the default constructor gives fast rendering.
     */
    private boolean highQualityRendering;

    /**
     * Creates a style for fast rendering.
     */
    public IlvMapImageRenderingStyle() {
    }

    /**
     * Reads a style.
     * @param stream The input stream.
     */
    public IlvMapImageRenderingStyle(IlvInputStream stream) throws IlvReadFileException {
        // The field name must match the one write uses, or a saved style cannot be read back.
        highQualityRendering = stream.readBoolean("highQuality");
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("highQuality", highQualityRendering);
    }

    /**
     * Tells whether images are drawn with high quality (smooth) scaling.
     */
    public boolean isHighQualityRendering() {
        return highQualityRendering;
    }

    /**
     * Sets whether images are drawn with high quality (smooth) scaling.
     */
    public void setHighQualityRendering(boolean highQualityRendering) {
        this.highQualityRendering = highQualityRendering;
    }
}
