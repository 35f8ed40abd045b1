package ilog.views.maps.srs.wkt;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;

import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * A factory for creating coordinate systems from WKT strings (Well-Known Text).
 * It can also export a coordinate system to the same representation.
 * <p>
 * Instances of this class can be initialized with the factories for projections ({@link ilog.views.maps.srs.wkt.IlvWKTProjectionFactory})
 * and datums ({@link ilog.views.maps.srs.wkt.IlvWKTDatumFactory}) in order to choose these
 * factories themselves. If they are not set, default factories are used.
 * 
 * @see ilog.views.maps.srs.coordsys.IlvCoordinateSystem
 */
public class IlvWKTCoordinateSystemFactory {

    /**
     * An internal class to ease the parsing of WKT strings.
     */
    static class WKTNode {

        /**
         * Holds the keyword for a bracketed node or the literal text for a leaf; a leaf has no
         * children.
         */
        String text = null;
        Vector children = new Vector();

        public WKTNode(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // Leaves are written quoted and bracketed nodes as keyword [children], so numeric
            // leaves also come out quoted, e.g. "6378137".
            String s = "";
            if (children.size() == 0)
                s += "\"" + text + "\"";
            else
                s += text + " ";
            if (children.size() != 0) {
                s += "[";
                for (int i = 0; i < children.size(); i++) {
                    s += subNode(i).toString();
                    if (i < children.size() - 1) s += ", ";
                }
                s += "]";
            }

            return s;
        }

        public void addNode(WKTNode child) {
            children.add(child);
        }

        public int subNodes() {
            return children.size();
        }

        public String getText() {
            return text;
        }

        public double doubleValue() throws NumberFormatException {
            return Double.parseDouble(text);
        }

        public WKTNode subNode(int index) {
            return (WKTNode) children.get(index);
        }

        /**
         * The match is case-insensitive, and a node with null text never matches.
         */
        public boolean matches(String value) {
            return text != null && value.equalsIgnoreCase(text);
        }

        /**
         * Reads exactly one top-level node, and any text after its closing bracket is not
         * examined.
         */
        public static WKTNode read(Reader iStream) throws IOException {
            StreamTokenizer st = new StreamTokenizer(iStream);

            // Build a syntax of words of letters by default.
            st.resetSyntax();

            // Quoted strings are read as a single token.
            st.quoteChar('\"');

            // Well, we don't need new lines.
            st.eolIsSignificant(false);

            // Digits, '.', '-' and '+' are word characters, and parseNumbers is never enabled, so
            // numbers arrive as TT_WORD text and are converted later by Double.parseDouble.
            st.wordChars('A', 'Z');
            st.wordChars('a', 'z');
            st.wordChars('\u00A0', '\u00FF');
            st.wordChars('1', '9');
            st.wordChars('0', '0');
            st.wordChars('.', '.');
            st.wordChars('-', '-');
            st.wordChars('_', '_');
            st.wordChars('+', '+'); // To be able to parse things like +50.00

            // The space characters are not included in the word
            st.whitespaceChars(0, ' ');

            WKTNode node = parseNode(st);

            return node;
        }

        /**
         * Grammar: a word, optionally followed by a bracketed, comma-separated list of nodes, or a
         * quoted string as a leaf. Any other token, including end of input, raises an IOException.
         */
        static WKTNode parseNode(StreamTokenizer iStream) throws IOException {
            int token = iStream.nextToken();
            if (token == StreamTokenizer.TT_WORD) {
                WKTNode node = new WKTNode(iStream.sval);
                token = iStream.nextToken();
                // '[' and '(' both open a list, and either ']' or ')' closes it; the closer is not
                // paired with the opener.
                if (token == '[' || token == '(') {
                    WKTNode newNode = parseNode(iStream);
                    // After each child a ',' continues the list; any other token ends it and must
                    // then be a closer.
                    while (newNode != null) {
                        node.addNode(newNode);
                        token = iStream.nextToken();
                        newNode = null;
                        if (token == ',') newNode = parseNode(iStream);
                    }
                    if (token != ']' && token != ')') throw new IOException("']' expected, " + token + " found instead");
                } else
                    iStream.pushBack();
                return node;
            } else if (token == '\"') return new WKTNode(iStream.sval);
            else {
                String error = null;
                // Positive tokens are ordinary characters; TT_EOF, for example from empty input,
                // gives the generic message.
                if (token > 0)
                    error = "Unexpected character '" + (char) token + "'";
                else
                    error = "WKT syntax error";
                throw new IOException(error);
            }
        }

    }

