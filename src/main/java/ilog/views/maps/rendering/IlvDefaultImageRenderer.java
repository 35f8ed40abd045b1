/*
 * Turns a feature whose geometry is a map image into an icon placed over the image's area.
 * makeGraphic finds an AWT image through a fallback chain: the geometry's image, then one built
 * from its image producer, then its rendered image, converted when needed. It fails when all three
 * are absent. The static Bounds helper converts two corner coordinates through the transformation
 * and normalizes them into a view rectangle; the raster renderer uses it too. The rendering style
 * is created lazily, and only its high-quality flag is used here.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.format.geotiff.IlvRasterGeoTiffReader;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;

/**
 * Renders image features as icons stretched between the transformed corners of the image.
 */
public class IlvDefaultImageRenderer implements IlvFeatureRenderer {

    /**
     * Null until it is set, read or first asked for; write skips it while it is null.
     */
    private IlvMapImageRenderingStyle imageRenderingStyle;

    /**
     * Creates a renderer with the default image rendering style.
     */
    public IlvDefaultImageRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultImageRenderer(IlvInputStream stream) throws IlvReadFileException {
        try {
            imageRenderingStyle =
                (IlvMapImageRenderingStyle) stream.readPersistentObject("imageStyle");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        if (imageRenderingStyle != null) {
            stream.write("imageStyle", imageRenderingStyle);
        }
    }

    /**
     * Makes the icon of an image feature. The image is the one set on the geometry, else made
     * by its image producer, else its rendered image, copied into an image when it is not one.
     * @return The icon, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is not an image or has no image.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        if (!(geometry instanceof IlvMapImage)) {
            throw new IlvMapRenderException("not an image");
        }
        IlvMapImage mapImage = (IlvMapImage) geometry;
        Image image = mapImage.getImage();
        // Each step runs only when the ones before found nothing, so an image set on the geometry
        // always wins over its producer and its rendered image.
        if (image == null && mapImage.imageProducer != null) {
            image = Toolkit.getDefaultToolkit().createImage(mapImage.imageProducer);
        }
        if (image == null && mapImage.getRenderedImage() != null) {
            // The rendered image is used as it is when it is already an AWT image; otherwise it is
            // copied into a buffered image.
            image = mapImage.getRenderedImage() instanceof Image ? (Image) mapImage.getRenderedImage()
                : IlvRasterGeoTiffReader.getAsBufferedImage(mapImage.getRenderedImage());
        }
        if (image == null) {
            throw new IlvMapRenderException("no image");
        }
        // Bounds is given the upper left and lower right corners, but their order does not matter
        // because it normalizes them.
        IlvIcon icon = new IlvIcon(image, Bounds(transformation, mapImage.upperLeftCorner,
                                                 mapImage.lowerRightCorner));
        icon.setHighQualityRendering(getImageRenderingStyle().isHighQualityRendering());
        return icon;
    }

    /**
     * Returns the view rectangle between two transformed corners.
     */
    static IlvRect Bounds(IlvCoordinateTransformation transformation,
                          IlvCoordinate corner1, IlvCoordinate corner2)
        throws IlvCoordinateTransformationException {
        IlvPoint p1 = new IlvPoint(), p2 = new IlvPoint();
        IlvProjectionUtil.ToViews(transformation, corner1, p1);
        IlvProjectionUtil.ToViews(transformation, corner2, p2);
        // min and abs make the rectangle valid whatever order the corners have after
        // transformation. For example, view points (10, 50) and (30, 20) give the rectangle at
        // (10, 20), 20 wide and 30 high. Equal corners give an empty rectangle.
        return new IlvRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                           Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the image rendering style; a default one is created when none is set.
     */
    public IlvMapImageRenderingStyle getImageRenderingStyle() {
        if (imageRenderingStyle == null) {
            imageRenderingStyle = new IlvMapImageRenderingStyle();
        }
        return imageRenderingStyle;
    }

    /**
     * Sets the image rendering style.
     */
    public void setImageRenderingStyle(IlvMapImageRenderingStyle style) {
        imageRenderingStyle = style;
    }
}
