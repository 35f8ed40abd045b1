/*
 * Builds a read-only list of shift datums from an XML stream, looking up each datum's ellipsoid by
 * name in an IlvEllipsoidCollection, so the ellipsoids must be loaded before the datums. A shared
 * kernel collection is parsed once, on first request, from the datums.xml resource next to this
 * class. Merge joins two collections into one list. Lookups scan that list in order and return the
 * first name that matches without regard to case, so the first argument of Merge wins on shared
 * names.
 */
package ilog.views.maps.projection;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A list of named datums read from XML:
 * <pre>
 * &lt;datum-list&gt;
 *   &lt;datum name="NAD27" ellipsoid="clrk66" dx="-8" dy="160" dz="176" region="..."/&gt;
 * &lt;/datum-list&gt;
 * </pre>
 * Each datum is an {@link IlvHorizontalShiftDatum}; its ellipsoid is looked up by name
 * in an {@link IlvEllipsoidCollection}.
 */
public class IlvHorizontalDatumCollection implements Serializable {
    /**
     * Filled lazily by GetKernelCollection under the class lock, and stays null until a load
     * succeeds.
     */
    private static IlvHorizontalDatumCollection kernelCollection;

    /**
     * Holds the datums in document order, which getDatum relies on when two datums share a name.
     */
    private final List<IlvHorizontalDatum> datums = new ArrayList<IlvHorizontalDatum>();

    /**
     * Used only by Merge, which fills the list itself.
     */
    private IlvHorizontalDatumCollection() {
    }

    /**
     * Reads a datum collection.
     * @param stream The XML content; the caller closes it.
     * @param ellipsoids The collection where the ellipsoids are looked up.
     * @throws IOException In case of reading problem.
     * @throws IlvCollectionParseException If the content is not correct.
     */
    public IlvHorizontalDatumCollection(InputStream stream, IlvEllipsoidCollection ellipsoids)
        throws IOException, IlvCollectionParseException {
        NodeList list;
        try {
            // Every datum element anywhere in the document is picked up, whatever the root element
            // is named.
            list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                .getElementsByTagName("datum");
        } catch (IOException e) {
            // I/O failures keep their own type, while any parser configuration or syntax error is
            // reported as IlvCollectionParseException.
            throw e;
        } catch (Exception e) {
            throw new IlvCollectionParseException(e.getMessage());
        }
        for (int i = 0; i < list.getLength(); i++) {
            Element d = (Element)list.item(i);
            // getAttribute yields an empty string for a missing attribute, so a missing name fails
            // the check below just as an empty one does.
            String name = d.getAttribute("name");
            IlvEllipsoid e = ellipsoids.getEllipsoid(d.getAttribute("ellipsoid"));
            if (name.length() == 0 || e == null)
                throw new IlvCollectionParseException("Wrong datum definition : " + name);
            try {
                // A missing or non-numeric dx, dy or dz makes parseDouble throw and the whole read
                // fails, while a missing region simply becomes an empty string.
                datums.add(new IlvHorizontalShiftDatum(name, d.getAttribute("region"), e,
                    Double.parseDouble(d.getAttribute("dx")), Double.parseDouble(d.getAttribute("dy")),
                    Double.parseDouble(d.getAttribute("dz"))));
            } catch (NumberFormatException ex) {
                throw new IlvCollectionParseException("Wrong datum shift : " + name);
            }
        }
    }

    /**
     * Returns the kernel datum collection (resource <code>datums.xml</code>).
     */
    public static synchronized IlvHorizontalDatumCollection GetKernelCollection() {
        if (kernelCollection == null) {
            // The null check is needed because getResourceAsStream returns null rather than
            // throwing when the resource is absent.
            try (InputStream in = IlvHorizontalDatumCollection.class.getResourceAsStream("datums.xml")) {
                if (in == null)
                    throw new IOException("datums.xml not found");
                kernelCollection =
                    new IlvHorizontalDatumCollection(in, IlvEllipsoidCollection.GetKernelCollection());
            } catch (IOException | IlvCollectionParseException e) {
                // Checked failures become unchecked so callers need no handler. The field stays
                // null, so a later call tries the load again.
                throw new RuntimeException("Cannot read kernel datum collection", e);
            }
        }
        return kernelCollection;
    }

    /**
     * Returns a collection holding the datums of <code>c1</code> then those of <code>c2</code>.
     * A name in both is found in <code>c1</code>.
     */
    public static IlvHorizontalDatumCollection Merge(IlvHorizontalDatumCollection c1,
                                                     IlvHorizontalDatumCollection c2) {
        IlvHorizontalDatumCollection result = new IlvHorizontalDatumCollection();
        // Duplicate names are kept. getDatum stops at the first match, so an entry from c1 hides
        // the one with the same name from c2.
        result.datums.addAll(c1.datums);
        result.datums.addAll(c2.datums);
        return result;
    }

    /**
     * Returns the datum of this name (ignoring case), or <code>null</code>.
     */
    public IlvHorizontalDatum getDatum(String name) {
        // Linear scan. A null name matches nothing, because equalsIgnoreCase(null) returns false.
        for (IlvHorizontalDatum d : datums)
            if (d.getName().equalsIgnoreCase(name))
                return d;
        return null;
    }

    /**
     * Returns an <code>Iterator</code> on the datums of this collection.
     */
    public Iterator getDatums() {
        // The wrapper makes the iterator's remove throw UnsupportedOperationException, so the list
        // cannot be changed through it.
        return Collections.unmodifiableList(datums).iterator();
    }
}
