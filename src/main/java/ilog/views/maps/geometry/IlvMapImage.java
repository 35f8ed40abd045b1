/*
 * Places an image on the map between two corner coordinates and treats that rectangle as an area.
 * contains, getOutline and getBounds read the public corner fields each time they are called. The
 * image itself is held apart, as an Image, an ImageProducer or a RenderedImage, and these three
 * slots are independent of each other.
 */
package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.ImageProducer;
import java.awt.image.RenderedImage;

/**
 * An image placed on the map by its upper left and lower right corners (north up).
 * The image is given as an {@link Image}, an {@link ImageProducer} or a
 * {@link RenderedImage}.
 */
public class IlvMapImage extends IlvMapArea {

    /**
     * The upper left corner.
     */
    public IlvCoordinate upperLeftCorner = new IlvCoordinate();

    /**
     * The lower right corner.
     */
    public IlvCoordinate lowerRightCorner = new IlvCoordinate();

    /**
     * The producer of the image pixels, if the image is given that way.
     */
    public ImageProducer imageProducer;

    private Image image;
    private RenderedImage renderedImage;

    /**
     * Creates an image geometry with corners at (0, 0) and no image.
     */
    public IlvMapImage() {
    }

    /**
     * Sets the image.
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Returns the image given by {@link #setImage}.
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the image as a rendered image.
     */
    public void setRenderedImage(RenderedImage image) {
        this.renderedImage = image;
    }

    /**
     * Returns the image given by {@link #setRenderedImage}.
     */
    public RenderedImage getRenderedImage() {
        return renderedImage;
    }

    /**
     * Tells whether the point is inside the corners (edges included).
     */
    @Override
    public boolean contains(IlvCoordinate point) {
        // Expects y to grow northward, with the upper left corner having the smaller x and the
        // larger y; with the corners the other way round, no point passes. Example: corners (0,
        // 10) and (20, 0) contain (5, 5) and the edge point (0, 10).
        return point.x >= upperLeftCorner.x && point.x <= lowerRightCorner.x
            && point.y >= lowerRightCorner.y && point.y <= upperLeftCorner.y;
    }

    /**
     * Returns the closed rectangle of the corners, from the upper left corner clockwise.
     */
    @Override
    public IlvMapCurve getOutline() {
        // The outline holds the two corner objects themselves, while the other two corners are new
        // coordinates built from them now. The last point is the first one again, so the ring is
        // closed.
        IlvMapLineString outline = new IlvMapLineString(upperLeftCorner);
        outline.lineTo(new IlvCoordinate(lowerRightCorner.x, upperLeftCorner.y));
        outline.lineTo(lowerRightCorner);
        outline.lineTo(new IlvCoordinate(upperLeftCorner.x, lowerRightCorner.y));
        outline.lineTo(upperLeftCorner);
        return outline;
    }

    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        // Unlike contains, the diagonal form gives the same box whichever way the corners are
        // ordered.
        r.setFrameFromDiagonal(upperLeftCorner.x, upperLeftCorner.y,
                               lowerRightCorner.x, lowerRightCorner.y);
        return r;
    }
}
