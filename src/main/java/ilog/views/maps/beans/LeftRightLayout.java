/*
 * Lays out a row with the first component pinned at the left inset and the rest packed against the
 * right edge, each at its preferred size and centred vertically.
 */
package ilog.views.maps.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out the first component of a container on the left and the others, one after the
 * other, on the right edge; all are centred vertically at their preferred size.
 */
public class LeftRightLayout implements LayoutManager {
    private static final int GAP = 4;

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    public Dimension preferredLayoutSize(Container parent) {
        Insets in = parent.getInsets();
        int w = 0, h = 0;
        Component[] cs = parent.getComponents();
        for (int i = 0; i < cs.length; i++) {
            Dimension d = cs[i].getPreferredSize();
            // Adds a gap between neighbours only; widths of 50 and 30 give 50 + 4 + 30 = 84.
            w += d.width + (i > 0 ? GAP : 0);
            h = Math.max(h, d.height);
        }
        return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
    }

    /**
     * Asks for no less than the preferred size.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return preferredLayoutSize(parent);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int h = parent.getHeight() - in.top - in.bottom;
        int right = parent.getWidth() - in.right;
        Component[] cs = parent.getComponents();
        // Goes from last to first, so the last component ends up against the right edge; the first
        // one always sits at the left inset, even when the others run into it.
        for (int i = cs.length - 1; i >= 0; i--) {
            Dimension d = cs[i].getPreferredSize();
            int x = i == 0 ? in.left : right - d.width;
            cs[i].setBounds(x, in.top + (h - d.height) / 2, d.width, d.height);
            right -= d.width + GAP;
        }
    }
}
