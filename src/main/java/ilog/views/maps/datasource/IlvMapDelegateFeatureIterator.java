/*
 * Wraps another feature iterator and passes each query on to it, installing it lazily. The first
 * query made while there is no delegate calls restart once, and a subclass installs one there
 * through setDelegate. The restarted flag records that this has happened. An iterator still left
 * without a delegate then answers as empty instead of restarting on every call.
 */
package ilog.views.maps.datasource;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;

/**
 * A reusable feature iterator that forwards every call to a delegate iterator. Subclasses
 * override {@link #restart()} to build a new delegate. While there is no delegate, the first
 * call restarts the iterator; without a delegate after that, the iterator is empty.
 */
public class IlvMapDelegateFeatureIterator implements IlvMapReusableFeatureIterator
{
    private IlvMapFeatureIterator delegate;
    private boolean restarted;

    public IlvMapDelegateFeatureIterator() {
    }

    public void setDelegate(IlvMapFeatureIterator delegate) {
        this.delegate = delegate;
        // An explicit delegate counts as restarted, so a later null delegate does not trigger the
        // lazy restart.
        restarted = true;
    }

    public IlvMapFeatureIterator getDelegate() {
        return delegate;
    }

    private IlvMapFeatureIterator delegate() {
        // Only the first query can trigger restart; after that, a null delegate stays null.
        if (delegate == null && !restarted) {
            restarted = true;
            restart();
        }
        // an iterator that is its own delegate answers the other calls itself
        return delegate == this ? null : delegate;
    }

    /**
     * Restarts a reusable delegate.
     */
    public void restart() {
        // Set first, so queries made after an explicit restart never run the lazy restart.
        restarted = true;
        if (delegate instanceof IlvMapReusableFeatureIterator)
            ((IlvMapReusableFeatureIterator)delegate).restart();
    }

    public IlvMapFeature getNextFeature() throws IOException {
        IlvMapFeatureIterator d = delegate();
        return d == null ? null : d.getNextFeature();
    }

    public void dispose() {
        // Uses the field directly instead of delegate(), so disposing never triggers the lazy
        // restart.
        if (delegate != null)
            delegate.dispose();
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        IlvMapFeatureIterator d = delegate();
        return d == null ? null : d.getCoordinateSystem();
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        IlvMapFeatureIterator d = delegate();
        return d == null ? null : d.getDefaultFeatureRenderer();
    }

    public IlvCoordinate getUpperLeftCorner() {
        IlvMapFeatureIterator d = delegate();
        return d == null ? null : d.getUpperLeftCorner();
    }

    public IlvCoordinate getLowerRightCorner() {
        IlvMapFeatureIterator d = delegate();
        return d == null ? null : d.getLowerRightCorner();
    }

    public boolean isGeoreferenced() {
        IlvMapFeatureIterator d = delegate();
        // Having no delegate reads as not georeferenced.
        return d != null && d.isGeoreferenced();
    }
}
