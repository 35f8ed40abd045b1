// Stand-in for the framework's DXF reader (ilog.views.dxf.IlvDXFReader): parses the ENTITIES
// and BLOCKS sections of an ASCII DXF file and builds graphics through the graphic factory.
package ilog.views.dxf;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicVector;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Entities known: POINT, LINE, ARC, CIRCLE, LWPOLYLINE, POLYLINE (with its VERTEX records),
 * TRACE, SOLID, 3DFACE, SPLINE, TEXT, DIMENSION and INSERT of a block. Other sections and
 * entities are skipped. The DXF y axis is turned downwards; colours are the first ten of the
 * AutoCAD colour index (by layer and by block give black); lines are one unit wide.
 */
public class IlvDXFReader
{
  private static final Color[] COLORS = {Color.black, Color.red, Color.yellow, Color.green,
    Color.cyan, Color.blue, Color.magenta, Color.black, Color.gray, Color.lightGray};

  private final IlvDXFReaderConfigurator configurator = new IlvDXFReaderConfigurator();
  /** Block name to its BLOCK record followed by its entities. */
  private final Map<String, List<Entity>> blocks = new HashMap<String, List<Entity>>();

  /** A record: its type and its group codes and values in file order. */
  private static final class Entity
  {
    final String type;
    final List<Integer> codes = new ArrayList<Integer>();
    final List<String> values = new ArrayList<String>();
    final List<Entity> vertices = new ArrayList<Entity>();

    Entity(String type)
    {
      this.type = type;
    }

    String text(int code, String def)
    {
      int i = codes.indexOf(code);
      return i < 0 ? def : values.get(i);
    }

    double number(int code, double def)
    {
      String v = text(code, null);
      return v == null ? def : Double.parseDouble(v);
    }

    int integer(int code)
    {
      return (int)number(code, 0);
    }

    /** The point of codes code (x) and code + 10 (y), y turned downwards. */
    IlvPoint point(int code)
    {
      return new IlvPoint(number(code, 0), -number(code + 10, 0));
    }

    /** All the points of codes 10 and 20, in order. */
    IlvPoint[] points()
    {
      List<Double> x = new ArrayList<Double>(), y = new ArrayList<Double>();
      for (int k = 0; k < codes.size(); k++)
        if (codes.get(k) == 10)
          x.add(Double.valueOf(values.get(k)));
        else if (codes.get(k) == 20)
          y.add(Double.valueOf(values.get(k)));
      IlvPoint[] p = new IlvPoint[Math.min(x.size(), y.size())];
      for (int k = 0; k < p.length; k++)
        p[k] = new IlvPoint(x.get(k), -y.get(k));
      return p;
    }
  }

  public IlvDXFReaderConfigurator getConfigurator()
  {
    return configurator;
  }

  /** Reads the file and adds one graphic per entity to manager, through the factory. */
  public void read(InputStream in, IlvManager manager) throws IOException
  {
    BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
    List<Entity> top = new ArrayList<Entity>();
    List<Entity> target = null;
    String section = null;
    Entity current = null, polyline = null;
    blocks.clear();
    for (String c, v; ; ) {
      c = r.readLine();
      v = c == null ? null : r.readLine();
      int code = v == null ? 0 : Integer.parseInt(c.trim());
      if (code != 0) {
        if (current != null) {
          current.codes.add(code);
          current.values.add(v.trim());
        }
        continue;
      }
      if (current != null) {
        // The record is complete: file it.
        String t = current.type;
        if (t.equals("SECTION")) {
          section = current.text(2, "");
          target = section.equals("ENTITIES") ? top : null;
        } else if (t.equals("ENDSEC")) {
          section = null;
          target = null;
        } else if (t.equals("BLOCK") && "BLOCKS".equals(section)) {
          target = new ArrayList<Entity>();
          target.add(current);
          blocks.put(current.text(2, ""), target);
        } else if (t.equals("ENDBLK")) {
          target = null;
        } else if (t.equals("VERTEX")) {
          if (polyline != null)
            polyline.vertices.add(current);
        } else if (t.equals("SEQEND")) {
          polyline = null;
        } else if (target != null) {
          target.add(current);
          if (t.equals("POLYLINE"))
            polyline = current;
        }
      }
      if (v == null || v.trim().equals("EOF"))
        break;
      current = new Entity(v.trim());
    }
    Map<String, Integer> layers = new HashMap<String, Integer>();
    for (Entity e : top) {
      IlvGraphic g = create(e);
      if (g == null)
        continue;
      String name = e.text(8, "0");
      Integer layer = layers.get(name);
      if (layer == null) {
        layer = configurator.factory.prepareLayer(manager, name).getIndex();
        layers.put(name, layer);
      }
      configurator.factory.addObject(g, manager, layer);
    }
  }

