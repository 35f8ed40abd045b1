/*
 * Converts longitude and latitude in radians to planar coordinates on a Lambert conformal cone and
 * back, using the sphere formulas (sForward, sInverse) when the ellipsoid's ES is zero and the
 * ellipsoid formulas (eForward, eInverse) otherwise. The cone fields k, k0 and F are shared by all
 * four transforms, so every constructor and every setter that changes the secant latitudes, the
 * centre or the ellipsoid ends by calling computeParameters. The scale factor is kept apart from
 * those fields: it multiplies forward output and divides inverse input. It is saved by write, read
 * back by the stream constructor and emitted by toString as +k_0.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the Lambert Conformal Conic projection.
 * By default, the parallels are 33N and 45N.
 */
public class IlvLambertConformalConicProjection extends IlvConicProjection {
    /**
     * Offset that forward subtracts the rotated radius from to get y; it is zero when the central
     * parallel is a pole.
     */
    private double F;
    /**
     * Exponent on the latitude term and multiplier on the longitude; a negative value flips the
     * cone for southern parallels.
     */
    private double k;
    /**
     * Radius scale applied to the latitude term in forward and inverse.
     */
    private double k0;
    private double scaleFactor = 1.0;

    /**
     * The parallels are passed to the constructor first, so the cone is computed once from them
     * and once more by each later setter that calls computeParameters. If any step throws, the
     * exception is dropped and the projection is returned null or only partly configured.
     */
    public final static IlvLambertConformalConicProjection BELGIUM() {
        IlvLambertConformalConicProjection proj = null;
        try {
            IlvEllipsoidCollection coll = IlvEllipsoidCollection.GetKernelCollection();

            proj = new IlvLambertConformalConicProjection(IlvProjectionUtil.DMSToRadian("49D50'00.00204\"N"),
                         IlvProjectionUtil.DMSToRadian("51D10'00.00204\"N"));
            proj.setEllipsoid(coll.getEllipsoid("intl"));
            proj.setCentralMeridian(IlvProjectionUtil.DMSToRadian("4D22'02.95200\""));
            proj.setCentralParallel(IlvProjectionUtil.DMSToRadian("90D00'00\""));
            proj.setFalseEasting(150000.013);
            proj.setFalseNorthing(5400088.438);
        } catch (Exception exc) {}

        return proj;
    }

    /**
     * Assigns the latitudes directly and then calls computeParameters itself, because it does not
     * go through setSecantLatitudes.
     */
    public IlvLambertConformalConicProjection() {
        super(true, true, 1);
        secantLatitudes.x = IlvProjectionUtil.DegreeToRadian(33);
        secantLatitudes.y = IlvProjectionUtil.DegreeToRadian(45);
        computeParameters();
    }

    /**
     * setSecantLatitudes already calls computeParameters, so no further call is made here.
     */
    public IlvLambertConformalConicProjection(double parallel1, double parallel2)
        throws IlvBadProjectionParameter {
        super(true, true, 1);

        IlvCoordinate c = new IlvCoordinate(parallel1, parallel2);
        setSecantLatitudes(c);
    }

    public IlvLambertConformalConicProjection(IlvInputStream input) throws IlvReadFileException {
        super(input);

        // This must be read after super(input), because write stores scaleFactor after the
        // superclass fields.
        scaleFactor = input.readDouble("scaleFactor");
        computeParameters();
    }

    IlvLambertConformalConicProjection(Properties p) throws IlvBadProjectionParameter {
        super(true, true, 1, p);

        // +k_0 takes precedence over +k, and the default of 1.0 is kept when neither key is
        // present.
        String par = p.getProperty("+k_0");
        if (par == null)
            par = p.getProperty("+k");
        if (par != null)
            scaleFactor = IlvStringProjectionFactory.parseNumber(par);

        computeParameters();
    }

    public IlvLambertConformalConicProjection(IlvLambertConformalConicProjection p) {
        super(p);

        scaleFactor = p.scaleFactor;
        // Rebuilds k, k0 and F from the copied settings instead of copying them.
        computeParameters();
    }

