package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * This class provides the BeanInfo
 * of the IlvJMapLegend class.
 * <p>This class is part of the JavaBeans definitions. 
 *
 */
public class IlvJMapLegendBeanInfo extends IlvBeanInfo {

	/**
	 * The class that every descriptor below describes.
	 */
	private static final Class beanClass = IlvJMapLegend.class;

	/**
	 * Gets the bean descriptor.
	 * 
	 * @return the IlvJMapLegend descriptor
	 */
	public BeanDescriptor getBeanDescriptor() {
		// The key/value pairs are passed to IlvBeanInfo. isContainer FALSE tells builders not to
		// drop child components into the legend, and TOOLBAR and FOLDER share one group name.
		return createBeanDescriptor(
		beanClass, 
		new Object[] {
			"shortDescription", "A Swing component to display map legend.", //$NON-NLS-1$ //$NON-NLS-2$
			"isContainer", Boolean.FALSE,
			"TOOLBAR", "JViews Maps", 
			"FOLDER", "JViews Maps", 
			"resourceBundle", "ilog.views.maps.beans.IlvJMapLegendBeanInfo" //$NON-NLS-1$
		});
	}

	/**
	 * Gets the additional BeanInfos of the IlvJMapLegend.
	 * 
	 * @return null - the IlvJMapLegend has no additional BeanInfo
	 */
	public BeanInfo[] getAdditionalBeanInfo() {
		// Null tells the Introspector there are no additional BeanInfo objects to merge.
		return null;
	}

	/**
	 * Gets the properties descriptors of the IlvJMapLegend.
	 * 
	 * @return a table of PropertyDescriptors
	 */
	public PropertyDescriptor[] getPropertyDescriptors() {
		// The superclass bean info's descriptors are merged below with the four properties
		// described here.
		PropertyDescriptor[] bds0 = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
		int len = bds0 != null ? bds0.length : 0;
		PropertyDescriptor[] descriptors = new PropertyDescriptor[]{
				createPropertyDescriptor(
				beanClass,
				"view",
				new Object[] {
				    "resourceBundle", "ilog.views.maps.beans.IlvJMapLegendBeanInfo" //$NON-NLS-1$
				}),
				createPropertyDescriptor(
				beanClass,
				"editable",
				new Object[] {
				    "resourceBundle", "ilog.views.maps.beans.IlvJMapLegendBeanInfo" //$NON-NLS-1$
				}),
				createPropertyDescriptor(
				beanClass,
				"filteredText", 
				new Object[] { 
				    "displayName", 
					"filtered text", //$NON-NLS-1$
					"resourceBundle", "ilog.views.maps.beans.IlvJMapLegendBeanInfo"
				}),
				createPropertyDescriptor(beanClass,
				"unnamedLayerText", 
				new Object[]{
					"displayName", 
					"unnamed layer text", //$NON-NLS-1$
					"resourceBundle", "ilog.views.maps.beans.IlvJMapLegendBeanInfo" //$NON-NLS-1$
				})
		};
		return mergePropertyDescriptors(beanClass, bds0, descriptors, false);
	}
    
	/**
	 * Gets the icon representation of the IlvJMapLegend.
	 * 
	 * @param tpe - the icon type (color16, color32, mono32...) 
	 * @return the image icon
	 */
	public Image getIcon(int tpe) {
		Image img = null;
		// Each icon type maps to its own image file; any other type leaves img null.
		switch (tpe) {
			case BeanInfo.ICON_COLOR_16x16 :
				img = loadImage("data/IlvJMapLegendColor16.gif"); //$NON-NLS-1$
				break;

			case BeanInfo.ICON_COLOR_32x32 :
				img = loadImage("data/IlvJMapLegendColor32.gif"); //$NON-NLS-1$
				break;

			case BeanInfo.ICON_MONO_16x16 :
				img = loadImage("data/IlvJMapLegendMono16.gif"); //$NON-NLS-1$
				break;

			case BeanInfo.ICON_MONO_32x32 :
				img = loadImage("data/IlvJMapLegendMono32.gif"); //$NON-NLS-1$
		}
		// Falls back to the superclass icon when the type is unknown or the image did not load.
		return img == null ? super.getIcon(tpe) : img;
	}
}
