// Stand-in for the framework's property sheet row (ilog.views.util.psheet.IlvPropertyDescriptor).
package ilog.views.util.psheet;

import java.beans.PropertyEditor;

/** One row of an {@link IlvPropertySheet}: a named property read from and written to a target. */
public abstract class IlvPropertyDescriptor
{
  public abstract String getName();

  public abstract String getDisplayName();

  /** Whether the sheet lists the row. */
  public abstract boolean isPublic();

  public abstract boolean isWritable();

  public abstract Object getValue(Object target) throws Exception;

  public abstract void setValue(Object target, Object value) throws Exception;

  /** An editor for the value, or null. */
  public abstract PropertyEditor createPropertyEditor(Object target);
}
