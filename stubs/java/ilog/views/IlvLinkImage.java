// Stand-in for ilog.views.IlvLinkImage: a straight line joining two graphics (the nodes).
package ilog.views;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.io.IOException;

/**
 * A link from one graphic to another, drawn between the centres of their bounding boxes; those
 * two end points cannot be edited. The line width is in manager units (at least one pixel). The
 * nodes are saved as copies inside the link.
 */
public class IlvLinkImage extends IlvGraphic implements IlvPolyPointsInterface
{
  private IlvGraphic from;
  private IlvGraphic to;
  private boolean oriented;
  private Color foreground = Color.black;
  private float lineWidth;

  public IlvLinkImage(IlvGraphic from, IlvGraphic to, boolean oriented)
  {
    this.from = from;
    this.to = to;
    this.oriented = oriented;
  }

  /** A link between the same nodes as source. */
  public IlvLinkImage(IlvLinkImage source)
  {
    super(source);
    from = source.from;
    to = source.to;
    oriented = source.oriented;
    foreground = source.foreground;
    lineWidth = source.lineWidth;
  }

  public IlvLinkImage(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    from = (IlvGraphic)stream.readPersistentObject("from");
    to = (IlvGraphic)stream.readPersistentObject("to");
    oriented = stream.readBoolean("oriented");
    foreground = stream.readColor("foreground");
    lineWidth = stream.readFloat("lineWidth");
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    stream.write("from", from);
    stream.write("to", to);
    stream.write("oriented", oriented);
    stream.write("foreground", foreground);
    stream.write("lineWidth", lineWidth);
  }

  public IlvGraphic copy()
  {
    return new IlvLinkImage(this);
  }

  public IlvGraphic getFrom()
  {
    return from;
  }

  public IlvGraphic getTo()
  {
    return to;
  }

  public Color getForeground()
  {
    return foreground;
  }

  public void setForeground(Color c)
  {
    foreground = c;
  }

  public float getLineWidth()
  {
    return lineWidth;
  }

  public void setLineWidth(float width)
  {
    lineWidth = width;
  }

  public int getPointsCardinal()
  {
    return 2;
  }

  /** The end points: the centres of the nodes' bounding boxes, through t. */
  public IlvPoint getPointAt(int index, IlvTransformer t)
  {
    IlvRect r = (index == 0 ? from : to).boundingBox(null);
    IlvPoint p = new IlvPoint(r.x + r.width / 2, r.y + r.height / 2);
    if (t != null)
      t.apply(p);
    return p;
  }

  public void movePoint(int index, float x, float y, IlvTransformer t) {}

  public void insertPoint(int index, float x, float y, IlvTransformer t) {}

  public void removePoint(int index, IlvTransformer t) {}

  public boolean allowsPointInsertion()
  {
    return false;
  }

  public boolean allowsPointRemoval()
  {
    return false;
  }

  public boolean allowsPointMove(int index)
  {
    return false;
  }

  public boolean pointsInBBox()
  {
    return true;
  }

  private IlvPoint[] points(IlvTransformer t)
  {
    IlvPoint[] p = new IlvPoint[getPointsCardinal()];
    for (int i = 0; i < p.length; i++)
      p[i] = getPointAt(i, t);
    return p;
  }

  private float screenWidth(IlvTransformer t)
  {
    return (float)Math.max(getLineWidth() * (t == null ? 1 : t.zoomFactor()), 1);
  }

  /**
   * The oriented flag is ignored here, so this stub draws a plain line and never an arrowhead; the
   * library's link draws an arrowhead at the destination end when it is oriented.
   */
  public void draw(Graphics g, IlvTransformer t)
  {
    IlvPoint[] p = points(t);
    GeneralPath path = new GeneralPath();
    path.moveTo(p[0].x, p[0].y);
    for (int i = 1; i < p.length; i++)
      path.lineTo(p[i].x, p[i].y);
    Graphics2D g2 = (Graphics2D)g.create();
    g2.setColor(getForeground());
    g2.setStroke(new BasicStroke(screenWidth(t)));
    g2.draw(path);
    g2.dispose();
  }

  public IlvRect boundingBox(IlvTransformer t)
  {
    IlvPoint[] p = points(t);
    IlvRect r = new IlvRect(p[0].x, p[0].y, 0, 0);
    for (IlvPoint q : p)
      r.add(q.x, q.y);
    float h = screenWidth(t) / 2;
    r.reshape(r.x - h, r.y - h, r.width + 2 * h, r.height + 2 * h);
    return r;
  }

  public boolean contains(IlvPoint p, IlvPoint tp, IlvTransformer t)
  {
    IlvPoint[] q = points(t);
    for (int i = 0; i + 1 < q.length; i++)
      if (Line2D.ptSegDist(q[i].x, q[i].y, q[i + 1].x, q[i + 1].y, tp.x, tp.y)
          <= screenWidth(t) / 2 + 2)
        return true;
    return false;
  }

  /** The end points follow the nodes: nothing to change. */
  public void applyTransform(IlvTransformer t) {}
}
