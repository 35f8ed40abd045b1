// Stand-in for the graphics framework's output stream (ilog.views.io.IlvOutputStream).
// Writes keyed fields as text, one "key value" line each: numbers and words plain, strings
// quoted, arrays in [ ], persistent objects as @ClassName { fields }, an object written before
// as &n (the n-th object written). IlvInputStream reads it.
package ilog.views.io;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvNamedProperty;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.util.java2d.IlvPattern;
import ilog.views.util.java2d.IlvTexture;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.nio.charset.StandardCharsets;

public class IlvOutputStream
{
  private final PrintWriter out;
  private final boolean binary;
  private int depth;
  private IlvManager manager;
  private final OutputStream stream;
  private final IdentityHashMap<Object, Integer> written = new IdentityHashMap<Object, Integer>();

  public IlvOutputStream(OutputStream stream)
  {
    this(stream, false);
  }

  /**
   * The binary flag is kept and reported; the stand-in writes the same text either way, after a
   * binary header for a manager.
   */
  public IlvOutputStream(OutputStream stream, boolean binary)
  {
    this.stream = stream;
    this.out = new PrintWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
    this.binary = binary;
  }

  public boolean getBinary()
  {
    return binary;
  }

  public void flush()
  {
    out.flush();
  }

  /** Writes a raw line, for file headers. */
  protected void writeLine(String line)
  {
    out.println(line);
  }

  private void field(String key, String value)
  {
    for (int i = 0; i < depth; i++)
      out.print("  ");
    out.print(key);
    out.print(' ');
    out.println(value);
  }

