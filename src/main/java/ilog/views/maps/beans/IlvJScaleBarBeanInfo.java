/*
 * Describes the scale bar component to JavaBeans tools: its descriptor, the properties it exposes
 * and its icons. getPropertyDescriptors takes the first superclass BeanInfo's descriptors and
 * merges in its own list of property descriptors. The scale style and both unit properties are
 * given dedicated property editors. Every descriptor and the bean descriptor point at the same
 * resource bundle name, so display text can be localized from one place.
 */
package ilog.views.maps.beans;

import ilog.views.maps.beans.editor.LinearUnitEditor;
import ilog.views.maps.beans.editor.ScaleStyleEditor;
import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

/**
 * The Swing Scale bar component bean info.
 */

public class IlvJScaleBarBeanInfo extends IlvBeanInfo {

    /**
     * Used by every method here, so the descriptor, properties and icons all describe the same
     * bean class.
     */
    static final private Class beanClass = IlvJScaleBar.class;

    public BeanDescriptor getBeanDescriptor() {
        // The Object array holds alternating key and value entries: a short description, toolbar
        // and folder attributes, and the resource bundle name.
        return createBeanDescriptor(
            beanClass,
            new Object[] {
                "shortDescription",
                "A Swing component to display the scale of the view",
                "TOOLBAR",
                "JViews Maps",
                "FOLDER",
                "JViews Maps",
                "resourceBundle",
                "ilog.views.maps.beans.IlvJScaleBarBeanInfo"
            }
        );
    }

    /**
     * Returning null tells the introspector that no extra BeanInfo objects apply beyond the one it
     * finds through the superclass.
     */
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        // Only the first entry of the returned array is read, so the inherited properties come
        // from that single BeanInfo.
        BeanInfo superClassBeanInfo[] = getSuperClassBeanInfo(beanClass);
        PropertyDescriptor[] superProps =
            superClassBeanInfo[0].getPropertyDescriptors();
        int superPropsLength = (superProps != null)?superProps.length:0;
        // Each descriptor is built from the bean class, a property name and alternating attribute
        // key and value pairs; entries without a displayName have no display name set here.
        PropertyDescriptor[] props  = new PropertyDescriptor[] {
            //View Property
            createPropertyDescriptor(
                beanClass,
                "view",
                new Object[] {
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),
            //Scale Style Property
            createPropertyDescriptor(
                beanClass,
                "scaleStyle",
                new Object[] {
                    "propertyEditorClass",
                    ScaleStyleEditor.class,
                    "displayName",
                    "scale style",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
                ),

                //Scale Margin Width Property
            createPropertyDescriptor(
                beanClass,
                "marginWidth",
                new Object[] {
                    "displayName",
                    "margin width",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Scale Margin Height Property
            createPropertyDescriptor(
                beanClass,
                "marginHeight",
                new Object[] {
                    "displayName",
                    "margin height",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Scale Text Spacing Property
            createPropertyDescriptor(
                beanClass,
                "textSpacing",
                new Object[] {
                    "displayName",
                    "text spacing",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Scale Height Property
            createPropertyDescriptor(
                beanClass,
                "scaleHeight",
                new Object[] {
                    "displayName",
                    "scale height",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Alternate Scale Color Property
            createPropertyDescriptor(
                beanClass,
                "alternateScaleColor",
                new Object[] {
                    "displayName",
                    "alternate scale color",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Far Limit Property
            createPropertyDescriptor(
                beanClass,
                "farLimit",
                new Object[] {
                    "displayName",
                    "far limit",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Near Unit Property
            createPropertyDescriptor(
                beanClass,
                "nearUnit",
                new Object[] {
                    "propertyEditorClass",
                    LinearUnitEditor.class,
                    "displayName",
                    "near unit",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),

                //Far Unit Property
            createPropertyDescriptor(
                beanClass,
                "farUnit",
                new Object[] {
                    "propertyEditorClass",
                    LinearUnitEditor.class,
                    "displayName",
                    "far unit",
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),


            //IlvGraphic
            createPropertyDescriptor(
                beanClass,
                "graphic",
                new Object[] {
                    "resourceBundle",
                    "ilog.views.maps.beans.IlvJScaleBarBeanInfo",
                }
            ),
        };
        // The superclass properties and the locally declared ones are combined into one array,
        // which is what builder tools list for this bean.
        return mergePropertyDescriptors(
            beanClass,
            superProps,
            props,
            false
        );
    }

    /**
     * Maps each of the four standard BeanInfo icon kinds to its own GIF resource; any other kind
     * leaves image null.
     */
    public java.awt.Image getIcon(int iconKind) {
        Image image = null;
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                image = loadImage("data/IlvJScaleBarColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                image = loadImage("data/IlvJScaleBarColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                image = loadImage("data/IlvJScaleBarMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                image = loadImage("data/IlvJScaleBarMono32.gif");
                break;
        }
        // Falls back to the superclass icon when the kind is not one of the four handled here or
        // when loadImage returns null.
        return image==null?super.getIcon(iconKind):image;
    }

}
