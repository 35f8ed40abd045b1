/*
 * Collects database connection parameters in a Swing form and turns them into an
 * IlvDBConnectionInfo object that a subclass supplies. The constructor builds the layout and wires
 * the listeners. Every edit in the user, password, host, port or database field copies all fields
 * into the one cached info object, and the connect button is enabled only when that object reports
 * isReady. Pressing the button connects through the same object and, if a file chooser was set,
 * rescans it; failures are reported through IlvExceptionMessage. Subclass constructors run after
 * the layout exists, so they may remove or retitle components.
 */
package ilog.views.maps.datasource.ibm;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Abstract class for a connection panel.
 * <p>
 * This panel is used to collect connection information for a database.
 * </p>
 * 
 */
public abstract class IlvDBAbstractConnectionPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/** The button to connect to the database. */
	private JButton connectButton = new JButton(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class,
			"ConnectionPanel.connectLabel"));

	/**
	 * The file chooser for the connection panel. We need to call rescan after a
	 * successful connection.
	 */
	private JFileChooser fileChooser = null;

	/** The stored connection information. */
	private IlvDBConnectionInfo connectionInfo = null;

	/** The maximum number of rows to retrieve. */
	protected JTextField rowLimitField = new JTextField("0");
	/** The label to display in the panel. */
	protected JLabel rowLimitLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class,
			"ConnectionPanel.rowLimitLabel"));

	/** The database name used to connect. */
	protected JTextField dbnameField = new JTextField();
	/** The label to display in the panel. */
	protected JLabel dbnameLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class,
			"ConnectionPanel.dbNameLabel"));

	/** The host name used to connect. */
	protected JTextField hostField = new JTextField();
	/** The label to display in the panel. */
	protected JLabel hostLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class, "ConnectionPanel.hostLabel"));

	/** The password used to connect. */
	protected JTextField passwordField = new JPasswordField();
	/** The label to display in the panel. */
	protected JLabel passwordLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class,
			"ConnectionPanel.passwordLabel"));

	/** The port number used to connect. */
	protected JTextField portField = new JTextField();
	/** The label to display in the panel. */
	protected JLabel portLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class, "ConnectionPanel.portLabel"));

	/** The user id used to connect. */
	protected JTextField userField = new JTextField();
	/** The label to display in the panel. */
	protected JLabel userLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class, "ConnectionPanel.userLabel"));

	/** The server used to connect. */
	protected JTextField serverField = new JTextField();
	/** The label to display in the panel. */
	protected JLabel serverLabel = new JLabel(IlvMapUtil.getString(
			IlvDBAbstractConnectionPanel.class,
			"ConnectionPanel.serverLabel"));

	/** The panel that contains the fields. */
	protected JPanel paramsPanel = new JPanel();

	/** The panel that contains connectButton. */
	JPanel buttonPanel = new JPanel();

	/** Document listener added to the fields to enable/disable the button. */
	private DocumentListener documentListener = new DocumentListener() {
		// All three callbacks re-evaluate the button, so insertions, removals and attribute
		// changes are treated alike.
		public void insertUpdate(DocumentEvent e) {
			updateConnectButton();
		}

		public void removeUpdate(DocumentEvent e) {
			updateConnectButton();
		}

		public void changedUpdate(DocumentEvent e) {
			updateConnectButton();
		}

		// getDbConnectionInfo copies every field into the cached info object before isReady runs,
		// so the check always sees the current text. For example, clearing the password field
		// makes the password null and disables the button. Only the five fields registered at the
		// end of initLayout trigger this; edits to the server or row-limit field do not.
		void updateConnectButton() {
			if (getDbConnectionInfo().isReady()) {
				connectButton.setEnabled(true);
			} else {
				connectButton.setEnabled(false);
			}
		}
	};

	/**
	 * Creates the information object necessary for a server connection.
	 * 
	 * @return A DB information object.
	 */
	protected abstract IlvDBConnectionInfo createConnectionInfo();

	/**
	 * Creates the GUI.
	 */
	private void initLayout() {
		// Each field row uses two cells: the label at column 0 with width 1, then the field from
		// column 1 with REMAINDER so it ends the row. gridy is left at its relative default, so
		// rows stack in the order they are added, with the user row first. A weightx of 1 with
		// HORIZONTAL fill lets both columns stretch with the panel.
		paramsPanel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridx = 0;
		gbc.gridwidth = 1;
		paramsPanel.add(userLabel, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		paramsPanel.add(userField, gbc);

		gbc.gridx = 0;
		gbc.gridwidth = 1;
		paramsPanel.add(passwordLabel, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		paramsPanel.add(passwordField, gbc);

		gbc.gridx = 0;
		gbc.gridwidth = 1;
		paramsPanel.add(dbnameLabel, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		paramsPanel.add(dbnameField, gbc);

		gbc.gridx = 0;
		gbc.gridwidth = 1;
		paramsPanel.add(serverLabel, gbc);
		gbc.gridx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		paramsPanel.add(serverField, gbc);

		// GridLayout(0, 2) places the host and port label/field pairs two per row and adds rows as
		// needed; it ignores the GridBagConstraints passed with them below.
		JPanel subpanel = new JPanel(new GridLayout(0, 2));
		subpanel.setBorder(BorderFactory.createTitledBorder(IlvMapUtil
				.getString(IlvDBAbstractConnectionPanel.class,
						"ConnectionPanel.remoteLabel")));

		subpanel.add(hostLabel, gbc);
		subpanel.add(hostField, gbc);
		subpanel.add(portLabel, gbc);
		subpanel.add(portField, gbc);
		// Column 0 with REMAINDER makes the remote subpanel span the full width of paramsPanel,
		// like the checkbox and row-limit rows that follow.
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		paramsPanel.add(subpanel, gbc);

		final JCheckBox optionsCheckBox = new JCheckBox(IlvMapUtil.getString(
				IlvDBAbstractConnectionPanel.class,
				"ConnectionPanel.optionsLabel"));
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		paramsPanel.add(optionsCheckBox, gbc);

		final JPanel rowLimitPanel = new JPanel(new GridLayout(0, 2));
		rowLimitPanel.setBorder(BorderFactory.createEtchedBorder());
		rowLimitPanel.add(rowLimitLabel);
		rowLimitPanel.add(rowLimitField);
		gbc.gridx = 0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		paramsPanel.add(rowLimitPanel, gbc);
		// It starts hidden because the options checkbox starts unselected, so the two stay in
		// step.
		rowLimitPanel.setVisible(false);
		optionsCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// The change listener also fires on rollover and press. Setting the same
				// visibility again leaves the panel unchanged, so only a real selection change
				// shows or hides the row limit.
				rowLimitPanel.setVisible(optionsCheckBox.isSelected());
				// repack, because the fields may become / are invisible
				if (fileChooser != null)
					SwingUtilities.getWindowAncestor(fileChooser).pack();
			}
		});

		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.add(connectButton, BorderLayout.NORTH);

		setLayout(new BorderLayout());
		add(paramsPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// The shared document listener is attached to exactly these five fields, the ones isReady
		// depends on.
		connectButton.addActionListener(new ConnectionListener());
		userField.getDocument().addDocumentListener(documentListener);
		passwordField.getDocument().addDocumentListener(documentListener);
		hostField.getDocument().addDocumentListener(documentListener);
		portField.getDocument().addDocumentListener(documentListener);
		dbnameField.getDocument().addDocumentListener(documentListener);
	}
	/**
	 * Default constructor.
	 */
	public IlvDBAbstractConnectionPanel() {
		// Subclass constructors run after this, so they see a fully built panel and can remove
		// components from it, as the DB2 panel does with the server row.
		initLayout();
	}

	/**
	 * Fills a DB connection information object with GUI information and
	 * returns it.
	 * 
	 * @return A DB connection information object.
	 */
	public IlvDBConnectionInfo getDbConnectionInfo() {
		// The info object is created once through the subclass hook and reused. Each call then
		// refreshes it from the fields, so callers always get the same instance holding the latest
		// text.
		if (connectionInfo == null) {
			connectionInfo = createConnectionInfo();
		}
		applyToConnectionInfo(connectionInfo);
		return connectionInfo;
	}

	/**
	 * Specifies the file chooser associated with this service panel. It is used
	 * to rescan the file chooser after a connection and to repack its window.
	 * 
	 * @param fileChooser
	 *            Associated file chooser.
	 */
	public void setFileChooser(JFileChooser fileChooser) {
		this.fileChooser = fileChooser;
	}

	/**
	 * Applies the GUI parameters to the information object.
	 * 
	 * @param connectionInfo
	 *            The information object to fill with the GUI parameter.
	 */
	void applyToConnectionInfo(IlvDBConnectionInfo connectionInfo) {
		// Empty text becomes null because the info object treats null as not set. An empty port
		// field becomes null, which getHostPort reports as "0", the local-connection case in
		// isReady.
		connectionInfo.setHostName(emptyToNull(getHostName()));
		connectionInfo.setHostPort(emptyToNull(getHostPort()));
		connectionInfo.setUser(emptyToNull(getUser()));
		connectionInfo.setPassword(emptyToNull(getPassword()));
		connectionInfo.setDatabaseName(emptyToNull(getDatabaseName()));
		connectionInfo.setServer(emptyToNull(getServer()));
	}

	/**
	 * Returns the null string if this string is empty, otherwise it returns
	 * this string.
	 * 
	 * @param s
	 *            A string.
	 * @return The null string if the string is null or empty, otherwise the
	 *         string itself.
	 */
	private String emptyToNull(String s) {
		// Callers pass text that is already trimmed, so a field holding only spaces also ends up
		// null.
		if (s == null)
			return null;
		if (s.length() == 0)
			return null;
		return s;
	}

	/**
	 * Gets the row limit set in the the connection panel. This defines the
	 * maximum number of rows retrieved from the SQL query.
	 * 
	 * @return The row that represents the row limit.
	 */
	public int getRowLimit() {
		// For example, " 250 " gives 250, while "", "abc" or "1e3" give 0. A negative value such
		// as "-5" parses and is returned as it is. Text beyond the int range throws
		// NumberFormatException and so also gives 0.
		String rlf = rowLimitField.getText().trim();
		if (rlf.length() > 0) {
			try {
				return new Integer(rlf).intValue();
			} catch (NumberFormatException e) {
				// not a usable number: same as an empty field
			}
		}
		return 0;
	}

	/**
	 * Sets the row limit in the the connection panel. This method defines the
	 * maximum number of rows retrieved from the SQL query.
	 * 
	 * @param n
	 *            The row to use as the row limit.
	 */
	public void setRowLimit(int n) {
		rowLimitField.setText(Integer.toString(n));
	}

	/**
	 * Gets the database name set in the the connection panel.
	 * 
	 * @return The name of the database.
	 */
	public String getDatabaseName() {
		// The getters trim, so leading and trailing spaces never reach the info object; the
		// setters store the text exactly as given.
		return dbnameField.getText().trim();
	}

	/**
	 * Sets the database name in the the connection panel.
	 * 
	 * @param databaseName
	 *            A string that represents the database name to set.
	 */
	public void setDatabaseName(String databaseName) {
		dbnameField.setText(databaseName);
	}

	/**
	 * Gets the host name set in the the connection panel.
	 * 
	 * @return A string that represents the host name.
	 */
	public String getHostName() {
		return hostField.getText().trim();
	}

	/**
	 * Sets the host name in the the connection panel.
	 * 
	 * @param hostName
	 *            A string that represents the host name.
	 */
	public void setHostName(String hostName) {
		hostField.setText(hostName);
	}

	/**
	 * Gets the password set in the the connection panel.
	 * 
	 * @return A string that represents the password.
	 */
	public String getPassword() {
		// The JPasswordField text is read as a plain String and trimmed like the other fields, so
		// surrounding spaces in a password are dropped.
		return passwordField.getText().trim();
	}

	/**
	 * Sets the password in the the connection panel.
	 * 
	 * @param password
	 *            A string that represents the password.
	 */
	public void setPassword(String password) {
		passwordField.setText(password);
	}

	/**
	 * Gets the port number set in the the connection panel.
	 * 
	 * @return A string that represents the port number.
	 */
	public String getHostPort() {
		return portField.getText().trim();
	}

	/**
	 * Sets the port number in the the connection panel.
	 * 
	 * @param hostPort
	 *            A string that represents the port number.
	 */
	public void setHostPort(String hostPort) {
		portField.setText(hostPort);
	}

	/**
	 * Gets the user ID set in the the connection panel.
	 * 
	 * @return A string that represents the user ID.
	 */
	public String getUser() {
		return userField.getText().trim();
	}

	/**
	 * Sets the user ID in the the connection panel.
	 * 
	 * @param user
	 *            A string that represents the user ID.
	 */
	public void setUser(String user) {
		userField.setText(user);
	}

	/**
	 * Gets the server for the connection.
	 * 
	 * @return A string that represents the server.
	 */
	public String getServer() {
		// The DB2 panel removes this field from the layout, but the field object still exists, so
		// this returns its text, which is empty unless setServer was called.
		return serverField.getText().trim();
	}

	/**
	 * Sets the server for the connection.
	 * 
	 * @param server
	 *            A string that represents the server.
	 */
	public void setServer(String server) {
		serverField.setText(server);
	}

	/**
	 * Tries to connect using the information stored in this panel.
	 */
	class ConnectionListener implements ActionListener {
		/**
		 * Connects through the cached info object, which getDbConnectionInfo first refreshes from
		 * the fields. The returned Connection is not kept here, because the info object stores it
		 * as its shared connection. IllegalArgumentException comes from connect when isReady is
		 * false; SQLException comes from loading the driver or from connecting. Both are passed to
		 * IlvExceptionMessage with their message, and any other runtime exception propagates.
		 */
		public void actionPerformed(ActionEvent e) {
			try {
				IlvDBConnectionInfo connectionInfo = getDbConnectionInfo();
				connectionInfo.connect();
				if (fileChooser != null) {
					fileChooser.rescanCurrentDirectory();
				}
			} catch (SQLException ex) {
				new IlvExceptionMessage(ex, ex.getMessage());
			} catch (IllegalArgumentException ex) {
				new IlvExceptionMessage(ex, ex.getMessage());
			}
		}
	}
}
