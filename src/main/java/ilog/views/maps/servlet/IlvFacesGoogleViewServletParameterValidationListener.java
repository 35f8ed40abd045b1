/*
 * Validates incoming request parameters by handing the choice of handler to the selection-aware
 * singleton factory.
 */
package ilog.views.maps.servlet;

import ilog.views.util.servlet.IlvParameterValidationListener;
import ilog.views.util.servlet.IlvServletParameterHandler;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;

/**
* Validates request parameters using the
* <code>IlvFacesGoogleViewServletParameterHandlerFactory</code>.
*/
public class IlvFacesGoogleViewServletParameterValidationListener
  extends IlvParameterValidationListener {

  /**
   * Creates the listener.
   * @param sc The servlet context.
   */
  public IlvFacesGoogleViewServletParameterValidationListener(ServletContext sc){
    super(sc);
  }

  @Override
  public IlvServletParameterHandler getServletParametersHandler(ServletRequest req) {
    // Every call goes through the factory's synchronized lookup, so the handler returned depends
    // only on the request's selectionType parameter.
    return IlvFacesGoogleViewServletParameterHandlerFactory.getInstance().getServletParametersHandler(req);
  }

}
