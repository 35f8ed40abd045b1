package ilog.views.maps.format.geotiff;

import ilog.views.IlvRect;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvJCoordinateSystemEditorPanel;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemDictionary;
import ilog.views.maps.srs.wkt.IlvWKTProjectionFactory;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImage;
import org.apache.batik.ext.awt.image.codec.util.SeekableStream;

/**
 * This class implements the
 * {@link ilog.views.maps.IlvMapFeatureIterator} interface for reading GeoTIFF
 * files. A GeoTIFF file is merely a TIFF image file containing additional
 * information about the geographical nature of the image.
 * <p>
 * To read an GeoTIFF image, consult the following example:
 * 
 * <PRE>
 * 
 * 
 * 
 * 
 *  ...
 * 
 *          // The filename of the GeoTIFF image
 *         
 *          String filename = &quot;images/myDEM.tiff&quot;;
 * 
 * 
 * 
 *  // Create a reader.
 * 
 *         
 *          IlvMapFeatureIterator iterator;
 * 
 *         
 *          try {
 * 
 *         
 *          	iterator=new IlvGeotiffReader(filename);
 * 
 *         
 *          } catch (IOException exc) {
 * 
 *         
 *          	exc.printStackTrace();
 * 
 *         
 *          	return;
 * 
 *         
 *          }
 * 
 * 
 * 
 *  // Create a IlvMapInfo and add a layer containing the GeoTIFF image
 * 
 *         
 *          final IlvMapInfo mapInfo = new IlvMapInfo(iterator.getCoordinateSystem());
 * 
 *         
 *          mapInfo.addMapLayer(&quot;DEM&quot;, iterator);
 * 
 *         
 *          getMapsBean().setMapInfo(mapInfo);
 * 
 *         ...
 * 
 * </PRE>
 * 
 * 
 * <p>
 * If provided with some information on projection, i.e. when constructing an
 * {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem} object or an
 * {@link ilog.views.maps.projection.IlvProjection} object, the
 * <b>setCoordinateSystem</b> method can be used to set the appropriate
 * information.
 */
public class IlvGeotiffReader implements IlvMapFeatureIterator {

    // Reference to the WKT database for geographic and custom projections
    private IlvWKTCoordinateSystemDictionary coordinateSystemDictionary;

    // Instance of a class that is able to classifiy all GeoTiff Tags
    private IlvGeotiffTagDictionnary tagDictionary;

    // Location of the rasters created for tiles
    private Point rasterLocation;

    // Sample model of the TIFF image, used to build tile rasters
    private SampleModel sampleModel;

    // Color model of the TIFF image, used to build tile images
    private ColorModel colorModel;

    // The location of the file wether it is a filename or a URL
    private String sourceName;

    // Default Feature renderer created by the reader
    private IlvFeatureRenderer featureRenderer;

    // Default map feature wrapping the GeoTiff image
    private IlvMapFeature feature = new IlvMapFeature();

    // Projection if any
    private IlvProjection projection;

    // Coordinate system if any
    private IlvCoordinateSystem coordinateSystem;

    /**
     * These are null until updateCorners runs or a setter is called.
     */
    private IlvCoordinate upperLeftCorner;
    private IlvCoordinate lowerRightCorner;

    // The data and dictionaries of this TIFF image are available here
    private TIFFImage tiffImage;

    /**
     * Enabled by default, so resolving a coordinate system may open Swing dialogs unless it is
     * disabled first.
     */
    private boolean interactiveProjectionInputEnabled = true;

    // THE DEFAULT COORDINATE SYSTEM DICTIONARY
    private static IlvWKTCoordinateSystemDictionary defaultCoordinateSystemDictionary;

    static final String epsgPrefix = "EPSG=";
    static final int pointDimension = 5;

