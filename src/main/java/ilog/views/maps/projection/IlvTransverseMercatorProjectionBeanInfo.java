package ilog.views.maps.projection;

/**
 * Bean descriptor for IlvTransverseMercatorProjection; everything comes from
 * IlvProjectionBeanInfo.
 */
public class IlvTransverseMercatorProjectionBeanInfo extends
		IlvProjectionBeanInfo {

}
