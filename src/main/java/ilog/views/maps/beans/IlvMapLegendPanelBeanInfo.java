/*
 * Supplies JavaBeans metadata for the map legend panel bean: a descriptor with a short
 * description, toolbar and folder category and resource bundle, a single local "view" property
 * descriptor merged with the superclass descriptors, and gif icons for the four standard icon
 * kinds with the superclass icon as fallback.
 */
package ilog.views.maps.beans;

import ilog.views.util.beans.IlvBeanInfo;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * Defines the bean descriptor for the <code>IlvMapLegendPanel</code>
 * BDK bean.
 */
public class IlvMapLegendPanelBeanInfo extends IlvBeanInfo {
    
    /**
     * The class that the bean descriptor and the property descriptor describe.
     */
    private static final Class BEAN_CLASS = IlvMapLegendPanel.class;
    
    @Override
    public BeanDescriptor getBeanDescriptor() {
        return createBeanDescriptor(
                BEAN_CLASS, new Object[] {
                    "shortDescription", "A Swing component to display " +
                            "the map legend when using a layer tree.",
                            "TOOLBAR", "JViews Maps",
                            "FOLDER",  "JViews Maps",
                            "resourceBundle",
                            "ilog.views.maps.beans.IlvMapLegendPanelBeanInfo"
                            });
    }
    
    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        return null;
    }
    
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        
        // The first superclass bean info supplies the base property descriptors.
        BeanInfo superBeanInfo = getSuperClassBeanInfo(BEAN_CLASS)[0];
        PropertyDescriptor[] ppd =
            superBeanInfo.getPropertyDescriptors();
        int nppd = ppd != null ? ppd.length : 0;
        PropertyDescriptor[] pds = null;
        
        // Only "view" is declared locally, with its texts coming from the resource bundle.
        pds = new PropertyDescriptor[] {
                createPropertyDescriptor(BEAN_CLASS, "view", new Object[] {
                "resourceBundle",
                "ilog.views.maps.beans.IlvMapLegendPanelBeanInfo" }),
        };
        
        // Merges the superclass descriptors with the local one into the returned array.
        return mergePropertyDescriptors(BEAN_CLASS, ppd, pds, false);
    }
    
    @Override
    public Image getIcon(int iconKind) {
        Image img = null;
        // Unhandled icon kinds leave img null.
        switch (iconKind) {
        case BeanInfo.ICON_COLOR_16x16:
            img = loadImage("data/IlvMapLegendPanelColor16.gif");
            break;
        case BeanInfo.ICON_COLOR_32x32:
            img = loadImage("data/IlvMapLegendPanelColor32.gif");
            break;
        case BeanInfo.ICON_MONO_16x16:
            img = loadImage("data/IlvMapLegendPanelMono16.gif");
            break;
        case BeanInfo.ICON_MONO_32x32:
            img = loadImage("data/IlvMapLegendPanelMono32.gif");
            break;
        }
        // Falls back to the superclass icon when no local gif matched or loading it failed.
        if (img == null)
            return super.getIcon(iconKind);
        else
            return img;
    }
}
