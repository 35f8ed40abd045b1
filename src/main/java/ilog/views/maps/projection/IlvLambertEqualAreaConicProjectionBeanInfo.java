/*
 * Bean metadata for the equal area conic projection, inherited unchanged from
 * IlvProjectionBeanInfo.
 */
package ilog.views.maps.projection;

public class IlvLambertEqualAreaConicProjectionBeanInfo
    extends IlvProjectionBeanInfo {
}
