/*
 * Turns a map feature into a graphic by choosing a renderer for its geometry type, recursing
 * through geometry collections. Each of the seven renderer fields is filled by a setter, by the
 * stream constructor, or by its getter with a default renderer on first use, so a null field means
 * "use the default". write stores each non-null persistent renderer under its own key, and the
 * stream constructor reads each key back, turning a missing key into null. makeGraphic is the
 * entry point; dispatch and makeGraphicFromCollection are protected steps that subclasses can
 * override.
 */
package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.rendering.IlvDefaultMultiPointRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.rendering.IlvDefaultTextRenderer;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * A renderer that hands each feature to the renderer of its geometry type: point,
 * multi-point, curve, area, image, raster or text. A renderer that was not set is created
 * on first use (the <code>IlvDefault...Renderer</code> of the rendering package).
 * The sub-elements of a geometry collection are rendered one by one into a graphic set.
 */
public class IlvDefaultFeatureRenderer implements IlvFeatureRenderer {

    /**
     * Null until set, read or first asked for; the same rule holds for the six fields below.
     */
    private IlvFeatureRenderer pointRenderer;
    private IlvFeatureRenderer multiPointRenderer;
    private IlvFeatureRenderer curveRenderer;
    private IlvFeatureRenderer areaRenderer;
    private IlvFeatureRenderer imageRenderer;
    private IlvFeatureRenderer rasterRenderer;
    private IlvFeatureRenderer textRenderer;

    /**
     * Creates a renderer that uses the default renderers.
     */
    public IlvDefaultFeatureRenderer() {
    }

    /**
     * Reads a renderer. Each sub-renderer is optional; a missing one is created on first use.
     * @param stream The input stream.
     */
    public IlvDefaultFeatureRenderer(IlvInputStream stream) throws IlvReadFileException {
        // Keys are read one by one by name, so each must match the key used in write; a key absent
        // from the stream leaves its field null.
        pointRenderer = read(stream, "pointRenderer");
        multiPointRenderer = read(stream, "multiPointRenderer");
        curveRenderer = read(stream, "curveRenderer");
        areaRenderer = read(stream, "areaRenderer");
        imageRenderer = read(stream, "imageRenderer");
        rasterRenderer = read(stream, "rasterRenderer");
        textRenderer = read(stream, "textRenderer");
    }

    private static IlvFeatureRenderer read(IlvInputStream stream, String key)
        throws IlvReadFileException {
        try {
            // Only a missing field becomes null; any other exception from the read reaches the
            // caller, and the cast throws ClassCastException if the object read is not a renderer.
            return (IlvFeatureRenderer) stream.readPersistentObject(key);
        } catch (IlvFieldNotFoundException e) {
            return null;
        }
    }

