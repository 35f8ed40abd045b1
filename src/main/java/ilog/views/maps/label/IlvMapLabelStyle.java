package ilog.views.maps.label;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.io.IOException;

/**
 * This class defines the style of map labels.
 * <p>The features defined by this style include:
 * <ul>
 * <li> The label font and the label color.
 * <li> A stroke that can be added to the label, as well as the color used to draw this stroke.
 * <li> The possibility to indicate whether or not to follow the path when drawing the label.
 * <li> The possibility to indicate whether or not to draw the label in the center of the path.
 * </ul>
 * <p>
 * By default, the attributes of <code>IlvMapLabelStyle</code> are:
 * <dl>
 * <dt>foreground</dt>
 * <dd>(<code>Color</code>) Color.black</dd>
 * <dt>labelFont</dt>
 * <dd>(<code>Font</code>) Font("Serif", Font.PLAIN, 12)</dd>
 * <dt>outlineColor</dt>
 * <dd>(<code>Color</code>) Color.white</dd>
 * <dt>labelStroke</dt>
 * <dd>(<code>BasicStroke</code>) BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL)</dd>
 * <dt>strokeWidth</dt>
 * <dd>(<code>Float</code>) 3.0f</dd>
 * <dt>drawOutline</dt>
 * <dd>(<code>Boolean</code>) true</dd>
 * <dt>labellingSmallAreas</dt>
 * <dd>(<code>Boolean</code>) true</dd>
 * <dt>followPath</dt>
 * <dd>(<code>Boolean</code>) true</dd>
 * <dt>drawCentered</dt>
 * <dd>(<code>Boolean</code>) false</dd>
 * <dt>visibleIn3DView</dt>
 * <dd>(<code>Boolean</code>) false</dd>
 * <dt>thinClientBackground</dt>
 * <dd>(<code>Boolean</code>) false</dd>
 * <dt>allowPointOverlap</dt>
 * <dd>(<code>Boolean</code>) true</dd>
 * <dt>baseTextDirection</dt>
 * <dd>(<code>Integer</code>) 513</dd>
 * </dl>
 *
 * @see IlvMapLabelingLabel
 * @see IlvMapLabeler
 */