  static String quote(String s)
  {
    if (s == null)
      return "null";
    StringBuilder b = new StringBuilder("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
      case '"': b.append("\\\""); break;
      case '\\': b.append("\\\\"); break;
      case '\n': b.append("\\n"); break;
      case '\r': b.append("\\r"); break;
      case '\t': b.append("\\t"); break;
      default:
        if (c < 32) b.append(String.format("\\u%04x", (int)c)); else b.append(c);
      }
    }
    return b.append('"').toString();
  }

  public void write(String key, String value) throws IOException { field(key, quote(value)); }
  public void write(String key, int value) throws IOException { field(key, Integer.toString(value)); }
  public void write(String key, long value) throws IOException { field(key, Long.toString(value)); }
  public void write(String key, float value) throws IOException { field(key, Float.toString(value)); }
  public void write(String key, double value) throws IOException { field(key, Double.toString(value)); }
  public void write(String key, boolean value) throws IOException { field(key, Boolean.toString(value)); }

  public void write(String key, Color c) throws IOException
  {
    field(key, color(c));
  }

  public void write(String key, IlvPoint p) throws IOException
  {
    write(key, new float[] {p.x, p.y});
  }

  public void write(String key, IlvRect r) throws IOException
  {
    write(key, new float[] {r.x, r.y, r.width, r.height});
  }

  private void array(String key, Object values, int length, java.util.function.IntFunction<String> item)
  {
    if (values == null) {
      field(key, "null");
      return;
    }
    StringBuilder b = new StringBuilder("[");
    for (int i = 0; i < length; i++)
      b.append(' ').append(item.apply(i));
    field(key, b.append(" ]").toString());
  }

  public void write(String key, String[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> quote(v[i])); }
  public void write(String key, int[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> Integer.toString(v[i])); }
  public void write(String key, float[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> Float.toString(v[i])); }
  public void write(String key, double[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> Double.toString(v[i])); }
  public void write(String key, boolean[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> Boolean.toString(v[i])); }

  public void write(String key, short[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> Short.toString(v[i])); }

  static String color(Color c)
  {
    return c == null ? "null" : String.format("#%08x", c.getRGB());
  }

  public void write(String key, Color[] v) throws IOException { array(key, v, v == null ? 0 : v.length, i -> color(v[i])); }

  /** A font as [ "name" style size ]. */
  public void write(String key, Font f) throws IOException
  {
    if (f == null)
      field(key, "null");
    else
      field(key, "[ " + quote(f.getName()) + " " + f.getStyle() + " " + f.getSize2D() + " ]");
  }

  /** A transformer as [ x11 x12 x21 x22 x0 y0 ]. */
  public void write(String key, IlvTransformer t) throws IOException
  {
    write(key, t == null ? null : new double[] {t.getx11(), t.getx12(), t.getx21(), t.getx22(),
                                                t.getx0(), t.gety0()});
  }

  /** A stroke as [ width cap join miterLimit dashPhase dash... ]. */
  public void write(String key, BasicStroke s) throws IOException
  {
    float[] d = s.getDashArray() == null ? new float[0] : s.getDashArray();
    float[] a = new float[5 + d.length];
    a[0] = s.getLineWidth(); a[1] = s.getEndCap(); a[2] = s.getLineJoin();
    a[3] = s.getMiterLimit(); a[4] = s.getDashPhase();
    System.arraycopy(d, 0, a, 5, d.length);
    write(key, a);
  }

  /** A gradient as [ x1 y1 color1 x2 y2 color2 cyclic ]. */
  public void write(String key, GradientPaint p) throws IOException
  {
    field(key, "[ " + p.getPoint1().getX() + " " + p.getPoint1().getY() + " "
          + color(p.getColor1()) + " " + p.getPoint2().getX() + " " + p.getPoint2().getY() + " "
          + color(p.getColor2()) + " " + p.isCyclic() + " ]");
  }

  /** A pattern as [ type foreground background ]. */
  public void write(String key, IlvPattern p) throws IOException
  {
    field(key, "[ " + p.getType() + " " + color(p.getForeground()) + " "
          + color(p.getBackground()) + " ]");
  }

  /** A texture as [ x y width height "PNG bytes in hexadecimal" ]. */
  public void write(String key, IlvTexture t) throws IOException
  {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(t.getImage(), "png", b);
    StringBuilder h = new StringBuilder();
    for (byte x : b.toByteArray())
      h.append(String.format("%02x", x & 0xff));
    Rectangle2D r = t.getAnchorRect();
    field(key, "[ " + r.getX() + " " + r.getY() + " " + r.getWidth() + " " + r.getHeight() + " \""
          + h + "\" ]");
  }

  /** "&n" for the n-th object written before, else null after numbering o. */
  private String ref(Object o)
  {
    Integer n = written.get(o);
    if (n != null)
      return "&" + n;
    written.put(o, written.size());
    return null;
  }

  /** The manager being written, or null. */
  public IlvManager getManager()
  {
    return manager;
  }

  /**
   * Writes a manager: the header of an IVL file, its persistent named properties, then its layers
   * through write(IlvManagerLayer[], boolean).
   */
  public void write(IlvManager manager, boolean saveAttributeInfo) throws IOException
  {
    this.manager = manager;
    if (binary) {
      flush();
      java.io.DataOutputStream d = new java.io.DataOutputStream(stream);
      d.writeInt(0x524B);
      d.writeFloat(8.8f);
      d.writeUTF("ilog.views.io.IlvManagerReader");
      d.flush();
    } else {
      out.println("#ILOG Views Java 8.8 #Reader : ilog.views.io.IlvManagerReader");
    }
    List<IlvNamedProperty> l = new ArrayList<IlvNamedProperty>();
    for (IlvNamedProperty p : manager.getNamedProperties())
      if (p.isPersistent())
        l.add(p);
    write("properties", l.toArray(new IlvNamedProperty[0]));
    write((IlvManagerLayer[])null, saveAttributeInfo);
    flush();
  }

  /** Writes layers (null: all those of the manager), each with its objects. */
  public void write(IlvManagerLayer[] layers, boolean saveAttributeInfo) throws IOException
  {
    if (layers == null) {
      layers = new IlvManagerLayer[manager.getLayersCount()];
      for (int i = 0; i < layers.length; i++)
        layers[i] = manager.getManagerLayer(i);
    }
    write("Layers", layers);
  }

  /** Writes an array of persistent objects, each as its class name and its fields. */
  public void write(String key, IlvPersistentObject[] objects) throws IOException
  {
    if (objects == null) {
      field(key, "null");
      return;
    }
    field(key, "[");
    depth++;
    for (IlvPersistentObject o : objects) {
      for (int i = 0; i < depth; i++)
        out.print("  ");
      String r = o == null ? "null" : ref(o);
      if (r != null) {
        out.println(r);
        continue;
      }
      out.println("@" + o.getClass().getName() + " {");
      depth++;
      o.write(this);
      depth--;
      for (int i = 0; i < depth; i++)
        out.print("  ");
      out.println("}");
    }
    depth--;
    for (int i = 0; i < depth; i++)
      out.print("  ");
    out.println("]");
  }

  /** Writes a persistent object: its class name, then the fields its write method writes. */
  public void write(String key, IlvPersistentObject object) throws IOException
  {
    String r = object == null ? "null" : ref(object);
    if (r != null) {
      field(key, r);
      return;
    }
    field(key, "@" + object.getClass().getName() + " {");
    depth++;
    object.write(this);
    depth--;
    for (int i = 0; i < depth; i++)
      out.print("  ");
    out.println("}");
  }
}
