/*
 * Chains transforms held in a copied array, running each one in place on the same destination
 * coordinate. The chain is inverted by inverting each step and taking the steps in reverse order.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.maps.IlvCoordinate;

/**
 * A transform that applies a sequence of transforms, the first one first.
 */
public class IlvConcatenatedTransform extends IlvMathTransform {

    private final IlvMathTransform[] transforms;

    /**
     * Creates a concatenated transform.
     * @param transforms The transforms, in the order they apply.
     */
    public IlvConcatenatedTransform(IlvMathTransform[] transforms) {
        // Cloned so that later changes to the caller's array do not change the chain.
        this.transforms = transforms.clone();
    }

    @Override
    public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
        throws IlvCoordinateTransformationException {
        dst = init(src, dst);
        for (IlvMathTransform t : transforms)
            t.transform(dst, dst);
        return dst;
    }

    /** Returns the inverses of the transforms, in the reverse order. */
    @Override
    public IlvMathTransform getInverse() {
        int n = transforms.length;
        IlvMathTransform[] inverses = new IlvMathTransform[n];
        for (int i = 0; i < n; i++)
            inverses[i] = transforms[n - 1 - i].getInverse();
        return new IlvConcatenatedTransform(inverses);
    }
}
