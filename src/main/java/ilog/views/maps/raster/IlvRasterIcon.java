/*
 * Draws the pixels of a raster tile loader as one image scaled into a rectangle in manager
 * coordinates. draw picks a subsampling step from the ratio of raster pixels to screen pixels, and
 * getImage builds the image at that step through the loader. The image is kept behind a soft
 * reference, so the collector may drop it and the next draw rebuilds it. applyTransform moves only
 * the rectangle, since the image depends on the step alone. write stores the loader's properties,
 * buffer and quality flag plus the rectangle, and the stream constructor reads them back under the
 * same keys.
 */
package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.io.IOException;
import java.lang.ref.SoftReference;

/**
 * A geo-referenced raster image: the pixels of a raster loader drawn into their bounds in
 * manager coordinates. The image is made when the icon is first drawn, keeping only as many
 * pixels as the view shows, and remade when zooming in needs more.
 */
public class IlvRasterIcon extends IlvGraphic
{
    private final IlvRasterTileLoader loader;
    private final IlvRect rect;
    /**
     * Transient and not copied, so copies and read icons start without an image and build it on
     * first draw.
     */
    private transient SoftReference image;
    private transient int imageStep;

    /**
     * Creates the icon of the pixels of a loader.
     * @param loader The loader of the pixels.
     * @param rect The bounds of the image, in manager coordinates.
     */
    public IlvRasterIcon(IlvRasterTileLoader loader, IlvRect rect) {
        this.loader = loader;
        // Copied so later changes to the caller's rectangle do not move the icon.
        this.rect = new IlvRect(rect);
    }

    public IlvRasterIcon(IlvRasterIcon source) {
        super(source);
        // The copy shares the source's loader, including its quality flag.
        loader = source.loader;
        rect = new IlvRect(source.rect);
    }

    /**
     * Reads the icon from a stream: its pixels come back from the stream's image file.
     */
    public IlvRasterIcon(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // The read loader gets no reader transformation; placement comes from the stored
        // rectangle, not from getBounds.
        loader = new IlvRasterTileLoader(
            (IlvRasterProperties) stream.readPersistentObject("rasterProperties"),
            (IlvRasterMappedBuffer) stream.readPersistentObject("buffer"), null);
        loader.setHighQualityRendering(stream.readBoolean("highQuality"));
        rect = stream.readRect("rect");
    }

    /**
     * Writes the icon; the pixels go into the image file of a map output stream.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("rasterProperties", loader.getRasterProperties());
        stream.write("buffer", loader.getRasterMappedBuffer());
        stream.write("highQuality", loader.isHighQualityRendering());
        stream.write("rect", rect);
    }

    /** Returns the loader of the pixels. */
    public IlvRasterTileLoader getLoader() {
        return loader;
    }

    public IlvGraphic copy() {
        return new IlvRasterIcon(this);
    }

    /**
     * Returns the image for a subsampling step, made once and kept while memory allows.
     */
    Image getImage(int step) {
        Image im = image == null ? null : (Image) image.get();
        // Any change of step rebuilds the whole image, as does a reference the collector has
        // cleared.
        if (im == null || step != imageStep) {
            IlvRasterProperties p = loader.getRasterProperties();
            im = loader.makeImage(0, 0, p.getNumColumns(), p.getNumLines(), step);
            image = new SoftReference(im);
            imageStep = step;
        }
        return im;
    }

    public void draw(Graphics g, IlvTransformer t) {
        IlvRect r = boundingBox(t);
        if (r.width <= 0 || r.height <= 0)
            return;
        IlvRasterProperties p = loader.getRasterProperties();
        // The number of raster pixels per screen pixel in the direction needing fewer, truncated
        // and at least 1. A 4000 x 2000 raster shown in 1000 x 400 gives min(4.0, 5.0) = 4, a 1000
        // x 500 image, which is still at least as dense as the screen both ways. Zooming in past
        // one pixel per screen pixel gives 1.
        int step = (int) Math.max(1, Math.min(p.getNumColumns() / r.width,
                                              p.getNumLines() / r.height));
        // Drawn on a copy of the graphics so the interpolation hint does not stay on the caller's
        // context; the copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        if (loader.isHighQualityRendering())
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.drawImage(getImage(step), Math.round(r.x), Math.round(r.y),
                     Math.round(r.width), Math.round(r.height), null);
        g2.dispose();
    }

    public IlvRect boundingBox(IlvTransformer t) {
        // Copied because apply changes a rectangle in place; applyTransform, by contrast, moves
        // the stored one.
        IlvRect r = new IlvRect(rect);
        if (t != null)
            t.apply(r);
        return r;
    }

    public void applyTransform(IlvTransformer t) {
        t.apply(rect);
    }
}
