/*
 * Turns a raster feature into an IlvRasterIcon. makeGraphic checks that the geometry is an
 * IlvMapRasterGeometry with a loader, chooses the icon's manager rectangle, and gives the icon
 * that loader and rectangle. The renderer holds no state, so write stores nothing and the stream
 * constructor reads nothing.
 */
package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

/**
 * The renderer of raster image features, whose geometry is an {@link IlvMapRasterGeometry}: it
 * makes an {@link IlvRasterIcon} of the pixels of the geometry's loader. With a transformation
 * (from the feature's coordinate system to the map's) the icon is placed through it; without
 * one, at the manager bounds computed by the raster reader.
 */
public class IlvRasterImageRenderer implements IlvFeatureRenderer
{
    public IlvRasterImageRenderer() {
    }

    /**
     * Reads a renderer, which has no fields, from a stream.
     */
    public IlvRasterImageRenderer(IlvInputStream stream) {
    }

    public IlvGraphic makeGraphic(IlvMapFeature feature, IlvCoordinateTransformation tr)
        throws IlvMapRenderException {
        // Any other geometry, a null one included, is rejected with an exception rather than a
        // null graphic.
        if (!(feature.getGeometry() instanceof IlvMapRasterGeometry))
            throw new IlvMapRenderException("not a raster image: " + feature.getGeometry());
        IlvMapRasterGeometry g = (IlvMapRasterGeometry) feature.getGeometry();
        if (g.loader == null)
            throw new IlvMapRenderException("raster image without pixels");
        IlvRasterProperties p = g.loader.getRasterProperties();
        IlvRect rect;
        if (tr != null) {
            // This changes the loader shared with the geometry. Every later getBounds on it,
            // including those made by tile loads, goes through this transformation.
            g.loader.setMapTransformation(tr);
            rect = g.loader.getBounds(0, 0, p.getNumColumns(), p.getNumLines());
        } else if (g.projectedP1 != null && g.projectedP2 != null) {
            // The projected corners may come in any order: P1 (10, 50) and P2 (30, 20) give the
            // rectangle at (10, 20), 20 wide and 30 high.
            rect = new IlvRect((float) Math.min(g.projectedP1.x, g.projectedP2.x),
                               (float) Math.min(g.projectedP1.y, g.projectedP2.y),
                               (float) Math.abs(g.projectedP2.x - g.projectedP1.x),
                               (float) Math.abs(g.projectedP2.y - g.projectedP1.y));
        } else {
            // The loader places the pixels itself, through any map transformation set earlier on
            // it, or else through the reader's transformations.
            rect = g.loader.getBounds(0, 0, p.getNumColumns(), p.getNumLines());
        }
        return new IlvRasterIcon(g.loader, rect);
    }

    public boolean isPersistent() {
        return true;
    }

    public void write(IlvOutputStream stream) {
    }
}
