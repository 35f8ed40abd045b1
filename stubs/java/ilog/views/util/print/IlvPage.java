// Stand-in for the framework's printed page (ilog.views.util.print.IlvPage): printable objects printed in order.
package ilog.views.util.print;

import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;

public class IlvPage
{
  private final List<IlvPrintableObject> objects = new ArrayList<IlvPrintableObject>();

  public void addPrintableObject(IlvPrintableObject o)
  {
    objects.add(o);
  }

  public IlvPrintableObject[] getPrintableObjects()
  {
    return objects.toArray(new IlvPrintableObject[0]);
  }

  /** Prints every object, each clipped to its bounds. */
  public void print(Graphics g)
  {
    for (IlvPrintableObject o : objects) {
      Graphics c = g.create();
      ((java.awt.Graphics2D) c).clip(o.getBounds().getRectangle());
      o.print(c);
      c.dispose();
    }
  }
}