    /**
     * Creates an IlvGeotiffReader from the file with name source.
     * 
     * @param source
     *            the name of the image file.
     * @param coordinateSystemDictionary
     *            an external dictionary to lookup coordinate system using
     *            Well-Known IDs.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public IlvGeotiffReader(String source, IlvWKTCoordinateSystemDictionary coordinateSystemDictionary)
            throws IOException {
        sourceName = source;

        FileInputStream is = new FileInputStream(sourceName);
        stream = new MemoryCacheOwningSeekableStream(is);

        TIFFDecodeParam param = new TIFFDecodeParam();
        // Only the first image directory (index 0) of the TIFF is decoded.
        this.tiffImage = new TIFFImage(this.stream, param, 0);
        this.coordinateSystemDictionary = coordinateSystemDictionary;

        tagDictionary = new IlvGeotiffTagDictionnary(this.tiffImage);
    }

    /**
     * Creates an IlvGeotiffReader from the file with a giver url.
     * 
     * @param source
     *            the URL of the image file.
     * @param coordinateSystemDictionary
     *            an external dictionary to lookup coordinate system using
     *            Well-Known IDs.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public IlvGeotiffReader(URL source, IlvWKTCoordinateSystemDictionary coordinateSystemDictionary) throws IOException {
        sourceName = source.toExternalForm();

        InputStream is = IlvURLUtil.openStream(source);
        stream = new MemoryCacheOwningSeekableStream(is);

        TIFFDecodeParam param = new TIFFDecodeParam();
        this.tiffImage = new TIFFImage(this.stream, param, 0);
        this.coordinateSystemDictionary = coordinateSystemDictionary;

        tagDictionary = new IlvGeotiffTagDictionnary(this.tiffImage);
    }

    /**
     * Creates an IlvGeotiffReader from the file source.
     * 
     * @param source
     *            the URL of the image file.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public IlvGeotiffReader(URL source) throws IOException {
        // The single-argument constructors share one lazily created default dictionary. With a
        // null dictionary, every lookup returns null.
        this(source, getDefaultCoordinateSystemDictionary());
    }

    /**
     * Creates an IlvGeotiffReader from the file source.
     * 
     * @param source
     *            the name of the image file.
     * @exception IOException
     *                if an I/O error occurs.
     */
    public IlvGeotiffReader(String source) throws IOException {
        this(source, getDefaultCoordinateSystemDictionary());
    }

    /**
     * This is created on first use and shared by all readers built without an explicit dictionary.
     */
    private static IlvWKTCoordinateSystemDictionary getDefaultCoordinateSystemDictionary() {
        if (defaultCoordinateSystemDictionary == null) {
            defaultCoordinateSystemDictionary = new IlvWKTCoordinateSystemDictionary();
        }
        return defaultCoordinateSystemDictionary;
    }

    // Upper left corner of tiled image
    public IlvRect getTileOrigin() throws Exception {
        // Any failure while computing the corners or the coordinate system is reported as "File
        // not tiled".
        try {
            updateCorners();
            resolveCoordinateSystem();
        } catch (Exception e) {
            throw new IllegalArgumentException(sourceName + " : File not tiled");
        }
        long[] tiles = tagDictionary.getTileSize();

        if (tiles == null) {
            throw new IllegalArgumentException(sourceName + " : File not tiled");
        }

        double[] xyres = tagDictionary.getPixelScale();
        double dx = 1.0;
        double dy = 1.0;
        if (xyres != null) {
            dx = xyres[0];
            dy = xyres[1];
        }
        // The origin rectangle spans one tile in model units. For example, 256x256 tiles at 30 per
        // pixel give 7680x7680, at float precision.
        float w = (float) (tiles[0] * dx);
        float h = (float) (tiles[1] * dy);
        return new IlvRect((float) upperLeftCorner.x, (float) upperLeftCorner.y, w, h);
    }

    /**
     * @see IlvMapImage
     */
    public RenderedImage getTile(int x, int y) {
        Object rep = null;
        Raster rec;

        // This returns null when the tile cannot be decoded, including after dispose.
        try {
            rec = tiffImage.getTile(x, y);
        } catch (Exception e) {
            return null;
        }

        BufferedImage bi = null;
        if (rec != null) {
            DataBuffer db = rec.getDataBuffer();

            // The models are taken from the TIFF image on first use and reused for every tile.
            // Each tile raster is placed at (0, 0).
            if (rasterLocation == null)
                rasterLocation = new Point(0, 0);

            if (sampleModel == null)
                sampleModel = tiffImage.getSampleModel();

            WritableRaster wr = Raster.createWritableRaster(sampleModel, db, rasterLocation);

            if (colorModel == null) {
                colorModel = tiffImage.getColorModel();
                // A missing color model fails with an exception instead of returning null.
                if (colorModel == null)
                    throw new IllegalArgumentException("Unable to deliver tile");
            }
            bi = new BufferedImage(colorModel, wr, colorModel.isAlphaPremultiplied(), null);
        }
        return bi;
    }

