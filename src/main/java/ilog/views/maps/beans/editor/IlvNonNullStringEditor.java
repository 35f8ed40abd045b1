package ilog.views.maps.beans.editor;

import java.beans.PropertyEditorSupport;

/**
 * Simple editor for <code>String</code> that associates <code>null</code>
 * to an empty string. Value <code>null</code> cannot be set with this editor. 
 * 
 *
 */
public class IlvNonNullStringEditor extends PropertyEditorSupport
{
    String defaultText = "";
    
    public String getAsText()
    {
        Object val = getValue();
        // A null value displays as defaultText, which is "".
        if (val == null)
            return getDefaultText();

        return val.toString();
    }

    String getDefaultText()
    {
        return defaultText;
    }
    
    public void setAsText(String text)
    {
        // setAsText never stores null; a null text becomes defaultText.
        if (text == null)
            text = getDefaultText();
        
        super.setValue(text);
    }
}
