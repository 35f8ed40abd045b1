// Stand-in for the framework's manager servlet helpers (ilog.views.servlet.internal
// .IlvManagerServletUtil): bbox=x,y,width,height and layer=name1,name2 parameters.
package ilog.views.servlet.internal;

import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import javax.servlet.http.HttpServletRequest;

public class IlvManagerServletUtil
{
  /** The bbox parameter in manager coordinates, null when missing. */
  public static IlvRect getBBoxParameter(HttpServletRequest request)
  {
    String s = request.getParameter("bbox");
    if (s == null)
      return null;
    String[] v = s.split(",");
    return new IlvRect(Float.parseFloat(v[0]), Float.parseFloat(v[1]),
                       Float.parseFloat(v[2]), Float.parseFloat(v[3]));
  }

  /** The layer names of the layer parameter, null when missing. */
  public static String[] getLayerParameter(HttpServletRequest request)
  {
    String s = request.getParameter("layer");
    return s == null ? null : s.split(",");
  }

  /** The transformer mapping bbox onto a width x height image. */
  public static IlvTransformer getTransformer(IlvRect bbox, int width, int height)
  {
    return IlvTransformer.computeTransformer(bbox, new IlvRect(0, 0, width, height), null);
  }
}
