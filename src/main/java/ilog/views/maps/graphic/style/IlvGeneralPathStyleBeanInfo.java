/*
 * Builds the JavaBeans property descriptors for IlvGeneralPathStyle and attaches custom editors
 * for the two paints, line join and line style. All nine descriptors are created on every call,
 * but only advanced mode exposes all of them. Otherwise only the paints, the fill and stroke
 * switches and the stroke width are returned. Descriptors from the parent bean info come first in
 * the result.
 */
package ilog.views.maps.graphic.style;

import ilog.views.util.beans.editor.IlvLineJoinPropertyEditor;
import ilog.views.util.beans.editor.IlvLineStylePropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class IlvGeneralPathStyleBeanInfo extends IlvMapStyleBeanInfo
{
  private final static Class beanClass = IlvGeneralPathStyle.class;

  public PropertyDescriptor[] getPropertyDescriptors() {
    try {
      // Each descriptor looks up its accessors by property name on beanClass, so a renamed or
      // missing getter or setter throws IntrospectionException, which is rethrown below as an
      // Error.
      PropertyDescriptor _fillPaint = 
        new PropertyDescriptor("fillPaint", beanClass);
      _fillPaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
      PropertyDescriptor _strokePaint = 
        new PropertyDescriptor("strokePaint", beanClass);
      _strokePaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
      PropertyDescriptor _fillOn = 
        new PropertyDescriptor("fillOn", beanClass);
      PropertyDescriptor _strokeOn = 
        new PropertyDescriptor("strokeOn", beanClass);

      PropertyDescriptor _paintAbsolute = 
        new PropertyDescriptor("paintAbsolute", beanClass);

      PropertyDescriptor _strokeWidth = 
        new PropertyDescriptor("strokeWidth", beanClass);

      PropertyDescriptor _paintZoomed =
        new PropertyDescriptor("paintZoomed", beanClass);
      PropertyDescriptor _lineJoin =
        new PropertyDescriptor("lineJoin", beanClass);
      _lineJoin.setPropertyEditorClass(IlvLineJoinPropertyEditor.class);

      PropertyDescriptor _lineStyle = 
        new PropertyDescriptor("lineStyle", beanClass);
      _lineStyle.setPropertyEditorClass(IlvLineStylePropertyEditor.class);
      PropertyDescriptor rv[]; 

      if (IlvMapStyleBeanInfo.isAdvancedMode()) {
        rv = new PropertyDescriptor[]{ _fillPaint, _strokePaint,
                                       _fillOn, _strokeOn, _paintAbsolute,
                                       _strokeWidth,
                                       _paintZoomed,
                                       _lineJoin,
                                       _lineStyle
        };
      } else {
        // Basic mode hides paintAbsolute, paintZoomed, lineJoin and lineStyle, but their
        // descriptors were still built above, so their accessors must still exist.
        rv = new PropertyDescriptor[] { _fillPaint, _strokePaint,
                                        _fillOn, _strokeOn, _strokeWidth };
      }
        
      PropertyDescriptor[] superDescriptors = super.getPropertyDescriptors();
      // With no parent descriptors, the local array is returned as is; otherwise a new array holds
      // the parent's descriptors followed by the local ones.
      if (superDescriptors != null && superDescriptors.length > 0) {
          PropertyDescriptor concat[] =
              new PropertyDescriptor[rv.length + superDescriptors.length];
          System.arraycopy(superDescriptors, 0,
                           concat, 0, superDescriptors.length);
          System.arraycopy(rv, 0, concat,
                           superDescriptors.length, rv.length);
          rv = concat;
      }
      return rv;
    } catch (IntrospectionException exc) {
      throw new Error(exc.toString());
    }
  }

}
