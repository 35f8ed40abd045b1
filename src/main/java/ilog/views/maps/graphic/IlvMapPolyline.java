package ilog.views.maps.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * A polyline whose drawing attributes are held by an
 * {@link IlvPolylineStyle}, optionally drawn with a path decoration.
 *
 * <p><code>IlvMapPolyline</code> is a zoomable object.
 */
public class IlvMapPolyline extends IlvPolyline implements IlvMapGraphic {

    private static final String STYLE_KEY = "style";
    protected IlvPolylineStyle style;
    private StyleListener styleListener;

    /**
     * Constructs a polyline by copying.
     */
    public IlvMapPolyline(IlvMapPolyline source) {
        super(source);
        initStyleListener();
        setStyle(source.getStyle());
        IlvMapCompositeLink.copyLinks(source, this);
    }

    /**
     * Constructs a polyline with an array of points, <code>points</code>.
     */
    public IlvMapPolyline(IlvPoint[] points) {
        super(points);
        initStyleListener();
    }

    /**
     * Constructs a polyline with an array of points, <code>points</code>, and
     * a boolean value, <code>close</code>, that if set closes the polyline.
     *
     * @param points The set of points.
     * @param close  A boolean value indicating whether to close the curve.
     */
    public IlvMapPolyline(IlvPoint[] points,
                          boolean close) {
        super(points, close);
        initStyleListener();
    }

