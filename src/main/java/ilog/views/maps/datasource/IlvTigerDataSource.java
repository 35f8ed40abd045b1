/*
 * Loads Tiger/Line data from a file or URL into tiled map layers, with one layer for each kept
 * CFCC code and each geometry kind. Each constructor sets up attribute attaching. It loads feature
 * names and style hints through readInfo and creates an IlvTigerReader as the feature iterator.
 * createTiledLayers reuses or creates child layers and records each layer's feature class and
 * geometry type in two maps. createTiledIterator later reads those maps to derive one reader per
 * layer. CFCCFilter shares the set of kept codes and nameMap, and turns each feature into a layer
 * name built the same way as the layers' names.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvFeatureSelectorPanel;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.tiger.IlvTigerFeatureClass;
import ilog.views.maps.format.tiger.IlvTigerReader;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.maps.tiling.IlvTilableDataSource;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTiledLayer;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

/**
 * IlvTigerDataSource is a tiled data source that loads data from a
 * Tiger/Line file or URL.
 * <p>
 * Features are filtered on their Census Feature Class Code (CFCC) by
 * <code>CFCCFilter</code>s; the kept codes are set with
 * <code>setCFCCCodeList</code>.
 * <p>
 * For each kept CFCC code, the data source produces one layer per kind of
 * geometry: area, polyline and point. The name of a layer is built from the
 * localized feature class name and the kind of geometry of the layer.
 *
 * @see IlvTigerReader
 * @see IlvTigerFeatureClass
 */
public class IlvTigerDataSource extends IlvTilableDataSource {

    /**
     * Field key under which the kept codes are written by write and read back by the stream
     * constructor.
     */
    private final static String cfccKey = "cfcc";

    /**
     * Kept CFCC codes, read by CFCCFilter.getValue and createTiledLayers. Iteration order follows
     * hashing, not insertion, and createTiledLayers matches codes to existing children by that
     * order.
     */
    private java.util.HashSet cfccCodes = new java.util.HashSet();

    /**
     * Set only by the URL constructor or from the stream; stays null when the source is a file.
     */
    private java.net.URL  url;
    
    /**
     * Field key for CFCCFilter's parseMajor flag.
     */
    static final String parseMajorKey = "parseMajor";
    
    /**
     * Localized geometry labels, loaded once when the class initializes and used as the suffix
     * part of layer names.
     */
    private static String areaLayersName = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.AreaLayers");

    private static String polylineLayersName = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.PolylineLayers");

    private static String pointLayersName = IlvMapUtil.getString(IlvHierarchicalDataSource.class,
            "IlvHierarchicalDataSource.PointLayers");

    /**
     * Order matters: findDisplayName returns the first assignable entry, and createTiledLayers
     * makes three layers per code in this order, so the layer for code k and entry i sits at child
     * index k*3+i.
     */
    private static final DisplayName[] displayNames = {
        new DisplayName(IlvMapArea.class, areaLayersName),
        new DisplayName(IlvMapLineString.class, polylineLayersName),
        new DisplayName(IlvMapPoint.class, pointLayersName),
    };

    /**
     * The feature must have a geometry. A null result means no entry matched, and buildLayerName
     * then returns the bare class name.
     */
    private static DisplayName findDisplayName(IlvMapFeature feature) {
        for (int i = 0; i < displayNames.length; i++) {
            if (displayNames[i].featureType.isAssignableFrom(feature.getGeometry().getClass()))
                return displayNames[i];
        }
        return null;
    }
    
    /**
     * Pairs a geometry class with the label that buildLayerName appends to layer names.
     */
    private static class DisplayName {
        final Class featureType;
        final String label;

        private DisplayName(Class featureType, String label) {
            this.featureType = featureType;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }        
    }
    
