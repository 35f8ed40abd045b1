// Stand-in for the framework's hitmap handler (ilog.views.servlet.IlvHitmapSupport): for bbox,
// width, height and layer like an image request, answers a PNG where the bounds of the n-th object
// (from 1, in layer order) are filled with the color of value n, and 0 elsewhere.
package ilog.views.servlet;

import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.servlet.internal.IlvManagerServletUtil;
import ilog.views.util.servlet.internal.IlvServletUtil;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IlvHitmapSupport
{
  private final IlvManagerServletSupport support;

  public IlvHitmapSupport(IlvManagerServletSupport support)
  {
    this.support = support;
  }

  public boolean handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    int w = IlvServletUtil.getIntParameter(request, "width");
    int h = IlvServletUtil.getIntParameter(request, "height");
    IlvRect bbox = IlvManagerServletUtil.getBBoxParameter(request);
    String[] layers = IlvManagerServletUtil.getLayerParameter(request);
    IlvTransformer t = IlvManagerServletUtil.getTransformer(bbox, w, h);
    IlvManager manager = support.getManagerView(request).getManager();
    BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    int n = 0;
    for (int i = 0; i < manager.getLayersCount(); i++) {
      IlvManagerLayer layer = manager.getManagerLayer(i);
      if (layers != null && !Arrays.asList(layers).contains(layer.getName()))
        continue;
      for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements(); ) {
        IlvRect r = e.nextElement().boundingBox(t);
        g.setColor(new Color(++n));
        g.fill(r);
      }
    }
    g.dispose();
    response.setContentType("image/png");
    ImageIO.write(image, "png", response.getOutputStream());
    return true;
  }
}
