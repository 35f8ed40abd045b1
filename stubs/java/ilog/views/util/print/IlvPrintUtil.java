// Stand-in for the framework's printing helpers (ilog.views.util.print.IlvPrintUtil).
package ilog.views.util.print;

import java.awt.RenderingHints;

/**
 * Printing helpers.
 */
public final class IlvPrintUtil
{
    private IlvPrintUtil()
    {
    }

    /**
     * The rendering hint holding, while printing, the <code>AffineTransform</code> from the
     * view to the printed page.
     */
    public static final RenderingHints.Key KEY_PRINTING_TRANSFORM = new RenderingHints.Key(1) {
        @Override
        public boolean isCompatibleValue(Object value)
        {
            return value == null || value instanceof java.awt.geom.AffineTransform;
        }
    };
}
