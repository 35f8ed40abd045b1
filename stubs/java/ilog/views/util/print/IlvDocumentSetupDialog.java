// Stand-in for the framework's document setup dialog (ilog.views.util.print.IlvDocumentSetupDialog): a modal dialog whose tabs edit a printable document, with an OK button.
package ilog.views.util.print;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

public class IlvDocumentSetupDialog extends JDialog
{
  private final JTabbedPane tabs = new JTabbedPane();

  public IlvDocumentSetupDialog(Frame owner)
  {
    super(owner, true);
    init();
  }

  public IlvDocumentSetupDialog(Dialog owner)
  {
    super(owner, true);
    init();
  }

  private void init()
  {
    getContentPane().add(tabs, BorderLayout.CENTER);
    JButton ok = new JButton("OK");
    ok.addActionListener(e -> setVisible(false));
    getContentPane().add(ok, BorderLayout.SOUTH);
  }

  /** Adds an editor tab. */
  public void addTab(String title, java.awt.Component editor)
  {
    tabs.addTab(title, editor);
  }
}
