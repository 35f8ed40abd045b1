/*
 * A horizontal slider from -3 to 3 that zooms the attached manager view continuously while the
 * user holds it away from the middle. While the slider value is adjusting, a Swing timer fires
 * every 40 ms by default and calls zoomView with the current value. Each call zooms about the
 * view's centre by a ratio that grows with the distance from zero. Releasing the slider snaps it
 * back to 0 and stops the timer, so zooming never continues without a drag.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.swing.IlvJManagerViewControlBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is a specific JSlider that can be used to
 * control a zoom on an IlvManagerView.
 * To use this class you need to associate a view by using 
 * <code>setView(IlvManagerView view)</code>.
 * Typical use:
 * <code>
 * IlvJAdvancedZoomControl zoomControl = new IlvJAdvancedZoomControl();
 * zoomControl.setView(view);
 * </code>
 */
public class IlvJAdvancedZoomControl extends JSlider
{
    private double maxZoomingRatio = 1.06;
    private IlvManagerView view;
    /**
     * This is the slider's range on each side of zero and the divisor that scales a step into a
     * fraction of the maximum ratio.
     */
    private static final int maxZoomSteps = 3;
    
    /**
     * Created in a field initializer, so it already exists when the constructor hands it to the
     * Timer.
     */
    private ActionListener zoomAction = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                zoomView(getValue());
            }
        };

    private final Timer zoomTimer;

    void zoomView(double step) {
        if (getView() == null)
            return;

        Dimension dim = getView().getSize();
        if (dim == null)
            return;

        if (step == 0)
            return;

        // Example with the default 1.06: step 3 gives a multiplicator of 0.06 and a ratio of 1.06
        // per tick. Step -3 gives -1 / (-0.06 - 1) ≈ 0.943, the inverse of 1.06, so zooming out
        // mirrors zooming in. Step 1 gives 1.02.
        double multiplicator = getMaxZoomingRatio() - 1.;
        multiplicator *= (step / maxZoomSteps);

        double ratio;
        if (multiplicator < 0)
            ratio = -1. / (multiplicator - 1.);
        else
            ratio = 1. + multiplicator;

        // The zoom is centred on the middle of the view's current size, so the centre point stays
        // fixed.
        IlvPoint zoomCenter = new IlvPoint(dim.width / 2.f, dim.height / 2.f);
        getView().zoom(zoomCenter, ratio, ratio, true);
        return ;
    }

    public IlvJAdvancedZoomControl() {
        super(-maxZoomSteps, maxZoomSteps, 0);
        zoomTimer = new Timer(40, zoomAction);
        setPaintTrack(true);
        setMinorTickSpacing(1);
        setMajorTickSpacing(maxZoomSteps);
        setPaintTicks(true);
        setPaintLabels(true);

        // adjustListener is declared further down, but field initializers run before this body, so
        // it is not null here.
        addChangeListener(adjustListener);

        Hashtable labelTable = new Hashtable();
        labelTable.put(new Integer(maxZoomSteps), new JLabel(loadIcon("zoom.png")));
        labelTable.put(new Integer(-maxZoomSteps), new JLabel(loadIcon("unzoom.png")));
        setLabelTable(labelTable);
        setSnapToTicks(true);
        setOrientation(JSlider.HORIZONTAL);
        return ;
    }

    private static final ImageIcon loadIcon(String resource) {
        // Icons are looked up relative to IlvJManagerViewControlBar's package. A missing image
        // gives a null icon and an empty end label.
        URL url = IlvJManagerViewControlBar.class.getResource(resource);
        if (url != null)
            return new ImageIcon(url);
        return null;
    }

    public double getMaxZoomingRatio() {
        return maxZoomingRatio;
    }
 
    public void setMaxZoomingRatio(double maxZoomingRatio) {
        this.maxZoomingRatio = maxZoomingRatio;
    }
    
    public IlvManagerView getView() {
        return view;
    }
 
    public void setView(IlvManagerView newView) {
        this.view = newView;
    }
    
    public int getZoomDelay() {
        return zoomTimer.getDelay();
    }

    public void setZoomDelay(int newZoomDelay) {
        zoomTimer.setDelay(newZoomDelay);
    }

    private ChangeListener adjustListener = new ChangeListener() {
            public void stateChanged(ChangeEvent event) {
                // The timer runs only while the user drags. When the drag ends, the value returns
                // to 0, so a later zoomView call would do nothing.
                if (getValueIsAdjusting()) {
                    getTimer().start();
                }
                else {
                    setValue(0);
                    getTimer().stop();
                }
                return ;
            }
        };

    public Timer getTimer() {
        return zoomTimer;
    }

}
