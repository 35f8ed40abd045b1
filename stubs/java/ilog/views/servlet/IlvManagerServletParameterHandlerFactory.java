// Stand-in for the manager servlet's checker factory (ilog.views.servlet
// .IlvManagerServletParameterHandlerFactory): image requests need width and height.
package ilog.views.servlet;

import ilog.views.util.servlet.IlvServletParameterHandler;
import ilog.views.util.servlet.IlvServletParameterHandlerFactory;
import javax.servlet.ServletRequest;

public class IlvManagerServletParameterHandlerFactory extends IlvServletParameterHandlerFactory
{
  private static final IlvManagerServletParameterHandlerFactory instance =
    new IlvManagerServletParameterHandlerFactory();
  private final IlvServletParameterHandler image = new IlvServletParameterHandler();
  private final IlvServletParameterHandler other = new IlvServletParameterHandler();

  private IlvManagerServletParameterHandlerFactory()
  {
    image.addParameter("width", true);
    image.addParameter("height", true);
  }

  public static IlvManagerServletParameterHandlerFactory getInstance()
  {
    return instance;
  }

  public IlvServletParameterHandler getServletParametersHandler(ServletRequest request)
  {
    // Only image requests must carry width and height here; the library's factory also checks
    // other requests' parameters.
    return "image".equals(request.getParameter("request")) ? image : other;
  }
}
