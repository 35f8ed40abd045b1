// Stand-in for the graphics framework's list of graphics (ilog.views.IlvGraphicVector).
package ilog.views;

import java.util.ArrayList;

public class IlvGraphicVector
{
  private final ArrayList<IlvGraphic> list = new ArrayList<IlvGraphic>();

  public void addElement(IlvGraphic g)
  {
    list.add(g);
  }

  public int size()
  {
    return list.size();
  }

  public IlvGraphic elementAt(int i)
  {
    return list.get(i);
  }
}
