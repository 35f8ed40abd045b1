package ilog.views.maps.rendering;

import ilog.views.IlvToolkit;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;

/**
 * The class that controls the way labels are rendered.
 * A text style holds the following attributes:
 * <ul><li>alignment</li>
 * <li>attachment</li>
 * <li>baseTextDirection</li>
 * <li>antialiasing: Defines if the text is drawn antialiased or not.</li>
 * <li>scale: This scale is used to compute the size of the text at which it is
 * rendered in maps.</li>
 * <li>Font: The font that is used to draw text strings.</li>
 * <li>fillPaint: The paint that is used to draw the characters.</li>
 * <li>strokePaint: The paint that is used to draw the text outline.</li>
 * <li>framePaint: The paint that is used to draw the text frame.</li>
 * <li>backgroundPaint: The paint that is used to draw the text background.</li>
 * <li>angle: The angle at which the text is drawn, in radians.</li>
 * <li>interline: The space between two adjacent lines in a multiple line text.</li>
 * <li>maximumHeight: The maximum height of the label to be drawn.</li>
 * <li>minimumHeight: The minimum height of the label to be drawn.</li>
 * <li>innerMargin: The space around the text when a frame is drawn.</li>
 * </ul>
 */
public class IlvMapTextRenderingStyle extends IlvMapRenderingStyle{
    /**
     * Unset paints stay null. Only the fill has a non-null default, but a stream without a fill
     * entry leaves it null, not black.
     */
    private Paint backgroundPaint = null;
    private Paint strokePaint = null;
    private Paint fillPaint = Color.black;
    private Paint framePaint = null;
    /**
     * These defaults hold for the no-argument constructor. The stream constructor overwrites every
     * field except the angle, and keeps the initial text direction when that field is absent.
     */
    private int alignment = 2;
    private float interline = 1.0f;
    private Font font = IlvToolkit.defaultFont;
    private int attachment = 16;
    private boolean antialiasing;
    /**
     * Default scale used by getScaleFactor; the worked example there uses this value.
     */
    private float scale = 1.0e-6f;
    /**
     * A maximum of Integer.MAX_VALUE and a minimum of 0 leave the height range open.
     */
    private int maximumHeight = Integer.MAX_VALUE;
    private int minimumHeight = 0;
    private int innerMargin = 0;
    private int baseTextDirection = 513;
    private double angle;
    public IlvMapTextRenderingStyle(){}
    /**
     * The four paints are optional, and a missing paint field becomes null. The fields read after
     * them are required: a missing one is not caught here and ends the read. The text direction is
     * optional.
     */
    public IlvMapTextRenderingStyle(IlvInputStream stream)
        throws IlvReadFileException{
        try{
            backgroundPaint = IlvMapGraphicUtility.ReadPaint("background", stream);
        }catch(IlvFieldNotFoundException exc){
            backgroundPaint = null;
        }

        try{
            strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", stream);
        }catch(IlvFieldNotFoundException exc){
            strokePaint = null;
        }

        try{
            fillPaint =
                IlvMapGraphicUtility.ReadPaint("fill", stream);
        }catch(IlvFieldNotFoundException exc){
            fillPaint = null;
        }

        try{
            framePaint = IlvMapGraphicUtility.ReadPaint("frame", stream);
        }catch(IlvFieldNotFoundException exc){
            framePaint = null;
        }

        alignment = stream.readInt("alignment");
        interline = stream.readFloat("interline");
        font = stream.readFont("font");
        attachment = stream.readInt("attachment");
        antialiasing = stream.readBoolean("antialiasing");
        scale = stream.readFloat("scale");
        maximumHeight = stream.readInt("maximumHeight");
        minimumHeight = stream.readInt("minimumHeight");
        innerMargin = stream.readInt("innerMargin");
        try{
            // An absent field keeps the initial value, which write leaves out, so the default
            // survives a round trip.
            baseTextDirection = stream.readInt("textDirection");
        }catch(IlvFieldNotFoundException exc){
        }

    }

