/*
 * Extends the document setup dialog with one extra tab that edits the legend page of the
 * controller's document. The two constructors differ only in the kind of owner window.
 */
package ilog.views.maps.print;

import ilog.views.maps.IlvMapUtil;
import ilog.views.util.print.IlvDocumentSetupDialog;

import java.awt.Dialog;
import java.awt.Frame;

/**
 * The document setup dialog of a map printing controller: it adds the legend page editor
 * ({@link IlvMapPageEditor}) to the framework dialog.
 */
public class IlvMapDocumentSetupDialog extends IlvDocumentSetupDialog {
    /**
     * Creates the dialog owned by a frame.
     */
    public IlvMapDocumentSetupDialog(Frame owner, IlvMapPrintingController controller,
            boolean showPageFormatDialog, boolean showPrintDialog) {
        super(owner);
        addLegendEditor(controller);
    }

    /**
     * Creates the dialog owned by a dialog.
     */
    public IlvMapDocumentSetupDialog(Dialog owner, IlvMapPrintingController controller,
            boolean showPageFormatDialog, boolean showPrintDialog) {
        super(owner);
        addLegendEditor(controller);
    }

    private void addLegendEditor(IlvMapPrintingController controller) {
        // The tab title is a resource looked up for this class, and the editor works on the
        // document the controller holds when the dialog is built.
        addTab(IlvMapUtil.getString(getClass(), "IlvMapDocumentSetupDialog.Legend"),
                new IlvMapPageEditor(controller.getDocument()));
    }
}
