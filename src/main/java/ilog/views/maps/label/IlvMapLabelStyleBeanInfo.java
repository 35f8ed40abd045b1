/*
 * Builds the JavaBeans property descriptors for the label style, pairing style properties with
 * color, font, alpha and text-direction editors. When isAdvancedMode returns true, twelve
 * properties are exposed; otherwise only five.
 */
package ilog.views.maps.label;

import ilog.views.maps.beans.editor.IlvAlphaPropertyEditor;
import ilog.views.maps.graphic.style.IlvMapStyleBeanInfo;
import ilog.views.util.beans.editor.IlvBaseTextDirectionEditor;
import ilog.views.util.beans.editor.IlvColorPropertyEditor;
import ilog.views.util.beans.editor.IlvFontPropertyEditor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * This class is the BeanInfo class for the IlvMapLabelStyle class.
 * @see ilog.views.maps.label.IlvMapLabelStyle
 */
public class IlvMapLabelStyleBeanInfo
    extends IlvMapStyleBeanInfo
{    
  /**
   * Every descriptor introspects this class, so each property name needs matching accessors on
   * IlvMapLabelStyle; for example "drawOutline" resolves to isDrawOutline and setDrawOutline.
   */
  private static final Class styleClass = IlvMapLabelStyle.class;

  /**
   * Returns no additional BeanInfo objects.
   */
  @Override
  public BeanInfo[] getAdditionalBeanInfo() {
    return null;
  }

  /**
   * Returns the property descriptors of the class.
   */
  @Override
  public PropertyDescriptor[] getPropertyDescriptors() {
    // All twelve descriptors are built before the mode is checked, so an introspection failure on
    // an advanced-only property such as baseTextDirection also fails the basic-mode call.
    try {
      PropertyDescriptor alpha = new PropertyDescriptor("alpha", styleClass);
      alpha.setPropertyEditorClass(IlvAlphaPropertyEditor.class);
      PropertyDescriptor foreground = new PropertyDescriptor(IlvMapLabelStyle.FOREGROUND, styleClass);
      foreground.setPropertyEditorClass(IlvColorPropertyEditor.class);
      PropertyDescriptor strokeWidth = new PropertyDescriptor(IlvMapLabelStyle.STROKE_WIDTH, styleClass);
      PropertyDescriptor outlineColor = new PropertyDescriptor(IlvMapLabelStyle.OUTLINE_COLOR, styleClass);
      outlineColor.setPropertyEditorClass(IlvColorPropertyEditor.class);
      PropertyDescriptor drawOutline = new PropertyDescriptor(IlvMapLabelStyle.DRAW_OUTLINE, styleClass);
      PropertyDescriptor labellingSmallAreas = new PropertyDescriptor(IlvMapLabelStyle.LABELLING_SMALL_AREAS, styleClass);
      PropertyDescriptor followPath = new PropertyDescriptor(IlvMapLabelStyle.FOLLOW_PATH, styleClass);
      PropertyDescriptor drawCentered = new PropertyDescriptor(IlvMapLabelStyle.DRAW_CENTERED, styleClass);
      PropertyDescriptor labelFont = new PropertyDescriptor(IlvMapLabelStyle.LABEL_FONT, styleClass);
      labelFont.setPropertyEditorClass(IlvFontPropertyEditor.class);
      // "alwaysOnTop" and "alpha" are given as literal strings because IlvMapLabelStyle declares
      // no name constants for them.
      PropertyDescriptor alwaysOnTop = new PropertyDescriptor("alwaysOnTop", styleClass);
      PropertyDescriptor allowPointOverlap = new PropertyDescriptor(IlvMapLabelStyle.ALLOW_POINT_OVERLAP, styleClass);
      PropertyDescriptor baseTextDirection = new PropertyDescriptor(IlvMapLabelStyle.BASE_TEXT_DIRECTION, styleClass);
      baseTextDirection.setPropertyEditorClass(IlvBaseTextDirectionEditor.class);

      PropertyDescriptor[] result;
      if (isAdvancedMode()) {
        result = new PropertyDescriptor[] {alpha,  foreground, drawOutline, outlineColor, labelFont, 
                                         labellingSmallAreas, followPath, drawCentered, alwaysOnTop, 
                                         strokeWidth, allowPointOverlap, baseTextDirection};
      } else {
        // Basic mode keeps alpha, foreground, drawOutline, outlineColor and labelFont, in the same
        // order as the first five advanced entries.
        result = new PropertyDescriptor[] {alpha, foreground, drawOutline, outlineColor, labelFont};
      }
      return result;
    } catch (IntrospectionException e) {
      // The checked IntrospectionException is rethrown as an Error, so callers of this override
      // need no throws clause or catch block.
      throw new Error(e.toString());
    }
  }
}
