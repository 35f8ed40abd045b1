// Stand-in for the graphics framework's selection object (ilog.views.IlvSelection): the graphic
// a manager draws over a selected object.
package ilog.views;

import java.io.IOException;

public abstract class IlvSelection extends IlvGraphic
{
  private final IlvGraphic object;

  public IlvSelection(IlvGraphic object)
  {
    this.object = object;
  }

  /** The selected object. */
  public IlvGraphic getObject()
  {
    return object;
  }

  /** A selection follows its object: it is neither copied nor moved nor saved. */
  public IlvGraphic copy()
  {
    return null;
  }

  public void applyTransform(IlvTransformer t) {}

  public void write(ilog.views.io.IlvOutputStream stream) throws IOException {}
}
