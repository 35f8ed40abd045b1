/*
 * Extracts the georeferencing tags of a TIFF image and answers lookups of single GeoKeys. The
 * constructor copies the key directory into an int array and the double parameters into a double
 * array once, while the model tags are reread from the TIFF directory on each call. find locates a
 * key's four-value entry, and the typed getters follow the entry's location field to the value.
 * That value lives in the entry itself, further on in the key directory, or in the double
 * parameters. Absent tags give null, -1 or NaN rather than exceptions.
 */
package ilog.views.maps.format.geotiff;

import ilog.views.maps.IlvUnit;

import org.apache.batik.ext.awt.image.codec.tiff.TIFFDirectory;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFField;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImage;

/**
 * The GeoTIFF tags of a TIFF image: the model tie points, pixel scale and transformation, and
 * the GeoKeys of the GeoKeyDirectoryTag, whose values are held in the directory itself, in the
 * GeoDoubleParamsTag or in the GeoAsciiParamsTag.
 */
class IlvGeotiffTagDictionnary
{
    /**
     * These are the TIFF and GeoTIFF tag numbers this class reads.
     */
    static final int TILE_WIDTH = 322, TILE_LENGTH = 323;
    static final int MODEL_PIXEL_SCALE = 33550, MODEL_TIEPOINT = 33922,
        MODEL_TRANSFORMATION = 34264;
    static final int GEO_KEY_DIRECTORY = 34735, GEO_DOUBLE_PARAMS = 34736;

    private final TIFFDirectory directory;
    /** The key entries: key, tag location, count, value or offset. */
    private final int[] keys;
    private final double[] doubles;

    /**
     * Reads the GeoTIFF tags of the first image directory of a TIFF image.
     */
    IlvGeotiffTagDictionnary(TIFFImage image) {
        // Without a directory property every tag lookup returns null, so the object still works
        // but reports nothing.
        directory = (TIFFDirectory) image.getProperty("tiff_directory");
        TIFFField field = getField(GEO_KEY_DIRECTORY);
        if (field != null) {
            keys = new int[field.getCount()];
            // The directory holds unsigned shorts, and masking keeps each copied value in the
            // range 0 to 65535.
            for (int i = 0; i < keys.length; i++)
                keys[i] = field.getAsInt(i) & 0xffff;
        } else {
            // With an empty array, find fails for every key.
            keys = new int[0];
        }
        doubles = getDoubles(GEO_DOUBLE_PARAMS);
    }

    private TIFFField getField(int tag) {
        return directory == null ? null : directory.getField(tag);
    }

    private double[] getDoubles(int tag) {
        TIFFField field = getField(tag);
        if (field == null)
            return null;
        double[] d = new double[field.getCount()];
        for (int i = 0; i < d.length; i++)
            d[i] = field.getAsDouble(i);
        return d;
    }

    /** Returns the tile width and length, or null when the image is not tiled. */
    long[] getTileSize() {
        TIFFField w = getField(TILE_WIDTH), h = getField(TILE_LENGTH);
        if (w == null || h == null)
            return null;
        // Only the first value of each tag is used.
        return new long[] { w.getAsLong(0), h.getAsLong(0) };
    }

    /** Returns the ModelPixelScaleTag (x, y, z sizes of a pixel), or null. */
    double[] getPixelScale() {
        return getDoubles(MODEL_PIXEL_SCALE);
    }

    /** Returns the ModelTiepointTag (I, J, K, X, Y, Z per tie point), or null. */
    double[] getTiePoints() {
        return getDoubles(MODEL_TIEPOINT);
    }

    /** Returns the ModelTransformationTag (a 4 by 4 matrix by rows), or null. */
    double[] getPixelTransformation() {
        return getDoubles(MODEL_TRANSFORMATION);
    }

    /** Returns the index of the entry of a key, or -1. */
    private int find(int key) {
        // The first four shorts are the header; the last one of them is the key count.
        for (int i = 4; i + 3 < keys.length; i += 4)
            if (keys[i] == key)
                return i;
        // This is reached when no entry matches, which is always the case for a directory of fewer
        // than eight values.
        return -1;
    }

    /**
     * Returns the short value of a key, or -1 when the key is absent or not a short.
     */
    int getGeoValue(int key) {
        int i = find(key);
        if (i < 0)
            return -1;
        // Location 0 means the value is stored in the entry itself; for example, the entry (k, 0,
        // 1, 7) gives 7.
        if (keys[i + 1] == 0)
            return keys[i + 3];
        // A location equal to the key directory tag means the fourth value is an index into this
        // same array. An index past the end gives -1.
        if (keys[i + 1] == GEO_KEY_DIRECTORY && keys[i + 3] < keys.length)
            return keys[keys[i + 3]];
        return -1;
    }

    /**
     * Returns the double value of a key, or NaN when the key is absent.
     */
    double getGeoDoubleValue(int key) {
        int i = find(key);
        if (i < 0)
            return Double.NaN;
        // For double parameters, the fourth value is an index into the double array, checked
        // against its length.
        if (keys[i + 1] == GEO_DOUBLE_PARAMS && doubles != null && keys[i + 3] < doubles.length)
            return doubles[keys[i + 3]];
        // A value stored in the entry itself is returned widened to a double.
        if (keys[i + 1] == 0)
            return keys[i + 3];
        return Double.NaN;
    }

    /**
     * Returns the value of a key given in a unit, converted to the kernel unit (radians or
     * meters), or NaN when the key is absent.
     */
    double getGeoUnitValue(IlvUnit unit, int key) {
        double v = getGeoDoubleValue(key);
        // NaN is passed through unconverted, so callers can still detect a missing key.
        return Double.isNaN(v) ? v : unit.toKernel(v);
    }
}
