package ilog.views.maps.label;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.util.text.IlvBidiUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * An abstract class that represents a label. The class allow to define the
 * text and image to display as well as the style.
 * 
 * <p>
 * This abstract class does not define the position. The position is managed by
 * subclasses.
 */
public abstract class IlvMapLabelingLabel {
    private String text;

    private Image image; // Image used by this label
    private IlvMapLabelStyle labelStyle; // Rendering attributes of this label
    private static IlvMapLabelStyle defaultLabelStyle; // Label style to use if none is provided by user

    // Shapes representing the label's text.
    private Vector labelShapes = new Vector();
    // Shape representing the label's outline (only relevant when labelStyle.drawOutline=true)
    private Vector outlineShapes = new Vector();
    // When an image is defined, this holds the anchor points for the images associated to the label (this anchor point is the point where the image's top-left corner will be drawn)
    private Vector imageAnchorPoints = new Vector();

    private IlvManagerLayer layer;
    private boolean placed;
    private FontRenderContext fontRenderContext;

    /**
     * Creates a new instance. Initializes the <code>text</code>, the
     * <code>image</code>, and the <code>labelStyle</code>. If the style is
     * <code>null</code>, it uses a default instance.
     * 
     * @param text
     *            The string to display.
     * @param image
     *            The image to display.
     * @param style
     *            The style of this label.
     */
    public IlvMapLabelingLabel(String text, Image image, IlvMapLabelStyle style) {
        // The context has no transform, no antialiasing and no fractional metrics, so glyph
        // outlines and widths are computed in view pixels whatever Graphics later draws them.
        fontRenderContext = new FontRenderContext (null, false, false);
        this.text = text;
        this.image = image;
        if (style != null) {
            this.labelStyle = style;
        } else {
            // Built on the first null style and then shared by every label given a null style, so
            // changing the object returned by getLabelStyle() on one of them changes them all.
            if (defaultLabelStyle == null) {
                defaultLabelStyle = new IlvMapLabelStyle();
            }
            this.labelStyle = defaultLabelStyle;
        }
    }

    /**
     * Creates a new instance. Initializes the <code>text</code> and the
     * <code>labelStyle</code>. If the style is <code>null</code>, it uses a
     * default instance.
     * 
     * @param text The string to display.
     * @param style The rendering attributes of the label.
     */
    public IlvMapLabelingLabel(String text, IlvMapLabelStyle style) {
        this(text, (Image)null, style);
    }
    /**
     * These return the live vectors. Subclasses fill them during placement, and drawLabel and
     * clearBackground read them.
     */
    protected Vector getLabelShapes(){return labelShapes;}
    protected Vector getOutlineShapes(){return outlineShapes;}
    protected Vector getImageAnchorPoints(){return imageAnchorPoints;}

    /**
     * Returns the text string displayed by this label.
     * 
     * @see #setText(String)
     */
    public String getText() {
        return text;
    }

    /**
     * Returns the image this label manages.
     * 
     * @see #setImage(Image)
     */
    public Image getImage() {
        return image;
    }

    /**
     * Sets the text string this label displays.
     * 
     * @param text
     *            The string to display.
     * @see #getText()
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets the image this label manages.
     * 
     * @param image
     *            The image to display.
     * @see #getImage()
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * Returns the style attributes associated to this label.
     * 
     * @see #setLabelStyle(IlvMapLabelStyle)
     */
    public IlvMapLabelStyle getLabelStyle() {
        return labelStyle;
    }

    /**
     * Sets the style attributes for this label.
     * 
     * @param style
     *            The new rendering attributes.
     * @see #getLabelStyle()
     */
    public void setLabelStyle(IlvMapLabelStyle style) {
        // Unlike the constructor, a null style is stored as is. drawLabel, clearBackground and
        // isTextRTL all dereference it.
        this.labelStyle = style;
    }


