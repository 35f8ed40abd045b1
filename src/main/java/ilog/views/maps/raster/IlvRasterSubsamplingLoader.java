/*
 * Caps the width of the images the tile loader makes. getSubsampling, which the base loader's load
 * passes to makeImage, returns the smallest whole step that makes the column count fit in the
 * given width.
 */
package ilog.views.maps.raster;

import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

/**
 * A raster loader whose images keep one pixel out of n, n being the smallest step that brings
 * the width of the image down to a given number of pixels: an overview of a large raster.
 */
public class IlvRasterSubsamplingLoader extends IlvRasterTileLoader
{
    private final int maxWidth;

    /**
     * Creates a subsampling loader.
     * @param maxWidth The largest width, in pixels, of the images.
     */
    public IlvRasterSubsamplingLoader(IlvRasterProperties properties, IlvRasterMappedBuffer buffer,
                                      IlvCoordinateTransformation transformation, int maxWidth) {
        super(properties, buffer, transformation);
        // Clamped to 1 so the step computation never divides by zero.
        this.maxWidth = Math.max(1, maxWidth);
    }

    protected int getSubsampling() {
        // Ceiling division. 10000 columns with a width of 1024 give (10000 + 1023) / 1024 = 10,
        // keeping 1000 columns, where 9 would keep 1112. An empty raster still gives 1.
        return Math.max(1, (properties.getNumColumns() + maxWidth - 1) / maxWidth);
    }
}
