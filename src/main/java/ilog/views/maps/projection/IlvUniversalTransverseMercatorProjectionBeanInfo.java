package ilog.views.maps.projection;

/**
 * A class that contains the description of the
 * IlvUniversalTransverseMercatorProjection's properties and methods.
 */
public class IlvUniversalTransverseMercatorProjectionBeanInfo extends
    IlvProjectionBeanInfo {
}
