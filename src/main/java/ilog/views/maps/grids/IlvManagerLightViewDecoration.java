package ilog.views.maps.grids;

import ilog.views.IlvManagerView;

import java.awt.Graphics;

/**
 * A view decoration that can also paint itself in a light way (without
 * texts), for example while the view is being scrolled.
 */
public interface IlvManagerLightViewDecoration {

    /**
     * Paints the decoration lightly on a view.
     */
    void paintLight(Graphics g, IlvManagerView view);
}
