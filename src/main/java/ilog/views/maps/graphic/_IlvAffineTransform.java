/*
 * Extends AffineTransform with conversions to and from IlvTransformer and a few compositions:
 * applying a translation or a transformer after the current mapping, and mapping one rectangle
 * onto another. A null transformer is read as the identity when setting.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;

import java.awt.geom.AffineTransform;

/**
 * An affine transform with the short operations the labels use to compose their own
 * transformation with the view transformer, offsets, clamps and margins.
 */
class _IlvAffineTransform extends AffineTransform
{
    /** Creates an identity transform. */
    _IlvAffineTransform()
    {
    }

    /** Creates a transform equal to a transformer; <code>null</code> gives the identity. */
    _IlvAffineTransform(IlvTransformer t)
    {
        setTransformer(t);
    }

    /** Creates a copy of a transform. */
    _IlvAffineTransform(_IlvAffineTransform t)
    {
        super(t);
    }

    /** Creates a transform from its matrix, in the order of <code>AffineTransform</code>. */
    _IlvAffineTransform(double m00, double m10, double m01, double m11, double m02, double m12)
    {
        super(m00, m10, m01, m11, m02, m12);
    }

    /** Returns this transform as a transformer. */
    IlvTransformer toTransformer()
    {
        return new IlvTransformer(this);
    }

    /** Sets this transform to a transformer; <code>null</code> gives the identity. */
    void setTransformer(IlvTransformer t)
    {
        if (t == null) {
            setToIdentity();
        } else {
            setTransform(t.getAffineTransform());
        }
    }

    /** Translates the result of this transform (a translation applied after it). */
    void translateAfter(double dx, double dy)
    {
        // preConcatenate puts the translation after this mapping, so the offset is in the output
        // space: with a scale of 2, translateAfter(5, 0) sends (1, 0) to (7, 0).
        preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
    }

    /** Applies a transformer after this transform. */
    void preConcatenate(IlvTransformer t)
    {
        // The transformer must not be null here, unlike in setTransformer.
        preConcatenate(t.getAffineTransform());
    }

    /** Sets <code>out</code> to the transform that maps the rectangle <code>from</code> on <code>to</code>. */
    static void mapRect(IlvRect from, IlvRect to, _IlvAffineTransform out)
    {
        // A zero-width or zero-height source keeps scale 1 on that axis instead of dividing by
        // zero. From (0, 0, 10, 20) to (100, 50, 20, 10): sx 2, sy 0.5, translation (100, 50), so
        // (10, 20) lands on (120, 60), the far corner of the target.
        double sx = from.width == 0 ? 1 : to.width / from.width;
        double sy = from.height == 0 ? 1 : to.height / from.height;
        out.setTransform(sx, 0, 0, sy, to.x - sx * from.x, to.y - sy * from.y);
    }

    /** Returns a copy of a transform as a plain <code>AffineTransform</code>. */
    static AffineTransform toAffineTransform(_IlvAffineTransform t)
    {
        return new AffineTransform(t);
    }
}
