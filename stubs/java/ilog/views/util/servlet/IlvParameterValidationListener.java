// Stand-in for the framework's request validation (ilog.views.util.servlet
// .IlvParameterValidationListener): the servlet support checks each request with the handler this
// listener gives (none here) before answering it.
package ilog.views.util.servlet;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

public class IlvParameterValidationListener
{
  public IlvParameterValidationListener(ServletContext context)
  {
  }

  /** The checker of the request; null accepts it. */
  public IlvServletParameterHandler getServletParametersHandler(ServletRequest request)
  {
    return null;
  }
}
