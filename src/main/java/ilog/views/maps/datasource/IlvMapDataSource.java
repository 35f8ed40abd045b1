package ilog.views.maps.datasource;

import ilog.views.IlvGrapher;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvLinkImage;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapApplyObject;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.measures.IlvAltitudeAttribute;
import ilog.views.maps.projection.IlvToleranceConditionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.tree.DefaultTreeModel;

/**
 * This class is the base class for all map data sources. A data source imports
 * geographical data as graphics into a manager.
 * 
 * A map data source is always attached to an insertion layer (an {@link IlvMapLayer}).
 * This class provides some services that are common to all map data sources.
 * Subclasses must implement {@link #getFeatureIterator()}.
 * 
 * @see IlvGraphicLayerDataSource
 * @see IlvMapDataSourceNode
 */
public abstract class IlvMapDataSource implements IlvPersistentObject {

    private static final String attachAttributesKey  = "attachAttributes";
    private static final String nameKey              = "name";
    private static final String backupSourcesKey     = "backupSources";
    private static final String grapherModeKey       = "grapherMode";
    
    protected IlvFeatureRenderer renderer;
    private IlvMapLayer insertionLayer;
    private boolean attachingAttributes;
    /**
     * Defaults to WGS84 until changed.
     */
    private IlvCoordinateSystem coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
    /**
     * Set by start from the manager's display preferences.
     */
    protected boolean usingGeodeticComputation;
    private String name;
    private String description;
    private IlvManager manager;
    private IlvMapDataSourceNode node;
    private String[] validExtentions;
    private boolean verbose = false;
    private ArrayList dataSourceListeners;
    IlvGraphicLayerDataSource[] backupDataSources;
    private boolean forceUsingBackupDataSource = false;
    private boolean saveBackupDataSources = false;
    private boolean grapherMode;

    public IlvMapDataSource() {
    }

    /**
     * Constructs a data source from a serialized object.
     * 
     * @param input
     *            The stream from which to read the object.
     * @throws IlvReadFileException
     *             An exception occurred during the deserialization of the object.
     */
    public IlvMapDataSource(IlvInputStream input) throws IlvReadFileException {

        // Every field is optional. A missing key leaves the default in place, so older streams
        // still load.
        try {
            setAttachingAttributes(input.readBoolean(attachAttributesKey));
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            setName(input.readString(nameKey));
        } catch (IlvFieldNotFoundException e) {
        }
        Object graphicBag = input.getGraphicBag();
        if (graphicBag instanceof IlvManager) {
            setManager((IlvManager) graphicBag);
        }

        try {
            IlvPersistentObject[] objects = input.readPersistentObjects(backupSourcesKey);
            // Finding backups in the stream turns saving on, so writing this source again keeps
            // them.
            saveBackupDataSources = true;
            this.backupDataSources = new IlvGraphicLayerDataSource[objects.length];
            // arraycopy rejects any element that is not an IlvGraphicLayerDataSource with an
            // ArrayStoreException.
            System.arraycopy(objects, 0, this.backupDataSources, 0, objects.length);

        } catch (IlvFieldNotFoundException e) {
        }
        
        try {
        	setGrapherMode(input.readBoolean(grapherModeKey));
        } catch (IlvFieldNotFoundException e) {
        }
        
    }

    public void write(IlvOutputStream output) throws IOException {
        output.write(attachAttributesKey, isAttachingAttributes());
        output.write(nameKey, getName());
        // Backups are written only when saving is enabled and this source is reading its own data,
        // not the backups.
        if (isSaveBackupDataSources() && !isUsingBackupDataSource()) {
            output.write(backupSourcesKey, this.backupDataSources);
        }
        // grapherMode is written only when true. A missing field is read back as the default
        // false, so the value survives a round trip.
        if (isGrapherMode()){
        	output.write(grapherModeKey,isGrapherMode());
        }
    }

    /**
     * Removes all objects from its layer and traverses the feature iterator from the beginning.
     * When backup data sources are in use, they are reset instead.
     */
    public void reset() {
        getInsertionLayer().removeAll();
        // Without backups in use, the source restarts its own iterator. With backups, each backup
        // resets itself instead.
        if (this.backupDataSources == null || !this.isUsingBackupDataSource()) {
            if (getFeatureIterator() != null) {
                getFeatureIterator().restart();
            }
            return;
        }
        for (int i = 0; i < this.backupDataSources.length; i++) {
            ((IlvMapDataSource) this.backupDataSources[i]).reset();
        }
    }

    /**
     * Returns <code>true</code> if source data are available. In case data is evaluated to be
     * unavailable, the data source carries on the display using backup data sources.
     * 
     * @return The evaluation result.
     */
    protected boolean isSourceDataAvailable() {
        return true;
    }

