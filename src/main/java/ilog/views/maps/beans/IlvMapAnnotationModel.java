/*
 * Keeps the annotation data sources, keyed by name, and the map layer that parents their insertion
 * layers in the manager's layer tree, and reads and writes both as a persistent object.
 * getDataSource looks a key up and, on a miss, createDataSource builds a graphic-layer data
 * source, inserts it into the manager's data source model and adds its insertion layer under the
 * root from getAnnotationRoot, which reuses or creates a top-level layer. The stream constructor
 * reads key/value pairs until no key field is left, then the optional root, in the same order
 * write produces. A listener on the manager clears both the map and the root when the annotation
 * named property is removed, so later calls rebuild them.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class IlvMapAnnotationModel implements IlvPersistentObject {

    private final static String SEPARATOR = "."; //$NON-NLS-1$
    private static final String ANNOTATION_ROOT_KEY =
        "AnnotationRoot"; //$NON-NLS-1$
    private static final String VALUE_KEY = "val"; //$NON-NLS-1$
    private static final String KEY_KEY = "key"; //$NON-NLS-1$
    // Suffix of the resource key giving the name of a data source
    private static final String DATA_SOURCE_NAME_KEY = "DataSourceName";//$NON-NLS-1$

    private static final String ROOT_KEY_PREFIX =
        "IlvMapAnnotationModel"; //$NON-NLS-1$

    private static final String ROOT_NAME =
        "Root"; //$NON-NLS-1$

    /**
     * Created lazily by the first put, so it stays null until then and every reader checks for
     * null. Keys read from a stream or given to getDataSource are strings; putDataSource accepts
     * any object.
     */
    private HashMap dataSources;
    /**
     * Cached root layer: null until getAnnotationRoot(manager) finds or creates one, when nothing
     * was read from a stream, or after the annotation property is removed.
     */
    private IlvMapLayer annotationRoot;
    IlvManager manager;

    // Attribute info describing the annotation properties.
    public static IlvAttributeInfoProperty info =
        new IlvAttributeInfoProperty(new String[] {
                IlvMapAnnotationToolBar.ANNOTATION_PROPERTY_NAME,
                IlvMapAnnotationToolBar.EXT_ANNOTATION_PROPERTY_NAME
            },
            new Class[] {
                IlvStringAttribute.class,
                IlvStringAttribute.class
            },
            new boolean[] {
                true, true
            });

    /**
     * Localized root layer name, looked up once under the key made of the prefix, the separator
     * and "Root"; createAnnotationRootLayer searches the top level of the tree by this name.
     */
    private static final String annotationRootName =
        IlvMapUtil.getString(IlvMapAnnotationModel.class,
            ROOT_KEY_PREFIX + SEPARATOR + ROOT_NAME);

    IlvMapAnnotationModel(IlvManager manager) {
        setManager(manager);
    }

    void setManager(IlvManager manager) {
        // Returns early for the same manager, so repeated calls with it do not register a second
        // listener.
        if (this.manager == manager)
            return;
        this.manager = manager;

        if (manager != null) {
            // Reset the model when the annotation property is removed
            NamedPropertyListener listener = new NamedPropertyListener() {
                public void propertyChanged(NamedPropertyEvent event) {
                    IlvNamedProperty newValue = (IlvNamedProperty)event.getNewValue();
                    IlvNamedProperty oldValue = (IlvNamedProperty)event.getOldValue();
                    // Only removal of this property's name (new value null, old value present)
                    // resets the state; replacing the property with another value keeps it.
                    if (IlvMapAnnotationProperty.NAME.equals(event.getPropertyName())
                        && newValue == null && oldValue != null) {
                        annotationRoot = null;
                        dataSources    = null;
                    }
                }
            };
            manager.addNamedPropertyListener(listener);
        }
    }

    /**
     * Creates an IlvMapAnnotationModel from an IlvInputStream.
     * @param istream The input stream.
     * @throws IlvReadFileException
     */
    public IlvMapAnnotationModel(IlvInputStream istream)
        throws IlvReadFileException
    {
        try {
            // Pairs are stored as alternating "key" and "val" fields; the loop ends when
            // readString throws IlvFieldNotFoundException, so a stream with no pairs leaves
            // dataSources null.
            while (true) {
                String key = istream.readString(KEY_KEY);
                IlvGraphicLayerDataSource value =
                    (IlvGraphicLayerDataSource)istream.readPersistentObject(VALUE_KEY);
                if (dataSources == null) {
                    dataSources = new HashMap();
                }
                dataSources.put(key, value);
            }
        } catch (IlvFieldNotFoundException e) {
            // no more key/value pairs
        }

        try {
            // Read the annotation root...
            annotationRoot =
                (IlvMapLayer)istream.readPersistentObject(ANNOTATION_ROOT_KEY);
        } catch (IlvFieldNotFoundException e) {
            // no annotation root stored
        }
        // The manager comes from the stream's graphic bag and is set after all fields are read, so
        // the reset listener is attached to the manager being loaded.
        setManager((IlvManager)istream.getGraphicBag());
    }

    /**
     * Writes the IlvMapAnnotationModel to an IlvOutputStream.
     * @param ostream The IlvOutputStream.
     */
    public void write(IlvOutputStream ostream) throws IOException {
        // Each entry is written as its key followed by its data source, the order the stream
        // constructor reads them back; a null map writes no pairs.
        if (dataSources != null) {
            Set entrySet = dataSources.keySet();
            for (Iterator itKey = entrySet.iterator(); itKey.hasNext();) {
                String key = (String)itKey.next();
                IlvGraphicLayerDataSource dataSource =
                    (IlvGraphicLayerDataSource)dataSources.get(key);
                ostream.write(KEY_KEY, key);
                ostream.write(VALUE_KEY, dataSource);
            }
        }
        if (annotationRoot != null) {
            ostream.write(ANNOTATION_ROOT_KEY, annotationRoot);
        }
    }

    private IlvGraphicLayerDataSource findDataSource(Object key) {
        if (dataSources == null)
            return null;

        return (IlvGraphicLayerDataSource)dataSources.get(key);
    }

    public IlvGraphicLayerDataSource getDataSource(IlvManager manager,
                                                   String key) {
        // For example, the first call with "X" misses, creates and stores a data source, and a
        // second call with "X" returns that same instance.
        IlvGraphicLayerDataSource ds = findDataSource(key);
        if (ds == null) {
            ds = createDataSource(manager, key);
            putDataSource(key, ds);
        }
        return ds;
    }

    IlvGraphicLayerDataSource createDataSource(IlvManager manager,
                                               String key) {
        IlvGraphicLayerDataSource dataSource =
            new IlvGraphicLayerDataSource();
        // The display name comes from the key "IlvMapAnnotationModel.<key>.DataSourceName", so key
        // "Text" is looked up as "IlvMapAnnotationModel.Text.DataSourceName".
        String dsName = IlvMapUtil.getString(
            IlvMapAnnotationModel.class,
            ROOT_KEY_PREFIX + SEPARATOR + key + SEPARATOR + DATA_SOURCE_NAME_KEY);
        dataSource.setName(dsName);
        dataSource.setManager(manager);

        // Add Data source in the main model
        IlvMapDataSource mapDataSource = (IlvMapDataSource)dataSource;
        // Registers the data source in the manager's map data source model before its insertion
        // layer is attached to the tree.
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(mapDataSource);

        // Add the insertion layer in the tree
        IlvMapLayerTreeModel treeModel =
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
        IlvMapLayer insertionLayer = mapDataSource.getInsertionLayer();
        // Who is the parent of the Annotation layer ?
        IlvMapLayer rootNode       = getAnnotationRoot(manager);
        // Add the insertion Layer in the tree
        treeModel.addChild(rootNode, insertionLayer);

        return dataSource;
    }

    public Iterator getGraphicLayerDataSource() {
        if (dataSources == null) {
            // Returns an empty iterator when no data source was ever stored; its next returns null
            // instead of throwing.
            return new Iterator() {
                public boolean hasNext() {
                    return false;
                }
                public Object next() {
                    return null;
                }
                public void remove() {}
            };
        }
        return dataSources.values().iterator();
    }

    public void putDataSource(Object key,
                              IlvGraphicLayerDataSource dataSource) {
        if (dataSources == null) {
            dataSources = new HashMap();
        }
        dataSources.put(key, dataSource);
    }


    public void removeDataSource(IlvGraphicLayerDataSource dataSource) {
        if (dataSources == null)
            return;

        // Finds the first key whose value is this exact instance, comparing by identity.
        Object key = null;
        Set entrySet = dataSources.keySet();
        for (Iterator itKey = entrySet.iterator(); itKey.hasNext();) {
            Object currentKey = itKey.next();
            if (dataSource == dataSources.get(currentKey)) {
                key = currentKey;
                break;
            }
        }
        // Removing through the values view drops one entry with an equal value; the key found
        // above is then removed as well if its entry is still present.
        dataSources.values().remove(dataSource);
        if (key != null) {
            dataSources.keySet().remove(key);
        }
    }

    public void clearDataSources() {
        if (dataSources == null)
            return;
        dataSources.clear();
    }

    /**
     * Returns the cached root when there is one; otherwise it finds or builds a layer and caches
     * it for later calls.
     */
    public IlvMapLayer getAnnotationRoot(IlvManager manager) {
        // Get the (global) annotation root
        IlvMapLayer rootLayer = getAnnotationRoot();
        if (rootLayer != null) {
            return rootLayer;
        }
        rootLayer = createAnnotationRootLayer(manager);
        setAnnotationRoot(rootLayer);
        return rootLayer;
    }

    IlvMapLayer createAnnotationRootLayer(IlvManager manager) {
        // Create and add the annotation root into the tree
        IlvMapLayerTreeModel treeModel =
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);

        // If the tree already has a top-level layer with this name it is reused, so no second root
        // is added.
        IlvMapLayer rootLayer =
            treeModel.findChildLayer(null,
                annotationRootName);
        if (rootLayer == null) {
            rootLayer = new IlvMapLayer();
            rootLayer.setName(annotationRootName);
            rootLayer.setStyle(new IlvMapCompositeStyle());
            treeModel.addChild(null, rootLayer);
        }
        return rootLayer;
    }

    public IlvMapLayer getAnnotationRoot() {
        return annotationRoot;
    }

    /**
     * Replaces only the cached reference; the layer tree itself is not changed.
     */
    public void setAnnotationRoot(IlvMapLayer annotationRoot) {
        this.annotationRoot = annotationRoot;
    }

}
