/*
 * Holds a list of named ellipsoids read from XML with a SAX handler, and offers lookup by name
 * ignoring case, iteration, merging and a shared kernel collection. Each reading constructor
 * starts from an empty list and hands it to parseEllipsoids, whose EllipsoidFinder builds an
 * ellipsoid for every ellipsoid or ellipsoid-ref element and appends it. Elements with a ref
 * attribute are resolved against the kernel collection, so reading them calls GetKernelCollection,
 * which parses the bundled ellipsoids.xml resource and caches the result.
 */
package ilog.views.maps.projection;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An <code>IlvEllipsoidCollection</code> gives access to the list of pre-defined Ellipsoids.
 * @see IlvEllipsoid
 */
public class IlvEllipsoidCollection implements Serializable {
    /**
     * List of EllipsoidInfo entries in file order; duplicate names are kept, and lookups return
     * the first match.
     */
    ArrayList entries = null;
    /**
     * Created by the first successful GetKernelCollection call and then reused.
     */
    private static IlvEllipsoidCollection kernelCollection = null;

    IlvEllipsoidCollection() {
        this.entries = new ArrayList();
    }

    /**
     * Reads an ellipsoid collection from a file.
     * @param fileName The file describing the collection
     * @throws IOException In case of file reading problem
     * @throws IlvCollectionParseException If the file is not correct
     */
    public IlvEllipsoidCollection(String fileName) throws IOException,
            IlvCollectionParseException {
        this();
        // Closing the file stream in the finally block releases the file even when parsing throws.
        FileInputStream fis = new FileInputStream(fileName);
        BufferedInputStream bis = new BufferedInputStream(fis);
        try {
            // With a null id the handler looks for no single ellipsoid and only collects every
            // entry into the list.
            parseEllipsoids(bis, null, entries);
        } finally {
            fis.close();
        }
    }

    /**
     * Reads an ellipsoid collection from an <code>InputStream</code>.
     * @param stream The stream describing the collection
     * @throws IOException In case of reading problem
     * @throws IlvCollectionParseException If the content is not correct
     */
    public IlvEllipsoidCollection(InputStream stream) throws IOException,
            IlvCollectionParseException {
        this();
        // The stream is left open; the caller keeps ownership of it.
        parseEllipsoids(stream, null, entries);
    }

    final void addEllipsoid(IlvEllipsoid ellipsoid)
            throws IlvBadProjectionParameter {
        String name = ellipsoid.getName();
        // A name is required because lookups and entry equality both compare by name.
        if (name == null)
            throw new IlvBadProjectionParameter("Ellipsoid must have a name");
        entries.add(new EllipsoidInfo(name, ellipsoid));
    }

    /**
     * Returns an <code>Iterator</code> on the available ellipsoids.
     * @see Iterator
     */
    public final Iterator getEllipsoids() {
        // Iteration follows list order: file order for parsed collections, and c1 then c2 for
        // merged ones.
        return new EllipsoidIterator(entries.iterator());
    }

    /**
     * Gets an ellipsoid from its name
     * @param name The name of the ellipsoid, compared ignoring case
     */
    public final IlvEllipsoid getEllipsoid(String name) {
        if (entries != null) {
            Iterator it = entries.iterator();
            while (it.hasNext()) {
                EllipsoidInfo info = (EllipsoidInfo) it.next();
                // The first entry matching ignoring case wins, so an earlier duplicate shadows
                // later ones; a null name matches nothing, since equalsIgnoreCase returns false
                // for null.
                if (info.getName().equalsIgnoreCase(name))
                    return info.getEllipsoid();
            }
        }
        return null;
    }

    /**
     * Returns the kernel ellipsoid collection.
     */
    public static IlvEllipsoidCollection GetKernelCollection() {
        // Holding the class lock across the null check and the load means concurrent first calls
        // parse the resource once.
        synchronized (IlvEllipsoidCollection.class) {
            try {
                if (kernelCollection == null) {
                    final String defaultKernelEllipsoidsFilename = "ellipsoids.xml";
                    InputStream in = IlvEllipsoidCollection.class
                            .getResourceAsStream(defaultKernelEllipsoidsFilename);
                    // getResourceAsStream returns null for a missing resource, so that case
                    // becomes an IOException and then the RuntimeException below.
                    if (in == null)
                        throw new IOException(
                                IlvEllipsoidCollection.class
                                + ".getResourceAsStream("
                                + defaultKernelEllipsoidsFilename
                                + ") returns null");
                    kernelCollection = new IlvEllipsoidCollection(in);
                    in.close();
                }
            } catch (IOException e) {
                // Both checked failures become unchecked, and kernelCollection stays null, so a
                // later call tries the load again.
                throw new RuntimeException("Cannot read kernel ellipsoid collection", e);
            } catch (IlvCollectionParseException e) {
                throw new RuntimeException("Cannot get a kernel ellipsoid collection", e);
            }
        }
        return kernelCollection;
    }

