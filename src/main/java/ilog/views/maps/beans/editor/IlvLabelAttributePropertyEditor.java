/*
 * Offers the attributes of an IlvMapStyle that can serve as text labels, and keeps the chosen
 * attribute name as the edited value. setTarget records the style's current label attribute and
 * registers a listener, so later "labelAttribute" changes on the style update the value. getTags
 * recomputes the choice list from the style's attribute info on every call. setAsText fires a
 * property change, while setValue only stores the value.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;

import java.beans.PropertyEditorSupport;
import java.util.ArrayList;

/**
 * Property editor that proposes a choice of attributes for label drawing.
 */
public class IlvLabelAttributePropertyEditor extends PropertyEditorSupport
{
    private String[] tags = null;
    private String labelAttribute;
    private IlvMapStyle mapStyle;

    /**
     * Keeps the editor's value in step with the style; events for other style attributes are
     * ignored.
     */
    private StyleListener styleListener = new StyleListener()
        {
            public void styleChanged(StyleEvent e)
            {
                if ("labelAttribute".equals(e.getAttribute()))
                    setValue(e.getNewValue());
            }
        };
    
    /**
     * The message to display when no label is available.
     */
    public static final String NO_LABEL_AVAILABLE =
        IlvMapUtil.getString(IlvLabelAttributePropertyEditor.class,
                             "IlvLabelAttributePropertyEditor.noLabelAvailable");

    /**
     * The message to display when no label is selected.
     */
    public static final String NO_LABELING =
        IlvMapUtil.getString(IlvLabelAttributePropertyEditor.class,
                             "IlvLabelAttributePropertyEditor.noLabeling");
   
    public void setTarget(Object target)
    {
        // The target must be an IlvMapStyle or null; a null target keeps the earlier label
        // attribute and registers no listener.
        this.mapStyle = (IlvMapStyle) target;
        if (mapStyle != null)
        {
            // A null label attribute on the style leaves any earlier value in place.
            if (mapStyle.getLabelAttribute() != null)
                this.labelAttribute = mapStyle.getLabelAttribute();
            
            mapStyle.addWeakStyleListener(styleListener);   
        }
    }
    
    public void setValue(Object value)
    {
        labelAttribute = (String) value;
    }
    
    String[] buildLabelChoices()
    {
        // Example: attributes "name" (string), "pop" (integer) and one of another class give
        // NO_LABELING, "name", "pop". With none of the four types, or with no attribute info, the
        // only choice is NO_LABEL_AVAILABLE.
        if (mapStyle == null)
            return new String[]{ NO_LABEL_AVAILABLE };
        
        ArrayList list = new ArrayList();
        mapStyle.getLabelAttribute();

        IlvAttributeInfoProperty dai = mapStyle.getAttributeInfo();
        if (dai == null)
        {
            list.add(NO_LABEL_AVAILABLE);
        }
        else
        {
            // Possible labels are added, among them, NO_LABELING.
            int cnt = dai.getAttributesCount();
            for (int i = 0; i < cnt; i++)
            {
                String name = dai.getAttributeName(i);
                Class type = dai.getAttributeClass(i);
     
                // isAssignableFrom also accepts subclasses of the four attribute classes.
                if (IlvDoubleAttribute.class.isAssignableFrom(type) ||
                    IlvBooleanAttribute.class.isAssignableFrom(type) ||
                    IlvIntegerAttribute.class.isAssignableFrom(type) ||
                    IlvStringAttribute.class.isAssignableFrom(type))
                {
                    list.add(name);
                }
            }

            // NO_LABELING is placed first, ahead of the attribute names, which keep their order in
            // the attribute info.
            if (list.size() > 0)
                list.add(0, NO_LABELING);
            else
            	list.add(NO_LABEL_AVAILABLE);
        }
        
        String[] choices = new String[list.size()];
        return (String[]) list.toArray(choices);
    }
    
    public Object getValue()
    {
        return labelAttribute;
    }

    public String[] getTags()
    {
        // Rebuilt on each call so the tags follow the style's current attributes.
        tags = buildLabelChoices();
        return tags;
    }
    
    public String getAsText()
    {
        String val = (String) getValue();
        if (val == null)
        {
            // A null value shows as NO_LABEL_AVAILABLE when the style has no attribute info, and
            // otherwise as NO_LABELING, including when no style is set.
            if (mapStyle != null && mapStyle.getAttributeInfo() == null)
                return NO_LABEL_AVAILABLE;
            else
                return NO_LABELING;
        }
        
        return val;
    }
    
    public void setAsText(String text)
    {
        // The text is stored as given, even when it is one of the two message choices.
        this.labelAttribute = text;
        firePropertyChange();
    }
}
