// Stand-in for the framework's SVG reader (ilog.views.svg.SVGInputStream): reads the shapes,
// groups, text and images of an SVG document into graphics through the graphic factory; path
// data, point lists and transforms are parsed by Batik's parsers.
package ilog.views.svg;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvZoomableLabel;
import ilog.views.io.IlvReadFileException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.batik.parser.AWTPathProducer;
import org.apache.batik.parser.AWTPolygonProducer;
import org.apache.batik.parser.AWTPolylineProducer;
import org.apache.batik.parser.AWTTransformProducer;
import org.apache.batik.parser.ParseException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Elements read: svg, g (a graphic set), rect, circle, ellipse, line, polyline, polygon, path
 * (general paths), text (a zoomable label) and image (an icon); others are skipped. Styles come
 * from the presentation attributes and the style attribute, inherited from the enclosing
 * elements (no style sheets); colours are #rgb, #rrggbb, rgb(r,g,b) or the basic colour names.
 */
public class SVGInputStream
{
  private static final String[] PROPERTIES = {"fill", "stroke", "stroke-width", "fill-rule",
    "font-family", "font-size", "font-weight", "display"};
  private static final Map<String, Color> COLORS = new HashMap<String, Color>();

  static {
    String[] names = {"black", "white", "red", "lime", "green", "blue", "yellow", "cyan", "aqua",
      "magenta", "fuchsia", "gray", "grey", "silver", "maroon", "navy", "olive", "purple",
      "teal", "orange"};
    int[] rgb = {0, 0xffffff, 0xff0000, 0xff00, 0x8000, 0xff, 0xffff00, 0xffff, 0xffff,
      0xff00ff, 0xff00ff, 0x808080, 0x808080, 0xc0c0c0, 0x800000, 0x80, 0x808000, 0x800080,
      0x8080, 0xffa500};
    for (int i = 0; i < names.length; i++)
      COLORS.put(names[i], new Color(rgb[i]));
  }

  private final InputStream in;
  private final SVGGraphicFactory factory;
  private URL documentBase;

  public SVGInputStream(InputStream in, SVGStreamFactory factory)
  {
    this.in = in;
    this.factory = factory.getReaderConfigurator().factory;
  }

  /** The URL that relative image references are resolved against. */
  public void setDocumentBase(URL url)
  {
    documentBase = url;
  }

