// Stand-in for the diagrammer's Faces view renderer (ilog.views.diagrammer.faces.dhtml.renderkit
// .IlvFacesDiagrammerViewRenderer): loads the view's data (a web path of a data file) into its
// diagrammer when it changed, keeps the diagrammer's SDM view in the session under
// "ILOGFramework_<JS variable>" for the servlets, and writes a div (width x height, 400 x 300 by
// default) with the IlvDiagrammerView proxy that asks the controller for the view's images.
package ilog.views.diagrammer.faces.dhtml.renderkit;

import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerRendererUtil;
import ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerScriptDescriptor;
import ilog.views.faces.IlvFacesPageIdUtil;
import ilog.views.faces.IlvFacesUtil;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLRenderer;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.faces.internalutil.IlvResourceUtil;
import java.io.IOException;
import java.net.URL;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

public class IlvFacesDiagrammerViewRenderer extends IlvDHTMLRenderer
{
  public IlvScriptDescriptor getScriptDescriptor()
  {
    return IlvFacesDiagrammerScriptDescriptor.instance;
  }

  public void encodeBegin(FacesContext context, UIComponent component) throws IOException
  {
    super.encodeBegin(context, component);
    IlvFacesDHTMLDiagrammerView view = (IlvFacesDHTMLDiagrammerView)component;
    Object data = view.getData();
    Object old = IlvFacesDiagrammerRendererUtil.getDataInSession(view);
    try {
      if (data == null && old != null)
        resetData(view);
      else if (data != null && !data.equals(old))
        processData(context, view, data);
    } catch (Exception e) {
      IlvFacesUtil.log(e);
    }
    String ref = IlvDHTMLUtil.getJSRef(component);
    IlvFacesPageIdUtil.setSessionAttributeWithPageId("ILOGFramework_" + ref,
                                                     view.getDiagrammer().getView());
    ResponseWriter w = context.getResponseWriter();
    w.startElement("div", component);
    w.writeAttribute("id", ref + "_div", null);
    String style = view.getStyle();
    w.writeAttribute("style", "position:relative;overflow:hidden;width:" + size(view, "width", 400)
                     + "px;height:" + size(view, "height", 300) + "px;" + (style == null ? "" : style),
                     null);
  }

  private static int size(UIComponent component, String name, int def)
  {
    Object v = component.getAttributes().get(name);
    return v == null ? def : Integer.parseInt(v.toString());
  }

  public void encodeEnd(FacesContext context, UIComponent component) throws IOException
  {
    IlvDHTMLResponseWriter w = new IlvDHTMLResponseWriter(context, component);
    emitScriptsLoad(w);
    w.startScriptSection();
    emitJSCreation(context, component);
    emitJSSetProperties(context, component);
    emitOnLoadHandler(context, component);
    w.endScriptSection();
    context.getResponseWriter().endElement("div");
  }

  /** Loads the data file named by value (a web path) into the diagrammer; false when not found. */
  protected boolean processData(FacesContext context, UIComponent component, Object value)
    throws Exception
  {
    String url = IlvResourceUtil.getAbsoluteURL(value.toString());
    if (url == null)
      return false;
    ((IlvFacesDHTMLDiagrammerView)component).getDiagrammer().setDataFile(new URL(url));
    IlvFacesDiagrammerRendererUtil.saveDataInSession(component, value);
    return true;
  }

  protected void resetData(UIComponent component) throws Exception
  {
    ((IlvFacesDHTMLDiagrammerView)component).getDiagrammer().setDataFile(null);
    IlvFacesDiagrammerRendererUtil.saveDataInSession(component, null);
  }

  /** Would make the image map areas (tooltips) of the view; this stand-in makes none. */
  protected void installImageMapAreaGenerator(IlvFacesDHTMLDiagrammerView view)
  {
  }

  protected void emitJSCreation(FacesContext context, UIComponent component) throws IOException
  {
    new IlvDHTMLResponseWriter(context, component).writeJSProxyCreation(
      "IlvDiagrammerView", new Object[] { IlvDHTMLUtil.getJSRef(component) + "_div",
                                          size(component, "width", 400),
                                          size(component, "height", 300) });
  }

  /** The controller URL and the component's JS variable, which the servlets find the view by. */
  protected void emitJSSetProperties(FacesContext context, UIComponent component)
    throws IOException
  {
    IlvDHTMLResponseWriter w = new IlvDHTMLResponseWriter(context, component);
    w.writeJSStringProperty("servletURL", context.getExternalContext().encodeResourceURL(
                              IlvDHTMLUtil.getControllerURL()));
    w.writeJSStringProperty("facesComponentId", IlvDHTMLUtil.getJSRef(component));
  }
}