    /**
     * Clears the bounds of each outline shape, or of each text shape when outlines are off, grown
     * by 2 pixels on every side. Bounds (10,20,30,8) clear (8,18,34,12). Image areas are never
     * cleared. The cast requires a Graphics2D.
     */
    void clearBackground(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;
        if (getLabelStyle().isDrawOutline()) {
            for (int i = 0; i < outlineShapes.size(); i++) {
                Rectangle2D r = ((Shape) outlineShapes.elementAt(i)).getBounds2D();
                g2d.clearRect((int)(r.getX() - 2),
                              (int)(r.getY() - 2),
                              (int)(r.getWidth() + 4),
                              (int)(r.getHeight() + 4)		  
                              );
            }
        } else {
            for (int i = 0; i < labelShapes.size(); i++) {
                Rectangle2D r = ((Shape) labelShapes.elementAt(i)).getBounds2D();
                g2d.clearRect((int)(r.getX() - 2),
                              (int)(r.getY() - 2),
                              (int)(r.getWidth() + 4),
                              (int)(r.getHeight() + 4)
                              );
            }
        }
    }

    /**
     * Draws this label, either as an image or as text according to the
     * definitions of this label. Subclasses can do additional painting.
     * 
     * @param g
     *            The Graphics context in which to draw.
     * @see #setImage(java.awt.Image)
     * @see #setText(String)
     */
    public void drawLabel(Graphics g) {
        Graphics2D g2d = (Graphics2D)g;
        // Images go down first, then the outline, then the text, so each layer paints over the one
        // before it.
        if(image != null) {
            for(int i = 0; i < imageAnchorPoints.size(); i++) {
                // Draws the image
                Point2D imageCorner = (Point2D)imageAnchorPoints.get(i);
                // With a null observer, an image that is not fully loaded is drawn as far as
                // available, and no repaint follows when loading completes.
                g2d.drawImage(image, (int) imageCorner.getX(), (int) imageCorner.getY(), null);
            }
        }
        if(getLabelStyle().isDrawOutline()) { // Draw label's outline if specified
            // The Graphics color is left set to the last color used here and is not restored for
            // the caller.
            g2d.setColor(getLabelStyle().getOutlineColor());
            for(int i = 0; i < outlineShapes.size(); i++)
                g2d.fill((Shape)outlineShapes.elementAt(i));
        }
        // Draw label's string
        g2d.setColor(getLabelStyle().getForeground());
        for(int i = 0; i < labelShapes.size(); i++)
            g2d.fill((Shape) labelShapes.elementAt(i));
    }

    /**
     * Tries to place this label in the given empty areas.
     * @param view
     *            The view to which this label belongs.
     * @param areas
     *            The <code>IlvLabelingAreas</code> containing all the areas
     *            already used within this view.
     * @param initial
     *            <code>true</code> to compute a new placement even if the
     *            previous one still fits.
     */
    public abstract void placeLabels(IlvManagerView view, IlvLabelingAreas areas, boolean initial);

    IlvManagerLayer getLayer() {
        return layer;
    }

    void setLayer(IlvManagerLayer layer) {
        this.layer = layer;
    }

    boolean isPlaced() {
        return placed;
    }

    void setPlaced(boolean b) {
        placed = b;
    }

    /**
     * Gets the FontRenderContext to be used to draw this label.
     *
     * @return the FontRenderContext
     */
    FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    /**
     * Returns <code>true</code> if the text of this label is RTL, else returns <code>false</code>.
     * @param view the view in which the label appears.
     */
    protected boolean isTextRTL(IlvManagerView view) {
        // Only 513 and 514 are rewritten into a concrete direction. Every other value goes to
        // IlvBidiUtil unchanged.
        int flags = labelStyle.getBaseTextDirection();
        // 513: inherited from the manager, 514: taken from the component orientation
        if (flags == 513) {
            flags = view.getManager().getResolvedBaseTextDirection();
        } else if (flags == 514) {
            flags = view.getComponentOrientation().isLeftToRight()?
                    516
                    : 520;
        }
        return IlvBidiUtil.isStringRTL(getText(), flags, view.getComponentOrientation());
    }
}
