/*
 * Builds a Swing panel that shows a tree of feature groups and features read from an XML
 * description, and records for each feature which layer it should go on. Parsing creates Feature
 * nodes, and each one adds itself to the shared features vector that select-all, renumbering and
 * getSelectedFeatures scan. In simple mode a click toggles a feature between no layer and new
 * layer 1. When the more-layers box is ticked, a combo box instead assigns the selected feature to
 * a numbered new layer, a fresh new layer or an existing manager layer. renumberLayers keeps the
 * new-layer numbers compact and rebuilds the combo entries, and repaintTree redraws check marks
 * and fonts from those numbers.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManager;
import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvResourceUtil;
import ilog.views.util.swing.IlvJComboBox;
import ilog.views.util.swing.IlvSwingUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The <code>IlvFeatureSelectorPanel</code> displays a tree of features read
 * from an XML description and allows the user to select some of them.
 * For each feature it stores the layer the feature should be put on.
 */
public class IlvFeatureSelectorPanel extends JPanel
{
    ///////////////////////////////////////////////////////////////////////////////
    // Management of feature characteristics.
    ///////////////////////////////////////////////////////////////////////////////

    /**
     * Feature objects present in this panel.
     */
    public class Feature extends DefaultMutableTreeNode {
        /**
         * Each Feature constructor appends the node to the enclosing panel's features vector, so
         * that vector holds every group and leaf node built by the last parse, including those not
         * reached through the tree.
         */
        private final String featureName;
        private final String majorCode;
        private final String minorCode;
        
        /**
         * The layer choice of this feature: 0 when not selected, a positive
         * new layer number, or a negative code for an existing manager layer.
         */
        private int layerNum = 0;
        
        /**
         * Sets the layer number of this feature. Returns <code>true</code>
         * if the value changed.
         */
        public boolean setLayerNum(int value)  {
            // The boolean result lets callers such as layerChoiceChanged repaint only when the
            // stored choice really changed.
            if (layerNum != value) {
                layerNum = value;
                return true;
            }
            else
                return false;
        }
        
        /**
         * Return the value of the <code>layerNum</code> attribute of this feature.
         */
        public int getLayerNum() { return layerNum; }

        /**
         * Return the name of this feature.
         */
        public String getName() { return featureName; }

        /**
         * Returns the index of the layer choice of this feature. A negative
         * layer number represents -100 minus the position of the manager
         * layer after the new layer entries.
         */
        public int getLayerIndex() {
            // Maps the stored number to a position in layerComboModel, whose order is the blank
            // entry, then layerCount new-layer entries, then the create-new-layer entry, then the
            // manager layers. For example, with layerCount 2 the first manager layer is stored as
            // -101, and -(100 - 101) + 2 + 1 gives index 4. Zero and positive numbers already
            // equal their index.
            int index = getLayerNum();
            if (index < 0)
                index = -(100 + index) + layerCount + 1;
            return index;
        }

        /**
         * Creates a new feature with the given name and codes.
         */
        Feature(String name, String majorCode, String minorCode) {
            // Registration happens here rather than in the parser, so any Feature created after
            // setFeatures resets the vector lands in it.
            if (features == null)
                features = new Vector();
            features.add(this);
            featureName = name;
            this.majorCode = majorCode;
            this.minorCode = minorCode;
        }
        
        /**
         * Creates a new feature with the given name and codes.
         */
        Feature(String name, String majorCode) {
            // Group nodes are built through this form, so their minor code is "-1".
            this(name, majorCode, "-1");
        }

        /**
         * Returns <code>true</code> if this feature has a layer of its own.
         */
        boolean hasLayer() { return getLayerNum() != 0; }
        
        /**
         * Returns <code>true</code> if this feature has a parent layer.
         */
        boolean hasParentLayer() {
            // Only the direct parent is checked, so a leaf under a group with a layer reports true
            // but a deeper descendant would not. getLayerIndex is non-zero exactly when the
            // parent's layerNum is non-zero.
            TreeNode parent = getParent();
            return (parent instanceof Feature) &&
                   (((Feature)parent).getLayerIndex() != 0);
        }

