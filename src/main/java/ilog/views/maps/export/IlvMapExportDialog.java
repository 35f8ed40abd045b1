/*
 * Lets the user pick a vector exporter, a raster exporter, a longitude/latitude rectangle and a
 * set of layers, then passes them to an IlvMapExportManager. The layer tree shown is a deep copy
 * of the view's map layer tree, so ticking boxes never changes the view's own tree, and ticking a
 * node ticks its whole subtree. The Export and Cancel buttons belong to a JOptionPane used as
 * content pane, and its value-change events decide whether the dialog hides. A failed export
 * writes a placeholder value instead of closing. Every setVisible(true) rebuilds the coordinate
 * panel, clears that value and reloads the tree copy.
 */
package ilog.views.maps.export;

import ilog.views.IlvManagerView;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvLayerTree;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.beans.IlvMapLayerTreeNode;
import ilog.views.maps.beans.TreeEditionEvent;
import ilog.views.maps.beans.TreeEditionListener;
import ilog.views.maps.beans.editor.IlvCoordinatePanelFactory;
import ilog.views.util.swing.IlvJComboBox;

import java.awt.BorderLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A dialog box that shows the elements that might be exported.
 * @see IlvMapExportManager
 */
public class IlvMapExportDialog extends JDialog {

    /**
     * Compared with equals against the option pane's value in the listener built by the
     * constructor.
     */
    private static final String exportOptionLabel = IlvMapUtil.getString(
        IlvMapExportDialog.class, 
        "IlvMapExportDialog.ExportOption");

    private static final String cancelOptionLabel = IlvMapUtil.getString(
        IlvMapExportDialog.class, 
        "IlvMapExportDialog.CancelOption");

    /**
     * Never shown as a button; it is only written as the pane's value to mean that no decision is
     * pending.
     */
    private static final String resetOptionLabel = IlvMapUtil.getString(
        IlvMapExportDialog.class, 
        "IlvMapExportDialog.ResetOption");

    /**
     * Added first to both combos; later checks find this exact instance by identity with ==.
     */
    private static final String doNotExportOptionLabel = IlvMapUtil
        .getString(IlvMapExportDialog.class,
                   "IlvMapExportDialog.DoNotExportOption");

    /**
     * Supplies the manager whose layer tree model and display preferences the dialog reads, and
     * the frame that owns the dialog.
     */
    private IlvManagerView managerView;
    /**
     * Created on the first export and reused; exporters and region are set again on every export.
     */
    private IlvMapExportManager exportManager;

    // main Panel
    private JPanel mainPanel;
    // north panel: coordinates and exporters
    private JPanel settingsPanel;
    /**
     * Replaced by a new instance on each show (see setVisible); performExport reads the bounds
     * from whichever instance is current.
     */
    private IlvCoordinatePanelFactory.CoordRectangleInputPanel coordRectanglePanel;
    private JComboBox vectorialExporterCombo = new IlvJComboBox();;
    private JComboBox rasterExporterCombo = new IlvJComboBox();;

    /**
     * Shows the copied model, never the view's own model.
     */
    private IlvLayerTree layerTree = null;

