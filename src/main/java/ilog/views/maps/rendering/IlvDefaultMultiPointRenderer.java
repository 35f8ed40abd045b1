/*
 * Turns a multi-point feature into one graphic set by rendering each of its points with a separate
 * point renderer. makeGraphic swaps each point into the feature as its geometry, asks the point
 * renderer for a graphic, and restores the original geometry afterwards, even when rendering
 * throws. The kind of set is chosen from the first graphic returned. The point renderer is created
 * lazily as a default point renderer and is written only when it reports itself persistent.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapMultiPointInterface;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * Renders multi-point features as a graphic set of the graphics that a point renderer makes
 * for each point: a map graphic set when those are map graphics.
 */
public class IlvDefaultMultiPointRenderer implements IlvFeatureRenderer {

    /**
     * Any feature renderer; it is handed a feature whose geometry is a single map point.
     */
    private IlvFeatureRenderer pointRenderer;

    /**
     * Creates a renderer that uses an {@link IlvDefaultPointRenderer}.
     */
    public IlvDefaultMultiPointRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultMultiPointRenderer(IlvInputStream stream) throws IlvReadFileException {
        try {
            pointRenderer = (IlvFeatureRenderer) stream.readPersistentObject("pointRenderer");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        // A point renderer that is not persistent is not written, so reading the stream back gives
        // the default point renderer instead.
        if (pointRenderer != null && pointRenderer.isPersistent()) {
            stream.write("pointRenderer", pointRenderer);
        }
    }

    /**
     * Makes the graphic set of the points of a multi-point feature. The feature holds each
     * point in turn while the point renderer renders it.
     * @return The set, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is not a multi-point.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        if (!(geometry instanceof IlvMapMultiPointInterface)) {
            throw new IlvMapRenderException("not a multi-point");
        }
        IlvMapMultiPointInterface points = (IlvMapMultiPointInterface) geometry;
        IlvGraphicSet set = null;
        try {
            for (int i = 0; i < points.getPointCount(); i++) {
                // The same feature carries each point in turn, so the point renderer sees the same
                // feature attributes for every point.
                feature.setGeometry(new IlvMapPoint(points.getPoint(i)));
                IlvGraphic g = getPointRenderer().makeGraphic(feature, transformation);
                if (g == null) {
                    continue;
                }
                // The first non-null graphic decides the set's class: a map graphic set when it is
                // a map graphic, otherwise a plain graphic set. Later graphics are added to that
                // set whatever their class.
                if (set == null) {
                    set = (g instanceof IlvMapGraphic) ? new IlvMapGraphicSet() : new IlvGraphicSet();
                }
                set.addObject(g, false);
            }
        } finally {
            // Putting the multi-point back in finally leaves the feature as its caller gave it,
            // even when a point renderer or the transformation throws.
            feature.setGeometry(geometry);
        }
        // A multi-point with no points, or whose points all give null, yields an empty plain
        // graphic set rather than null.
        return set != null ? set : new IlvGraphicSet();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the renderer of each point.
     */
    public IlvFeatureRenderer getPointRenderer() {
        if (pointRenderer == null) {
            pointRenderer = new IlvDefaultPointRenderer();
        }
        return pointRenderer;
    }

    /**
     * Sets the renderer of each point.
     */
    public void setPointRenderer(IlvFeatureRenderer renderer) {
        pointRenderer = renderer;
    }
}