public class IlvMapLabelStyle
    extends IlvMapStyle
{
    // Attribute names
    public static final String FOREGROUND = "foreground";
    /**
     * These names are the attribute keys, the stream field names and the bean property names.
     * Renaming one breaks reading saved styles and the matching get/set bean accessors.
     */
    public static final String LABEL_FONT = "labelFont";
    public static final String LABEL_STROKE = "labelStroke";
    public static final String OUTLINE_COLOR = "outlineColor";
    public static final String DRAW_OUTLINE = "drawOutline";
    public static final String LABELLING_SMALL_AREAS = "labellingSmallAreas";
    public static final String DRAW_CENTERED = "drawCentered";
    public static final String FOLLOW_PATH = "followPath";
    public static final String STROKE_WIDTH = "strokeWidth";
    public static final String ALLOW_POINT_OVERLAP = "allowPointOverlap";
    public static final String BASE_TEXT_DIRECTION = "baseTextDirection";

    /**
     * Constructs the default <code>IlvMapLabelStyle</code> instance.
     */
    public IlvMapLabelStyle() {
        // The typed getters read inherited values and unbox them directly. They rely on these
        // defaults when no value is set.
        initDefaultValues();
    }

    /**
     * Constructs the <code>IlvMapLabelStyle</code> instance from stream data.
     * @exception ilog.views.io.IlvReadFileException Raised when some read failures occur.
     */
    public IlvMapLabelStyle(IlvInputStream input) throws IlvReadFileException {
        // The base attributes are read first. The defaults are then registered.
        super(input);
        initDefaultValues();
        // Each field is optional. A missing field keeps the default.
        try { setLabelFont(input.readFont(LABEL_FONT)); } catch (IlvFieldNotFoundException e) {}
        try { setLabelStroke(input.readStroke(LABEL_STROKE)); } catch (IlvFieldNotFoundException e) {}
        try { setOutlineColor(input.readColor(OUTLINE_COLOR)); } catch (IlvFieldNotFoundException e) {}
        try { setDrawOutline(input.readBoolean(DRAW_OUTLINE)); } catch (IlvFieldNotFoundException e) {}
        try { setLabellingSmallAreas(input.readBoolean(LABELLING_SMALL_AREAS)); } catch (IlvFieldNotFoundException e) {}
        try { setFollowPath(input.readBoolean(FOLLOW_PATH)); } catch (IlvFieldNotFoundException e) {}
        try { setDrawCentered(input.readBoolean(DRAW_CENTERED)); } catch (IlvFieldNotFoundException e) {}
        try { setForeground(input.readColor(FOREGROUND)); } catch (IlvFieldNotFoundException e) {}
        // This read comes after the stroke read. Setting the width directly bypasses
        // setStrokeWidth, so the stroke just read is kept and not rebuilt from the width.
        try { setAttribute(STROKE_WIDTH, new Float(input.readFloat(STROKE_WIDTH))); } catch (IlvFieldNotFoundException e) {}
        try { setAllowPointOverlap(input.readBoolean(ALLOW_POINT_OVERLAP)); } catch (IlvFieldNotFoundException e) {}
        try { setBaseTextDirection(input.readInt(BASE_TEXT_DIRECTION)); } catch (IlvFieldNotFoundException e) {}
    }

    /**
     * Copy constructor.
     * @param style The label style used as a model.
     */
    public IlvMapLabelStyle(IlvMapLabelStyle style) {
        super(style);
        initDefaultValues();

        // Copy only the values that are really specified on the model,
        // not the inherited or default ones.
        setAttribute(FOREGROUND, style.getAttribute(FOREGROUND, false));
        setAttribute(LABEL_STROKE, style.getAttribute(LABEL_STROKE, false));
        setAttribute(LABEL_FONT, style.getAttribute(LABEL_FONT, false));
        setAttribute(OUTLINE_COLOR, style.getAttribute(OUTLINE_COLOR, false));
        setAttribute(DRAW_OUTLINE, style.getAttribute(DRAW_OUTLINE, false));
        setAttribute(LABELLING_SMALL_AREAS, style.getAttribute(LABELLING_SMALL_AREAS, false));
        setAttribute(FOLLOW_PATH, style.getAttribute(FOLLOW_PATH, false));
        setAttribute(DRAW_CENTERED, style.getAttribute(DRAW_CENTERED, false));
        // Setting the width directly bypasses setStrokeWidth, so the copied labelStroke is kept
        // and not rebuilt from the width.
        setAttribute(STROKE_WIDTH, style.getAttribute(STROKE_WIDTH, false));
        setAttribute(ALLOW_POINT_OVERLAP, style.getAttribute(ALLOW_POINT_OVERLAP, false));
        setAttribute(BASE_TEXT_DIRECTION, style.getAttribute(BASE_TEXT_DIRECTION, false));
    }

    @Override
    public IlvMapStyle copy() {
        return new IlvMapLabelStyle(this);
    }
    
  /**
   * The thin client background attribute is never inherited.
   */
  @Override
  public boolean isInherited (String attribute) {
    // thinClientBackground always resolves locally or to its default of FALSE.
    if ("thinClientBackground".equals(attribute))
      return false;
    else
      return super.isInherited(attribute);
  }

  @Override
  public void write(IlvOutputStream out) throws IOException {
  	super.write(out);
        // Only values set on this style are written. On reading, missing fields fall back to the
        // defaults registered in initDefaultValues.
        Font labelFont = (Font)getAttribute(LABEL_FONT, false);
        if (labelFont != null) out.write(LABEL_FONT, labelFont);
  	Stroke labelStroke = (Stroke)getAttribute(LABEL_STROKE, false);
        // A stroke that is not a BasicStroke is not written. After reading, it comes back as the
        // default stroke.
        if (labelStroke instanceof BasicStroke)
            out.write(LABEL_STROKE, (BasicStroke)labelStroke);
  	Color outlineColor = (Color)getAttribute(OUTLINE_COLOR, false);
        if (outlineColor != null) out.write(OUTLINE_COLOR, outlineColor);
	Boolean drawOutline = (Boolean)getAttribute(DRAW_OUTLINE, false);
        if (drawOutline != null) out.write(DRAW_OUTLINE, drawOutline.booleanValue());
	Boolean labellingSmallAreas = (Boolean)getAttribute(LABELLING_SMALL_AREAS, false);
        if (labellingSmallAreas != null) out.write(LABELLING_SMALL_AREAS, labellingSmallAreas.booleanValue());
	Boolean followPath = (Boolean)getAttribute(FOLLOW_PATH, false);
        if (followPath != null) out.write(FOLLOW_PATH, followPath.booleanValue());
	Boolean drawCentered = (Boolean)getAttribute(DRAW_CENTERED, false);
        if (drawCentered != null) out.write(DRAW_CENTERED, drawCentered.booleanValue());        
	Color foreground = (Color)getAttribute(FOREGROUND, false);
        if (foreground != null) out.write(FOREGROUND, foreground);
    Float strokeWidth = (Float)getAttribute(STROKE_WIDTH, false);
        if (strokeWidth != null) out.write(STROKE_WIDTH, strokeWidth.floatValue());
    Boolean allowPointOverlap = (Boolean)getAttribute(ALLOW_POINT_OVERLAP, false);
        if (allowPointOverlap != null) out.write(ALLOW_POINT_OVERLAP, allowPointOverlap.booleanValue());
    Integer baseTextDirection = (Integer)getAttribute(BASE_TEXT_DIRECTION, false);
        if (baseTextDirection != null) out.write(BASE_TEXT_DIRECTION, baseTextDirection.intValue());
  }

  private void initDefaultValues() {
  	getDefaultValues().put(LABEL_FONT, new Font("Serif", Font.PLAIN, 12));
  	getDefaultValues().put(FOREGROUND, Color.black);
  	// The default width matches the default stroke width of 3. On a fresh style,
  	// setStrokeWidth(3.0f) changes nothing.
  	getDefaultValues().put(STROKE_WIDTH, new Float(3.0f));
  	getDefaultValues().put(LABEL_STROKE, new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
    getDefaultValues().put(DRAW_OUTLINE, Boolean.TRUE);
    getDefaultValues().put(OUTLINE_COLOR, Color.white);
    getDefaultValues().put(LABELLING_SMALL_AREAS, Boolean.TRUE);
    getDefaultValues().put(FOLLOW_PATH, Boolean.TRUE);
    getDefaultValues().put(DRAW_CENTERED, Boolean.FALSE);
  	getDefaultValues().put("visibleIn3DView", Boolean.FALSE);
    getDefaultValues().put("thinClientBackground", Boolean.FALSE);
    getDefaultValues().put(ALLOW_POINT_OVERLAP, Boolean.TRUE);
    getDefaultValues().put(BASE_TEXT_DIRECTION, 513);
  }
  
  /**
   * Returns the font used to display the label.
   * @return The font specified by the attribute <code>labelFont</code>.
   */
  public Font getLabelFont() {
      // true means inherited and default values are included, so the result is set only if some
      // level supplies a font.
      return (Font)getAttribute(LABEL_FONT, true);
  }

  /**
   * Sets the font used to display the label.
   * @param font The font.
   */
  public void setLabelFont(Font font) {
      setAttribute(LABEL_FONT, font);
  }

  
  /**
   * Returns the color used to paint the label.
   * @return The foreground color.
   */
  public Color getForeground() {
      return (Color)getAttribute(FOREGROUND, true);
  }

  /**
   * Sets the color used to paint the label.
   * @param foreground The foreground color.
   */
  public void setForeground(Color foreground) {
      setAttribute(FOREGROUND, foreground);
  }

  /**
   * Returns the color used to paint the label's outline.
   * @return The color specified by the attribute <code>outlineColor</code>.
   */
  public Color getOutlineColor() {
      return (Color)getAttribute(OUTLINE_COLOR, true);
  }

  /**
   * Sets the color used to paint the label's outline.
   * Note that this attribute is taken into account only if
   * {@link #isDrawOutline} returns <code>true</code>.
   * @param outlineColor The color used as the value of the attribute <code>outlineColor</code>.
   */
  public void setOutlineColor(Color outlineColor) {
      setAttribute(OUTLINE_COLOR, outlineColor);
  }

  /**
   * Returns the pen used to paint the label's outline.
   * @return The pen specified by the attribute <code>labelStroke</code>.
   */
  public Stroke getLabelStroke() {
      return (Stroke)getAttribute(LABEL_STROKE, true);
  }

  /**
   * Sets the pen used to paint the label's outline.
   * Note that this attribute is taken into account only if
   * {@link #isDrawOutline} returns <code>true</code>.
   * @param labelStroke The pen used as the value of the attribute <code>labelStroke</code>.
   */
  public void setLabelStroke(Stroke labelStroke) {
      setAttribute(LABEL_STROKE, labelStroke);
  }
  
  /**
   * Returns <code>true</code> if the label's outline is drawn.
   */
  public boolean isDrawOutline() {
      return ((Boolean)getAttribute(DRAW_OUTLINE, true)).booleanValue();
  }
  
  /**
   * Determines whether the label's outline is drawn or not.
   * 
   * @param drawOutline When it is set to <code>true</code>, 
   * the label's outline is drawn.
   */
  public void setDrawOutline(boolean drawOutline) {
      setAttribute(DRAW_OUTLINE, drawOutline);
  }

  /**
   * Determines whether it is allowed to draw labels on small areas as well.
   * 
   * @param labellingSmallAreas When <code>labellingSmallAreas</code> is
   * <code>true</code> the algorithm is configured to label small areas as well.
   */
  public void setLabellingSmallAreas(boolean labellingSmallAreas) {
      setAttribute(LABELLING_SMALL_AREAS, labellingSmallAreas);
  }

  /**
   * Returns whether the label is drawn at the center of the path.
   * 
   * @see IlvMapLabelStyle#setDrawCentered(boolean)
   **/
  public boolean isDrawCentered() {
    return ((Boolean)getAttribute(DRAW_CENTERED, true)).booleanValue();
  }
  
  /**
   * Determines whether the label is drawn at the center of the polyline/polygon instead
   * of at its start point.
   * 
   * @param drawCentered When it is set to <code>true</code>, the label will be drawn at the center of the polyline/polygon.
   */
  public void setDrawCentered( boolean drawCentered) {
    setAttribute(DRAW_CENTERED, drawCentered);
  }
  
  /**
   * Returns whether it is allowed to draw labels on small areas as well.
   * 
   * @return true if labels are also drawn on small areas.
   */
  public boolean isLabellingSmallAreas() {
      return ((Boolean)getAttribute(LABELLING_SMALL_AREAS, true)).booleanValue();
  }
   
  /**
   * Determines whether the label's text follows the path.
   * @param followPath When <code>followPath</code> is set to <code>true</code>,
   * the label text follows the path when drawn.
   */
  public void setFollowPath(boolean followPath) {
      setAttribute(FOLLOW_PATH, followPath);
  }

  /**
   * Returns <code>true</code> if the text of the label follows the path.
   * @see IlvMapLabelStyle#setFollowPath 
   */
  public boolean isFollowPath() {
      return ((Boolean)getAttribute(FOLLOW_PATH, true)).booleanValue();
  }
  
  /**
   * Sets the width of the stroke used to draw the label's outline.
   * This also replaces the label stroke with a new stroke of that width.
   * Note that this attribute is taken into account only if
   * {@link #isDrawOutline} returns <code>true</code>.
   * @param strokeWidth The width of the stroke.
   */
  public void setStrokeWidth(float strokeWidth) {
    // Exact float comparison. Passing the current width keeps a stroke that was set through
    // setLabelStroke, even one of another width or kind.
    if (getStrokeWidth() == strokeWidth) {
      return; // nothing to do
    }
    setAttribute(STROKE_WIDTH, new Float(strokeWidth));
    // Cap and join are fixed here, so any custom cap, join or dash of the previous stroke is lost.
    setLabelStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
  }
  
  /**
   * Returns the width of the stroke used to draw the label's outline.
   * @return The value of the attribute <code>strokeWidth</code>.
   */
  public float getStrokeWidth() {
    return ((Float)getAttribute(STROKE_WIDTH, true)).floatValue();
  }

  /**
   * Determines if a label can be drawn on a point that is already occupied.
   * @param value Determines if a label can be drawn on a point that is already occupied.
   */
  public void setAllowPointOverlap(boolean value) {
    setAttribute(ALLOW_POINT_OVERLAP, value);
  }

  /**
   * Returns whether a label can be drawn on a point that is already occupied.
   * 
   * @return If a label can be drawn on a point that is already occupied.
   */
  public boolean isAllowPointOverlap() {
    return ((Boolean)getAttribute(ALLOW_POINT_OVERLAP, true)).booleanValue();
  }
  
  /**
   * Sets the base direction used to resolve bidirectional levels.
   */
  public void setBaseTextDirection(int baseTextDirection) {
    setAttribute(BASE_TEXT_DIRECTION, baseTextDirection);
  } 
  
  /**
   * Gets the base direction used to resolve bidirectional levels.
   */
  public int getBaseTextDirection() {
    return ((Integer)getAttribute(BASE_TEXT_DIRECTION, true)).intValue();
  }
}
