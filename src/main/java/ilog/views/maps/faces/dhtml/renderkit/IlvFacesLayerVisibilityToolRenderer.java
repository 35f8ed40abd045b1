/*
 * Renders a map layer visibility tool as a div whose id is the component's JavaScript reference
 * plus "_layers", followed by a script that creates an IlvFacesLayerVisibilityTool proxy on that
 * div. The proxy gets title, message, style, enabled state, text direction and links to its view
 * and message box, which are resolved as dependencies. On postback, decode reads the same values
 * back from the request parameters.
 */
package ilog.views.maps.faces.dhtml.renderkit;

import ilog.views.faces.component.IlvViewHelper;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLDecoder;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLRenderer;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.dhtml.renderkit.IlvDependencyManager;
import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.maps.faces.dhtml.renderkit.internal.IlvFacesMapsScriptDescriptor;

import java.beans.Beans;
import java.io.IOException;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * The renderer for the JSF layer visibility tool.
 *
 */
public class IlvFacesLayerVisibilityToolRenderer
        extends IlvDHTMLRenderer
{

    // doc inherited from IlvDHTMLRenderer
    public IlvScriptDescriptor getScriptDescriptor()
    {
        // Shares the maps script descriptor with the Google view renderer.
        return IlvFacesMapsScriptDescriptor.instance;
    }


    /**
     * The renderer type is the class's fully qualified name.
     */
    public static String getRendererType()
    {
        return IlvFacesLayerVisibilityToolRenderer.class.getName();
    }

    /**
     * Performs the initial processing required to decode the data posted from
     * the client.
     */
    // doc inherited from IlvDHTMLRenderer
    @Override
    public void decode(FacesContext context, UIComponent component)
    {
        // The view and message box ids are decoded as dependency properties; message, title,
        // enabled and text direction are decoded as plain strings.
        super.decode(context, component);

        IlvDHTMLDecoder decoder =
                new IlvDHTMLDecoder(getParameterMap(context, component), component);
        decoder.decodeDependencyProperty("viewId");
        decoder.decodeDependencyProperty("messageBoxId");
        decoder.decodeStringProperty("message");
        decoder.decodeStringProperty("title");
        decoder.decodeStringProperty("enabled");
        decoder.decodeStringProperty("baseTextDirection");
    }

    // doc inherited from IlvDHTMLRenderer
    @Override
    protected void resolveDependencies(UIComponent component,
                                       IlvDependencyManager depManager)
    {
        // Each dependency is resolved twice: once from the id set directly and once from a value
        // binding on the same attribute.
        resolveDependency(component, "view",
                          ((IlvViewHelper) component).getViewId(),
                          depManager);
        resolveDependency(component, "messageBox",
                          (String) component.getAttributes().get("messageBoxId"),
                          depManager);

        resolveVBDependency(component, "view", "viewId", depManager);
        resolveVBDependency(component, "messageBox", "messageBoxId", depManager);
    }

    @Override
    protected void emitJSSetProperties(FacesContext context, UIComponent component)
            throws IOException
    {
        super.emitJSSetProperties(context, component);
        IlvDHTMLResponseWriter writer =
                new IlvDHTMLResponseWriter(context, component);
        // These are written after the base class properties and after the proxy exists, since
        // emitJSCreation runs first in encodeEnd.
        writer.writeJSStringProperty("title");
        writer.writeJSStringProperty("message");
        writer.writeJSDependencyProperty("view");
        writer.writeJSDependencyProperty("messageBox");
        writer.writeJSStringProperty("style");
        writer.writeJSStringProperty("styleClass");
        // Enabled is written with the general property form, while decode reads it as a string.
        writer.writeJSProperty("enabled");

        writer.writeJSStringProperty("baseTextDirection");
    }

    protected void emitJSCreation(FacesContext context, UIComponent component) throws IOException
    {
        IlvDHTMLResponseWriter writer =
                new IlvDHTMLResponseWriter(context, component);

        // Uses the same id as the div written in encodeBegin, so the proxy is bound to that div.
        String id = getLayersDivId(component);
        Object param[] = {id};
        writer.writeJSProxyCreation("IlvFacesLayerVisibilityTool", param);
    }

    // return the id of the layer div
    private String getLayersDivId(UIComponent component)
    {
        String componentId = IlvDHTMLUtil.getJSRef(component);
        // For a reference "tool1" the id is "tool1_layers".
        return componentId +"_layers";
    }

    /**
     * Writes the tag elements in response to the HTTP request.
     */
    // doc inherited from IlvDHTMLRenderer
    @Override
    public void encodeBegin(FacesContext context, UIComponent component)
            throws IOException
    {
        // The base class renders first; the div is opened only outside design time and closed in
        // encodeEnd.
        super.encodeBegin(context, component);

        if (!Beans.isDesignTime())
        {
            ResponseWriter writer = context.getResponseWriter();

            writer.startElement("div", component);

            // Set id in order to get javascript proxy
            String id = getLayersDivId(component);
            writer.writeAttribute("id", id, null);
        }
    }

    // doc inherited from ILvDHTMLRenderer
    @Override
    public void encodeEnd(FacesContext context, UIComponent component)
            throws IOException
    {
        // The script order is creation, properties, onload handler, then resolved dependencies, so
        // the dependency links are set on a proxy that already exists.
        IlvDHTMLResponseWriter dwriter =
                new IlvDHTMLResponseWriter(context, component);
        super.encodeEnd(context, component);
        if (!Beans.isDesignTime())
        {
            ResponseWriter writer = context.getResponseWriter();

            emitScriptsLoad(dwriter.getSupport());

            dwriter.startScriptSection();
            emitJSCreation(context, component);
            emitJSSetProperties(context, component);
            emitOnLoadHandler(context, component);
            emitResolvedDependencies(dwriter.getSupport(), component);
            dwriter.endScriptSection();

            // Closes the div opened in encodeBegin after the script section.
            writer.endElement("div");
        }

    }

}
