/*
 * Maps thin-client servlet that differs from the diagrammer servlet only in the support object it
 * creates, and that object handles every request.
 */
package ilog.views.maps.servlet;

import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServlet;
import ilog.views.sdm.servlet.IlvSDMServletSupport;

import javax.servlet.ServletContext;

/**
 * Servlet of the Maps thin client.
 * <p>
 * The processing of the requests is done in the <code>IlvFacesMapsServletSupport</code> class.
 * 
 * @see IlvFacesMapsServletSupport
 */
public class IlvFacesMapsServlet
	extends IlvFacesDiagrammerServlet {

    protected IlvSDMServletSupport createServletSupport(ServletContext context) {
		return new IlvFacesMapsServletSupport(context);
    }
}
