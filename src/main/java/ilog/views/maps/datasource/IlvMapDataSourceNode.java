/*
 * Ties one data source to its place in an IlvMapDataSourceModel tree by holding it as the node's
 * user object.
 */
package ilog.views.maps.datasource;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of an {@link IlvMapDataSourceModel}. Its user object is the data source.
 */
public class IlvMapDataSourceNode extends DefaultMutableTreeNode
{
    /**
     * Creates a node for a data source.
     */
    public IlvMapDataSourceNode(IlvMapDataSource source) {
        super(source);
    }
}