    /**
     * Reads the polyline from an input stream.
     *
     * @throws IlvReadFileException If a problem occurs while reading the input
     *                              stream.
     */
    public IlvMapPolyline(IlvInputStream input) throws IlvReadFileException {
        super(input);
        initStyleListener();
        // A stream without a "style" field is accepted. The style stays null and getStyle creates
        // a default on first use.
        try {
            IlvMapStyle style =
                    (IlvMapStyle) input.readPersistentObject(STYLE_KEY);
            setStyle(style);
        } catch (IlvFieldNotFoundException e) {
            // do nothing
        }
    }

    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        // The style is written only when set. The reading constructor accepts its absence.
        if (style != null) {
            output.write(STYLE_KEY, style);
        }
    }

    private void initStyleListener() {
        this.styleListener = new StyleListener() {
                public void styleChanged(StyleEvent event) {
                    // Only "decoration" changes react here, and only while the polyline is in a
                    // graphic bag.
                    if ("decoration".equals(event.getAttribute()) &&
                        getGraphicBag() != null) {
                        // Apply an empty operation to this polyline through its graphic bag
                        IlvApplyObject proc = new IlvApplyObject() {
                                public void apply(IlvGraphic object,
                                                  Object arg) {
                                    // deliberately empty
                                }
                            };
                        // Routing a no-op through applyToObject lets the bag treat this object as
                        // changed. A decoration change can alter boundingBox, which depends on the
                        // decoration's width.
                        getGraphicBag().applyToObject(IlvMapPolyline.this, proc, null, false);
                    }
                }
            };
    }
    /**
     * Sets the decoration implementation.
     * @see #getDecoration()
     */
    public void setDecoration(IlvPathDecoration decoration) {
        // All style accessors go through getPolylineStyle, which creates a default
        // IlvPolylineStyle on first use, so they never see a null style.
        getPolylineStyle().setDecoration(decoration);
    }

    /**
     * Returns the decoration implementation. All the decorated shapes will be drawn with
     * this decoration object.
     * 
     * @see #setDecoration(IlvPathDecoration)
     */
    public IlvPathDecoration getDecoration() {
        return getPolylineStyle().getDecoration();
    }
    /**
     * Indicates whether only the decoration should be displayed.
     * @see #setDecorationOnly(boolean)
     */
    public boolean isDecorationOnly() {
        return getPolylineStyle().isDecorationOnly();
    }
    /**
     * Sets whether only the decoration should be displayed.
     * @see #isDecorationOnly()
     */
    public void setDecorationOnly(boolean flag) {
        getPolylineStyle().setDecorationOnly(flag);
    }

    /**
     * Sets the paint object to use to paint the decoration.
     * @see #getDecorationPaint()
     */
    public void setDecorationPaint(Paint aPaint) {
        getPolylineStyle().setDecorationPaint(aPaint);
    }

    /**
     * Returns the paint object to use to paint the decoration.
     * @see #setDecorationPaint
     */
    public Paint getDecorationPaint() {
        return getPolylineStyle().getDecorationPaint();
    }

    /**
     * Sets the value that specifies how the line ends for a polyline.
     *
     * @see #getEndCap()
     */
    public void setEndCap(int endCap) {
        getPolylineStyle().setEndCap(endCap);
    }

    /**
     * Returns the style of the ending of a polyline.
     * @see #setEndCap(int)
     */
    public int getEndCap() {
        return getPolylineStyle().getEndCap();
    }

    /**
     * Sets the graphic object's foreground color.
     * The foreground color is used by default to draw the shape.
     * @param aForeground The color to use to draw the polyline.
     * @see IlvGraphic#getForeground()
     */
    public void setForeground(Color aForeground) {
        getPolylineStyle().setForeground(aForeground);
    }

    /**
     * Returns the graphic object's foreground color.
     * @see IlvGraphic#setForeground(Color)
     */
    public Color getForeground() {
        return getPolylineStyle().getForeground();
    }

    /**
     * Sets the value that specifies how two joining lines are connected at
     * their intersection point.
     * @see #getLineJoin()
     * @see #setEndCap(int)
     */
    public void setLineJoin(int aLineJoin) {
        getPolylineStyle().setLineJoin(aLineJoin);
    }

    /**
     * Returns the style used for joining lines where two lines meet at their
     * intersection point.
     * @see #setLineJoin(int)
     */
    public int getLineJoin() {
        return getPolylineStyle().getLineJoin();
    }

    /**
     * Sets the pattern used to paint the strike lines of a graphic object.
     *
     * @see #getLineStyle()
     */
    public void setLineStyle(float[] newLineStyle) {
        getPolylineStyle().setLineStyle(newLineStyle);
    }

    /**
     * Returns the paint pattern used to paint the strike lines of a graphic
     * object.
     *
     * @see #setLineStyle(float[])
     */
    public float[] getLineStyle() {
        return getPolylineStyle().getLineStyle();
    }

    /**
     * Sets the line width of the polylines drawn by this graphic object,
     * and sets the maximum line width to the same value.
     *
     * @param aWidth The width used to draw the polyline.
     * @see #getLineWidth()
     */
    public void setLineWidth(float aWidth) {
        getPolylineStyle().setLineWidth(aWidth);
        // The maximum line width is kept equal to the style width.
        super.setMaximumLineWidth(aWidth);
    }

    /**
     * Returns the line width used to draw this polyline.
     * @see #setLineWidth(float)
     */
    public float getLineWidth() {
        return getPolylineStyle().getLineWidth();
    }

    /**
     * Returns the line width used to draw this polyline for the given
     * transformer. The width zooms, up to the maximum line width, when
     * that maximum is above the width.
     */
    public float getLineWidth(IlvTransformer t) {
        return zoomLineWidth(getPolylineStyle().getLineWidth(), super.getMaximumLineWidth(), t);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public float getMaximumLineWidth() {
        return getPolylineStyle().getLineWidth();
    }

    /**
     * {@inheritDoc}
     */
    public void setBackground(Color background) {
        getPolylineStyle().setBackground(background);
    }

    /**
     * {@inheritDoc}
     */
    public Color getBackground() {
        return getPolylineStyle().getBackground();
    }

    IlvPolylineStyle getPolylineStyle() {
        // Safe cast: setStyle accepts only IlvPolylineStyle instances or null.
        return (IlvPolylineStyle) getStyle();
    }

    /**
     * {@inheritDoc}
     */
    public IlvMapStyle getStyle() {
        // Lazily creates the default style, so this method never returns null.
        if (this.style == null) {
            setStyle(new IlvPolylineStyle());
        }
        // Keep the style bound to this graphic.
        style.setGraphic(this);
        // The style is rebound to this graphic on every call, including for a style passed to
        // setStyle.
        return this.style;
    }

    /**
     * {@inheritDoc}
     */
    public void setStyle(IlvMapStyle style) {
        // The same instance is a no-op, so the listener is not removed and re-added.
        if (this.style == style) {
            return;
        }
        if (this.style != null) {
            this.style.removeStyleListener(styleListener);
        }
        // A style that is not an IlvPolylineStyle throws ClassCastException. Null clears the
        // style.
        this.style = (IlvPolylineStyle) style;
        if (this.style != null) {
            this.style.addWeakStyleListener(styleListener);
        }
    }

    /**
     * These buffers are shared by all instances. They grow on demand, are never shrunk, and may
     * hold values left by earlier draws.
     */
    private static int[] xBuffer = new int[100];
    private static int[] yBuffer = new int[100];
    private static IlvPoint scratchPoint = new IlvPoint();

    /**
     * Returns an array of at least size entries. Only the entries a caller writes are meaningful.
     */
    private static final int[] growXBuffer(int size) {
        if (xBuffer.length >= size) {
            return xBuffer;
        }
        xBuffer = new int[size];
        return xBuffer;
    }

    private static final int[] growYBuffer(int size) {
        if (yBuffer.length >= size) {
            return yBuffer;
        }
        yBuffer = new int[size];
        return yBuffer;
    }

    /**
     * Draws the polyline.
     * <br>This method uses the current transform to display the polyline.
     *
     * @param g The <code>Graphics</code> object used to draw the polyline.
     * @param t The transform used by this graphic object to display the
     * polyline.
     */
    public void draw(Graphics g, IlvTransformer t) {
        Graphics2D g2d = (Graphics2D) g;
        // With decoration only, the base line is not stroked. The foreground is still set as the
        // color, so a decoration with no decoration paint uses it.
        if (!isDecorationOnly()) {
            drawStyledPolyline(g, t);
        } else {
            g2d.setColor(getForeground());
        }
        // The decoration is drawn after the base line, so it appears on top.
        drawDecoration(g2d, t);
    }

    protected void drawDecoration(Graphics2D g2d,
                                  IlvTransformer t) {
        IlvPathDecoration d = getDecoration();
        // Unwraps the editor's predefined decoration so that the instanceof checks below see the
        // actual implementation.
        if (d instanceof IlvDecorationPropertyEditor.PredefinedDecoration) {
            d = ((IlvDecorationPropertyEditor.PredefinedDecoration) d)
                    .getDelegate();
        }
        if (d instanceof IlvStrokedPathDecoration) {
            // Transform the points to pixel-aligned coordinates, dropping
            // consecutive duplicates, and stroke them as a plain polyline.
            IlvPoint[] points = getPoints();
            // These locals shadow the static buffers of the same name.
            int[] xBuffer = growXBuffer(points.length);
            int[] yBuffer = growYBuffer(points.length);
            int j = 0;
            for (int i = 0; i < points.length; i++) {
                scratchPoint.x = points[i].x;
                scratchPoint.y = points[i].y;
                if (t != null) {
                    t.applyFloor(scratchPoint);
                } else {
                    scratchPoint.floor();
                }
                int x = (int) scratchPoint.x;
                int y = (int) scratchPoint.y;
                // The i == 0 test avoids reading index -1. Points that map to the same pixel as
                // the previous kept point are dropped. For example, (3,4),(3,4),(5,4) gives j = 2.
                if (i == 0 || x != xBuffer[j - 1] || y != yBuffer[j - 1]) {
                    xBuffer[j] = x;
                    yBuffer[j] = y;
                    j = j + 1;
                }
            }
            Stroke old = g2d.getStroke();
            IlvStrokedPathDecoration sp = (IlvStrokedPathDecoration) d;
            float width = sp.getWidth();
            // A zoomable width grows with the zoom. For example, width 2 at zoom factor 3 gives 6.
            if (sp.isZoomable()) {
                width = (float) (width * (t == null ? 1.0 : t.zoomFactor()));
            }
            Paint paint = getDecorationPaint();
            if (paint != null) {
                g2d.setPaint(paint);
            }
            // Uses the polyline's own dash pattern, unscaled. Cap, join and miter limit come from
            // the decoration.
            g2d.setStroke(new BasicStroke(width,
                                          sp.getCap(),
                                          sp.getJoin(),
                                          sp.getMiterLimit(),
                                          getLineStyle(),
                                          0f));
            // Only the first j buffer entries are drawn.
            g2d.drawPolyline(xBuffer, yBuffer, j);
            // Only the stroke is restored. A paint set above stays on g2d.
            if (old != null) {
                g2d.setStroke(old);
            }
        } else if (d != null) {
            Paint paint = getDecorationPaint();
            if (paint != null) {
                g2d.setPaint(paint);
            }
            // Other decorations receive the untransformed point path together with t.
            d.draw(g2d, getPathShape(), t);
        }
    }

    /**
     * Shared result buffer. The array returned by scaleLineStyle may be overwritten by the next
     * call made at a zoom other than 1.
     */
    private static float[] scaledLineStyle;

    static float[] scaleLineStyle(float[] lineStyle, IlvTransformer t) {
        if (lineStyle == null) {
            return null;
        }
        // A null transformer or a zoom of 1 returns the original array unchanged. Otherwise, for
        // example, dashes {10, 5} at zoom 2 become {5, 2.5}.
        double f = t == null ? 1.0 : t.zoomFactor();
        if (f == 1.0) {
            return lineStyle;
        }
        int n = lineStyle.length;
        if (scaledLineStyle == null || scaledLineStyle.length != n) {
            scaledLineStyle = new float[n];
        }
        for (int i = 0; i < n; i++) {
            scaledLineStyle[i] = (float) (lineStyle[i] / f);
        }
        return scaledLineStyle;
    }

    /**
     * Returns the width on screen through t of a line of the given width: the width itself, or,
     * when the maximum line width is above it, the width zoomed up to that maximum.
     */
    static float zoomLineWidth(float lineWidth, float maximum, IlvTransformer t) {
        return t == null || maximum <= lineWidth ? lineWidth
            : Math.min((float) (lineWidth * t.zoomFactor()), maximum);
    }

    static float scaleLineWidth(float lineWidth, IlvTransformer t) {
        // Divides by the zoom factor. For example, 4 at zoom 2 gives 2. A null t leaves the width
        // unchanged.
        return (float) (lineWidth / (t == null ? 1.0 : t.zoomFactor()));
    }

    void drawStyledPolyline(Graphics g, IlvTransformer t) {
        g.setColor(getForeground());
        float lineWidth = scaleLineWidth(getLineWidth(t), t);
        float[] lineStyle = scaleLineStyle(getLineStyle(), t);
        IlvPoint[] points = getPoints();
        IlvGraphicUtil.DrawPolyline(g,
                                    points,
                                    points.length,
                                    lineWidth,
                                    getLineJoin(),
                                    getEndCap(),
                                    lineStyle,
                                    t);
    }

    /**
     * Compute the bounding box of this polyline as seen after applying the
     * transformer <code>t</code>.
     * The bounding rectangle is the box with borders parallel to the axis
     * which encloses the displayed representation of the polyline.
     * For a polyline of more than one point, a zero width or height is
     * replaced by <code>Float.MIN_VALUE</code>.
     * @param t The transformer to apply to the polyline for the bounding box.
     * @see ilog.views.IlvTransformer
     */
    public IlvRect boundingBox(IlvTransformer t) {
        // Compute line width
        IlvPathDecoration d = getDecoration();
        float lineWidth = getLineWidth(t);
        // A decoration either replaces the line width (decoration only) or widens it to the
        // decoration's equivalent width.
        if (d != null) {
            if (isDecorationOnly()) {
                lineWidth = d.equivalentWidth(t);
            } else {
                lineWidth = Math.max(d.equivalentWidth(t), lineWidth);
            }
        }

        // A zero width falls back to the plain polyline bounds.
        if (lineWidth == 0) {
            return super.boundingBox(t);
        }

        IlvPoint[] points = getPoints();
        // The width is divided by the zoom factor, for example 6 at zoom 3 gives 2. With no
        // transformer, the width is passed unchanged.
        IlvRect r = IlvGraphicUtil.PolylineBBox(points,
                                                points.length,
                                                scaleLineWidth(lineWidth, t),
                                                getLineJoin(),
                                                getEndCap(),
                                                t);
        // A horizontal or vertical line keeps a nonzero extent. A single-point polyline may keep
        // zero size.
        if (points != null && points.length > 1) {
            if (r.height == 0) {
                r.height = Float.MIN_VALUE;
            }
            if (r.width == 0) {
                r.width = Float.MIN_VALUE;
            }
        }
        return r;
    }

    /**
     * Static, so the setting applies to every IlvMapPolyline at once.
     */
    private static boolean preciseContains = false;

    /**
     * Returns the precision status of the insideCheck.
     * 
     * @see #setPreciseContains
     */
    public static boolean isPreciseContains() {
        return preciseContains;
    }

    /**
     * Sets the value of the precision of the insideCheck.
     * 
     * a value of <code>false</code> means that the check will not be precise and would 
     * return <code>true</code> if the <code>IlvPoint</code> is within the bounding box
     *
     * a value of <code>true</code> means that the check will be precise and uses the 
     * <code>PathIterator</code> of the <code>Shape</code> associated to trace a 
     * <code>BasicStroke</code>. The check tests whether the stroked shape
     * contains the point.
     * 
     * <br> Default value is <code>false</code>
     * 
     * @see #isPreciseContains
     */
    public static void setPreciseContains(boolean precision) {
        preciseContains = precision;
    }

    /**
     * Returns whether the polyline contains the point {@code p}.
     * @see #boundingBox(IlvTransformer)
     */
    public boolean contains(IlvPoint p, IlvPoint tolerance, IlvTransformer t) {
        boolean contains = super.contains(p, tolerance, t);
        // The decoration is consulted only when the plain polyline test misses.
        if (getDecoration() != null && !contains) {
            Shape shape = getPathShape();
            Point2D ptCheck = new Point2D.Float(p.x, p.y);
            // Cheap rejection against the untransformed bounding box before any stroke is built.
            if (!boundingBox().inside(p.x, p.y)) {
                return false;
            }
            // Precise mode strokes the path at the decoration's equivalent width. Otherwise any
            // point inside the bounding box counts as contained.
            if (preciseContains) {
                return new BasicStroke(
                        getDecoration().
                        equivalentWidth(t)).
                        createStrokedShape(shape).contains(ptCheck);
            } else {
                return true;
            }
        } else {
            return contains;
        }
    }

    private Shape cachedShape;

    /**
     * Built from the points returned by getPoints at the first call, and built again after the
     * points change.
     */
    Shape getPathShape() {
        if (cachedShape == null) {
            cachedShape = new ShapePoly(getPoints());
        }
        return cachedShape;
    }

    // The methods below change the points, so the path shape is built again on next use.

    public void applyTransform(IlvTransformer t) {
        super.applyTransform(t);
        cachedShape = null;
    }

    public void movePoint(int index, float x, float y, IlvTransformer t) {
        super.movePoint(index, x, y, t);
        cachedShape = null;
    }

    public void insertPoint(int index, float x, float y, IlvTransformer t) {
        super.insertPoint(index, x, y, t);
        cachedShape = null;
    }

    public void removePoint(int index, IlvTransformer t) {
        super.removePoint(index, t);
        cachedShape = null;
    }

    /**
     * Only path iteration is meaningful. Bounds are empty and every contains or intersects test
     * returns false, so users must go through getPathIterator.
     */
    static class ShapePoly implements Shape {
        IlvPoint pts[];

        ShapePoly(IlvPoint pts[]) {
            this.pts = pts;
        }

        public Rectangle getBounds() {
            return new Rectangle();
        }

        public java.awt.geom.Rectangle2D getBounds2D() {
            return new Rectangle2D.Float();
        }

        public boolean contains(double x, double y) {
            return false;
        }

        public boolean contains(Point2D pt) {
            return false;
        }

        public boolean intersects(double x, double y, double w, double h) {
            return false;
        }

        public boolean intersects(Rectangle2D pt) {
            return false;
        }

        public boolean contains(double x, double y, double w, double h) {
            return false;
        }

        public boolean contains(Rectangle2D pt) {
            return false;
        }

        public java.awt.geom.PathIterator getPathIterator(AffineTransform t) {
            return new PolyIterator(pts, t);
        }

        public java.awt.geom.PathIterator getPathIterator(AffineTransform t,
                                                          double flatness) {
            // Polylines have no curves, so flattening passes the segments through unchanged.
            return new FlatteningPathIterator(getPathIterator(t), flatness);
        }
    }
    
    static class PolyIterator implements PathIterator {
        IlvPoint pts[];
        AffineTransform t;
        int index;
        
        PolyIterator(IlvPoint pts[], AffineTransform t) {
            this.pts = pts;
            this.t = t;
        }
        
        void setTransform(AffineTransform t) {
            this.t = t;
        }
        
        public int getWindingRule() {
            // The winding rule matters only if the path is filled.
            return WIND_EVEN_ODD;
        }
        
        public boolean isDone() {
            // An empty point array is done immediately.
            return index > pts.length - 1;
        }
        
        public void next() {
            index++;
        }
        
        public int currentSegment(float[] coords) {
            coords[0] = pts[index].x;
            coords[1] = pts[index].y;
            if (t != null) {
                // Transforms the single point in place in coords.
                t.transform(coords, 0, coords, 0, 1);
            }
            // The first point opens the path and every later point is a line segment. SEG_CLOSE is
            // never emitted.
            if (index == 0) {
                return SEG_MOVETO;
            }
            return SEG_LINETO;
        }
        
        public int currentSegment(double[] coords) {
            coords[0] = pts[index].x;
            coords[1] = pts[index].y;
            if (t != null) {
                t.transform(coords, 0, coords, 0, 1);
            }
            if (index == 0) {
                return SEG_MOVETO;
            }
            return SEG_LINETO;
        }
    }

    /**
     * Returns a copy of this graphic object that shares its style.
     * <br> You can use this method for generating a temporary copy of an
     * object and outputting it to a stream.
     * @return A copy of this graphic object.
     */
    public IlvGraphic copy() {
        IlvMapPolyline p = new IlvMapPolyline(this);
        // The copy shares the style instance, so later style changes affect both objects.
        p.setStyle(getStyle());
        return p;
    }

    /**
     * Returns a copy of this polyline with its points transformed by
     * <code>t</code>, or a geodetic path when a "gc" property is set.
     */
    public IlvGraphic copy(IlvCoordinateTransformation t)
        throws IlvCoordinateTransformationException {
        // When a "gc" property yields a geodetic path, that result takes precedence over the
        // pointwise transform.
        IlvGraphic result = computeGeodeticCopy(t);
        if (result != null) {
            return result;
        }
        IlvMapPolyline cp = (IlvMapPolyline) this.copy();
        int pcount = getPointsCardinal();
        for (int i = 0; i < pcount; i++) {
            // A null transformer returns the stored, untransformed point.
            IlvPoint p = getPointAt(i, null);
            p = IlvMapUtil.transform(p, t);
            cp.movePoint(i, p.x, p.y, null);
        }
        return cp;
    }

    private IlvGraphic computeGeodeticCopy(IlvCoordinateTransformation t)
        throws IlvCoordinateTransformationException {
        IlvGraphic result = null;
        // The "gc" property must be an IlvGeodeticPathComputation, or the cast fails.
        IlvGeodeticPathComputation gc =
                (IlvGeodeticPathComputation) getProperty("gc");
        if (gc != null) {
            IlvPoint[] src = getPoints();
            IlvCoordinate tmp = new IlvCoordinate();
            for (int i = 0; i < src.length; i++) {
                tmp.x = src[i].x;
                tmp.y = src[i].y;
                // Transforms in double precision. The result is narrowed to float when written
                // back into the elements of src.
                t.transform(tmp, tmp);
                src[i].x = (float) tmp.x;
                src[i].y = (float) tmp.y;
            }
            IlvPointArray[] pa = gc.computeOpenPath(src, false);
            // A null or empty result returns null, and the caller falls back to the pointwise
            // copy.
            if (pa != null && pa.length != 0) {
                // One part gives a single polyline. Several parts give a graphic set with one
                // polyline each.
                if (pa.length == 1) {
                    result = new IlvMapPolyline(pa[0].getPoints(), false);
                } else {
                    IlvGraphicSet gs = new IlvMapGraphicSet();
                    for (int i = 0; i < pa.length; i++) {
                        gs.addObject(new IlvMapPolyline(pa[i].getPoints(), false),
                                     false);
                    }
                    result = gs;
                }
                // Links are copied to the result, whether it is a polyline or a set.
                IlvMapCompositeLink.copyLinks(this, result);
            }
        }
        return result;
    }

    /**
     * Returns a line string made of the points of this polyline, with the
     * y coordinates negated.
     *
     * @see ilog.views.maps.geometry.IlvMapLineString
     */
    public IlvMapGeometry makeGeometry() {
        IlvMapLineString geometry = new IlvMapLineString();
        int pcount = getPointsCardinal();
        for (int i = 0; i < pcount; i++) {
            IlvPoint p = getPointAt(i, null);
            // The y axis is flipped. For example, point (10, 20) becomes coordinate (10, -20).
            geometry.addPoint(new IlvCoordinate(p.x, -p.y));
        }
        return geometry;
    }

    /**
     * Returns <code>true</code>as this type of object is zoomable.
     */
    @Override
    public boolean zoomable() {
        return true;
    }
}
