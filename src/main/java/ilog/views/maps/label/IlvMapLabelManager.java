/*
 * Builds labels for each displayed map layer through a factory and places them in one view's
 * coordinates. Higher layers are placed first, with one IlvLabelingAreas shared so that later
 * labels avoid earlier ones. A placement is tied to the view, transformer and size it was made
 * for. drawLabels checks that record and places again either at once, in synchronous mode, or
 * through a one-shot Swing timer that places and repaints once the view stops changing. The label
 * lists are built lazily, and forceLabelRefresh or setDisplayLabelsForLayer discard them.
 */
package ilog.views.maps.label;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.beans.IlvMapLayer;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Timer;

/**
 * Places the labels of a map labeler in one view and draws them in the label layers.
 * <p>
 * The labels of the graphic objects of each displayed layer are made by an
 * {@link IlvMapLabelFactory}. They are placed, top layer first, so that no two labels
 * overlap, in view coordinates. They are placed again whenever the transformer or the size of
 * the view changes. In synchronous mode the placement is done when the labels are drawn;
 * otherwise it is done on a timer once the view has stopped changing, and the view is then
 * repainted.
 * @see IlvMapLabeler#getLabelManager()
 */
public class IlvMapLabelManager extends IlvManagerLayer
{
    private IlvMapLabeler labeler;
    private IlvManagerView view;
    private IlvMapLabelFactory factory;
    private boolean synchronous;
    private Timer timer;

    /** The labeled layers whose labels are shown, with their labels (null until collected). */
    private final Map<IlvMapLayer, List<IlvMapLabelingLabel>> layers =
        new LinkedHashMap<IlvMapLayer, List<IlvMapLabelingLabel>>();
    /**
     * placementValid together with the view, transformer and bounds below describe the last
     * placement; isPlacementValid compares them with the current view.
     */
    private boolean placementValid;
    private IlvManagerView placedView;
    private IlvTransformer placedTransformer;
    private Rectangle placedBounds;

    /**
     * Sets the labeler whose label layers receive the labels.
     */
    public void setLabeler(IlvMapLabeler labeler)
    {
        this.labeler = labeler;
    }

    /**
     * Sets whether the labels are placed when they are drawn (<code>true</code>) or later, on a
     * timer.
     */
    public void setSynchronous(boolean synchronous)
    {
        this.synchronous = synchronous;
    }

    /**
     * Returns whether the labels are placed when they are drawn.
     */
    public boolean isSynchronous()
    {
        return synchronous;
    }