    private void updateCorners() {
        double[] tiepoints = tagDictionary.getTiePoints();
        double[] xyres = tagDictionary.getPixelScale();
        double dx = 1.0;
        double dy = 1.0;
        if (xyres != null) {
            dx = xyres[0];
            dy = xyres[1];
        }
        double width = tiffImage.getWidth() * dx;
        double height = tiffImage.getHeight() * dy;

        // Check for tiepoints
        if (tiepoints != null && tiepoints.length >= 6) {
            // Tiepoint layout is raster (I, J, K) then model (X, Y, Z). The raster offset is
            // scaled back out. For example, I=10, J=20 mapped to X=500000, Y=4000000 at 30 units
            // per pixel gives an upper left of (499700, 4000600).
            upperLeftCorner = new IlvCoordinate(tiepoints[3] - tiepoints[0] * dx, tiepoints[4] + tiepoints[1] * dy);
            // The lower right moves east by the width and south by the height. For example, 100x50
            // pixels at 30 gives +3000 in x and -1500 in y.
            lowerRightCorner = new IlvCoordinate(upperLeftCorner.x + width, upperLeftCorner.y - height);
        } else {
            double[] transform = tagDictionary.getPixelTransformation();
            // Indices 0, 1, 3, 4, 5 and 7 are read, so at least 9 values are required. The affine
            // rows are applied to the scaled extent.
            if (transform != null && transform.length > 8) {
                upperLeftCorner = new IlvCoordinate(transform[3], transform[7]);
                double x = transform[0] * width + transform[1] * height + transform[3];
                double y = transform[4] * width + transform[5] * height + transform[7];
                lowerRightCorner = new IlvCoordinate(x, y);
            } else {
                // Without georeferencing, the raster extent is used with its origin at (0, 0) and
                // y growing downward. This is the reverse sign of the tiepoint branch.
                upperLeftCorner = new IlvCoordinate(0, 0);
                lowerRightCorner = new IlvCoordinate(width, height);
            }
        }
    }

