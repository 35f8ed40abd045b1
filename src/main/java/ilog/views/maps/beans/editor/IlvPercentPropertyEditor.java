/*
 * Edits a Double fraction shown as a whole percent, where 1.0 means 100%, through a slider and a
 * text label. The custom panel is built once, on the first request. Moving the slider calls
 * setValue with the slider value divided by 100, and setValue pushes the rounded percent back to
 * the slider. Once the panel exists, the stored value therefore settles on whole percents.
 * getAsText formats the rounded percent with the current locale's digits and percent sign.
 */
package ilog.views.maps.beans.editor;

import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.swing.IlvJSlider;
import ilog.views.util.text.internal.IlvICUDecimalFormatSymbolsFactory;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyEditorSupport;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Percent property editor.
 * 
 *
 */
public class IlvPercentPropertyEditor extends PropertyEditorSupport
{
    /**
     * The edited value as a fraction; null means no value and is shown as "n/a".
     */
    Double percent;
    JSlider slider;
    JPanel panel;
    JLabel valueLabel;
    /**
     * Slider bounds in percent units; the default constructor uses 0 to 200, that is, fractions
     * 0.0 to 2.0.
     */
    final int minValue;
    final int maxValue;

    NumberFormat numberFormat = IlvICUNumberFormatFactory.getIntegerInstance(IlvLocaleUtil.getCurrentULocale());
    DecimalFormatSymbols formatSymbols = IlvICUDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(IlvLocaleUtil.getCurrentULocale());
    
    public IlvPercentPropertyEditor()
    {
        this(0, 200);
    }
    
    public IlvPercentPropertyEditor(int minValue, int maxValue)
    {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    
    public Component getCustomEditor()
    {
        if (panel == null)
        {
            panel = new JPanel();
            slider = new IlvJSlider(minValue, maxValue); 
            valueLabel = new JLabel(numberFormat.format(100L)+"%");
            valueLabel.setBorder(BorderFactory.createEtchedBorder());
            // The label's preferred size is fixed at the size of "100%", so its width does not
            // change as the value changes.
            valueLabel.setPreferredSize(valueLabel.getPreferredSize());
	        
            String name = IlvMapUtil.getString(IlvPercentPropertyEditor.class,
                                               "IlvPercentPropertyEditor.Title");
            panel.putClientProperty("__PSheetDialogTitleKey", name);
            slider.setMajorTickSpacing(100);
            slider.setMinorTickSpacing(20);
            slider.createStandardLabels(20);
            slider.setPaintTicks(true);
            slider.setPaintLabels(true);
            slider.addChangeListener(new ChangeListener () 
	            {
	                public void stateChanged(ChangeEvent e) 
	                {
	                    // Example: with the slider at 37, the value becomes 0.37 and the label
	                    // reads "37%" in the current locale.
	                    setValue(new Double(slider.getValue()/100.0));
	                    valueLabel.setText(getAsText());
	                }
	            });
	        
	        // A value set before the panel existed is applied to the slider here.
	        if (percent != null)
	            slider.setValue((int) Math.round(percent * 100));
            panel.add(slider);
            panel.add(valueLabel);
       }
        return panel;
    }
    
	public String getJavaInitializationString() 
	{
		return "new Double(" + percent + ")";
	}
    
    public boolean isPaintable()
    {
        return false;
    }
    
    public void paintValue(Graphics gfx, Rectangle box)
    {
        
    }
    
    public boolean supportsCustomEditor()
    {
        return true;
    }
    
    public void setValue(Object value)
    {
        // Stored before super.setValue fires its change event, so listeners that call getValue see
        // the new fraction.
        percent = (Double) value;
        super.setValue(value);
        if (slider != null && percent != null)
        {
            // Example: setting 0.333 moves the slider to 33. If that changes the slider, its
            // listener calls setValue with 0.33, which sets 33 again; nothing changes, so the
            // exchange stops.
            slider.setValue((int) Math.round(percent * 100));   
        }
    }
    
    public String getAsText()
    {
        // Rounds to the nearest whole percent, so 0.256 gives 26 followed by the locale's percent
        // symbol.
        if (percent != null)
            return numberFormat.format(Math.round(percent.doubleValue()*100))+
                formatSymbols.getPercent();
        else
            return "n/a"; //$NON-NLS-1$
    }
    
    public Object getValue()
    {
        return percent;
    }
}
