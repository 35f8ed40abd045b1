/*
 * Collects Oracle connection parameters in a Swing form, turns them into a JDBC URL and, when
 * Connect is pressed, opens an IlvSDOConnection that is then used to fetch the names of the layers
 * available to the user. The panel registers itself as the connection factory and keeps the
 * current connection and the fetched layer list as shared state. It refills the list whenever a
 * connection is made or the object/relational model choice changes. Editing the user, password,
 * host, port or SID field re-enables the Connect button, which a successful connection disables.
 * An optional file chooser is asked to rescan its directory each time the layer list is reloaded.
 */
package ilog.views.maps.export;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOConnectionFactory;
import ilog.views.maps.format.oracle.IlvSDOUtil;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

// --------------------------------------------------------------------------
/**
 * Panel used to choose a SDO Connection.
 */
public class SDOConnectionPanel extends JPanel
    implements IlvSDOConnectionFactory
{
    /**
     * Each connection field's text is trimmed when read by createConnection and by the getters,
     * while the setters store text exactly as given.
     */
    private JTextField                  userField           = new JTextField("");
    private JTextField                  passwordField       = new JPasswordField("");
    /**
     * The driver field starts as "thin", selects which URL form createConnection builds, and is
     * the one connection field with no document listener attached.
     */
    private JTextField                  driverField         = new JTextField("thin");
    private JTextField                  hostField           = new JTextField("");
    private JTextField                  portField           = new JTextField("");
    private JTextField                  sidField            = new JTextField("");
    /**
     * Enabled at start, disabled after a successful connect, and re-enabled by documentListener on
     * any edit of the watched fields.
     */
    private JButton                     connectButton       = new JButton(IlvMapUtil.getString(SDOConnectionPanel.class, "SDOConnectionPanel.ConnectLabel"));
    private JRadioButton                objectModelButton   = new JRadioButton(IlvMapUtil.getString(SDOConnectionPanel.class, "SDOConnectionPanel.ObjectModel"));
    private JRadioButton                relationalModelButton = new JRadioButton(IlvMapUtil.getString(SDOConnectionPanel.class, "SDOConnectionPanel.RelationalModel"));
    /**
     * Null until Connect is pressed or makeConnection is called; loadLayers and isConnected treat
     * it as connected only when its getConnection() is also non-null.
     */
    private IlvSDOConnection            connection          = null;
    private JFileChooser                fileChooser;
    /**
     * Null whenever there is no live connection or the last layer query failed, so callers of
     * getLayerList must handle null.
     */
    private String[]                    layerList           = null;
    /**
     * Holds the two model radio buttons and is hidden by default.
     */
    private JPanel                      modelPanel          = new JPanel();

    // ----------------------------------------------------------------------
    public String[] getLayerList()
    {
        return layerList;
    }

    // ----------------------------------------------------------------------
    public void createConnection()
            throws SQLException
    {
        // Without a connection object nothing is built; the Connect handler creates one just
        // before calling this method.
        if (connection != null) {
            String prefix = "jdbc:oracle:";
            String driver = driverField.getText().trim();
            String url;
            // For driver "oci7" and SID "ORCL" the URL is "jdbc:oracle:oci7:@ORCL"; any other
            // driver, such as "thin" with host "myhost", port "1234" and SID "ORCL", gives
            // "jdbc:oracle:thin:@myhost:1234:ORCL".
            if (driver.equals("oci7"))
                url = prefix + driver + ":@" + sidField.getText().trim();
            else
                url = prefix + driver + ":@" +
                    hostField.getText().trim() + ":" +
                    portField.getText().trim() + ":" +
                    sidField.getText().trim();
            // URL, user and password are set before the connect call so it uses the current form
            // values; any SQLException it throws propagates to the caller.
            connection.setUrl(url);
            connection.setUser(userField.getText().trim());
            connection.setPassword(passwordField.getText().trim());
            connection.createConnection();
        }
    }

    // ----------------------------------------------------------------------
    /**
     * Creates a new <code>SDOConnectionPanel</code>.
     */
    public SDOConnectionPanel() {

        // fields contents
        userField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.DefaultUser"));
        passwordField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.DefaultPassword"));
        hostField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.DefaultHost"));
        portField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.DefaultPort"));
        sidField.setText(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.DefaultSID"));

        // Listeners are attached after the default texts are set, so filling in the defaults does
        // not trigger them. documentListener is declared below the constructor, but as an instance
        // field initializer it is already assigned when this runs.
        userField.getDocument().addDocumentListener(documentListener);
        passwordField.getDocument().addDocumentListener(documentListener);
        hostField.getDocument().addDocumentListener(documentListener);
        portField.getDocument().addDocumentListener(documentListener);
        sidField.getDocument().addDocumentListener(documentListener);

        JPanel fieldPanel = new JPanel();
        JPanel panel = new JPanel();

        // fields panel layout
        fieldPanel.setLayout(new GridLayout(6, 2));
        panel.setLayout(new FlowLayout());

        fieldPanel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.UserLabel")));
        fieldPanel.add(userField);
        fieldPanel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.PasswordLabel")));
        fieldPanel.add(passwordField);
        fieldPanel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.DriverLabel")));
        fieldPanel.add(driverField);
        fieldPanel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.HostLabel")));
        fieldPanel.add(hostField);
        fieldPanel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.PortLabel")));
        fieldPanel.add(portField);
        fieldPanel.add(new JLabel(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.SIDLabel")));
        fieldPanel.add(sidField);

        // radio buttons panel
        modelPanel.add(objectModelButton);
        modelPanel.add(relationalModelButton);

        // add a change listener to load layers properly
        // according to the type of model
        ChangeListener modelItemListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e)
                {
                    loadLayers();
                }
            };

        // Only the object-model button is listened to: both buttons share a ButtonGroup, so
        // switching to the relational model deselects this button and also fires the listener.
        objectModelButton.addChangeListener(modelItemListener);

        ButtonGroup buttonGroup = new ButtonGroup();

        // object model is chosen by default
        objectModelButton.setSelected(true);
        buttonGroup.add(objectModelButton);
        buttonGroup.add(relationalModelButton);

        modelPanel.setBorder(new TitledBorder(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.ModelTypeTitle")));
        fieldPanel.setBorder(new TitledBorder(IlvMapUtil.getString(SDOConnectionPanel.class,
         "SDOConnectionPanel.ConnectionParametersTitle")));

        panel.add(modelPanel);

        // panel setup + list of layers
        setLayout(new BorderLayout());
        add(fieldPanel, BorderLayout.NORTH);
        add(modelPanel, BorderLayout.CENTER);
        // chooseLayers also attaches the Connect action listener, which is why it is called
        // exactly once here.
        add(chooseLayers(), BorderLayout.SOUTH);

        // The model choice stays hidden until setModelChoiceVisible(true), and the object model
        // stays selected meanwhile, so isObjectModel returns true.
        modelPanel.setVisible(false);
        setSize(220, 190);
    }

    // ----------------------------------------------------------------------
    public JPanel chooseLayers() {
        // Called during construction, before any connection exists and while fileChooser is still
        // null, so this only sets layerList to null.
        loadLayers();
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        panel.add(connectButton, BorderLayout.NORTH);

        connectButton.addActionListener(new ActionListener(){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                String message = "";
                // The panel hands itself to IlvSDOConnection as the IlvSDOConnectionFactory before
                // building a new connection.
                IlvSDOConnection.SetConnectionFactory(SDOConnectionPanel.this);
                // Each press replaces any previous connection with an empty one; createConnection
                // then fills in its URL, user and password from the fields.
                connection = new IlvSDOConnection(null, null, null);
                connection.setSavingPassword(true);
                try {
                    createConnection();
                }
                catch (Throwable ex) {
                    message = ex.getMessage();
                }
                // Success is judged by the underlying connection being present, not by the absence
                // of an exception. On success, the layer list is filled for the selected model and
                // Connect stays disabled until a watched field is edited.
                if (connection.getConnection() != null) {
                    loadLayers();
                    connectButton.setEnabled(false);
                }
                else {
                    // The dialog is parented to the enclosing JDialog if there is one; otherwise
                    // getAncestorOfClass returns null and JOptionPane falls back to its default
                    // frame.
                    JOptionPane.showMessageDialog(
                        SwingUtilities.getAncestorOfClass(JDialog.class,
                         SDOConnectionPanel.this),
                        IlvMapUtil.getString(SDOConnectionPanel.class,
                         "SDOConnectionPanel.ConnectionFailed") +
                            "\n( " + message + ")");
                }
            }
        });

        return panel;
    }

    private void loadLayers()
    {
        if (connection != null && connection.getConnection() != null) {
            try {
                // In the relational model, IlvSDOUtil lists the layers for the connection and
                // user; in the object model, IlvObjectSDOUtil does so with an extra flag set to
                // true.
                if (!isObjectModel())
                    layerList = IlvSDOUtil.
                        GetAllLayers(connection.getConnection(),
                                     connection.getUser());
                else
                    layerList = IlvObjectSDOUtil.
                        GetAllLayers(connection.getConnection(),
                                     connection.getUser(), true);
            }
            catch (SQLException exe) {
                // The failure is reported through IlvExceptionMessage, and the list is cleared so
                // no stale list from an earlier query survives.
                new IlvExceptionMessage(exe, exe.getMessage());
                layerList = null;
            }
        }
        else {
            layerList = null;
        }
        // Runs on every reload, including when the list is cleared, so a chooser set through
        // setFileChooser refreshes its current directory listing.
        if (fileChooser != null) {
            fileChooser.rescanCurrentDirectory();
        }
    }

    // ----------------------------------------------------------------------
    /*
     * SDOConnectionFactory implementation.
     */
    /*******************************************************************
     * Sets the connection to use.
     *******************************************************************/
    public void makeConnection(IlvSDOConnection connection) {
        // Stores the given connection as it is; no URL is built, and layerList is not reloaded
        // until loadLayers runs again, for instance on a model change.
        this.connection = connection;
    }

    /*******************************************************************
     * @return SDOConnection instance
     *******************************************************************/
    public IlvSDOConnection getConnection() {
        return connection;
    }

    /**
     * Returns whether the file format is object or relational.
     */
    public boolean isObjectModel()
    {
        return objectModelButton.isSelected();
    }

    /**
     * Set the file chooser to rescan after a successful connection.
     */
    public void setFileChooser(JFileChooser fileChooser)
    {
        this.fileChooser = fileChooser;
    }


    /**
     * Checks whether a connection has been made or not.
     * @return true if connected, false otherwise
     */
    public boolean isConnected() {
        // Uses the same test that loadLayers applies before querying.
        return connection != null && connection.getConnection() != null;
    }

    /**
     * Returns host name.
     * @return the host name
     */
    public String getHostName(){
        return hostField.getText().trim();
    }

    /**
     * @param hostName host name to use for the Oracle connection
     */
    public void setHostName(String hostName){
        // Like setUser, setPassword, setHostPort and setSid, this edits a watched field's document
        // and so re-enables Connect; the text is trimmed only when read back.
        hostField.setText(hostName);
    }

    /**
     * Returns password.
     * @return the user password
     */
    public String getPassword(){
        return passwordField.getText().trim();
    }

    /**
     * @param password user password to use for the connection
     */
    public void setPassword(String password){
        passwordField.setText(password);
    }

    /**
     * Returns host port.
     * @return the host port
     */
    public String getHostPort(){
        return portField.getText().trim();
    }

    /**
     * @param hostPort host port to use for the connection
     */
    public void setHostPort(String hostPort){
        portField.setText(hostPort);
    }

    /**
     * Returns host user.
     * @return the user name
     */
    public String getUser(){
        return userField.getText().trim();
    }

    /**
     * @param user user to use in the connection
     */
    public void setUser(String user){
        userField.setText(user);
    }

    /**
     * Returns host driver.
     * @return the driver
     */
    public String getDriver(){
        return driverField.getText().trim();
    }

    /**
     * @param driver driver to use for the connection
     */
    public void setDriver(String driver){
        driverField.setText(driver);
    }

    /**
     * Returns host sid.
     * @return the oracle db SID
     */
    public String getSid(){
        return sidField.getText().trim();
    }

    /**
     * @param Sid SID to use in the connection
     */
    public void setSid(String Sid){
        sidField.setText(Sid);
    }

    /**
     * Tests whether the panel displays objects and relations format
     * JRadioButtons.
     * @return a boolean indicating whether format of the panel is visible
     */
    public boolean isModelChoiceVisible()
    {
        return modelPanel.isVisible();
    }

    /**
     * Shows the object/relational model JRadioButtons if the flag is true;
     * hides the panel if not.
     * @param visible a boolean indicating whether to view format of the panel.
     */
    public void setModelChoiceVisible(boolean visible)
    {
        // Only changes visibility; the selected model and the layer list are left as they are.
        modelPanel.setVisible(visible);
    }

    /**
     * Listener on the connection fields to enable the "Connect" button
     */
    private DocumentListener documentListener = new DocumentListener() {

        // Any insertion, removal or attribute change in the user, password, host, port or SID
        // field re-enables Connect, so the user can reconnect after a successful connection
        // disabled it.
        @Override public void insertUpdate(DocumentEvent e)
        {
            connectButton.setEnabled(true);
        }

        @Override public void removeUpdate(DocumentEvent e)
        {
            connectButton.setEnabled(true);
        }

        @Override public void changedUpdate(DocumentEvent e)
        {
            connectButton.setEnabled(true);
        }
    };

}
