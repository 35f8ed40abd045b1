package ilog.views.maps.projection;

import ilog.jlm.Jlm;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.IlvUnitConverter;

import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The abstract base class for all map projections.
 * An instance of IlvProjection represents a transformation of coordinates
 * from (latitude, longitude) to (x, y). The inverse transformation from (x, y)
 * to (latitude, longitude) is not necessarily supported.
 * <p>
 * IlvProjection is an abstract class. To define a new projection, you should
 * create a subclass of this class and implement at least the method
 * <code>sForward(IlvCoordinate)</code>.
 * The computations are actually handled by the <code>sForward</code>
 * (or <code>eForward</code>) method, so these methods are the ones that
 * subclasses implement. If the derived class supports inverse projections,
 * you should implement the inverse projection in the
 * <code>sForward/sInverse</code> (or <code>eForward/eInverse</code>) methods.
 *
 * <p> The forward projection is performed in the following steps:
 *  <ol>
 *  <li> Clamp latitude to valid range [-PI/2, PI/2]
 *  <li> Calculate the difference in longitude between central meridian and
 *       longitude to be projected, and possibly wrap the longitude
 *       difference to [-PI, PI].
 *  <li> If the ellipsoid is an ellipsoid of revolution and not a sphere,
 *       the ellipsoid is reduced to a sphere of radius 1.
 *  <li> The actual projection into a plane is performed with the
 *       <code>sForward</code>/<code>eForward</code>
 *       methods of the classes derived from {@link IlvProjection}.
 *  <li> The coordinates in the plane are scaled by the ellipsoid axis
 *       length. The resulting plane coordinates are then translated
 *       by the values returned by {@link #getXYOffset}.
 *  <li> Finally, the coordinates are converted from meter to the linear unit
 *       used with this projection, using
 *       {@link IlvLinearUnit#fromMeters(double)}.
 *  </ol>
 *
 * The inverse projection is performed in the reverse order, as follows:
 *
 *  <ol>
 *  <li> The plane coordinates are converted from the linear unit used in this
 *       projection to meter, using {@link IlvLinearUnit#toMeters(double)}.
 *  <li> The plane coordinates are then translated by the negative of the
 *       values returned by {@link #getXYOffset}.
 *  <li> The coordinates are then divided by the ellipsoid's longest axis.
 *  <li> Calculate inverse projection with <code>sInverse</code>/
 *       <code>eInverse</code>
 *  <li> If <code>sInverse</code>/<code>eInverse</code> succeeded, the
 *       projection relation in the plane is invertible and the actual longitude
 *       is computed by adding the central meridian to the computed longitude.
 *  <li> If the ellipsoid is an ellipsoid of revolution, the ellipsoid is
 *       expanded by a factor of <code>1 - ES</code> (where ES is the first
 *       eccentricity of the ellipsoid squared) in order to compute a
 *       geodetic latitude. This step is not performed if the ellipsoid is a
 *       sphere.
 *  </ol>
 *
 * @see ilog.views.maps.projection.IlvStringProjectionFactory#createProjection(java.lang.String)
 */
public abstract class IlvProjection
    implements Serializable, IlvPersistentObject
{
    /**
     * Latitude bound used by the pole clamp in forward and by the pole test in inverse; HALF_PI is
     * about 1.5707963268.
     */
    static final double HALF_PI = Math.PI * 0.5;
    static final double QUARTER_PI = Math.PI * 0.25;

    /**
     * Code indicating that this projection has no particular property.
     */
    public static final int NONE = 0;

    /**
     * Code indicating that this projection is conformal.
     */
    public static final int CONFORMAL = 1;

    /**
     * Code indicating that this projection is equal-area.
     */
    public static final int EQUAL_AREA = 2;

    /**
     * Static flag shared by every instance. A constructor sets it after registering the reset
     * task, so later instances skip the registration until the task clears the flag again.
     */
    private static boolean listenerRegistered;

    /**
     * Callback handed to Jlm.addPropertyChangeListener. Clearing the flag makes the next
     * constructed projection register again.
     */
    private static final Runnable listenerResetTask =
    new Runnable()
    {
        public void run()
        {
            listenerRegistered = false;
        }
    };

    /**
     * Latitude tolerance in radians. A latitude up to 1e-7 past +/-PI/2 is snapped to the pole,
     * and anything beyond that is rejected by forward.
     */
    private static final double EPSILON = 1e-7;

    private boolean geocentric = false;

    /**
     * Shared buffer for forward(IlvPoint) and inverse(IlvPoint), which are synchronized because of
     * it; the IlvCoordinate overloads never touch it.
     */
    private IlvCoordinate scratchCoordinate = new IlvCoordinate();

    /**
     * The default is the sphere, so a new projection dispatches to sForward/sInverse until
     * setEllipsoid or a parameter picks another ellipsoid.
     */
    private IlvEllipsoid ellipsoid = IlvEllipsoid.SPHERE;

    /**
     * Whether to disable longitude normalization
     *
     */
    private boolean longitudeReductionDisabled = false;

    /**
     * Expected to be NONE, CONFORMAL or EQUAL_AREA; the value is stored as given.
     */
    private int property;

    /**
     * Optional. Null means no datum; write() omits the field then, and the stream constructor
     * restores null when the field is absent.
     */
    private IlvHorizontalDatum datum = null;

    private IlvLinearUnit unit = IlvLinearUnit.METER;

    /**
     * The longitude offset parameter (in radians).
     */
    private double centralMeridian = 0.0;
    /**
     * The latitude offset parameter (in radians).
     */
    private double centralParallel = 0.0;
    /**
     * The X offset (in meters).
     */
    private double falseEasting = 0.0;
    /**
     * The Y offset (in meters).
     */
    private double falseNorthing = 0.0;
    /**
     * Consulted by setEllipsoid when it is given a non-spherical ellipsoid, and reported by
     * isEllipsoidEnabled.
     */
    private boolean ellipsoidEnabled;
    /**
     * Only reported by isInverseEnabled. inverse() does not read it; an unsupported inverse shows
     * up as IlvUnsupportedProjectionFeature from sInverse/eInverse.
     */
    private boolean inverseEnabled;

    /**
     * IlvProjection constructor
     * @param ellipsoidEnabled true if the forward projection can use an
     * ellipsoid with non zero eccentricity, i.e., there's a forward
     * projection method that uses the ellipsoid.
     * @param inverseEnabled true if the inverse projection is enabled
     * @param property the property of the projection. See the constants
     * defined in this class.
     */
    protected IlvProjection(boolean ellipsoidEnabled,
                            boolean inverseEnabled,
                            int property) {
        this.ellipsoidEnabled = ellipsoidEnabled;
        this.inverseEnabled = inverseEnabled;
        this.property = property;
        // Reset the listenerRegistered boolean when the license changes.
        if (!listenerRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps",
                                          IlvMapsProduct.class,
                                          IlvMapsProduct.getReleaseDate(),
                                          listenerResetTask);
            // Set only after registering, so instances built later do not add another listener.
            listenerRegistered = true;
        }
    }

    /**
     * Copies all base-class settings. Ellipsoid, unit and datum references are shared with proj
     * rather than duplicated, and the unit goes through setUnit. Each instance gets its own
     * scratch coordinate.
     */
    protected IlvProjection(IlvProjection proj) {
        this.ellipsoidEnabled = proj.ellipsoidEnabled;
        this.inverseEnabled = proj.inverseEnabled;
        this.property = proj.property;
        this.geocentric = proj.geocentric;
        this.ellipsoid = proj.ellipsoid;
        this.longitudeReductionDisabled = proj.longitudeReductionDisabled;
        this.setUnit(proj.unit);
        this.centralMeridian = proj.centralMeridian;
        this.centralParallel = proj.centralParallel;
        this.falseNorthing = proj.falseNorthing;
        this.falseEasting = proj.falseEasting;
        this.datum = proj.datum;
        // Reset the listenerRegistered boolean when the license changes.
        if (!listenerRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps",
                                          IlvMapsProduct.class,
                                          IlvMapsProduct.getReleaseDate(),
                                          listenerResetTask);
            listenerRegistered = true;
        }
    }
    
    /**
     * Returns a new instance of the concrete type. The copy constructor above carries over the
     * base-class state.
     */
    public abstract IlvProjection copy();

    /**
     * Builds the projection from parsed "+key" parameters; any key that is absent leaves the field
     * default. These are the same keys that addDescription writes out.
     */
    IlvProjection(boolean ellipsoidEnabled,
                  boolean inverseEnabled,
                  int property,
                  Properties p)
        throws IlvBadProjectionParameter
    {

        this.ellipsoidEnabled = ellipsoidEnabled;
        this.inverseEnabled = inverseEnabled;
        this.property = property;

        if (p.containsKey("+geoc"))
        {
            // Only the presence of "+geoc" matters here; its value is ignored, and the same holds
            // for "+over".
            setGeocentric(true);
        }
        if (p.containsKey("+over"))
        {
            setUsingLongitudeReduction(false);
        }

        String prop = p.getProperty("+lon_0");
        if (prop != null)
        {
            // Angles are given in DMS text and stored in radians.
            centralMeridian = IlvProjectionUtil.DMSToRadian(prop);
        }

        prop = p.getProperty("+lat_0");
        if (prop != null)
        {
            centralParallel = IlvProjectionUtil.DMSToRadian(prop);
        }

        prop = p.getProperty("+x_0");
        if (prop != null)
        {
            // Stored as meters, because forward adds it before converting to the projection unit.
            falseEasting = IlvStringProjectionFactory.parseDouble(prop);
        }

        prop = p.getProperty("+y_0");
        if (prop != null)
        {
            falseNorthing = IlvStringProjectionFactory.parseDouble(prop);
        }

        // A null result means neither "+units" nor "+to_meter" was given, so the unit stays METER.
        IlvLinearUnit u = parseUnit(p);
        if (u != null)
        {
            unit = u;
        }

        IlvEllipsoid e = IlvEllipsoid.createEllipsoid(p);
        if (e != null)
        {
            // A null result from createEllipsoid keeps the SPHERE default.
            ellipsoid = e;
        }
        
        // Reset the listenerRegistered boolean when the license changes.
        if (!listenerRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps",
                                          IlvMapsProduct.class,
                                          IlvMapsProduct.getReleaseDate(),
                                          listenerResetTask);
            listenerRegistered = true;
        }

    }

    /**
     * Creates a new IlvProjection using properties parsed from an input stream.
     * There is no need to call this constructor directly: it is called
     * indirectly when an object is read from an IlvInputStream.
     * @param stream An input stream.
     * @exception IlvReadFileException If the object cannot be
     * created from the stream.
     */
    protected IlvProjection(IlvInputStream stream)
        throws IlvReadFileException
    {
        // Field names must match those written by write(); fields are read by name.
        this.ellipsoidEnabled = stream.readBoolean("ellipsoidEnabled");
        this.inverseEnabled = stream.readBoolean("inverseEnabled");
        this.property = stream.readInt("property");
        this.geocentric = stream.readBoolean("geoc");
        this.ellipsoid = (IlvEllipsoid)stream.readPersistentObject("ellipsoid");
        this.longitudeReductionDisabled = stream.readBoolean("over");
        // Two unit fields are accepted: "converter", an IlvUnitConverter that is turned into a
        // linear unit, and "unit". write() produces only "unit". When both are present, "unit"
        // wins because it is read second.
        IlvUnitConverter conv = null;
        IlvLinearUnit u = null;
        try {
            conv = (IlvUnitConverter)stream.readPersistentObject("converter");
            u = new IlvLinearUnit(conv.getToMeters(), conv.getUnit(), 
                                  conv.getDescription());
        } catch (IlvFieldNotFoundException exc) {}

        try {
            u = (IlvLinearUnit)stream.readPersistentObject("unit");
        } catch (IlvFieldNotFoundException exc) {}

        // At least one of the two unit fields must be present.
        if (conv == null && u == null)
            throw new IlvReadFileException("No unit field");

        if (u != null)
            this.setUnit(u);

        this.centralMeridian = stream.readDouble("centralMeridian");
        this.centralParallel = stream.readDouble("centralParallel");
        this.falseNorthing = stream.readDouble("falseNorthing");
        this.falseEasting = stream.readDouble("falseEasting");
        try {
            // Optional field; write() skips it when the datum is null.
            this.datum = (IlvHorizontalDatum)stream.readPersistentObject("datum");
        } catch (IlvFieldNotFoundException exc) {
            this.datum = null;
        }
        // Reset the listenerRegistered boolean when the license changes.
        if (!listenerRegistered) {
            Jlm.addPropertyChangeListener("Module-Maps",
                                          IlvMapsProduct.class,
                                          IlvMapsProduct.getReleaseDate(),
                                          listenerResetTask);
            listenerRegistered = true;
        }
    }

    /**
     * Applies the forward projection to a point. The point's (x, y) coordinates
     * must be in (latitude, longitude) format.
     * <p>
     * This method calls the <code>forward(IlvCoordinate)</code> method.
     *
     * @param point The point in "geographic" coordinates to project.
     *
     * @exception IlvToleranceConditionException If an implicit condition
     *            of projection is not met (e.g., longitute is outside of
     *            expected range for projection type).
     * @exception IlvUnsupportedProjectionFeature If the forward projection
     *            calculation is not supported for this map projection.
     * @see  #forward(IlvCoordinate)
     */
    public synchronized void forward(IlvPoint point)
        throws IlvToleranceConditionException,
               IlvUnsupportedProjectionFeature
    {
        // IlvPoint holds floats, so the result is narrowed from double and loses precision. x is
        // longitude and y is latitude, both in radians on input.
        scratchCoordinate.x = point.x;
        scratchCoordinate.y = point.y;
        forward(scratchCoordinate);
        point.x = (float)scratchCoordinate.x;
        point.y = (float)scratchCoordinate.y;
    }

    /**
     * Applies the forward projection to a coordinate.
     * The coordinate (x, y) must be in (latitude, longitude) format.
     * It is projected into a cartesian coordinate system based upon meters.
     * The projected data is still in (x, y) format.
     *
     * @exception IlvToleranceConditionException If the projected point
     *            does not satisfy the conditions for this projection.
     * @exception IlvUnsupportedProjectionFeature If the forward projection
     *            calculation is not supported for this map projection.
     * @param coord The coordinate being projected.
     */
    public void forward(IlvCoordinate coord)
        throws IlvToleranceConditionException,
               IlvUnsupportedProjectionFeature
    {
        // Works in place: coord goes in as (x = longitude, y = latitude) in radians and comes out
        // as plane x, y in the projection unit.
        double phi = coord.y;
        double lam = coord.x;

        // Check input values for validity
        if (Math.abs(phi) - HALF_PI > EPSILON ||
            Math.abs(lam) > 10) {
            // Rejects a latitude more than 1e-7 past a pole and any longitude above 10 radians in
            // magnitude. Values between PI and 10 pass and are wrapped only when reduction is on.
            throw new IlvToleranceConditionException("latitude or longitude exceeded limits");
        }

        // Snaps near-pole latitudes to exactly +/-PI/2; for example, 1.5707964 is 7.3e-8 past the
        // pole and becomes HALF_PI.
        if (Math.abs(Math.abs(phi) - HALF_PI) <= EPSILON) {
            // Latitude is out of range for projection formulas
            if (phi < 0.0)
                phi = -HALF_PI;
            else
                phi = HALF_PI;
        }

        if (geocentric && !ellipsoid.isSphere())
        {
            // At an exact pole tan gives about 1.6e16 rather than infinity, and atan maps it back
            // to +/-PI/2, so the poles survive the conversion.
            phi = Math.atan(ellipsoid.getGeocentricFactor()*Math.tan(phi));
        }

        // Ajust lam for central meridian
        lam -= centralMeridian;
        // Wraps the difference into [-PI, PI]. For example, a central meridian of -3 and a
        // longitude of 3 give 6, which becomes -0.283. With reduction off, the raw difference
        // reaches sForward/eForward.
        if (isUsingLongitudeReduction()) {
            lam = adjustLongitude(lam);
        }

        // sForward/eForward read the longitude difference and latitude from coord and write
        // unit-sphere plane coordinates back into it.
        coord.y = phi;
        coord.x = lam;

        // Dispatch depends only on the ellipsoid being a sphere; the default eForward throws.
        if (ellipsoid.isSphere())
            sForward(coord);
        else
            eForward(coord);

        //  Scale data to ellipsoid
        coord.x = coord.x*ellipsoid.getA() + falseEasting;
        // The offsets are added after scaling, so they are in meters. For example, with x = 0.5, A
        // = 6378137 and false easting 500000, x becomes 3689068.5.
        coord.y = coord.y*ellipsoid.getA() + falseNorthing;

        // Now go scale to the appropriate meters conversion

        coord.x = unit.fromMeters(coord.x);
        // The unit conversion comes last, so false easting and northing stay in meters whatever
        // unit is set.
        coord.y = unit.fromMeters(coord.y);
    }

    /**
     * Applies the inverse projection to a point. The resulting (x, y) coordinates
     * will be in (latitude (y), longitude (x)) format.
     * <p>
     * This method calls the <code>inverse(IlvCoordinate)</code> method.
     *
     * @param point The point to which to apply the inverse projection.
     *
     * @exception IlvUnsupportedProjectionFeature If the inverse
     *            projection calculation is not supported
     *            for this map projection.
     * @exception IlvToleranceConditionException If the source point
     *            doesn't meet an implicit precondition for the
     *            projection calculation (example: point far out of bounds
     *            of projection cylinder.)
     * @see  #inverse(IlvCoordinate)
     */
    public synchronized void inverse(IlvPoint point)
        throws IlvUnsupportedProjectionFeature,
               IlvToleranceConditionException
    {
        // Same float round trip as forward(IlvPoint); the result has x = longitude and y =
        // latitude in radians.
        scratchCoordinate.x = point.x;
        scratchCoordinate.y = point.y;
        inverse(scratchCoordinate);
        point.x = (float)scratchCoordinate.x;
        point.y = (float)scratchCoordinate.y;
    }

    /**
     * Gets the value of the mouse event as a coordinate
     * in (latitude (y), longitude (x)) format.
     * This coordinate is normalized relative to the central meridian.
     * The value is obtained by applying the inverse transform of the current
     * projection to the current mouse location.
     *
     * @param me The mouse event object.
     *
     * @return The point from the mouse event as a projected coordinate object.
     * @exception IlvToleranceConditionException If the source point
     *            doesn't meet an implicit precondition for the
     *            projection calculation (example: point far out of bounds
     *            of projection cylinder.)
     * @exception IlvUnsupportedProjectionFeature If the inverse projection
     *            calculation is not supported for this map projection.
     */
    public synchronized IlvPoint inverse(MouseEvent me)
        throws IlvToleranceConditionException,
               IlvUnsupportedProjectionFeature
    {
        // Assume there is no transform
        IlvPoint point = new IlvPoint(me.getX(), me.getY());

        // Check if the component has a transformer
        if (me.getComponent() instanceof IlvManagerView) {
            // Only a manager view contributes a transformer; for any other component the raw pixel
            // position is used.
            IlvTransformer t = ((IlvManagerView)me.getComponent()).getTransformer();

            // Maps the view pixel back to manager coordinates before the projection inverse is
            // applied.
            t.inverse(point);
        }

        // invertY is applied to the manager point before the inverse projection; the point is
        // changed in place and returned.
        IlvProjectionUtil.invertY(point);
        inverse(point);

        return point;
    }

    /**
     * Applies the inverse projection to a point. The result (x, y) coordinates
     * will be in (latitude (y), longitude (x)) format.
     *
     * @param coord The coordinate object to which to apply the inverse projection.
     * @exception IlvUnsupportedProjectionFeature If the inverse
     *            projection calculation is not supported
     *            for this map projection.
     * @exception IlvToleranceConditionException If the source point
     *            doesn't meet an implicit precondition for the
     *            projection calculation (example: point far out of bounds
     *            of projection cylinder.)
     * @see  #inverse(IlvPoint)
     */
    public void inverse(IlvCoordinate coord)
        throws IlvUnsupportedProjectionFeature,
               IlvToleranceConditionException
    {
        //  Take care of ellipsoid/earth scaling

        coord.x = (unit.toMeters(coord.x) - falseEasting) / getEllipsoid().getA();
        // Reverses the last steps of forward in the opposite order. For example, 3689068.5 m minus
        // 500000, divided by 6378137, gives back 0.5.
        coord.y = (unit.toMeters(coord.y) - falseNorthing) / getEllipsoid().getA();

        // Same dispatch as forward; the default sInverse/eInverse throw
        // IlvUnsupportedProjectionFeature.
        if (ellipsoid.isSphere())
            sInverse(coord);
        else
            eInverse(coord);

        // This bound also keeps adjustLongitude finite. An infinite x would loop forever, and 2000
        // needs at most about 318 subtractions of 2*PI.
        if (Math.abs(coord.x) > 2000) {
            // Some inverses actually return a very large
            // or infinite value when the point is bad. However,
            // sometimes the "inverse" produces a point that is
            // slightly off the center.
            throw new IlvToleranceConditionException();
        }

        // Turns the longitude difference back into an absolute longitude before wrapping.
        coord.x += centralMeridian;
        if (isUsingLongitudeReduction()) {
            coord.x = adjustLongitude(coord.x);
        }

        // Skipped within 1e-12 of a pole, where tan grows without limit; the pole latitude is kept
        // as is.
        if (geocentric && !ellipsoid.isSphere() &&
            Math.abs(Math.abs(coord.y)-HALF_PI) > 1e-12) {
            coord.y = Math.atan((1.0 - ellipsoid.getES()) * Math.tan(coord.y));
        }

    }

    /**
     * Implements the forward projection on a sphere of radius equal to 1.
     * @param coord The coordinate to project. The <code>x</code> value is the
     *              longitude in radians. The <code>y</code> value is the latitude
     *              in radians.
     */
    protected abstract void sForward(IlvCoordinate coord)
        throws IlvToleranceConditionException;

    /**
     * Implements the forward projection on ellipsoids of various
     * eccentricities.
     * This method is called when {@link #getEllipsoid}
     * does not return a sphere.
     *
     * <p>The default implementation of this method throws the
     * {@link IlvUnsupportedProjectionFeature} exception.
     * Overload this method to provide a custom implementation.
     *
     * @param coord The coordinate to project. The <code>x</code> value is the
     *              longitude in radians. The <code>y</code> value is the latitude
     *              in radians.
     */
    protected void eForward(IlvCoordinate coord)
        throws IlvToleranceConditionException,
               IlvUnsupportedProjectionFeature
    {
        // forward calls this only for a non-spherical ellipsoid, which setEllipsoid accepts only
        // when ellipsoidEnabled is true.
        throw new IlvUnsupportedProjectionFeature();
    }

    /**
     * Implements the inverse relationship between latitude and longitude
     * on a projection grid of radius equal to one.
     *
     * <p>The default implementation of this method throws the
     * {@link IlvUnsupportedProjectionFeature} exception.
     * If the inverse relationship is not supported for a given projection,
     * this method should throw this exception.
     *
     * @param coord The coordinate to be inversely projected.
     * @exception IlvUnsupportedProjectionFeature If the inverse projection
     *            is not supported on the sphere.
     */
    protected void sInverse(IlvCoordinate coord)
        throws IlvUnsupportedProjectionFeature,
               IlvToleranceConditionException
    {
        throw new IlvUnsupportedProjectionFeature();
    }

    /**
     * Implements the inverse relationship between latitude and longitude
     * on ellipsoids with various eccentricities.
     * This method is called when {@link #getEllipsoid}
     * does not return a sphere.
     *
     * <p>The default implementation of this method throws the
     * {@link IlvUnsupportedProjectionFeature} exception.
     * If the inverse relationship is not supported for a given projection,
     * this method should throw this exception.
     *
     * @param coord The coordinate to be inversely projected.
     * @exception IlvUnsupportedProjectionFeature  If the inverse projection
     *            is not supported on the ellipsoid.
     */
    protected void eInverse(IlvCoordinate coord)
        throws IlvUnsupportedProjectionFeature,
               IlvToleranceConditionException
    {
        throw new IlvUnsupportedProjectionFeature();
    }

    /**
     * Sets the underlying "ellipsoid" for the projection's calculations.
     * @param e The new ellipsoid.
     * @exception IllegalArgumentException if the projection doesn't support
     * non spherical ellipsoids
     */
    public void setEllipsoid(IlvEllipsoid e) {
        // A null e fails here with NullPointerException. A sphere is always accepted.
        if (!e.isSphere() && !ellipsoidEnabled)
            throw new IllegalArgumentException("The projection doesn't support non spherical ellipsoids");
        this.ellipsoid = e;
    }

    /**
     * Returns the underlying "ellipsoid" used for this projection's calculations.
     *
     * @return The ellipsoid.
     */
    public final IlvEllipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Indicates whether the geodetic latitude is actually converted in
     * geocentric latitude.
     * @return <code>true</code> if geodetic coordinates are converted in
     * geocentric coordinates.
     */
    public final boolean isGeocentric() {
        return geocentric;
    }

    /**
     * Indicates whether the geodetic latitude is actually converted in
     * geocentric latitude.
     * @param isGeocentric <code>true</code> if geodetic coordinates
     * should be converted in geocentric coordinates
     */
    public final void setGeocentric(boolean isGeocentric) {
        this.geocentric = isGeocentric;
    }

    /**
     * Sets the projection's center longitude and latitude offset parameters.
     * @param meridian The central longitude (in radians).
     * @param parallel The central latitude (in radians).
     */
    public void setLLCenter(double meridian, double parallel) {
        // setCentralMeridian and setCentralParallel are final and delegate here, so an override of
        // this method sees every change to the center. Values are stored without range checks.
        centralMeridian = meridian;
        centralParallel = parallel;
    }

    /**
     * Sets the projection's center longitude offset parameter.
     * @param meridian The central longitude (in radians).
     */
    public final void setCentralMeridian(double meridian) {
        setLLCenter(meridian, centralParallel);
    }

    /**
     * Gets the projection's center longitude offset parameter.
     * @return The longitude offset (in radians).
     */
    public final double getCentralMeridian() {
        return centralMeridian;
    }

    /**
     * Sets the projection's center latitude offset parameter.
     * @param parallel The central latitude (in radians).
     */
    public final void setCentralParallel(double parallel) {
        setLLCenter(centralMeridian, parallel);
    }

    /**
     * Gets the projection's latitude offset parameter.
     * @return The latitude offset (in radians).
     */
    public final double getCentralParallel() {
        return centralParallel;
    }

    /**
     * Sets the (x, y) offset parameters.
     * @param p The point whose coordinates are used to set the x and y
     * offset values (in meters).
     */
    public final void setXYOffset(IlvCoordinate p) {
        // Only p's values are kept; getXYOffset returns a fresh coordinate each time, so changing
        // it does not affect the projection.
        falseEasting = p.x;
        falseNorthing = p.y;
    }

    /**
     * Gets the (x, y) offset parameters.
     * @return The offset point (in meters), when latitude and longitude are 0.
     */
    public final IlvCoordinate getXYOffset() {
        return new IlvCoordinate(falseEasting,falseNorthing);
    }

    /**
     * Sets the false northing parameter (y offset).
     * @param side The false northing parameter (in meters).
     */
    public final void setFalseNorthing(double side) {
        falseNorthing = side;
    }

    /**
     * Gets the false northing parameter (y offset).
     * @return The false northing parameter (in meters).
     */
    public final double getFalseNorthing() {
        return falseNorthing;
    }

    /**
     * Sets the false easting value (x offset).
     * @param side The false easting x offset (in meters).
     */
    public final void setFalseEasting(double side) {
        falseEasting = side;
    }

    /**
     * Gets the false easting value (x offset).
     * @return The false easting x offset (in meters).
     */
    public final double getFalseEasting() {
        return falseEasting;
    }

    /**
     * Whether EPSG long reduction is active.
     * When using this projection with an EPSG latlong cs,
     * the longitude must be adjusted between -180 and 180.
     * If the CS is not the EPSG lat/long you must set this to false
     * to ensure backward compatibility.
     *
     * @return <code>true</code> if EPSG long reduction is activated.
     */
    public final boolean isUsingLongitudeReduction() {
        // The field is stored inverted so that its false default means reduction is on. It is
        // serialized as "over" and described as "+over".
        return !longitudeReductionDisabled;
    }

    /**
     * Whether EPSG long reduction is active.
     * When using this projection with an EPSG latlong cs,
     * the longitude must be adjusted between -180 and 180.
     * If the CS is not the EPSG lat/long you must set this to false
     * to ensure backward compatibility.
     *
     * @param useEPSG <code>true</code> if EPSG long reduction is activated.
     */
    public final void setUsingLongitudeReduction(boolean useEPSG) {
        longitudeReductionDisabled = !useEPSG;
    }

    /**
     * Corrects the longitude to be in the range [-PI, PI].
     * @param longitude A longitude value.
     * @return The longitude adjusted to be in the range[-PI, PI].     */
    protected final double adjustLongitude(double longitude) {
        // Steps by 2*PI until the magnitude is at most PI. For example, 7.0 becomes 0.717 and -4.0
        // becomes 2.283. Exactly +/-PI is kept, NaN is returned unchanged, and infinity never
        // terminates.
        while (Math.abs(longitude) > Math.PI) {
            longitude += (longitude < 0) ? Math.PI*2 : -Math.PI*2;
        }

        return longitude;
    }


    /**
     * Returns the linear unit used by this projection.
     * By default, the unit is {@link ilog.views.maps.IlvLinearUnit#METER}.
     * @return The unit used by this projection.
     */
    public IlvLinearUnit getUnit() {
        return unit;
    }

    /**
     * Sets the linear unit for this projection.
     * The methods {@link #forward(IlvCoordinate)},
     * {@link #forward(IlvPoint)}, {@link #inverse(IlvCoordinate)},
     * {@link #inverse(IlvPoint)}
     * scale their arguments from and to the unit returned by
     * <code>getUnit()</code> by calling
     * {@link ilog.views.maps.IlvLinearUnit#fromMeters(double)} or
     * {@link ilog.views.maps.IlvLinearUnit#toMeters(double)}.
     * @param unit A linear unit.
     */
    public void setUnit(IlvLinearUnit unit) {
        // forward and inverse dereference the unit, so it must not be null.
        this.unit = unit;
    }

    /**
     * Indicates whether this projection can use an ellipsoid
     * different from the default {@link IlvEllipsoid#SPHERE} ellipsoid.
     * @return <code>true</code> if ellipsoid used for projection;
     * <code>false</code> if sphere is used.
     */
    public final boolean isEllipsoidEnabled() {
        return ellipsoidEnabled;
    }

    /**
     * Indicates whether this projection supports the inverse projection.
     * @return <code>true</code> if this projection can perform the inverse
     * projection; <code>false</code> if only the forward projection is
     * supported.
     */
    public final boolean isInverseEnabled() {
        return inverseEnabled;
    }

    /**
     * Indicates the projection's property.
     * Return one of {@link #NONE}, {@link #CONFORMAL}, or
     * {@link #EQUAL_AREA}.
     * @return The property of the projection.
     */
    public int getProperty() {
        return property;
    }

    /**
     * Emits the same "+key" syntax the Properties constructor parses, leaving out default values:
     * zero offsets, zero center and 1.0 meters per unit.
     */
    protected void addDescription(StringBuffer strBuf) {
        if (isGeocentric())
            strBuf.append(" +geoc");
        if (!isUsingLongitudeReduction())
            strBuf.append(" +over");
        if (centralMeridian != 0.0) {
            strBuf.append(" +lon_0=" + IlvProjectionUtil.RadianToDMS(centralMeridian,
                                                                     false));
        }
        if (centralParallel != 0.0)
            strBuf.append(" +lat_0=" + IlvProjectionUtil.RadianToDMS(centralParallel,
                                                                     true));
        if (falseEasting != 0.0)
            strBuf.append(" +x_0=" + falseEasting);
        if (falseNorthing != 0.0)
            strBuf.append(" +y_0=" + falseNorthing);
        // The unit is always written as "+to_meter"; on parsing, findLinearUnitByScale maps the
        // factor back to a registered unit with the same factor when one exists.
        if (unit.getMetersPerUnit() != 1.0)
            strBuf.append(" +to_meter=" + unit.getMetersPerUnit());
        strBuf.append(" " + ellipsoid.toString());


    }

    /**
     * Creates a new projection object from a string. For that purpose, this method
     * calls {@link IlvStringProjectionFactory#createProjection}
     * with string <code>s</code>.
     * @param s The description of the projection.
     * @return A new projection instance.
     * @exception IlvBadProjectionParameter If a parsing error occurs.
     */
    public static IlvProjection GetProjection(String s)
         throws IlvBadProjectionParameter
    {
        return IlvStringProjectionFactory.createProjection(s);
    }

    /**
     * Writes this IlvProjection to a file.
     * @param stream The file where this object is saved.
     */
    public void write(IlvOutputStream stream) throws IOException {
        // Names must match those read by the stream constructor. "unit" is always written, and
        // "datum" only when it is set.
        stream.write("ellipsoidEnabled", ellipsoidEnabled);
        stream.write("inverseEnabled", inverseEnabled);
        stream.write("property", property);
        stream.write("geoc", geocentric);
        stream.write("ellipsoid", ellipsoid);
        stream.write("over", longitudeReductionDisabled);
        stream.write("unit", unit);
        stream.write("centralMeridian", centralMeridian);
        stream.write("centralParallel", centralParallel);
        stream.write("falseNorthing", falseNorthing);
        stream.write("falseEasting", falseEasting);
        if (datum != null)
            stream.write("datum", datum);
    }

    private static IlvLinearUnit parseUnit(Properties p)
        throws IlvBadProjectionParameter
    {
        // "+units" takes precedence; when it is present, "+to_meter" is ignored. An unknown or
        // non-linear unit name is rejected.
        String u = p.getProperty("+units");
        if (u != null) {
            IlvUnit result = IlvUnit.GetRegisteredUnit(u);
            if (result != null && result instanceof  IlvLinearUnit)
                return (IlvLinearUnit) result;
            else
                throw new IlvBadProjectionParameter("unknown unit conversion id");
        }
        u = p.getProperty("+to_meter");
        if (u != null) {
            try {
                double toMeter = parseToMeters(u);
                // Reuses a registered unit with exactly the same factor so it keeps its name;
                // otherwise an unnamed unit is built.
                IlvLinearUnit result = findLinearUnitByScale(toMeter);
                if (result != null)
                    return result;
                else
                    return new IlvLinearUnit(toMeter, null, null);
            } catch (NumberFormatException e) {
                // A malformed number is reported as a projection parameter error.
                throw new IlvBadProjectionParameter(e.toString());
            }
        }
        return null;
    }

    private static double parseToMeters(String to_meters)
        throws NumberFormatException
    {
        // Accepts a plain number or a fraction: "0.5" gives 0.5, "1/4" gives 0.25. Only the first
        // two tokens are used, and "1/0" yields Infinity rather than an exception.
        StringTokenizer tok = new StringTokenizer(to_meters, "/");
        Double a = new Double((String)tok.nextElement());
        double result = a.doubleValue();
        if (tok.hasMoreElements()) {
            a = new Double((String) tok.nextElement());
            result = result/a.doubleValue();
        }
        return result;
    }

    private static IlvLinearUnit findLinearUnitByScale(double scale){
        Enumeration e = IlvUnit.GetRegisteredUnits();
        IlvLinearUnit lu = null;
        while (e.hasMoreElements()) {
            IlvUnit u = (IlvUnit)e.nextElement();
            if (u instanceof IlvLinearUnit) {
                lu = (IlvLinearUnit)u;
                // Exact double comparison, and the first match in registry order wins; a parsed
                // "1/3" matches only a unit whose factor is that same double.
                if (lu.getMetersPerUnit() == scale) {
                    return lu;
                }
            }
        }
        return null;
    }

    public IlvHorizontalDatum getDatum() {
        return datum;
    }

    public void setDatum(IlvHorizontalDatum datum) {
        this.datum = datum;
    }

    @Override
    public boolean equals(Object obj){
        // Two projections are equal when their toString() texts match; any other object falls back
        // to identity.
        if (obj instanceof IlvProjection)
            return this.toString().equals(obj.toString());
        else
            return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Derived from the same text that equals compares.
        return this.toString().hashCode();
    }
}
