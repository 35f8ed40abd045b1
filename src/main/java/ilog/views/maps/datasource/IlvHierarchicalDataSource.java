/*
 * Routes each feature to a layer of a tree built under the insertion layer. getKey asks every
 * criterion filter for a value, and getMapLayer walks those values top level first, finding or
 * creating one child layer per value. Created layers are cached by the path of values that leads
 * to them. The cache is dropped whenever the filter list changes, because paths then stand for
 * other levels. setupLayer prepares new layers and addLayer links them into the manager's layer
 * tree model, while subclasses supply featureIterator. The file name, the null value setting and
 * the filters are persisted; readInfo separately fills nameMap from an XML description.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvManagerLayer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A data source that sorts its features into a hierarchy of map layers below its insertion
 * layer. Each criterion filter gives one level: the value a filter gives for a feature names the
 * child layer the feature goes to, created on first use. With the filters (TYPE, LANES), a
 * feature with values ("road", 2) goes to the layer "2" below the layer "road" below the
 * insertion layer.
 */
public abstract class IlvHierarchicalDataSource extends IlvMapDataSource
{
    /**
     * Field names in the stream. write and the stream constructor must use the same names.
     */
    private static final String filenameKey = "filename";
    private static final String filterCountKey = "filterCount";
    private static final String filterKey = "filter";
    private static final String acceptNullKey = "acceptNullValues";

    /**
     * The file of the data, or <code>null</code>.
     */
    protected String filename;
    /**
     * The iterator returned by {@link #getFeatureIterator()}.
     */
    protected IlvMapReusableFeatureIterator featureIterator;
    /**
     * Names of feature codes, filled by {@link #readInfo(String)}.
     */
    protected Map nameMap = new HashMap();

    private final ArrayList<CriterionFilter> filters = new ArrayList<CriterionFilter>();
    private boolean acceptNullValues = true;
    /** Child layers by the list of filter values leading to them. */
    private final HashMap<List<Object>, IlvMapLayer> layers = new HashMap<List<Object>, IlvMapLayer>();

    /**
     * A filter that gives, for a feature, the value that selects its layer at one level of the
     * hierarchy. A <code>null</code> value means the filter rejects the feature.
     */
    public abstract static class CriterionFilter implements IlvPersistentObject {
        public CriterionFilter() {
        }

        /**
         * Returns the value of the feature for this criterion, or <code>null</code>.
         */
        public abstract Object getValue(IlvMapFeature feature);

        /**
         * Returns a text describing the criterion.
         */
        public abstract String getCriterionDescription();

        /**
         * Writes nothing, so a filter without fields needs no override. A filter with fields
         * writes them, as SingleAttributeFilter does.
         */
        public void write(IlvOutputStream stream) throws IOException {
        }
    }

    /**
     * A filter whose value is the value of one attribute of the feature: a String, a Double, an
     * Integer or a Boolean for the standard attribute classes, the attribute itself otherwise,
     * <code>null</code> when the feature lacks the attribute.
     */
    public static class SingleAttributeFilter extends CriterionFilter {
        private final String attributeName;
        private final String attributeDescription;

        /**
         * Creates a filter on an attribute.
         * @param attributeName The name of the attribute.
         * @param attributeDescription A text describing the attribute, like "TYPE = ".
         */
        public SingleAttributeFilter(String attributeName, String attributeDescription) {
            this.attributeName = attributeName;
            this.attributeDescription = attributeDescription;
        }

        /**
         * Reads back the two fields under the names that write uses.
         */
        public SingleAttributeFilter(IlvInputStream stream) throws IlvReadFileException {
            attributeName = stream.readString("attribute");
            attributeDescription = stream.readString("description");
        }

        public void write(IlvOutputStream stream) throws IOException {
            stream.write("attribute", attributeName);
            stream.write("description", attributeDescription);
        }

        public Object getValue(IlvMapFeature feature) {
            // Missing attributes or a null attribute name give null, which getMapLayer treats as a
            // rejected feature.
            IlvFeatureAttributeProperty attributes = feature.getAttributes();
            if (attributes == null || attributeName == null)
                return null;
            // A missing attribute also ends as null here, because no instanceof test matches and a
            // is returned.
            IlvFeatureAttribute a = attributes.getAttribute(attributeName);
            // Standard attributes are unboxed to plain values so that equal values give equal
            // keys. The type still counts: an integer 2 names a layer "2", a double 2 names "2.0",
            // and the two go to different layers.
            if (a instanceof IlvStringAttribute)
                return ((IlvStringAttribute)a).getString();
            if (a instanceof IlvDoubleAttribute)
                return Double.valueOf(((IlvDoubleAttribute)a).getValue());
            if (a instanceof IlvIntegerAttribute)
                return Integer.valueOf(((IlvIntegerAttribute)a).getValue());
            if (a instanceof IlvBooleanAttribute)
                return ((IlvBooleanAttribute)a).getValue();
            return a;
        }

