// Stand-in for the framework's request checker (ilog.views.util.servlet.IlvServletParameterHandler):
// the parameters declared must be present when required and among the allowed values; parameters
// not declared are accepted.
package ilog.views.util.servlet;

import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletRequest;

public class IlvServletParameterHandler
{
  private final List<String> names = new ArrayList<String>();
  private final List<IlvRequestParameter> parameters = new ArrayList<IlvRequestParameter>();

  public void addParameter(String name, boolean required)
  {
    addParameter(name, required, null, true, null);
  }

  public void addParameter(String name, boolean required, String allowed, boolean caseSensitive,
                           IlvRequestParameter.Comparator comparator)
  {
    names.add(name);
    parameters.add(new IlvRequestParameter(name, required, allowed, caseSensitive));
  }

  /** The first error of the request, or null when it is valid. */
  public String validate(ServletRequest request)
  {
    for (int i = 0; i < names.size(); i++) {
      String error = parameters.get(i).check(request.getParameter(names.get(i)));
      if (error != null)
        return error;
    }
    return null;
  }
}
