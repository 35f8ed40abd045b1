package ilog.views.maps.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvPointArray;
import ilog.views.internal.impl.IlvUtility2D;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.projection.IlvStereographicProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * This class represents graphic polygon shapes.
 * <p>
 * Polygon shapes are made of one or several rings.
 *   
 */
public class IlvMapGraphicPath
    extends IlvGraphicPath
    implements IlvMapGraphic
{
    /**
     * The source's style object is shared, not duplicated; reading it creates the source's default
     * style if it had none.
     */
    public IlvMapGraphicPath(IlvMapGraphicPath mapGraphicPath)
    {
        super(mapGraphicPath);
        setStyle(mapGraphicPath.getStyle());

        IlvMapCompositeLink.copyLinks(mapGraphicPath, this);
    }

    public IlvMapGraphicPath(IlvPointArray[] paths, boolean closed)
    {
        super(paths, closed);
    }

    /**
     * The style field is optional in the stream; without it, a default style is created on first
     * access.
     */
    public IlvMapGraphicPath(IlvInputStream istr)
        throws IlvReadFileException
    {
        super(istr);
        try {
            IlvMapStyle s = (IlvMapStyle)istr.readPersistentObject(styleKey);
            setStyle(s);
        } catch (IlvFieldNotFoundException e) {
            // No field "style": do nothing.
        }
    }

    public void write(IlvOutputStream ostr) throws IOException {
        super.write(ostr);
        // The style is written only when set, and the reading constructor tolerates its absence.
        if (style != null) {
            ostr.write(styleKey, style);
        }
    }

    public IlvMapGraphicPath(IlvPoint[] vertices, boolean closed)
    {
        super(vertices, closed);
    }

    public void draw(Graphics g, IlvTransformer t)
    {
        // Outside printing, drawing goes through drawPath, which uses integer device coordinates
        // and shared buffers. The printing branch keeps floating-point coordinates.
        if (!IlvGraphicUtil.isPrinting(g)) {
            drawPath(g, t);
            return;
        }
        Graphics2D g2d = (Graphics2D)g;
        // apply transformer on paths
        if (!isDecorationOnly()) {
            IlvPointArray[] realPaths = getPaths();
            IlvPointArray[] paths = realPaths;
            // Transformed copies are made so the stored vertices are not modified. With no rings
            // and a non-identity transformer, paths is null.
            if ((t != null) && (!t.isIdentity())) {
                int n = (realPaths == null) ? 0 : realPaths.length;
                paths = (n == 0) ? null : new IlvPointArray[n];
                if (realPaths != null) {
                    for (int i = 0; i < n; i++) {
                        IlvPoint[] vertices = realPaths[i].getPoints();
                        int     nPoints = realPaths[i].getNumberOfPoints();
                        IlvPoint[] copyVertices = new IlvPoint[nPoints];
                        for (int j = 0; j < nPoints; j++) {
                            copyVertices[j] = new IlvPoint(vertices[j].x,
                                                           vertices[j].y);
                            t.apply(copyVertices[j]);
                        }
                        paths[i] = new IlvPointArray(copyVertices, false);
                    }
                }
            }
            
            // 0 strokes only, 1 fills only, 2 does both.
            int drawRule = getDrawRule();
            boolean drawBackground =  (drawRule != 0);
            boolean drawForeground =  (drawRule != 1);
            if (drawBackground) {
                Paint p = getPaint();
                p = adaptPaint(p, t);
                if (p != null) {
                    g2d.setPaint(p);
                }
                // The style's own background is checked because getBackground never returns null.
                if (p != null) {
                    IlvPointArray.FillPaths(g, null, paths);
                } else if (((IlvPolylineStyle) getPathStyle()).
                    getBackground() != null) 
                {
                    IlvPointArray.FillPaths(g, getBackground(), paths);
                }
            }
            if (drawForeground) {
                if (((IlvPolylineStyle) getPathStyle()).
                    getForeground() != null) 
                {
                    drawPolylines(g, getForeground(), paths, t);
                }
            }
        }
        // The decoration is drawn even when isDecorationOnly is true; that flag only suppresses
        // the fill and the outline.
        if (getDecoration() != null) {
            if (((IlvPolylineStyle) getPathStyle()).
                getForeground() != null) 
            {
                g2d.setColor(((IlvPolylineStyle) getPathStyle()).
                             getForeground());
            }
            Paint p = getDecorationPaint();
            p = adaptPaint(p, t);
            if (p != null) {
                g2d.setPaint(p);
            }
            getDecoration().draw(g2d, getShape(), t);
        }
    }

    static int[] xBuffer = new int[100];
    static int[] yBuffer = new int[100];

    final static Object lock = Boolean.TRUE;

    /**
     * Returns the shared buffer, replacing it with a new one when it has fewer than n entries; old
     * contents are not kept. Callers must hold lock while they use the result, since another
     * caller can replace the field.
     */
    final static int[] ensureXBuffer(int n) {
        synchronized(lock) {
            if(xBuffer.length >= n) {
                return xBuffer;
            } else {
                xBuffer = new int[n];
                return xBuffer;
            }
        }
    }

    final static int[] ensureYBuffer(int n) {
        synchronized(lock) {
            if(yBuffer.length >= n) {
                return yBuffer;
            } else {
                yBuffer = new int[n];
                return yBuffer;
            }
        }
    }

    static int [][] xCoords;
    static int [][] yCoords;

    static int[] pointCounts;

    // moved here to avoid multiple allocations
    final static IlvPoint scratchPoint = new IlvPoint();

    final void drawPath(Graphics g, IlvTransformer t) {
        Graphics2D g2d = (Graphics2D)g;
        IlvPointArray[] realPaths = getPaths();
        int nPointArray = (realPaths == null) ? 0 : realPaths.length;
        int drawRule = getDrawRule();
        boolean drawBackground =  (drawRule != 0);
        
        // All drawing runs under the class-wide lock because xCoords, yCoords, pointCounts, the
        // stroke buffers and scratchPoint are static and shared by every instance. Concurrent
        // draws of different paths are therefore serialized.
        synchronized(lock) {

            // The per-ring tables only grow. When they are replaced, each new slot is null, so
            // every ring array is allocated again below. With no rings and no earlier tables they
            // stay null.
            if (xCoords == null || xCoords.length < nPointArray) {
                xCoords = (nPointArray == 0) ? null : new int[nPointArray][];
                yCoords = (nPointArray == 0) ? null : new int[nPointArray][];
                pointCounts = (nPointArray == 0) ? null : new int[nPointArray];
            }

            // Ensures that xCoords[i] has at least as much entries as
            // the number of vertices in realPaths[i] even though not
            // all entries will be filled (some vertices may be coincident).
            int maxVertices = 0;
            if(realPaths != null) {
                for (int i = 0; i < nPointArray; i++) {
                    int     nPoints = realPaths[i].getNumberOfPoints();
                    maxVertices += nPoints;
                    // A ring array is replaced unless it is longer than nPoints. pointCounts is
                    // rewritten for every ring further down, so the value stored here does not
                    // last.
                    if (xCoords[i] == null || xCoords[i].length <= nPoints) {
                        xCoords[i] = new int[nPoints];
                        yCoords[i] = new int[nPoints];
                        pointCounts[i] = nPoints;
                    }
                }
            }

            //
            // Compute maximum buffer size needed for the fill polygon:
            // all vertices plus a closing vertex per ring and a vertex
            // returning to the start point for every ring but the first.
            //
            int bufferSize = maxVertices + (2 * nPointArray - 1);

            // The worked bufferSize for rings of 4 and 5 vertices is 9 + (2*2 - 1) = 12. That
            // leaves room for one closing vertex per ring plus one return to the start. With no
            // rings the size is -1, and the existing buffers are returned as they are. Stroke
            // buffers are fetched only when the polygon is filled.
            int[] xStroke = null;
            int[] yStroke = null;
            if(drawBackground) {
                xStroke = ensureXBuffer(bufferSize);
                yStroke = ensureYBuffer(bufferSize);
            }
            // nVertices counts entries of the single fill polygon across all rings, while nv
            // counts entries of the current ring's outline.
            int nVertices = 0; // Number of *un*coincident vertices.
            int firstX = 0, firstY = 0;
            // Compute the polygon vertices. Save them in xCoords
            // and yCoords.
            if(realPaths != null) {
                for (int i = 0; i < nPointArray; i++) {
                    IlvPoint[] vertices = realPaths[i].getPoints();
                    int     nPoints = realPaths[i].getNumberOfPoints();
                    int[] xx = xCoords[i];
                    int[] yy = yCoords[i];
                    int nv = 0; // Number of *un*coincident vertices.
                    for (int j = 0; j < nPoints; j++) {
                        scratchPoint.x = vertices[j].x;
                        scratchPoint.y = vertices[j].y;
                        if (t != null) {
                            t.applyFloor(scratchPoint);
                        } else {
                            scratchPoint.floor();
                        }
                        int tx = (int)scratchPoint.x;
                        int ty = (int)scratchPoint.y;
                        // The first vertex of the first ring is the anchor that every later ring
                        // returns to.
                        if (i == 0 && j == 0) {
                            // polygon start point.
                            firstX = tx;
                            firstY = ty;
                        }
                        // Vertices are mapped to integer device coordinates, and a vertex that
                        // lands on the same pixel as the previous one is dropped.
                        if (nv == 0 || tx != xx[nv - 1] || ty != yy[nv - 1]) {
                            xx[nv] = tx;
                            yy[nv] = ty;
                            nv++;
                        }
                            if (drawBackground) {
                                if (nVertices == 0 ||
                                    tx != xStroke[nVertices - 1] ||
                                    ty != yStroke[nVertices - 1]) {
                                    xStroke[nVertices] = tx;
                                    yStroke[nVertices] = ty;
                                    nVertices++;
                                }
                            }
                        }
                    if (drawBackground) {
                        // A ring is closed in the fill polygon by repeating its first vertex,
                        // unless the ring already ends there or the last fill vertex already
                        // equals it.
                        if ((xx[0] != xx[nv - 1] ||
                             yy[0] != yy[nv - 1]) &&
                            (xx[0] != xStroke[nVertices - 1] ||
                             yy[0] != yStroke[nVertices - 1])) {
                            // ensures that the ring is closed.
                            xStroke[nVertices] = xx[0];
                            yStroke[nVertices] = yy[0];
                            nVertices++;
                        }
                        // After each ring but the first, the fill path returns to the first ring's
                        // start point. Graphics.fillPolygon uses the even-odd rule, so these
                        // bridge edges are crossed once in each direction and cancel out, and a
                        // single polygon can hold the outer ring and its holes. Example: with an
                        // outer ring starting at (0,0) and a hole starting at (5,5), the path runs
                        // (0,0) … (0,0), (5,5) … (5,5), (0,0).
                        if(i != 0 && // return to the polygon start point
                           (firstX != xx[0] || firstY != yy[0])) {
                            xStroke[nVertices] = firstX;
                            yStroke[nVertices] = firstY;
                            nVertices++;
                        }
                    }
                    // pointCounts holds the deduplicated count used for the outline, not the
                    // source vertex count.
                    pointCounts[i] = nv;
                }
            }
            if (!isDecorationOnly()) {
                // Two or fewer distinct vertices enclose no area, so nothing is filled.
                if (drawBackground && nVertices > 2) {
                    // If we have more than 2 vertices,
                    // fill the polygon with paint.
                    Paint p = getPaint();
                    p = adaptPaint(p, t);
                    if (p != null) {
                        g2d.setPaint(p);
                    }
                    // Antialiasing is forced on for texture fills, and the previous hint is
                    // restored right after so later drawing on the same context is unaffected.
                    if (p instanceof TexturePaint) {
                        Object rh = ((Graphics2D)g).getRenderingHint
                            (RenderingHints.KEY_ANTIALIASING);
                        ((Graphics2D)g).setRenderingHint
                            (RenderingHints.KEY_ANTIALIASING, 
                             RenderingHints.VALUE_ANTIALIAS_ON);
                        g2d.fillPolygon(xStroke, yStroke, nVertices);
                        ((Graphics2D)g).setRenderingHint
                            (RenderingHints.KEY_ANTIALIASING, rh);
                    } else if (p != null) {
                        g2d.fillPolygon(xStroke, yStroke, nVertices);
                    } else if (((IlvPolylineStyle) getPathStyle()).
                               getBackground() != null) 
                    {
                        g2d.setPaint(getBackground());
                        g2d.fillPolygon(xStroke, yStroke, nVertices);
                    }
                }

                if (drawRule != 1) {
                    // Draw the foreground of the polygon.
                    Color c = getForeground();
                    if (c != null) {
                        g2d.setColor(c);
                    }
                    float lw = IlvMapPolyline.zoomLineWidth(getLineWidth(),
                                                            super.getMaximumLineWidth(), t);
                    float[] ls = getLineStyle();
                    // Use a dedicated stroke for wide or dashed lines.
                    Stroke oldStroke = null;
                    // Only wide or dashed lines get a custom stroke, and the previous stroke is
                    // restored after the rings are drawn. The join code goes through
                    // toAwtLineJoin; the end cap is passed unchanged.
                    if ((lw > 1) || (ls != null)) {
                        int lineJoin = 
                            ((IlvPolylineStyle) getPathStyle()).getLineJoin();
                        int endCap = 
                            ((IlvPolylineStyle) getPathStyle()).getEndCap();
                        int lJoin = toAwtLineJoin(lineJoin);
                        oldStroke = g2d.getStroke();
                        g2d.setStroke(new BasicStroke(lw,
                                                      endCap,
                                                      lJoin,
                                                      10, /* miter limit */
                                                      ls,
                                                      0));
                    }
                    // Each ring is drawn as an open polyline of its deduplicated vertices. Rings
                    // reduced to fewer than two points are skipped.
                    for(int i=0; i<nPointArray; i++) {
                        if(pointCounts[i] >= 2) {
                            g2d.drawPolyline(xCoords[i],
                                             yCoords[i],
                                             pointCounts[i]);
                        }
                    }
                    if(oldStroke != null) {
                        g2d.setStroke(oldStroke);
                    }
                }
            }
            IlvPathDecoration pd = getDecoration();
            // A predefined decoration is unwrapped so that a stroked delegate takes the polyline
            // branch below.
            if (pd instanceof IlvDecorationPropertyEditor.PredefinedDecoration)
                pd = ((IlvDecorationPropertyEditor.
                       PredefinedDecoration)pd).getDelegate();
            if (pd instanceof IlvStrokedPathDecoration) {
                Stroke oldStroke = g2d.getStroke();
                IlvStrokedPathDecoration sd = (IlvStrokedPathDecoration) pd;
                Paint p = getDecorationPaint();
                float w = sd.getWidth();
                // A zoomable decoration width scales with the view: width 2 at zoom factor 3
                // becomes 6. Otherwise the width is used as given.
                if (sd.isZoomable()) {
                    double zf = (t != null)?t.zoomFactor():1.0;
                    w *= zf;
                }
                p = adaptPaint(p, t);
                if (p != null) {
                    g2d.setPaint(p);
                }
                g2d.setStroke(new BasicStroke(w,
                                              BasicStroke.CAP_BUTT,
                                              BasicStroke.JOIN_BEVEL,
                                              10,
                                              getLineStyle(),
                                              0));

                for(int i=0; i<nPointArray; i++) {
                    if(pointCounts[i] >= 2) {
                        g2d.drawPolyline(xCoords[i],
                                         yCoords[i],
                                         pointCounts[i]);
                    }
                }
                if(oldStroke != null) {
                    g2d.setStroke(oldStroke);
                }
            } else if (pd != null) {
                // Other decorations are drawn along getShape(), the untransformed rings, with the
                // transformer passed to them.
                if (((IlvPolylineStyle) getPathStyle()).
                    getForeground() != null) 
                {
                    g2d.setColor(((IlvPolylineStyle) getPathStyle()).
                                 getForeground());
                }
                Paint p = getDecorationPaint();
                p = adaptPaint(p, t);
                if (p != null) {
                    g2d.setPaint(p);
                }
                pd.draw(g2d, getShape(), t);
            }
        } // synch block
    }

    /**
     * The decoration width is added around the untransformed box, and the result is then
     * transformed. Example: a box at (0,0) of size 10x20 with width 2 becomes a box at (-2,-2) of
     * size 14x24.
     */
    public IlvRect boundingBox(IlvTransformer t) {
        IlvPathDecoration pd = getDecoration();
        if (pd == null)
            return super.boundingBox(t);
        IlvRect bb = new IlvRect();
        IlvRect pbb = super.boundingBox(null);
        float w = pd.equivalentWidth(t);
        bb.x = (float)pbb.getX() - w;
        bb.y = (float)pbb.getY() - w;
        bb.width = (float)pbb.getWidth() + 2 * w;
        bb.height = (float)pbb.getHeight() + 2 * w;
        if ((t != null) && (!t.isIdentity()))
            t.boundingBox(bb, false);
        return bb;
    }

    public boolean contains(IlvPoint p, IlvPoint tolerance, IlvTransformer t)
    {
        boolean insidePath = false;
        int drawRule = getDrawRule();
        // Passing the rule derived from the style to the inherited setter lets super.contains
        // hit-test according to the style's fill and stroke flags.
        this.setDrawRule(drawRule);
        insidePath = super.contains(p, tolerance, t);
        // A hit on the path is returned directly. Otherwise the point can still hit the decoration
        // band, which is tested by stroking the shape with the decoration's equivalent width.
        if (getDecoration() == null || insidePath)
            return insidePath;
        Shape s = getShape();
        Point2D.Float pts = new Point2D.Float(p.x, p.y);
        if (!boundingBox().inside(p.x, p.y))
            return false;
        return new BasicStroke(getDecoration().
                               equivalentWidth(t)).createStrokedShape(s).
            contains(pts);
    }

    /**
     * The shape is built on first use and then reused.
     */
    Shape getShape() {
        if (shape == null)
            shape = new ShapePath(getPaths());
        return shape;
    }

    /**
     * Walks every point array as its own subpath. The first point of an array is SEG_MOVETO (0)
     * and the rest are SEG_LINETO (1). No SEG_CLOSE is emitted.
     */
    static class ShapePathIterator implements PathIterator {

        public String toString() {
            String ret = ""+
                "point arrays : "+pointArrays.length;
            for (int i = 0; i < pointArrays.length; i++)
                ret += "\n  "+i+ " "+pointArrays[i].getNumberOfPoints();
            return ret;
        }

        int segmentIndex;
        int pointArrayIndex;
        AffineTransform transform;

        IlvPointArray[] pointArrays;

        ShapePathIterator(IlvPointArray[] points, AffineTransform tr) {
            pointArrays = points;
            transform = tr;
        }

        void setTransform(AffineTransform tr) {
            transform = tr;
        }

        public int getWindingRule() {
            return WIND_EVEN_ODD;
        }
        public boolean isDone() {
            return
                (pointArrayIndex >= pointArrays.length);
        }
        /**
         * Advancing past an array's last point moves to the first point of the next array; isDone
         * becomes true after the last array.
         */
        public void next() {

            IlvPointArray pa = pointArrays[pointArrayIndex];

            segmentIndex++;
            if (segmentIndex >= pa.getNumberOfPoints()) {
                segmentIndex = 0;
                pointArrayIndex += 1;
            }
        }
        public int currentSegment(float[] coords) {
            IlvPoint v = pointArrays[pointArrayIndex].
                getPoint(segmentIndex);
            coords[0] = v.x;
            coords[1] = v.y;
            if (transform != null)
                transform.transform(coords, 0, coords, 0, 1);
            if (segmentIndex == 0)
                return 0;
            return 1;
        }

        public int currentSegment(double[] coords) {
            IlvPoint v = pointArrays[pointArrayIndex].
                getPoint(segmentIndex);
            coords[0] = v.x;
            coords[1] = v.y;
            if (transform != null)
                transform.transform(coords, 0, coords, 0, 1);
            if (segmentIndex == 0)
                return 0;
            return 1;
        }

    }

    /**
     * Only the path iterator carries geometry. Bounds are empty and every contains or intersects
     * test returns false, so hit tests stroke this shape instead.
     */
    static class ShapePath implements Shape {

        IlvPointArray[] pointArrays;

        ShapePath(IlvPointArray[] path) {
            pointArrays = path;
        }

        public Rectangle getBounds() {
            return new Rectangle();
        }
        public Rectangle2D getBounds2D() {
            return new Rectangle2D.Float();
        }
        public boolean contains(double x, double y) {
            return false;
        }
        public boolean contains(Point2D p) {
            return false;
        }
        public boolean intersects(double x, double y, double w, double h) {
            return false;
        }
        public boolean intersects(Rectangle2D r) {
            return false;
        }
        public boolean contains(double x, double y, double w, double h) {
            return false;
        }
        public boolean contains(Rectangle2D r) {
            return false;
        }
        public PathIterator getPathIterator(AffineTransform at) {
            return new ShapePathIterator(pointArrays, at);
        }
        
        public PathIterator getPathIterator(AffineTransform at,
                                            double flatness) {
            return new FlatteningPathIterator(getPathIterator(at), flatness);
        }
    }
    
    Shape shape;

    /**
     * Maps join codes 0, 1 and 2 to bevel, miter and round; any other value is passed through
     * unchanged.
     */
    static private int toAwtLineJoin(int join) {
        switch (join) {
        case 0:
            return BasicStroke.JOIN_BEVEL;
        case 1:
            return BasicStroke.JOIN_MITER;
        case 2:
            return BasicStroke.JOIN_ROUND;
        }
        return join;
    }

    void drawPolylines(Graphics g,
                       Color c,
                       IlvPointArray[] paths,
                       IlvTransformer transformer)
    {
        g.setColor(c);
        int n = paths.length;
        float lw = IlvMapPolyline.zoomLineWidth(getLineWidth(),
                                                super.getMaximumLineWidth(), transformer);
        float[] ls = getLineStyle();

        int lineJoin = 
            ((IlvPolylineStyle) getPathStyle()).getLineJoin();
        int endCap = 
            ((IlvPolylineStyle) getPathStyle()).getEndCap();
        for (int i=0; i<n; i++) {
            IlvPoint[] pts = paths[i].getPoints();
            int     numPts = paths[i].getNumberOfPoints();
            IlvGraphicUtil.DrawPolyline(g, pts, numPts, lw, lineJoin, endCap,
                                        ls, null);
        }
    }

    /**
     * Returns the style applied to this graphic object.
     * <p>
     * Styles can be shared by several graphic object. Using a style enables 
     * more convenient dynamic updates (the graphic objects are automatically 
     * repainted to reflect changes made to their style) avoiding to modify each
     * graphic object individually.
     * <p>
     * The graphic look can be entirely configured using the style, so in theory
     *  modifying the graphic properties of a graphic object is not required.
     * <p>
     * @return the style attached to this object. A default style is created
     *  if no style is currently attached to this object.
     *
     * @see #setStyle
     * @see ilog.views.maps.graphic.style.IlvMapStyle
     */
    public IlvMapStyle getStyle() {
        // A default style is created on first use, and the style is bound to this graphic on every
        // call, so the result is never null.
        if (style == null) {
            setStyle(new IlvGraphicPathStyle());
        }
        style.setGraphic(this);
        return style;
    }

    /**
     * Returns the style : a Polylinestyle.
     * @return the style
     */
    IlvGraphicPathStyle getPathStyle() {
        return (IlvGraphicPathStyle) getStyle();
    }

    /**
     * Sets the style.
     */
    public void setStyle(IlvMapStyle style) {
        // The listener moves from the old style to the new one, and the new style holds it only
        // weakly. A style that is not an IlvGraphicPathStyle throws ClassCastException. A null
        // style is accepted, and the next getStyle call creates a default one.
        if (this.style != null) {
            this.style.removeStyleListener(styleListener);
        }
        this.style = (IlvGraphicPathStyle) style;
        if (this.style != null) {
            this.style.addWeakStyleListener(styleListener);
        }
        if (style == null) {
            return;
        }
    }

    /**
     * Without a style the inherited rule applies. Otherwise fill plus stroke gives 2, fill alone
     * gives 1, and no fill gives 0 whatever the stroke flag.
     */
    public int getDrawRule() {
        if (style == null) {
            return super.getDrawRule();
        }
        if(style.isFilling()) {
            if(style.isDrawingStroke()) {
                return 2;
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Sets the decoration attached to this object.
     * @param decoration The path decoration to use to decorate the path.
     * @see IlvPathDecoration
     */
    public void setDecoration(IlvPathDecoration decoration) {
        getPathStyle().setDecoration(decoration);
    }

    /**
     * Returns the decoration attached to this object.
     * @return the decoration used to draw the path decoration.
     */
    public IlvPathDecoration getDecoration() {
        return getPathStyle().getDecoration();
    }

    /**
     * Indicates if only the decoration associated to the path must be painted,
     * ignoring the visual attributes set using the {@link #getFillPaint}, 
     * {@link #getPaint}, {@link #getForeground}, {@link #getBackground}, 
     * {@link #getLineWidth} and {@link #getEndCap setEndCap} methods.
     * <p>
     * This flag is only meaningful if a decoration has been specified 
     * (see {@link #getDecoration}).
     * @return  <code>true</code> if only the decoration must be drawn, 
     * <code>false</code> otherwise.
     */
    public boolean isDecorationOnly() {
        return getPathStyle().isDecorationOnly();
    }

    /**
     * Sets the flag indicating if only the decoration associated with
     * this path must be painted, ignoring the visual attributes set
     * using the {@link #setFillPaint},
     * {@link #setPaint}, {@link #setForeground}, {@link #setBackground}, 
     * {@link #setLineWidth} and {@link #setEndCap} methods.<p>
     * This flag is only meaningful if a decoration has been specified
     * (see {@link #setDecoration}).
     * 
     * @param val <code>true</code> if only the decoration must be
     * drawn, <code>false</code> otherwise. The default is
     * <code>false</code>.
     */
    public void setDecorationOnly(boolean val) {
        getPathStyle().setDecorationOnly(val);
    }

    /**
     * Sets the color used to paint the background of this polygon when the
     * polygon is filled.
     * @param  background the color used to paint the background when the
     *          polygon is filled
     */
    public void setBackground(Color background) {
        // The background also becomes the fill paint.
        getPathStyle().setBackground(background);
        getPathStyle().setPaint(background);
    }

    /**
     * Returns the color used to paint the background of this polygon
     * @return the color used to paint the background on polygon fill
     */
    public Color getBackground() {
        Color c = getPathStyle().getBackground();
        // Black stands in for an unset color, so code that must know whether a color is set reads
        // the style directly.
        return (c == null) ? Color.black : c;
    }

    /**
     * Sets the color used to paint the foreground of this polygon
     * @param  foreground the color used to paint the foreground
     */
    public void setForeground(Color foreground) {
        getPathStyle().setForeground(foreground);
    }

    /**
     * Returns the color used to paint the foreground of this polygon
     * @return the foreground used to paint the foreground when the polygon is 
     * filled
     */
    public Color getForeground() {
        Color c = getPathStyle().getForeground();
        return (c == null) ? Color.black : c;
    }

    /**
     * Sets the paint used to paint this polygon when the polygon is filled.
     * @param  fillPaint the paint used to fill the polygon
     */
    public void setPaint(Paint fillPaint) {
        getPathStyle().setPaint(fillPaint);
    }

    /**
     * Returns the paint used to paint this polygon
     * @return the paint used to paint this polygon
     */
    public Paint getPaint() {
        return getPathStyle().getPaint();
    }

    /**
     * Gradient and texture paints are fitted to the bounding box under t; other paints are
     * returned as they are.
     */
    Paint adaptPaint(Paint p, IlvTransformer t) {
        if ((p instanceof GradientPaint) ||
            (p instanceof TexturePaint)) {
            return IlvUtility2D.AdaptPaint(boundingBox(t), p);
        } else {
            return p;
        }
    }

    /**
     * Sets the polyline line width.
     * @param width the width.
     *
     * @see #getLineWidth
     */
    public void setLineWidth(float width){
        getPathStyle().setLineWidth(width);
    }

    /**
     * Returns the polyline line width.
     * @return the width.
     */
    public float getLineWidth() {
        return getPathStyle().getLineWidth();
    }

    /**
     * Sets the line style (dashes and blanks) of this polyline.
     * @param ls the line style.
     */
    public void setLineStyle(float[] ls){
        getPathStyle().setLineStyle(ls);
    }

    /**
     * Returns the line style of this polyline.
     * @return the line style.
     */
    public float[] getLineStyle() {
        return getPathStyle().getLineStyle();
    }

    /**
     * Sets the maximum width for this polyline when it is displayed.
     * The polyline stroke width is in real world coordinates. This
     * representation may cause displays problems since they are
     * expressed in pixels. When zooming out, the 1 meter wide
     * polyline stroke is simplified by java2D. In certain cases,
     * simplification occurs for a line zoom factor where the line is
     * no longer 1 meter wide but smaller.
     * @param size the maximum stroke width in pixels.
     */
    public void setMaximumLineWidth(float size){
        // A maximum above the line width lets the width zoom, up to that maximum;
        // getMaximumLineWidth just reports the line width.
        super.setMaximumLineWidth(size);
    }

    /**
     * Returns the maximum width for this polyline when it is displayed.
     * @return the maxmimum stroke width in pixels.
     * @see #setMaximumLineWidth
     */
    public float getMaximumLineWidth(){
        return getPathStyle().getLineWidth();
    }

    // ===========================================================================
    // GETTERS / SETTERS
    // ===========================================================================
    public Paint getDecorationPaint() {
        return getPathStyle().getDecorationPaint();
    }

    public void setDecorationPaint(Paint paint) {
        getPathStyle().setDecorationPaint(paint);
    }

    // ===========================================================================
    // PRIVATE SECTION
    // ===========================================================================
    private static final String styleKey = "style";

    IlvGraphicPathStyle style;

    StyleListener styleListener = new StyleListener() {
            public void styleChanged(StyleEvent e) {
                // Only a decoration change is acted on, and only while the graphic is in a bag. A
                // no-op apply object is run on this graphic through the bag's applyToObject, which
                // leaves the graphic itself unchanged.
                if ("decoration".equals(e
                    .getAttribute())) 
                {
                    IlvGraphicBag cont = getGraphicBag();
                    if (cont != null) {
						IlvApplyObject applyObject = new IlvApplyObject() { 
						    public void apply(IlvGraphic obj, Object arg) {
						    }
						};
						cont.applyToObject(IlvMapGraphicPath.this, 
								   applyObject, null, false);
					}
				}
            }
        };
    
    public IlvGraphic copy() {
        IlvMapGraphicPath copyGraphic = new IlvMapGraphicPath(this);
        // The copy shares this graphic's style object; the copy constructor has already set the
        // same one.
        copyGraphic.setStyle(getStyle());
        return copyGraphic;
    }


    /**
     * Returns true when the antipode of the source stereographic projection lies inside the given
     * vertices; copy(ct) rejects such rings. For any other source system it returns false.
     */
    static boolean isInsideStereographicAntipode(IlvPoint[] vertices,
                                                 IlvCoordinateTransformation ct) 
    {
        IlvCoordinateSystem cs = ct.getSourceCS();
        if (cs instanceof IlvProjectedCoordinateSystem) {
            IlvProjectedCoordinateSystem pcs = 
                (IlvProjectedCoordinateSystem) cs;
            if (pcs.getProjection() instanceof IlvStereographicProjection) {
                // The antipode is the central meridian plus π with the central parallel negated,
                // wrapped into range. Example: central meridian 0.5 gives 3.64, which wraps to
                // 3.64 - 2π ≈ -2.64.
                IlvPoint antipode =
                    new IlvPoint
                    ((float) 
                     (Math.PI + pcs.getProjection().getCentralMeridian()),
                     (float) -pcs.getProjection().getCentralParallel());
                if (antipode.x > Math.PI)
                    antipode.x -= Math.PI*2;
                IlvPoint[] pts = new IlvPoint[vertices.length];
                int i, n=0;
                for (i=0; i<vertices.length; i++) {
                    if (vertices[i] != null)
                    try {
                        // y is negated before transforming, and longitudes above π are wrapped
                        // like the antipode. Null vertices are skipped, and a failed
                        // transformation makes the method return false.
                        IlvCoordinate coord = 
                            new IlvCoordinate(vertices[i].x,
                                              -vertices[i].y);
                        ct.transform(coord, coord);
                        if (coord.x > Math.PI)
                            coord.x -= Math.PI *2;
                        pts[n++] = new IlvPoint((float)coord.x,
                                                (float)coord.y);
                    } catch (IlvCoordinateTransformationException e) {
                        return false;
                    }
                }
                return IlvGraphicUtil.PointInPolygon(antipode, pts, n, null, true);
            }
        }
        return false;
    }
    
    /**
     * Returns a transformed copy of the graphic object. The convention
     * is that the original (untransformed) coordinates are defined in
     * geodetic coordinates. The default implementation applies the
     * specified coordinate transformation which initially specifies a
     * transformation between geodetic coordinates and the master view
     * coordinates system to the untransformed vertices. Then it
     * returns a result in the master view coordinate system.
     */
    public IlvGraphic copy(IlvCoordinateTransformation ct) 
        throws IlvCoordinateTransformationException 
    {
        // A "gc" property selects the geodetic computation. Otherwise each ring is checked against
        // the antipode and transformed point by point.
        IlvMapGraphicPath copyGraphic = (IlvMapGraphicPath) copy();

        IlvGraphic g = transformGeodetic(copyGraphic, ct);
        if (g != null)
            return g;

        IlvPointArray[] points1 = getPaths();
        IlvPointArray[] points2 = copyGraphic.getPaths();
        for (int i=0; i<points1.length; i++) {
            IlvPoint[] vertices = new IlvPoint[points1[i].getNumberOfPoints()];
            for (int j=0; j<points1[i].getNumberOfPoints(); j++) 
                vertices[j] = points1[i].getPoint(j);
            // A single ring containing the antipode rejects the whole copy.
            if (isInsideStereographicAntipode(vertices, ct)) {
                throw new IlvCoordinateTransformationException("Illegal polygon");
            }
            for (int j=0; j<points1[i].getNumberOfPoints(); j++) {
                vertices[j] = IlvMapUtil.transform(vertices[j], ct);
            }
            points2[i].setPoints(vertices, false);
        }
        return copyGraphic;
    }

    private IlvGraphic transformGeodetic(IlvMapGraphicPath g,
                                         IlvCoordinateTransformation ct) 
        throws IlvCoordinateTransformationException
    {
        // Returns null when there is no "gc" property, so the caller falls back to the plain
        // transform. All rings are transformed before the closed path is recomputed, and an empty
        // or missing result throws.
        IlvGeodeticPathComputation gpc = (IlvGeodeticPathComputation)
            getProperty("gc");
        if (gpc == null)
            return null;

        IlvPointArray[] points1 = getPaths();
        IlvPointArray[] points2 = g.getPaths();
        for (int i=0; i<points1.length; i++) {
            IlvPoint[] vertices = new IlvPoint[points1[i].getNumberOfPoints()];
            for (int j=0; j<points1[i].getNumberOfPoints(); j++) {
                vertices[j] = IlvMapUtil.transform(points1[i].getPoint(j), ct);
            }
            points2[i].setPoints(vertices, false);
        }
        IlvPointArray[] pa = gpc.computeClosedPath(points2, false);
        
        if (pa != null && pa.length != 0) {
            g.setPaths(pa, false);
            IlvMapCompositeLink.copyLinks(this, g);
            return g;
        }
        throw new IlvCoordinateTransformationException("Illegal polygon");
    }

    public IlvMapGeometry makeGeometry() {
        // The first ring becomes the exterior ring and the rest become interior rings. y is
        // negated as in isInsideStereographicAntipode.
        IlvMapPolygon poly = new IlvMapPolygon(null);
        IlvPointArray[] rings = getPaths();
        for (int i = 0; i < rings.length; i++) {
            IlvMapLineString geom = new IlvMapLineString();
            for (int j = 0;
                 j < rings[i].getNumberOfPoints();
                 j++) 
            {
                IlvPoint v = rings[i].getPoint(j);
                IlvCoordinate c = new IlvCoordinate(v.x, -v.y);
                geom.addPoint(c);
            }
            if (i == 0)
                poly.setExteriorRing(new IlvMapSegmentRing(geom));
            else
                poly.addInteriorRing(new IlvMapSegmentRing(geom));
        }
        return poly;
    }

    public boolean equals(Object o) {
        if (!(o instanceof IlvMapGraphicPath))
            return false;
        IlvMapGraphicPath p = (IlvMapGraphicPath) o;
        // check the style
        IlvMapStyle p1 = getStyle();
        IlvMapStyle p2 = p.getStyle();
        if (p1 == null && p2 != null)
            return false;
        if (p2 == null && p1 != null)
            return false;
        if (p2 != null && !p2.equals(p1))
            return false;
        // Check the numbers of rings
        IlvPointArray[] r1 = p.getPaths();
        IlvPointArray[] r2 = getPaths();
        if (r1.length != r2.length)
            return false;
        // Check all vertices
        for (int r = 0; r < r1.length; r++) {
            IlvPoint[] v1 = r1[r].getPoints();
            IlvPoint[] v2 = r2[r].getPoints();
            if (v1.length != v2.length)
                return false;
            for (int p_i = 0; p_i < v2.length; p_i++) {
                if (v1[p_i].x != v2[p_i].x)
                    return false;
                if (v1[p_i].y != v2[p_i].y)
                    return false;
            }
        }
        return true;
    }
        
}
