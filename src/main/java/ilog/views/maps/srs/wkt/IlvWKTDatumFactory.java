package ilog.views.maps.srs.wkt;

import ilog.views.maps.projection.IlvCollectionParseException;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEllipsoidCollection;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;

import java.io.IOException;
import java.io.InputStream;

/**
 * A factory which correlates names to datum. This factory initializes its internal tables with an XML-formatted datum
 * collection.
 * <p>
 * This default implementation generates an instance of {@link ilog.views.maps.projection.IlvHorizontalShiftDatum}
 */
public class IlvWKTDatumFactory {

    IlvHorizontalDatumCollection datumCollection = null;

    /**
     * Constructs a new instance of this factory and initializes its internal structure with the given resource. This resource describes the
     * correlation between names and datum and is merged with the kernel collection. If it cannot be found, the kernel collection is used
     * alone.
     */
    public IlvWKTDatumFactory() {

        // The resource is optional; if it is absent, only the kernel collection is used.
        IlvHorizontalDatumCollection wktCollection = null;
        try {
            InputStream in = IlvWKTDatumFactory.class.getResourceAsStream("datums_wkt.xml");
            if (in != null) {
                wktCollection = new IlvHorizontalDatumCollection(in, IlvEllipsoidCollection.GetKernelCollection());
                in.close();
            }
        } catch (IOException ioe) {
            // Unreadable or malformed resource content fails construction with an unchecked
            // exception.
            throw new RuntimeException("Cannot read the WKT datum definition resource", ioe);
        } catch (IlvCollectionParseException cpe) {
            throw new RuntimeException("Cannot get the WKT datum definition resource", cpe);
        }

        if (wktCollection != null) datumCollection = IlvHorizontalDatumCollection.Merge(IlvHorizontalDatumCollection
                .GetKernelCollection(), wktCollection);
        else
            datumCollection = IlvHorizontalDatumCollection.GetKernelCollection();
    }

    /**
     * Constructs a new instance of this factory and initializes its internal structure with a given collection.
     * @param collection The collection to use internally.
     */
    public IlvWKTDatumFactory(IlvHorizontalDatumCollection collection) {
        this.datumCollection = collection;
    }

    /**
     * Returns a brand new datum whose identifying name is the given one.
     * @param name The datum name
     * @param ellipsoid The ellipsoid to be used for this datum. This information cannot be guessed from the
     * name of the datum.
     * @return {@link IlvHorizontalDatum}
     */
    public IlvHorizontalDatum fromName(String name, IlvEllipsoid ellipsoid) {
        // Null or empty names never match.
        if (name == null||name.length()==0) return null;

        IlvHorizontalDatum hz = (IlvHorizontalDatum) datumCollection.getDatum(name);

        // Only shift datums are returned, as a new instance that carries the caller's ellipsoid in
        // place of the collection's. Other datum types give null.
        if (hz instanceof IlvHorizontalShiftDatum) {
            IlvHorizontalShiftDatum hs = (IlvHorizontalShiftDatum) hz;
            return new IlvHorizontalShiftDatum(hz.getName(), hs.getRegionOfUse(), ellipsoid, hs.getDX(), hs.getDY(), hs.getDZ());
        }
        return null;
    }

    /**
     * Converts the datum into WKT.
     * @param datum The datum
     * @return {@link String}
     */
    public String toWKT(IlvHorizontalDatum datum) {
        // This placeholder parses back to a null datum: empty name and zero semi-major axis.
        if (datum == null) return "DATUM [\"\", SPHEROID[\"None\", 0.000000, 0.000000]]";

        String toWGS84Def = null;
        if (datum instanceof IlvHorizontalShiftDatum) {
            IlvHorizontalShiftDatum sd = (IlvHorizontalShiftDatum) datum;
            StringBuffer sb = new StringBuffer("TOWGS84[");
            sb.append(sd.getDX());
            sb.append(", ");
            sb.append(sd.getDY());
            sb.append(", ");
            sb.append(sd.getDZ());
            // Four zeros pad the output to the seven values parseToWGS84Parameters requires.
            sb.append(", 0, 0, 0, 0]");
            toWGS84Def = sb.toString();
        }
        StringBuffer sb = new StringBuffer("DATUM[\"");
        if (datum.getName() != null) sb.append(datum.getName());
        sb.append("\", ");
        // The spheroid must precede TOWGS84 because parseDatum reads the ellipsoid at index 1.
        sb.append(toWKT(datum.getEllipsoid()));
        if (toWGS84Def != null) {
            sb.append(", ");
            sb.append(toWGS84Def);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Converts the ellipsoid into WKT
     * @param ellipsoid The ellipsoid
     * @return {@link String}
     */
    public String toWKT(IlvEllipsoid ellipsoid) {
        if (ellipsoid == null) return "SPHEROID[\"None\", 0.000000, 0.000000]";
        StringBuffer sb = new StringBuffer();
        sb.append("SPHEROID[\"");
        if (ellipsoid.getName() != null) sb.append(ellipsoid.getName());
        sb.append("\", ");
        sb.append(ellipsoid.getA());
        // Writes the inverse flattening a/(a-b), rounded to 9 decimals, e.g. a=6378137 and
        // b=6356752.314245 give about 298.257223563.
        double flattening = Math.round(ellipsoid.getA() / (ellipsoid.getA() - ellipsoid.getB()) * 1e9) / 1e9;
        // A sphere has b equal to a, so the division yields infinity, which is written as 0 and
        // parseEllipsoid reads back as a sphere.
        if (flattening > 10000) flattening = 0.0;
        sb.append(", ");
        sb.append(flattening);
        sb.append("]");
        return sb.toString();
    }
}