    /**
     * Writes the sub-renderers that are set and persistent.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException {
        write(stream, "pointRenderer", pointRenderer);
        write(stream, "multiPointRenderer", multiPointRenderer);
        write(stream, "curveRenderer", curveRenderer);
        write(stream, "areaRenderer", areaRenderer);
        write(stream, "imageRenderer", imageRenderer);
        write(stream, "rasterRenderer", rasterRenderer);
        write(stream, "textRenderer", textRenderer);
    }

    private static void write(IlvOutputStream stream, String key, IlvFeatureRenderer r)
        throws IOException {
        // A null or non-persistent renderer is left out of the stream, so after reading its field
        // stays null and the getter substitutes the default; a custom non-persistent renderer is
        // therefore replaced by the default after a save and load.
        if (r != null && r.isPersistent()) {
            stream.write(key, r);
        }
    }

    /**
     * Renders a feature: a geometry collection goes to {@link #makeGraphicFromCollection},
     * any other geometry to {@link #dispatch}.
     * @return The graphic, or <code>null</code> when the feature has no geometry.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        // Collections are tested first because dispatch has no branch for them.
        if (feature.getGeometry() instanceof IlvMapGeometryCollection) {
            return makeGraphicFromCollection(feature, transformation);
        }
        return dispatch(feature, transformation);
    }

    /**
     * Renders the feature with the renderer of its geometry type.
     * @exception IlvMapRenderException If the geometry type has no renderer.
     */
    protected IlvGraphic dispatch(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException, IlvMapRenderException {
        // A feature without geometry gives null rather than an exception.
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        IlvFeatureRenderer renderer = null;
        // Images and rasters are areas, so they are tested before areas.
        if (geometry instanceof IlvMapPoint) {
            renderer = getPointRenderer();
        } else if (geometry instanceof IlvMapMultiPoint) {
            renderer = getMultiPointRenderer();
        } else if (geometry instanceof IlvMapCurve) {
            renderer = getCurveRenderer();
        } else if (geometry instanceof IlvMapImage) {
            renderer = getImageRenderer();
        } else if (geometry instanceof IlvMapRaster) {
            renderer = getRasterRenderer();
        } else if (geometry instanceof IlvMapArea) {
            renderer = getAreaRenderer();
        } else if (geometry instanceof IlvMapText) {
            renderer = getTextRenderer();
        }
        // Every getter returns a non-null renderer, so renderer stays null only when no branch
        // matched; the geometry's toString goes into the message.
        if (renderer == null) {
            throw new IlvMapRenderException("unknown geometry : " + geometry);
        }
        return renderer.makeGraphic(feature, transformation);
    }

    /**
     * Renders each sub-element of the feature's geometry collection through
     * {@link #makeGraphic}, the feature holding the sub-element meanwhile. Sub-elements that
     * give no graphic are skipped.
     * @return <code>null</code> when no graphic was made, the graphic itself when only one was
     *         made, otherwise a graphic set of them.
     */
    protected IlvGraphic makeGraphicFromCollection(IlvMapFeature feature,
                                                   IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException, IlvMapRenderException {
        IlvMapGeometryCollection collection =
            (IlvMapGeometryCollection) feature.getGeometry();
        IlvGraphic first = null;
        IlvGraphicSet set = null;
        try {
            for (int i = 0; i < collection.getSubElementCount(); i++) {
                // The feature's geometry is swapped for each sub-element in turn because renderers
                // take a whole feature, not a geometry; calling makeGraphic rather than dispatch
                // lets nested collections recurse.
                feature.setGeometry(collection.getSubElement(i));
                IlvGraphic graphic = makeGraphic(feature, transformation);
                // Sub-elements without a graphic, such as an empty nested collection, are skipped.
                if (graphic == null) {
                    continue;
                }
                if (first == null) {
                    first = graphic;
                } else {
                    // The set is created only at the second graphic, and the first graphic is
                    // moved into it then; sub-elements giving g1, null, g2 yield a set of g1 and
                    // g2, while g1, null, null yields g1 itself.
                    if (set == null) {
                        set = new IlvGraphicSet();
                        set.addObject(first, false);
                    }
                    set.addObject(graphic, false);
                }
            }
        } finally {
            // The finally block restores the collection even when a sub-element throws, so the
            // caller's feature ends with the geometry it came in with; while the loop runs,
            // anything else reading the feature sees a sub-element instead.
            feature.setGeometry(collection);
        }
        // No sub-elements, or none giving a graphic, leaves both null and returns null.
        return set != null ? set : first;
    }

    /**
     * Returns <code>true</code>: the renderer is saved with its sub-renderers.
     */
    @Override
    public boolean isPersistent() {
        // Always true, so a containing object writes this renderer, and write then stores only its
        // persistent sub-renderers.
        return true;
    }

    /**
     * Returns the renderer of points.
     */
    public IlvFeatureRenderer getPointRenderer() {
        // Lazy creation means a getter never returns null; passing null to the matching setter
        // brings back the default on the next call.
        if (pointRenderer == null) {
            pointRenderer = new IlvDefaultPointRenderer();
        }
        return pointRenderer;
    }

    /**
     * Sets the renderer of points.
     */
    public void setPointRenderer(IlvFeatureRenderer renderer) {
        // The renderer is kept as given and is written by write only if its isPersistent returns
        // true.
        pointRenderer = renderer;
    }

    /**
     * Returns the renderer of multi-points.
     */
    public IlvFeatureRenderer getMultiPointRenderer() {
        if (multiPointRenderer == null) {
            multiPointRenderer = new IlvDefaultMultiPointRenderer();
        }
        return multiPointRenderer;
    }

    /**
     * Sets the renderer of multi-points.
     */
    public void setMultiPointRenderer(IlvFeatureRenderer renderer) {
        multiPointRenderer = renderer;
    }

    /**
     * Returns the renderer of curves.
     */
    public IlvFeatureRenderer getCurveRenderer() {
        if (curveRenderer == null) {
            curveRenderer = new IlvDefaultCurveRenderer();
        }
        return curveRenderer;
    }

    /**
     * Sets the renderer of curves.
     */
    public void setCurveRenderer(IlvFeatureRenderer renderer) {
        curveRenderer = renderer;
    }

    /**
     * Returns the renderer of areas.
     */
    public IlvFeatureRenderer getAreaRenderer() {
        if (areaRenderer == null) {
            areaRenderer = new IlvDefaultAreaRenderer();
        }
        return areaRenderer;
    }

    /**
     * Sets the renderer of areas.
     */
    public void setAreaRenderer(IlvFeatureRenderer renderer) {
        areaRenderer = renderer;
    }

    /**
     * Returns the renderer of images.
     */
    public IlvFeatureRenderer getImageRenderer() {
        if (imageRenderer == null) {
            imageRenderer = new IlvDefaultImageRenderer();
        }
        return imageRenderer;
    }

    /**
     * Sets the renderer of images.
     */
    public void setImageRenderer(IlvFeatureRenderer renderer) {
        imageRenderer = renderer;
    }

    /**
     * Returns the renderer of rasters.
     */
    public IlvFeatureRenderer getRasterRenderer() {
        if (rasterRenderer == null) {
            rasterRenderer = new IlvDefaultRasterRenderer();
        }
        return rasterRenderer;
    }

    /**
     * Sets the renderer of rasters.
     */
    public void setRasterRenderer(IlvFeatureRenderer renderer) {
        rasterRenderer = renderer;
    }

    /**
     * Returns the renderer of texts.
     */
    public IlvFeatureRenderer getTextRenderer() {
        if (textRenderer == null) {
            textRenderer = new IlvDefaultTextRenderer();
        }
        return textRenderer;
    }

    /**
     * Sets the renderer of texts.
     */
    public void setTextRenderer(IlvFeatureRenderer renderer) {
        textRenderer = renderer;
    }
}
