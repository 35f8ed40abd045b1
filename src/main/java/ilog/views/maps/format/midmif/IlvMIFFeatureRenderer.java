/*
 * Draws MIF features with the per-object pen, brush, symbol and font that the MIF reader stored as
 * feature properties. dispatch picks the sub-renderer that matches the geometry, swaps the
 * feature's style into it, delegates to the inherited dispatch and restores the previous style in
 * a finally block. The sub-renderers are shared by all features, so this swap-and-restore order is
 * what stops one object's style from carrying over to the next. Features without the matching
 * property, and sub-renderers that are not the default classes, go through the inherited code
 * unchanged.
 */
package ilog.views.maps.format.midmif;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvDefaultTextRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * The default renderer of the features read from MIF files: each feature is drawn with the
 * styles that {@link IlvMIFReader} stores in its properties (symbol for points, pen for
 * lines, brush and pen for areas, font for texts). The style is lent to the sub-renderer
 * of the geometry, when it is a default renderer, for the time of the rendering; a feature
 * without style property gets the sub-renderer's own style.
 */
public class IlvMIFFeatureRenderer extends IlvDefaultFeatureRenderer {

    /**
     * Creates a renderer with the default sub-renderers.
     */
    public IlvMIFFeatureRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvMIFFeatureRenderer(IlvInputStream stream) throws IlvReadFileException {
        // The sub-renderers saved in the stream are restored through the inherited constructor.
        super(stream);
    }

    @Override
    protected IlvGraphic dispatch(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException, IlvMapRenderException {
        IlvMapGeometry g = feature.getGeometry();
        // The three properties are read up front, because the pen serves both for curves and for
        // area outlines.
        Object pen = feature.getProperty(IlvMIFReader.PEN_STYLE_NAME);
        Object symbol = feature.getProperty(IlvMIFReader.SYMBOL_STYLE_NAME);
        Object font = feature.getProperty(IlvMIFReader.TEXT_STYLE_NAME);
        // A point takes the symbol style. A point renderer of any other class is used as it is.
        if (g instanceof IlvMapPoint && symbol != null
            && getPointRenderer() instanceof IlvDefaultPointRenderer) {
            IlvDefaultPointRenderer r = (IlvDefaultPointRenderer) getPointRenderer();
            IlvMapPointRenderingStyle old = r.getPointRenderingStyle();
            r.setPointRenderingStyle((IlvMapPointRenderingStyle) symbol);
            try {
                return super.dispatch(feature, transformation);
            } finally {
                // Restoring in finally puts back the renderer's own style even when rendering
                // throws.
                r.setPointRenderingStyle(old);
            }
        } else if (g instanceof IlvMapCurve && pen != null
                   && getCurveRenderer() instanceof IlvDefaultCurveRenderer) {
            IlvDefaultCurveRenderer r = (IlvDefaultCurveRenderer) getCurveRenderer();
            IlvMapLineRenderingStyle old = r.getLineRenderingStyle();
            r.setLineRenderingStyle((IlvMapLineRenderingStyle) pen);
            try {
                return super.dispatch(feature, transformation);
            } finally {
                r.setLineRenderingStyle(old);
            }
        } else if (g instanceof IlvMapArea && getAreaRenderer() instanceof IlvDefaultAreaRenderer) {
            IlvMapAreaRenderingStyle brush =
                (IlvMapAreaRenderingStyle) feature.getProperty(IlvMIFReader.BRUSH_STYLE_NAME);
            if (brush != null || pen != null) {
                // With only a pen, an unfilled area style is created so that just the outline is
                // drawn.
                if (brush == null) {
                    brush = new IlvMapAreaRenderingStyle();
                    brush.setFillingObject(false);
                }
                // the pen draws the outline
                if (pen != null) {
                    // The pen is stored in the brush style object itself, and stroking is turned
                    // on even if the brush had it off.
                    brush.setLineRenderingStyle((IlvMapLineRenderingStyle) pen);
                    brush.setDrawingStroke(true);
                }
                IlvDefaultAreaRenderer r = (IlvDefaultAreaRenderer) getAreaRenderer();
                IlvMapAreaRenderingStyle old = r.getAreaRenderingStyle();
                r.setAreaRenderingStyle(brush);
                try {
                    return super.dispatch(feature, transformation);
                } finally {
                    r.setAreaRenderingStyle(old);
                }
            }
        } else if (g instanceof IlvMapText && font != null
                   && getTextRenderer() instanceof IlvDefaultTextRenderer) {
            // Texts take the font style the same way points take the symbol.
            IlvDefaultTextRenderer r = (IlvDefaultTextRenderer) getTextRenderer();
            IlvMapTextRenderingStyle old = r.getTextRenderingStyle();
            r.setTextRenderingStyle((IlvMapTextRenderingStyle) font);
            try {
                return super.dispatch(feature, transformation);
            } finally {
                r.setTextRenderingStyle(old);
            }
        }
        // Reached for geometries without a style property, for areas with neither brush nor pen,
        // for replaced sub-renderers and for any other geometry type.
        return super.dispatch(feature, transformation);
    }
}
