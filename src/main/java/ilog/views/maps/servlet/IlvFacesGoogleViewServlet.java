package ilog.views.maps.servlet;

import ilog.views.sdm.servlet.IlvSDMServletSupport;

import javax.servlet.ServletContext;

/**
 * <code>IlvFacesGoogleViewServlet</code> extends
 * <code>IlvFacesMapsServlet</code> and uses an
 * <code>IlvFacesGoogleViewServletSupport</code> as its servlet support.
 */

public class IlvFacesGoogleViewServlet extends IlvFacesMapsServlet {

  /**
   * Default constructor.
   */
  public IlvFacesGoogleViewServlet() {
    super();
  }

  @Override
  protected IlvSDMServletSupport createServletSupport(ServletContext ctx){
    // The only difference from the parent servlet: it builds Google-view support for the given
    // servlet context.
    return new IlvFacesGoogleViewServletSupport(ctx);
  }


}
