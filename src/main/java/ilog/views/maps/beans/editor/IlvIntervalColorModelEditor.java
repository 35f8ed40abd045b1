package ilog.views.maps.beans.editor;

import com.ibm.icu.text.NumberFormat;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.rendering.IlvIntervalColorModel;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.swing.color.IlvColorChooserPanel;
import ilog.views.util.swing.color.IlvJColorChooser;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.ColorModel;
import java.text.ParseException;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A GUI component to edit an {@link IlvIntervalColorModel}.
 * <p>
 * The list in the middle shows the interval limits. Each limit has
 * a color (indicated on the right part of the list). To edit a color limit,
 * select it in the list and specify the new limit value in the edition
 * field located below the list. The limit value must be between the two
 * neighbouring limit values. To change the color of a limit, select it in
 * the list and select a new color in the color chooser. The color chooser
 * appears in the right part of the GUI. Once the new color is selected in
 * the color chooser, the new color will appear by the associated limit in
 * the limit list.
 * <p>
 * To add a new limit, choose the <code>Insert</code> item of the contextual
 * menu. A new limit is created between the selected limit and the limit
 * residing on the top of the selected limit in the limit list.
 * <p>
 * To remove a limit, choose the <code>Delete</code> item of the contextual
 * menu.
 * <p>
 * The constructor takes a {@link IlvColorModelPropertyEditor} as argument.
 * The value of this property editor will be updated when the user edits,
 * inserts or deletes a limit with this component.
 */