  /** Reads the document into a layer of manager that the factory gives. */
  public void read(IlvManager manager) throws IOException, IlvReadFileException
  {
    Element root;
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      root = f.newDocumentBuilder().parse(in).getDocumentElement();
    } catch (ParserConfigurationException e) {
      throw new IlvReadFileException(e.getMessage());
    } catch (SAXException e) {
      throw new IlvReadFileException(e.getMessage());
    }
    int layer = factory.findFreeLayer(manager).getIndex();
    try {
      read(root, new AffineTransform(), new HashMap<String, String>(), manager, layer, null);
    } catch (ParseException e) {
      throw new IlvReadFileException(e.getMessage());
    }
  }

  /** Reads e, whose enclosing transform and style are ctm and style, into set or the layer. */
  private void read(Element e, AffineTransform ctm, Map<String, String> style, IlvManager manager,
                    int layer, IlvGraphicSet set) throws IOException
  {
    String name = e.getLocalName() == null ? e.getNodeName() : e.getLocalName();
    Map<String, String> st = new HashMap<String, String>(style);
    for (String p : PROPERTIES)
      if (e.hasAttribute(p))
        st.put(p, e.getAttribute(p));
    for (String d : e.getAttribute("style").split(";")) {
      int k = d.indexOf(':');
      if (k > 0)
        st.put(d.substring(0, k).trim(), d.substring(k + 1).trim());
    }
    if ("none".equals(st.get("display")))
      return;
    AffineTransform t = new AffineTransform(ctm);
    if (e.hasAttribute("transform"))
      t.concatenate(AWTTransformProducer.createAffineTransform(e.getAttribute("transform")));
    int rule = "evenodd".equals(st.get("fill-rule")) ? GeneralPath.WIND_EVEN_ODD
      : GeneralPath.WIND_NON_ZERO;
    Shape shape = null;
    IlvGraphic g = null;
    // The x, y, width, height and viewBox of an svg element are not applied here, so its content
    // stays in its own user units, whereas the SVG standard scales a viewBox onto the viewport.
    if (name.equals("svg") || name.equals("g")) {
      IlvGraphicSet group = name.equals("g") ? factory.createGraphicSet() : set;
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element)
          read((Element)n, t, st, manager, layer, group);
      if (group == set)
        return;
      g = group;
    } else if (name.equals("rect")) {
      double rx = number(e, "rx", number(e, "ry", 0)), ry = number(e, "ry", rx);
      shape = new RoundRectangle2D.Double(number(e, "x", 0), number(e, "y", 0),
                                          number(e, "width", 0), number(e, "height", 0),
                                          2 * rx, 2 * ry);
    } else if (name.equals("circle") || name.equals("ellipse")) {
      double rx = number(e, "r", number(e, "rx", 0)), ry = number(e, "r", number(e, "ry", 0));
      shape = new Ellipse2D.Double(number(e, "cx", 0) - rx, number(e, "cy", 0) - ry, 2 * rx,
                                   2 * ry);
    } else if (name.equals("line")) {
      shape = new Line2D.Double(number(e, "x1", 0), number(e, "y1", 0), number(e, "x2", 0),
                                number(e, "y2", 0));
    } else if (name.equals("polyline")) {
      shape = AWTPolylineProducer.createShape(new StringReader(e.getAttribute("points")), rule);
    } else if (name.equals("polygon")) {
      shape = AWTPolygonProducer.createShape(new StringReader(e.getAttribute("points")), rule);
    } else if (name.equals("path")) {
      shape = AWTPathProducer.createShape(new StringReader(e.getAttribute("d")), rule);
    } else if (name.equals("text")) {
      IlvZoomableLabel label = factory.createZoomableLabel(
        new IlvPoint(number(e, "x", 0), number(e, "y", 0)), e.getTextContent().trim());
      String family = st.containsKey("font-family")
        ? st.get("font-family").split(",")[0].replace("'", "").replace("\"", "").trim() : "Serif";
      int bold = "bold".equals(st.get("font-weight")) ? Font.BOLD : Font.PLAIN;
      label.setFont(new Font(family, bold, 1).deriveFont((float)length(st.get("font-size"), 16)));
      if (!"none".equals(st.get("fill")))
        label.setFillPaint(color(st.get("fill")));
      label.applyTransform(new IlvTransformer(t));
      g = label;
    } else if (name.equals("image")) {
      String href = e.getAttributeNS("http://www.w3.org/1999/xlink", "href");
      if (href.isEmpty())
        href = e.getAttribute("href");
      Rectangle2D b = t.createTransformedShape(new Rectangle2D.Double(
        number(e, "x", 0), number(e, "y", 0), number(e, "width", 0), number(e, "height", 0)))
        .getBounds2D();
      IlvRect r = new IlvRect(b.getX(), b.getY(), b.getWidth(), b.getHeight());
      try {
        g = factory.createIcon(documentBase == null ? new URL(href) : new URL(documentBase, href),
                               r);
      } catch (MalformedURLException ex) {
        g = factory.createIcon(href, r);
      }
    } else {
      return;
    }
    if (shape != null) {
      IlvGeneralPath path = factory.createGeneralPath();
      path.setShape(t.createTransformedShape(shape));
      String fill = st.containsKey("fill") ? st.get("fill") : "black";
      path.setFillOn(!fill.equals("none"));
      if (!fill.equals("none"))
        path.setFillPaint(color(fill));
      String stroke = st.get("stroke");
      path.setStrokeOn(stroke != null && !stroke.equals("none"));
      if (stroke != null && !stroke.equals("none")) {
        path.setStrokePaint(color(stroke));
        path.setStroke(new BasicStroke(
          (float)(length(st.get("stroke-width"), 1) * Math.sqrt(Math.abs(t.getDeterminant())))));
      }
      g = path;
    }
    if (set != null)
      factory.addObject(g, set);
    else
      factory.addObject(g, manager, layer);
  }

  private static double number(Element e, String attribute, double def)
  {
    return e.hasAttribute(attribute) ? length(e.getAttribute(attribute), def) : def;
  }

  /** A length without its unit (taken as user units). */
  private static double length(String s, double def)
  {
    // Units are dropped rather than converted, so "1in" gives 1 and "50%" gives 50, whereas the
    // SVG standard counts 1in as 96 user units and resolves percentages against the viewport.
    return s == null ? def : Double.parseDouble(s.trim().replaceAll("[a-zA-Z%]+$", ""));
  }

  private static Color color(String s)
  {
    s = s == null ? "black" : s.trim().toLowerCase();
    if (s.startsWith("#") && s.length() == 4)
      s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
    if (s.startsWith("#"))
      return new Color(Integer.parseInt(s.substring(1), 16));
    if (s.startsWith("rgb(")) {
      // Only integer components are read here; the percentage form that SVG also allows, such as
      // rgb(100%,0%,0%), makes parseInt throw instead of giving a colour.
      String[] v = s.substring(4, s.length() - 1).split(",");
      return new Color(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
                       Integer.parseInt(v[2].trim()));
    }
    // Names outside the twenty in COLORS, such as the rest of the SVG colour keywords,
    // currentColor or a url(#id) paint reference, give black here instead of the colour or paint
    // the SVG standard defines.
    Color c = COLORS.get(s);
    return c == null ? Color.black : c;
  }
}
