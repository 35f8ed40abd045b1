/*
 * Turns the pixels of a raster image into tiles or one whole image, placed in manager coordinates.
 * makeImage reads pixels from the mapped buffer, loading them on first use. It keeps one pixel in
 * step each way and colors them through the properties' color model. getBounds turns the reader
 * coordinates of a block's corners into a manager rectangle, choosing among the map, internal and
 * reader transformations. load combines the two for each tile, using getSubsampling, which
 * subclasses override. The loader is shared with icons and geometries, so setMapTransformation
 * affects every later placement.
 */
package ilog.views.maps.raster;

import ilog.views.IlvRect;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordtrans.IlvConcatenatedTransform;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;

/**
 * Turns the pixels of a raster image (its properties and its mapped buffer) into images placed
 * in manager coordinates. As a tile loader, tile (i, j) is the block of pixels of tile size at
 * column <code>i * tileWidth</code> and line <code>j * tileHeight</code>.
 * <p>
 * A pixel (column, line) is at <code>(x + column * horizontalDensity, y + line *
 * verticalDensity)</code> in the coordinates of its reader. These go to the manager through the
 * transformation set by {@link #setMapTransformation} (from the reader's coordinate system to
 * the map's) when there is one; otherwise as the reader computes its image bounds: through the
 * inverse of the internal transformation, then the inverse of the reader's transformation.
 */
public class IlvRasterTileLoader implements IlvTileLoader
{
    /**
     * The interval count given to IlvMapUtil.computeTransformedBounds for every block.
     */
    private static final int INTERVALS = 8;

    /**
     * Package visible; the subsampling loader reads the properties directly.
     */
    IlvRasterProperties properties;
    IlvRasterMappedBuffer buffer;
    private IlvCoordinateTransformation transformation;
    private IlvCoordinateTransformation mapTransformation;
    private IlvMathTransform internalTransformation;
    private IlvFeatureAttributeProperty attributes;
    private boolean highQualityRendering;

    /**
     * Creates a loader of the pixels of an image.
     * @param properties The image properties.
     * @param buffer The pixels.
     * @param transformation The transformation of the reader (map to geographic), or null.
     */
    public IlvRasterTileLoader(IlvRasterProperties properties, IlvRasterMappedBuffer buffer,
                               IlvCoordinateTransformation transformation) {
        this.properties = properties;
        this.buffer = buffer;
        this.transformation = transformation;
    }

    public IlvRasterProperties getRasterProperties() { return properties; }
    public IlvRasterMappedBuffer getRasterMappedBuffer() { return buffer; }

    public void setHighQualityRendering(boolean on) { highQualityRendering = on; }
    public boolean isHighQualityRendering() { return highQualityRendering; }

    /** Sets the transformation from the geographic kernel system to the reader's system. */
    public void setInternalTransformation(IlvMathTransform t) { internalTransformation = t; }

    /** Sets the attributes of the image, such as its altitude source. */
    public void setProperties(IlvFeatureAttributeProperty attributes) { this.attributes = attributes; }
    public IlvFeatureAttributeProperty getProperties() { return attributes; }

    /** Sets the transformation from the reader's coordinate system to the map's, or null. */
    public void setMapTransformation(IlvCoordinateTransformation t) { mapTransformation = t; }

    /**
     * Returns the pixel subsampling of the images of this loader: 1 keeps every pixel.
     */
    protected int getSubsampling() {
        return 1;
    }

    /**
     * Returns the value of a pixel, loading the pixels first when the buffer is empty.
     */
    public int getPixel(int column, int line, int outsideValue) {
        // Loading comes before the range check, so even an out-of-range request triggers it.
        buffer.callJITLoaderIfNecessary(properties, false);
        if (column < 0 || line < 0 || column >= properties.getNumColumns()
            || line >= properties.getNumLines())
            return outsideValue;
        return buffer.getIntPixel(line * properties.getNumColumns() + column, outsideValue);
    }

