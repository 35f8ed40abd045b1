/*
 * Renders the map view by preparing its diagrammer engine, loading map data, and emitting
 * client-side JavaScript. processData first clears any previous map through clearMap. It then
 * handles a String value ending in ".ivl" through the map renderer; any other value, or any
 * failure, goes to the superclass. resetData shares clearMap with it and also clears the copy of
 * the data saved in the session.
 */
package ilog.views.maps.faces.dhtml.renderkit;

import ilog.views.IlvGrapher;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.diagrammer.faces.dhtml.renderkit.IlvFacesDiagrammerViewRenderer;
import ilog.views.diagrammer.faces.dhtml.renderkit.internal.IlvFacesDiagrammerRendererUtil;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLResponseWriter;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.faces.internalutil.IlvResourceUtil;
import ilog.views.maps.faces.dhtml.component.IlvFacesDHTMLMapView;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.renderer.IlvRendererUtil;
import ilog.views.sdm.renderer.IlvSDMRenderer;
import ilog.views.sdm.renderer.IlvStyleSheetRenderer;
import ilog.views.sdm.renderer.maps.IlvMapRenderer;
import ilog.views.sdm.renderer.maps.IlvMapStyleSheetRenderer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;

/**
 * Renderer for the map diagrammer views.
 */
public class IlvFacesMapViewRenderer
		extends IlvFacesDiagrammerViewRenderer {
	
	static {
		// Runs once at class load. If the generic style sheet renderer has an alias, the same
		// alias is pointed at the map style sheet renderer, so style sheets that use it get map
		// support.
		String defaultDataRendererAlias = IlvRendererUtil.
		getRendererAlias(IlvStyleSheetRenderer.class.getName());
		if(defaultDataRendererAlias!=null)
			IlvRendererUtil.addRendererAlias(defaultDataRendererAlias,
				IlvMapStyleSheetRenderer.class.getName());
	}

	public static String getRendererType() {
		return IlvFacesMapViewRenderer.class.getName();
	}

	@Override
	protected boolean processData(FacesContext context,
			UIComponent component, Object value) throws Exception {
		// The cast to the map view fails with ClassCastException for any other component, so this
		// renderer is only for map views.
		IlvFacesDHTMLDiagrammerView view = (IlvFacesDHTMLMapView) component;
		// Clearing first means each call starts from an empty grapher, even when the value is not
		// a map file.
		clearMap(component);
		IlvDiagrammer diag = view.getDiagrammer();
		// When the returned array is non-null, it replaces the engine's pseudo-classes so that
		// "thin-client" is among them.
		String[] pseudo = IlvFacesDiagrammerRendererUtil.addPseudo(diag
				.getEngine().getPseudoClasses(),
				"thin-client");
		if (pseudo != null) {
			diag.getEngine().setPseudoClasses(pseudo);
		}
		if (value instanceof String) {
			String url = (String) value;
			if (url.endsWith(".ivl")) {
				String fileURL = IlvResourceUtil.getAbsoluteURL(url);
				if (fileURL != null) {
					try {
						// The static getInstance(IlvSDMEngine) is found and invoked by reflection
						// with a null receiver.
						Method m = IlvMapRenderer.class.getMethod("getInstance",
								new Class[] { IlvSDMEngine.class }); //$NON-NLS-1$
						IlvSDMRenderer renderer = (IlvSDMRenderer) m.invoke(
								null, (Object) diag.getEngine());
						// With no map renderer yet, an inline style sheet is installed and the
						// lookup is tried once more.
						if (renderer == null) {
							diag.getEngine().setStyleSheets(new String[] {"SDM{Map:true;}"},
									false,true);
							renderer = (IlvSDMRenderer) m.invoke(
									null, (Object) diag.getEngine());
						}						
						if (renderer != null) {
							String rendererParamsURL = renderer.getParameter();
							// Data is loaded only when the stored parameter differs from the
							// resolved URL. A repeated request for the same file skips the reload
							// but still returns true.
							if (rendererParamsURL == null
									|| !rendererParamsURL.equals(fileURL)) {
								renderer.setParameter(new URL(fileURL).toExternalForm());
								diag.getEngine().loadData();
								installImageMapAreaGenerator(view);
								IlvFacesDiagrammerRendererUtil.saveDataInSession(view, value);
							}
							return true;
						}
					} catch (Exception e) {
						// After the trace is printed, control falls through to the superclass
						// handling.
						e.printStackTrace();
					}

				}
			}
		}
		return super.processData(context, component, value);
	}

	protected void resetData(UIComponent component) throws Exception {
		clearMap(component);
		IlvFacesDiagrammerRendererUtil.saveDataInSession(component, null);
	}

	/**
	 * Requires a non-null "diagrammer" attribute; otherwise a NullPointerException is thrown.
	 */
	private void clearMap(UIComponent component) throws Exception {
		IlvDiagrammer diagrammer = (IlvDiagrammer) component
				.getAttributes().get("diagrammer");
		diagrammer.setDataFile(null);
		diagrammer.setStyleSheet(null);
		IlvGrapher grapher = diagrammer.getEngine().getGrapher();
		int nb = grapher.getLayersCount();
		for (int p = 0; p < nb; p++)
		{
			// The count is checked again because each removal shifts the remaining layers down to
			// index 0.
			if(grapher.getLayersCount()>0)
				grapher.removeLayer(0,false);
		}
		// Map-specific named properties are dropped so the next load does not see state from the
		// previous map.
		grapher.removeNamedProperty("__IlvMapLayerTreeProperty");
		grapher.removeNamedProperty("__IlvMapDataSourceProperty");
		grapher.removeNamedProperty("__IlvAreasOfInterest");
		grapher.removeNamedProperty("__IlvMapStyleControllerProperty");
		grapher.removeNamedProperty("__IlvMapLabelerProperty");
		grapher.removeNamedProperty("__IlvMapAnnotationProperty");
		((IlvFacesDHTMLMapView) component).setBoundingBox(null);
	}

	@Override
	protected void emitJSCreation(FacesContext context,
			UIComponent component) throws IOException {
		super.emitJSCreation(context, component);
		IlvDHTMLResponseWriter writer = new IlvDHTMLResponseWriter(
				context, component);
		// Emitted after the base creation script, so it refers to an object that script has
		// already defined.
		writer.write(IlvDHTMLUtil.getJSRef(component)
				+ ".setServletClass(\"ilog.views.maps.servlet.IlvFacesMapsServlet\");");
	}
}