        public String getCriterionDescription() {
            return attributeDescription;
        }

        public String getAttributeName() {
            return attributeName;
        }

        public String getAttributeDescription() {
            return attributeDescription;
        }
    }

    /**
     * Creates a data source for a file. A path that the {@link IlvMapDataPathManager} resolves is
     * replaced by the resolved one.
     * @param filename The file, or <code>null</code>.
     */
    public IlvHierarchicalDataSource(String filename) throws MalformedURLException {
        // When ResolvePath gives null, the given name is kept as it is, including a null name.
        String resolved = IlvMapDataPathManager.ResolvePath(filename);
        this.filename = resolved != null ? resolved : filename;
    }

    /**
     * Reads a data source from a stream: the file name, the filters and the null value setting.
     */
    public IlvHierarchicalDataSource(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // Each field is optional in the stream. A missing field keeps its default (no file, null
        // values accepted, no filters), so a stream written without it still reads.
        try {
            filename = stream.readString(filenameKey);
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            acceptNullValues = stream.readBoolean(acceptNullKey);
        } catch (IlvFieldNotFoundException e) {
        }
        int count = 0;
        try {
            count = stream.readInt(filterCountKey);
        } catch (IlvFieldNotFoundException e) {
        }
        // Filters are read in order, so the filter for level i of the hierarchy comes back at
        // index i.
        for (int i = 0; i < count; i++)
            filters.add((CriterionFilter)stream.readPersistentObject(filterKey + i));
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // Only a non-null name is written, which is why the reader tolerates its absence.
        if (filename != null)
            stream.write(filenameKey, filename);
        stream.write(acceptNullKey, acceptNullValues);
        stream.write(filterCountKey, filters.size());
        for (int i = 0; i < filters.size(); i++)
            stream.write(filterKey + i, filters.get(i));
    }

    public IlvMapReusableFeatureIterator getFeatureIterator() {
        return featureIterator;
    }

    /**
     * Adds a filter, as the deepest level of the hierarchy.
     */
    public void addCriterionFilter(CriterionFilter filter) {
        filters.add(filter);
        // Cached paths no longer fit a new set of levels, so the cache is dropped. Existing layers
        // stay in the tree, and getMapLayer finds them again by name through the tree model.
        layers.clear();
    }

    public void removeAllCriterionFilters() {
        filters.clear();
        layers.clear();
    }

    /**
     * Returns the filters, top level first.
     */
    public Iterator getCriterionFilters() {
        return filters.iterator();
    }

    /**
     * Sets whether a feature for which a filter gives <code>null</code> is kept, in the layer
     * reached so far, or dropped. Kept by default.
     */
    public void setAcceptNullValues(boolean accept) {
        acceptNullValues = accept;
    }

    /**
     * Returns the filter values of a feature, top level first.
     */
    public Object getKey(IlvMapFeature feature) {
        // The list holds one value per filter, null included, so it always has as many entries as
        // there are filters. getMapLayer casts the result to a List although the return type is
        // Object, so an override must still return one.
        ArrayList<Object> key = new ArrayList<Object>(filters.size());
        for (CriterionFilter f : filters)
            key.add(f.getValue(feature));
        return key;
    }

    /**
     * Returns the layer of a feature, creating the missing layers of its path, or
     * <code>null</code> to drop the feature.
     */
    protected IlvMapLayer getMapLayer(IlvMapFeature feature) {
        // The walk starts at the insertion layer and descends one level per filter value.
        IlvMapLayer layer = getInsertionLayer();
        List<?> key = (List<?>)getKey(feature);
        ArrayList<Object> path = new ArrayList<Object>();
        for (Object value : key) {
            // A null value ends the walk. With null values accepted, the feature stays in the
            // layer reached so far: (road, null) lands in "road" and (null, 2) in the insertion
            // layer. Otherwise the feature is dropped.
            if (value == null) {
                if (!acceptNullValues)
                    return null;
                break;
            }
            path.add(value);
            // The lookup compares the growing path list by content. For (road, 2) it asks first
            // for [road], then for [road, 2].
            IlvMapLayer child = layers.get(path);
            if (child == null) {
                IlvMapLayerTreeModel model =
                    IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
                // A layer with the same name already below the parent, such as one read from a
                // saved map, is reused before a new one is made. The value's toString gives the
                // layer name.
                child = model == null ? null : model.findChildLayer(layer, value.toString());
                if (child == null) {
                    child = new IlvMapLayer();
                    child.setName(value.toString());
                    child.setDataSource(this);
                    child.setManager(getManager());
                    // setupLayer runs before addLayer, so the layer already has its manager layer
                    // and style when it enters the tree.
                    setupLayer(child, feature);
                    addLayer(layer, child);
                } else if (child.getManagerLayer() == null) {
                    // a layer read from a map saved without its objects
                    child.insert(new IlvManagerLayer());
                }
                // A copy is stored because path keeps growing in this loop. Storing path itself
                // would change a key already in the map and break later lookups.
                layers.put(new ArrayList<Object>(path), child);
            }
            layer = child;
        }
        return layer;
    }

