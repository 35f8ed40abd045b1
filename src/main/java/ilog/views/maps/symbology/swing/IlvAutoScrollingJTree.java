/*
 * Drag-and-drop support for a JTree. During a drag, the AWT drop target uses getAutoscrollInsets
 * to find the scroll zone and calls autoscroll to move one row at a time. setDropCandidate marks
 * an object whose row paintComponent outlines after the normal painting.
 */
package ilog.views.maps.symbology.swing;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * A tree that scrolls when a drag comes near its visible edges, and outlines the row a drop
 * would go to.
 */
class IlvAutoScrollingJTree extends JTree implements Autoscroll
{
    private static final int MARGIN = 12;
    private Object dropCandidate;

    /**
     * Sets the object whose row is outlined as the drop target, or null for none.
     */
    public void setDropCandidate(Object candidate) {
        // Repaints only when the candidate changes, so repeated drag-over calls with the same
        // object cost nothing.
        if (candidate != dropCandidate) {
            dropCandidate = candidate;
            repaint();
        }
    }

    public Insets getAutoscrollInsets() {
        Rectangle outer = getBounds();
        Rectangle inner = getParent() == null ? outer : getParent().getBounds();
        // Each inset is MARGIN plus the offset between the tree's bounds and its parent's bounds.
        // With no parent these offsets cancel and every inset is exactly MARGIN.
        return new Insets(inner.y - outer.y + MARGIN, inner.x - outer.x + MARGIN,
            outer.height - inner.height - inner.y + outer.y + MARGIN,
            outer.width - inner.width - inner.x + outer.x + MARGIN);
    }

    public void autoscroll(Point p) {
        int row = getClosestRowForLocation(p.x, p.y);
        // getClosestRowForLocation returns -1 only when the tree shows no rows, so there is
        // nothing to scroll.
        if (row < 0)
            return;
        Rectangle visible = getVisibleRect();
        // Reveal the next row in the direction of the edge being approached.
        if (p.y < visible.y + MARGIN)
            row = Math.max(0, row - 1);
        else
            row = Math.min(getRowCount() - 1, row + 1);
        // Example: a pointer over row 5 within MARGIN of the top scrolls row 4 into view. Anywhere
        // else, including the side insets, row 6 is scrolled into view, clamped to the last row.
        scrollRowToVisible(row);
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The outline needs this model's getPath to find the candidate's row, so with any other
        // model nothing is outlined. getPathBounds yields null when the row is hidden under a
        // collapsed parent, and then nothing is drawn.
        if (dropCandidate != null && getModel() instanceof IlvSymbolTreeModel) {
            TreePath path = ((IlvSymbolTreeModel) getModel()).getPath(dropCandidate);
            Rectangle r = getPathBounds(path);
            if (r != null) {
                g.setColor(getForeground());
                g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }
        }
    }
}
