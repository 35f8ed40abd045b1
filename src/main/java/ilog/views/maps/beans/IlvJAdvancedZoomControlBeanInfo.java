/*
 * Describes the advanced zoom control to JavaBeans builder tools. It supplies a bean descriptor,
 * adds three properties (maxZoomingRatio, view, zoomDelay) to those the superclass bean info
 * already reports, and picks one of four icons by kind. Every descriptor is built by an inherited
 * helper from this class and an array of settings.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * IlvJAdvancedZoomControlBeanInfo is a beans descriptor class for
 * {@link ilog.views.maps.beans.IlvJAdvancedZoomControl}
 * components.
 * This class describes the bean properties, to be used by beans
 * enabled application builders. This bean allows you to continuously
 * zoom or unzoom the view.
 */
public class IlvJAdvancedZoomControlBeanInfo
    extends IlvBeanInfo
{
    /**
     * The described class; every descriptor method passes it to the inherited helpers.
     */
    private static final Class beanClass = IlvJAdvancedZoomControl.class;

    public BeanDescriptor getBeanDescriptor() {
	// The array is read as name/value pairs: a short description, the palette toolbar and folder
	// names, and the resource bundle that holds localized text.
	return createBeanDescriptor(beanClass, new Object[] {
		"shortDescription", "a Swing component to continuously zoom or unzoom the view",
		"TOOLBAR", "JViews Maps",
		"FOLDER", "JViews Maps",
	        "resourceBundle", "ilog.views.maps.beans.IlvJAdvancedZoomControlBeanInfo"
	    });
    }
    public BeanInfo[] getAdditionalBeanInfo() {
	// Returning null tells the introspector there is no additional BeanInfo to merge.
	return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
	// Starts from the first BeanInfo returned for the superclass, so inherited properties stay
	// listed alongside the ones declared here.
	PropertyDescriptor[] superDescriptors =
	    getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
	int superLength = superDescriptors != null ? superDescriptors.length : 0;

	// maxZoomingRatio and zoomDelay get explicit display names; view only names its resource
	// bundle.
	PropertyDescriptor[] thisProperties = new PropertyDescriptor[]{
	    createPropertyDescriptor(beanClass, "maxZoomingRatio", new Object[] {
		    "displayName", "max zooming ratio",
		    "resourceBundle", "ilog.views.maps.beans.IlvJAdvancedZoomControlBeanInfo"
		}),
	    createPropertyDescriptor(beanClass, "view", new Object[] {
		    "resourceBundle", "ilog.views.maps.beans.IlvJAdvancedZoomControlBeanInfo"
		}),
	    createPropertyDescriptor(beanClass, "zoomDelay", new Object[] {
		    "displayName", "zoom delay",
		    "resourceBundle", "ilog.views.maps.beans.IlvJAdvancedZoomControlBeanInfo"
		}),
	};
	return mergePropertyDescriptors(beanClass,
					superDescriptors,
					thisProperties,
					false);
    }

    public Image getIcon(int kind) {
	Image image = null;

	// Each of the four standard BeanInfo icon kinds maps to its own GIF; any other kind leaves
	// image null.
	switch (kind) {
	case BeanInfo.ICON_COLOR_16x16:
	    image =
		loadImage("data/IlvJAdvancedZoomControlColor16.gif");
	    break;
	case BeanInfo.ICON_COLOR_32x32:
	    image =
		loadImage("data/IlvJAdvancedZoomControlColor32.gif");
	    break;
	case BeanInfo.ICON_MONO_16x16:
	    image =
		loadImage("data/IlvJAdvancedZoomControlMono16.gif");
	    break;
	case BeanInfo.ICON_MONO_32x32:
	    image =
		loadImage("data/IlvJAdvancedZoomControlMono32.gif");
	    break;
	}
	// Falls back to the superclass icon when the kind is not one of the four or loadImage returned
	// null.
	return image == null ? super.getIcon(kind) : image;
    }
}
