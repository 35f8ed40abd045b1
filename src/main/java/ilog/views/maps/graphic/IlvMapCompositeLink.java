/*
 * Joins two graphics with a geo-referenced polyline whose drawing attributes come from a map
 * style. Every constructor, including the copy and stream ones, registers the new link in a list
 * held as a property of its origin and destination graphics, so each graphic carries the links
 * attached to it, and copyLinks repeats those registrations on another graphic. The style is
 * created lazily by getStyle, read and written as an optional stream field, and shared by
 * reference with copies. copy(ct) moves only the intermediate points through the transformation,
 * and makeGeometry flips y to give a north-up line string.
 */
package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvPolylineLinkImage;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.graphic.style.IlvLinkStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A geo-referenced link between two graphics, through intermediate points. A link registers
 * itself on the graphics it joins, and {@link #copyLinks} hands these attachments on to the
 * copies of the graphics. The color of the link comes from its {@link IlvLinkStyle}.
 */
public class IlvMapCompositeLink extends IlvPolylineLinkImage implements IlvMapGraphic
{
    /** The property of a graphic listing the links attached to it. */
    private static final String LINKS_PROPERTY = "__IlvMapCompositeLinks";
    /**
     * May stay null; getStyle then creates a link style, while getForeground and write treat null
     * as no style.
     */
    private IlvMapStyle style;

    /**
     * Creates a link.
     * @param from The origin graphic.
     * @param to The destination graphic.
     * @param oriented Whether the link is oriented.
     * @param points The intermediate points, or <code>null</code>.
     */
    public IlvMapCompositeLink(IlvGraphic from, IlvGraphic to, boolean oriented, IlvPoint[] points)
    {
        super(from, to, oriented, points);
        // A link whose two ends are the same graphic is listed only once there, since attach skips
        // a link already present; a null end is skipped.
        attach(from, this);
        attach(to, this);
    }

    /**
     * Creates a link between the same graphics as <code>source</code>, with the same style.
     */
    public IlvMapCompositeLink(IlvMapCompositeLink source)
    {
        super(source);
        // The style object is shared with the source, not copied, so changing its attributes
        // affects both links.
        style = source.style;
        attach(getFrom(), this);
        attach(getTo(), this);
    }

    /**
     * Reads a link from a stream.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvMapCompositeLink(IlvInputStream stream) throws IlvReadFileException
    {
        super(stream);
        try {
            // The style field is optional: when absent the exception is swallowed and the style
            // stays null, matching write, which writes it only when set.
            style = (IlvMapStyle) stream.readPersistentObject("style");
        } catch (IlvFieldNotFoundException e) {
        }
        attach(getFrom(), this);
        attach(getTo(), this);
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
        return new IlvMapCompositeLink(this);
    }

    @SuppressWarnings("unchecked")
    private static List<IlvMapCompositeLink> links(IlvGraphic g)
    {
        // The list is stored on the graphic itself and shared by every link registered on that
        // graphic; it is null when no link was ever attached.
        return g == null ? null : (List<IlvMapCompositeLink>) g.getProperty(LINKS_PROPERTY);
    }

    private static void attach(IlvGraphic g, IlvMapCompositeLink link)
    {
        if (g == null) {
            return;
        }
        List<IlvMapCompositeLink> l = links(g);
        if (l == null) {
            l = new ArrayList<IlvMapCompositeLink>();
            // The property is created on first attach and then changed in place, so later attaches
            // need no further setProperty.
            g.setProperty(LINKS_PROPERTY, l);
        }
        // Keeps each link at most once per graphic, since constructors and copyLinks may attach
        // the same link again.
        if (!l.contains(link)) {
            l.add(link);
        }
    }

    /**
     * Attaches to <code>destination</code> the links attached to <code>source</code>, typically
     * when <code>destination</code> is a copy of <code>source</code>.
     */
    public static void copyLinks(IlvGraphic source, IlvGraphic destination)
    {
        List<IlvMapCompositeLink> l = links(source);
        if (l != null && destination != null) {
            // The same link objects are added, not copies, and they keep their own from and to
            // graphics; only the destination's list changes. Nothing happens when source has no
            // list or destination is null.
            for (IlvMapCompositeLink link : l) {
                attach(destination, link);
            }
        }
    }

    /**
     * Returns the style of the link; a default link style is created when none is set.
     */
    public IlvMapStyle getStyle()
    {
        if (style == null) {
            // Lazy default: the first call on a link without a style stores a new IlvLinkStyle, so
            // later calls and copies see that same object.
            style = new IlvLinkStyle();
        }
        return style;
    }

    /**
     * Sets the style of the link.
     */
    public void setStyle(IlvMapStyle style)
    {
        this.style = style;
    }

    /**
     * Returns the color of the style when it is a link style, else the color of the link.
     */
    @Override
    public Color getForeground()
    {
        // Reads the field directly rather than calling getStyle, so a link without a style falls
        // back to its own color without creating one; a map style that is not a link style also
        // falls back.
        return style instanceof IlvLinkStyle ? ((IlvLinkStyle) style).getForeground()
            : super.getForeground();
    }

    /**
     * Returns a copy of the link whose intermediate points are transformed by <code>ct</code>.
     */
    public IlvGraphic copy(IlvCoordinateTransformation ct)
        throws IlvCoordinateTransformationException
    {
        IlvMapCompositeLink c = (IlvMapCompositeLink) copy();
        // Index 0 and the last point are skipped: they are the ends on the from and to graphics,
        // which the copy keeps. For five points, only indices 1 to 3 are moved.
        for (int i = 1; i < getPointsCardinal() - 1; i++) {
            IlvPoint p = IlvMapUtil.transform(getPointAt(i, null), ct);
            c.movePoint(i, p.x, p.y, null);
        }
        return c;
    }

    /**
     * Returns the line string through the points of the link, y negated.
     */
    public IlvMapGeometry makeGeometry()
    {
        IlvMapLineString ls = new IlvMapLineString();
        for (int i = 0; i < getPointsCardinal(); i++) {
            IlvPoint p = getPointAt(i, null);
            // y is negated because the geometry is north-up while the graphic points use the
            // opposite sign; a point at (10, -5) gives the coordinate (10, 5).
            ls.addPoint(new IlvCoordinate(p.x, -p.y));
        }
        return ls;
    }
}
