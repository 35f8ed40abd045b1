package ilog.views.maps.beans.editor;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.util.EventObject;

/**
 * Interactors generate <code>IlvPickCoordinateEvent</code> instances as
 * the result of click or drag input.
 */
public class IlvPickCoordinateEvent extends EventObject {

    /**
     * Describes the type of picking that occurred.
     */
    public static class PickType {
        /**
         * The constructor is package-private, so the three PICK_ constants are the only instances
         * and can be compared with ==.
         */
        PickType() {
        }
    }

    /**
     * Identifies the coordinate system in which to get the result of
     * the picking.
     * 
     * @see IlvPickCoordinateEvent#getX1
     * @see IlvPickCoordinateEvent#getX2
     * @see IlvPickCoordinateEvent#getY1
     * @see IlvPickCoordinateEvent#getY2
     */
    public static abstract class CoordType {
        /**
         * Events store screen coordinates. Each CoordType converts them on demand and writes the
         * result into returnPoint.
         */
        public abstract void convertFromScreen(IlvManagerView context,
                double screenX, double screenY, IlvPoint returnPoint);
    }

    /**
     * Identifies the screen coordinate system.
     */
    public final static CoordType SCREEN = new CoordType() {
        public void convertFromScreen(IlvManagerView context, double screenX,
                double screenY, IlvPoint returnPoint) {
            // Screen coordinates are only narrowed to float.
            returnPoint.x = (float) screenX;
            returnPoint.y = (float) screenY;
        }
    };

    /**
     * Identifies the coordinate system associated with the manager view.
     */
    public final static CoordType VIEW = new CoordType() {
        public void convertFromScreen(IlvManagerView context, double screenX,
                double screenY, IlvPoint returnPoint) {
            returnPoint.setLocation((float) screenX, (float) screenY);
            IlvTransformer t = context.getTransformer();
            // A view without a transformer has view coordinates equal to screen coordinates.
            if (t != null)
                t.inverse(returnPoint);
        }
    };

    /**
     * Identifies a latitude/longitude coordinate system.
     */
    public static final CoordType LATLON = new CoordType() {
        public void convertFromScreen(IlvManagerView context, double screenX,
                double screenY, IlvPoint returnPoint) {
            returnPoint.setLocation((float) screenX, (float) screenY);
            IlvTransformer t = context.getTransformer();
            if (t != null) {
                t.inverse(returnPoint);
            }

            // The manager's y axis is negated to obtain coordinates in the map's coordinate
            // system.
            IlvCoordinate coord = new IlvCoordinate(returnPoint.x,
                    -returnPoint.y);
            // A transformation from the manager's coordinate system to the kernel geographic
            // system is created on every call.
            IlvCoordinateTransformation tr = IlvCoordinateTransformation
                    .CreateTransformation(IlvCoordinateSystemProperty
                            .GetCoordinateSystem(context.getManager()),
                            IlvGeographicCoordinateSystem.KERNEL);

            try {
                // When the transform fails, coord keeps the manager coordinates with y negated,
                // and those values are returned.
                tr.transform(coord, coord);
            } catch (IlvCoordinateTransformationException e) {
                e.printStackTrace();
            }

            returnPoint.setLocation(coord.x, coord.y);
        }
    };

    /**
     * Identifies a picked coordinate event where selection was cancelled.
     * 
     * @see #getType()
     */
    public final static PickType PICK_CANCELED = new PickType();

    /**
     * Identifies a picked coordinate event where the end user has selected a
     * single point.
     * 
     * @see #getType()
     */
    public final static PickType PICK_POINT = new PickType();

    /**
     * Identifies a picked coordinate event where the user has selected an area.
     * 
     * @see #getType()
     * @see #getWidth(CoordType)
     * @see #getHeight(CoordType)
     */
    public final static PickType PICK_AREA = new PickType();

    private final PickType type;
    /**
     * Shared by every event and every getter. Each getter overwrites it and reads one field at
     * once, so calls from several threads can mix results.
     */
    private static final IlvPoint tempPoint = new IlvPoint();

    private final double startX;
    private final double endX;
    private final double startY;
    private final double endY;

    IlvPickCoordinateEvent(IlvManagerView context, double x, double y) {
        super(context);
        // For a point pick both ends are equal, so width and height are 0.
        startX = endX = x;
        startY = endY = y;
        type = PICK_POINT;
    }

    IlvPickCoordinateEvent(IlvManagerView context, double x1, double y1,
            double x2, double y2) {
        super(context);
        startX = x1;
        startY = y1;
        endX = x2;
        endY = y2;
        type = PICK_AREA;
    }

    IlvPickCoordinateEvent(IlvManagerView context) {
        super(context);
        // For a cancelled pick every coordinate is NaN, so screen and view getters return NaN.
        startX = startY = endX = endY = Double.NaN;
        type = PICK_CANCELED;
    }

    /**
     * Returns the GUI component from which the picking occurs.
     */
    public IlvManagerView getContext() {
        return (IlvManagerView) getSource();
    }

    /**
     * Returns the type of picked coordinate event that occurred.
     * 
     * @see #PICK_CANCELED
     * @see #PICK_AREA
     * @see #PICK_POINT
     */
    public PickType getType() {
        return type;
    }

    /**
     * Returns the width of the selected area, when <code>getType()</code> is
     * <code>PICK_AREA</code>.
     * 
     * @param coordtype the CoordType
     * 
     * @return The width of the selected area.
     */
    public double getWidth(CoordType coordtype) {
        // Not normalized: a drag from x 50 to x 20 gives -30 in SCREEN coordinates.
        return getX2(coordtype) - getX1(coordtype);
    }

    /**
     * Returns the height of the selected area, when <code>getType()</code>
     * is <code>PICK_AREA</code>.
     * 
     * @param type the CoordType
     * 
     * @return The height of the selected area.
     */
    public double getHeight(CoordType type) {
        // The sign depends on drag direction and coordinate type. LATLON negates y, so its sign is
        // the reverse of the screen height's.
        return getY2(type) - getY1(type);
    }

    /**
     * Returns the x-coordinate of the first point. The first point within the
     * event is based on the source.
     * 
     * @param type the CoordType to utilize
     * 
     * @return The x-coordinate of the first point.
     */
    public double getX1(CoordType type) {
        // Each getter converts the whole point and keeps one axis, so reading x and y costs two
        // conversions.
        type.convertFromScreen(getContext(), startX, startY, tempPoint);
        return tempPoint.x;
    }

    /**
     * Returns the y-coordinate of the first point. The first point within the
     * event is based on the source.
     * 
     * @param type the CoordType to utilize
     * 
     * @return The y-coordinate of the first point.
     */
    public double getY1(CoordType type) {
        type.convertFromScreen(getContext(), startX, startY, tempPoint);
        return tempPoint.y;
    }

    /**
     * Returns the x-coordinate of the second point. The second point within the
     * event is based on the source.
     * 
     * @param type the CoordType to utilize
     * 
     * @return The x-coordinate of the second point.
     */
    public double getX2(CoordType type) {
        type.convertFromScreen(getContext(), endX, endY, tempPoint);
        return tempPoint.x;
    }

    /**
     * Returns the y-coordinate of the second point. The second point within the
     * event is based on the source.
     * 
     * @param type the CoordType to utilize
     * 
     * @return The y-coordinate of the second point.
     */
    public double getY2(CoordType type) {
        type.convertFromScreen(getContext(), endX, endY, tempPoint);
        return tempPoint.y;
    }
}
