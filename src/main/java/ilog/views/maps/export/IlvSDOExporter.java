/*
 * Writes vector map features into Oracle spatial tables through IlvObjectSDOWriter, one table per
 * exported layer. initExport asks the user for a connection through the connection panel when none
 * exists, then builds one writer per layer in the writers table, keyed by the layer. exportFeature
 * finds the writer for the feature's layer and writes with the current SRID. finishExport closes
 * each writer, then drops and repopulates that table's spatial index. initExport must run before
 * the other two, because writers is created there.
 */
package ilog.views.maps.export;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOUtil;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A class use in the <code>IlvMapExportManager</code> to export vector
 * elements to oracle data source.
 */
public class IlvSDOExporter implements IlvMapExportManager.IlvMapExporter {

    /**
     * Holds the connection state; callers reach it through getConnectionPanel and setConnection.
     */
    SDOConnectionPanel connectionPanel = new SDOConnectionPanel();
    /**
     * Maps each IlvMapLayer to its writer; replaced by each initExport.
     */
    Hashtable writers;
    /**
     * Passed unchanged to every write and close; null until setSRID is called.
     */
    Long srid = null;

    /** 
     * The user name for this exporter
     */
    public String toString() {
        return IlvMapUtil.getString(IlvSDOExporter.class,
                                    "IlvSDOExporter.ExportToOracle");
    }


    /**
     * Returns the connection panel used by this dialog
     */
    public SDOConnectionPanel getConnectionPanel() {
        return connectionPanel;
    }


    /**
     * Export the <code>IlvMapFeature</code> to the data source specified
     * in the setup dialog
     */
    public void exportFeature(IlvMapFeature feature, IlvMapLayer applyLayer) {
        // Layers that got no writer, because table setup failed or they were not passed to
        // initExport, have their features skipped.
        IlvObjectSDOWriter writer = (IlvObjectSDOWriter) writers.get(applyLayer);
        if(writer != null)
            try {
                // A failing write is printed and the export goes on with the next feature.
                writer.writeFeature(feature, true, srid);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
    }
    /**
     * Sets the connection to the database
     */
    public void setConnection(IlvSDOConnection con) {
        connectionPanel.makeConnection(con);
    }	

    public void initExport(IlvMapLayer[] layers) {
        // Shows the connection dialog with no parent; its outcome is not read here, and the
        // connection is checked again below.
        if (!connectionPanel.isConnected()) {
            showConfigurationDialog(null);
        }

        // A fresh table for each run; if still unconnected it stays empty, so every feature is
        // skipped.
        writers = new Hashtable();
        if (connectionPanel.isConnected()) {
            for (int i = 0; i < layers.length; i++) {
                if(layers[i] != null)
                    try {
                        String str = toOracleName(layers[i].getName());
                        IlvAttributeInfoProperty prop = null;
                        if (layers[i].getStyle() != null) {
                            prop = layers[i].getStyle().getAttributeInfo();
                        }
                        // An existing table is reused; a missing one is created by the writer.
                        boolean createsNewTable = 
                            !IlvObjectSDOUtil.CheckLayerExistence(
                            connectionPanel.getConnection(), str);
                        // Uses the geometry column GEOMETRY, the same column named when the index
                        // is rebuilt.
                        IlvObjectSDOWriter sdoWriter = 
                            new IlvObjectSDOWriter(
                            connectionPanel.getConnection()
                            .getConnection(), str, 
                            "GEOMETRY", "x", "y", createsNewTable,
                            prop, null, null);
                        // Keyed by the layer instance, which matches the applyLayer later handed
                        // to exportFeature.
                        writers.put(layers[i], sdoWriter);
                    }
                    catch (SQLException e) {
                        // An SQL failure skips only this layer.
                        e.printStackTrace();
                    }
            }
        }
    }

    /**
     * Drops the index named after the table with suffix _IDX, then has the writer repopulate it on
     * the GEOMETRY column.
     */
    private void rebuildSpatialIndex(IlvObjectSDOWriter writer, 
                                     String str) throws SQLException { 
        short dimension = 0;
        long srid = 0;
        // Nothing is done without a connection.
        if (!connectionPanel.isConnected()) {
            return;
        }
        // dropping the index
        try {
            // Runs the drop through executeQuery and closes the statement through the returned
            // result set.
            ResultSet r = 
                connectionPanel.getConnection().getConnection().createStatement().executeQuery
                ("drop index " + str + "_IDX");
            r.getStatement().close();
            r.close();
        } 
        catch (SQLException e) {
            // An SQLException whose message starts with this code is ignored so the rebuild
            // proceeds; any other is rethrown to finishExport.
            if(!e.getMessage().startsWith("ORA-01418"))
                throw e;
        }

        // rebuilding the index
        writer.populateIndexes(dimension, 
                               srid, str + "_IDX", str,
                               "GEOMETRY");
    }

    /**
     * Example: "Main Roads (v2)" drops the space, turns each parenthesis into an underscore,
     * giving "MainRoads_v2_" and then "MAINROADS_V2_".
     */
    private String toOracleName(String layerName) {
        // Construct the oracle table name from the layer name
        StringBuffer result = new StringBuffer();
        StringBuffer tmp = new StringBuffer(layerName);
        for (int i = 0; i < tmp.length(); i++) {
            char c = tmp.charAt(i);
            // Space characters are dropped rather than replaced.
            if (Character.isSpaceChar(c)) {
                // do nothing
            } else if (Character.isLetter(c) || Character.isDigit(c)) {
                result.append(c);
            } else {
                result.append("_");
            }
        }
        // Truncate the table name to 16 characters
        if (result.length() > 16) {
            result.setLength(16);
        }
        // Locale.US keeps the upper-casing independent of the default locale.
        return result.toString().toUpperCase(Locale.US);
    }
    

    /**
     * Closes the writers and rebuilds the spatial index
     * of each exported table.
     */
    public void finishExport() {
        // Without a connection, nothing is closed or reindexed.
        if (connectionPanel.isConnected()) {
            try {
                // Hashtable key order is unspecified, so tables are finished in no fixed order.
                Enumeration layers = writers.keys();
                while (layers.hasMoreElements()) {
                    IlvMapLayer layer = (IlvMapLayer) layers.nextElement();
                    IlvObjectSDOWriter sdoWriter = 
                        (IlvObjectSDOWriter) writers.get(layer);
                    // Closes with the same SRID field used for writing.
                    sdoWriter.close(1e-5, srid);
                    rebuildSpatialIndex(sdoWriter, toOracleName(layer.getName()));
                }
            } catch (SQLException e) {
                // One SQLException ends the loop at that layer.
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Sets the SRID for the exported table.
     */
    public void setSRID(Long srid){
        this.srid = srid;
    }

    /**
     * The dialog result is ignored; the panel itself holds the connection state.
     */
    public void showConfigurationDialog(JDialog dialog) {
        String title = getDialogTitle();
        JOptionPane.showConfirmDialog(dialog, connectionPanel, 
                                      title, 
                                      JOptionPane.OK_CANCEL_OPTION, 
                                      JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * The dialog uses this title as the settings button tooltip.
     */
    public String getDialogTitle() {
        return IlvMapUtil.getString( 
            IlvSDOExporter.class,
            "IlvSDOExporter.ConnectionSettings");
    }

    /**
     * The dialog shows this resource string as the settings button text while this exporter is
     * selected.
     */
    public String getSettingsLabel() {
        return IlvMapUtil.getString(IlvSDOExporter.class,
                                    "IlvSDOExporter.SettingsButton");
    }
}
