package ilog.views.maps.servlet;

import ilog.views.servlet.IlvHitmapSupport;
import ilog.views.servlet.IlvManagerServletSupport;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Support class to handle the processing of requests for hitmaps.
 */
 public class IlvFacesGoogleViewHitmapSupport
  extends IlvHitmapSupport {

  /**
   * Creates a support handler for servlet support.
   * @param support The servlet support
   */
  public IlvFacesGoogleViewHitmapSupport(IlvManagerServletSupport support) {
    super(support);
  }

  @Override
  public boolean handleRequest(HttpServletRequest req, 
                               HttpServletResponse resp) 
      throws IOException, ServletException {
    int nb=0;
    // Holding this instance's lock lets only one hitmap request run through this support object at
    // a time; concurrent requests wait.
    synchronized(this) {
      return super.handleRequest(req, resp);
    }
  }

}
