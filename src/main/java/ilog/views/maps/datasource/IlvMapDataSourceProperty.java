/*
 * Stores the data source model of a map as a named property of its manager. Code reaches the model
 * through GetMapDataSourceModel, and the sources are written and read with the manager. Writing
 * enumerates the model's nodes as source0, source1 and so on. The stream constructor builds a
 * fresh model and inserts the sources back in the same order.
 */
package ilog.views.maps.datasource;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.internalutil.IlvMapPropertyPersistenceManager;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The named property that attaches the data source model of a map to its manager. The data
 * sources are saved with the manager.
 */
public class IlvMapDataSourceProperty extends IlvNamedProperty
{
    /**
     * The name of this property.
     */
    public static final String NAME = "__IlvMapDataSourceProperty";

    private IlvMapDataSourceModel model;

    /**
     * Creates a property holding a data source model.
     */
    public IlvMapDataSourceProperty(IlvMapDataSourceModel model) {
        super(NAME);
        this.model = model;
    }

    /**
     * Reads the property from a stream: "count" data sources saved as "source0", "source1"...
     */
    public IlvMapDataSourceProperty(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // A new model is built here. Each source read goes through insert, which also sets its
        // node link.
        model = new IlvMapDataSourceModel();
        int count = in.readInt("count");
        for (int i = 0; i < count; i++)
            model.insert((IlvMapDataSource)in.readPersistentObject("source" + i));
    }

    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        int i = 0;
        for (Enumeration<?> e = model.getEnumeration(); e.hasMoreElements(); i++) {
            out.write("source" + i,
                      (IlvMapDataSource)((IlvMapDataSourceNode)e.nextElement()).getUserObject());
        }
        // The count is written after the sources because it is only known once the enumeration
        // ends.
        out.write("count", i);
    }

    /**
     * The copy shares the model.
     */
    public IlvNamedProperty copy() {
        return new IlvMapDataSourceProperty(model);
    }

    public boolean isPersistent() {
        // Whether the property, and so the data sources, is saved depends on a shared setting, not
        // on this property.
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Returns the data source model held by this property.
     */
    public IlvMapDataSourceModel getMapDataSourceModel() {
        return model;
    }

    /**
     * Returns the data source model of a manager. When the manager has none, an empty model is
     * created and attached to it.
     * @param manager The manager, or <code>null</code>, which gives <code>null</code>.
     */
    public static IlvMapDataSourceModel GetMapDataSourceModel(IlvManager manager) {
        if (manager == null)
            return null;
        IlvMapDataSourceProperty p = (IlvMapDataSourceProperty)manager.getNamedProperty(NAME);
        // The model is created lazily and attached, so every later call on the same manager
        // returns the same model.
        if (p == null) {
            p = new IlvMapDataSourceProperty(new IlvMapDataSourceModel());
            manager.setNamedProperty(p);
        }
        return p.getMapDataSourceModel();
    }
}