public class IlvIntervalColorModelEditor
    extends JComponent
    implements IlvColorModelEditor {
    /**
     * This is the edited model; it starts as the elevation model until setColorModel replaces it.
     */
    IlvIntervalColorModel colorModel =
        (IlvIntervalColorModel)IlvIntervalColorModel.MakeElevationColorModel();

    JPanel intervalPanel;
    JPanel topPanel;
    JPanel bottomPanel;
    JPanel centerPanel;
    JPanel emptyPanel;

    IntervalColorModelDisplay upperDisplay;
    JTextField upperLowField;
    JTextField upperHighField;

    JPanel zoomPanel;

    IntervalColorModelDisplay lowerDisplay;
    JTextField lowerLowField;
    JTextField lowerHighField;

    JPanel altitudePanel;
    JList altitudeList;
    JPanel altitudeEditPanel;
    JLabel altitudeLabel;
    JTextField altitudeField;

    JPanel colorsPanel;
    JColorChooser colorChooser;

    JPopupMenu popupMenu = null;
    JMenuItem deleteItem;
    JMenuItem insertItem;

    IlvColorModelPropertyEditor propertyEditor;
    private NumberFormat numberFormat;
    /**
     * Creates an instance of {@link IlvIntervalColorModelEditor}.
     *
     * @param propertyEditor The property editor to be updated when the user
     * modifies the color model.
     */
    public IlvIntervalColorModelEditor(IlvColorModelPropertyEditor
                                       propertyEditor) {
        numberFormat = IlvICUNumberFormatFactory.getInstance(IlvLocaleUtil.
                getCurrentULocale());
        this.propertyEditor = propertyEditor;
        setLayout(new BorderLayout());

        final String colorTitle = IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.Color");
        javax.swing.border.Border titledBorder =
            new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                             colorTitle);

        intervalPanel = new JPanel() {
                public Dimension getPreferredSize() {
                    // Keeps the panel at least as wide as the border title plus 24 pixels, so the
                    // title text fits.
                    int stringWidth = SwingUtilities.computeStringWidth(getFontMetrics(getFont()),
                                                                        colorTitle);
                    Dimension dim = super.getPreferredSize();
                    return new Dimension(Math.max(stringWidth+24, dim.width),
                                         dim.height);

                }
            };
        intervalPanel.setBorder(titledBorder);
        intervalPanel.setLayout(new BorderLayout());

        topPanel = new JPanel();
        topPanel.setLayout(new BorderLayout());
        intervalPanel.add(topPanel, BorderLayout.NORTH);

        // The top row shows high limits and the bottom row low limits. Left fields belong to the
        // upper display and right fields to the lower one; they are read-only and follow limit
        // events.
        upperHighField = new JTextField();
        upperHighField.setColumns(5);
        upperHighField.setEditable(false);
        topPanel.add(upperHighField, BorderLayout.LINE_START);

        lowerHighField = new JTextField();
        lowerHighField.setColumns(5);
        lowerHighField.setEditable(false);
        topPanel.add(lowerHighField, BorderLayout.LINE_END);

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        intervalPanel.add(bottomPanel, BorderLayout.SOUTH);

        upperLowField = new JTextField();
        upperLowField.setColumns(5);
        upperLowField.setEditable(false);
        bottomPanel.add(upperLowField, BorderLayout.LINE_START);

        lowerLowField = new JTextField();
        lowerLowField.setColumns(5);
        lowerLowField.setEditable(false);
        bottomPanel.add(lowerLowField, BorderLayout.LINE_END);

        // A one-row GridLayout gives the upper display, the zoom panel and the lower display the
        // same height, so the zoom panel can reuse the upper display's height for its scale.
        centerPanel = new JPanel();
        centerPanel.setLayout(new GridLayout());
        intervalPanel.add(centerPanel, BorderLayout.CENTER);

        upperDisplay = new IntervalColorModelDisplay(colorModel);
        // This listener reads zoomPanel, which is assigned below. The upper display fires no limit
        // event before then.
        upperDisplay.addLimitChangedListener(new LimitChangedListener() {
                public void limitChanged(LimitChangedEvent evt) {
                    upperHighField.setText(formatLimit(evt.getHighLimit3()));

                    upperLowField.setText(formatLimit(evt.getLowLimit3()));

                    zoomPanel.repaint();
                }
            });

        centerPanel.add(upperDisplay);

        upperHighField.setText(formatLimit(upperDisplay.getHighLimit()));
        upperLowField.setText(formatLimit(upperDisplay.getLowLimit()));

        zoomPanel = new JPanel() {
                public void paint(Graphics g) {
                    super.paint(g);
                    final int ZOOM_LINE_LENGTH = 5;

                    Dimension imageSize = upperDisplay.getSize();
                    Insets insets =
                        upperDisplay.getBorder().getBorderInsets(upperDisplay);

                    imageSize.width =
                        imageSize.width - insets.left - insets.right + 2;
                    imageSize.height =
                        imageSize.height - insets.top - insets.bottom + 2;

                    // hscale is pixels per unit of the upper display. Example: a span of 0 to 1000
                    // on 200 pixels gives 0.2, and a lower window from 600 to 400 maps to y = 80
                    // and y = 120.
                    double hscale = (double) imageSize.height /
                        (double) (upperDisplay.getHighLimit() -
                                  upperDisplay.getLowLimit());

                    int highLimit = (int)((upperDisplay.getHighLimit() -
                                           lowerDisplay.getHighLimit()) *
                                          hscale);

                    int lowLimit = (int)((upperDisplay.getHighLimit() -
                                          lowerDisplay.getLowLimit()) *
                                         hscale);

                    Dimension panelSize = getSize();

                    g.setColor(getForeground());

                    // Clamping keeps the lines inside the panel when the lower window reaches past
                    // the upper span.
                    if (highLimit < 0)
                        highLimit = 0;
                    if (highLimit >= panelSize.height)
                        highLimit = panelSize.height;
                    if (lowLimit < 0)
                        lowLimit = 0;
                    if (lowLimit >= panelSize.height)
                        lowLimit = panelSize.height;

                    // Each window boundary is drawn as a short tick at its y on the left, a slant
                    // to the top or bottom right corner, and a short tick there. This links the
                    // window to the whole lower display.
                    g.drawLine(0, highLimit, ZOOM_LINE_LENGTH, highLimit);
                    g.drawLine(ZOOM_LINE_LENGTH, highLimit,
                               panelSize.width - ZOOM_LINE_LENGTH, 0);
                    g.drawLine(panelSize.width - ZOOM_LINE_LENGTH, 0,
                               panelSize.width, 0);

                    g.drawLine(0, lowLimit, ZOOM_LINE_LENGTH, lowLimit);
                    g.drawLine(ZOOM_LINE_LENGTH, lowLimit,
                               panelSize.width - ZOOM_LINE_LENGTH,
                               panelSize.height);
                    g.drawLine(panelSize.width - ZOOM_LINE_LENGTH,
                               panelSize.height,
                               panelSize.width, panelSize.height);

                    // draw zoom triangle
                    int center = (highLimit + lowLimit) / 2;
                    // The triangle marks the center of the lower window on the upper scale.
                    int xPoints[] = { 0, ZOOM_LINE_LENGTH, ZOOM_LINE_LENGTH };
                    int yPoints[] = {
                        center,
                        center + ZOOM_LINE_LENGTH,
                        center - ZOOM_LINE_LENGTH
                    };

                    g.fillPolygon(xPoints, yPoints, 3);
                }
            };

        ZoomZoneEventListener listener = new ZoomZoneEventListener();
        zoomPanel.addMouseListener(listener);
        zoomPanel.addMouseMotionListener(listener);

        zoomPanel.setLayout(new BorderLayout());
        centerPanel.add(zoomPanel);

        lowerDisplay = new IntervalColorModelDisplay(colorModel);
        centerPanel.add(lowerDisplay);
        lowerDisplay.addLimitChangedListener(new LimitChangedListener() {
                public void limitChanged(LimitChangedEvent evt) {
                    lowerHighField.setText(formatLimit(evt.getHighLimit3()));

                    lowerLowField.setText(formatLimit(evt.getLowLimit3()));

                    zoomPanel.repaint();
                }
            });

        // The lower display starts as a 1000-unit window from -500 to 500, which setDisplayLimits
        // clamps into the model's range.
        final int DEFAULT_INTERVAL_LENGTH = 1000;
        lowerDisplay.setDisplayLimits(-DEFAULT_INTERVAL_LENGTH / 2,
                                      DEFAULT_INTERVAL_LENGTH / 2);
        lowerHighField.setText(formatLimit(lowerDisplay.getHighLimit()));
        lowerLowField.setText(formatLimit(lowerDisplay.getLowLimit()));

        add(intervalPanel, BorderLayout.LINE_START);

        altitudePanel = new JPanel();

        titledBorder = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                        IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.AltitudeList"));

        altitudePanel.setBorder(titledBorder);
        altitudePanel.setLayout(new BorderLayout());
        altitudeList = new JList();
        altitudeList.setCellRenderer(new AltitudeColorRenderer());
        // Single selection, because every edit applies to one selected index.
        altitudeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        refreshAltitudeList();
        altitudeList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent evt) {
                    AltitudeColor ac =
                        (AltitudeColor) altitudeList.getSelectedValue();
                    if (ac != null) {
                        // Setting the chooser color can fire the chooser's change listener below,
                        // which writes the same color back into the model.
                        colorChooser.setColor(ac.color);
                        altitudeField.setText(formatLimit(ac.limit));
                    }
                }
            });

        altitudeList.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {
                    int modifiers = evt.getModifiers();
                    // Modifiers are compared exactly, so only a bare middle or right press opens
                    // the menu. A press with a modifier key held does nothing.
                    if (modifiers == InputEvent.BUTTON2_MASK ||
                        modifiers == InputEvent.BUTTON3_MASK) {
                        // The row under the pointer is selected first, so Insert and Delete act on
                        // that row.
                        int index = altitudeList.locationToIndex(evt.getPoint());
                        altitudeList.setSelectedIndex(index);
                        showPopup(evt.getPoint());
                    }
                }
            });
        final JScrollPane scroller = new JScrollPane(altitudeList);
        scroller.setVerticalScrollBarPolicy(JScrollPane.
                                            VERTICAL_SCROLLBAR_ALWAYS);
        altitudePanel.add(scroller, BorderLayout.CENTER);

        altitudeEditPanel = new JPanel();
        altitudeEditPanel.setLayout(new BorderLayout());
        altitudePanel.add(altitudeEditPanel, BorderLayout.SOUTH);

        altitudeLabel = new JLabel(IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.Altitude"));
        altitudeEditPanel.add(altitudeLabel, BorderLayout.LINE_START);

        altitudeField = new JTextField();
        altitudeEditPanel.add(altitudeField, BorderLayout.CENTER);

        altitudeField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    int altitude = 0;
                    int index = altitudeList.getSelectedIndex();

                    // With no selection, Enter in the field is ignored.
                    if (index < 0)
                        return;
                    if (colorModel instanceof IlvColorIntervalLimitFormat) {
                        altitude = ((IlvColorIntervalLimitFormat) colorModel).parse(altitudeField.getText());
                    } else {
                        // A locale-formatted value such as "1,200" in an English locale is tried
                        // first, and intValue drops any fraction. Plain digits are then retried
                        // with Integer.parseInt.
                        try { // First, tests if the number is formatted
                            try {
                                altitude = numberFormat.parse(altitudeField.getText()).intValue();
                            } catch (ParseException exc) {
                                altitude = Integer.parseInt(altitudeField.getText());
                            }
                        } catch (NumberFormatException exc) {
                            // Unparsable text restores the selected limit, written with
                            // String.valueOf rather than formatLimit.
                            AltitudeColor ac =
                                (AltitudeColor) altitudeList.getSelectedValue();
                            if (ac != null)
                                altitudeField.setText(String.valueOf(ac.limit));
                            return;
                        }
                    }
                    try {
                        short limits[] = colorModel.getLimits();
                        // Limits run from highest at index 0 to lowest at the end, so the new
                        // value must lie between its neighbours, with equal values allowed.
                        // Example: in {1000, 500, 0}, index 1 accepts 0 to 1000.
                        if (index > 0 && altitude > limits[index - 1])
                            throw new Exception("out of limits");
                        if (index < limits.length - 1 && altitude < limits[index + 1])
                            throw new Exception("out of limits");
                    } catch (Exception exc) {
                        AltitudeColor ac =
                            (AltitudeColor) altitudeList.getSelectedValue();
                        if (ac != null)
                            altitudeField.setText(formatLimit(ac.limit));
                        return;
                    }
                    // The edited arrays go to the property editor; colorModel is not replaced
                    // here.
                    short limits[] = colorModel.getLimits();
                    Color colors[] = colorModel.getColors();
                    limits[index] = (short)altitude;
                    propertyEditor.
                        setValue(createIntervalColorModel(colors, limits));
                    // Reselects the edited row after the property editor has received the new
                    // model.
                    altitudeList.setSelectedIndex(index);
                }
            });

        add(altitudePanel, BorderLayout.CENTER);

        colorsPanel = new JPanel();
        titledBorder = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                        IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.Colors"));

        colorsPanel.setBorder(titledBorder);
        colorsPanel.setLayout(new BorderLayout());
        add(colorsPanel, BorderLayout.LINE_END);

        colorChooser = new IlvJColorChooser();
        colorChooser.addChooserPanel(new IlvColorChooserPanel());
        colorsPanel.add(colorChooser, BorderLayout.CENTER);

        //----Color Selection listener----
        colorChooser.getSelectionModel().
            addChangeListener(new ChangeListener() {
                    public void stateChanged(ChangeEvent evt) {
                        AltitudeColor ac =
                            (AltitudeColor) altitudeList.getSelectedValue();
                        if (ac != null) {
                            ac.color = colorChooser.getColor();
                            altitudeList.repaint();

                            short limits[] = colorModel.getLimits();
                            Color colors[] = colorModel.getColors();
                            // Colors are indexed one past limits: colors[i + 1] belongs to
                            // limits[i]. The same offset is used in refreshAltitudeList and in the
                            // insert and delete listeners.
                            for (int i = 0; i < limits.length; i++)
                                 if (ac.limit == limits[i])
                                     colors[i + 1] = ac.color;

                            // The outermost limits also set the end colors, which cover values
                            // beyond the highest and lowest limit.
                            if (ac.limit == limits[0])
                                colors[0] = ac.color;
                            if (ac.limit == limits[limits.length - 1])
                                colors[colors.length - 1] = ac.color;

                            IlvIntervalColorModel newColorModel =
                                createIntervalColorModel(colors, limits);

                            // The upper display is reset to its full min to max span, which fires
                            // its limit event and refreshes its fields. The lower display keeps
                            // its zoom window, clamped by setColorModel.
                            upperDisplay.setColorModel(newColorModel);
                            upperDisplay.
                                setDisplayLimits(upperDisplay.getMinLimit(),
                                                 upperDisplay.getMaxLimit());

                            lowerDisplay.setColorModel(newColorModel);
                            // The new model is installed directly, so later edits and insertions
                            // start from it, and goes to the property editor; the edited row is then
                            // reselected.
                            colorModel = newColorModel;
                            int index = altitudeList.getSelectedIndex();
                            propertyEditor.setValue(newColorModel);
                            altitudeList.setSelectedIndex(index);
                        }
                    }

                });
    }

    /**
     * Models that implement IlvColorIntervalLimitFormat format their own limits; all others use
     * the locale number format.
     */
    String formatLimit(int limit) {
        if (colorModel instanceof IlvColorIntervalLimitFormat) {
            return ((IlvColorIntervalLimitFormat) colorModel).format(limit);
        } else {
            return numberFormat.format(limit);
        }
    }

    void showPopup(Point pt) {

        // Models that forbid limit changes get no menu at all.
        if (colorModel instanceof IlvColorIntervalLimitFormat) {
            if (!((IlvColorIntervalLimitFormat) colorModel).
                allowLimitChange()) {
                return;
            }
        }

        // The menu and its listeners are built once, on first use. Later calls only update Delete
        // and show the menu.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu(IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.ColorAction"));
            insertItem = new JMenuItem(IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.InsertItem"));

            popupMenu.add(insertItem);
            deleteItem = new JMenuItem(IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.DeleteItem"));
            popupMenu.add(deleteItem);

            popupMenu.setInvoker(altitudeList);

            //----Insert listener----
            insertItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        AltitudeColor ac =
                            (AltitudeColor) altitudeList.getSelectedValue();

                        if (ac == null) {
                            return;
                        }
                        short limits[] = colorModel.getLimits();
                        Color colors[] = colorModel.getColors();
                        short newLimits[] = new short[limits.length + 1];
                        Color newColors[] = new Color[colors.length + 1];

                        int index = 0;

                        // A new limit goes just above the selected one. Example: in {1000, 0},
                        // selecting 0 gives {1000, 500, 0}, and selecting 1000 gives {1500, 1000,
                        // 0}.
                        for (int i = 0; i < limits.length; i++) {
                            // Limits are matched by value, and the new arrays have room for
                            // exactly one insertion, so the limits are expected to be distinct.
                            if (limits[i] == ac.limit) {
                                if (i == 0) {
                                    newLimits[index] = (short)(limits[0] + 500);
                                } else {
                                    newLimits[index] =
                                        (short)((limits[i] + limits[i - 1]) /
                                                2);
                                }
                                // The new limit starts with the color the current model gives at
                                // that value.
                                newColors[index + 1] =
                                    new Color(colorModel.getRGB(newLimits[index]));
                                index++;
                            }
                            newLimits[index] = limits[i];
                            newColors[index + 1] = colors[i + 1];
                            index++;
                        }

                        // The first and last colors copy their neighbours, so values beyond the
                        // outermost limits keep those limits' colors.
                        newColors[0] = newColors[1];
                        newColors[newColors.length - 1] = newColors[newColors.length - 2];
                        propertyEditor.setValue(createIntervalColorModel(newColors, newLimits));
                    }

                });

            //----Delete listener----
            deleteItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        AltitudeColor ac =
                            (AltitudeColor) altitudeList.getSelectedValue();
                        short limits[] = colorModel.getLimits();
                        Color colors[] = colorModel.getColors();
                        short newLimits[] = new short[limits.length - 1];
                        Color newColors[] = new Color[colors.length - 1];

                        int index = 0;

                        // After the deleted entry, index lags i by one, which closes the gap.
                        // Example: deleting 500 from {1000, 500, 0} gives {1000, 0}.
                        for (int i = 0; i < limits.length; i++, index++) {
                            if (limits[i] == ac.limit)
                                index--;
                            else {
                                newLimits[index] = limits[i];
                                newColors[index + 1] = colors[i + 1];
                            }
                        }

                        newColors[0] = newColors[1];
                        newColors[newColors.length - 1] =
                            newColors[newColors.length - 2];

                        propertyEditor.
                            setValue(createIntervalColorModel(newColors,
                                                              newLimits));

                    }
                });
        }

        // With two limits or fewer, Delete is disabled, so this menu always leaves at least two
        // limits.
        if (colorModel.getLimits().length <= 2) {
            if (deleteItem.isEnabled())
                deleteItem.setEnabled(false);
        } else {
            if (deleteItem.isEnabled() == false)
                deleteItem.setEnabled(true);
        }
        popupMenu.show(popupMenu.getInvoker(), pt.x, pt.y);
    }

    /***
     * Creates a new IlvIntervalColorModel instance.
     * @param colors array of Color.
     * @param limits array of limits.
     * @return an IlvIntervalColorModel instance.
     */
    public IlvIntervalColorModel createIntervalColorModel(Color[] colors,
        short[] limits) {
        IlvIntervalColorModel result = null;
        Class cls = IlvIntervalColorModel.class;
        if (colorModel != null) {
            cls = colorModel.getClass();
        }

        try {
            // Reflection keeps the edited model's own class, so a subclass that implements
            // IlvColorIntervalLimitFormat keeps its formatting. It needs a public constructor
            // taking (Color[], short[]), because getConstructor only finds public constructors.
            result =
                (IlvIntervalColorModel)
                cls.getConstructor(new Class[] {
                    colors.getClass(),
                    limits.getClass()}).newInstance(new Object[] {colors,
                                                    limits});
        } catch (Exception e) {
            // Any failure here, including a missing constructor or one that throws, falls back to
            // a plain IlvIntervalColorModel, and the subclass behaviour is lost.
            e.printStackTrace();
            result = new IlvIntervalColorModel(colors, limits);
        }
        return result;
    }

    /**
     * There is one row per limit, paired with colors[i + 1]; colors[0] has no row of its own.
     */
    private void refreshAltitudeList() {
        short limits[] = colorModel.getLimits();
        Color colors[] = colorModel.getColors();
        AltitudeColor listdata[] = new AltitudeColor[limits.length];
        for (int i = 0; i < listdata.length; i++)
            listdata[i] = new AltitudeColor(limits[i], colors[i + 1]);
        altitudeList.setListData(listdata);
    }

    /**
     * Gets the interval color model currently edited by the color
     * model editor.
     *
     * @return the interval color model to edit.
     */
    public IlvIntervalColorModel getIntervalColorModel() {
        return colorModel;
    }

    /**
     * Sets the interval color model to be edited by the color model editor.
     *
     * @param cm The interval color model to edit.
     */
    public void setColorModel(ColorModel cm) {
        // Color models of any other type are ignored.
        if (cm instanceof IlvIntervalColorModel) {
            upperDisplay.setColorModel((IlvIntervalColorModel) cm);
            upperDisplay.setDisplayLimits(upperDisplay.getMinLimit(),
                                          upperDisplay.getMaxLimit());
            lowerDisplay.setColorModel((IlvIntervalColorModel) cm);
            colorModel = (IlvIntervalColorModel) cm;

            refreshAltitudeList();

            // Resource keys come from the model's simple class name and are looked up relative to
            // that class. For IlvIntervalColorModel they are
            // "IlvIntervalColorModelEditor.LimitList" and "IlvIntervalColorModelEditor.Limit".
            TitledBorder titledBorder = new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                                         IlvMapUtil.getString(colorModel.getClass(), getModelClassName() + "Editor.LimitList"));

            altitudePanel.setBorder(titledBorder);

            altitudeLabel.setText(IlvMapUtil.getString(colorModel.getClass(), getModelClassName() + "Editor.Limit"));

            // With editable limits, only the upper display remains and fills centerPanel. With
            // fixed limits, the whole interval panel is hidden and the limit field disabled. Other
            // models leave the layout unchanged.
            if (colorModel instanceof IlvColorIntervalLimitFormat) {
                altitudeField.setEnabled(((IlvColorIntervalLimitFormat) colorModel).allowLimitChange());
                if (((IlvColorIntervalLimitFormat) colorModel).
                    allowLimitChange()) {
                    lowerDisplay.setVisible(false);
                    zoomPanel.setVisible(false);

                    lowerHighField.setVisible(false);
                    lowerLowField.setVisible(false);

                    centerPanel.setLayout(new BorderLayout());
                    centerPanel.add(upperDisplay, BorderLayout.CENTER);
                } else {
                    intervalPanel.setVisible(false);
                }
            }
        }
    }

    /**
     * Example: "a.b.C" gives "C"; a class in the default package keeps its full name.
     */
    private String getModelClassName() {
        String modelName = colorModel.getClass().getName();
        int dotIdx = modelName.lastIndexOf('.');
        if (dotIdx != -1) {
            modelName = modelName.substring(dotIdx + 1);
        }
        return modelName;
    }

    /**
     * Returns the component associated with this editor.
     * @return the <code>Component</code> associated with this editor.
     */
    @Override
    public Component getComponent() {
        return this;
    }

    /**
     * This interface represents a limit changed listener.
     */
    public interface LimitChangedListener
        extends EventListener {

        /**
         * Invoked when limit change.
         * @param evt the event to fire.
         */
        void limitChanged(LimitChangedEvent evt);

    }

    /**
     * An event fired when limits have been changed.
     * @see  IlvIntervalColorModelEditor.LimitChangedListener
     */
    public static class LimitChangedEvent
        extends EventObject {
        private int lowLimit;
        private int highLimit;

        /**
         * Creates an event for low and high limit.
         * @param source The source object.
         * @param lowLimit The low limit value.
         * @param highLimit The high limit value.
         */
        LimitChangedEvent(Object source, int lowLimit,
                          int highLimit) {
            super(source);
            this.lowLimit = lowLimit;
            this.highLimit = highLimit;
        }

        int getLowLimit3() {
            return lowLimit;
        }

        int getHighLimit3() {
            return highLimit;
        }
    }

    /**
     * Shows a vertical strip of the model's colors from highLimit at the top to lowLimit at the
     * bottom. The window stays within minLimit and maxLimit, which come from the model's lowest
     * and highest limits. Dragging scrolls the window.
     */
    private static class IntervalColorModelDisplay
        extends JPanel {
        private IlvIntervalColorModel colorModel;
        Image image = null;
        int lowLimit;
        int highLimit;
        private int maxLimit;
        private int minLimit;

        private Vector limitListeners = new Vector();

        Point dragStart = null;
        int dragHighLimit;
        int dragRange;

        public IntervalColorModelDisplay(final IlvIntervalColorModel colorModel) {
            setBorder(new BevelBorder(BevelBorder.LOWERED));

            addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent event) {
                        dragStart = event.getPoint();
                        dragHighLimit = highLimit;
                        dragRange = highLimit - lowLimit;
                    }

                    public void mouseReleased(MouseEvent event) {
                        dragStart = null;
                    }
                });

            addMouseMotionListener(new MouseMotionAdapter() {
                    public void mouseDragged(MouseEvent event) {
                        int deltaY = event.getPoint().y - dragStart.y;
                        Dimension imageSize = getSize();
                        Insets insets = getBorder().getBorderInsets(event.getComponent());

                        // This uses the same +2 adjustment as paint, so the pixel scale matches
                        // the drawn image.
                        imageSize.width =
                            imageSize.width - insets.left - insets.right + 2;
                        imageSize.height =
                            imageSize.height - insets.top - insets.bottom + 2;

                        // Dragging moves the window by the same fraction of its range as the
                        // pointer moves of the height, and the range is kept. Example: a range of
                        // 1000 on 200 pixels, dragged 20 pixels down, raises both limits by 100.
                        // setDisplayLimits clamps the result.
                        int newHigh =
                            (int)(dragHighLimit +
                                  (double) dragRange * (double) deltaY /
                                  (double) imageSize.height);

                        setDisplayLimits(newHigh - dragRange, newHigh);
                    }
                });

            addComponentListener(new ComponentAdapter() {
                    public void componentResized(ComponentEvent event) {
                        // The cached image is sized to the component, so a resize forces a new
                        // one.
                        image = null;
                        IntervalColorModelDisplay.this.repaint();
                    }
                });

            this.colorModel = colorModel;
            final short limits[] = colorModel.getLimits();
            // The last limit is the lowest and the first is the highest.
            lowLimit = (int) limits[limits.length - 1];
            highLimit = (int) limits[0];
            maxLimit = highLimit;
            minLimit = lowLimit;
        }

        public void setColorModel(IlvIntervalColorModel colorModel) {
            final short limits[] = colorModel.getLimits();
            short newMinLimit = limits[limits.length - 1];
            short newMaxLimit = limits[0];

            // The current window keeps its range, shrunk to the new span if it is wider, and is
            // shifted inside the new bounds. No limit event is fired here; callers that need the
            // fields refreshed call setDisplayLimits afterwards.
            int range = highLimit - lowLimit;
            if (range > (newMaxLimit - newMinLimit)) {
                range = newMaxLimit - newMinLimit;
            }

            if (lowLimit < newMinLimit) {
                lowLimit = (int) newMinLimit;
                highLimit = lowLimit + range;
            }

            if (highLimit > newMaxLimit) {
                highLimit = (int) newMaxLimit;
                lowLimit = highLimit - range;
            }

            maxLimit = newMaxLimit;
            minLimit = newMinLimit;

            this.colorModel = colorModel;
            image = null;
            repaint();
        }

        public int getMaxLimit() {
            return maxLimit;
        }

        public int getMinLimit() {
            return minLimit;
        }

        public int getHighLimit() {
            return highLimit;
        }

        public int getLowLimit() {
            return lowLimit;
        }

        public void setDisplayLimits(int newLowLimit, int newHighLimit) {

            // Equal limits are rejected too, so the requested range must be positive.
            if (newHighLimit <= newLowLimit) {
                throw new IllegalArgumentException("high limit lower than " +
                    "low limit");
            }

            // Example: with bounds 0 to 1000, a request for -500 to 500 keeps the range of 1000,
            // raises low to 0 and sets high to 1000.
            int range = newHighLimit - newLowLimit;
            if (range > maxLimit - minLimit) {
                range = maxLimit - minLimit;
            }

            if (newLowLimit < minLimit) {
                newLowLimit = minLimit;
                newHighLimit = newLowLimit + range;
            }
            if (newHighLimit > maxLimit) {
                newHighLimit = maxLimit;
                newLowLimit = newHighLimit - range;
            }

            lowLimit = (int) newLowLimit;
            highLimit = (int) newHighLimit;
            image = null;
            repaint();

            // The event is fired after the new limits are stored, so listeners read the updated
            // values.
            fireLimitChanged();
        }

        public synchronized void
            addLimitChangedListener(final LimitChangedListener listener) {
            if (!limitListeners.contains(listener)) {
                limitListeners.addElement(listener);
            }
        }

        void fireLimitChanged() {
            final LimitChangedEvent evt =
                new LimitChangedEvent(this, lowLimit,
                                      highLimit) ;

            Vector listeners;
            synchronized (this) {
                // Listeners are called from a copy, so one added during dispatch is not called in
                // this round.
                listeners = (Vector) limitListeners.clone();
            }

            int numlisteners = listeners.size();
            for (int i = 0; i < numlisteners; i++) {
                LimitChangedListener currentListener = (LimitChangedListener)
                    listeners.elementAt(i);
                currentListener.limitChanged(evt);
            }
        }

        public void paint(Graphics g) {
            super.paint(g);

            Dimension size = getSize();
            Insets insets = getBorder().getBorderInsets(this);

            size.width = size.width - insets.left - insets.right + 2;
            size.height = size.height - insets.top - insets.bottom + 2;

            if (image == null) {
                renderImage(size);
            }

            // The image is one pixel wide, and drawImage stretches that column across the full
            // width.
            g.drawImage(image, insets.left, insets.top, size.width,
                        size.height, 0, 0, 1, size.height, getBackground(),
                        null);

        }

        private void renderImage(Dimension size) {
            short samples[] = new short[size.height];

            double range = highLimit - lowLimit;

            // There is one sample per row, starting at highLimit on row 0. Example: high 1000, low
            // 0 and height 100 give 1000, 990, ..., 10, so lowLimit itself is never sampled.
            for (int i = 0; i < size.height; i++) {
                double fraction = (double) i / (double) size.height;

                samples[i] = (short)(highLimit - (int)(range * fraction));
            }

            image =
                IlvDefaultRasterRenderer.MakeImage(new IlvMapRaster(new IlvCoordinate(0,
                    0), new IlvCoordinate(1, 1), 1,
                    size.height, samples), colorModel);

        }
    }

    /**
     * One list row: a limit and its color. The chooser listener updates the color in place.
     */
    private static class AltitudeColor {
        int limit = 0;
        Color color = null;

        AltitudeColor(int alt, Color color) {
            limit = alt;
            this.color = color;
        }
    }

    private class AltitudeColorRenderer
        extends JPanel
        implements ListCellRenderer {
        JLabel label;
        JPanel swatch;
        Color backgroundColor = null;
        Color foregroundColor = null;

        AltitudeColorRenderer() {
            setOpaque(true);
            // A single row, so the label and the swatch each get half the width.
            setLayout(new GridLayout(1, 0, 5, 5));
            setBorder(new EmptyBorder(2, 2, 5, 5));

            label = new JLabel();
            label.setHorizontalAlignment(JLabel.TRAILING);
            label.setOpaque(true);
            add(label);

            backgroundColor = label.getBackground();
            foregroundColor = label.getForeground();
            setBackground(backgroundColor);

            swatch = new JPanel();
            add(swatch);
        }

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            AltitudeColor ac = (AltitudeColor) value;

            if (ac.limit == Integer.MAX_VALUE) {
                label.setText(IlvMapUtil.getString(getClass(),
                        IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.Max")));
            } else if (ac.limit == Integer.MIN_VALUE) {
                label.setText(IlvMapUtil.getString(getClass(),
                        IlvMapUtil.getString(IlvIntervalColorModelEditor.class, "IlvIntervalColorModelEditor.Min")));
            } else {
                label.setText(formatLimit(ac.limit));
            }
            // Selection is shown by swapping the label's own foreground and background colors.
            label.setBackground(isSelected ? foregroundColor : backgroundColor);
            label.setForeground(isSelected ? backgroundColor : foregroundColor);
            setBackground(isSelected ? foregroundColor : backgroundColor);
            swatch.setBackground(((AltitudeColor) value).color);
            return this;
        }
    }

    private class ZoomZoneEventListener
        extends MouseAdapter
        implements MouseMotionListener {
        public void mouseDragged(MouseEvent event) {
            zoomTo(event);
        }

        /**
         * Hovering does nothing; only clicks and drags move the window.
         */
        public void mouseMoved(MouseEvent event) {
        }

        public void mouseClicked(MouseEvent event) {
            zoomTo(event);
        }

        private void zoomTo(MouseEvent event) {
            Dimension size = upperDisplay.getSize();
            int lowerRange = lowerDisplay.getHighLimit() -
                             lowerDisplay.getLowLimit();

            // Maps the pointer's y to a value on the upper scale and centers the lower window
            // there, keeping its range; setDisplayLimits clamps it. This uses the full component
            // height, without the border adjustment that paint makes.
            int newCenter =
                (int)(upperDisplay.getHighLimit() -
                      (upperDisplay.getHighLimit() -
                       upperDisplay.getLowLimit()) *
                      ((double) event.getY() / (double) size.height));

            // An odd range loses one unit to the integer halves: 1001 becomes 1000.
            lowerDisplay.setDisplayLimits(newCenter - lowerRange / 2,
                                          newCenter + lowerRange / 2);
        }
    }
}