    /**
     * Reads an IlvTigerDataSource from the input stream.
     */
    public IlvTigerDataSource(IlvInputStream istream) throws IlvReadFileException {
        // The base constructor reads the inherited state, including the filename and the criterion
        // filters.
        super(istream);
        try {
            // A missing url field leaves url null; a malformed one is rethrown as
            // IlvReadFileException.
            String tmp = istream.readString("url");
            url = new URL(tmp);
        } catch (IlvFieldNotFoundException e) { 
            // ok
        }
        catch (java.net.MalformedURLException e) {
            throw new IlvReadFileException(e.toString());
        }

        // Unlike url, the codes field is read without a catch, matching write, which always emits
        // it.
        final String[] tab = istream.readStringArray(cfccKey);
        for (int i = 0; i < tab.length; i++) {
            cfccCodes.add(tab[i]);
        }
        
        // Filters rebuilt from the stream have no data source, so each CFCCFilter is pointed at
        // this one here; getValue dereferences it.
        for (Iterator it=getCriterionFilters();it.hasNext();) {
            final IlvHierarchicalDataSource.CriterionFilter f = (IlvHierarchicalDataSource.CriterionFilter)it.next();
            if (f instanceof CFCCFilter) {
                ((CFCCFilter)f).setSource(this);
            }
        }
        
        setAttachingAttributes(true);
        readInfo("TigerFeaturesEN.xml");
        setAcceptNullValues(false);
        // The filename takes precedence over the URL. An IOException is only printed and leaves
        // featureIterator unassigned.
        try {
            if (filename != null)
                featureIterator = new IlvTigerReader(filename);
            else if (url != null)
                featureIterator = new IlvTigerReader(url);
            else
                throw new IllegalArgumentException("IlvTigerDataSource : no filename nor url");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void readInfo(String str) {
        // After the base class fills nameMap, values containing "!" carry style hints as well as
        // the display name.
        super.readInfo(str);
        HashMap background = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Background");
        HashMap foreground = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Foreground");
        HashMap fill = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Fill");
        HashMap stroke = IlvDataSourceStylingFactory.getFactory().getDefaultAttributeTable("Stroke");
        Iterator iterator = nameMap.keySet().iterator();
        while(iterator.hasNext()) {
            Object key = iterator.next();
            String value = (String)nameMap.get(key);
            // Value format is name!Style=value!Style=value. For example, "Roads!Foreground=FF0000"
            // yields the name "Roads" and a foreground color of 0xFF0000.
            if (value.indexOf("!") != -1) {
                java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(value, "!=");
                String name = tokenizer.nextToken();
                try {
	                while (tokenizer.hasMoreTokens()) {
	                    String styleStr = tokenizer.nextToken();
	                    String colorValueStr = tokenizer.nextToken();
	                    if ("Background".equals(styleStr)) {
	                        // Parsed as hexadecimal; Color(int) builds an opaque color from the
	                        // low 24 bits.
	                        int colorValue = Integer.parseInt(colorValueStr, 16);
	                        Color color = new Color(colorValue);
	                        // The same style is stored under all three geometry layer names of the
	                        // class, so whichever layer is built picks it up.
	                        for (int i = 0; i < displayNames.length; i++) {
	                            String layerName = buildLayerName(name, displayNames[i]);
	                            background.put(layerName, color);
	                        }
	                    }
	                    if ("Foreground".equals(styleStr)) {
	                        int colorValue = Integer.parseInt(colorValueStr, 16);
	                        Color color = new Color(colorValue);
	                        for (int i = 0; i < displayNames.length; i++) {
	                            String layerName = buildLayerName(name, displayNames[i]);
	                            foreground.put(layerName, color);
	                        }
	                    }
	                    if ("Fill".equals(styleStr)) {
	                        // Boolean.valueOf yields true only for "true", ignoring case; any
	                        // other text means false.
	                        Boolean booleanValue = Boolean.valueOf(colorValueStr);
	                        for (int i = 0; i < displayNames.length; i++) {
	                            String layerName = buildLayerName(name, displayNames[i]);
	                            fill.put(layerName, booleanValue);
	                        }
	                    }
	                    if ("Stroke".equals(styleStr)) {
	                        Boolean booleanValue = Boolean.valueOf(colorValueStr);
	                        for (int i = 0; i < displayNames.length; i++) {
	                            String layerName = buildLayerName(name, displayNames[i]);
	                            stroke.put(layerName, booleanValue);
	                        }
	                    }
	                }
                } catch (java.util.NoSuchElementException e) {
                    System.err.println(e + " " + name);
                }
                // nameMap is left mapping the code to the plain name even when parsing failed, so
                // later lookups never see the hint text.
                nameMap.put(key, name);
            }
        }
    }

    /**
     * Creates a new tiled Tiger data source that will load data from the file path.
     * Two filters on the CFCC code of the features are attached to the data source.
     * These filters are used to filter out features that will not be displayed.
     * @param filename                   Name of the source file.
     * @exception MalformedURLException when the reader cannot be created from filename.
     */
    public IlvTigerDataSource(String filename) throws java.net.MalformedURLException {
        super(filename);
        setAttachingAttributes(true);
        readInfo("TigerFeaturesEN.xml");
        // Two filters: the first reduces codes to their major class (parseMajor true), the second
        // keeps the full code.
        addCriterionFilter(new CFCCFilter(this, true));
        addCriterionFilter(new CFCCFilter(this, false));
        setAcceptNullValues(false);
        featureIterator = new IlvTigerReader(this.filename);
    }

    /**
     * Creates a new Tiger data source that will load data from the url.
     * Two filters on the CFCC code of the features are attached to the data source.
     * These filters are used to filter out features that will not be displayed.
     * @param url            URL to open
     */
    public IlvTigerDataSource(java.net.URL url) throws java.net.MalformedURLException {
        // No filename is passed, so the base class sees no source; url is assigned before the
        // reader is built from it.
        super((String) null);
        this.url = url;
        setAttachingAttributes(true);
        readInfo("TigerFeaturesEN.xml");
        addCriterionFilter(new CFCCFilter(this, true));
        addCriterionFilter(new CFCCFilter(this, false));
        setAcceptNullValues(false);
        // As in the stream constructor, an IOException is printed only and featureIterator stays
        // unassigned.
        try {
            featureIterator = new IlvTigerReader(this.url);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the given CFCC codes to the codes that should be kept by this
     * data source. Features whose CFCC code is not in the list
     * won't be presented by this data source.
     */
    public void setCFCCCodeList(String[] arr) {
        // Codes are only added, never removed, and duplicates collapse in the set. Layers exist
        // only for codes added before createTiledLayers runs.
        for (int i = 0; i < arr.length; i++)
            cfccCodes.add(arr[i]);
    }

    /**
     * url is written only when set, so the stream constructor's optional url read matches; the
     * codes are always written.
     */
    public void write(IlvOutputStream ostream) throws java.io.IOException {
        super.write(ostream);
        if (url != null)
            ostream.write("url", url.toExternalForm());
        String[] tab = (String[]) cfccCodes.toArray(new String[cfccCodes.size()]);
        ostream.write(cfccKey, tab);
    }

    /**
     * Uses the feature class and geometry type recorded by configureLayer. For a layer never
     * configured, both are null when passed to deriveReader.
     */
    protected IlvMapRegionOfInterestIterator createTiledIterator(IlvMapLayer layer) {
        IlvTigerFeatureClass fc = getFeatureClass(layer);
        Class featureType = getLayerClass(layer);
        return ((IlvTigerReader) getFeatureIterator()).deriveReader(fc, featureType);
    }

    /**
     * Null until setFeatureClass first runs, or when the layer has no recorded class.
     */
    private IlvTigerFeatureClass getFeatureClass(IlvMapLayer layer) {
        if (layerFeatureClasses == null) {
            return null;
        }
        return (IlvTigerFeatureClass) layerFeatureClasses.get(layer);
    }

    /**
     * Lazily creates the map on first use.
     */
    private void setFeatureClass(IlvMapLayer layer, IlvTigerFeatureClass featureClass) {
        if (layerFeatureClasses == null) {
            layerFeatureClasses = new HashMap();
        }
        layerFeatureClasses.put(layer, featureClass);
    }

    /**
     * Null until setLayerClass first runs, or when the layer has no recorded type.
     */
    private Class getLayerClass(IlvMapLayer layer) {
        if (layerClasses == null) {
            return null;
        }
        return (Class) layerClasses.get(layer);
    }

    private void setLayerClass(IlvMapLayer layer, Class layerClass) {
        if (layerClasses == null) {
            layerClasses = new HashMap();
        }
        layerClasses.put(layer, layerClass);
    }

    /**
     * Both maps are keyed by layer, filled together by configureLayer, and read by
     * createTiledIterator.
     */
    private HashMap layerFeatureClasses;
    private HashMap layerClasses;

    protected void createTiledLayers() {
        IlvMapLayer parentLayer = getInsertionLayer();
        // Existing children of the insertion layer are reused by position before any new layer is
        // added.
        IlvMapLayer[] children = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager()).getChildren(parentLayer);

        // idx counts code and geometry pairs. With 2 codes, 6 layers are needed; if the parent
        // already has 4 children, those 4 are reused, and only ones without a recorded feature
        // class are reconfigured. The last 2 are created and added.
        int idx = 0;
        for (Iterator it = cfccCodes.iterator(); it.hasNext();) {
            String cfcc = it.next().toString();
            // The name is null when the code has no nameMap entry.
            String name = (String)nameMap.get(cfcc);
            for (int i = 0; i < displayNames.length; i++) {
                DisplayName displayName = displayNames[i];
                if (idx < children.length) {
                    IlvMapLayer layer = children[idx];
                    if (getFeatureClass(layer) == null) {
                        configureLayer(new IlvTigerFeatureClass(name, cfcc), name, layer, displayName);
                    }
                } else {
                    IlvMapLayer layer = new IlvMapLayer();
                    configureLayer(new IlvTigerFeatureClass(name, cfcc), name, layer, displayName);
                    addLayer(parentLayer, layer);
                }
                idx++;
            }
        }

        // The area of interest is set only when the reader reports latitude/longitude bounds.
        Rectangle2D bounds = ((IlvTigerReader) getFeatureIterator()).getLatLonBounds();
        if (bounds != null) {
            setAreaOfinterest(bounds.getMinX(), bounds.getMinY(), bounds.getMaxX(), bounds.getMaxY());
        }
    }

    private void configureLayer(IlvTigerFeatureClass featureClass, String label, IlvMapLayer layer, DisplayName displayName) {
        layer.insert(new IlvTiledLayer(new IlvRect(), new IlvDefaultTileCache(), 1));
        layer.setName(buildLayerName(label, displayName));
        // The style is looked up by the layer name, which is why readInfo stores its colors under
        // buildLayerName keys.
        layer.setStyle(createStyle(displayName.featureType, layer.getName()));
        setFeatureClass(layer, featureClass);
        setLayerClass(layer, displayName.featureType);
    }
    
    private static String buildLayerName(String featureClassName, DisplayName displayName) {
        // Localizes the name as a Tiger feature, then joins it with the geometry label through a
        // resource format string. A null display name yields just the localized name.
        featureClassName = IlvFeatureSelectorPanel.getLocalizedFeatureName(featureClassName, "Tiger");
        if (displayName != null)
            return MessageFormat.format(IlvMapUtil.getString(IlvHierarchicalDataSource.class,
                    "IlvHierarchicalDataSource.LayerNameFormat"), featureClassName, displayName.label); //$NON-NLS-1$
        else
            return featureClassName;
    }

    /**
     * A file counts as available if it exists, and a SecurityException counts as unavailable. A
     * URL is available if a stream to it opens and closes. With neither set, the result is true.
     */
    protected boolean isSourceDataAvailable() {
        boolean result = true;
        if (filename != null) {
            try {
                java.io.File f = new java.io.File(filename);
                result = f.exists();
            } catch (SecurityException e) {
                result = false;
            }
        } else if (url != null) {
            try {
                IlvURLUtil.openStream(url).close();
            } catch (IOException e) {
                result = false;
            }
        }
        return result;
    }
    
    /**
     * A <code>CFCCFilter</code> is a filter on the CFCC attribute of the
     * features of an IlvTigerDataSource. 
     */
    public static class CFCCFilter extends IlvHierarchicalDataSource.SingleAttributeFilter {

        /**
         * Null after the stream constructor until setSource is called.
         */
        private IlvTigerDataSource source;
        private boolean parseMajor = false;
        
        public CFCCFilter(IlvInputStream istream) throws IlvReadFileException {
            super(istream);
            parseMajor = istream.readBoolean(IlvTigerDataSource.parseMajorKey);
        }
        
        public void write(IlvOutputStream ostream) throws IOException {
            super.write(ostream);
            ostream.write(IlvTigerDataSource.parseMajorKey, parseMajor);
        }

        /**
         * Creates a <code>CFCCFilter</code> for the given data source.
         * When <code>parseMajor</code> is true, codes are reduced to their
         * major feature class.
         */
        public CFCCFilter(IlvTigerDataSource source, boolean parseMajor) {
            super("CFCC", "CFCC = ");
            this.source = source;
            this.parseMajor = parseMajor;
        }

        @Override
        public Object getValue(IlvMapFeature feature) {
            // The base filter returns the feature's CFCC attribute; codes outside the kept set
            // yield null, so the feature is not kept.
            Object value = super.getValue(feature);
            
            if (!source.cfccCodes.contains(value))
                return null;
            
            // With parseMajor, "A41" becomes "A" when nameMap has an entry for "A", and otherwise
            // "A4".
            if (parseMajor && value instanceof String) {
                if (source.nameMap.get(((String)value).substring(0, 1)) == null) {
                    value = ((String)value).substring(0, 2);
                } else {
                    value = ((String)value).substring(0, 1);
                }
            }
            // A code with no name stays as the raw code.
            if (source.nameMap.get(value) != null) {
                value = source.nameMap.get(value);
            }
            // Formatted like the layers' names, so the filter's value matches the name of the
            // layer that should hold the feature.
            if (value != null)
                value = buildLayerName(value.toString(), findDisplayName(feature));
            return value;
        }
        
        /**
         * Called by the data source's stream constructor after filters are deserialized.
         */
        public void setSource(IlvTigerDataSource source) {
            this.source = source;
        }
    }
}
