/*
 * Renders the component as a div and, at the end of the tag, writes the script that loads the
 * Google Maps API and a script section that creates a JavaScript map view bound to that div. While
 * setting the view's properties it brings the attached diagrammer in line with the component's
 * data, keeping the last loaded data in the session under a key built from the component's
 * JavaScript reference, so equal data is not loaded again on later requests. When latitude or
 * longitude are not given, the map center is taken from the grapher's bounding box, transformed to
 * WGS84. encodeBegin opens the div and encodeEnd closes it.
 */
package ilog.views.maps.faces.dhtml.renderkit;

import ilog.views.IlvGrapher;
import ilog.views.IlvRect;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerRendererUtil;
import ilog.views.faces.IlvFacesPageIdUtil;
import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLRenderer;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.dhtml.renderkit.IlvDependencyManager;
import ilog.views.faces.dhtml.renderkit.IlvScriptDescriptor;
import ilog.views.faces.internalutil.IlvResourceUtil;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.faces.dhtml.component.IlvFacesGoogleViewComponent;
import ilog.views.maps.faces.dhtml.renderkit.internal.IlvFacesMapsScriptDescriptor;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMView;
import ilog.views.sdm.renderer.IlvSDMRenderer;
import ilog.views.sdm.renderer.maps.IlvMapRenderer;

import java.beans.Beans;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.faces.component.UIComponent;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;
import javax.faces.context.ResponseWriter;

/**
 * The renderer used by the IlvFacesGoogleViewComponent.
 *
 */
