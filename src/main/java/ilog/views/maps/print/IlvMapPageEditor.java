package ilog.views.maps.print;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.print.IlvPrintableDocument;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * This is a class to present a user interface to manage of page (document) 
 * attributes. This user interface allows to hide or show the legend and to
 * manage whether or not the legend is to be printed on a separate page.
 */
public class IlvMapPageEditor extends JPanel {
    /**
     * Only an IlvMapPrintableDocument has legend settings; with any other document the getters
     * report false and the setters do nothing.
     */
    private IlvPrintableDocument document;

    /**
     * Creates a new page editor for the given document.
     * @param document The printable document to edit.
     */
    public IlvMapPageEditor(IlvPrintableDocument document) {
        this.document = document;
        setLayout(new BorderLayout());
        // Zero columns lets the grid size itself from its rows, giving one check box per row.
        JPanel panel = new JPanel(new GridLayout(2, 0));
        final JCheckBox box1 = new JCheckBox(IlvMapUtil
                .getString(this.getClass(), "IlvMapPageEditor.ShowLegend"),
                isShowLegend());
        final JCheckBox box2 = new JCheckBox(IlvMapUtil
                .getString(this.getClass(), "IlvMapPageEditor.SeparateLegendPage"),
                isSeparateLegendPage());

        box1.setSelected(this.isShowLegend());
        box2.setSelected(this.isSeparateLegendPage());

        box1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBox box = (JCheckBox) e.getSource();
                // The separate-page box follows the legend box, since a separate legend page only
                // matters while a legend is shown.
                box2.setEnabled(box.isSelected());
                setShowLegend(box.isSelected());
            }
        });
        box2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JCheckBox box = (JCheckBox) e.getSource();
                setSeparateLegendPage(box.isSelected());
            }
        });
        panel.add(box1);
        // The initial enabled state must match the listener's rule, or a hidden legend would start
        // with an active separate-page box.
        box2.setEnabled(box1.isSelected());
        panel.add(box2);
        add(panel, "North");
    }

    public boolean isShowLegend() {
        if (document instanceof IlvMapPrintableDocument)
            return ((IlvMapPrintableDocument) document).isShowLegend();
        else
            return false;
    }

    /**
     * The document's current page format is passed on, but it is only used the first time the
     * legend is created.
     */
    public void setShowLegend(boolean show) {
        if (document instanceof IlvMapPrintableDocument) {
            if (show)
                ((IlvMapPrintableDocument) document).showLegend(document.getPageFormat());
            else ((IlvMapPrintableDocument) document).hideLegend();
        }
    }

    public void setSeparateLegendPage(boolean separate) {
        if (document instanceof IlvMapPrintableDocument)
            ((IlvMapPrintableDocument) document).setSeparateLegendPage(separate);
    }

    public boolean isSeparateLegendPage() {
        if (document instanceof IlvMapPrintableDocument)
            return ((IlvMapPrintableDocument) document).isSeparateLegendPage();
        else
            return false;
    }

}
