/*
 * Lists the JavaBeans properties of IlvPolylineStyle for property sheets and editors. The
 * inherited map style properties come first, then foreground, background and line width. In
 * advanced mode, line style, end cap and the three decoration properties follow. Colors, line
 * style, end cap, decoration and decoration paint get their own editor classes, and decorationOnly
 * and lineWidth keep the default editor.
 */
package ilog.views.maps.graphic.style;

import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvEndCapPropertyEditor;
import ilog.views.util.beans.editor.IlvLineStylePropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * The BeanInfo of {@link IlvPolylineStyle}: the properties of {@link IlvMapStyleBeanInfo},
 * then the colors and line width, plus the line style, end cap and decoration in advanced mode.
 */
public class IlvPolylineStyleBeanInfo extends IlvMapStyleBeanInfo
{
    /**
     * Every descriptor is built against this class, so each property name must have matching
     * accessors on IlvPolylineStyle, or the PropertyDescriptor constructor throws
     * IntrospectionException.
     */
    private static final Class<?> beanClass = IlvPolylineStyle.class;

    @Override
    public BeanInfo[] getAdditionalBeanInfo()
    {
        // Null tells the Introspector that there is no additional BeanInfo to merge; the inherited
        // properties are instead copied in from super.getPropertyDescriptors below.
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        try {
            PropertyDescriptor foreground = new PropertyDescriptor("foreground", beanClass);
            foreground.setPropertyEditorClass(IlvColorPropertyEditor.class);
            PropertyDescriptor background = new PropertyDescriptor("background", beanClass);
            background.setPropertyEditorClass(IlvColorPropertyEditor.class);
            PropertyDescriptor lineWidth = new PropertyDescriptor("lineWidth", beanClass);
            PropertyDescriptor[] own;
            if (isAdvancedMode()) {
                PropertyDescriptor lineStyle = new PropertyDescriptor("lineStyle", beanClass);
                lineStyle.setPropertyEditorClass(IlvLineStylePropertyEditor.class);
                PropertyDescriptor endCap = new PropertyDescriptor("endCap", beanClass);
                endCap.setPropertyEditorClass(IlvEndCapPropertyEditor.class);
                PropertyDescriptor decoration = new PropertyDescriptor("decoration", beanClass);
                decoration.setPropertyEditorClass(IlvDecorationPropertyEditor.class);
                PropertyDescriptor decorationOnly =
                    new PropertyDescriptor("decorationOnly", beanClass);
                PropertyDescriptor decorationPaint =
                    new PropertyDescriptor("decorationPaint", beanClass);
                decorationPaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
                own = new PropertyDescriptor[] {foreground, background, lineWidth, lineStyle,
                    endCap, decoration, decorationOnly, decorationPaint};
            } else {
                own = new PropertyDescriptor[] {foreground, background, lineWidth};
            }
            // The inherited descriptors keep their indices and these follow them; for example, 4
            // inherited and 8 advanced descriptors give an array of 12 with these at indices 4 to
            // 11.
            PropertyDescriptor[] base = super.getPropertyDescriptors();
            PropertyDescriptor[] all = new PropertyDescriptor[base.length + own.length];
            System.arraycopy(base, 0, all, 0, base.length);
            System.arraycopy(own, 0, all, base.length, own.length);
            return all;
        } catch (IntrospectionException e) {
            // A failed descriptor is rethrown as an Error, so a bad property name fails the whole
            // call rather than giving a partial list.
            throw new Error(e.toString());
        }
    }
}
