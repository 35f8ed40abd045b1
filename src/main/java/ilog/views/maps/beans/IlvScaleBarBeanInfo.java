/*
 * Supplies the JavaBeans metadata that builder tools read for IlvScaleBar: a bean descriptor
 * carrying its description and resource bundle, property descriptors for the scale bar's own
 * settings merged with those of its superclass, and icons chosen by kind. Each method builds its
 * result on request from the shared bean class, so they need no call order and hold no state
 * beyond that class reference.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.LinearUnitEditor;
import ilog.views.maps.beans.editor.ScaleStyleEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A BeanInfo for {@link ilog.views.maps.beans.IlvScaleBar}.
 */

public class IlvScaleBarBeanInfo extends IlvBeanInfo {
    /**
     * Every descriptor is created against this class, so each property name given below must match
     * a getter/setter pair on IlvScaleBar by JavaBeans naming, for example "farLimit" with
     * getFarLimit and setFarLimit(double).
     */
    private final static Class beanClass = ilog.views.maps.beans.IlvScaleBar.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The array alternates keys and values, so entries must stay in pairs; shifting one
        // element would turn a key into a value.
        return createBeanDescriptor(beanClass, new Object[] {
                "shortDescription",
                        "An AWT component to display the scale of the view.",
                "TOOLBAR", "JViews Maps",
                "FOLDER", "JViews Maps", "resourceBundle",
                "ilog.views.maps.beans.IlvScaleBarBeanInfo" });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // Under the BeanInfo contract, null means there are no additional BeanInfo objects to
        // consult.
        return null;
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Uses the first BeanInfo returned for the superclass; a null descriptor array is counted
        // as zero entries.
        PropertyDescriptor[] superPds = getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superNumPds = superPds == null ? 0 : superPds.length;
        // Eleven descriptors, one per IlvScaleBar property. The style and both unit properties
        // name their own editor classes; the others give only display names and the bundle.
        // Renaming a property here without renaming its accessors breaks the descriptor.
        PropertyDescriptor[] pds = {
                createPropertyDescriptor(beanClass, "view", new Object[] {
                               "resourceBundle", "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // scale style
                createPropertyDescriptor(beanClass, "scaleStyle", new Object[] {
                        "propertyEditorClass",
                        ScaleStyleEditor.class,
                        "displayName", "scale style", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // margin width
                createPropertyDescriptor(beanClass, "marginWidth", new Object[] { "displayName",
                        "margin width", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // margin height
                createPropertyDescriptor(beanClass, "marginHeight", new Object[] { "displayName",
                        "margin height", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // text spacing
                createPropertyDescriptor(beanClass, "textSpacing", new Object[] { "displayName",
                        "text spacing", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // scale height
                createPropertyDescriptor(beanClass, "scaleHeight", new Object[] { "displayName",
                        "scale height", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // alternate scale color
                createPropertyDescriptor(beanClass, "alternateScaleColor", new Object[] { "displayName",
                        "alternate scale color", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // far limit
                createPropertyDescriptor(beanClass, "farLimit", new Object[] { "displayName",
                        "far limit", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // near unit
                createPropertyDescriptor(beanClass, "nearUnit", new Object[] { "propertyEditorClass",
                        LinearUnitEditor.class,
                        "displayName", "near unit", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // far unit
                createPropertyDescriptor(beanClass, "farUnit", new Object[] { "propertyEditorClass",
                        LinearUnitEditor.class,
                        "displayName", "far unit", "resourceBundle",
                        "ilog.views.maps.beans.IlvScaleBarBeanInfo" }), // graphic
                createPropertyDescriptor(beanClass, "graphic", new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.beans.IlvScaleBarBeanInfo" })
        };
        // Combines the inherited descriptors with the eleven above into the single array returned
        // to introspection.
        return mergePropertyDescriptors(beanClass, superPds, pds, false);
    }

    @Override
    public Image getIcon(int kind) {
        Image image = null;
        // Maps each of the four standard BeanInfo icon kinds to a color or mono image at 16 or 32
        // pixels; any other kind leaves image null.
        switch (kind) {
        case BeanInfo.ICON_COLOR_16x16:
            image = loadImage("data/IlvScaleBarColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:
            image = loadImage("data/IlvScaleBarColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16:
            image = loadImage("data/IlvScaleBarMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32:
            image = loadImage("data/IlvScaleBarMono32.gif");
            break;
        default:
            break;
        }
        // When no image was obtained, either for an unknown kind or because loading gave null, the
        // superclass supplies the icon.
        return image == null ? super.getIcon(kind) : image;
    }

}
