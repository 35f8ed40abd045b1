/*
 * Attaches a map's layer tree model to its manager as a named property. The tree is saved as a
 * flat list of layers and an array of parent indices, and it is rebuilt from them when read.
 * GetMapLayerTreeModel returns the manager's model, creating and attaching an empty one on first
 * use, so later calls return the same model.
 */
package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * The named property that attaches the layer tree model of a map to its manager.
 */
public class IlvMapLayerTreeProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvMapLayerTreeProperty";

    private IlvMapLayerTreeModel model;

    /**
     * Creates a property holding a layer tree model.
     */
    public IlvMapLayerTreeProperty(IlvMapLayerTreeModel model) {
        super(NAME);
        this.model = model;
    }

    /**
     * Reads the property from a stream: the layers in tree order ("layer0", "layer1"...) and
     * for each one the index of its parent layer, -1 for the root.
     */
    public IlvMapLayerTreeProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        model = new IlvMapLayerTreeModel();
        // Entry i holds the index of layer i's parent, or -1 for a top-level layer. For example,
        // {-1, 0, 0, -1} puts layers 1 and 2 under layer 0, and layers 0 and 3 at the root.
        int[] parents = in.readIntArray("parents");
        IlvMapLayer[] layers = new IlvMapLayer[parents.length];
        for (int i = 0; i < parents.length; i++) {
            layers[i] = (IlvMapLayer)in.readPersistentObject("layer" + i);
            // A parent must come before its children, because layers[parents[i]] must already have
            // been read when layer i is added.
            model.addChild(parents[i] < 0 ? null : layers[parents[i]], layers[i]);
        }
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        ArrayList<IlvMapLayer> layers = new ArrayList<IlvMapLayer>();
        // Walks the tree nodes in the model's enumeration order and keeps only the nodes whose
        // user object is an IlvMapLayer.
        for (Enumeration<?> e = model.getEnumeration(); e.hasMoreElements();) {
            Object o = ((IlvMapLayerTreeNode)e.nextElement()).getUserObject();
            if (o instanceof IlvMapLayer)
                layers.add((IlvMapLayer)o);
        }
        int[] parents = new int[layers.size()];
        for (int i = 0; i < parents.length; i++) {
            // indexOf gives -1 both for a root layer, whose parent is null, and for a parent that
            // is missing from the list. Either case is read back as a top-level layer.
            parents[i] = layers.indexOf(layers.get(i).getParent());
            out.write("layer" + i, layers.get(i));
        }
        out.write("parents", parents);
    }

    /**
     * The copy shares the model.
     */
    public IlvNamedProperty copy() {
        // The copy holds the same model instance, so edits through one property are seen by the
        // other.
        return new IlvMapLayerTreeProperty(model);
    }

    public boolean isPersistent() {
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the layer tree model held by this property.
     */
    public IlvMapLayerTreeModel getMapLayerTreeModel() {
        return model;
    }

    /**
     * Returns the layer tree model of a manager. When the manager has none, an empty model is
     * created and attached to it.
     * @param manager The manager, or <code>null</code>, which gives <code>null</code>.
     */
    public static IlvMapLayerTreeModel GetMapLayerTreeModel(IlvManager manager) {
        if (manager == null)
            return null;
        IlvMapLayerTreeProperty p = (IlvMapLayerTreeProperty)manager.getNamedProperty(NAME);
        // Creating and attaching the model on the first call means every later call on the same
        // manager returns the same model.
        if (p == null) {
            p = new IlvMapLayerTreeProperty(new IlvMapLayerTreeModel());
            manager.setNamedProperty(p);
        }
        return p.getMapLayerTreeModel();
    }
}