    private void resolveCoordinateSystem() throws IOException, IlvProjectionException {
        // This is set whenever a fallback key is used. If interactive input is enabled, the built
        // system is then shown to the user for confirmation.
        boolean halfCauseStrangeParameterExtraction = false;
        // An explicitly set coordinate system takes precedence, and the file's keys are never
        // read.
        if (coordinateSystem != null) {
            feature.setCoordinateSystem(coordinateSystem);
            return;
        }

        int type = tagDictionary.getGeoValue(1024); // GTModelTypeGeoKey
        // -1 means the key is absent, so the file carries no GeoTIFF keys.
        if (type == -1) {
            throw new IOException("No Tiff dictionnary in Geotiff file - Use basic image reader");
        }

        int pc = 32767; // user-defined value
        int f = tagDictionary.getGeoValue(3072); // ProjectedCSTypeGeoKey

        // Both the projected system and the projection can be user-defined. In that case the
        // projection is assembled parameter by parameter from the keys below.
        if (type == 1 && f == pc) {
            // Model type is projected - reconstruct projection from WKT
            int pr = tagDictionary.getGeoValue(3074); // ProjectionGeoKey
            IlvGeographicCoordinateSystem gcs = IlvGeographicCoordinateSystem.KERNEL;
            IlvLinearUnit lUnit = null;
            String projName = null;
            Properties properties = new Properties();
            IlvWKTProjectionFactory wkto = new IlvWKTProjectionFactory();
            // When the projection itself is user-defined, its name comes from the coordinate
            // transformation code.
            if (pr == pc) {
                int method = tagDictionary.getGeoValue(3075); // ProjCoordTransGeoKey
                projName = GeotiffProjectionCodeDictionnary.getProjectionLiteral(method);
            } else if (pr >= 10000 && pr < 20000) { // user defined reference
                // projection
                if (pr >= 16000 && pr < 16100) {
                    IlvUniversalTransverseMercatorProjection projection = new IlvUniversalTransverseMercatorProjection();
                    // Code 16000+zone means a northern UTM zone and 16100+zone a southern one. For
                    // example, 16031 gives zone 31 north, and 16132 gives zone 32 south.
                    projection.setZone(pr - 16000);
                    projection.setSouth(false);
                    projName = wkto.wktName(projection, properties, IlvLinearUnit.METER, IlvAngularUnit.RADIAN);
                } else if (pr >= 16100 && pr < 16200) {
                    IlvUniversalTransverseMercatorProjection projection = new IlvUniversalTransverseMercatorProjection();
                    projection.setZone(pr - 16100);
                    projection.setSouth(true);
                    projName = wkto.wktName(projection, properties, IlvLinearUnit.METER, IlvAngularUnit.RADIAN);
                } else {
                    // Other codes in 10000..19999 throw a RuntimeException. It is not caught by
                    // getNextFeature, but getCoordinateSystem turns it into a null result.
                    throw new RuntimeException("Unknown projection code " + pr);
                }
            }

            // Units must be resolved before the parameter keys, because getGeoUnitValue reads
            // those values through them. An absent key defaults to degrees or meters.
            IlvAngularUnit aUnit;
            int angularUnit = tagDictionary.getGeoValue(2054); // GeogAngularUnitsGeoKey
            if (angularUnit == pc) {
                double val = tagDictionary
                    .getGeoDoubleValue(2055); // GeogAngularUnitSizeGeoKey
                aUnit = new IlvAngularUnit(val, "?", "User Defined");
            } else if (angularUnit == -1) {
                aUnit = IlvAngularUnit.DEGREE;
            } else {
                aUnit = IlvGeotiffUnitDictionnary.getAngularUnit(angularUnit);
            }

            int linearUnit = tagDictionary.getGeoValue(3076); // ProjLinearUnitsGeoKey
            if (linearUnit == pc) {
                double val = tagDictionary
                    .getGeoDoubleValue(3077); // ProjLinearUnitSizeGeoKey
                lUnit = new IlvLinearUnit(val, "?", "User Defined");
            } else if (linearUnit == -1) {
                lUnit = IlvLinearUnit.METER;
            } else {
                lUnit = IlvGeotiffUnitDictionnary.getLinearUnit(linearUnit);
            }

            // A NaN result means the key is absent, and the property is then left out.
            double sparallel = tagDictionary.getGeoUnitValue( // ProjStdPar1GeoKey
                aUnit, 3078);
            if (!Double.isNaN(sparallel)) {
                properties.setProperty("standard_parallel_1", "" + sparallel);
            }

            sparallel = tagDictionary.getGeoUnitValue( // ProjStdPar2GeoKey
                aUnit, 3079);
            if (!Double.isNaN(sparallel)) {
                properties.setProperty("standard_parallel_2", "" + sparallel);
            }

            // ProjFalseEastingGeoKey ou ProjFalseOriginEastingGeoKey
            double feast = tagDictionary.getGeoUnitValue(lUnit, 3082);
            if (Double.isNaN(feast)) {
                feast = tagDictionary.getGeoUnitValue(lUnit, 3086);
                halfCauseStrangeParameterExtraction = true;
            }
            if (!Double.isNaN(feast)) {
                properties.setProperty("false_easting", "" + feast);
            }

            // ProjFalseNorthingGeoKey ou ProjFalseOriginNorthingGeoKey
            double fnor = tagDictionary.getGeoUnitValue(lUnit, 3083);
            if (Double.isNaN(fnor)) {
                fnor = tagDictionary.getGeoUnitValue(lUnit, 3087);
                halfCauseStrangeParameterExtraction = true;
            }
            if (!Double.isNaN(fnor)) {
                properties.setProperty("false_northing", "" + fnor);
            }

            // Central meridian, falling back to alternative origin keys
            double omeridian = tagDictionary.getGeoUnitValue(aUnit, 3080);
            if (Double.isNaN(omeridian))
                omeridian = tagDictionary.getGeoUnitValue(aUnit, 3088);
            if (Double.isNaN(omeridian)) {
                omeridian = tagDictionary.getGeoUnitValue(aUnit, 3084);
                halfCauseStrangeParameterExtraction = true;
            }
            if (!Double.isNaN(omeridian)) {
                properties.setProperty("central_meridian", "" + omeridian);
            }

            // Latitude of origin, falling back to alternative origin keys
            double latitude = tagDictionary.getGeoUnitValue(aUnit, 3081);
            if (Double.isNaN(latitude))
                latitude = tagDictionary.getGeoUnitValue(aUnit, 3089);
            if (Double.isNaN(latitude)) {
                latitude = tagDictionary.getGeoUnitValue(aUnit, 3085);
                halfCauseStrangeParameterExtraction = true;
            }
            if (!Double.isNaN(latitude)) {
                properties.setProperty("latitude_of_origin", "" + latitude);
            }

            // Scale factor: ProjScaleAtNatOriginGeoKey, else ProjScaleAtCenterGeoKey
            double scale_factor = tagDictionary.getGeoDoubleValue(3092);
            if (Double.isNaN(scale_factor))
                scale_factor = tagDictionary.getGeoDoubleValue(3093);
            if (!Double.isNaN(scale_factor)) {
                properties.setProperty("scale_factor", "" + scale_factor);
            }

            // ProjAzimuthAngleGeoKey
            double azimuth = tagDictionary.getGeoDoubleValue(3094);
            if (!Double.isNaN(azimuth)) {
                properties.setProperty("azimuth", "" + azimuth);
            }

            // The projection is built in meters on the kernel geographic system, and only
            // afterwards switched to the file's linear unit.
            IlvProjection proj = wkto.fromName(projName, gcs, IlvLinearUnit.METER, properties);

            proj.setUnit(lUnit);

            IlvCoordinateSystem cs = new IlvProjectedCoordinateSystem("USER_DEFINED", proj);

            // The message dialog is modal, so resolution blocks until the user closes it. The
            // edited system replaces the one built from the keys.
            if (halfCauseStrangeParameterExtraction) {
                if (isInteractiveProjectionInputEnabled()) {
                    IlvJCoordinateSystemEditorPanel editor = new IlvJCoordinateSystemEditorPanel();
                    editor.setCoordinateSystem(cs);
                    JOptionPane
                        .showMessageDialog(new JFrame(), editor, IlvMapUtil
                            .getString(IlvGeotiffReader.class, "IlvGeotiffReader.StrangeProjectionTitle"),
                            JOptionPane.WARNING_MESSAGE);
                    cs = editor.getCoordinateSystem();
                }
            }
            feature.setCoordinateSystem(cs);
            // setCoordinateSystem also derives the projection field from the new system.
            setCoordinateSystem(cs);
        }

        else if (type == 1 && f != -1) {
            // Lookup WKT for content of projected coordinate system
            IlvCoordinateSystem cs = lookupCoordinateSystem(f);
            if (cs != null) {
                int linearUnit = tagDictionary.getGeoValue(3076);
                // The rule here is that a code found for a projected model type must yield an
                // IlvProjectedCoordinateSystem, or this cast throws.
                IlvProjection p = ((IlvProjectedCoordinateSystem) cs).getProjection();
                if (linearUnit == pc) {
                    double val = tagDictionary
                        .getGeoDoubleValue(3077);
                    p.setUnit(new IlvLinearUnit(val, "?", "User Defined"));
                } else if (linearUnit != -1) {
                    p.setUnit(IlvGeotiffUnitDictionnary.getLinearUnit(linearUnit));
                } else {
                    // When the file gives no linear unit, the dictionary's unit is kept, but false
                    // easting and northing are converted with toKernel unless the unit is already
                    // meters.
                    IlvLinearUnit unit = p.getUnit();
                    if (unit.getMetersPerUnit() != 1.0) {
                        p.setFalseEasting(unit.toKernel(p.getFalseEasting()));
                        p.setFalseNorthing(unit.toKernel(p.getFalseNorthing()));
                    }
                }
                feature.setCoordinateSystem(cs);
                setCoordinateSystem(cs);

                return;
            } else if (isInteractiveProjectionInputEnabled()) {
                IlvJCoordinateSystemEditorPanel editor = new IlvJCoordinateSystemEditorPanel();
                JOptionPane
                    .showMessageDialog(new JFrame(), editor, IlvMapUtil
                        .getString(IlvGeotiffReader.class, "IlvGeotiffReader.NoProjectionTitle"),
                        JOptionPane.WARNING_MESSAGE);
                cs = editor.getCoordinateSystem();
                feature.setCoordinateSystem(cs);
                setCoordinateSystem(cs);
            } else {
                throw new IOException(IlvMapUtil.getString(IlvGeotiffReader.class, "IlvGeotiffReader.UnknownProjectionError"));
            }
        }

        else if (type == 2) {
            // For a geographic model, a failed lookup or a missing dictionary falls back to WGS84
            // instead of failing.
            int gcsCode = tagDictionary.getGeoValue(2048);
            IlvCoordinateSystem gcs = lookupCoordinateSystem(gcsCode);
            if (gcs != null) {
                feature.setCoordinateSystem(gcs);
                setCoordinateSystem(gcs);
            } else {
                feature.setCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
                setCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
            }
        }

        else if (type == 3) {
            feature.setCoordinateSystem(IlvGeocentricCoordinateSystem.KERNEL);
            setCoordinateSystem(IlvGeocentricCoordinateSystem.KERNEL);
        }

        else if (type == 1 && isInteractiveProjectionInputEnabled()) {
            IlvJCoordinateSystemEditorPanel editor = new IlvJCoordinateSystemEditorPanel();
            JOptionPane.showMessageDialog(new JFrame(), editor, IlvMapUtil
                .getString(IlvGeotiffReader.class, "IlvGeotiffReader.NoProjectionTitle"), JOptionPane.WARNING_MESSAGE);
            IlvCoordinateSystem cs = editor.getCoordinateSystem();
            feature.setCoordinateSystem(cs);
            setCoordinateSystem(cs);
        } else if (type == 1) {
            throw new IOException(IlvMapUtil.getString(IlvGeotiffReader.class, "IlvGeotiffReader.NoProjectionError"));
        }
    }