    public IlvProjection copy() {
        return new IlvLambertConformalConicProjection(this);
    }

    protected void sForward(IlvCoordinate lp)
        throws IlvToleranceConditionException {
        double rho;

        // Within 1e-10 of either pole the radius is zero; a pole on the side facing away from the
        // cone apex (lp.y times k at or below zero) cannot be projected.
        if (Math.abs(Math.abs(lp.y) - 1.5707963267948966) < 1e-10) {
            if (lp.y * k <= 0)
                throw new IlvToleranceConditionException();

            rho = 0;
        } else
            rho = k0 * Math.pow(Math.tan(0.7853981633974483 + 0.5 * lp.y), -k);

        // The longitude is multiplied by k to get the angle around the apex before the polar
        // radius is turned into x and y.
        lp.x *= k;
        double x = getScaleFactor() * (rho * Math.sin(lp.x));
        double y = getScaleFactor() * (F - rho * Math.cos(lp.x));
        lp.x = x;
        lp.y = y;
    }


    protected void eForward(IlvCoordinate lp)
        throws IlvToleranceConditionException {
        double rho;

        if (Math.abs(Math.abs(lp.y) - 1.5707963267948966) < 1e-10) {
            if (lp.y * k <= 0)
                throw new IlvToleranceConditionException();
            rho = 0;
        } else
            rho = k0 * Math.pow(IlvProjectionUtil.isometricTerm(lp.y,
                                                                Math.sin(lp.y),
                                                                getEllipsoid().getEccentricity()),
                                k);

        lp.x *= k;
        double x = getScaleFactor() * (rho * Math.sin(lp.x));
        double y = getScaleFactor() * (F - rho * Math.cos(lp.x));
        lp.x = x;
        lp.y = y;
    }


    protected void sInverse(IlvCoordinate xy)
        throws IlvToleranceConditionException {
        // Removes the scale first and measures y from the apex at F, which undoes the forward step
        // in reverse order.
        xy.x = xy.x / getScaleFactor();
        xy.y = xy.y / getScaleFactor();
        xy.y = F - xy.y;
        double rho = IlvProjectionUtil.hypot(xy.x, xy.y);
        double lp_x = 0;
        double lp_y = 0;
        if (rho != 0) {
            // For a southern cone the radius and both coordinates are negated, so that atan2 and
            // the power work on the same frame the forward pass used.
            if (k < 0) {
                rho = -rho;
                xy.x = -xy.x;
                xy.y = -xy.y;
            }
            // Example: when rho equals k0 the ratio is 1, giving 2 times pi/4 minus pi/2, which is
            // latitude 0, as in the forward example.
            lp_y = 2 * Math.atan(Math.pow(k0 / rho, 1 / k)) - 1.5707963267948966;
            lp_x = Math.atan2(xy.x, xy.y) / k;
        } else {
            lp_x = 0;
            lp_y = (k > 0) ? 1.5707963267948966 : -1.5707963267948966;
        }
        xy.x = lp_x;
        xy.y = lp_y;
    }


    protected void eInverse(IlvCoordinate xy)
        throws IlvToleranceConditionException {
        xy.x = xy.x / getScaleFactor();
        xy.y = xy.y / getScaleFactor();
        xy.y = F - xy.y;
        double rho = IlvProjectionUtil.hypot(xy.x, xy.y);
        double lp_x = 0;
        double lp_y = 0;
        if (rho != 0) {
            if (k < 0) {
                rho = -rho;
                xy.x = -xy.x;
                xy.y = -xy.y;
            }
            // inversePhi2 recovers the latitude from the radius ratio and the eccentricity.
            lp_y = IlvProjectionUtil.inversePhi2(Math.pow(rho / k0, 1 / k),
                                                 getEllipsoid().getEccentricity());
            lp_x = Math.atan2(xy.x, xy.y) / k;
        } else {
            lp_x = 0;
            lp_y = (k > 0) ? 1.5707963267948966 : -1.5707963267948966;
        }
        xy.x = lp_x;
        xy.y = lp_y;
    }

    public void setLLCenter(double lon0, double clat) {
        super.setLLCenter(lon0, clat);
        computeParameters();
    }

