/*
 * Reads the elevation at a geographic point from one image of a raster reader. getAltitude maps
 * the point, given in radians, into reader coordinates through the image's internal
 * transformation. It then finds the column and line from the raster properties and reads the pixel
 * from the mapped buffer, loading the pixels first if needed. A point the image cannot answer for
 * gives NaN, not an exception.
 */
package ilog.views.maps.raster;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

/**
 * The altitude attribute of an elevation raster: it reads the altitude at a point from the
 * pixels of one image of a raster reader, whose pixel values are elevations in meters.
 */
public class IlvRasterAltitudeDataSource implements IlvFeatureAttribute
{
    private final IlvRasterAbstractReader reader;
    private final int index;

    /**
     * Creates the altitude attribute of an image of a reader.
     * @param reader The raster reader.
     * @param index The index of the image in the reader.
     */
    public IlvRasterAltitudeDataSource(IlvRasterAbstractReader reader, int index) {
        this.reader = reader;
        this.index = index;
    }

    /**
     * The copy shares the same reader and image index.
     */
    public IlvFeatureAttribute copy() {
        return new IlvRasterAltitudeDataSource(reader, index);
    }

    /**
     * Returns the altitude at a point, or <code>Double.NaN</code> when the point is outside the
     * image or on a pixel without value.
     * @param longitude The longitude, in radians.
     * @param latitude The latitude, in radians.
     */
    public double getAltitude(double longitude, double latitude) {
        // Checked first because every later call fetches per-image data by this index.
        if (index >= reader.getImageCount())
            return Double.NaN;
        IlvCoordinate c = new IlvCoordinate(longitude, latitude);
        IlvMathTransform toImage = reader.getInternalTransformation(index);
        try {
            // The coordinate is transformed in place. With no internal transformation the radians
            // are used directly as reader coordinates, and a failing transformation gives NaN.
            if (toImage != null)
                toImage.transform(c, c);
        } catch (Exception e) {
            return Double.NaN;
        }
        IlvRasterProperties p = reader.getRasterProperties(index);
        // Floor rather than a cast, so points just before the origin give -1 and are rejected
        // instead of landing on pixel 0. With x 0, density 0.5 and c.x 1.2, the column is
        // floor(2.4) = 2. The vertical density is signed, so a negative one counts lines toward
        // smaller y.
        double column = Math.floor((c.x - p.getX()) / p.getHorizontalPixelDensity());
        double line = Math.floor((c.y - p.getY()) / p.getVerticalPixelDensity());
        if (column < 0 || line < 0 || column >= p.getNumColumns() || line >= p.getNumLines())
            return Double.NaN;
        IlvRasterMappedBuffer buffer = reader.getRasterMappedBuffer(index);
        buffer.callJITLoaderIfNecessary(p, false);
        int v = buffer.getIntPixel((int) line * p.getNumColumns() + (int) column, Integer.MIN_VALUE);
        if (v == Integer.MIN_VALUE || p.isTransparent(v))
            return Double.NaN;
        return v;
    }

    public String toString() {
        return reader.getRasterProperties(index).getBaseName();
    }
}
