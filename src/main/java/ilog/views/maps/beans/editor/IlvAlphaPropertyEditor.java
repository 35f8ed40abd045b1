package ilog.views.maps.beans.editor;

import com.ibm.icu.text.DecimalFormatSymbols;
import com.ibm.icu.text.NumberFormat;

import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvICUDecimalFormatSymbolsFactory;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.awt.Component;
import java.beans.PropertyEditorSupport;
import java.text.ParseException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A PropertyEditor class for Float opacity values.
 * <br>Used for properties whose values range from 0 (transparent) to
 * 1 (opaque).<br> 
 * It makes the visualization of the values intuitive with the general
 * slider property sheet (<code>IlvAlphaEditorPanel</code>).
 */
public class IlvAlphaPropertyEditor extends PropertyEditorSupport {

    /**
     * Starts fully opaque until setValue is called.
     */
    Float value = new Float (1.0f);
    IlvAlphaEditorPanel editorPanel;

    NumberFormat integerFormat;
    DecimalFormatSymbols formatSymbols;

    /**
     * Constructor. Creates an alpha property editor.
     */
    public IlvAlphaPropertyEditor() {
	integerFormat =
	    IlvICUNumberFormatFactory.getIntegerInstance(IlvLocaleUtil.getCurrentULocale());
	formatSymbols =
	    IlvICUDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(IlvLocaleUtil.getCurrentULocale());
    }

    public void setValue(Object o) {
        value = (Float)o;
        super.setValue(o);
        if (editorPanel != null) {
            editorPanel.setValue(value.floatValue());
        }
    }

    public Object getValue() {
        return value;
    }

    public String getJavaInitializationString(){
        return("new Float("+value.floatValue()+"f)");
    }

    public String getAsText(){
        if( value != null ){
            // Shows transparency, not alpha. For example, alpha 0.25 displays as 75 followed by
            // the locale's percent sign, and fractions of a percent are rounded to the nearest whole percent.
            return(integerFormat.format(Math.round(100 - value.doubleValue() * 100)) +
		   formatSymbols.getPercent());
        } else {
            return("n/a");
        }
    }

    public void setAsText(String s) throws IllegalArgumentException {
        try {
            // The text is a transparency, as shown by getAsText: "75%" gives alpha 0.25.
	    setValue(new Float((100 - integerFormat.parse(s).floatValue()) / 100));
        } catch (ParseException ex) {
            // Text the integer format cannot parse goes to the Float constructor, which throws
            // NumberFormatException (an IllegalArgumentException) on bad input.
            setValue(new Float(s));
        }
    }
    
    public Component getCustomEditor() {
        if (editorPanel == null){
            // The panel is built once and reused. Its listener sets the value from the slider, so
            // the bean is told of the latest position.
            editorPanel = new IlvAlphaEditorPanel();
            editorPanel.getSlider().addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setValue(new Float(editorPanel.getValue()));
                }
            });
        }
        // Resynchronise the slider each time the editor is requested, since value may have changed
        // through setAsText since the last call.
        editorPanel.setValue(((Float)getValue()).floatValue());
        return editorPanel;
    }
    
    public boolean supportsCustomEditor(){
        return true;
    }
}
