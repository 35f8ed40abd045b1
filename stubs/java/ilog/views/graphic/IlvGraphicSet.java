// Stand-in for ilog.views.graphic.IlvGraphicSet: a graphic made of an ordered list of graphics.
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A set of graphics drawn in order; it is their graphic bag. */
public class IlvGraphicSet extends IlvGraphic implements IlvGraphicBag
{
  private final List<IlvGraphic> objects = new ArrayList<IlvGraphic>();

  public IlvGraphicSet() {}

  /** A set of copies of the objects of source. */
  public IlvGraphicSet(IlvGraphicSet source)
  {
    super(source);
    for (IlvGraphic g : source.objects)
      addObject(g.copy(), false);
  }

  public IlvGraphicSet(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    int n = stream.readInt("objectCount");
    for (int i = 0; i < n; i++)
      addObject((IlvGraphic)stream.readPersistentObject("object"), false);
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("objectCount", objects.size());
    for (IlvGraphic g : objects)
      stream.write("object", g);
  }

  public IlvGraphic copy()
  {
    return new IlvGraphicSet(this);
  }

  public int getCardinal()
  {
    return objects.size();
  }

  public IlvGraphic getObject(int index)
  {
    return objects.get(index);
  }

  /** Adds obj last; redraw is ignored (a set is redrawn through its own bag). */
  public void addObject(IlvGraphic obj, boolean redraw)
  {
    addObjectAt(obj, objects.size(), redraw);
  }

  public void addObjectAt(IlvGraphic obj, int index, boolean redraw)
  {
    objects.add(index, obj);
    obj.setGraphicBag(this);
  }

  public void removeObject(IlvGraphic obj, boolean redraw)
  {
    if (objects.remove(obj))
      obj.setGraphicBag(null);
  }

  public IlvGraphicEnumeration getObjects()
  {
    final Iterator<IlvGraphic> i = new ArrayList<IlvGraphic>(objects).iterator();
    return new IlvGraphicEnumeration() {
      public boolean hasMoreElements()
      {
        return i.hasNext();
      }

      public IlvGraphic nextElement()
      {
        return i.next();
      }
    };
  }

  /** Applies f to obj through the bag of the set, so that the change of bounds reaches it. */
  public void applyToObject(final IlvGraphic obj, final IlvApplyObject f, Object arg, boolean redraw)
  {
    IlvGraphicBag bag = getGraphicBag();
    if (bag == null)
      f.apply(obj, arg);
    else
      bag.applyToObject(this, new IlvApplyObject() {
        public void apply(IlvGraphic set, Object a)
        {
          f.apply(obj, a);
        }
      }, arg, redraw);
  }

  public void draw(Graphics g, IlvTransformer t)
  {
    for (IlvGraphic o : objects)
      o.callDraw(g, t);
  }

  /** The union of the bounds of the objects (an empty rectangle when there are none). */
  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvRect r = null;
    for (IlvGraphic o : objects) {
      IlvRect b = o.boundingBox(t);
      if (r == null)
        r = b;
      else
        r.add(b);
    }
    return r == null ? new IlvRect() : r;
  }

  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    for (IlvGraphic o : objects)
      if (o.contains(p, tp, t))
        return true;
    return false;
  }

  public void applyTransform(IlvTransformer t)
  {
    for (IlvGraphic o : objects)
      o.applyTransform(t);
  }

  /** A set zooms only when all its objects do. */
  public boolean zoomable()
  {
    for (IlvGraphic o : objects)
      if (!o.zoomable())
        return false;
    return true;
  }
}