  private IlvGraphic create(Entity e)
  {
    IlvDXFGraphicFactory f = configurator.factory;
    int index = Math.abs(e.integer(62));
    Color c = index < COLORS.length ? COLORS[index] : Color.black;
    float w = 1;
    String t = e.type;
    if (t.equals("POINT"))
      return f.createPoint(e.point(10), w, c);
    if (t.equals("LINE"))
      return f.createLine(e.point(10), e.point(11), w, c);
    if (t.equals("CIRCLE"))
      return f.createCircle(e.point(10), (float)e.number(40, 0), w, c);
    if (t.equals("ARC")) {
      float start = (float)e.number(50, 0), extent = (float)e.number(51, 0) - start;
      return f.createArc(e.point(10), (float)e.number(40, 0), start, extent <= 0 ? extent + 360 : extent,
                         w, c);
    }
    if (t.equals("LWPOLYLINE"))
      return f.createPolyline(e.points(), (e.integer(70) & 1) != 0, false, w, c);
    if (t.equals("POLYLINE")) {
      IlvPoint[] p = new IlvPoint[e.vertices.size()];
      for (int k = 0; k < p.length; k++)
        p[k] = e.vertices.get(k).point(10);
      return f.createPolyline(p, (e.integer(70) & 1) != 0, false, w, c);
    }
    if (t.equals("TRACE") || t.equals("SOLID")) {
      // The last two corners are given in zigzag order.
      IlvPoint[] p = {e.point(10), e.point(11), e.point(13), e.point(12)};
      return t.equals("TRACE") ? f.createTrace(p, w, c) : f.createSolid(p, w, c);
    }
    if (t.equals("3DFACE"))
      return f.create3DFace(new IlvPoint[] {e.point(10), e.point(11), e.point(12), e.point(13)}, c);
    if (t.equals("SPLINE"))
      return f.createSpline(e.points(), (e.integer(70) & 4) != 0, w, c);
    if (t.equals("TEXT")) {
      boolean aligned = e.integer(72) != 0 || e.integer(73) != 0;
      Font font = new Font("SansSerif", Font.PLAIN, 1).deriveFont((float)e.number(40, 1));
      return f.createText(e.point(aligned ? 11 : 10), e.text(1, ""), e.integer(72) == 2, e.integer(73) == 2, font, c);
    }
    if (t.equals("DIMENSION"))
      return f.createDimension(e.text(1, ""), (short)e.integer(70), e.point(10), e.point(13), e.point(14), e.point(15),
                               e.point(16), e.point(12), e.point(11));
    if (t.equals("INSERT"))
      return insert(e, c);
    return null;
  }

  /** The graphics of the block placed by the insertion's point, scale and rotation. */
  private IlvGraphic insert(Entity e, Color c)
  {
    List<Entity> block = blocks.get(e.text(2, ""));
    if (block == null)
      return null;
    AffineTransform a = AffineTransform.getScaleInstance(1, -1);
    a.translate(e.number(10, 0), e.number(20, 0));
    a.rotate(Math.toRadians(e.number(50, 0)));
    a.scale(e.number(41, 1), e.number(42, 1));
    a.translate(-block.get(0).number(10, 0), -block.get(0).number(20, 0));
    a.scale(1, -1);
    IlvTransformer t = new IlvTransformer(a);
    IlvGraphicVector v = new IlvGraphicVector();
    for (int k = 1; k < block.size(); k++) {
      IlvGraphic g = create(block.get(k));
      if (g != null) {
        g.applyTransform(t);
        v.addElement(g);
      }
    }
    return configurator.factory.createInsert(v, e.text(2, ""), c);
  }
}
