/*
 * Shows a horizontal slider for choosing an opacity between 0 and 1, with localized labels at the
 * fully transparent and fully opaque ends. The slider works in thousandths, and setValue and
 * getValue convert between its int position and the float. The property editor in this package
 * gets the slider through getSlider to listen for changes.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.swing.IlvJSlider;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * The property sheet to choose an alpha value.
 * @see ilog.views.maps.beans.editor.IlvAlphaPropertyEditor
 */
public class IlvAlphaEditorPanel
    extends JPanel {
    
    private static final String opaqueText =
        IlvMapUtil.getString(IlvAlphaEditorPanel.class,
                             "IlvAlphaEditorPanel.opaque");
    
    private static final String transparencyText =
        IlvMapUtil.getString(IlvAlphaEditorPanel.class,
                             "IlvAlphaEditorPanel.transparency");
    
    private static final String transparentText = 
        IlvMapUtil.getString(IlvAlphaEditorPanel.class,
                             "IlvAlphaEditorPanel.transparent");
    
    // A slider to set the alpha value.
    JSlider slider;
    
    /** 
     * Creates the panel.
     */
    public IlvAlphaEditorPanel() {
        // A leading-aligned FlowLayout places the caption and the slider on one row, starting from
        // the line's leading edge.
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.LEADING);
        setLayout(flowLayout);
        add(new JLabel(transparencyText));
        slider = new IlvJSlider();
        slider.setOrientation(javax.swing.SwingConstants.HORIZONTAL);
        slider.setMinimum(0);
        // The 0 to 1000 range gives three decimal places of alpha; ticks fall every 100, with
        // major ticks every 200.
        slider.setMaximum(1000);
        slider.setMajorTickSpacing(200);
        slider.setMinorTickSpacing(100);
        slider.setPaintTicks(true);
        // Only the two ends get a text label; the other ticks stay unlabeled.
        Hashtable labelTable = new Hashtable();
        JLabel transparentLabel = new JLabel(transparentText);
        JLabel opaqueLabel = new JLabel(opaqueText);
        labelTable.put(new Integer(0), transparentLabel);
        labelTable.put(new Integer(1000), opaqueLabel);
        slider.setLabelTable(labelTable);
        slider.setPaintLabels(true);
        int transparentWidth  = transparentLabel.getPreferredSize().width;
        int opaqueWidth = opaqueLabel.getPreferredSize().width;
        Dimension size = slider.getPreferredSize();
        // Makes the slider wide enough for both end labels plus 100 pixels between them: with
        // label widths 60 and 50, a 150-wide slider is widened to 210, while a 300-wide one is
        // left as is.
        if (size.width < transparentWidth + opaqueWidth + 100) {
            size.width = transparentWidth + opaqueWidth + 100;
        }
        slider.setPreferredSize(size);
        add(slider);
    }

    /**
     * Package-visible so the property editor can add a ChangeListener and write the slider
     * position back into its value.
     */
    JSlider getSlider() {
        return slider;
    }

    void setValue(float val) {
        // The product is truncated, not rounded: 0.2509 becomes 250. The slider's model keeps the
        // position within 0 to 1000, so values outside 0 to 1 end up at an end.
        slider.setValue((int)(1000 * val));
    }

    float getValue() {
        // Float division maps the position back to alpha, for example 250 gives 0.25.
        return slider.getValue() / 1000f;
    }
}
