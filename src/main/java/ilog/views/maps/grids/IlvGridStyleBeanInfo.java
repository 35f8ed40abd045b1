/*
 * Supplies JavaBeans property descriptors so property editors can edit the grid and label
 * attributes of IlvGridStyle. getPropertyDescriptors builds one descriptor per style attribute key
 * and attaches an editor class to each. It then chooses the full or reduced set according to the
 * inherited advanced-mode flag and appends that set after the superclass descriptors.
 */
package ilog.views.maps.grids;

import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;
import ilog.views.util.beans.editor.IlvBaseTextDirectionEditor;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class IlvGridStyleBeanInfo extends IlvMapStyleBeanInfo
{
    /**
     * Descriptors are resolved by name against this class, so each attribute key must match an
     * accessor pair on IlvGridStyle, for example "gridColor" matching getGridColor and
     * setGridColor.
     */
    private static final Class beanClass = IlvGridStyle.class;

    public IlvGridStyleBeanInfo() {
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            PropertyDescriptor gridColorProp;
            PropertyDescriptor textColorProp;
            PropertyDescriptor textFontProp;
            PropertyDescriptor textOutlineColor;
            PropertyDescriptor baseTextDirectionProp;
            PropertyDescriptor[] inherited;
            PropertyDescriptor[] current;
            gridColorProp = new PropertyDescriptor(IlvGridStyle.GRID_COLOR, beanClass);
            textColorProp = new PropertyDescriptor(IlvGridStyle.TEXT_COLOR, beanClass);
            textFontProp = new PropertyDescriptor(IlvGridStyle.TEXT_FONT, beanClass);
            textOutlineColor = new PropertyDescriptor(IlvGridStyle.TEXT_OUTLINE_COLOR, beanClass);
            baseTextDirectionProp = new PropertyDescriptor(IlvGridStyle.BASE_TEXT_DIRECTION, beanClass);
            gridColorProp.setPropertyEditorClass(IlvPaintPropertyEditor.class);                    
            textColorProp.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            textFontProp.setPropertyEditorClass(IlvFontPropertyEditor.class);
            textOutlineColor.setPropertyEditorClass(IlvPaintPropertyEditor.class);

            baseTextDirectionProp.setPropertyEditorClass(IlvBaseTextDirectionEditor.class);
           

            // Advanced mode adds the outline color and base text direction, exposing five
            // descriptors; otherwise only grid color, text color and font are exposed.
            if (IlvMapStyleBeanInfo.isAdvancedMode()) {
            	current = new PropertyDescriptor[]{
            			gridColorProp,
            			textColorProp,
            			textFontProp,            			
            			textOutlineColor,
            			baseTextDirectionProp,
                        };   
            } else {
            	current = new PropertyDescriptor[]{
            			gridColorProp,
            			textColorProp,
            			textFontProp,
                        };                       
            }

            // Inherited descriptors come first: with 4 inherited and 3 current, the result has 7
            // entries, and the current ones sit at indexes 4 to 6. If the superclass returns null
            // or an empty array, only the current array is returned.
            inherited = super.getPropertyDescriptors();
            if (inherited != null && inherited.length > 0) {
                PropertyDescriptor[] temp =
                        new PropertyDescriptor[current.length + inherited.length];
                System.arraycopy(inherited, 0,
                                    temp, 0, inherited.length);
                System.arraycopy(current, 0,
                                    temp, inherited.length, current.length);
                current = temp;
            }
            return current;
        } catch (IntrospectionException e) {
            // An introspection failure, such as a key with no matching accessor, is rethrown as an
            // Error that carries only the message text.
            throw new Error(e.toString());
        }
    }
}
