// Stand-in for the diagrammer's Faces renderer helpers (ilog.views.diagrammer.faces.dhtml.renderkit
// .internal.IlvFacesDiagrammerRendererUtil): the data a view shows is kept in the session under
// "ILOGFramework_<JS variable>_data".
package ilog.views.diagrammer.faces.dhtml.renderkit.internal;

import ilog.views.faces.IlvFacesPageIdUtil;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import java.util.Arrays;
import javax.faces.component.UIComponent;

public class IlvFacesDiagrammerRendererUtil
{
  /** The pseudo classes with pseudo added, null when they already hold it. */
  public static String[] addPseudo(String[] pseudoClasses, String pseudo)
  {
    if (pseudoClasses == null)
      return new String[] { pseudo };
    if (Arrays.asList(pseudoClasses).contains(pseudo))
      return null;
    String[] res = Arrays.copyOf(pseudoClasses, pseudoClasses.length + 1);
    res[pseudoClasses.length] = pseudo;
    return res;
  }

  public static void saveDataInSession(UIComponent component, Object data)
  {
    IlvFacesPageIdUtil.setSessionAttributeWithPageId(key(component), data);
  }

  public static Object getDataInSession(UIComponent component)
  {
    return IlvFacesPageIdUtil.getSessionAttributeWithPageId(key(component));
  }

  private static String key(UIComponent component)
  {
    return "ILOGFramework_" + IlvDHTMLUtil.getJSRef(component) + "_data";
  }
}
