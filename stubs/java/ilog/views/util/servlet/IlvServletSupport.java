// Stand-in for the framework's servlet support base (ilog.views.util.servlet.IlvServletSupport):
// a servlet context, values kept in the request's session, and an abstract request handler that
// processRequest calls once the validation listener's checker accepts the request.
package ilog.views.util.servlet;

import java.io.IOException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class IlvServletSupport
{
  private final ServletContext context;
  private IlvParameterValidationListener validationListener;

  public IlvServletSupport(ServletContext context)
  {
    this.context = context;
  }

  public ServletContext getContext()
  {
    return context;
  }

  /** The value stored under key in the request's session (created if needed). */
  public Object getValue(HttpServletRequest request, String key)
  {
    return request.getSession().getAttribute(key);
  }

  /** Stores value under key in the request's session; null removes it. */
  public void setValue(HttpServletRequest request, String key, Object value)
  {
    request.getSession().setAttribute(key, value);
  }

  public void setParameterValidationListener(IlvParameterValidationListener listener)
  {
    validationListener = listener;
  }

  /** Answers a valid request; an invalid one gets a 400 error naming the fault. */
  public boolean processRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    IlvServletParameterHandler h = validationListener == null ? null
      : validationListener.getServletParametersHandler(request);
    String error = h == null ? null : h.validate(request);
    if (error == null)
      return handleRequest(request, response);
    response.sendError(HttpServletResponse.SC_BAD_REQUEST, error);
    return false;
  }

  /** Answers the request; returns false when it was not handled. */
  public abstract boolean handleRequest(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException;
}
