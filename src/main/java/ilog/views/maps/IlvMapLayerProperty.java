/*
 * Links a manager layer to its map layer through a named property stored under a fixed name. The
 * static getMapLayer reads the property back from a manager layer. The map layer is saved and read
 * under the key "layer", and the global map property setting decides whether the property is saved
 * at all.
 */
package ilog.views.maps;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;

/**
 * The named property that links a manager layer to its map layer.
 */
public class IlvMapLayerProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvMapLayerProperty";

    /**
     * Shared with copies of this property, never duplicated.
     */
    private IlvMapLayer mapLayer;

    /**
     * Creates a property pointing to a map layer.
     */
    public IlvMapLayerProperty(IlvMapLayer mapLayer) {
        super(NAME);
        this.mapLayer = mapLayer;
    }

    /**
     * Reads the property from a stream.
     */
    public IlvMapLayerProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // Reads the map layer stored by write under the same key.
        mapLayer = (IlvMapLayer)in.readPersistentObject("layer");
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        out.write("layer", mapLayer);
    }

    /**
     * The copy points to the same map layer.
     */
    public IlvNamedProperty copy() {
        // Both properties point to the same IlvMapLayer instance, so changes to that layer show
        // through either one.
        return new IlvMapLayerProperty(mapLayer);
    }

    public boolean isPersistent() {
        // Follows one global setting that is shared by all the map named properties.
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the map layer of this property.
     */
    public IlvMapLayer getMapLayer() {
        return mapLayer;
    }

    /**
     * Returns the map layer of a manager layer, or <code>null</code>.
     */
    public static IlvMapLayer getMapLayer(IlvManagerLayer layer) {
        if (layer == null)
            return null;
        // The cast assumes that anything stored under NAME is an IlvMapLayerProperty. A layer
        // without that property gives null.
        IlvMapLayerProperty p = (IlvMapLayerProperty)layer.getNamedProperty(NAME);
        return p == null ? null : p.getMapLayer();
    }
}
