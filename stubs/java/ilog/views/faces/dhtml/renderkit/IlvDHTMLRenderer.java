// Stand-in for the framework's DHTML renderer base (ilog.views.faces.dhtml.renderkit.IlvDHTMLRenderer):
// resolves the component's dependencies when encoding begins, loads the script bundles of its
// descriptor (each once per page, after those it depends on) and writes the load handlers.
package ilog.views.faces.dhtml.renderkit;

import ilog.views.faces.dhtml.renderkit.internal.IlvScriptBundle;
import ilog.views.faces.dhtml.renderkit.internal.IlvScriptBundleRepository;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.render.Renderer;

public abstract class IlvDHTMLRenderer extends Renderer
{
  private static final String DEPENDENCIES = "ilog.views.faces.dependencies.";

  public abstract IlvScriptDescriptor getScriptDescriptor();

  public Map getParameterMap(FacesContext context, UIComponent component)
  {
    return context.getExternalContext().getRequestParameterMap();
  }

  public void encodeBegin(FacesContext context, UIComponent component) throws IOException
  {
    IlvDependencyManager dm = new IlvDependencyManager();
    context.getExternalContext().getRequestMap()
      .put(DEPENDENCIES + IlvDHTMLUtil.getJSRef(component), dm);
    resolveDependencies(component, dm);
  }

  static IlvDependencyManager getDependencyManager(FacesContext context, UIComponent component)
  {
    IlvDependencyManager dm = (IlvDependencyManager)context.getExternalContext().getRequestMap()
      .get(DEPENDENCIES + IlvDHTMLUtil.getJSRef(component));
    return dm == null ? new IlvDependencyManager() : dm;
  }

  /** Names the components the properties of this one refer to; none here. */
  protected void resolveDependencies(UIComponent component, IlvDependencyManager depManager)
  {
  }

  /** The property refers to the component of that id (found from the component). */
  protected void resolveDependency(UIComponent component, String property, String id,
                                   IlvDependencyManager depManager)
  {
    if (id == null)
      return;
    UIComponent target = component.findComponent(id);
    depManager.targets.put(property, target == null ? id.replaceAll("[^A-Za-z0-9_$]", "_")
                                                    : IlvDHTMLUtil.getJSRef(target));
  }

  /** Same as resolveDependency, with the id given by the binding of idAttribute. */
  protected void resolveVBDependency(UIComponent component, String property, String idAttribute,
                                     IlvDependencyManager depManager)
  {
    ValueBinding vb = component.getValueBinding(idAttribute);
    if (vb != null)
      resolveDependency(component, property,
                        (String)vb.getValue(FacesContext.getCurrentInstance()), depManager);
  }

  protected abstract void emitJSCreation(FacesContext context, UIComponent component)
    throws IOException;

  /** Sets the proxy's properties; none here. */
  protected void emitJSSetProperties(FacesContext context, UIComponent component)
    throws IOException
  {
  }

  /** The script elements of the descriptor's bundles not yet loaded in the page. */
  protected void emitScriptsLoad(IlvDHTMLResponseWriter support) throws IOException
  {
    load(getScriptDescriptor(), support);
  }

  @SuppressWarnings("unchecked")
  private void load(IlvScriptDescriptor descriptor, IlvDHTMLResponseWriter out) throws IOException
  {
    if (descriptor == null)
      return;
    load(descriptor.dependsOn, out);
    if (!IlvScriptBundleRepository.isRegistered(descriptor))
      return;
    IlvScriptBundle bundle = (IlvScriptBundle)descriptor;
    FacesContext context = FacesContext.getCurrentInstance();
    Set<String> loaded = (Set<String>)context.getExternalContext().getRequestMap()
      .computeIfAbsent("ilog.views.faces.bundles", k -> new HashSet<String>());
    if (!loaded.add(bundle.getBundleId()))
      return;
    IlvScriptManager manager = new IlvScriptManager();
    bundle.addScriptsToLoad(manager, context.getResponseWriter());
    for (String s : manager.scripts)
      out.write("<script type=\"text/javascript\" src=\""
                + s.replace("$res$", IlvDHTMLUtil.getControllerURL() + "/res") + "\"></script>\n");
  }

  /** Calls the proxy's onload() once the page is loaded. */
  protected void emitOnLoadHandler(FacesContext context, UIComponent component) throws IOException
  {
    new IlvDHTMLResponseWriter(context, component).writeJSBodyEventHandler(
      "load", "function() { " + IlvDHTMLUtil.getJSRef(component) + ".onload(); }");
  }

  /** Sets, once the page is loaded, the dependency properties not set yet. */
  protected void emitResolvedDependencies(IlvDHTMLResponseWriter support, UIComponent component)
    throws IOException
  {
    IlvDependencyManager dm = getDependencyManager(FacesContext.getCurrentInstance(), component);
    if (dm.pending.isEmpty())
      return;
    support.write("window.addEventListener(\"load\", function() {\n");
    for (Map.Entry<String, String> e : dm.pending.entrySet())
      support.writeSetter(e.getKey(), e.getValue());
    support.write("});\n");
  }
}
