/*
 * Keeps the data sources of a map in a Swing tree model, with one IlvMapDataSourceNode per source
 * under a plain root. insert and clear keep each source's link to its node in step with the tree.
 * Changes go through insertNodeInto and removeNodeFromParent, so tree listeners are notified.
 * getDataSource and start walk the root's children in insertion order.
 */
package ilog.views.maps.datasource;

import java.io.IOException;
import java.util.Enumeration;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * The data sources of a map, as a tree model. Each data source is a child of the root, held by
 * an {@link IlvMapDataSourceNode}.
 * @see IlvMapDataSourceProperty
 */
public class IlvMapDataSourceModel extends DefaultTreeModel
{
    /**
     * Creates an empty model.
     */
    public IlvMapDataSourceModel() {
        super(new DefaultMutableTreeNode());
    }

    /**
     * Adds a data source as the last child of the root.
     */
    public void insert(IlvMapDataSource source) {
        IlvMapDataSourceNode node = new IlvMapDataSourceNode(source);
        // The source keeps a link to its own node; clear sets it back to null.
        source.setNode(node);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
        insertNodeInto(node, root, root.getChildCount());
    }

    /**
     * Returns the nodes of the data sources, in insertion order.
     */
    public Enumeration<?> getEnumeration() {
        return ((DefaultMutableTreeNode)getRoot()).children();
    }

    /**
     * Returns the first data source with the given name, or <code>null</code>.
     */
    public IlvMapDataSource getDataSource(String name) {
        for (Enumeration<?> e = getEnumeration(); e.hasMoreElements();) {
            IlvMapDataSource s = (IlvMapDataSource)((IlvMapDataSourceNode)e.nextElement())
                .getUserObject();
            // Names are compared with equals, so the match is case-sensitive, and the first of
            // several sources with the same name wins.
            if (s.getName().equals(name))
                return s;
        }
        return null;
    }

    /**
     * Starts every data source, in insertion order.
     * @throws IOException The first exception thrown by a data source, a checked one other than
     * an IOException wrapped; the next ones do not start.
     */
    public void start() throws IOException {
        for (Enumeration<?> e = getEnumeration(); e.hasMoreElements();) {
            try {
                ((IlvMapDataSource)((IlvMapDataSourceNode)e.nextElement()).getUserObject()).start();
            } catch (IOException | RuntimeException x) {
                throw x;
            } catch (Exception x) {
                throw new IOException(x);
            }
        }
    }

    /**
     * Removes every data source from the model.
     */
    public void clear() {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode)getRoot();
        while (root.getChildCount() > 0) {
            // Always taking the first child lets the loop run while the child count shrinks, with
            // one removal event per source.
            IlvMapDataSourceNode node = (IlvMapDataSourceNode)root.getChildAt(0);
            ((IlvMapDataSource)node.getUserObject()).setNode(null);
            removeNodeFromParent(node);
        }
    }
}
