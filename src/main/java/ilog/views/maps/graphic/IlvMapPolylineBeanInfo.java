/*
 * Supplies JavaBeans metadata for IlvMapPolyline to builders and property editors.
 * getBeanDescriptor gives the class a short description and the resource bundle for its texts.
 * getPropertyDescriptors starts from the superclass bean info's descriptors and merges in four of
 * its own, for decoration, decorationOnly, decorationPaint and background, each tied to an editor
 * class where one is named. getIcon maps each of the four standard icon kinds to an image file and
 * otherwise falls back to the superclass icon. All three methods read the static beanClass field.
 */
package ilog.views.maps.graphic;

import ilog.views.maps.beans.editor.IlvDecorationPropertyEditor;
import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * The bean info class for {@link IlvMapPolyline}.
 */
public class IlvMapPolylineBeanInfo
        extends IlvBeanInfo {

    /**
     * {@inheritDoc}
     */
    public BeanDescriptor getBeanDescriptor() {
        // The array alternates attribute names and values; isContainer set to false marks the
        // polyline as a leaf bean that holds no child beans.
        return createBeanDescriptor(beanClass, new Object[]{
                                        "shortDescription",
                                        "A geo-referenced polyline",
                                        "isContainer", Boolean.FALSE,
                                        "resourceBundle",
                                        "ilog.views.maps.graphic.IlvMapPolylineBeanInfo"
                                    });
    }

    /**
     * {@inheritDoc}
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null tells the introspector there is no additional bean info to combine with
        // this one.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        BeanInfo[] parent = getSuperClassBeanInfo(beanClass);
        // Only the first bean info returned for the superclass supplies the inherited descriptors.
        PropertyDescriptor[] ogpd = parent[0].getPropertyDescriptors();
        int ogpdl = ogpd != null ? ogpd.length : 0;

        // Each descriptor names a property whose getter and setter on IlvMapPolyline delegate to
        // its polyline style, so an edit made through a builder changes that style.
        PropertyDescriptor[] result = new PropertyDescriptor[] {

            createPropertyDescriptor(beanClass, "decoration", new Object[]{
                                         "shortDescription",
                                         "The paint object used to fill the shape.",
                                         "propertyEditorClass",
                                         IlvDecorationPropertyEditor.class,
                                         "resourceBundle",
                                         "ilog.views.maps.graphic.IlvMapPolylineBeanInfo"
                                     }),
            createPropertyDescriptor(beanClass, "decorationOnly", new Object[]{
                                         "displayName",
                                         "decoration only",
                                         "resourceBundle",
                                         "ilog.views.maps.graphic.IlvMapPolylineBeanInfo"
                                     }),
            createPropertyDescriptor(beanClass, "decorationPaint", new Object[]{
                                         "shortDescription",
                                         "The paint object used to paint the decoration.",
                                         "propertyEditorClass",
                                         IlvPaintPropertyEditor.class,
                                         "displayName",
                                         "decoration paint",
                                         "resourceBundle",
                                         "ilog.views.maps.graphic.IlvMapPolylineBeanInfo"
                                     }),
            createPropertyDescriptor(beanClass, "background", new Object[]{
                                         "shortDescription",
                                         "The fill color of the polyline.",
                                         "propertyEditorClass",
                                         IlvColorPropertyEditor.class,
                                         "resourceBundle",
                                         "ilog.views.maps.graphic.IlvMapPolylineBeanInfo"
                                     })};

        // The inherited descriptors and the four defined above are combined into the one array
        // handed to the introspector.
        return mergePropertyDescriptors(beanClass, ogpd, result, false);
    }

    /**
     * {@inheritDoc}
     */
    public Image getIcon(int iconKind) {
        Image img = null;
        // A kind outside the four cases leaves img null, as does an image that fails to load, and
        // both end in the superclass fallback below.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            img = loadImage("IlvMapPolylineColor16.gif");
            break;

        case BeanInfo.ICON_COLOR_32x32:
            img = loadImage("IlvMapPolylineColor32.gif");
            break;

        case BeanInfo.ICON_MONO_16x16:
            img = loadImage("IlvMapPolylineMono16.gif");
            break;

        case BeanInfo.ICON_MONO_32x32:
            img = loadImage("IlvMapPolylineMono32.gif");
            break;
        }
        return (img == null) ? super.getIcon(iconKind) : img;
    }

    /**
     * Every method here reads this field; being static final, it is set when the class
     * initializes, before any of those methods can run.
     */
    private static final Class beanClass = IlvMapPolyline.class;
}
