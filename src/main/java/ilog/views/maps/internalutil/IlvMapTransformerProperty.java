package ilog.views.maps.internalutil;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

/**
 * This named property stores in an IlvManager the IlvTransformer used to create the mapper of the map layer.
 */
public class IlvMapTransformerProperty
    extends IlvNamedProperty
{

    /**
     * Key under which the property is stored in a manager; GetTransformer looks it up with this
     * name.
     */
    public static final String NAME = "__IlvMapTransformerProperty";
    private static final String transformerFieldName = "transformer";

    public IlvMapTransformerProperty(IlvTransformer transform)
    {
        super(NAME);
	// Holds a new IlvTransformer built from the argument rather than the caller's instance.
	if (transform == null)
	    transformer = null;
	else
	    transformer = new IlvTransformer(transform);
    }

    public IlvMapTransformerProperty(IlvInputStream input)
	throws IlvReadFileException
    {
	super(input);
	// A missing or unreadable transformer field leaves the transformer null instead of failing the
	// whole read.
	try {
	    transformer = input.readTransformer(transformerFieldName);
	} catch (IlvFieldNotFoundException _ilverror) {
	    transformer = null;
	} catch (IlvReadFileException _ilverror) {
	    transformer = null;
	}
    }

    public IlvMapTransformerProperty(IlvMapTransformerProperty property)
    {
	super(property);
	IlvTransformer trans = property.getTransformer();
	if (trans == null)
	    transformer = null;
	else
	    transformer = new IlvTransformer(trans);
    }

    @Override
    public void write(IlvOutputStream output)
	throws IOException
    {
	// The superclass fields are written first, matching the order in which the stream constructor
	// reads them back.
	super.write(output);
	output.write(transformerFieldName, transformer);
    }

    public IlvTransformer getTransformer()
    {
	return transformer;
    }

    /**
     * Duplicates the IlvMapTransformerProperty.
     */
    @Override
    public IlvNamedProperty copy()
    {
	return new IlvMapTransformerProperty(this);
    }

    /**
     * Returns true if the property is persistent, which is the case by default.
     */
    public boolean isPersistent()
    {
        return IlvMapPropertyPersistenceManager.isMapPropertyPersistent();
    }

    /**
     * Gets the name of the property in the IlvManager.
     */
    public static String GetName()
    {
        return NAME;
    }

    /**
     * Gets the transformer used to create the mapper of the map layer.
     */
    public static IlvTransformer GetTransformer(IlvManager manager)
    {
        // The cast assumes anything stored under NAME is this class; any other type throws
        // ClassCastException.
        IlvMapTransformerProperty prop = (IlvMapTransformerProperty)manager.getNamedProperty(NAME);
        if (prop == null)
            return null;
        return prop.getTransformer();
    }

    // The transformer of the map layer
    private IlvTransformer transformer;

}
