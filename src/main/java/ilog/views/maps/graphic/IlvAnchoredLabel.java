package ilog.views.maps.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.IlvUnresizeableDrawSelection;
import ilog.views.IlvUtil;
import ilog.views.graphic.IlvDoubleGraphicHandleBag;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.Graphics;
import java.io.IOException;

/**
 * A double graphic with a label and a reference.
 * This composite graphic is used with custom labels.
 *
 */
public class IlvAnchoredLabel extends IlvDoubleGraphicHandleBag
{
    /**
     * Bit stored through the inherited setFlag and isFlagSet.
     */
    private static final short LINE_VISIBLE_FLAG = 8;

    private Color lineColor = Color.black;
    private IlvPoint referencePoint;
    /**
     * Scratch transformer reused by moveLabel. The anonymous apply callback reads it when the bag
     * invokes it.
     */
    private transient IlvTransformer transformer =
        new IlvTransformer();
    /**
     * Constructor.
     * @param reference The reference object.
     * @param label The label.
     */
    public IlvAnchoredLabel(IlvGraphic reference, IlvMapLabel label)
    {
        // The null check runs only after the superclass constructor has already received the
        // reference.
        super(reference, label);
        setLineVisible(true);
        if (reference == null)
            throw new IllegalArgumentException("reference cannot be null");
    }

    /**
     * Constructor that reads from a stream.
     * @param input The input stream.
     * @exception IlvReadFileException when something goes wrong.
     */
    public IlvAnchoredLabel(IlvInputStream input) throws IlvReadFileException
    {
        super(input);
        lineColor = input.readColor("lineColor");
        // referencePoint and lineVisible are optional in the stream. A missing referencePoint
        // means the center of the reference; a missing lineVisible means visible.
        try {
            referencePoint = input.readPoint("referencePoint");
        } catch (IlvFieldNotFoundException exc) {
            referencePoint = null;
        }
        try {
            setLineVisible(input.readBoolean("lineVisible"));
        } catch (IlvFieldNotFoundException exc) {
            setLineVisible(true);
        }
        // Patch for Blinking
        registerBlinkingResource(null, lineColor);
    }

    /**
     * Copy constructor.
     * @param g The graphic that is copied.
     */
    public IlvAnchoredLabel(IlvAnchoredLabel g)
    {
        super(g);
        lineColor = g.lineColor;
        // The point is copied so the two labels never share a mutable reference point. The Color
        // can be shared because it is immutable.
        if (g.referencePoint != null)
            referencePoint = new IlvPoint(g.referencePoint);
        setLineVisible(g.isLineVisible());
        // Patch for Blinking
        registerBlinkingResource(null, lineColor);
    }

    /**
     * Writes to a stream.
     * @param output The output stream.
     * @exception IOException when something goes wrong.
     */
    @Override
    public void write(IlvOutputStream output) throws IOException
    {
        super.write(output);
        output.write("lineColor", lineColor);
        // Written only when set, so reading it back yields null and the center default again.
        if (referencePoint != null)
            output.write("referencePoint", referencePoint);
        output.write("lineVisible", isLineVisible());
    }

    protected String object1Name()
    {
        return "reference";
    }

    protected String object2Name()
    {
        return "label";
    }

    /**
     * Returns the anchored label to which the specified label belongs.
     */
    public static IlvAnchoredLabel GetAnchoredLabel(IlvMapLabel label) {
        // Returns null when the label sits in any other bag or in none.
        if (((IlvGraphic)label).getGraphicBag() instanceof IlvAnchoredLabel)
            return (IlvAnchoredLabel)((IlvGraphic)label).getGraphicBag();
        return null;
    }

    /**
     * Returns the reference point.
     * If no specific reference point was set, the reference point defaults to
     * the center of the bounding box of the reference object.
     */
    public IlvPoint getReferencePoint() {
        // Example: a reference bounding box at (10,20) sized 40 by 30 gives (30,35).
        if (referencePoint == null) {
            IlvRect rect = getReference().boundingBox();
            return new IlvPoint(rect.x+rect.width/2f,
                                rect.y+rect.height/2f);
        } else {
            // A fresh point is returned each time, so callers such as getTransformedReferencePoint
            // may modify it in place.
            return new IlvPoint(referencePoint);
        }
    }

