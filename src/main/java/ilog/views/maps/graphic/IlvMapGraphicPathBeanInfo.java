/*
 * Describes IlvMapGraphicPath to JavaBeans tooling: a bean descriptor with its short description
 * and container flag, the property descriptors this class adds merged with those inherited from
 * the superclass BeanInfo, and an icon for each standard icon kind. Every descriptor is built from
 * a flat Object array whose entries alternate attribute key and value, and each one names a
 * resource bundle whose name equals this class's fully qualified name. The only state is the
 * constant bean class, so every call builds new descriptors. No call order is required.
 */
package ilog.views.maps.graphic;

import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvLineStylePropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class for the JavaBean version of {@link
 * ilog.views.maps.graphic.IlvMapGraphicPath}.
 */
public class IlvMapGraphicPathBeanInfo extends IlvBeanInfo {

    /**
     * Every bean and property descriptor in this class is built against this one class, so the
     * property names below refer to its properties.
     */
    private static final Class beanClass = IlvMapGraphicPath.class;

    /**
     * Default constructor.
     */
    public IlvMapGraphicPathBeanInfo() {
    }

    /**
     * Returns the bean descriptor for this bean.
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The array alternates key and value, so adding an attribute means adding a key followed
        // by its value; isContainer is given as Boolean.FALSE here.
        return createBeanDescriptor(beanClass,
                                    new Object[] { "shortDescription", "A geo-referenced graphic path shape", //$NON-NLS-1$ //$NON-NLS-2$
                                                   "isContainer", Boolean.FALSE, //$NON-NLS-1$
                                                   "resourceBundle", "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                    });
    }

    /**
     * Returns an array of additional bean info for this bean.
     */
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // No additional BeanInfo is returned; the inherited properties are instead fetched and
        // merged explicitly in getPropertyDescriptors.
        return null;
    }

    /**
     * Returns an array of property descriptors for this bean.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Only the first element is read, so an empty array from getSuperClassBeanInfo would throw
        // ArrayIndexOutOfBoundsException here.
        BeanInfo superBeanInfo =
            getSuperClassBeanInfo(beanClass)[0]; // index 0 contains the
        // BeanInfo of the
        // superclass.
        PropertyDescriptor[] superPds = superBeanInfo.getPropertyDescriptors();
        final int superPdsLength = superPds != null ? superPds.length : 0;

        // Seven descriptors are added: decoration, decorationOnly, paint, lineWidth, lineStyle,
        // maximumLineWidth and decorationPaint. Four of them name a propertyEditorClass (the
        // decoration editor, two paint editors and the line style editor), while decorationOnly,
        // lineWidth and maximumLineWidth give none. The numbered markers only label array
        // positions and are not read by the code.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
            /* 0 */createPropertyDescriptor(beanClass,
                                            "decoration", //$NON-NLS-1$
                                            new Object[] { "shortDescription", //$NON-NLS-1$
                                                           "The paint object used to fill the shape.", "propertyEditorClass", //$NON-NLS-1$ //$NON-NLS-2$
                                                           IlvDecorationPropertyEditor.class, "resourceBundle", //$NON-NLS-1$
                                                           "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo" //$NON-NLS-1$
                                            }),
            /* 1 */createPropertyDescriptor(beanClass,
                                            "decorationOnly", //$NON-NLS-1$
                                            new Object[] { "displayName", "decoration only", //$NON-NLS-1$ //$NON-NLS-2$
                                                           "resourceBundle", "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                            }),
            /* 2 */createPropertyDescriptor(beanClass,
                                            "paint", //$NON-NLS-1$
                                            new Object[] {
                                                "shortDescription", //$NON-NLS-1$
                                                "The paint object used to fill the shape.", //$NON-NLS-1$
                                                "propertyEditorClass", //$NON-NLS-1$
                                                IlvPaintPropertyEditor.class,
                                                "resourceBundle", //$NON-NLS-1$
                                                "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo"}), //$NON-NLS-1$
            /* 3 */
            createPropertyDescriptor(beanClass,
                                     "lineWidth", //$NON-NLS-1$
                                     new Object[] { "displayName", "line width", //$NON-NLS-1$ //$NON-NLS-2$
                                                    "resourceBundle", "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                     }),
            /* 4 */createPropertyDescriptor(beanClass,
                                            "lineStyle", //$NON-NLS-1$
                                            new Object[] {
                                                "propertyEditorClass", //$NON-NLS-1$
                                                IlvLineStylePropertyEditor.class,
                                                "shortDescription", //$NON-NLS-1$
                                                "The line style.", //$NON-NLS-1$
                                                "displayName", //$NON-NLS-1$
                                                "line style", //$NON-NLS-1$
                                                "resourceBundle", //$NON-NLS-1$
                                                "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo"}), //$NON-NLS-1$
            /* 5 */
            createPropertyDescriptor(beanClass,
                                     "maximumLineWidth", //$NON-NLS-1$
                                     new Object[] { "displayName", "maximum line width", //$NON-NLS-1$ //$NON-NLS-2$
                                                    "resourceBundle", "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo" //$NON-NLS-1$ //$NON-NLS-2$
                                     }),
            /* 6 */createPropertyDescriptor(beanClass,
                                            "decorationPaint", //$NON-NLS-1$
                                            new Object[] {
                                                "shortDescription", //$NON-NLS-1$
                                                "The paint object used to paint the decoration.", //$NON-NLS-1$
                                                "propertyEditorClass", //$NON-NLS-1$
                                                IlvPaintPropertyEditor.class,
                                                "displayName", //$NON-NLS-1$
                                                "decoration paint", //$NON-NLS-1$
                                                "resourceBundle", //$NON-NLS-1$
                                                "ilog.views.maps.graphic.IlvMapGraphicPathBeanInfo"}) //$NON-NLS-1$
        };
        // The inherited descriptors and the seven added ones go to the base class helper in that
        // order, together with the bean class and a false flag, and its result is returned as is.
        return mergePropertyDescriptors(beanClass, superPds, pds, false);
    }

    /**
     * Returns an icon for this bean.
     * @param iconKind The size/color options for the icon.
     */
    @Override
    public Image getIcon(int iconKind) {
        // A null value marks that no image has been loaded yet, which is what triggers the
        // superclass fallback below.
        Image icon = null;
        // Each of the four standard BeanInfo kinds maps to a GIF name built from the class name,
        // then Color or Mono, then the pixel size; for example ICON_MONO_32x32 loads
        // IlvMapGraphicPathMono32.gif.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            icon = loadImage("IlvMapGraphicPathColor16.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_COLOR_32x32:
            icon = loadImage("IlvMapGraphicPathColor32.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_MONO_16x16:
            icon = loadImage("IlvMapGraphicPathMono16.gif"); //$NON-NLS-1$
            break;
        case BeanInfo.ICON_MONO_32x32:
            icon = loadImage("IlvMapGraphicPathMono32.gif"); //$NON-NLS-1$
            break;
        // Any other icon kind leaves the icon null, so the superclass decides what to return.
        default:
            break;
        }

        // This branch runs for an unlisted kind and also whenever loadImage returns null for one
        // of the four listed names.
        if (icon == null) {
            icon = super.getIcon(iconKind);
        }
        // The result may still be null if the superclass also has no icon for this kind.
        return icon;
    }
}