    /**
     * Mirrors the reading constructor. Null paints are skipped and read back as null, and the text
     * direction is written only when it differs from its initial value. The angle is neither
     * written nor read.
     */
    public void write(IlvOutputStream stream)
        throws IOException{
        if(backgroundPaint != null)
            IlvMapGraphicUtility.WritePaint("background", stream, backgroundPaint);

        if(strokePaint != null)
            IlvMapGraphicUtility.WritePaint("stroke", stream, strokePaint);

        if(fillPaint != null)
            IlvMapGraphicUtility.WritePaint("fill", stream, fillPaint);

        if(framePaint != null)
            IlvMapGraphicUtility.WritePaint("frame", stream, framePaint);

        stream.write("alignment", alignment);
        stream.write("interline", interline);
        stream.write("font", font);
        stream.write("attachment", attachment);
        stream.write("antialiasing", antialiasing);
        stream.write("scale", scale);
        stream.write("maximumHeight", maximumHeight);
        stream.write("minimumHeight", minimumHeight);
        stream.write("innerMargin", innerMargin);
        if (baseTextDirection != 513)
            stream.write("textDirection", baseTextDirection);
    }

    /**
     * Sets the label background paint.
     * @param backgroundPaint The paint that is used for painting the background
     * of a label.
     */
    public void setBackgroundPaint(Paint backgroundPaint){
        this.backgroundPaint = backgroundPaint;
    }

    /**
     * Returns the paint that will be used to paint the background of a label.
     * @return The paint that is used for painting the background of a label.
     */
    public Paint getBackgroundPaint(){
        return backgroundPaint;
    }

    /**
     * Sets the paint that is used to paint the inside of a text string.
     * @param fillPaint The paint that is used for painting the inside of a
     * text string.
     */
    public void setFillPaint(Paint fillPaint){
        this.fillPaint = fillPaint;
    }

    /**
     * Returns the paint that will be used to paint the inside of a text string.
     * @return The paint that is used for painting the inside of a label.
     */
    public Paint getFillPaint(){
        return fillPaint;
    }

    /**
     * Sets the paint that is used to stroke a text string.
     * @param strokePaint The paint that is used for stroking a text string.
     */
    public void setStrokePaint(Paint strokePaint){
        this.strokePaint = strokePaint;
    }

    /**
     * Returns the paint that will be used to paint the stroke of a text string.
     * @return The paint that is used for painting the stroke of a label.
     */
    public Paint getStrokePaint(){
        return strokePaint;
    }

    /**
     * Sets the paint that is used to paint the label frame.
     * @param framePaint the paint that is used to paint the label frame.
     */
    public void setFramePaint(Paint framePaint){
        this.framePaint = framePaint;
    }

    /**
     * Returns the paint that will be used to paint the label frame.
     * @return the paint that is used to paint the label frame.
     */
    public Paint getFramePaint(){
        return framePaint;
    }

    /**
     * Sets the alignment.
     * @param alignment the alignment
     * @see #getAlignment
     */
    public void setAlignment(int alignment){
        this.alignment = alignment;
    }

    /**
     * Returns the alignment.
     * @return the alignment
     * @see #setAlignment
     */
    public int getAlignment(){
        return alignment;
    }

    /**
     * Sets the Font.
     * @param font the text Font
     * @see #getFont
     */
    public void setFont(Font font){
        this.font = font;
    }

    /**
     * Returns the font.
     * @return the font.
     * @see #setFont
     */
    public Font getFont(){
        return font;
    }

    /**
     * Sets the interline.
     * @param interline the interline
     * @see #getInterline
     */
    public void setInterline(float interline){
        this.interline = interline;
    }

    /**
     * Returns the interline.
     * @return the interline.
     * @see #setInterline
     */
    public float getInterline(){
        return interline;
    }

    /**
     * Sets the attachment of the label.
     * @param attachment the desired attachment
     * @see #getAttachment
     */
    public void setAttachment(int attachment){
        this.attachment = attachment;
    }

    /**
     * Returns the attachment of the label.
     * @return the attachment.
     * @see #setAttachment
     */
    public int getAttachment(){
        return attachment;
    }

    /**
     * Sets the maximum label height.
     * @see #getMaximumHeight
     */
    public void setMaximumHeight(int maximumHeight){
        this.maximumHeight = maximumHeight;
    }

