// Stand-in for the graphics framework's move-only selection
// (ilog.views.IlvUnresizeableDrawSelection): hollow corner handles, no resize handles.
package ilog.views;

import java.awt.Graphics;

public class IlvUnresizeableDrawSelection extends IlvDrawSelection
{
  public IlvUnresizeableDrawSelection(IlvGraphic object)
  {
    super(object);
  }

  boolean resizeable()
  {
    return false;
  }

  void handle(Graphics g, float x, float y)
  {
    g.drawRect(Math.round(x) - SIZE / 2, Math.round(y) - SIZE / 2, SIZE - 1, SIZE - 1);
  }
}
