package ilog.views.maps.symbology.swing;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMModel;
import ilog.views.sdm.event.SDMEngineSelectionEvent;
import ilog.views.sdm.event.SDMEngineSelectionListener;
import ilog.views.sdm.event.SDMPropertyChangeEvent;
import ilog.views.sdm.event.SDMPropertyChangeListener;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;
import ilog.views.util.swing.IlvSwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

/**
 * A view of an engine that displays the symbols of the engine in a tree.
 * <p>
 * 
 * Use {@link #setSymbologyEngine} to choose the engine displayed in this view.
 * A toolbar displays symbol and group action buttons that are added through
 * {@link #addAction} method. The buttons are enabled or not depending on the
 * selection in the tree component. A popup menu also displays these actions.
 * <p>
 * 
 */
public class IlvSymbologyTreeView
    extends JPanel
{

    private IlvSDMEngine engine = null;
    private IlvSymbolTreeModel treeModel = null;
    /** The tree component. */
    JTree tree = new IlvAutoScrollingJTree(); //accessed by inner classes
    private JToolBar toolbar;

    private AbstractAction addSymbolAction = new AddSymbolAction();
    private AbstractAction addGroupAction = new AddGroupAction();
    private AbstractAction duplicateAction = new DuplicateAction();
    private AbstractAction removeAction = new RemoveAction();
    private AbstractAction editAction = new EditAction();
    private AbstractAction hideAction = new HideAction();
    private AbstractAction showAction = new ShowAction();

    private IlvSymbologyTreeViewActions actions = null;
    /**
     * Holds every action passed to addAction, in order; it drives the popup menu and selection
     * notifications.
     */
    private Vector actionList = new Vector();
    /**
     * If true, selection of the tree have been set by code (not by user).
     */
    private boolean updatingSelection = false;

    /**
     * {@link PropertyChangeListener} listening the model change to update the
     * tree model.
     */
    private PropertyChangeListener modelChangeListener =
        new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                // When the engine switches models, the listener comes off the old model before the
                // tree model is rebuilt. updateTreeModel attaches it to the new model, so the
                // listener stays on only one model.
                if (evt.getPropertyName().equals("model")) {
                    IlvSDMModel oldModel = (IlvSDMModel) evt.getOldValue();
                    if (oldModel != null)
                        oldModel.removeSDMPropertyChangeListener(
                            modelPropertyListener);
                    updateTreeModel();
                }
            }
        };

    private SDMEngineSelectionListener selectionListener =
        new SDMEngineSelectionListener() {

            public void selectionChanged(SDMEngineSelectionEvent event) {
                Object o = event.getDataObject();
                syncTreeSelection(o);
            }
        };

    /**
     * {@link SDMPropertyChangeListener} on the model that listens to "name",
     * "icon" & "visible" properties changes, immediately updating the tree when
     * they change.
     */
    SDMPropertyChangeListener modelPropertyListener =
        new SDMPropertyChangeListener() {

            public void propertyChanged(SDMPropertyChangeEvent evt) {
                evt.getObject();
                String[] propertyNames = evt.getPropertyNames();
                boolean needsRepaint;
                // A null name list means the changed properties are unknown, so the view repaints
                // anyway.
                if (propertyNames != null) {
                    needsRepaint = false;
                    for (int i = 0; i < propertyNames.length; i++) {
                        String propertyName = propertyNames[i];
                        if (propertyName.equals("name")
                            || propertyName.equals("icon")
                            || propertyName.equals("visible")) {
                            needsRepaint = true;
                            break;
                        }
                    }
                } else {
                    needsRepaint = true;
                }
                if (needsRepaint) {
                    repaint();
                }
            }
        };

    private PropertyChangeSupport changeSupport;

    /**
     * Creates the view.
     * 
     * @param engine
     *            The {@link IlvSDMEngine engine} displayed in this view.
     */
    public IlvSymbologyTreeView(IlvSDMEngine engine) {
        // Components and actions must exist before setSymbologyEngine, because it reads the tree
        // selection and notifies the actions.
        initComponents();
        setSymbologyEngine(engine);
    }

    /**
     * Created on first use rather than in a field initializer, so a listener registered before
     * this class's initializers run is not discarded.
     */
    private PropertyChangeSupport getChangeSupport() {
        if (changeSupport == null)
            changeSupport = new PropertyChangeSupport(this);
        return changeSupport;
    }

    private void initComponents() {
        Insets insets = new Insets(0, 0, 0, 0);
        setLayout(new GridBagLayout());

        // Add group button
        AbstractButton buttonAddGroup = addAction(addGroupAction);
        String tooltip = getString("SymbologyTreeView.addGroup.tooltip");
        configureButton(buttonAddGroup, loadIcon("addGroup.gif"), loadIcon("addGroup_down.gif"), tooltip);

        // Add symbol button
        AbstractButton buttonAddSymbol = addAction(addSymbolAction);
        tooltip = getString("SymbologyTreeView.addSymbol.tooltip");
        configureButton(buttonAddSymbol, loadIcon("add.gif"), loadIcon("add_down.gif"), tooltip);

        // Remove button
        AbstractButton buttonRemove = addAction(removeAction);
        tooltip = getString("SymbologyTreeView.removeSymbolOrGroup.tooltip");
        configureButton(buttonRemove, loadIcon("remove.gif"), loadIcon("remove_down.gif"), tooltip);

        // Edit button
        AbstractButton buttonEdit = addAction(editAction);
        tooltip = getString("SymbologyTreeView.editSymbolOrGroup.tooltip");
        configureButton(buttonEdit, loadIcon("edit.gif"), loadIcon("edit_down.gif"), tooltip);

        // Duplicate button
        AbstractButton buttonDuplicate = addAction(duplicateAction);
        tooltip = getString("SymbologyTreeView.duplicateSymbol.tooltip");
        configureButton(buttonDuplicate, loadIcon("duplicate.gif"), loadIcon("duplicate_down.gif"), tooltip);

        // Hide button
        AbstractButton buttonHide = addAction(hideAction);
        tooltip = getString("SymbologyTreeView.hideSymbolOrGroup.tooltip");
        configureButton(buttonHide, loadIcon("hide.gif"), loadIcon("hide_down.gif"), tooltip);

        // Show button
        AbstractButton buttonShow = addAction(showAction);
        tooltip = getString("SymbologyTreeView.showSymbolOrGroup.tooltip");
        configureButton(buttonShow, loadIcon("show.gif"), loadIcon("show_down.gif"), tooltip);

        // Row 0 holds the toolbar, which gets no vertical weight. The tree in row 2 takes all the
        // extra height.
        add(getToolbar(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));

        add(new JScrollPane(tree), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, insets, 0, 0));
        // The tree stays empty until an engine with a model is set.
        tree.setModel(null);
        tree.addTreeSelectionListener(new TreeSelectionListener() {

            /**
             * @see javax.swing.event.TreeSelectionListener#valueChanged(javax.
             *      swing.event.TreeSelectionEvent)
             */
            public void valueChanged(TreeSelectionEvent e) {
                onTreeSelectionChanged(e);
            }
        });

        tree.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // The popup trigger is tested on both press and release because platforms report
                // it on different events.
                if (e.isPopupTrigger()) {
                    selectPathAt(e);
                    showSymbolMenu(e);
                }

            }

            // A right-click first selects the row under the pointer so that the menu acts on it. A
            // click on empty space clears the selection, and the actions then see the root.
            void selectPathAt(MouseEvent e) {
                if (tree.getRowForLocation(e.getX(), e.getY()) < 0)
                    tree.getSelectionModel().clearSelection();
                else
                    tree.getSelectionModel().setSelectionPath(tree.getPathForLocation(e.getX(), e.getY()));
            }

            public void mouseReleased(MouseEvent e) {
                // A double-click edits; the edit applies to the selection made by the first click.
                if (e.getClickCount() == 2)
                    performEdit();
                else if (e.isPopupTrigger()) {
                    selectPathAt(e);
                    showSymbolMenu(e);
                }
            }
        });
        // Init Drag'N'Drop
        new TreeDragSource(tree, DnDConstants.ACTION_MOVE);
        new TreeDropTarget(tree);
    }

    /**
     * Sets whether root should be visible.
     * @param newValue True if root should be visible.
     */
    public void setRootVisible(boolean newValue) {
        tree.setRootVisible(newValue);
    }

    /**
     * A new tree model and renderer are built for every call. This method only adds the property
     * listener to the new model; removing it from the previous model is left to the callers.
     */
    void updateTreeModel() {
        IlvSDMModel sdm = getModel();
        if (sdm != null) {
            treeModel = new IlvSymbolTreeModel(sdm);
            tree.setModel(treeModel);
            tree.setCellRenderer(new IlvSymbolTreeCellRenderer(treeModel));
            sdm.addSDMPropertyChangeListener(modelPropertyListener);
        } else {
            treeModel = null;
            tree.setModel(null);
            tree.setCellRenderer(null);
        }
    }

    /**
     * Sets the symbology engine of this view. The model contents are displayed
     * in this view.
     */
    public void setSymbologyEngine(IlvSDMEngine engine) {
        // Listeners come off the previous engine and its current model before the new engine is
        // stored. updateTreeModel must run after the assignment because it reads the new engine's
        // model.
        IlvSDMEngine old = this.engine;
        if (old != null) {
            old.removePropertyChangeListener(modelChangeListener);
            old.removeSDMEngineSelectionListener(selectionListener);
            if (old.getModel() != null)
                old.getModel().removeSDMPropertyChangeListener(
                    modelPropertyListener);
        }
        this.engine = engine;
        updateTreeModel();
        if (engine != null) {
            engine.addPropertyChangeListener(modelChangeListener);
            engine.addSDMEngineSelectionListener(selectionListener);
        }
        // The event is fired only on a real change. Listeners added through
        // addPropertyChangeListener get only the events fired on this support.
        if (old != engine)
            getChangeSupport().firePropertyChange("symbologyEngine", old, engine);
        // JTree.setModel clears the tree selection, so actions are re-evaluated against the fresh
        // selection, which is the new root.
        notifySelectionListeners(getSelectedInTree());
    }

    /**
     * Returns the engine of this view.
     * @see #setSymbologyEngine
     */
    public IlvSDMEngine getSymbologyEngine() {
        return engine;
    }

    /**
     * Returns the model of the engine of this view.
     * @see #setSymbologyEngine
     */
    IlvSDMModel getModel() {
        // null without an engine, and every action check treats that as not allowed.
        if (engine == null)
            return null;
        else
            return engine.getModel();
    }

    /**
     * Sets the actions on this view performed on symbology tree events.
     * <p>
     * 
     * @param actions
     *            The actions called.
     */
    public void setSymbologyTreeViewActions(IlvSymbologyTreeViewActions actions) {
        // The previous actions object is unbound before the new one is bound.
        IlvSymbologyTreeViewActions old = this.actions;
        if (old != null) {
            old.setView(null);
        }
        this.actions = actions;
        if (actions != null) {
            actions.setView(this);
        }
        if (old != actions)
            getChangeSupport().firePropertyChange(
                "symbologyTreeViewActions",
                old,
                actions);
    }

    /**
     * Returns the actions on this view performed on symbology tree events.
     */
    public IlvSymbologyTreeViewActions getSymbologyTreeViewActions() {
        return actions;
    }

    /**
     * Returns the tool bar associated with this view.
     */
    public JToolBar getToolbar() {
        if (toolbar == null) {
            toolbar = new JToolBar();
            toolbar.setMargin(new Insets(0, 0, 0, 0));
            toolbar.setFloatable(false);
        }
        return toolbar;
    }

    /**
     * Returns the tree component of this view. The tree is used to display data
     * contained in the model of the symbology engine of this view.
     */
    public JTree getTree() {
        return tree;
    }

    void onTreeSelectionChanged(TreeSelectionEvent e) {
        if (treeModel == null)
            return;
        if (tree == null)
            return;
        if (engine == null)
            return;
        // The guard breaks the loop between the two selection directions: the engine selection set
        // below makes the engine fire selectionChanged, and syncTreeSelection then returns early
        // because this flag is still true. The previous value is restored in the finally block,
        // even if an exception is thrown.
        if (updatingSelection)
            return;
        boolean old = updatingSelection;
        updatingSelection = true;
        try {
            Object[] objects = getSelectedInTree();
            notifySelectionListeners(objects);
            // Adjusting brackets the deselect-then-reselect sequence so the engine treats it as
            // one change. The finally block always clears it, even if a selection call throws.
            engine.setAdjusting(true);
            try {
                engine.getGrapher().deSelectAll(false);
                engine.deselectAllObjects();
                if (objects != null)
                    for (int i = 0; i < objects.length; i++) {
                        // Groups and the root exist only as tree nodes here, so only plain symbols
                        // are pushed into the engine selection.
                        if (!isGroupOrRoot(objects[i]))
                            engine.setSelected(objects[i], true);

                    }
            } finally {
                engine.setAdjusting(false);
            }
        } finally {
            updatingSelection = old;
        }
    }

    void syncTreeSelection(Object object) {
        if (treeModel == null)
            return;
        if (tree == null)
            return;
        if (engine == null)
            return;
        // Same guard in the other direction: addSelectionPath or removeSelectionPath below fires
        // valueChanged, and onTreeSelectionChanged ignores it while this flag is set.
        if (updatingSelection)
            return;
        boolean old = updatingSelection;
        updatingSelection = true;
        try {
            TreePath tpath = treeModel.getPath(object);
            // Only the one object from the event is added or removed, so other rows selected in
            // the tree stay selected.
            if (engine.isSelected(object))
                tree.addSelectionPath(tpath);
            else
                tree.removeSelectionPath(tpath);
            notifySelectionListeners(getSelectedInTree());
        } finally {
            updatingSelection = old;
        }
    }

    /**
     * Returns the selected objects in the tree.
     * <p>
     * Rule for selection:
     * <p>
     * If some elements are selected in the tree, returns the tree
     * selection, else, the root object is returned.
     * <p>
     * 
     * @return The selected objects.
     */
    public Object[] getSelectedInTree() {
        TreePath[] treePaths = tree.getSelectionPaths();
        Object result = null;
        // Never returns null or an empty array. An empty selection gives a one-element array
        // holding the root, for example {root}. Without a tree model that element is null, so
        // callers must still null-check each element.
        if (treePaths == null || treePaths.length <= 0) {
            result = getRootObject();
            return new Object[] { result };
        } else {
            Object[] objects = new Object[treePaths.length];
            for (int i = 0; i < treePaths.length; i++) {
                objects[i] = treePaths[i].getLastPathComponent();
            }
            return objects;
        }
    }

    private void notifySelectionListeners(Object[] objects) {
        int size = actionList.size();
        for (int i = 0; i < size; i++) {
            // The size is read once; only actions that implement the listener interface are
            // notified.
            Action a = (Action) actionList.get(i);
            if (a instanceof SymbologyTreeSelectionListener) {
                SymbologyTreeSelectionListener sa =
                    (SymbologyTreeSelectionListener) a;
                sa.treeSelection(objects);
            }
        }
    }

    /**
     * performs the add symbol action. Called on explicit user action (click on
     * the "add symbol" button, or popup menu item).
     */
    public void performAddSymbol() {
        Object[] objects = getSelectedInTree();
        if (!isAddSymbolAllowed(objects))
            return;
        Object o = null;
        if (objects == null || objects.length < 1)
            o = getRootObject();
        else
            o = objects[0];
        IlvSymbolTreeModel treemodel = (IlvSymbolTreeModel) tree.getModel();
        // find out the parent for the new object
        while (!isGroupOrRoot(o)) {
            o = treemodel.getParent(o);
        }
        final IlvSDMModel sdm = getModel();
        getExpandedPaths();
        if (actions != null) {
            IlvApplyObject apply = new IlvApplyObject() {
                public void apply(IlvGraphic object, Object userobject) {
                    onObjectCreated(userobject, sdm);
                }
            };
            // The root is passed as a null parent. Without an actions object the call does
            // nothing.
            if (o == getRootObject())
                actions.createSymbol(sdm, null, apply);
            else
                actions.createSymbol(sdm, o, apply);
        }
    }

    /**
     * Called to return true if the addSymbol action is allowed for the current
     * selection on the view, false otherwise.
     * 
     * @param objects
     *            The objects selected in the tree.
     */
    protected boolean isAddSymbolAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (!sdm.isEditable())
            return false;
        if (actions != null && !actions.isCreateSymbolEnabled(sdm))
            return false;
        return true;
    }

    /**
     * Performs the add group action. Called on explicit user action (click on
     * the "add group" button, or popup menu item).
     */
    public void performAddGroup() {
        Object[] objects = getSelectedInTree();
        if (!isAddGroupAllowed(objects))
            return;
        Object o = null;
        if (objects == null || objects.length < 1)
            o = getRootObject();
        else
            o = objects[0];
        IlvSymbolTreeModel treemodel = (IlvSymbolTreeModel) tree.getModel();
        // find out the parent for the new object
        while (!isGroupOrRoot(o)) {
            o = treemodel.getParent(o);
        }

        final IlvSDMModel sdm = getModel();
        if (actions != null) {
            IlvApplyObject apply = new IlvApplyObject() {
                public void apply(IlvGraphic object, Object userobject) {
                    onObjectCreated(userobject, sdm);
                }
            };
            if (o == getRootObject())
                actions.createGroup(sdm, null, apply);
            else
                actions.createGroup(sdm, o, apply);
        }
    }

    void onObjectCreated(Object userobject, IlvSDMModel sdm) {
        IlvSymbolTreeModel treemodel = (IlvSymbolTreeModel) tree.getModel();
        if (treemodel == null)
            return;
        // The creation callback can arrive after the engine or model has changed; a result for a
        // model the view no longer shows is ignored.
        if (sdm != getModel())
            return;
        TreePath tpath = treemodel.getPath(userobject);
        // Ancestors are expanded first so that the selected row is actually shown.
        tree.makeVisible(tpath);
        tree.setSelectionPath(tpath);
        notifySelectionListeners(getSelectedInTree());
    }

    /**
     * Called to return true if the addGroup action is allowed for the current
     * selection on the view, false otherwise.
     * 
     * @param objects
     *            The objects currently selected in the tree
     */
    protected boolean isAddGroupAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (!sdm.isEditable())
            return false;
        if (actions != null && !actions.isCreateGroupEnabled(sdm))
            return false;
        return true;
    }

    /**
     * Performs the remove action. Called on explicit user action (click on the
     * "remove" button, or popup menu item).
     * <p>
     * The result of this method is detected by attaching a listener to the
     * engine model, or to the TreeModel of the tree.
     */
    public void performRemove() {
        Object[] objects = getSelectedInTree();
        if (!isRemoveAllowed(objects))
            return;

        // Confirmation is requested only after the selection has been found to contain something
        // removable.
        if (!isRemoveConfirmed(objects))
            return;
        engine.setAdjusting(true);
        try {
            Object root = getRootObject();
            // Records what has already been removed, so an object that appears twice in the
            // selection is removed only once.
            ArrayList removedList = new ArrayList();
            IlvSDMModel sdm = getModel();
            for (int i = 0; i < objects.length; i++) {
                // The root, null entries and links are never removed, even when selected together
                // with removable items.
                if (objects[i] == null)
                    continue;
                if (objects[i].equals(root))
                    continue;
                if (!isNotLink(objects[i]))
                    continue;
                if (GroupManagement.isGroup(sdm, objects[i]))
                    removeItem(sdm, objects[i], removedList);
                else
                    removeItemOnce(sdm, objects[i], removedList);
            }
        } finally {
            engine.setAdjusting(false);
        }
        notifySelectionListeners(getSelectedInTree());
    }

    /**
     * Checks if the deletion should be done. Calls method to ask confirmation.
     * @return true if deletion should be done, false otherwise.
     */
    protected boolean isRemoveConfirmed(Object[] objects) {
        int option =
            IlvSwingUtil.showYesNoCancelDialog(
                this,
                getString("SymbologyTreeView.confirmRemove.dialog"),
                getString("SymbologyTreeView.confirmRemove.title"),
                null);
        // Answering No, pressing Cancel or closing the dialog all cancel the removal.
        if (option != JOptionPane.YES_OPTION)
            return false;
        else
            return true;
    }

    private void removeItem(IlvSDMModel model, Object o, ArrayList removedList) {
        if (o == null)
            return;
        if (removedList.contains(o))
            return;
        model.removeObject(o);
        removedList.add(o);
    }

    private void removeItemOnce(
        IlvSDMModel model,
        Object o,
        ArrayList removedList) {
        if (o == null)
            return;
        if (removedList.contains(o))
            return;
        model.removeObject(o);
        removedList.add(o);
    }

    /**
     * Called to return true if the remove action is allowed for the current
     * selection on the view, false otherwise.
     * 
     * @param objects
     *            The objects to be removed
     */
    protected boolean isRemoveAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (objects == null)
            return false;
        if (!sdm.isEditable())
            return false;
        boolean result = false;
        Object root = getRootObject();
        // True when at least one selected item is removable. For example, {root, link} gives false
        // and {root, symbol} gives true.
        for (int i = 0; i < objects.length; i++)
            result |=
                (objects[i] != null)
                    && !(objects[i].equals(root))
                    && isNotLink(objects[i]);
        return result;
    }

    /**
     * Performs the edit action. Called on explicit user action (click on the
     * "edit" button, or double click on row).
     *  
     */
    public void performEdit() {
        final Object[] objects = getSelectedInTree();
        if (!isEditAllowed(objects))
            return;
        final IlvSDMModel model = getModel();
        IlvApplyObject apply = new IlvApplyObject() {
            public void apply(IlvGraphic object, Object userobject) {
                onObjectEdited(model, userobject);
            }
        };
        // isEditAllowed has already guaranteed exactly one non-null object and a non-null actions
        // object.
        Object o = objects[0]; // only one object at a time can be edited
        // The root is tested before the group test, in the same order as isEditAllowed, so the
        // enabling check and the editor match.
        if (o.equals(getRootObject())) {
            actions.editSymbology(model, apply);
        } else {
            if (GroupManagement.isGroup(model, o))
                actions.editGroup(model, o, apply);
            else
                actions.editSymbol(model, o, apply);

        }
        notifySelectionListeners(getSelectedInTree());
    }

    void onObjectEdited(IlvSDMModel sdm, Object userobject) {
        IlvSymbolTreeModel treemodel = (IlvSymbolTreeModel) tree.getModel();
        if (treemodel == null)
            return;
        if (sdm != getModel())
            return;
        // Selection and expansion are kept through the refresh, then the edited object becomes the
        // only selected row.
        refreshTree();
        TreePath tpath = treemodel.getPath(userobject);
        tree.setSelectionPath(tpath);
        notifySelectionListeners(getSelectedInTree());
    }

    /**
     * Called to return true if the edit action is allowed for the current
     * selection on the view, false otherwise.
     * 
     * @param objects
     *            The objects currently selected, which can be edited.
     */
    protected boolean isEditAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (objects == null)
            return false;
        if (objects.length != 1)
            return false;
        if (objects[0] == null)
            return false;
        if (!sdm.isEditable())
            return false;
        if (actions == null)
            return false;
        // A link is rejected unless it also counts as a group or as the root.
        if (!isGroupOrRoot(objects[0]) && !isNotLink(objects[0]))
            return false;

        Object root = getRootObject();
        if (objects[0].equals(root))
            return actions.isEditSymbologyEnabled(sdm);
        if (GroupManagement.isGroup(sdm, objects[0]))
            return actions.isEditGroupEnabled(sdm);
        else
            return actions.isEditSymbolEnabled(sdm);
    }

    /**
     * Performs the duplicate action.
     *  
     */
    public void performDuplicate() {
        Object[] objects = getSelectedInTree();
        if (!isDuplicateAllowed(objects))
            return;
        engine.setAdjusting(true);
        try {
            // The engine selection is cleared first, so only the new duplicates are selected
            // afterwards.
            engine.deselectAllObjects();
            Object root = getRootObject();
            IlvSDMModel sdm = getModel();
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] == null)
                    continue;
                if (objects[i].equals(root))
                    continue;
                if (!isNotLink(objects[i]))
                    continue;
                // Groups are never duplicated. A null result from duplicateSymbol, or a missing
                // actions object, skips the item.
                if (GroupManagement.isGroup(sdm, objects[i]))
                    continue;
                Object o = objects[i];
                Object duplicateObj = null;
                if (actions != null)
                    duplicateObj = actions.duplicateSymbol(sdm, o);
                if (duplicateObj != null) {
                    Object parent = GroupManagement.getGroup(sdm, o);
                    GroupManagement.setGroup(sdm, duplicateObj, parent);
                    TreePath tpath = null;
                    if (treeModel != null) {
                        tpath = treeModel.getPath(duplicateObj);
                        tree.makeVisible(tpath);
                    }
                    refreshTree();
                    engine.setSelected(duplicateObj, true);
                }
            }
        } finally {
            engine.setAdjusting(false);
        }
        notifySelectionListeners(getSelectedInTree());
    }

    /**
     * Called to return true if the duplicate action is allowed for the current
     * selection of the view, false otherwise.
     * 
     * @param objects
     *            The object duplicated.
     */
    protected boolean isDuplicateAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (objects == null)
            return false;
        if (!sdm.isEditable())
            return false;
        // A missing actions object does not block this check, but performDuplicate then creates
        // nothing.
        if (actions != null && !actions.isDuplicateSymbolEnabled(sdm))
            return false;
        boolean result = false;
        Object root = getRootObject();
        // True when at least one selected item is a non-root, non-link symbol.
        for (int i = 0; i < objects.length; i++)
            result |=
                objects[i] != null
                    && !objects[i].equals(root)
                    && isNotLink(objects[i])
                    && !GroupManagement.isGroup(sdm, objects[i]);
        return result;
    }

    /**
     * performs the visibility action for a part of the tree.
     * 
     * @param visible
     *            If True, all selected items except root will be set visible,
     *            otherwise, all selected items except root will be set invisible
     */
    public void performVisible(boolean visible) {
        Object[] objects = getSelectedInTree();
        if (visible) {
            if (!isShowAllowed(objects))
                return;
        } else {
            if (!isHideAllowed(objects))
                return;
        }
        engine.setAdjusting(true);
        try {
            Object root = getRootObject();
            IlvSDMModel sdm = getModel();
            for (int i = 0; i < objects.length; i++) {
                if (objects[i] == null)
                    continue;
                if (objects[i].equals(root))
                    continue;
                if (!isNotLink(objects[i]))
                    continue;
                // The change is applied to the whole subtree of each selected item.
                setNodeVisible(sdm, objects[i], visible);
            }
        } finally {
            engine.setAdjusting(false);
        }
        // Repainted because the renderer shows visibility on every affected row.
        repaint();
        notifySelectionListeners(getSelectedInTree());
    }

    /**
     * Sets the visibility of the node and all its child node.
     * @param sdm The model of this view.
     * @param node The node.
     * @param visible If true, set the node visible, otherwise, it is invisible.
     */
    public void setNodeVisible(IlvSDMModel sdm, Object node, boolean visible) {
        if (node == null)
            return;
        // Children are handled before their parent. A null enumeration is treated as having no
        // children.
        Enumeration e = sdm.getChildren(node);
        while (e != null && e.hasMoreElements()) {
            setNodeVisible(sdm, e.nextElement(), visible);
        }
        GroupManagement.setVisible(sdm, node, visible);
    }

    /**
     * Called to return true if the show action is allowed for the current
     * selection, false otherwise.
     * 
     * @param objects
     *            The objects involved in the action.
     */
    protected boolean isShowAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (objects == null)
            return false;
        if (!sdm.isEditable())
            return false;
        boolean result = false;
        Object root = getRootObject();
        // True when at least one selected non-root, non-link item has a hidden node in its
        // subtree.
        for (int i = 0; i < objects.length; i++) {
            result |=
                objects[i] != null
                    && !objects[i].equals(root)
                    && isNotLink(objects[i])
                    && hasHidden(sdm, objects[i]);
        }
        return result;
    }

    /**
     * Called to return true if the hide action is allowed for the current
     * selection, false otherwise.
     * 
     * @param objects
     *            The objects currently selected.
     */
    protected boolean isHideAllowed(Object[] objects) {
        IlvSDMModel sdm = getModel();
        if (sdm == null)
            return false;
        if (objects == null)
            return false;
        if (!sdm.isEditable())
            return false;
        boolean result = false;
        Object root = getRootObject();
        // True when at least one selected non-root, non-link item has a visible node in its
        // subtree.
        for (int i = 0; i < objects.length; i++) {
            result |=
                objects[i] != null
                    && !objects[i].equals(root)
                    && isNotLink(objects[i])
                    && hasVisible(sdm, objects[i]);
        }
        return result;
    }

    private boolean hasVisible(IlvSDMModel sdm, Object object) {
        boolean result = GroupManagement.isVisible(sdm, object);
        // Searches depth-first and stops at the first node that passes; a node with no children is
        // decided by itself alone.
        if (!result) {
            Enumeration e = sdm.getChildren(object);
            while (e != null && e.hasMoreElements() && !result)
                result |= hasVisible(sdm, e.nextElement());
        }
        return result;
    }

    private boolean hasHidden(IlvSDMModel sdm, Object object) {
        // Mirror of hasVisible with the test negated. A subtree that mixes both states enables
        // both Show and Hide.
        boolean result = !(GroupManagement.isVisible(sdm, object));
        if (!result) {
            Enumeration e = sdm.getChildren(object);
            while (e != null && e.hasMoreElements() && !result)
                result |= hasHidden(sdm, e.nextElement());
        }
        return result;
    }

    /** Adds a listener notified of the property changes of this view. */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().addPropertyChangeListener(listener);
    }

    /** Removes a listener of the property changes of this view. */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        getChangeSupport().removePropertyChangeListener(listener);
    }

    /**
     * Add an action to the symbol panel.
     * 
     * @param action
     *            The action to add.
     */
    public AbstractButton addAction(Action action) {
        // Every action starts disabled. Keeping it in actionList makes it appear in the popup menu
        // and receive selection notifications.
        action.setEnabled(false);
        actionList.add(action);
        // Toolbar and popup order is the order of addAction calls.
        AbstractButton button = getToolbar().add(action);
        button.setOpaque(false);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        return button;
    }

    private void configureButton(AbstractButton button,
                                 Icon icon,
                                 Icon pressedIcon,
                                 String tooltip) {
        button.setIcon(icon);
        button.setPressedIcon(pressedIcon);
        button.setText(null);
        button.setToolTipText(tooltip);
    }

    private Icon loadIcon(String name) {
        // The path is absolute from the classpath root. If the image is missing, getResource
        // returns null and ImageIcon's constructor fails.
        return new ImageIcon(this.getClass().getResource("/ilog/views/maps/symbology/swing/images/" + name));
    }

    /**
     * This is called when displaying tree cell popup menu (on pop up trigger).
     */
    public void showSymbolMenu(MouseEvent e) {
        // The menu is rebuilt on every trigger, so actions added later also appear. Items share
        // each Action's enabled state.
        JPopupMenu menu = new JPopupMenu();

        int size = actionList.size();
        for (int i = 0; i < size; i++) {
            menu.add((Action) actionList.get(i));
        }
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * {@link Action} to add a symbol in the engine of the tree.
     *  
     */
    class AddSymbolAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public AddSymbolAction() {
            super(getString("SymbologyTreeView.addSymbol.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performAddSymbol();
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isAddSymbolAllowed(objects));
        }
    }

    /**
     * {@link Action} to add a group in the engine of the tree.
     *  
     */
    class AddGroupAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public AddGroupAction() {
            super(getString("SymbologyTreeView.addGroup.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performAddGroup();
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isAddGroupAllowed(objects));
        }
    }

    /**
     * {@link Action} to remove the selection of the tree.
     *  
     */
    class RemoveAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public RemoveAction() {
            super(getString("SymbologyTreeView.removeSymbolOrGroup.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performRemove();
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isRemoveAllowed(objects));
        }
    }

    /**
     * {@link Action} to edit the selection of the tree.
     *  
     */
    class EditAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public EditAction() {
            super(getString("SymbologyTreeView.editSymbolOrGroup.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performEdit();
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isEditAllowed(objects));
        }
    }

    /**
     * {@link Action} to duplicate the selection of the tree.
     *  
     */
    class DuplicateAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public DuplicateAction() {
            super(getString("SymbologyTreeView.duplicateSymbol.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performDuplicate();
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isDuplicateAllowed(objects));
        }
    }

    /**
     * {@link Action} to hide the selection of the tree.
     *  
     */
    class HideAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public HideAction() {
            super(getString("SymbologyTreeView.hideSymbolOrGroup.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performVisible(false);
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isHideAllowed(objects));
        }
    }

    /**
     * {@link Action} to show the selection of the tree.
     *  
     */
    class ShowAction
        extends AbstractAction
        implements SymbologyTreeSelectionListener {

        public ShowAction() {
            super(getString("SymbologyTreeView.showSymbolOrGroup.action"));
        }

        public void actionPerformed(ActionEvent e) {
            performVisible(true);
        }

        public void treeSelection(Object[] objects) {
            setEnabled(isShowAllowed(objects));
        }
    }

    /**
     * Special listener interface to handle selection in the view.
     *  
     */
    public interface SymbologyTreeSelectionListener {

        /**
         * Indicates that the view (tree) has received a selection.
         * 
         * @param objects
         *            The objects currently selected in the tree and engine.
         */
        public void treeSelection(Object[] objects);
    }

    /**
     * null when no tree model is set, and callers compare against it.
     */
    private Object getRootObject() {
        if (treeModel == null)
            return null;
        return treeModel.getRoot();
    }

    void refreshTree() {
        // Selection and expansion are captured before the tree model call and reapplied after it.
        TreePath[] selectionPaths = getTree().getSelectionPaths();
        TreePath[] expandedPaths = getExpandedPaths();
        IlvSymbolTreeModel treemodel =
            (IlvSymbolTreeModel) tree.getModel();
        if (treemodel != null) {
            treemodel.reload();
        }
        if (selectionPaths != null)
            getTree().setSelectionPaths(selectionPaths);
        if (expandedPaths != null)
            setExpandedPaths(expandedPaths);
    }

    /**
     * Returns the array of all expanded paths in the tree.
     *  
     */
    public TreePath[] getExpandedPaths() {
        IlvSymbolTreeModel treemodel =
            (IlvSymbolTreeModel) tree.getModel();
        if (treemodel == null)
            return null;
        Vector result = new Vector();
        // Without a tree model this returns null; with no expanded rows it returns an empty array.
        TreePath path = treemodel.getPath(null);
        Enumeration e = getTree().getExpandedDescendants(path);
        if (e != null) {
            while (e.hasMoreElements()) {
                result.addElement(e.nextElement());
            }
        }
        TreePath[] paths = new TreePath[result.size()];
        result.copyInto(paths);
        return paths;
    }

    /**
     * Sets the paths that should be expanded in the tree. This method attempts
     * to expand each paths one by one.
     *  
     */
    public void setExpandedPaths(TreePath[] paths) {
        if (paths == null)
            return;
        // Each path is tried on its own; a failure is ignored so the remaining paths still expand.
        for (int i = 0; i < paths.length; i++) {
            try {
                getTree().expandPath(paths[i]);
            } catch (Exception ex) {
            }
        }
    }

    private boolean isGroupOrRoot(Object o) {
        if (o == null)
            return false;
        // The root counts even though it is not a group in the model. null is never a group or the
        // root.
        if (o.equals(getRootObject())) {
            return true;
        }
        if (getModel() == null)
            return false;
        return GroupManagement.isGroup(getModel(), o);
    }

    /**
     * A null object, or a view without a model, is treated like a link, so every action skips it.
     */
    private boolean isNotLink(Object o) {
        if (o == null)
            return false;
        if (getModel() == null)
            return false;
        if (getModel().isLink(o))
            return false;
        return true;
    }

    // ---------------------------------------------------------------------
    // SYMBOL TREE DRAG'N'DROP SUPPORT
    // ---------------------------------------------------------------------

    static class TransferableTreePath implements Transferable {

        /**
         * The local object-reference MIME type hands the TreePath itself to the drop target within
         * the same JVM.
         */
        public static DataFlavor TREE_PATH_FLAVOR =
            new DataFlavor(
                "application/x-java-jvm-local-objectref",
                "Tree Path");

        DataFlavor[] flavors = { TREE_PATH_FLAVOR };
        TreePath path;

        public TransferableTreePath(TreePath tp) {
            this.path = tp;
        }

        public synchronized DataFlavor[] getTransferDataFlavors() {
            return flavors;
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            // Only the human-presentable name is compared, so any flavor named "Tree Path" is
            // accepted.
            return flavor.getHumanPresentableName().equals("Tree Path");
        }

        public synchronized Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException {
            if (isDataFlavorSupported(flavor)) {
                return (Object) path;
            } else {
                throw new UnsupportedFlavorException(flavor);
            }
        }
    }

    /**
     * The drop target object - all the hard work relating to the drop target is
     * done in this object
     *  
     */
    class TreeDropTarget implements DropTargetListener {
        /**
         * Constructor taking the JTree as an argument
         * @param tree JTree 
         */
        public TreeDropTarget(JTree tree) {
            // The DropTarget registers itself on the tree, which keeps this listener reachable.
            new DropTarget(tree, this);
        }

        /**
         * The cast holds because the only drop target is created on the view's tree, which is an
         * IlvAutoScrollingJTree.
         */
        private IlvAutoScrollingJTree getTree(DropTargetEvent e) {
            return (IlvAutoScrollingJTree) e
                .getDropTargetContext()
                .getComponent();
        }

        private TreePath getClosestPath(DropTargetDropEvent e) {
            Point location = e.getLocation();
            return getTree(e).getClosestPathForLocation(location.x, location.y);
        }

        private Object getTransferredObject(DropTargetDropEvent e)
            throws UnsupportedFlavorException,
                IOException {
            Transferable transferable = e.getTransferable();
            DataFlavor[] flavors = transferable.getTransferDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                if (transferable.isDataFlavorSupported(flavors[i])) {
                    Object transferredObject =
                        transferable.getTransferData(flavors[i]);
                    if (transferredObject != null)
                        return transferredObject;
                }
            }
            return null;
        }

        /* Drop Target Listener methods */
        public void dragEnter(DropTargetDragEvent e) {

        }

        public void dragOver(DropTargetDragEvent e) {
            DataFlavor[] flavors = e.getCurrentDataFlavors();
            for (int i = 0; i < flavors.length; i++) {
                // defensive action if something sneaks through
                if (!flavors[i].equals(TransferableTreePath.TREE_PATH_FLAVOR)) {
                    e.rejectDrag();
                    return;
                }
            }

            IlvAutoScrollingJTree tree = getTree(e);
            Point location = e.getLocation();
            TreePath path = tree.getClosestPathForLocation(location.x, location.y);
            // The closest row is highlighted, so a pointer below the last row highlights the last
            // row.
            if (path != null)
                tree.setDropCandidate(path.getLastPathComponent());
            else
                tree.setDropCandidate(null);
        }

        public void dragExit(DropTargetEvent e) {
        }

        public void dropActionChanged(DropTargetDragEvent e) {
        }

        public void drop(DropTargetDropEvent e) {
            // The row closest to the pointer is the target, as in dragOver.
            TreePath tree_path = getClosestPath(e);
            Object newParent = tree_path.getLastPathComponent();
            IlvAutoScrollingJTree tree = getTree(e);
            IlvSDMModel model = getModel();
            IlvSymbolTreeModel treeModel_ = (IlvSymbolTreeModel) tree.getModel();
            if (!treeModel_.getRoot().equals(newParent)
                && !GroupManagement.isGroup(model, newParent)) {
                newParent = treeModel_.getParent(newParent);
            }
            // The drop is rejected and the highlight cleared when, after one adjustment through
            // the tree model, the target is still neither the root nor a group.
            if (!treeModel_.getRoot().equals(newParent)
                && !GroupManagement.isGroup(model, newParent)) {
                tree.setDropCandidate(null);
                e.rejectDrop();
                return;
            }
            try {
                Object transferredObject = getTransferredObject(e);
                // Data that is not a tree path becomes a new symbol through the actions object at
                // coordinates 0, 0. A null result refuses the drop.
                if (!(transferredObject instanceof TreePath)) {
                    Object newSymbol = actions.dropSymbolAt(model, transferredObject,new Double(0), new Double(0));
                    if (newSymbol != null) {
                        tree.setDropCandidate(null);
                        e.dropComplete(true);
                    } else {
                        tree.setDropCandidate(null);
                        e.rejectDrop();
                    }
                    return;
                } else {
                    TreePath draggedPath = (TreePath)transferredObject;
                    // A node cannot be dropped on itself, on its own subtree or on its current
                    // parent. These tests use the row under the pointer.
                    if (draggedPath.isDescendant(tree_path)
                        || draggedPath.getParentPath().equals(tree_path)) {
                        tree.setDropCandidate(null);
                        e.rejectDrop();
                        return;
                    }

                    e.acceptDrop(e.getDropAction());
					Object obj = draggedPath.getLastPathComponent();
					// Expansion is saved before the move and restored after it.
					TreePath[] expandedPaths = getExpandedPaths();
					// A move is a remove followed by an add. A drop on the root adds with a null
					// parent.
					if (treeModel_.getRoot().equals(newParent)) {
						model.removeObject(obj);
						model.addObject(obj, null, null);
					}
					else {
						model.removeObject(obj);
						model.addObject(obj, newParent, null);
					}
					tree.makeVisible(treeModel_.getPath(obj));
					setExpandedPaths(expandedPaths);		
                }
                
                tree.setDropCandidate(null);
                e.dropComplete(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                tree.setDropCandidate(null);
                e.rejectDrop();
            }
        }
    }

    /**
     * The drag source class. This class does nothing interesting apart from
     * encapsulating the transferable
     */
    static class TreeDragSource implements DragSourceListener, DragGestureListener {
        DragSource dragSource;
        Transferable transferable;
        Object        draggedObject;
        JTree         tree;

        public TreeDragSource(JTree _tree, int actions) {
            tree = _tree;
            dragSource = new DragSource();
            dragSource.createDefaultDragGestureRecognizer(tree, actions, this);
        }

        public void dragGestureRecognized(DragGestureEvent e) {
            TreePath path = tree.getSelectionPath();
            // A path of length one is the root, which cannot be dragged. Only the first selected
            // path is used.
            if ((path == null) || (path.getPathCount() <= 1)) {
                // we can't drag the root
                return;
            }
            draggedObject = path.getLastPathComponent();
			// Also refuses when the last component is the model root.
			if (draggedObject.equals(tree.getModel().getRoot())) {
				// we can't drag the root
				return;
			}
            transferable = new TransferableTreePath(path);

            // The drag gets the standard move cursor.
            e.startDrag(DragSource.DefaultMoveDrop, transferable, this);

        }

        public void dragEnter(DragSourceDragEvent e) {
        }

        public void dragExit(DragSourceEvent e) {
        }

        public void dragOver(DragSourceDragEvent e) {
        }

        public void dropActionChanged(DragSourceDragEvent e) {
        }

        public void dragDropEnd(DragSourceDropEvent e) {
        }

    }

    String getString(String key) {
        // Strings come from the resources associated with this class, in the current locale.
        return IlvResourceUtil.getString(
            key,
            IlvSymbologyTreeView.class,
            IlvLocaleUtil.getCurrentLocale());
    }

}
