/*
 * Turns MIF coordinate system parameters into coordinate system objects. A datum is chosen first:
 * it is either built from an ellipsoid code and three shift values, or looked up by its code. Then
 * the type number selects a geographic system or a projection, whose settings are filled in from
 * the params array in order. Angles in params are degrees converted to kernel units, while false
 * easting and northing are converted by the named unit when one resolves. Datums and ellipsoids
 * come from two XML resources beside this class, each loaded once on first use into a static
 * collection shared by all instances under a lock on the class.
 */
package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvAlbersEqualAreaProjection;
import ilog.views.maps.projection.IlvAzimuthalEquidistantProjection;
import ilog.views.maps.projection.IlvBadProjectionParameter;
import ilog.views.maps.projection.IlvCollectionParseException;
import ilog.views.maps.projection.IlvConicProjection;
import ilog.views.maps.projection.IlvCylindricalEqualAreaProjection;
import ilog.views.maps.projection.IlvEckert4Projection;
import ilog.views.maps.projection.IlvEckert6Projection;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEllipsoidCollection;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvLambertAzimuthalEqualAreaProjection;
import ilog.views.maps.projection.IlvLambertConformalConicProjection;
import ilog.views.maps.projection.IlvMercatorProjection;
import ilog.views.maps.projection.IlvMillerCylindricalProjection;
import ilog.views.maps.projection.IlvMollweideProjection;
import ilog.views.maps.projection.IlvObliqueMercatorProjection;
import ilog.views.maps.projection.IlvPolyconicProjection;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvRobinsonProjection;
import ilog.views.maps.projection.IlvSinusoidalProjection;
import ilog.views.maps.projection.IlvStereographicProjection;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Factory for coordinate system instances based on MIF parameters.
 * <p>
 *  Coordinate system and datum parameters can be found in MIF or TAB file.
 */
public
class IlvMIFCoordinateSystemFactory {
    // datum collection
    private static IlvHorizontalDatumCollection datumCollection = null;
    // ellipsoid collection
    private static IlvEllipsoidCollection ellipsoidCollection = null;

    /**
     * Constructs a coordinate system from coordinate system parameters in MIF
     * file format.
     * @param coordinateSystemType the coordinate system type as described in MIF file format.
     * @param datumCode the datum code used by this coordinate system.
     * @param datumParameters the datum parameters used by this coordinate system.
     * @param unit the unit name.
     * @param params the parameters used by this projection.
     * @throws IlvBadProjectionParameter
     */
    public IlvCoordinateSystem getCSFromMidMIF(int coordinateSystemType,
                                               int datumCode,
                                               double[] datumParameters,
                                               String unit,
                                               double[] params)
                                               throws IlvBadProjectionParameter {
        // Delegates with a null name, so geographic systems get the default name and projected
        // systems are built with a null name.
        return getCSFromMidMIF(null,
                               coordinateSystemType,
                               datumCode,
                               datumParameters,
                               unit,
                               params);
    }

