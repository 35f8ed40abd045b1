// Stand-in for the graphics framework's default selection (ilog.views.IlvDrawSelection): square
// handles at the corners and side middles of the object's bounding box.
package ilog.views;

import java.awt.Color;
import java.awt.Graphics;

public class IlvDrawSelection extends IlvSelection
{
  static final int SIZE = 5;

  public IlvDrawSelection(IlvGraphic object)
  {
    super(object);
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvRect r = getObject().boundingBox(t);
    return new IlvRect(r.x - SIZE, r.y - SIZE, r.width + 2 * SIZE, r.height + 2 * SIZE);
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    IlvRect r = getObject().boundingBox(t);
    g.setColor(Color.black);
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        if ((i != 1 || j != 1) && ((i != 1 && j != 1) || resizeable()))
          handle(g, r.x + i * r.width / 2, r.y + j * r.height / 2);
  }

  /** Whether side handles (for resizing) are drawn. */
  boolean resizeable()
  {
    return true;
  }

  void handle(Graphics g, float x, float y)
  {
    g.fillRect(Math.round(x) - SIZE / 2, Math.round(y) - SIZE / 2, SIZE, SIZE);
  }
}