    /**
     * Corners are recomputed from the tags on every call, so values given earlier through
     * setUpperLeftCorner or setLowerRightCorner are overwritten. The corners must be set before
     * the coordinate system is resolved, because the coordinate system step may throw and leave
     * them unused.
     */
    protected IlvMapGeometry makeGeometry() throws IlvProjectionException, IOException {
        IlvMapImage image = new IlvMapImage();

        updateCorners();

        resolveCoordinateSystem();

        image.upperLeftCorner.x = upperLeftCorner.x;
        image.upperLeftCorner.y = upperLeftCorner.y;
        image.lowerRightCorner.x = lowerRightCorner.x;
        image.lowerRightCorner.y = lowerRightCorner.y;
        image.setRenderedImage(tiffImage);

        return image;
    }

    private IlvCoordinateSystem lookupCoordinateSystem(int code) {
        if (coordinateSystemDictionary == null)
            return null;
        return coordinateSystemDictionary.getCoordinateSystem(code);
    }

    /**
     * @see IlvMapFeatureIterator#getNextFeature()
     */
    public IlvMapFeature getNextFeature() throws IOException {
        // Only one feature exists. The flag is set before the geometry is built, so after a
        // failure later calls still return null.
        if (featureReturned)
            return // Only one IlvMapFeature
                null;

        featureReturned = true;

        try {
            IlvMapGeometry geometry = makeGeometry();
            feature.setGeometry(geometry);
        } catch (IlvProjectionException e) {
            e.printStackTrace();
            throw new IOException(e.toString());
        } // end catch

        return feature;
    }

