/*
 * Wraps a graphic so that it keeps a constant screen size around an anchor while remaining a map
 * graphic. Style and geometry requests are forwarded to the wrapped object when it is itself a map
 * graphic, and otherwise give null or do nothing. The anchor position code is kept in a field of
 * its own so it can be written to the stream and reused by copy(ct), which rebuilds the wrapper
 * around a transformed copy of the object.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvFixedSizeGraphic;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * A map graphic kept at the same size on the screen whatever the zoom, around an anchor point.
 * Its style and geometry are those of the map graphic it wraps.
 */
public class IlvMapFixedGraphic extends IlvFixedSizeGraphic implements IlvMapGraphic
{
    /**
     * The IlvDirection flags passed at creation, kept even when an explicit anchor was given,
     * because write and copy(ct) need them.
     */
    private final int position;

    /**
     * Creates a fixed-size graphic.
     * @param object The wrapped graphic.
     * @param position When <code>anchor</code> is <code>null</code>, the point of the bounding
     * box of the object used as anchor, as <code>IlvDirection</code> flags.
     * @param anchor The anchor, or <code>null</code>.
     */
    public IlvMapFixedGraphic(IlvGraphic object, int position, IlvPoint anchor)
    {
        super(object, position, anchor);
        this.position = position;
    }

    /**
     * Creates a copy, wrapping a copy of the object of <code>source</code>.
     */
    public IlvMapFixedGraphic(IlvMapFixedGraphic source)
    {
        super(source);
        position = source.position;
    }

    /**
     * Reads a fixed-size graphic from a stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvMapFixedGraphic(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        // Unlike the optional style fields of the other map graphics, no missing-field case is
        // caught here, so a stream without position fails the read.
        position = stream.readInt("position");
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        stream.write("position", position);
    }

    @Override
    public IlvGraphic copy()
    {
        return new IlvMapFixedGraphic(this);
    }

    /**
     * Returns the style of the wrapped map graphic, or <code>null</code>.
     */
    public IlvMapStyle getStyle()
    {
        return getObject() instanceof IlvMapGraphic ? ((IlvMapGraphic) getObject()).getStyle()
            : null;
    }

    /**
     * Sets the style of the wrapped map graphic.
     */
    public void setStyle(IlvMapStyle style)
    {
        // Nothing is stored on the wrapper itself: when the wrapped object is not a map graphic
        // the call has no effect and getStyle keeps returning null.
        if (getObject() instanceof IlvMapGraphic) {
            ((IlvMapGraphic) getObject()).setStyle(style);
        }
    }

    /**
     * Returns a fixed-size graphic wrapping the copy of the object through <code>ct</code>,
     * anchored by the same position.
     */
    public IlvGraphic copy(IlvCoordinateTransformation ct)
        throws IlvCoordinateTransformationException
    {
        IlvGraphic o = getObject();
        // A wrapped object that is not a map graphic is copied without any transformation.
        o = o instanceof IlvMapGraphic ? ((IlvMapGraphic) o).copy(ct) : o.copy();
        // The anchor is passed as null so the new wrapper anchors on the position point of the
        // transformed object's bounding box, not on the old anchor point.
        return new IlvMapFixedGraphic(o, position, null);
    }

    /**
     * Returns the geometry of the wrapped map graphic, or <code>null</code>.
     */
    public IlvMapGeometry makeGeometry()
    {
        return getObject() instanceof IlvMapGraphic
            ? ((IlvMapGraphic) getObject()).makeGeometry() : null;
    }
}
