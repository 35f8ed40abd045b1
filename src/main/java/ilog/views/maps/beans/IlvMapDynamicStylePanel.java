/*
 * A panel with one button that asks the style controller of the view's manager to update its
 * current theme. setView fetches that controller from the view's manager and binds it to the view.
 * Until a view with a manager is set, the button does nothing.
 */
package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.theme.IlvMapStyleController;
import ilog.views.maps.theme.IlvMapStyleControllerProperty;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The theme part of an {@link IlvLayerTreePanel}: a button that applies the layer styles of the
 * view's manager to the view through its style controller.
 */
public class IlvMapDynamicStylePanel extends JPanel {
    private IlvMapStyleController controller;

    public IlvMapDynamicStylePanel(IlvLayerTreePanel panel) {
        super(new FlowLayout(FlowLayout.LEFT));
        JButton apply = new JButton(IlvMapUtil.getString(IlvMapDynamicStylePanel.class,
                                                         "IlvMapDynamicStylePanel.Apply"));
        apply.addActionListener(e -> {
                if (controller != null)
                    controller.updateCurrentTheme();
            });
        add(apply);
    }

    /**
     * Sets the view whose manager's styles the panel applies.
     */
    public void setView(IlvManagerView view) {
        // A null view, or a view without a manager, clears the controller. The button then does
        // nothing instead of acting on the view set before.
        controller = view == null || view.getManager() == null ? null
            : IlvMapStyleControllerProperty.GetMapStyleController(view.getManager());
        if (controller != null)
            controller.setView(view);
    }
}
