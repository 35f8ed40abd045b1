package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * Named property that attaches one IlvMapAnnotationModel to a manager and saves that model with
 * it.
 */
public class IlvMapAnnotationProperty extends IlvNamedProperty {

    private static final String MODEL_KEY = "model"; //$NON-NLS-1$

    /**
     * The name of the property
     */
    public static final String NAME = "__IlvMapAnnotationProperty"; //$NON-NLS-1$

    private IlvMapAnnotationModel mapAnnotationModel;

    /**
     * Constructs an IlvMapAnnotationProperty.
     * @param mapAnnotationModel The Map Annotation model.
     */
    public IlvMapAnnotationProperty(IlvMapAnnotationModel mapAnnotationModel) {
        // The model's listener also checks NAME to detect when this property is removed.
        super(NAME);
        this.mapAnnotationModel = mapAnnotationModel;
    }

    /**
     * Constructs a IlvMapAnnotationProperty from another one.
     * @param property The property copied to create this one.
     */
    public IlvMapAnnotationProperty(IlvMapAnnotationProperty property) {
        super(property);
        mapAnnotationModel = property.mapAnnotationModel;
    }

    /**
     * Constructs an IlvMapAnnotationProperty from an IlvInputStream.
     * @param istream The istream from which the new IlvMapAnnotationProperty
     * is read.
     * @exception IlvReadFileException Raised when errors occur while using
     * the IlvInputStream object.
     */
    public IlvMapAnnotationProperty(IlvInputStream istream)
        throws IlvReadFileException
    {
        super(istream);
        // The model is read after the base property fields, the same order write uses.
        mapAnnotationModel =
            (IlvMapAnnotationModel)istream.readPersistentObject(MODEL_KEY);
    }

    /**
     * Duplicates the property.
     */
    public IlvNamedProperty copy() {
        return new IlvMapAnnotationProperty(this);
    }

    /**
     * Always persistent, so the annotation model is saved with the manager.
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * Saves this object to an IlvOutputStream.
     * @param ostream The IlvOutputStream to which this object is written.
     * @exception java.io.IOException Signals an I/O error.
     */
    public void write(IlvOutputStream ostream) throws IOException {
        super.write(ostream);
        ostream.write(MODEL_KEY, mapAnnotationModel);
    }

    public IlvMapAnnotationModel getMapAnnotationModel() {
        return mapAnnotationModel;
    }

    /**
     * Returns null for a null manager. Otherwise, the first call creates and installs the property
     * and its model, so later calls return the same model.
     */
    public static IlvMapAnnotationModel GetMapAnnotationModel(IlvManager manager) {
        if (manager == null)
            return null;

        IlvMapAnnotationProperty prop =
            (IlvMapAnnotationProperty)manager.getNamedProperty(NAME);
        if (prop == null) {
            // If we need a model, create one
            IlvMapAnnotationModel model = new IlvMapAnnotationModel(manager);
            prop = new IlvMapAnnotationProperty(model);
            manager.setNamedProperty(prop);
        }
        return prop.getMapAnnotationModel();
    }
}