        /**
         * Returns <code>true</code> if one of the children of this feature
         * has a layer.
         */
        boolean hasSelectedChild() {
            // Only direct children are examined, and each is cast to Feature, so the tree must
            // contain only Feature nodes below a group.
            for (int i = 0; i < getChildCount(); i++) {
                Feature feature = (Feature)getChildAt(i);
                if (feature.hasLayer())
                    return true;
            }
            return false;
        }

        public String toString() {
            String label = "";
            // The suffix only appears in advanced mode and reads the entry text from
            // layerComboModel. Own layer shows as " [entry]", a parent's layer as " (entry)", and
            // a selected child as " (*)", checked in that order.
            if (moreLayers) { // Advanced layout
                if (hasLayer())
                    label = " [" + layerComboModel.getElementAt(getLayerIndex()) + "]";
                else if (hasParentLayer())
                    label = " (" + layerComboModel.getElementAt(((Feature)getParent()).getLayerIndex()) + ")";
                else if (hasSelectedChild())
                    label = " (*)";
            }
            return featureName + label;
        }

        /**
         * Gets the major Code of this feature.
         */
        public String getMajorCode() { return majorCode; }

        /**
         * Gets the minor Code of this feature.
         */
       public String getMinorCode() { return minorCode; }
    }

    /**
     * A class that implements the Icon interface to paint CheckBoxs
     * nodes.
     *
     */
    public static class CheckBoxIcon implements Icon {
        /**
         * checked decides whether the mark is drawn. enabled picks its colour: red when the
         * feature has its own layer, the shadow colour when the mark only reflects a parent or
         * child.
         */
        boolean   checked;
        boolean   enabled = false;

        /**
         * Creates a new unchecked CheckBoxIcon.
         */
        CheckBoxIcon() {
            checked = false;
        }
        
        /** 
         * Sets the checked status for the Icon.
         */
        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /** 
         * Sets the enabled status for the Icon.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Returns the size of the control.
         */
        protected int getControlSize() { return 13; }

        /**
         * Draws the Icon
         */
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The colour is set after the box is drawn and before the mark, so drawCheckMark
            // paints with red or controlShadow rather than the box colours.
            int controlSize = getControlSize();
            drawBox(g, x, y, controlSize, controlSize);
            if (enabled) {
                g.setColor(Color.red);
            } else {
                g.setColor(SystemColor.controlShadow);
            }
            if (checked) {
                drawCheckMark(g, x, y);
            }
        }

