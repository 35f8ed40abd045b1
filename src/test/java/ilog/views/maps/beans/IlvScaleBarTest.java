/*
 * Checks the scale bars and the scale control against a UTM test view at 100 metres per pixel. The
 * AWT, Swing and automatic bars must compute the same scale value and unit, and the automatic bar
 * must switch to the manager's preferred distance unit. All bars must follow a zoom. The control
 * must show the scale as 1/N, zoom the view when a scale is typed, and refuse zero.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.projection.IlvUniversalTransverseMercatorProjection;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import java.awt.BorderLayout;
import java.awt.Panel;
import java.util.Locale;
import org.junit.Test;

/** The scale bars and the 1:N control follow the view's scale. */
public class IlvScaleBarTest {

    @Test
    public void barsAndControlMatchTheViewScale() throws Exception {
        // Number formatting follows the default locale, and US gives the comma grouping that the
        // expected texts use.
        Locale.setDefault(Locale.US);
        // UTM metres, 100 m per pixel.
        IlvManagerView view = MapViews.view(new IlvProjectedCoordinateSystem("UTM 31",
            new IlvUniversalTransverseMercatorProjection(31)), 6, 45, 100);
        // The AWT bar is sized by a layout (setBounds); 200 pixels of bar between the 2-pixel
        // margins cover 20 km, so 5 divisions of 4,000 m: the bar reads 20,000 m.
        IlvScaleBar awt = new IlvScaleBar();
        Panel p = new Panel(new BorderLayout());
        p.add(awt, BorderLayout.CENTER);
        p.setSize(204, 40);
        awt.setView(view);
        p.doLayout();
        IlvJScaleBar swing = new IlvJScaleBar();
        swing.setView(view);
        swing.setSize(204, 40);
        IlvJAutomaticScaleBar auto = new IlvJAutomaticScaleBar();
        auto.setView(view);
        auto.setSize(204, 40);
        // The bars' impl fields are package-visible, so this test, which is in the same package,
        // reads the computed values directly.
        for (IlvScaleBarImpl impl : new IlvScaleBarImpl[] {awt.impl, swing.scaleBarImpl}) {
            assertEquals(20000, impl.scaleValue, 1e-9);
            assertEquals(IlvLinearUnit.METER, impl.displayUnit);
        }
        // The automatic bar follows the manager's preferred distance unit: 20 km once it is km.
        assertEquals(20000, auto.scaleBarImpl.scaleValue, 1e-9);
        view.getManager().setNamedProperty(new IlvDisplayPreferencesProperty(
            new IlvDisplayPreferences(IlvLinearUnit.KILOMETER, IlvLinearUnit.METER)));
        // Setting the preferences property alone must update the automatic bar, so the same 20 km
        // now reads 20 in kilometres.
        assertEquals(20, auto.scaleBarImpl.scaleValue, 1e-9);
        assertEquals(IlvLinearUnit.KILOMETER, auto.scaleBarImpl.displayUnit);
        // 1:N = 100 m per pixel at 96 dpi = 100 / 0.0254 * 96 = 377,952.
        IlvJMapScaleControl control = new IlvJMapScaleControl();
        control.setView(view);
        // The field shows only the whole part, so 377,952.76 reads as 377,952.
        assertEquals("1/377,952", control.getScaleField().getText());
        // Zooming out 6 times: 600 m per pixel, 120 km, over the 100 km limit: 100 km.
        view.zoom(new IlvPoint(100, 100), 1 / 6.0, 1 / 6.0, true);
        for (IlvScaleBarImpl impl : new IlvScaleBarImpl[] {awt.impl, swing.scaleBarImpl}) {
            assertEquals(100, impl.scaleValue, 1e-9);
            assertEquals(IlvLinearUnit.KILOMETER, impl.displayUnit);
        }
        // At 600 m per pixel, 600 / 0.0254 * 96 = 2,267,716.5, which the field shows as 2,267,716.
        assertEquals("1/2,267,716", control.getScaleField().getText());
        // Typing a scale zooms the view to it.
        control.setEditable(true);
        control.getScaleField().setText("1/50,000");
        // postActionEvent fires the field's action listeners as pressing Enter would, and that
        // applies the typed scale.
        control.getScaleField().postActionEvent();
        assertEquals(50000, IlvMapUtil.computeViewScale(view), 1);
        assertEquals("1/50,000", control.getScaleField().getText());
        // Zero is refused: the view keeps its scale, and the field shows it again.
        control.setEditable(true);
        control.getScaleField().setText("1/0");
        control.getScaleField().postActionEvent();
        assertEquals(50000, IlvMapUtil.computeViewScale(view), 1);
        assertEquals("1/50,000", control.getScaleField().getText());
    }
}
