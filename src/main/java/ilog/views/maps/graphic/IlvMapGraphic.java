package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

/**
 * A geo-referenced graphic: its drawing attributes are held by an {@link IlvMapStyle}, it can
 * be copied through a coordinate transformation and turned back into a map geometry.
 */
public interface IlvMapGraphic
{
    /**
     * Returns the style of the graphic.
     */
    IlvMapStyle getStyle();

    /**
     * Sets the style of the graphic.
     */
    void setStyle(IlvMapStyle style);

    /**
     * Returns a copy of the graphic whose coordinates are transformed by <code>ct</code>.
     * @exception IlvCoordinateTransformationException If a point cannot be transformed.
     */
    IlvGraphic copy(IlvCoordinateTransformation ct) throws IlvCoordinateTransformationException;

    /**
     * Returns the geometry of the graphic, with the y axis pointing north.
     */
    IlvMapGeometry makeGeometry();
}
