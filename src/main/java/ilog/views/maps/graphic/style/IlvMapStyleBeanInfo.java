/*
 * Supplies the bean property descriptors of the base style class, choosing between a short and a
 * longer list from a switch kept in a static field. The switch is shared by every caller in the
 * JVM, and the descriptors are rebuilt on each call, so a change of mode takes effect on the next
 * request.
 */
package ilog.views.maps.graphic.style;

import ilog.views.maps.beans.editor.IlvLabelAttributePropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The BeanInfo of {@link IlvMapStyle}, base of the BeanInfos of the styles. In advanced mode,
 * the style BeanInfos list all their properties; otherwise only the common ones.
 */
public class IlvMapStyleBeanInfo extends SimpleBeanInfo
{
    private static boolean advancedMode;

    /**
     * Returns whether the style BeanInfos list all their properties.
     */
    public static boolean isAdvancedMode()
    {
        return advancedMode;
    }

    /**
     * Sets whether the style BeanInfos list all their properties.
     */
    public static void setAdvancedMode(boolean advanced)
    {
        advancedMode = advanced;
    }

    /**
     * Returns the descriptors of the opacity and label attribute properties, plus the
     * always-on-top property in advanced mode.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try {
            PropertyDescriptor alpha = new PropertyDescriptor("alpha", IlvMapStyle.class);
            PropertyDescriptor label = new PropertyDescriptor("labelAttribute", IlvMapStyle.class);
            // Attaches IlvLabelAttributePropertyEditor as the editor of this property.
            label.setPropertyEditorClass(IlvLabelAttributePropertyEditor.class);
            if (!advancedMode) {
                return new PropertyDescriptor[] {alpha, label};
            }
            return new PropertyDescriptor[] {alpha, label,
                new PropertyDescriptor("alwaysOnTop", IlvMapStyle.class)};
        } catch (IntrospectionException e) {
            // IntrospectionException arises when the named getter or setter cannot be found on
            // IlvMapStyle; it is rethrown as an Error because this method declares no checked
            // exception.
            throw new Error(e.toString());
        }
    }
}
