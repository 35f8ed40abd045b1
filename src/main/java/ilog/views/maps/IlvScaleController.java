/*
 * Relates map scale to the screen. The pixel size in millimeters comes from the screen resolution,
 * and GetScale combines it with the ground length that 100 pixels of a view cover, converted to
 * meters from the manager's coordinate system.
 */
package ilog.views.maps;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Toolkit;

/**
 * Screen measures used to relate map scales to views.
 */
public class IlvScaleController {

    /**
     * Returns the size of a screen pixel in millimeters, from the screen resolution (the
     * headless resolution when there is no screen).
     */
    public static double GetScreenPixelSizeMM() {
        int dpi;
        try {
            dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        } catch (HeadlessException e) {
            // Without a display, the screen resolution query throws, and the headless resolution
            // is used instead.
            dpi = IlvUtil.GetHeadlessScreenResolution();
        }
        // There are 25.4 mm in an inch, so 96 dpi gives about 0.2646 mm per pixel.
        return 25.4 / dpi;
    }

    /**
     * Returns the size of the screen in millimeters, from its size in pixels and the pixel size.
     */
    public static Dimension GetScreenSizeMM() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        double mm = GetScreenPixelSizeMM();
        // Rounds each side to whole millimeters. At 96 dpi, 1920 pixels give about 508 mm.
        return new Dimension((int) Math.round(d.width * mm), (int) Math.round(d.height * mm));
    }

    /**
     * Returns the map scale of a view (1/N for 1:N): a screen pixel's size over the ground
     * distance it covers, in the manager's coordinate system unit (manager units when none).
     */
    public static double GetScale(IlvManagerView view) {
        IlvPoint p1 = new IlvPoint(0, 0);
        IlvPoint p2 = new IlvPoint(100, 0);
        // The view points (0, 0) and (100, 0) are mapped back to manager coordinates, so d becomes
        // the manager distance covered by 100 screen pixels.
        view.getTransformer().inverse(p1);
        view.getTransformer().inverse(p2);
        double d = Math.hypot(p2.x - p1.x, p2.y - p1.y);
        IlvCoordinateSystem cs = IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
        // Geographic systems are converted to meters through their equivalent linear unit. Other
        // systems are converted only when axis 0 has a linear unit. Otherwise d stays in raw
        // manager units.
        if (cs instanceof IlvGeographicCoordinateSystem) {
            d = ((IlvGeographicCoordinateSystem) cs).equivalentLinearUnit().toMeters(d);
        } else if (cs != null && cs.getUnit(0) instanceof IlvLinearUnit) {
            d = ((IlvLinearUnit) cs.getUnit(0)).toMeters(d);
        }
        // 100 pixels times the pixel size in millimeters, divided by 1000, gives meters on screen,
        // which is then divided by the ground distance. At 96 dpi, 0.02646 m over 2646 m gives
        // 1e-5, that is 1:100000.
        return GetScreenPixelSizeMM() * 100 / 1000 / d;
    }
}
