package ilog.views.maps.faces.dhtml.component;

import ilog.views.diagrammer.faces.dhtml.component.IlvFacesDHTMLDiagrammerView;
import ilog.views.sdm.renderer.IlvRendererUtil;
import ilog.views.sdm.renderer.IlvStyleSheetRenderer;
import ilog.views.sdm.renderer.maps.IlvMapStyleSheetRenderer;

/**
 * The IlvFacesDHTMLMapView is a component that renders a
 * IlvDHTMLMapView attached to an IlvDiagrammer instance.
 *
 */
public class IlvFacesDHTMLMapView
    extends IlvFacesDHTMLDiagrammerView
{
    /**
     * Points the alias registered for the standard style sheet renderer at the map renderer, so
     * style sheets that use that alias get map rendering. With no alias registered nothing
     * changes. Any failure is only printed, and class loading goes on.
     */
    static
    {
        try
        {
            Class rendererClass = IlvMapStyleSheetRenderer.class;
            String rendererAlias = IlvRendererUtil.getRendererAlias(IlvStyleSheetRenderer.class.getName());
            if (rendererAlias != null)
            {
                IlvRendererUtil.addRendererAlias(rendererAlias, rendererClass.getName());
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Creates a IlvFacesDHTMLMapView instance.
     */
    public IlvFacesDHTMLMapView()
    {
        super();
    }

    // doc inherited from UIComponent
    public String getFamily()
    {
        return IlvFacesDHTMLMapView.class.getName();
    }

    /**
     * Returns the component type.
     */
    public static String getComponentType()
    {
        return IlvFacesDHTMLMapView.class.getName();
    }
}
