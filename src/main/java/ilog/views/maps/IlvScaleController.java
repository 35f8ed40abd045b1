package ilog.views.maps;

import ilog.views.IlvUtil;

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
            dpi = IlvUtil.GetHeadlessScreenResolution();
        }
        return 25.4 / dpi;
    }

    /**
     * Returns the size of the screen in millimeters, from its size in pixels and the pixel size.
     */
    public static Dimension GetScreenSizeMM() {
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        double mm = GetScreenPixelSizeMM();
        return new Dimension((int) Math.round(d.width * mm), (int) Math.round(d.height * mm));
    }
}
