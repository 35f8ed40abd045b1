/*
 * Static helpers for the projection classes: degree, radian and DMS string conversions, in-place y
 * flips, numeric routines for the ellipsoid formulas, and conversions between coordinate systems,
 * projections and view points. Both ToViews methods write a view point whose y is the negated
 * source y. The projection-based ToViews works on a copy of its input in a fixed order:
 * proj1.inverse, then an optional datum shift, then proj2.forward. The class keeps no state, and
 * its private constructor blocks instances.
 */
package ilog.views.maps.projection;

import ilog.views.IlvPoint;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

public class IlvProjectionUtil {
	private static final double HALF_PI = Math.PI / 2;

	private IlvProjectionUtil() {
	}

	/**
	 * Divides before multiplying by pi, so 90 gives 0.5 * pi, about 1.5708.
	 */
	public static double DegreeToRadian(double angle) {
		return angle / 180 * Math.PI;
	}

	public static double RadianToDegree(double angle) {
		return angle / Math.PI * 180;
	}

	/**
	 * The island flag goes straight to IlvAngularUnit.toDMS; the point overloads below pass false
	 * for x and true for y.
	 */
	public static String DegreeToDMS(double x, boolean island) {
		return IlvAngularUnit.DEGREE.toDMS(x, island);
	}

	public static String RadianToDMS(double x, boolean island) {
		return IlvAngularUnit.RADIAN.toDMS(x, island);
	}

	/**
	 * Formats x with the flag false and y with the flag true, joined by one space; both values are
	 * read as radians.
	 */
	public static String RadianToDMS(IlvCoordinate p) {
		return RadianToDMS(p.x, false) + " " + RadianToDMS(p.y, true);
	}

	public static String RadianToDMS(IlvPoint p) {
		return RadianToDMS(p.x, false) + " " + RadianToDMS(p.y, true);
	}

	/**
	 * Parse failures reported as IllegalArgumentException are rethrown as
	 * IlvBadProjectionParameter with the same message.
	 */
	public static double DMSToDegree(String x) throws IlvBadProjectionParameter {
		try {
			return IlvAngularUnit.DEGREE.fromDMS(x);
		} catch (IllegalArgumentException e) {
			throw new IlvBadProjectionParameter(e.getMessage());
		}
	}

	public static double DMSToRadian(String x) throws IlvBadProjectionParameter {
		try {
			return IlvAngularUnit.RADIAN.fromDMS(x);
		} catch (IllegalArgumentException e) {
			throw new IlvBadProjectionParameter(e.getMessage());
		}
	}

	/**
	 * Flips the sign of y in place, so two calls restore the point.
	 */
	public static void invertY(IlvPoint p) {
		p.y = -p.y;
	}

	public static void invertY(IlvCoordinate p) {
		p.y = -p.y;
	}

	/**
	 * Computes sqrt(x*x + y*y) by dividing by the larger magnitude so nothing is squared at full
	 * size; for x=3, y=4, rad=0.75 and the result is 4*sqrt(1.5625)=5. A zero argument returns the
	 * other's absolute value at once.
	 */
	static double hypot(double x, double y) {
		if (x < 0.) {
			x = -x;
		} else if (x == 0.) {
			return (y < 0.) ? -y : y;
		}
		if (y < 0.) {
			y = -y;
		} else if (y == 0.) {
			return x;
		}
		if (x < y) {
			double rad = x / y;
			return (y * Math.sqrt(1. + rad * rad));
		} else {
			double rad = y / x;
			return (x * Math.sqrt(1. + rad * rad));
		}

	}

	// Iteratively recovers the latitude from the isometric term ts.
	static double inversePhi2(double ts, double e)
			throws IlvToleranceConditionException {
		double phi;
		double dphi;
		double con;
		double halfE = .5 * e;

		// The first guess is pi/2 - 2*atan(ts); each pass then corrects it with the eccentricity
		// factor.
		phi = HALF_PI - 2. * Math.atan(ts);
		// The loop allows at most 15 passes. It stops early once a correction is 1e-10 radians or
		// less, so i reaches zero only when all 15 passes fail, and that case throws.
		int i = 15;
		do {
			con = e * Math.sin(phi);
			dphi = HALF_PI - 2.
					* (Math.atan(ts * Math.pow((1. - con) / (1. + con), halfE)))
					- phi;
			phi += dphi;
		} while (Math.abs(dphi) > 1.0e-10 && --i != 0);
		if (i <= 0) {
			throw new IlvToleranceConditionException("non-convergent inverse phi2");
		}
		return phi;
	}

	/**
	 * Returns a / sqrt(1 - es*sin²lat), which equals a at the equator, where sinLat is 0.
	 */
	static double primeVerticalRadius(double sinLat, double a, double es) {
		return (a / Math.sqrt(1.0 - es * sinLat * sinLat));
	}

	/**
	 * Below 1e-7, en takes the limit 2*sinphi, which avoids the huge .5/en term.
	 */
	static double authalicQ(double sinphi, double en, double one_es) {
		if (en >= 1.e-7) {
			double temp = en * sinphi;
			return (one_es * ((sinphi / (1. - temp * temp)) - (.5 / en)
					* Math.log((1. - temp) / (1. + temp))));
		} else {
			return (sinphi + sinphi);
		}
	}

	static double isometricTerm(double phi, double es, double e) {
		double temp = e * es;
		return (Math.tan(.5 * (HALF_PI - phi)) / Math.pow(
				(1. - temp) / (1. + temp), .5 * e));
	}