    /**
     * Allows to force using the backup data source even when the data source is valid.
     * 
     * @param force
     *            Whether using backup data source is forced.
     */
    public void setForceUsingBackupDataSource(boolean force) {
        this.forceUsingBackupDataSource = force;
        // Backups are built from the layer content only when none exist yet. Forcing again later
        // reuses the existing array.
        if (force && this.backupDataSources == null) {
            this.initBackupDataSource();
        }
    }

    /**
     * Returns the backup data sources, if any.
     * 
     * @return This method returns the array of backup data sources.
     */
    public IlvGraphicLayerDataSource[] getBackupDataSources() {
        return this.backupDataSources;
    }

    /**
     * Returns <code>true</code> if backupDataSources are currently used.
     * 
     * @return <code>true</code> if backupDataSources are currently used.
     */
    protected boolean isUsingBackupDataSource() {
        return this.forceUsingBackupDataSource || !this.isSourceDataAvailable();
    }

    /**
     * Constructs backup data sources using the content of the insertion layer and of its child
     * layers in the layer tree. One backup data source is built for each layer that contains
     * graphics.
     */
    public void initBackupDataSource() {
        // Does nothing unless backups are in use, either forced or because source data is
        // unavailable. When it runs, it replaces any previous backups.
        if (this.isUsingBackupDataSource()) {
            ArrayList backups = new ArrayList();
            IlvMapLayer insertionLayer = getInsertionLayer();
            if (insertionLayer != null) {
                this.collectDataSources(insertionLayer, backups);
            }
            this.backupDataSources = (IlvGraphicLayerDataSource[]) backups
                    .toArray(new IlvGraphicLayerDataSource[0]);
        }
    }

    @SuppressWarnings("unchecked")
	private void collectDataSources(IlvMapLayer mapLayer, ArrayList backups) {
        IlvMapLayerTreeModel rootModel = IlvMapLayerTreeProperty
                .GetMapLayerTreeModel(this.getManager());
        // Without a layer tree model on the manager, no backups are collected and the resulting
        // array is empty.
        if (rootModel == null) {
            return;
        }
        IlvManagerLayer managerLayer = mapLayer.getManagerLayer();
        // Empty layers produce no backup. Layers are visited depth-first, with each parent before
        // its children.
        if (managerLayer.getCardinal() > 0) {
            IlvGraphicLayerDataSource backupDataSource = new IlvGraphicLayerDataSource();
            backupDataSource.setManager(getManager());
            // The backup shares this map layer rather than creating its own.
            backupDataSource.setInsertionLayer(mapLayer);
            IlvGraphicEnumeration graphics = managerLayer.getElements();
            while (graphics.hasMoreElements()) {
                backupDataSource.add(graphics.nextElement());
            }
            backups.add(backupDataSource);
        }
        IlvMapLayer[] children = rootModel.getChildren(mapLayer);
        for (int i = 0; i < children.length; i++) {
            this.collectDataSources(children[i], backups);
        }
    }

    /**
     * Returns an iterator on the features of the map to display.
     * 
     * @return This method returns an iterator on the features of the data source.
     */
    public abstract IlvMapReusableFeatureIterator getFeatureIterator();

    /**
     * <p>
     * Returns the layer where features must be inserted.
     * 
     * <p>
     * The default implementation returns the insertion layer.
     * 
     * @see #getInsertionLayer
     */
    protected IlvMapLayer getMapLayer(IlvMapFeature feature) {
        return getInsertionLayer();
    }

    /**
     * Iterates over the features using the feature iterator and invokes the {@link
     * IlvMapApplyObject#apply} service.
     * 
     * @param area
     *            The rectangle with respect to which the features must intersect.
     * @param applyObject
     *            The action to perform.
     */
    public void mapIntersects(Rectangle2D area, IlvMapApplyObject applyObject) {
        IlvMapReusableFeatureIterator iterator = getFeatureIterator();
        // When backups are in use but none have been built, the source falls back to its own
        // iterator.
        if (this.isUsingBackupDataSource() && this.backupDataSources != null) {
            IlvMapReusableFeatureIterator[] iterators = new IlvMapReusableFeatureIterator[this.backupDataSources.length];
            for (int i = 0; i < this.backupDataSources.length; i++) {
                iterators[i] = this.backupDataSources[i].getFeatureIterator();
            }
            iterator = new CompositeFeatureIterator(iterators);
        }
        if (iterator == null) {
            return;
        }
        iterator.restart();

        for (;;) {
            IlvMapFeature feature;
            try {
                feature = iterator.getNextFeature();
            } catch (IOException e) {
                // A read error ends the traversal quietly. Features already applied stay applied.
                break;
            }
            if (feature == null) {
                break;
            }
            if (!isFeatureInArea(feature, area)) {
                continue;
            }
            applyObject.apply(feature, getMapLayer(feature));
        }
    }