    /**
     * Constructs a coordinate system from coordinate system parameters in MIF
     * file format.
     * @param name the coordinate system name.
     * @param coordinateSystemType the coordinate system type as described in MIF file format.
     * @param datumCode the datum code used by this coordinate system.
     * @param datumParameters the datum parameters used by this coordinate system.
     * @param unit the unit name.
     * @param params the parameters used by this projection.
     * @throws IlvBadProjectionParameter
     */
    public IlvCoordinateSystem getCSFromMidMIF(String name,
                                               int coordinateSystemType,
                                               int datumCode,
                                               double[] datumParameters,
                                               String unit,
                                               double[] params)
                                               throws IlvBadProjectionParameter {
        // A null params array counts as zero parameters, so every optional setter below is skipped
        // and each projection keeps its defaults.
        final int paramsNumber = (params != null ? params.length : 0);
        IlvHorizontalDatum datum = null;
        // Codes 999 and 9999 carry an explicit datum: datumParameters[0] is an ellipsoid code and
        // entries 1 to 3 are the three shift values, so the array needs at least four entries on
        // this path.
        if (datumCode == 999 || datumCode ==9999){
            IlvEllipsoid ellipsoid = getEllipsoid((int)datumParameters[0]);
            datum = new IlvHorizontalShiftDatum(null, null, ellipsoid,
                                                datumParameters[1],
                                                datumParameters[2],
                                                datumParameters[3]);
        } else {
            // Any other code is looked up in the datum resource; if this yields null, geographic
            // systems fall back to WGS84 and projections keep their own ellipsoid.
            datum = getDatum(datumCode);
        }
        IlvCoordinateSystem cs = null;
        IlvUnit lunit = null;
        if (unit != null) {
            // The unit is resolved by its registered name; if the lookup yields null, the code
            // below behaves as if no unit was given.
            lunit = IlvUnit.GetRegisteredUnit(unit);
        }
        IlvProjection projectionObject = null;
        // The case numbers are MIF coordinate system types. Each projected case sets only the
        // parameters present, so a shorter params array leaves the rest at the projection's
        // defaults.
        switch(coordinateSystemType){
            case 1:
                // Earth coordinates take an angular unit, decimal degrees by default
                if (lunit != null && !(lunit instanceof IlvAngularUnit)) {
                    // Only angular units fit a geographic system, so a linear unit stops here with
                    // an exception instead of producing a system.
                    throw new IlvBadProjectionParameter("Trying to use a linear unit with geographic coordinate system");
                }
                if (name == null) {
                    name = "Earth coordinate";
                }
                // A missing datum falls back to WGS84, always with the Greenwich prime meridian.
                cs = new IlvGeographicCoordinateSystem(name,
                                                       (datum==null?IlvHorizontalShiftDatum.WGS84:datum),
                                                       IlvMeridian.GREENWICH,
                                                       lunit != null ? (IlvAngularUnit)lunit : IlvAngularUnit.DEGREE,
                                                       null);
                break;
            case 2:
                // params[0] is the central meridian and params[1] the latitude of true scale, both
                // in degrees.
                projectionObject =
                    new IlvCylindricalEqualAreaProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    ((IlvCylindricalEqualAreaProjection)projectionObject)
                        .setLatitudeOfTrueScale(
                            IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                break;
            case 3:
                // Parameter order for this conic case is: central meridian, origin latitude, first
                // and second secant latitudes in degrees, then false easting and northing.
                // Example: {-96, 23, 20, 60, 0, 0} gives central meridian -96, origin latitude 23
                // and secant latitudes 20 and 60, each converted from degrees, with zero offsets.
                projectionObject = new IlvLambertConformalConicProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(
                            IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    ((IlvConicProjection)projectionObject)
                        .setSecantLatitude1(
                            IlvAngularUnit.DEGREE.toKernel(params[2]));
                }
                if (paramsNumber > 3) {
                    ((IlvConicProjection)projectionObject)
                        .setSecantLatitude2(
                            IlvAngularUnit.DEGREE.toKernel(params[3]));
                }
                if (paramsNumber > 4) {
                    // False offsets are converted to kernel units by the resolved unit; with no
                    // unit the raw value is passed through unchanged.
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                if (paramsNumber > 5) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[5]) : params[5]);
                }
                break;
            case 4:
                // Azimuthal cases take only a center, with the meridian from params[0] and the
                // parallel from params[1]; further entries are ignored.
                projectionObject = new IlvLambertAzimuthalEqualAreaProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                break;
            case 5:
                projectionObject = new IlvAzimuthalEquidistantProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                break;
            case 7:
                // Here params[0] and params[1] serve twice: as central meridian and parallel, and
                // again as the projection center, which is set together with the angle in
                // params[2] in degrees.
                projectionObject = new IlvObliqueMercatorProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    IlvCoordinate projectionCenter = new IlvCoordinate(IlvAngularUnit.DEGREE.toKernel(params[0]),
                                                                       IlvAngularUnit.DEGREE.toKernel(params[1]));
                    ((IlvObliqueMercatorProjection)projectionObject).setProjectionCenter(projectionCenter,
                                                                                         IlvAngularUnit.DEGREE.toKernel(params[2]));
                }
                // The scale factor is unitless and passed through without conversion.
                if (paramsNumber > 3) {
                    ((IlvObliqueMercatorProjection)projectionObject).setScaleFactor(params[3]);
                }
                if (paramsNumber > 4) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                if (paramsNumber > 5) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[5]) : params[5]);
                }
                break;
            case 8:
                // The transverse Mercator layout is: central meridian, origin latitude, a unitless
                // scale factor at params[2], then false easting and northing at params[3] and
                // params[4].
                projectionObject = new IlvTransverseMercatorProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    ((IlvTransverseMercatorProjection)projectionObject).setScaleFactor(params[2]);
                }
                if (paramsNumber > 3) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[3]) : params[3]);
                }
                if (paramsNumber > 4) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                break;
            case 9:
                // Same parameter layout as type 3: meridian, origin latitude, two secant
                // latitudes, then the offsets.
                projectionObject = new IlvAlbersEqualAreaProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    ((IlvConicProjection)projectionObject).setSecantLatitude1(IlvAngularUnit.DEGREE.toKernel(params[2]));
                }
                if (paramsNumber > 3) {
                    ((IlvConicProjection)projectionObject).setSecantLatitude2(IlvAngularUnit.DEGREE.toKernel(params[3]));
                }
                if (paramsNumber > 4) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                if (paramsNumber > 5) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[5]) : params[5]);
                }
                break;
            case 10:
                // Types 10 to 16 read only the central meridian from params[0]; any further
                // entries are ignored.
                projectionObject = new IlvMercatorProjection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 11:
                projectionObject = new IlvMillerCylindricalProjection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 12:
                projectionObject = new IlvRobinsonProjection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 13:
                projectionObject = new IlvMollweideProjection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 14:
                projectionObject = new IlvEckert4Projection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 15:
                projectionObject = new IlvEckert6Projection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 16:
                projectionObject = new IlvSinusoidalProjection();
                applyCentralMeridian(projectionObject, params);
                break;
            case 17:
                // Type 17 is a cylindrical equal-area projection with the latitude of true scale
                // fixed at 45 degrees; only params[0] is read.
                projectionObject = new IlvCylindricalEqualAreaProjection();
                ((IlvCylindricalEqualAreaProjection)projectionObject)
                    .setLatitudeOfTrueScale(
                        IlvAngularUnit.DEGREE.toKernel(45.0));
                applyCentralMeridian(projectionObject, params);
                break;
            case 19:
                // Starts from the preset BELGIUM projection, then overrides whichever of its
                // settings are present in params, using the same layout as type 3.
                projectionObject = IlvLambertConformalConicProjection.BELGIUM();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    ((IlvConicProjection)projectionObject).setSecantLatitude1(IlvAngularUnit.DEGREE.toKernel(params[2]));
                }
                if (paramsNumber > 3) {
                    ((IlvConicProjection)projectionObject).setSecantLatitude2(IlvAngularUnit.DEGREE.toKernel(params[3]));
                }
                if (paramsNumber > 4) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                if (paramsNumber > 5) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[5]) : params[5]);
                }
                break;
            case 20:
                // Stereographic shares the transverse Mercator layout: scale factor at params[2],
                // offsets at params[3] and params[4].
                projectionObject = new IlvStereographicProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    ((IlvStereographicProjection)projectionObject).setScaleFactor(params[2]);
                }
                if (paramsNumber > 3) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[3]) : params[3]);
                }
                if (paramsNumber > 4) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                break;
            case 24:
                // Type 24 is handled exactly like type 8.
                projectionObject = new IlvTransverseMercatorProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    ((IlvTransverseMercatorProjection)projectionObject).setScaleFactor(params[2]);
                }
                if (paramsNumber > 3) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[3]) : params[3]);
                }
                if (paramsNumber > 4) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[4]) : params[4]);
                }
                break;
            case 25:
                // Type 25 has no scale factor entry, so the false easting and northing move up to
                // params[2] and params[3].
                projectionObject = new IlvTransverseMercatorProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[2]) : params[2]);
                }
                if (paramsNumber > 3) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[3]) : params[3]);
                }
                break;
            case 27:
                // Polyconic uses the same four-entry layout as type 25.
                projectionObject = new IlvPolyconicProjection();
                applyCentralMeridian(projectionObject, params);
                if (paramsNumber > 1) {
                    projectionObject.setCentralParallel(IlvAngularUnit.DEGREE.toKernel(params[1]));
                }
                if (paramsNumber > 2) {
                    projectionObject.setFalseEasting(lunit != null ? lunit.toKernel(params[2]) : params[2]);
                }
                if (paramsNumber > 3) {
                    projectionObject.setFalseNorthing(lunit != null ? lunit.toKernel(params[3]) : params[3]);
                }
                break;
            // Types without a case here, such as 6 or 18, yield a null result rather than an
            // exception, so callers must check for null.
            default:
                // unsupported coordinate system type
                return null;
        }
        // Only the projected cases reach this block, since type 1 has already built its system.
        if (cs == null && projectionObject != null) {
            // The projection computes on the ellipsoid of a known datum, when it supports one.
            if (datum != null && projectionObject.isEllipsoidEnabled()) {
                projectionObject.setEllipsoid(datum.getEllipsoid());
            }
            // This check runs after the ellipsoid is set and before any system is built, so an
            // angular unit aborts with an exception and nothing is returned.
            if (lunit != null && !(lunit instanceof IlvLinearUnit)) {
                throw new IlvBadProjectionParameter("Trying to use an angular unit with projected coordinate system");
            }
            if (lunit != null) {
                if (lunit instanceof IlvLinearUnit) {
                    projectionObject.setUnit((IlvLinearUnit)lunit);
                }
                // With an explicit unit, the projection gets a geographic base system in radians
                // on the chosen datum (or WGS84), the unit, and axes named X and Y.
                cs = new IlvProjectedCoordinateSystem(name,
                                                      new IlvGeographicCoordinateSystem("Earth coordinate", (datum==null?IlvHorizontalShiftDatum.WGS84:datum),
                                                                                        IlvMeridian.GREENWICH,
                                                                                        IlvAngularUnit.RADIAN, null),
                                                      projectionObject, (IlvLinearUnit)lunit, "X", "Y");
            } else {
                // Without a unit, the projected system is built from the projection alone and
                // keeps whatever unit the projection holds.
                cs = new IlvProjectedCoordinateSystem(name, projectionObject);
            }
        }
        return cs;
    }

    /**
     * Retrieves and returns the datum for the specified datum code using the datums_midmif.xml file.
     * @param datumCode The datum code.
     * @return the datum for the specified datum code.
     */
    public IlvHorizontalDatum getDatum(int datumCode){
        // Datum codes are stored as string keys, so code 33 is looked up as the key "33".
        String key = String.valueOf(datumCode);
        return getDatumCollection().getDatum(key);
    }

    private static
    IlvHorizontalDatumCollection getDatumCollection(){
        // Loading runs under the class lock, so concurrent first calls read the resource only once
        // and all instances share one collection.
        synchronized (IlvMIFCoordinateSystemFactory.class) {
            try {
                if (datumCollection == null){
                    InputStream input = IlvMIFCoordinateSystemFactory.class
                            .getResourceAsStream("datums_midmif.xml");
                    if (input == null){
                        throw new IOException(IlvMIFCoordinateSystemFactory.class +
                                ".getResourceAsStream(" +
                                "datums_midmif.xml) returns null");
                    }
                    // The datum collection is built against the kernel ellipsoid collection, not
                    // the MIF ellipsoid resource that getEllipsoid loads.
                    datumCollection = new IlvHorizontalDatumCollection(
                            input,
                            IlvEllipsoidCollection.GetKernelCollection());
                    input.close();
                }
            }catch(IOException e){
                // Read and parse failures become unchecked exceptions; the field then stays null,
                // so a later call attempts the load again.
                throw new RuntimeException("Cannot read mid/mif datum collection : " + e.getMessage(), e);
            }catch(IlvCollectionParseException e) {
                throw new RuntimeException("Cannot get a mid/mif datum collection : " + e.getMessage(), e);
            }

            return datumCollection;
        }
    }

    private static
    void applyCentralMeridian(IlvProjection projection, double params[]){
        // A null or empty params array leaves the projection's central meridian at its default.
        if (params != null && params.length > 0){
            projection.setCentralMeridian(IlvAngularUnit.DEGREE.toKernel(params[0]));
        }
    }
    /**
     * Resolves the ellipsoid code of an explicit datum against the MIF ellipsoid resource, which
     * is loaded once under the same class lock as the datum collection.
     */
    private IlvEllipsoid getEllipsoid(int ellipsoidCode){
        synchronized ( IlvMIFCoordinateSystemFactory.class ) {
            if ( ellipsoidCollection == null ) {
                try {
                    InputStream input = IlvMIFCoordinateSystemFactory.class
                            .getResourceAsStream( "ellipsoids_midmif.xml" );
                    if ( input == null ) {
                        throw new IOException( IlvMIFCoordinateSystemFactory.class +
                                ".getResourceAsStream(" +
                                "ellipsoids_midmif.xml) returns null" );
                    }
                    ellipsoidCollection = new IlvEllipsoidCollection( input );
                    input.close ();
                } catch ( IOException e ) {
                    throw new RuntimeException( "Cannot read mid/mif ellipsoid collection : " + e.getMessage(), e );
                } catch ( IlvCollectionParseException e ) {
                    throw new RuntimeException( "Cannot get a mid/mif ellipsoid collection : " + e.getMessage(), e );
                }
            }
        }
        // The lookup runs after the lock is released, once the collection has loaded; like datums,
        // ellipsoid codes are keys in string form.
        return ellipsoidCollection.getEllipsoid( String.valueOf( ellipsoidCode ) );
    }

}
