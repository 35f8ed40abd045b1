/*
 * Shows the layers of a map in an editable Swing tree and lets the user reorder, add, delete,
 * hide, show and rename them through drag edits and a right-click menu. Drag edits reach a
 * TreeEditionListener that accepts or refuses each move. The moves it performs mostly go through
 * moveLayerNode, which removes and reinserts the node in the IlvMapLayerTreeModel with its
 * listener off, calls arrangeLayers and redraws the manager. processMouseEvent records the clicked
 * node in popupNode and sets each item's enabled and visible state before showing the lazily built
 * popup, whose actions all read that shared field. Structural changes are wrapped in
 * getExpandedNodes and restoreExpandedNodes so expansion survives them, and setModel moves the
 * internal TreeModelListener to each new model and syncs node visibility from layer styles.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.style.IlvMapCompositeStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.util.IlvImageUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashSet;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * This component displays the layers of a map in a tree.<p>
 * Associated with the layer tree is a contextual menu that appears when a layer of the map
 * is clicked. Layers can be created, hidden, displayed, renamed, removed or rearranged
 * through this menu.
 */
public class IlvLayerTree extends IlvEditableTree {

    /**
     * Expands or collapses rows as the model reports inserts and changes; it is created in the
     * constructor but registered on a model only by setModel, which also removes it from the
     * previous model.
     */
    private TreeModelListener treeModelListener;

    /**
     * Makes the tree editable with root handles, installs the edit listener that checks and
     * performs node moves, and builds the model listener.
     */
    public IlvLayerTree() {
        setEditable(true);
        setShowsRootHandles(true);
        addTreeEditionListener(new TreeEditionListener() {
                // Decides whether a drag edit from startPath onto endPath is allowed and, for type
                // 2 events, carries out the move itself; the returned flag reports acceptance back
                // to IlvEditableTree.
                public boolean editionPerformed(TreeEditionEvent e) {
                    boolean result = true;
                    TreePath startPath = e.getStartPath();
                    // Read before any move, because removing and reinserting a node drops the
                    // JTree selection on it; the selection is reapplied just before returning.
                    boolean selected = getSelectionModel().isPathSelected(startPath);
                    TreePath endPath = e.getEndPath();
                    // Without both endpoints there is nothing to compare, so the edit is accepted
                    // after the selection is restored.
                    if (startPath == null || endPath == null) {
                        if (selected) {
                            getSelectionModel().setSelectionPath(startPath);
                        }
                        return result;
                    }

                    // For type 1 only the verdict is computed and nothing moves. Dropping onto the
                    // own parent is refused unless that parent is the root, dropping onto an own
                    // direct child is refused, siblings are accepted, and any other target is
                    // refused for a map layer with no data source.
                    if (e.getType() == 1) {
                        if (endPath.equals(startPath.getParentPath())) {
                            result = false;
                            if (endPath.equals(getRootPath()))
                                result = true;
                        } else if (startPath.equals(endPath.getParentPath()))
                            result = false;
                        else if (endPath.getParentPath().equals(startPath.getParentPath())) {
                            if (endPath.equals(getRootPath()))
                                result = true;
                            else
                                result = true;
                        } else {
                            // The node is cast to IlvMapLayerTreeNode here, so edits in this tree
                            // expect every node to have that type.
                            Object ob = ((IlvMapLayerTreeNode)startPath.getLastPathComponent())
                                .getUserObject();
                            if (ob instanceof IlvMapLayer &&
                                ((IlvMapLayer)ob).getDataSource() == null)
                                result = false;
                            else
                                result = true;
                        }
                    }
                    // For type 2 the same cases are checked, but the move is done here: onto the
                    // root parent the node goes last among the root's children, onto a sibling or
                    // a node elsewhere it goes through moveLayerNode.
                    if (e.getType() == 2) {
                        if (endPath.equals(startPath.getParentPath())) {
                            result = false;
                            if (endPath.equals(getRootPath())) {
                                // The root case bypasses moveLayerNode: it appends the node after
                                // all of the root's children instead of beside a target, with the
                                // model listener off until arrangeLayers has run.
                                IlvMapLayerTreeModel tm = getLayerTreeModel();
                                tm.activateListener(false);
                                DefaultMutableTreeNode sourceNode =
                                    (DefaultMutableTreeNode)startPath.getLastPathComponent();
                                DefaultMutableTreeNode targetNode =
                                    (DefaultMutableTreeNode)endPath.getLastPathComponent();
                                // Expansion is captured before the remove because removing a
                                // subtree discards its expanded state in the JTree.
                                HashSet expandedNodes = getExpandedNodes();
                                ((DefaultTreeModel)tm).removeNodeFromParent(sourceNode);
                                ((DefaultTreeModel)tm).insertNodeInto(sourceNode, targetNode,
                                                                      targetNode.getChildCount());
                                tm.arrangeLayers();
                                tm.activateListener(true);
                                restoreExpandedNodes(expandedNodes);
                                // The map view is redrawn so the new layer order shows in the
                                // manager as well as in the tree.
                                getManager().reDraw();
                                result = true;
                            }
                        } else if (startPath.equals(endPath.getParentPath())) {
                            // The target is a direct child of the dragged node, and a node cannot
                            // be placed among its own children, so this edit is refused.
                            result = false;
                        } else if (endPath.getParentPath().equals(startPath.getParentPath())) {
                            if (endPath.equals(getRootPath()))
                                result = true;
                            else {
                                HashSet expandedNodes = getExpandedNodes();
                                // The flag is true when start sits before end among its siblings,
                                // so the node lands just after the target; otherwise it lands just
                                // before. Example: children [S, T, U], dragging S onto T gives [T,
                                // S, U].
                                moveLayerNode(startPath, endPath, !comesBefore(startPath, endPath));
                                restoreExpandedNodes(expandedNodes);
                                TreePath newPath = new TreePath(startPath);
                                makeVisible(newPath);
                                result = true;
                            }
                        } else {
                            // Across different parents only a map layer that has a data source is
                            // moved; any other node stays where it is and result keeps its earlier
                            // value.
                            Object ob = ((IlvMapLayerTreeNode)startPath.getLastPathComponent())
                                .getUserObject();
                            if (ob instanceof IlvMapLayer &&
                                ((IlvMapLayer)ob).getDataSource() != null) {
                                HashSet expandedNodes = getExpandedNodes();
                                moveLayerNode(startPath, endPath, !comesBefore(startPath, endPath));
                                restoreExpandedNodes(expandedNodes);
                                TreePath newPath = new TreePath(startPath);
                                makeVisible(newPath);
                                result = true;
                            }
                        }
                    }
                    if (selected) {
                        getSelectionModel().setSelectionPath(startPath);
                    }
                    return result;
                }
            }
        );

        // Created here and attached to the model in setModel; both active handlers keep the
        // expanded rows in step with the model.
        treeModelListener = new TreeModelListener() {
                public void treeNodesInserted(TreeModelEvent e) {
                    // Expanding the root keeps newly inserted top-level layers in view, since
                    // setModel hides the root row itself.
                    Object root = getModel().getRoot();
                    expandPath(new TreePath(root));
                }

                public void treeNodesChanged(TreeModelEvent e) {
                    // Each changed node is expanded when isVisibleNode accepts it and collapsed
                    // otherwise, so a visibility change shows in the rows.
                    Object[] objects = e.getChildren();
                    for (int i = 0; i < objects.length; i++) {
                        DefaultMutableTreeNode node = (IlvMapLayerTreeNode)objects[i];
                        TreePath path = new TreePath(node.getPath());
                        if (IlvMapLayerTreeNode.isVisibleNode(node))
                            expandPath(path);
                        else
                            collapsePath(path);
                    }
                }

                public void treeNodesRemoved(TreeModelEvent e) {
                }

                public void treeStructureChanged(TreeModelEvent e) {
                }
            };
    }

