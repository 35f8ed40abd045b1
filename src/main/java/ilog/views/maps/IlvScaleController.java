package ilog.views.maps;

import ilog.views.IlvUtil;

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
}
