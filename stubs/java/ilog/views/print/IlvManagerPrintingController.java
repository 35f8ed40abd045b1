// Stand-in for the framework's manager printing controller (ilog.views.print.IlvManagerPrintingController): holds the printable document of a view and opens its setup dialog.
package ilog.views.print;

import ilog.views.IlvManagerView;
import ilog.views.util.print.IlvDocumentSetupDialog;
import ilog.views.util.print.IlvPrintableDocument;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;

public class IlvManagerPrintingController
{
  private IlvPrintableDocument document;

  public IlvManagerPrintingController(IlvManagerView view)
  {
    document = new IlvManagerPrintableDocument(view.getName(), view);
  }

  public IlvPrintableDocument getDocument()
  {
    return document;
  }

  public void setDocument(IlvPrintableDocument document)
  {
    this.document = document;
  }

  /** The setup dialog of the document, owned by a Frame or a Dialog. */
  public IlvDocumentSetupDialog createSetupDialog(Window parent, boolean showPageFormatDialog,
                                                  boolean showPrintDialog)
  {
    return parent instanceof Dialog ? new IlvDocumentSetupDialog((Dialog) parent)
      : new IlvDocumentSetupDialog((Frame) parent);
  }

}