    /**
     * Returns a collection merging two collections.
     * @param c1 The first collection
     * @param c2 The second collection
     */
    public static IlvEllipsoidCollection Merge(IlvEllipsoidCollection c1,
            IlvEllipsoidCollection c2) {
        // Both collections must be non-null. The result gets a new list holding c1's entries then
        // c2's, with duplicates kept, so getEllipsoid on it prefers c1 for a shared name.
        IlvEllipsoidCollection result = new IlvEllipsoidCollection();
        final ArrayList l1 = c1.entries;
        final List l2 = c2.entries;
        result.entries = new ArrayList(l1);
        Iterator it = l2.iterator();
        while (it.hasNext())
            result.entries.add(it.next());
        result.entries.trimToSize();
        return result;
    }

    /**
     * Returns the internal list itself, so changes made through it change this collection.
     */
    final List getEntries() {
        return entries;
    }

    private IlvEllipsoid parseEllipsoids(InputStream stream, String id, List list)
            throws IOException, IlvCollectionParseException {
        // ask a SAXParser
        SAXParserFactory spf = SAXParserFactory.newInstance();
        spf.setValidating(false);
        // do not resolve external entities or DTDs
        try {
            // External entities and external DTD loading are turned off; if a parser rejects one
            // of these features, the exception is swallowed and the later calls in this block are
            // not made.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (Exception e) {
            // feature not supported by this parser
        }
        XMLReader reader = null;
        try {
            final SAXParser parser = spf.newSAXParser();
            reader = parser.getXMLReader();
        } catch (Exception e) {
            // When no parser can be created, null is returned without an error, and the reading
            // constructors end with an empty collection.
            return null;
        }

        // create an ellipsoid retriever
        EllipsoidFinder finder = new EllipsoidFinder(id, list);

        reader.setContentHandler(finder);
        // The same finder gets content and error events, so a parse error both marks it failed and
        // stops the parse.
        reader.setErrorHandler(finder);

        // start parsing
        try {
            InputSource source = new InputSource(stream);
            reader.parse(source);
        } catch (SAXException e) {
            // SAX errors, including those thrown by the finder's error and fatalError, are
            // reported as IlvCollectionParseException carrying only the message.
            throw new IlvCollectionParseException(e.getMessage());
        }
        // Failures recorded without throwing, such as a bad ref or an incomplete definition,
        // surface here once parsing ends: a recorded IlvCollectionParseException is rethrown as
        // is, and any other exception becomes an IOException.
        if (!finder.ok()) {
            if (finder.getException() instanceof IlvCollectionParseException)
                throw (IlvCollectionParseException) finder.getException();
            else
                throw new IOException(finder.getException().getMessage());
        } else
            return finder.getEllipsoid();
    }

    /**
     * Read-only iterator that unwraps each entry to its IlvEllipsoid and rejects remove.
     */
    static class EllipsoidIterator implements Iterator {
        Iterator delegate;

        public EllipsoidIterator(Iterator delegate) {
            this.delegate = delegate;
        }

        public boolean hasNext() {
            return delegate.hasNext();
        }

