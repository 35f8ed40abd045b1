/*
 * Describes the areas-of-interest panel to JavaBeans builder tools. It supplies a bean descriptor,
 * merges the view and showLabels properties with those of the superclass bean info, and returns a
 * GIF for each standard icon kind.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A beans descriptor class for
 * <code>IlvJAreaOfInterestPanel</code>
 * components. This class describes the properties to be used by
 * beans-enabled application builders.
 */

public class IlvJAreaOfInterestPanelBeanInfo
    extends IlvBeanInfo
{
    /**
     * The described class, passed to every inherited descriptor helper.
     */
    private static final Class beanClass = IlvJAreaOfInterestPanel.class;

    public BeanDescriptor getBeanDescriptor() {
	// The array is read as name/value pairs, including the palette toolbar and folder that list
	// this bean.
	return createBeanDescriptor(beanClass, new Object[] {
		"shortDescription","A Swing panel to manage areas of interest",
		"TOOLBAR", "JViews Maps",
		"FOLDER", "JViews Maps",
	        "resourceBundle", "ilog.views.maps.beans.IlvJAreaOfInterestPanelBeanInfo"
	    });
    }

    public BeanInfo[] getAdditionalBeanInfo() {
	// Null means no additional BeanInfo is merged.
	return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
	// Inherited properties come from the first BeanInfo returned for the superclass.
	PropertyDescriptor[] superDescriptors =
	    getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
	int superLength =
	    superDescriptors != null ? superDescriptors.length : 0;
 	// showLabels gets an explicit display name; view only names its resource bundle.
 	PropertyDescriptor[] thisProperties = new PropertyDescriptor[] {
	    createPropertyDescriptor(beanClass, "view", new Object[] {
		    "resourceBundle", "ilog.views.maps.beans.IlvJAreaOfInterestPanelBeanInfo"
		}),
	    createPropertyDescriptor(beanClass, "showLabels", new Object[] {
		    "displayName", "show labels",
		    "resourceBundle", "ilog.views.maps.beans.IlvJAreaOfInterestPanelBeanInfo"
		}),
	};
	return mergePropertyDescriptors(beanClass,
					superDescriptors,
					thisProperties,
					false);
    }

    public Image getIcon(int kind) {
	Image image = null;
	// Any kind other than the four listed leaves image null.
	switch (kind) {
	case BeanInfo.ICON_COLOR_16x16:
	    image =
		loadImage("data/IlvJAreaOfInterestPanelColor16.gif");
	    break;
	case BeanInfo.ICON_COLOR_32x32:
	    image =
		loadImage("data/IlvJAreaOfInterestPanelColor32.gif");
	    break;
	case BeanInfo.ICON_MONO_16x16:
	    image =
		loadImage("data/IlvJAreaOfInterestPanelMono16.gif");
	    break;
	case BeanInfo.ICON_MONO_32x32:
	    image =
		loadImage("data/IlvJAreaOfInterestPanelMono32.gif");
	    break;
	}
	// Falls back to the superclass icon when no GIF was loaded.
	return image == null ? super.getIcon(kind) : image;
    }
}