    private IlvWKTProjectionFactory projectionFactory = null;
    private IlvWKTDatumFactory datumFactory = null;

    /**
     * Defaults to true: an unknown datum name yields a zero-shift datum instead of an exception.
     */
    private boolean ignoringUnknownDatums = true; // if true, an unknown datum will be transformed in a
    // horizontal shift datum with no parameters.

    /**
     * Constructs a new coordinate system factory, with default subfactories for projection and datum.
     */
    public IlvWKTCoordinateSystemFactory() {
        this(new IlvWKTProjectionFactory(), new IlvWKTDatumFactory());
    }

    /**
     * Constructs this factory with the given parameters.
     * @param projectionFactory The factory for projection
     * @param datumFactory The factory for datum
     */
    public IlvWKTCoordinateSystemFactory(IlvWKTProjectionFactory projectionFactory,
                                         IlvWKTDatumFactory datumFactory) {
        this.projectionFactory = projectionFactory;
        this.datumFactory = datumFactory;
    }

    /**
     * Returns the projection factory internally used by this instance.
     * @return {@link IlvWKTProjectionFactory}
     */
    public IlvWKTProjectionFactory getProjectionFactory() {
        return projectionFactory;
    }

    /**
     * Returns the datum factory internally used by this instance.
     * @return {@link IlvWKTDatumFactory}
     */
    public IlvWKTDatumFactory getDatumFactory() {
        return datumFactory;
    }

    /**
     * Returns <code>true</code> if unknown datums will transformed in a default horizontal shift datum.
     * @return <code>true</code> if unknown datums will transformed in a default horizontal shift datum.
     */
    public boolean isIgnoringUnknownDatums() {
        return ignoringUnknownDatums;
    }

    /**
     * Sets the way to generate a default horizontal shift datum if the datum is unknown.
     * @param ignoringUnknownDatums
     */
    public void setIgnoringUnknownDatums(boolean ignoringUnknownDatums) {
        this.ignoringUnknownDatums = ignoringUnknownDatums;
    }

    /**
     * Parses the given string and tries to create the most probable coordinate system object from this description in WKT representation.
     * @param wkt The string containing the WKT representation.
     * @return {@link IlvCoordinateSystem}
     * @throws IlvProjectionException In the case of a problem in the creation of the coordinate system.
     */
    public IlvCoordinateSystem fromWKT(String wkt) throws IlvProjectionException {
        StringReader stream = new StringReader(wkt);
        WKTNode root = null;
        try {
            root = WKTNode.read(stream);
        } catch (IOException e) {
            // Syntax errors surface as IllegalArgumentException, not IlvProjectionException.
            throw new IllegalArgumentException("Wrong wkt : " + e.getMessage() + ", WKT = " + wkt);
        }

        int base = 0;

        // Only GEOGCS and PROJCS roots produce a result; GEOCCS and any other keyword return null.
        if (root.matches("GEOGCS")) return parseGeographicCoordinateSystem(root);
        else if (root.matches("GEOCCS") ) {
            // Geocentric coordinate systems are not parsed.
        }else if(root.matches("PROJCS")) {
            // PROJCS children are expected in this order: [0] name, [1] GEOGCS, [2] PROJECTION,
            // [3..] PARAMETER nodes, then UNIT.
            String name = root.subNode(base++).getText();

            IlvGeographicCoordinateSystem geogcs = parseGeographicCoordinateSystem(root.subNode(base++));
            if (geogcs == null) throw new IllegalArgumentException("Null geographic CS !");

            Properties projectionParameters = parseParameters(root, 3);

            // Skip the PROJECTION node and its parameters
            base = 3 + projectionParameters.size();
            IlvLinearUnit unit = parseLinearUnit(root.subNode(base++));

            // AXIS entries come in pairs, so two nodes are skipped.
            if (root.subNodes() > base && root.subNode(base).matches("AXIS")) {
                base += 2;
            }
            if (root.subNodes() > base && root.subNode(base).matches("AUTORITY")) {
                // Read the authority code. But we ignore it !!!
            }
            // The projection is built last because the factory needs the linear unit and the
            // parameters. A null projection falls through to return null.
            IlvProjection prj = parseProjection(root.subNode(2), geogcs, unit, projectionParameters);
            if (prj != null) {
                // Axis names are always fixed to X and Y, regardless of any AXIS nodes.
                return new IlvProjectedCoordinateSystem(name, geogcs, prj, unit, "X", "Y");
            }
        }
        return null;
    }