    private boolean isFeatureInArea(IlvMapFeature feature, Rectangle2D area) {
        boolean toInsert = true;
        // A null area accepts every feature.
        if (area != null) {
            IlvCoordinateTransformation transformation = IlvCoordinateTransformation
                    .CreateTransformation(feature.getCoordinateSystem(),
                            IlvGeographicCoordinateSystem.KERNEL);
            IlvMapGeometry geometry = feature.getGeometry();
            if (geometry == null) {
                // A missing geometry is rebuilt from the graphic id and stored on the feature, so
                // later calls reuse it.
                if (feature.getId() instanceof IlvMapGraphic) {
                    geometry = ((IlvMapGraphic) feature.getId()).makeGeometry();
                    feature.setGeometry(geometry);
                }
            }
            IlvRect bounds2;
            IlvRect bounds = new IlvRect();
            if (geometry != null) {
                // compute the bounds.
                geometry.getBounds(bounds);
            }

            // Flip the bounds along the y axis before computing the lat/lon bounds.
            bounds2 = new IlvRect();
            // Geometry bounds have y growing upward while the lat/lon computation expects y
            // growing downward, so the box is mirrored across the x axis. Example: y=10, height=5
            // (spanning 10..15) becomes y=-15, height=5 (spanning -15..-10).
            bounds2.setFrame(bounds.getX(),
                             (-(bounds.getY() + bounds.getHeight())),
                             bounds.getWidth(),
                             bounds.getHeight());
            // The feature's bounds are converted from its own coordinate system to the kernel
            // geographic system, so "area" must be in lat/lon for the test to mean anything.
            IlvRect b = IlvMapUtil.computeLatLonBounds(transformation.getTransform(), bounds2);
            // Compared side by side: Rectangle2D.intersects refuses the empty bounds of a point.
            toInsert = b.getMaxX() >= area.getMinX() && b.getMinX() <= area.getMaxX()
                && b.getMaxY() >= area.getMinY() && b.getMinY() <= area.getMaxY();
        }
        return toInsert;
    }

    /**
     * Returns the renderer used to create graphics.
     * 
     * @return This method returns the renderer used by the data source.
     * @throws Exception
     *             An exception occurred while retrieving the renderer.
     */
    public IlvFeatureRenderer getFeatureRenderer() throws Exception {

        // The renderer is cached. The first call takes the iterator's default and falls back to
        // IlvDefaultFeatureRenderer, so setting null makes the next call choose again.
        if (renderer == null) {
            if (getFeatureIterator() != null) {
                renderer = getFeatureIterator().getDefaultFeatureRenderer();
            }
        }
        if (renderer == null) {
            renderer = new IlvDefaultFeatureRenderer();
        }
        return renderer;
    }

    /**
     * Changes the renderer used to create graphics.
     * 
     * @param newRenderer
     *            The feature renderer to use.
     */
    public void setFeatureRenderer(IlvFeatureRenderer newRenderer) {
        renderer = newRenderer;
    }

    /**
     * Controls whether this data source propagates attributes to graphics.
     * 
     * @param attachAttributes
     *            Specifies whether attributes must be attached to graphics.
     */
    public void setAttachingAttributes(boolean attachAttributes) {
        attachingAttributes = attachAttributes;
    }

    /**
     * Returns <code>true</code> if this data source propagates attributes to graphics.
     * 
     * @return This methods returns whether attributes must be attached to graphics.
     */
    public boolean isAttachingAttributes() {
        return attachingAttributes;
    }

    /**
     * Changes the layer where objects are inserted.
     * 
     * @param newInsertionLayer
     *            The new layer into which to insert objects.
     */
    public void setInsertionLayer(IlvMapLayer newInsertionLayer) {
        // Setting the same layer is a no-op, which keeps the layer from disposing itself.
        if (insertionLayer == newInsertionLayer) {
            return;
        }
        if (insertionLayer != null) {
            // The data source owns its insertion layer, so the replaced layer is disposed.
            insertionLayer.dispose();
        }
        this.insertionLayer = newInsertionLayer;
    }

