/*
 * Gives a manager view map printing. The constructor installs a map printable document named after
 * the view, with one horizontal page and a null paper. createSetupDialog builds a map setup dialog
 * tied to this controller.
 */
package ilog.views.maps.print;

import ilog.views.IlvManagerView;
import ilog.views.print.IlvManagerPrintingController;
import ilog.views.util.print.IlvDocumentSetupDialog;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

public class IlvMapPrintingController extends IlvManagerPrintingController {
    public IlvMapPrintingController(IlvManagerView managerView) {
        super(managerView);
        setDocument(new IlvMapPrintableDocument(managerView.getName(),
                managerView, 1, null));
    }

    public IlvDocumentSetupDialog createSetupDialog(Window parent,
            boolean showPageFormatDialog, boolean showPrintDialog) {
        IlvMapDocumentSetupDialog result;
        if (parent instanceof Frame) {
            result = new IlvMapDocumentSetupDialog((Frame) parent, this,
                    showPageFormatDialog, showPrintDialog);
        } else if (parent instanceof Dialog) {
            result = new IlvMapDocumentSetupDialog((Dialog) parent, this,
                    showPageFormatDialog, showPrintDialog);
        } else {
            // The dialog is built with either a Frame or a Dialog owner, so any other parent, null
            // included, is rejected.
            throw new IllegalArgumentException(
                    "Parent is not a Frame or a Dialog");
        }
        return result;
    }

}
