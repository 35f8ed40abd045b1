/*
 * Parses a MIF text stream into map features, one graphical record at a time, using token codes
 * supplied by MIFTokenizer. The constructor reads the whole header at once: a version, then
 * charset, delimiter, unique, index, coordinate-system, transform and column clauses in any order,
 * and then it skips ahead to the data section. Each getNextFeature call then dispatches on the
 * next record keyword to a read method. That method builds the geometry from coordinates, which
 * are scaled and offset when the header had a transform, and turns any pen, brush, symbol or text
 * clauses into style properties. The header leaves shared state that every later feature uses: the
 * coordinate system, attribute info, charset and transform coefficients. A single feature object,
 * a coordinate pool and a text style are reused from one record to the next.
 */
package ilog.views.maps.format.midmif;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapEllipseRing;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.util.java2d.IlvPattern;

import java.awt.Color;
import java.awt.Font;

/**
 * A reader for MIF files.
 * <p>
 * See <i>MapInfo Interchange Format</i> document for a detailed description of
 * the file format. Styling information read from MIF pens, brushes, symbols
 * and text is held for a map feature as properties named
 * {@link #PEN_STYLE_NAME}, {@link #BRUSH_STYLE_NAME},
 * {@link #SYMBOL_STYLE_NAME} and {@link #TEXT_STYLE_NAME}. The default
 * feature renderer, which can be obtained by calling
 * {@code getDefaultFeatureRenderer()}, is an {@link IlvMIFFeatureRenderer}.
 */
public class IlvMIFReader implements IlvMapFeatureIterator
{
    /**
     * These are the property keys under which readPen, readBrush, readSymbol and readText store
     * styles on the shared feature. getNextFeature clears all properties before each record, so a
     * key is present only when the current record carried that clause.
     */
    public static final String PEN_STYLE_NAME = "MIFPenStyle";
    public static final String BRUSH_STYLE_NAME = "MIFBrushStyle";
    public static final String TEXT_STYLE_NAME = "MIFTextStyle";
    public static final String SYMBOL_STYLE_NAME = "MIFSymbolStyle";
	
    /**
     * This is the stream that dispose closes. Only the file-name and URL constructors set it, so a
     * Reader passed in by the caller stays open after dispose.
     */
    private java.io.Reader reader;
    /**
     * This is the stream handed to the tokenizer. The two convenience constructors copy it into
     * reader after delegating, which makes the stream they opened themselves closable.
     */
    private java.io.Reader baseReader;
    /**
     * The header parser and every record parser share this one token source. Put-back lets each
     * optional clause reader peek at one token and return it when the clause is not its own.
     */
    private MIFTokenizer tokenizer = null;
    // Mif file version.
    private int fileVersion = 0;
    // The charset used in the file.
    private String charset = new String("Neutral");
    // Fields delimiter character. Used to separate the fields in the MID file.
    private char delimiter = '\t';
    // Stores the indexes of the unique columns in the MID file.
    private java.util.Vector uniqueIndexes = new java.util.Vector(0, 0);
    // Keeps the fields related to spatial index.
    private java.util.Vector indexes = new java.util.Vector(0, 0);
    // The upper left corner of the bounds.
    private IlvCoordinate upperLeft = null;
    // The lower right coordinate of the bounds.
    private IlvCoordinate lowerRight = null;
    /**
     * The coordinate-system factory builds this from a projection clause. It stays null for
     * non-earth or missing coordinate systems, and then isGeoreferenced returns false.
     */
    private IlvCoordinateSystem coordinateSystem = null;
    /**
     * Built by readAffineUnits from its six numbers, passed in order to the IlvTransformer
     * constructor.
     */
    private IlvTransformer unitTransform = null;
    /**
     * Set only by the non-earth unit clauses. When it is set, getUnit returns it ahead of any unit
     * derived from the coordinate system.
     */
    private IlvUnit unit = null;
    /**
     * These are the coefficients from the transform clause. readCoordinate applies them as x *
     * scaleX + offsetX and y * scaleY + offsetY, but only while transformed is true.
     */
    private double scaleX;
    private double scaleY;
    private double offsetX;
    private double offsetY;
    /**
     * Stays false until readTransform succeeds, so coordinates pass through unchanged when the
     * header has no transform clause.
     */
    private boolean transformed = false;
    
    /**
     * Holds the column names and attribute classes from the columns clause. It is null when that
     * clause is absent or declares zero or fewer columns, and every returned feature carries this
     * same object.
     */
    private IlvAttributeInfoProperty attributeInfo;
    private IlvMIFCoordinateSystemFactory coordinateSystemFactory = new IlvMIFCoordinateSystemFactory();
    /**
     * This is the default pen factory; setPenFactory(null) builds a new one with the same 0.5
     * argument.
     */
    private IlvMIFPenFactory penFactory = new IlvMIFPenFactory(.5f);
    /**
     * getNextFeature returns this one feature object on every call, after clearing its properties
     * and replacing its geometry. Callers must copy anything they want to keep before asking for
     * the next record.
     */
    private IlvMapFeature feature = new IlvMapFeature();
    /**
     * readRegion and readPolyline recycle coordinates from this pool. Each of them resets it, so
     * the coordinate objects filled for one record are overwritten when the next region or
     * polyline is read.
     */
    private IlvPoolOfCoordinate coordinatePool = new IlvPoolOfCoordinate();
    /**
     * readFont, readTextSpacing, readTextJustify and readTextAngle fill this style. readTextStyle
     * creates a fresh one before its loop calls them, so those methods rely on being reached only
     * through that loop.
     */
    private IlvMapTextRenderingStyle textStyle = null;
    
    /**
     * All readers in the process share this flag. readText uses it to choose between centre
     * placement and a corner plus rectangle, and readTextStyle uses it to decide whether to set
     * attachment 5.
     */
    private static boolean textCompatibility = false;
    
    static {
    	// A security manager may forbid reading system properties; the SecurityException is then
    	// ignored and the flag keeps its false default.
    	try {
    		textCompatibility = "true".equalsIgnoreCase(
    				System.getProperty("ilog.views.maps.midmifTextCompatibility"));
    	} catch (SecurityException e) {
    		// Ignore
    	}
    }
    
    /**
     * Sets the way that the text is read. If you set the value of this flag to
     * false, a text is bound to both a location and a rectangle. If you set
     * the value to true, {@code IlvMapText} is placed at the center of the
     * text rectangle. By default this value is set either to true, if a system
     * property <code>ilog.views.maps.midmifTextCompatibility</code> is set to
     * true in the VM or to false if this system property is not set or set to
     * false.
     * 
     * @param value
     *            The text rendering mode constant.
     */
    public static void setTextCompatibility(boolean value) {
    	// Because the flag is static, the new value applies to texts read afterwards by every
    	// reader, including readers that were already constructed.
    	textCompatibility = value;
    }
    
    /**
     * Returns the way the text is read.
     * 
     * @return The way the text is read
     * @see #setTextCompatibility(boolean)
     */
    public static boolean getTextCompatibility() {
    	return textCompatibility;
    }