    /**
     * Creates a WKT string corresponding to the input coordinate system.
     * @param cs The coordinate system to interpret.
     * @return {@link String}
     */
    public String toWKT(IlvCoordinateSystem cs) {
        // Types other than these three convert to null.
        if (cs instanceof IlvProjectedCoordinateSystem) {
            return toWKT((IlvProjectedCoordinateSystem) cs);
        } else if (cs instanceof IlvGeographicCoordinateSystem) {
            return toWKT((IlvGeographicCoordinateSystem) cs);
        } else if (cs instanceof IlvGeocentricCoordinateSystem) {
            return toWKT((IlvGeocentricCoordinateSystem) cs);
        }
        return null;

    }

    /**
     * Creates a WKT string corresponding to the input coordinate system.
     * @param cs The coordinate system to interpret.
     * @return {@link String}
     */
    public String toWKT(IlvProjectedCoordinateSystem cs) {
        StringBuffer sb = new StringBuffer("PROJCS[\"");
        if (cs.getName() != null) sb.append(cs.getName());
        sb.append("\" ,");
        sb.append(toWKT(cs.getGeographicCoordinateSystem()));
        sb.append(", ");
        // Both units are cast, so a non-linear projected unit or a non-angular geographic unit
        // throws ClassCastException.
        String projString = getProjectionFactory().toWKT(cs.getProjection(), true, (IlvLinearUnit) cs.getUnit(0), (IlvAngularUnit) cs
                .getGeographicCoordinateSystem().getUnit(0));
        if (projString == null) throw new IllegalArgumentException("Cannot convert projection to WKT");
        else
            sb.append(projString);
        sb.append(", ");
        sb.append(toWKT(cs.getLinearUnit()));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Creates a WKT string corresponding to the input coordinate system.
     * @param gcs The coordinate system to interpret.
     * @return {@link String}
     */
    public String toWKT(IlvGeographicCoordinateSystem gcs) {
        // Children are written as DATUM, PRIMEM and UNIT, matching the indexes 1, 2 and 3 read by
        // parseGeographicCoordinateSystem.
        StringBuffer sb = new StringBuffer("GEOGCS[\"");
        if (gcs.getName() != null) sb.append(gcs.getName());
        sb.append("\", ");
        sb.append(getDatumFactory().toWKT(gcs.getDatum()));
        sb.append(", ");
        // The prime meridian longitude is written in the system's angular unit, since
        // parseMeridian reads it back in the GEOGCS UNIT.
        sb.append(toWKT(gcs.getPrimeMeridian(), (IlvAngularUnit) gcs.getUnit(0)));
        sb.append(", ");
        sb.append(toWKT(gcs.getUnit(0)));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Creates a WKT string corresponding to the input coordinate system.
     * @param gcs The coordinate system to interpret.
     * @return {@link String}
     */
    public String toWKT(IlvGeocentricCoordinateSystem gcs) {
        StringBuffer sb = new StringBuffer("GEOCCS[\"");
        if (gcs.getName() != null) sb.append(gcs.getName());
        sb.append("\" ,");
        sb.append(getDatumFactory().toWKT(gcs.getHorizontalDatum()));
        sb.append(", ");
        // The geocentric form always writes Greenwich in degrees.
        sb.append(toWKT(IlvMeridian.GREENWICH, IlvAngularUnit.DEGREE));
        sb.append(", ");
        sb.append(toWKT(gcs.getLinearUnit()));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Creates a WKT string corresponding to the input meridian.
     * @param meridian The meridian to convert.
     * @param unit The angular unit in which the longitude is written.
     * @return {@link String}
     */
    public String toWKT(IlvMeridian meridian, IlvAngularUnit unit) {
        StringBuffer sb = new StringBuffer("PRIMEM[\"");
        if (meridian.getName() != null) sb.append(meridian.getName());
        sb.append("\", ");

        // The longitude goes through the kernel from the meridian's own unit into the requested
        // unit.
        sb.append(unit.fromKernel(meridian.getUnit().toKernel(meridian.getLongitude())));

        sb.append("]");
        return sb.toString();
    }

    /**
     * Creates a WKT string corresponding to the input unit.
     * @param unit The unit to convert.
     * @return {@link String}
     */
    public String toWKT(IlvUnit unit) {
        StringBuffer sb = new StringBuffer("UNIT[\"");
        if (unit.getName() != null) sb.append(unit.getName());
        sb.append("\", ");

        // Writes the kernel value of one unit, which parseLinearUnit and parseAngularUnit read
        // back as the conversion factor.
        sb.append(unit.toKernel(1.0));

        sb.append("]");
        return sb.toString();
    }

    final IlvProjection parseProjection(WKTNode node, IlvGeographicCoordinateSystem crs, IlvLinearUnit unit, Properties parameters)
                                                                                                                                   throws IlvProjectionException {
        // An IllegalArgumentException, from a wrong keyword or from the factory, becomes null,
        // while IlvProjectionException propagates.
        try {
            if (!node.matches("PROJECTION")) throw new IllegalArgumentException("Wrong PROJECTION definition");

            String name = node.subNode(0).getText();
            // Replace underscores by spaces
            name = name.replace('_', ' ');
            if (node.subNodes() > 1 && node.subNode(1).matches("AUTORITY")) {
                // Read the authority code. But we ignore it !!!
            }

            // The constructor accepts a null factory, so a default is created lazily.
            if (projectionFactory == null) projectionFactory = new IlvWKTProjectionFactory();

            return projectionFactory.fromName(name, crs, unit, parameters);
        } catch (IllegalArgumentException e) {
            return null;
        }

    }

    /**
     * Collects consecutive PARAMETER nodes starting at base and stops at the first other node.
     * Values stay as text.
     */
    final Properties parseParameters(WKTNode node, int base) {
        Properties parameters = new Properties();
        while (base < node.subNodes() && node.subNode(base).matches("PARAMETER")) {
            WKTNode parameter = node.subNode(base);

            // Keys are lowercased with Locale.US so lookups do not depend on case or on the
            // default locale.
            parameters.setProperty(parameter.subNode(0).getText().toLowerCase(Locale.US), parameter.subNode(1).getText());

            base++;
        }

        return parameters;
    }

    final IlvGeographicCoordinateSystem parseGeographicCoordinateSystem(WKTNode node) {
        if (!node.matches("GEOGCS")) throw new IllegalArgumentException("Wrong GEOGCS definition");

        // Requires name, DATUM, PRIMEM and UNIT at indexes 0 to 3.
        if (node.subNodes() < 4) throw new IllegalArgumentException("Not enough parameters for a geocs");

        String name = node.subNode(0).getText();
        IlvHorizontalDatum datum = parseDatum(node.subNode(1));
        // A datum that resolves to null, such as an empty name with a zero-axis spheroid, falls
        // back to WGS84.
        if (datum == null) datum = IlvHorizontalShiftDatum.WGS84;
        IlvAngularUnit unit = parseAngularUnit(node.subNode(3)); // The unit is parsed first since the prime meridian uses it
        IlvMeridian meridian = parseMeridian(node.subNode(2), unit);

        int base = 4;
        if (node.subNodes() > base && node.subNode(base).matches("AXIS")) {
            base += 2;
        }
        if (node.subNodes() > base && node.subNode(base).matches("AUTORITY")) {
            // Read the authority code. But we ignore it !!!
        }
        return new IlvGeographicCoordinateSystem(name, datum, meridian, unit, null);
    }

    final IlvLinearUnit parseLinearUnit(WKTNode node) {
        if (!node.matches("UNIT")) throw new IllegalArgumentException("Wrong unit definition");

        if (node.subNodes() < 2) throw new IllegalArgumentException("Not enough parameters for a unit");

        // The unit name
        String name = node.subNode(0).getText();

        // The unit conversion factor
        double factor = 0.0;

        try {
            factor = node.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unit conversion factor expected in \"" + node.toString() + "\"");

        }
        String abbreviation = null;
        if (node.subNodes() > 2) {
            // At this time, we ignore the epsg code
        }
        // The abbreviation is taken from the first registered unit whose name matches
        // case-insensitively. Otherwise the name itself serves as the abbreviation.
        Enumeration e = IlvUnit.GetRegisteredUnits();
        while (e.hasMoreElements()) {
            IlvUnit regunit = (IlvUnit) e.nextElement();
            if (regunit.getName().equalsIgnoreCase(name)) {
                abbreviation = regunit.getAbbreviation();
                break;
            }
        }
        if (abbreviation == null) abbreviation = name;
        return new IlvLinearUnit(factor, abbreviation, name);
    }
    final IlvAngularUnit parseAngularUnit(WKTNode node) {
        if (!node.matches("UNIT")) throw new IllegalArgumentException("Wrong unit definition");

        if (node.subNodes() < 2) throw new IllegalArgumentException("Not enough parameters for a unit");

        // The unit name
        String name = node.subNode(0).getText();

        // The unit conversion factor
        double factor = 0.0;

        try {
            factor = node.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unit conversion factor expected in \"" + node.toString() + "\"");

        }
        if (node.subNodes() > 2) {
            // At this time, we ignore the epsg code
        }

        // Angular units get no abbreviation lookup.
        return new IlvAngularUnit(factor, null, name);
    }

    final IlvMeridian parseMeridian(WKTNode node, IlvUnit unit) {
        if (!node.matches("PRIMEM")) throw new IllegalArgumentException("Wrong prime meridian definition");

        if (node.subNodes() < 2) throw new IllegalArgumentException("Not enough parameter for a meridian");

        // The meridian name
        String name = node.subNode(0).getText();

        // The meridian longitude
        double longitude = 0.0;

        try {
            longitude = node.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Longitude expected in \"" + node.toString() + "\"");

        }
        if (node.subNodes() > 2) {
            // At this time, we ignore the epsg code
        }
        // A non-angular unit falls back to degrees for the longitude.
        if (unit instanceof IlvAngularUnit) {
            // Build the meridian accordingly with the unit to support non-degree angular units
            return new IlvMeridian(name, longitude, (IlvAngularUnit) unit);
        }
        return new IlvMeridian(name, longitude, IlvAngularUnit.DEGREE);
    }

