/*
 * Builds, once at construction, the chain of transforms that turns coordinates of a source system
 * into those of a target system, and applies that chain in place. Each system is reduced to a list
 * of steps down to geodetic radians and meters on its datum. The source list is kept as is, a
 * datum shift is added when needed, and the target list is inverted and appended in reverse order.
 * Only the two systems are saved; reading rebuilds the steps, and getInverse does the same with
 * the systems swapped.
 */
package ilog.views.maps.srs.coordtrans;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The transformation of coordinates from a source coordinate system to a target one.
 * <p>
 * Coordinates go from the source system to geodetic coordinates on its datum (longitude
 * and latitude in radians from Greenwich, height in meters), through a datum shift when
 * both datums are known and not equivalent, then to the target system. A transformation from or to
 * a <code>null</code> system, or between equal systems, leaves coordinates unchanged.
 * <p>
 * The transformation is itself its mathematical transform ({@link #getTransform}), and is
 * saved with its two systems.
 */
public class IlvCoordinateTransformation extends IlvMathTransform implements IlvPersistentObject {

    private final IlvCoordinateSystem sourceCS;
    private final IlvCoordinateSystem targetCS;
    /** The steps, or null for the identity. */
    private final IlvMathTransform steps;

    private IlvCoordinateTransformation(IlvCoordinateSystem sourceCS, IlvCoordinateSystem targetCS) {
        this.sourceCS = sourceCS;
        this.targetCS = targetCS;
        // Steps are computed here once; transform only replays them and never looks at the systems
        // again.
        this.steps = makeSteps(sourceCS, targetCS);
    }

    /**
     * Reads a transformation from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If the transformation cannot be read.
     */
    public IlvCoordinateTransformation(IlvInputStream stream) throws IlvReadFileException {
        // Reads the source and then the target, the order in which write stores them, and rebuilds
        // the steps through the private constructor.
        this((IlvCoordinateSystem)stream.readPersistentObject("sourceCS"),
             (IlvCoordinateSystem)stream.readPersistentObject("targetCS"));
    }

    public void write(IlvOutputStream stream) throws IOException {
        stream.write("sourceCS", sourceCS);
        stream.write("targetCS", targetCS);
    }

    /**
     * Creates the transformation between two coordinate systems.
     * @param sourceCS The source system, or <code>null</code>.
     * @param targetCS The target system, or <code>null</code>.
     * @return The transformation, or <code>null</code> if a system is of an unknown kind.
     */
    public static IlvCoordinateTransformation CreateTransformation(IlvCoordinateSystem sourceCS,
                                                                   IlvCoordinateSystem targetCS) {
        // An unknown kind returns null rather than throwing, so callers must check the result.
        if (!isKnown(sourceCS) || !isKnown(targetCS))
            return null;
        return new IlvCoordinateTransformation(sourceCS, targetCS);
    }

    private static boolean isKnown(IlvCoordinateSystem cs) {
        // Null counts as known because makeSteps treats a null system as the identity.
        return cs == null || cs instanceof IlvGeographicCoordinateSystem
            || cs instanceof IlvProjectedCoordinateSystem || cs instanceof IlvGeocentricCoordinateSystem;
    }

    /** Returns the source coordinate system. */
    public IlvCoordinateSystem getSourceCS() {
        return sourceCS;
    }

    /** Returns the target coordinate system. */
    public IlvCoordinateSystem getTargetCS() {
        return targetCS;
    }

    /** Returns the mathematical transform of this transformation, which is this object. */
    public IlvMathTransform getTransform() {
        return this;
    }

    /** Returns the transformation from the target system to the source system. */
    @Override
    public IlvCoordinateTransformation getInverse() {
        // The steps are built again from the swapped systems, not obtained by inverting this
        // chain.
        return new IlvCoordinateTransformation(targetCS, sourceCS);
    }

    @Override
    public IlvCoordinate transform(IlvCoordinate src, IlvCoordinate dst)
        throws IlvCoordinateTransformationException {
        dst = init(src, dst);
        // Null steps mean the identity, so the result is just the copy of src.
        return steps == null ? dst : steps.transform(dst, dst);
    }

    private static IlvMathTransform makeSteps(IlvCoordinateSystem s, IlvCoordinateSystem t) {
        // Null or equal systems need no steps; equality uses the systems' own equals, which for
        // projected systems ignores their names.
        if (s == null || t == null || s.equals(t))
            return null;
        List<IlvMathTransform> list = toGeodetic(s);
        IlvHorizontalDatum d1 = getDatum(s), d2 = getDatum(t);
        if (d1 != null && d2 != null && !d1.equivalent(d2))
            list.add(new IlvDatumShiftTransform(d1, d2));
        List<IlvMathTransform> back = toGeodetic(t);
        // The target steps lead to geodetic coordinates, so they are inverted and taken last
        // first; a geographic source in degrees and a projected target on Greenwich give
        // [degrees-to-radians step, forward projection].
        for (int i = back.size() - 1; i >= 0; i--)
            list.add(back.get(i).getInverse());
        // The list is empty only when both systems are geographic in radians from Greenwich with
        // unit heights and need no datum shift.
        if (list.isEmpty())
            return null;
        return list.size() == 1 ? list.get(0) : new IlvConcatenatedTransform(list.toArray(new IlvMathTransform[0]));
    }

    /** Returns the steps from a system to geodetic coordinates on its datum. */
    private static List<IlvMathTransform> toGeodetic(IlvCoordinateSystem cs) {
        List<IlvMathTransform> list = new ArrayList<IlvMathTransform>();
        if (cs instanceof IlvProjectedCoordinateSystem) {
            IlvProjectedCoordinateSystem pcs = (IlvProjectedCoordinateSystem)cs;
            // The inverse projection gives longitudes counted from the system's prime meridian, in
            // radians.
            list.add(new IlvProjectionTransform(pcs.getProjection(), true));
            double m = getMeridian(pcs.getGeographicCoordinateSystem());
            // Adds the meridian to reach Greenwich; a meridian of 90 degrees turns x into x + π/2.
            if (m != 0)
                list.add(new IlvUnitMeridianTransform(1, m, 1));
        } else if (cs instanceof IlvGeographicCoordinateSystem) {
            IlvGeographicCoordinateSystem gcs = (IlvGeographicCoordinateSystem)cs;
            // Radians per unit of the first axis; for degrees k is π/180, so 45 becomes π/4.
            double k = ((IlvAngularUnit)gcs.getUnit(0)).getRadiansPerUnit();
            double m = getMeridian(gcs);
            // Only a three-axis system has a height unit; otherwise heights are left as they are.
            double h = gcs.getDimension() == 3 ? ((IlvLinearUnit)gcs.getUnit(2)).getMetersPerUnit() : 1;
            if (k != 1 || m != 0 || h != 1)
                list.add(new IlvUnitMeridianTransform(k, m, h));
        } else {
            // The remaining kind that CreateTransformation admits is geocentric; its X, Y, Z go
            // back to geodetic coordinates through the ellipsoid of the datum and the system's
            // linear unit.
            IlvGeocentricCoordinateSystem gcs = (IlvGeocentricCoordinateSystem)cs;
            list.add(new IlvGeocentricTransform(gcs.getHorizontalDatum().getEllipsoid(),
                                                gcs.getLinearUnit().getMetersPerUnit(), false));
        }
        return list;
    }

    private static double getMeridian(IlvGeographicCoordinateSystem gcs) {
        IlvMeridian m = gcs.getPrimeMeridian();
        // A missing meridian counts as Greenwich.
        return m == null ? 0 : m.getUnit().toRadians(m.getLongitude());
    }

    private static IlvHorizontalDatum getDatum(IlvCoordinateSystem cs) {
        if (cs instanceof IlvProjectedCoordinateSystem)
            return ((IlvProjectedCoordinateSystem)cs).getGeographicCoordinateSystem().getDatum();
        if (cs instanceof IlvGeographicCoordinateSystem)
            return ((IlvGeographicCoordinateSystem)cs).getDatum();
        return ((IlvGeocentricCoordinateSystem)cs).getHorizontalDatum();
    }
}
