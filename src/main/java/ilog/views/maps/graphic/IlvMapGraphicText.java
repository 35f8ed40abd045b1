package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.io.IOException;

/**
 * A map graphic for displaying plain text.
 *
 * @see IlvMapLabel
 */
public class IlvMapGraphicText extends IlvMapLabel implements IlvMapGraphic {

    /**
     * Key under which the style is written in write and read back in the stream constructor. Both
     * sides must use the same key.
     */
    private static final String STYLE_KEY = "style";

    private IlvMapTextStyle textStyle;

    private StyleListener styleListener;

    /**
     * Constructor
     * @param anchor the anchor point
     * @param label the label
     */
    public IlvMapGraphicText(IlvPoint anchor, String label) {
        super(anchor, label);
        placeLabel();
    }

    /**
     * Constructor
     * @param r  the rect bounding box
     * @param label the label
     */
    public IlvMapGraphicText(IlvRect r, String label) {
        super(r, label);
        placeLabel();
    }

    /**
     * Copy constructor
     */
    public IlvMapGraphicText(IlvMapGraphicText mt) {
        super(mt);
        placeLabel();
        setStyle(mt.getStyle());
        IlvMapCompositeLink.copyLinks(mt, this);
    }

    /**
     * Constructs a new object from an input file.
     * @exception ilog.views.io.IlvReadFileException Cannot read file.
     */
    public IlvMapGraphicText(IlvInputStream stream)
            throws IlvReadFileException {
        super(stream);
        placeLabel();
        // placeLabel must run before this call, because setStyle registers styleListener with the
        // style it receives. The style is read after the superclass fields, matching the order
        // used in write.
        setStyle((IlvMapStyle) stream.readPersistentObject(STYLE_KEY));
    }

    /**
     * Saves this object in the output file.
     * @exception IOException Cannot write file.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write(STYLE_KEY, textStyle);
    }

    /**
     * Creates a copy of this object and returns it.
     */
    public IlvGraphic copy() {
        // The copy constructor already copies the style and the composite links. The call below
        // then makes the copy use the same style instance as this graphic.
        IlvMapGraphicText textCopy = new IlvMapGraphicText(this);
        // share this style with the copy
        textCopy.setStyle(getStyle());
        return textCopy;
    }

    /**
     * Builds the listener that forwards "antialiasing" and "font" changes of the style to the
     * superclass label, so the label follows edits made on a shared style. Other attributes need
     * no forwarding, since the getters of this class read them from the style on each call.
     */
    private void placeLabel() {
        this.styleListener = new StyleListener() {
            public void styleChanged(StyleEvent event) {
                String attr = event.getAttribute();
                Object newValue = event.getNewValue();
                if ("antialiasing".equals(attr)) {
                    // The new value must be a non-null Boolean. Any other value throws here.
                    IlvMapGraphicText.this.applyAntialiasing(((Boolean) newValue)
                            .booleanValue());
                } else if ("font".equals(attr)) {
                    IlvMapGraphicText.this.applyFont((Font) newValue);
                }
            }
        };
    }

    public IlvGraphic copy(IlvCoordinateTransformation t)
            throws IlvCoordinateTransformationException {
        // Maps the current bounding box onto its image under t and applies that mapping to the
        // copy. For example, a box 10 units wide that becomes 20 units wide scales the copy by 2
        // horizontally. The copy keeps sharing the style of this graphic.
        IlvMapLabel cp = (IlvMapGraphicText) copy();
        IlvRect bbox = boundingBox();
        IlvTransformer f = IlvTransformer.computeTransformer(bbox, IlvMapUtil
                .transform(bbox, t), null);
        cp.applyTransform(f);
        return cp;
    }

    /**
     * Creates the
     * text style if necessary.
     */
    IlvMapTextStyle computeLayout() {
        // Creates a default style on first use. Unlike setStyle, this neither registers
        // styleListener nor binds the style to this graphic, so setters that use it call
        // invalidate themselves.
        if (textStyle == null) {
            textStyle = new IlvMapTextStyle();
        }
        return textStyle;
    }

    public IlvMapStyle getStyle() {
        if (textStyle == null) {
            textStyle = new IlvMapTextStyle();
        }
        // The style is bound to this graphic on every call. A style shared by several graphics
        // stays bound to the one that asked for it last.
        textStyle.setGraphic(this);
        return textStyle;
    }

    /**
     * The listener is removed from the old style first, so later edits to that style no longer
     * reach this label. Passing null clears the style, and the next getter or setter creates a
     * default one. A style that is not an IlvMapTextStyle fails the cast below.
     */
    public void setStyle(IlvMapStyle textStyle) {
        if (this.textStyle != null) {
            this.textStyle.removeStyleListener(this.styleListener);
        }
        this.textStyle = (IlvMapTextStyle) textStyle;
        if (this.textStyle != null) {
            this.textStyle.addWeakStyleListener(this.styleListener);
            // to refresh the label instance related to the style just set
            applyAntialiasing(this.textStyle.isAntialiasing());
            applyFont(this.textStyle.getFont());
        }
        invalidate();
    }