public class IlvFacesGoogleViewRenderer
        extends IlvDHTMLRenderer
{
    /**
     * Latitude of the map center.
     */
    public final static String LAT = "lat";
    /**
     * Show the map controls.
     */
    public final static String CONTROLS = "controls";
    /**
     * Declare whether node can be moved or not.
     */
    public final static String NODE_MOVABLE = "nodeMovable";
    /**
     * Google key
     */
    public final static String KEY = "key";
    /**
     * Longitude of the map center.
     */
    public final static String LON = "lon";
    /**
     * Level of the zoom.
     */
    public final static String LEVEL = "level";
    /**
     * Value Binding of the attached diagrammer.
     */
    public final static String DIAGRAMMER = "diagrammer";
    /**
     * If V2 then we use Google map API version 2.
     * Otherwise Google map API version 3.
     */
    public final static String API_VERSION = "apiVersion";
    /**
     * Value of the attribute API_VERSION for the version 2
     * of Google map API.
     */
    public final static String V2 = "v2";
    /**
     * Value of the attribute API_VERSION for the version 3
     * of Google map API.
     */
    public final static String V3 = "v3";

    /**
     * Uses the same maps script descriptor as the layer visibility tool renderer, so
     * emitScriptsLoad in encodeEnd pulls in the same script set for both.
     */
    @Override
    public IlvScriptDescriptor getScriptDescriptor()
    {
        return IlvFacesMapsScriptDescriptor.instance;
    }

    /**
     * The id is the component's JavaScript reference followed by "_div". encodeBegin writes it on
     * the div and emitJSCreation passes it to the proxy constructor, so both places must build it
     * the same way. For a reference "view1" the id is "view1_div".
     */
    private String getDivId(UIComponent component)
    {
        String componentId = IlvDHTMLUtil.getJSRef(component);
        return componentId +"_div";
    }

    /**
     * Render the main div element.
     */
    // doc inherited from ILvDHTMLRenderer
    @Override
    public void encodeBegin(FacesContext context, UIComponent component)
            throws IOException
    {
        // The base class renders first; the div itself is written only outside design time.
        super.encodeBegin(context, component);
        if (!Beans.isDesignTime())
        {
            ResponseWriter writer = context.getResponseWriter();
            IlvBasicView view = (IlvFacesGoogleViewComponent) component;

            writer.startElement("div", component);

            String style = view.getStyle();
            int width, height;
            // A missing width or height becomes -1, which means no size is added to the style; a
            // value that is not an Integer fails the cast here.
            Integer widthAttr = (Integer) component.getAttributes().get("width");
            Integer heightAttr = (Integer) component.getAttributes().get("height");
            width = widthAttr == null ? -1 : widthAttr.intValue();
            height = heightAttr == null ? -1 : heightAttr.intValue();

            if (width != -1)
            {
                if (style == null)
                    style = "";
                // Each size is appended after a semicolon. A style "border:0" with width 400 and
                // height 300 gives "border:0;width:400px;height:300px"; no style with only width
                // 400 gives ";width:400px".
                style += ";width:" + width + "px";
            }
            if (height != -1)
            {
                if (style == null)
                    style = "";
                style += ";height:" + height + "px";
            }

            // Style Sheet info.
            if (style != null)
            {
                // The style attribute is written only when there is an inline style or at least
                // one size.
                writer.writeAttribute("style", style, "style");
            }

            // Style Class info.
            String styleClass = view.getStyleClass();
            if (styleClass != null)
                writer.writeAttribute("class", styleClass, "styleClass");

            // Set id in order to get javascript proxy object
            String id = getDivId(component);
            // The id lets the JavaScript proxy find this div.
            if (id != null)
            {
                writer.writeAttribute("id", id, null);
            }
        }
    }

    /**
     * Render the script which loads the specified file.
     */
    private void writeScript(ResponseWriter writer, boolean deferred, String src)
            throws IOException
    {
        // Write the script that references the external JS module.
        writer.startElement("script", null);
        // Both callers pass deferred as false, so only type and src are written by those calls.
        writer.writeAttribute("type", "text/javascript", null);
        writer.writeURIAttribute("src", src, null);
        if (deferred)
            writer.writeAttribute("deferred", "true", null);
        // Write a single space as the element body.
        writer.writeText(" ", null);
        writer.endElement("script");
    }

    /**
     * Close the main div element.
     */
    // doc inherited from ILvDHTMLRenderer
    @Override
    public void encodeEnd(FacesContext context, UIComponent component)
            throws IOException
    {
        // The order is: the base class's end, the script modules, the map API script, then one
        // script section that creates the proxy, sets its properties and hooks body events, and
        // last the closing of the div opened in encodeBegin.
        super.encodeEnd(context, component);
        if (!Beans.isDesignTime())
        {
            IlvDHTMLResponseWriter dwriter = new IlvDHTMLResponseWriter(context, component);
            ResponseWriter writer = context.getResponseWriter();
            emitScriptsLoad(dwriter.getSupport());
            // Only "v2", in any letter case, selects API version 2; a missing attribute or any
            // other value selects version 3, because equalsIgnoreCase returns false for null.
            boolean v2 = V2.equalsIgnoreCase((String) component.getAttributes().get(API_VERSION));
            if (v2)
            {
                // With version 2 and no key, no API script is written at all.
                String key = (String) component.getAttributes().get(KEY);
                if (key != null)
                    writeScript(writer, false,
                                "http://maps.google.com/maps?file=api&v=2&amp;sensor=false" +
                                "&key=" + key);
            }
            else
            {
                writeScript(writer, false,
                            "http://maps.google.com/maps/api/js?sensor=false");
            }

            // The class name must match the one emitJSCreation uses to create the proxy; both come
            // from the same version test.
            String jsViewClass = v2 ? "IlvGoogleMapView" : "IlvGoogleMapViewV3";
            dwriter.startScriptSection();
            emitJSCreation(context, component);
            emitJSSetProperties(context, component);
            // Load and resize events both call the same onload function of the chosen class.
            dwriter.writeJSBodyEventHandler("load", jsViewClass + ".onload");
            dwriter.writeJSBodyEventHandler("resize", jsViewClass + ".onload");
            dwriter.endScriptSection();

            // The div is closed after the script section, so the scripts are written inside it.
            writer.endElement("div");
        }

    }

    // doc inherited from ILvDHTMLRenderer
    @Override
    protected void resolveDependencies(UIComponent component,
                                       IlvDependencyManager depManager)
    {

    }


    /**
     * Emit JavaScript code which set properties on the DHTML component.
     * @param context the current FacesContext
     * @param component the current component
     */
    @Override
    protected void emitJSSetProperties(FacesContext context, UIComponent component)
            throws IOException
    {
        // The diagrammer and data are settled before the center is computed, because the center
        // comes from the grapher's content.
        super.emitJSSetProperties(context, component);
        IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(context, component);

        // The diagrammer comes from a value binding or the component's field, or else from the
        // view kept in the session by emitJSCreation.
        IlvDiagrammer diagrammer = ((IlvFacesGoogleViewComponent) component).getDiagrammer();
        // updateData is true when the diagrammer holds the component's data, whether it was just
        // loaded or was already equal to the session copy.
        boolean hasData = updateData(context, component);
        String lat = toString(component.getAttributes().get(LAT));
        String lon = toString(component.getAttributes().get (LON));
        // Explicit lat and lon attributes always win; the computed center fills only those
        // missing, and only when data is loaded.
        if (hasData && (lat == null || lon == null))
        {
            // Converts from the grapher's coordinate system to WGS84 longitude and latitude.
            IlvCoordinateTransformation transformation =
                    IlvCoordinateTransformation.CreateTransformation(
                    IlvCoordinateSystemProperty.GetCoordinateSystem
                    (diagrammer.getEngine().getGrapher()),
                    IlvGeographicCoordinateSystem.WGS84
            );
            // The center of the grapher's bounding box is transformed in place.
            IlvRect gBox = diagrammer.getEngine().getGrapher().boundingBox();
            IlvCoordinate coordinate =
                    new IlvCoordinate(gBox.getCenterX(), gBox.getCenterY());
            try
            {
                transformation.transform(coordinate, coordinate);
                // Longitude is the transformed x and latitude the negated y: a transformed center
                // of (2.35, -48.85) gives lon "2.35" and lat "48.85".
                if (lon == null)
                    lon = Double.toString(coordinate.x);
                if (lat == null)
                    lat = Double.toString(-coordinate.y);
            }
            catch (IlvCoordinateTransformationException e)
            {
                // On a failed transformation the missing values stay null, so setCenter is not
                // written below.
                e.printStackTrace();
            }
        }

        String viewId = IlvDHTMLUtil.getJSRef(component);
        // Level has no default, so without a level attribute no center is set even when lat and
        // lon are known.
        String level = toString(component.getAttributes().get(LEVEL));
        // Lat, lon and level attributes must be set together
        if (viewId != null && lat != null && lon != null && level != null)
        {
            writer.write(viewId +
                         ".setCenter(" + lat + "," + lon +
                         ", " + level + ");\n");
        }

        // An explicit servlet attribute is used as written; otherwise the controller URL is passed
        // through encodeResourceURL.
        String servlet = (String)
                component.getAttributes().get("servlet");
        if (servlet != null)
            writer.writeJSStringProperty("servletURL", servlet);
        else
        {
            ExternalContext fcontext = context.getExternalContext();
            writer.writeJSStringProperty("servletURL",
                                         fcontext.encodeResourceURL(IlvDHTMLUtil.getControllerURL()));
        }
        String servletClass = (String)
                component.getAttributes().get("servletClass");
        // Without a servletClass attribute the maps servlet class name is sent.
        if (servletClass != null)
            writer.writeJSStringProperty("servletClass", servletClass);
        else
            writer.writeJSStringProperty("servletClass",
                                         "ilog.views.maps.servlet.IlvFacesGoogleViewServlet");

        // These two use the form that takes only the property name, as the layer visibility tool
        // renderer does for its attributes.
        writer.writeJSStringProperty(CONTROLS);
        writer.writeJSStringProperty(NODE_MOVABLE);
    }

    /**
     * The text of an attribute value, which a value binding may give as a number.
     */
    private static String toString(Object value)
    {
        // Null stays null, so the checks on lat, lon and level still mean the attribute is absent.
        return value == null ? null : value.toString();
    }

    // doc inherited from ILvDHTMLRenderer
    @Override
    protected void emitJSCreation(FacesContext context, UIComponent component)
            throws IOException
    {
        // The diagrammer's view is stored under "ILOGFramework_" plus the JavaScript reference.
        // The component's getDiagrammer reads that same key when neither binding nor field gives a
        // diagrammer.
        IlvDiagrammer diagrammer = ((IlvFacesGoogleViewComponent) component).getDiagrammer();
        if (diagrammer != null)
        {
            IlvSDMView view = diagrammer.getView();
            IlvFacesPageIdUtil.setSessionAttributeWithPageId(
                    "ILOGFramework_" + IlvDHTMLUtil.getJSRef(component),
                    view);
        }
        IlvDHTMLResponseWriter dwriter = new IlvDHTMLResponseWriter(context, component);
        String divId = getDivId(component);
        // The proxy receives the div id written in encodeBegin.
        Object args[] = {divId};
        boolean v2 = V2.equalsIgnoreCase((String)component.getAttributes().get(API_VERSION));
        dwriter.writeJSProxyCreation(v2 ? "IlvGoogleMapView" : "IlvGoogleMapViewV3", args);
    }

    /**
     * There are four cases: no data on the view but some in the session clears the diagrammer and
     * returns false; data on the view but none in the session loads it; equal data returns true
     * without reloading; different data loads the new data. No data anywhere returns false.
     */
    boolean updateData(FacesContext context, UIComponent component)
    {
        boolean dataChanged = false;
        IlvFacesGoogleViewComponent view = (IlvFacesGoogleViewComponent) component;
        Object viewData = view.getData();
        Object sessionData = IlvFacesDiagrammerRendererUtil.getDataInSession(view);

        try
        {
            if (viewData == null)
            {
                if (sessionData != null)
                {
                    // data was set to null
                    clearData(component);
                }
            }
            else
            {
                if (sessionData == null)
                {
                    dataChanged = loadData2(view);
                }
                else
                {
                    if (viewData.equals(sessionData))
                    {
                        // Equal data is already loaded, so true is returned and
                        // emitJSSetProperties can still compute the center.
                        dataChanged = true;
                    }
                    else
                    {
                        dataChanged = loadData2(view);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception is printed and the method returns what it had so far, false when the
            // load threw.
            e.printStackTrace();
        }

        return dataChanged;
    }

    /**
     * The key is the view's session key plus "_data", so one component's view and data entries
     * stay apart.
     */
    private static void storeSessionData(UIComponent component, Object data)
    {
        String sessionAttributeName =
                "ILOGFramework_" + IlvDHTMLUtil.getJSRef(component);
        IlvFacesPageIdUtil.setSessionAttributeWithPageId(sessionAttributeName + "_data", data);
    }

    /**
     * The diagrammer is reset before anything else, so old content is gone even when this returns
     * false. Only String data ending in ".ivl", ".idpr" or ".xml" can return true.
     */
    private boolean loadData2(IlvFacesGoogleViewComponent component)
            throws Exception
    {
        resetDiagrammer(component);

        Object data = component.getData();
        IlvDiagrammer diagrammer = component.getDiagrammer();
        if (diagrammer == null)
            return false;

        // add thin-client pseudo class
        String[] pseudoClasses = diagrammer.getEngine().getPseudoClasses();
        // Adds the "thin-client" pseudo class to the engine's current ones and sets them only when
        // the result is not null.
        pseudoClasses = IlvFacesDiagrammerRendererUtil.addPseudo(pseudoClasses, "thin-client");
        if (pseudoClasses != null)
            diagrammer.getEngine().setPseudoClasses(pseudoClasses);

        if (data instanceof String)
        {
            String filename = (String) data;
            // An .ivl map file is loaded through the map renderer, looked up by reflection as a
            // static getInstance(IlvSDMEngine).
            if (filename.endsWith(".ivl"))
            {
                String resolvedURL = IlvResourceUtil.getAbsoluteURL(filename);
                if (resolvedURL != null)
                {
                    try
                    {
                        Method getInstance =
                                IlvMapRenderer.class.getMethod("getInstance", IlvSDMEngine.class);
                        IlvSDMRenderer renderer = (IlvSDMRenderer) getInstance.invoke(
                                null, diagrammer.getEngine());
                        if (renderer == null)
                        {
                            // If the engine has no map renderer yet, a style sheet that turns on
                            // Map is installed and the lookup is tried once more.
                            diagrammer.getEngine().setStyleSheets(new String[]{"SDM{Map:true;}"},
                                                                  false, true);
                            renderer = (IlvSDMRenderer) getInstance.invoke(
                                    null, diagrammer.getEngine());
                        }
                        if (renderer == null)
                            return false;
                        String param = renderer.getParameter();
                        // Data is reloaded and the session copy updated only when the renderer's
                        // parameter differs from the resolved URL.
                        if (param == null || !param.equals(resolvedURL))
                        {
                            URL mapURL = new URL(resolvedURL);
                            renderer.setParameter(mapURL.toExternalForm());
                            diagrammer.getEngine().loadData();
                            storeSessionData(component, data);
                        }
                        // True is returned even when nothing was reloaded, because the same map is
                        // already set.
                        return true;
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                        // A failed reflective call or load is printed and treated as no data.
                        return false;
                    }
                }
            }
            else if (filename.endsWith(".idpr") ||
                     filename.endsWith(".xml"))
            {
                // For .idpr and .xml files the data file is replaced, and the session copy
                // updated, only when it differs from the current one.
                URL dataFile =
                        new URL(IlvResourceUtil.getAbsoluteURL(filename));

                if (dataFile != null)
                {
                    URL dataFile2 = diagrammer.getDataFile();
                    if (dataFile2 == null ||
                        (dataFile2 != null && !dataFile2.equals(dataFile)))
                    {
                        diagrammer.setDataFile(dataFile);
                        storeSessionData(component, data);
                    }
                    return true;
                }
            }
        }
        // Other extensions, an .ivl name with no resolved URL, and data that is not a String all
        // end here.
        return false;
    }

    /**
     * Storing null makes the next non-null data count as new, so updateData loads it.
     */
    private void clearData(UIComponent component)
            throws Exception
    {
        resetDiagrammer(component);
        storeSessionData(component, null);
    }

    /**
     * Clears the diagrammer's data file, style sheet, every grapher layer and the named map
     * properties listed below.
     */
    private void resetDiagrammer(UIComponent component)
            throws Exception
    {
        // reset diagrammer
        IlvDiagrammer diagrammer = ((IlvFacesGoogleViewComponent) component).getDiagrammer();
        if (diagrammer != null)
        {
            diagrammer.setDataFile(null);
            diagrammer.setStyleSheet(null);

            IlvGrapher grapher = diagrammer.getEngine().getGrapher();
            // The count is read once; each pass removes layer 0 while any layer is left, so the
            // loop empties the grapher from the bottom.
            int layerCount = grapher.getLayersCount();
            for (int i = 0; i < layerCount; i++)
            {
                if (grapher.getLayersCount() > 0)
                    grapher.removeLayer(0, false);
            }
            // Map settings stored as named properties on the grapher are dropped so the next load
            // starts without them.
            grapher.removeNamedProperty("__IlvMapLayerTreeProperty");
            grapher.removeNamedProperty("__IlvMapDataSourceProperty");
            grapher.removeNamedProperty("__IlvAreasOfInterest");
            grapher.removeNamedProperty("__IlvMapStyleControllerProperty");
            grapher.removeNamedProperty("__IlvMapLabelerProperty");
            grapher.removeNamedProperty("__IlvMapAnnotationProperty");
        }
    }

}