    /**
     * Scans pathA's parent's children in order and returns true when nodeB is met before nodeA,
     * false when nodeA is met first, and true when neither is found. Example: children [X, A, B]
     * give false for (A, B) and true for (B, A).
     */
    boolean comesBefore(TreePath pathA, TreePath pathB) {
        DefaultMutableTreeNode nodeA =
            (DefaultMutableTreeNode)pathA.getLastPathComponent();
        DefaultMutableTreeNode nodeB =
            (DefaultMutableTreeNode)pathB.getLastPathComponent();
        DefaultMutableTreeNode parent =
            (DefaultMutableTreeNode)nodeA.getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            DefaultMutableTreeNode node =
                (DefaultMutableTreeNode)parent.getChildAt(i);
            if (node == nodeB) {
                return true;
            } else if (node == nodeA) {
                return false;
            }
        }
        return true;
    }

    /**
     * Moves the source node next to the target and pushes the new order into the manager. Nodes
     * with the same parent keep that parent; otherwise a target with a composite style takes the
     * node as a child, and any other target shares its own parent with it.
     */
    void moveLayerNode(TreePath source, TreePath target, boolean testParent) {
        DefaultMutableTreeNode sourceNode =
            (DefaultMutableTreeNode)source.getLastPathComponent();
        DefaultMutableTreeNode targetNode =
            (DefaultMutableTreeNode)target.getLastPathComponent();
        DefaultMutableTreeNode parent =
            (DefaultMutableTreeNode)sourceNode.getParent();
        Object object = targetNode.getUserObject();
        IlvMapLayer otherLayer = null;
        if (object instanceof IlvMapLayer)
            otherLayer = (IlvMapLayer)object;

        DefaultMutableTreeNode newParent = null;
        if (sourceNode.getParent() == targetNode.getParent()) {
            newParent = parent;
        } else {
            // a composite target layer receives the moved node as a child
            if (otherLayer != null && otherLayer.getStyle() instanceof IlvMapCompositeStyle)
                newParent = targetNode;
            else
                newParent = (DefaultMutableTreeNode)targetNode.getParent();
        }
        IlvMapLayerTreeModel tm = getLayerTreeModel();
        // The model's listener is off from here until after arrangeLayers; the remove, insert,
        // updateMovedNode and arrangeLayers steps all run inside that window.
        tm.activateListener(false);
        ((DefaultTreeModel)tm).removeNodeFromParent(sourceNode);
        // The index is read after removal, so the source's old slot no longer shifts it;
        // testParent then selects after (idx + 1) or before (idx) the target. Example: [A, T, U],
        // moving U onto T with testParent false gives index 1 and [A, U, T]. When the target
        // itself is the new parent, getIndex returns -1, so testParent true inserts at 0.
        int idx = newParent.getIndex(targetNode);
        if (testParent)
            idx++;
        ((DefaultTreeModel)tm).insertNodeInto(sourceNode, newParent, idx);
        // Called after insertion, so the node already has its new parent and position when it is
        // updated.
        IlvMapLayerTreeModel.updateMovedNode((IlvMapLayerTreeNode)sourceNode);
        tm.arrangeLayers();
        tm.activateListener(true);
        getManager().reDraw();
    }

    /**
     * JTree.makeVisible expands every ancestor of the path so the node's row can be displayed.
     */
    void makeNodeVisible(DefaultMutableTreeNode node) {
        TreePath path = new TreePath(node.getPath());
        makeVisible(path);
    }

    /**
     * Returns true when this node or any real descendant has at least one filtered child,
     * comparing getChildCount with getRealChildCount at each level. Recursion walks the real
     * children, so subtrees that are currently filtered out are checked too; the popup uses the
     * result to enable Show All.
     */
    static boolean hasFilteredChildren(IlvMapLayerTreeNode node) {
        if (node.getChildCount() != node.getRealChildCount())
            return true; // at least one child filtered
        for (int i = 0; i < node.getRealChildCount(); i++) {
            if (hasFilteredChildren((IlvMapLayerTreeNode)node.getRealChildAt(i)))
                return true;
        }
        return false;
    }

    @Override
    public void processMouseEvent(MouseEvent e) {
        if (e.isPopupTrigger()) {
            JPopupMenu pm = getPopupMenu();
            if (pm != null) {
                int x = e.getX();
                int y = e.getY();
                TreePath path = getPathForLocation(x, y);
                // Outside any row the menu acts on the selected node, or on the root when nothing
                // is selected.
                if (path == null) {
                    // clicked outside tree
                    if (getSelectionModel().getSelectionPath() != null) {
                        this.popupNode = (IlvMapLayerTreeNode)getSelectionModel().getSelectionPath().getLastPathComponent();
                    } else {
                        this.popupNode = (IlvMapLayerTreeNode)getModel().getRoot();
                    }
                } else {
                    // Clicking a row also selects it, so the menu's target and the tree selection
                    // agree.
                    popupNode = (IlvMapLayerTreeNode)path.getLastPathComponent();
                    // select node
                    getSelectionModel().setSelectionPath(new TreePath(popupNode.getPath()));
                }
                if (deleteLayerMenuItem != null) {
                    // Delete and Hide act only on nodes that carry a map layer, so for any other
                    // node they stay disabled.
                    deleteLayerMenuItem.setEnabled(popupNode != null && ((DefaultMutableTreeNode)popupNode).getUserObject() instanceof IlvMapLayer);
                    deleteLayerMenuItem.setVisible(isShowDeleteLayerMenu());
                }
                if (hideLayerMenuItem != null) {
                    hideLayerMenuItem.setEnabled(popupNode != null && ((DefaultMutableTreeNode)popupNode).getUserObject() instanceof IlvMapLayer);
                    hideLayerMenuItem.setVisible(isShowHideLayerMenu());
                }
                // The label switches between the sub-layer and the all-layer text depending on
                // whether the node holds a map layer, and the item is enabled only when something
                // below the node is filtered out.
                if (showAllLayerMenuItem != null && popupNode != null) {
                    String text;
                    if (((DefaultMutableTreeNode)popupNode).getUserObject() instanceof IlvMapLayer) {
                        text = IlvMapUtil.getString(IlvLayerTree.class,
                                                    "IlvLayerTree.ShowAllSubLayerMenuItem");
                    } else {
                        text = IlvMapUtil.getString(IlvLayerTree.class,
                                                    "IlvLayerTree.ShowAllLayerMenuItem");
                    }
                    showAllLayerMenuItem.setEnabled(hasFilteredChildren(popupNode));
                    showAllLayerMenuItem.setText(text);
                    showAllLayerMenuItem.setVisible(isShowAllLayersMenu());
                }

                if (dontDisplayMenuItem != null) {
                    // Exactly one of Don't Display and Display is enabled, chosen by the node's
                    // checked flag, which the two actions keep in step with the layer style.
                    dontDisplayMenuItem.setEnabled(popupNode != null && popupNode.isChecked());
                }
                if (displayMenuItem != null) {
                    displayMenuItem.setEnabled(popupNode != null && !popupNode.isChecked());
                }
                if (newLayerMenuItem != null) {
                    newLayerMenuItem.setVisible(isShowNewLayerMenu());
                }

                // arrange menu items enabled and visible according to selected layer node
                if (raiseLayerMenuItem != null) {
                    // Each arrange item is enabled when a sibling exists in its direction: a next
                    // sibling for raise, a previous one for lower, a later one for front and an
                    // earlier one for back.
                    raiseLayerMenuItem.setEnabled(canRaiseLayer(popupNode));
                    raiseLayerMenuItem.setVisible(isShowArrangeLayerMenu());
                }
                if (lowerLayerMenuItem != null) {
                    lowerLayerMenuItem.setEnabled(canLowerLayer(popupNode));
                    lowerLayerMenuItem.setVisible(isShowArrangeLayerMenu());
                }
                if (toFrontLayerMenuItem != null) {
                    toFrontLayerMenuItem.setEnabled(canBringToFront(popupNode));
                    toFrontLayerMenuItem.setVisible(isShowArrangeLayerMenu());
                }
                if (toBackLayerMenuItem != null) {
                    toBackLayerMenuItem.setEnabled(canSendToBack(popupNode));
                    toBackLayerMenuItem.setVisible(isShowArrangeLayerMenu());
                }
                if (renameLayerMenuItem != null) {
                    // Rename needs a node other than the root and requires isAllowRename to be
                    // true.
                    renameLayerMenuItem.setEnabled(canRenameNode(popupNode));
                    renameLayerMenuItem.setVisible(isShowRenameLayerMenu());
                }
                // Shown at the click location, in this tree's coordinates.
                pm.show(this, x, y);
            }
        }

        // a NullPointerException from the superclass is ignored
        try {
            super.processMouseEvent(e);
        } catch (NullPointerException ex) {}
    }

    // Handle popup menus
    private JPopupMenu popupMenu;
    /**
     * The node the popup actions work on. processMouseEvent sets it.
     */
    private IlvMapLayerTreeNode popupNode;
    /**
     * Built by populatePopup; processMouseEvent checks each for null because they stay null until
     * the menu is first requested.
     */
    private JMenuItem newLayerMenuItem;
    private JMenuItem deleteLayerMenuItem;
    private JMenuItem hideLayerMenuItem;
    private JMenuItem showAllLayerMenuItem;
    private JMenuItem raiseLayerMenuItem;
    private JMenuItem lowerLayerMenuItem;
    private JMenuItem toFrontLayerMenuItem;
    private JMenuItem toBackLayerMenuItem;
    private JMenuItem renameLayerMenuItem;
    private JMenuItem dontDisplayMenuItem;
    private JMenuItem displayMenuItem;

    /**
     * Read in processMouseEvent to set item visibility each time the menu opens; all start as
     * shown.
     */
    private boolean showNewLayerMenu = true;
    private boolean showDeleteLayerMenu = true;
    private boolean showHideLayerMenu = true;
    private boolean showAllLayersMenu = true;
    private boolean showArrangeLayerMenu = true;
    private boolean showRenameLayerMenu = true;

    /**
     * Builds the menu on first use; populatePopup adds to popupMenu, so the field is assigned
     * before it is called.
     */
    public JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            populatePopup();
        }
        return popupMenu;
    }

    /**
     * Creates each menu item with its action and appends it to popupMenu, which must already
     * exist. Every action works on popupNode as set by the latest popup trigger.
     */
    public void populatePopup() {
        newLayerMenuItem =
            createMenuItem("IlvLayerTree.NewLayerMenuItem");
        newLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // New layers get a composite style, which lets moveLayerNode use them as a
                    // parent for nodes dropped on them.
                    IlvMapLayer newLayer = new IlvMapLayer();
                    newLayer.setStyle(new IlvMapCompositeStyle());
                    newLayer.setName(IlvMapUtil.getString(IlvLayerTree.class,
                                                          "IlvLayerTree.NewLayerName"));
                    IlvMapLayerTreeNode newNode = new IlvMapLayerTreeNode(newLayer);
                    DefaultTreeModel treeModel = (DefaultTreeModel)getModel();
                    // Inserted as the last child of the clicked node through the model, which
                    // fires treeNodesInserted so the root gets expanded.
                    treeModel.insertNodeInto(newNode,
                                             popupNode,
                                             popupNode.getChildCount());

                }
            });
        popupMenu.add(newLayerMenuItem);

        deleteLayerMenuItem =
            createMenuItem("IlvLayerTree.DeleteLayerMenuItem");
        deleteLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (popupNode != null) {
                        Object o = ((DefaultMutableTreeNode)popupNode)
                            .getUserObject();
                        if (o instanceof IlvMapLayer) {
                            IlvMapLayer mapLayer = (IlvMapLayer)o;
                            IlvLayerTree layerTree = IlvLayerTree.this;
                            IlvMapLayerTreeModel tm =
                                layerTree.getLayerTreeModel();
                            // The layer is removed from the tree model first and then detached
                            // from its manager, and the view is redrawn last.
                            tm.removeChild(mapLayer);
                            mapLayer.setManager(null);
                            getManager().reDraw();
                        }
                    }
                }
            });
        popupMenu.add(deleteLayerMenuItem);
        hideLayerMenuItem =
            createMenuItem("IlvLayerTree.HideLayerMenuItem");
        hideLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (popupNode != null) {
                        Object o = ((DefaultMutableTreeNode)popupNode).getUserObject();
                        if (o instanceof IlvMapLayer) {
                            IlvMapLayer mapLayer = (IlvMapLayer)o;
                            IlvMapStyle style = mapLayer.getStyle();
                            if (style != null) {
                                // Only the style's tree flag changes here. The reload makes the
                                // tree re-read the model, and expansion is saved and restored
                                // around it because a reload collapses the rows.
                                style.setVisibleInTree(false);
                                HashSet expandedNodes = getExpandedNodes();
                                ((DefaultTreeModel)getModel()).reload();
                                restoreExpandedNodes(expandedNodes);
                            } else {
                                HashSet expandedNodes = getExpandedNodes();
                                ((DefaultTreeModel)getModel()).reload();
                                restoreExpandedNodes(expandedNodes);
                            }
                        }
                    }
                }
            });
        popupMenu.add(hideLayerMenuItem);

        showAllLayerMenuItem =
            createMenuItem("IlvLayerTree.ShowAllLayerMenuItem");
        showAllLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    HashSet expandedNodes = getExpandedNodes();
                    // Starts at popupNode, or at the root when no node is set, and marks every
                    // layer in that subtree as visible in the tree before the reload.
                    showInTreeRecursive((popupNode == null) ?
                                        (IlvMapLayerTreeNode)getModel().getRoot() :
                                        popupNode);
                    ((DefaultTreeModel)getModel()).reload();
                    restoreExpandedNodes(expandedNodes);
                }
            });
        popupMenu.add(showAllLayerMenuItem);

        dontDisplayMenuItem = createMenuItem("IlvLayerTree.DontDisplayMenuItem");
        dontDisplayMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (popupNode != null) {
                        Object o = ((DefaultMutableTreeNode)popupNode).getUserObject();
                        if (o instanceof IlvMapLayer) {
                            IlvMapLayer mapLayer = (IlvMapLayer)o;
                            IlvMapStyle style = mapLayer.getStyle();
                            if (style != null) {
                                // Hides the layer in the map view, not in the tree, and clears the
                                // check mark so the menu state matches the style.
                                style.setVisibleInView(false);
                                popupNode.setChecked(false);
                                repaint();
                                getManager().reDraw();
                            }
                        }
                    }
                }
            });
        popupMenu.add(dontDisplayMenuItem);

        displayMenuItem = createMenuItem("IlvLayerTree.DisplayMenuItem");
        displayMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    if (popupNode != null) {
                        Object o = ((DefaultMutableTreeNode)popupNode).getUserObject();
                        if (o instanceof IlvMapLayer) {
                            IlvMapLayer mapLayer = (IlvMapLayer)o;
                            IlvMapStyle style = mapLayer.getStyle();
                            if (style != null) {
                                // Reverses Don't Display: the layer is drawn again and its node is
                                // checked.
                                style.setVisibleInView(true);
                                popupNode.setChecked(true);
                                repaint();
                                getManager().reDraw();
                            }
                        }
                    }
                }
            });
        popupMenu.add(displayMenuItem);

        raiseLayerMenuItem =
            createMenuItem("IlvLayerTree.RaiseLayer");
        raiseLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Expansion is saved around each arrange action because moveLayerNode removes
                    // and reinserts the node.
                    HashSet expandedNodes = getExpandedNodes();
                    raiseLayer(popupNode);
                    restoreExpandedNodes(expandedNodes);
                }
            });
        popupMenu.add(raiseLayerMenuItem);
        lowerLayerMenuItem =
            createMenuItem("IlvLayerTree.LowerLayer");
        lowerLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    HashSet expandedNodes = getExpandedNodes();
                    lowerLayer(popupNode);
                    restoreExpandedNodes(expandedNodes);
                }
            });
        popupMenu.add(lowerLayerMenuItem);
        toFrontLayerMenuItem =
            createMenuItem("IlvLayerTree.ToFrontLayer");
        toFrontLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    HashSet expandedNodes = getExpandedNodes();
                    bringToFront(popupNode);
                    restoreExpandedNodes(expandedNodes);
                }
            });
        popupMenu.add(toFrontLayerMenuItem);
        toBackLayerMenuItem =
            createMenuItem("IlvLayerTree.ToBackLayer");
        toBackLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    HashSet expandedNodes = getExpandedNodes();
                    sendToBack(popupNode);
                    restoreExpandedNodes(expandedNodes);
                }
            });
        popupMenu.add(toBackLayerMenuItem);
        renameLayerMenuItem =
            createMenuItem("IlvLayerTree.RenameLayer");
        renameLayerMenuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // Editing is started through a posted F2 key rather than a direct call.
                    startRename(popupNode);
                }
            });
        popupMenu.add(renameLayerMenuItem);
    }

    /**
     * Reads the label from the resource key and the icon path from the key plus "Icon", for
     * example IlvLayerTree.RaiseLayerIcon for IlvLayerTree.RaiseLayer. An IOException is printed
     * and the item is then built without an icon.
     */
    JMenuItem createMenuItem(String key) {
        Class cls = IlvLayerTree.class;
        String label = IlvMapUtil.getString(cls, key);
        String iconPath = IlvMapUtil.getString(cls, key + "Icon");
        Image image = null;

        try {
            image = IlvImageUtil.getImageFromFile(cls, iconPath);
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }

        ImageIcon imageIcon = image == null ? null : new ImageIcon(image);

        return new JMenuItem(label, imageIcon);
    }

    // Arrange layers
    boolean canRaiseLayer(IlvMapLayerTreeNode node) {
        // Works on siblings in the tree, not on manager layer indices.
        return getNextSibling(node) != null;
    }

    void raiseLayer(IlvMapLayerTreeNode node) {
        moveAfterNextSibling(node);
    }

    /**
     * Finds the tree node of the map layer directly above this one in the manager. It applies only
     * to a map layer backed by exactly one manager layer that belongs to a manager, and the top
     * layer has nothing above it. Example: with 5 layers, index 2 yields layer 3 and index 4
     * yields null.
     */
    IlvMapLayerTreeNode getNextLayerNode(IlvMapLayerTreeNode node) {
        Object ob = ((DefaultMutableTreeNode)node).getUserObject();
        if (!(ob instanceof IlvMapLayer))
            return null;

        IlvMapLayer chLayer = (IlvMapLayer)ob;
        IlvManagerLayer[] children = chLayer.getManagerLayers();
        if (children.length != 1)
            return null;

        IlvManagerLayer currentChild = children[0];

        int index = currentChild.getIndex();
        if (index == -1)
            return null;

        IlvManager manager = currentChild.getManager();
        if (manager == null)
            return null;

        if (index >= manager.getLayersCount() - 1)
            return null;
        IlvMapLayer nextChild = IlvMapLayer.get(manager.getManagerLayer(index + 1));
        if (nextChild == null)
            return null;

        return nextChild.getNode();
    }

    /**
     * Returns the sibling after this node, or null for the root or the last child.
     */
    IlvMapLayerTreeNode getNextSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode parent =
            (IlvMapLayerTreeNode)((DefaultMutableTreeNode)node).getParent();
        if (parent == null)
            return null;
        int index =
            parent.getIndex(node);
        if (index >= parent.getChildCount() - 1)
            return null;
        return (IlvMapLayerTreeNode)parent.getChildAt(index + 1);
    }

    /**
     * Places the node just after the node of the next manager layer and keeps its selection;
     * unlike raiseLayer it follows the manager's order rather than the tree's.
     */
    void raiseLayerInManager(IlvMapLayerTreeNode node) {
        DefaultMutableTreeNode nextChild = getNextLayerNode(node);
        if (nextChild == null)
            return;
        TreePath currentPath = new TreePath(((DefaultMutableTreeNode)node).getPath());
        TreePath nextPath = new TreePath(nextChild.getPath());
        boolean selected = getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, nextPath, true);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
    }

    void moveAfterNextSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode nextSibling = getNextSibling(node);
        if (nextSibling == null)
            return;
        // moveLayerNode reads only the last path component, so a one-element path holding the
        // sibling is enough.
        TreePath nextPath = new TreePath(nextSibling);
        TreePath currentPath = new TreePath(((DefaultMutableTreeNode)node).getPath());
        boolean selected = getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, nextPath, true);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
        makeVisible(new TreePath(currentPath));
    }

    boolean canLowerLayer(IlvMapLayerTreeNode node) {
        return getPreviousSibling(node) != null;
    }

    void lowerLayer(IlvMapLayerTreeNode node) {
        moveBeforePreviousSibling(node);
    }

    /**
     * Mirror of getNextLayerNode: the map layer just below in the manager, or null at index 0 or
     * when the layer is not backed by exactly one manager layer in a manager.
     */
    IlvMapLayerTreeNode getPreviousLayerNode(IlvMapLayerTreeNode node) {
        Object ob = ((DefaultMutableTreeNode)node).getUserObject();
        if (!(ob instanceof IlvMapLayer))
            return null;

        IlvMapLayer chLayer = (IlvMapLayer)ob;

        IlvManagerLayer[] children = chLayer.getManagerLayers();
        if (children.length != 1)
            return null;

        IlvManagerLayer currentChild = children[0];

        int index =
            currentChild.getIndex();
        if (index == -1)
            return null;

        IlvManager manager =
            currentChild.getManager();
        if (manager == null)
            return null;

        if (index <= 0)
            return null;
        IlvMapLayer previousChild = IlvMapLayer.get(manager.getManagerLayer(index - 1));
        if (previousChild == null)
            return null;

        return previousChild.getNode();
    }

    /**
     * Places the node just before the node of the previous manager layer and keeps its selection.
     */
    void lowerLayerInManager(IlvMapLayerTreeNode node) {
        DefaultMutableTreeNode nextChild = getPreviousLayerNode(node);
        if (nextChild == null)
            return;
        TreePath currentPath = new TreePath(((DefaultMutableTreeNode)node).getPath());
        TreePath nextPath = new TreePath(nextChild.getPath());
        boolean selected = getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, nextPath, false);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
    }

    /**
     * Returns the sibling before this node, or null for the root or the first child.
     */
    IlvMapLayerTreeNode getPreviousSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode parent =
            (IlvMapLayerTreeNode)((DefaultMutableTreeNode)node).getParent();
        if (parent == null)
            return null;
        int index =
            parent.getIndex(node);
        if (index <= 0)
            return null;
        return (IlvMapLayerTreeNode)parent.getChildAt(index - 1);
    }

    /**
     * Looks up the previous sibling itself, then moves with testParent false so the node lands
     * before it. Example: [A, B, C], lowering C gives [A, C, B].
     */
    void moveBeforePreviousSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode parent =
            (IlvMapLayerTreeNode)((DefaultMutableTreeNode)node).getParent();
        if (parent == null)
            return;
        int index =
            parent.getIndex(node);
        if (index <= 0)
            return;

        TreePath previousPath =
            new TreePath(parent.getChildAt(index - 1));
        TreePath currentPath =
            new TreePath(((DefaultMutableTreeNode)node).getPath());
        boolean selected =
            getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, previousPath, false);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
        makeVisible(new TreePath(currentPath));
    }

    /**
     * getLastSibling is null for the last child, so the item is disabled when the node is already
     * last.
     */
    boolean canBringToFront(IlvMapLayerTreeNode node) {
        return getLastSibling(node) != null;
    }

    void bringToFront(IlvMapLayerTreeNode node) {
        moveToLastSibling(node);
    }

    /**
     * Returns the parent's last child unless the node itself is that child. Example: with 4
     * children, index 1 returns child 3 and index 3 returns null.
     */
    IlvMapLayerTreeNode getLastSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode parent =
            (IlvMapLayerTreeNode)((DefaultMutableTreeNode)node).getParent();
        if (parent == null)
            return null;
        int index =
            parent.getIndex(node);
        int nbChildren =
            parent.getChildCount();
        if (index >= nbChildren - 1)
            return null;
        return (IlvMapLayerTreeNode)parent.getChildAt(nbChildren - 1);
    }

    /**
     * Node of the map layer at the top manager index, count - 1; with 5 manager layers that is
     * layer 4. Returns null when the layer is not backed by exactly one manager layer in a
     * manager.
     */
    IlvMapLayerTreeNode getTopLayerNode(IlvMapLayerTreeNode node) {
        Object ob = ((DefaultMutableTreeNode)node).getUserObject();
        if (!(ob instanceof IlvMapLayer))
            return null;

        IlvMapLayer chLayer = (IlvMapLayer)ob;

        IlvManagerLayer[] children =
            chLayer.getManagerLayers();
        if (children.length != 1)
            return null;
        IlvManagerLayer currentChild = children[0];

        int index =
            currentChild.getIndex();
        if (index == -1)
            return null;

        IlvManager manager =
            currentChild.getManager();
        if (manager == null)
            return null;

        int last =
            manager.getLayersCount();
        if (index >= last)
            return null;

        IlvMapLayer lastChild = IlvMapLayer.get(manager.getManagerLayer(last - 1));
        if (lastChild == null)
            return null;
        return lastChild.getNode();
    }

    /**
     * testParent true puts the node after the last sibling, so it ends up last. Example: [A, B, C]
     * with A gives [B, C, A].
     */
    void moveToLastSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode lastSibling =
            getLastSibling(node);
        if (lastSibling == null)
            return;
        TreePath lastPath = new TreePath(lastSibling);
        TreePath currentPath = new TreePath(((DefaultMutableTreeNode)node).getPath());
        boolean selected =
            getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, lastPath, true);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
        makeVisible(new TreePath(currentPath));
    }

    /**
     * Manager-order counterpart of moveToLastSibling: the node goes after the node of the top
     * manager layer and keeps its selection.
     */
    void raiseLayerToTop(IlvMapLayerTreeNode node) {
        DefaultMutableTreeNode topNode =
            getTopLayerNode(node);
        if (topNode == null)
            return;
        TreePath topPath =
            new TreePath(topNode.getPath());
        TreePath currentPath =
            new TreePath(((DefaultMutableTreeNode)node).getPath());
        boolean selected =
            getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, topPath, true);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
        makeVisible(new TreePath(currentPath));
    }

    /**
     * Enabled only when the node is not already first among its siblings.
     */
    boolean canSendToBack(IlvMapLayerTreeNode node) {
        return getFirstSibling(node) != null;
    }

    void sendToBack(IlvMapLayerTreeNode node) {
        moveToFirstSibling(node);
    }

    /**
     * Node of the map layer at manager index 0; null when this layer already sits at index 0, is
     * not backed by exactly one manager layer, or has no manager.
     */
    IlvMapLayerTreeNode getBottomLayerNode(IlvMapLayerTreeNode node) {
        Object ob = ((DefaultMutableTreeNode)node).getUserObject();
        if (!(ob instanceof IlvMapLayer))
            return null;

        IlvMapLayer chLayer = (IlvMapLayer)ob;

        IlvManagerLayer[] children =
            chLayer.getManagerLayers();
        if (children.length != 1)
            return null;
        IlvManagerLayer currentChild = children[0];

        int index =
            currentChild.getIndex();
        if (index == -1)
            return null;

        IlvManager manager =
            currentChild.getManager();
        if (manager == null)
            return null;

        if (index <= 0)
            return null;
        IlvMapLayer newChild =
            IlvMapLayer.get(manager.getManagerLayer(0));
        if (newChild == null)
            return null;
        return newChild.getNode();
    }

    /**
     * Returns the parent's first child, or null when the node is the root or already first.
     */
    IlvMapLayerTreeNode getFirstSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode parent =
            (IlvMapLayerTreeNode)((DefaultMutableTreeNode)node).getParent();
        if (parent == null)
            return null;
        int index =
            parent.getIndex(node);
        if (index <= 0)
            return null;
        return (IlvMapLayerTreeNode)parent.getChildAt(0);
    }

    /**
     * testParent false inserts before the first sibling. Example: [A, B, C] with C gives [C, A,
     * B].
     */
    void moveToFirstSibling(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode firstSibling =
            getFirstSibling(node);
        if (firstSibling == null)
            return;

        TreePath firstPath =
            new TreePath(firstSibling);
        TreePath currentPath =
            new TreePath(((DefaultMutableTreeNode)node).getPath());
        boolean selected =
            getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, firstPath, false);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
        makeVisible(new TreePath(currentPath));
    }

    /**
     * Places the node before the node of the bottom manager layer and keeps its selection.
     */
    void lowerLayerToBottom(IlvMapLayerTreeNode node) {
        DefaultMutableTreeNode bottomNode = getBottomLayerNode(node);
        if (bottomNode == null)
            return;
        TreePath bottomPath =
            new TreePath(bottomNode.getPath());
        TreePath currentPath =
            new TreePath(((DefaultMutableTreeNode)node).getPath());
        boolean selected =
            getSelectionModel().isPathSelected(currentPath);
        moveLayerNode(currentPath, bottomPath, false);
        if (selected) {
            getSelectionModel().setSelectionPath(currentPath);
        }
        makeVisible(new TreePath(currentPath));
    }

    /**
     * The root has no parent and so cannot be renamed.
     */
    boolean canRenameNode(IlvMapLayerTreeNode node) {
        return (node != null && ((DefaultMutableTreeNode)node).getParent() != null && isAllowRename());
    }

    /**
     * Starts in-place editing by posting an F2 press and release to the system event queue; they
     * are handled later on the event dispatch thread, after the current action returns.
     */
    void startRename(IlvMapLayerTreeNode node) {
        if (node == null)
            return;
        // Simulate an F2 key press and release to start editing.
        KeyEvent ev = new KeyEvent(this, KeyEvent.KEY_PRESSED,
                                   System.currentTimeMillis(), 0,
                                   KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
        try {
            Thread.sleep(64);
        } catch (InterruptedException ite) {}
        ev = new KeyEvent(this, KeyEvent.KEY_RELEASED,
                          System.currentTimeMillis(), 0,
                          KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(ev);
    }

    /**
     * Read each time the popup opens to set the Show All item's visibility.
     */
    public boolean isShowAllLayersMenu() {
        return showAllLayersMenu;
    }

    /**
     * Indicates whether the Show All Layers item should be displayed
     * in the contextual menu.
     */
    public void setShowAllLayersMenu(boolean showAllLayersMenu) {
        this.showAllLayersMenu = showAllLayersMenu;
    }

    public boolean isShowHideLayerMenu() {
        return showHideLayerMenu;
    }

    /**
     * Indicates whether the Hide Layer item should be displayed
     * in the contextual menu.
     */
    public void setShowHideLayerMenu(boolean showHideLayerMenu) {
        this.showHideLayerMenu = showHideLayerMenu;
    }

    public boolean isShowNewLayerMenu() {
        return showNewLayerMenu;
    }

    /**
     * Indicates whether the New Layer item should be displayed
     * in the contextual menu.
     */
    public void setShowNewLayerMenu(boolean showNewLayerMenu) {
        this.showNewLayerMenu = showNewLayerMenu;
    }

    public boolean isShowDeleteLayerMenu() {
        return showDeleteLayerMenu;
    }

    /**
     * Indicates whether the Delete Layer item should be displayed
     * in the contextual menu.
     */
    public void setShowDeleteLayerMenu(boolean showDeleteLayerMenu) {
        this.showDeleteLayerMenu = showDeleteLayerMenu;
    }

    public boolean isShowArrangeLayerMenu() {
        return showArrangeLayerMenu;
    }

    /**
     * Indicates whether the Arrange Layer items should be displayed
     * in the contextual menu.
     */
    public void setShowArrangeLayerMenu(boolean showArrangeLayerMenu) {
        this.showArrangeLayerMenu = showArrangeLayerMenu;
    }

    public boolean isShowRenameLayerMenu() {
        return showRenameLayerMenu;
    }

    /**
     * Indicates whether the Rename Layer item should be displayed
     * in the contextual menu.
     */
    public void setShowRenameLayerMenu(boolean showRenameLayerMenu) {
        this.showRenameLayerMenu = showRenameLayerMenu;
    }

    // Keep expanded nodes
    HashSet getExpandedNodes() {
        HashSet expandedNodes = new HashSet();
        IlvMapLayerTreeNode root = (IlvMapLayerTreeNode)((DefaultTreeModel)getModel()).getRoot();
        Enumeration e = root.preorderEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (IlvMapLayerTreeNode)e.nextElement();
            if (isExpanded(new TreePath(node.getPath()))) {
                expandedNodes.add(node);
            }
        }
        return expandedNodes;
    }

    /**
     * Re-expands each saved node that is still in the tree and passes isVisibleNode. Preorder
     * means a parent is handled before its children.
     */
    void restoreExpandedNodes(HashSet expandedNodes) {
        IlvMapLayerTreeNode root = (IlvMapLayerTreeNode)((DefaultTreeModel)getModel()).getRoot();
        Enumeration e = root.preorderEnumeration();
        while (e.hasMoreElements()) {
            DefaultMutableTreeNode node = (IlvMapLayerTreeNode)e.nextElement();
            if (expandedNodes.contains(node)) {
                if (IlvMapLayerTreeNode.isVisibleNode(node)) {
                    TreePath tp = new TreePath(node.getPath());
                    setExpandedState(tp, true);
                }
            }
        }
    }

    @Override
    public String getToolTipText(MouseEvent e) {
        TreePath path = getPathForLocation(e.getX(), e.getY());
        if (path != null &&
            path.getLastPathComponent() instanceof IlvMapLayerTreeNode) {
            // The hovered node is read for the tooltip only.
            IlvMapLayerTreeNode hoverNode = (IlvMapLayerTreeNode)path.getLastPathComponent();

            if (hoverNode != null &&
                hoverNode.getUserObject() instanceof IlvMapLayer) {
                IlvMapLayer layer = (IlvMapLayer)hoverNode.getUserObject();
                if (layer.getDataSource() != null) {
                    return MessageFormat.format(
                                                IlvMapUtil.getString(IlvLayerTree.class,
                                                                     "IlvLayerTree.LayerInfo"),
                                                layer.getDataSource().getName()
                                                );
                }
            }
        }
        return super.getToolTipText(e);
    }

    /**
     * Sets visible-in-tree on this node's layer style and on every descendant, walking real
     * children so nodes now filtered out are reached too.
     */
    static void showInTreeRecursive(IlvMapLayerTreeNode node) {
        Object o = ((DefaultMutableTreeNode)node).getUserObject();
        if (o instanceof IlvMapLayer) {
            IlvMapStyle style = ((IlvMapLayer)o).getStyle();
            if (style != null) {
                style.setVisibleInTree(true);
            }
        }
        for (int i = 0; i < node.getRealChildCount(); i++) {
            IlvMapLayerTreeNode childNode = (IlvMapLayerTreeNode)node.getRealChildAt(i);
            showInTreeRecursive(childNode);
        }

    }

    /**
     * Counts the manager layers of all map layers in model enumeration order and returns the flat
     * position of the given one, or -1 if none matches. Example: the first map layer has 2 manager
     * layers and the second has 1, so the second's layer yields 2.
     */
    int indexOfLayer(IlvManagerLayer layer) {
        int index = 0;
        IlvMapLayerTreeModel model = getLayerTreeModel();
        for (Enumeration e = model.getEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode)e.nextElement();
            Object o = node.getUserObject();
            if (o instanceof IlvMapLayer) {
                IlvMapLayer currentMapLayer = (IlvMapLayer)o;
                IlvManagerLayer[] managerLayers = currentMapLayer.getManagerLayers();
                for (int i = 0; i < managerLayers.length; i++) {
                    if (managerLayers[i] == layer)
                        return index;
                    index++;
                }
            }
        }
        return -1;
    }

    /**
     * Copies each layer style's visible-in-tree flag onto its node; nodes without a map layer or a
     * style keep their flag. Returns at once when the model has no root.
     */
    static void updateNodesVisibility(IlvMapLayerTreeModel treeModel) {
        IlvMapLayerTreeNode root = (IlvMapLayerTreeNode)((DefaultTreeModel)treeModel).getRoot();
        if (root == null)
            return;
        Enumeration enumeration = root.preorderEnumeration();
        while (enumeration.hasMoreElements()) {
            IlvMapLayerTreeNode node = (IlvMapLayerTreeNode)enumeration.nextElement();
            if (node == null)
                continue;
            Object o = node.getUserObject();
            if (o instanceof IlvMapLayer) {
                IlvMapStyle style = ((IlvMapLayer)o).getStyle();
                if (style != null) {
                    node.setVisible(style.isVisibleInTree());
                }
            }
        }
    }

    @Override
    public void setModel(TreeModel model) {
        TreeModel tm = getModel();
        if (tm != null) {
            tm.removeTreeModelListener(treeModelListener);
        }
        super.setModel(model);
        if (model != null) {
            setRootVisible(false);
            model.addTreeModelListener(treeModelListener);
            if (model instanceof IlvMapLayerTreeModel)
                updateNodesVisibility((IlvMapLayerTreeModel)model);
        }
    }
}
