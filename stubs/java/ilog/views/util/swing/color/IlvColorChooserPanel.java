// Stand-in for the framework's extra colour chooser panel: an empty named panel.
package ilog.views.util.swing.color;

import javax.swing.Icon;
import javax.swing.colorchooser.AbstractColorChooserPanel;

public class IlvColorChooserPanel extends AbstractColorChooserPanel
{
    public void updateChooser() { }

    protected void buildChooser() { }

    public String getDisplayName() { return "Colors"; }

    public Icon getSmallDisplayIcon() { return null; }

    public Icon getLargeDisplayIcon() { return null; }
}
