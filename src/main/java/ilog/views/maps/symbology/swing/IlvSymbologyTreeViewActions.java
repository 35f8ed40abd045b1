package ilog.views.maps.symbology.swing;

import ilog.views.IlvApplyObject;
import ilog.views.sdm.IlvSDMModel;

/**
 * The work done by an {@link IlvSymbologyTreeView} for its toolbar and popup actions. The
 * creation and edition methods call <code>apply.apply(null, object)</code> with the created or
 * edited object, and the view then selects it.
 */
public interface IlvSymbologyTreeViewActions
{

    /** Called with the view these actions are set on, or null when they are removed from it. */
    void setView(IlvSymbologyTreeView view);

    /** Creates a symbol in <code>parent</code> (the top level when null). */
    void createSymbol(IlvSDMModel sdm, Object parent, IlvApplyObject apply);

    /** Returns true if symbols can be created. */
    boolean isCreateSymbolEnabled(IlvSDMModel sdm);

    /** Creates a group in <code>parent</code> (the top level when null). */
    void createGroup(IlvSDMModel sdm, Object parent, IlvApplyObject apply);

    /** Returns true if groups can be created. */
    boolean isCreateGroupEnabled(IlvSDMModel sdm);

    /** Edits the whole symbology (the root of the tree). */
    void editSymbology(IlvSDMModel sdm, IlvApplyObject apply);

    /** Returns true if the whole symbology can be edited. */
    boolean isEditSymbologyEnabled(IlvSDMModel sdm);

    /** Edits a group. */
    void editGroup(IlvSDMModel sdm, Object group, IlvApplyObject apply);

    /** Returns true if groups can be edited. */
    boolean isEditGroupEnabled(IlvSDMModel sdm);

    /** Edits a symbol. */
    void editSymbol(IlvSDMModel sdm, Object symbol, IlvApplyObject apply);

    /** Returns true if symbols can be edited. */
    boolean isEditSymbolEnabled(IlvSDMModel sdm);

    /**
     * Adds a copy of the symbol to the model and returns it, or returns null if nothing was
     * duplicated. The view then moves the copy into the group of the original.
     */
    Object duplicateSymbol(IlvSDMModel sdm, Object symbol);

    /** Returns true if symbols can be duplicated. */
    boolean isDuplicateSymbolEnabled(IlvSDMModel sdm);

    /**
     * Creates a symbol from data dropped on the tree, at the given location, and returns it, or
     * returns null to refuse the drop.
     */
    Object dropSymbolAt(IlvSDMModel sdm, Object data, Double x, Double y);
}
