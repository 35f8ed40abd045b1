/*
 * Groups graphics into one map graphic, as for features made of several parts. A style set on the
 * group is pushed down to every member that is a map graphic, copy(ct) copies each member through
 * the transformation when it can, and makeGeometry gathers the members' geometries into one
 * collection. Members that are not map graphics are copied plainly and left out of the geometry.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * A geo-referenced set of graphics, such as the parts of a multi-part feature. Its style is
 * given to the map graphics it holds.
 */
public class IlvMapGraphicSet extends IlvGraphicSet implements IlvMapGraphic
{
    /**
     * Null until set or read; getStyle returns it without creating a default.
     */
    private IlvMapStyle style;

    /**
     * Creates an empty set.
     */
    public IlvMapGraphicSet()
    {
    }

    /**
     * Creates a set of copies of the objects of <code>source</code>, with the same style.
     */
    public IlvMapGraphicSet(IlvMapGraphicSet source)
    {
        super(source);
        // Shared by reference with the source rather than copied.
        style = source.style;
    }

    /**
     * Reads a set from a stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvMapGraphicSet(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        try {
            // Optional field: a stream without style leaves it null, as write omits it when null.
            style = (IlvMapStyle) stream.readPersistentObject("style");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException
    {
        super.write(stream);
        if (style != null) {
            stream.write("style", style);
        }
    }

    @Override
    public IlvGraphic copy()
    {
        return new IlvMapGraphicSet(this);
    }

    /**
     * Returns the style of the set, or <code>null</code>.
     */
    public IlvMapStyle getStyle()
    {
        return style;
    }

    /**
     * Sets the style of the set and of the map graphics it holds.
     */
    public void setStyle(IlvMapStyle style)
    {
        // The same style object is given to every map member, so later changes to that style show
        // on all of them; members added afterwards do not receive it.
        this.style = style;
        for (int i = 0; i < getCardinal(); i++) {
            if (getObject(i) instanceof IlvMapGraphic) {
                ((IlvMapGraphic) getObject(i)).setStyle(style);
            }
        }
    }

    /**
     * Returns a set whose map graphics are copied through <code>ct</code>; the other objects
     * are plainly copied.
     */
    public IlvGraphic copy(IlvCoordinateTransformation ct)
        throws IlvCoordinateTransformationException
    {
        IlvMapGraphicSet set = new IlvMapGraphicSet();
        // Assigned directly, not through setStyle, so the transformed members keep the styles
        // their own copy(ct) gave them.
        set.style = style;
        for (int i = 0; i < getCardinal(); i++) {
            IlvGraphic g = getObject(i);
            set.addObject(g instanceof IlvMapGraphic ? ((IlvMapGraphic) g).copy(ct) : g.copy(),
                          false);
        }
        return set;
    }

    /**
     * Returns the collection of the geometries of the map graphics of the set.
     */
    public IlvMapGeometry makeGeometry()
    {
        IlvMapGeometryCollection c = new IlvMapGeometryCollection();
        for (int i = 0; i < getCardinal(); i++) {
            if (getObject(i) instanceof IlvMapGraphic) {
                // A set that is empty or has no map members gives an empty collection, not null.
                c.addGeometry(((IlvMapGraphic) getObject(i)).makeGeometry());
            }
        }
        return c;
    }
}
