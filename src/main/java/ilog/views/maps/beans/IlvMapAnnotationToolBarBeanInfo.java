/*
 * Supplies JavaBeans metadata for the annotation toolbar bean. It builds a bean descriptor with a
 * short description, a toolbar and folder category and a resource bundle, and merges five local
 * property descriptors into those of the superclass bean info. Icons are loaded from gif files for
 * the four standard icon kinds, falling back to the superclass icon when no local image is found.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Defines the bean descriptor for the <code>IlvMapAnnotationToolBar</code> BDK
 * bean.
 */
public class IlvMapAnnotationToolBarBeanInfo extends IlvBeanInfo {
    /**
     * The class that the bean descriptor and every property descriptor below describe.
     */
    private static final Class beanClass = IlvMapAnnotationToolBar.class;

    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(
          beanClass, new Object[] { 
            "shortDescription", 
              "A Swing toolbar to create annotations", 
            "TOOLBAR", "JViews Maps", 
            "FOLDER", "JViews Maps", 
            "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBarBeanInfo"
        });
    }

    public BeanInfo[] getAdditionalBeanInfo() {
        // Returning null declares no additional bean info objects.
        return null;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {

        // Takes the first bean info of the superclass chain; its property descriptors form the
        // base list merged with the local ones.
        BeanInfo superBeanInfo = getSuperClassBeanInfo(beanClass)[0];
        PropertyDescriptor[] ppd = 
          superBeanInfo.getPropertyDescriptors();
        int nppd = ppd != null ? ppd.length : 0;
        PropertyDescriptor[] pds = null;
        
        // Five local descriptors; buttonSize and grapherMode also set a display name, while the
        // others take their texts from the resource bundle only.
        pds = new PropertyDescriptor[] {
            createPropertyDescriptor(
              beanClass,
              "buttonSize", 
              new Object[] { 
                "displayName"   , "button size", 
                "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBarBeanInfo"
              }),
            createPropertyDescriptor(
              beanClass,
              "checking", 
              new Object[] { 
                "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBarBeanInfo"
              }),
            createPropertyDescriptor(
              beanClass,
              "grapherMode", 
              new Object[] { 
                "displayName"   , "grapher mode", 
                "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBarBeanInfo"
              }),
            createPropertyDescriptor(
              beanClass,
              "permanent", 
              new Object[] { 
                "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBarBeanInfo"
              }),
            createPropertyDescriptor(
              beanClass,
              "view", 
              new Object[] { 
                "resourceBundle", "ilog.views.maps.beans.IlvMapAnnotationToolBarBeanInfo"
              })
        };
        // Combines the superclass descriptors ppd with the local descriptors pds into the array
        // returned to bean tools.
        return mergePropertyDescriptors(beanClass, ppd, pds, false);
    }

    public Image getIcon(int iconKind) {
        Image img = null;  
        // Any icon kind other than the four handled cases leaves img null.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("data/IlvMapAnnotationToolBarColor16.gif");
            break;
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("data/IlvMapAnnotationToolBarColor32.gif");
            break;
            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("data/IlvMapAnnotationToolBarMono16.gif");
            break;
            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("data/IlvMapAnnotationToolBarMono32.gif");
            break;
        }         
        // Falls back to the superclass when the kind is unknown or the gif could not be loaded.
        if (img == null) 
            return super.getIcon(iconKind);
        else 
            return img;
    }
}
