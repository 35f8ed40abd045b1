/*
 * Wraps an IlvMapLegend in a scroll pane that fills the panel; the view accessors pass straight
 * through to the legend, which holds the view.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManagerView;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A bean showing, in a scroll pane, the legend of the layer tree of a view's manager
 * ({@link IlvMapLegend}).
 */
public class IlvMapLegendPanel extends JPanel {
    private final IlvMapLegend legend = new IlvMapLegend();

    public IlvMapLegendPanel() {
        super(new BorderLayout());
        add(new JScrollPane(legend), BorderLayout.CENTER);
    }

    public IlvManagerView getView() {
        return legend.getView();
    }

    public void setView(IlvManagerView view) {
        legend.setView(view);
    }
}
