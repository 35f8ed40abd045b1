// Stand-in for the framework's bean property sheet (ilog.views.util.psheet.IlvPropertySheet): a
// two-column table (name, value) of the readable properties of a target bean; a value set in the
// table is written to the bean and reported to the target property change listeners.
package ilog.views.util.psheet;

import java.awt.BorderLayout;
import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class IlvPropertySheet extends JPanel
{
  protected Object target;
  private PropertyDescriptor[] descriptors = new PropertyDescriptor[0];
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
    List<PropertyDescriptor> d = new ArrayList<PropertyDescriptor>();
    List<PropertyEditor> e = new ArrayList<PropertyEditor>();
    if (target != null) {
      try {
        BeanInfo info = Introspector.getBeanInfo(target.getClass());
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
          if (pd.getReadMethod() == null || "class".equals(pd.getName()))
            continue;
          d.add(pd);
          PropertyEditor ed = null;
          try {
            ed = pd.createPropertyEditor(target);
          } catch (RuntimeException | LinkageError ex) {
            // no usable editor class
          }
          if (ed == null && pd.getPropertyType() != null)
            ed = PropertyEditorManager.findEditor(pd.getPropertyType());
          if (ed != null)
            e.add(ed);
        }
      } catch (Exception ex) {
        // not a bean: empty sheet
      }
    }
    descriptors = d.toArray(new PropertyDescriptor[d.size()]);
    editors = e.toArray(new PropertyEditor[e.size()]);
    model.fireTableDataChanged();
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

  public String getPropertyName(IlvPropertyChangeEvent e)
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
      return descriptors[row].getReadMethod().invoke(target);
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
      return col == 0 ? descriptors[row].getName() : read(row);
    }

    @Override
    public boolean isCellEditable(int row, int col)
    {
      return col == 1 && descriptors[row].getWriteMethod() != null;
    }

    @Override
    public void setValueAt(Object value, int row, int col)
    {
      if (!isCellEditable(row, col))
        return;
      Object old = read(row);
      try {
        descriptors[row].getWriteMethod().invoke(target, value);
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
