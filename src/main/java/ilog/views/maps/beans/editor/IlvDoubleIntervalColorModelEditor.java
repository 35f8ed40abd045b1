/*
 * Provides a Swing editor for interval color models, built from three areas. On the left, a
 * vertical gradient strip renders the model over a draggable window of values, with labels for the
 * window's top and bottom. In the middle, a list of limit/color rows has a text field for changing
 * the selected limit and a popup menu for inserting or deleting limits. On the right, a color
 * chooser recolors the selected row. Every edit builds a new model through
 * createIntervalColorModel and hands it to the property editor. setColorModel loads a model into
 * the strip and the list, and the colorModel field is read by formatting, list building and all
 * edit handlers.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.style.IlvDoubleIntervalColorModel;
import ilog.views.util.swing.color.IlvColorChooserPanel;
import ilog.views.util.swing.color.IlvJColorChooser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.ColorModel;
import java.awt.image.MemoryImageSource;
import java.lang.reflect.Constructor;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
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
 * A color model editor for
 * {@link ilog.views.maps.graphic.style.IlvDoubleIntervalColorModel} and
 * subclasses.
 *
 */
public class IlvDoubleIntervalColorModelEditor
    extends JComponent implements IlvColorModelEditor
{
    /**
     * Current model shared by every handler; it starts as a 0 to 100 model and is replaced by
     * setColorModel and by the color chooser listener.
     */
    IlvDoubleIntervalColorModel colorModel =
        new IlvDoubleIntervalColorModel(0.0, 100.0);

    JPanel colorPanel;

    JPanel displayPanel;

    JPanel emptyPanel;

    IntervalColorModelDisplay colorModelDisplay;

    /**
     * Bottom label of the strip; it shows the displayed low limit and is rewritten by the
     * limit-changed listener.
     */
    JLabel lowLabel;

    /**
     * Top label of the strip; it shows the displayed high limit.
     */
    JLabel highLabel;

    JPanel valueListPanel;

    /**
     * Rows are ValueColor objects, one per limit, rebuilt by populateList.
     */
    JList valueList;

    JPanel valueEditPanel;

    JLabel valueLabel;

    JTextField valueField;

    JPanel colorsPanel;

    JColorChooser colorChooser;

    /**
     * Built lazily by showPopupMenu on the first right or middle click.
     */
    JPopupMenu popupMenu = null;

    JMenuItem deleteItem;

    JMenuItem insertItem;

    /**
     * The color model editor uses this object to update its color model.
     */
    IlvColorModelPropertyEditor propertyEditor;

    /**
     * Creates a color model editor associated with the specified property
     * editor.
     */
    public IlvDoubleIntervalColorModelEditor(IlvColorModelPropertyEditor propEditor)
    {
        propertyEditor = propEditor;

        setLayout(new BorderLayout());

        final String title =
            IlvMapUtil.getString(IlvDoubleIntervalColorModelEditor.class,
                                 "IlvDoubleIntervalColorModelEditor.Color");
        TitledBorder tb =
            new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), title);

        // Widens the panel so it is at least the title's text width plus 24 pixels, keeping the
        // titled border's caption from being clipped.
        colorPanel = new JPanel() {
                @Override
                public Dimension getPreferredSize() {
                    int titleWidth =
                        SwingUtilities.computeStringWidth(getFontMetrics(getFont()),
                                                          title);
                    Dimension d = super.getPreferredSize();
                    return new Dimension(Math.max(titleWidth + 24,
                                                  d.width),
                                         d.height);
                }
            };
        colorPanel.setBorder(tb);
        colorPanel.setLayout(new BorderLayout());

        highLabel = new JLabel();
        colorPanel.add(highLabel,
                       BorderLayout.NORTH);

        lowLabel = new JLabel();
        colorPanel.add(lowLabel,
                       BorderLayout.SOUTH);

        displayPanel = new JPanel();
        displayPanel.setLayout(new GridLayout());
        colorPanel.add(displayPanel, BorderLayout.CENTER);

        colorModelDisplay = new IntervalColorModelDisplay(colorModel);
        // The strip fires this listener whenever setDisplayLimits runs, including during drags, so
        // both labels follow the visible window.
        colorModelDisplay.addLimitChangedListener(new LimitChangedListener() {
                public void limitChanged(LimitChangedEvent e) {
                    highLabel.setText(formatLimit(e.getHighLimit2()));
                    lowLabel.setText(formatLimit(e.getLowLimit2()));
                }
            });
        displayPanel.add(colorModelDisplay);

        // The listener only reacts to later changes, so the labels are filled once here from the
        // strip's initial window.
        highLabel.setText(formatLimit(colorModelDisplay.getHighLimit()));
        lowLabel.setText(formatLimit(colorModelDisplay.getLowLimit()));

        add(colorPanel,
            BorderLayout.BEFORE_LINE_BEGINS);

        valueListPanel = new JPanel();

        valueListPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                                  IlvMapUtil.
                                                  getString(IlvDoubleIntervalColorModelEditor.class,
                                                            "IlvDoubleIntervalColorModelEditor.ValueList")));
        valueListPanel.setLayout(new BorderLayout());

        valueList =
            new JList<>();
        valueList.setCellRenderer(new ValueColorRenderer());
        valueList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Must run after valueList exists and after the renderer is set, since it replaces the
        // list data.
        populateList();

        valueList.addListSelectionListener(new ListSelectionListener() {
                @Override
                public void valueChanged(ListSelectionEvent e) {
                    // Copies the selected row into the chooser and the field. If the row's color
                    // differs from the chooser's, setColor also fires the chooser's change
                    // listener registered below, which rebuilds the model.
                    ValueColor vc =
                        (ValueColor) valueList.getSelectedValue();
                    if (vc != null) {
                        colorChooser.setColor(vc.color);
                        valueField.setText(formatLimit(vc.limit));
                    }
                }
            });

        valueList.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    int modifiers = e.getModifiers();
                    // The mask is compared for equality, so the menu opens only when the middle or
                    // right button is pressed with no modifier key held.
                    if (modifiers == InputEvent.BUTTON2_MASK ||
                        modifiers == InputEvent.BUTTON3_MASK) {
                        // The row under the pointer is selected first, because the insert and
                        // delete items act on the selected index.
                        int index = valueList.locationToIndex(e.getPoint());
                        valueList.setSelectedIndex(index);
                        showPopupMenu(e.getPoint());
                    }
                }
            });

        JScrollPane scrollPane = new JScrollPane(valueList);
        scrollPane.
            setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        valueListPanel.add(scrollPane,
                           BorderLayout.CENTER);

        valueEditPanel = new JPanel();
        valueEditPanel.setLayout(new BorderLayout());

        valueListPanel.add(valueEditPanel,
                           BorderLayout.SOUTH);

        valueLabel =
            new JLabel(IlvMapUtil.
                       getString(IlvDoubleIntervalColorModelEditor.class,
                                 "IlvDoubleIntervalColorModelEditor.Value"));

        valueEditPanel.add(valueLabel,
                           BorderLayout.BEFORE_LINE_BEGINS);

        valueField = new JTextField();

        valueEditPanel.add(valueField,
                           BorderLayout.CENTER);

        valueField.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Runs when Enter is pressed in the field; nothing happens unless a row is
                    // selected.
                    int cell = valueList.getSelectedIndex();
                    if (cell >= 0) {
                        int param = 0;
                        // The text is parsed to an int by the current model, which must also
                        // implement IlvColorIntervalLimitFormat.
                        int newLimit =
                            ((IlvColorIntervalLimitFormat) colorModel).parse(valueField.getText());
                        try {
                            // Limits are ordered from highest to lowest, so a new value must stay
                            // between its neighbours. For example, with limits {100, 50, 0} and
                            // row 1 selected, 70 is accepted, while 120 (above 100) and -5 (below
                            // 0) are refused.
                            double[] limits = colorModel.getLimits();
                            if (cell > 0 && newLimit > limits[cell - 1]) {
                                throw new Exception("out of limits");
                            } else if (cell < limits.length - 1 && newLimit < limits[cell + 1]) {
                                throw new Exception("out of limits");
                            }
                        } catch (Exception ex) {
                            // Reset the field to the current value.
                            // Get the cell:
                            ValueColor vc =
                                (ValueColor) valueList.getSelectedValue();
                            if (vc != null) {
                                // Update:
                                valueField.setText(formatLimit(vc.limit));
                            }
                            return;
                        }
                        double[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        // Only the edited limit changes; the colors keep their positions.
                        limits[cell] = newLimit;
                        propertyEditor.
                            setValue(createIntervalColorModel(colors, limits));
                        // The row is reselected after the new model is handed over, so the field
                        // and chooser stay on the edited limit.
                        valueList.setSelectedIndex(cell);
                    }
                }
            });

        add(valueListPanel,
            BorderLayout.CENTER);

        colorsPanel = new JPanel();
        colorsPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                               IlvMapUtil.
                                               getString(IlvDoubleIntervalColorModelEditor.class,
                                                         "IlvDoubleIntervalColorModelEditor.Colors")));

        colorsPanel.setLayout(new BorderLayout());

        add(colorsPanel,
            BorderLayout.AFTER_LINE_ENDS);

        colorChooser = new IlvJColorChooser();
        IlvColorChooserPanel colorChooserPanel =
            new IlvColorChooserPanel();
        colorChooser.addChooserPanel(colorChooserPanel);
        colorsPanel.add(colorChooser, BorderLayout.CENTER);

        colorChooser.getSelectionModel().
            addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Pushes the chooser's color into the selected row and rebuilds the model from
                    // it.
                    ValueColor vc =
                        (ValueColor) valueList.getSelectedValue();
                    if (vc != null) {
                        // This changes the row object in place, so the repaint shows the new
                        // swatch before the model is rebuilt.
                        vc.color = colorChooser.getColor();
                        valueList.repaint();
                        double[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        // Limit i pairs with colors[i + 1]; every limit equal to the row's value
                        // gets the color, duplicates included.
                        for (int i = 0; i < limits.length; i++) {
                            if (vc.limit == limits[i]) {
                                colors[i + 1] = vc.color;
                            }
                        }
                        // The first and last entries of colors are end colors; they follow the
                        // color of the first and last limits respectively.
                        if (vc.limit == limits[0]) {
                            colors[0] = vc.color;
                        }
                        if (vc.limit == limits[limits.length - 1]) {
                            colors[colors.length - 1] = vc.color;
                        }

                        // Built while colorModel still holds the old model, so
                        // createIntervalColorModel keeps its runtime class.
                        IlvDoubleIntervalColorModel dicm =
                            createIntervalColorModel(colors, limits);

                        colorModelDisplay.setColorModel(dicm);
                        // Resets the strip's window to the whole range of the new model and fires
                        // a limit-changed event.
                        colorModelDisplay.setDisplayLimits(colorModelDisplay.getMinLimit(), colorModelDisplay.getMaxLimit());
                        colorModel = dicm;
                        // The new model goes to the property editor; the edited row is then
                        // reselected.
                        int index = valueList.getSelectedIndex();
                        propertyEditor.setValue(dicm);
                        valueList.setSelectedIndex(index);
                    }
                }
            });

    }

    /**
     * Gives a string representation of the limit.
     * @param limit the limit value.
     */
    String formatLimit(double limit) {
        // The limit is truncated to an int before formatting, so 12.7 is shown as 12. The current
        // model must implement IlvColorIntervalLimitFormat for the cast to succeed.
        return ((IlvColorIntervalLimitFormat) colorModel).format((int) limit);

    }

    /**
     * Shows the popup menu used to insert or delete a limit at the given
     * position. The menu is created on first use; the delete item is
     * disabled when the color model has two limits or fewer.
     */
    void showPopupMenu(Point position) {
        // The menu and its two item listeners are created once and reused on later clicks.
        if (popupMenu == null) {
            popupMenu =
                new JPopupMenu(IlvMapUtil.
                               getString(IlvDoubleIntervalColorModelEditor.class,
                                         "IlvDoubleIntervalColorModelEditor.ColorAction"));

            insertItem =
                new JMenuItem(IlvMapUtil.
                              getString(IlvDoubleIntervalColorModelEditor.class,
                                        "IlvDoubleIntervalColorModelEditor.InsertItem"));
            popupMenu.add(insertItem);
            deleteItem =
                new JMenuItem(IlvMapUtil.
                              getString(IlvDoubleIntervalColorModelEditor.class,
                                        "IlvDoubleIntervalColorModelEditor.DeleteItem"));
            popupMenu.add(deleteItem);
            // Setting the invoker lets show() place the menu in valueList coordinates.
            popupMenu.setInvoker(valueList);

            insertItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ValueColor vc =
                            (ValueColor) valueList.getSelectedValue();
                        // With no selected row, the insert item does nothing.
                        if (vc == null) {
                            return;
                        }
                        double[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        double[] newLimits = new double[limits.length + 1];
                        Color[] newColors = new Color[colors.length + 1];
                        int index = 0;
                        // The selected row gets a new limit inserted in front.
                        for (int i = 0; i < limits.length; i++) {
                            if (i == valueList.getSelectedIndex()) {
                                if (i == 0) {
                                    // In front of the top row there is no upper neighbour, so the
                                    // new limit is 500 above it. For example, {100, 50, 0} with
                                    // row 0 selected becomes {600, 100, 50, 0}.
                                    newLimits[index] = limits[0] + 500.0;
                                } else {
                                    double newLimit =
                                        (limits[i] + limits[i - 1]) / 2.0;
                                    newLimits[index] = newLimit;
                                }
                                // The inserted limit takes the color the current model already
                                // gives at that value, so the gradient does not change at first.
                                newColors[index + 1] =
                                    new Color(colorModel.
                                              getValueRGB(new Double(newLimits[index])));
                                index++;
                            }
                            newLimits[index] = limits[i];
                            newColors[index + 1] = colors[i + 1];
                            index++;
                        }
                        // The end colors are copied from their neighbours, which are the colors of
                        // the new first and last limits.
                        newColors[0] = newColors[1];
                        newColors[newColors.length -
                                 1] = newColors[newColors.length - 2];

                        propertyEditor.
                            setValue(createIntervalColorModel(newColors,
                                                              newLimits));
                    }
                });

            deleteItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Builds arrays one entry shorter that keep every limit except the
                        // selected row. showPopupMenu disables this item when the model has two
                        // limits or fewer.
                        ValueColor vc =
                            (ValueColor) valueList.getSelectedValue();
                        double[] limits = colorModel.getLimits();
                        Color[] colors = colorModel.getColors();
                        double[] newLimits = new double[limits.length - 1];
                        Color[] newColors = new Color[colors.length - 1];
                        int index = 0;
                        // The entry to drop is the selected row; the remaining limits keep their
                        // order and their paired colors.
                        for (int i = 0; i < limits.length; i++) {
                            // Each kept limit is copied with its color, limit i with colors[i +
                            // 1], shifted down past the removed row.
                            if (i != valueList.getSelectedIndex()) {
                                newLimits[index] = limits[i];
                                newColors[index + 1] = colors[i + 1];
                                index++;
                            }
                        }
                        // The end colors are taken again from the first and last remaining limits.
                        newColors[0] = newColors[1];
                        newColors[newColors.length -
                                 1] = newColors[newColors.length - 2];

                        propertyEditor.
                            setValue(createIntervalColorModel(newColors,
                                                              newLimits));
                    }
                });
        }

        // Deleting is offered only when more than two limits exist, so a model always keeps at
        // least two limits through this menu.
        if (colorModel.getLimits().length <= 2) {
            if (deleteItem.isEnabled()) {
                deleteItem.setEnabled(false);
            }
        } else {
            if (!deleteItem.isEnabled()) {
                deleteItem.setEnabled(true);
            }
        }

        popupMenu.show(popupMenu.getInvoker(), position.x, position.y);
    }

    /**
     * This method is called every time the color model changes.
     * The subclasses must override this method to create an instance of the
     * correct color model class.
     * Theses subclasses can call the super class, that will create an
     * instance of the same color model subclass than the last object set
     * in the editor. Or call internal methods to create their specific
     * color model object.
     * @param colors list of colors in the new model.
     * @param limits list of interval limits in the new model.
     * @return a new <code>IlvDoubleIntervalColorModel</code> instance that
     * the editor will use next.
     */
    public IlvDoubleIntervalColorModel createIntervalColorModel(Color[] colors,
                                                                double[] limits) {

        // The new model is created with the same runtime class as the current one, or with the
        // base class when no model is set.
        Class cls = IlvDoubleIntervalColorModel.class;
        if (colorModel != null) {
            cls = colorModel.getClass();
        }

        IlvDoubleIntervalColorModel cm;

        try {
            // getConstructor finds only a public constructor whose parameters are exactly
            // (Color[], double[]).
            Constructor c =
                cls.getConstructor(new Class[] {colors.getClass(),
                                                limits.getClass()});
            cm =
                (IlvDoubleIntervalColorModel) c.newInstance(new Object[]{colors,
                                                                         limits});
        } catch (Exception ex) {
            ex.printStackTrace();
            cm = new IlvDoubleIntervalColorModel(colors, limits);
        }

        return cm;
    }

    /**
     * Builds one list row per limit, pairing limits[i] with colors[i + 1]; the two end colors get
     * no row.
     */
    private void populateList() {
        double[] limits = colorModel.getLimits();
        Color[] colors = colorModel.getColors();
        ValueColor[] valueColors = new ValueColor[limits.length];
        for (int i = 0; i < valueColors.length; i++) {
            valueColors[i] = new ValueColor(limits[i],
                                            colors[i + 1]);
        }
        valueList.setListData(valueColors);
    }

    /**
     * Returns the created color model.
     */
    public IlvDoubleIntervalColorModel getIntervalColorModel() {
        return colorModel;
    }

    // ----------------------------------------------------------------
    // IlvColorModelEditor implementation.

    /**
     * Initializes the editor with the specified color model.
     */
    public void setColorModel(ColorModel cm) {
        // Models that are not IlvDoubleIntervalColorModel are ignored and leave the editor as it
        // was.
        if (cm instanceof IlvDoubleIntervalColorModel) {
            colorModelDisplay.setColorModel((IlvDoubleIntervalColorModel) cm);
            // The strip gets the model first, then its window is reset to the model's full range;
            // this fires a limit-changed event that updates the labels.
            colorModelDisplay.setDisplayLimits(colorModelDisplay.getMinLimit(), colorModelDisplay.getMaxLimit());
            // colorModel is assigned before populateList, which reads it.
            colorModel = (IlvDoubleIntervalColorModel) cm;
            populateList();

            valueListPanel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED),
                                                      IlvMapUtil.
                                                      getString(IlvDoubleIntervalColorModelEditor.class,
                                                                "IlvDoubleIntervalColorModelEditor.LimitList")));

            valueLabel.setText(IlvMapUtil.
                               getString(IlvDoubleIntervalColorModelEditor.class,
                                         "IlvDoubleIntervalColorModelEditor.Limit"));

            // The field is editable only if the model's allowLimitChange returns true.
            valueField.
                setEnabled(((IlvColorIntervalLimitFormat) colorModel).allowLimitChange());

            // Adding a component to its current parent first removes it there, so the strip is
            // reattached under the new layout rather than duplicated.
            displayPanel.setLayout(new BorderLayout());
            displayPanel.add(colorModelDisplay, BorderLayout.CENTER);

        }
    }

    /**
     * Returns the editor component.
     */
    public Component getComponent() {
        return this;
    }
    // end of IlvColorModelEditor implementation
    // ----------------------------------------------------------------

    /**
     * Interface for listeners on limit change events.
     * This listener should be registered on a
     * {@link ilog.views.maps.beans.editor.IlvDoubleIntervalColorModelEditor.IntervalColorModelDisplay}
     * object.
     * @see ilog.views.maps.beans.editor.IlvDoubleIntervalColorModelEditor.LimitChangedEvent
     * @see
     * ilog.views.maps.beans.editor.IlvDoubleIntervalColorModelEditor.IntervalColorModelDisplay
     */
    public static interface LimitChangedListener
        extends EventListener
    {
        /**
         * Invoked when the displayed limits change.
         */
        public void limitChanged(LimitChangedEvent evt);

    }

    /**
     * This event is fired when the displayed limits of the color model change.
     */
    public static class LimitChangedEvent
        extends EventObject
    {

        private double lowLimit;

        private double highLimit;

        /**
         * Carries the displayed low and high limits at the moment the event is fired.
         */
        LimitChangedEvent(Object source,
                          double lowLimit,
                          double highLimit)
        {
            super(source);
            this.lowLimit = lowLimit;
            this.highLimit = highLimit;
        }

        /**
         * Lowest value in the displayed window, shown at the bottom of the strip.
         */
        double getLowLimit2() {
            return lowLimit;
        }

        /**
         * Highest value in the displayed window, shown at the top of the strip.
         */
        double getHighLimit2() {
            return highLimit;
        }

    }

    // Color model display in this view's editor:
    private static class IntervalColorModelDisplay
        extends JPanel
    {
        // the color model displayed
        private IlvDoubleIntervalColorModel colorModel;

        // an image created from the color model.
        Image image = null;

        // the limits displayed:
        double displayLowLimit;

        /**
         * Top of the displayed window; displayLowLimit is the bottom. Both always stay within
         * minLimit and maxLimit.
         */
        double displayHighLimit;

        // the maximum limits
        private double maxLimit;

        /**
         * minLimit and maxLimit bound the window; they are the model's last and first limits.
         */
        private double minLimit;

        // list of listeners:
        private Vector listeners = new Vector();

        // The point where dragging started, null when not dragging:
        Point dragStart = null;

        // the displayed high limit when dragging started:
        double dragHighLimit;

        // the displayed range when dragging started:
        double dragRange;

        public IntervalColorModelDisplay(IlvDoubleIntervalColorModel cm)
        {
            super();
            setBorder(new BevelBorder(BevelBorder.LOWERED));

            addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent evt) {
                        // Records the window at press time, so each drag step is computed from the
                        // same start and does not accumulate rounding.
                        dragStart = evt.getPoint();
                        dragHighLimit = displayHighLimit;
                        dragRange = displayHighLimit - displayLowLimit;
                    }

                    @Override
                    public void mouseReleased(MouseEvent evt) {
                        dragStart = null;
                    }
                });

            addMouseMotionListener(new MouseMotionAdapter() {
                    @Override
                    public void mouseDragged(MouseEvent evt) {
                        // compute the vertical drag distance:
                        Point p = evt.getPoint();
                        // A positive distance means the pointer moved down; dragStart is set by
                        // mousePressed.
                        int drag = p.y - dragStart.y;
                        Dimension dim = getSize();
                        Insets insets =
                            getBorder().getBorderInsets(evt.getComponent());
                        // Subtracts the border insets but adds 2 pixels back, matching the drawing
                        // size used in paint.
                        dim.width -= insets.left + insets.right - 2;
                        dim.height -= insets.top + insets.bottom - 2;
                        // Shifts the window by the same fraction of its range as the drag is of
                        // the height, truncated to an int. For example, with high 100, range 100,
                        // height 200 and a 50-pixel drag, newHigh is 125; setDisplayLimits then
                        // clamps the result to maxLimit.
                        int newHigh =
                            (int) (dragHighLimit +
                                   dragRange *
                                   (double) drag / dim.height);
                        setDisplayLimits(newHigh - dragRange, newHigh);
                    }
                });

            addComponentListener(new ComponentAdapter() {
                    @Override
                    public void componentResized(ComponentEvent e) {
                        // The cached image matches the old size, so it is dropped and rendered
                        // again on the next paint.
                        image = null;
                        repaint();
                    }

                });

            this.colorModel = cm;
            double[] limits = cm.getLimits();
            // Limits run from highest to lowest: the last limit is the bottom and the first is the
            // top, and the window starts at the full range.
            this.displayLowLimit = limits[limits.length - 1];
            this.displayHighLimit = limits[0];
            this.maxLimit = displayHighLimit;
            this.minLimit = displayLowLimit;
        }

        /**
         * Keeps the current window size when it fits the new range and moves the window inside it,
         * without firing an event. For example, window 20 to 80 with new limits running from 50
         * down to 0: the range shrinks to 50, and the top is clamped to 50, giving 0 to 50.
         */
        public void setColorModel(IlvDoubleIntervalColorModel cm)
        {
            // check the validity of the values:
            double[] limits = cm.getLimits();
            double low = limits[limits.length - 1];
            double high = limits[0];
            double range = displayHighLimit - displayLowLimit;
            if (range > high - low) {
                range = high - low;
            }
            if (displayLowLimit < low) {
                displayLowLimit = low;
                displayHighLimit = low + range;
            }
            if (displayHighLimit > high) {
                displayHighLimit = high;
                displayLowLimit = displayHighLimit - range;
            }

            this.maxLimit = high;
            this.minLimit = low;
            this.colorModel = cm;
            this.image = null;
            repaint();
        }

        public double getMaxLimit() {
            return this.maxLimit;
        }

        public double getMinLimit() {
            return this.minLimit;
        }

        public double getHighLimit() {
            return this.displayHighLimit;
        }

        public double getLowLimit() {
            return this.displayLowLimit;
        }

        /**
         * Narrows the requested range to the full span, then slides the window inside the bounds.
         * For example, with bounds 0 to 100, a request for -10 to 50 keeps range 60 and becomes 0
         * to 60. A high value below the low one throws.
         */
        public void setDisplayLimits(double low, double high) {
            if (high < low) {
                throw new IllegalArgumentException("high limit lower than low limit");
            }
            double range = high - low;
            if (range > this.maxLimit - this.minLimit) {
                range = this.maxLimit - this.minLimit;
            }
            if (low < this.minLimit) {
                low = this.minLimit;
                high = low + range;
            }
            if (high > this.maxLimit) {
                high = this.maxLimit;
                low = high - range;
            }

            this.displayLowLimit = low;
            this.displayHighLimit = high;
            this.image = null;
            this.repaint();
            fireLimitChanged();
        }

        /**
         * A listener that is already registered is not added again; the lock guards against
         * concurrent changes while the list is cloned.
         */
        public synchronized void addLimitChangedListener(LimitChangedListener listener)
        {
            if (!listeners.contains(listener)) {
                listeners.addElement(listener);
            }
        }

        void fireLimitChanged()
        {
            LimitChangedEvent evt =
                new LimitChangedEvent(this,
                                      this.displayLowLimit,
                                      this.displayHighLimit);
            Vector targets;
            synchronized (this) {
                // Listeners are called on a copy taken under the lock, so a listener added during
                // dispatch does not join the current round.
                targets = (Vector) listeners.clone();
            }

            int size = targets.size();
            for (int i = 0; i < size; i++) {
                LimitChangedListener target =
                    (LimitChangedListener) targets.elementAt(i);
                target.limitChanged(evt);
            }
        }

        @Override
        public void paint(Graphics g)
        {
            super.paint(g);
            Dimension dim = getSize();
            Insets insets = getBorder().getBorderInsets(this);
            dim.width -= insets.left + insets.right - 2;
            dim.height -= insets.top + insets.bottom - 2;
            // The image is rendered only when none is cached; model, window and size changes clear
            // it.
            if (image == null) {
                renderImage(dim);
            }
            // Only the first pixel column of the image is stretched across the full width, since
            // every pixel in a row has the same color.
            g.drawImage(image,
                        insets.left,
                        insets.top,
                        dim.width,
                        dim.height,
                        0,
                        0,
                        1,
                        dim.height,
                        getBackground(),
                        null);

        }

        // create the image of the view:
        private void renderImage(Dimension dim)
        {
            // Row i gets the color at displayHigh - range * i / height, so the top row shows the
            // high limit. For example, with high 100, low 0 and height 200, row 100 shows 50.
            int[] pixels = new int[dim.height * dim.width];
            double range = displayHighLimit - displayLowLimit;
            for (int i = 0; i < dim.height; i++) {
                int rgb = colorModel.getValueRGB(new Double(displayHighLimit - range * ((double) i / dim.height)));
                for (int j = 0; j < dim.width; j++) {
                    pixels[i * dim.width + j] = rgb;
                }
            }
            image =
                Toolkit.getDefaultToolkit().createImage(new MemoryImageSource(dim.width,
                                                                              dim.height,
                                                                              pixels,
                                                                              0,
                                                                              dim.width));
        }

    }

    // Class that stores a limit value and a color:
    private static class ValueColor
    {
        // stored value:
        double limit = 0.0;

        // stored color:
        Color color = null;

        /**
         * Holds one list row: a limit and its color. The color is replaced in place by the color
         * chooser listener.
         */
        ValueColor(double limit, Color color)
        {
            this.limit = limit;
            this.color = color;
        }

    }

    // shows a list of colors with their correlated reference value:
    private class ValueColorRenderer
        extends JPanel
        implements ListCellRenderer
    {
        JLabel label;

        JPanel colorSwatch;

        Color background = null;

        Color foreground = null;

        /**
         * Remembers the label's default colors so that getListCellRendererComponent can swap them
         * for selected rows.
         */
        ValueColorRenderer()
        {
            super();
            setOpaque(true);
            setLayout(new GridLayout(1, 0, 5, 5));
            setBorder(new EmptyBorder(2, 2, 5, 5));
            label = new JLabel();
            label.setHorizontalAlignment(SwingConstants.TRAILING);
            label.setOpaque(true);
            add(label);
            background = label.getBackground();
            foreground = label.getForeground();
            setBackground(background);
            colorSwatch = new JPanel();
            add(colorSwatch);
        }

        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // Selected rows swap the label's background and foreground; the swatch always shows
            // the row's own color.
            ValueColor vc = (ValueColor) value;
            label.setText(formatLimit(vc.limit));
            label.setBackground(isSelected ? foreground : background);
            label.setForeground(isSelected ? background : foreground);
            setBackground(isSelected ? foreground : background);
            colorSwatch.setBackground(((ValueColor) value).color);
            return this;
        }

    }

}