    /**
     * Starts labeling a view.
     * @param view The view in which the labels are placed.
     * @param factory The factory making the labels of the graphic objects.
     * @param delay The delay, in milliseconds, between the last change of the view and the
     * placement, in asynchronous mode.
     */
    public void start(IlvManagerView view, IlvMapLabelFactory factory, int delay)
    {
        // Stopping first ensures that an earlier timer can no longer fire once a new one replaces
        // it.
        stop();
        this.view = view;
        this.factory = factory;
        // A Swing timer fires on the event dispatch thread; the view field is read at fire time,
        // so a dispose in between leaves it null and the placement is skipped.
        timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                IlvManagerView v = IlvMapLabelManager.this.view;
                if (v != null) {
                    placeLabels(v);
                    v.repaint();
                }
            }
        });
        // A single firing per restart: every invalid draw restarts the timer, so placement happens
        // only after delay milliseconds with no further change.
        timer.setRepeats(false);
        forceLabelRefresh();
    }

    /**
     * Returns <code>true</code> between {@link #start} and {@link #stop}.
     */
    public boolean isStarted()
    {
        // stop keeps the labels, view and factory; only dispose forgets the view and the label
        // lists.
        return timer != null;
    }

    /**
     * Stops labeling: the labels are no longer placed nor drawn.
     */
    public void stop()
    {
        if (timer != null) {
            timer.stop();
            timer = null;
        }
    }

    /**
     * Stops labeling and forgets the view and the labels.
     */
    public void dispose()
    {
        stop();
        view = null;
        layers.clear();
        placementValid = false;
    }

    /**
     * Returns the view in which the labels are placed.
     */
    public IlvManagerView getLabelView()
    {
        return view;
    }

    /**
     * Returns the factory making the labels.
     */
    public IlvMapLabelFactory getLabelFactory()
    {
        return factory;
    }

    /**
     * Sets the factory making the labels; the labels are made again.
     */
    public void setLabelFactory(IlvMapLabelFactory factory)
    {
        this.factory = factory;
        forceLabelRefresh();
    }

    /**
     * Shows or hides the labels of a labeled layer.
     */
    public void setDisplayLabelsForLayer(IlvMapLayer layer, boolean display)
    {
        if (display) {
            // The labels of a layer shown again are made again.
            layers.put(layer, null);
        } else {
            layers.remove(layer);
        }
        // Any change in the layer set invalidates the placement, so the next draw places again.
        placementValid = false;
    }

    /**
     * Makes and places all the labels again, as the objects of the layers may have changed.
     */
    public void forceLabelRefresh()
    {
        for (Map.Entry<IlvMapLayer, List<IlvMapLabelingLabel>> e : layers.entrySet()) {
            // A null list marks the layer for a new collectLabels call at the next placement.
            e.setValue(null);
        }
        placementValid = false;
    }

    /**
     * Draws the labels that go in a label layer. The labels are placed first if the view has
     * changed since they were placed: at once in synchronous mode, otherwise later, in which
     * case nothing is drawn now.
     * @param view The view being drawn.
     * @param g The graphics, or <code>null</code> to place the labels only.
     * @param layer The label layer.
     */
    public void drawLabels(IlvManagerView view, Graphics g, IlvManagerLayer layer)
    {
        // In asynchronous mode only the labeled view draws labels, while synchronous mode serves
        // any view. Because the placement records a single view, switching views forces a new
        // placement each time.
        if (!isStarted() || (view != this.view && !synchronous)) {
            return;
        }
        if (!isPlacementValid(view)) {
            if (synchronous) {
                placeLabels(view);
            } else {
                // Nothing is drawn in this pass; the timer later places the labels and repaints
                // the view, which comes back here with a valid placement.
                timer.restart();
                return;
            }
        }
        // A null graphics lets a caller trigger placement without drawing.
        if (g == null) {
            return;
        }
        for (List<IlvMapLabelingLabel> labels : layers.values()) {
            if (labels == null) {
                continue;
            }
            for (IlvMapLabelingLabel label : labels) {
                // Each label is drawn only in its own label layer, and only if the last placement
                // marked it as placed.
                if (label.getLayer() == layer && label.isPlaced()) {
                    label.drawLabel(g);
                }
            }
        }
    }

    private boolean isPlacementValid(IlvManagerView view)
    {
        // The placed bounds are read only when placementValid is true, after a placement has set
        // them. Only the size is compared, so moving the view without resizing keeps the
        // placement.
        return placementValid && view == placedView
            && view.getTransformer().equals(placedTransformer)
            && view.getBounds().getSize().equals(placedBounds.getSize());
    }

    /**
     * Places the labels of the displayed layers in a view, top layer first. The labels of a
     * layer are made when they are missing.
     */
    void placeLabels(IlvManagerView view)
    {
        // A size change with the same view and transformer gives initial = false; otherwise, or
        // when no placement is valid, it is true.
        boolean initial = !placementValid || view != placedView
            || !view.getTransformer().equals(placedTransformer);
        Rectangle b = view.getBounds();
        // The areas start at 0,0 because labels are placed in view coordinates, not in the view's
        // position in its parent.
        IlvLabelingAreas areas =
            new IlvLabelingAreas(new Rectangle2D.Double(0, 0, b.width, b.height));
        List<IlvMapLayer> order = new ArrayList<IlvMapLayer>(layers.keySet());
        Collections.sort(order, new Comparator<IlvMapLayer>() {
            public int compare(IlvMapLayer l1, IlvMapLayer l2) {
                // Descending manager layer index puts the top layer first; for example, indices 2
                // and 5 sort as 5 then 2, and layers without a manager layer get -1 and come last.
                return index(l2) - index(l1);
            }
        });
        for (IlvMapLayer mapLayer : order) {
            List<IlvMapLabelingLabel> labels = layers.get(mapLayer);
            if (labels == null) {
                labels = collectLabels(mapLayer);
                layers.put(mapLayer, labels);
                // Once any layer's labels are rebuilt, initial stays true for that layer and for
                // every layer placed after it in this pass.
                initial = true;
            }
            IlvManagerLayer labeled = mapLayer.getManagerLayer();
            // Without a labeler or a label layer the target is null, so shown is false and these
            // labels are neither placed nor drawn.
            IlvMapLayer labelLayer = labeler == null ? null : labeler.getLabelLayer(mapLayer);
            IlvManagerLayer target = labelLayer == null ? null : labelLayer.getManagerLayer();
            // Both the labeled layer and its label layer must be visible globally and in this
            // view.
            boolean shown = labeled != null && labeled.isVisible() && labeled.isVisible(view)
                && target != null && target.isVisible() && target.isVisible(view);
            for (IlvMapLabelingLabel label : labels) {
                // A label's layer is set only the first time, so a label already assigned keeps
                // its layer when the labeler changes.
                if (label.getLayer() == null) {
                    label.setLayer(target);
                }
                if (shown) {
                    label.placeLabels(view, areas, initial);
                }
                // A label counts as placed only if it is shown and placement left it at least one
                // shape or image anchor; hidden labels are unmarked, so drawLabels skips them.
                label.setPlaced(shown && (!label.getLabelShapes().isEmpty()
                                          || !label.getImageAnchorPoints().isEmpty()));
            }
        }
        // Recording this state keeps isPlacementValid true until the view, its transformer or its
        // size changes.
        placedView = view;
        placedTransformer = view.getTransformer();
        placedBounds = b;
        placementValid = true;
    }

    private static int index(IlvMapLayer layer)
    {
        IlvManagerLayer l = layer.getManagerLayer();
        return l == null ? -1 : l.getIndex();
    }

    /**
     * Makes the labels of the objects of a labeled layer through the factory.
     */
    private List<IlvMapLabelingLabel> collectLabels(IlvMapLayer mapLayer)
    {
        List<IlvMapLabelingLabel> labels = new ArrayList<IlvMapLabelingLabel>();
        IlvManagerLayer layer = mapLayer.getManagerLayer();
        // An empty list, not null, is returned and stored, so a layer without a manager layer or
        // factory is not collected again until the next refresh.
        if (layer == null || factory == null) {
            return labels;
        }
        for (IlvGraphicEnumeration e = layer.getElements(); e.hasMoreElements();) {
            IlvGraphic obj = e.nextElement();
            // A null result from the factory means the object has no labels and adds nothing.
            IlvMapLabelingLabel[] made = factory.getGisLabel(obj);
            if (made != null) {
                Collections.addAll(labels, made);
            }
        }
        return labels;
    }
}
