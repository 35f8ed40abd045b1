/*
 * Supplies what the test pages bind to. It keeps one diagrammer per session, seeded with a single
 * city node. It returns a fixed zoom level and a map view that is built lazily, which a page can
 * also replace through the setter.
 */
package ilog.views.maps.faces;

import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.maps.faces.dhtml.component.IlvFacesDHTMLMapView;
import ilog.views.maps.faces.dhtml.renderkit.IlvFacesMapViewRenderer;
import ilog.views.sdm.IlvSDMModel;

import java.util.Map;

import javax.faces.context.FacesContext;

/**
 * The request bean of the test pages: the session's diagrammer, the Google view's zoom level and
 * the DHTML map view, made as a program makes it.
 */
public class MapBean {

    private IlvFacesDHTMLMapView mapView;

    public IlvDiagrammer getDiagrammer() {
        Map<String, Object> session =
            FacesContext.getCurrentInstance().getExternalContext().getSessionMap();
        // computeIfAbsent builds and seeds the diagrammer only on a session's first call. Later
        // calls, even from other requests, get the same instance with whatever it holds by then.
        return (IlvDiagrammer) session.computeIfAbsent("diagrammer", k -> {
            // Paris, added before the view loads its map.
            IlvDiagrammer diagrammer = new IlvDiagrammer();
            IlvSDMModel model = diagrammer.getEngine().getModel();
            Object paris = model.createNode("city");
            model.setObjectProperty(paris, "id", "paris");
            model.setObjectProperty(paris, "longitude", "2.35");
            model.setObjectProperty(paris, "latitude", "48.85");
            model.addObject(paris, null, null);
            return diagrammer;
        });
    }

    public int getLevel() {
        return 4;
    }

    public IlvFacesDHTMLMapView getMapView() {
        if (mapView == null) {
            mapView = new IlvFacesDHTMLMapView();
            // Only a view made here gets its renderer type set; a view passed to setMapView is
            // kept exactly as given.
            mapView.setRendererType(IlvFacesMapViewRenderer.getRendererType());
        }
        return mapView;
    }

    public void setMapView(IlvFacesDHTMLMapView mapView) {
        this.mapView = mapView;
    }
}
