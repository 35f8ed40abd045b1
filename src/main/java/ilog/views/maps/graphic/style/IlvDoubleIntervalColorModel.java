/*
 * Maps numeric values to ARGB colors by blending the two colors at the ends of an interval, where
 * the intervals are bounded by a descending array of limits. Every color query, whether for one
 * channel or a packed value, first calls findInterval to pick the interval. It then blends
 * colors[index] and colors[index + 1] by where the value sits between that interval's bounds. The
 * outermost intervals use Integer.MAX_VALUE and Integer.MIN_VALUE as their open bounds. The colors
 * and limits are persisted through write and the stream constructor, and an ICU number format for
 * the current locale formats and parses integer values.
 */
package ilog.views.maps.graphic.style;

import com.ibm.icu.text.NumberFormat;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.attribute.IlvBooleanAttribute;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.beans.editor.IlvColorIntervalLimitFormat;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvICUNumberFormatFactory;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.text.ParseException;

/**
 * A color model mapping values to a color by using intervals.
 */

public class IlvDoubleIntervalColorModel extends ColorModel
    implements IlvColorEncoder, IlvColorIntervalLimitFormat {

    /**
     * Two models are equal when their colors match pairwise under Color.equals and their limits
     * match under ==, so a NaN limit never matches and 0.0 matches -0.0; the number format is not
     * compared.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof IlvDoubleIntervalColorModel)) {
            return false;
        }
        IlvDoubleIntervalColorModel m = (IlvDoubleIntervalColorModel)o;
        if (colors.length != m.colors.length ||
            limits.length != m.limits.length) {
            return false;
        }
        for (int i = colors.length - 1; i >= 0; i--) {
            if (!colors[i].equals(m.colors[i])) {
                return false;
            }
        }
        for (int i = limits.length - 1; i >= 0; i--) {
            if (limits[i] != m.limits[i]) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int hash = (colors.length % 65535) * 
            (limits.length % 65535);
        int h = 0;
        for (int i = limits.length - 1; i >= 0; i--) {
            h = i * 123;
            hash = (hash & 0x0affffff) + h;
        }
        return h;
    }

    /**
     * Interval bounds, expected from highest to lowest because findInterval returns the first
     * limit the value reaches or exceeds; with limits {10, 0}, a value of 5 falls in interval 1.
     */
    private double[] limits;
    /**
     * Interval i blends colors[i] and colors[i + 1], so limits.length + 1 intervals need
     * limits.length + 2 colors.
     */
    private Color[] colors;
    /**
     * Built once per model with the locale that is current when the model is created.
     */
    private NumberFormat numberFormat = IlvICUNumberFormatFactory
                .getInstance(IlvLocaleUtil.getCurrentULocale());
 
    /**
     * The caller's arrays are kept as given, so later edits to them change this model; 16 is the
     * pixel bit count passed to ColorModel.
     */
    public IlvDoubleIntervalColorModel(Color[] colors, double[] limits){
        super(16);
        if (colors.length != limits.length + 2)
            throw new IllegalArgumentException(
                              "The color array must have exactly two more" +
                              " elements than the limit array");
        this.colors = colors;
        this.limits = limits;
    }

    public IlvDoubleIntervalColorModel(IlvInputStream stream) 
        throws IlvReadFileException {
        super(16);
        // Reads the arrays under the same "colors" and "limits" names that write stores them with,
        // so output from write can be rebuilt here.
        colors = stream.readColorArray("colors");
        limits = stream.readDoubleArray("limits");
    }

    /**
     * The pixel value itself is treated as the data value: with limits {10, 0} and value 5,
     * findInterval gives 1, the bounds are 10 and 0, frac is 0.5, and alpha lands halfway between
     * colors[1] and colors[2].
     */
    public int getAlpha(int anInt){
        int index = findInterval(anInt);
        double begin = colors[index].getAlpha();
        double end = colors[index + 1].getAlpha();
        double lim1;
        double lim2;
        // Index 0 is the open top interval, bounded above by Integer.MAX_VALUE, so values just
        // above limits[0] take nearly the color of colors[1].
        if (index == 0) {
            lim1 = Integer.MAX_VALUE;
            lim2 = limits[0];
        }
        else if (index == limits.length) {
            lim1 = limits[limits.length - 1];
            lim2 = Integer.MIN_VALUE;
        }
        else {
            lim1 = limits[index - 1];
            lim2 = limits[index];
        }
        // frac is 0 at the lower bound, which gives colors[index + 1], and 1 at the upper bound,
        // which gives colors[index]; the int cast truncates toward zero.
        double frac = ((double)anInt - lim2) / (lim1 - lim2);
        return (int)(frac * (begin - end) + end);
    }
    /**
     * Same interval choice and interpolation as getAlpha, applied to the red channel.
     */
    public int getRed(int anInt){
        int index = findInterval(anInt);
        double begin = colors[index].getRed();
        double end = colors[index + 1].getRed();
        double lim1;
        double lim2;
        if (index == 0) {
            lim1 = Integer.MAX_VALUE;
            lim2 = limits[0];
        }
        else if (index == limits.length) {
            lim1 = limits[limits.length - 1];
            lim2 = Integer.MIN_VALUE;
        }
        else {
            lim1 = limits[index - 1];
            lim2 = limits[index];
        }
        double frac = ((double)anInt - lim2) / (lim1 - lim2);
        return (int)(frac * (begin - end) + end);
    }
    /**
     * Same interpolation as getAlpha, applied to the green channel.
     */
    public int getGreen(int anInt){
        int index = findInterval(anInt);
        double begin = colors[index].getGreen();
        double end = colors[index + 1].getGreen();
        double lim1;
        double lim2;
        if (index == 0) {
            lim1 = Integer.MAX_VALUE;
            lim2 = limits[0];
        }
        else if (index == limits.length) {
            lim1 = limits[limits.length - 1];
            lim2 = Integer.MIN_VALUE;
        }
        else {
            lim1 = limits[index - 1];
            lim2 = limits[index];
        }
        double frac = ((double)anInt - lim2) / (lim1 - lim2);
        return (int)(frac * (begin - end) + end);
    }
    /**
     * Same interpolation as getAlpha, applied to the blue channel.
     */
    public int getBlue(int anInt){
        int index = findInterval(anInt);
        double begin = colors[index].getBlue();
        double end = colors[index + 1].getBlue();
        double lim1;
        double lim2;
        if (index == 0) {
            lim1 = Integer.MAX_VALUE;
            lim2 = limits[0];
        }
        else if (index == limits.length) {
            lim1 = limits[limits.length - 1];
            lim2 = Integer.MIN_VALUE;
        }
        else {
            lim1 = limits[index - 1];
            lim2 = limits[index];
        }
        double frac = ((double)anInt - lim2) / (lim1 - lim2);
        return (int)(frac * (begin - end) + end);
    }
    public int getRGB(int anInt){
        // Widens the pixel value to double and returns computeRGB's packed ARGB result.
        return computeRGB((double)anInt);
    }

    /**
     * Gets the RGB color for the specified value.
     * @param value
     *   The value, as an <code>IlvDoubleAttribute</code>, an
     *   <code>IlvIntegerAttribute</code>, an <code>IlvBooleanAttribute</code>
     *   or a <code>java.lang.Number</code>.
     * @return The corresponding RGB color (computed by interpolation in the
     *         intervals).
     */
    public int getValueRGB(Object value) {
        // A null or unrecognized value becomes NaN, which falls past every limit; the int cast of
        // NaN is 0 in each channel, so the result is 0.
        return computeRGB(convertToDouble(value));
    }

    /**
     * The three attribute types are matched by exact class, so their subclasses are read only if
     * they are also Numbers; true maps to 1, false maps to 0, and null or any other type gives
     * NaN.
     */
    public static double convertToDouble(Object value) {
        double dValue = Double.NaN;
        if (value == null) return dValue;
        Class type = value.getClass();
        if (type == IlvDoubleAttribute.class) {
            dValue = ((IlvDoubleAttribute)value).getValue();
        } else if (type == IlvIntegerAttribute.class) {
            dValue = ((IlvIntegerAttribute)value).getValue();
        } else if (type == IlvBooleanAttribute.class) {
            dValue = ((IlvBooleanAttribute)value).getValue().
                booleanValue() ? 1. : 0.;
        } else if (value instanceof Number) {
            dValue = ((Number)value).doubleValue();
        }
        return dValue;
    }

    /**
     * Uses the same interval choice and interpolation as the per-channel getters, but runs it once
     * on a double value for all four channels.
     */
    private int computeRGB(double anInt) {
        double[] dv = limits;
        Color lut[] = colors;
        int index = findInterval(anInt);
        Color color1 = lut[index], color2 = lut[index+1];        
	double blue1 = color1.getBlue();
        double blue2 = color2.getBlue();
	double green1 = color1.getGreen();
        double green2 = color2.getGreen();
	double red1 = color1.getRed();
        double red2 = color2.getRed();
	double alpha1 = color1.getAlpha();
        double alpha2 = color2.getAlpha();

        double lim1, lim2;
        if (index == 0) {
            lim1 = Integer.MAX_VALUE;
            lim2 = dv[0];
        }
        else if (index == dv.length) {
            lim1 = dv[dv.length - 1];
            lim2 = Integer.MIN_VALUE;
        }
        else {
            lim1 = dv[index - 1];
            lim2 = dv[index];
        }
        double frac = (anInt - lim2) / (lim1 - lim2);

	// Packs alpha into bits 24 to 31, then red, green and blue below it; each channel is truncated
	// to int before it is shifted.
	return (((int)(frac * (alpha1 - alpha2) + alpha2) << 24) |
		((int)(frac * (red1 - red2) + red2) << 16) |
		((int)(frac * (green1 - green2) + green2) << 8) |
		((int)(frac * (blue1 - blue2) + blue2) << 0) );
    }
    /**
     * Linear scan from the highest limit: with limits {10, 0}, both 12 and 10 give 0, 5 gives 1,
     * -3 gives 2, and NaN gives limits.length because every comparison fails.
     */
    private final int findInterval(double value) {
        double[] dv = limits;
        int length = dv.length;
	for ( int i = 0; i < length; i ++ ) {
	    if ( value >= dv[ i ] ) {
                return i;
            }
	}
	return length; 
    }

    public Color[] getColors()
    {
        // Returns the internal array itself, so edits to it change the model.
        return colors;
    }

    public double[] getLimits()
    {
        return limits;
    }

    public int getIntervalCount()
    {
        // There is one more interval than there are limits: two limits give three intervals, one
        // above, one between and one below.
        return limits.length + 1;
    }

    public void write(IlvOutputStream stream) throws IOException
    {
        // The names used here must match the ones the stream constructor reads.
        stream.write("colors", colors);
        stream.write("limits", limits);
    }

    public boolean isPersistent()
    {
        return true;
    }

    /**
     * Creates a new color model with the two specified limits and
     * default colors.
     */
    public IlvDoubleIntervalColorModel(double cieneg, double ciepos) {
        // Passes 32 as the pixel bit count. With cieneg 0 and ciepos 100, the limits become {100,
        // 0}, and a value of 25 lands in interval 1 with frac 0.25, so red is 0.25 * (0 - 255) +
        // 255, truncated to 191.
        super(32);
        this.limits = makeLimits(cieneg, ciepos);
        this.colors = defaultColors();
    }

    /**
     * Creates the limits, highest first.
     */
    private static double[] makeLimits(double min, double max) {
        // Max goes first because findInterval scans the limits in descending order.
        double[] cpsLimits = new double[2];
        cpsLimits[0] = max;
        cpsLimits[1] = min;
        return cpsLimits;
    }

    /**
     * Creates the default colors: black, black, white, black.
     */
    private Color[] defaultColors() {
        // With limits from makeLimits, values above max stay black, values between the limits
        // blend from black at max to white at min, and values below min fade from white back
        // toward black.
        Color[] cpsColors = new Color[4];
        cpsColors[0] = Color.black;
        cpsColors[1] = Color.black;
        cpsColors[2] = Color.white;
        cpsColors[3] = Color.black;
        return cpsColors;
    }

    public boolean allowLimitChange() {
            return true;
    }

    public String format(int value) {
        return numberFormat.format(value);
    }

    public int parse(String str) {
        // Text that cannot be parsed prints a stack trace and yields 0, the same as a parsed zero;
        // intValue truncates any fraction.
        try {
            return numberFormat.parse(str).intValue();
        } catch (ParseException e) {
            e.printStackTrace();
            return 0;
        }
    }

}
