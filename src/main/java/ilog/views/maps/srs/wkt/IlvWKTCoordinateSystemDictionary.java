package ilog.views.maps.srs.wkt;

import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.MissingResourceException;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * This class handles multiple coordinate systems descriptions provided in 
 * a String normalized format, like that provided by the EPSG.
 *
 */
public class IlvWKTCoordinateSystemDictionary {

    /**
     * Shared by all dictionaries for both parsing and writing WKT.
     */
    final static IlvWKTCoordinateSystemFactory wktFactory =
        new IlvWKTCoordinateSystemFactory();

    public static final String CATID = "--- ";
    public static final String EPSGTAG = "|";
    /**
     * Marks a node without an EPSG code. toString omits the code for such nodes, and the EPSG sort
     * orders them by this value like any other code.
     */
    public static final int NOEPSG = 32768;

    /**
     * Its children are category nodes whose user objects are the category names. Their children
     * are CoordinateSystemNode instances. write and findCategory rely on this two-level shape.
     */
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");

    public IlvWKTCoordinateSystemDictionary() {
        InputStream inputStream =
                IlvWKTCoordinateSystemDictionary.class.
                getResourceAsStream("wktdictionary.txt");
        loadDictionary(inputStream);
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller keeps ownership of the stream; it is read but not closed here. A null stream
     * leaves the dictionary empty.
     */
    public IlvWKTCoordinateSystemDictionary(InputStream inputStream) {
        loadDictionary(inputStream);
    }

    private void loadDictionary(InputStream inputStream
                                ) {
        if (inputStream != null) {
            BufferedReader rd =
                    new BufferedReader(new InputStreamReader(inputStream));
            String line;
            String catName = "EPSG";
            // A line that fails to parse is reported and skipped; the load goes on with the
            // next line. A read error ends the load, and the entries registered before it stay.
            try {
                while ((line = rd.readLine()) != null) {
                    // A header line "--- Foo" is looked up under the resource key
                    // "IlvWKTCoordinateSystemDictionary.Foo", and the localized text becomes the
                    // category name; a header without a key, such as the localized name that
                    // write prints, is the name itself. Lines before the first header go to the
                    // category "EPSG".
                    if (line.startsWith(CATID)) {
                        catName = line.substring(CATID.length());
                        try {
                            catName = IlvResourceUtil.getString(
                              "IlvWKTCoordinateSystemDictionary." + catName,
                              IlvWKTCoordinateSystemDictionary.class,
                              IlvLocaleUtil.getCurrentLocale());
                        } catch (MissingResourceException e) {
                        }
                    } else {
                        try {
                            registerCoordinateSystem
                                    (catName,
                                     wktFactory.fromWKT(line));
                        } catch (IlvProjectionException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void write(PrintWriter writer) {
        int n, i, nj, j;
        n = rootNode.getChildCount();
        for (i = 0; i < n; i++) {
            DefaultMutableTreeNode child =
                    (DefaultMutableTreeNode) rootNode.getChildAt(i);
            // Each category is written as a CATID header followed by one WKT line per entry, the
            // same layout loadDictionary reads.
            writer.println(CATID + child.getUserObject());
            nj = child.getChildCount();
            for (j = 0; j < nj; j++) {
                CoordinateSystemNode csysNode = (CoordinateSystemNode) child.
                        getChildAt(j);
                writer.println(wktFactory.toWKT(csysNode.getCoordinateSystem()
                        ));
            }
        }
        writer.flush();
    }

    /**
     * Constants for policy of sorting coordinate systems in the proposed
     * treemodel.
     */
    public static final int CATEGORY = 100;
    public static final int EPSG = 101;
    public static final int NAME = 102;

    /**
     * Any value other than CATEGORY, EPSG or NAME is rejected.
     */
    public DefaultTreeModel makeTreeModel(int policy) {
        switch (policy) {
        case CATEGORY:
            // Returns the live rootNode itself rather than a copy, so the model reflects later
            // registrations.
            return new DefaultTreeModel(rootNode, false);
        case EPSG:
            return new DefaultTreeModel(sortedCopy(epsgComparator), false);
        case NAME:
            return new DefaultTreeModel(sortedCopy(nameComparator), false);
        default:
            throw new IllegalArgumentException
                ("Policy must be either: CATEGORY, EPSG or NAME");
        }
    }

    private DefaultMutableTreeNode sortedCopy(Comparator comparator) {
        ArrayList arr = new ArrayList();
        Enumeration nodes = rootNode.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.
                    nextElement();
            // Skips the root and the category nodes, so the sorted copy holds coordinate system
            // nodes only.
            if (node instanceof CoordinateSystemNode) {
                arr.add(node);
            }
        }
        Collections.sort(arr, comparator);
        DefaultMutableTreeNode retRoot = new DefaultMutableTreeNode("");
        for (int i = 0; i < arr.size(); i++) {
            // New nodes: adding the live ones would take them out of their categories.
            retRoot.add(new CoordinateSystemNode(((CoordinateSystemNode) arr.get(i)).getCoordinateSystem()));
        }
        return retRoot;
    }

    /**
     * Name ordering follows the locale current when the dictionary is built.
     */
    private com.ibm.icu.text.Collator collator =
        com.ibm.icu.text.Collator.getInstance(IlvLocaleUtil.getCurrentULocale());

    private Comparator nameComparator = new Comparator() {
        @Override
		public int compare(Object o1, Object o2) {
            CoordinateSystemNode n1 = (CoordinateSystemNode) o1;
            CoordinateSystemNode n2 = (CoordinateSystemNode) o2;
            return collator.compare(n1.getName(),
                                     n2.getName());
        }
    };

    private Comparator epsgComparator = new Comparator() {
        @Override
		public int compare(Object o1, Object o2) {
            CoordinateSystemNode n1 = (CoordinateSystemNode) o1;
            CoordinateSystemNode n2 = (CoordinateSystemNode) o2;
            // Codes are compared explicitly rather than subtracted. Nodes with equal codes,
            // including two NOEPSG nodes, fall back to the name order.
            if (n1.getEpsg() != n2.getEpsg()) {
                return n1.getEpsg() < n2.getEpsg() ? -1 : 1;
            } else {
                return collator.compare(n1.getName(),
                                         n2.getName());
            }
        }
    };


    /**
     * Simple tree node containing an IlvCoordinateSystem.
     */
    public static class CoordinateSystemNode extends DefaultMutableTreeNode {

        private IlvCoordinateSystem coordinateSystem;
        private final String name;
        private int epsg;

        private CoordinateSystemNode(IlvCoordinateSystem crs) {
            coordinateSystem = crs;
            String crsName = crs.getName();
            // Only the first EPSGTAG splits the name. For "WGS 84|4326" the name is "WGS 84" and
            // the code is 4326. A suffix that does not parse, such as "X|abc" or "X| 4326", keeps
            // NOEPSG while the name is still cut at the tag.
            int epsgPos = crsName.indexOf(EPSGTAG);
            int epsg = NOEPSG;
            if (epsgPos != -1) {
                name = crsName.substring(0, epsgPos);
                try {
                    epsg = Integer.parseInt(crsName.substring(epsgPos +
                            EPSGTAG.length()));
                } catch (NumberFormatException e) {
                }
            } else {
                name = crsName;
            }
            this.epsg = epsg;
        }

        /**
         * Returns the IlvCoordinateSystem stored at this node.
         *
         * @return the IlvCoordinateSystem stored at this node
         */
        public IlvCoordinateSystem getCoordinateSystem() {
            return coordinateSystem;
        }

        void setCoordinateSystem(IlvCoordinateSystem crs) {
            this.coordinateSystem = crs;
        }

        public int getEpsg() {
            return epsg;
        }

        void setEpsg(int epsg) {
            this.epsg = epsg;
        }

        public String getName() {
            return name;
        }

        @Override
		public String toString() {
            if (epsg != NOEPSG) {
                return name + " (EPSG:" + epsg + ")";
            } else {
                return name;
            }
        }
    }



    private CoordinateSystemNode findNodeByName(String name) {
        Enumeration nodes = rootNode.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            Object o = nodes.nextElement();
            if (o instanceof CoordinateSystemNode) {
                CoordinateSystemNode csNode = (CoordinateSystemNode) o;
                // Matches either the full coordinate system name, including any "|code" suffix, or
                // the name with the suffix stripped. With duplicates, the first node in
                // depth-first order wins.
                if (csNode.getCoordinateSystem().getName().equals(name)) {
                    return csNode;
                }
                if (csNode.getName().equals(name)) {
                    return csNode;
                }
            }
        }
        return null;
    }

    private CoordinateSystemNode findNodeByEpsg(int epsg) {
        Enumeration nodes = rootNode.depthFirstEnumeration();
        while (nodes.hasMoreElements()) {
            Object o = nodes.nextElement();
            if (o instanceof CoordinateSystemNode) {
                CoordinateSystemNode csNode = (CoordinateSystemNode) o;
                // Passing NOEPSG returns the first node that carries no code.
                if (csNode.getEpsg() == epsg) {
                    return csNode;
                }
            }
        }
        return null;
    }

    private DefaultMutableTreeNode findCategory(String name) {
        int n = rootNode.getChildCount();

        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode child =
                    (DefaultMutableTreeNode) rootNode.getChildAt(i);
            // Category names are compared with equals, so the match is exact and case-sensitive.
            if (child.getUserObject().equals(name)) {
                return child;
            }
        }

        return null;
    }

    private DefaultMutableTreeNode addCategory(String name) {
        DefaultMutableTreeNode catNode = new DefaultMutableTreeNode(name);
        rootNode.add(catNode);
        return catNode;
    }

    /**
     * Registers the specified coordinate system to the repository, using
     * the given category.
     *
     * @param catName The name of the category
     * @param crs The coordinate system to be added.
     * @return The node containing the added coordinate system.
     */
    public CoordinateSystemNode registerCoordinateSystem(String catName,
                                                         IlvCoordinateSystem crs
                                                         ) {
        DefaultMutableTreeNode catNode = findCategory(catName);
        if (catNode == null) {
            // A new category is appended after the existing ones, which fixes its position in
            // write and in the CATEGORY model.
            catNode = addCategory(catName);
        }
        // No duplicate check is made. Registering the same coordinate system twice yields two
        // nodes.
        CoordinateSystemNode csysNode = new CoordinateSystemNode(crs);
        catNode.add(csysNode);
        return csysNode;
    }

    /**
     * Unregisters the coordinate system that matches the given name.
     *
     * @param name The name of the coordinate system to unregister
     * @return true if a coordinate system was found with the given name,
     *         false otherwise.
     */
    public boolean unregisterCoordinateSystem(String name) {
        DefaultMutableTreeNode childNode = findNodeByName(name);
        if (childNode != null) {
            childNode.removeFromParent();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the coordinate system that matches the given name or null if
     * none is found.
     *
     * @param name The name of the coordinate system to look for.
     * @return The coordinate system matching the given name else null if
     * none is found.
     */
    public IlvCoordinateSystem getCoordinateSystem(String name) {
        CoordinateSystemNode child = findNodeByName(name);
        if (child != null) {
            return child.getCoordinateSystem();
        } else {
            return null;
        }
    }

    /**
     * Returns the coordinate system that matches the given EPSG code or null
     * if none is found.
     *
     * @param epsg The EPSG code of the coordinate system to look for.
     * @return The coordinate system matching the given EPSG code
     * else null if none is found.
     */
    public IlvCoordinateSystem getCoordinateSystem(int epsg) {
        CoordinateSystemNode child = findNodeByEpsg(epsg);
        if (child != null) {
            return child.getCoordinateSystem();
        } else {
            return null;
        }
    }

    /**
     * Unregisters the specified category.
     *
     * @param category The name of the category to unregister.
     * @return true if the category was found and removed, false otherwise.
     */
    public boolean unregisterCategory(String category) {
        DefaultMutableTreeNode childNode = findCategory(category);
        if (childNode != null) {
            childNode.removeFromParent();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unregisters all categories matching or not the given regular expression.
     * <p/>
     * The following example unregisters all categories with names <i>matching</i> the regular expression <i>"My.*"</i>.
     * <pre>
     * int count = unregisterCategories("My.*", true);
     * </pre>
     * The following example unregisters all categories with names <i>not matching</i> the regular expression <i>"My.*"</i>.
     * <pre>
     * int count = unregisterCategories("My.*", false);
     * </pre>
     *
     * @param regularExpression The regular expression (@see String.matches(String))
     * @param matching Whether or not the expression must match the name of the categories that are to be unregistered.
     * @return The number of categories that were removed.
     */
    public int unregisterCategories(String regularExpression, boolean matching) {
        // Categories are collected first and removed afterwards. Removing inside the index loop
        // would shift the remaining children and skip some.
        ArrayList en = new ArrayList();

        int n = rootNode.getChildCount();
        for (int i = 0; i < n; i++) {
            DefaultMutableTreeNode catNode =
                    (DefaultMutableTreeNode) rootNode.getChildAt(i);
            // With matching true, only matching categories are collected; with matching false,
            // only non-matching ones. The continue keeps a matching category out of the
            // non-matching branch.
            if (catNode.getUserObject().toString().matches(regularExpression)) {
                if (matching == true) {
                    en.add(catNode);
                }
                continue;
            }
            if (matching == false) {
                en.add(catNode);
                continue;
            }
        }
        if (en.size() != 0) {
            for (int j = 0; j < en.size(); j++) {
                DefaultMutableTreeNode catNode =
                        (DefaultMutableTreeNode) en.get(j);
                catNode.removeFromParent();
            }
            return en.size();
        } else {
            return 0;
        }
    }
}
