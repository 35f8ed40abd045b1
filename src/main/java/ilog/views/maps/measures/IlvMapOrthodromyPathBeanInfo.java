/*
 * Describes IlvMapOrthodromyPath to bean tools: a descriptor with a short description and resource
 * bundle, a property list taken from the superclass's bean info, and an icon for each of the four
 * standard icon kinds.
 */
package ilog.views.maps.measures;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A BeanInfo for the <code>IlvMapOrthodromyPath</code> bean.
 */
public class IlvMapOrthodromyPathBeanInfo extends IlvBeanInfo {

    private static final Class beanClass = IlvMapOrthodromyPath.class;

	/**
	 * Gets the bean descriptor.
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		return createBeanDescriptor(beanClass,
			new Object[] {
	       		"shortDescription",  "A geo-referenced general path shape along an orthodromy",
				"isContainer",       Boolean.FALSE,
				"resourceBundle",     "ilog.views.maps.measures.IlvMapOrthodromyPathBeanInfo",
			});
	}

	@Override
	public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null adds no bean info beyond what this class gives.
        return null;
	}

    /**
     * Gets the bean properties.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Starts from the property descriptors of the first superclass bean info.
        PropertyDescriptor[] pds = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int  rcls = pds != null ? pds.length : 0;
        // An empty array, so the merge adds no properties of this class's own and the result holds
        // only the inherited ones.
        PropertyDescriptor[] result = new PropertyDescriptor[0];
        return mergePropertyDescriptors(beanClass,pds,
                                        result, false);
    }

    @Override
    public Image getIcon(int iconKind) {
        Image image = null;
        // Each of the four standard icon kinds maps to its own image file; any other kind leaves
        // the image null.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16: image = loadImage("IlvMapOrthodromyPathColor16.gif");
                                            break;
            case BeanInfo.ICON_COLOR_32x32: image = loadImage("IlvMapOrthodromyPathColor32.gif");
                                            break;
            case BeanInfo.ICON_MONO_16x16: image = loadImage("IlvMapOrthodromyPathMono16.gif");
                                            break;
            case BeanInfo.ICON_MONO_32x32: image = loadImage("IlvMapOrthodromyPathMono32.gif");
                                            break;
        }
        // A null image, from an unknown kind or a failed load, falls back to the superclass icon.
        return (image == null) ? super.getIcon(iconKind) : image;
    }
}
