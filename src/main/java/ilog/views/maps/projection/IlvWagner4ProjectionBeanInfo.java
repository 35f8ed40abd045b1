package ilog.views.maps.projection;

/**
 * A class that contains the description of the
 * IlvWagner4Projection's properties and methods.
 * 
 */
public class IlvWagner4ProjectionBeanInfo extends IlvProjectionBeanInfo {
}
