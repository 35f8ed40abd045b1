package ilog.views.maps.raster;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A class that contains the description of the IlvRasterIcon's properties and
 * methods.
 * 
 */
public class IlvRasterIconBeanInfo extends IlvBeanInfo {

  private static final Class beanClass = IlvRasterIcon.class;

  /**
   * Returns a BeanDescriptor object for the class identified by the Class
   * object beanClass, with its short description and resource bundle.
   * 
   * @return A BeanDescriptor object for the class identified by the Class
   *           object beanClass.
   */
  public BeanDescriptor getBeanDescriptor() {
    // The resourceBundle entry names this class's bundle, where localized strings for the
    // descriptor are looked up.
    return createBeanDescriptor(
	beanClass,
	new Object[] {
	  "shortDescription", "A geo-referenced raster image",
	  "isContainer", Boolean.FALSE,
	  "resourceBundle", "ilog.views.maps.raster.IlvRasterIconBeanInfo"
	});
  }

  /**
   * Returns these objects to be merged with the standard <code>BeanInfo</code>
   *       for this bean.
   * @return These objects to be merged with the standard
   *           <code>BeanInfo</code> for this bean.
   */
  public BeanInfo[] getAdditionalBeanInfo() {
    // Null means there is no additional BeanInfo to merge.
    return null;
  }

  /**
   * Returns an array of PropertyDescriptor objects that describes the
   * properties of the class, identified by the Class object beanClass, and
   *       their accessor methods.
   * @return The array of PropertyDescriptor objects describing the
   *           properties of the class specified by the reflection Class
   *           object <code>beanClass</code> supported by this class.
   */
  public PropertyDescriptor[] getPropertyDescriptors() {
    // Only the first superclass BeanInfo is used. The empty proposed array adds no properties, so
    // the result is the inherited descriptors merged for this class.
    PropertyDescriptor[] pds = getSuperClassBeanInfo(beanClass)[0]
	.getPropertyDescriptors();
    int np = pds != null ? pds.length : 0;
    PropertyDescriptor[] proposedDescriptors = new PropertyDescriptor[0];
    return mergePropertyDescriptors(beanClass, pds, proposedDescriptors, false);
  }

  /**
   * Returns an image that represents the icon of this bean class.
   * @param icon The type of icon for which to get a bean image.
   * @return The image that represents the icon.
   */
  public java.awt.Image getIcon(int icon) {
    java.awt.Image im = null;
    switch (icon) {
    case BeanInfo.ICON_COLOR_16x16:
      im = loadImage("IlvRasterIconColor16.gif");
      break;
    case BeanInfo.ICON_COLOR_32x32:
      im = loadImage("IlvRasterIconColor32.gif");
      break;
    case BeanInfo.ICON_MONO_16x16:
      im = loadImage("IlvRasterIconMono16.gif");
      break;
    case BeanInfo.ICON_MONO_32x32:
      im = loadImage("IlvRasterIconMono32.gif");
      break;
    default:
      break;
    }
    // When the icon type is not one of the four above, or the image failed to load, the superclass
    // icon is used.
    return im == null ? super.getIcon(icon) : im;
  }
}
