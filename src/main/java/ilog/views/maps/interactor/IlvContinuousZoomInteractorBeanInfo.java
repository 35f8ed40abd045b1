/*
 * Describes IlvContinuousZoomInteractor to bean tools through three pieces: a bean descriptor with
 * a short description, toolbar and folder labels and a resource bundle; nine property descriptors
 * merged with the superclass's own; and icons in four sizes. getPropertyDescriptors first fetches
 * the superclass BeanInfo and then hands both descriptor arrays to mergePropertyDescriptors.
 * getIcon uses its own GIFs for the four standard icon kinds and otherwise defers to the parent.
 */
package ilog.views.maps.interactor;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * <code>IlvContinuousZoomInteractorBeanInfo</code> represents some bean information for.
 * 
 * @see IlvContinuousZoomInteractor
 */
public class IlvContinuousZoomInteractorBeanInfo extends IlvBeanInfo {

	/**
	 * The class that the bean descriptor and every property descriptor in this class are built
	 * for.
	 */
	private static final Class beanClass = IlvContinuousZoomInteractor.class;

	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getBeanDescriptor()
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		// The array alternates keys and values: each even index holds an attribute name and the
		// next index its value, so entries must be added or removed in pairs.
		return createBeanDescriptor(beanClass, new Object[] {
				"shortDescription", "Interactor that performs continuous zoom/unzoom on button pressed or zoom/unzoom on mouse wheel action.",
				"TOOLBAR", "JViews Maps",
				"FOLDER", "JViews Maps",
				"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" });
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getAdditionalBeanInfo()
	 */
	@Override
	public BeanInfo[] getAdditionalBeanInfo() {
		// Null follows the java.beans convention for "no additional BeanInfo objects to consult".
		BeanInfo[] beanInfos = null;
		return beanInfos;
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getPropertyDescriptors()
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Only the first element of the array returned for the superclass is read; its descriptors
		// are merged with the local ones at the end of this method.
		PropertyDescriptor[] superPds = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
		int len = superPds != null ? superPds.length : 0;
		// Every entry names the same resource bundle as the bean descriptor; permanent and period
		// carry no displayName attribute, only the bundle.
		PropertyDescriptor[] pds = new PropertyDescriptor[] {
				createPropertyDescriptor(beanClass, "unzoomKeyCode", new Object[] {
						"displayName", "unzoom key code",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "zoomInKeyCode", new Object[] {
						"displayName", "zoom in key code",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "zoomOutKeyCode", new Object[] {
						"displayName", "zoom out key code",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "permanent",
						new Object[] { "resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "continuousZoomFactor", new Object[] {
						"displayName", "continuous zoom factor",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "instantZoomFactor", new Object[] {
						"displayName", "instant zoom factor",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "period",
						new Object[] { "resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "unzoomButton", new Object[] {
						"displayName", "unzoom button",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }),
				createPropertyDescriptor(beanClass, "zoomButton", new Object[] {
						"displayName", "zoom button",
						"resourceBundle", "ilog.views.maps.interactor.IlvContinuousZoomInteractorBeanInfo" }) };
		// The superclass descriptors and the nine local ones come back as one array; the false
		// flag is passed to the helper unchanged.
		return mergePropertyDescriptors(beanClass, superPds, pds, false);
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getIcon(int)
	 */
	@Override
	public Image getIcon(int iconKind) {
		Image img = null;
		// Each of the four BeanInfo icon kinds maps to its own GIF under data/; any other kind
		// leaves img null.
		switch (iconKind) {
		case BeanInfo.ICON_COLOR_16x16:
			img = loadImage("data/IlvContinuousZoomInteractorColor16.gif");
			break;
		case BeanInfo.ICON_COLOR_32x32:
			img = loadImage("data/IlvContinuousZoomInteractorColor32.gif");
			break;
		case BeanInfo.ICON_MONO_16x16:
			img = loadImage("data/IlvContinuousZoomInteractorMono16.gif");
			break;
		case BeanInfo.ICON_MONO_32x32:
			img = loadImage("data/IlvContinuousZoomInteractorMono32.gif");
			break;
		}
		// Falls back to the parent's getIcon whenever no image was obtained, which covers both an
		// unmatched kind and a load that returned null.
		return img == null ? super.getIcon(iconKind) : img;
	}
}
