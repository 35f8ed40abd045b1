/*
 * Turns a point feature into a marker graphic at the point's view position. makeGraphic converts
 * the point's coordinates through the transformation, then picks the marker kind from the style: a
 * font marker when the style has a font, a standard marker otherwise. Last, it lets the style
 * apply its settings to whichever marker was made. The two package-level creation methods are
 * where each marker kind is built. The style is created lazily and written only when set.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvFontMarker;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * Renders point features as markers styled by an {@link IlvMapPointRenderingStyle}: a
 * character of the style's font when it has one (see {@link #createFixedMarker}), otherwise
 * a standard marker (see {@link #createZoomableMarker}).
 */
public class IlvDefaultPointRenderer implements IlvFeatureRenderer {

    /**
     * Null until it is set, read or first asked for. write skips it while it is null, so reading
     * back an unstyled renderer gives a fresh default style.
     */
    private IlvMapPointRenderingStyle pointRenderingStyle;

    /**
     * Creates a renderer with the default point rendering style.
     */
    public IlvDefaultPointRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultPointRenderer(IlvInputStream stream) throws IlvReadFileException {
        try {
            pointRenderingStyle =
                (IlvMapPointRenderingStyle) stream.readPersistentObject("pointStyle");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        if (pointRenderingStyle != null) {
            stream.write("pointStyle", pointRenderingStyle);
        }
    }

    /**
     * Makes the marker of a point feature, styled by the point rendering style.
     * @return The marker, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is not a point.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        if (!(geometry instanceof IlvMapPoint)) {
            throw new IlvMapRenderException("not a point");
        }
        IlvPoint p = new IlvPoint();
        // ToViews fills p in place with the view position of the point; both marker kinds are
        // placed there.
        IlvProjectionUtil.ToViews(transformation, ((IlvMapPoint) geometry).getPoint(), p);
        IlvMapPointRenderingStyle style = getPointRenderingStyle();
        // The font alone decides the kind: a style with a font never uses the marker type and
        // size, and one without a font never uses the character.
        IlvGraphic marker = (style.getFont() != null)
            ? createFixedMarker(p, style) : createZoomableMarker(p, style);
        // apply runs after creation so that the style's settings reach both kinds of marker.
        style.apply(marker);
        return marker;
    }

    /**
     * Creates the marker of a style that has a font: a font marker showing the character.
     * @param point The view point of the marker.
     */
    IlvGraphic createFixedMarker(IlvPoint point, IlvMapPointRenderingStyle style) {
        IlvFontMarker marker = new IlvFontMarker(point, style.getFont(), style.getChar());
        // Only the font marker takes the style's antialiasing flag here.
        marker.setAntialiasing(style.isAntialiasing());
        return marker;
    }

    /**
     * Creates the marker of a style without font: a standard marker.
     * @param point The view point of the marker.
     */
    IlvGraphic createZoomableMarker(IlvPoint point, IlvMapPointRenderingStyle style) {
        // The type and size come from the style unchanged.
        return new IlvMarker(point, style.getMarkerType(), style.getMarkerSize());
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the point rendering style; a default one is created when none is set.
     */
    public IlvMapPointRenderingStyle getPointRenderingStyle() {
        if (pointRenderingStyle == null) {
            pointRenderingStyle = new IlvMapPointRenderingStyle();
        }
        return pointRenderingStyle;
    }

    /**
     * Sets the point rendering style.
     */
    public void setPointRenderingStyle(IlvMapPointRenderingStyle style) {
        pointRenderingStyle = style;
    }
}