    /**
     * Creates a new instance of IlvMapExportDialog.  
     */
    public IlvMapExportDialog(IlvManagerView view) throws HeadlessException {
        // Owner is the frame that contains the view, or Swing's shared root frame when there is
        // none.
        super(JOptionPane.getFrameForComponent(view));
        managerView = view;
        // Must run before the option pane is built, because it creates mainPanel.
        buildComponents();

        // With a custom options array, the pane sets its value to the label string of the clicked
        // button, which the listener below matches.
        final JOptionPane optionPane = new JOptionPane(
            mainPanel, 
            JOptionPane.PLAIN_MESSAGE, 
            JOptionPane.OK_CANCEL_OPTION, 
            null, 
            new String[] {exportOptionLabel, cancelOptionLabel});

        // resetDialogValue casts the content pane back to JOptionPane, so the content pane must
        // stay this option pane.
        setContentPane(optionPane);

        // handle window-closing
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent we) {
                    // Goes through the overridden setVisible(false), which passes straight to
                    // JDialog.
                    setVisible(false);
                    super.windowClosing(we);
                }
            });

        // Handle a "property-changed" events from the JoptionPane
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    String prop = e.getPropertyName();

                    // Events while hidden are ignored, including the reset that setVisible(true)
                    // performs before the dialog appears.
                    if (isVisible() 
                        && (e.getSource() == optionPane)
                        && prop.equals(JOptionPane.VALUE_PROPERTY)) {

                        int closingResult = 0;

                        // performExport shows its own error message and returns false when no
                        // exporter is chosen or no layer is ticked.
                        if (optionPane.getValue().equals(exportOptionLabel)) {
                            // perform export
                            boolean exportOK = performExport();
                            // The placeholder value means the dialog stays open; resetDialogValue
                            // writes it and fires a nested value event, and that event does
                            // nothing in either branch.
                            if (!(optionPane.getValue().equals(resetOptionLabel))) {
                                // on failure only the buttons are re-armed: the user's checks stay
                                if (exportOK)
                                    setVisible(false);
                                else
                                    resetDialogValue();
                            }
                        }
                        else if (!(optionPane.getValue().equals(resetOptionLabel))) {
                            // Cancel hides the dialog; the next setVisible(true) clears the value
                            // again.
                            setVisible(false);
                        }
                    }
                }
            });

        setTitle(IlvMapUtil.getString(
            IlvMapExportDialog.class, 
            "IlvMapExportDialog.Title"));
        // The WindowAdapter above handles window closing, and it only hides the dialog.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

        // setVisible(true) packs again after it swaps the coordinate panel.
        pack();
    }

    /**
     * Builds the coordinate panel, the two exporter rows and the scrollable layer tree, and wires
     * their listeners; the tree copy is loaded here once and again on every show.
     */
    private void buildComponents() {
        mainPanel = new JPanel(new BorderLayout(5, 5));

        // North Panel: coordinates
        settingsPanel = new JPanel(new BorderLayout(5, 5));
        // The coordinate formatter from the manager's display preferences controls how the panel's
        // bound fields are shown.
        IlvDisplayPreferences prefs = 
            IlvDisplayPreferencesProperty.GetDisplayPreferences(managerView.getManager());
        coordRectanglePanel = IlvCoordinatePanelFactory.createCoordRectangleInputPanel(managerView, prefs.getCoordinateFormatter()); 
        // Radian bounds covering the whole globe: latitude ±π/2 and longitude ±π, with latitude
        // passed first.
        coordRectanglePanel.setLatLonMax(Math.PI / 2, Math.PI);
        coordRectanglePanel.setLatLonMin(-Math.PI / 2, -Math.PI);

        // exporter combo boxes
        vectorialExporterCombo.addItem(doNotExportOptionLabel);
        // Because the placeholder is the first item in both combos, a combo holding only it means
        // "do not export" for that kind.
        rasterExporterCombo.addItem(doNotExportOptionLabel);

        final JButton vectorialSettingsBtn =new JButton(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.VectorialSettingsButton"));
        // Stays disabled until a real exporter is selected; ExporterChangeListener enables it and
        // relabels it.
        vectorialSettingsBtn.setEnabled(false);
        vectorialExporterCombo.addItemListener(new ExporterChangeListener(
            vectorialSettingsBtn));
        vectorialSettingsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox combo = vectorialExporterCombo;
                IlvMapExportManager.IlvMapExporter exporter = 
                    (IlvMapExportManager.IlvMapExporter) combo.getSelectedItem();
                // Reachable only while the button is enabled, which means an exporter is selected,
                // so the cast holds.
                exporter.showConfigurationDialog(IlvMapExportDialog.this);
            }
        });

        final JButton rasterSettingsBtn = new JButton(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.RasterSettingsButton"));
        rasterSettingsBtn.setEnabled(false);
        rasterSettingsBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JComboBox combo = rasterExporterCombo;
                IlvMapExportManager.IlvMapExporter exporter = (IlvMapExportManager.IlvMapExporter) combo
                    .getSelectedItem();
                exporter.showConfigurationDialog(IlvMapExportDialog.this);
            }

        });
        // Same wiring as the vector row: selecting an exporter enables and relabels the raster
        // settings button.
        rasterExporterCombo.addItemListener(new ExporterChangeListener(
            rasterSettingsBtn));

        String label = IlvMapUtil.getString(
            IlvMapExportDialog.class, 
            "IlvMapExportDialog.VectorExporterLabel");

        // Row layout: label at the leading edge, combo stretching in the middle, settings button
        // at the trailing edge.
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel(label), BorderLayout.BEFORE_LINE_BEGINS );
        panel.add(vectorialExporterCombo, BorderLayout.CENTER);
        panel.add(vectorialSettingsBtn, BorderLayout.AFTER_LINE_ENDS );

        label = IlvMapUtil.getString(
            IlvMapExportDialog.class, 
            "IlvMapExportDialog.RasterExporterLabel");
        JPanel rasterPanel = new JPanel(new BorderLayout(5, 5));
        rasterPanel.add(new JLabel(label), BorderLayout.BEFORE_LINE_BEGINS);
        rasterPanel.add(rasterExporterCombo, BorderLayout.CENTER);
        rasterPanel.add(rasterSettingsBtn, BorderLayout.AFTER_LINE_ENDS);

        // setVisible later removes this panel from the NORTH slot and adds a fresh one there.
        settingsPanel.add(coordRectanglePanel, BorderLayout.NORTH);
        settingsPanel.add(panel, BorderLayout.CENTER);
        settingsPanel.add(rasterPanel, BorderLayout.SOUTH);
        
        // main Panel
        mainPanel.add(settingsPanel, BorderLayout.NORTH);

        // center panel: the layer tree
        layerTree = new IlvLayerTree();
        // Dragging is off, so nodes in the copy cannot be rearranged.
        layerTree.setAllowDrag(false);
        layerTree.addTreeEditionListener(new TreeEditionListener() {
                public boolean editionPerformed(TreeEditionEvent event) {
                    // 3: check state of a node changed
                    if (event.getType() == 3) {
                        // The last component of the start path is the node whose box was toggled.
                        final IlvMapLayerTreeNode startNode = (IlvMapLayerTreeNode) event
                            .getStartPath().getLastPathComponent();
                        // Gives every descendant the same state, so ticking a group selects every
                        // layer below it; collectCheckedLayers later reads these flags node by
                        // node.
                        setSubtreeChecked(startNode, event.isSelected());
                        // Repaints so the changed check marks of descendants are redrawn.
                        layerTree.repaint();
                    }
                    return true;
                }

                // Pre-order recursion whose depth equals the subtree depth.
                void setSubtreeChecked(IlvMapLayerTreeNode node, boolean b) {
                    node.setChecked(b);
                    for (int i = 0; i < node.getChildCount(); i++) {
                        setSubtreeChecked((IlvMapLayerTreeNode) node.getChildAt(i), b);
                    }
                }
            });

        JScrollPane scrollPane = new JScrollPane(layerTree);
        mainPanel.add(scrollPane, BorderLayout.CENTER);
        // layerTree must exist before this call; setVisible(true) repeats it.
        loadLayerTreeModel();

        // Borders, tooltips, etc...
        scrollPane.setBorder(new TitledBorder(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.LayerTreeTitle")));
        coordRectanglePanel.setBorder(new TitledBorder(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.CoordPanelTitleBorder")));
        vectorialExporterCombo.setToolTipText(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.VectorialComboToolTip"));
        String rasterComboToolTip = "IlvMapExportDialog.RasterComboToolTip.";
        rasterComboToolTip = IlvMapUtil.getString(IlvMapExportDialog.class, rasterComboToolTip);
        // The code treats a result equal to the key itself as a missing entry.
        if ("IlvMapExportDialog.RasterComboToolTip.".equals(rasterComboToolTip)) {
            // key not found: fall back to the key without the trailing dot
            rasterComboToolTip = IlvMapUtil.getString(
                IlvMapExportDialog.class,
                "IlvMapExportDialog.RasterComboToolTip");
        }
        rasterExporterCombo.setToolTipText(rasterComboToolTip);
        vectorialSettingsBtn.setToolTipText(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.VectorialButtonToolTip"));
        rasterSettingsBtn.setToolTipText(IlvMapUtil.getString(
            IlvMapExportDialog.class,
            "IlvMapExportDialog.RasterButtonToolTip"));
        
    }
    
    /** Internal copy of the original model tree*/
    IlvMapLayerTreeNode copyNodeTree(IlvMapLayerTreeNode node) {
        // Only the user object and the children are carried over; the copies share the layer
        // objects but hold their own check states.
        IlvMapLayerTreeNode result = new IlvMapLayerTreeNode((Object) null);
        result.setUserObject(node.getUserObject());
        for (int i = 0; i < node.getChildCount(); i++) {
            result.add(copyNodeTree((IlvMapLayerTreeNode)node.getChildAt(i)));
        }
        return result;
    }

    /** Internal copy of the original model */
    private void loadLayerTreeModel() {
        DefaultTreeModel origModel =
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(managerView
                                                         .getManager());

        // Perform a deep copy of the tree
        IlvMapLayerTreeModel newModel = new IlvMapLayerTreeModel();
        // The original root is cast to IlvMapLayerTreeNode, so the view's model must be built from
        // such nodes.
        newModel.setRoot(copyNodeTree((IlvMapLayerTreeNode) origModel.getRoot()));
            
        layerTree.setModel(newModel);
        // fully expand the copy
        for (int i = 0; i < layerTree.getRowCount(); i++) {
            layerTree.expandRow(i);
        }
    }
    
    
    /**
     * Gets the user settings and calls 
     * IlvMapExportManager#exportMapLayers
     * @see IlvMapExportManager#exportMapLayers(IlvMapLayer[])
     */
    private boolean performExport() {
        // The manager persists, so exporters and region set below overwrite those from the
        // previous run.
        if (exportManager == null) {
            exportManager = new IlvMapExportManager();
        }

        // Stays true only when both combos show the placeholder.
        boolean noExporter = true;

        // vector exporter
        if (vectorialExporterCombo.getSelectedItem() == doNotExportOptionLabel) {
            exportManager.setVectorialExporter(null);
        } else {
            exportManager
                .setVectorialExporter((IlvMapExportManager.IlvMapExporter) vectorialExporterCombo
                                      .getSelectedItem());
            noExporter = false;
        }

        // raster exporter
        if (rasterExporterCombo.getSelectedItem() == doNotExportOptionLabel) {
            exportManager.setRasterExporter(null);
        } else {
            exportManager
                .setRasterExporter((IlvMapExportManager.IlvMapExporter) rasterExporterCombo
                                   .getSelectedItem());
            noExporter = false;
        }

        // The manager builds x = lonMin, width = lonMax − lonMin, y = min(latMin, latMax) and
        // height = |latMax − latMin|; the default bounds give width 2π and height π.
        exportManager.setExportRegion(coordRectanglePanel.getLonMin(),
                                      coordRectanglePanel.getLatMin(), coordRectanglePanel.getLonMax(),
                                      coordRectanglePanel.getLatMax());

        // perform the export
        if (noExporter) {
            // Exporters and region are already set on the manager at this point; returning false
            // keeps the dialog open.
            JOptionPane.showMessageDialog(this, IlvMapUtil.getString(
                IlvMapExportDialog.class,
                "IlvMapExportDialog.NoExporter"),
                IlvMapUtil.getString(
                    IlvMapExportDialog.class,
                    "IlvMapExportDialog.ErrorTitle"
                ), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        ArrayList al = new ArrayList();
        // Walks the copied tree, so only boxes ticked in this dialog count.
        collectCheckedLayers((IlvMapLayerTreeNode) layerTree.getModel()
                             .getRoot(), al);
        // Nodes whose user object is not an IlvMapLayer add nothing, so ticks on such nodes alone
        // still end here.
        if (al.size() == 0) {
            JOptionPane.showMessageDialog(this, IlvMapUtil.getString(
                IlvMapExportDialog.class,
                "IlvMapExportDialog.NoLayer"),
                IlvMapUtil.getString(
                    IlvMapExportDialog.class,
                    "IlvMapExportDialog.ErrorTitle"
                ), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Layers go in depth-first order without duplicates; true is returned once exportMapLayers
        // returns.
        exportManager.exportMapLayers((IlvMapLayer[]) al.toArray(new IlvMapLayer[0]));
        return true;
    }
    
    /**
     * Pre-order walk; list.contains uses equals, so a layer reached through two nodes is added
     * once.
     */
    void collectCheckedLayers(IlvMapLayerTreeNode node, ArrayList list) {
        Object obj = ((DefaultMutableTreeNode) node).getUserObject();
        if ((obj instanceof IlvMapLayer) && node.isChecked()) {
            IlvMapLayer layer = (IlvMapLayer) obj;
            if (!list.contains(layer)) {
                list.add((layer));
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            collectCheckedLayers((IlvMapLayerTreeNode) node.getChildAt(i), list);
        }
    }


    /**
     * Registers an exporter that exports the user selections as vectors.
     * @see IlvMapExportManager.IlvMapExporter
     */
    public void registerVectorExporter(IlvMapExportManager.IlvMapExporter exporter) {
        // The combo displays the exporter through its toString.
        vectorialExporterCombo.addItem(exporter);
    }
    

    /**
     * Registers an exporter that exports the user selections as an raster image.
     * @see IlvMapExportManager.IlvMapExporter
     */
    public void registerRasterExporter(IlvMapExportManager.IlvMapExporter exporter) {
        rasterExporterCombo.addItem(exporter);
    }
    

    /**
     * Unregisters the specified export filter as a vector exporter 
     * @see #registerVectorExporter 
     */
    public void unregisterVectorExporter(IlvMapExportManager.IlvMapExporter exporter) {
        // Uses the combo's removeItem, which looks for the entry that equals the exporter.
        vectorialExporterCombo.removeItem(exporter);
    }


    /**
     * Unregisters the specified export filter as a raster exporter 
     * @see #registerRasterExporter 
     */
    public void unregisterRasterExporter(IlvMapExportManager.IlvMapExporter exporter) {
        rasterExporterCombo.removeItem(exporter);
    }


    /**
     * Initialize the result of the Dialog
     */
    private void resetDialogValue() {
        // faking the dialog result, so that we don't close the dialog
        ((JOptionPane)getContentPane()).setValue(resetOptionLabel);
    }

    /**
     * Keeps a settings button in step with its combo: enabled and relabelled from the selected
     * exporter, and restored to its first text and tooltip when the placeholder is selected.
     */
    private static final class ExporterChangeListener implements ItemListener {
        private final JButton button;
        private final String originalText;
        private final String originalToolTip;

        private ExporterChangeListener(JButton btn) {
            this.button = btn;
            // Text and tooltip as they were when the listener was built; they are restored when
            // the placeholder is chosen.
            this.originalText = button.getText();
            this.originalToolTip = button.getToolTipText();
        }

        public void itemStateChanged(ItemEvent e) {
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // only the latter is handled.
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            // Identity test against the placeholder instance added to both combos.
            if (e.getItem() == doNotExportOptionLabel) {
                button.setText(originalText);
                button.setToolTipText(originalToolTip);
                button.setEnabled(false);
            } else {
                IlvMapExportManager.IlvMapExporter exporter = 
                    (IlvMapExportManager.IlvMapExporter) e.getItem();
                button.setEnabled(true);
                // The button text comes from the exporter's getSettingsLabel and the tooltip from
                // its getDialogTitle.
                button.setText(exporter.getSettingsLabel());
                button.setToolTipText(exporter.getDialogTitle());
            }
        }
    }



    /**
     * Refreshes the coordinate panel, the dialog value and the tree copy each time the dialog is
     * shown; hiding passes straight to JDialog.
     */
    public void setVisible(boolean b) {
        if (b) {
            // updating the unit panels
            IlvCoordinatePanelFactory.CoordRectangleInputPanel coordRectanglePanel_old = this.coordRectanglePanel;
            // Preferences are read again, so a formatter changed since the last show takes effect.
            IlvDisplayPreferences prefs = 
                IlvDisplayPreferencesProperty.GetDisplayPreferences(managerView.getManager()); 
            this.coordRectanglePanel = IlvCoordinatePanelFactory.createCoordRectangleInputPanel(managerView, prefs.getCoordinateFormatter());
            // Null only if no panel was built yet; buildComponents normally sets one.
            if (coordRectanglePanel_old != null) {
                settingsPanel.remove(coordRectanglePanel_old);
                // Keeps the user's last rectangle on the new panel; latitude is passed first.
                this.coordRectanglePanel.setLatLonMax(coordRectanglePanel_old.getLatMax(), coordRectanglePanel_old.getLonMax());
                this.coordRectanglePanel.setLatLonMin(coordRectanglePanel_old.getLatMin(), coordRectanglePanel_old.getLonMin());
            }
            settingsPanel.add(this.coordRectanglePanel, BorderLayout.NORTH);
            // Packs again because the NORTH component was replaced.
            pack();
        
            // reset result value
            resetDialogValue();

            // update tree model
            loadLayerTreeModel();
        }

        // Runs after the refresh, so the dialog appears with the updated contents.
        super.setVisible(b);
    }
}
