package ilog.views.maps.beans.editor;

import ilog.views.util.psheet.IlvPropertyDescriptor;

import java.beans.PropertyDescriptor;

/**
 * This panel is identical to the <code>IlvI18nPropertySheet</code> but displays read-only properties.
 */
public class ReadPropertySheetPanel
    extends IlvI18nPropertySheet
{
    /**
     * Creates a read-only property sheet.
     * @param targetBean Context Bean.
     */
    public ReadPropertySheetPanel(Object targetBean) {
	super(targetBean);
    }

    /**
     * Every descriptor is wrapped in a ReadBeanPropertyDescriptor so that each property is shown
     * read-only.
     */
    protected IlvPropertyDescriptor createPropertyDescriptor(PropertyDescriptor desc)
    {
	return new ReadBeanPropertyDescriptor(desc);
    }

    /**
     * No property can be edited, whatever its name.
     */
    protected boolean isEditable(String propertyName) {
	return false;
    }
}
