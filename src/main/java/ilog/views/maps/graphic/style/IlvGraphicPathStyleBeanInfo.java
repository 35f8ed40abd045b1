/*
 * Supplies the JavaBeans property descriptors for IlvGraphicPathStyle: drawingStroke, filling, and
 * paint, which gets a paint editor. These are appended after the descriptors from the polyline
 * style bean info, and failed introspection is rethrown as an Error.
 */
package ilog.views.maps.graphic.style;

import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

public class IlvGraphicPathStyleBeanInfo extends IlvPolylineStyleBeanInfo
{
    private final static Class beanClass = IlvGraphicPathStyle.class;

    public BeanInfo[] getAdditionalBeanInfo() {
        // Null tells the introspector that there is no additional BeanInfo.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
      try {
          PropertyDescriptor _drawingStroke =
              new PropertyDescriptor("drawingStroke", beanClass);
          PropertyDescriptor _filling =
              new PropertyDescriptor("filling", beanClass);
          PropertyDescriptor _paint =
              new PropertyDescriptor("paint", beanClass);
          _paint.setPropertyEditorClass(IlvPaintPropertyEditor.class);

          PropertyDescriptor rv[];

          // Both branches build the same three descriptors, so advanced mode does not change this
          // list.
          if (IlvMapStyleBeanInfo.isAdvancedMode()) {
              rv = new PropertyDescriptor[] {_drawingStroke,
                                             _filling,
                                             _paint};
          } else {
              rv = new PropertyDescriptor[] {_drawingStroke,
                                             _filling,
                                             _paint };
          }

          // Descriptors from IlvPolylineStyleBeanInfo come first; if there are none, only the
          // three local descriptors are returned.
          PropertyDescriptor[] superDescriptors = super.getPropertyDescriptors();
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
