/*
 * Shows a manager's map data sources in a tree on the top left, an HTML list of the selected
 * source's insertion layers on the top right, and a property sheet for the selected source below.
 * Selecting a tree node makes that source current: the sheet is pointed at it, file editors get a
 * filter built from its extensions, the label is refreshed, and its insertion layer is revealed in
 * an attached layer tree. Each property edit made in the sheet then resets and restarts the
 * current source and redraws the manager. The tree's model and listeners come from the manager
 * given to setManager.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.maps.datasource.IlvFilePropertyEditor;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceNode;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.propertysheet.IlvMapStylePropertySheet;
import ilog.views.util.psheet.IlvPropertySheet;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * This panel controls data sources.
 * <p> This panel displays a list of all data sources registered in the
 * manager, on the top part.
 * On the bottom part, the property sheet for the currently selected data source
 * is displayed (if any).
 */
public class IlvDataSourcePanel
    extends JSplitPane
    implements PropertyChangeListener,
               TreeSelectionListener
{
    private JScrollPane treeScrollPane;
    private JScrollPane propertySheetScrollPane;
    private IlvMapDataSourceModel dataSourceModel;
    private IlvManager manager;
    private JPanel propertySheetPanel;
    /**
     * Created with the field so the constructor can register this panel as its selection listener
     * before wrapping it in a scroll pane.
     */
    private IlvDataSourceTree tree = new IlvDataSourceTree();
    private IlvPropertySheet propertySheet;    
    /**
     * Set by valueChanged and read by propertyChange; null while nothing is selected, so edits
     * then trigger no reload.
     */
    private IlvMapDataSource currentDataSource;
    private JScrollPane labelScrollPane;
    private JLabel descriptionLabel;
    /**
     * Optional; while null, revealInLayerTree returns without doing anything.
     */
    private IlvLayerTree layerTree;

    /**
     * Creates the panel.
     */
    public IlvDataSourcePanel() {
        super(JSplitPane.VERTICAL_SPLIT);
        tree.addTreeSelectionListener(this);
        treeScrollPane = new JScrollPane(tree);
        descriptionLabel = new JLabel();
        descriptionLabel.setVerticalTextPosition(JLabel.TOP);
        descriptionLabel.setHorizontalTextPosition(JLabel.CENTER);
        labelScrollPane = new JScrollPane(descriptionLabel);
        // The top half is itself split horizontally, with the data source tree on the left and the
        // layer description label on the right.
        setTopComponent(new JSplitPane(HORIZONTAL_SPLIT, treeScrollPane,
                                       labelScrollPane));
        propertySheetPanel = new JPanel(new BorderLayout());
        propertySheet = createPropertySheet();
        // Property edits on the sheet's target come back to propertyChange, which is how an edit
        // reloads the data source.
        propertySheet.addTargetPropertyChangeListener(this);
        propertySheetPanel.add(propertySheet, BorderLayout.CENTER);
        propertySheetScrollPane = new JScrollPane(propertySheetPanel);
        setBottomComponent(propertySheetScrollPane);
        setDividerLocation(100);
    }

    /**
     * Creates the property sheet used to edit the selected data source.
     */
    private IlvPropertySheet createPropertySheet() {
        return new IlvMapStylePropertySheet(null);
    }

    //////////////////////////////////////////////////////////////
    // listening the property sheet when it changes
    //////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent e) {
        // force reloading
        if (currentDataSource != null) {
            // The source is reset before start so that it rebuilds from the newly edited property
            // values. A failing start is only printed, and the redraw below still runs.
            currentDataSource.reset();
            try {
                currentDataSource.start();
            } catch (Exception e1) {
                 e1.printStackTrace();
            }
            // The manager is null until setManager is called; in that case nothing is redrawn.
            IlvManager m = getManager();
            if (m != null) {
                m.reDraw();
            }
        }
    }

    //////////////////////////////////////////////////////////////
    // Listening the tree selection
    //////////////////////////////////////////////////////////////

    @Override
    public void valueChanged(TreeSelectionEvent tse) {
        TreePath path = tse.getNewLeadSelectionPath();
        // A null lead path means the selection was cleared. The sheet loses its target, but the
        // label text and file filters keep their previous state.
        if (path == null) {
            currentDataSource = null;
            propertySheet.setTarget(null);
        } else {
            // Assumes every tree node is an IlvMapDataSourceNode whose user object is an
            // IlvMapDataSource; any other node type throws ClassCastException.
            IlvMapDataSource source = (IlvMapDataSource) ((IlvMapDataSourceNode)
                path.getLastPathComponent()).getUserObject();
            currentDataSource = source;
            propertySheet.setTarget(source);
            // Runs after setTarget, so getEditors is queried once the sheet already holds the new
            // source.
            updateFileFilters(source);
            updateDescriptionLabel(source);
            revealInLayerTree(source);
        }
    }

    /*
    * Reveal the selected data source insertion
    * layer (if any) in the layer panel tree, if any.
    */
    private void revealInLayerTree(IlvMapDataSource source) {
        // Each missing link (no insertion layer, no tree node, or no attached layer tree) ends the
        // method quietly.
        IlvMapLayer layer = source.getInsertionLayer();
        if (layer == null)
            return;
        DefaultMutableTreeNode node = layer.getNode();
        if (node == null)
            return;
        JTree layerTree = getLayerTree();
        if (layerTree == null)
            return;
        // The path runs from the root to the layer's node. makeVisible expands its ancestors
        // before the node is selected.
        TreePath path = new TreePath(node.getPath());
        layerTree.makeVisible(path);
        ((DefaultTreeSelectionModel)layerTree.getSelectionModel()).
                setSelectionPath(path);
    }

    private IlvLayerTree getLayerTree() {
        return layerTree;
    }

    /**
     * Attach this panel to a layer tree.
     * When a data source is selected, its insertion layer is revealed
     * in the attached layer tree.
     */
    public void setLayerTree(IlvLayerTree layerTree) {
        this.layerTree = layerTree;
    }

    private void updateDescriptionLabel(IlvMapDataSource source) {
        // This is HTML listing the insertion layers, or null when the source has none, which
        // leaves the label empty.
        String tooltip = IlvDataSourceTree.getDataSourceLabel(source);
        descriptionLabel.setText(tooltip);
    }

    private void updateFileFilters(final IlvMapDataSource source) {
        // With null extensions, the file editors keep whatever filters they already had.
        final String[] validExtentions = source.getValidExtentions();
        if (validExtentions == null)
            return;
        PropertyEditor[] editors = propertySheet.getEditors();
        for (int i = 0; i < editors.length; i++) {
            PropertyEditor editor = editors[i];
            if (editor instanceof IlvFilePropertyEditor) {
                IlvFilePropertyEditor fileEditor =
                    (IlvFilePropertyEditor) editor;
                // Directories are always accepted so the chooser can navigate. A file passes if
                // its name ends with any listed extension, and the test is case-sensitive; with
                // the extension "shp", "roads.shp" passes but "ROADS.SHP" does not.
                FileFilter f = new FileFilter() {
                    @Override
                    public boolean accept(File f) {
                        if (f.isDirectory())
                            return true;
                        for (int i = 0; i < validExtentions.length; i++)
                            if (f.getName().endsWith(validExtentions[i]))
                                return true;
                        return false;
                    }
                    @Override
                    public String getDescription() {
                        // The chooser shows the source's own description as the filter name.
                        return source.getDescription();
                    }
                };
                fileEditor.setFileFilters(new FileFilter[] {f});
            }
        }
    }

    /**
     * Sets the manager in which the data sources are defined.
     */
    public void setManager(IlvManager manager) {
        // Returning on the same manager avoids rebuilding the model and registering the tree's
        // listeners a second time.
        if (this.manager == manager)
            return;
        this.manager = manager;
        if (this.manager != null)
            dataSourceModel =
                IlvMapDataSourceProperty.GetMapDataSourceModel(manager);
        else
            dataSourceModel = null;
        // The model is set here even when it is null. tree.setManager then moves its listeners,
        // and for a non-null manager it sets the same model again.
        tree.setModel(dataSourceModel);
        tree.setManager(manager);
    }

    /**
     * Returns the manager in which the data sources are defined.
     */
    public IlvManager getManager() {
        return manager;
    }
}
