/*
 * Converts between geocentric Cartesian coordinates (X, Y, Z) and geodetic longitude, latitude and
 * height on the formatter's ellipsoid, which both constructors set to WGS84. Setting geodetic
 * values runs computeXYZ, setting Cartesian values runs computeGeodetic, and each clears
 * cachedString. toString lazily builds and caches the text "X:…", "Y:…", "Z:…" joined by the
 * output separator, and parse reads that same shape back. The geodetic getters throw while
 * cachedString is null, so after a point is set toString must run before they answer; parse calls
 * it itself.
 */
package ilog.views.maps;

import com.ibm.icu.text.DecimalFormat;
import com.ibm.icu.text.NumberFormat;
import com.ibm.icu.util.ULocale;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvICUDecimalFormatSymbolsFactory;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.util.StringTokenizer;


public class IlvGeocentricCoordinateFormater
    extends IlvAbstractCoordinateFormatter {
    /**
     * One static instance, shared by every formatter of this class, thrown by the geodetic getters
     * whenever cachedString is null.
     */
    private static IllegalStateException pointNotSetException =
        new IllegalStateException("A point must be specified first using either setLonLat or " +
                                  "setPointString methods");
    private double longitude = 0d;
    private double latitude = 0d;
    private double height = 0d;
    /**
     * Null means the Cartesian text must be rebuilt; it is also the "point set" flag checked by
     * getHeight, getLatitude and getLongitude.
     */
    private String cachedString = null;
    private double coordinateX = 0d;
    private double coordinateY = 0d;
    private double coordinateZ = 0d;
    
    private NumberFormat numberFormat;
    
    /**
     * Created on first use for the current locale and kept afterwards, so the precision applied by
     * setupFormatters persists across toString calls.
     */
    private NumberFormat getNumberFormat() {
		if (numberFormat == null) {
			numberFormat = IlvICUNumberFormatFactory.createInstance(IlvLocaleUtil.getCurrentULocale());
		}
		return numberFormat;
	}

    public IlvGeocentricCoordinateFormater() {
        super();
        setEllipsoid(IlvEllipsoid.WGS84);
        setCoordinatePrecision(2);
    }

    public IlvGeocentricCoordinateFormater(IlvInputStream is)
        throws IlvReadFileException {
        super(is);
        setEllipsoid(IlvEllipsoid.WGS84);
    }

    /**
     * Requires cachedString to be non-null; after setHeight, setLonLat or setXYZ it stays null
     * until toString runs.
     */
    public double getHeight() throws IllegalStateException {
        if (cachedString == null) {
            throw pointNotSetException;
        }
        else {
            return height;
        }
    }

    public double getLatitude() throws IllegalStateException {
        if (cachedString == null) {
            throw pointNotSetException;
        }
        else {
            return latitude;
        }
    }

    public double getLongitude() throws IllegalStateException {
        if (cachedString == null) {
            throw pointNotSetException;
        }
        else {
            return longitude;
        }
    }

    /**
     * Unlike the geodetic getters these never throw; before any point is set they return 0.
     */
    public double getX() {
        return coordinateX;
    }

    public double getY() {
        return coordinateY;
    }

    public double getZ() {
        return coordinateZ;
    }

    public void parse(String point)
        throws IllegalArgumentException
    {
        IllegalArgumentException badFormatException =
            new IllegalArgumentException("String representation is not valid");
        // Delimiters are ':' plus every character of the input separator, so "X:1;Y:2;Z:3" with a
        // ";" separator yields the six tokens X, 1, Y, 2, Z, 3.
        StringTokenizer st = new StringTokenizer(point, ":" + getInputSeparator());
        if (st.countTokens() != 6) {
            throw badFormatException;
        }
        try {
        	ULocale locale= IlvLocaleUtil.getCurrentULocale();
        	// Parsing follows the current locale's symbols, so grouping and decimal characters in
        	// the text must match that locale.
        	DecimalFormat ddf = new DecimalFormat("#,##0.##", IlvICUDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(locale));
            // Label tokens are read only to advance the tokenizer; their text is not checked.
            String xString = st.nextToken();
            String partOfXString = st.nextToken();
            double x = ddf.parse(partOfXString).doubleValue();
            String yString = st.nextToken();
            String partOfYString = st.nextToken();
            double y = ddf.parse(partOfYString).doubleValue();
            String zString = st.nextToken();
            String partOfZString = st.nextToken();
            double z = ddf.parse(partOfZString).doubleValue();
            setXYZ(x, y, z);
            // Rebuilds cachedString so the geodetic getters return the parsed point instead of
            // throwing.
            toString();
        }
        catch (Exception ise) {
            throw badFormatException;
        }
    }

    public void setHeight(double height) {
        this.height = height;
        computeXYZ();
    }

    /**
     * Angles are radians, since computeXYZ passes them straight to Math.cos and Math.sin.
     */
    public void setLonLat(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        computeXYZ();
    }

    public void setXYZ(double coordinateX, double coordinateY, 
                       double coordinateZ) {
        this.coordinateX = coordinateX;
        this.coordinateY = coordinateY;
        this.coordinateZ = coordinateZ;
        // Longitude, latitude and height are recomputed here, but cachedString is cleared
        // afterwards, so the getters still need a toString call.
        computeGeodetic();
        cachedString = null;
    }

    public String toString() {
        if (cachedString == null) {
            String outputSeparator = getOutputSeparator();
            
            NumberFormat nf = getNumberFormat();
            
            cachedString = "X:" + 
            	nf.format(coordinateX)+
            	outputSeparator + "Y:" + 
            	nf.format(coordinateY) +
            	outputSeparator + "Z:" + 
            	nf.format(coordinateZ);
        }
        return cachedString;
    }

    /**
     * Computes geodetic values from X, Y, Z in one pass without iteration: lambda comes from atan2
     * of Y and X, phi from Z and horizontal-distance terms corrected with the semi-axes and
     * eccentricity squared, and N is the prime vertical radius at phi. For X=a, Y=0, Z=0: r=a,
     * st=0, ct=1, hr=a(1-e2), sPhi=0, cPhi=1, so lambda=0, phi=0, N=a and alt=0. At the origin d
     * is 0 and the results are NaN.
     */
    private void computeGeodetic() {
        double b = getEllipsoid().getB();
        double a = getEllipsoid().getA();
        double e2 = getEllipsoid().getES();
        double a2 = a*a;
        double b2 = b*b;
        double ep2 = e2*a2/b2;
        double r2 = coordinateX*coordinateX + coordinateY*coordinateY;
        double r = Math.sqrt(r2);
        double Az = coordinateZ*1.0026;
        double d = Math.sqrt(Az*Az + r2);
        double st = Az/d;
        double ct = r/d;
        double hz = coordinateZ + b*ep2*(st*st*st);
        double hr = r - a*e2*(ct*ct*ct);
        double h = Math.sqrt(hz*hz + hr*hr);
        double sPhi = hz/h;
        double cPhi = hr/h;
        double lambda = Math.atan2(coordinateY,coordinateX);
        double phi = Math.atan(sPhi/cPhi);
        double N = a/Math.sqrt(1 - e2*(sPhi*sPhi));
        double alt;
        // Height comes from the horizontal distance while |cPhi| is at or above the threshold and
        // from Z otherwise, so the division is never by a small cosine; the last branch divides by
        // sPhi instead.
        if (cPhi >= 0.3826834323650898) {
            alt = r/cPhi - N;
        } else if (cPhi <= -0.3826834323650898) {
            alt = r/-cPhi - N;
        } else {
            alt = coordinateZ/sPhi + N*(e2-1);
        }
        this.longitude = lambda;
        this.latitude = phi;
        this.height = alt;
    }

    /**
     * Uses the stored radians and height: with longitude 0, latitude 0 and height 0, N=a, giving
     * X=a, Y=0, Z=0.
     */
    private void computeXYZ() {
        double lambdaC = this.longitude;
        double phiC = this.latitude;
        double cosPhi = Math.cos(phiC);
        double sinPhi = Math.sin(phiC);
        double a = getEllipsoid().getA();
        double e2 = getEllipsoid().getES();
        double N = a/Math.sqrt(1 - e2*(sinPhi*sinPhi));
        coordinateX = (N+height)*cosPhi*Math.cos(lambdaC);
        coordinateY = (N+height)*cosPhi*Math.sin(lambdaC);
        coordinateZ = (N*(1 - e2) + height)*sinPhi;
        cachedString = null;
    }

    /**
     * Sets both minimum and maximum fraction digits to the precision, so every coordinate prints
     * with exactly that many decimals.
     */
    protected void setupFormatters() {
    	NumberFormat nf = getNumberFormat();
    	nf.setMaximumFractionDigits(getPrecision());
    	nf.setMinimumFractionDigits(getPrecision());
    }

    /**
     * Always throws; this formatter produces no angle text.
     */
    public String getAngleString(double angle) throws UnsupportedOperationException{
        throw new UnsupportedOperationException(getClass()+ " does not support getAngleString ");
    }

    /**
     * Adds no fields of its own: two formatters of this type are equal exactly when the superclass
     * comparison says so.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof IlvGeocentricCoordinateFormater) {
            if (!super.equals(o)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
