// Stand-in for ilog.views.graphic.IlvDoubleGraphicHandleBag: a graphic made of two graphics.
package ilog.views.graphic;

import ilog.views.IlvApplyObject;
import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.Graphics;
import java.io.IOException;

/**
 * Two graphics (the second may be null) drawn first to second; it is their graphic bag. They are
 * saved under the keys object1Name() and object2Name().
 */
public class IlvDoubleGraphicHandleBag extends IlvGraphic implements IlvGraphicBag
{
  private IlvGraphic object1;
  private IlvGraphic object2;

  public IlvDoubleGraphicHandleBag(IlvGraphic object1, IlvGraphic object2)
  {
    setObject1(object1);
    setObject2(object2);
  }

  /** A bag of copies of the objects of source. */
  public IlvDoubleGraphicHandleBag(IlvDoubleGraphicHandleBag source)
  {
    super(source);
    setObject1(source.object1 == null ? null : source.object1.copy());
    setObject2(source.object2 == null ? null : source.object2.copy());
  }

  public IlvDoubleGraphicHandleBag(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    setObject1((IlvGraphic)stream.readPersistentObject(object1Name()));
    setObject2((IlvGraphic)stream.readPersistentObject(object2Name()));
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write(object1Name(), object1);
    stream.write(object2Name(), object2);
  }

  /** The key under which the first object is saved. */
  protected String object1Name()
  {
    return "object1";
  }

  /** The key under which the second object is saved. */
  protected String object2Name()
  {
    return "object2";
  }

  public IlvGraphic copy()
  {
    return new IlvDoubleGraphicHandleBag(this);
  }

  public IlvGraphic getObject1()
  {
    return object1;
  }

  public IlvGraphic getObject2()
  {
    return object2;
  }

  public void setObject1(IlvGraphic g)
  {
    object1 = replace(object1, g);
  }

  public void setObject2(IlvGraphic g)
  {
    object2 = replace(object2, g);
  }

  private IlvGraphic replace(IlvGraphic old, IlvGraphic g)
  {
    if (old != null)
      old.setGraphicBag(null);
    if (g != null)
      g.setGraphicBag(this);
    return g;
  }

  /** Puts obj in the first empty slot. */
  public void addObject(IlvGraphic obj, boolean redraw)
  {
    if (object1 == null)
      setObject1(obj);
    else if (object2 == null)
      setObject2(obj);
    else
      throw new IllegalStateException("both objects are set");
  }

  /** Empties the slot holding obj. */
  public void removeObject(IlvGraphic obj, boolean redraw)
  {
    if (obj == object1)
      setObject1(null);
    else if (obj == object2)
      setObject2(null);
  }

  public IlvGraphicEnumeration getObjects()
  {
    final IlvGraphic[] a = {object1, object2};
    return new IlvGraphicEnumeration() {
      int i = next(0);

      int next(int k)
      {
        while (k < 2 && a[k] == null)
          k++;
        return k;
      }

      public boolean hasMoreElements()
      {
        return i < 2;
      }

      public IlvGraphic nextElement()
      {
        IlvGraphic g = a[i];
        i = next(i + 1);
        return g;
      }
    };
  }

  /** Applies f to obj through the bag of this graphic, so that the change of bounds reaches it. */
  public void applyToObject(final IlvGraphic obj, final IlvApplyObject f, Object arg, boolean redraw)
  {
    IlvGraphicBag bag = getGraphicBag();
    if (bag == null)
      f.apply(obj, arg);
    else
      bag.applyToObject(this, new IlvApplyObject() {
        public void apply(IlvGraphic self, Object a)
        {
          f.apply(obj, a);
        }
      }, arg, redraw);
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    if (object1 != null)
      object1.callDraw(g, t);
    if (object2 != null)
      object2.callDraw(g, t);
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvRect r = object1 == null ? null : object1.boundingBox(t);
    if (object2 != null) {
      if (r == null)
        r = object2.boundingBox(t);
      else
        r.add(object2.boundingBox(t));
    }
    return r == null ? new IlvRect() : r;
  }

  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    return (object1 != null && object1.contains(p, tp, t))
      || (object2 != null && object2.contains(p, tp, t));
  }

  public void applyTransform(IlvTransformer t)
  {
    if (object1 != null)
      object1.applyTransform(t);
    if (object2 != null)
      object2.applyTransform(t);
  }

  public boolean zoomable()
  {
    return (object1 == null || object1.zoomable()) && (object2 == null || object2.zoomable());
  }
}
