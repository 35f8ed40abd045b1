// Stand-in for the diagrammer's servlet support (ilog.views.sdm.servlet.IlvSDMServletSupport): the
// view of a request is the SDM view its subclass finds.
package ilog.views.sdm.servlet;

import ilog.views.IlvManagerView;
import ilog.views.sdm.IlvSDMView;
import ilog.views.servlet.IlvManagerServletSupport;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public abstract class IlvSDMServletSupport extends IlvManagerServletSupport
{
  public IlvSDMServletSupport(ServletContext context)
  {
    super(context);
  }

  public abstract IlvSDMView getSDMView(HttpServletRequest request);

  protected IlvManagerView getManagerView(HttpServletRequest request)
  {
    return getSDMView(request);
  }
}
