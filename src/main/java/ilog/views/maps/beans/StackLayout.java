/*
 * Stacks the visible components from top to bottom at the full inner width. Each takes its
 * preferred height, with the gap between components and the margin on all four sides. The
 * preferred and minimum sizes both come from size, which differs only in which component size it
 * sums.
 */
package ilog.views.maps.beans;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components of a container from top to bottom, each at its preferred height
 * and at the full width of the container, with a gap between them and a margin around them.
 */
public class StackLayout implements LayoutManager {
    private final int gap;
    private final int margin;

    public StackLayout(int gap, int margin) {
        this.gap = gap;
        this.margin = margin;
    }

    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    private Dimension size(Container parent, boolean preferred) {
        Insets in = parent.getInsets();
        int w = 0, h = 0, n = 0;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible())
                continue;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            w = Math.max(w, d.width);
            h += d.height;
            n++;
        }
        // Gaps fall only between components: three visible components 20 high with a gap of 5 give
        // 60 + 2 * 5 = 70, and no visible component gives 0.
        if (n > 0)
            h += (n - 1) * gap;
        return new Dimension(w + 2 * margin + in.left + in.right,
                             h + 2 * margin + in.top + in.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return size(parent, true);
    }

    public Dimension minimumLayoutSize(Container parent) {
        return size(parent, false);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        int x = in.left + margin;
        int y = in.top + margin;
        // Every component is stretched to this width, whatever width it prefers.
        int w = parent.getWidth() - in.left - in.right - 2 * margin;
        for (Component c : parent.getComponents()) {
            if (!c.isVisible())
                continue;
            // Preferred height is used even when the container is only as big as its minimum size,
            // so the last components may overflow.
            int h = c.getPreferredSize().height;
            c.setBounds(x, y, w, h);
            y += h + gap;
        }
    }
}
