package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvGeodeticComputation;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Dimension;
import java.awt.geom.Point2D;

/**
 * Map scale computation.
 * This class contains the scale computation code.
 */
public class IlvMapScaleComputation
{
    /**
     * Chooses the pixel row that is sampled: 4 is the top row, 8 the bottom row, and any other
     * value the middle row.
     */
    private int verticalReference;
    private boolean useLocalScale;

    /**
     * Constructs a new <code>IlvMapScaleComputation</code> with default values
     * for vertical reference and use local scale flags.
     * Instances created with this constructor use the bottom vertical
     * reference (8) and useLocalScale set to <code>false</code>.
     * @see #setUseLocalScale
     * @see #setVerticalReference
     */
    public IlvMapScaleComputation() {
        this(8, false);
    }

    /**
     * Constructs a new <code>IlvMapScaleComputation</code> using the provided
     * vertical reference and use local scale flags.
     * @param verticalReference the alignment for the vertical reference
     * @param useLocalScale the flag to use local scale
     * @see #setUseLocalScale
     * @see #setVerticalReference
     */
    public IlvMapScaleComputation(int verticalReference, boolean useLocalScale) 
    {
        this.verticalReference = verticalReference;
        this.useLocalScale = useLocalScale;
    }

    /**
     * Returns the alignment for the vertical reference.
     * @see #setVerticalReference
     */
    public final int getVerticalReference() {
        return verticalReference;
    }

    /**
     * Sets the alignment for the vertical reference.
     * @param verticalReference sets the alignment for the vertical reference
     * @see #getVerticalReference
     */
    public final void setVerticalReference(int verticalReference) {
        this.verticalReference = verticalReference;
    }

    /**
     * Checks if the scale computation uses local scale.
     * @see #setUseLocalScale     
     */
    public final boolean isUseLocalScale() {
        return useLocalScale;
    }

    /**
     * Sets if the scale computation uses local scale.
     * @param useLocalScale considers local scale
     * @see #isUseLocalScale     
     */
    public final void setUseLocalScale(boolean useLocalScale) {
        this.useLocalScale = useLocalScale;
    }

    /**
     * Computes and returns the scale factor for the given view.
     * @param view the view
     */
    double computeScaleFactor(IlvManagerView view) {
        // Stays null when there is no coordinate system or when it is of another type. The
        // distance then stays in manager units.
        IlvLinearUnit unit = null;
        IlvCoordinateSystem cs =
            IlvCoordinateSystemProperty.GetCoordinateSystem(
                view.getManager());
        if (cs != null) {
            if (cs instanceof IlvGeographicCoordinateSystem) {
                unit = ((IlvGeographicCoordinateSystem)cs).
                    equivalentLinearUnit();
            } else if (cs instanceof    IlvGeocentricCoordinateSystem ||
                       cs instanceof IlvProjectedCoordinateSystem) {
                unit = 
                    (IlvLinearUnit)cs.getUnit(0);
            }
        }
        IlvTransformer tr = view.getTransformer();
        Dimension size = view.getSize();
        // integer division: the view width is split in 5 parts
        double width = 
            size.width / 5;
        double y = size.height / 2;
        // 4: top reference
        if (verticalReference == 4) {
            y = 0;
        }
        // 8: bottom reference
        if (verticalReference == 8) {
            // The last pixel row; with a height of 600 this is y = 599.
            y = size.height - 1;
        }
        
        Point2D.Double p1 = new Point2D.Double(width*2, y);
        // If the transformer has no inverse, the point is left in view coordinates.
        inverseTransform(tr, p1);
        
        Point2D.Double p2 = new Point2D.Double((double)width*3, y);
        inverseTransform(tr, p2);
        double dx= p2.x - p1.x;
        double dy = p2.y - p1.y;
        double distance = Math.sqrt(dx*dx + dy*dy);
        
        if (useLocalScale) {
            // estimate distance using local 'scale'
            // sample computations (between the two points in the view) in real
            // world units using a transformation from the data projection to
            // a geographic coordinate system
            IlvCoordinateTransformation map2geog = 
                IlvCoordinateTransformation.CreateTransformation(cs, 
                IlvGeographicCoordinateSystem.KERNEL);
            try {
                // The y sign is flipped before converting from manager coordinates to the map's
                // coordinate system.
                IlvCoordinate tmp1 = new IlvCoordinate(p1.x, -p1.y);
                map2geog.transform(tmp1, tmp1);
                
                IlvCoordinate tmp2 = new IlvCoordinate(p2.x, -p2.y);
                map2geog.transform(tmp2, tmp2);
                
                IlvGeodeticComputation gcomp = new IlvGeodeticComputation();
                gcomp.setLongitude1(tmp1.x);
                gcomp.setLatitude1(tmp1.y);
                gcomp.setLongitude2(tmp2.x);
                gcomp.setLatitude2(tmp2.y);
                gcomp.computeGeodeticInverse();
                // The geodetic distance replaces the planar distance measured in the manager.
                distance = gcomp.getDistance();
            } catch (Throwable th) {
                // the geodetic computation failed: fall back to the
                // global scale
                if (unit != null) {
                    distance = unit.toMeters(distance);
                }
            }
        } else {
            if (unit != null) {
                distance = unit.toMeters(distance);
            }
        }
        // Distance per view pixel. For example, 2000 over 160 gives 12.5. A view narrower than 5
        // pixels makes width 0, and the division yields infinity or NaN.
        return distance / width;
    }

    /**
     * Maps a view point back to manager coordinates in place. It returns false and leaves p
     * unchanged when the determinant's magnitude is not above Double.MIN_VALUE. For the identity
     * transformer, p is also left unchanged.
     */
    static boolean inverseTransform (IlvTransformer tr, Point2D.Double p) {
        if (tr.isIdentity()) {
            return true;
        }
        // Written as a negated comparison so that a NaN determinant is also rejected.
        if (!(Math.abs(tr.getDeterminant()) > Double.MIN_VALUE)) {
            return false;
        }
        if (tr.isTranslation()) {
            p.x = p.x - tr.getx0();
            p.y = p.y - tr.gety0();            
        } else if (tr.isScale()) {
            p.x = (p.x - tr.getx0()) / tr.getx11();
            p.y = (p.y - tr.gety0()) / tr.getx22();
        } else {
            // General 2x2 inverse: x = ((x'-x0)*x22 - (y'-y0)*x12)/det and y = ((y'-y0)*x11 -
            // (x'-x0)*x21)/det. The original coordinates are kept first because p is overwritten.
            double xPrime = p.x;
            double yPrime = p.y;
            p.x = ((xPrime - tr.getx0()) * tr.getx22() - 
                (yPrime - tr.gety0()) * tr.getx12())/ tr.getDeterminant();
            p.y = -(((xPrime - tr.getx0()) * tr.getx21() - 
                (yPrime - tr.gety0()) * tr.getx11())/ tr.getDeterminant());
        }
        return true;
    }

}
