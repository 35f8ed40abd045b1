package ilog.views.maps.format;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.format.cadrg.IlvCADRGFrameReader;
import ilog.views.maps.format.dted.IlvDTEDReader;
import ilog.views.maps.format.midmif.IlvMIDMIFReader;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.IlvLocaleUtil;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * This class loads all or part of a map file content into an
 * <code>IlvManager</code> instance.
 * <p>
 * The <code>IlvMapLoader</code> class can create all instances of supported map
 * file formats using the {@link #makeFeatureIterator makeFeatureIterator}
 * method:
 * 
 * <pre>
 * IlvMapLoader loader = new IlvMapLoader(manager);
 * IlvMapFeatureIterator iter = loader.makeFeatureIterator(source);
 * loader.load(iter);
 * </pre>
 * 
 * The <code>IlvMapLoader</code> class uses the default renderer for a given
 * format to create the manager graphic objects. If this rendering is not
 * satisfactory, it is possible to use a different renderer when calling the
 * <code>IlvMapLoader.load()</code> method, as in the next code example:
 * 
 * <pre>
 * IlvFeatureRenderer renderer = new MyRenderer();
 * loader.load(iter, renderer);
 * </pre>
 * 
 * By default, the graphics created from the loaded map file are inserted in
 * the manager's default layer.
 * 
 * @see IlvMapFeatureIterator
 * @see IlvFeatureRenderer
 */
public class IlvMapLoader {
    private IlvManager manager;

    private IlvManagerLayer insertionLayer = null;

    private boolean attachingAttributes = true;

    private IlvCoordinateSystem defaultCoordinateSystem = null;

    /**
     * Static, so the locale is shared by every loader. It is filled lazily from the current
     * locale.
     */
    private static transient Locale fileLocale = null;

    /**
     * Constructor of this class.
     * 
     * @param manager
     *            the manager in which the graphic objects loaded are inserted.
     */
    public IlvMapLoader(IlvManager manager) {
        this.manager = manager;
    }

    /**
     * Loads all features of a file into the manager set with this loader.
     * 
     * @param source
     *            the source of map features. The format of this file (CADRG,
     *            MIF, Shapefile, DTED) is automatically detected
     * @return the number of map features read.
     */
    public int load(String source) throws IOException {
        // A null iterator means no extension rule matched. The iterator is disposed even if
        // loading throws.
        IlvMapFeatureIterator iter = makeFeatureIterator(source);
        if (iter == null)
            throw new IlvMapFormatException("Unknown file format");
        try {
            return load(iter);
        } finally {
            iter.dispose();
        }
    }

    /**
     * Loads all features read by the given iterator into the manager.
     * 
     * @param iterator
     *            the source of map features.
     * @return the number of map features read.
     */
    public int load(IlvMapFeatureIterator iterator) throws IOException {
        // Uses the format's own renderer.
        return load(iterator, iterator.getDefaultFeatureRenderer());
    }

    /**
     * Loads all features read by the given iterator into the manager, using the
     * given IlvFeatureRenderer to create graphic objects from the features.
     * 
     * @param iterator
     *            the source of map features.
     * @param renderer
     *            the renderer used to create graphic objects from the features
     * @return the number of map features read.
     */
    public int load(IlvMapFeatureIterator iterator, IlvFeatureRenderer renderer) throws IOException {
        boolean georeferenced = iterator.isGeoreferenced();
        IlvMapFeature feature = null;
        // Every feature is transformed into the manager's coordinate system.
        IlvCoordinateSystem dataCS = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
        IlvCoordinateTransformation t = null;
        boolean tBuilt = false;
        int nbfeatures = 0;
        while ((feature = iterator.getNextFeature()) != null) {
            nbfeatures++;
            try {
                if (!georeferenced) {
                    // For non-georeferenced iterators, every feature gets the default system,
                    // which may be null.
                    feature.setCoordinateSystem(defaultCoordinateSystem);
                }
                // The transformation is built once from the first feature's system for which it can
                // be created, and reused for all later features.
                if (!tBuilt) {
                    t = IlvCoordinateTransformation.CreateTransformation(feature.getCoordinateSystem(), dataCS);
                    tBuilt = true;
                }
                IlvGraphic g = renderer.makeGraphic(feature, t);
                if (g != null) {
                    // A copy of the attributes is attached, not the feature's own object.
                    if (attachingAttributes && feature.getAttributes() != null)
                        g.setNamedProperty(feature.getAttributes().copy());
                    if (insertionLayer != null)
                        manager.addObject(g, insertionLayer.getIndex(), false);
                    else
                        manager.addObject(g, false);
                }
            } catch (IlvCoordinateTransformationException ex) {} catch (IlvMapRenderException ex) {}
        }
        // The count includes dropped features and those for which the renderer returned null.
        return nbfeatures;
    }

    /**
     * Creates an <code>IlvMapFeatureIterator</code> for map files located at the
     * given <code>source</code> <code>String</code>. The <code>source</code>
     * source can be a complete file pathname in the current file system or a
     * <code>String</code> that represents a file you can open according to this
     * <code>String</code>.
     * <p>
     * To detect the map file format, this method searches the <code>source</code>
     * extension. It can locate the file in the directory structure to detect a
     * CADRG file-naming convention.
     * 
     * @param source
     *            the map file to open.
     * @return an iterator for the map contained in <code>source</code> or
     *         <code>null</code> if the map format is not recognized.
     * @exception IOException
     *                an I/O error occurred.
     */
    public IlvMapFeatureIterator makeFeatureIterator(String source) throws IOException {
    	Locale old = IlvLocaleUtil.getCurrentLocale();
        // The source must be non-null. Rules are tried in order: shp, mif, an rpf directory, then
        // dt0/dt1/dt2. Each extension test compares only the last three characters, with no dot
        // required.
        int len = source.length();
        String sub = source.toLowerCase(getFileLocale());
        if (len > 3 && source.substring(len - 3).toLowerCase(getFileLocale()).equals("shp")) {
            return makeShapeFileReader(source);
        } else if (len > 3 && source.substring(len - 3).toLowerCase(getFileLocale()).equals("mif")) {
            return makeMifReader(source);
        } else if (sub.indexOf("/rpf/") != -1 || sub.indexOf("\\rpf\\") != -1) { return new IlvCADRGFrameReader(source, false); }
        if (len > 3) {
            String ext = source.substring(len - 3).toLowerCase(old);
            if (ext.equals("dt0") || ext.equals("dt1") || ext.equals("dt2")) { return new IlvDTEDReader(source); }
        }
        return null;
    }

    private IlvMapFeatureIterator makeShapeFileReader(String source) throws IOException {
        int len = source.length();
        String extension;
        // The companion extension follows the case of the source. "roads.shp" gives "roads.dbf";
        // any other casing, e.g. "roads.Shp", gives "roads.DBF".
        if (source.substring(len - 3).equals("shp")) {
            extension = "dbf";
        } else
            extension = "DBF";
        String dbf = new String(source.substring(0, len - 3)) + extension;
        File f = new File(dbf);
        // A missing attribute file is passed as null, so the reader works without attributes.
        if (!f.exists())
            dbf = null;
        return new IlvShapeFileReader(source, dbf);
    }

    private IlvMapFeatureIterator makeMifReader(String source) throws IOException {
        int len = source.length();
        String extension;
        // Same casing rule as for shapefiles: only lowercase "mif" gives "mid".
        if (source.substring(len - 3).equals("mif")) {
            extension = "mid";
        } else
            extension = "MID";
        String mid = new String(source.substring(0, len - 3)) + extension;
        File f = new File(mid);
        // A missing mid file is passed as null.
        if (!f.exists())
            mid = null;
        return new IlvMIDMIFReader(source, mid);
    }

    /**
     * Retrieves the layer in which the new graphic objects are inserted.
     * 
     * @see #setInsertionLayer
     */
    public final IlvManagerLayer getInsertionLayer() {
        return insertionLayer;
    }

    /**
     * Sets the layer in which the new graphic objects are inserted. By default,
     * the insertion layer is null and then the objects are inserted in the
     * manager's default layer.
     * </p>
     * 
     * @param insertionLayer
     *            the insertion layer
     * @exception IllegalArgumentException
     *                if <code>insertionLayer</code> does not belong to the
     *                manager.
     */
    public void setInsertionLayer(IlvManagerLayer insertionLayer) {
        // The layer must be non-null and owned by this loader's manager.
        if (insertionLayer.getManager() != manager)
            throw new IllegalArgumentException("The insertion layer must be in the map loader's manager");
        this.insertionLayer = insertionLayer;
    }

    /**
     * Sets whether a copy of the attributes of each map feature is attached,
     * as a named property, to the graphic object created for it when the
     * objects from the file are loaded into the manager.
     * 
     * @param attachingAttributes
     *            whether the feature attributes are attached.
     */
    public void setAttachingAttributes(boolean attachingAttributes) {
        this.attachingAttributes = attachingAttributes;
    }

    /**
     * Returns whether the feature attributes are attached to the objects
     * loaded.
     * <p>
     * For more details, see {@link #setAttachingAttributes}.
     * </p>
     * 
     * @see #setAttachingAttributes
     */
    public boolean isAttachingAttributes() {
        return attachingAttributes;
    }

    /**
     * Sets the coordinate system used by default to interpret the coordinate of
     * map features.
     * <p>
     * Some map data file formats do not carry the definition of the coordinate
     * system used for the map feature emebedded in the file. For this kind of
     * format, the map features are associated to this default coordinate system.
     * <p>
     * By default, no coordinate system is associated and so the original
     * coordinates of map features are used.
     * </p>
     * 
     * @param defaultcs
     *            the default coordinate system.
     * @see #getDefaultCoordinateSystem
     */
    public void setDefaultCoordinateSystem(IlvCoordinateSystem defaultcs) {
        defaultCoordinateSystem = defaultcs;
    }

    /**
     * Returns the default coordinate system set with this map loader.
     * <p>
     * For more details, see {@link #setDefaultCoordinateSystem}.
     * </p>
     * 
     * @see #setDefaultCoordinateSystem
     */
    public IlvCoordinateSystem getDefaultCoordinateSystem() {
        return defaultCoordinateSystem;
    }

    /**
     * Returns default file locale. By default it is set to
     * <code>IlvLocaleUtil.getCurrentLocale()</code>.
     *
     * @see #setLocale
     */
    public static Locale getFileLocale() {
        // After setLocale(null), the next call falls back to the current locale again.
        if (fileLocale == null) {
            fileLocale = IlvLocaleUtil.getCurrentLocale();
        }
        return fileLocale;
    }

    /**
     * Sets default locale. Locale is used for converting File names and type to
     * lowercase. By default it is set to
     * <code>IlvLocaleUtil.getCurrentLocale()</code>.
     *
     * @param locale
     *            the locale
     * @see #getFileLocale
     */
    public static void setLocale(Locale locale) {
        fileLocale = locale;
    }
}