	// Arc sine that tolerates arguments slightly outside [-1, 1].
	static double asinClamped(double x) throws IlvToleranceConditionException {
		// Values up to 1e-6 beyond ±1 are taken as rounding noise and snap to ±pi/2; 1.0000005
		// returns pi/2, while 1.00001 throws.
		double atAbs = Math.abs(x);
		if (atAbs >= 1.0) {
			if (atAbs > 1.000001) {
				throw new IlvToleranceConditionException();
			}
			return (x < 0.0) ? -HALF_PI : HALF_PI;
		} else {
			return Math.asin(x);
		}
	}

	public static void ToViews(IlvCoordinate p, IlvPoint toP,
			IlvProjection proj1, IlvProjection proj2)
			throws IlvProjectionException {
		// With a missing projection, or the same instance on both sides, the coordinate is copied
		// with only y negated.
		if (proj1 == null || proj2 == null || proj2 == proj1) {
			toP.x = (float) p.x;
			toP.y = (float) -p.y;
			return;
		}
		// The copy leaves the caller's p unchanged.
		IlvCoordinate world = new IlvCoordinate(p);
		proj1.inverse(world);
		IlvHorizontalDatum d1 = proj1.getDatum();
		IlvHorizontalDatum d2 = proj2.getDatum();
		// The datum shift runs only when both datums exist and are not equivalent; otherwise the
		// inverse result goes straight to proj2.
		if (d1 != null && d2 != null && !d1.equivalent(d2)) {
			if (proj1.isGeocentric() && !proj1.getEllipsoid().isSphere()) {
				world.y = Math.atan(proj1.getEllipsoid().getGeocentricFactor() * Math.tan(world.y));
			}
			IlvHorizontalDatum.GetConverterFactory()
					.getConverter(d1, d2).convert(d1, d2, world);
			// Latitudes within 1e-12 of ±pi/2 skip this step because tan is unbounded there.
			if (proj2.isGeocentric() && !proj2.getEllipsoid().isSphere()
					&& Math.abs(Math.abs(world.y) - HALF_PI) > 1.e-12) {
				world.y = Math.atan((1. - proj2.getEllipsoid().getES())
						* Math.tan(world.y));
			}
		}
		proj2.forward(world);
		// Precision drops to float in the view point.
		toP.x = (float) world.x;
		toP.y = (float) -world.y;
	}

	/**
	 * Returns null for null or for any other type of coordinate system.
	 */
	public static final IlvLinearUnit GetLinearUnit(IlvCoordinateSystem cs) {
		IlvLinearUnit unit = null;
		if (cs instanceof IlvGeocentricCoordinateSystem) {
			unit = ((IlvGeocentricCoordinateSystem) cs).getLinearUnit();
		} else if (cs instanceof IlvGeographicCoordinateSystem) {
			unit = ((IlvGeographicCoordinateSystem) cs).equivalentLinearUnit();
		} else if (cs instanceof IlvProjectedCoordinateSystem) {
			unit = ((IlvProjectedCoordinateSystem) cs).getLinearUnit();
		}
		return unit;
	}

	/**
	 * Without a transformation the input is copied with only y negated; with one, the result goes
	 * into a new coordinate before being copied out.
	 */
	public static final void ToViews(IlvCoordinateTransformation transform, IlvCoordinate p,
			IlvPoint toP) throws IlvCoordinateTransformationException {
		if (transform != null) {
			IlvCoordinate destP = new IlvCoordinate();
			transform.transform(p, destP);
			toP.x = (float) destP.x;
			toP.y = -(float) destP.y;
		} else {
			toP.x = (float) p.x;
			toP.y = -(float) p.y;
		}
	}

	/**
	 * A projected system returns its own projection object; a geographic system gets a new
	 * IlvGeographicProjection with its datum and equivalent unit; any other type returns null.
	 */
	public static final IlvProjection GetProjectionFromCoordinateSystem(IlvCoordinateSystem cs) {
		if (cs == null) {
			return null;
		}
		if (cs instanceof IlvProjectedCoordinateSystem) {
			return ((IlvProjectedCoordinateSystem) cs).getProjection();
		} else if (cs instanceof IlvGeographicCoordinateSystem) {
			IlvGeographicCoordinateSystem gcs = (IlvGeographicCoordinateSystem) cs;
			IlvGeographicProjection p = new IlvGeographicProjection();
			p.setDatum(gcs.getDatum());
			p.setUnit(gcs.equivalentLinearUnit());
			return p;
		}
		return null;
	}

	/**
	 * A geographic projection becomes a geographic system whose meridian is the central meridian
	 * in degrees; without a datum it uses a horizontal shift datum on the projection's ellipsoid
	 * with all three shifts at 0. Any other projection is wrapped in a projected system with null
	 * as the first argument.
	 */
	public static final IlvCoordinateSystem GetCoordinateSystemFromProjection(IlvProjection proj) {
		if (proj != null) {
			if (proj instanceof IlvGeographicProjection) {
				IlvGeographicProjection gp = (IlvGeographicProjection) proj;
				IlvHorizontalDatum hd = proj.getDatum() != null ? proj
						.getDatum() : new IlvHorizontalShiftDatum("", "", proj
						.getEllipsoid(), 0.0, 0.0, 0.0);
				return new IlvGeographicCoordinateSystem(hd, new IlvMeridian(
						null, Math.toDegrees(gp.getCentralMeridian()),
						IlvAngularUnit.DEGREE));
			} else {
				return new IlvProjectedCoordinateSystem(null, proj);
			}
		}
		return null;
	}

}