    /**
     * Returns a boolean indicating whether the IlvMapImage is georeferenced or
     * not. To have a georeferenced image, it is necessary to provide with the
     * coordinates of the corners of the image, through the methods
     * <b>setUpperLeftCorner</b> and <b>setLowerRightCorner</b>. Otherwise, the bounds of the
     * <b>IlvMapGeometry</b> created from this image cannot be obtained. The
     * information on the projection between the coordinates of the image and the
     * display coordinates is given through a {@link ilog.views.maps.srs.coordsys.IlvCoordinateSystem} object or an
     * {@link ilog.views.maps.projection.IlvProjection} object. This can be set
     * through the method <b>setCoordinateSystem</b>.
     */
    public boolean isGeoreferenced() {
        // A projected model type counts as georeferenced even if no coordinate system could be
        // resolved. Other types count only once one is set or resolved.
        if (tagDictionary.getGeoValue(1024) == 1)
            return true;
        else
            return (projection != null || coordinateSystem != null);
    }

    /**
     * Returns an IlvProjection corresponding to the projection set for this
     * image. A <b>null</b> value will be returned if the projection is not set.
     * 
     * @return an IlvProjection object.
     */
    public IlvProjection getProjection() {
        return projection;
    }

    /**
     * Returns an IlvCoordinateSystem object corresponding to the set of values
     * used to project the geographical coordinates of the image on the based
     * coordinates of the displayed device. A <b>null</b> value will be returned
     * if no coordinateSystem has been set and none can be read from the file.
     * 
     * @return the coordinate system of this TIFF image.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        // Resolution is lazy and may open modal dialogs. Any failure is swallowed and reported as
        // null.
        try {
            if (coordinateSystem == null) {
                resolveCoordinateSystem();
            }
        } catch (Exception e) {
            coordinateSystem = null;
        }
        return coordinateSystem;
    }

    /**
     * Sets the coordinate system of this image through an
     * IlvCoordinateSystem object.
     * 
     * @param coordinateSystem the new coordinate system to set.
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
        this.projection = IlvProjectionUtil.GetProjectionFromCoordinateSystem(this.coordinateSystem);
    }

    /**
     * Sets the cornerCoordinate of the right lower corner. The coordinates are
     * given in the based coordinates of the displayed device.
     * 
     * @param coordinate the lower right corner of the image.
     */
    public void setLowerRightCorner(IlvCoordinate coordinate) {
        this.lowerRightCorner = coordinate;
    }

