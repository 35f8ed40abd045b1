package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;

/**
 * This class represents a decorated path.
 */
public class IlvDecoratedPath extends IlvGeneralPath {


    /**
     * Null means no decoration: drawing, hit testing and bounds then behave as for a plain
     * IlvGeneralPath.
     */
    private IlvPathDecoration decoration = null;
    /**
     * Starts on, so a decoration set on a new path is drawn without further calls.
     */
    private boolean decorationOn = true;

    /**
     * Creates a decorated path with the given shape.
     * @param shape
     */
    public IlvDecoratedPath(Shape shape) {
        super(shape);
    }

    /**
     * Copy constructor.
     * @param path
     */
    public IlvDecoratedPath(IlvDecoratedPath path) {
        super(path);
        // The decoration instance is shared with the source path, not cloned, so changes to it
        // show on both paths.
        this.decoration = path.decoration;
        this.decorationOn = path.decorationOn;
    }


    /**
     * Constructs a new graphic object from an input stream.
     * @param is  The input stream from where to read the object
     * @throws ilog.views.io.IlvReadFileException If the object cannot be
     *                                            read.
     */
    public IlvDecoratedPath(IlvInputStream is) throws IlvReadFileException {
        super(is);

        // The "pdeco" field is optional because write() emits it only for persistent decorations;
        // when it is absent the decoration stays null.
        IlvPathDecoration d = null;
        try {
            d = (IlvPathDecoration) is.readPersistentObject("pdeco");
        } catch (IlvFieldNotFoundException e) {
            // ignore
        }
        setDecoration(d);
        this.decorationOn = is.readBoolean("drawingDeco");
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        IlvPathDecoration d = getDecoration();
        // A decoration that is not an IlvPersistentObject is not saved, so the path reads back
        // with no decoration but keeps its on/off flag.
        if (d instanceof IlvPersistentObject) {
            out.write("pdeco", (IlvPersistentObject) d);
        }
        out.write("drawingDeco", decorationOn);
    }

    /**
     * Sets the path decoration.
     * @param decoration the path decoration.
     * @see ilog.views.maps.graphic.IlvLineDecoration
     */
    public void setDecoration(IlvPathDecoration decoration) {
        this.decoration = decoration;
    }

    /**
     * Returns the path decoration.
     * By default, there is no decoration (<code> null</code> value).
     * @return the path decoration.
     * @see ilog.views.maps.graphic.IlvLineDecoration
     */
    public IlvPathDecoration getDecoration() {
        return decoration;
    }

    /**
     * Indicates whether path decoration is active.
     */
    public boolean isDecorationOn() {
        return decorationOn;
    }

    /**
     * Sets whether path decoration is active.
     * By default the decoration is on, and is drawn together with the
     * path.
     * @param on  If <code> true</code>, the decoration is drawn if needed.
     *            If not, only the path is drawn
     */
    public void setDecorationOn(boolean on) {
        decorationOn = on;
    }

    /**
     * Draws the path and, if active, its decoration.
     * @param g   The output graphics context
     * @param t   The current transformer from the universe coordinate
     *            system to the output coordinate system, or
     *            <code> null</code>. The graphics context has been
     *            translated to the universe origin.
     */
    public void draw(Graphics g, IlvTransformer t) {
        // Assumes a Graphics2D context; any other Graphics fails with ClassCastException.
        Graphics2D g2 = (Graphics2D) g;

        super.draw(g2, t);

        if (isDecorationOn() && decoration != null) {
            IlvTransformer tr = getTransformer();
            AffineTransform at = new AffineTransform();
            if (!tr.isIdentity()) {
                // Maps the path's own transformer into AffineTransform order (m00, m10, m01, m11,
                // m02, m12); an identity transformer leaves the default identity.
                at.setTransform(tr.getx11(), tr.getx21(), tr.getx12(),
                        tr.getx22(), tr.getx0(), tr.gety0());
            }

            Shape s = at.createTransformedShape(getShape());

            Paint p = g2.getPaint();
            // The decoration takes the stroke paint, falling back on the fill paint; if both are
            // null it uses whatever paint the context already has.
            Paint sPaint = getStrokePaint();
            if (sPaint != null) {
                g2.setPaint(getStrokePaint());
            } else if (getFillPaint() != null) {
                g2.setPaint(getFillPaint());
            }
            decoration.draw(g2, s, t);
            // Restores the caller's paint so later drawing is unaffected.
            g2.setPaint(p);
        }
    }

    public boolean contains(IlvPoint p, IlvPoint tolerance, IlvTransformer tr) {
        boolean contains = false;
        // The base hit test runs only when the path itself is visible through fill or stroke.
        if (isFillOn() || isStrokeOn()) {
            contains = super.contains(p, tolerance, tr);
        }
        if (!isDecorationOn() || decoration == null || contains) {
            return contains;
        }
        IlvTransformer t = getTransformer();

        Shape s = getShape();

        AffineTransform at = new AffineTransform();
        if (!t.isIdentity()) {
            at.setTransform(t.getx11(), t.getx21(), t.getx12(),
                    t.getx22(), t.getx0(), t.gety0());
            s = at.createTransformedShape(s);
        }
        Point2D pt = new Point2D.Float(p.x, p.y);
        // Points outside boundingBox() are never hits.
        if (boundingBox().inside(p.x, p.y)) {
            if ((isFillOn() || isContainsWhenNotFilled()) && s.contains(pt)) {
                contains = true;
            } else {
                // test against the path stroked with the decoration width
                Stroke stroke = new BasicStroke(decoration.
                        equivalentWidth(tr));
                s = stroke.createStrokedShape(s);
                if (s.contains(pt)) {
                    contains = true;
                }
            }
        }
        return contains;
    }

    public IlvGraphic copy() {
        return new IlvDecoratedPath(this);
    }

    /**
     * Returns  the bounding rectangle that includes the decoration.
     * @param t The current transformer from the universe coordinate
     *          system to the output coordinate system, or
     *          <code> null</code>.
     * @return The bounding rectangle.
     */
    public IlvRect boundingBox(IlvTransformer t) {
        // With no decoration the bounds are exactly the base path's bounds.
        if (getDecoration() == null) {
            return super.boundingBox(t);
        }

        IlvTransformer tr = getTransformer();

        Shape s = null;
        if (!tr.isIdentity()) {
            AffineTransform at = new AffineTransform();
            at.setTransform(tr.getx11(), tr.getx21(), tr.getx12(),
                    tr.getx22(), tr.getx0(), tr.gety0());

            s = at.createTransformedShape(getShape());
        } else {
            s = getShape();
        }

        IlvRect result = new IlvRect();
        Rectangle rect = s.getBounds();

        // Pads every side by the decoration's width. Bounds (10, 20, 100x50) with a width of 4
        // give (6, 16, 108x58).
        float extraWidth = (float) decoration.equivalentWidth(t);

        result.x = (float) rect.getX() - extraWidth;
        result.y = (float) rect.getY() - extraWidth;
        result.width = (float) rect.getWidth() + 2 * extraWidth;
        result.height = (float) rect.getHeight() + 2 * extraWidth;

        // The padded box is mapped through t last; a null or identity t returns it as computed.
        if ((t != null) && !t.isIdentity()) {
            t.boundingBox(result, false);
        }
        return result;
    }

    /**
     * Not zoomable, so the view transformer is applied at draw time instead of to the path
     * geometry.
     */
    public boolean zoomable() {
        return false;
    }

}
