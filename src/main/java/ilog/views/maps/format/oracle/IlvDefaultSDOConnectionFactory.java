/*
 * Collects JDBC connection details for an IlvSDOConnection through a modal AWT dialog.
 * makeConnection connects at once when url, user and password are all set. When any is missing, or
 * the attempt fails, it fills the fields from the connection and shows the dialog on a new thread.
 * Pressing Enter in a field or pressing Connect copies the trimmed field values into the
 * remembered connection and tries again, hiding the dialog on success. Errors are appended to the
 * log area.
 */
package ilog.views.maps.format.oracle;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.SQLException;

/**
 * A default SDOConnectionFactory that implements a connection panel.
 */
public class IlvDefaultSDOConnectionFactory
    implements IlvSDOConnectionFactory
{
    /**
     * Built once in the constructor and reused by every makeConnection call.
     */
    private Dialog  dialog = null;
    private TextField userField = new TextField();
    private TextField passwordField = new TextField();
    private TextField urlField = new TextField();
    private Label userLabel = new Label("User ");
    private Label passwordLabel = new Label("Password ");
    private Label urlLabel = new Label("JDBC url ");
    private Button connectButton = new Button("Connect");
    private Button cancelButton = new Button("Cancel");
    private TextArea logArea = new TextArea("Logs:", 6, 50, TextArea.SCROLLBARS_BOTH);
    /**
     * Set by makeConnection and read by the listener, so the listener does nothing until
     * makeConnection has run once.
     */
    private IlvSDOConnection connection = null;
    /**
     * One static owner frame shared by all instances, since this Dialog constructor needs a parent
     * Frame.
     */
    private static Frame ownerFrame = new Frame();

    public IlvDefaultSDOConnectionFactory() {
	dialog = new Dialog(ownerFrame, "IlvSDOLayer connection Panel", true);
	Panel fieldsPanel = new Panel();
	Panel buttonsPanel = new Panel();
	Panel logPanel = new Panel();

	// With rows fixed at 6, GridLayout derives the column count from the six components as (6 + 5)
	// / 6 = 1, so each label sits above its field.
	fieldsPanel.setLayout(new GridLayout(6, 2));
	buttonsPanel.setLayout(new FlowLayout());
	logPanel.setLayout(new BorderLayout());

	fieldsPanel.add(userLabel);
	fieldsPanel.add(userField);
	fieldsPanel.add(passwordLabel);
	passwordField.setEchoChar('*');
	fieldsPanel.add(passwordField);
	fieldsPanel.add(urlLabel);
	fieldsPanel.add(urlField);

	buttonsPanel.add(connectButton);
	buttonsPanel.add(cancelButton);

	dialog.setLayout(new BorderLayout());
	dialog.add(fieldsPanel, BorderLayout.CENTER);

	logPanel.add(buttonsPanel, BorderLayout.NORTH);
	logPanel.add(logArea, BorderLayout.SOUTH);
	dialog.add(logPanel, BorderLayout.SOUTH);
	// One listener serves Enter in all three fields and the Connect button, so any of them starts
	// a connection attempt.
	myActionListener actionListener = new myActionListener();
	userField.addActionListener(actionListener);
	passwordField.addActionListener(actionListener);
	urlField.addActionListener(actionListener);
	connectButton.addActionListener(actionListener);

	// Closing the window only hides it, so the dialog can be shown again later.
	dialog.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent e)
	    { dialog.setVisible(false); }
	});

	cancelButton.addActionListener
	    (new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{ dialog.setVisible(false); }
	    });

	dialog.setSize(340, 320);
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
	// Only null counts as missing, so the empty password set after a failed attempt still counts
	// as complete.
	if (c.getUrl() == null || c.getUser() == null || c.getPassword() == null)
	    return false;
	return true;
    }

    private void fillFields(IlvSDOConnection c)
    {
	urlField.setText(c.getUrl());
	userField.setText(c.getUser());
	if (c.getPassword() != null)
	    passwordField.setText(c.getPassword());
    }

    public Dialog getDialog()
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
		    // Clears the stored password so the dialog reopens with url and user kept but the
		    // password field empty.
		    c.setPassword("");
		    showDialog(c);
		}
	    } catch (NoClassDefFoundError e) {
		// A NoClassDefFoundError is an Error, not an SQLException, so it needs its own catch; it
		// is reported as a driver missing from the CLASSPATH.
		appendLog("Check that your CLASSPATH contains the oracle Driver");
		showDialog(c);
	    } catch (SQLException e) {
		logError(e);
		showDialog(c);
	    }  
    }

    private void showDialog(IlvSDOConnection c)
    {
	fillFields(c);
	// The dialog is modal, so setVisible(true) blocks until the dialog is hidden; calling it on a
	// separate thread lets makeConnection return at once.
	new Thread(new Runnable() {
		public void run()
		{
		    dialog.setVisible(true);
		}
	    }).start();
    }

    class myActionListener implements ActionListener
    {
	public void actionPerformed(ActionEvent ae)
	{
	    if (connection != null) {
		connection.setUrl(urlField.getText().trim());
		connection.setUser(userField.getText().trim());
		connection.setPassword(passwordField.getText().trim());
		try {
		    // A false result with no exception leaves the dialog open and adds nothing to the log.
		    if (connection.createConnection())
			dialog.setVisible(false);
		} catch (SQLException e) {
		    logError(e);
		}
	    }
	}
    }
}
