package ilog.views.maps.beans;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvLinkImage;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.event.InteractorChangedEvent;
import ilog.views.event.InteractorListener;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.graphic.IlvPointArray;
import ilog.views.interactor.IlvLinkImageFactory;
import ilog.views.interactor.IlvMakeLinkInteractor;
import ilog.views.interactor.IlvMakePolyPointsInteractor;
import ilog.views.interactor.IlvMakePolylineInteractor;
import ilog.views.interactor.IlvPermanentInteractorInterface;
import ilog.views.interactor.IlvPolyPointsObjectFactory;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.linkconnector.IlvCenterLinkConnector;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.editor.IlvLabelAttributePropertyEditor;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceNode;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.graphic.IlvMapCompositeLink;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.IlvMapSelectionFactory;
import ilog.views.maps.graphic.style.IlvLinkStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.maps.propertysheet.IlvMapStylePropertySheet;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.swing.IlvPopupMenuManager;
import ilog.views.util.IlvImageUtil;
import ilog.views.util.swing.IlvSwingUtil;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.event.TreeModelEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * A tool bar containing a set of buttons that allow a user to create
 * graphical annotations in a manager view.
 * <p>
 * The tool bar is used together with an {@link IlvMapAnnotationProperty}
 * on the manager that is displayed in the view.
 */