    /**
     * Prepares a new layer for a feature: gives it a manager layer and the style of the feature.
     */
    protected void setupLayer(IlvMapLayer layer, IlvMapFeature feature) {
        // Each new layer gets its own manager layer to hold its graphics.
        layer.insert(new IlvManagerLayer());
        try {
            // A style that cannot be made is only printed, and the layer is still created and
            // added.
            layer.setStyle(getStyle(feature));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a child layer below a parent layer in the layer tree of the manager.
     */
    protected void addLayer(IlvMapLayer parent, IlvMapLayer child) {
        IlvMapLayerTreeModel model = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
        // A parent not yet in the tree, such as the insertion layer the first time, is first added
        // at the top level so the child has a node to hang under.
        if (parent.getNode() == null)
            model.addChild(null, parent);
        model.addChild(parent, child);
    }

    /**
     * Returns the style of a new layer: the default style of the class of the geometry of the
     * feature, or of its id when it has no geometry.
     */
    protected IlvMapStyle getStyle(IlvMapFeature feature) throws Exception {
        // A feature with no geometry and no id asks for the style of Object.
        Object o = feature.getGeometry() != null ? feature.getGeometry() : feature.getId();
        return createStyle(o == null ? Object.class : o.getClass(), null);
    }

    /**
     * Creates the default style of a class of geometries or graphics.
     * @param key The key of the style in the tables of the {@link IlvDataSourceStylingFactory},
     * usually the layer name, or <code>null</code>.
     */
    protected IlvMapStyle createStyle(Class cls, String key) {
        return IlvDataSourceStylingFactory.getFactory().createDefaultFeatureStyle(cls, key, false);
    }

    /**
     * Returns the renderer of a feature. The default is the renderer of the data source.
     */
    public IlvFeatureRenderer getFeatureRenderer(IlvMapFeature feature) throws Exception {
        return getFeatureRenderer();
    }

    /**
     * Empties the child layers too.
     */
    public void reset() {
        // Only cached layers are emptied. The cache is kept, so the same layers are filled again
        // on the next load.
        super.reset();
        for (IlvMapLayer l : layers.values())
            l.removeAll();
    }

    /**
     * Reads the names of feature codes into {@link #nameMap}, from an XML resource next to the
     * class of this data source, on the class path, or in a file. Every element with an
     * <code>id</code> and a <code>name</code> attribute maps the id to the name:
     * <pre>
     * &lt;Feature name="Feature"&gt;
     *  &lt;Group name="Roads" id="A"&gt;
     *   &lt;Feature name="Primary road" id="A1"/&gt;
     *  &lt;/Group&gt;
     * &lt;/Feature&gt;
     * </pre>
     * A resource that cannot be read leaves the map as it is.
     */
    public void readInfo(String resource) {
        try {
            // Lookup order is: relative to the runtime class of this object, then the class loader
            // of this class, then the file system. A missing file ends in an exception, leaving
            // the map unchanged.
            InputStream in = getClass().getResourceAsStream(resource);
            if (in == null)
                in = IlvHierarchicalDataSource.class.getClassLoader().getResourceAsStream(resource);
            if (in == null)
                in = new FileInputStream(resource);
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // External entities and entity expansion are turned off, so the parse works on the
                // content of the stream itself.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                // This gives all elements in document order, the root included. A later element
                // whose id was already seen replaces the earlier name.
                NodeList all = factory.newDocumentBuilder().parse(in).getElementsByTagName("*");
                for (int i = 0; i < all.getLength(); i++) {
                    Element e = (Element)all.item(i);
                    if (e.hasAttribute("id") && e.hasAttribute("name"))
                        nameMap.put(e.getAttribute("id"), e.getAttribute("name"));
                }
            } finally {
                // The stream is closed whether or not parsing succeeds.
                in.close();
            }
        } catch (Exception e) {
            // no names
        }
    }
}
