/*
 * Transverse Mercator projection with a scale factor k. k is read from +k or +k_0 properties, a
 * stream field or a setter; it is written to streams and shown as +k in toString when not 1. The
 * sphere formulas are closed forms built on a logarithm and acos. The ellipsoid formulas are
 * truncated nested series that use the second eccentricity squared and the meridian arc.
 * updateDerivedConstants must rerun after any change to k, the ellipsoid or the center; the
 * constructors and setters all do so.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvTransverseMercatorProjection extends IlvProjection {

	/**
	 * Tolerance used near the poles and near the line where |cos(lat)*sin(lon)| reaches 1.
	 */
	private static final double epsilon = 1.0e-10;
	private static final double one = 1.0;
	private static final double half = 0.5;
	/**
	 * The fractions 1/6, 1/12, 1/20, 1/30, 1/42 and 1/56 used as series coefficients.
	 */
	private static final double oneSixth = 0.16666666666666666666666;
	private static final double oneTwelfth = 0.0833333333333333333;
	private static final double oneTwentieth = 0.05;
	private static final double oneThirtieth = 0.0333333333333333333;
	private static final double oneFortySecond = 0.023809523809523809524;
	private static final double oneFiftySixth = 0.0178571428571428571;

	private double scaleFactor = 1.0;
	/**
	 * For a sphere this is k and eastingScale is k/2; an ellipsoid leaves both untouched and sets
	 * only secondEccentricitySq and meridianArcAtOrigin.
	 */
	private double northingScale;
	private double eastingScale;
	private double secondEccentricitySq;
	/**
	 * Meridian arc from the equator to the central parallel; eForward subtracts it, and eInverse
	 * adds it back.
	 */
	private double meridianArcAtOrigin;

	public IlvTransverseMercatorProjection() {
		super(true, true, 1);
		this.scaleFactor = 1.0;
		updateDerivedConstants();
	}

	public IlvTransverseMercatorProjection(IlvInputStream inputStream)
			throws IlvReadFileException {
		super(inputStream);
		this.scaleFactor = inputStream.readDouble("scaleFactor");
		updateDerivedConstants();
	}

	IlvTransverseMercatorProjection(Properties params)
			throws IlvBadProjectionParameter {
		super(true, true, 1, params);
		// +k wins over +k_0; with neither, scaleFactor stays 1.0.
		String k = params.getProperty("+k");
		if (k == null) {
			k = params.getProperty("+k_0");
		}
		if (k != null) {
			this.scaleFactor = IlvStringProjectionFactory.parseNumber(k);
		}
		updateDerivedConstants();
	}

	public IlvTransverseMercatorProjection(
			IlvTransverseMercatorProjection transverseMercatorProjection) {
		super(transverseMercatorProjection);
		this.scaleFactor = transverseMercatorProjection.scaleFactor;
		updateDerivedConstants();
	}

	@Override
	public IlvProjection copy() {
		return new IlvTransverseMercatorProjection(this);
	}

	@Override
	protected void sForward(IlvCoordinate p)
			throws IlvToleranceConditionException {
		double b, cosphi;

		cosphi = Math.cos(p.y);
		// b = cos(lat)*sin(lon), and |b| = 1 makes the log below infinite; for example, lat 0 and
		// lon pi/2 give b = 1 and throw.
		b = cosphi * Math.sin(p.x);
		if (Math.abs(Math.abs(b) - one) <= epsilon) {
			throw new IlvToleranceConditionException();
		}

		// x = (k/2)*ln((1+b)/(1-b)); b = 0.5 gives 0.5*k*ln 3, about 0.549k.
		double x = eastingScale * Math.log((one + b) / (one - b));
		// c should be a cosine; values above 1 by at most 1e-10 are treated as rounding and give y
		// = 0, larger ones throw.
		double c = cosphi * Math.cos(p.x) / Math.sqrt(one - b * b);
		double y = 0.;

		double cAbs = Math.abs(c);
		if (cAbs >= 1.0) {
			if (cAbs - 1. > epsilon) {
				throw new IlvToleranceConditionException();
			}
			y = 0;
		} else {
			y = Math.acos(c);
		}

		// acos loses the sign, so it is restored from the latitude.
		if (p.y < 0) {
			y = -y;
		}

		// The central parallel is subtracted before scaling by k.
		y = northingScale * (y - getCentralParallel());

		p.x = x;
		p.y = y;
	}

	@Override
	protected void eForward(IlvCoordinate p)
			throws IlvToleranceConditionException {
		double c;
		double tan, t, al, als;
		double x, y;
		double sinphi, cosphi;

		sinphi = Math.sin(p.y);
		cosphi = Math.cos(p.y);
		// At a pole, tan is set to 0 rather than dividing by a vanishing cosine.
		tan = (Math.abs(cosphi) > epsilon) ? sinphi / cosphi : 0.;
		t = tan * tan;
		al = (cosphi * p.x);
		als = al * al;
		// als is taken from the undivided cos(lat)*lon before al is divided by sqrt(1 -
		// es*sin²lat), and both series depend on that order.
		al = al / Math.sqrt(1. - getEllipsoid().getES() * sinphi * sinphi);
		c = secondEccentricitySq * cosphi * cosphi;
		// x carries odd powers of al up to the seventh, evaluated inside out; at lon 0, al is 0 so
		// x = 0.
		x = scaleFactor
				* al
				* (one + oneSixth
						* als
						* (one - t + c + oneTwentieth
								* als
								* (5. + t * (t - 18.) + c * (14. - 58. * t)
										+ oneFortySecond * als
										* (61. + t * (t * (179. - t) - 479.)))));
		// At lon 0 every series term vanishes and y = k*(arc(lat) - meridianArcAtOrigin).
		y = scaleFactor
				* (getEllipsoid().meridianArc(p.y, sinphi, cosphi) - meridianArcAtOrigin
						+ sinphi * al * p.x * half
						* (one + oneTwelfth * als
								* (5. - t + c * (9. + 4. * c) + oneThirtieth * als
										* (61. + t * (t - 58.) + c * (270. - 330. * t)
												+ oneFiftySixth * als
												* (1385. + t * (t * (543. - t) - 3111.))))));
		p.x = x;
		p.y = y;
	}

	@Override
	protected void sInverse(IlvCoordinate p) {
		double con, cosphi;
		// lon holds e^(x/k), and lat then receives sinh(x/k) = (lon - 1/lon)/2.
		double lon = Math.exp(p.x / northingScale);
		double lat = half * (lon - (one / lon));
		con = getCentralParallel();
		con += p.y / northingScale;
		cosphi = Math.cos(con);
		// con is D = y/k + central parallel, then becomes asin(sqrt(sin²D/(1 + sinh²(x/k)))).
		con = Math.asin(Math.sqrt((one - cosphi * cosphi) / (one + lat * lat)));

		// sqrt drops the sign, so it is restored from y / k + lat_0.
		if (p.y / northingScale + getCentralParallel() < 0) {
			con = -con;
		}
		// Longitude is atan2(sinh(x/k), cos D), with the both-zero case returning 0.
		p.x = (lat == 0. && cosphi == 0.) ? 0. : Math.atan2(lat, cosphi);
		p.y = con;
	}

	@Override
	protected void eInverse(IlvCoordinate p)
			throws IlvToleranceConditionException {
		double lon;
		double lat;

		// The footpoint latitude comes from the origin arc plus y/k.
		double phi = meridianArcAtOrigin + (p.y / scaleFactor);
		phi = getEllipsoid().latitudeOfMeridianArc(phi);
		// At or past a pole the result is that pole, with its sign taken from y and longitude 0.
		if (Math.abs(phi) >= 1.5707963267948966) {
			lon = 0;
			lat = (p.y < 0) ? -1.5707963267948966 : 1.5707963267948966;
		} else {
			double c, tan, t, con, d, ds;
			double cosphi, sinphi;
			sinphi = Math.sin(phi);
			cosphi = Math.cos(phi);

			tan = (Math.abs(cosphi) > epsilon) ? sinphi / cosphi : 0.;
			c = secondEccentricitySq * cosphi * cosphi;
			con = 1 - getEllipsoid().getES() * sinphi * sinphi;
			// d is x*sqrt(1 - es*sin²phi)/k; its powers drive both series below.
			d = p.x * Math.sqrt(con) / scaleFactor;
			// con is reused and now holds (1 - es*sin²phi)*tan(phi) for the latitude correction.
			con = con * tan;
			t = tan * tan;
			ds = d * d;
			// Latitude subtracts a series in d² from the footpoint latitude.
			lat = phi - con * ds / (one - getEllipsoid().getES()) * half
					* (one - ds * oneTwelfth
							* (5. + t * (3. - 9. * c) + c * (1. - 4. * c) - ds
									* oneThirtieth
									* (61. + t * (90. - 252. * c + 45. * t) + 46. * c
											- ds * oneFiftySixth
											* (1385. + t * (3633. + t * (4095. + 1574. * t))))));
			// Longitude divides a series in d by cos(phi), which is nonzero inside this branch.
			lon = d * (one - ds * oneSixth
					* (one + 2. * t + c - ds * oneTwentieth
							* (5. + t * (28. + 24. * t + 8. * c) + 6. * c
									- ds * oneFortySecond
									* (61. + t * (662. + t * (1320. + 720. * t))))))
					/ cosphi;
		}
		p.x = lon;
		p.y = lat;
	}

	@Override
	public void setEllipsoid(IlvEllipsoid ellipsoid) {
		super.setEllipsoid(ellipsoid);
		updateDerivedConstants();
	}

	@Override
	public void setLLCenter(double meridian, double parallel) {
		super.setLLCenter(meridian, parallel);
		updateDerivedConstants();
	}

	private void updateDerivedConstants() {
		// A sphere updates only the two scales and an ellipsoid only the other two fields, so
		// switching between them leaves the unused pair at its old values.
		if (getEllipsoid().isSphere()) {
			northingScale = scaleFactor;
			eastingScale = half * northingScale;
		} else {
			secondEccentricitySq = getEllipsoid().getES()
					/ (one - getEllipsoid().getES());
			meridianArcAtOrigin = getEllipsoid().meridianArc(getCentralParallel(),
					Math.sin(getCentralParallel()),
					Math.cos(getCentralParallel()));
		}
	}

	public void setScaleFactor(double scale) {
		this.scaleFactor = scale;
		updateDerivedConstants();
	}

	public double getScaleFactor() {
		return scaleFactor;
	}

	@Override
	public void write(IlvOutputStream stream) throws IOException {
		super.write(stream);
		// Uses the field name that the stream constructor reads back.
		stream.write("scaleFactor", this.scaleFactor);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("+proj=" + "tmerc");
		// A k of 1.0 is the default and is left out of the string.
		if (this.scaleFactor != 1.0) {
			buffer.append(" +k=" + scaleFactor);
		}
		super.addDescription(buffer);
		return buffer.toString();
	}
}
