package ilog.views.maps.faces;

import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.maps.faces.dhtml.component.IlvFacesDHTMLMapView;
import ilog.views.maps.faces.dhtml.renderkit.IlvFacesMapViewRenderer;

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
        return (IlvDiagrammer) session.computeIfAbsent("diagrammer", k -> new IlvDiagrammer());
    }

    public int getLevel() {
        return 4;
    }

    public IlvFacesDHTMLMapView getMapView() {
        if (mapView == null) {
            mapView = new IlvFacesDHTMLMapView();
            mapView.setRendererType(IlvFacesMapViewRenderer.getRendererType());
        }
        return mapView;
    }

    public void setMapView(IlvFacesDHTMLMapView mapView) {
        this.mapView = mapView;
    }
}
