/*
 * Describes IlvMapLabel to JavaBeans tools and builders. getBeanDescriptor marks the label as a
 * non-container with a short description. getPropertyDescriptors adds twenty label properties to
 * those of the superclass BeanInfo. getIcon picks one of four GIF images by icon kind and falls
 * back to the superclass otherwise. Every descriptor points at a resource bundle named after this
 * class, and the four paint properties are edited through IlvBlinkingPaintPropertyEditor.
 */
package ilog.views.maps.graphic;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Bean descriptor extension for the IlvMapLabel class.
 * @see ilog.views.maps.graphic.IlvMapLabel
 */
public class IlvMapLabelBeanInfo extends IlvBeanInfo {
    /**
     * Target of every descriptor built here; under JavaBeans naming, the property names below must
     * match accessors on IlvMapLabel.
     */
    private static final Class beanClass =
        ilog.views.maps.graphic.IlvMapLabel.class;

    /**
     * Called during introspection to describe the label bean as a whole rather than any single
     * property.
     */
    public BeanDescriptor getBeanDescriptor() {
        // The array alternates attribute names and values: a short description, isContainer set to
        // FALSE so builders do not treat the label as a holder of child beans, and the resource
        // bundle in which the texts are looked up.
        return createBeanDescriptor(
            beanClass,
                new Object[] {
                    "shortDescription", "A label",
                    "isContainer", Boolean.FALSE,
                    "resourceBundle",
                    "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                });
    }

    /**
     * Null means no BeanInfo objects are supplied beyond this one.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Starts from the descriptors of the first BeanInfo returned for the superclass, so
        // inherited properties stay visible next to the ones declared below.
        PropertyDescriptor[] superpds =
            getSuperClassBeanInfo(beanClass)[0].getPropertyDescriptors();
        int superPropertyCount = superpds != null ? superpds.length : 0;
        // Each entry pairs a property name with name-value attribute pairs. backgroundPaint,
        // fillPaint, strokePaint and framePaint use IlvBlinkingPaintPropertyEditor as their editor
        // class. Eleven entries also set a displayName that spells the name with spaces, so
        // maximumLineHeight shows as maximum line height. The rest, such as transformer, offset,
        // label and anchor, carry only the resource bundle.
        PropertyDescriptor[] pds =
            new PropertyDescriptor[] {
                createPropertyDescriptor(
                    beanClass,
                    "transformer",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "offset",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "backgroundPaint",
                        new Object[] {
                            "propertyEditorClass",
                            ilog.views.util.beans.editor.
                            IlvBlinkingPaintPropertyEditor.class,
                            "displayName", "background paint",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "fillPaint",
                        new Object[] {
                            "propertyEditorClass",
                            ilog.views.util.beans.editor.
                            IlvBlinkingPaintPropertyEditor.class,
                            "displayName", "fill paint",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "strokePaint",
                        new Object[] {
                            "propertyEditorClass",
                            ilog.views.util.beans.editor.
                            IlvBlinkingPaintPropertyEditor.class,
                            "displayName", "stroke paint",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "framePaint",
                        new Object[] {
                            "propertyEditorClass",
                            ilog.views.util.beans.editor.
                            IlvBlinkingPaintPropertyEditor.class,
                            "displayName", "frame paint",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "alignment",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "font",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "interline",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "attachment",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "innerMargin",
                        new Object[] {
                            "displayName", "inner margin",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "label",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "antialiasing",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "usingFractionalMetrics",
                        new Object[] {
                            "displayName", "using fractional metrics",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "minimumHeight",
                        new Object[] {
                            "displayName", "minimum height",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "maximumHeight",
                        new Object[] {
                            "displayName", "maximum height",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "maximumLineHeight",
                        new Object[] {
                            "displayName", "maximum line height",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "anchor",
                        new Object[] {
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "rectAnchor",
                        new Object[] {
                            "displayName", "rect anchor",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                ),

                createPropertyDescriptor(
                    beanClass,
                    "fitToRect",
                        new Object[] {
                            "displayName", "fit to rect",
                            "resourceBundle",
                            "ilog.views.maps.graphic.IlvMapLabelBeanInfo"
                    }
                )
            };
        // Under JavaBeans, getPropertyDescriptors may return null, so superpds can be null here;
        // it is passed to the merge as it is, together with the twenty local descriptors.
        return mergePropertyDescriptors(beanClass,
                                        superpds, pds, false);
    }

    /**
     * Chooses an image for the four standard BeanInfo icon kinds, loading a GIF named after the
     * label class, its color or mono style and its pixel size.
     */
    public Image getIcon(int iconKind) {
        Image img = null;
        // The file name follows the constant, so ICON_MONO_32x32 loads IlvMapLabelMono32.gif and
        // ICON_COLOR_16x16 loads IlvMapLabelColor16.gif.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("IlvMapLabelColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("IlvMapLabelColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("IlvMapLabelMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("IlvMapLabelMono32.gif");
                break;
        }
        // An unknown icon kind leaves img null, as does a load that yields no image; both cases
        // defer to the superclass icon instead of returning null directly.
        return img == null ? super.getIcon(iconKind) : img;
    }
}
