package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the Wagner IV projection.
 * 
 */
public class IlvWagner4Projection extends IlvProjection {
  /**
   * Newton stops after at most 10 steps, or once a step is smaller than 1e-7 radians.
   */
  private final static int maxIterations = 10;
  private final static double tolerance = 1e-7;

  private final static double piOverThree = Math.PI / 3.0;
  private final static double twoPiOverThree = Math.PI * 2.0 / 3.0;

  private final static double sinPiOverThree = Math.sin(piOverThree);

  private final static double scaleFactorA = Math.sqrt(Math.PI * 2.0
      * sinPiOverThree / (twoPiOverThree + Math.sin(twoPiOverThree)));

  private final static double xScale = 2.0 * scaleFactorA / Math.PI;
  private final static double yScale = scaleFactorA / sinPiOverThree;

  /**
   * K = 2PI/3 + sin(2PI/3), about 2.0944 + 0.8660 = 2.9604. It is the largest value of theta +
   * sin(theta), so K*sin(phi) stays in range.
   */
  private final static double areaConstant = twoPiOverThree + Math.sin(twoPiOverThree);

  /**
   * Creates a default Wagner IV projection.
   */
  public IlvWagner4Projection() {
    super(false, true, 2);
  }

  /**
   * Internal constructor.
   */
  IlvWagner4Projection(Properties props) throws IlvBadProjectionParameter {
    super(false, true, 2, props);
  }

  /**
   * Creates a projection and initializes it with the description contained in
   * the specified input stream.
   * 
   * @param is
   *          The input stream to be read to initialize the projection.
   * @exception ilog.views.io.IlvReadFileException
   *              Exception thrown if the initialization of the projection
   *              fails.
   */
  public IlvWagner4Projection(IlvInputStream is) throws IlvReadFileException {
    super(is);
  }

  /**
   * Makes a duplicate of an existing projection.
   * 
   * @param other
   *          The existing projection.
   */
  public IlvWagner4Projection(IlvWagner4Projection other) {
    super(other);
  }

  public IlvProjection copy() {
    return new IlvWagner4Projection(this);
  }

  protected void sForward(IlvCoordinate point) {
    double phi = point.y;
    double lambda = point.x;

    // here we find the theta such as 
    // theta + sin(theta) = K sin(phi) with K = areaConstant
    // now the Newton problem: f(theta) = theta + sin(theta) - K sin(phi)
    // f'(theta) = 1 + cos(theta) 
    // the Newton iterating function is thus:
    // theta_next = theta - f(theta) / f'(theta)

    
    double im = areaConstant * Math.sin(phi); 
    // phi is reused as the Newton unknown, which is twice the auxiliary angle. The latitude itself
    // is the starting guess.
    int iter = maxIterations;
    do {
      double deltaPhi;
      phi -= deltaPhi = (phi + Math.sin(phi) - im) / (1.0 + Math.cos(phi));
      if (Math.abs(deltaPhi) < tolerance) {
        break;
      }
    } while (--iter != 0);
    // iter reaches 0 only when no step got below the tolerance, which happens near the poles where
    // 1 + cos(theta) goes to 0. The half angle is then set straight to +-PI/2, so this branch
    // skips the halving.
    if (iter == 0) {
      phi = (phi < 0.) ? -Math.PI / 2.0 : Math.PI / 2.0;
    } else {
      // Halving gives the auxiliary angle that x and y are built from.
      phi *= 0.5;
    }
    point.x = xScale * lambda * Math.cos(phi);
    point.y = yScale * Math.sin(phi);
  }

  protected void sInverse(IlvCoordinate point)
      throws IlvToleranceConditionException {
    double theta = IlvProjectionUtil.asinClamped((point.y) / yScale);
    // lambda must use the cosine of the half angle, so this runs before the doubling on the next
    // line.
    double lambda = (point.x) / (xScale * Math.cos(theta));
    theta += theta;
    double phi = IlvProjectionUtil.asinClamped((theta + Math.sin(theta))	/ areaConstant);
    // The limit is PI plus 1e-5. It rejects points outside the longitude range, including the
    // infinite lambda produced when cos(theta) is 0.
    if (Math.abs(lambda) > 3.141602653589793) {
       throw new IlvToleranceConditionException();
    }
    point.x = lambda;
    point.y = phi;
  }

  public void setEllipsoid(IlvEllipsoid ellipsoid) {
    super.setEllipsoid(ellipsoid);
  }

  public void write(IlvOutputStream os) throws IOException {
    super.write(os);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("+proj=wag4");
    super.addDescription(sb);
    return sb.toString();
  }
}