    /**
     * Returns <code>true</code> if the data source has an insertion layer that has a manager
     * layer.
     * 
     * @return This method returns <code>true</code> if the data source has a valid layer.
     */
    public boolean hasInsertionLayer() {
        if (insertionLayer == null) {
            return false;
        }
        if (insertionLayer.getManagerLayer() == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns <code>true</code> if an insertion layer is set, even one without a manager layer
     * yet, as while a map is read.
     */
    public boolean isInsertionLayerSet() {
        return insertionLayer != null;
    }

    /**
     * Returns the layer where objects are inserted. This service automatically
     * creates a layer and inserts it in the manager if necessary.
     * 
     * @return This methods returns the data source insertion layer.
     */
    public IlvMapLayer getInsertionLayer() {
        // The layer is created lazily and linked back to this source.
        if (insertionLayer == null) {
            setInsertionLayer(createInsertionLayer());
            insertionLayer.setDataSource(this);
        }
        // Only layers set from outside can lack a manager layer here, since createInsertionLayer
        // already inserts one.
        if (insertionLayer.getManagerLayer() == null) {
            initInsertionLayer(insertionLayer);
        }
        IlvManagerLayer managerLayer = insertionLayer.getManagerLayer();
        if (managerLayer.getManager() == null) {
            if (manager != null) {
                // A detached manager layer is appended at the last index. Without a manager, it
                // stays detached.
                manager.addLayer(managerLayer, manager.getLayersCount());
            }
        }
        return insertionLayer;
    }

    /**
     * Used to create an insertion layer.
     */
    protected IlvMapLayer createInsertionLayer() {
        IlvMapLayer newLayer = new IlvMapLayer();
        if (getManager() != null) {
            newLayer.setManager(getManager());
        }
        // Gives the new layer its manager layer.
        initInsertionLayer(newLayer);
        return newLayer;
    }

    /**
     * Used to initialize an insertion layer.
     */
    protected void initInsertionLayer(IlvMapLayer mapLayer) {
        mapLayer.insert(new IlvManagerLayer());
    }

    /**
     * Changes the coordinate system of this data source. If the current coordinate system of
     * this data source is different from the one of the map (as
     * defined by the {@link IlvCoordinateSystemProperty} of the manager), a transformation will be
     * necessary to map from the data coordinate system to the map coordinate system.
     * 
     * @param newCoordinateSystem
     *            The new coordinate system of the data.
     * @see IlvCoordinateTransformation
     */
    public void setCoordinateSystem(IlvCoordinateSystem newCoordinateSystem) {
        coordinateSystem = newCoordinateSystem;
    }

    /**
     * Returns the coordinate system of this data source.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Changes the name of this data source.
     * 
     * @param name
     *            The data source name.
     */
    public void setName(String name) {
        this.name = name;
        IlvMapDataSourceNode node = this.getNode();
        DefaultTreeModel treeModel = IlvMapDataSourceProperty.GetMapDataSourceModel(this
                .getManager());
        // Refreshes the tree node so a displayed name follows the change.
        if (node != null && treeModel != null) {
            treeModel.nodeChanged(node);
        }
    }

    /**
     * Returns the name of this data source.
     */
    public String getName() {
        if (name == null) {
            // The generated name is stored, so it stays stable and is written by write().
            name = "Unnamed DataSource #" + hashCode();
        }
        return name;
    }

    /**
     * Returns the name of this data source.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns the description of this data source.
     */
    public String getDescription() {
        if (description == null) {
            return toString();
        }
        return description;
    }

    /**
     * Changes the description of this data source.
     */
    public void setDescription(String str) {
        description = str;
    }

    /**
     * Starts the data source. Iterates over the features using the feature iterator and
     * invokes the renderer to create graphics.
     * 
     * @throws Exception
     *             An exception was thrown during the start phase.
     */

    public void start() throws Exception {
        // Backups replace this source entirely while they are in use.
        if (this.backupDataSources != null && this.isUsingBackupDataSource()) {
            for (int i = 0; i < this.backupDataSources.length; i++) {
                this.backupDataSources[i].start();
            }
            return;
        }

        // init layer
        IlvMapLayer insertionlayer = getInsertionLayer();
        if (insertionlayer != null) {
            if (insertionlayer.getDataSource() == null) {
                insertionlayer.setDataSource(this);
            }
        }
        ilog.views.maps.IlvDisplayPreferences displayPrefProp = IlvDisplayPreferencesProperty
                .GetDisplayPreferences(manager);
        // The geodetic flag is refreshed from the display preferences on every start.
        usingGeodeticComputation = displayPrefProp.isUsingGeodeticComputation();

        if (insertionlayer == null) {
            return;
        }
        IlvManagerLayer managerLayer = insertionlayer.getManagerLayer();
        if (managerLayer == null) {
            return;
        }
        IlvManager manager = this.getManager();
        IlvMapFeatureIterator iterator = getFeatureIterator();
        if (iterator == null) {
            return;
        }
        IlvCoordinateTransformation mapToDataTrans;
        IlvCoordinateSystem dataCoordinateSystem;

        // initialize mapToDataTrans
        IlvCoordinateSystem mapCoordinateSystem = IlvCoordinateSystemProperty
                .GetCoordinateSystem(manager);
        dataCoordinateSystem = getCoordinateSystem();
        mapToDataTrans = IlvCoordinateTransformation.CreateTransformation(dataCoordinateSystem,
                                                                          mapCoordinateSystem);

        boolean attachAttributes = isAttachingAttributes();

        int count = 0;
        // Batches the insertions. This is reset at 598 when the loop ends.
        manager.setContentsAdjusting(true);
        try {
        for (;;) {
            IlvMapFeature feature = null;
            try {
                feature = iterator.getNextFeature();
            } catch (IOException e) {
                IlvMapUtil.handleException(e);
            }

            count++;
            // Check that thread has not been interrupted every 10 objects
            if (feature == null || (count % 10 == 0 && Thread.currentThread().isInterrupted())) {
                manager.setContentsAdjusting(false);
                callListeners(new DataSourceEvent(this));
                return;
            }

            // a multi-geometry given as geometry produces multiple
            // graphics that will be added to the manager
            IlvMapGeometry[] multiGeometry = null;
            // if geometry contains points, stores points altitudes
            double altitudes[] = null;
            // a multi-geometry given as id produces multiple graphics that
            // will be added to the manager
            Object[] multiId = null;
            // the number of graphic to be added
            int numGraphic = 1;

            // Case 1: several geometries
            if (feature.getGeometry() instanceof IlvMapGeometryCollection) {
                // we create a feature for each sub-geometry.
                IlvMapGeometryCollection mpg = (IlvMapGeometryCollection) feature.getGeometry();
                // Each sub-element is rendered as its own graphic by setting it as the feature's
                // geometry in the loop at 698. The feature object is therefore changed in place.
                numGraphic = mpg.getSubElementCount();
                multiGeometry = new IlvMapGeometry[numGraphic];
                for (int i = 0; i < numGraphic; i++) {
                    multiGeometry[i] = (mpg).getSubElement(i);
                }
            }

            // Case 2: several points
            if (feature.getGeometry() instanceof IlvMapMultiPoint) {
                // use multi-point rendering by default, we create a feature
                // for each point.
                IlvMapMultiPoint mpp = (IlvMapMultiPoint) feature.getGeometry();
                numGraphic = mpp.getPointCount();
                multiGeometry = new IlvMapGeometry[numGraphic];
                altitudes = new double[numGraphic];
                boolean hasAltitude = false;
                for (int i = 0; i < numGraphic; i++) {
                    multiGeometry[i] = new IlvMapPoint(mpp.getPoint(i));
                    altitudes[i] = mpp.getPoint(i).z;
                    if (altitudes[i] != 0) {
                        hasAltitude = true;
                    }
                }
                // Altitudes are kept only if at least one point has a non-zero z. Example: z = {0,
                // 12.5, 0} keeps the array, but only the second graphic gets an altitude value.
                if (!hasAltitude) {
                    altitudes = null;
                }
            }

            IlvFeatureAttributeProperty attributes = null;
            IlvAttributeInfoProperty attributeInfo = null;
            if (attachAttributes) {
                attributes = feature.getAttributes();
                attributeInfo = feature.getAttributeInfo();

                // if we propagate the z-coordinate as an altitude attribute,
                // we create a new attribute info/attribute property pair.
                if (altitudes != null) {
                    // Builds an attribute info with one extra trailing column for the altitude.
                    // Example: 3 source attributes give 4 columns, with the altitude at index 3.
                    int attributesCount = attributeInfo.getAttributesCount();
                    String[] names = new String[attributesCount + 1];
                    Class[] classes = new Class[attributesCount + 1];
                    boolean[] nullables = new boolean[attributesCount + 1];
                    int i = 0;
                    for (i = 0; i < attributesCount; i++) {
                        names[i] = attributeInfo.getAttributeName(i);
                        classes[i] = attributeInfo.getAttributeClass(i);
                        nullables[i] = attributeInfo.isNullable(i);
                    }
                    names[i] = IlvMapUtil.getString(IlvMapDataSource.class,
                            "IlvMapDataSource.AltitudePropertyLabel");
                    classes[i] = IlvAltitudeAttribute.class;
                    nullables[i] = true;
                    attributeInfo = new IlvAttributeInfoProperty(names, classes, nullables);
                    feature.setAttributeInfo(attributeInfo);
                } else if (attributes != null) {
                    // The copy is made once per feature, so every graphic produced from this
                    // feature shares it.
                    attributes = (IlvFeatureAttributeProperty) attributes.copy();
                }
            }

            // Case 3: Feature id is a set of graphics
            if (feature.getId() instanceof IlvGraphicSet) {
                IlvGraphicSet gset = (IlvGraphicSet) feature.getId();
                IlvNamedProperty namedProperty = gset
                        .getNamedProperty("__IlvCoordinateSystemProperty");
                IlvAttributeProperty attributeProperty = (IlvAttributeProperty) gset
                        .getNamedProperty("__IlvAttributeProperty");
                // The id case overrides numGraphic. Each child of the set becomes the feature id
                // in turn and receives the set's coordinate system and attribute properties, so
                // the renderer sees them on every child.
                numGraphic = gset.getCardinal();
                multiId = new Object[numGraphic];
                for (int i = 0; i < numGraphic; i++) {
                    IlvGraphic graphic = gset.getObject(i);
                    multiId[i] = graphic;
                    if (namedProperty != null) {
                        graphic.setNamedProperty(namedProperty);
                    }
                    if (attributeProperty != null) {
                        graphic.setNamedProperty(attributeProperty);
                    }
                }
            }

            IlvMapLayer currentInsertionLayer = insertionlayer;
            for (int i = 0; i < numGraphic; i++) {
                if (multiGeometry != null) {
                    feature.setGeometry(multiGeometry[i]);
                }
                if (multiId != null) {
                    feature.setId(multiId[i]);
                }

                // Hierarchical sources choose the layer and the renderer per feature.
                if (this instanceof IlvHierarchicalDataSource) {
                    currentInsertionLayer = ((IlvHierarchicalDataSource) this)
                            .getMapLayer(feature);
                }

                if (currentInsertionLayer != null) {
                    IlvManagerLayer currentManagerLayer = currentInsertionLayer.getManagerLayer();
                    // A layer without a manager layer is skipped for this graphic only.
                    if (currentManagerLayer == null) {
                        continue;
                    }

                    IlvFeatureRenderer renderer;
                    if (this instanceof IlvHierarchicalDataSource) {
                        renderer = ((IlvHierarchicalDataSource) this).getFeatureRenderer(feature);
                    } else {
                        renderer = getFeatureRenderer();
                    }

                    IlvCoordinateSystem tmpCS = feature.getCoordinateSystem();
                    // The transformation is rebuilt only when a feature declares a coordinate
                    // system different from the last one used. A run of features in the same
                    // system reuses one transformation.
                    if (tmpCS != null && dataCoordinateSystem != null && !dataCoordinateSystem.equals(tmpCS)) {
                        dataCoordinateSystem = feature.getCoordinateSystem();
                        mapToDataTrans = IlvCoordinateTransformation
                                .CreateTransformation(dataCoordinateSystem, mapCoordinateSystem);
                    }

                    IlvGraphic graphic = null;

                    // A feature that fails to render with one of these exceptions is skipped. The
                    // loading continues, and verbose only controls whether the error is printed.
                    try {
                        graphic = renderer.makeGraphic(feature, mapToDataTrans);
                    } catch (IlvMapRenderException ex) {
                        if (verbose) {
                            System.err.println(ex.toString());
                        }
                    } catch (IlvToleranceConditionException ex) {
                        if (verbose) {
                            System.err.println(ex.toString());
                        }
                    } catch (IlvCoordinateTransformationException ex) {
                        if (verbose) {
                            System.err.println(ex.toString());
                        }
                    }

                    if (graphic != null) {
                        IlvMapStyle style = currentInsertionLayer.getStyle();
                        if (graphic instanceof IlvGraphicSet) {
                            IlvGraphicSet gset = (IlvGraphicSet) graphic;
                            for (int j = 0; j < gset.getCardinal(); j++) {
                                IlvGraphic g = gset.getObject(j);
                                if (g instanceof IlvMapGraphic) {
                                    IlvMapGraphic graphici = (IlvMapGraphic) g;
                                    if (graphici instanceof IlvMapMarker) {
                                        // A marker on a layer with a polyline style is replaced by
                                        // a one-point polyline so that the layer style can be
                                        // applied.
                                        if (style instanceof IlvPolylineStyle) {
                                            IlvMarker marker = (IlvMapMarker) graphici;
                                            IlvMapPolyline line = new IlvMapPolyline(new IlvPoint[]{ marker
                                                    .getPoint() });
                                            // Do not keep marker while switching to polyline point
                                            gset.removeObject(g, false);
                                            // Inserting at index j keeps the children in their
                                            // original order. The loop then continues past the
                                            // replacement.
                                            gset.addObjectAt(line, j, false);
                                            graphici = line;
                                        }
                                    }
                                    // A layer style replaces any style the renderer set on the
                                    // graphic.
                                    if (style != null) {
                                        graphici.setStyle(style);
                                    }
                                }
                            }
                        } else if (graphic instanceof IlvMapGraphic) {
                            IlvMapGraphic graphici = (IlvMapGraphic) graphic;
                            if (graphici instanceof IlvMapMarker) {
                                if (style instanceof IlvPolylineStyle) {
                                    IlvMarker marker = (IlvMapMarker) graphici;
                                    graphic = new IlvMapPolyline(new IlvPoint[]{ marker.getPoint() });
                                    graphici = (IlvMapGraphic) graphic;
                                }
                            }
                            if (style != null) {
                                graphici.setStyle(style);
                            }
                        }

                        if (attachAttributes && attributes != null) {
                            if (altitudes != null) {
                                int attributesCount = ((IlvAttributeProperty) attributes).getInfo()
                                        .getAttributesCount();
                                IlvFeatureAttribute[] newValue = new IlvFeatureAttribute[attributesCount + 1];

                                int j = 0;
                                for (j = 0; j < attributesCount; j++) {
                                    newValue[j] = attributes.getAttribute(j);
                                }
                                // When the altitude is 0, the extra slot stays null; the column
                                // was declared nullable at 668.
                                if (altitudes[i] != 0) {
                                    newValue[j] = new IlvAltitudeAttribute(getManager(),
                                            altitudes[i]);
                                }
                                graphic.setNamedProperty(new IlvFeatureAttributeProperty(
                                        attributeInfo, newValue));
                            } else {
                                graphic.setNamedProperty(attributes);
                            }
                            if (style != null) {
                                // Only the first feature that reaches here gives the style its
                                // attribute info. Later features leave it unchanged.
                                if (style.getAttributeInfo() == null) {
                                    style.setAttributeInfo(attributeInfo);
                                }
                            }
                        }

                        // Insertion happens under the manager's tree lock. In grapher mode, links
                        // go to the link insertion layer and all other graphics are added as
                        // nodes; this also changes the grapher's current insertion layers.
                        synchronized (manager.getTreeLock()) {
                            int mgrIndex = currentManagerLayer.getIndex();
                            if(isGrapherMode() && manager instanceof IlvGrapher){
	                            if(graphic instanceof IlvLinkImage){
	                            	((IlvGrapher)manager).setLinksInsertionLayer(mgrIndex);
	                            	((IlvGrapher)manager).addLink((IlvLinkImage)graphic, mgrIndex, false);
	                            }else{
	                            	((IlvGrapher)manager).setInsertionLayer(mgrIndex);
	                            	((IlvGrapher)manager).addNode(graphic, false);
	                            }
	                            
	                        } else {
	                            manager.addObject(graphic, mgrIndex, false);
	                        }
                            // Movability comes from the map layer the graphic was inserted into,
                            // not from the graphic.
                            manager.setMovable(graphic, currentInsertionLayer.isAllowingMoveObjects());
                        }
                    }
                }
            }
        }
        } finally {
            manager.setContentsAdjusting(false);
        }
    }
    
    public boolean isGrapherMode(){
    	return grapherMode;
    }
    
    public void setGrapherMode(boolean grapherMode){
    	this.grapherMode = grapherMode;
    }

    public IlvManager getManager() {
        return manager;
    }

    public void setManager(IlvManager manager) {
        this.manager = manager;
        // Attaching a manager also appends a detached insertion layer at the last index.
        if (this.insertionLayer != null) {
            IlvManagerLayer managerLayer = this.insertionLayer.getManagerLayer();
            if (managerLayer != null) {
                if (managerLayer.getManager() == null) {
                    if (this.manager != null) {
                        this.manager.addLayer(managerLayer, this.manager.getLayersCount());
                    }
                }
            }
        }
    }

    public IlvMapDataSourceNode getNode() {
        return node;
    }

    /**
     * Changes the data source node that displays this data source.
     * 
     * @param newNode
     *            The new data source node that displays this data source.
     */
    void setNode(IlvMapDataSourceNode newNode) {
        node = newNode;
    }

    /**
     * Returns the extensions of files compatible with this data source.
     */
    public String[] getValidExtentions() {
        return validExtentions;
    }

    /**
     * Changes the extensions of files compatible with this data source.
     */
    public void setValidExtentions(String[] newExtentions) {
        validExtentions = newExtentions;
    }

    /**
     * Returns <code>true</code> if geodetic computations must be used when ensuring a match
     * between the coordinate system of the data source and the coordinate system of the map.
     */
    public boolean isUsingGeodeticComputation() {
        return usingGeodeticComputation;
    }

    /**
     * Adds a listener to this data source.
     * 
     * @param listener
     *            The listener to add.
     */
    public void addDataSourceListener(DataSourceListener listener) {
        if (listener == null) {
            return;
        }
        if (dataSourceListeners == null) {
            dataSourceListeners = new ArrayList();
        }
        // Duplicates are kept, and a listener added twice is called twice.
        dataSourceListeners.add(listener);
    }

    /**
     * Removes a listener from this data source.
     * 
     * @param listener
     *            The listener to remove.
     */
    public void removeDataSourceListener(DataSourceListener listener) {
        if (dataSourceListeners == null) {
            return;
        }
        dataSourceListeners.remove(listener);
    }

    /**
     * Calls all listeners.
     * 
     * @param e
     *            The event to transmit to listeners.
     */
    final protected void callListeners(DataSourceEvent e) {
        if (dataSourceListeners == null) {
            return;
        }
        // Called when start finishes loading or is interrupted.
        for (int i = 0; i < dataSourceListeners.size(); i++) {
            ((DataSourceListener) dataSourceListeners.get(i)).dataSourceLoaded(e);
        }
    }

    public boolean isSaveBackupDataSources() {
        return saveBackupDataSources;
    }

    /**
     * Allows to force serialization of backup data sources.
     * 
     * @param save
     *            Set to <code>true</code> to enable backup serialization
     */
    public void setSaveBackupDataSources(boolean save) {
        this.saveBackupDataSources = save;
    }

    /**
     * Feature iterator used to aggregate features from the list of iterators provided.
     */
    private static class CompositeFeatureIterator implements IlvMapReusableFeatureIterator {

        IlvMapReusableFeatureIterator[] iterators;
        boolean compatible = true;
        IlvCoordinate upperLeftCorner;
        IlvCoordinate lowerRightCorner;
        int currentIndex = -1;

        public CompositeFeatureIterator(IlvMapReusableFeatureIterator[] iterators) {
            this.iterators = iterators;
            computeBounds();
        }

        private void computeBounds() {
            if (iterators == null) {
                return;
            }
            if (iterators.length >= 1) {
                boolean gr = iterators[0].isGeoreferenced();
                IlvCoordinateSystem cs = iterators[0].getCoordinateSystem();
                for (int i = 1; i < iterators.length; i++) {
                    if (iterators[i].isGeoreferenced() != gr || !iterators[i].getCoordinateSystem().equals(cs)) {
                        compatible = false;
                        break;
                    }
                }
            }
            // Iterators that differ in georeferencing or coordinate system leave both corners null
            // and currentIndex at -1. mapIntersects calls restart first, which sets the index to 0
            // anyway.
            if (!compatible){
                return;
            }
            for (int i = 0; i < iterators.length; i++) {
                IlvCoordinate c = iterators[i].getUpperLeftCorner();
                if (upperLeftCorner == null) {
                    upperLeftCorner = c;
                } else {
                    // The merged box takes the minimum x and maximum y for the upper-left corner
                    // and the opposite for the lower-right, so y grows upward. Example:
                    // (0,10)/(5,0) and (-2,8)/(7,3) merge to (-2,10)/(7,0).
                    if (upperLeftCorner.x > c.x) {
                        upperLeftCorner.x = c.x;
                    }
                    if (upperLeftCorner.y < c.y) {
                        upperLeftCorner.y = c.y;
                    }
                }
                c = iterators[i].getLowerRightCorner();
                if (lowerRightCorner == null) {
                    lowerRightCorner = c;
                } else {
                    if (lowerRightCorner.x < c.x) {
                        lowerRightCorner.x = c.x;
                    }
                    if (lowerRightCorner.y > c.y) {
                        lowerRightCorner.y = c.y;
                    }
                }
            }
            currentIndex = 0;
        }

        @Override
        public void restart() {
            if (iterators != null) {
                for (int i = 0; i < iterators.length; i++) {
                    iterators[i].restart();
                }
                if (iterators.length > 0) {
                    currentIndex = 0;
                } else {
                    currentIndex = -1;
                }
            }
        }

        @Override
        public boolean isGeoreferenced() {
            if (iterators != null) {
                if (iterators.length > 0) {
                    return iterators[0].isGeoreferenced();
                }
            }
            return false;
        }

        @Override
        public IlvCoordinateSystem getCoordinateSystem() {
            if (iterators != null) {
                if (iterators.length > 0) {
                    return iterators[0].getCoordinateSystem();
                }
            }
            return null;
        }

        @Override
        public IlvCoordinate getUpperLeftCorner() {
            return upperLeftCorner;
        }

        @Override
        public IlvCoordinate getLowerRightCorner() {
            return lowerRightCorner;
        }

        @Override
        public IlvFeatureRenderer getDefaultFeatureRenderer() {
            if (iterators != null) {
                if (iterators.length > 0) {
                    return iterators[0].getDefaultFeatureRenderer();
                }
            }
            return null;
        }

        @Override
        public void dispose() {
            if (iterators != null) {
                for (int i = 0; i < iterators.length; i++) {
                    iterators[i].dispose();
                }
            }
        }

        @Override
        public IlvMapFeature getNextFeature() throws IOException {
            // Reads from the current iterator and moves on to the next one when it returns null.
            // Features come out in iterator order.
            if (currentIndex < 0) {
                return null;
            }
            IlvMapFeature feature = iterators[currentIndex].getNextFeature();
            if (feature == null) {
                if (currentIndex < iterators.length - 1) {
                    currentIndex++;
                    feature = iterators[currentIndex].getNextFeature();
                }
            }
            return feature;
        }
    }

}
