/*
 * Renders each row of a tree built on IlvSymbolTreeModel. It picks a label and an optional icon
 * from the SDM object's properties and lets DefaultTreeCellRenderer lay out the label. It then
 * replaces the icon and greys the row when GroupManagement reports the object hidden.
 */
package ilog.views.maps.symbology.swing;

import ilog.views.sdm.IlvSDMModel;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the rows of an {@link IlvSymbolTreeModel}: each object shows its <code>name</code>
 * property (its tag when unnamed) and its <code>icon</code> property when that is an icon.
 * Hidden objects are greyed.
 */
class IlvSymbolTreeCellRenderer extends DefaultTreeCellRenderer
{
    /**
     * Fallback model, used only when the tree's own model is not an IlvSymbolTreeModel.
     */
    private final IlvSymbolTreeModel model;

    /**
     * Creates a renderer for the rows of the given tree model.
     */
    public IlvSymbolTreeCellRenderer(IlvSymbolTreeModel model) {
        this.model = model;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {
        // The view sets a new tree model before the renderer made for it, so the tree's own model
        // is the one to follow.
        IlvSymbolTreeModel model = tree.getModel() instanceof IlvSymbolTreeModel
            ? (IlvSymbolTreeModel) tree.getModel() : this.model;
        IlvSDMModel sdm = model.getSDMModel();
        Object text;
        Object icon = null;
        // The root is the SDM model itself, not one of its objects, so it gets a localized label
        // from resources and no property icon.
        if (value == model.getRoot())
            text = IlvResourceUtil.getSafeString("SymbologyTreeView.root",
                IlvSymbolTreeCellRenderer.class, IlvLocaleUtil.getCurrentLocale());
        else {
            text = sdm.getObjectProperty(value, "name");
            if (text == null)
                text = sdm.getTag(value);
            icon = sdm.getObjectProperty(value, "icon");
        }
        // The superclass call sets the text and the default icon, so the property icon must be set
        // after it or it would be overwritten. A non-Icon property keeps the default icon.
        super.getTreeCellRendererComponent(tree, text, sel, expanded, leaf, row, hasFocus);
        if (icon instanceof Icon)
            setIcon((Icon) icon);
        // The root is never greyed. Other rows are enabled only when both the tree and the object
        // are enabled and visible.
        setEnabled(tree.isEnabled() && (value == model.getRoot() || GroupManagement.isVisible(sdm, value)));
        return this;
    }
}