        public Object next() {
            EllipsoidInfo next = (EllipsoidInfo) delegate.next();
            return next.getEllipsoid();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    // ellipsoid name and IlvEllipsoid
    static private class EllipsoidInfo {
        String name;
        IlvEllipsoid ellipsoid;

        EllipsoidInfo(String name, IlvEllipsoid ellipsoid) {
            this.name = name;
            this.ellipsoid = ellipsoid;
        }

        String getName() {
            return name;
        }

        IlvEllipsoid getEllipsoid() {
            return ellipsoid;
        }

        /**
         * Equality compares names exactly, case included, whereas getEllipsoid ignores case.
         */
        public boolean equals(Object o) {
            if (o instanceof EllipsoidInfo) {
                if (((EllipsoidInfo) o).name.equals(this.name))
                    return true;
            }
            return false;
        }
    }

    /**
     * SAX handler that looks up an ellipsoid by id and, when a list is
     * given, collects every ellipsoid read.
     */
    private static class EllipsoidFinder extends DefaultHandler {

        /**
         * Id to look for, compared ignoring case; null means no single target.
         */
        String targetId = null;

        /**
         * Once set while no list is collecting, every later element is ignored.
         */
        IlvEllipsoid found = null;
        Exception exception = null;
        /**
         * Once set, every later element is skipped and ok() returns false.
         */
        boolean failed = false;

        /**
         * List that receives every ellipsoid read, or null when only the target is wanted.
         */
        List collected = null;

        public EllipsoidFinder(String targetId, List list) {
            this.targetId = targetId;
            this.found = null;
            this.failed = false;
            this.collected = list;
        }

        public IlvEllipsoid getEllipsoid() {
            return found;
        }

        public boolean ok() {
            return !failed;
        }

        public Exception getException() {
            return exception;
        }

        // SAX DocumentHandler methods

        public void startDocument() {
        }

        public void endDocument() {
        }

        public void startElement(String namespaceURI, String sName,
                String qName, Attributes meta) throws SAXException {

            if (failed)
                return;
            if (found != null && collected == null)
                return;
            if (qName.equals("ellipsoid-list"))
                return;

            if (qName.equals("ellipsoid") || qName.equals("ellipsoid-ref")) {

                // The id attribute takes precedence over name; an element with neither is skipped
                // without error.
                int idx = meta.getIndex("id");
                String currentId = null;
                if (idx == -1) {
                    idx = meta.getIndex("name");
                    if (idx >= 0) {
                        currentId = meta.getValue(idx);
                    }
                } else {
                    currentId = meta.getValue(idx);
                }
                if (currentId == null)
                    return;
                
                // When the target matches, the ellipsoid built here is also the one added to the
                // list below, so it is not built twice.
                if (targetId != null && currentId.equalsIgnoreCase(targetId))
                    found = buildEllipsoid(currentId, meta);

                if (collected != null) {
                    if (found != null) {
                        collected.add(new EllipsoidInfo(currentId, found));
                    } else {
                        IlvEllipsoid ellipsoid = buildEllipsoid(currentId, meta);
                        collected.add(new EllipsoidInfo(currentId, ellipsoid));
                    }
                }
            }
        }
        
        /**
         * Builds an ellipsoid from the first usable source: a ref to a kernel ellipsoid, a and b,
         * or a and invf. For example, invf 298.257 gives a flattening of 1/298.257, about
         * 0.003353. Any other combination marks the finder failed and returns null.
         */
        IlvEllipsoid buildEllipsoid(String name, Attributes meta) throws SAXException {
            IlvEllipsoid result = null;
            int idx;
            String a = null;
            String b = null;
            String invf = null;
            // eval starts at 10, above the 1.00001 bound, so the eccentricity branch is reachable
            // only after a ref has supplied a real value.
            double eval = 10;
            String comment;
            String ellipsoidName = null;
            String ellipsoidComment = null;
            idx = meta.getIndex("ref");
            if (idx >= 0) {
                IlvEllipsoid other;
                // Resolving a ref loads the kernel collection, so a failure there escapes as a
                // RuntimeException rather than as a parse failure.
                other = IlvEllipsoidCollection.GetKernelCollection().getEllipsoid(meta.getValue(idx));
                if (other == null) {
                    failed = true;
                    exception = new IlvCollectionParseException("Bad ellipsoid reference : " + meta.getValue(idx));
                    return null;
                } else {
                    a = String.valueOf(other.getA());
                    // With b null, the kernel ellipsoid's ES is used as is. The name and comment
                    // also come from the kernel entry, while the list entry keeps the element's
                    // id.
                    b = null;
                    eval = other.getES();
                    ellipsoidComment = other.getComment();
                    ellipsoidName = other.getName();
                }
            } else {
                idx = meta.getIndex("comment");
                comment = (idx >= 0) ? meta.getValue(idx) : null;
                ellipsoidName = name;
                ellipsoidComment = comment;
                idx = meta.getIndex("a");
                a = (idx >= 0) ? meta.getValue(idx) : null;
                idx = meta.getIndex("b");
                b = (idx >= 0) ? meta.getValue(idx) : null;
                idx = meta.getIndex("invf");
                invf = (idx >= 0) ? meta.getValue(idx) : null;
            }

            if (a != null && b != null) {
                // A non-numeric value throws NumberFormatException, which is not caught during
                // parsing and leaves the constructor unchanged.
                double test_a = Double.parseDouble(a);
                double test_b = Double.parseDouble(b);
                result = new IlvEllipsoid(test_a,
                        IlvEllipsoid.ESFromPolarRadius(test_a, test_b),
                        ellipsoidName, ellipsoidComment);
            } else if (a != null && invf != null) {
                double test_a = Double.parseDouble(a);
                double rf = Double.parseDouble(invf);
                result = new IlvEllipsoid(test_a,
                        IlvEllipsoid.ESFromFlattening(1.0 / rf),
                        ellipsoidName, ellipsoidComment);
            } else if (a != null && eval <= 1.00001) {
                double test_a = Double.parseDouble(a);
                result = new IlvEllipsoid(test_a, eval, ellipsoidName, ellipsoidComment);
            } else {
                failed = true;
                exception = new IlvCollectionParseException("Wrong ellipsoid definition : " + ellipsoidName);
            }
            return result;
        }

        /**
         * Warnings are ignored, so parsing goes on.
         */
        public void warning(SAXParseException e) {
        }

        /**
         * Recoverable errors are handled like fatal ones: the finder is marked failed and the
         * thrown exception ends the parse.
         */
        public void error(SAXParseException e) throws SAXException {
            String message = "Error: " + describeParseError(e);
            failed = true;
            exception = new SAXException(message);
            throw (SAXException) exception;
        }

        public void fatalError(SAXParseException e) throws SAXException {
            String message = "Fatal Error: " + describeParseError(e);
            failed = true;
            exception = new SAXException(message);
            throw (SAXException) exception;
        }

        private String describeParseError(SAXParseException e) {
            final String nullString = "null";
            String URI = (e.getSystemId() != null) ? e.getSystemId()
                    : nullString;
            return "URI=" + URI + " Line=" + e.getLineNumber() + ": "
                    + e.getMessage();
        }
    }
}