    final IlvHorizontalDatum parseDatum(WKTNode node) {
        double datumParameters[] = null;

        if (!node.matches("DATUM")) throw new IllegalArgumentException("Wrong datum definition");

        if (node.subNodes() < 2) throw new IllegalArgumentException("Not enough parameter for a datum");

        // The datum name
        String name = node.subNode(0).getText();
        // Replace underscores by spaces
        name = name.replace('_', ' ');
        // The ellipsoid of the datum
        IlvEllipsoid ellipsoid = parseEllipsoid(node.subNode(1));

        // After the ellipsoid, three forms are accepted at index 2: a TOWGS84 node, an authority
        // node, or seven bare numbers at indexes 2 to 8, which need at least 9 children.
        int base = 2;
        if (node.subNodes() > base) {
            if (node.subNode(base).matches("TOWGS84")) {
                datumParameters = parseToWGS84Parameters(node.subNode(base++));
            } else if (node.subNode(base).matches("AUTORITY")) {
                // Do nothing
            } else if (node.subNodes() >= 9) {
                datumParameters = new double[7];
                
	            for (int i = 0; i < 7; i++) {
	                try {
	                    datumParameters[i] = node.subNode(base + i).doubleValue();
	                } catch (NumberFormatException e) {
	                    throw new IllegalArgumentException("To WGS84 conversion parameter expected");
	                }
	            }
	            base += 7;
        	}
        }
        if (node.subNodes() > base) {
            // At this time, we ignore the epsg code
        }

        // Only the three translations are kept; the remaining four of the seven values are
        // discarded.
        if (datumParameters != null) {
            return new IlvHorizontalShiftDatum(name, null, ellipsoid, datumParameters[0], datumParameters[1], datumParameters[2]);
        }

        else if (name.length() == 0) {
            // The datum is not defined in the WKT string, the ellipsoid must be
            // preserved
            if (ellipsoid == null)
                return null;
            else
                return new IlvHorizontalShiftDatum(null, null, ellipsoid, 0, 0, 0);
        }

        else {
            if (datumFactory == null) {
                datumFactory = new IlvWKTDatumFactory();
            }
            IlvHorizontalDatum datum = datumFactory.fromName(name, ellipsoid);
            // Unknown names raise only when ignoringUnknownDatums is false.
            if (datum == null
                    && !ignoringUnknownDatums) { throw new IllegalArgumentException("datum \"" + name + "\"" + " is unknown."); }
            
            // An unknown name with a null ellipsoid still returns null here.
            if (datum == null && ellipsoid != null) {
                datum = new IlvHorizontalShiftDatum(name, null, ellipsoid, 0., 0., 0.);
            }
            return datum;
        }

    }

