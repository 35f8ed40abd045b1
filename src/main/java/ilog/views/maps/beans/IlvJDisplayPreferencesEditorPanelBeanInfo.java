/*
 * Describes the display preferences editor panel to JavaBeans tools. It supplies a bean descriptor
 * with palette placement, a property list and icons in four kinds. The property list joins the
 * superclass's descriptors with five of the panel's own: displayPreferences, distanceUnit,
 * altitudeUnit, usingGeodeticComputation and coordinateFormatter. Each has a display name and this
 * class's name as its resource bundle, and none sets a custom property editor.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * A BeanInfo class for JDisplayPreferencesEditorPanel.
 */
public class IlvJDisplayPreferencesEditorPanelBeanInfo extends IlvBeanInfo {

    /**
     * Panel class passed to every descriptor helper below, and also used to look up the superclass
     * BeanInfo whose properties get merged in.
     */
    private static final Class panelClass =
        ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanel.class;

    public BeanDescriptor getBeanDescriptor() {
        // Arguments after the class are alternating key/value pairs: a short description, TOOLBAR
        // and FOLDER both set to JViews Maps, and the resource bundle name, so keys must stay at
        // even indexes.
        return createBeanDescriptor(panelClass,
                                           new Object[] {
                                                   "shortDescription",
                                                   "a Swing panel to view and edit the unit and formating preferences",
                                                   "TOOLBAR", "JViews Maps",
                                                   "FOLDER", "JViews Maps",
                                                   "resourceBundle",
                                                   "ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanelBeanInfo"
                                           });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // A null result tells the Introspector there are no additional BeanInfo objects, so
        // inherited properties come only from the explicit merge below.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Reads element 0 of the superclass BeanInfo array only; its property array may be null,
        // which the size check below allows for.
        final PropertyDescriptor[] supers =
            getSuperClassBeanInfo(panelClass)[0].getPropertyDescriptors();
        final int size = supers != null ? supers.length : 0;
        // Each entry pairs a panel property name with a human-readable displayName and the shared
        // resourceBundle, all key/value arrays of length four.
        final PropertyDescriptor[] own = {

                createPropertyDescriptor(panelClass,
                                         "displayPreferences",
                                         new Object[]{
                                                 "displayName",
                                                 "display preferences",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanelBeanInfo"
                                         }),
                createPropertyDescriptor(panelClass,
                                         "distanceUnit",
                                         new Object[]{
                                                 "displayName",
                                                 "distance unit",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanelBeanInfo"
                                         }),
                createPropertyDescriptor(panelClass,
                                         "altitudeUnit",
                                         new Object[]{
                                                 "displayName",
                                                 "altitude unit",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanelBeanInfo"
                                         }),
                createPropertyDescriptor(panelClass,
                                         "usingGeodeticComputation",
                                         new Object[]{
                                                 "displayName",
                                                 "using geodetic computation",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanelBeanInfo"
                                         }),
                createPropertyDescriptor(panelClass,
                                         "coordinateFormatter",
                                         new Object[]{
                                                 "displayName",
                                                 "coordinate formatter",
                                                 "resourceBundle",
                                                 "ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanelBeanInfo"
                                         }),

        };

        // Joins inherited and own descriptors into the single array that tools receive.
        return mergePropertyDescriptors(panelClass, supers, own, false);
    }

    /**
     * Maps the four standard BeanInfo icon kinds to GIF files under data/; for example,
     * ICON_COLOR_16x16 loads data/IlvJDisplayPreferencesEditorPanelColor16.gif.
     */
    public java.awt.Image getIcon(int iconKind) {
        java.awt.Image i = null;

        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                i = loadImage("data/IlvJDisplayPreferencesEditorPanelColor16.gif");
                break;

            case BeanInfo.ICON_COLOR_32x32:
                i = loadImage("data/IlvJDisplayPreferencesEditorPanelColor32.gif");
                break;

            case BeanInfo.ICON_MONO_16x16:
                i = loadImage("data/IlvJDisplayPreferencesEditorPanelMono16.gif");
                break;

            case BeanInfo.ICON_MONO_32x32:
                i = loadImage("data/IlvJDisplayPreferencesEditorPanelMono32.gif");
                break;
        }

        // An unknown iconKind, or a GIF that loadImage returned null for, falls back to the
        // superclass icon.
        if (i == null)
            return super.getIcon(iconKind);
        else
            return i;
    }
}
