package ilog.views.maps.projection;

/**
 * A class that contains the description of the
 * IlvUniversalPolarStereographicProjection's properties and methods.
 * 
 */
public class IlvUniversalPolarStereographicProjectionBeanInfo extends
    IlvProjectionBeanInfo {
}