    /**
     * Sets the reference point.
     */
    public void setReferencePoint(IlvPoint referencePoint) {
        // Stored as given; null restores the center default.
        this.referencePoint = referencePoint;
    }

    /**
     * Returns the reference object.
     */
    public IlvGraphic getReference()
    {
        return getObject1();
    }

    /**
     * Sets the reference object.
     */
    public void setReference(IlvGraphic reference)
    {
        if (reference == null)
            throw new IllegalArgumentException("reference cannot be null");
        setObject1(reference);
    }

    /**
     * Returns the label.
     */
    public IlvMapLabel getLabel()
    {
        return (IlvMapLabel)getObject2();
    }

    private void setLabel(IlvMapLabel label)
    {
        setObject2(label);
    }

    // --------------------------------------------------------------
    // IlvGraphic
    // --------------------------------------------------------------

    @Override
    public void draw(Graphics g, IlvTransformer t)
    {
        // Save the color, since drawing the reference may change it
        Color c = g.getColor();
        // The line is drawn first, so the reference and the label paint over its ends.
        if (isLineVisible())
            drawLine(g, t);
        getReference().callDraw(g, t);
        g.setColor(c);
        // Do not draw the label if it is null.
        if (getLabel() != null)
            ((IlvGraphic)getLabel()).callDraw(g, t);
    }

    @Override
    public boolean contains(IlvPoint point,
                            IlvPoint epsilon,
                            IlvTransformer t)
    {
        if (super.contains(point, epsilon, t))
            return true;
        // A null closest point means the reference point lies inside the label, so there is no
        // line to hit.
        if (isLineVisible()) {
            IlvPoint p = getTransformedReferencePoint(t);
            IlvPoint l = getClosestLabelPoint(p, t);
            return (l != null) ? IlvUtil.PointInLine(epsilon, p, l, false) : false;
        }
        return false;
    }

    @Override
    public boolean zoomable()
    {
        return getReference().zoomable();
    }

    @Override
    public IlvGraphic copy()
    {
        return new IlvAnchoredLabel(this);
    }

    /**
     * Moves the label.
     * No-op if there is no label.
     */
    public void moveLabel(IlvPoint referencePoint) {
        final IlvGraphicBag bag = getGraphicBag();
        final IlvMapLabel label = getLabel();
        if (label == null)
            return;
        IlvRect labelBounds = label.boundingBox(null);
        // This translation puts the label's bounding-box corner on the given point: a box at (5,5)
        // and point (20,30) give (15,25).
        double dx = referencePoint.x - labelBounds.x;
        double dy = referencePoint.y - labelBounds.y;
        transformer.setValues(1.0, 0.0, 0.0, 1.0, dx, dy);
        // Inside a bag, the change goes through applyToObject instead of touching the label
        // directly.
        if (bag == null)
            label.applyTransform(transformer);
        else {
            bag.applyToObject(this,
                              new IlvApplyObject() {
                public void apply(IlvGraphic anObject,
                                  Object arg) {
                    label.applyTransform(transformer);
                }
            },
            referencePoint,
            false);
        }
    }

    /**
     * Sets the offset of the label.
     * No-op if there is no label.
     */
    public void setLabelOffset(final float dx, final float dy) {
        final IlvMapLabel label = getLabel();
        if (label == null)
            return;
        IlvGraphicBag bag =  getGraphicBag();
        if (bag == null)
            label.setOffset(dx, dy);
        else {
            bag.applyToObject(this,
                              new IlvApplyObject() {
                public void apply(IlvGraphic anObject,
                                  Object arg) {
                    label.setOffset(dx, dy);
                }
            },
            null,
            false);
        }
    }

