// Stand-in for the framework's Java-bean sheet row (ilog.views.util.psheet.BeanPropertyDescriptor).
package ilog.views.util.psheet;

import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.HashMap;

/** A sheet row backed by a java.beans PropertyDescriptor: read and write go through its methods. */
public class BeanPropertyDescriptor extends IlvPropertyDescriptor
{
  private final PropertyDescriptor pd;

  public BeanPropertyDescriptor(PropertyDescriptor pd)
  {
    this.pd = pd;
  }

  /**
   * The stand-in shows the descriptor's own display name; the i18n flag, class loader and name
   * cache of the framework's localised lookup are not used.
   */
  public BeanPropertyDescriptor(PropertyDescriptor pd, boolean i18n, ClassLoader loader,
                                HashMap displayNameCache)
  {
    this(pd);
  }

  public PropertyDescriptor getPropertyDescriptor()
  {
    return pd;
  }

  public String getName()
  {
    return pd.getName();
  }

  public String getDisplayName()
  {
    return pd.getDisplayName();
  }

  public boolean isPublic()
  {
    return !pd.isHidden();
  }

  public boolean isWritable()
  {
    return pd.getWriteMethod() != null;
  }

  public Object getValue(Object target) throws Exception
  {
    return pd.getReadMethod().invoke(target);
  }

  public void setValue(Object target, Object value) throws Exception
  {
    pd.getWriteMethod().invoke(target, value);
  }

  public PropertyEditor createPropertyEditor(Object target)
  {
    PropertyEditor ed = null;
    try {
      ed = pd.createPropertyEditor(target);
    } catch (RuntimeException | LinkageError ex) {
      // no usable editor class
    }
    if (ed == null && pd.getPropertyType() != null)
      ed = PropertyEditorManager.findEditor(pd.getPropertyType());
    return ed;
  }
}
