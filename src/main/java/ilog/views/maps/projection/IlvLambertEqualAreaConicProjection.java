package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

/**
 * This class represents the Lambert Equal Area Conic projection.
 * This projection is an Albers Equal Area Conic projection with 90 degrees latitude
 * (north or south) as the second secant latitude parameter.
 * By default, the first standard parallel is 0 and the second is on the north
 * pole.
 */
public class IlvLambertEqualAreaConicProjection extends IlvAlbersEqualAreaProjection {
    /**
     * Records which pole is the second secant latitude. setSecantLatitudes and setSouth keep it
     * matched to the stored latitude.
     */
    private boolean south = false;

    /**
     * Creates an instance of the Lambert Equal Area Conic projection.
     */
    public IlvLambertEqualAreaConicProjection() {
        // Calls the superclass setter directly. The exception cannot be reported from this
        // constructor and is dropped.
        try {
            super.setSecantLatitudes(new IlvCoordinate(0,
                                                       1.5707963267948966));
        } catch (IlvBadProjectionParameter ex) { }
    }

    /**
     * Creates an instance of the Lambert Equal Area Conic projection.
     * @param firstStandardParallel The first secant latitude.
     * @param south True if the second latitude of the projection is the
     * South Pole (-90 degrees), false if this latitude is the North Pole
     * (90 degrees).
     * @throws IlvBadProjectionParameter if a parameter of the projection is out of range.
     */
    public IlvLambertEqualAreaConicProjection(double firstStandardParallel, boolean south)
        throws IlvBadProjectionParameter {
        super(firstStandardParallel,
              poleLatitude(south));
        // Set after super(), since no field can be assigned before it. The pole latitude passed up
        // already matches.
        this.south = south;
    }

    IlvLambertEqualAreaConicProjection(Properties p) throws IlvBadProjectionParameter {
        super(p);
        // Only the presence of the key counts; its value is ignored.
        if (p.containsKey("+south"))
            setSouth(true);
        else
            setSouth(false);
    }

    public IlvLambertEqualAreaConicProjection(IlvInputStream input) throws IlvReadFileException {
        super(input);
        // Read after the superclass data, matching write. setSouth then reapplies the pole to the
        // loaded latitudes.
        boolean south = input.readBoolean("south");
        try{
            setSouth(south);
        } catch (IlvBadProjectionParameter e){}
    }

    public IlvLambertEqualAreaConicProjection(IlvLambertEqualAreaConicProjection source) {
        super(source);
        try{
            setSouth(source.south);
        } catch (IlvBadProjectionParameter e){}
    }

    public IlvProjection copy() {
        return new IlvLambertEqualAreaConicProjection(this);
    }

    /**
     * Returns <code>true</code> if the second latitude of the projection is the
     * South Pole (-90 degrees).
     * @return <code>true</code> if the second latitude of the projection is the
     * South Pole.
     */
    public boolean isSouth() {
        return south;
    }

    /**
     * Sets the south/north pole as the second latitude of the projection.
     * @param south <code>true</code> if the second latitude of the projection is the
     * South Pole (-90 degrees).
     * @throws IlvBadProjectionParameter if a parameter of the projection is out of range.
     */
    public void setSouth(boolean south) throws IlvBadProjectionParameter {
        // Calls the superclass setter, so the flag just set is not derived again from the
        // latitude.
        this.south = south;
        IlvCoordinate c = getSecantLatitudes();
        c.y = poleLatitude(this.south);
        super.setSecantLatitudes(c);
    }

    /**
     * Sets the secant latitudes of the projection.
     * The second latitude is forced to be either -90 or 90 degrees.
     * @param lats the secant latitudes of the projection.
     * @throws IlvBadProjectionParameter if a parameter of the projection is out of range.
     */
    public void setSecantLatitudes(IlvCoordinate lats)
        throws IlvBadProjectionParameter {
        // A value within 1e-8 of a pole snaps to it exactly and sets the flag. Any other second
        // latitude is replaced by the current pole, so only the first latitude is free. The forced
        // value is written back into the caller's coordinate.
        if (Math.abs(lats.y - 1.5707963267948966) < 1e-08) {
            lats.y = 1.5707963267948966;
            south = false;
        } else if (Math.abs(lats.y + 1.5707963267948966) < 1e-08) {
            lats.y = - 1.5707963267948966;
            south = true;
        }
        else
            lats.y = poleLatitude(south);
        super.setSecantLatitudes(lats);
    }

    /**
     * Returns pi/2 for north and -pi/2 for south.
     */
    private static double poleLatitude(boolean south) {
        double result = 1.5707963267948966;
        if (south)
            result = -result;
        return result;
    }

    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        output.write("south", south);
    }

    /**
     * Returns a textual representation of this projection, in the PROJ parameter format.
     * @return A textual representation of this projection.
     */
    public String toString(){
      StringBuffer buffer = new StringBuffer();
      buffer.append("+proj=leac");
      if (isSouth())
        buffer.append(" +south");
      addDescription(buffer);
      return buffer.toString();
    }
}
