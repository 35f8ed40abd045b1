// Stand-in for the framework's bidirectional text helpers (ilog.views.util.text.IlvBidiUtil).
package ilog.views.util.text;

import ilog.views.IlvBidiGraphic;

import java.awt.ComponentOrientation;
import java.text.Bidi;

/**
 * Bidirectional text helpers. Base text directions: 513 inherited, 514 that of the component,
 * 516 left to right, 520 right to left; any other value takes the direction of the first strong
 * character of the text. Advanced bidi is off in the stand-in.
 */
public final class IlvBidiUtil
{
    private static final int[] DIRECTIONS = {513, 514, 516, 520};
    private static final String[] NAMES = {"Inherited", "Component", "LeftToRight", "RightToLeft"};

    private IlvBidiUtil()
    {
    }

    /** Returns whether advanced bidi support is on: never, in the stand-in. */
    public static boolean isAdvancedBidiOn()
    {
        return false;
    }

    /** Returns the text in visual order, for a paragraph of the given direction. */
    public static String bidiTransform(String text, boolean rtl)
    {
        Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) {
            return text;
        }
        int n = bidi.getRunCount();
        byte[] levels = new byte[n];
        Object[] runs = new Object[n];
        for (int i = 0; i < n; i++) {
            levels[i] = (byte) bidi.getRunLevel(i);
            String run = text.substring(bidi.getRunStart(i), bidi.getRunLimit(i));
            runs[i] = (levels[i] & 1) != 0 ? new StringBuilder(run).reverse().toString() : run;
        }
        Bidi.reorderVisually(levels, 0, runs, 0, n);
        StringBuilder b = new StringBuilder();
        for (Object r : runs) {
            b.append(r);
        }
        return b.toString();
    }

    /** Returns whether a text shown by a graphic reads right to left. */
    public static boolean isStringRTL(IlvBidiGraphic g, String text, ComponentOrientation o)
    {
        return isStringRTL(text, g.getResolvedBaseTextDirection(), o);
    }

    /** Returns whether a text reads right to left in the given base direction. */
    public static boolean isStringRTL(String text, int direction, ComponentOrientation o)
    {
        switch (direction) {
        case 516:
            return false;
        case 520:
            return true;
        case 513:
        case 514:
            return !o.isLeftToRight();
        default:
            for (int i = 0; text != null && i < text.length(); i++) {
                byte d = Character.getDirectionality(text.charAt(i));
                if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return false;
                }
                if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                    || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Returns the base text direction of a name (case ignored); 513 for an unknown name. */
    public static int getBaseTextDirectionFromName(String name)
    {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return DIRECTIONS[i];
            }
        }
        return 513;
    }

    /** Returns the name of a base text direction, or the number as text when it has none. */
    public static String getBaseTextDirectionName(int direction)
    {
        for (int i = 0; i < DIRECTIONS.length; i++) {
            if (DIRECTIONS[i] == direction) {
                return NAMES[i];
            }
        }
        return String.valueOf(direction);
    }
}
