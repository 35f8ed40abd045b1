package ilog.views.maps.raster;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

/**
 * The renderer of raster image features. Only the features of raster readers, whose geometry
 * is an {@link IlvMapRasterGeometry}, are raster features; this renderer refuses the others.
 * Raster images are not rendered yet: the raster readers that give them their pixels are not in
 * the build.
 */
public class IlvRasterImageRenderer implements IlvFeatureRenderer
{
    public IlvRasterImageRenderer() {
    }

    public IlvGraphic makeGraphic(IlvMapFeature feature, IlvCoordinateTransformation tr)
        throws IlvMapRenderException {
        if (!(feature.getGeometry() instanceof IlvMapRasterGeometry))
            throw new IlvMapRenderException("not a raster image: " + feature.getGeometry());
        throw new IlvMapRenderException("raster images are not rendered yet");
    }

    public boolean isPersistent() {
        return true;
    }

    public void write(IlvOutputStream stream) {
    }
}
