/*
 * Drives the annotation tool bar with synthetic mouse presses on a kernel-system test view and
 * answers the text dialog that each annotation opens from a watcher thread. After each drawing,
 * the data source for that annotation type must hold exactly one graphic of the expected class.
 * That graphic must use its layer's style, be placed in the manager and carry the typed label.
 * Coordinates are checked against the view's 0.001 radian per pixel scale, centred on 2.35 E,
 * 48.85 N.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.*;

import ilog.views.IlvGraphic;
import ilog.views.IlvLinkImage;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class IlvMapAnnotationToolBarDisplayTest {
    /**
     * Presses on the view with the tool bar's interactors make a point, a polyline, a
     * polygon and a link, each kept in the annotation model with its layer's style. The texts
     * typed in the dialog asked after each one become its attributes.
     */
    @Test(timeout = 30000)
    public void drawsAnnotationsWithTheMouse() throws Exception {
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.KERNEL, 2.35, 48.85, 0.001);
        IlvMapAnnotationToolBar bar = new IlvMapAnnotationToolBar();
        bar.setView(view);
        bar.setPermanent(true);
        IlvMapAnnotationModel model = IlvMapAnnotationProperty.GetMapAnnotationModel(view.getManager());

        draw(view, bar, IlvMapAnnotationToolBar.POINT_BUTTON, new int[] {100, 100});
        IlvGraphic marker = only(model, view, "Point", IlvMapAnnotationToolBar.MapMarker.class);
        // manager coordinates are radians (y up is -y): pixel (100, 100) is the centre, 2.35 E 48.85 N
        IlvPoint p = ((IlvMapAnnotationToolBar.MapMarker) marker).getPoint();
        assertEquals(Math.toRadians(2.35), p.x, 1e-6);
        assertEquals(-Math.toRadians(48.85), p.y, 1e-6);

        draw(view, bar, IlvMapAnnotationToolBar.POLYLINE_BUTTON, new int[] {0, 0, 200, 0, 200, 100});
        IlvPolyPointsInterface line = (IlvPolyPointsInterface)
            only(model, view, "Polyline", IlvMapAnnotationToolBar.MapPolyline.class);
        assertEquals(3, line.getPointsCardinal());
        p = line.getPointAt(2, null); // pixel (200, 100): 100 px of 0.001 rad east of the centre
        assertEquals(Math.toRadians(2.35) + 0.1, p.x, 1e-6);
        assertEquals(-Math.toRadians(48.85), p.y, 1e-6);

        draw(view, bar, IlvMapAnnotationToolBar.POLYGON_BUTTON, new int[] {0, 0, 200, 0, 200, 100});
        only(model, view, "Polygon", IlvMapAnnotationToolBar.MapGraphicPath.class);

        bar.setGrapherMode(true);
        // a and b lie 0.05 west and east of the centre and 0.05 above it in manager y. At 0.001
        // per pixel that is 50 pixels, so they sit on pixels (50, 150) and (150, 150), where the
        // link presses fall.
        IlvMapAnnotationToolBar.MapMarker a = new IlvMapAnnotationToolBar.MapMarker(new IlvPoint((float) Math.toRadians(2.35) - 0.05f, (float) -Math.toRadians(48.85) + 0.05f));
        IlvMapAnnotationToolBar.MapMarker b = new IlvMapAnnotationToolBar.MapMarker(new IlvPoint((float) Math.toRadians(2.35) + 0.05f, (float) -Math.toRadians(48.85) + 0.05f));
        for (IlvGraphic g : new IlvGraphic[] {a, b}) {
            bar.addAnnotation(g, "A", "");
            // Each marker is registered as an annotation labelled A and placed in the manager,
            // where the link presses must hit it.
            view.getManager().addObject(g, false);
        }
        // markers below the shapes above; a press on one starts the link, on the other ends it
        draw(view, bar, IlvMapAnnotationToolBar.LINK_BUTTON, new int[] {50, 150, 150, 150});
        IlvLinkImage link = (IlvLinkImage) only(model, view, "Link", IlvMapAnnotationToolBar.MapLink.class);
        assertEquals(2, link.getPointsCardinal()); // from a to b, no bend
    }

    /** Presses at the points (the last one a double click) and answers the text dialog. */
    private static void draw(IlvManagerView view, IlvMapAnnotationToolBar bar, int button, int[] xy)
        throws Exception {
        view.setInteractor(bar.getButton(button).getInteractor());
        // The watcher polls every 50 ms, up to 200 times (about 10 s), for a showing dialog with
        // this title. It runs on its own thread because invokeAndWait below holds the caller until
        // the presses have been handled on the event thread.
        new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                for (Window w : Window.getWindows())
                    if (w instanceof Dialog && w.isShowing()
                        && "Annotation texts".equals(((Dialog) w).getTitle())) {
                        // The answer is posted to the event thread. The first text field gets Pt,
                        // which only() later expects as the label, and then OK is clicked.
                        SwingUtilities.invokeLater(() -> {
                            IlvJAreaOfInterestPanelDisplayTest.find(w, JTextField.class, null).setText("Pt");
                            IlvJAreaOfInterestPanelDisplayTest.find(w, JButton.class,
                                b -> "OK".equals(b.getText())).doClick();
                        });
                        // Only one dialog is answered per call: the watcher stops after the first
                        // one it finds.
                        return;
                    }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
        SwingUtilities.invokeAndWait(() -> {
            // Each x, y pair is one left-button press. The last press has click count 2, so a
            // single point arrives as a double click and a multi-point shape ends on a double
            // click.
            for (int i = 0; i < xy.length; i += 2)
                view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0,
                    InputEvent.BUTTON1_DOWN_MASK, xy[i], xy[i + 1], i + 2 == xy.length ? 2 : 1,
                    false, MouseEvent.BUTTON1));
        });
    }

    private static String label(IlvGraphic g) {
        // The label is the Label attribute of the feature attribute property stored on the graphic
        // under that name.
        return ((IlvFeatureAttributeProperty) g.getNamedProperty("__IlvAttributeProperty"))
            .getValue("Label").toString();
    }

    private static IlvGraphic only(IlvMapAnnotationModel model, IlvManagerView view, String type, Class<?> c) {
        // The model keeps one data source per annotation type for the manager, and each draw must
        // have added exactly one graphic to it.
        IlvGraphicLayerDataSource ds = model.getDataSource(view.getManager(), type);
        assertEquals(1, ds.size());
        assertTrue(c.isInstance(ds.get(0)));
        // The graphic must share the insertion layer's style object itself, not just an equal
        // style.
        assertSame(ds.getInsertionLayer().getStyle(), ((IlvMapGraphic) ds.get(0)).getStyle());
        assertSame(view.getManager(), ds.get(0).getGraphicBag()); // drawn on the map
        assertEquals("Pt", label(ds.get(0)));
        return ds.get(0);
    }

}
