/*
 * Collects JDBC connection details for an IlvSDOConnection through a modal Swing dialog.
 * makeConnection connects at once when url, user and password are all non-null. Otherwise, or when
 * that attempt fails or throws, it fills the fields and shows the dialog on a new thread. Pressing
 * Enter in a field or pressing Connect writes the trimmed values into the remembered connection
 * and retries, hiding the dialog on success. Failures are written to the log area.
 */
package ilog.views.maps.format.oracle;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * A default SDOConnectionFactory that implements a connection panel
 * using Swing components.
 */
public class IlvDefaultSDOJConnectionFactory
    implements IlvSDOConnectionFactory
{
    private JDialog  dialog = null;
    private JTextField userField = new JTextField();
    /**
     * Declared as JTextField, but the JPasswordField instance masks input while getText and
     * setText still work on it.
     */
    private JTextField passwordField = new JPasswordField();
    private JTextField urlField = new JTextField();
    private JLabel userLabel = new JLabel("User ");
    private JLabel passwordLabel = new JLabel("Password ");
    private JLabel urlLabel = new JLabel("URL ");
    private JButton connectButton = new JButton("Connect");
    private JButton cancelButton = new JButton("Cancel");
    private JTextArea logArea = new JTextArea("Logs:");
    /**
     * Wraps the log area so long logs scroll; its preferred size is set in the constructor.
     */
    private JScrollPane scrollPane = new JScrollPane(logArea);

    /**
     * Set by makeConnection; the listener ignores events while it is null.
     */
    private IlvSDOConnection connection = null;

    public IlvDefaultSDOJConnectionFactory() {
	// No owner is given, so Swing supplies a shared hidden owner frame; modality is set at the end
	// of the constructor.
	dialog = new JDialog();
	JPanel fieldsPanel = new JPanel();
	JPanel buttonsPanel = new JPanel();
	JPanel logPanel = new JPanel();

	fieldsPanel.setLayout(new GridLayout(6, 2));
	buttonsPanel.setLayout(new FlowLayout());
	logPanel.setLayout(new BorderLayout());

	fieldsPanel.add(userLabel);
	fieldsPanel.add(userField);
	fieldsPanel.add(passwordLabel);
	fieldsPanel.add(passwordField);
	fieldsPanel.add(urlLabel);
	fieldsPanel.add(urlField);

	buttonsPanel.add(connectButton);
	buttonsPanel.add(cancelButton);

	dialog.getContentPane().setLayout(new BorderLayout());
	dialog.getContentPane().add(fieldsPanel, BorderLayout.CENTER);

	logPanel.add(buttonsPanel, BorderLayout.NORTH);
	logPanel.add(scrollPane, BorderLayout.SOUTH);
	dialog.getContentPane().add(logPanel, BorderLayout.SOUTH);
	// The same listener handles Enter in each text field and the Connect button.
	myActionListener actionListener = new myActionListener();
	userField.addActionListener(actionListener);
	passwordField.addActionListener(actionListener);
	urlField.addActionListener(actionListener);
	connectButton.addActionListener(actionListener);

	cancelButton.addActionListener
	    (new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{ dialog.setVisible(false); }
	    });

	scrollPane.setPreferredSize(new Dimension(240, 120));
	dialog.setSize(340, 320);
	dialog.setModal(true);
	dialog.setTitle("IlvSDOLayer connection panel");
    }

    private void appendLog(String str)
    {
	logArea.append("\n" + str);
    }
	
    private void logError(Exception e)
    {
	if (e.getMessage() != null)
	    logArea.append("\n** " + e.getMessage());
	else
	    logArea.append("\nNo message for this exception.");
    }

    private boolean isComplete(IlvSDOConnection c)
    {
	// Empty strings count as present; only null values force the dialog.
	if (c.getUrl() == null || c.getUser() == null || c.getPassword() == null)
	    return false;
	return true;
    }

    private void fillFields(IlvSDOConnection c)
    {
	urlField.setText(c.getUrl());
	userField.setText(c.getUser());
	// Unlike the URL and user, the password is set even when it is null.
	passwordField.setText(c.getPassword());
    }

    public JDialog getDialog()
    {
	return dialog;
    }

    public void makeConnection(IlvSDOConnection c)
    {
	this.connection = c;
	if (!isComplete(c))
	    showDialog(c);
	else
	    try {
		if (! c.createConnection()) {
		    // Clears the stored password after a refused connection so the user must type it
		    // again.
		    c.setPassword("");
		    showDialog(c);
		}
	    } catch (NoClassDefFoundError e) {
		appendLog("Check that your CLASSPATH contains the oracle Driver");
		showDialog(c);
	    } catch (Exception e) {
		logError(e);
		showDialog(c);
	    }  
    }

    private void showDialog(IlvSDOConnection c)
    {
	fillFields(c);
	// setVisible(true) on a modal dialog blocks until it is hidden, so running it on its own
	// thread keeps makeConnection from waiting for the user.
	new Thread(new Runnable() {
		public void run()
		{
		    dialog.setVisible(true);
		}
	    }).start();
    }

    final class myActionListener implements ActionListener
    {
	public void actionPerformed(ActionEvent ae)
	{
	    if (connection != null) {
		connection.setUrl(urlField.getText().trim());
		connection.setUser(userField.getText().trim());
		connection.setPassword(passwordField.getText().trim());
		try {
		    // Only a true result hides the dialog; false leaves it open with no log entry.
		    if (connection.createConnection())
			dialog.setVisible(false);
		} catch (NoClassDefFoundError e) {
		    // Driver class errors can also occur on a retry from the dialog, so they are caught
		    // here too.
		    appendLog("Check that your CLASSPATH contains the oracle Driver");
		} catch (SQLException e) {
		    logError(e);
		}
	    }
	}
    }
}
