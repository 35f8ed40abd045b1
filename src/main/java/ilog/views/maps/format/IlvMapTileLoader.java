/*
 * Feeds a tile with the features of its area: a subclass supplies the feature iterator for each
 * tile, and load renders every feature into the manager's coordinate system before adding it to
 * the tile. The transformation from a feature's system to the manager's is built lazily and reused
 * while features keep the same system. release empties the tile again, so load and release pair up
 * per tile.
 */
package ilog.views.maps.format;

import ilog.views.IlvGraphic;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileLoader;

/**
 * A tile loader of map features. A tile is loaded with the features that
 * {@link #getFeatureIterator(IlvTile)} gives for it: each one is rendered into
 * the coordinate system of the manager, takes the style of the map layer of
 * the tiled layer and a copy of its attributes, and is added to the tile under
 * its id, so that a feature met by several tiles is shown once.
 */
public abstract class IlvMapTileLoader implements IlvTileLoader {

    /**
     * When null, each feature is rendered by the default renderer of the iterator that gave it.
     */
    private IlvFeatureRenderer renderer;

    /**
     * Returns the iterator on the features of a tile.
     */
    public abstract IlvMapFeatureIterator getFeatureIterator(IlvTile tile)
        throws Exception;

    /**
     * Sets the renderer of the features; with <code>null</code>, the default
     * renderer of the iterators is used.
     */
    public void setFeatureRenderer(IlvFeatureRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Loads the features of the tile. A feature that cannot be rendered is
     * reported to the tile and skipped.
     */
    public void load(IlvTile tile) throws Exception {
        IlvMapFeatureIterator it = getFeatureIterator(tile);
        IlvMapLayer layer = IlvMapLayer.get(tile.getController().getLayer());
        // The style comes from the map layer of the tiled layer; without one, graphics keep their
        // own style.
        IlvMapStyle style = layer == null ? null : layer.getStyle();
        IlvCoordinateSystem target = IlvCoordinateSystemProperty
            .GetCoordinateSystem(tile.getController().getManager());
        try {
            IlvCoordinateSystem cs = null;
            IlvCoordinateTransformation ct = null;
            IlvMapFeature feature;
            while ((feature = it.getNextFeature()) != null) {
                // The transformation is rebuilt only on the first feature or when the coordinate
                // system object differs, by reference, from the previous one.
                if (ct == null || feature.getCoordinateSystem() != cs) {
                    cs = feature.getCoordinateSystem();
                    ct = IlvCoordinateTransformation.CreateTransformation(cs, target);
                }
                IlvFeatureRenderer r = renderer != null ? renderer
                    : it.getDefaultFeatureRenderer();
                IlvGraphic g;
                try {
                    g = r.makeGraphic(feature, ct);
                } catch (IlvMapRenderException e) {
                    tile.notifyError(e);
                    continue;
                } catch (IlvCoordinateTransformationException e) {
                    tile.notifyError(e);
                    continue;
                }
                // A renderer may give no graphic for a feature, which is then skipped.
                if (g == null)
                    continue;
                if (style != null && g instanceof IlvMapGraphic)
                    ((IlvMapGraphic)g).setStyle(style);
                // The graphic gets a copy of the attributes, so later changes to the feature's
                // attributes do not reach it.
                if (feature.getAttributes() != null)
                    g.setNamedProperty(feature.getAttributes().copy());
                // The feature id is the key under which the tile adds the graphic, so a feature
                // met by several tiles is shown once.
                tile.addObject(g, feature.getId());
            }
        } finally {
            // The iterator is disposed whether the loop ends or throws, and only after it is
            // disposed is the tile marked complete.
            it.dispose();
        }
        tile.loadComplete();
    }

    /**
     * Takes the graphics of the tile out of the manager.
     */
    public void release(IlvTile tile) {
        tile.deleteAll();
    }
}
