/*
 * Keeps an ordered list of area-of-interest objects that can be shown as a Swing list model and
 * saved and read back. The stream constructor and write share one layout: the count under one key,
 * then every area in list order under a second key, so the two must change together. copy fills a
 * new list with a copy of each area, leaving the source untouched.
 */
package ilog.views.maps;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

import javax.swing.DefaultListModel;

/**
 * An ordered list of <code>IlvAreaOfInterest</code> objects. It is the list model that area of
 * interest panels show, and it is saved with the manager through an
 * <code>IlvAreasOfInterestProperty</code>.
 */
public class IlvAreaOfInterestVector extends DefaultListModel
    implements IlvPersistentObject
{
    private static final String COUNT_KEY = "count";
    private static final String AREA_KEY = "area";

    /**
     * Creates an empty vector.
     */
    public IlvAreaOfInterestVector() {
    }

    /**
     * Reads a vector, and the areas of interest it holds, from a stream.
     * @param stream The input stream.
     * @exception IlvReadFileException if the vector cannot be read.
     */
    public IlvAreaOfInterestVector(IlvInputStream stream) throws IlvReadFileException {
        // A count of 0 gives an empty list.
        int n = stream.readInt(COUNT_KEY);
        // Each area is written under the same key; every read takes the next one.
        for (int i = 0; i < n; i++) {
            addElement(stream.readPersistentObject(AREA_KEY));
        }
    }

    /**
     * Writes the vector and its areas of interest to a stream.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write(COUNT_KEY, size());
        for (int i = 0; i < size(); i++) {
            // The cast throws ClassCastException if any element added through the list model is
            // not an area of interest.
            stream.write(AREA_KEY, (IlvAreaOfInterest)get(i));
        }
    }

    /**
     * Returns a copy of this vector, holding copies of its areas of interest.
     */
    public IlvAreaOfInterestVector copy() {
        IlvAreaOfInterestVector v = new IlvAreaOfInterestVector();
        for (int i = 0; i < size(); i++) {
            v.addElement(((IlvAreaOfInterest)get(i)).copy());
        }
        return v;
    }
}