    /**
     * Makes the image of a block of pixels, keeping one pixel out of <code>step</code> in both
     * directions; transparent pixels get a null color.
     */
    public BufferedImage makeImage(int column, int line, int width, int height, int step) {
        buffer.callJITLoaderIfNecessary(properties, false);
        int cols = properties.getNumColumns();
        // The block is clipped to the raster: a 256-wide block at column 3900 of a 4000-column
        // raster keeps 100 columns.
        width = Math.min(width, cols - column);
        height = Math.min(height, properties.getNumLines() - line);
        // Ceiling division keeps the last partial step: 100 columns at step 3 give 34 image
        // columns, reading columns 3900, 3903, ..., 3999. The image is at least 1 x 1 even when
        // clipping leaves nothing.
        int w = Math.max(1, (width + step - 1) / step), h = Math.max(1, (height + step - 1) / step);
        ColorModel model = properties.getColorModel();
        // A new ARGB image starts fully transparent, so skipped pixels stay transparent.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int j = 0; j < h; j++) {
            // Offset of the first pixel of the j-th kept line; each step of i then moves step
            // columns.
            int offset = (line + j * step) * cols + column;
            for (int i = 0; i < w; i++) {
                int v = buffer.getIntPixel(offset + i * step, Integer.MIN_VALUE);
                if (v == Integer.MIN_VALUE || properties.isTransparent(v))
                    continue;
                // Without a color model the pixel value itself is taken as the ARGB color.
                image.setRGB(i, j, model == null ? v : model.getRGB(v));
            }
        }
        return image;
    }

    /**
     * Returns the bounds, in manager coordinates, of a block of pixels.
     */
    public IlvRect getBounds(int column, int line, int width, int height) {
        // With x 100, density 2, column 10 and width 5, x1 is 120 and x2 is 130; a negative
        // vertical density puts y2 below y1.
        double x1 = properties.getX() + column * properties.getHorizontalPixelDensity();
        double y1 = properties.getY() + line * properties.getVerticalPixelDensity();
        double x2 = x1 + width * properties.getHorizontalPixelDensity();
        double y2 = y1 + height * properties.getVerticalPixelDensity();
        IlvMathTransform mt;
        // A map transformation set by setMapTransformation takes precedence over the others.
        if (mapTransformation != null) {
            mt = mapTransformation.getTransform();
        } else {
            IlvMathTransform inverse = transformation == null
                ? null : transformation.getInverse().getTransform();
            if (internalTransformation != null && inverse != null) {
                // Pixels first go back to geographic coordinates through the inverse internal
                // transformation, then to the map through the inverse of the reader's
                // map-to-geographic transformation.
                mt = new IlvConcatenatedTransform(
                    new IlvMathTransform[] { internalTransformation.getInverse(), inverse });
            } else if (internalTransformation != null) {
                mt = internalTransformation.getInverse();
            } else if (inverse == null) {
                // With no transformation at all the reader coordinates are used directly except
                // that y is negated: corners at y 50 and 40 become -50 and -40.
                y1 = -y1;
                y2 = -y2;
                mt = null;
            } else {
                mt = inverse;
            }
        }
        return IlvMapUtil.computeTransformedBounds(mt, x1, y1, x2, y2, true, INTERVALS);
    }

    /**
     * Returns the producer of the image of the whole raster, keeping one pixel out of
     * <code>scale</code>.
     * @param scale The subsampling, at least 1.
     * @param rect The manager bounds the image is meant for (unused).
     */
    public ImageProducer getScaledImageProducer(int scale, IlvRect rect) {
        // Builds the whole raster as one image; a scale below 1 is taken as 1.
        return makeImage(0, 0, properties.getNumColumns(), properties.getNumLines(),
                         Math.max(1, scale)).getSource();
    }

    /**
     * Adds to a tile the icon of its block of pixels.
     */
    public void load(IlvTile tile) throws Exception {
        int tw = properties.getTileWidth(), th = properties.getTileHeight();
        int column = tile.getColumn() * tw, line = tile.getRow() * th;
        // Tiles beyond the raster get no icon.
        if (column >= 0 && line >= 0 && column < properties.getNumColumns()
            && line < properties.getNumLines()) {
            // The image and the bounds are clipped alike, so an edge tile is smaller and covers
            // only the pixels it holds.
            IlvIcon icon = new IlvIcon(makeImage(column, line, tw, th, getSubsampling()),
                                       getBounds(column, line,
                                                 Math.min(tw, properties.getNumColumns() - column),
                                                 Math.min(th, properties.getNumLines() - line)));
            icon.setHighQualityRendering(highQualityRendering);
            tile.addObject(icon, null);
        }
        // Called for every tile, so an empty tile is also marked loaded.
        tile.loadComplete();
    }

    public void release(IlvTile tile) {
        tile.deleteAll();
    }

    /** The pixels are saved by their icon or their reader, not by the loader. */
    public boolean isPersistent() {
        // Not persistent, so write is empty; raster icons save the properties and buffer
        // themselves.
        return false;
    }

    public void write(IlvOutputStream out) {
    }
}