    /**
     * Gets the reference point, after transformation.
     * @param t The transformer. If the transformer is not null, then the
     * reference point is transformed using this transformer.
     */
    private IlvPoint getTransformedReferencePoint(IlvTransformer t) {
        IlvPoint referencePoint = getReferencePoint();
        // t.apply changes the point in place. getReferencePoint returns a copy, so the stored
        // point is untouched.
        if ((t != null) && !t.isIdentity())
            t.apply(referencePoint);
        return referencePoint;
    }

    /**
     * Gets the closest point of the label from a given reference point.
     */
    private IlvPoint getClosestLabelPoint(IlvPoint referencePoint,
                                          IlvTransformer t) {
        IlvMapLabel label = getLabel();
        if (label == null)
            return null;
        float x = referencePoint.x;
        float y = referencePoint.y;
        IlvRect bbox = label.boundingBox(t);
        float minX = bbox.x;
        float minY = bbox.y;
        float maxX = minX + bbox.width;
        float maxY = minY + bbox.height;
        float px, py;
        // Reference above or below the label: drop straight onto the nearer horizontal edge. A
        // point inside the label returns null.
        if ((x > minX) && (x < maxX)) {
            px = x;
            if (y < minY)
                py = minY;
            else if (y > maxY)
                py = maxY;
            else
                return null;
        } else if ((y > minY) && (y < maxY)) {
            // Reference left or right of the label: project onto the nearer vertical edge.
            py = y;
            if (x < minX)
                px = minX;
            else if (x > maxX)
                px = maxX;
            else
                return null;
        } else {
            // Diagonal region: pick the nearest of the four corners by squared distance. Example:
            // box 0..10 by 0..5 and point (15,-3) give 234, 34, 89 and 289, so (10,0) wins.
            // Because the tests above are strict, a point exactly level with a corner outside the
            // box also ends here.
            px = minX;
            py = minY;
            float dist = (px-x)*(px-x) + (py-y)*(py-y);
            float d2;
            d2 = (maxX-x)*(maxX-x) + (minY-y)*(minY-y);
            if (d2 < dist) {
                py = minY;
                px = maxX;
                dist = d2;
            }
            d2 = (maxX-x)*(maxX-x) + (maxY-y)*(maxY-y);
            if (d2 < dist) {
                py = maxY;
                px = maxX;
                dist = d2;
            }
            d2 = (minX-x)*(minX-x) + (maxY-y)*(maxY-y);
            if (d2 < dist) {
                py = maxY;
                px = minX;
                dist = d2;
            }
        }
        return new IlvPoint(px, py);
    }

    /**
     * Draws the anchoring line. Called by the draw() method.
     * No-op if there is no label or the reference point lies inside it.
     */
    protected void drawLine(Graphics g, IlvTransformer t)
    {
        IlvPoint p, l;
        p = getTransformedReferencePoint(t);
        l = getClosestLabelPoint(p, t);
        if (l != null) {
            g.setColor(lineColor);
            // Coordinates are truncated to int for drawing.
            g.drawLine((int)p.x, (int)p.y, (int)l.x, (int)l.y);
        }
    }

    // --------------------------------------------------------------
    // IlvSelectable
    // --------------------------------------------------------------

    @Override
    public IlvSelection makeSelection()
    {
        // A non-zoomable graphic gets a selection without resize handles.
        if (zoomable())
            return super.makeSelection();
        else
            return new IlvUnresizeableDrawSelection(this);
    }

    // --------------------------------------------------------------
    // Line Color
    // --------------------------------------------------------------

    /**
     * Sets the line color.
     */
    public void setLineColor(Color color)
    {
        Color oldValue = lineColor;
        lineColor = color;
        registerBlinkingResource(oldValue, color);
    }

    /**
     * Returns the line color.
     */
    public Color getLineColor()
    {
        return lineColor;
    }

    // --------------------------------------------------------------
    // Line Visible
    // --------------------------------------------------------------

    /**
     * Modifies the visibility of the line.
     * If the line is not visible, then its color is ignored.
     */
    public void setLineVisible(boolean visible)
    {
        setFlag(LINE_VISIBLE_FLAG, visible);
    }

    /**
     * Returns whether the line is visible.
     */
    public boolean isLineVisible()
    {
        return isFlagSet(LINE_VISIBLE_FLAG);
    }

}
