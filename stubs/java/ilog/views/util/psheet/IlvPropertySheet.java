// Stand-in for the framework's bean property sheet (ilog.views.util.psheet.IlvPropertySheet): a
// two-column table (display name, value) of the public readable properties of a target bean; a
// value set in an editable row (a text through the property's editor) is written to the bean and
// reported to the target listeners.
package ilog.views.util.psheet;

import java.awt.BorderLayout;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class IlvPropertySheet extends JPanel
{
  protected Object target;
  private IlvPropertyDescriptor[] descriptors = new IlvPropertyDescriptor[0];
  private PropertyEditor[] editors = new PropertyEditor[0];
  private final List<PropertyChangeListener> listeners = new ArrayList<PropertyChangeListener>();
  private final Model model = new Model();
  private final JTable table = new JTable(model);

  public IlvPropertySheet(Object target)
  {
    super(new BorderLayout());
    add(table, BorderLayout.CENTER);
    setTarget(target);
  }

  public Object getTarget()
  {
    return target;
  }

  public void setTarget(Object target)
  {
    this.target = target;
    descriptors = getPropertyDescriptors(target);
    List<PropertyEditor> e = new ArrayList<PropertyEditor>();
    for (IlvPropertyDescriptor d : descriptors) {
      PropertyEditor ed = d.createPropertyEditor(target);
      if (ed != null)
        e.add(ed);
    }
    editors = e.toArray(new PropertyEditor[e.size()]);
    model.fireTableDataChanged();
  }

  /** The rows for a bean: its public readable properties except "class". */
  protected IlvPropertyDescriptor[] getPropertyDescriptors(Object bean)
  {
    List<IlvPropertyDescriptor> d = new ArrayList<IlvPropertyDescriptor>();
    if (bean != null) {
      try {
        BeanInfo info = Introspector.getBeanInfo(bean.getClass());
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
          if (pd.getReadMethod() == null || "class".equals(pd.getName()))
            continue;
          IlvPropertyDescriptor row = createPropertyDescriptor(pd);
          if (row.isPublic())
            d.add(row);
        }
      } catch (Exception ex) {
        // not a bean: empty sheet
      }
    }
    return d.toArray(new IlvPropertyDescriptor[d.size()]);
  }

  protected IlvPropertyDescriptor createPropertyDescriptor(PropertyDescriptor desc)
  {
    return new BeanPropertyDescriptor(desc);
  }

  /** Whether display names are localised; the stand-in has no switch and says yes. */
  public boolean isI18NOn()
  {
    return true;
  }

  /** Whether the named property may be edited in the sheet (its row must also be writable). */
  protected boolean isEditable(String propertyName)
  {
    return true;
  }

  /** Reads the values of the target again. */
  public void updateTarget()
  {
    model.fireTableDataChanged();
  }

  public JTable getTable()
  {
    return table;
  }

  public PropertyEditor[] getEditors()
  {
    return editors;
  }

  public void addTargetPropertyChangeListener(PropertyChangeListener l)
  {
    listeners.add(l);
  }

  public void removeTargetPropertyChangeListener(PropertyChangeListener l)
  {
    listeners.remove(l);
  }

  public String getPropertyName(java.beans.PropertyChangeEvent e)
  {
    return e.getPropertyName();
  }

  public Object getNewPropertyValue(IlvPropertyChangeEvent e)
  {
    return e.getNewValue();
  }

  /** The table row of a property, or -1. */
  protected int getRow(String name)
  {
    for (int i = 0; i < descriptors.length; i++)
      if (descriptors[i].getName().equals(name))
        return i;
    return -1;
  }

  private Object read(int row)
  {
    try {
      return descriptors[row].getValue(target);
    } catch (Exception ex) {
      return null;
    }
  }

  private class Model extends AbstractTableModel
  {
    public int getRowCount()
    {
      return descriptors.length;
    }

    public int getColumnCount()
    {
      return 2;
    }

    public Object getValueAt(int row, int col)
    {
      return col == 0 ? descriptors[row].getDisplayName() : read(row);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
      return col == 1 && descriptors[row].isWritable() && isEditable(descriptors[row].getName());
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
      if (!isCellEditable(row, col))
        return;
      Object old = read(row);
      // A typed text goes through the property's editor; a text it refuses changes nothing.
      PropertyEditor editor =
        value instanceof String ? descriptors[row].createPropertyEditor(target) : null;
      if (editor != null) {
        try {
          editor.setAsText((String)value);
        } catch (IllegalArgumentException ex) {
          return;
        }
        value = editor.getValue();
      }
      try {
        descriptors[row].setValue(target, value);
      } catch (Exception ex) {
        throw new IllegalArgumentException(ex);
      }
      IlvPropertyChangeEvent evt =
        new IlvPropertyChangeEvent(target, descriptors[row].getName(), old, value);
      for (PropertyChangeListener l : new ArrayList<PropertyChangeListener>(listeners))
        l.propertyChange(evt);
      fireTableRowsUpdated(row, row);
    }
  }
}
