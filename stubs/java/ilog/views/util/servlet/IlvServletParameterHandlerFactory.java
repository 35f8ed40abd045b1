// Stand-in for the framework's checker factory (ilog.views.util.servlet
// .IlvServletParameterHandlerFactory): the checker that fits a request.
package ilog.views.util.servlet;

import javax.servlet.ServletRequest;

public abstract class IlvServletParameterHandlerFactory
{
  public abstract IlvServletParameterHandler getServletParametersHandler(ServletRequest request);
}
