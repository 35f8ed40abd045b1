// Stand-in for the framework's DHTML writer (ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter):
// writes the JavaScript of a component's proxy, the global variable IlvDHTMLUtil.getJSRef names:
// its creation, its property setters (ref.setName(value);) and page event handlers.
package ilog.views.faces.dhtml.renderkit;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

public class IlvDHTMLResponseWriter
{
  private final FacesContext context;
  private final UIComponent component;
  private final String ref;

  public IlvDHTMLResponseWriter(FacesContext context, UIComponent component)
  {
    this.context = context;
    this.component = component;
    this.ref = IlvDHTMLUtil.getJSRef(component);
  }

  public IlvDHTMLResponseWriter getSupport()
  {
    return this;
  }

  public void write(String s) throws IOException
  {
    context.getResponseWriter().write(s);
  }

  /** Sets the JavaScript property from the component attribute of that name, unless null. */
  public void writeJSStringProperty(String attribute) throws IOException
  {
    Object v = component.getAttributes().get(attribute);
    if (v != null)
      writeJSStringProperty(attribute, v.toString());
  }

  public void writeJSStringProperty(String name, String value) throws IOException
  {
    writeSetter(name, quote(value));
  }

  /** Same as writeJSStringProperty, the value written as JavaScript code. */
  public void writeJSProperty(String attribute) throws IOException
  {
    Object v = component.getAttributes().get(attribute);
    if (v != null)
      writeSetter(attribute, v.toString());
  }

  /**
   * Sets the property to the proxy of the component it depends on, when that proxy is already
   * created in the page; else the renderer's emitResolvedDependencies sets it once the page loads.
   */
  public void writeJSDependencyProperty(String property) throws IOException
  {
    IlvDependencyManager dm = IlvDHTMLRenderer.getDependencyManager(context, component);
    String target = dm.targets.get(property);
    if (target != null && created(context).contains(target))
      writeSetter(property, target);
    else if (target != null)
      dm.pending.put(property, target);
  }

  /** var ref = new jsClass(args...); with the strings quoted. */
  public void writeJSProxyCreation(String jsClass, Object[] args) throws IOException
  {
    StringBuilder s = new StringBuilder("var " + ref + " = new " + jsClass + "(");
    for (int i = 0; i < args.length; i++)
      s.append(i > 0 ? ", " : "")
        .append(args[i] instanceof String ? quote((String)args[i]) : String.valueOf(args[i]));
    write(s + ");\n");
    created(context).add(ref);
  }

  public void writeJSBodyEventHandler(String event, String handler) throws IOException
  {
    write("window.addEventListener(" + quote(event) + ", " + handler + ");\n");
  }

  public void startScriptSection() throws IOException
  {
    write("<script type=\"text/javascript\">\n");
  }

  public void endScriptSection() throws IOException
  {
    write("</script>\n");
  }

  void writeSetter(String name, String jsValue) throws IOException
  {
    write(ref + ".set" + Character.toUpperCase(name.charAt(0)) + name.substring(1) + "(" + jsValue
          + ");\n");
  }

  /** The proxies created in the page so far. */
  @SuppressWarnings("unchecked")
  private static Set<String> created(FacesContext context)
  {
    Map<String, Object> m = context.getExternalContext().getRequestMap();
    return (Set<String>)m.computeIfAbsent("ilog.views.faces.proxies", k -> new HashSet<String>());
  }

  /** A JavaScript string literal. */
  static String quote(String s)
  {
    StringBuilder b = new StringBuilder("\"");
    for (char c : s.toCharArray())
      b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n" : c == '\r' ? "\\r"
               : c == '<' ? "\\x3c" : String.valueOf(c));
    return b.append('"').toString();
  }
}
