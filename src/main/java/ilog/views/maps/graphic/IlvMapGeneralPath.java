package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * The <code>IlvMapGeneralPath</code> class strokes and
 * fills on a map the shape described by its {@link IlvGeneralPath} members.
 * The shape is defined using a <code>GeneralPath</code> object and an
 * optional transformation.
 * This graphic is a geo-referenced general path.
 * <P>
 * To create a geo-referenced general path, create an instance of
 * <code>IlvMapGeneralPath</code> and specify its rendering properties.
 * <p>
 * When building the shape to draw, a given shape should be described in
 * geographic space.
 *
 * <p>You may use the following procedure to
 * build a shape for the Americas :
 * <pre>
 * GeneralPath path = new GeneralPath();
 * path.moveTo(-180,0); // we begin from the middle-left of the world map
 * // we draw a line for northern America
 * path.lineTo(-60,70);
 * // we add a line for southern America
 * path.lineTo(-20,-50);
 * // we move back to the starting point
 * path.lineTo(-180,0);
 * // we close the path
 * path.closePath();
 * </pre>
 * Then use {@link IlvGeneralPath#setInternalShape(Shape)} to add the shape to
 * the <code>IlvMapGeneralPath</code> graphic object.
 *
 * <p>This class is designed to draw paths in 2 dimensions.
 */
public class IlvMapGeneralPath
        extends IlvGeneralPath
        implements IlvMapGraphic {

    /**
     * Key under which write() stores the style and the stream constructor reads it back. Both must
     * use this same key, or a written style is not found on reading.
     */
    private static final String styleKey = "style"; //$NON-NLS-1$

    /**
     * This is the style object itself, not a copy. The copy constructor and setStyle() store what
     * they are given, so several paths can hold one style and all follow its changes.
     */
    IlvGeneralPathStyle style;
    StyleListener styleListener;
    /**
     * Zoom factor the cached zoomed stroke was built for. Starting at 0.0 makes the first draw
     * with any nonzero zoom build the stroke. Being transient, it is not written by Java
     * serialization.
     */
    private transient double lastZoom = 0.0;
    /**
     * Stroke rebuilt for the current zoom. Null means draw() must rebuild it. Changes to width,
     * dashes, stroke, line join or end cap set it back to null.
     */
    private Stroke zoomedStroke;
    // True while draw() runs, so that getStroke() returns the zoomed stroke
    private boolean drawing;

    /**
     * Creates a <code>IlvMapGeneralPath</code> graphic objects with default
     * values.
     * <p>
     * Use {@link IlvGeneralPath#setInternalShape(Shape)} to set the shape to be
     * drawn.
     */
    public IlvMapGeneralPath() {
        super();
    }

    /**
     * Copy constructor.
     *
     * @param source
     *            The source object to be copied.
     */
    public IlvMapGeneralPath(IlvMapGeneralPath source) {
        super(source);
        // Takes the source's style object itself and adds this path as one more listener on it. If
        // the source has no style, setStyle() ignores the null and a default style is created on
        // first access.
        setStyle(source.getStyle());
        IlvMapCompositeLink.copyLinks(source, this);
    }

    /**
     * Creates a geographic general path reading <code>this</code> object from an
     * input file.
     *
     * @param inputStream
     *            The stream from which to read this object.
     * @throws IlvReadFileException
     *             If any exception occurs while reading the input file.
     */
    public IlvMapGeneralPath(IlvInputStream inputStream)
            throws IlvReadFileException {
        super(inputStream);
        // A stream without a style field still loads. The path then gets a default style the first
        // time a style-backed accessor runs. A style that is not an IlvGeneralPathStyle is ignored
        // by setStyle().
        try {
            setStyle((IlvMapStyle) inputStream.readPersistentObject(styleKey));
        } catch (IlvFieldNotFoundException ex) {
            // Has no style
        }
    }

    /**
     * Writes the geographic general path and its style, if any, to the
     * specified output.
     *
     * @param output
     *            The output stream to write this object to.
     * @exception IOException
     *                If an I/O exception occurs.
     */
    @Override
    public void write(IlvOutputStream output)
            throws IOException {
        super.write(output);
        // The style is left out when it was never created, which the stream constructor accepts on
        // reading.
        if (style != null) {
            output.write(styleKey, style);
        }
    }

    /**
     * Creates a geographic general path with a {@link
     * java.awt.Shape}.
     *
     * @param shape
     *            The shape object this geographic
     *            graphic will be built from.
     */
    public IlvMapGeneralPath(Shape shape) {
        super(shape);
    }

    /**
     * Returns the paint object used to fill the shape.
     *
     * @return The paint object used to fill the shape.
     * @see #setFillPaint
     */
    @Override
    public Paint getFillPaint() {
        // The style is the source of these attributes, not the inherited field. ensureStyle()
        // creates a default style first, so this never reads from a null style.
        return ensureStyle().getFillPaint();
    }

    /**
     * Sets the paint object used to fill the shape.
     *
     * @param paint
     *            The paint object used to fill the shape.
     * @see #getFillPaint
     */
    @Override
    public void setFillPaint(Paint paint) {
        // Only the style is changed here. The inherited field follows through the style listener,
        // which handles a "fillPaint" change with applyFillPaint().
        ensureStyle().setFillPaint(paint);
    }

    /**
     * Writes the inherited field directly, bypassing the override that routes into the style. The
     * style listener calls it so it does not go back into the style.
     */
    void applyFillPaint(Paint paint) {
        super.setFillPaint(paint);
    }

    /**
     * Returns the paint object used to stroke the shape outline.
     *
     * @return The paint object used to stroke the shape outline.
     */
    @Override
    public Paint getStrokePaint() {
        return ensureStyle().getStrokePaint();
    }

    /**
     * Sets the paint object used to stroke the shape outline.
     *
     * @param paint
     *            The paint object used to stroke the shape outline.
     */
    @Override
    public void setStrokePaint(Paint paint) {
        ensureStyle().setStrokePaint(paint);
    }

    /**
     * Same role as applyFillPaint(), for the outline paint.
     */
    void applyStrokePaint(Paint paint) {
        super.setStrokePaint(paint);
    }

    /**
     * Specifies whether the fill and stroke paint are in screen device space or
     * in world space.
     * <p>
     * When <code>paintAbsolute</code> is <code>true</code> the fill and stroke
     * paint are in screen device space; when <code>paintAbsolute</code> is
     * <code>false</code> the fill and stroke paint are transformed with the
     * world transformer like other map objects. Transforming fill and stroke
     * paint objects can be useful when the paint objects are not solid colors;
     * for example, when the paint object is a gradient <code>Paint</code>.
     *
     * @param paintAbsolute
     *            <code>false</code> to transform the fill and stroke paint with
     *            the world tranformer; <code>true</code> to not
     *            transform the fill and stroke paint.
     * @see #isPaintAbsolute
     */
    @Override
    public void setPaintAbsolute(boolean paintAbsolute) {
        ensureStyle().setPaintAbsolute(paintAbsolute);
    }

    /**
     * Returns whether the paint is in screen device space or world space.
     *
     * @return <code>true</code> if the paint is in screen device space;
     *         <code>false</code> if the paint is transformed with the world
     *         transformer as other map objects.
     * @see #setPaintAbsolute
     */
    public boolean isPaintAbsolute() {
        return ensureStyle().isPaintAbsolute();
    }

    /**
     * Returns the line width for showing the lines of this graphic object.
     *
     * @return The line width used for stroke of the shape outline.
     * @see #setStrokeWidth
     */
    public float getStrokeWidth() {
        return ensureStyle().getStrokeWidth();
    }

    /**
     * Returns the dash pattern used to stroke the shape outline.
     *
     * @return A float array, serving as a line style pattern array or null.
     */
    public float[] getLineStyle() {
        return ensureStyle().getLineStyle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("deprecation")
    public void draw(Graphics g, IlvTransformer t) {
        // A null transformer is treated as zoom 1.
        double zoom = t == null ? 1.0 : t.zoomFactor();
        // Read before the drawing flag is set, so this is the style's stroke and never the cached
        // zoomed one.
        Stroke origStroke = getStroke();
        // A zoom change invalidates the cached zoomed stroke
        if (zoom != lastZoom) {
            zoomedStroke = null;
            lastZoom = zoom;
        }
        // Only a BasicStroke can be rebuilt with a new width. Any other stroke is drawn as it is,
        // with zoomedStroke left null.
        if (zoomedStroke == null && origStroke instanceof BasicStroke) {
            BasicStroke bs = (BasicStroke) origStroke;
            double sw = getStrokeWidth();
            // Capping at 1 means the width is only ever enlarged. Width 2 at zoom 0.5 gives 4,
            // while at zoom 2 it stays 2. lastZoom already holds the uncapped value, so the cache
            // key is unaffected.
            if (zoom > 1.0) {
                zoom = 1.0;
            }
            sw /= zoom;
            // End cap, line join and dash pattern come from the style. Miter limit and dash phase
            // come from the base stroke.
            BasicStroke zs =
                new BasicStroke((float) sw,
                                ensureStyle().getEndCap(),
                                ensureStyle().getLineJoin(),
                                bs.getMiterLimit(),
                                ensureStyle().getLineStyle(),
                                bs.getDashPhase());
            // Kept equal to the width of the zoomed stroke just built.
            setMaximumStrokeWidth((float) sw);
            this.zoomedStroke = zs;

        }
        // The flag must wrap only super.draw(), so that getStroke() hands the zoomed stroke to the
        // inherited drawing code.
        drawing = true;
        super.draw(g, t);
        drawing = false;
    }

    /**
     * Sets the line width for stroking the shape outline.
     *
     * @param width
     *            The new line width.
     * @see #getStrokeWidth
     */
    public void setStrokeWidth(float width) {
        // Cleared so the next draw() rebuilds the zoomed stroke with the new width.
        zoomedStroke = null;
        ensureStyle().setStrokeWidth(width);
    }

    /**
     * Sets the dash pattern used to paint the shape outline.
     *
     * @param dashes
     *            An array of floats which specify the size of the dashes.
     * @see #getLineStyle
     */
    public void setLineStyle(float[] dashes) {
        // Cleared so the next draw() rebuilds the zoomed stroke with the new dashes.
        zoomedStroke = null;
        ensureStyle().setLineStyle(dashes);
    }

    /**
     * Specifies whether the stroke width and dash pattern are in screen space,
     * or world space.
     * <p>
     * The outline stroke can optionally be
     * transformed by the world transformation, using
     * <code>setPaintZoomed(true)</code>.
     *
     * @param paintZoomed
     *            <code>true</code> if the stroke is in world space and zooms
     *            with the world ;<code>false</code> if the stroke is in screen
     *            device space and does not zoom with the world.
     * @see #isPaintZoomed
     */
    @Override
    public void setPaintZoomed(boolean paintZoomed) {
        ensureStyle().setPaintZoomed(paintZoomed);
    }

    /**
     * Returns whether the stroke width and dash pattern are in screen space, or
     * world space.
     * <p>
     * The outline stroke can optionally be
     * transformed by the world transformation, using
     * <code>setPaintZoomed(true)</code>.
     *
     * @return When <code>true</code> the stroke is in world space and zooms
     *         with the world; <code>false</code> if the stroke is in screen
     *         device space and does not zoom with the world.
     * @see #setPaintZoomed
     */
    public boolean isPaintZoomed() {
        return ensureStyle().isPaintZoomed();
    }

    /**
     * Turns the stroke on or off.
     *
     * @param on
     *            Turns the stroke on (<code>true</code>) or off (
     *            <code>false</code>).
     * @see #isStrokeOn
     */
    @Override
    public void setStrokeOn(boolean on) {
        ensureStyle().setStrokeOn(on);
    }

    /**
     * Returns <code>true</code> if the geographic shape is stroked.
     *
     * @return <code>true</code> if the shape is stroked.
     * @see #setStrokeOn
     */
    @Override
    public boolean isStrokeOn() {
        return ensureStyle().isStrokeOn();
    }

    /**
     * Turns the fill on or off.
     *
     * @param on
     *            Turns the fill on (<code>true</code>) or off (
     *            <code>false</code>).
     */
    @Override
    public void setFillOn(boolean on) {
        ensureStyle().setFillOn(on);
    }

    /**
     * @return Returns <code>true</code> if the shape is filled.
     * @see #setFillOn
     */
    @Override
    public boolean isFillOn() {
        return ensureStyle().isFillOn();
    }

    /**
     * Gets the stroke object that strokes shapes.
     *
     * @return The stroke object.
     */
    public Stroke getStroke() {
        // Outside draw(), callers always see the style's stroke, even when a zoomed stroke is
        // cached.
        if (zoomedStroke != null && drawing) {
            return zoomedStroke;
        } else {
            return ensureStyle().getStroke();
        }
    }

    /**
     * Sets the stroke object that strokes shapes.
     *
     * @param newStroke
     *            The stroke object.
     */
    @Override
    public void setStroke(Stroke newStroke) {
        ensureStyle().setStroke(newStroke);
    }

    /**
     * Same role as applyFillPaint(), for the stroke itself.
     */
    void applyStroke(Stroke newStroke) {
        super.setStroke(newStroke);
    }

    /**
     * Lazily creates a default style, so every style-backed accessor has a style to work on.
     * getStyle() alone can still return null.
     */
    IlvGeneralPathStyle ensureStyle() {
        if (style == null) {
            setStyle(new IlvGeneralPathStyle());
        }
        return style;
    }

    /**
     * Returns the style of this general path or <code>null</code> if this
     * general path has no style. The graphic attributes contained in the style
     * take precedence over the ones defined in the <code>IlvMapGeneralPath</code>
     * members.
     *
     * @return The style of this <code>IlvMapGeneralPath</code> or
     *         <code>null</code> if this <code>IlvMapGeneralPath</code> has no
     *         style.
     * @see #setStyle
     */
    public IlvMapStyle getStyle() {
        return style;
    }

    StyleListener getStyleListener() {
        if (styleListener == null) {
            // One listener instance is kept, so setStyle() can remove from the old style the exact
            // instance it added.
            styleListener = new StyleListener() {

                @Override
                public void styleChanged(StyleEvent event) {
                    if ("fillPaint".equals(event.getAttribute())) { //$NON-NLS-1$
                        applyFillPaint((Paint) event.getNewValue());
                    }
                    if ("strokePaint".equals(event.getAttribute())) { //$NON-NLS-1$
                        applyStrokePaint((Paint) event.getNewValue());
                    }
                    // A new stroke is copied into the inherited field. It also invalidates the
                    // zoomed stroke built from the old one.
                    if ("stroke".equals(event.getAttribute())) { //$NON-NLS-1$
                        applyStroke((Stroke) event.getNewValue());
                        zoomedStroke = null;
                    }
                    // These attributes only feed the zoomed stroke, so dropping it is enough. The
                    // next draw() rebuilds it.
                    if ("strokeWidth".equals(event.getAttribute())) { //$NON-NLS-1$
                        zoomedStroke = null;
                    }
                    if ("lineStyle".equals(event.getAttribute())) { //$NON-NLS-1$
                        zoomedStroke = null;
                    }
                    if ("lineJoin".equals(event.getAttribute())) { //$NON-NLS-1$
                        zoomedStroke = null;
                    }
                    if ("endCap".equals(event.getAttribute())) { //$NON-NLS-1$
                        zoomedStroke = null;
                    }
                }
            };
        }
        return styleListener;
    }

    /**
     * Sets the style of this general path. The graphic attributes contained in
     * the style take precedence over the ones defined in the
     * <code>IlvMapGeneralPath</code> members.
     *
     * @param styleValue
     *            The style of this <code>IlvMapGeneralPath</code>.
     * @see #getStyle
     */
    public void setStyle(IlvMapStyle styleValue) {
        // Any other style, including null, is ignored. The current style stays attached and
        // nothing changes.
        if (styleValue instanceof IlvGeneralPathStyle) {
            // Detached first so later changes to the old style no longer reach this path.
            if (style != null) {
                style.removeStyleListener(styleListener);
            }
            style = (IlvGeneralPathStyle) styleValue;
            IlvGeneralPathStyle generalPathStyle =
                (IlvGeneralPathStyle) styleValue;
            // Null values in the new style leave the inherited paint and stroke as they were.
            if (generalPathStyle.getFillPaint() != null) {
                super.setFillPaint(generalPathStyle.getFillPaint());
            }
            if (generalPathStyle.getStrokePaint() != null) {
                super.setStrokePaint(generalPathStyle.getStrokePaint());
            }
            if (generalPathStyle.getStroke() != null) {
                super.setStroke(generalPathStyle.getStroke());
            }
            // Follows the style's own width, not a zoomed one; draw() raises it again when it
            // builds a zoomed stroke.
            setMaximumStrokeWidth(generalPathStyle.getStrokeWidth());
            styleValue.addWeakStyleListener(getStyleListener());
        }
    }

    /**
     * Returns a new <code>IlvMapGeneralPath</code> object copied from
     * <code>this</code>.
     *
     * @return A copy of <code>this</code> object.
     */
    @Override
    public IlvGraphic copy() {
        // The copy shares this path's style object.
        IlvMapGeneralPath p = new IlvMapGeneralPath(this);
        p.setStyle(getStyle());
        return p;
    }

    /**
     * Returns the point count for the specified segment type.
     *
     * @param type
     *            The segment type.
     * @return The number of points transformed for the segment type, 0 for a
     *         close or unexpected segment type.
     */
    private int getPointCount(int type) {
        // Number of (x, y) pairs a segment fills in the coordinate array. For example, SEG_CUBICTO
        // gives 3 pairs, or 6 doubles. SEG_CLOSE and unknown types give 0.
        int count = 0;
        switch (type) {
        case PathIterator.SEG_MOVETO:
        case PathIterator.SEG_LINETO: {
            count = 1;
            break;
        }
        case PathIterator.SEG_QUADTO: {
            count = 2;
            break;
        }
        case PathIterator.SEG_CUBICTO: {
            count = 3;
            break;
        }
        default:
            break;
        }
        return count;
    }

    /**
     * {@inheritDoc}
     * 
     * @param referenceTransformation
     *            {@inheritDoc}
     * @exception IlvCoordinateTransformationException
     *                {@inheritDoc}
     */
    public IlvGraphic copy(IlvCoordinateTransformation referenceTransformation)
        throws IlvCoordinateTransformationException {
        // Each point is taken through the transformer, then the coordinate transformation, then
        // back through the inverse transformer. The result replaces the copy's shape.
        IlvGeneralPath g = (IlvMapGeneralPath) copy();

        PathIterator pi = getShape().getPathIterator(null);
        IlvTransformer t = getTransformer();
        AffineTransform tr = new AffineTransform();
        // AffineTransform takes m00, m10, m01, m11, m02, m12 in that order, so x21 is passed
        // before x12. With an identity transformer, the shape's points are used untransformed.
        if (!t.isIdentity()) {
            tr.setTransform(t.getx11(),
                            t.getx21(),
                            t.getx12(),
                            t.getx22(),
                            t.getx0(),
                            t.gety0());
            pi = getShape().getPathIterator(tr);
        }

        // Six doubles hold the largest segment, a cubic with three points. The three coordinates
        // are reused for every segment.
        double[] coords = new double[6];
        IlvCoordinate ilvCoords[] = new IlvCoordinate[3];
        // Keeps the source's winding rule, so filled areas stay the same.
        GeneralPath mapPath = new GeneralPath(pi.getWindingRule());
        int type;
        while (!pi.isDone()) {
            type = pi.currentSegment(coords);
            int pointCount = getPointCount(type);
            Point2D.Double pt = new Point2D.Double();
            for (int i = 0; i < pointCount; i++) {
                ilvCoords[i] =
                    new IlvCoordinate(coords[2 * i], coords[2 * i + 1]);
                // Y is negated before and after the coordinate transformation, the same flip
                // makeGeometry() applies. A y of -45 is passed as 45, and the result is negated
                // back.
                ilvCoords[i].y = -ilvCoords[i].y;
                referenceTransformation.transform(ilvCoords[i],
                                                  ilvCoords[i]);
                ilvCoords[i].y = -ilvCoords[i].y;
                // Undoing the transformer puts the result back in the shape's own coordinates,
                // like the source shape.
                if (!t.isIdentity()) {
                    try {
                        tr.inverseTransform(new Point2D.Double(ilvCoords[i].x,
                                                               ilvCoords[i].y),
                                            pt);
                        ilvCoords[i].x = pt.x;
                        ilvCoords[i].y = pt.y;
                    } catch (NoninvertibleTransformException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            switch (type) {
            case PathIterator.SEG_MOVETO:
                // Coordinates are narrowed to float for the GeneralPath calls.
                mapPath.moveTo((float) ilvCoords[0].x,
                               (float) ilvCoords[0].y);
                break;
            case PathIterator.SEG_LINETO:
                mapPath.lineTo((float) ilvCoords[0].x,
                               (float) ilvCoords[0].y);
                break;
            case PathIterator.SEG_QUADTO:
                mapPath.quadTo((float) ilvCoords[0].x,
                               (float) ilvCoords[0].y,
                               (float) ilvCoords[1].x,
                               (float) ilvCoords[1].y);
                break;

            case PathIterator.SEG_CUBICTO:
                mapPath.curveTo((float) ilvCoords[0].x,
                                (float) ilvCoords[0].y,
                                (float) ilvCoords[1].x,
                                (float) ilvCoords[1].y,
                                (float) ilvCoords[2].x,
                                (float) ilvCoords[2].y);
                break;
            // A close segment has no points, so nothing was transformed for it.
            case PathIterator.SEG_CLOSE:
                mapPath.closePath();
            }
            pi.next();
        }
        g.setInternalShape(mapPath);
        return g;
    }

    /**
     * {@inheritDoc}
     */
    public IlvMapGeometry makeGeometry() {
        // All points returned by getPointAt() go, in order, into one ring, with y negated as in
        // copy(IlvCoordinateTransformation).
        IlvMapLineString ls = new IlvMapLineString();
        int nb = getPointsCardinal();
        for (int i = 0; i < nb; i++) {
            IlvPoint p = getPointAt(i, null);
            ls.addPoint(new IlvCoordinate(p.x, -p.y));
        }
        return new IlvMapPolygon(new IlvMapSegmentRing(ls));
    }
}