public class IlvMapAnnotationToolBar
    extends JToolBar
{

    /**
     * Constant representing the index of the polyline button.
     * @see ilog.views.maps.beans.IlvMapAnnotationToolBar.ToolBarButton
     */
    public static final int POLYLINE_BUTTON = 0;
    /**
     * Constant representing the index of the polygon button.
     * @see ilog.views.maps.beans.IlvMapAnnotationToolBar.ToolBarButton
     */
    public static final int POLYGON_BUTTON  = 1;
    /**
     * Constant representing the index of the point button.
     * @see ilog.views.maps.beans.IlvMapAnnotationToolBar.ToolBarButton
     */
    public static final int POINT_BUTTON    = 2;
    /**
     * Constant representing the index of the link button.
     * @see ilog.views.maps.beans.IlvMapAnnotationToolBar.ToolBarButton
     */
    public static final int LINK_BUTTON    = 3;

    /**
     * Keys are joined with DOT into bundle keys, e.g. RESOURCE_PREFIX, POLYLINE_KEY and ICON_KEY
     * give "IlvMapAnnotationToolBar.Polyline.Icon".
     */
    private static final String RESOURCE_PREFIX =
        "IlvMapAnnotationToolBar";
    private static final String DELETE_KEY =
        "AnnotationDelete";
    private static final String NEW_STYLE_KEY =
        "NewStyle";
    private static final String ANNOTATION_PROPERTY_KEY =
        "AnnotationProperty";
    private static final String ANNOTATION_STYLE_KEY =
        "AnnotationStyle";
    private static final String STYLE_DIALOG_KEY =
        ANNOTATION_STYLE_KEY;
    private static final String ASK_EXTENDED_STRING_KEY =
        "AskForExtendedString";
    private static final String ASK_STRING_KEY =
        "AskForString";
    private static final String ASK_STRINGS_KEY =
        "AskForStrings";
    private static final String SPACE =
        " ";
    private static final String CANCEL_KEY =
        "Cancel";
    private static final String CLOSED_KEY =
        "closed";
    /**
     * Shared by every tool bar in the JVM and post-incremented, so successive copied data sources
     * get the suffixes " 1", " 2" and so on.
     */
    private static int          dataSourceCounter =
        1;
    private static final String EDIT_LABEL_KEY =
        "EditLabel";
    private static final String EMPTY =
        "";
    private static final String EXT_ANNOTATION_PROPERTY_KEY =
        "ExtendedAnnotationProperty";
    private static final String ICON_KEY =
        "Icon";
    private static final String LAYER_NAME_KEY =
        "LayerName";
    /**
     * Shared like dataSourceCounter; it numbers the insertion layers of copied data sources
     * separately.
     */
    private static int          layerCounter =
        1;
    /**
     * The label editor treats an attribute holding exactly this string as having no text.
     */
    private static final String NULL_MARKER =
        "__ null __";
    private static final String OK_KEY =
        "OK";
    private static final String OUT_OF_RANGE_KEY =
        "OutOfRangeMessage";
    private static final String DOT =
        ".";
    /**
     * These four keys are also the annotation types: they select the data source in the annotation
     * model and the resource keys for each button and layer name.
     */
    private static final String LINK_KEY =
        "Link";
    private static final String POINT_KEY =
        "Point";
    private static final String POLYGON_KEY =
        "Polygon";
    private static final String POLYLINE_KEY =
        "Polyline";
    private static final String TOOL_TIP_KEY =
        "ToolTip";

    /**
     * The name of the property holding the label for an annotation.
     */
    public static String        ANNOTATION_PROPERTY_NAME =
        getResourceString(RESOURCE_PREFIX,
                          ANNOTATION_PROPERTY_KEY);
    /**
     * The name of the property holding the extended label for an annotation.
     */
    public static String        EXT_ANNOTATION_PROPERTY_NAME =
        getResourceString(RESOURCE_PREFIX,
                          EXT_ANNOTATION_PROPERTY_KEY);

    /**
     * Every ToolBarButton added through addImpl, so that setView can pass the new view to all of
     * them.
     */
    private ArrayList        toolBarButtons = new ArrayList();
    /**
     * The same instance is returned as minimum, preferred and maximum size of every button, so
     * changing it in place resizes all buttons.
     */
    private Dimension           buttonSize;
    private boolean             checking;
    private MakePointInteractor        pointInteractor;
    private IlvMakePolylineInteractor        polygonInteractor;
    private IlvMakePolylineInteractor        polylineInteractor;
    private IlvMakeLinkInteractor linkInteractor;
    private NamedPropertyListener namedPropertyListener;
    private TreeModelListener   treeModelListener;
    private IlvManagerView      view;
    private JPopupMenu          popupMenu;

    private JTextArea           extendedTextArea;
    private JTextField          textField;
    private JDialog             dialog;
    private JButton             cancelButton;
    /**
     * Written by the OK and Cancel listeners and read once the modal dialog has returned.
     */
    private boolean             okPressed;
    /**
     * Factories are built at field initialization, which runs before the constructor body, so
     * buildToolBar can hand them to the interactors.
     */
    private FactoryForPoint     pointFactory = new FactoryForPoint();
    private FactoryForLink      linkFactory = new FactoryForLink();
    private FactoryForPolygon   polygonFactory = new FactoryForPolygon();
    private FactoryForPolyline  polylineFactory = new FactoryForPolyline();


    /**
     * Adds a graphic as an annotation to the manager.
     *
     * @param graphic An annotation {@link ilog.views.IlvGraphic}.
     * @param text1 The text displayed with the graphic.
     * @param text2 An additional text.
     */
    public void addAnnotation(IlvGraphic graphic,
                              String text1,
                              String text2)
    {
        // Passing two texts makes registerAnnotation skip the input dialog.
        registerAnnotation(graphic, new String[] {text1, text2});
    }

    /**
     * Puts an annotation graphic into the data source for its type, shares the layer style,
     * attaches the two texts and a popup menu, then relabels. Graphics that are not
     * AnnotationGraphic are ignored.
     */
    private void registerAnnotation(IlvGraphic graphic,
                                    String[] texts)
    {
        // Work only for AnnotationGraphic i.e. IlvMapGraphic
        if (!(graphic instanceof AnnotationGraphic))
            return;

        AnnotationGraphic agraphic = (AnnotationGraphic)graphic;
        String atype = agraphic.getAnnotationType();

        // First get the data source
        IlvManager  manager = getView().getManager();
        // Requires a view, and an annotation model on its manager; one data source exists per
        // annotation type.
        IlvMapAnnotationModel annotationModel =
            IlvMapAnnotationProperty.GetMapAnnotationModel(manager);
        IlvGraphicLayerDataSource aDataSource =
            annotationModel.getDataSource(manager, atype);
        // Set the grapher mode on the data source and configure its insertion layer
        aDataSource.setGrapherMode(isGrapherMode());
        // Annotations must stay movable in their layer after creation.
        aDataSource.getInsertionLayer().setAllowingMoveObjects(true);
        // Layer name comes from a key such as "IlvMapAnnotationToolBar.Polyline.LayerName".
        String layerName = getResourceString(RESOURCE_PREFIX,
                                             atype,
                                             LAYER_NAME_KEY);
        aDataSource.getInsertionLayer().setName(layerName);
        // Add the graphic to the data source
        aDataSource.add(graphic,
                        IlvCoordinateSystemProperty.GetCoordinateSystem(manager));

        // Share the style between the insertion layer and the new graphic
        IlvMapStyle style = aDataSource.getInsertionLayer().getStyle();
        // The first graphic of a type gives its style to the layer; later graphics take the layer
        // style, so all annotations of one type share one style object and editing it in place
        // changes them all.
        if (style == null)
        {
            // Use the style of the graphic for the insertion layer
            style = (IlvMapStyle)agraphic.getStyle();
            // The first attribute name of the model becomes the label attribute, so the first text
            // is what the labeler shows.
            style.setAttributeInfo(IlvMapAnnotationModel.info);
            String attribut = IlvMapAnnotationModel.info.getAttributeName(0);
            style.setLabelAttribute(attribut);
            aDataSource.getInsertionLayer().setStyle(style);
        }
        else
        {
            // Use the style of the insertion layer
            agraphic.setStyle(style);
        }

        // Set the current insertion layer
        manager.setInsertionLayer(aDataSource.getInsertionLayer().getManagerLayer().getIndex());

        // With null or fewer than two texts the dialog is shown with its Cancel button hidden.
        String[] strings;
        if (texts != null && texts.length >= 2)
            // use given texts
            strings = new String[] {texts[0], texts[1]};
        else
            // Ask for  texts to show
            strings = showAskDialog(null, null, true);

        // Prepare the attribute property for the graphic
        IlvFeatureAttributeProperty prop;
        // With no texts two null attributes are still stored, so the property always has the two
        // entries that the label editor reads.
        if (strings == null)
            prop =
                new IlvFeatureAttributeProperty(IlvMapAnnotationModel.info,
                                                new IlvFeatureAttribute[]
                                                {new IlvStringAttribute((String)null),
                                                 new IlvStringAttribute((String)null)});
        else
            prop =
                new IlvFeatureAttributeProperty(IlvMapAnnotationModel.info,
                                                new IlvFeatureAttribute[]
                                                {new IlvStringAttribute(strings[0]),
                                                 new IlvStringAttribute(strings[1])});

        // Attach the texts to the graphic
        graphic.setNamedProperty(prop);

        // Set the popup menu for the graphic
        graphic.setPopupMenu(getPopupMenu());

        // Set the editable property of the graphic
        IlvMapSelectionFactory.setEditable(graphic, true);

        // Labeling runs only when texts are present; the layer is added to the labeler each time
        // it runs.
        if (strings != null)
        {
            // perform the labeling
            IlvMapLabeler labeler =
                IlvMapLabelerProperty.GetMapLabeler(getView().getManager());
            // Make sure the labeler is linked to our view
            labeler.setView(getView());
            
            // Do the labeling only if needed
            String label = aDataSource.getInsertionLayer().getStyle().getLabelAttribute();
            // A layer style set to NO_LABELING is never handed to the labeler.
            if (!IlvLabelAttributePropertyEditor.NO_LABELING.equals(label))
            {
                labeler.addLayer(aDataSource.getInsertionLayer());
                labeler.performLabeling();
            }
        }
    }

    // -----------------------------------------------------------------
    // Helper methods on annotation graphics
    // -----------------------------------------------------------------
    static IlvGraphicLayerDataSource findDataSourceOf(IlvGraphic graphic)
    {
        // Graphics outside a manager, or nested in a bag that is not the top one, have no data
        // source here.
        IlvGraphicBag gb = graphic.getTopLevelGraphicBag();
        if (! (gb instanceof IlvManager))
            return null;

        IlvManager manager = (IlvManager)gb;

        // Get datasources
        Enumeration e =
            IlvMapDataSourceProperty.GetMapDataSourceModel(manager).getEnumeration();
        // Linear scan over every graphic of every graphic layer data source, compared by identity;
        // the first match wins.
        while (e.hasMoreElements())
        {
            IlvMapDataSourceNode dsNode =
                (IlvMapDataSourceNode)e.nextElement();
            Object obj = dsNode.getUserObject();
            // For all this data sources
            if (obj instanceof IlvGraphicLayerDataSource)
            {
                IlvGraphicLayerDataSource dataSource =
                    (IlvGraphicLayerDataSource)obj;
                // Scan the graphics that they have reference
                for (int i = 0; i < dataSource.size(); i++)
                    // Return the first data source that contains this graphic
                    if (dataSource.get(i) == graphic)
                        return dataSource;
            }
        }
        // Not found
        return null;
    }

    /**
     * An annotation here is a map graphic whose style has both a label attribute and attribute
     * info, is not set to a no-label value, and whose first text is neither null nor empty.
     */
    static boolean isAnnotation(IlvGraphic graphic)
    {
        IlvMapStyle gs = null;
        if (graphic instanceof IlvMapGraphic)
            gs = ((IlvMapGraphic)graphic).getStyle();
        if (gs == null)
            return false;
        if (gs.getLabelAttribute() == null)
            return false;
        if (gs.getAttributeInfo() == null)
            return false;

        // No NO_LABEL or NO_LABEL_AVAILABLE
        String lAtt = gs.getLabelAttribute();
        if (lAtt != null && IlvLabelAttributePropertyEditor.NO_LABELING.equals(lAtt) ||
            IlvLabelAttributePropertyEditor.NO_LABEL_AVAILABLE.equals(lAtt))
            return false;

        // Assumes the attribute property, when present, holds an IlvStringAttribute under
        // ANNOTATION_PROPERTY_NAME.
        IlvFeatureAttributeProperty p = (IlvFeatureAttributeProperty)graphic.getNamedProperty("__IlvAttributeProperty");
        if (p != null)
        {
            // There is a feature attributes property
            // If the label is not null this is an annotation
            String label =
                ((IlvStringAttribute)p.getValue(ANNOTATION_PROPERTY_NAME)).getString();
            if (label != null && ! EMPTY.equals(label))
                return true;
        }
        return false;
    }

    // Performs the labeling again if the graphic is a labeled annotation
    // or if editLabel is set
    static void updateAnnotation(IlvGraphic graphic, boolean editLabel)
    {

        // Called from every geometry change of the annotation classes below so labels follow the
        // shape; editLabel forces relabeling even for unlabeled graphics.
        if (isAnnotation(graphic) || editLabel)
        {
            // The top level graphic bag is expected to be the manager
            // where the annotation has been added
            IlvGraphicBag gb = graphic.getTopLevelGraphicBag();
            if (! (gb instanceof IlvManager))
                return; // nothing possible

            IlvManager manager = (IlvManager)gb;
            // Perform labeling for this manager
            performLabeling(manager);
        }
    }

    /**
     * Does nothing for a null manager or when the manager carries no labeler property or no
     * labeler; the property is read, never created.
     */
    static void performLabeling(IlvManager manager)
    {
        if (manager == null)
            return;
        // perform the labeling
        IlvMapLabelerProperty p =
            (IlvMapLabelerProperty)manager.getNamedProperty("__IlvMapLabelerProperty");
        if (p != null)
        {
            IlvMapLabeler l = p.getMapLabeler();
            if (l != null)
            {
                l.performLabeling();
            }
        }
    }
    // -----------------------------------------------------------------
    // Helper methods to get the resources strings
    // -----------------------------------------------------------------
    static String getResourceString(String key)
    {
        return getResourceString(RESOURCE_PREFIX, key);
    }

    /**
     * Builds "prefix.key", e.g. "IlvMapAnnotationToolBar.AnnotationDelete".
     */
    static String getResourceString(String prefix, String key) {
        return IlvMapUtil.getString(IlvMapAnnotationToolBar.class,
                                    prefix+DOT+key);
    }

    /**
     * Builds "prefix.begin.end", e.g. "IlvMapAnnotationToolBar.Point.ToolTip".
     */
    static String getResourceString(String prefix, String beginKey, String endKey) {
        return IlvMapUtil.getString(IlvMapAnnotationToolBar.class,
                                    prefix+DOT+beginKey+DOT+endKey);
    }

    /**
     * Constructs a new <CODE>IlvMapAnnotationToolBar</CODE>.
     *
     */
    public IlvMapAnnotationToolBar() {
        // configure the button prefered size
        setButtonSize(new Dimension(26, 26));
        // buildToolBar creates the interactors and buttons that setGrapherMode, setPermanent and
        // getButton rely on, so it must run first.
        buildToolBar();
        treeModelListener = new TreeModelListener();
    }

    /**
     * Displays a dialog in which a user can enter a string.
     *
     * @param caption The initial text of the text component in the dialog.
     */
    public String askForString(String caption)
    {
        String title =
            getResourceString(RESOURCE_PREFIX, ASK_STRING_KEY);
        // JOptionPane returns null when the user cancels or closes the dialog.
        return (String)JOptionPane.showInputDialog(getView(), // anchor
                                                   title, // message
                                                   title,
                                                   JOptionPane.QUESTION_MESSAGE,
                                                   null, // no icon
                                                   null, // no possibilities
                                                   caption);
    }

    /**
     * Displays a dialog in which a user can enter two strings.
     *
     * @param caption The initial text of the first text component in the dialog.
     * @param extendedCaption The initial text of the second text component in the dialog.
     *
     * @return an array of two strings entered, or <code>null</code> if the dialog
     *         was canceled. Returns first the first text component's content and
     *         then the second text component's content
     */
    public String[] askForStrings(String caption, String extendedCaption)
    {
        return showAskDialog(caption, extendedCaption, false);
    }

    /**
     * Shows the shared two-text dialog and blocks until it is hidden. Returns the two texts when
     * OK was pressed, otherwise null.
     */
    private String[] showAskDialog(String caption, String extendedCaption,
                                   boolean noCancel)
    {
        // The dialog and its fields are built once and reused; each call only resets texts and the
        // Cancel button.
        if (dialog == null)
        {
            dialog = new JDialog();
            // Being modal, setVisible(true) below returns only after OK or Cancel hides the
            // dialog.
            dialog.setModal(true);
            dialog.setTitle(getResourceString(ASK_STRINGS_KEY));
            java.awt.GridBagConstraints rc =
                new java.awt.GridBagConstraints();
            rc.gridwidth = java.awt.GridBagConstraints.REMAINDER;
            rc.anchor = java.awt.GridBagConstraints.LINE_START;
            Border b = BorderFactory.createEmptyBorder(2, 3, 2, 3);

            JPanel p = new JPanel(new java.awt.GridBagLayout());
            p.setBorder(b);
            Container container = dialog.getContentPane();
            container.setLayout(new java.awt.BorderLayout());
            container.add(p, java.awt.BorderLayout.CENTER);

            JLabel label = new JLabel(getResourceString(ASK_STRING_KEY));
            label.setBorder(b);
            p.add(label);

            textField = new JTextField(10);
            // Capping the maximum size keeps the single-line field from stretching in the grid.
            textField.setMaximumSize(textField.getPreferredSize());
            label.setLabelFor(textField);
            label.setBorder(b);
            p.add(textField, rc);

            label = new JLabel(getResourceString(ASK_EXTENDED_STRING_KEY));
            label.setBorder(b);
            p.add(label);
            extendedTextArea = new JTextArea(3, 10);
            label.setLabelFor(extendedTextArea);
            p.add(new JScrollPane(extendedTextArea), rc);

            JPanel b1 = new JPanel();
            JButton bt = new JButton(getResourceString(OK_KEY));
            bt.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    okPressed = true;
                }
            });
            b1.add(bt);

            cancelButton = new JButton(getResourceString(CANCEL_KEY));
            cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                    okPressed = false;
                }
            });
            b1.add(cancelButton);

            container.add(b1, java.awt.BorderLayout.SOUTH);
        }
        // When noCancel is true the user can only confirm with OK.
        cancelButton.setVisible(!noCancel);
        okPressed = false;

        // A null caption leaves the field empty; old text from the previous use is always
        // replaced.
        textField.setText(caption);
        extendedTextArea.setText(extendedCaption);
        dialog.pack();
        centerDialog(dialog);
        dialog.setVisible(true);

        return !okPressed ? null :
            new String[] {textField.getText(), extendedTextArea.getText()};
    }

    /**
     * Returns the ToolBarButton at the specified index.
     *
     * @param buttonIndex The index of the button (typically {@link
     *        #POLYLINE_BUTTON}, {@link #POLYGON_BUTTON}, {@link #POINT_BUTTON}
     *        or {@link #LINK_BUTTON}).
     */
    public ToolBarButton getButton(int buttonIndex) {
        // Index follows component order, so the constants hold only while the four buttons built
        // in buildToolBar stay first.
        try {
            Component tb = getComponent(buttonIndex);
            if (!(tb instanceof ToolBarButton)) return null;
            return (ToolBarButton)tb;
        } catch (ArrayIndexOutOfBoundsException ae) {
            // Container.getComponent throws this for an index past the last component.
            return null;
        }
    }

    /**
     * Returns the prefered size of the buttons.
     * @return A Dimension.
     *
     */
    public Dimension getButtonSize() {
        return buttonSize;
    }

    /**
     * This method returns the Popup menu of the annotation toolbar.
     * @return JPopupMenu
     *
     */
    public JPopupMenu getPopupMenu() {
        // Built once and shared by every annotation; an item factory returning null leaves that
        // item out.
        if (popupMenu == null) {
            popupMenu = new javax.swing.JPopupMenu();
            JMenuItem mi = labelItem();
            if (mi != null) popupMenu.add(mi);
            mi = styleItem();
            if (mi != null) popupMenu.add(mi);
            mi = deleteItem();
            if (mi != null) popupMenu.add(mi);
        }
        return popupMenu;
    }

    /**
     * Returns the view on which the tool bar operates.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Returns whether newly created objects are checked to lie within
     * the geographic bounds of the map.
     */
    public boolean isChecking() {
        return checking;
    }

    /**
     * Sets the prefered button size.
     * @param size The dimension to set.
     *
     */
    public void setButtonSize(Dimension size) {
        buttonSize = size;
    }

    /**
     * Sets whether newly created objects are checked to lie within
     * the geographic bounds of the map.
     */
    public void setChecking(boolean check) {
        checking = check;
    }

    /**
     * Turns grapher mode on or off. The link button is only visible
     * in grapher mode.
     * @param grapherMode Sets whether the interactors are in grapher mode.
     *
     */
    public void setGrapherMode(boolean grapherMode) {
        // The four interactors always get the same mode; the link button appears only in grapher
        // mode.
        polylineInteractor.setGrapherMode(grapherMode);
        polygonInteractor.setGrapherMode(grapherMode);
        pointInteractor    .setGrapherMode(grapherMode);
        linkInteractor     .setGrapherMode(grapherMode);
        ToolBarButton b    = getButton(LINK_BUTTON);
        b.setVisible        (grapherMode);
    }

    /**
     * Returns whether grapher mode is on.
     */
    public boolean isGrapherMode() {
        // The polyline interactor stands for all four, since the setters always change them
        // together.
        return polylineInteractor.isGrapherMode();
    }
    
    /**
     * Sets whether the creation interactors stay installed on the view
     * after an object has been created.
     */
    public void setPermanent(boolean permanent) {
        // A non-permanent interactor removes itself from the view after one object is created.
        polylineInteractor.setPermanent(permanent);
        polygonInteractor.setPermanent(permanent);
        pointInteractor   .setPermanent(permanent);        
        linkInteractor    .setPermanent(permanent);        
    }
    
    /**
     * Returns whether the creation interactors stay installed on the view
     * after an object has been created.
     */
    public boolean isPermanent() {
        return polylineInteractor.isPermanent();
    }

    /**
     * Sets the view on which the tool bar operates.
     */
    public void setView(IlvManagerView view) {
        // Setting the same view again is a no-op, so listeners are never added twice.
        if (this.view == view) return;
        if (this.view != null) {
            // Remove tree model listener
            DefaultTreeModel model =
                (DefaultTreeModel)IlvMapLayerTreeProperty
                .GetMapLayerTreeModel(this.view.getManager());
            // Assumes the layer tree model is a DefaultTreeModel; the listeners are moved from the
            // old manager to the new one.
            model.removeTreeModelListener(treeModelListener);
            getView().getManager().removeNamedPropertyListener(getNamedPropertyListener());
        }
        this.view = view;
        // Buttons are given the view before any listener is attached to the new manager.
        Iterator iter = toolBarButtons.iterator();
        while (iter.hasNext()) {
            ToolBarButton bouton = (ToolBarButton)iter.next();
            bouton.setView(view);
        }

        if (this.view != null) {
            // Add tree model listener
            DefaultTreeModel model =
                (DefaultTreeModel)IlvMapLayerTreeProperty
                .GetMapLayerTreeModel(this.view.getManager());
            // Also registers the view with the popup menu manager so right clicks on annotations
            // open the shared menu.
            model.addTreeModelListener(treeModelListener);

            // Register popup menu
            IlvPopupMenuManager.registerView(this.view);
            // Listen to named property changes on the manager
            getView().getManager().addNamedPropertyListener(getNamedPropertyListener());
        }
    }

    // return the annotation root layer if exists
    private IlvMapLayer getAnnotationRootLayer()
    {
        // Returns null without a view.
        if (getView() == null)
            return null;
        IlvManager manager = getView().getManager();
        IlvMapAnnotationModel model =
            IlvMapAnnotationProperty.GetMapAnnotationModel(manager);
        return model.getAnnotationRoot(manager);
    }

    // Tracks the annotation and layer tree properties of the manager
    private NamedPropertyListener getNamedPropertyListener() {
        // Built once so the same instance is added to and removed from managers; a new instance
        // each time could never be removed.
        if (namedPropertyListener == null) {
            namedPropertyListener = new NamedPropertyListener() {
                    public void propertyChanged(NamedPropertyEvent event) {
                        // Manage if the annotation property is removed or added
                        if (event.getPropertyName().equals("__IlvMapAnnotationProperty")) {
                            // This branch uses only the old property value and empties its model.
                            if (event.getType() == 2) {
                                IlvMapAnnotationProperty p = (IlvMapAnnotationProperty)event.getOldValue();
                                IlvMapAnnotationModel m = p.getMapAnnotationModel();

                                // "Close" the model
                                m.clearDataSources();
                                m.setAnnotationRoot(null);
                            } else if (event.getType() == 1) {

                                // Set the popup menu for each annotation
                                IlvManager m = (IlvManager)event.getGraphicObject();
                                // For every annotations
                                Iterator iter = (IlvMapAnnotationProperty.GetMapAnnotationModel(m)).getGraphicLayerDataSource();
                                // This branch walks the model found on the event's manager and
                                // gives every annotation the shared popup menu.
                                while (iter.hasNext()) {
                                    IlvGraphicLayerDataSource ds =
                                        (IlvGraphicLayerDataSource)iter.next();
                                    for (int i = 0; i < ds.size(); i++)
                                        ds.get(i).setPopupMenu(getPopupMenu());
                                }
                            }
                        }
                        // The tree listener follows the layer tree property when it is replaced on
                        // the manager.
                        if (event.getPropertyName().equals("__IlvMapLayerTreeProperty")) {
                          if(event.getType() == 2) {
                            // Remove TreeModelListener
                            DefaultTreeModel model =
                              (DefaultTreeModel)((IlvMapLayerTreeProperty)event.getOldValue()).getMapLayerTreeModel();
                            model.removeTreeModelListener(treeModelListener);
                          } else if(event.getType() == 1) {
                            // Add TreeModelListener
                            DefaultTreeModel model =
                              (DefaultTreeModel)((IlvMapLayerTreeProperty)event.getNewValue()).getMapLayerTreeModel();
                            model.addTreeModelListener(treeModelListener);
                          }
                        }
                    }
                };
        }
        return namedPropertyListener;
    }

    // Add a ToolBarButton to the bar
    protected void addImpl(Component comp, Object constraints, int index) {
        // Any ToolBarButton added, including ones added by users of the bar, is tracked and given
        // the current view.
        super.addImpl(comp, constraints, index);
        if (comp instanceof ToolBarButton) {
            ToolBarButton b = (ToolBarButton) comp;
            toolBarButtons.add(b);
            b.setView(getView());
        }
    }

    /**
     * Menu item that deletes the annotation under the popup. A graphic that is not in a graphic
     * layer data source is left untouched.
     */
    protected JMenuItem deleteItem() {
        final String label = getResourceString(RESOURCE_PREFIX, DELETE_KEY);
        final JMenuItem item = new JMenuItem(label);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // retrieve the selected graphics
                JPopupMenu m = (JPopupMenu)item.getParent();
                // The popup context gives the graphic that was clicked.
                IlvGraphic graphic = IlvPopupMenuManager.getPopupMenuContext(m).getGraphic();
                IlvGraphicLayerDataSource ds = findDataSourceOf(graphic);
                boolean result = false;
                if (ds != null) {
                    // remove the graphic from the data source
                    result = ds.remove(graphic);
                }
                // Only a removal from the data source leads to removing the graphic or its layer.
                if (result) {
                    // if the dataSource is empty, remove the corresponding layer
                    if (ds != null && ds.size() == 0) {
                      // When the data source becomes empty the whole layer is removed from the
                      // tree instead of the single graphic.
                      IlvMapLayer layer = IlvMapLayer.get(graphic);
                      // Remove layer from tree
                      IlvMapLayerTreeModel l =
                        IlvMapLayerTreeProperty.GetMapLayerTreeModel(getView().getManager());
                      l.removeChild(layer);
                    } else {
                        // Delete the graphic directly
                        graphic.getGraphicBag().removeObject(graphic, true);
                    }
                    // Relabeling after any deletion moves or drops the labels of the remaining
                    // annotations.
                    performLabeling(getView().getManager());
                }
            }
        });
        return item;
    }


    /**
     * Menu item that edits both texts of the annotation under the popup.
     */
    protected JMenuItem labelItem()
    {
        final String label = getResourceString(RESOURCE_PREFIX, EDIT_LABEL_KEY);
        final JMenuItem item = new JMenuItem(label);
        item.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // retrieve the selected graphics
                JPopupMenu m = (JPopupMenu)item.getParent();
                IlvGraphic graphic = IlvPopupMenuManager.getPopupMenuContext(m).getGraphic();
                // Assumes the graphic carries the two-attribute property set by
                // registerAnnotation; other graphics fail here.
                IlvFeatureAttributeProperty prop = (IlvFeatureAttributeProperty)graphic.
                    getNamedProperty("__IlvAttributeProperty");
                IlvStringAttribute att1 = (IlvStringAttribute)prop.getAttribute(0);
                IlvStringAttribute att2 = (IlvStringAttribute)prop.getAttribute(1);
                String label1 = att1.getString();
                // The marker string is shown as an empty field.
                if (NULL_MARKER.equals(label1))
                    label1 = null;
                String label2 = att2.getString();
                if (NULL_MARKER.equals(label2))
                    label2 = null;
                // Use a dialog
                String[] res = showAskDialog(label1, label2, false);
                // On Cancel the attributes are left as they were.
                if (res != null)
                {
                    att1.setString(res[0]);
                    att2.setString(res[1]);
                    performLabeling(getView().getManager());
                }

            }
        });
        return item;
    }


    /**
     * Menu item that edits the style of the annotation under the popup, either in place or as a
     * copy moved to a new data source.
     */
    protected JMenuItem styleItem() {
        final String label = getResourceString(RESOURCE_PREFIX,
                                               ANNOTATION_STYLE_KEY);
        final JMenuItem item = new JMenuItem(label);
        item.addActionListener(new ActionListener() {
              // The NEW_STYLE bit.
              // When set, the selected graphic gets a copy of its style
              // and is moved to a new data source.
              // When not set, the style of the selected graphic
              // is edited in place.
              public int NEW_STYLE = 8;
              // A dialog code passes only if it is 0 or 8. OK returns 0, so 0 means edit in place
              // and 8 means OK with the copy box selected; -1, 9 or any other bit stops.
              public int NEW_STYLE_MASK = ~NEW_STYLE;

          public void actionPerformed(ActionEvent evt) {
              // Save the actual state of the mode
              boolean save = IlvMapStyleBeanInfo.isAdvancedMode();
              // Must be at true to be able to add or remove range styles
              IlvMapStyleBeanInfo.setAdvancedMode(true);

              // Retrieve the selected features
              JPopupMenu m = (JPopupMenu)item.getParent();
              final IlvGraphic graphic = IlvPopupMenuManager.getPopupMenuContext(m).getGraphic();
              // Blocks until the style dialog closes.
              int code = computeStyleFlags(graphic);

              // Stop unless the dialog was closed with the OK option
              if ((code & NEW_STYLE_MASK) != 0) { // not apply action
                // Advanced mode is restored on every return path.
                IlvMapStyleBeanInfo.setAdvancedMode(save);
                return;
              }

              // Retrieve the data source of the selected graphic
              IlvGraphicLayerDataSource oldSource = findDataSourceOf(graphic);
              // Graphics outside any graphic layer data source are only edited in place.
              if (oldSource == null)
              {
                IlvMapStyleBeanInfo.setAdvancedMode(save);
                return;
              }

              IlvManager manager = getView().getManager();

              // The copy branch gives the graphic its own data source and layer, so its new style
              // no longer changes the other annotations of its type.
              if ((code & NEW_STYLE) != 0) {
                // Create a new data source and a new insertion layer
                // with the selected style
                IlvGraphicLayerDataSource newSource = new IlvGraphicLayerDataSource();
                // The new name appends a counter to the old one, e.g. "Name 3"; the insertion
                // layer name gets its own counter.
                newSource.setManager(manager);
                ((IlvMapDataSource)newSource).setName(((IlvMapDataSource)oldSource).getName() + SPACE + dataSourceCounter++);
                ((IlvMapDataSource)newSource).setGrapherMode(isGrapherMode());
                ((IlvMapDataSource)newSource).getInsertionLayer().setName(((IlvMapDataSource)oldSource).getInsertionLayer().getName() + SPACE + layerCounter++);

                // Add this data source
                IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(newSource);

                // Add the corresponding layer in the tree model
                IlvMapLayerTreeModel l =
                  IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);

                // The new layer goes under the annotation root layer.
                IlvMapLayer layer1 = ((IlvMapDataSource)newSource).getInsertionLayer();
                IlvMapLayer parent = getAnnotationRootLayer();
                l.addChild(parent, layer1);

                // This is the copied style, since the selected check box already set it on the
                // graphic.
                IlvMapStyle gs = ((IlvMapGraphic)graphic).getStyle();
                ((IlvMapDataSource)newSource).getInsertionLayer().setStyle(gs);
                // The copy inherits from the style of the annotation root layer.
                if (gs != null)
                  gs.setParent(parent.getStyle());
                ((IlvMapDataSource)newSource).getInsertionLayer().setAllowingMoveObjects(true);
                // Retrieve the graphic from the old data source and add it to
                // the new data source
                oldSource.remove(graphic);
                // Don't forget to remove the graphic from the manager
                graphic.getGraphicBag().removeObject(graphic, false);

                // The graphic is removed from its old bag without redraw and then added to the new
                // data source.
                newSource.add(graphic);

                try {
                  // Start failures are printed and the labeling below still runs.
                  newSource.start();
                } catch (Exception ex) {
                  ex.printStackTrace();
                }

                // Do the labeling for the new label style
                IlvMapLabeler labeler =
                  IlvMapLabelerProperty.GetMapLabeler(manager);
                labeler.setView(getView());
                // The new layer must be registered with the labeler, or the new label style would
                // not be used.
                labeler.addLayer(((IlvMapDataSource)newSource).getInsertionLayer());

                labeler.performLabeling();
              }
            IlvMapStyleBeanInfo.setAdvancedMode(save);
          }

          // Shows the style sheet for the graphic's style and returns the dialog code, with
          // NEW_STYLE ORed in when the copy box is selected.
          int computeStyleFlags(final IlvGraphic graphic)
          {
              IlvMapStyle realStyle = (IlvMapStyle)((IlvMapGraphic)graphic).getStyle();
              // The copy is built before any edit, so it starts from the style as it was when the
              // dialog opened.
              IlvMapStyle gs = realStyle.copy();
              // Show the Map Style Property Sheet
              JPanel panel = new JPanel(new BorderLayout());
              final IlvMapStylePropertySheet p = new IlvMapStylePropertySheet(null);
              JScrollPane scrollPane = new JScrollPane(p);
              // This box is updated in place by each refresh so the next one also clears the area
              // left by the previous shape.
              final IlvRect originalBbox = graphic.boundingBox();

              class RedrawListener implements PropertyChangeListener {
                public void propertyChange(PropertyChangeEvent e)
                {
                  // Only a change of the label attribute forces relabeling of unlabeled graphics.
                  refreshGraphic(graphic, originalBbox, "labelAttribute".equals(p.getPropertyName(e)));
                }
              }

              // Manage refresh on easy changes
              p.addTargetPropertyChangeListener(new RedrawListener());

              panel.add(scrollPane, BorderLayout.CENTER);
              // If this checkbox is selected, the edited style is
              // a copy of the current one.
              // When not checked, the edited style is the current one.
              final String text = getResourceString(RESOURCE_PREFIX,
                                                    NEW_STYLE_KEY);
              final JCheckBox newStyleCheckBox = new JCheckBox(text);
              newStyleCheckBox.addActionListener(new ActionListener() {

                  public void actionPerformed(ActionEvent e) {

                      AbstractButton abstractButton = (AbstractButton)e.getSource();
                      IlvMapStyle target = (IlvMapStyle)p.getTarget();
                      // Whether the style being left had labels, so relabeling also clears labels
                      // it had.
                      boolean oldLabeled = (target == null) ? false : !IlvLabelAttributePropertyEditor.NO_LABELING.equals(target.getLabelAttribute());

                      if(abstractButton.isSelected()) {
                          // Edit the copy of the style
                          p.setTarget(gs);
                          ((IlvMapGraphic)graphic).setStyle(gs);
                      }
                      else {
                          // Edit the original style again
                          p.setTarget(realStyle);
                          ((IlvMapGraphic)graphic).setStyle(realStyle);
                      }
                      // Switching style redraws and relabels at once so the view shows the
                      // selected style.
                      refreshGraphic(graphic, originalBbox, oldLabeled);
                  }
              });
              panel.add(newStyleCheckBox,
                        BorderLayout.SOUTH);
              // Editing starts on the shared style; only the check box switches to the copy.
              p.setTarget(realStyle);

              String title = getResourceString(RESOURCE_PREFIX,
                                               STYLE_DIALOG_KEY);
              // create a modal dialog showing the style editor
              JOptionPane pane = new JOptionPane(panel,
                                                 JOptionPane.WARNING_MESSAGE,
                                                 JOptionPane.DEFAULT_OPTION);
              // Dialog follows the view's component orientation.
              pane.setComponentOrientation(getView().getComponentOrientation());
              JDialog dialog = pane.createDialog(getView(), title);
              // Set the modal and resizable of the dialog
              dialog.setModal(true);
              dialog.setResizable(true);
              dialog.setVisible(true);
              // -1 when the dialog is closed without choosing, so the mask stops the action.
              int value = -1;
              if(pane.getValue() instanceof Integer)
                value = ((Integer)pane.getValue()).intValue();
              // The flag is added only after the dialog result has been read.
              if(newStyleCheckBox.isSelected())
                // Add the flag after reading the dialog result
                value |= NEW_STYLE;
              return value;
          }

          // Redraws both the old and the new bounding box so moved or resized parts leave no
          // trace, then stores the new box in roApply.
          void refreshGraphic(IlvGraphic graphic, IlvRect roApply, boolean editLabel) {
            // Refresh the graphic
            getView().getManager().initReDraws();
            // Both invalidations sit between initReDraws and reDrawViews so the views repaint
            // once.
            getView().getManager().invalidateRegion(roApply);
            IlvRect rn = graphic.boundingBox();
            getView().getManager().invalidateRegion(rn);
            getView().getManager().reDrawViews();
            // Update the old bbox for the next operation
            roApply.setFrame(rn.x, rn.y, rn.width, rn.height);
            // Perform the labeling again if needed
            updateAnnotation(graphic, editLabel);
          }

        });
        return item;
    }

    // -----------------------------------------------------------------
    // Common methods for creating geometries
    // -----------------------------------------------------------------
    // Checks that the given point lies within the geographic bounds.
    // Shows a message and returns false otherwise.
    boolean validatePoint(IlvPoint iside) {
        // go back to geographic coordinate system
        IlvCoordinateTransformation t =
            IlvCoordinateTransformation.CreateTransformation(
                IlvCoordinateSystemProperty.GetCoordinateSystem(getView().getManager()),
                IlvGeographicCoordinateSystem.KERNEL);
        // Converts the point to the geographic kernel system and checks it is in range, showing a
        // message and returning false when it is not or when the transform fails.
        IlvCoordinate coord = new IlvCoordinate(iside.x, iside.y);
        try {
            // reverse ordinate before applying kernel transformation
            coord.y = -coord.y;
            // The ordinate is negated before and after so the range check works on the sign the
            // geographic system expects.
            t.transform(coord, coord);
            // reverse ordinate after kernel transform
            coord.y= -coord.y;
        } catch (IlvCoordinateTransformationException cte) {
            JOptionPane.showMessageDialog(this, getResourceString(RESOURCE_PREFIX, OUT_OF_RANGE_KEY));
            return false;
        }

        // test whether the resulting point is out of cartographic bounds.
        if ((coord.x < -Math.PI)     || (coord.x > Math.PI) ||
            (coord.y < -Math.PI / 2) || (coord.y > Math.PI / 2)) {
            // Bounds are radians: x within plus or minus pi, y within plus or minus pi/2; y = 1.6
            // exceeds 1.5708 and is rejected.
            JOptionPane.showMessageDialog(this, getResourceString(RESOURCE_PREFIX, OUT_OF_RANGE_KEY));
            return false;
        }
        return true;
    }

    // Checks that all the given points lie within the geographic bounds.
    boolean validatePoints(IlvPoint pts[]) {
        // Stops at the first failing point, so at most one message is shown.
        boolean res = true;
        for (int i = 0; i < pts.length; i++) {
            if (!validatePoint(pts[i])) return false;
        }
        return res;
    }

    // Builds the bar with predefined buttons
    void buildToolBar() {
        // Then build the buttons
        linkInteractor    = new MakeLinkInteractor(linkFactory);
        // Interactors must exist before the buttons, and before setGrapherMode and setPermanent
        // below.
        polylineInteractor = new MakePolylineInteractor(polylineFactory);
        polygonInteractor  = new MakePolylineInteractor(polygonFactory);
        pointInteractor    = new MakePointInteractor(pointFactory);
        // Buttons are added in the order of the index constants: polyline, polygon, point, link.
        add(new ToolBarButton(getResourceString(RESOURCE_PREFIX, POLYLINE_KEY, ICON_KEY),
                              polylineInteractor,
                              getResourceString(RESOURCE_PREFIX, POLYLINE_KEY, TOOL_TIP_KEY)));
        add(new ToolBarButton(getResourceString(RESOURCE_PREFIX, POLYGON_KEY, ICON_KEY),
                              polygonInteractor,
                              getResourceString(RESOURCE_PREFIX, POLYGON_KEY, TOOL_TIP_KEY)));
        add(new ToolBarButton(getResourceString(RESOURCE_PREFIX, POINT_KEY, ICON_KEY),
                              pointInteractor,
                              getResourceString(RESOURCE_PREFIX, POINT_KEY, TOOL_TIP_KEY)));
        add(new ToolBarButton(getResourceString(RESOURCE_PREFIX, LINK_KEY, ICON_KEY),
                              linkInteractor,
                              getResourceString(RESOURCE_PREFIX, LINK_KEY, TOOL_TIP_KEY)));
        // Must follow the adds, since it reaches the link button through getButton; it also hides
        // that button.
        setGrapherMode(false);
        setPermanent(false);
    }

    // Find the frame containing the view.
    Frame findParentFrame() {
        // Requires a view; returns null when no Frame encloses it.
        java.awt.Component c = getView();
        while (true) {
            c = c.getParent();
            if (c == null) return null;
            if (c instanceof Frame) return (Frame)c;
        }
    }


    /**
     * Places the dialog so its center is on the center of the view; without a view it keeps its
     * location.
     */
    void centerDialog (final JDialog dialog) {
      // Center the panel into the master view

        IlvManagerView parent = getView();
        if(parent == null)
            return;
        // Example: an 800x600 view and a 200x100 dialog put the dialog corner at screen point of
        // view (400, 300) minus (100, 50).
        int dx = parent.getWidth()/2;
        int dy = parent.getHeight()/2;

        Point centerLeft = new Point(dx, dy);
        IlvSwingUtil.convertPointToScreen(centerLeft, parent);
        Point newplace = new Point(centerLeft.x-dialog.getWidth()/2,
                                   centerLeft.y-dialog.getHeight()/2);
        dialog.setLocation(newplace);
    }

    // Removes the annotation data sources whose layers are removed from the tree
    class TreeModelListener 
        implements javax.swing.event.TreeModelListener 
    {
        /**
         * Only removals matter; insertions and changes leave the data sources alone.
         */
        public void treeNodesChanged(TreeModelEvent e) {}
        public void treeNodesInserted(TreeModelEvent e) {}
        /**
         * Drops the data source of every removed layer node; the manager must still carry an
         * annotation model or nothing happens.
         */
        public void treeNodesRemoved(TreeModelEvent e) {
            Object[] childs = e.getChildren();
            IlvMapAnnotationProperty p =
                (IlvMapAnnotationProperty)getView().getManager().getNamedProperty("__IlvMapAnnotationProperty");
            if (p == null)
                return;
            IlvMapAnnotationModel model = p.getMapAnnotationModel();
            if (model == null)
                return;
            for (int i = 0; i < childs.length; i++) {
                IlvMapLayerTreeNode treenode = (IlvMapLayerTreeNode)childs[i];
                // Object of this node must be an attributed layer
                if (! (((DefaultMutableTreeNode)treenode).getUserObject() instanceof IlvMapLayer))
                    continue;
                IlvMapLayer layer =
                    (IlvMapLayer)((DefaultMutableTreeNode)treenode).getUserObject();
                removeDataSourceFor(model, treenode);
                // Removing the annotation root also drops the data sources of its child layers and
                // clears the root.
                if (layer == model.getAnnotationRoot()) {
                    // if the deleted node is the annotation root
                    for (int j = 0; j < treenode.getChildCount(); j++) {
                        IlvMapLayerTreeNode n =
                            (IlvMapLayerTreeNode)treenode.getChildAt(j);
                        removeDataSourceFor(model, n);
                    }
                    model.setAnnotationRoot(null);
                }
            }
        }
        public void treeStructureChanged(TreeModelEvent e) {}

        /**
         * Removes only the first data source whose insertion layer is the node's layer; returns
         * whether one was found.
         */
        boolean removeDataSourceFor(IlvMapAnnotationModel model,
                                    IlvMapLayerTreeNode treenode) {
            IlvMapLayer layer =
                (IlvMapLayer)((DefaultMutableTreeNode)treenode).getUserObject();
            Iterator ds = model.getGraphicLayerDataSource();
            while (ds.hasNext()) {
                IlvGraphicLayerDataSource dataSource =
                    (IlvGraphicLayerDataSource)ds.next();
                if (((IlvMapDataSource)dataSource).getInsertionLayer() == layer) {
                    model.removeDataSource(dataSource);
                    return true;
                }
            }
            return false;
        }
    }

    // -------------------------------------------
    // A button to a ToolBar
    //
    // This button can be used either with an
    // action listener. In this case the behavior
    // is the one for a standard jbutton. Or with
    // an interactor which basically sets whenever
    // needed the associated interactor on the view
    // ------------------------------------------
    public class ToolBarButton
        extends JToggleButton
    {
        /**
         * A toggle button that installs its interactor on the view when selected and tracks
         * interactor changes to stay in sync.
         */
        private IlvManagerViewInteractor interactor = null;
        private InteractorListener interactorListener = null;
        private IlvManagerView view = null;
        
        /**
         * Plain mode: the listener decides what the button does.
         */
        public ToolBarButton(String ilvResource, ActionListener listener,
                             String toolTip) {
            configure(ilvResource, listener, toolTip);
        }

        /**
         * Interactor mode: selecting installs the interactor; deselecting pops it only when it is
         * still the current one.
         */
        public ToolBarButton(String ilvResource, IlvManagerViewInteractor inter,
                             String toolTip) {
            ActionListener listener = new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                if((getView() != null) && (getInteractor() != null)) {
                  if(isSelected())
                    getView().setInteractor(getInteractor());
                  else if(getView().getInteractor() == getInteractor())
                    getView().popInteractor();
                }
              }
            };
            configure(ilvResource, listener, toolTip);
            // Set after configure, which is fine since the listener reads the interactor only when
            // clicked.
            this.interactor = inter;
        }

        public IlvManagerViewInteractor getInteractor() {
          return interactor;
        }

        /**
         * Min, preferred and max all use the shared button size when set, so the tool bar never
         * stretches the buttons.
         */
        public Dimension getMaximumSize() {
            if (getButtonSize() != null)
                return getButtonSize();
            return super.getMaximumSize();
        }

        public Dimension getMinimumSize() {
            if (getButtonSize() != null)
                return getButtonSize();
            return super.getMinimumSize();
        }

        public Dimension getPreferredSize() {
            if (getButtonSize() != null)
                return getButtonSize();
            return super.getPreferredSize();
        }

        public IlvManagerView getView() {
            return view;
        }

        public void setInteractor(IlvManagerViewInteractor i) {
          interactor = i;
        }

        /**
         * Moves the interactor listener from the old view to the new one; the same view again is a
         * no-op.
         */
        public void setView(IlvManagerView vue) {
            if (view == vue) return;
            if (getView() != null)
              if(interactorListener != null)
                getView().removeInteractorListener(interactorListener);
            view = vue;
            if (getView() != null)
              getView().addInteractorListener(getInteractorListener());
        }

        InteractorListener getInteractorListener() {
          if(interactorListener == null) {
            // Keeps the button selected only while its interactor is current, e.g. after a
            // non-permanent interactor pops itself. setSelected fires no action event, so this
            // never loops back.
            interactorListener = new InteractorListener() {
              public void interactorChanged(InteractorChangedEvent event) {
                // Manage selectedbutton state
                boolean sel = event.getNewValue() == getInteractor();
                // Deselect the selecte button if needed
                if(isSelected() != sel)
                  setSelected(sel);
              }
            };
          }
          return interactorListener;
        }

        void configure(String resourceKey, ActionListener listener,
                       String toolTip) {
          setIconResource(resourceKey);
          addActionListener(listener);
          setToolTipText(toolTip);
        }

        /**
         * The icon is loaded as a resource next to this class; a null name removes the icon.
         */
        void setIconResource(String action) {
          if (action == null)
            setIcon(null);
          else {
            Image i = IlvImageUtil.loadImage(IlvMapAnnotationToolBar.class.getResource(action));
            setIcon(new ImageIcon(i));
          }
        }

    }

    // interactor for point annotation creation
    static class MakePointInteractor extends IlvMakePolyPointsInteractor
      implements IlvPermanentInteractorInterface
    {
        /**
         * Constructs a MakePointInteractor instance.
         */
        MakePointInteractor(IlvPolyPointsObjectFactory factory)
        {
            // Creates a point annotation on a single left press.
            super();
            setObjectFactory(factory);
            // Mouse events must be enabled for processMouseEvent to receive presses.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        }

        /**
         * Builds the graphic from the points, resets the interactor, and pops it unless permanent.
         */
        protected void doIt() {
            IlvPoint [] ptr = getPoints(false);
            IlvPolyPointsObjectFactory f = getObjectFactory();
            IlvGraphic g = f.createObject(ptr);
            // Reset before adding so the next press starts with no points.
            reInitialize();
            // The factory returns null when the point fails the range check; then nothing is
            // added.
            if (g != null) {
              addPolyPoints(g);
            }
            if(!isPermanent()) // Otherwise remove the interactor if needed
              getManagerView().popInteractor();
        }

        protected void processMouseEvent(MouseEvent event) {
            super.processMouseEvent(event);
            int anID = event.getID();
            if (anID == MouseEvent.MOUSE_PRESSED) {
                // Middle and right presses are ignored so they never create a point.
                int st = ( event.getModifiers() & InputEvent.BUTTON2_MASK );
                if (st != 0)
                    return;
                st = ( event.getModifiers() & InputEvent.BUTTON3_MASK );
                if (st != 0)
                    return;
                doIt();
            }
        }
    }

    private static final class MakeLinkInteractor
        extends IlvMakeLinkInteractor
    {
        /**
         * Links may have intermediate points between origin and destination.
         */
        MakeLinkInteractor(IlvLinkImageFactory linkFactory) {
            super();
            setAllowingMultiplePoints(true);
            setLinkFactory(linkFactory);
        }

        /**
         * Links only start on map graphics.
         */
        protected boolean acceptOrigin(IlvPoint point, IlvGraphic graphic) {
            return super.acceptOrigin(point, graphic) &&
                (graphic instanceof IlvMapGraphic);
        }

        protected boolean acceptDestination(IlvPoint point, IlvGraphic graphic) {
            return super.acceptOrigin(point, graphic) &&
            (graphic instanceof IlvMapGraphic);
        }

        protected IlvGraphic makePolyPoint(IlvPoint[] pts) {
            IlvMapAnnotationModel model = IlvMapAnnotationProperty.
                GetMapAnnotationModel(getManager());
            if (model != null) {
                IlvMapDataSource ds = model.getDataSource(getManager(), LINK_KEY);
                // The link color follows the style of the link annotation layer when that style is
                // an IlvLinkStyle.
                if (ds != null && ds.getInsertionLayer() != null &&
                    ds.getInsertionLayer().getStyle() instanceof IlvLinkStyle)
                    setForeground(((IlvLinkStyle)ds.getInsertionLayer().getStyle()).getForeground());
            }
            return super.makePolyPoint(pts);
        }
    }

    private static final class MakePolylineInteractor
        extends IlvMakePolylineInteractor
    {
        /**
         * Polyline and polygon share this interactor; the factory decides the shape.
         */
        public MakePolylineInteractor(IlvPolyPointsObjectFactory factory) {
            super();
            setAllowingMultiplePoints(true);
            setObjectFactory(factory);
        }
        /**
         * The factory creates and registers the annotation.
         */
        protected IlvGraphic makePolyPoint(IlvPoint[] pts) {
            return getObjectFactory().createObject(pts);
        }
    }

    /**
     * Graphic that can be an annotation; its type selects the data source, layer name and
     * resources.
     */
    public static interface AnnotationGraphic
        extends IlvMapGraphic
    {
        public String getAnnotationType();
    }


    // ---------------------------------------------------------------------------
    // The different types of annotations
    // The interactors pass the entered points to these factories,
    // which create and register the annotation graphics
    // ---------------------------------------------------------------------------

    // -------------------------------
    // Factory for point annotations
    // -------------------------------
    private class FactoryForPoint
        implements IlvPolyPointsObjectFactory
    {
        public IlvGraphic createObject(IlvPoint[] pts) {
            // Only the first point is used.
            IlvPoint point = pts[0];
            // Validate the point first
            if (isChecking() && !validatePoint(point)) return null;
            // Create the map marker at the first point
            MapMarker gh = new MapMarker(point);
            // record the new created graphic
            registerAnnotation(gh, null);
            return gh;
        }
    }

    private class FactoryForLink
        implements IlvLinkImageFactory
    {
        /**
         * Link endpoints are the two graphics; the first and last points are dropped and the rest
         * kept as bends.
         */
        public IlvLinkImage createObject(IlvGraphic g1,
                                         IlvGraphic g2,
                                         IlvPoint[] pts,
                                         boolean  linkByReference)
        {
            if (isChecking() && !validatePoints(pts)) return null;
            // attach center connectors to both graphics
            IlvCenterLinkConnector connector = new IlvCenterLinkConnector();
            // Each graphic gets its own center connector, so the link attaches to graphic centers.
            connector.attach(g1, false);
            connector = new IlvCenterLinkConnector();
            connector.attach(g2, false);
            // then add a link between the two graphic, keeping the
            // intermediate points
            IlvPoint [] destPts = null;
            // Example: 5 points give 3 bends, copied from indexes 1 to 3; 2 points give none.
            if (pts.length > 2) {
                destPts = new IlvPoint[pts.length - 2];
                System.arraycopy(pts, 1, destPts, 0, pts.length - 2);
            }
            MapLink ns =
                new MapLink(g1, g2, linkByReference, destPts);
            registerAnnotation(ns, null);
            return ns;
        }

        public Class getLinkImageClass()
        {
            return MapLink.class;
        }
    }

    private class FactoryForPolyline
        implements IlvPolyPointsObjectFactory
    {
        public IlvGraphic createObject(IlvPoint[] pts) {
            if (isChecking() && !validatePoints(pts)) return null;
            // Create the polyline annotation from the points
            MapPolyline ns = new MapPolyline(pts);
            registerAnnotation(ns, null);
            return ns;
        }
    }

    private class FactoryForPolygon
        implements IlvPolyPointsObjectFactory
    {
        /**
         * The path is always closed before the graphic is built.
         */
        public IlvGraphic createObject(IlvPoint[] pts) {
            if (isChecking() && !validatePoints(pts)) return null;
            // transform the polyPoints into a polygon
            IlvPoint pt1 = pts[0];
            IlvPoint pt2 = pts[pts.length - 1];
            // A copy of the first point is appended when the last differs in identity and
            // coordinates, e.g. A, B, C becomes A, B, C, A.
            if (pt1 != pt2 && (pt1.x != pt2.x || pt1.y != pt2.y)) {
                IlvPoint [] destPts = new IlvPoint[pts.length + 1];
                System.arraycopy(pts, 0, destPts, 0, pts.length);
                destPts[destPts.length - 1] = new IlvPoint(pt1.x, pt1.y);
                pts = destPts;
            }
            IlvPointArray pa = new IlvPointArray(pts, false);
            IlvPointArray [] paths = new IlvPointArray[] {pa};
            MapGraphicPath ns = new MapGraphicPath(paths);
            // The new polygon takes the tool bar's background as fill.
            ns.setBackground(getBackground());
            registerAnnotation(ns, null);
            return ns;
        }
    }

    /**
        * This class represents an annotation point built from an
        * IlvMapMarker.
        * <p>
        * The annotation type is POINT_KEY.
        */
    public static class MapMarker
        extends IlvMapMarker
        implements AnnotationGraphic
    {
        public MapMarker(IlvInputStream stream) throws IlvReadFileException {
            super(stream);
        }
        public MapMarker(IlvPoint point) {
            super(point);
        }
        public MapMarker(MapMarker marker) {
            super(marker);
        }
        /**
         * Any transform relabels the annotation so labels follow it.
         */
        public void applyTransform(IlvTransformer t) {
            super.applyTransform(t);
            updateAnnotation(this, false);
        }
        /**
         * Copies stay editable like the originals.
         */
        public IlvGraphic copy() {
          MapMarker result = new MapMarker(this);
          IlvMapSelectionFactory.setEditable(result, true);
          return result;
        }
        public String getAnnotationType()
        {
            return POINT_KEY;
        }
    }

    /**
     * This class represents an annotation polygon built from an
     * IlvMapGraphicPath instance.
     * <p>
     * The annotation type is POLYGON_KEY.
     *
     */
    public static class MapGraphicPath extends IlvMapGraphicPath
        implements IlvPolyPointsInterface, AnnotationGraphic
    {
        public MapGraphicPath(IlvInputStream stream) throws IlvReadFileException {
            super(stream);
        }

        /**
         * Exactly one path is accepted; the point accessors below read only path 0.
         */
        public MapGraphicPath(IlvPointArray [] paths) {
            super(paths, false);
            if (paths.length != 1)
                throw new IllegalArgumentException("Array of length 1 expected");
        }
        public MapGraphicPath(MapGraphicPath path) {
            super(path);
        }
        /**
         * Points may be added, moved and removed freely.
         */
        public boolean allowsPointInsertion() {
            return true;
        }
        public boolean allowsPointMove(int index) {
            return true;
        }
        public boolean allowsPointRemoval() {
            return true;
        }
        public void applyTransform(IlvTransformer t) {
            super.applyTransform(t);
            updateAnnotation(this, false);
        }
        public IlvGraphic copy() {
          MapGraphicPath result = new MapGraphicPath(this);
          IlvMapSelectionFactory.setEditable(result, true);
          return result;
        }
        public IlvPoint getPointAt(int index, IlvTransformer transformer) {
            IlvPoint p = getPathPoints()[index];
            // A copy is returned so the transformer never changes the stored point.
            p = new IlvPoint(p);
            if (transformer != null) transformer.apply(p);
            return p;
        }
        public int getPointsCardinal() {
            return getPathPoints().length;
        }
        public void insertPoint(int index,
                                float x,
                                float y,
                                IlvTransformer transformer) {
            // Example: 4 points and index 2 keep c[0..1], put the new point at 2 and shift c[2..3]
            // to d[3..4].
            IlvPoint c[] = getPointArray().getPoints();
            int l = c.length;
            IlvPoint d[] = new IlvPoint[l + 1];
            System.arraycopy(c, 0, d, 0, index);
            d[index] = new IlvPoint(x, y);
            System.arraycopy(c, index, d, index + 1, l - index);
            getPointArray().setPoints(d, false);
            updateAnnotation(this, false);
        }
        public void movePoint(int index,
                              float x,
                              float y,
                              IlvTransformer transformer) {
            // Keep the first and last points of the closed path together
            getPointArray().movePoint(index, x, y);
            // Moving either end also moves the other, so the closing point stays on the first one.
            if (index == 0) {
                getPointArray().movePoint(getPointArray().getNumberOfPoints() - 1, x, y);
            }
            if (index == getPointArray().getNumberOfPoints() - 1) {
                getPointArray().movePoint(0, x, y);
            }
            updateAnnotation(this, false);
        }
        /**
         * Reports that all points lie within the bounding box.
         */
        public boolean pointsInBBox() {
            return true;
        }
        /**
         * Example: 4 points and index 1 keep c[0] and shift c[2..3] to d[1..2].
         */
        public void removePoint(int index, IlvTransformer transformer) {
            IlvPoint c[] = getPointArray().getPoints();
            int l = c.length;
            IlvPoint d[] = new IlvPoint[l - 1];
            System.arraycopy(c, 0, d, 0, index);
            System.arraycopy(c, index + 1,
                             d, index, l - index - 1);
            getPointArray().setPoints(d, false);
            updateAnnotation(this, false);
        }

        /**
         * The first path, cast to a point array as built by the constructor.
         */
        IlvPointArray getPointArray() {
            return (IlvPointArray)getPaths()[0];
        }

        IlvPoint [] getPathPoints() {
            return getPointArray().getPoints();
        }

        public String getAnnotationType()
        {
            return POLYGON_KEY;
        }

    }

    /**
     * This class represents a polyline annotation built from an
     * IlvMapPolyline.
     * <p>
     * The annotation type is POLYLINE_KEY.
     *
     */
    public static class MapPolyline
        extends IlvMapPolyline
        implements AnnotationGraphic
    {
        /**
         * When true, moving either end of the polyline moves the other one too.
         */
        boolean closed;
        public MapPolyline(IlvInputStream stream) throws IlvReadFileException {
            super(stream);
            try {
                // Streams without the field leave closed false.
                closed = stream.readBoolean(CLOSED_KEY);
            } catch (IlvFieldNotFoundException fe) {
            }
        }
        public MapPolyline(IlvPoint[] pointsArray) {
            super(pointsArray);
        }

        public MapPolyline(MapPolyline polyline) {
            super(polyline);
            closed = polyline.closed;
        }

        public void applyTransform(IlvTransformer t) {
            super.applyTransform(t);
            updateAnnotation(this, false);
        }
        public IlvGraphic copy() {
          MapPolyline result = new MapPolyline(this);
          IlvMapSelectionFactory.setEditable(result, true);
          return result;
        }
        public void insertPoint(int index,
                                float x,
                                float y,
                                IlvTransformer transformer) {
            super.insertPoint(index, x, y, transformer);
            updateAnnotation(this, false);
        }

        public boolean isClosed() {
            return closed;
        }

        public void movePoint(int index,
                              float x,
                              float y,
                              IlvTransformer transformer) {
            super.movePoint(index, x, y, transformer);
            // Ends are tied only for closed polylines.
            if (closed) {
                if (index == 0)
                    super.movePoint(getPointsCardinal() - 1, x, y, transformer);
                if (index == getPointsCardinal() - 1)
                    super.movePoint(0, x, y, transformer);
            }
            updateAnnotation(this, false);
        }

        public void removePoint(int index, IlvTransformer transformer) {
            super.removePoint(index, transformer);
            updateAnnotation(this, false);
        }

        public void setClosed(boolean b) {
            closed = b;
        }
        public void translate(float dx, float dy) {
            super.translate(dx, dy);
            updateAnnotation(this, false);
        }

        /**
         * The closed flag is written only when true, which matches the false default on reading.
         */
        public void write(IlvOutputStream stream) throws IOException {
            super.write(stream);
            if (closed)
                stream.write(CLOSED_KEY, true);
        }

        public String getAnnotationType()
        {
            return POLYLINE_KEY;
        }
    }

    /**
     * This class represents a link annotation.
     * <p>
     * The annotation type is LINK_KEY.
     *
     */
    public static class MapLink
        extends IlvMapCompositeLink
        implements AnnotationGraphic
    {

        public MapLink(IlvInputStream stream) throws IlvReadFileException {
            super(stream);
        }

        public MapLink(IlvGraphic source,
                       IlvGraphic destination,
                       boolean byReference,
                       IlvPoint ptr []) {
            super(source, destination, byReference, ptr);
        }

        public MapLink(MapLink composite) {
            super(composite);
        }

        /**
         * Any transform relabels the link so its label follows.
         */
        public void applyTransform(IlvTransformer t) {
            super.applyTransform(t);
            updateAnnotation(this, false);
        }
        public IlvGraphic copy() {
          MapLink result = new MapLink(this);
          IlvMapSelectionFactory.setEditable(result, true);
          return result;
        }
        public void insertPoint(int index,
                                float x,
                                float y,
                                IlvTransformer transformer) {
            super.insertPoint(index, x, y, transformer);
            updateAnnotation(this, false);
        }

        public void movePoint(int index,
                              float x,
                              float y,
                              IlvTransformer transformer) {
            super.movePoint(index, x, y, transformer);
            updateAnnotation(this, false);
        }

        public void removePoint(int index, IlvTransformer transformer) {
            super.removePoint(index, transformer);
            updateAnnotation(this, false);
        }

        public void write(IlvOutputStream stream) throws IOException {
            super.write(stream);
        }

        public String getAnnotationType()
        {
            return LINK_KEY;
        }
    }
}
