/*
 * Provides a Swing panel that edits an IlvSeeThroughInteractor: a checkbox tree picks the manager
 * layers shown in the see-through box, and a slider sets the box size. update() loads a private
 * copy of the manager's layer tree model into the tree and checks the nodes of the interactor's
 * current layers, so edits in the panel leave the manager's own tree untouched. Each check change,
 * and the copy button, rebuilds the layer list from the checked nodes and pushes it to the
 * interactor through setLayers. Slider changes reach the interactor only when a drag ends.
 */
package ilog.views.maps.interactor;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvLayerTree;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.beans.TreeEditionEvent;
import ilog.views.maps.beans.TreeEditionListener;
import ilog.views.util.swing.IlvJSlider;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * This class defines a configuration panel for the {@link IlvSeeThroughInteractor}
 * class.
 */
public class IlvSeeThroughConfigurationPanel
        extends JPanel
        implements TreeEditionListener {

    /**
     * Shared by the listeners below; every layer change ends with interactor.setLayers and every
     * size change with interactor.setSize.
     */
    IlvSeeThroughInteractor interactor;
    IlvLayerTree layerTree;
    IlvManager manager;
    /**
     * Both flags are still true when the constructor runs, because field initializers run before
     * the constructor body, so both sections are always built.
     */
    boolean showLayerTree = true;
    boolean showSizeSlider = true;

    /**
     * Constructs an IlvSeeThroughConfigurationPanel for the given interactor.
     */
    public IlvSeeThroughConfigurationPanel(IlvManager manager,
                                           IlvSeeThroughInteractor interactor) {
        this.interactor = interactor;
        this.manager = manager;

        // The panel's BorderLayout is only set in this branch, and the slider below is added with
        // BorderLayout.SOUTH.
        if (showLayerTree) {
            JPanel layerPanel = new JPanel(new BorderLayout());
            // The constructor gives the tree no model from the manager, so it shows the manager's
            // layers only after update() has been called.
            this.layerTree = new IlvLayerTree();

            layerPanel.setBorder(
                    BorderFactory
                            .createTitledBorder(IlvMapUtil.getString(
                                    getClass(),
                                    "IlvSeeThroughConfigurationPanel.VisibleLayers")));
            // Dragging is turned off so that nodes cannot be moved in the tree; only their checked
            // state is edited.
            layerTree.setAllowDrag(false);
            setLayout(new BorderLayout());
            layerPanel.add(new JScrollPane(layerTree),
                                           BorderLayout.CENTER);
            add(layerPanel, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel();
            JButton button = new JButton(
                    IlvMapUtil.getString(
                            getClass(),
                            "IlvSeeThroughConfigurationPanel.CopyLayerVisibility")
                    );
            buttonPanel.add(button);
            layerPanel.add(buttonPanel, BorderLayout.SOUTH);

            // Copies the manager's current checked states onto the panel's copy, then sends the
            // resulting layer set to the interactor.
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    IlvMapLayerTreeModel model  =
                            IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
                    IlvMapLayerTreeModel model2 =
                            (IlvMapLayerTreeModel)layerTree.getModel();
                    // Walks both models in step, which requires them to have the same nodes in the
                    // same order, as the copy made by update() has while the manager's tree keeps
                    // its shape.
                    Enumeration e1 = model.getEnumeration();
                    Enumeration e2 = model2.getEnumeration();
                    while (e1.hasMoreElements()) {
                        IlvMapLayerTreeNode node1  =
                                (IlvMapLayerTreeNode)e1.nextElement();
                        IlvMapLayerTreeNode node2  =
                                (IlvMapLayerTreeNode)e2.nextElement();
                        boolean isChecked = node1.isChecked();
                        node2.setChecked(isChecked);
                        // Only checked nodes are expanded, so unchecked branches keep their
                        // current expansion state.
                        if (isChecked) {
                            // expand the node and its parents.
                            TreePath tp =
                                    new TreePath(((DefaultTreeModel)model2).getPathToRoot(node2));
                            layerTree.expandPath(tp);
                        }
                    }

                    // The list is rebuilt from the whole tree, not only from the nodes changed
                    // here, so the interactor's list replaces its old contents entirely.
                    ArrayList al =
                            collectLayers(
                                    (IlvMapLayerTreeNode)(
                                            (DefaultTreeModel)model2).getRoot(),
                                    new ArrayList()
                                    );
                    interactor.setLayers(al);
                    layerTree.repaint();
                }
            });

            layerTree.addTreeEditionListener(this);
        }

        if (showSizeSlider) {
            // Major ticks fall every (512-16)/4 = 124 and minor ticks every 62, so snapping allows
            // 16, 78, 140, and so on up to 512. Only the two ends are labelled, as Small and
            // Large.
            int minSize = 16;
            int maxSize = 512;
            JSlider sizeSlider =
                    new IlvJSlider(minSize, maxSize, interactor.getSize());
            sizeSlider.setBorder(BorderFactory.createTitledBorder(IlvMapUtil
                    .getString(getClass(),
                               "IlvSeeThroughConfigurationPanel.SeeThroughSize")));
            Hashtable table = new Hashtable();
            JLabel smallSizeLabel = new JLabel(
                    IlvMapUtil.getString(
                            getClass(),
                            "IlvSeeThroughConfigurationPanel.Small"));
            table.put(new Integer(minSize), smallSizeLabel);
            JLabel bigSizeLabel = new JLabel(IlvMapUtil.getString(getClass(),
                                                                  "IlvSeeThroughConfigurationPanel.Large"));
            table.put(new Integer(maxSize), bigSizeLabel);
            sizeSlider.setLabelTable(table);
            sizeSlider.setPaintLabels(true);
            sizeSlider.setMajorTickSpacing((maxSize - minSize) / 4);
            sizeSlider.setMinorTickSpacing((maxSize - minSize) / 8);
            sizeSlider.setPaintTicks(true);
            sizeSlider.setPaintTrack(true);
            sizeSlider.setSnapToTicks(true);
            sizeSlider.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    int value = sizeSlider.getValue();
                    // Skipping the intermediate events means the interactor resizes, and drops its
                    // image buffer, once per drag instead of once per step.
                    if (!sizeSlider.getValueIsAdjusting()) {
                        interactor.setSize(value);
                    }

                }
            });
            add(sizeSlider, BorderLayout.SOUTH);
        }
    }

    /*
     * Copy the model for the IlvSeeThroughInteractor panel editing, so that
     * the original model is not affected by changes in the panel
     */
    IlvMapLayerTreeModel copyModel(IlvMapLayerTreeModel model) {
        // The tree receives this new model object, so checking nodes in the panel never changes
        // the checked state in the manager's model.
        IlvMapLayerTreeModel result = new IlvMapLayerTreeModel();
        ((DefaultTreeModel)result)
                .setRoot(copyNode((IlvMapLayerTreeNode)((DefaultTreeModel)model).getRoot()));
        return result;
    }

    /**
     * Builds a new node for each node, depth first, keeping the child order. Only the user object
     * reference and the child structure are carried over: the copy shares the same IlvMapLayer
     * objects, and checked state is set afterwards by checkLayerNodes.
     */
    IlvMapLayerTreeNode copyNode(IlvMapLayerTreeNode node) {
        IlvMapLayerTreeNode newNode = new IlvMapLayerTreeNode((Object)null);
        newNode.setUserObject(node.getUserObject());
        for (int i = 0; i < node.getChildCount(); i++) {
            newNode.add(copyNode((IlvMapLayerTreeNode)node.getChildAt(i)));
        }
        return newNode;
    }

    public boolean editionPerformed(TreeEditionEvent e) {
        // Only events of type 3 are acted on. For these, the node at the start path and its whole
        // subtree take the event's selected state before the layer list is rebuilt. The method
        // returns true for every event.
        if (e.getType() == 3) {
            setCheckedRecursive(
                    (IlvMapLayerTreeNode)e.getStartPath()
                            .getLastPathComponent(),
                    e.isSelected()
                    );
            updateInteractorLayers();
            layerTree.repaint();
        }
        return true;
    }

    void setCheckedRecursive(IlvMapLayerTreeNode node, boolean isSelected) {
        node.setChecked(isSelected);
        for (int i = 0; i < node.getChildCount(); i++) {
            setCheckedRecursive(
                    (IlvMapLayerTreeNode)node.getChildAt(i),
                    isSelected
                    );
        }
    }

    /**
     * A tree without a model clears the interactor's layers; setLayers turns null into an empty
     * list.
     */
    void updateInteractorLayers() {
        IlvMapLayerTreeModel model =
                (IlvMapLayerTreeModel)layerTree.getModel();
        if (model == null) {
            interactor.setLayers(null);
        } else {
            ArrayList al =
                    collectLayers((IlvMapLayerTreeNode)model.getRoot(),
                                  new ArrayList());
            interactor.setLayers(al);
        }
    }

    /**
     * Collects in pre-order, so parents come before children. A node contributes its manager layer
     * when the node itself is checked, whatever its parents' state. Nodes whose user object is not
     * an IlvMapLayer, or whose map layer has no manager layer, add nothing but are still searched.
     */
    ArrayList collectLayers(IlvMapLayerTreeNode node, ArrayList result) {
        Object uo = ((DefaultMutableTreeNode)node).getUserObject();
        if (uo instanceof IlvMapLayer) {
            IlvManagerLayer ml = ((IlvMapLayer)uo).getManagerLayer();
            if (ml != null
                    && node.isChecked()) {
                result.add(ml);
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            result = collectLayers((IlvMapLayerTreeNode)node.getChildAt(i),
                                   result);
        }
        return result;
    }

    /**
     * Marks the node of each layer the interactor already shows. It expands the path to the node's
     * parent so that the checked node can be seen. Layers that have no node in the tree are
     * skipped.
     */
    void checkLayerNodes(IlvMapLayerTreeModel model) {
        ArrayList l = interactor.getLayers();
        Iterator iterator = l.iterator();
        while (iterator.hasNext()) {
            IlvManagerLayer ml = (IlvManagerLayer)iterator.next();
            IlvMapLayerTreeNode node = findLayerNode(model, ml);
            if (node != null) {
                node.setChecked(true);
                TreePath tp =
                        new TreePath(((DefaultTreeModel)model).getPathToRoot(
                                (TreeNode)node.getParent()));
                layerTree.expandPath(tp);
            }
        }
    }

    /**
     * Matching is by identity with the IlvMapLayer attached to the manager layer, found by a
     * linear scan; the first matching node wins.
     */
    IlvMapLayerTreeNode findLayerNode(IlvMapLayerTreeModel model,
                                      IlvManagerLayer ml) {
        IlvMapLayer found = IlvMapLayerProperty.getMapLayer(ml);
        if (found == null) {
            return null;
        }

        Enumeration enu = model.getEnumeration();
        while (enu.hasMoreElements()) {
            IlvMapLayerTreeNode node = (IlvMapLayerTreeNode)enu.nextElement();
            Object o = node.getUserObject();
            if (o == found) {
                return node;
            }
        }

        return null;
    }

    /**
     * Update the configuration panel to reflect the current state of the
     * interactor.
     */
    public void update() {
        // A fresh copy is made on each call, so checks made in the panel since the last call are
        // dropped and rebuilt from the interactor's list.
        IlvMapLayerTreeModel model =
                copyModel(IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager));
        layerTree.setModel(model);
        checkLayerNodes(model);
    }

}