    /**
     * Constructs a reader for a MIF file identified by its file name.
     * 
     * @param url
     *            The MIF file name.
     * @throws java.io.IOException
     *             I/O error occurred while reading the file
     * @throws ilog.views.maps.format.IlvMapFormatException
     *             The header of the MIF file is missing or is wrongly defined
     */
    public IlvMIFReader(String url) throws java.io.IOException,
            IlvMapFormatException {
        // Header parsing happens in the Reader constructor; afterwards the stream opened here is
        // recorded in reader so that dispose will close it.
        this(new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(url))));
        this.reader = this.baseReader;
    }

    /**
     * Constructs a reader for a MIF file identified by its URL.
     * 
     * @param url
     *            The URL of the MIF file.
     * @throws java.io.IOException
     *             I/O error occurred while reading the file
     * @throws ilog.views.maps.format.IlvMapFormatException
     *             The header of the MIF file is missing or is wrongly defined
     */
    public IlvMIFReader(java.net.URL url) throws java.io.IOException,
            IlvMapFormatException {
        // Ownership is the same as in the file-name constructor: the stream opened from the URL is
        // recorded in reader for dispose to close.
        this(new java.io.BufferedReader(new java.io.InputStreamReader(
                ilog.views.util.internal.IlvURLUtil.openStream(url))));
        this.reader = this.baseReader;
    }

    /**
     * @param reader
     *            The reader on which this character reader will be based.
     * @throws java.io.IOException
     *             I/O error occurred while reading the MIF data
     * @throws ilog.views.maps.format.IlvMapFormatException
     *             The header of the MIF data is missing or is wrongly defined
     */
    public IlvMIFReader(java.io.Reader reader) throws java.io.IOException,
            IlvMapFormatException {
        // baseReader is set before the tokenizer is built and the header is parsed. reader stays
        // null on this path, so dispose leaves a caller-supplied stream open.
        this.baseReader = reader;
        this.tokenizer = new MIFTokenizer(reader);
        // readHeader turns a java.lang.Error into a false result, which becomes this exception.
        // Format and I/O exceptions raised while reading the header propagate unchanged.
        if (!readHeader()) {
            throw new IlvMapFormatException("Cannot read header");
        }
    }

    /**
     * Returns the IlvMIFPenFactory instance, which is used by this reader to
     * create an appropriate line style from the MIF pens.
     * 
     * @return the pen factory
     */
    public IlvMIFPenFactory getPenFactory() {
        return penFactory;
    }

    /**
     * Sets the IlvMIFPenFactory instance, which is used by this reader to
     * create an appropriate line style from the MIF pens. This allows you to
     * customize the way a pen is represented. A null value restores a
     * default factory.
     * 
     * @param penFactory
     *            The new value of pen factory
     */
    public void setPenFactory(IlvMIFPenFactory penFactory) {
        if (penFactory != null) {
            this.penFactory = penFactory;
        } else {
            this.penFactory = new IlvMIFPenFactory(0.5f);
        }
    }

    /**
     * Returns an instance of {@link IlvMIFCoordinateSystemFactory} to be used
     * by this IlvMIFReader.
     * 
     * @return A instance of {@link IlvMIFCoordinateSystemFactory}
     */
    public IlvMIFCoordinateSystemFactory getCoordinateSystemFactory() {
        return coordinateSystemFactory;
    }

    /**
     * Sets an instance of {@link IlvMIFCoordinateSystemFactory} to be used by
     * this IlvMIFReader.
     * 
     * @param factory
     *            an instance of {@link IlvMIFCoordinateSystemFactory}
     */
    public void setCoordinateSystemFactory(
            IlvMIFCoordinateSystemFactory factory) {
        coordinateSystemFactory = factory;
    }

    /**
     * Parses the header and leaves the tokenizer positioned just after token 8, or at end of
     * input. It returns true on both of those outcomes, and false only when an Error is thrown
     * during parsing.
     */
    private boolean readHeader() throws java.io.IOException,
            IlvMapFormatException {
        try {
            // MIF files begin with a line such as Version #
            // where # is the version number of MIF format
            String fVersion = null;
            // The first token must match code 0, and the next must be of kind 10. Its text is
            // parsed with Integer.valueOf, so a text that is not an integer fails with
            // NumberFormatException instead of the format exception below.
            if (tokenizer.matchToken(0)
                    && (fVersion = tokenizer.matchStringToken(10)) != null) {
                fileVersion = Integer.valueOf(fVersion).intValue();
            } else {
                throw new IlvMapFormatException("\"VERSION\" expected at line "
                        + tokenizer.getCurrentLine());
            }
            // Each clause reader peeks at one token and puts it back when it is not its keyword.
            // The loop therefore accepts the clauses in any order and any number of times, and it
            // stops at the first token that none of them claims. Order still matters in one case:
            // readColumns decodes column names with the charset known at that moment, so a charset
            // clause that comes after the columns does not affect them.
            while (readCharsetClause() || readDelimiterClause()
                    || readUniqueList() || readIndexList()
                    || readCoordsysClause() || readTransform() || readColumns()) {
                // empty loop
            }
            // skip everything up to the DATA section
            MIFToken t = tokenizer.getNextToken();
            // Tokens that no clause claimed are discarded until token 8 is consumed. If input ends
            // first, the header is still accepted, and the first getNextFeature call then returns
            // null.
            while (t != null && t.token != 8) {
                t = tokenizer.getNextToken();
            }
            return true;
        } catch (Error e) {
            return false;
        }
    }

    /**
     * Reads four numbers separated by token 32: x scale, y scale, x offset and y offset. For
     * example 2, 0, 100, 50 gives scaleX 2 and scaleY 1, because a zero scale becomes 1, with
     * offsets 100 and 50. readCoordinate then maps (10, 20) to (120, 70).
     */
    private boolean readTransform() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 6) {
            tokenizer.putBack(t);
            return false;
        }
        double[] coeffs = new double[4];
        int k = readDoubleValues(tokenizer, coeffs, 4, true);
        // Reading fewer than four values is a format error, whether a value or a separator is the
        // part missing.
        if (k != 4) {
            throw new IlvMapFormatException("Missing coefficients in TRANSFORM"
                    + ", line " + tokenizer.getCurrentLine());
        }
        transformed = true;
        if (coeffs[0] != 0.0) {
            scaleX = coeffs[0];
        } else {
            scaleX = 1.0;
        }
        if (coeffs[1] != 0.0) {
            scaleY = coeffs[1];
        } else {
            scaleY = 1.0;
        }
        offsetX = coeffs[2];
        offsetY = coeffs[3];
        return true;
    }

    /**
     * Handles the coordinate-system keyword, token 5, and dispatches on the token after it.
     * Sub-keywords 12, 14 and 18 each have their own reader, and 19 and 20 skip exactly one
     * further token. Any other sub-keyword is consumed and ignored, and the method still returns
     * true so the header loop goes on.
     */
    private boolean readCoordsysClause() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 5) {
            tokenizer.putBack(t);
            return false;
        }
        t = tokenizer.getNextToken();
        switch (t.token) {
            case 12: {
                // coordsys earth: projection, affine units and bounds
                return readCoordsys();
            }
            case 14: {
                return readNonEarthCoordsys();
            }
            case 18: {
                return readNonEarthUnits();
            }
            case 19: {
                // the following token is ignored
                tokenizer.getNextToken();
                break;
            }
            case 20: {
                // the following token is ignored
                tokenizer.getNextToken();
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Expects token 16 followed by a unit name, which is unquoted and looked up among the
     * registered units. Unlike readNonEarthCoordsys, this form needs no bounds clause.
     */
    private boolean readNonEarthUnits() throws java.io.IOException,
            IlvMapFormatException {
        int token = tokenizer.getNextToken().token;
        if (token != 16) {
            throw new IlvMapFormatException("Missing UNITS in coordsys nonearth"
                    + ", line " + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        this.unit = IlvUnit
                .GetRegisteredUnit(unquote(tokenizer.currentText()));
        return true;
    }

    /**
     * Handles the non-earth form: an optional affine-units clause, then a mandatory token 16 and
     * unit name, then a mandatory bounds clause. No coordinate-system object is built here, so
     * features read under this form report no coordinate system; only unit and the two corners are
     * set.
     */
    private boolean readNonEarthCoordsys() throws java.io.IOException,
            IlvMapFormatException {
        readAffineUnits();
        int token = tokenizer.getNextToken().token;
        if (token != 16) {
            throw new IlvMapFormatException("Missing UNITS in coordsys nonearth"
                    + ", line " + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        this.unit = ilog.views.maps.IlvUnit
                .GetRegisteredUnit((unquote(tokenizer.currentText())));
        if (!readBounds()) {
            throw new IlvMapFormatException("Missing BOUNDS in coordsys nonearth"
                    + ", line " + tokenizer.getCurrentLine());
        }
        return true;
    }

    private boolean readCoordsys() throws java.io.IOException,
            IlvMapFormatException {
        // Projection, affine-units and bounds clauses may appear in any order and are all
        // optional; the loop ends when none of them matches. The method reports success
        // regardless, because the coordinate-system keyword has already been consumed.
        while (readProjection() || readAffineUnits() || readBounds()) {
            // empty loop
        }
        return true;
    }

    /**
     * Parses two pairs, each enclosed by tokens 30 and 31: first min x and min y, then max x and
     * max y. They are stored as corners with the y values swapped to match a y-up map. For (0, 0)
     * (100, 50), the upper-left corner is (0, 50) and the lower-right corner is (100, 0).
     */
    private boolean readBounds() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 17) {
            tokenizer.putBack(t);
            return false;
        }
        int token = tokenizer.getNextToken().token;
        if (token != 30) {
            throw new IlvMapFormatException("Incomplete BOUNDS clause, line "
                    + tokenizer.getCurrentLine());
        }
        double[] arr = new double[2];
        // Inside each pair the two numbers must be separated by token 32. A missing value or
        // separator leaves k below 2.
        int k = readDoubleValues(tokenizer, arr, 2, true);
        if (k != 2) {
            throw new IlvMapFormatException("Min coordinates expected, line "
                    + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        if (token != 31) {
            throw new IlvMapFormatException("')' expected, line "
                    + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        if (token != 30) {
            throw new IlvMapFormatException("Incomplete BOUNDS clause, line "
                    + tokenizer.getCurrentLine());
        }
        double[] maxCoords = new double[2];
        k = readDoubleValues(tokenizer, maxCoords, 2, true);
        if (k != 2) {
            throw new IlvMapFormatException("Max coordinates expected, line "
                    + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        if (token != 31) {
            throw new IlvMapFormatException("')' expected, line "
                    + tokenizer.getCurrentLine());
        }
        // The upper-left corner combines the minimum x with the maximum y, and the lower-right
        // corner combines the maximum x with the minimum y.
        this.upperLeft = new IlvCoordinate(arr[0], maxCoords[1]);
        this.lowerRight = new IlvCoordinate(maxCoords[0], arr[1]);
        return true;
    }

    /**
     * Expects token 16, a name of kind 9, token 32, and then six numbers separated by token 32.
     * Any missing piece is a format error rather than a put-back.
     */
    private boolean readAffineUnits() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 15) {
            tokenizer.putBack(t);
            return false;
        }
        int token = tokenizer.getNextToken().token;
        if (token != 16) {
            throw new IlvMapFormatException(
                    "Incomplete AFFINE UNITS clause, line "
                            + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        if (token != 9) {
            throw new IlvMapFormatException("Unit name expected, line "
                    + tokenizer.getCurrentLine());
        }
        String unitName = new String(tokenizer.currentText());
        token = tokenizer.getNextToken().token;
        if (token != 32) {
            throw new IlvMapFormatException(
                    "Comma separator expected, line "
                            + tokenizer.getCurrentLine());
        }
        double[] arr = new double[6];
        int k = readDoubleValues(tokenizer, arr, 6, true);
        if (k != 6) {
            throw new IlvMapFormatException(
                    "Missing parameters in AFFINE UNITS clause, line "
                            + tokenizer.getCurrentLine());
        }
        this.unitTransform = new IlvTransformer(arr[0], arr[1], arr[2],
                arr[3], arr[4], arr[5]);
        return true;
    }

    /**
     * Reads a projection clause and passes it to the factory, which produces coordinateSystem. The
     * clause holds a projection kind and a datum number, optionally custom datum values, a unit
     * name, and up to nine further parameters.
     */
    private boolean readProjection() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 13) {
            tokenizer.putBack(t);
            return false;
        }
        int token = tokenizer.getNextToken().token;
        if (token != 10) {
            throw new IlvMapFormatException(
                    "Projection type expected, line "
                            + tokenizer.getCurrentLine());
        }
        int projKind = Integer.valueOf(tokenizer.currentText()).intValue();
        token = tokenizer.getNextToken().token;
        if (token != 32) {
            throw new IlvMapFormatException(
                    "Comma separator expected, line "
                            + tokenizer.getCurrentLine());
        }
        token = tokenizer.getNextToken().token;
        if (token != 10) {
            throw new IlvMapFormatException(
                    "Datum spec expected, line " + tokenizer.getCurrentLine());
        }
        int dataSpec = Integer.valueOf(tokenizer.currentText()).intValue();
        t = tokenizer.getNextToken();
        token = t.token;
        if (token != 32) {
            // A clause may end right after the datum number only for projection kind 1 with a
            // datum other than 999 or 9999. The factory then receives null for the datum values,
            // unit and parameters, and the peeked token is put back for the next clause. Any other
            // combination that stops here is a format error.
            if (projKind == 1 && dataSpec != 999 && dataSpec != 9999) {
                tokenizer.putBack(t);
                try {
                    this.coordinateSystem = coordinateSystemFactory
                            .getCSFromMidMIF(null, projKind, dataSpec, null, null,
                                             null);
                    return true;
                } catch (Exception e) {
                    throw new IlvMapFormatException(e.toString());
                }
            } else {
                throw new IlvMapFormatException(
                        "Comma separator expected, line "
                                + tokenizer.getCurrentLine());
            }
        }
        double[] datumDef = null;
        // Datum numbers 999 and 9999 are followed by up to 4 or up to 9 numbers. readDoubles may
        // return fewer than that; only a null result is rejected.
        if (dataSpec == 999 || dataSpec == 9999) {
            if (dataSpec == 999) {
                datumDef = readDoubles(tokenizer, 4);
            } else if (dataSpec == 9999) {
                datumDef = readDoubles(tokenizer, 9);
            }
            if (datumDef == null) {
                throw new IlvMapFormatException("Wrong custom datum specs, line "
                        + tokenizer.getCurrentLine());
            }
        }
        // Every path that reaches this point needs a unit name of kind 9. It keeps its quotes
        // until unquote is applied for the factory call.
        token = tokenizer.getNextToken().token;
        if (token != 9) {
            throw new IlvMapFormatException("Unit name expected, line "
                    + tokenizer.getCurrentLine());
        }
        String unitCode = new String(tokenizer.currentText());
        t = tokenizer.getNextToken();
        token = t.token;
        double[] ellipsoidPars = null;
        // The parameters after the unit name are optional. When token 32 follows the name, up to
        // nine numbers are read, and readDoubles may return null, which the factory then receives
        // as is.
        if (token != 32) {
            tokenizer.putBack(t);
        } else {
            ellipsoidPars = readDoubles(tokenizer, 9);
        }
        // Any exception thrown by the factory is rethrown as a format exception that carries its
        // toString text.
        try {
            this.coordinateSystem = coordinateSystemFactory.getCSFromMidMIF(
                    null, projKind, dataSpec, datumDef,
                    unquote(unitCode), ellipsoidPars);
            return true;
        } catch (Exception e) {
            throw new IlvMapFormatException(e.toString());
        }
    }

    /**
     * Reads up to n numbers of kind 10 or 11 separated by token 32 and returns exactly as many as
     * were found. It stops early when no separator follows a value, putting that token back: with
     * n = 4 and input 1, 2 followed by a non-separator, it returns {1, 2}. It returns null when no
     * value was read at all, or when a value position holds a token of another kind; that token is
     * consumed, not put back.
     */
    static double[] readDoubles(MIFTokenizer tokenizer, int n)
            throws java.io.IOException, IlvMapFormatException {
        double[] darray = new double[n];
        int i = 0;
        while (i < n) {
            MIFToken t = tokenizer.getNextToken();
            if (t.token == 10
                    || t.token == 11) {
                if (t.token == 11
                        || t.token == 10) {
                    darray[i] = tokenizer.currentDoubleValue();
                }
                i++;
            } else {
                return null;
            }
            t = tokenizer.getNextToken();
            if (t.token != 32) {
                tokenizer.putBack(t);
                break;
            }
        }
        if (i == 0) {
            return null;
        }
        // The copy is trimmed so that callers can treat its length as the number of values
        // actually read.
        double[] aa = new double[i];
        System.arraycopy(darray, 0, aa, 0, i);
        return aa;
    }

    /**
     * Fills coords in place and returns how many values were read, so callers compare the result
     * with numValues. With readSep true, one token is peeked after each value: a separator is
     * consumed, anything else is put back and ends the read. A separator after the last value is
     * therefore consumed as well. With readSep false, as for arc angles, the values are read back
     * to back. A token of another kind where a value is due ends the read without being put back.
     */
    private static int readDoubleValues(MIFTokenizer tokenizer, double[] coords,
            int numValues, boolean readSep) throws java.io.IOException,
            IlvMapFormatException {
        int i = 0;
        while (i < numValues) {
            MIFToken t = tokenizer.getNextToken();
            if (t.token == 10
                    || t.token == 11) {
                if (t.token == 11 || t.token == 10) {
                    coords[i] = tokenizer.currentDoubleValue();
                }
                i++;
            } else {
                return i;
            }
            if (readSep) {
                t = tokenizer.getNextToken();
                if (t.token != 32) {
                    tokenizer.putBack(t);
                    return i;
                }
            }
        }
        return i;
    }

    /**
     * Token 4 starts a list of integers separated by token 32, each appended to indexes. The list
     * ends at the first non-separator after a value, and that token is put back.
     */
    private boolean readIndexList() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 4) {
            tokenizer.putBack(t);
            return false;
        }
        int stop = 0;
        while (stop == 0) {
            int token = tokenizer.getNextToken().token;
            if (token != 10) {
                throw new IlvMapFormatException(
                        "Index list expected after INDEX keyword, line "
                                + tokenizer.getCurrentLine());
            }
            Integer indexWrap = Integer
                    .valueOf(tokenizer.currentText());
            indexes.addElement(indexWrap);
            t = tokenizer.getNextToken();
            token = t.token;
            if (token != 32) {
                stop = 1;
                tokenizer.putBack(t);
            }
        }
        return true;
    }

    /**
     * Reads the column count and then, for each column, a name token and a type token, and builds
     * attributeInfo with every column marked editable. A count of zero or less returns straight
     * away and leaves attributeInfo unchanged. A later columns clause replaces the earlier
     * attribute info entirely.
     */
    private boolean readColumns() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken first = tokenizer.getNextToken();
        if (first.token != 7) {
            tokenizer.putBack(first);
            return false;
        }
        int token = tokenizer.getNextToken().token;
        if (token != 10) {
            throw new IlvMapFormatException(
                    "Number expected after COLUMNS keyword, line "
                            + tokenizer.getCurrentLine());
        }
        int numberOfAttributes = Integer.valueOf(
                tokenizer.currentText()).intValue();
        if (numberOfAttributes <= 0) {
            return true;
        }
        String[] attributeNames = new String[numberOfAttributes];
        Class[] attributeClasses = new Class[numberOfAttributes];
        boolean[] editable = new boolean[numberOfAttributes];
        // The charset clauses read so far decide this value. With a mapped charset, the name is
        // re-decoded from its platform-default bytes; with an unmapped one, the platform default
        // is used in both directions.
        String charset = getJavaCharset();
        for (int i = 0; i < numberOfAttributes; i++) {
            editable[i] = true;
            token = tokenizer.getNextToken().token;
            byte[] name = tokenizer.currentText().getBytes();
            if (charset != null) {
                attributeNames[i] = new String(name, charset);
            } else {
                attributeNames[i] = new String(name);
            }
            MIFToken t = tokenizer.getNextToken();
            token = t.token;
            if (token == 21) {
                // CHAR(n) The column contains a string with an optional
                // maximum number of characters (maxlen)
                attributeClasses[i] = IlvStringAttribute.class;
                // The maximum number of characters is ignored.
                if (!tokenizer.matchToken(30)
                        || !tokenizer.matchToken(10)
                        || !tokenizer.matchToken(31)) {
                    throw new IlvMapFormatException("Wrong CHAR attribute "
                            + "definition, line " + tokenizer.getCurrentLine());
                }
            } else if (token == 22
                    || token == 23) {
                attributeClasses[i] = IlvIntegerAttribute.class;
            } else if (token == 24) {
                // DECIMAL(w,d) The column has a decimal value
                // where the width is w and the number of digits to the
                // right of the decimal point is d
                attributeClasses[i] = IlvDoubleAttribute.class;
                // The width and the number of digits are ignored.
                if (!tokenizer.matchToken(30)
                        || !tokenizer.matchToken(10)
                        || !tokenizer.matchToken(32)
                        || !tokenizer.matchToken(10)
                        || !tokenizer.matchToken(31)) {
                    throw new IlvMapFormatException("Wrong DECIMAL attribute "
                            + "definition, line "
                            + tokenizer.getCurrentLine());
                }
            } else if (token == 25) {
                attributeClasses[i] = IlvDoubleAttribute.class;
            } else if (token == 26) {
                attributeClasses[i] = IlvStringAttribute.class;
            } else if (token == 27) {
                attributeClasses[i] = IlvBooleanAttribute.class;
            }
        }
        attributeInfo = new IlvAttributeInfoProperty(
                attributeNames, attributeClasses, editable);
        return true;
    }

    /**
     * Uses the same list syntax as readIndexList, but starts at token 3 and collects into
     * uniqueIndexes. getUniqueList later returns that list as an int array.
     */
    private boolean readUniqueList() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 3) {
            tokenizer.putBack(t);
            return false;
        }
        boolean stop = false;
        while (!stop) {
            int token = tokenizer.getNextToken().token;
            if (token != 10) {
                throw new IlvMapFormatException(
                        "Index list expected after UNIQUE keyword, line "
                                + tokenizer.getCurrentLine());
            }
            uniqueIndexes.addElement(Integer.valueOf(tokenizer
                    .currentText()));
            t = tokenizer.getNextToken();
            token = t.token;
            if (token != 32) {
                stop = true;
                tokenizer.putBack(t);
            }
        }
        return true;
    }

    /**
     * Takes the delimiter from a token of kind 9. With three or more characters the second
     * character is used, and a one-character text is used as is. A text of length 0 or 2 leaves
     * the previous delimiter, which is tab by default.
     */
    private boolean readDelimiterClause() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 2) {
            tokenizer.putBack(t);
            return false;
        }
        int token = tokenizer.getNextToken().token;
        if (token != 9) {
            throw new IlvMapFormatException(
                    "Delimiter definition expected after DELIMITER keyword, line "
                            + tokenizer.getCurrentLine());
        }
        String delim = tokenizer.currentText();
        if (delim.length() >= 3) {
            // Quoted delimiter: keep the character after the opening quote
            this.delimiter = delim.charAt(1);
        } else if (delim.length() == 1) {
            // Unquoted single character delimiter
            this.delimiter = delim.charAt(0);
        }
        return true;
    }

    /**
     * Stores the unquoted charset name. getJavaCharset maps it to a Java name, and readColumns
     * applies that mapping to the column names that follow.
     */
    private boolean readCharsetClause() throws java.io.IOException,
            IlvMapFormatException {
        MIFToken t = tokenizer.getNextToken();
        if (t.token != 1) {
            tokenizer.putBack(t);
            return false;
        }
        int token = tokenizer.getNextToken().token;
        if (token != 9) {
            throw new IlvMapFormatException(
                    "Charset name expected after CHARSET keyword, line "
                            + tokenizer.getCurrentLine());
        }
        this.charset = unquote(tokenizer.currentText());
        return true;
    }

    /**
     * Reads an optional pen clause: token 33, then three integers (pattern, colour, width) between
     * tokens 30 and 31, separated by token 32. They go to the current pen factory, so a factory
     * set after construction applies to later records. A repeated clause overwrites the property,
     * so the last one wins. When the clause is absent, the token is put back and false is
     * returned, which ends the styling loops in the record readers.
     */
    private boolean readPen(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 33) {
            tokenizer.putBack(t);
            return false;
        }
        if (tokenizer.getNextToken().token != 30) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        if (tokenizer.getNextToken().token != 10) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        int pattern = tokenizer.currentIntValue();
        if (tokenizer.getNextToken().token != 32) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        if (tokenizer.getNextToken().token != 10) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        int color = tokenizer.currentIntValue();
        if (tokenizer.getNextToken().token != 32) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        if (tokenizer.getNextToken().token != 10) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        int width = tokenizer.currentIntValue();
        if (tokenizer.getNextToken().token != 31) {
            throw new IlvMapFormatException(
                    "Wrong PEN definition, line "
                            + tokenizer.getCurrentLine());
        }
        properties
                .setProperty(PEN_STYLE_NAME, getPenFactory().getLineStyle(
                        pattern, color, width));
        return true;
    }

    /**
     * Consumes an optional token 39 followed by two tokens that must be of kind 10 or 11. Neither
     * value is stored, so the clause does not affect the region's geometry.
     */
    private boolean readCenter(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 39) {
            tokenizer.putBack(t);
            return false;
        }
        t = tokenizer.getNextToken();
        if (t.token != 10 && t.token != 11) {
            throw new IlvMapFormatException(
                    "X coordinate expected after CENTER keyword , line "
                            + tokenizer.getCurrentLine());
        }
        t = tokenizer.getNextToken();
        if (t.token != 10 && t.token != 11) {
            throw new IlvMapFormatException(
                    "Y coordinate expected after CENTER keyword , line "
                            + tokenizer.getCurrentLine());
        }
        return true;
    }

    /**
     * Consumes a bare token 36 that has no arguments; its only effect is to let the polyline
     * styling loop continue.
     */
    private boolean readSmoothMarker(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 36) {
            tokenizer.putBack(t);
            return false;
        }
        return true;
    }

    /**
     * Reads a pattern and a foreground colour, then an optional background colour after token 32,
     * each as a kind-10 token, and stores an area style. Without a background colour the style is
     * built transparent, and the background argument 0 is not used. For example, pattern 2 with
     * colour 16711680 gives a solid red fill, because Color(int) reads that value as 0xFF0000.
     */
    private boolean readBrush(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 38) {
            tokenizer.putBack(t);
            return false;
        }
        String patternNumber = null;
        String foreColor = null;
        String backColor = null;
        MIFToken t1 = null;
        MIFToken t2 = null;
        if ((t1 = tokenizer.getNextToken()).token != 30
                || (patternNumber = tokenizer.matchStringToken(10)) == null
                || (t2 = tokenizer.getNextToken()).token != 32
                || (foreColor = tokenizer.matchStringToken(10)) == null) {
            throw new IlvMapFormatException("Wrong BRUSH definition, line "
                    + tokenizer.getCurrentLine());
        }
        // After the foreground colour, token 32 means a background colour follows; otherwise this
        // token must be the closing token 31.
        t1 = tokenizer.getNextToken();
        if (t1.token == 32) {
            if ((backColor = tokenizer.matchStringToken(10)) == null) {
                throw new IlvMapFormatException(
                        "Wrong BRUSH backcolor definition, line "
                                + tokenizer.getCurrentLine());
            }
            t1 = tokenizer.getNextToken();
        }
        if (t1.token != 31) {
            throw new IlvMapFormatException("Wrong BRUSH definition, line "
                    + tokenizer.getCurrentLine());
        }
        IlvMapAreaRenderingStyle style = null;
        // The values are parsed with Integer.valueOf, so text that is not an integer throws
        // NumberFormatException rather than a format exception.
        if (backColor != null) {
            style = createAreaStyle(Integer.valueOf(patternNumber)
                    .intValue(), Integer.valueOf(foreColor).intValue(),
                Integer.valueOf(backColor).intValue(), false);
        } else {
            style = createAreaStyle(Integer
                    .valueOf(patternNumber).intValue(), Integer
                    .valueOf(foreColor).intValue(), 0, true);
        }
        properties.setProperty(BRUSH_STYLE_NAME, style);
        return true;
    }

    /**
     * Handles an optional symbol clause whose first inner token chooses between two forms. With
     * kind 10, the form holds symbol number, colour and size, optionally followed by font name,
     * style and angle. The short form yields a marker style from createPointStyle, and the long
     * form replaces it with a glyph style from createSymbolStyle. A kind-9 first token takes the
     * validation-only branch.
     */
    private boolean readSymbol(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        IlvMapPointRenderingStyle style = null;
        if (!tokenizer.matchToken(29)) {
            return false;
        }
        if (!tokenizer.matchToken(30)) {
            throw new IlvMapFormatException("Wrong Symbol definition, line "
                    + tokenizer.getCurrentLine());
        }
        int token = tokenizer.getNextToken().token;
        if (token == 9) {
            // the definition is only checked, no style is created
            if (tokenizer.getNextToken().token != 32
                    || tokenizer.getNextToken().token != 10
                    || tokenizer.getNextToken().token != 32
                    || tokenizer.getNextToken().token != 10
                    || tokenizer.getNextToken().token != 32
                    || tokenizer.getNextToken().token != 10
                    || tokenizer.getNextToken().token != 31) {
                throw new IlvMapFormatException(
                        "Wrong Symbol definition, line "
                                + tokenizer.getCurrentLine());
            }
        } else if (token == 10) {
            int symbolID = tokenizer.currentIntValue();
            String fontName = null, symbolColor = null, symbolSize = null, fontStyle = null, angle = null;
            if (!tokenizer.matchToken(32)
                    || (symbolColor = tokenizer
                            .matchStringToken(10)) == null
                    || !tokenizer.matchToken(32)
                    || (symbolSize = tokenizer
                            .matchStringToken(10)) == null) {
                throw new IlvMapFormatException("Wrong Symbol definition, line "
                        + tokenizer.getCurrentLine());
            }
            style = createPointStyle(symbolID, Integer.parseInt(symbolColor), Integer
                    .parseInt(symbolSize));
            // After the size, token 32 selects the long form. Any other token is taken as the end
            // of the clause, and the short-form style stands.
            MIFToken t = tokenizer.getNextToken();
            if (t.token == 32) {
                if ((fontName = tokenizer
                        .matchStringToken(9)) == null
                        || tokenizer.getNextToken().token != 32
                        || (fontStyle = tokenizer
                                .matchStringToken(10)) == null
                        || tokenizer.getNextToken().token != 32
                        || (angle = tokenizer
                                .matchStringToken(10,
                                                  11)) == null
                        || tokenizer.getNextToken().token != 31) {
                    throw new IlvMapFormatException(
                            "Wrong Symbol definition, line "
                                    + tokenizer.getCurrentLine());
                }
                // The angle was matched as kind 10 or 11 and is parsed with Double.parseDouble, so
                // it may have a fractional part; the other values must be integers.
                style = createSymbolStyle(symbolID, Integer
                        .parseInt(symbolColor), Integer.parseInt(symbolSize),
                                          unquote(fontName), Integer
                                                  .parseInt(fontStyle), Double
                                                  .parseDouble(angle));
            }
        } else {
            throw new IlvMapFormatException("Wrong Symbol definition, line "
                    + tokenizer.getCurrentLine());
        }
        // The kind-9 form leaves style null, so that record gets no symbol property.
        if (style != null) {
            properties.setProperty(SYMBOL_STYLE_NAME,
                                   style);
        }
        return true;
    }

    /**
     * Reads a polygon count, then for each polygon a point count and that many coordinates, and
     * wraps each ring in its own polygon. Pen, brush and token-39 clauses may follow in any order.
     * A region with exactly one polygon is returned as that polygon; zero or several polygons
     * return the multi-area itself. For a count of 2 with rings of 4 and 5 points, nine pooled
     * coordinates are filled and a two-area multi-area comes back.
     */
    private IlvMapGeometry readRegion(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        String nbPolygonsStr = tokenizer
                .matchStringToken(10);
        if (nbPolygonsStr == null) {
            throw new IlvMapFormatException(
                    "Region count expected after REGION keyword, line "
                            + tokenizer.getCurrentLine());
        }
        IlvMapMultiArea multiArea = new IlvMapMultiArea();
        int nbPolygons = Integer.valueOf(nbPolygonsStr).intValue();
        IlvPoolOfCoordinate pool = coordinatePool;
        // Resetting the pool recycles the coordinate objects that were filled for the previous
        // region or polyline.
        pool.reset();
        for (int i = 0; i < nbPolygons; i++) {
            String npStr = tokenizer.matchStringToken(10);
            if (npStr == null) {
                throw new IlvMapFormatException("Point count expected at line "
                        + tokenizer.getCurrentLine());
            }
            int np = Integer.valueOf(npStr).intValue();
            IlvMapLineString ls = new IlvMapLineString();
            for (int j = 0; j < np; j++) {
                IlvCoordinate point = pool.get();
                readCoordinate(tokenizer, point);
                ls.addPoint(point);
            }
            IlvMapSegmentRing ring = new IlvMapSegmentRing(ls);
            multiArea.addArea(new IlvMapPolygon(ring));
        }
        while (readPen(tokenizer, properties)
                || readBrush(tokenizer, properties)
                || readCenter(tokenizer)) {
            // empty loop
        }
        if (multiArea.getCardinal() != 1) {
            return multiArea;
        }
        return multiArea.getArea(0);
    }

    /**
     * Reads one coordinate into a fresh object rather than a pooled one, then an optional symbol
     * clause whose style is stored on the feature.
     */
    private IlvMapGeometry readPoint(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException,
            IlvMapFormatException {
        IlvCoordinate coord = new IlvCoordinate();
        readCoordinate(tokenizer, coord);
        if (readSymbol(tokenizer, properties)) {
            // the symbol style is stored in the properties
        }
        return new IlvMapPoint(coord);
    }

    /**
     * An optional token 35 followed by a count introduces several sections; without it there is
     * one section. Each section's point count must be positive, and its coordinates fill
     * consecutive pool slots, over which a line string is built. For two sections of 3 and 2
     * points, the slot ranges are offset 0 length 3 and offset 3 length 2.
     */
    private IlvMapGeometry readPolyline(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException,
            IlvMapFormatException {
        int count = 1;
        String countStr = null;
        if (tokenizer.matchToken(35)) {
            countStr = tokenizer.matchStringToken(10);
            if (countStr == null) {
                throw new IlvMapFormatException(
                        "Count expected after MULTIPLE keyword, line "
                                + tokenizer.getCurrentLine());
            }
            count = Integer.valueOf(countStr).intValue();
        }
        IlvMapMultiCurve curve = new IlvMapMultiCurve();
        IlvPoolOfCoordinate pool = coordinatePool;
        pool.reset();
        // This is always 0 just after reset, and it marks the start of the first section's slot
        // range.
        int firstIdx = pool.getCount();
        for (int i = 0; i < count; i++) {
            int token = tokenizer.getNextToken().token;
            if (token != 10) {
                throw new IlvMapFormatException("Point count expected at line "
                        + tokenizer.getCurrentLine());
            }
            int nbPts = tokenizer.currentIntValue();
            if (nbPts <= 0) {
                throw new IlvMapFormatException(
                        "Point count expected to be greater that 0 at line "
                                + tokenizer.getCurrentLine());
            }
            for (int j = 0; j < nbPts; j++) {
                IlvCoordinate point = pool.get();
                readCoordinate(tokenizer, point);
            }
            int lastIdx = pool.getCount();
            // getArray is called after the section's points are read, so it returns the current
            // array even if get had to enlarge it.
            curve.addCurve(new IlvMapLineString(firstIdx, lastIdx - firstIdx,
                    pool.getArray()));
            firstIdx = lastIdx;
        }
        // Pen and token-36 clauses may follow in any order and any number.
        while (readPen(tokenizer, properties)
                || readSmoothMarker(tokenizer)) {
            // empty loop
        }
        // A single section is returned as its own line string rather than wrapped in a one-member
        // multi-curve.
        if (curve.getCardinal() > 1) {
            return curve;
        }
        return curve.getCurve(0);
    }

    /**
     * Reads exactly two coordinates as a two-point line string, followed by any pen clauses. A
     * brush token here is not consumed, so getNextFeature would meet it next and reject it as an
     * unknown type.
     */
    private IlvMapGeometry readLine(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException,
            IlvMapFormatException {
        IlvCoordinate previousCoord = new IlvCoordinate();
        readCoordinate(tokenizer, previousCoord);
        IlvCoordinate currentCoord = new IlvCoordinate();
        readCoordinate(tokenizer, currentCoord);
        IlvMapLineString line = new IlvMapLineString(previousCoord);
        line.lineTo(currentCoord);
        while (readPen(tokenizer, properties)) {
            // empty loop
        }
        return line;
    }

    /**
     * Reads two opposite corners and closes a five-point ring through the other two corners.
     * Corners (0, 0) and (10, 5) give (0, 0), (10, 0), (10, 5), (0, 5), (0, 0). Either corner
     * order works, because each derived corner takes the x of one input and the y of the other.
     */
    private IlvMapGeometry readRectangle(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException,
            IlvMapFormatException {
        IlvCoordinate previousCoord = new IlvCoordinate();
        readCoordinate(tokenizer, previousCoord);
        IlvCoordinate currentCoord = new IlvCoordinate();
        readCoordinate(tokenizer, currentCoord);
        IlvCoordinate coord3 = new IlvCoordinate();
        coord3.x = currentCoord.x;
        coord3.y = previousCoord.y;
        IlvCoordinate coord4 = new IlvCoordinate();
        coord4.x = previousCoord.x;
        coord4.y = currentCoord.y;
        IlvMapLineString line = new IlvMapLineString(previousCoord);
        line.lineTo(coord3);
        line.lineTo(currentCoord);
        line.lineTo(coord4);
        line.lineTo(previousCoord);
        // Pen and brush clauses may follow in any order.
        while (readPen(tokenizer, properties)
                || readBrush(tokenizer, properties)) {
            // empty loop
        }
        IlvMapSegmentRing ring = new IlvMapSegmentRing(line);
        return new IlvMapPolygon(ring);
    }

    /**
     * Parses name, style, size and colour, plus an optional background colour, into the shared
     * text style. The font is created plain at 12 points. The size text only goes through
     * Double.parseDouble, which throws NumberFormatException for non-numeric text.
     */
    private boolean readFont(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 54) {
            tokenizer.putBack(t);
            return false;
        }
        String fontName = null, style = null, color = null, size = null, backcolor = null;
        if (!tokenizer.matchToken(30)
                || (fontName = tokenizer.matchStringToken(9)) == null
                || !tokenizer.matchToken(32)
                || (style = tokenizer.matchStringToken(10)) == null
                || !tokenizer.matchToken(32)
                || (size = tokenizer.matchStringToken(10)) == null
                || !tokenizer.matchToken(32)
                || (color = tokenizer.matchStringToken(10)) == null) {
            throw new IlvMapFormatException("Wrong FONT definition line "
                    + tokenizer.getCurrentLine());
        }
        if (tokenizer.matchToken(32)) {
            backcolor = tokenizer.matchStringToken(10);
        }
        Double.parseDouble(size);
        Font font = new Font(unquote(fontName), Font.PLAIN, 12);
        textStyle.setFont(font);
        // Color(int) takes the low 24 bits as RGB, so 255 is pure blue.
        textStyle.setFillPaint(new Color(Integer.parseInt(color)));
        if (backcolor != null) {
            textStyle.setBackgroundPaint(new Color(Integer
                    .parseInt(backcolor)));
        } else {
            // No background color, no background painting.
            textStyle.setBackgroundPaint(null);
        }
        if (!tokenizer.matchToken(31)) {
            throw new IlvMapFormatException("'(' expected at line "
                    + tokenizer.getCurrentLine());
        }
        return true;
    }

    /**
     * Reads token 42 followed by one number and stores it, narrowed to float, as the interline of
     * the current text style.
     */
    private boolean readTextSpacing(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 42) {
            tokenizer.putBack(t);
            return false;
        }
        t = tokenizer.getNextToken();
        if (t == null
                || (t.token != 11 && t.token != 10)) {
            throw new IlvMapFormatException(
                    "Wrong text spacing definition, line "
                            + tokenizer.getCurrentLine());
        }
        double spacing = this.tokenizer.currentDoubleValue();
        textStyle.setInterline((float)spacing);
        return true;
    }

    /**
     * Maps the token after 43 to an alignment: 39 gives 0, 44 gives 2 and 45 gives 4. Any other
     * token is rejected before the switch, so its default branch is never reached.
     */
    private boolean readTextJustify(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 43) {
            tokenizer.putBack(t);
            return false;
        }
        t = tokenizer.getNextToken();
        if (t == null
                || (t.token != 44
                        && t.token != 39 && t.token != 45)) {
            throw new IlvMapFormatException(
                    "Wrong text justify definition, line "
                            + tokenizer.getCurrentLine());
        }
        switch (t.token) {
        case 39:
            textStyle.setAlignment(0);
            break;
        case 44:
            textStyle.setAlignment(2);
            break;
        case 45:
            textStyle.setAlignment(4);
            break;
        default:
            break;
        }
        return true;
    }

    /**
     * The sign of the angle is inverted before it is stored, so 30 in the file becomes -30 on the
     * style.
     */
    private boolean readTextAngle(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 46) {
            tokenizer.putBack(t);
            return false;
        }
        t = tokenizer.getNextToken();
        if (t == null
                || (t.token != 11 && t.token != 10)) {
            throw new IlvMapFormatException(
                    "Wrong text angle definition, line "
                            + tokenizer.getCurrentLine());
        }
        double angle = this.tokenizer.currentDoubleValue();
        textStyle.setAngle(-angle);
        return true;
    }

    /**
     * Consumes token 47, then token 48, then 49 or 50, then one coordinate. The coordinate goes
     * into a temporary object, and nothing from this clause reaches the style.
     */
    private boolean readTextLine(MIFTokenizer tokenizer)
            throws java.io.IOException {
        MIFToken t = tokenizer.getNextToken();
        if (t == null || t.token != 47) {
            tokenizer.putBack(t);
            return false;
        }
        if ((t = tokenizer.getNextToken()) == null
                || t.token != 48) {
            throw new IlvMapFormatException(
                    "Expected LINE keyword after label, line "
                            + tokenizer.getCurrentLine());
        }
        if ((t = tokenizer.getNextToken()) == null
                || (t.token != 49 && t.token != 50)) {
            throw new IlvMapFormatException("Line style expected, line "
                    + tokenizer.getCurrentLine());
        }
        readCoordinate(tokenizer, new IlvCoordinate());
        return true;
    }

    /**
     * Starts a fresh text style for every text record, so settings from the previous text never
     * carry over. The styling clauses may come in any order. The method returns whether at least
     * one of them was read.
     */
    private boolean readTextStyle(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        boolean result = false;
        textStyle = new IlvMapTextRenderingStyle();
        // Attachment 5 is set only in the non-compatibility mode, the same mode in which readText
        // also supplies a rectangle.
        if (!textCompatibility) {
            textStyle.setAttachment(5);
        }
        while (readFont(tokenizer) || readTextSpacing(tokenizer)
                || readTextJustify(tokenizer) || readTextAngle(tokenizer)
                || readTextLine(tokenizer)) {
            result = true;
        }
        return result;
    }

    /**
     * Reads the caption token, two corner coordinates and any styling clauses, then builds the
     * text geometry. The corners are normalised so that ul has the smaller x and larger y, and br
     * the larger x and smaller y. For (10, 20) and (4, 26), ul is (4, 26) and br is (10, 20), with
     * width and height both 6. In compatibility mode the text is placed at the centre (7, 23);
     * otherwise it sits at ul with a 6 by 6 rectangle.
     */
    private IlvMapGeometry readText(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        String text = tokenizer.matchStringToken(9);
        if (text == null) {
            throw new IlvMapFormatException(
                    "Text expected after TEXT keyword, line "
                            + tokenizer.getCurrentLine());
        }
        String caption = unquote(text);
        IlvCoordinate previousCoord = new IlvCoordinate();
        readCoordinate(tokenizer, previousCoord);
        IlvCoordinate currentCoord = new IlvCoordinate();
        readCoordinate(tokenizer, currentCoord);
        // The style is stored only when a clause was actually read, so a text without styling has
        // no text-style property.
        if (readTextStyle(tokenizer, properties)) {
            // put the style to the properties
            properties.setProperty(TEXT_STYLE_NAME, textStyle);
        }
        double textW = Math.abs(previousCoord.x - currentCoord.x);
        double textH = Math.abs(previousCoord.y - currentCoord.y);
        IlvCoordinate ul = new IlvCoordinate(previousCoord);
        if (currentCoord.x < previousCoord.x) {
            ul.x = currentCoord.x;
        }
        if (currentCoord.y > previousCoord.y) {
            ul.y = currentCoord.y;
        }
        IlvCoordinate br = new IlvCoordinate(currentCoord);
        if (previousCoord.x > currentCoord.x) {
            br.x = previousCoord.x;
        }
        if (previousCoord.y < currentCoord.y) {
            br.y = previousCoord.y;
        }
        IlvMapText mapText;
        if (textCompatibility) {
        	IlvCoordinate coord = new IlvCoordinate((ul.x + br.x) / 2,
                    (ul.y + br.y) / 2);
        	mapText = new IlvMapText(coord, caption);
        } else {
        	IlvCoordinate coord = new IlvCoordinate(ul.x, ul.y);
        	mapText = new IlvMapText(coord, caption);
        	mapText.setPoint(coord);
        	// The rectangle is anchored at ul in map coordinates, with every value narrowed to
        	// float.
        	mapText.setRectangle(new IlvRect(
        			(float)ul.x, (float)ul.y, (float)textW, (float)textH));
        }
        return mapText;
    }

    /**
     * Reads the two bounding corners and then a start angle and an end angle written back to back,
     * since no separators are consumed, and builds an ellipse with those angles. Unlike
     * readEllipse, it returns the ellipse as is, without a ring or polygon around it. Only pen
     * clauses may follow.
     */
    private IlvMapGeometry readArc(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        IlvCoordinate previousCoord = new IlvCoordinate();
        readCoordinate(tokenizer, previousCoord);
        IlvCoordinate currentCoord = new IlvCoordinate();
        readCoordinate(tokenizer, currentCoord);
        double[] arr = new double[2];
        int k = readDoubleValues(tokenizer, arr, 2, false);
        if (k != 2) {
            throw new IlvMapFormatException(
                    "Beginning and ending angle expected, line "
                            + tokenizer.getCurrentLine());
        }
        IlvMapEllipse ellipse = new IlvMapEllipse(previousCoord, currentCoord,
                arr[0], arr[1]);
        while (readPen(tokenizer, properties)) {
            // empty loop
        }
        return ellipse;
    }

    /**
     * Reads the two bounding corners, builds an ellipse with both angles set to 0, and wraps it in
     * a ring and a polygon so it forms an area. Pen and brush clauses may follow.
     */
    private IlvMapGeometry readEllipse(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        IlvCoordinate previousCoord = new IlvCoordinate();
        readCoordinate(tokenizer, previousCoord);
        IlvCoordinate currentCoord = new IlvCoordinate();
        readCoordinate(tokenizer, currentCoord);
        IlvMapEllipse ellipse = new IlvMapEllipse(previousCoord, currentCoord,
                0.0, 0.0);
        IlvMapEllipseRing ring = new IlvMapEllipseRing(ellipse);
        while (readPen(tokenizer, properties)
                || readBrush(tokenizer, properties)) {
            // it is ok, the properties map contains the pen
        }
        return new IlvMapPolygon(ring);
    }

    /**
     * Reads two corners and a corner radius, clamps the radius to half the shorter side, and
     * traces the outline as four arcs joined by four straight sides. The trace starts on the left
     * side just below the top-left corner and runs clockwise. For corners (0, 0) and (10, 4) with
     * radius 3, the width is 10 and the height 4, so the radius becomes 2.
     */
    private IlvMapGeometry readRoundedRectangle(MIFTokenizer tokenizer,
            IlvMapFeature properties) throws java.io.IOException {
        IlvCoordinate previousCoord = new IlvCoordinate();
        readCoordinate(tokenizer, previousCoord);
        IlvCoordinate currentCoord = new IlvCoordinate();
        readCoordinate(tokenizer, currentCoord);
        MIFToken t = tokenizer.getNextToken();
        if (t == null
                || (t.token != 11 && t.token != 10)) {
            throw new IlvMapFormatException("Wrong rounding definition, line "
                    + tokenizer.getCurrentLine());
        }
        double radius = this.tokenizer.currentDoubleValue();
        double width = Math.abs(previousCoord.x - currentCoord.x);
        double height = Math.abs(previousCoord.y - currentCoord.y);
        // The clamp keeps the straight sides from getting negative length: at most, two arcs meet
        // at the midpoint of a side.
        double maxRadius = width / 2.0;
        if (height / 2.0 < maxRadius) {
            maxRadius = height / 2.0;
        }
        if (radius > maxRadius) {
            radius = maxRadius;
        }
        // Uses the same normalisation as readText: ul takes the smaller x and larger y, br the
        // larger x and smaller y, in whatever order the corners came.
        IlvCoordinate ul = new IlvCoordinate(previousCoord);
        if (currentCoord.x < previousCoord.x) {
            ul.x = currentCoord.x;
        }
        if (currentCoord.y > previousCoord.y) {
            ul.y = currentCoord.y;
        }
        IlvCoordinate br = new IlvCoordinate(currentCoord);
        if (previousCoord.x > currentCoord.x) {
            br.x = previousCoord.x;
        }
        if (previousCoord.y < currentCoord.y) {
            br.y = previousCoord.y;
        }
        IlvMapCurveString curveString = null;
        {
            IlvMapArcSegment arc = null;
            IlvMapLinearSegment line = null;
            IlvCoordinate startPiece = null;
            IlvCoordinate endPiece = null;
            IlvCoordinate center = null;
            curveString = new IlvMapCurveString();
            // Arc points are: 
            //   start point (x,y)
            //   a point on the arc at 45 degrees -> (x1,y1)
            //   end point (x2,y2)
            double shift = radius * Math.cos(Math.PI / 4.0);
            // arc 1: center of the circle is ul.x+radius, ul.y-radius
            startPiece = new IlvCoordinate(ul.x, ul.y - radius);
            // shift equals radius times cos 45 degrees, about 0.707 times the radius. Each arc's
            // middle point is offset by shift from its circle's centre along both axes, so it lies
            // on the arc halfway along. With ul (0, 4) and radius 2, arc 1 runs from (0, 2)
            // through (0.586, 3.414) to (2, 4), around centre (2, 2).
            endPiece = new IlvCoordinate(ul.x + radius, ul.y);
            center = new IlvCoordinate(startPiece.x + (radius - shift),
                    startPiece.y + shift);
            arc = new IlvMapArcSegment(startPiece, center, endPiece);
            curveString.joinSegment(arc);
            // line 1
            startPiece = new IlvCoordinate(ul.x + radius, ul.y);
            endPiece = new IlvCoordinate(br.x - radius, ul.y);
            line = new IlvMapLinearSegment(startPiece, endPiece);
            curveString.joinSegment(line);
            // arc 2: center of the circle is br.x-radius, ul.y-radius
            startPiece = new IlvCoordinate(br.x - radius, ul.y);
            endPiece = new IlvCoordinate(br.x, ul.y - radius);
            // Arc 2's middle point is its circle centre (br.x - radius, ul.y - radius) plus
            // (shift, shift).
            center = new IlvCoordinate(startPiece.x + shift, ul.y - radius
                    + shift);
            arc = new IlvMapArcSegment(startPiece, center, endPiece);
            curveString.joinSegment(arc);
            // line 2
            startPiece = new IlvCoordinate(br.x, ul.y - radius);
            endPiece = new IlvCoordinate(br.x, br.y + radius);
            line = new IlvMapLinearSegment(startPiece, endPiece);
            curveString.joinSegment(line);
            // arc 3: center is br.x-radius, br.y+radius
            startPiece = new IlvCoordinate(br.x, br.y + radius);
            endPiece = new IlvCoordinate(br.x - radius, br.y);
            // Arc 3's middle point is its circle centre (br.x - radius, br.y + radius) plus
            // (shift, -shift).
            center = new IlvCoordinate(br.x - radius + shift, startPiece.y
                    - shift);
            arc = new IlvMapArcSegment(startPiece, center, endPiece);
            curveString.joinSegment(arc);
            // line 3
            startPiece = new IlvCoordinate(br.x - radius, br.y);
            endPiece = new IlvCoordinate(ul.x + radius, br.y);
            line = new IlvMapLinearSegment(startPiece, endPiece);
            curveString.joinSegment(line);
            // arc 4: center is ul.x+radius, br.y+radius
            startPiece = new IlvCoordinate(ul.x + radius, br.y);
            endPiece = new IlvCoordinate(ul.x, br.y + radius);
            // Arc 4's middle point is its circle centre (ul.x + radius, br.y + radius) minus shift
            // on both axes. The closing line then returns to arc 1's start, so the ring ends where
            // it began.
            center = new IlvCoordinate(startPiece.x - shift, endPiece.y
                    - shift);
            arc = new IlvMapArcSegment(startPiece, center, endPiece);
            curveString.joinSegment(arc);
            // line 4
            startPiece = new IlvCoordinate(ul.x, br.y + radius);
            endPiece = new IlvCoordinate(ul.x, ul.y - radius);
            line = new IlvMapLinearSegment(startPiece, endPiece);
            curveString.joinSegment(line);
        }
        while (readPen(tokenizer, properties)
                || readBrush(tokenizer, properties)) {
            // it is ok, the properties map contains the pen
        }
        IlvMapSegmentRing ring = new IlvMapSegmentRing(curveString);
        IlvMapPolygon polygon = new IlvMapPolygon(ring);
        return polygon;
    }

    /**
     * Reads one record, returning null at end of input. Otherwise the keyword token selects the
     * reader for that geometry. The same feature object is returned every time: its style
     * properties are cleared first, and then it receives the geometry plus the header's coordinate
     * system and attribute info. A keyword with no reader is a format error, and so is any clause
     * a reader left unconsumed, since it is read here as the next keyword.
     */
    public IlvMapFeature getNextFeature() throws java.io.IOException,
            IlvMapFormatException {
        MIFTokenizer tokenizer = this.tokenizer;
        MIFToken t = tokenizer.getNextToken();
        if (t == null) {
            return null;
        }
        // The properties are cleared before parsing because the record readers add styles to this
        // object as they read.
        feature.removeAllProperties();
        IlvMapGeometry geometry = null;
        switch (t.token) {
        case 28:
            geometry = readPoint(tokenizer, feature);
            break;
        case 34:
            geometry = readPolyline(tokenizer, feature);
            break;
        case 37:
            geometry = readRegion(tokenizer, feature);
            break;
        case 40:
            geometry = readArc(tokenizer, feature);
            break;
        case 41:
            geometry = readText(tokenizer, feature);
            break;
        case 48:
            geometry = readLine(tokenizer, feature);
            break;
        case 51:
            geometry = readRectangle(tokenizer, feature);
            break;
        case 52:
            geometry = readRoundedRectangle(tokenizer, feature);
            break;
        case 53:
            geometry = readEllipse(tokenizer, feature);
            break;
        // This record kind yields no geometry: the feature is returned without one, so that
        // callers do not take it for the end of input and stay in step with the MID rows.
        case 55:
            // no geometry
            break;
        default:
            throw new IlvMapFormatException("unknown type " + t + " at line "
                    + tokenizer.getCurrentLine());
        }
        // Attributes and id are reset to null because this reader parses only MIF geometry and
        // styling, never MID attribute values.
        if (geometry != null || t.token == 55) {
        		feature.setGeometry(geometry);
                // Every feature gets the same coordinate-system and attribute-info objects that
                // the header produced.
                feature.setCoordinateSystem(getCoordinateSystem());
                feature.setAttributeInfo(attributeInfo);
                feature.setAttributes(null);
                feature.setId(null);
                return feature;
        }
        // This point is reached only when a reader returned a null geometry for a kind other than
        // 55, which ends iteration the same way as end of input.
        return null;
    }    

    /**
     * Releases the resources used by this IlvMIFReader.
     */
    public void dispose() {
        // Closes only the stream recorded in reader, then drops all references. A later
        // getNextFeature call would then fail on the null tokenizer.
        try {
            if (reader != null) {
                reader.close();
            }
            reader = null;
        } catch (java.io.IOException e) {
            // ignore
        }
        baseReader = null;
        tokenizer = null;
    }

    /**
     * Returns the upper left coordinate of the bounding box, if any is
     * present, or null otherwise.
     * @return The upper left corner of the bounding rectangle for all the
     * features in this file.
     * @see #getLowerRightCorner
     */
    public IlvCoordinate getUpperLeftCorner() {
        if (upperLeft != null) {
            // A copy is returned, so changing it does not alter the stored bounds.
            return new IlvCoordinate(upperLeft);
        }
        return null;
    }

    /**
     * Returns the lower right coordinate of the bounding box, if any is
     * present, or null otherwise.
     * @return The lower right coordinate of the bounding rectangle or null if
     * this coordinate is not defined in the MIF file.
     * @see #getUpperLeftCorner
     */
    public IlvCoordinate getLowerRightCorner() {
        if (lowerRight != null) {
            return new IlvCoordinate(lowerRight);
        }
        return null;
    }

    /**
     * Implements {@link ilog.views.maps.IlvMapFeatureIterator#getDefaultFeatureRenderer}.
     * @return The {@link ilog.views.maps.format.midmif.IlvMIFFeatureRenderer}
     * which is designed for MIF data rendering
     * @see ilog.views.maps.format.midmif.IlvMIFFeatureRenderer
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        // A new renderer is created on every call.
        return new IlvMIFFeatureRenderer();
    }

    /**
     * Returns the coordinate system of the features in this
     * IlvMapFeatureIterator.
     * @return The coordinate system of the features in this
     * IlvMapFeatureIterator, <i>null</i> if the coordinate system is not
     * defined.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return this.coordinateSystem;
    }
    
    /**
     * Indicates whether the features in this {@link IlvMapFeatureIterator}
     * are georeferenced.
     * 
     * @return <i>true</i> if this source contains referenced features,
     *         <i>false</i> otherwise.
     * @see #getCoordinateSystem
     */
    public boolean isGeoreferenced() {
        // This is true only after a projection clause has made the factory build a coordinate
        // system.
        return coordinateSystem != null;
    }

    /**
     * Returns the file version.
     * @return The file version.
     */
    public int getFileVersion() {
        return fileVersion;
    }

    /**
     * Returns the charset used in the file. For example, "WindowsLatin1".
     * @return The charset used in the file as a String.
     */
    public String getCharset() {
        return charset;
    }
    
    /**
     * Returns the charset used in the file converted to its java equivalent.
     * @return The charset used in the file
     */
    public String getJavaCharset() {
        // Compares the name case-insensitively against five MIF charset names. Any other name
        // yields null, which readColumns treats as a request to use the platform default.
        String charset = getCharset();
        if (charset.equalsIgnoreCase("WindowsLatin1")) {
            return "Cp1252";
        }
        if (charset.equalsIgnoreCase("MacRoman")) {
            return "MacRoman";
        }
        if (charset.equalsIgnoreCase("Neutral")) {
            return "ASCII";
        }
        if (charset.equalsIgnoreCase("WindowsSimpChinese")) {
            return "MS936";
        }
        if (charset.equalsIgnoreCase("WindowsJapanese")) {
            return "MS932";
        }
        return null;
    }

    /**
     * Returns the delimiter used in the MID file for the field definition.
     * @return The delimiter used in the MID file for the field definition.
     */
    public char getDelimiter() {
        return delimiter;
    }

    /**
     * Returns the list of the column indexes that should be treated as unique.
     * @return The list of the column indexes that should be treated as unique.
     */
    public int[] getUniqueList() {
        // Returns null, not an empty array, when no unique clause was read.
        if (uniqueIndexes == null || uniqueIndexes.size() == 0) {
            return null;
        }
        int[] tab = new int[uniqueIndexes.size()];
        for (int i = 0; i < uniqueIndexes.size(); i++) {
            tab[i] = ((Integer) uniqueIndexes.elementAt(i)).intValue();
        }
        return tab;
    }

    /**
     * Returns the unit of measure for the coordinates, or null if unit
     * information is not available.
     */
    public IlvUnit getUnit() {
        // An explicit non-earth unit takes precedence. Otherwise a geographic system gives its
        // equivalent linear unit, a projected one its linear unit, and any other kind the unit of
        // its first axis.
        if (unit != null) {
            return unit;
        }
        if (coordinateSystem == null) {
            return null;
        }
        if (coordinateSystem instanceof IlvGeographicCoordinateSystem) {
            return ((IlvGeographicCoordinateSystem) coordinateSystem)
                    .equivalentLinearUnit();
        }
        if (coordinateSystem instanceof IlvProjectedCoordinateSystem) {
            return ((IlvProjectedCoordinateSystem) coordinateSystem)
                    .getLinearUnit();
        }
        return coordinateSystem.getUnit(0);
    }

    /**
     * @return the attributeInfo
     */
    public IlvAttributeInfoProperty getAttributeInfo() {
        return attributeInfo;
    }

    /**
     * Strips one pair of enclosing double quotes, only when both ends carry one, and then removes
     * backslash escapes; an empty string is returned unchanged. For example, a token whose text is
     * "x\"y", quotes included, becomes x"y.
     */
    static String unquote(String s) {
        int slen = s.length();
        if (slen < 1) {
            return s;
        }
        if (s.charAt(0) == '"' && s.charAt(slen - 1) == '"') {
            return unescape(s.substring(1, slen - 1));
        }
        return unescape(s);
    }

    /**
     * Works on the platform-default bytes of the text. Each backslash is dropped and the byte
     * after it is kept literally, so a doubled backslash yields one, and a lone trailing backslash
     * disappears. The bytes are decoded back with the same default charset, and the result is
     * never longer than the input.
     */
    private static String unescape(String string) {
        final byte[] b = string.getBytes();
        final byte[] newString = new byte[b.length];
        int count = 0;
        for (int i = 0; i < b.length; i++) {
            final byte current = b[i];
            if (current == '\\') {
                // a trailing backslash has nothing to escape
                if (i + 1 < b.length) {
                    final byte next = b[++i];
                    newString[count++] = next;
                }
            } else {
                newString[count++] = current;
            }
        }
        return new String(newString, 0, count);
    }

    /**
     * Reads two numbers of kind 10 or 11, x then y, into the caller's coordinate and applies the
     * header transform when one was read. Every geometry reader goes through this method, so all
     * coordinates, including the discarded one in a label line, are checked and transformed in the
     * same way.
     */
    private final void readCoordinate(MIFTokenizer tokenizer,
            IlvCoordinate coord) throws java.io.IOException,
            IlvMapFormatException {
        double lon = 0;
        double lat = 0;
        int token = tokenizer.getNextToken().token;
        if (token != 11 && token != 10) {
            throw new IlvMapFormatException("X coordinate expected at line "
                    + tokenizer.getCurrentLine());
        }
        lon = tokenizer.currentDoubleValue();
        token = tokenizer.getNextToken().token;
        if (token != 11 && token != 10) {
            throw new IlvMapFormatException("Y coordinate expected at line "
                    + tokenizer.getCurrentLine());
        }
        lat = tokenizer.currentDoubleValue();
        if (this.transformed) {
            lon = lon * scaleX + offsetX;
            lat = lat * scaleY + offsetY;
        }
        coord.x = lon;
        coord.y = lat;
    }

    /**
     * Maps a MIF symbol number to a marker type through the switch, keeping 1 for numbers it does
     * not list, and sets the colour and size. The size in points becomes pixels: multiplying by
     * 25.4 / 72 gives millimetres, which are divided by the screen pixel size in millimetres. Size
     * 12 with a 0.25 mm pixel gives 4.233 / 0.25 = 16.93, truncated to 16. Unlike
     * createSymbolStyle, this method sets the font to null.
     */
    private static IlvMapPointRenderingStyle createPointStyle(int idx,
            int color, int size) {
        IlvMapPointRenderingStyle pointStyle = new IlvMapPointRenderingStyle();
        int markerType = 1;
        switch (idx) {
        case 32:
            markerType = 32;
            break;
        case 33:
            markerType = 128;
            break;
        case 34:
            markerType = 64;
            break;
        case 35:
            markerType = 512;
            break;
        case 38:
            markerType = 1;
            break;
        case 39:
            markerType = 2;
            break;
        case 40:
            markerType = 4;
            break;
        case 42:
            markerType = 256;
            break;
        case 49:
            markerType = 16;
            break;
        case 50:
            markerType = 8;
            break;
        case 51:
            markerType = 0;
            break;
        case 59:
            markerType = 0;
            break;
        default:
            break;
        }
        pointStyle.setMarkerType(markerType);
        pointStyle.setMarkerColor(new Color(color));
        pointStyle.setMarkerSize((int) (size * 25.4f / 72.f / IlvScaleController
                .GetScreenPixelSizeMM()));
        pointStyle.setFont(null);
        return pointStyle;
    }

    /**
     * Draws the symbol as the character whose code is the symbol number, in the given font, at the
     * size in points, rotated by the angle. The stroke is black when bit 0x10 is set, otherwise
     * white when bit 0x100 is set, otherwise absent; bit 1 adds bold. Style 17, which is 0x11,
     * therefore gives a bold glyph with a black stroke, and the other bits are ignored.
     */
    private static IlvMapPointRenderingStyle createSymbolStyle(int idx, int color,
            int size, String fontName, int style, double angle) {
        IlvMapPointRenderingStyle pointStyle = new IlvMapPointRenderingStyle();
        pointStyle.setFillPaint(new Color(color));
        pointStyle.setChar((char) idx);
        Color c = null;
        if ((style & 0x10) != 0) {// black border
            c = Color.black;
        } else if ((style & 0x100) != 0) {// white border
            c = Color.white;
        }
        pointStyle.setStrokePaint(c);
        int fontStyle = Font.PLAIN;
        if ((style & 1) != 0) { // bold
            fontStyle |= Font.BOLD;
        }
        Font f = new Font(fontName, fontStyle, size);
        pointStyle.setFont(f);
        pointStyle.setRotation(angle);
        return pointStyle;
    }

    /**
     * The area style never draws its own stroke. Pattern 1 turns filling off, and pattern 2 fills
     * solidly with the foreground colour. Any other number is looked up in patterns: an entry
     * other than -1 gives a two-colour pattern, whose background is null when transparent is set.
     * An entry of -1, or a number outside 3 to patterns.length - 1, falls back to a solid
     * foreground fill.
     */
    private static IlvMapAreaRenderingStyle createAreaStyle(int pattern,
            int foreColor, int backColor, boolean transparent) {
        IlvMapAreaRenderingStyle areaStyle = new IlvMapAreaRenderingStyle();
        areaStyle.setDrawingStroke(false);
        if (pattern == 1) {
            // no fill
            areaStyle.setFillingObject(false);
        } else if (pattern == 2) {
            // solid fill
            areaStyle.setPaint(new Color(foreColor));
            areaStyle.setFillingObject(true);
        } else {
            Color fore = new Color(foreColor);
            Color back;
            if (transparent) {
                back = null;
            } else {
                back = new Color(backColor);
            }
            int patternType = -1;
            if (pattern > 2 && pattern < patterns.length) {
                patternType = patterns[pattern];
            }
            if (patternType != -1) {
                areaStyle.setPaint(new IlvPattern(patternType, fore, back));
            } else {
                areaStyle.setPaint(fore);
            }
            areaStyle.setFillingObject(true);
        }
        return areaStyle;
    }

    // Maps MIF brush pattern numbers to IlvPattern types, -1 meaning no pattern.
    private static final int[] patterns = { -1,
            -1, // NO FILL
            -1, // SOLID
            0x1a,
            0x1d,
            0x20,
            0x22,
            0x18,
            0x28,
            -1,
            -1,
            -1,
            0xa,
            0x9,
            0x8,
            0x6,
            0x3,
            0x2,
            0x1,
            0x1a,
            0x1b,
            0x13,
            0x1c,
            0x12,
            0x1d,
            0x1e,
            0x11,
            0x1f,
            0x10,
            0x20,
            0x21,
            0xe,
            0xf,
            0x2c,
            0x22,
            0x23,
            0xc,
            0x2b,
            0x2b,
            0x19,
            0x24,
            0x18,
            0x25,
            0x27,
            0x28,
            0x29,
            0x2a,
            0x42,
            0x3a,
            0x3b,
            0x2d,
            0x40,
            0x0,
            0x2f,
            0x41,
            0x37,
            0x43,
            0x30,
            0x31,
            0x32,
            0x35,
            0x34,
            0x3f,
            0x39,
            0x3e,
            0x3c,
            0x3d,
            0x36,
            0x38,
            0x44,
            0x26,
            0x33
    };

    // Pool of reusable coordinates.
    private static class IlvPoolOfCoordinate {
        /**
         * The array starts with 64 slots and doubles when full. Slots are filled lazily and kept
         * across resets, so coordinate objects are reused instead of being allocated again.
         */
        private IlvCoordinate[] coordinates = new IlvCoordinate[64];
        private int count = 0;

        public IlvPoolOfCoordinate() {
        }

        /**
         * Only the count is cleared; the existing coordinate objects stay in place to be reused.
         */
        public final void reset() {
            count = 0;
        }

        /**
         * Returns the next slot and advances the count, enlarging the array first when it is full.
         * With 64 slots, the 65th call since a reset copies them into a new array of 128.
         */
        public final IlvCoordinate get() {
            int index = this.count;
            if (index >= this.coordinates.length) {
                IlvCoordinate[] grown = new IlvCoordinate[index * 2];
                System.arraycopy(this.coordinates, 0, grown, 0, index);
                this.coordinates = grown;
            }
            IlvCoordinate[] array = this.coordinates;
            IlvCoordinate coordinate = array[index];
            if (coordinate == null) {
                array[index] = new IlvCoordinate();
                coordinate = array[index];
            }
            this.count = index + 1;
            return coordinate;
        }

        /**
         * Returns the live backing array, which a later get may replace when it grows.
         */
        public final IlvCoordinate[] getArray() {
            return coordinates;
        }

        public final int getCount() {
            return count;
        }
    }
}
