/*
 * Sinusoidal projection with separate ellipsoid (eForward/eInverse) and sphere (sForward/sInverse)
 * formulas on radian longitude and latitude. The ellipsoid path takes y from the ellipsoid's
 * meridian arc and its inverse, and scales longitude by a factor of the latitude. The sphere path
 * reads four constants that updateSphereConstants sets only when the ellipsoid is a sphere. Every
 * constructor and setEllipsoid call it. The text form starts with +proj=sinu.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvSinusoidalProjection extends IlvProjection {

	/**
	 * When this is zero, sForward skips the Newton iteration.
	 */
	private double shapeConstant;
	private double radiusScale;
	private double xScale;
	private double yScale;

	private static final double angleTolerance = 1.e-10;
	private static final double convergenceTolerance = 1.e-7;
	/**
	 * Number of Newton steps sForward allows before it reports non-convergence.
	 */
	private static final int maxIterations = 8;

	public IlvSinusoidalProjection() {
		super(true, true, 2);
		// These defaults stay in place unless updateSphereConstants finds a sphere.
		shapeConstant = 1.0;
		radiusScale = 0.0;
		xScale = 0.0;
		yScale = 0.0;
		updateSphereConstants();
	}

	IlvSinusoidalProjection(Properties params) throws IlvBadProjectionParameter {
		super(true, true, 2, params);
		shapeConstant = 1.0;
		radiusScale = 0.0;
		xScale = 0.0;
		yScale = 0.0;
		updateSphereConstants();
	}

	public IlvSinusoidalProjection(IlvInputStream inputStream)
			throws IlvReadFileException {
		super(inputStream);
		shapeConstant = 1.0;
		radiusScale = 0.0;
		xScale = 0.0;
		yScale = 0.0;
		updateSphereConstants();
	}

	public IlvSinusoidalProjection(IlvSinusoidalProjection sinusoidalProjection) {
		super(sinusoidalProjection);
		shapeConstant = 1.0;
		radiusScale = 0.0;
		xScale = 0.0;
		yScale = 0.0;
		updateSphereConstants();
	}

	@Override
	public IlvProjection copy() {
		return new IlvSinusoidalProjection(this);
	}

	@Override
	protected void eForward(IlvCoordinate p) {
		double lon = p.x;
		double phi = p.y;
		IlvEllipsoid ellip = this.getEllipsoid();
		double sinphi = Math.sin(phi);
		double cosphi = Math.cos(phi);
		// y is the ellipsoid's meridian arc from the equator up to phi.
		p.y = ellip.meridianArc(phi, sinphi, cosphi);
		// The factor cos(phi)/sqrt(1 - es*sin²phi) is 1 at the equator, so there x equals lon.
		p.x = lon * cosphi / Math.sqrt(1 - (ellip.getES() * sinphi * sinphi));
	}

	@Override
	protected void eInverse(IlvCoordinate p)
			throws IlvToleranceConditionException {
		double lat;
		double lon;
		IlvEllipsoid ellip = this.getEllipsoid();
		// Latitude is recovered from the arc; longitude is then divided by the same factor
		// eForward applied.
		lat = ellip.latitudeOfMeridianArc(p.y);

		double atil = Math.abs(lat);
		if (atil < 1.5707963267948966) {
			double sinLat = Math.sin(lat);
			lon = p.x * Math.sqrt(1 - (ellip.getES() * sinLat * sinLat))
					/ Math.cos(lat);
		} else if (atil - angleTolerance < 1.5707963267948966) {
			lon = 0.;
		} else {
			throw new IlvToleranceConditionException();
		}
		p.x = lon;
		p.y = lat;

	}

	@Override
	protected void sForward(IlvCoordinate p)
			throws IlvToleranceConditionException {
		int i;
		double lon = p.x;
		double lat = p.y;
		double c, y;
		// Newton solve of m*y + sin(y) = radiusScale*sin(lat), starting at y = lat, where m is
		// shapeConstant; it throws when the step counter runs out.
		if (shapeConstant != 0.) {
			c = radiusScale * Math.sin(lat);
			for (i = maxIterations, y = lat; i != 0; --i) {
				y -= (shapeConstant * y + Math.sin(y) - c)
						/ (shapeConstant + Math.cos(y));
				if (Math.abs(y) < convergenceTolerance) {
					break;
				}
			}
			if (i == 0) {
				throw new IlvToleranceConditionException();
			}
		} else {
			// With shapeConstant 0 the equation solves directly, and at radiusScale 1 the asin is
			// skipped so y = lat.
			y = radiusScale != 1.0 ? IlvProjectionUtil.asinClamped(radiusScale * Math.sin(lat))
					: lat;
		}
		p.x = xScale * lon * (shapeConstant + Math.cos(y));
		p.y = yScale * y;

	}

	@Override
	protected void sInverse(IlvCoordinate p)
			throws IlvToleranceConditionException {
		double lon;
		double lat;
		lon = p.x;
		// Removes the y scale, recovers lat from (m*y + sin y)/radiusScale, and divides x by the
		// factor sForward multiplied in.
		double y = p.y / yScale;
		lat = shapeConstant != 0. ? IlvProjectionUtil.asinClamped((y * shapeConstant + Math
				.sin(y))
				/ radiusScale) : radiusScale != 1.0 ? IlvProjectionUtil.asinClamped(Math
				.sin(y)
				/ radiusScale) : y;
		p.x = lon / (xScale * (shapeConstant + Math.cos(y)));
		p.y = lat;
	}

	@Override
	public void setEllipsoid(IlvEllipsoid ellipsoid) {
		super.setEllipsoid(ellipsoid);
		this.updateSphereConstants();
	}

	@Override
	public void write(IlvOutputStream stream) throws IOException {
		super.write(stream);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("+proj=" + "sinu");
		super.addDescription(buffer);
		return buffer.toString();
	}

	private void updateSphereConstants() {
		// For a non-sphere, the four fields keep the values they already held.
		if (this.getEllipsoid().isSphere()) {
			radiusScale = 1.0f;
			shapeConstant = 0.0f;
			// With shapeConstant 0 and radiusScale 1, yScale = sqrt(1/1) = 1 and xScale = 1/1 = 1,
			// so sForward gives x = lon*cos(lat) and y = lat.
			yScale = Math.sqrt((shapeConstant + 1.0) / radiusScale);
			xScale = yScale / (shapeConstant + 1.0);
		}
	}

}
