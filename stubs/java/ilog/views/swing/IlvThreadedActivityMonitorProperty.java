// Stand-in for the graphics framework's activity-monitor property (ilog.views.swing): the
// activity monitor of a manager, kept as a named property.
package ilog.views.swing;

import ilog.views.IlvManager;
import ilog.views.IlvNamedProperty;

public class IlvThreadedActivityMonitorProperty extends IlvNamedProperty
{
  static final String NAME = "__IlvThreadedActivityMonitorProperty";

  private final IlvThreadedActivityMonitor monitor;

  IlvThreadedActivityMonitorProperty(IlvThreadedActivityMonitor monitor)
  {
    super(NAME);
    this.monitor = monitor;
  }

  public IlvNamedProperty copy()
  {
    return new IlvThreadedActivityMonitorProperty(monitor);
  }

  /** The monitor of manager, created and attached on first use. */
  public static IlvThreadedActivityMonitor GetThreadedActivityMonitor(IlvManager manager)
  {
    IlvThreadedActivityMonitorProperty p =
      (IlvThreadedActivityMonitorProperty)manager.getNamedProperty(NAME);
    if (p == null) {
      p = new IlvThreadedActivityMonitorProperty(new IlvThreadedActivityMonitor());
      manager.setNamedProperty(p);
    }
    return p.monitor;
  }
}