    /**
     * Returns the maximum label height.
     * @return the maximum height.
     * @see #setMaximumHeight
     */
    public int getMaximumHeight(){
        return maximumHeight;
    }

    /**
     * Sets the minimum label height.
     * @see #getMinimumHeight
     */
    public void setMinimumHeight(int minimumHeight){
        this.minimumHeight = minimumHeight;
    }

    /**
     * Returns the minimum label height.
     * @return the minimum height.
     * @see #setMinimumHeight
     */
    public int getMinimumHeight(){
        return minimumHeight;
    }

    /**
     * Sets the text scale which controls how large the text appears on the
     * screen. A scale that is not positive gives a scale factor of 1.0.
     * @param scale The text scale to be set in this style.
     */
    public void setScale(float scale){
        // Stored as given. Zero and negative values are accepted and turned into a factor of 1.0
        // by getScaleFactor.
        this.scale = scale;
    }

    /**
     * Returns the scale value that is used for rendering the text.
     * @return The text scale to be applied on the map.
     * @see #setScale
     */
    public float getScale(){
        return scale;
    }

    /**
     * Returns the factor that should be applied to the text size, width and 
     * height in the map measurement unit. A factor of 1.0 is returned if the
     * scale is not positive, if the coordinate system is null or if it has no
     * linear unit.
     * @param coordinateSystem the coordinate system used for the scale factor
     */
    public double getScaleFactor(IlvCoordinateSystem coordinateSystem){
        // This check comes first because scale is the divisor below. Zero would divide by zero,
        // and a negative value would flip the sign.
        if (scale <= 0){
            return 1.0;
        }
        // Without a coordinate system or a linear unit, the size cannot be expressed in map units.
        if (coordinateSystem == null){
            return 1.0;
        }
        IlvLinearUnit mu =
            IlvProjectionUtil.GetLinearUnit(coordinateSystem);

        if (mu == null){
            return 1.0;
        }
        // size of a typographic point in meters
        double point = 0.00035277777777777776;
        // This is the ground length of one typographic point at this scale, in map units. For
        // example, the default scale 1e-6 with a metre unit gives 0.000352778 / 1e-6 = 352.78. The
        // next step multiplies by the point size in millimetres over the screen pixel size. With
        // 0.25 mm pixels that is 0.35278 / 0.25 ≈ 1.411, giving about 497.8.
        double meterToMapUnit = mu.fromMeters(point / scale);

        // Base text scale factor:
        meterToMapUnit *=
            (1000 * point) / IlvScaleController.GetScreenPixelSizeMM();
        return meterToMapUnit;
    }

    /**
     * Sets the antialiasing flag.
     * @param antialiasing true if the text should be drawn antialiased, false
     * otherwise.
     */
    public void setAntialiasing(boolean antialiasing){
        this.antialiasing = antialiasing;
    }

    /**
     * Returns the antialiasing flag.
     * @return true if the text should be drawn antialiased, false otherwise.
     */
    public boolean isAntialiasing(){
        return antialiasing;
    }

    /**
     * Returns the inner margin, which is the space around the text when a framed
     * text is drawn.
     * @return the inner margin.
     */
    public int getInnerMargin(){
        return innerMargin;
    }
    /**
     * Sets the inner margin, which is the space around the text when a framed
     * text is drawn.
     * @param innerMargin the inner margin.
     */
    public void setInnerMargin(int innerMargin){
        this.innerMargin = innerMargin;
    }

       /**
     * Sets the angle at which the text is drawn.
     * @param angle the angle in radians.
     */
    public void setAngle(double angle){
        this.angle = angle;
    }

    /**
     * Returns the angle at which the text is drawn.
     * @return the angle in radians.
     */
    public double getAngle(){
        return angle;
    }

    /**
     * Sets the base text direction.
     * @param baseTextDirection the base text direction.
     */
    public void setBaseTextDirection(int baseTextDirection){
        this.baseTextDirection = baseTextDirection;
    }

    /**
     * Returns the base text direction.
     * @return the base text direction.
     */
    public int getBaseTextDirection(){
        return baseTextDirection;
    }
}
