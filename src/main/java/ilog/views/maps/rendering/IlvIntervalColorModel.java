package ilog.views.maps.rendering;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * This class provides a multi-color color model that contains a limited number
 * of color regular interval rather than one continuous linear gradient between
 * two colors as in <code>IlvLinearGradientColorModel</code>.
 *
 * It applies linear interpolation in the interior of each interval.
 *
 * For instance, a color model that contains three intervals can contain these
 * intervals : ]Double.NEGATIVE_INFINITY, 0[, [0, 4000[, [4000,
 * Double.POSITIVE_INFINITY [. This color model will use linear interpolation
 * for each value inside an interval ; but for value outside of the intervals
 * described in this model, it will use the color of the last interval (or first
 * one), to determine the corresponding color.
 *
 *
 * Contrary to <code>java.awt.image.ComponentColorModel</code>, this color
 * model does not take into account any resolution issue : this color model has
 * been implemented as close as possible to the
 * <code>java.awt.image.ColorModel.getRGB(int)</code> def defines in java.awt.
 *
 */
public class IlvIntervalColorModel
    extends ColorModel
    implements IlvPersistentObject {

    /**
     * The array constructor enforces colors.length == limits.length + 2. Interval i, from 0 to
     * limits.length, blends colors[i] with colors[i + 1].
     */
    private Color[] colors;
    private short[] limits;

    /**
     * Test whether the specified Object is equal to this
     * <code>ColorModel</code>. This method checks that all the limit values
     * and the color table are identical in the specified
     * <code>ColorModel</code>.
     *
     * @param obj the <code>Object</code> to test for equality.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // The lengths are compared first so the element loops below cannot index past either
        // array.
        if (obj instanceof IlvIntervalColorModel) {
            IlvIntervalColorModel cm = (IlvIntervalColorModel) obj;
            int clen = colors.length;
            if (clen != cm.colors.length) {
                return false;
            }
            int llen = limits.length;
            if (llen != cm.limits.length) {
                return false;
            }

            int i;
            for (i = clen - 1; i >= 0; i--) {
                if (!colors[i].equals(cm.colors[i])) {
                    return false;
                }
            }
            for (i = llen - 1; i >= 0; i--) {
                if (limits[i] != cm.limits[i]) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Returns the hash code for this IntervalColorModel.
     *
     * @return a hash code for this IntervalColorModel.
     */
    public int hashCode() {
        int returnValue =
            (colors.length % 65535)
                * (limits.length % 65535);
        int newValue = 0;
        for (int i = limits.length - 1; i >= 0; i--) {
            newValue = i * 123;
            returnValue = (returnValue & 0xaffffff) + newValue;
        }
        return newValue;
    }

    /**
     * Constructs a new <code>IlvIntervalColorModel</code> with a given set of
     * colors and limit values. It is suggested that the limit array be in
     * increasing order. However, it is not required.
     * @param colors The color set.
     * @param limits The limit values array. The number of colors must be
     *            limits.length + 2.
     */
    public IlvIntervalColorModel(Color[] colors, short[] limits) {
        // Declares 16-bit pixels, the same width as the short limit values.
        super(16);
        // A null colors or limits array fails here with a NullPointerException. The +2 rule keeps
        // colors[interval + 1] in range for the last interval, limits.length.
        if (colors.length != limits.length + 2) {
            throw new IllegalArgumentException(
                "The color array must have exactly two more elments than the "
                    + "limit array");
        }
        this.colors = colors;
        this.limits = limits;
    }

    /**
     * Constructs a new <code>IlvIntervalColorModel</code> from an
     * <code>IlvInputStream</code>.
     * @param stream The input stream.
     * @throws IlvReadFileException If there is a problem reading the model
     */
    public IlvIntervalColorModel(IlvInputStream stream)
        throws IlvReadFileException {
        // The length rule is not checked on this path. The stream must hold exactly limits.length
        // + 2 colors.
        super(16);
        colors = stream.readColorArray("colors");
        limits = stream.readShortArray("limits");
    }

    /**
     * Uses the same interval and interpolation as getRGB, applied to the alpha channel only.
     */
    public int getAlpha(int pixel) {
        int interval = findInterval(pixel);
        float alpha0 = colors[interval].getAlpha();
        float alpha1 = colors[interval + 1].getAlpha();

        float limit0;
        float limit1;
        if (interval == 0) {
            limit0 = Integer.MAX_VALUE;
            limit1 = limits[0];
        } else if (interval == limits.length) {
            limit0 = limits[limits.length - 1];
            limit1 = Integer.MIN_VALUE;
        } else {
            limit0 = limits[interval - 1];
            limit1 = limits[interval];
        }
        return (int) ((pixel - limit1) / (limit0 - limit1) * (alpha0 - alpha1) + alpha1);
    }

    public int getRed(int pixel) {
        int interval = findInterval(pixel);
        float red0 = colors[interval].getRed();
        float red1 = colors[interval + 1].getRed();

        float limit0;
        float limit1;
        if (interval == 0) {
            limit0 = Integer.MAX_VALUE;
            limit1 = limits[0];
        } else if (interval == limits.length) {
            limit0 = limits[limits.length - 1];
            limit1 = Integer.MIN_VALUE;
        } else {
            limit0 = limits[interval - 1];
            limit1 = limits[interval];
        }

        return (int) ((pixel - limit1) / (limit0 - limit1) * (red0 - red1) + red1);
    }

    public int getGreen(int pixel) {
        int interval = findInterval(pixel);
        float green0 = colors[interval].getGreen();
        float green1 = colors[interval + 1].getGreen();

        float limit0;
        float limit1;
        if (interval == 0) {
            limit0 = Integer.MAX_VALUE;
            limit1 = limits[0];
        } else if (interval == limits.length) {
            limit0 = limits[limits.length - 1];
            limit1 = Integer.MIN_VALUE;
        } else {
            limit0 = limits[interval - 1];
            limit1 = limits[interval];
        }
        return (int) ((pixel - limit1) / (limit0 - limit1) * (green0 - green1) + green1);
    }

    public int getBlue(int pixel) {
        int interval = findInterval(pixel);
        float blue0 = colors[interval].getBlue();
        float blue1 = colors[interval + 1].getBlue();

        float limit0;
        float limit1;
        if (interval == 0) {
            limit0 = Integer.MAX_VALUE;
            limit1 = limits[0];
        } else if (interval == limits.length) {
            limit0 = limits[limits.length - 1];
            limit1 = Integer.MIN_VALUE;
        } else {
            limit0 = limits[interval - 1];
            limit1 = limits[interval];
        }
        return (int) ((pixel - limit1) / (limit0 - limit1) * (blue0 - blue1) + blue1);
    }

    /**
     * The interpolation weight is quotient = (pixel - limit1) / (limit0 - limit1). With the
     * elevation model, pixel 2200 falls in interval 2 (limits 2500 and 2000), so quotient = 0.4.
     * Red is then 0.4 * (210 - 102) + 102 = 145, and blue is 0.4 * (210 - 39) + 39 = 107.
     */
    public int getRGB(int pixel) {
        int returnValue = 0;
        short[] tmpLimits = limits;
        Color[] tmpColors = colors;
        int interval = findInterval(pixel);
        Color color0 = tmpColors[interval];
        Color color1 = tmpColors[interval + 1];
        float blue0 = color0.getBlue();
        float blue1 = color1.getBlue();
        float green0 = color0.getGreen();
        float green1 = color1.getGreen();
        float red0 = color0.getRed();
        float red1 = color1.getRed();
        float alpha0 = color0.getAlpha();
        float alpha1 = color1.getAlpha();

        float limit0;
        float limit1;
        // The outer intervals use Integer.MAX_VALUE or Integer.MIN_VALUE as the far bound. The
        // quotient there stays close to 0 or 1. For example, pixel 5000 with first limit 4000
        // gives a quotient of about 0.0000005, so the result is essentially colors[1].
        if (interval == 0) {
            limit0 = Integer.MAX_VALUE;
            limit1 = tmpLimits[0];
        } else if (interval == limits.length) {
            limit0 = tmpLimits[tmpLimits.length - 1];
            limit1 = Integer.MIN_VALUE;
        } else {
            limit0 = tmpLimits[interval - 1];
            limit1 = tmpLimits[interval];
        }
        float quotient = (pixel - limit1) / (limit0 - limit1);

        int a = (int) (quotient * (alpha0 - alpha1) + alpha1);
        int r = (int) (quotient * (red0 - red1) + red1);
        int g = (int) (quotient * (green0 - green1) + green1);
        int b = (int) (quotient * (blue0 - blue1) + blue1);

        // With limits in decreasing order, the quotient lies in [0, 1], each channel stays within
        // 0..255, and the four shifted bytes do not overlap.
        a <<= 24;
        r <<= 16;
        g <<= 8;
        b <<= 0;
        returnValue = a | r | g | b;
        return returnValue;
    }

    // Private method to find which given color interval contains a
    // particular value.
    private final int findInterval(int value) {
        // Returns the first index whose limit is at or below the value, or limits.length if none
        // is. With the decreasing elevation limits, 3000 gives 1, 5000 gives 0 and -5000 gives 14.
        // An empty limits array always gives 0.
        short[] tmpLimits = limits;
        int l = tmpLimits.length;
        for (int i = 0; i < l; i++) {
            if (value >= tmpLimits[i]) {
                return i;
            }
        }
        return l;
    }

    /**
     * Returns the array of the interval color for this model.
     * @return The interval colors.
     */
    public Color[] getColors() {
        // The internal array is returned, so changes to it alter this model.
        return colors;
    }

    /**
     * Returns the limit values for this model.
     * @return The limit values.
     */
    public short[] getLimits() {
        // The internal array is returned, so changes to it alter this model.
        return limits;
    }

    /**
     * Returns the number of intervals for this model.
     * @return The number of intervals for this model.
     */
    public int getIntervalCount() {
        // One more interval than limits. The elevation model's 14 limits give 15 intervals.
        return limits.length + 1;
    }

    /**
     * Writes this into the specified stream.
     *
     * @param stream an <code>IlvOutputStream</code>.
     * @exception IOException if there is a problem writing the object.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("colors", colors);
        stream.write("limits", limits);
    }

    /* (non-Javadoc)
     * @see ilog.views.io.IlvPersistentObject#isPersistent()
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * Built on the first call to MakeElevationColorModel and then shared by every caller.
     */
    private static ColorModel elevationColorModel = null;

    /**
     * Returns a color model that defines a color scheme used for vertical
     * relief maps.
     *
     * The color mapping is done like this:
     *
     * // white { 255, 255, 255 }, // 4000 { 250, 250, 250 }, // 2500 {
     * 210, 210, 210 }, // 2000 { 102, 102, 39 }, // 1500 { 220, 115, 26 }, //
     * 1000 { 255, 205, 125 }, // 500
     *
     * // green { 20, 120, 20 }, { 60, 170, 60 }, { 50, 220, 50 }, { 85, 240, 85 },
     *
     * // yellow { 240, 240, 90 }, { 30, 235, 245 }, { 0, 150, 255 }, //
     * -1500
     *
     * // blue { 0, 0, 255 }, // -4000 { 0, 0, 100 }, // -4000 { 0, 0, 0 } //
     * &lt; -4000 };
     * @return The color model used for vertical relief maps.
     */
    public static ColorModel MakeElevationColorModel() {
        if (elevationColorModel == null) {
            Color[] colors = new Color[] {
            // white
            new Color(255, 255, 255), // 4000
                new Color(250, 250, 250), // 2500
                new Color(210, 210, 210), // 2000
                new Color(102, 102, 39), // 1500
                new Color(220, 115, 26), // 1000
                new Color(255, 205, 125), // 500

                // green
                new Color(20, 120, 20), new Color(60, 170, 60),
                new Color(50, 220, 50), new Color(85, 240, 85),

                // yellow
                new Color(240, 240, 90), new Color(30, 235, 245),
                new Color(0, 150, 255), // -1500

                // blue
                new Color(0, 0, 255), // -4000
                new Color(0, 0, 100), // -4000
                new Color(0, 0, 0) // < -4000
            };
            // 14 limits and 16 colors satisfy the +2 rule. The limits are decreasing, which is the
            // order findInterval assumes.
            short[] limits = new short[] { 4000, 2500, 2000, 1500, 1000, 500,
                200, 30, 15, 1, 0, -500, -1500, -4000 };
            elevationColorModel = new IlvIntervalColorModel(colors, limits);
        }
        return elevationColorModel;

    }
}
