/*
 * Describes IlvMapTextRenderingStyle to JavaBeans tools through a bean descriptor, fifteen
 * property descriptors merged with those from the superclass's BeanInfo, and icons in four sizes
 * and colour modes. Every descriptor is built from an Object array of alternating key/value pairs.
 * Each descriptor names the same resource bundle, which is spelled out as this BeanInfo's own
 * fully qualified class name. Nothing is cached, so every call to getPropertyDescriptors or
 * getIcon builds its result again. getIcon falls back to the inherited icon when no image is
 * found.
 */
package ilog.views.maps.rendering;

import ilog.views.maps.beans.editor.AlignmentPropertyEditor;
import ilog.views.maps.beans.editor.AttachmentPropertyEditor;
import ilog.views.util.beans.IlvBeanInfo;
import ilog.views.util.beans.editor.IlvBaseTextDirectionEditor;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;
import ilog.views.util.beans.editor.IlvPaintPropertyEditor;

import java.awt.Image;
import java.beans.BeanDescriptor;
import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;

/**
 * BeanInfo class for the {@link IlvMapTextRenderingStyle} class.
 */
public class IlvMapTextRenderingStyleBeanInfo
    extends IlvBeanInfo {

    /**
     * The one class that every descriptor here is created for. Keeping it in a single field ties
     * the bean descriptor, the property descriptors and the superclass lookup to the same class.
     */
    private static final Class beanClass =
        IlvMapTextRenderingStyle.class;

    @Override
    public BeanDescriptor getBeanDescriptor() {
        // The Object array holds key/value pairs, and here its only pair sets the resource bundle.
        // The bundle name is joined from two literals into this BeanInfo's fully qualified class
        // name.
        return createBeanDescriptor(beanClass,
                                    new Object[] {
                                        "resourceBundle",
                                        "ilog.views.maps.rendering." +
                                        "IlvMapTextRenderingStyleBeanInfo" });
    }

    @Override
    public BeanInfo[] getAdditionalBeanInfo() {
        // Under the java.beans.BeanInfo contract, null means there are no additional BeanInfo
        // objects to combine with this one.
        return null;
    }

    /**
     * Rebuilds every descriptor on each call: it reads the inherited set, builds the local set,
     * and returns the two merged.
     */
    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        // Takes the first BeanInfo that getSuperClassBeanInfo returns for beanClass, so that array
        // must not be empty. An empty array would throw ArrayIndexOutOfBoundsException here,
        // before any descriptor is built.
        BeanInfo superBI = getSuperClassBeanInfo(beanClass)[0];
        // The inherited descriptors are fetched first so they can be merged with the ones declared
        // below. This array may be null.
        PropertyDescriptor superPds[] = superBI.getPropertyDescriptors();
        int superLength = (superPds != null) ? superPds.length : 0;
        // Declares the fifteen properties this class contributes, each as a key/value array. The
        // four paint properties share IlvPaintPropertyEditor, while alignment, font, attachment
        // and baseTextDirection each name their own editor class. Several entries give a spaced
        // displayName such as "maximum height", and only baseTextDirection adds a
        // shortDescription. Interline, scale, antialiasing and angle set nothing but the resource
        // bundle.
        PropertyDescriptor pds[] = new PropertyDescriptor[] {
            createPropertyDescriptor(beanClass,
                                     "backgroundPaint",
                                     new Object[] {
                                         "propertyEditorClass",
                                         IlvPaintPropertyEditor.class,
                                         "displayName",
                                         "background paint",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "fillPaint",
                                     new Object[] {
                                         "propertyEditorClass",
                                         IlvPaintPropertyEditor.class,
                                         "displayName",
                                         "fill paint",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "strokePaint",
                                     new Object[] {
                                         "propertyEditorClass",
                                         IlvPaintPropertyEditor.class,
                                         "displayName",
                                         "stroke paint",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "framePaint",
                                     new Object[] {
                                         "propertyEditorClass",
                                         IlvPaintPropertyEditor.class,
                                         "displayName",
                                         "frame paint",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "alignment",
                                     new Object[] {
                                         "propertyEditorClass",
                                         AlignmentPropertyEditor.class,
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "font",
                                     new Object[] {
                                         "propertyEditorClass",
                                         IlvFontPropertyEditor.class,
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "interline",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "attachment",
                                     new Object[] {
                                         "propertyEditorClass",
                                         AttachmentPropertyEditor.class,
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "maximumHeight",
                                     new Object[] {
                                         "displayName",
                                         "maximum height",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "minimumHeight",
                                     new Object[] {
                                         "displayName",
                                         "minimum height",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "scale",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "antialiasing",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "innerMargin",
                                     new Object[] {
                                         "displayName",
                                         "inner margin",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "angle",
                                     new Object[] {
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" }),
            createPropertyDescriptor(beanClass,
                                     "baseTextDirection",
                                     new Object[] {
                                         "shortDescription",
                                         "The base direction of the text.",
                                         "propertyEditorClass",
                                         IlvBaseTextDirectionEditor.class,
                                         "displayName",
                                         "base text direction",
                                         "resourceBundle",
                                         "ilog.views.maps.rendering." +
                                         "IlvMapTextRenderingStyleBeanInfo" })
        };
        // Combines the inherited descriptors with the local ones for beanClass, and the resulting
        // array is the full property list that tools see. The trailing false is passed through
        // unchanged, so its effect is decided inside mergePropertyDescriptors.
        return mergePropertyDescriptors(beanClass,
                                        superPds,
                                        pds,
                                        false);
    }

    @Override
    public Image getIcon(int iconKind) {
        // Stays null for any iconKind other than the four BeanInfo icon constants, so such
        // requests end up at the superclass.
        Image img = null;
        // Each java.beans icon kind maps to a GIF whose name joins the style class name, Color or
        // Mono, and 16 or 32. For example, ICON_MONO_32x32 loads
        // IlvMapTextRenderingStyleMono32.gif.
        switch (iconKind) {
            case BeanInfo.ICON_COLOR_16x16:
                img = loadImage("IlvMapTextRenderingStyleColor16.gif");
                break;
            case BeanInfo.ICON_COLOR_32x32:
                img = loadImage("IlvMapTextRenderingStyleColor32.gif");
                break;
            case BeanInfo.ICON_MONO_16x16:
                img = loadImage("IlvMapTextRenderingStyleMono16.gif");
                break;
            case BeanInfo.ICON_MONO_32x32:
                img = loadImage("IlvMapTextRenderingStyleMono32.gif");
                break;
        }
        // Uses the inherited getIcon whenever img is still null, either because the kind did not
        // match or because loadImage returned null.
        return (img == null) ? super.getIcon(iconKind) : img;
    }
}