    public int getAlignment() {
        return computeLayout().getAlignment();
    }

    public int getAttachment() {
        return computeLayout().getAttachment();
    }

    public Paint getBackgroundPaint() {
        return computeLayout().getBackgroundPaint();
    }

    public Paint getFillPaint() {
        return computeLayout().getFillPaint();
    }

    public Font getFont() {
        return computeLayout().getFont();
    }

    public Paint getFramePaint() {
        return computeLayout().getFramePaint();
    }

    public float getInnerMargin() {
        return computeLayout().getInnerMargin();
    }

    public float getInterline() {
        return computeLayout().getInterline();
    }

    public int getMaximumHeight() {
        return computeLayout().getMaximumHeight();
    }

    /**
     * Returns the same value as getMinimumHeight.
     */
    public int getMinimunHeight() {
        return computeLayout().getMinimumHeight();
    }

    public int getMinimumHeight() {
        return computeLayout().getMinimumHeight();
    }

    public Paint getStrokePaint() {
        return computeLayout().getStrokePaint();
    }

    public boolean isAntialiasing() {
        return computeLayout().isAntialiasing();
    }

    public void setAlignment(int alignment) {
        computeLayout().setAlignment(alignment);
        invalidate();
    }
    
    /**
     * Calls the superclass setter directly, bypassing the override that writes to the style. This
     * keeps a style event from being fed back into the style.
     */
    void applyAntialiasing(boolean antialiasing) {
        super.setAntialiasing(antialiasing);
    }

    void applyFont(Font font) {
        super.setFont(font);
    }

    public void setAntialiasing(boolean antialiasing) {
        computeLayout().setAntialiasing(antialiasing);
        invalidate();
    }

    public void setAttachment(int attachment) {
        computeLayout().setAttachment(attachment);
        invalidate();
    }

    public void setBackgroundPaint(Paint paint) {
        computeLayout().setBackgroundPaint(paint);
        invalidate();
    }

    public void setFillPaint(Paint paint) {
        computeLayout().setFillPaint(paint);
        invalidate();
    }

    public void setFont(Font font) {
        computeLayout().setFont(font);
        invalidate();
    }

    public void setFramePaint(Paint paint) {
        computeLayout().setFramePaint(paint);
        invalidate();
    }

    public void setInnerMargin(float margin) {
        computeLayout().setInnerMargin(margin);
        invalidate();
    }

    public void setInterline(float interline) {
        computeLayout().setInterline(interline);
        invalidate();
    }

    public void setMaximumHeight(int maximumHeight) {
        computeLayout().setMaximumHeight(maximumHeight);
        invalidate();
    }

    public void setMinimumHeight(int minimumHeight) {
        computeLayout().setMinimumHeight(minimumHeight);
        invalidate();
    }

    public void setStrokePaint(Paint paint) {
        computeLayout().setStrokePaint(paint);
        invalidate();
    }

    public void setFitToRect(boolean fitToRect) {
        computeLayout().setFitToRect(fitToRect);
        invalidate();
    }

    public boolean isFitToRect() {
        return computeLayout().isFitToRect();
    }

    @Override
    public void setBaseTextDirection(int baseTextDirection) {
        // baseTextDirectionChanged fires only when the resolved direction changes. A new value
        // that resolves to the same direction triggers nothing.
        int oldReso = getResolvedBaseTextDirection();
        computeLayout().setBaseTextDirection(baseTextDirection);
        int newReso = getResolvedBaseTextDirection();
        if (oldReso != newReso) {
            baseTextDirectionChanged(oldReso, newReso);
        }
    }

    public int getBaseTextDirection() {
        return computeLayout().getBaseTextDirection();
    }

    public void draw(Graphics g, IlvTransformer t) {
        // Hints are set on a copy of the Graphics, so they do not leak into the caller's Graphics.
        // The cast requires a Graphics2D.
        Graphics g2 = g.create();
        Graphics2D g2D = (Graphics2D) g2;
        if (isAntialiasing()) {
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        }
        if (isUsingFractionalMetrics()) {
            // Fractional metrics are expressed here as pure stroke control.
            g2D.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
                    RenderingHints.VALUE_STROKE_PURE);
        }
        super.draw(g2, t);
    }

    public IlvMapGeometry makeGeometry() {
        IlvCoordinate coord;
        IlvPoint anchor = getAnchor();
        // Without a point anchor, the center of the rectangle anchor becomes the coordinate.
        if (anchor == null) {
            IlvRect rectangle = getRectAnchor();
            coord = new IlvCoordinate(rectangle.getCenterX(), -rectangle.getCenterY());
        } else {
            // The y value is negated here. For example, anchor (5, 3) gives coordinate (5, -3).
            coord = new IlvCoordinate(anchor.x, -anchor.y);
        }
        return new IlvMapText(coord, getLabel());
    }

}
