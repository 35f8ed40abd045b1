// Stand-in for the framework's printable object (ilog.views.util.print.IlvPrintableObject): something drawn into a rectangle of a page.
package ilog.views.util.print;

import java.awt.Graphics;

public abstract class IlvPrintableObject
{
  private final IlvUnit.Rectangle bounds;

  protected IlvPrintableObject(IlvUnit.Rectangle bounds)
  {
    this.bounds = bounds;
  }

  /** Where the object is printed on the page. */
  public IlvUnit.Rectangle getBounds()
  {
    return bounds;
  }

  /** Prints the object into g, whose unit is the point and origin the page corner. */
  public abstract void print(Graphics g);
}
