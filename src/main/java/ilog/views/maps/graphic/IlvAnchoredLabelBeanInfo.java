package ilog.views.maps.graphic;

import ilog.views.beans.editor.IlvPointEditor;
import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvBlinkingColorPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Method;

/**
 * The BeanInfo class for IlvAnchoredLabel.
 *
 * @see ilog.views.maps.graphic.IlvAnchoredLabel
 * @see ilog.views.util.beans.IlvBeanInfo
 */
public class IlvAnchoredLabelBeanInfo extends IlvBeanInfo {
    private static final Class beanClass =
        ilog.views.maps.graphic.IlvAnchoredLabel.class;

    /**
     * Returns the bean descriptor.
     * @return the BeanDescriptor for IlvAnchoredLabel.
     */
    @Override
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(beanClass,
                                    new Object[] {
                                        "shortDescription", "An anchored label",
                                            "isContainer", Boolean.FALSE,
                                            "resourceBundle",
                        "ilog.views.maps.graphic.IlvAnchoredLabelBeanInfo"});
    }

    /**
     * Initializes property descriptors. This method hides the inherited
     * object1 and object2 properties. However, it is still
     * possible (if not recommended) to access these properties.
     * @return an array of PropertyDescriptor
     */

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Hide inherited properties that are irrelevant for this
        // class. The descriptors will still be returned, but marked as hidden.

        PropertyDescriptor[] superProperties =
            getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();

        // Missing superclass descriptors count as zero. In that case the check below throws, since
        // no hidden property was found.
        int npd = (superProperties != null) ? superProperties.length : 0;

        PropertyDescriptor[] properties = {
            // "referencePoint" property
            createPropertyDescriptor(beanClass,
                                     "referencePoint",
                                     new Object[] {
                                         "shortDescription",
                                             "The reference point.",
                                             "propertyEditorClass",
                                             IlvPointEditor.class,
                                             "displayName", "reference point",
                                             "resourceBundle",
                        "ilog.views.maps.graphic.IlvAnchoredLabelBeanInfo"}),
            // "reference" property
            createPropertyDescriptor(beanClass,
                                     "reference",
                                     new Object[] {
                                         "shortDescription",
                                             "The reference object.",
                                             "resourceBundle",
                        "ilog.views.maps.graphic.IlvAnchoredLabelBeanInfo"}),
            // "label" property
            createPropertyDescriptor(beanClass,
                                     "label",
                                     new Object[] {
                                         "resourceBundle",
                        "ilog.views.maps.graphic.IlvAnchoredLabelBeanInfo"}),
            // "lineColor" property
            createPropertyDescriptor(beanClass,
                                     "lineColor",
                                     new Object[] {
                                         "shortDescription",
                                             "The color of the line.",
                                             "propertyEditorClass",
                                             IlvBlinkingColorPropertyEditor.class,
                                             "displayName", "line color",
                                             "resourceBundle",
                        "ilog.views.maps.graphic.IlvAnchoredLabelBeanInfo"}),
            // "lineVisible" property
            createPropertyDescriptor(beanClass,
                                     "lineVisible",
                                     new Object[] {
                                         "shortDescription",
                                             "Whether the line is visible.",
                                             "displayName", "line visible",
                                             "resourceBundle",
                        "ilog.views.maps.graphic.IlvAnchoredLabelBeanInfo"}),
        };

        // Hide the inherited properties accessed through getObject1 and
        // getObject2, and check that exactly those two were found.

        int nhm = 0;
        int nuhm = 0;
        PropertyDescriptor[] pds = superProperties;
        // The result keeps the superclass order and length. Each entry is either the original
        // descriptor or a hidden replacement.
        PropertyDescriptor[] result = new PropertyDescriptor[npd];
        for (int j = 0; j < npd; j++) {
            PropertyDescriptor pd = pds[j];
            Method m1 = pd.getReadMethod();
            String mname1 = (m1 == null) ? null : m1.getName();
            Method m2 = pd.getWriteMethod();
            String mname2 = (m2 == null) ? null : m2.getName();
            if (mname1 != null) {
                if (mname1.equals("getObject1")) {
                    // setHidden is applied to the descriptor returned by GetClone, and that
                    // descriptor replaces pd in the result.
                    pd = GetClone(pd);
                    pd.setHidden(true);
                    nhm++;
                }
                if (mname1.equals("getObject2")) {
                    pd = GetClone(pd);
                    pd.setHidden(true);
                    nhm++;
                }
            }
            if (mname2 != null) {
                if (mname2.equals("getObject1")) {
                    pd = GetClone(pd);
                    pd.setHidden(true);
                    nhm++;
                }
                if (mname2.equals("getObject2")) {
                    pd = GetClone(pd);
                    pd.setHidden(true);
                    nhm++;
                }
            }

            result[j] = pd;
        }

        // Exactly two hides are expected, one each for getObject1 and getObject2. Any change to
        // those inherited properties makes introspection fail here rather than leave them exposed.
        if (nhm != 2) {
            throw new RuntimeException("Bad hidden method(s)! Search for 2 hidden methods and found "+nhm);
        }
        if (nuhm != 0) {
            throw new RuntimeException("Bad unhidden method(s)! Search for 0 unhidden methods and found "+nuhm);
        }

        // The merged list adds the five properties declared above to the superclass ones.
        return mergePropertyDescriptors(beanClass, result,
                                        properties,
                                        false);
    }

    /**
     * Returns the bean's icon in this format. The icon is loaded from the same
     * directory in which this class resides.
     * @param iconKind type of icon (
     * <code>BeanInfo.ICON_COLOR_16x16</code>,
     * <code>BeanInfo.ICON_COLOR_32x32</code>,
     * <code>BeanInfo.ICON_MONO_16x16</code>,
     * <code>BeanInfo.ICON_MONO_32x32</code>). 16x16 icons are used to
     * display the bean next to the name in the class list, 32x32 to
     * display the bean in Beans applications.
     * @return the icon of the bean (<code>null</code> if not available).
     */
    @Override
    public Image getIcon(int iconKind) {
        Image icon = null;
        switch(iconKind) {
        case ICON_COLOR_16x16:
            icon = loadImage("IlvAnchoredLabelColor16.gif");
            break;
        case ICON_COLOR_32x32:
            icon = loadImage("IlvAnchoredLabelColor32.gif");
            break;
        case ICON_MONO_16x16:
            icon = loadImage("IlvAnchoredLabelMono16.gif");
            break;
        case ICON_MONO_32x32:
            icon = loadImage("IlvAnchoredLabelMono32.gif");
            break;
        }
        // An unknown icon kind, or an image that fails to load, falls back to the superclass icon.
        return (icon==null) ? super.getIcon(iconKind) : icon;
    }

    /**
     * Returns additional BeanInfo instances.
     * @return always <code>null</code>.
     */

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

}