    /**
     * Gets the cornerCoordinate of the right lower corner. The coordinates are
     * given in the based coordinates of the displayed device.
     * 
     * @return the lower right corner of the image.
     */
    public IlvCoordinate getLowerRightCorner() {
        return lowerRightCorner;
    }

    /**
     * Sets the cornerCoordinate of the upper left corner. The coordinates are
     * given in the based coordinates of the displayed device.
     * 
     * @param coordinate the upper left corner of the image.
     */
    public void setUpperLeftCorner(IlvCoordinate coordinate) {
        this.upperLeftCorner = coordinate;
    }

    /**
     * Gets the cornerCoordinate of the upper left corner. The coordinates are
     * given in the based coordinates of the displayed device.
     * 
     * @return the upper left corner of the image.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return upperLeftCorner;
    }

    /**
     * Releases the TIFF image.
     */
    public void dispose() {
        // Only the reference is dropped. Afterwards getImage returns null and getTile returns
        // null.
        tiffImage = null;
    }

    /**
     * Releases the TIFF image.
     */
    @Override
    protected void finalize() {
        dispose();
    }

    /**
     * @return the TIFF image.
     */
    public RenderedImage getImage() {
        return tiffImage;
    }

    private SeekableStream stream;

    private boolean featureReturned = false;

    /**
     * Returns the default renderer of this reader, an IlvDefaultImageRenderer
     * created on the first call.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        if (featureRenderer == null) {
            featureRenderer = new IlvDefaultImageRenderer();
        }
        return featureRenderer;
    }

    /**
     * @return whether directly prompt the user with projection or coordinate
     *         system editor dialog when the Geotiff file provides unknown
     *         information.
     */
    public boolean isInteractiveProjectionInputEnabled() {
        return interactiveProjectionInputEnabled;
    }

    /**
     * @param enable
     *            whether to directly prompt the user with projection or
     *            coordinate system editor dialog when the Geotiff file provides
     *            unknown information.
     */
    public void setInteractiveProjectionInputEnabled(boolean enable) {
        interactiveProjectionInputEnabled = enable;
    }

}
