/*
 * Describes IlvManagerViewRotateInteractor to bean tools through a bean descriptor, five property
 * descriptors merged with those of the superclass BeanInfo, and icons in four sizes. The
 * descriptors for the button, the three key codes and the mode all use the same resource bundle.
 * getIcon loads its own GIFs and defers to the parent when it gets none.
 */
package ilog.views.maps.interactor;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * <code>IlvManagerViewRotateInteractorBeanInfo</code> represents some bean information for.
 * 
 * @see IlvManagerViewRotateInteractor
 */
public class IlvManagerViewRotateInteractorBeanInfo extends IlvBeanInfo {

	/**
	 * The rotate interactor class that every descriptor in this class is created for.
	 */
	private static final Class beanClass = IlvManagerViewRotateInteractor.class;

	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getBeanDescriptor()
	 */
	@Override
	public BeanDescriptor getBeanDescriptor() {
		// Keys and values alternate in this array, so each attribute name must be followed
		// directly by its value.
		return createBeanDescriptor(beanClass, new Object[] {
				"shortDescription", "A rotate interactor to change the rotation of an <code>IlvManagerView</code>.",
				"TOOLBAR", "JViews Maps",
				"FOLDER", "JViews Maps",
				"resourceBundle", "ilog.views.maps.interactor.IlvManagerViewRotateInteractorBeanInfo" });
	}

	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getAdditionalBeanInfo()
	 */
	@Override
	public BeanInfo[] getAdditionalBeanInfo() {
		// A null array tells java.beans there is no additional BeanInfo to consult.
		BeanInfo[] beanInfos = null;
		return beanInfos;
	}
	
	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getPropertyDescriptors()
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Reads the descriptors of the first BeanInfo returned for the superclass, then merges
		// them with the local list.
		PropertyDescriptor[] superPds = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
		int len = superPds != null ? superPds.length : 0;
		// mode has no displayName; setting it on an attached interactor makes setMode detach and
		// reattach the interactor to the same view.
		PropertyDescriptor[] pds = new PropertyDescriptor[] {
			createPropertyDescriptor(beanClass, "rotateButton", 
					new Object[] {
					"displayName", "rotate button",
					"resourceBundle", "ilog.views.maps.interactor.IlvManagerViewRotateInteractorBeanInfo" }),
			createPropertyDescriptor(beanClass, "rotateCounterClockCode", 
					new Object[] {
					"displayName", "rotate counter clock code",
					"resourceBundle", "ilog.views.maps.interactor.IlvManagerViewRotateInteractorBeanInfo" }),
			createPropertyDescriptor(beanClass, "rotateClockCode", 
					new Object[] {
					"displayName", "rotate clock code",
					"resourceBundle", "ilog.views.maps.interactor.IlvManagerViewRotateInteractorBeanInfo" }),
			createPropertyDescriptor(beanClass, "resetCode", 
					new Object[] {
					"displayName", "reset code",
					"resourceBundle", "ilog.views.maps.interactor.IlvManagerViewRotateInteractorBeanInfo" }),
			createPropertyDescriptor(beanClass, "mode", 
					new Object[] {
					"resourceBundle", "ilog.views.maps.interactor.IlvManagerViewRotateInteractorBeanInfo" }) };
		return mergePropertyDescriptors(beanClass, superPds, pds, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see ilog.views.util.beans.IlvBeanInfo#getIcon(int)
	 */
	@Override
	public Image getIcon(int iconKind) {
		Image img = null;
		// The four standard BeanInfo icon kinds each map to a GIF under data/; other values leave
		// img null.
		switch (iconKind)
		{
		case BeanInfo.ICON_COLOR_16x16:
			img = loadImage("data/IlvManagerViewRotateInteractorColor16.gif");
			break;
		case BeanInfo.ICON_COLOR_32x32:
			img = loadImage("data/IlvManagerViewRotateInteractorColor32.gif");
			break;
		case BeanInfo.ICON_MONO_16x16:
			img = loadImage("data/IlvManagerViewRotateInteractorMono16.gif");
			break;
		case BeanInfo.ICON_MONO_32x32:
			img = loadImage("data/IlvManagerViewRotateInteractorMono32.gif");
			break;
		}
		// Uses the parent's icon when no image was loaded here.
		return img == null ? super.getIcon(iconKind) : img;
	}
}
