package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvPersistentObject;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * Turns map features into graphic objects.
 */
public interface IlvFeatureRenderer extends IlvPersistentObject {

    /**
     * Creates the graphic of a feature.
     * @param feature The feature.
     * @param transformation The transformation from the feature's coordinate system to the
     *        manager's one, or <code>null</code>.
     * @return The graphic, or <code>null</code>.
     */
    IlvGraphic makeGraphic(IlvMapFeature feature,
                           IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException;

    /**
     * Tells whether this renderer is saved with the objects that reference it.
     */
    boolean isPersistent();
}
