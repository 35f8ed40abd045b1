package ilog.views.maps.geometry;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;

import java.awt.geom.Rectangle2D;

/**
 * The <code>IlvMapText</code> class represent text objects.
 */

public class IlvMapText extends IlvMapGeometry {
    /**
     * Default constructs a <code>IlvMapText</code> object with all
     * attributes set to defaults
     * This constructor does not add point-symbol to the text
     */

    public IlvMapText() {
    }

    /**
     * Constructs a <code>IlvMapText</code> object with all attributes set
     * This constructor does not add point-symbol to the text
     * @param point The anchor point of the text
     * @param text Text to be displayed
     */
    public IlvMapText(IlvCoordinate point, String text) {
        // The rectangle stays null for a text built from an anchor point.
        this.point = point;
        this.text = text;
    }

    /**
     * Constructs a <code>IlvMapText</code> object with all attributes set
     * @param rectangle The bounding rectangle of the text
     * @param text Text to be displayed
     * This constructor does not add point-symbol to the text
     */

    public IlvMapText(IlvRect rectangle, String text) {
        // The anchor point stays null here, so toString falls back to the rectangle.
        this.rectangle = rectangle;
        this.text = text;
    }

    /**
     * Gets the bounding rectangle of the text
     * @return Rectangle
     */
    public IlvRect getRectangle() {
        return rectangle;
    }

    /**
     * Sets the bounding rectangle of the text
     * @param rectangle The bounding rectangle of the text
     */
    public void setRectangle(IlvRect rectangle) {
        this.rectangle = rectangle;
    }

    /**
     * Gets the anchor point of the text
     * @return Anchor point
     */
    public IlvCoordinate getPoint() {
        return this.point;
    }

    /**
     * Sets the anchor point of the text
     * @param point The anchor point
     */
    public void setPoint(IlvCoordinate point) {
        this.point = point;
    }

    /**
     * Get the text to be displayed
     * @return String
     */
    public String getText() {
        return this.text;
    }

    /**
     * Set the text to be displayed
     * @param text The text
     */
    public void setText(String text) {

        this.text = text;
    }

    /**
     * Overrides the default toString function of Object
     */
    @Override
    public String toString() {
        // The anchor point takes precedence over the rectangle when both are set.
        if (this.point != null) {
            return "Text " + text + " at " + point;

        } else {
            return "Text " + text + " at " + rectangle;
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * ilog.views.maps.IlvMapGeometry#getBounds(java.awt.geom.Rectangle2D)
     */
    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        // Bounds are an empty frame at the anchor point, or the rectangle when no anchor point is
        // set, whose corner is the upper left one (largest y), as the text renderer reads it.
        if (getPoint() == null)
            r.setFrame(rectangle.x, rectangle.y - rectangle.height,
                       rectangle.width, rectangle.height);
        else
            r.setFrame(getPoint().x, getPoint().y, 0, 0);
        return r;
    }

    // Members of the Text primitive
    private IlvRect rectangle;
    /**
     * Point and rectangle hold the caller's objects; neither the constructors nor the setters copy
     * them.
     */
    private IlvCoordinate point;

    private String text = null;

}
