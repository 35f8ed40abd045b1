package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;

/**
 * A map style for text. Each text attribute is stored under one of the
 * property keys declared in this class.
 */
public class IlvMapTextStyle
    extends IlvMapStyle
{

    /**
     * The type of the foreground property.
     */
    static final public String FOREGROUND = "foreground";
    /**
     * The type of the antialiasing property.
     */
    static final public String ANTIALIASING = "antialiasing";
    /**
     * The type of the attachment property.
     */
    static final public String ATTACHMENT = "attachment";
    /**
     * The type of the fillPaint property.
     */
    static final public String FILL_PAINT = "fillPaint";
    /**
     * The type of the font property.
     */
    static final public String FONT = "font";
    /**
     * The type of the framePaint property.
     */
    static final public String FRAME_PAINT = "framePaint";
    /**
     * The type of the innerMargin property.
     */
    static final public String INNER_MARGIN = "innerMargin";
    /**
     * The type of the interline property.
     */
    static final public String INTERLINE = "interline";
    /**
     * The type of the maximumHeight property.
     */
    static final public String MAXIMUM_HEIGHT = "maximumHeight";
    /**
     * The type of the maximumLineHeight property.
     */
    static final public String MAXIMUM_LINE_HEIGHT = "maximumLineHeight";
    /**
     * The type of the minimumHeight property.
     */
    static final public String MINIMUM_HEIGHT = "minimumHeight";
    /**
     * The type of the strokePaint property.
     */
    static final public String STROKE_PAINT = "strokePaint";
    /**
     * The type of the angle property.
     */
    static final public String ANGLE = "angle";
    /**
     * The type of the backgroundPaint property.
     */
    static final public String BACKGROUND_PAINT = "backgroundPaint";
    /**
     * The type of the alignment property.
     */
    static final public String ALIGNMENT = "alignment";
    /**
     * The type of the fit-to-rectangle property.
     */
    static final public String FITTORECT = "fit";
    /**
     * The base text direction property.
     */
    static final public String BASE_TEXT_DIRECTION = "baseTextDirection";

    /**
     * Defaults are stored per key; keys left out here (foreground, frame, stroke and background
     * paint) have no default. Each value's boxed type must match the cast in its getter:
     * alignment, attachment, the heights and base text direction are Integer, margin and interline
     * Float, angle Double, the flags Boolean. A Double stored for INNER_MARGIN, for example, would
     * make getInnerMargin throw ClassCastException.
     */
    private void initDefaultValues() {
        getDefaultValues().put(ALIGNMENT, new Integer(2));
        getDefaultValues().put(FILL_PAINT, Color.black);
        getDefaultValues().put(ANTIALIASING, Boolean.TRUE);
        getDefaultValues().put(ATTACHMENT, new Integer(16));
        getDefaultValues().put(INNER_MARGIN, new Float(0));
        // Integer.MAX_VALUE leaves the maximum height with no practical limit until one is set.
        getDefaultValues().put(MAXIMUM_HEIGHT, new Integer(Integer.MAX_VALUE));
        getDefaultValues().put(MAXIMUM_LINE_HEIGHT, new Integer(Integer.MAX_VALUE));
        getDefaultValues().put(MINIMUM_HEIGHT, new Integer(0));
        getDefaultValues().put(ANGLE, new Double(0));
        getDefaultValues().put(INTERLINE, new Float(1));
        getDefaultValues().put(FONT, new Font("Dialog", Font.PLAIN, 12));
        getDefaultValues().put(FITTORECT, Boolean.TRUE);
        // Autoboxed to Integer, the type getBaseTextDirection casts to.
        getDefaultValues().put(BASE_TEXT_DIRECTION, 513);
    }
    /**
     * Creates a new default <code>IlvMapTextStyle</code>.
     */
    public IlvMapTextStyle() {
        super();
        initDefaultValues();
    }
    /**
     * Constructs a text style object by reading field values from an input
     * stream. <p> This constructor knows how to read the standard style fields.
     * If your style contains more fields, and you want them to be read, you
     * should use this constructor and read the additional fields explicitly.
     *
     * @throws ilog.views.io.IlvReadFileException If the reading process fails.
     */
    public IlvMapTextStyle(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        // Defaults go in after the superclass has read its own fields and before this class reads
        // any; a field absent from the stream then falls back to its default.
        initDefaultValues();

        // Each field is read in its own try block, so a missing field only skips its own setter
        // and the remaining fields are still read. Any other IlvReadFileException still ends the
        // constructor.
        try {
            setForeground(stream.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAntialiasing(stream.readBoolean(ANTIALIASING));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAttachment(stream.readInt(ATTACHMENT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setFillPaint(IlvMapUtil.readPaint(stream, FILL_PAINT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setFont(stream.readFont(FONT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setFramePaint(IlvMapUtil.readPaint(stream, FRAME_PAINT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setInnerMargin(stream.readFloat(INNER_MARGIN));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setInterline(stream.readFloat(INTERLINE));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setMaximumHeight(stream.readInt(MAXIMUM_HEIGHT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setMaximumLineHeight(stream.readInt(MAXIMUM_LINE_HEIGHT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setMinimumHeight(stream.readInt(MINIMUM_HEIGHT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setStrokePaint(IlvMapUtil.readPaint(stream, STROKE_PAINT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAngle(stream.readDouble(ANGLE));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setBackgroundPaint(IlvMapUtil.readPaint(stream, BACKGROUND_PAINT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setAlignment(stream.readInt(ALIGNMENT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setFitToRect(stream.readBoolean(FITTORECT));
        } catch (IlvFieldNotFoundException e) {}
        try {
            setBaseTextDirection(stream.readInt(BASE_TEXT_DIRECTION));
        } catch (IlvFieldNotFoundException e) {}
    }

    /**
     * Writes this style object to an output stream. <p> This method knows how
     * to write the standard style fields. If your style contains more fields,
     * and you want them to be written, you should use this method to write the
     * standard fields explicitly and write the additional fields explicitly too.
     *
     * @throws java.io.IOException If the writing process fails.
     */
    public void write(IlvOutputStream stream) throws IOException {
        // The superclass fields are written first, mirroring the superclass read at the start of
        // the stream constructor.
        super.write(stream);
        // The getAttribute(..., false) lookup is the same one used by the copy constructor and
        // equals. A null result writes nothing for that key, and reading the stream back then
        // leaves the default in place.
        Color foreground = (Color)getAttribute(FOREGROUND, false);
        if (foreground != null)
            stream.write(FOREGROUND, foreground);

        Boolean antialiasing = (Boolean)getAttribute(ANTIALIASING, false);
        if (antialiasing != null)
            stream.write(ANTIALIASING, antialiasing.booleanValue());

        Integer attachment = (Integer)getAttribute(ATTACHMENT, false);
        if (attachment != null)
            stream.write(ATTACHMENT, attachment.intValue());

        Paint fillPaint = (Paint)getAttribute(FILL_PAINT, false);
        if (fillPaint != null)
            IlvMapUtil.writePaint(stream, fillPaint, FILL_PAINT);

        Font font = (Font)getAttribute(FONT, false);
        if (font != null)
            stream.write(FONT, font);

        Paint framePaint = (Paint)getAttribute(FRAME_PAINT, false);
        if (framePaint != null)
            IlvMapUtil.writePaint(stream, framePaint, FRAME_PAINT);

        Float innerMargin = (Float)getAttribute(INNER_MARGIN, false);
        if (innerMargin != null)
            stream.write(INNER_MARGIN, innerMargin.floatValue());

        Float interline = (Float)getAttribute(INTERLINE, false);
        if (interline != null)
            stream.write(INTERLINE, interline.floatValue());

        Integer maximumHeight = (Integer)getAttribute(MAXIMUM_HEIGHT, false);
        if (maximumHeight != null)
            stream.write(MAXIMUM_HEIGHT, maximumHeight.intValue());

        Integer maximumLineHeight = (Integer)getAttribute(MAXIMUM_LINE_HEIGHT, false);
        if (maximumLineHeight != null)
            stream.write(MAXIMUM_LINE_HEIGHT, maximumLineHeight.intValue());

        Integer minimumHeight = (Integer)getAttribute(MINIMUM_HEIGHT, false);
        if (minimumHeight != null)
            stream.write(MINIMUM_HEIGHT, minimumHeight.intValue());
        
        Paint strokePaint = (Paint)getAttribute(STROKE_PAINT, false);
        if (strokePaint != null)
            IlvMapUtil.writePaint(stream, strokePaint, STROKE_PAINT);

        Double angle = (Double)getAttribute(ANGLE, false);
        if (angle != null)
            stream.write(ANGLE, angle.doubleValue());

        Paint backgroundPaint = (Paint)getAttribute(BACKGROUND_PAINT, false);
        if (backgroundPaint != null)
            IlvMapUtil.writePaint(stream, backgroundPaint, BACKGROUND_PAINT);

        Integer alignment = (Integer)getAttribute(ALIGNMENT, false);
        if (alignment != null)
            stream.write(ALIGNMENT, alignment.intValue());

        Boolean fitToRect = (Boolean)getAttribute(FITTORECT, false);
        if (fitToRect != null)
            stream.write(FITTORECT, fitToRect.booleanValue());

        Integer baseTextDirection = (Integer)getAttribute(BASE_TEXT_DIRECTION, false);
        if (baseTextDirection != null)
            stream.write(BASE_TEXT_DIRECTION, baseTextDirection.intValue());

    }

    /**
     * Used by the copy method. Creates a new style with the text attributes
     * of the given style.
     */
    public IlvMapTextStyle(IlvMapTextStyle source) {
        super(source);
        // Defaults are installed first, then the source's attributes are copied over them with the
        // same false lookup used by write.
        initDefaultValues();
        setAttribute(FOREGROUND, source.getAttribute(FOREGROUND, false));
        setAttribute(ALIGNMENT, source.getAttribute(ALIGNMENT, false));
        setAttribute(ANTIALIASING, source.getAttribute(ANTIALIASING, false));
        setAttribute(ATTACHMENT, source.getAttribute(ATTACHMENT, false));
        setAttribute(INNER_MARGIN, source.getAttribute(INNER_MARGIN, false));
        setAttribute(MAXIMUM_HEIGHT, source.getAttribute(MAXIMUM_HEIGHT, false));
        setAttribute(MAXIMUM_LINE_HEIGHT,
                     source.getAttribute(MAXIMUM_LINE_HEIGHT, false));
        setAttribute(MINIMUM_HEIGHT, source.getAttribute(MINIMUM_HEIGHT, false));
        setAttribute(ANGLE, source.getAttribute(ANGLE, false));
        setAttribute(INTERLINE, source.getAttribute(INTERLINE, false));
        setAttribute(FONT, source.getAttribute(FONT, false));
        setAttribute(FITTORECT, source.getAttribute(FITTORECT, false));
        for (String key : new String[] {FILL_PAINT, FRAME_PAINT, STROKE_PAINT, BACKGROUND_PAINT})
            setAttribute(key, source.getAttribute(key, false));
        setAttribute(BASE_TEXT_DIRECTION, source.getAttribute(BASE_TEXT_DIRECTION,
                                                              false));
    }

    /**
     * Clones the style.
     */
    public IlvMapStyle copy() {
        // Delegates to the copy constructor, so a copy carries exactly the attributes that
        // constructor copies.
        return new IlvMapTextStyle(this);
    }

    /**
     * Returns the hash code of this object, as computed by the superclass.
     * @return The hash code of this object.
     */
    public int hashCode() {
        // Overridden together with equals. Only the superclass's share of the state feeds the
        // hash.
        return super.hashCode();
    }

    /**
     * Test whether the style is equal to the given object.
     * @param obj The other style to be compared with this style.
     * @return <code>true</code> if obj is an IlvMapTextStyle equivalent to this
     * style; false otherwise.
     */
    public boolean equals(Object obj) {
        // The superclass check runs first, so its fields decide before any text attribute is
        // compared. The instanceof test after it rejects objects of other style classes.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof IlvMapTextStyle))
            return false;
        IlvMapTextStyle style = (IlvMapTextStyle)obj;
        // Compares the same keys the copy constructor copies, using the false lookup.
        if (!objectEquals(getAttribute(FOREGROUND, false),
                          style.getAttribute(FOREGROUND, false)))
            return false;
        if (!objectEquals(getAttribute(ALIGNMENT, false),
                          style.getAttribute(ALIGNMENT, false)))
            return false;
        if (!objectEquals(getAttribute(ANTIALIASING, false),
                          style.getAttribute(ANTIALIASING, false)))
            return false;
        if (!objectEquals(getAttribute(ATTACHMENT, false),
                          style.getAttribute(ATTACHMENT, false)))
            return false;
        if (!objectEquals(getAttribute(INNER_MARGIN, false),
                          style.getAttribute(INNER_MARGIN, false)))
            return false;
        if (!objectEquals(getAttribute(MAXIMUM_HEIGHT, false),
                          style.getAttribute(MAXIMUM_HEIGHT, false)))
            return false;
        if (!objectEquals(getAttribute(MAXIMUM_LINE_HEIGHT, false),
                          style.getAttribute(MAXIMUM_LINE_HEIGHT, false)))
            return false;
        if (!objectEquals(getAttribute(MINIMUM_HEIGHT, false),
                          style.getAttribute(MINIMUM_HEIGHT, false)))
            return false;
        if (!objectEquals(getAttribute(ANGLE, false),
                          style.getAttribute(ANGLE, false)))
            return false;
        if (!objectEquals(getAttribute(INTERLINE, false),
                          style.getAttribute(INTERLINE, false)))
            return false;
        if (!objectEquals(getAttribute(FONT, false),
                          style.getAttribute(FONT, false)))
            return false;
        if (!objectEquals(getAttribute(FITTORECT, false),
                          style.getAttribute(FITTORECT, false)))
            return false;
        if (!objectEquals(getAttribute(BASE_TEXT_DIRECTION, false),
                          style.getAttribute(BASE_TEXT_DIRECTION, false)))
            return false;
        for (String key : new String[] {FILL_PAINT, FRAME_PAINT, STROKE_PAINT, BACKGROUND_PAINT})
            if (!objectEquals(getAttribute(key, false), style.getAttribute(key, false)))
                return false;
        return true;
    }

    /**
     * Returns the foreground color.
     */
    public Color getForeground() {
        // FOREGROUND has no default, so the true lookup here has nothing from initDefaultValues to
        // fall back on.
        return (Color)getAttribute(FOREGROUND, true);
    }
    /**
     * Sets the foreground color.
     */
    public void setForeground(Color foreground) {
        setAttribute(FOREGROUND, foreground);
    }

    /**
     * Returns the alignment point of the style.
     */
    public int getAlignment() {
        // Unboxes without a null check, so this getter, like the other int, float, double and
        // boolean getters, relies on its key having an entry in initDefaultValues.
        return ((Integer)getAttribute(ALIGNMENT, true)).intValue();
    }

    /**
     * Sets the alignment point of the style.
     */
    public void setAlignment(int alignment) {
        setAttribute(ALIGNMENT, new Integer(alignment));
    }

    /**
     * Set to <code>true</code> if the text should fit to the rectangle.
     */
    public void setFitToRect(boolean value) {
        // The boolean is autoboxed to Boolean, the type isFitToRect casts to.
        setAttribute(FITTORECT, value);
    }

    /**
     * Indicates if the text should fit the rectangle.
     */
    public boolean isFitToRect() {
        return ((Boolean)getAttribute(FITTORECT, true)).booleanValue();
    }
    /**
     * Returns the antialiasing flag of the style.
     */
    public boolean isAntialiasing() {
        return ((Boolean)getAttribute(ANTIALIASING, true)).booleanValue();
    }

    /**
     * Sets the antialiasing flag of the style.
     */
    public void setAntialiasing(boolean flag) {
        // Autoboxed to Boolean, matching the cast in isAntialiasing.
        setAttribute(ANTIALIASING, flag);
    }
    /**
     * Returns the attachment flag of the text style.
     */
    public int getAttachment() {
        return ((Integer)getAttribute(ATTACHMENT, true)).intValue();
    }

    /**
     * Sets the attachment flag of the text style.
     */
    public void setAttachment(int flag) {
        setAttribute(ATTACHMENT, new Integer(flag));
    }

    /**
     * Returns the fill paint.
     */
    public Paint getFillPaint() {
        return (Paint)getAttribute(FILL_PAINT, true);
    }

    /**
     * Sets the fill paint.
     */
    public void setFillPaint(Paint paint) {
        setAttribute(FILL_PAINT, paint);
    }
    /**
     * Returns the <code>Font</code> of the text.
     */
    public Font getFont() {
        return (Font)getAttribute(FONT, true);
    }

    /**
     * Sets the <code>Font</code> for the text.
     */
    public void setFont(Font font) {
        setAttribute(FONT, font);
    }

    /**
     * Returns the frame paint.
     */
    public Paint getFramePaint() {
        // Uses the false lookup and returns the object without unboxing. FRAME_PAINT has no
        // default.
        return (Paint)getAttribute(FRAME_PAINT, false);
    }

    /**
     * Sets the frame paint.
     */
    public void setFramePaint(Paint paint) {
        setAttribute(FRAME_PAINT, paint);
    }

    /**
     * Returns the inner margin.
     */
    public float getInnerMargin() {
        return ((Float)getAttribute(INNER_MARGIN, true)).floatValue();
    }

    /**
     * Sets the inner margin.
     */
    public void setInnerMargin(float margin) {
        setAttribute(INNER_MARGIN, new Float(margin));
    }

    /**
     * Returns the interline.
     */
    public float getInterline() {
        return ((Float)getAttribute(INTERLINE, true)).floatValue();
    }

    /**
     * Sets the interline.
     */
    public void setInterline(float interline) {
        setAttribute(INTERLINE, new Float(interline));
    }

    /**
     * Returns the maximum height.
     */
    public int getMaximumHeight() {
        return ((Integer)getAttribute(MAXIMUM_HEIGHT, true)).intValue();
    }

    /**
     * Sets the maximum height.
     */
    public void setMaximumHeight(int height) {
        setAttribute(MAXIMUM_HEIGHT, new Integer(height));
    }

    /**
     * Returns the maximum line height.
     */
    public int getMaximumLineHeight() {
        return ((Integer)getAttribute(MAXIMUM_LINE_HEIGHT, true)).intValue();
    }

    /**
     * Sets the maximum line height.
     */
    public void setMaximumLineHeight(int height) {
        setAttribute(MAXIMUM_LINE_HEIGHT, new Integer(height));
    }

    /**
     * Returns the minimum height of the style.
     */
    public int getMinimumHeight() {
        return ((Integer)getAttribute(MINIMUM_HEIGHT, true)).intValue();
    }

    /**
     * Sets the minimum height of the style.
     */
    public void setMinimumHeight(int height) {
        setAttribute(MINIMUM_HEIGHT, new Integer(height));
    }

    /**
     * Returns the stroke paint.
     */
    public Paint getStrokePaint() {
        // Uses the true lookup even though STROKE_PAINT has no default.
        return (Paint)getAttribute(STROKE_PAINT, true);
    }

    /**
     * Sets the stroke paint.
     */
    public void setStrokePaint(Paint paint) {
        setAttribute(STROKE_PAINT, paint);
    }

    /**
     * Returns the angle.
     */
    public double getAngle() {
        return ((Double)getAttribute(ANGLE, true)).doubleValue();
    }

    /**
     * Sets the angle.
     */
    public void setAngle(double angle) {
        setAttribute(ANGLE, new Double(angle));
    }

    /**
     * Returns the background paint.
     */
    public Paint getBackgroundPaint() {
        // Like getFramePaint: a false lookup on a key with no default, returned without unboxing.
        return (Paint)getAttribute(BACKGROUND_PAINT, false);
    }

    /**
     * Sets the background paint.
     */
    public void setBackgroundPaint(Paint paint) {
        setAttribute(BACKGROUND_PAINT, paint);
    }

    /**
     * Sets the base text direction of the style.
     */
    public void setBaseTextDirection(int direction) {
        // The int is autoboxed to Integer, matching the cast in getBaseTextDirection.
        setAttribute(BASE_TEXT_DIRECTION, direction);
    }

    /**
     * Returns the base direction for the text.
     */
    public int getBaseTextDirection() {
        return ((Integer)getAttribute(BASE_TEXT_DIRECTION, true)).intValue();
    }
}