    final double[] parseToWGS84Parameters(WKTNode node) {
        if (!node.matches("TOWGS84")) throw new IllegalArgumentException("Wrong datum parameters");

        // Exactly seven values are required, the count DatumFactory.toWKT writes.
        if (node.subNodes() != 7) throw new IllegalArgumentException("Wrong number of datum parameters");

        double datumParameters[] = new double[7];

        for (int i = 0; i < 7; i++) {
            try {
                datumParameters[i] = node.subNode(i).doubleValue();
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Datum conversion parameter expected");
            }
        }
        return datumParameters;
    }

    final IlvEllipsoid parseEllipsoid(WKTNode node) {
        if (!node.matches("SPHEROID")) throw new IllegalArgumentException("Wrong ellipsoid definition");

        // Requires name, semi-major axis and inverse flattening.
        if (node.subNodes() < 3) throw new IllegalArgumentException("Not enough parameter for an ellipsoid");

        // The ellipsoid name
        String name = node.subNode(0).getText();
        // Replace underscores by spaces
        name = name.replace('_', ' ');
        // The ellipsoid semi-major axis and inverse flattening
        double semiMajorAxis = 0.0, flattening = 0.0;

        try {
            semiMajorAxis = node.subNode(1).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Semi-major axis expected after name");
        }
        try {
            flattening = node.subNode(2).doubleValue();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Inverse flattening expected semi-major axis");
        }

        String epsgCode = null;
        if (node.subNodes() > 3) {
            // At this time, we ignore the epsg code
        }
        // A zero semi-major axis, as in the "None" spheroid written for null values, yields no
        // ellipsoid.
        if (semiMajorAxis == 0.0) { return null; }
        // An inverse flattening of 0 marks a sphere.
        if (flattening == 0.0) { return new IlvEllipsoid(semiMajorAxis, 0, name, epsgCode); }
        // The stored value is derived from the flattening 1/rf, e.g. rf 298.257223563 gives f ≈
        // 0.0033528.
        return new IlvEllipsoid(semiMajorAxis, IlvEllipsoid.ESFromFlattening(1.0 / flattening), name, epsgCode);
    }

}
