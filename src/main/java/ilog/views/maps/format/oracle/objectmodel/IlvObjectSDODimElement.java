/*
 * An immutable description of one dimension of a spatial layer, read and written under the keys
 * dimName, lowerBound, upperBound and tolerance. IlvDefaultObjectSDOTileLoader finds the x and y
 * positions within a point's ordinates by matching getDimName case-insensitively against its
 * configured names, so the position of an element in the metadata array matters as well as its
 * name.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * One dimension of an Oracle Spatial layer (an SDO_DIM_ELEMENT of its DIMINFO): its name, lower
 * and upper bounds and tolerance.
 */
public class IlvObjectSDODimElement implements IlvPersistentObject {
    private final String dimName;
    private final double lowerBound;
    private final double upperBound;
    private final double tolerance;

    public IlvObjectSDODimElement(String dimName, double lowerBound,
                                  double upperBound, double tolerance) {
        this.dimName = dimName;
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.tolerance = tolerance;
    }

    /**
     * Reads a dimension element from a stream.
     */
    public IlvObjectSDODimElement(IlvInputStream is) throws IlvReadFileException {
        dimName = is.readString("dimName");
        lowerBound = is.readDouble("lowerBound");
        upperBound = is.readDouble("upperBound");
        tolerance = is.readDouble("tolerance");
    }

    public void write(IlvOutputStream os) throws IOException {
        os.write("dimName", dimName);
        os.write("lowerBound", lowerBound);
        os.write("upperBound", upperBound);
        os.write("tolerance", tolerance);
    }

    public String getDimName() {
        return dimName;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public double getUpperBound() {
        return upperBound;
    }

    public double getTolerance() {
        return tolerance;
    }

    @Override
    public String toString() {
        // Prints the four values between brackets separated by " ; ", e.g. [X ; -180.0 ; 180.0 ;
        // 0.005].
        return "[" + dimName + " ; " + lowerBound + " ; " + upperBound + " ; " + tolerance + "]";
    }
}