        private void drawBox(Graphics g, int x, int y, int w, int h) {
            // drawBox works in coordinates relative to the icon's corner and translates back at
            // the end, so the Graphics origin is unchanged for the caller and for drawCheckMark,
            // which uses absolute coordinates.
            g.translate(x,y);

            g.setColor(SystemColor.controlDkShadow);
            g.drawRect(0, 0, w-2, h-2);

            g.setColor(SystemColor.controlHighlight);
            g.drawRect(1, 1, w-2, h-2);

            g.setColor(SystemColor.control);
            g.drawLine(   0, h-1,   1, h-2);
            g.drawLine(w-1,   0, w-2,   1);

            g.translate(-x,-y);
        }
        private void drawCheckMark(Graphics g, int x, int y) {
            int controlSize = getControlSize();
            // With the size of 13 this fills a 2 by 5 bar at (x+3, y+5), then draws two parallel
            // diagonals from (x+9, y+3) to (x+5, y+7) and from (x+9, y+4) to (x+5, y+8), giving a
            // thick tick.
            g.fillRect(x + 3, y + 5, 2, controlSize-8);
            g.drawLine(x + (controlSize-4), y+3, x+5, y+(controlSize-6));
            g.drawLine(x + (controlSize-4), y+4, x+5, y+(controlSize-5));
        }
        /**
         * The icon is a square whose side comes from getControlSize, so a subclass overriding that
         * method resizes both the box and the mark.
         */
        public int getIconWidth()  { return getControlSize(); }
        public int getIconHeight() { return getControlSize(); }
    }  //  end CheckBoxIcon

    //////////////////////////////////////////////////////////////////////////////
    // END Feature section
    //////////////////////////////////////////////////////////////////////////////

    private JPanel contentPanel = new JPanel();
    JTree tree;
    DefaultMutableTreeNode rootNode;
    /**
     * Shared list of every Feature node, scanned by select-all, deselect-all, renumberLayers and
     * getSelectedFeatures. It is replaced on each setFeatures call.
     */
    Vector features;
    /**
     * Shared by the combo box and Feature.toString, which reads entry texts from it by layer
     * index, so its order must match getLayerIndex.
     */
    DefaultComboBoxModel layerComboModel = new DefaultComboBoxModel();
    /**
     * Set while refreshLayerChoices rebuilds the model, so the item events fired by removing and
     * adding entries are ignored by layerChoiceChanged.
     */
    private boolean updatingLayers = false;

    private TitledBorder titledBorder;
    private JPanel layerPanel = new JPanel();
    private JCheckBox moreLayersCheckBox = new JCheckBox();
    private BorderLayout borderLayout = new BorderLayout();
    private JComboBox layerComboBox = new IlvJComboBox();
    private JLabel layerLabel = new JLabel();

    /**
     * True when the more-layers box is ticked. It switches click handling off in treeClicked and
     * adds layer suffixes in Feature.toString.
     */
    boolean moreLayers = false;

    /**
     * Derived from the tree font in initComponents and used by both renderers: bold for an own
     * layer, bold italic for an inherited one, italic for a partial selection.
     */
    Font selectedFont;
    Font partialFont;
    Font inheritedFont;

    private final IlvManager manager;
    /**
     * May be null, in which case feature names are shown as read from the XML.
     */
    private final String localeSuffix;

    /**
     * Constructs a new <code>IlvFeatureSelectorPanel</code>.
     */
    public IlvFeatureSelectorPanel(IlvManager manager,
                                   String feature) {
        this(manager, feature, null);
    }
    
    /**
     * Constructs a new <code>IlvFeatureSelectorPanel</code>.
     * @param manager The manager where features are added.
     * @param feature The file containing the feature hierarchy.
     * @param localeSuffix If non <code>null</code>, the panel
     * looks in the specified resource bundle for localized feature
     * names.  The resource bundle that will be used must be named as
     * follows: "IlvFeatureSelectorPanel"+localeSuffix, where
     * localeSuffix is the string passed in this constructor. For each
     * feature, the panel looks for a string named
     * "Ilv"+localeSuffix+"Feature."+feature name without
     * space.
     */
    public IlvFeatureSelectorPanel(IlvManager manager,
                                   String feature,
                                   String localeSuffix) {
        this.manager = manager;
        this.localeSuffix = localeSuffix;
        
        // Fields such as manager must be assigned before this call, because building the GUI reads
        // the manager's layers.
        setFeatures(feature);
    }

    /**
     * Sets the features to be displayed.
     * @param stream The stream containing the feature hierarchy.
     * The file is parsed as an XML file. The layout of the file is as follows:
     * <br><code>
     * &lt;?xml version="1.0" encoding='ISO-8859-1'?&gt;<br>
     * &lt;Feature Name="Feature"&gt;<br>
     *  &nbsp;&lt;Group name="category"&gt;<br>
     *  &nbsp;&nbsp;&lt;Feature name="name" id="minorCode" /&gt;<br>
     *  &nbsp;&nbsp;&lt;Feature .../&gt;<br>
     *  &nbsp;&lt;/Group&gt;<br>
     *  &nbsp;&lt;Group ...&gt; ... &lt;/Group&gt;<br>
     * &lt;/Feature&gt;<br>
     * </code>
     */
    public void setFeatures(InputStream stream) {
        // The vector is reset before parsing so only the new Feature nodes register in it.
        // parseFeatures closes the given stream.
        features = new Vector();
        rootNode = parseFeatures(new DefaultMutableTreeNode(), stream);
        refreshFeatures();
    }

    /**
     * Sets the features to be displayed.
     * @param feature The name of the file containing the feature hierarchy.
     * @see ilog.views.maps.beans.IlvFeatureSelectorPanel#setFeatures(java.io.InputStream)
     */
    public void setFeatures(String feature) {
        features = new Vector();
        rootNode = readFeatures(feature);
        refreshFeatures();
    }

    /**
     * Recreate pieces of the GUI associated to features.
     */
    void refreshFeatures() {
        // The first call builds the tree and the whole GUI. Later calls only swap the tree model,
        // which keeps the listeners and renderer installed on the existing tree.
        if (tree == null) {
            tree = new JTree(rootNode);
            try {
                initComponents();
            } catch (Exception exception) {
                new IlvExceptionMessage
                    (exception,
                     IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                          "IlvFeatureSelectorPanel.CannotInitializeGUI"));
            }
        } else {
            DefaultTreeModel treeModel = new DefaultTreeModel(rootNode);
            tree.setModel(treeModel);
            // Each top-level group is expanded so its features are visible right after a reload.
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                TreePath treePath =
                    new TreePath(treeModel.getPathToRoot(rootNode.getChildAt(i)));
                tree.expandPath(treePath);
            }
            // Every feature's layer choice is cleared, so a reload always starts with nothing
            // selected.
            if (features != null) {
                int featureCount = features.size();
                for (int i = 0; i < featureCount; i++) {
                    ((Feature)features.get(i)).setLayerNum(0);
                }
            }
            repaintTree();
        }
    }

    /**
     * Return a camel-case version of a string, for example
     * "Camel-case version" is converted to "CamelCaseVersion".
     */
    static String toCamelCase(String name) {
        // Example: for "Camel-case version", the letters of "Camel" are copied, '-' sets
        // afterSpace so 'c' becomes 'C', and the space does the same for 'v', giving
        // "CamelCaseVersion". The first letter keeps its case, so "road network" gives
        // "roadNetwork".
        boolean afterSpace = false;
        StringBuffer buffer = new StringBuffer(name);
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < buffer.length(); i++) {
            char c = buffer.charAt(i);
            if (Character.isSpaceChar(c))
                afterSpace = true;
            else
            if (Character.isLetterOrDigit(c)) {
                if (afterSpace)
                    result.append(Character.toUpperCase(c));
                else
                    result.append(c);
                afterSpace = false;
            } else // Remove other characters
                afterSpace = true;
        }
        return result.toString();
    }

    /**
     * Returns the JTree associated to this panel.
     */
    public JTree getTree() {
        return tree;
    }

    private void initComponents() throws Exception {
        titledBorder =
            new TitledBorder(BorderFactory.
                             createTitledBorder(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                                                     "IlvFeatureSelectorPanel.FeatureChoice")));
        // Layout
        setLayout(new BorderLayout());
        // The combo entries are built before the fonts are derived. That works because the
        // renderer reads the font fields only when it paints.
        refreshLayerChoices();
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        // A toggle count of 0 keeps clicks from expanding or collapsing nodes, so clicks only
        // reach treeClicked.
        tree.setToggleClickCount(0);
        
        tree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                // Clicks are ignored while the panel is disabled. treeClicked itself also ignores
                // them in advanced mode.
                if (isEnabled()) {
                    treeClicked(event);
                }
            }
        });
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        layerComboBox.setRenderer(new DefaultListCellRenderer() {
                public Component getListCellRendererComponent(JList list,
                                                              Object o,
                                                              int index,
                                                              boolean isSelected,
                                                              boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, o, index, isSelected, cellHasFocus);
                    // Entries up to layerCount, including the blank entry and the closed box's
                    // display (index -1), use the bold italic font. The create-new-layer entry
                    // uses italic, and manager layers use bold.
                    if (index <= layerCount) {
                        setFont(inheritedFont);
                    }
                    else
                    if (index == layerCount + 1) {
                        setFont(partialFont);
                    }
                    else {
                        setFont(selectedFont);
                    }
                    return this;
                }
            });
        selectedFont = tree.getFont().deriveFont(Font.BOLD);
        partialFont = tree.getFont().deriveFont(Font.ITALIC);
        inheritedFont = tree.getFont().deriveFont(Font.BOLD | Font.ITALIC);
        
        // Cell renderer
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            // A single icon instance is reconfigured for each cell just before that cell is
            // painted, so no per-node icon state is kept.
            CheckBoxIcon checkBoxIcon = new CheckBoxIcon();
            {
                setLeafIcon(null);
                setClosedIcon(null);
                setOpenIcon(null);
            }
            public Component getTreeCellRendererComponent(JTree tree,
                                                          Object value,
                                                          boolean selected,
                                                          boolean expanded,
                                                          boolean leaf,
                                                          int row,
                                                          boolean hasFocus) {
                // The displayed text is the localized name, not Feature.toString, so the layer
                // suffixes never show in the tree cells.
                String text = value.toString();
                if (value instanceof Feature)
                    text = getLocalizedFeatureName(((Feature)value).getName(),
                                                   localeSuffix);
                super.getTreeCellRendererComponent(tree, text, selected, expanded,
                                                   leaf, row, hasFocus);
                if (value instanceof Feature) {
                    Feature feature = (Feature)value;
                    Font normalFont = IlvFeatureSelectorPanel.this.tree.getFont().deriveFont(Font.PLAIN);
                    // The order matters: an own layer wins over a parent's layer, which wins over
                    // a selected child. Only the first case draws a red mark.
                    if  (feature.hasLayer()) {
                        setFont(selectedFont);
                        checkBoxIcon.setEnabled(true);
                        checkBoxIcon.setChecked(true);
                    } else if (feature.hasParentLayer()) {
                        setFont(inheritedFont);
                        checkBoxIcon.setEnabled(false);
                        checkBoxIcon.setChecked(true);
                    } else if (feature.hasSelectedChild()) {
                        setFont(partialFont);
                        checkBoxIcon.setEnabled(false);
                        checkBoxIcon.setChecked(true);
                    } else {
                        setFont(normalFont);
                        checkBoxIcon.setEnabled(false);
                        checkBoxIcon.setChecked(false);
                    }
                    setIcon(checkBoxIcon);
                }
                return this;
            }
        };
        tree.setCellRenderer(renderer);
        renderer.setLeafIcon(null);
        
        // Dynamics
        tree.addTreeSelectionListener(new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent event) {
                    treeSelectionChanged(event);
                }
            });

        // Bottom panel
        this.setBorder(titledBorder);
        moreLayersCheckBox.setText(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                                        "IlvFeatureSelectorPanel.MoreLayerChoice"));
        moreLayersCheckBox.
            addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent event) {
                        moreLayersToggled(event);
                    }
                });        
        contentPanel.setLayout(borderLayout);
        layerComboBox.setEnabled(false);
        layerComboBox.setEnabled(false);
        layerComboBox.setBorder(null);
        layerComboBox.setModel(layerComboModel);
        layerComboBox.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent event) {
                    layerChoiceChanged(event);
                }
            });
        layerLabel.setText(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                                "IlvFeatureSelectorPanel.PutOnLayer"));
        layerPanel.setVisible(false);
        layerPanel.add(layerLabel, null);
        layerPanel.add(layerComboBox, null);
        contentPanel.add(moreLayersCheckBox, BorderLayout.NORTH);
        contentPanel.add(layerPanel, BorderLayout.SOUTH);
        JPanel panel = new JPanel();
        JButton selectAllButton =
            new JButton(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                             "IlvFeatureSelectorPanel.SelectAll"));
        selectAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    // Only non-leaf nodes, that is groups with children, get new layer 1. Their
                    // leaves then show as inherited through hasParentLayer.
                    int featureCount = features.size();
                    for (int i = 0; i < featureCount; i++) {
                        Feature feature = (Feature)features.get(i);
                        if (!feature.isLeaf())
                            feature.setLayerNum(1);
                    }
                    tree.repaint();
                    // Listeners on the tree are told of the change through the "selectAllFeatures"
                    // property, which goes from false to true here and from true to false for
                    // deselect.
                    tree.firePropertyChange("selectAllFeatures", false, true);
                }
            });
        JButton unselectAllButton =
            new JButton(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                             "IlvFeatureSelectorPanel.DeselectAll"));
        unselectAllButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    int featureCount = features.size();
                    for (int i = 0; i < featureCount; i++)
                        ((Feature)features.get(i)).setLayerNum(0);
                    tree.repaint();
                    tree.firePropertyChange("selectAllFeatures", true, false);
                }
            });
        panel.add(selectAllButton);
        panel.add(unselectAllButton);
        add(panel, BorderLayout.SOUTH);
        add(new JScrollPane(tree), BorderLayout.CENTER);
    }

    int layerCount = 0;
    /**
     * Builds the entries in the order getLayerIndex expects. When exactly one new layer is in use
     * it is shown as a single unnumbered entry instead of "1".
     */
    private void refreshLayerChoices() {
        updatingLayers = true;
        layerComboModel.removeAllElements();
        layerComboModel.addElement(" ");
        // With layerCount 0 no new-layer entry is added, so the create-new-layer entry sits at
        // index 1, which is layerCount + 1.
        if (layerCount != 1) {
            for (int i = 0; i < layerCount; i++) {
                layerComboModel.addElement
                    (IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                          "IlvFeatureSelectorPanel.NewLayerIndex") + (i + 1));
            }
        }
        else {
            layerComboModel.
                addElement(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                                "IlvFeatureSelectorPanel.NewLayer"));
        }
        layerComboModel.
            addElement(IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                            "IlvFeatureSelectorPanel.CreateNewLayer"));
        if (manager != null) {
            // This local count of manager layers shadows the layerCount field only inside this
            // block.
            int layerCount = manager.getLayersCount();
            for (int i = 0; i < layerCount; i++) {
                layerComboModel.addElement(manager.getManagerLayer(i).getName());
            }
        }
        // updatingLayers is cleared only after the model is reinstalled, so every event fired
        // during the rebuild is skipped.
        layerComboBox.setModel(layerComboModel);
        updatingLayers = false;
    }

    /**
     * Returns the localized version of a feature name.
     * @param featureName The name of the feature to localized.
     * @param localeSuffix If not <code>null</code>, the localized name
     * is searched using this suffix. The resource bundle that will be
     * used must be named as follows:
     * "IlvFeatureSelectorPanel"+localeSuffix, where localeSuffix is
     * the string passed in this method. For each feature, the panel
     * looks for a string named
     * "Ilv"+localeSuffix+"Feature."+feature name without
     * space.
     */
    public static String getLocalizedFeatureName(String featureName,
                                                 String localeSuffix) {
        // With a suffix such as "Fr" and the name "Road network", the key looked up is
        // "IlvFrFeature.roadNetwork" in the bundle "IlvFeatureSelectorPanelFr".
        String result = featureName;
        if (localeSuffix != null) {
            String resourceBundleName =
                "IlvFeatureSelectorPanel"+localeSuffix;
            String camelCase = toCamelCase(result);
            result = IlvResourceUtil.getSafeString("Ilv"+localeSuffix+
                                                   "Feature."+
                                                   camelCase,
                                                   resourceBundleName,
                                                   IlvFeatureSelectorPanel.class,
                                                   IlvSwingUtil.getDefaultLocale());
        }
        return result;
    }
                                                 
    private Feature getSelectedFeature() {
        TreePath selectionPath = tree.getSelectionPath();
        if (selectionPath != null)
            return (Feature)selectionPath.getLastPathComponent();
        return null;
    }

    void treeSelectionChanged(TreeSelectionEvent event) {
        Feature feature = getSelectedFeature();
        if (feature != null) {
            // Setting the index fires an item event, and layerChoiceChanged then sees the value
            // the feature already holds. The nodeChanged call makes the model refresh its root
            // node.
            layerComboBox.setSelectedIndex(feature.getLayerIndex());
            layerComboBox.setEnabled(true);
            ((DefaultTreeModel)tree.getModel()).nodeChanged(rootNode);
        }
        else
            layerComboBox.setEnabled(false);
    }

    void layerChoiceChanged(ItemEvent event) {
        int selectedIndex = layerComboBox.getSelectedIndex();
        if (updatingLayers)
            return ;
        Feature feature = getSelectedFeature();
        if (feature != null) {
            boolean changed = false;
            // Indices past the create-new-layer entry are manager layers, stored as layerCount + 1
            // - index - 100. For example, index 4 with layerCount 2 gives -101. This code does not
            // depend on how new layers are later renumbered.
            if (selectedIndex > layerCount + 1) {
                changed = feature.setLayerNum(layerCount + 1 - selectedIndex - 100);
            }
            else
            if (selectedIndex == layerCount + 1) {
                // Choosing create-new-layer assigns the next free number. Renumbering then
                // rebuilds the entries, and selecting the feature's number makes the combo show
                // the new layer's own entry instead of the create entry.
                changed = feature.setLayerNum(layerCount + 1);
                renumberLayers();
                layerComboBox.setSelectedIndex(feature.getLayerNum());
            }
            else {
                changed = feature.setLayerNum(selectedIndex);
            }
            // Clearing a feature may leave a gap in the new-layer numbers, so they are compacted
            // and the entries rebuilt.
            if (selectedIndex == 0)
                renumberLayers();
            if (changed) {
                // The tree repaint is deferred until the combo's current event has finished,
                // because repaintTree reinstalls the tree UI.
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            repaintTree();
                        }
                    });
            }
        }
    }

    /**
     * Returns the set of selected features.
     */
    public Feature[] getSelectedFeatures() {
        // Returns null both before any features exist and when none has a layer. Leaves that only
        // inherit a group's layer are not included.
        if (features == null)
            return null;
        int featureCount = features.size();
        Vector selection = new Vector();
        for (int i = 0; i < featureCount; i++) {
            Feature feature = (Feature)features.get(i);
            if (feature.getLayerNum() != 0)
                selection.add(feature);
        }
        if (selection.size() == 0)
            return null;
        return (Feature[])selection.toArray
            (new Feature[selection.size()]);
    }

    /**
     * Selects all the available features.
     */
    public void selectAllFeatures() {
        // Same rule as the select-all button: only groups with children get new layer 1. The tree
        // is not repainted here.
        int featureCount = features.size();
        for (int i = 0; i < featureCount; i++) {
            Feature feature = (Feature)features.get(i);
            if (!feature.isLeaf())
                feature.setLayerNum(1);
        }
    }

    /**
     * Numbers are reassigned in order of first appearance in the features vector, and negative
     * manager-layer codes are left unchanged. Example: layer numbers [3, 0, 1, 3, -101] collect
     * [3, 1], so layerCount becomes 2 and the numbers become [1, 0, 2, 1, -101].
     */
    private void renumberLayers() {
        int featureCount = features.size();
        Vector layers = new Vector();
        for (int i = 0; i < featureCount; i++) {
            int layerNum = ((Feature)features.get(i)).getLayerNum();
            if (layerNum > 0) {
                Integer layer = new Integer(layerNum);
                if (!layers.contains(layer))
                    layers.add(layer);
            }
        }
        layerCount = layers.size();
        for (int i = 0; i < featureCount; i++) {
            Feature feature = (Feature)features.get(i);
            int layerNum = feature.getLayerNum();
            if (layerNum > 0)
                feature.setLayerNum(layers.indexOf(new Integer(layerNum)) + 1);
        }
        refreshLayerChoices();
    }

    /*
     *  The layout of the file containing the features is as follows:
     *
     *     <?xml version="1.0" encoding='ISO-8859-1'?>
     *     <Feature Name="Feature">
     *      <Group name="category">
     *       <Feature name="name" id="minorCode" />
     *       <Feature .../>
     *      </Group>
     *      <Group ...> ... </Group>
     *     </Feature>
     */
    private DefaultMutableTreeNode readFeatures(String resource) {
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();
        if (resource == null)
            return rootNode;
        // The name is looked up first as a class-path resource, then as a file path. If neither is
        // found, an empty root is returned.
        InputStream stream =
            getClass().getClassLoader().getResourceAsStream(resource);
        
        if (stream == null) {
            try {
                stream = new FileInputStream(resource);
            }
            catch (FileNotFoundException exception) {
                stream = null;
            }
        }
        if (stream == null)
            return rootNode;
        return parseFeatures(rootNode, stream);
    }

    DefaultMutableTreeNode parseFeatures(DefaultMutableTreeNode rootNode, 
                                         InputStream stream) {
        if (stream == null)
            return rootNode;
        try {
            try {
                // Validation is off, so the file needs no DTD. Any parse error is reported through
                // IlvExceptionMessage, and the root is returned with the groups added so far.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setValidating(false);
                // Do not resolve external entities.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setExpandEntityReferences(false);
                
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc = builder.parse(stream);
                
                // Group elements are collected from anywhere in the document, so the enclosing
                // element's own attributes are never read.
                NodeList allGroups = doc.getElementsByTagName("Group");
                
                int groupCount = allGroups.getLength();
                
                for (int i = 0; i < groupCount; i++) {
                    Node currentGroup = allGroups.item(i);
                    NamedNodeMap currentGroupMap = currentGroup.getAttributes();
                    Node categoryNode = (Node)currentGroupMap.getNamedItem("name");
            
                    // Groups become Feature nodes too, with a major code of " ", so they can carry
                    // a layer choice of their own.
                    DefaultMutableTreeNode group =
                        new Feature(categoryNode.getNodeValue(), " ");
                    NodeList featureChildren = currentGroup.getChildNodes();
                    for (int j = 0; j < featureChildren.getLength(); j++) {
                        Node currentFeature = featureChildren.item(j);
                        NamedNodeMap attrs = currentFeature.getAttributes();
                        if (attrs != null) {
                            // Skip non-element nodes such as text and comments.
                            Node nameNode = (Node)attrs.getNamedItem("name");
                            Node idNode = (Node)attrs.getNamedItem("id");
                            String featureName = nameNode.getNodeValue();
                            
                            // Each element child becomes a leaf whose "id" attribute is its minor
                            // code and whose major code is empty. A missing "name" or "id"
                            // attribute ends parsing through the outer catch.
                            Feature f = new Feature(featureName, "",
                                                    idNode.getNodeValue());
                            group.add(f);
                        }
                    }
                    rootNode.add(group);
                }
            }
            finally {
                // The stream is closed whether parsing succeeded or not, including streams passed
                // to setFeatures(InputStream).
                stream.close();
            }
        }
        catch (Exception exception) {
            new IlvExceptionMessage
                (exception,
                 IlvMapUtil.getString(IlvFeatureSelectorPanel.class,
                                      "IlvFeatureSelectorPanel.CannotReadFeatures"));
        }
        return rootNode;
    }
    
    void repaintTree() {
        TreePath path = tree.getSelectionPath();
        // updateUI reinstalls the tree's UI delegate so rows are laid out again with the new fonts
        // and icons. The saved selection path is restored afterwards.
        tree.updateUI();
        if (path != null)
            tree.setSelectionPath(path);
    }

    void treeClicked(MouseEvent event) {
        if (moreLayers)
            return ;
        // A single click on any node, group or leaf, toggles between no layer and new layer 1.
        // Renumbering then recomputes layerCount.
        TreePath t = tree.getPathForLocation(event.getX(), event.getY());
        if (t != null && event.getClickCount() == 1) {
            Feature path = (Feature)t.getLastPathComponent();
            if (path.getLayerNum() == 0)
                path.setLayerNum(1);
            else
                path.setLayerNum(0);
            renumberLayers();
            repaintTree();
        }
    }

    void moreLayersToggled(ActionEvent event) {
        // The combo panel is shown only in advanced mode. The repaint refreshes the tree for the
        // changed mode.
        moreLayers = moreLayersCheckBox.isSelected();
        if (moreLayers) {
            layerPanel.setVisible(true);
        }
        else {
            layerPanel.setVisible(false);
        }
        repaintTree();
    }
}
