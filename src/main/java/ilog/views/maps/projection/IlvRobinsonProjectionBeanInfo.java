/*
 * Adds no members; all bean information comes from IlvProjectionBeanInfo.
 */
package ilog.views.maps.projection;

public class IlvRobinsonProjectionBeanInfo extends IlvProjectionBeanInfo {

}
