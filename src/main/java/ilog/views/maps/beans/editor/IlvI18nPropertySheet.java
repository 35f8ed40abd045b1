/*
 * Builds a property sheet whose property names can be shown from resource bundles instead of the
 * raw bean property names. getPropertyDescriptors installs a fresh display-name cache and lets the
 * superclass build the descriptors. It then rewrites each bean descriptor's display name through
 * resolveDisplayName, which walks the target's class hierarchy for a "SimpleClassName.property"
 * key. When i18n is off or no target is set, names are left unchanged and createPropertyDescriptor
 * builds plain descriptors.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.propertysheet.IlvMapStylePropertySheet;
import ilog.views.util.psheet.BeanPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertySheet;

import java.beans.PropertyDescriptor;
import java.util.HashMap;

/**
 * An internationalized property sheet. If the <code>i18n</code> property is set
 * to <code>true</code>, the displayed property names are loaded using the
 * current resource bundle and the property name.
 */
public class IlvI18nPropertySheet extends IlvPropertySheet
{
    /**
     * Map given to each i18n descriptor built by createPropertyDescriptor; every
     * getPropertyDescriptors call replaces it with a new empty map.
     */
    private HashMap displayNameCache = new HashMap();
    
    /**
     * Constructor
     * 
     * @param bean
     *            The target bean.
     */
    public IlvI18nPropertySheet(Object bean)
    {
        super(bean);
    }

    protected IlvPropertyDescriptor[] getPropertyDescriptors(Object bean)
    {
        // Replaced before the superclass builds descriptors, so any descriptor created by
        // createPropertyDescriptor during this call shares a fresh cache rather than one filled
        // for an earlier target.
        displayNameCache = new HashMap();
        try
        {
	        IlvPropertyDescriptor[] descs = super.getPropertyDescriptors(bean);
	        setPropertyDescriptorDisplayNameFromResources(target, descs);
	        return descs;
        }
        catch (ClassFormatError e)
        {
            // A ClassFormatError during introspection is printed and the sheet shows no properties
            // instead of propagating the error.
            e.printStackTrace();
            return new IlvPropertyDescriptor[0];
        }
    }

    protected void setPropertyDescriptorDisplayNameFromResources(Object bean,
                                                                 IlvPropertyDescriptor[] descs)
    {
        if (target == null || !isI18NOn())
            return;
        
        for (int i = 0; i < descs.length; i++)
        {
            IlvPropertyDescriptor descriptor = descs[i];
            Object retargetTarget = bean;
            // Retargeted descriptors are unwrapped so the name is resolved against the class of
            // the object that really holds the property, not the sheet's bean.
            if (descriptor instanceof IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor)
            {
                IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor r =
                    (IlvMapStylePropertySheet.IlvRetargetedPropertyDescriptor) descriptor;
                descriptor = r.getOriginalDescriptor();
                retargetTarget = r.getRealTarget(bean);
            }
            if (descriptor instanceof BeanPropertyDescriptor)
            {
                PropertyDescriptor pd = ((BeanPropertyDescriptor) descriptor)
                        .getPropertyDescriptor();
                String propName = descriptor.getName();
                // The name is written into the java.beans descriptor in place; passing true makes
                // a name found nowhere in the hierarchy fall back to the key itself.
                pd.setDisplayName(resolveDisplayName(retargetTarget.getClass(),
                                                     propName,
                                                     true));
            }
        }
    }

    protected IlvPropertyDescriptor createPropertyDescriptor(PropertyDescriptor desc)
    {
        if (target != null && isI18NOn())
        {
            ClassLoader cl = target.getClass().getClassLoader();
            return new BeanPropertyDescriptor(desc, true, cl, this.displayNameCache)
            {
                public boolean isPublic()
                {
                    // Only a read method is required, so a property without a getter is not
                    // reported as public.
                    return getPropertyDescriptor().getReadMethod() != null;
                }
            };
        }
        else
        {
            return new BeanPropertyDescriptor(desc);
        }
    }
    
    /**
     * Example: for a class a.b.Style with superclass a.b.BaseStyle and property "color",
     * "Style.color" is looked up first, then "BaseStyle.color". Only the outermost call (fail
     * true) turns a miss across the whole chain into the first key; recursive calls return null. A
     * class with no superclass returns null.
     */
    private String resolveDisplayName(Class clazz, String name, boolean fail)
    {
        String className = clazz.toString();
        int i = className.lastIndexOf('.');
        if (i != -1)
        {
            className = className.substring(i+1);
        }
        String key = className+"."+name;
        
        String lookup = IlvMapUtil.getString(clazz, key);
        // A result that is the very same String object as the key counts as no entry; any other
        // result is taken as the translated name.
        if (key != lookup)
            return lookup;
           
        Class superClazz = clazz.getSuperclass();
        if (superClazz == null)
            return null;
        else
        {
            String superLookup = resolveDisplayName(superClazz, name, false);
            if (superLookup == null && fail)
            {
                return key;
            }
            return superLookup;
        }
    }
}