    public void setSecantLatitudes(IlvCoordinate lats)
        throws IlvBadProjectionParameter {
        super.setSecantLatitudes(lats);
        computeParameters();
    }

    public void setEllipsoid(IlvEllipsoid ell) {
        super.setEllipsoid(ell);
        computeParameters();
    }


    /**
     * Recomputes the cone constant and radius terms from the secant latitudes,
     * the central parallel and the ellipsoid.
     */
    private void computeParameters() {
        // With equal parallels (within 1e-10) the cone is tangent and k stays as sin of the first
        // parallel; only the secant case replaces it with a log ratio.
        k = Math.sin(secantLatitudes.x);
        double ts1 = k;
        double m1 = Math.cos(secantLatitudes.x);
        boolean secant = Math.abs(secantLatitudes.x - secantLatitudes.y) >= 1e-10;

        // Nonzero ES selects the ellipsoid terms; the sphere branch below uses cos and tan of the
        // parallels.
        if (getEllipsoid().getES() != 0) {
            double r_m = IlvProjectionUtil.primeVerticalRadius(ts1,
                                                               m1,
                                                               getEllipsoid().
                                                               getES());
            double r = IlvProjectionUtil.isometricTerm(secantLatitudes.x,
                                                       ts1,
                                                       getEllipsoid().
                                                       getEccentricity());
            if (secant) {
                ts1 = Math.sin(secantLatitudes.y);
                k = Math.log(r_m / IlvProjectionUtil.
                              primeVerticalRadius(ts1, Math.cos(secantLatitudes.y),
                                                  getEllipsoid().getES()));
                k /= Math.log(r /
                               IlvProjectionUtil.isometricTerm(secantLatitudes.y,
                                                               ts1,
                                                               getEllipsoid().
                                                               getEccentricity()));
            }

            F = r_m * Math.pow(r, -k) / k;
            k0 = F;
            // A central parallel at a pole gives F = 0, so the pole is taken as the y origin.
            if (Math.abs(Math.abs(getCentralParallel()) - 1.5707963267948966) <
                1e-10)
                F = 0;
            else
                F *= Math.pow(IlvProjectionUtil.isometricTerm(getCentralParallel(),
                                                              Math.sin(getCentralParallel()),
                                                              getEllipsoid().
                                                              getEccentricity()), k);
        } else {
            if (secant)
                k = Math.log(m1 / Math.cos(secantLatitudes.y)) / (Math.log(Math.tan(0.7853981633974483 + 0.5 * secantLatitudes.y) /
                                                              Math.tan(0.7853981633974483 +
                                                                          0.5
                                                                          * secantLatitudes.x)));
            k0 = m1 *
                    Math.pow(Math.tan(0.7853981633974483 + 0.5 * secantLatitudes.x), k) /
                    k;
            if (Math.abs(Math.abs(getCentralParallel()) - 1.5707963267948966) <
                1e-10)
                F = 0;
            else
                F = k0 * Math.pow(Math.tan(0.7853981633974483 + 0.5 * getCentralParallel()), -k);
        }
    }

    /**
     * Sets the scale factor of this projection.
     * @param scaleFactor the new scale factor.
     */
    public void setScaleFactor(double scaleFactor) {
        // No call to computeParameters is needed, because the scale is applied only inside the
        // four transforms.
        this.scaleFactor = scaleFactor;
    }

    /**
     * Returns the scale factor of this projection.
     * @return the scale factor.
     */
    public double getScaleFactor() {
        return scaleFactor;
    }

    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write("scaleFactor", scaleFactor);
    }

    /**
     * Returns a textual representation of this projection, in the PROJ parameter format.
     * @return A textual representation of this projection.
     */
    public String toString(){
      StringBuffer buffer = new StringBuffer();
      buffer.append("+proj=lcc");
      // The value is left out at 1.0, which the Properties constructor restores as the default
      // when the key is missing.
      if (scaleFactor!=1.0)
        buffer.append(" +k_0="+scaleFactor);
      super.addDescription(buffer);
      return buffer.toString();
    }
}
