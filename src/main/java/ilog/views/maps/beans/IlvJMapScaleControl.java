package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvImageUtil;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.IlvNumberFormatFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A panel that displays the current map scale. The panel includes an optional
 * button that allows you to edit the map scale, and the scale value itself is
 * editable, so if you enter a new scale value and press ENTER or TAB, the map
 * window centers on the same point and zooms to the specified scale value.
 * <p>
 * You can customize the scale factor display by using the formatting options in
 * the JViews Maps application palette or by using the methods in this class to
 * change the scale as follows:
 * <ul>
 * 
 * <li>Change the prefix using the {@link #setPrefix(String)} method. The
 * default value is "1/".
 * <li>Change the format using the {@link #setScaleFormat(NumberFormat)} method.
 * The default format depends on the current locale.
 * <li>Enable or disable editing of the scale using the
 * {@link #setAllowScaleEdition(boolean)} method. By default, the value is
 * <code>true</code>, which means that you can set a new scale value with the
 * SET button.
 * </ul>
 * </p>
 * <p>
 * You can modify the bean properties of {@link #IlvJMapScaleControl} to change
 * the display format, appearance, and behavior of the bean at design time.
 * </p>
 */
public class IlvJMapScaleControl extends JPanel {

    /**
     * The button is created during field initialization, before the constructor body runs, so the
     * constructor can attach its listener and add it to the layout.
     */
    private final JButton setButton = createButton("/icons/edit_scale_icon.gif",  //$NON-NLS-1$
                                               "IlvJMapScaleControl.setButtonLabel");//$NON-NLS-1$

    /**
     * If the icon resource cannot be read, the button falls back to a localized text label. In
     * both cases the tooltip is looked up under the label key plus "Tip". Zero margins keep the
     * button as small as its content.
     */
    static JButton createButton(String iconURL, String labelKey) {
        JButton b;
        try {
            Image image = IlvImageUtil.getImageFromFile(IlvJMapScaleControl.class, iconURL);
            b = new JButton(new ImageIcon(image));
        } catch (IOException e) {
            b = new JButton(IlvMapUtil.getString(IlvJMapScaleControl.class, labelKey));
        }
        b.setToolTipText(IlvMapUtil.getString(IlvJMapScaleControl.class, labelKey + "Tip"));//$NON-NLS-1$
        b.setMargin(new Insets(0, 0, 0, 0));
        return b;
    }

    private final JTextField scaleField = new JTextField();

    private IlvManagerView view;

    private NumberFormat scaleFormat;

    /**
     * Field initializers run in declaration order, so scaleFormat is still null here and
     * getScaleFormat creates the locale format. The prefix is the number 1 in that format,
     * followed by "/".
     */
    private String prefix = getScaleFormat().format(1) + "/"; //$NON-NLS-1$

    private String suffix = null;

    public IlvManagerView getView() {
        return view;
    }

    public IlvJMapScaleControl() {
        this(null);
    }

    public JTextField getScaleField() {
        return scaleField;
    }
    
    public JButton getSetButton() {
        return setButton;
    }
    
    /**
     * Initializes the scale control with a view.
     */
    public IlvJMapScaleControl(IlvManagerView view) {
        super(new BorderLayout());
        setBorder(BorderFactory.createEtchedBorder());

        // Here, instanciate the fields according to the UIManager current CHEME
        scaleField.setBorder(UIManager.getBorder("Label.border")); //$NON-NLS-1$
        scaleField.setFont(UIManager.getFont("Label.font")); //$NON-NLS-1$
        // A grouping size of 3 shows a scale such as 25000 as "25,000" when the locale separator
        // is a comma.
        if (getScaleFormat() instanceof DecimalFormat) {
            // group by 3 digits
            ((DecimalFormat) getScaleFormat()).setGroupingSize(3);
        }

        // NaN shows only the prefix and suffix until a view supplies a scale.
        updateScaleDisplay(Double.NaN);
        setEditable(false);

        // This makes the set button visible. The field stays read-only until the button or a
        // double click turns editing on.
        setAllowScaleEdition(true);
        scaleField.addMouseListener(new DoubleClickListener());
        setButton.addActionListener(new SetEditableListener());
        scaleField.addActionListener(new ChangeScaleListener());
        // One listener handles both ENTER and focus loss, so both ways of leaving the field commit
        // the typed text.
        scaleField.addFocusListener(new ChangeScaleListener());

        add(scaleField, BorderLayout.CENTER);
        add(setButton,  BorderLayout.LINE_END);
        setView(view);
    }

    /**
     * Moves the transformer listener from the previous view to the new one, so only one view
     * drives the display. A null view detaches the listener but leaves the last text shown.
     */
    public void setView(IlvManagerView view) {
        if (getView() != null) {
            getView().removeTransformerListener(transformerListener);
        }
        this.view = view;
        if (getView() != null) {
            updateScaleDisplay(IlvMapUtil.computeViewScale(getView()));
            getView().addTransformerListener(transformerListener);
        }
    }

    /**
     * Refreshes the text on every view transform, except while applyScaleText is zooming, so the
     * intermediate scales are never displayed.
     */
    private TransformerListener transformerListener = new TransformerListener() { 
        @Override
        public void transformerChanged(TransformerChangedEvent event) {
            if (!ignoreTransformChanges && getView() != null) {
                updateScaleDisplay(IlvMapUtil.computeViewScale(getView()));
            }
        }
    };

    boolean ignoreTransformChanges;
    // Update the scale factor display
    void updateScaleDisplay(double scale) {
        // Zero and NaN both mean there is no usable scale. The text is then the prefix and suffix
        // alone, with a null prefix or suffix treated as empty.
        if ((scale == 0) || (Double.isNaN(scale))) {
            scaleField.setText((prefix != null ? prefix : "") + (suffix != null ? suffix : "")); //$NON-NLS-1$ //$NON-NLS-2$
            return;
        }
        String text;
        // Scales above 100 are cut to whole numbers before formatting, so 25000.7 shows as 25000.
        // Smaller scales keep whatever fractional digits the format allows.
        if (scale > 100) {
            text = getScaleFormat().format((int) scale);
        } else {
            text = getScaleFormat().format(scale);
        }
        if (prefix != null) {
            text = prefix + text;
        }
        if (suffix != null) {
            text = text + suffix;
        }
        scaleField.setText(text);
    }

    /**
     * The set button is enabled only while the field is read-only.
     */
    public void setEditable(boolean editable) {
        scaleField.setEditable(editable);
        setButton.setEnabled(!editable);
    }

    public boolean isEditable() {
        return scaleField.isEditable();
    }

    /**
     * Get the prefix used to display the current scale value. The default value
     * is "1/".
     * 
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Set the prefix used to display the current scale value. The default value
     * is "1/".
     * 
     */
    public void setPrefix(String s) {
        prefix = s;
    }

    /**
     * Get the string format used to display the current scale value. The
     * default format depends on the locale given by the JVM.
     * 
     */
    public NumberFormat getScaleFormat() {
        if (scaleFormat == null)
            scaleFormat = IlvNumberFormatFactory.getInstance(IlvLocaleUtil.getCurrentULocale());
        return scaleFormat;
    }

    /**
     * Set the string format used to display the current scale value. The
     * default format depends on the locale given by the JVM.
     * 
     */    
    public void setScaleFormat(NumberFormat scaleFormat) {
        this.scaleFormat = scaleFormat;
    }

    /**
     * Get the suffix used to display the current scale value. The default value
     * is <code>null</code>. 
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Set the suffix used to display the current scale value. The default value
     * is <code>null</code>.
     */
    public void setSuffix(String s) {
        suffix = s;
    }

  
    /**
     * Strips the prefix and suffix only where they appear, parses the remainder with the scale
     * format, and zooms the view around its center. Returns false for null text, unparseable text,
     * or a value that checkScale refuses; the callers then restore the current scale.
     */
    boolean applyScaleText(String s) {
        if (s != null) {
            double newValue;
            if (prefix != null && s.startsWith(prefix)) {
                s = s.substring(prefix.length());
            }
            if (suffix != null && s.endsWith(suffix)) {
                s = s.substring(0, s.length()-suffix.length());
            }
            try {
                newValue = getScaleFormat().parse(s).doubleValue();
            } catch (ParseException e) {
                return false;
            }
            if (!checkScale(newValue))
                return false;
            if (getView() != null) {
                // Cool trick to get out of zoom approximations... Indeed, the
                // display format suffers from approximation rounding errors and
                // the computed scale after a zoom may differ slightly from the
                // expected scale. We need to reapply the factor until we get
                // the desired scale.
                for (int i = 0; i < 2; i++) {
                    double scale = IlvMapUtil.computeViewScale(view);
                    // Only the integer parts are compared, and at most two zoom passes are made.
                    if ((int) newValue != (int) scale) {
                        // Mutes the transformer listener so the display is updated once, after the
                        // loop.
                        ignoreTransformChanges = true;
                        Dimension size = getView().getSize();
                        // Factor is current over wanted. Going from 50000 to 25000 gives 2, which
                        // zooms in by two.
                        double factor = scale / newValue;
                        getView().zoom(new IlvPoint((float)Math.floor(size.width / 2.0F),
                                (float)Math.floor(size.height / 2.0F)), factor, factor, true);
                        ignoreTransformChanges = false;
                    }
                }
            }
            updateScaleDisplay(IlvMapUtil.computeViewScale(getView()));
            return true;
        }
        return false;
    }

    /**
     * Checks whether the new scale is valid. Returns <code>true</code> for any
     * nonzero scale by default. You can override this method in a subclass to change the
     * behavior. The argument <code>scale</code> is the new scale to be set.
     */
    public boolean checkScale(double scale) {
        // for now, any nonzero scale is ok...
        if (scale == 0) {
            return false;
        }
        return true;
    }

    /**
     * Indicates whether to allow editing of the scale factor text field.
     * 
     */
    public boolean isAllowScaleEdition() {
        return allowScaleEdition;
    }

    /**
     * Indicates whether to allow editing of the scale factor text field. The
     * default value is <code>true</code>.
     */
    public void setAllowScaleEdition(boolean allowScaleEdition) {
        // Turning edition off hides the button, ends any edit in progress, and restores the text
        // from the view.
        this.allowScaleEdition = allowScaleEdition;
        setButton.setVisible(allowScaleEdition);
        if (!allowScaleEdition && scaleField.isEditable()) {
            setEditable(false);
            if (getView() != null) {
                updateScaleDisplay(IlvMapUtil.computeViewScale(getView()));
            }
        }
    }

    private boolean allowScaleEdition;

    private class SetEditableListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            setEditable(true);
        }
    }

    private class DoubleClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a left double click starts an edit, and only while scale edition is allowed.
            if (isAllowScaleEdition() && SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
                setEditable(true);
        }
    }

    private class ChangeScaleListener extends FocusAdapter implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (!applyScaleText(getScaleField().getText()))
                updateScaleDisplay(IlvMapUtil.computeViewScale(getView()));
            setEditable(false);
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Commits only while an edit is in progress, so focus changes at other times never
            // parse the displayed text.
            if (getScaleField().isEditable()) {
                if (!applyScaleText(getScaleField().getText()))
                    updateScaleDisplay(IlvMapUtil.computeViewScale(getView()));
                setEditable(false);
            }
        }
    }

}
