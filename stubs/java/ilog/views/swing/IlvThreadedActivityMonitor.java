// Stand-in for the graphics framework's activity monitor (ilog.views.swing): the progress
// (percent and message) of the activities running for a manager.
package ilog.views.swing;

import java.util.LinkedHashMap;
import java.util.Map;

public class IlvThreadedActivityMonitor
{
  private final Map<Object, Object[]> activities = new LinkedHashMap<Object, Object[]>();

  /** Records the progress of activity, which is registered on its first report. */
  public synchronized void updateActivityProgress(Object activity, int percent, String message)
  {
    activities.put(activity, new Object[] {percent, message});
  }

  public synchronized void unregisterThreadedActivity(Object activity)
  {
    activities.remove(activity);
  }
}
