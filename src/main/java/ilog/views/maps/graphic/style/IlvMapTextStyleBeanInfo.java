/*
 * Builds the JavaBeans property descriptors that let bean tools edit an IlvMapTextStyle. Each
 * descriptor finds its getter and setter by property name through introspection, and the paint,
 * font and text-direction properties get dedicated editors. Advanced mode exposes all sixteen text
 * properties, basic mode only four, and either list is appended after the superclass descriptors.
 */
package ilog.views.maps.graphic.style;

import ilog.views.util.beans.editor.IlvBaseTextDirectionEditor;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo for the <code>IlvMapTextStyle</code> class.
 */
public class IlvMapTextStyleBeanInfo extends IlvMapStyleBeanInfo
{

    /**
     * Class introspected by every descriptor below; each name must match an accessor pair on it,
     * such as isAntialiasing/setAntialiasing or getFont/setFont.
     */
    private final static Class beanClass = IlvMapTextStyle.class;

    /**
     * Creates and returns the list of {@link java.beans.PropertyDescriptor}
     * structs that map the properties associated with the
     * <code>IlvMapTextStyle</code> class.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        try {
            // Boolean properties such as this one resolve through the is-prefixed getter, which
            // PropertyDescriptor accepts for boolean types.
            PropertyDescriptor antialiasing = new PropertyDescriptor("antialiasing",
                                                                     beanClass);
            PropertyDescriptor attachment = new PropertyDescriptor("attachment",
                                                           beanClass);
            PropertyDescriptor fillPaint = new PropertyDescriptor("fillPaint",
                                                                  beanClass);
            fillPaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            PropertyDescriptor font = new PropertyDescriptor("font",
                                                             beanClass);
            font.setPropertyEditorClass(IlvFontPropertyEditor.class);
            PropertyDescriptor framePaint = new PropertyDescriptor("framePaint",
                                                                   beanClass);

            framePaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            PropertyDescriptor innerMargin = new PropertyDescriptor("innerMargin",
                                                                    beanClass);
            PropertyDescriptor interline = new PropertyDescriptor("interline",
                                                                  beanClass);
            PropertyDescriptor maximumHeight = new PropertyDescriptor("maximumHeight",
                                                                      beanClass);
            PropertyDescriptor maximumLineHeight = new PropertyDescriptor("maximumLineHeight",
                                                                      beanClass);
            PropertyDescriptor minimumHeight = new PropertyDescriptor("minimumHeight",
                                                                      beanClass);
            PropertyDescriptor strokePaint = new PropertyDescriptor("strokePaint",
                                                                    beanClass);
            strokePaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            PropertyDescriptor angle = new PropertyDescriptor("angle",
                                                              beanClass);
            PropertyDescriptor backgroundPaint = new PropertyDescriptor("backgroundPaint",
                                                                        beanClass);
            backgroundPaint.setPropertyEditorClass(IlvPaintPropertyEditor.class);
            PropertyDescriptor alignment = new PropertyDescriptor("alignment",
                                                                  beanClass);
            // The bean name follows the accessors isFitToRect/setFitToRect, not the stored
            // attribute key, which is "fit", so renaming either side independently breaks one
            // path.
            PropertyDescriptor fitToRect = new PropertyDescriptor("fitToRect",
                                                                  beanClass);
            PropertyDescriptor baseTextDirection = new PropertyDescriptor("baseTextDirection",
                                                                  beanClass);
            baseTextDirection.setPropertyEditorClass(IlvBaseTextDirectionEditor.class);

            PropertyDescriptor[] pds;

            // Array order is the order tools receive; the basic list keeps only fill paint, font,
            // stroke paint and base text direction.
            if (isAdvancedMode()) {
                pds = new PropertyDescriptor[] {
                    antialiasing, attachment, fillPaint, font, framePaint, innerMargin, interline,
                    maximumLineHeight, maximumHeight, minimumHeight, strokePaint, angle,
                    backgroundPaint, alignment, fitToRect, baseTextDirection
                };
            } else {
                pds = new PropertyDescriptor[] {
                    fillPaint, font, strokePaint, baseTextDirection
                };
            }

            // Merge step: superclass descriptors come first, then these. For example, 3 superclass
            // entries plus the 4 basic ones give an array of 7, with the superclass at indices 0
            // to 2 and these at 3 to 6; a null or empty superclass result returns pds unchanged.
            PropertyDescriptor[] superPds = super.getPropertyDescriptors();
            if (superPds != null && superPds.length > 0) {
                PropertyDescriptor[] newpds = new PropertyDescriptor[pds.length
                                                                   + superPds.length];
                System.arraycopy(superPds, 0, newpds, 0, superPds.length);
                System.arraycopy(pds, 0, newpds, superPds.length, pds.length);
                pds = newpds;
            }
            return pds;
        } catch (IntrospectionException ex) {
            // An IntrospectionException here means some name above has no matching accessor, for
            // example after a rename in IlvMapTextStyle; it is rethrown as an unchecked Error
            // carrying only the message text.
            throw new Error(ex.toString());
        }
    }
}
