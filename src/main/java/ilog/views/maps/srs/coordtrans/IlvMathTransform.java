/*
 * Defines the contract that every transform in the package follows: transform writes into dst,
 * allocating it when null, and getInverse returns a transform that undoes it. Implementations
 * start with init, which copies src into dst, and then work only on dst. Passing the same
 * coordinate as both src and dst therefore transforms it in place.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;

/**
 * A mathematical transform of coordinates, with its inverse.
 */
public abstract class IlvMathTransform {

    /**
     * Transforms a coordinate.
     * @param src The coordinate to transform; it is changed only when it is also
     *        <code>dst</code>.
     * @param dst The coordinate receiving the result, or <code>null</code> to allocate one.
     * @return The result, <code>dst</code> when it is not <code>null</code>.
     * @exception IlvCoordinateTransformationException If the coordinate cannot be transformed.
     */
    public abstract IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
        throws IlvCoordinateTransformationException;

    /**
     * Returns the inverse transform.
     */
    public abstract IlvMathTransform getInverse();

    /** Copies <code>src</code> into <code>dst</code> (allocated when null) and returns it. */
    static IlvCoordinate init(IlvCoordinate src, IlvCoordinate dst) {
        if (dst == null)
            return new IlvCoordinate(src);
        dst.x = src.x;
        dst.y = src.y;
        dst.z = src.z;
        return dst;
    }
}
