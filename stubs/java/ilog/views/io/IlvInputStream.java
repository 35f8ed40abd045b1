// Stand-in for the graphics framework's input stream (ilog.views.io.IlvInputStream).
// Reads what IlvOutputStream writes: keyed fields, read by key within the current object's
// record; persistent objects are re-created through their (IlvInputStream) constructor, once:
// a reference &n gives the object of the n-th record again.
package ilog.views.io;

import ilog.views.IlvGraphic;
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
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class IlvInputStream
{
  /** One parsed value: a word, a quoted string, an array or an object record. */
  static class Value
  {
    String text;          // word or string; null for null, arrays and objects
    List<Value> items;    // array items
    String className;     // object class
    Record record;        // object fields
    IlvPersistentObject object; // the object once created
  }

  /** The fields of one object, in the order written. */
  static class Record
  {
    final List<String> keys = new ArrayList<String>();
    final List<Value> values = new ArrayList<Value>();
    final List<Boolean> used = new ArrayList<Boolean>();

    // The first field of that name not read yet; once all are read the name is missing, which
    // ends the loops that read repeated fields until one is missing.
    Value get(String key)
    {
      for (int i = 0; i < keys.size(); i++) {
        if (keys.get(i).equals(key)) {
          if (!used.get(i)) {
            used.set(i, true);
            return values.get(i);
          }
        }
      }
      return null;
    }
  }

  private final Reader reader;
  private URL documentBase;
  private Record current;
  private int peek = -2;
  private int line = 1;
  private final List<Value> objects = new ArrayList<Value>(); // object records, in file order

  /** A stream starting with the binary header of a manager (magic, version, reader) skips it. */
  public IlvInputStream(InputStream stream)
  {
    // A binary manager stream is not decoded here: only its header is skipped, and the rest is
    // parsed as the keyed text that IlvOutputStream writes. The framework's own input stream reads
    // binary IVL files in their binary encoding.
    java.io.DataInputStream d = new java.io.DataInputStream(new java.io.BufferedInputStream(stream));
    try {
      d.mark(4);
      if (d.readInt() == 0x524B) {
        d.readFloat();
        d.readUTF();
      } else {
        d.reset();
      }
    } catch (IOException e) {
      try { d.reset(); } catch (IOException x) { }
    }
    reader = new InputStreamReader(d, StandardCharsets.UTF_8);
  }

  /** The URL against which relative locations in the stream are resolved, or null. */
  public URL getDocumentBase()
  {
    return documentBase;
  }

  public void setDocumentBase(URL url)
  {
    documentBase = url;
  }

  /** The record of the stream's top level, parsed on first use. */
  protected Record top() throws IlvReadFileException
  {
    if (current == null) {
      try {
        current = parseRecord(false);
      } catch (IOException e) {
        throw new IlvReadFileException(e.getMessage());
      }
    }
    return current;
  }

  private int next() throws IOException
  {
    int c = peek != -2 ? peek : reader.read();
    peek = -2;
    if (c == '\n')
      line++;
    return c;
  }

  private int look() throws IOException
  {
    if (peek == -2)
      peek = reader.read();
    return peek;
  }

  private void skipBlanks() throws IOException
  {
    skipBlanks(false);
  }

  // Comments and header lines (from # to the end of the line) stand only where a key may.
  private void skipBlanks(boolean comments) throws IOException
  {
    for (;;) {
      int c = look();
      if (comments && c == '#') {
        while (c != -1 && c != '\n')
          c = next();
      } else if (c != -1 && Character.isWhitespace(c)) {
        next();
      } else {
        return;
      }
    }
  }

  private IOException error(String message)
  {
    return new IOException("line " + line + ": " + message);
  }

  private String word() throws IOException
  {
    skipBlanks();
    StringBuilder b = new StringBuilder();
    for (int c = look(); c != -1 && !Character.isWhitespace(c) && c != ']' && c != '}'; c = look())
      b.append((char)next());
    if (b.length() == 0)
      throw error("word expected");
    return b.toString();
  }

  private Record parseRecord(boolean nested) throws IOException
  {
    Record r = new Record();
    for (;;) {
      skipBlanks(true);
      int c = look();
      if (c == -1) {
        if (nested)
          throw error("unexpected end of file");
        return r;
      }
      if (c == '}') {
        if (!nested)
          throw error("unexpected }");
        next();
        return r;
      }
      if (c == 0x28 && !nested) { // binary token of an empty layer list: 0x28 and a zero int
        for (int i = 0; i < 5; i++)
          next();
        r.keys.add("Layers");
        r.values.add(new Value());
        r.values.get(r.values.size() - 1).items = new ArrayList<Value>();
      } else {
        r.keys.add(word());
        r.values.add(parseValue());
      }
      r.used.add(false);
    }
  }

  private Value parseValue() throws IOException
  {
    skipBlanks();
    Value v = new Value();
    int c = look();
    if (c == '"') {
      next();
      StringBuilder b = new StringBuilder();
      for (c = next(); c != '"'; c = next()) {
        if (c == -1)
          throw error("unterminated string");
        if (c == '\\') {
          c = next();
          switch (c) {
          case 'n': c = '\n'; break;
          case 'r': c = '\r'; break;
          case 't': c = '\t'; break;
          case 'u':
            char[] h = new char[4];
            for (int i = 0; i < 4; i++) h[i] = (char)next();
            c = Integer.parseInt(new String(h), 16);
            break;
          default:
          }
        }
        b.append((char)c);
      }
      v.text = b.toString();
    } else if (c == '[') {
      next();
      v.items = new ArrayList<Value>();
      for (skipBlanks(); look() != ']'; skipBlanks()) {
        if (look() == -1)
          throw error("unterminated array");
        v.items.add(parseValue());
      }
      next();
    } else if (c == '@') {
      next();
      objects.add(v);
      v.className = word();
      skipBlanks();
      if (next() != '{')
        throw error("{ expected");
      v.record = parseRecord(true);
    } else if (c == '&') {
      next();
      return objects.get(Integer.parseInt(word()));
    } else {
      String w = word();
      if (!"null".equals(w))
        v.text = w;
    }
    return v;
  }

  private Value field(String key) throws IlvReadFileException
  {
    Record r = top();
    Value v = r.get(key);
    if (v == null)
      throw new IlvFieldNotFoundException(key);
    return v;
  }

  private String text(String key) throws IlvReadFileException
  {
    Value v = field(key);
    if (v.text == null)
      throw new IlvReadFileException("Field " + key + " holds no value");
    return v.text;
  }

  private IlvReadFileException bad(String key, Exception e)
  {
    return new IlvReadFileException("Bad value for " + key + ": " + e.getMessage());
  }

  public String readString(String key) throws IlvReadFileException
  {
    return field(key).text;
  }

  public int readInt(String key) throws IlvReadFileException
  {
    try { return Integer.parseInt(text(key)); } catch (NumberFormatException e) { throw bad(key, e); }
  }

  public short readShort(String key) throws IlvReadFileException
  {
    try { return Short.parseShort(text(key)); } catch (NumberFormatException e) { throw bad(key, e); }
  }

  public long readLong(String key) throws IlvReadFileException
  {
    try { return Long.parseLong(text(key)); } catch (NumberFormatException e) { throw bad(key, e); }
  }

  public float readFloat(String key) throws IlvReadFileException
  {
    try { return Float.parseFloat(text(key)); } catch (NumberFormatException e) { throw bad(key, e); }
  }

  public double readDouble(String key) throws IlvReadFileException
  {
    try { return Double.parseDouble(text(key)); } catch (NumberFormatException e) { throw bad(key, e); }
  }

  public boolean readBoolean(String key) throws IlvReadFileException
  {
    String t = text(key);
    if (!t.equals("true") && !t.equals("false"))
      throw new IlvReadFileException("Bad value for " + key + ": " + t);
    return t.equals("true");
  }

  public Color readColor(String key) throws IlvReadFileException
  {
    return color(key, field(key).text);
  }

  private Color color(String key, String t) throws IlvReadFileException
  {
    if (t == null)
      return null;
    try {
      return new Color((int)Long.parseLong(t.substring(1), 16), true);
    } catch (RuntimeException e) {
      throw bad(key, e);
    }
  }

  public Color[] readColorArray(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    if (l == null)
      return null;
    Color[] a = new Color[l.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = color(key, l.get(i).text);
    return a;
  }

  public short[] readShortArray(String key) throws IlvReadFileException
  {
    int[] d = readIntArray(key);
    if (d == null)
      return null;
    short[] a = new short[d.length];
    for (int i = 0; i < a.length; i++)
      a[i] = (short)d[i];
    return a;
  }

  public Font readFont(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    if (l == null)
      return null;
    try {
      return new Font(l.get(0).text, Integer.parseInt(l.get(1).text), 1)
        .deriveFont(Float.parseFloat(l.get(2).text));
    } catch (RuntimeException e) {
      throw bad(key, e);
    }
  }

  public IlvTransformer readTransformer(String key) throws IlvReadFileException
  {
    double[] d = readDoubleArray(key);
    if (d == null)
      return null;
    if (d.length != 6)
      throw new IlvReadFileException("Bad transformer for " + key);
    return new IlvTransformer(d[0], d[1], d[2], d[3], d[4], d[5]);
  }

  public BasicStroke readStroke(String key) throws IlvReadFileException
  {
    float[] a = readFloatArray(key);
    if (a == null || a.length < 5)
      throw new IlvReadFileException("Bad stroke for " + key);
    float[] dash = a.length == 5 ? null : java.util.Arrays.copyOfRange(a, 5, a.length);
    return new BasicStroke(a[0], (int)a[1], (int)a[2], a[3], dash, a[4]);
  }

  public GradientPaint readGradient(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    try {
      return new GradientPaint(Float.parseFloat(l.get(0).text), Float.parseFloat(l.get(1).text),
                               color(key, l.get(2).text), Float.parseFloat(l.get(3).text),
                               Float.parseFloat(l.get(4).text), color(key, l.get(5).text),
                               "true".equals(l.get(6).text));
    } catch (RuntimeException e) {
      throw bad(key, e);
    }
  }

  public IlvPattern readPattern(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    try {
      return new IlvPattern(Integer.parseInt(l.get(0).text), color(key, l.get(1).text),
                            color(key, l.get(2).text));
    } catch (RuntimeException e) {
      throw bad(key, e);
    }
  }

  public IlvTexture readTexture(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    try {
      String h = l.get(4).text;
      byte[] b = new byte[h.length() / 2];
      for (int i = 0; i < b.length; i++)
        b[i] = (byte)Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
      return new IlvTexture(javax.imageio.ImageIO.read(new ByteArrayInputStream(b)),
                            new Rectangle2D.Double(Double.parseDouble(l.get(0).text),
                                                   Double.parseDouble(l.get(1).text),
                                                   Double.parseDouble(l.get(2).text),
                                                   Double.parseDouble(l.get(3).text)));
    } catch (RuntimeException | IOException e) {
      throw bad(key, e);
    }
  }

  private List<Value> items(String key) throws IlvReadFileException
  {
    return field(key).items;
  }

  public String[] readStringArray(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    if (l == null)
      return null;
    String[] a = new String[l.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = l.get(i).text;
    return a;
  }

  public int[] readIntArray(String key) throws IlvReadFileException
  {
    double[] d = readDoubleArray(key);
    if (d == null)
      return null;
    int[] a = new int[d.length];
    for (int i = 0; i < a.length; i++)
      a[i] = (int)d[i];
    return a;
  }

  public float[] readFloatArray(String key) throws IlvReadFileException
  {
    double[] d = readDoubleArray(key);
    if (d == null)
      return null;
    float[] a = new float[d.length];
    for (int i = 0; i < a.length; i++)
      a[i] = (float)d[i];
    return a;
  }

  public double[] readDoubleArray(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    if (l == null)
      return null;
    double[] a = new double[l.size()];
    try {
      for (int i = 0; i < a.length; i++)
        a[i] = Double.parseDouble(l.get(i).text);
    } catch (RuntimeException e) {
      throw bad(key, e);
    }
    return a;
  }

  public boolean[] readBooleanArray(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    if (l == null)
      return null;
    boolean[] a = new boolean[l.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = "true".equals(l.get(i).text);
    return a;
  }

  public IlvPoint readPoint(String key) throws IlvReadFileException
  {
    float[] a = readFloatArray(key);
    if (a == null || a.length != 2)
      throw new IlvReadFileException("Bad point for " + key);
    return new IlvPoint(a[0], a[1]);
  }

  public IlvRect readRect(String key) throws IlvReadFileException
  {
    float[] a = readFloatArray(key);
    if (a == null || a.length != 4)
      throw new IlvReadFileException("Bad rectangle for " + key);
    return new IlvRect(a[0], a[1], a[2], a[3]);
  }

  /** Re-creates the objects of the array saved under key; null when the array is null. */
  public IlvPersistentObject[] readPersistentObjects(String key) throws IlvReadFileException
  {
    List<Value> l = items(key);
    if (l == null)
      return null;
    IlvPersistentObject[] a = new IlvPersistentObject[l.size()];
    for (int i = 0; i < a.length; i++)
      a[i] = l.get(i).className == null ? null : readObject(l.get(i));
    return a;
  }

  /** The graphic bag (manager) being read into, or null when no bag is being read. */
  public ilog.views.IlvGraphicBag getGraphicBag()
  {
    return graphicBag;
  }

  /** Set by the reading of a graphic bag. */
  protected ilog.views.IlvGraphicBag graphicBag;

  /** Re-creates the object saved under key through its (IlvInputStream) constructor. */
  public IlvPersistentObject readPersistentObject(String key) throws IlvReadFileException
  {
    Value v = field(key);
    if (v.className == null)
      return null;
    return readObject(v);
  }

  /**
   * Reads a manager written by IlvOutputStream.write(IlvManager, boolean) into bag: the named
   * properties, then the layers (on top, the manager's empty layers dropped first) and their
   * objects. A bag that is no manager only receives the objects.
   */
  public void read(ilog.views.IlvGraphicBag bag) throws IOException, IlvReadFileException
  {
    graphicBag = bag;
    IlvManager m = bag instanceof IlvManager ? (IlvManager)bag : null;
    try {
      for (int i = m == null ? -1 : m.getLayersCount() - 1; i >= 0; i--)
        if (m.getManagerLayer(i).getCardinal() == 0)
          m.removeLayer(i, false);
      for (IlvPersistentObject p : readPersistentObjects("properties"))
        if (m != null)
          m.setNamedProperty((IlvNamedProperty)p);
      List<Value> layers = items("Layers");
      for (int i = 0; i < layers.size(); i++) {
        IlvManagerLayer layer = (IlvManagerLayer)readObject(layers.get(i));
        if (m != null)
          m.addLayer(layer, -1);
        Record saved = top();
        current = layers.get(i).record;
        try {
          // a layer whose write() leaves out its objects (a tiled layer loads its own) has none
          if (current.keys.contains("objects"))
            for (IlvPersistentObject g : readPersistentObjects("objects"))
              if (m != null)
                m.addObject((IlvGraphic)g, layer.getIndex(), false);
              else
                bag.addObject((IlvGraphic)g, false);
        } finally {
          current = saved;
        }
      }
    } finally {
      graphicBag = null;
    }
  }

  /** Re-creates an object from its record, with the record as the current one meanwhile. */
  IlvPersistentObject readObject(Value v) throws IlvReadFileException
  {
    if (v.object != null)
      return v.object;
    Record saved = top();
    current = v.record;
    try {
      Class<?> c = Class.forName(v.className, true, IlvInputStream.class.getClassLoader());
      Constructor<?> k = c.getDeclaredConstructor(IlvInputStream.class);
      k.setAccessible(true);
      return v.object = (IlvPersistentObject)k.newInstance(this);
    } catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      if (t instanceof IlvReadFileException)
        throw (IlvReadFileException)t;
      if (t instanceof RuntimeException)
        throw (RuntimeException)t;
      throw new IlvReadFileException(v.className + ": " + t);
    } catch (ReflectiveOperationException e) {
      throw new IlvReadFileException("Cannot create " + v.className + ": " + e);
    } finally {
      current = saved;
    }
  }
}
