// Stand-in for the framework's manager servlet support (ilog.views.servlet.IlvManagerServletSupport).
// request=image (bbox=x,y,w,h, width, height, layer=a,b, format=PNG|JPEG, overview=true) answers the
// named layers of the manager drawn for bbox into the image; request=capabilities (width, height)
// answers "name=value" lines: bbox, layers, dynamicLayers, overviewLayers, zoomLevels,
// maxZoomLevel and the additional capabilities; images are kept in the session's tile cache,
// keyed by the query, when getTileManager gives one; request=hitmap and request=selection go to the
// supports createHitmapSupport and createSelectionSupport make (once).
package ilog.views.servlet;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.servlet.internal.IlvManagerServletUtil;
import ilog.views.util.servlet.IlvSelectionSupport;
import ilog.views.util.servlet.IlvServletSupport;
import ilog.views.util.servlet.internal.IlvServletUtil;
import ilog.views.util.servlet.tiling.IlvTileManager;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Map;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class IlvManagerServletSupport extends IlvServletSupport
{
  private float jpegQuality = 0.75f;
  private IlvHitmapSupport hitmapSupport;
  private IlvSelectionSupport selectionSupport;

  public IlvManagerServletSupport(ServletContext context)
  {
    super(context);
  }

  /** Selection requests are not handled by this stand-in. */
  public void setSelectionEnabled(boolean enabled)
  {
  }

  public void setJPEGQuality(float quality)
  {
    jpegQuality = quality;
  }

  /** The view whose manager the request is about. */
  protected abstract IlvManagerView getManagerView(HttpServletRequest request)
    throws ServletException;

  protected void prepareManagerView(HttpServletRequest request, IlvManagerView view)
    throws ServletException
  {
  }

  /** The area of the manager shown to the client: the bounds of its objects. */
  protected IlvRect getManagerBBox(HttpServletRequest request, IlvManagerView view)
  {
    return view.getManager().computeBBox(null);
  }

  /**
   * Draws the named layers (all when layers is null; only overview layers when overview is true)
   * for bbox into a width x height image, keeping the aspect ratio when the view keeps it.
   */
  protected BufferedImage generateImage(HttpServletRequest request, IlvRect bbox, int width,
                                        int height, String[] layers, Color bgColor,
                                        boolean overview) throws ServletException
  {
    IlvManagerView view = getManagerView(request);
    prepareManagerView(request, view);
    view.setSize(width, height);
    double sx = width / (double)bbox.width, sy = height / (double)bbox.height;
    if (view.isKeepingAspectRatio())
      sx = sy = Math.min(sx, sy);
    IlvTransformer t = new IlvTransformer(sx, 0, 0, sy,
                                          width / 2. - sx * bbox.getCenterX(),
                                          height / 2. - sy * bbox.getCenterY());
    view.setTransformer(t);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    g.setColor(bgColor == null ? Color.white : bgColor);
    g.fillRect(0, 0, width, height);
    IlvManager manager = view.getManager();
    for (int i = 0; i < manager.getLayersCount(); i++) {
      IlvManagerLayer layer = manager.getManagerLayer(i);
      if ((layers == null || Arrays.asList(layers).contains(layer.getName()))
          && (!overview || isOverviewLayer(request, layer)))
        layer.print(g, bbox, t);
    }
    g.dispose();
    return image;
  }

  protected boolean isOverviewLayer(HttpServletRequest request, IlvManagerLayer layer)
  {
    return true;
  }

  public IlvManagerLayer[] getLayers(HttpServletRequest request, IlvManagerView view)
  {
    IlvManagerLayer[] res = new IlvManagerLayer[view.getManager().getLayersCount()];
    for (int i = 0; i < res.length; i++)
      res[i] = view.getManager().getManagerLayer(i);
    return res;
  }

  public IlvManagerLayer[] getDynamicLayers(HttpServletRequest request, IlvManagerView view)
  {
    return new IlvManagerLayer[0];
  }

  public float getMaxZoomLevel(HttpServletRequest request, IlvManagerView view)
  {
    return 100f;
  }

  public double[] getZoomLevels(HttpServletRequest request, IlvManagerView view)
  {
    return null;
  }

  /** The cache of the encoded images of a session; none here. */
  protected IlvTileManager getTileManager(HttpServletRequest request)
  {
    return null;
  }

  protected IlvHitmapSupport createHitmapSupport()
  {
    return new IlvHitmapSupport(this);
  }

  /** No selection support here: selection requests are refused. */
  protected IlvSelectionSupport createSelectionSupport()
  {
    return null;
  }

  protected Map getAdditionalCapabilities(HttpServletRequest request)
  {
    return null;
  }

  public boolean handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    String type = request.getParameter("request");
    if ("image".equals(type)) {
      String format = request.getParameter("format");
      boolean jpeg = "JPEG".equalsIgnoreCase(format) || "image/jpeg".equalsIgnoreCase(format);
      IlvTileManager tiles = getTileManager(request);
      String key = request.getQueryString();
      byte[] data = tiles == null ? null : tiles.getTile(key);
      if (data == null) {
        BufferedImage image = generateImage(request, IlvManagerServletUtil.getBBoxParameter(request),
                                            IlvServletUtil.getIntParameter(request, "width"),
                                            IlvServletUtil.getIntParameter(request, "height"),
                                            IlvManagerServletUtil.getLayerParameter(request), null,
                                            "true".equals(request.getParameter("overview")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!jpeg)
          ImageIO.write(image, "png", bytes);
        else {
          ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
          ImageWriteParam p = w.getDefaultWriteParam();
          p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
          p.setCompressionQuality(jpegQuality);
          try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            w.setOutput(out);
            w.write(null, new IIOImage(image, null, null), p);
          }
          w.dispose();
        }
        data = bytes.toByteArray();
        if (tiles != null)
          tiles.putTile(key, data);
      }
      response.setContentType(jpeg ? "image/jpeg" : "image/png");
      response.getOutputStream().write(data);
      return true;
    }
    if ("capabilities".equals(type)) {
      IlvManagerView view = getManagerView(request);
      prepareManagerView(request, view);
      response.setContentType("text/plain;charset=UTF-8");
      PrintWriter out = response.getWriter();
      IlvRect b = getManagerBBox(request, view);
      out.println("bbox=" + b.x + "," + b.y + "," + b.width + "," + b.height);
      IlvManagerLayer[] layers = getLayers(request, view);
      out.println("layers=" + names(layers, null));
      out.println("dynamicLayers=" + names(getDynamicLayers(request, view), null));
      out.println("overviewLayers=" + names(layers, request));
      double[] zoom = getZoomLevels(request, view);
      StringBuilder z = new StringBuilder();
      for (int i = 0; zoom != null && i < zoom.length; i++)
        z.append(i > 0 ? "," : "").append(zoom[i]);
      out.println("zoomLevels=" + z);
      out.println("maxZoomLevel=" + getMaxZoomLevel(request, view));
      Map extra = getAdditionalCapabilities(request);
      if (extra != null)
        for (Object e : extra.entrySet())
          out.println(((Map.Entry)e).getKey() + "=" + ((Map.Entry)e).getValue());
      out.flush();
      return true;
    }
    if ("hitmap".equals(type)) {
      synchronized (this) {
        if (hitmapSupport == null)
          hitmapSupport = createHitmapSupport();
      }
      return hitmapSupport.handleRequest(request, response);
    }
    if ("selection".equals(type)) {
      synchronized (this) {
        if (selectionSupport == null)
          selectionSupport = createSelectionSupport();
      }
      if (selectionSupport != null)
        return selectionSupport.handleRequest(request, response);
    }
    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "unknown request: " + type);
    return false;
  }

  /** Comma-separated layer names; only overview layers when request is not null. */
  private String names(IlvManagerLayer[] layers, HttpServletRequest request)
  {
    StringBuilder s = new StringBuilder();
    for (IlvManagerLayer l : layers)
      if (request == null || isOverviewLayer(request, l))
        s.append(s.length() > 0 ? "," : "").append(l.getName());
    return s.toString();
  }
}
