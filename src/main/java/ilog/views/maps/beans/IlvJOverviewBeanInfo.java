/*
 * Describes IlvJOverview to JavaBeans builders: a bean descriptor marked as not a container and
 * placed in the JViews Maps toolbar and folder, nine property descriptors merged with those
 * inherited from the superclass, and icons in four kinds. Each descriptor is built from
 * alternating key/value arrays passed to inherited IlvBeanInfo helpers, and each names this class
 * as its resource bundle. All of the properties except view go through IlvJOverview accessors that
 * forward to its magnifier interactor.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.OverviewDrawingStyleEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class associated with the <code>IlvJOverview</code> class.
 */
public class IlvJOverviewBeanInfo
    extends IlvBeanInfo
{
    /**
     * Property names below must match IlvJOverview accessor pairs; for example, autoZooming
     * resolves to isAutoZooming and setAutoZooming.
     */
    private static final Class beanClass = IlvJOverview.class;

    public BeanDescriptor getBeanDescriptor() {
        // isContainer is set to false so that builders do not treat the overview as a place to
        // drop child components, even though JComponent is itself a Container.
        Object[] parameters = {
            "shortDescription",
            "An Swing component to display the overview "+
            "of a manager view",
            "isContainer",  Boolean.FALSE,
            "TOOLBAR",
            "JViews Maps",
            "FOLDER",
            "JViews Maps",
            "resourceBundle",
            "ilog.views.maps.beans.IlvJOverviewBeanInfo",
        };
        return createBeanDescriptor(beanClass, parameters);
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null tells the java.beans introspector that there is no additional BeanInfo to
        // consult.
        return null;
    }


    public PropertyDescriptor[] getPropertyDescriptors() {
        BeanInfo superClassBeanInfo[] = getSuperClassBeanInfo(beanClass);
        // Only the first element of the superclass BeanInfo array is read, so the helper must
        // return at least one entry.
        PropertyDescriptor superPropertyDescriptors[] =
            superClassBeanInfo[0].getPropertyDescriptors();
        final int nSuper =
            (superPropertyDescriptors != null)
            ? superPropertyDescriptors.length : 0;
        // drawingStyle is the only property given a custom editor, OverviewDrawingStyleEditor,
        // because its int value stands for interactor style constants. The lineWidth and
        // resizeHandleSize setters ignore negative values, so entering -1 in a builder leaves the
        // previous value in place. The view property has no display name, and IlvJOverview.setView
        // throws IllegalArgumentException on null, so a builder must supply a real view.
        PropertyDescriptor pds[] = {
            createPropertyDescriptor(
                beanClass,
                "autoTranslating",
                new Object[] {
                    "displayName",
                    "auto translating",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "autoZoomConstrained",
                new Object[] {
                    "displayName",
                    "auto zoom constrained",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "autoZooming",
                new Object[] {
                    "displayName",
                    "auto zooming",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "boundedByView",
                new Object[] {
                    "displayName",
                    "bounded by view",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "resizingAllowed",
                new Object[] {
                    "displayName",
                    "resizing allowed",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "lineWidth",
                new Object[] {
                    "displayName",
                    "line width",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "resizeHandleSize",
                new Object[] {
                    "displayName",
                    "resize handle size",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "drawingStyle",
                new Object[] {
                    "propertyEditorClass",
                    OverviewDrawingStyleEditor.class,
                    "displayName",
                    "drawing style",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
            createPropertyDescriptor(
                beanClass,
                "view",
                new Object[] {
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJOverviewBeanInfo",
                }),
        };

        // The merge combines the inherited descriptors with the nine above, so builders see the
        // JComponent properties alongside the overview's own.
        return mergePropertyDescriptors(
            beanClass, superPropertyDescriptors, pds, false);
    }

    public Image getIcon(int iconKind) {
        Image img = null;
        // Each of the four standard BeanInfo icon kinds maps to its own GIF under data/, and any
        // other kind leaves img null.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16 :
            img = loadImage("data/IlvJOverviewColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32 :
            img = loadImage("data/IlvJOverviewColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16 :
            img = loadImage("data/IlvJOverviewMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32 :
            img = loadImage("data/IlvJOverviewMono32.gif");
            break;
        }
        // A null image, whether from an unlisted kind or from a load that yields null, falls back
        // to the superclass icon.
        return (img == null) ? super.getIcon(iconKind) : img;
    }

}
