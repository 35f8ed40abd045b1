package ilog.views.maps.datasource.ibm.internal;

import ilog.views.maps.IlvAttributeInfoProperty;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This class gets metadata for a layer for a specific data source. The
 * attribute info for a layer can be retrieved as an object from this class.
 */
public abstract class DBLayerMetaData {
    private Connection connection = null;

    private DatabaseMetaData metaData = null;

    private DBGeometryColumn geometryColumn = null;

    private ArrayList<DBAbstractColumnInfo> primaryKeyInfos = null;

    private HashMap<String, DBAbstractColumnInfo> columnInfoMap = null;

    /**
     * Creates the layer meta data and loads it from the database.
     * 
     * @param connection
     *            A database connection to use for fetching the metadata.
     * @param geometryColumn
     *            The geometry column information needed by the meta data load
     *            operation.
     * @throws SQLException
     */
    public DBLayerMetaData(Connection connection,
            DBGeometryColumn geometryColumn) throws SQLException {
        this.connection = connection;
        this.geometryColumn = geometryColumn;
        // This runs during construction, before subclass field initializers, so newDBColumnInfo
        // overrides must not depend on subclass fields.
        loadMetaData();
    }

    /**
     * Returns a list containing the meta data for the layer.
     * 
     * @return a list containing the meta data for the layer.
     */
    public List<DBAbstractColumnInfo> getColumnInfo() {
        // Returns a fresh copy on each call. Order follows HashMap iteration and is unspecified.
        return new ArrayList<DBAbstractColumnInfo>(columnInfoMap.values());
    }

    /**
     * Returns the primary key columns of the table, ordered by key sequence.
     * 
     * @return the primary key columns of the table.
     */
    public List<DBAbstractColumnInfo> getPrimaryKeyInfo() {
        return primaryKeyInfos;
    }

    /**
     * This function should create and return a DBAbstractColumnInfo object
     * implemented specifically for the DBMS.
     * 
     * @param infoResultSet
     *            A ResultSet with just the current row of the relevant meta
     *            data.
     * @return A column info object
     * @throws SQLException
     */
    protected abstract DBAbstractColumnInfo newDBColumnInfo(
            ResultSet infoResultSet) throws SQLException;

    /**
     * Loads column info for all columns of the table that contains the geometry
     * column. This is common between datasources.
     * 
     * @throws SQLException
     */
    protected void loadColumnInfo() throws SQLException {

        // Initialize the column info map
        columnInfoMap = new HashMap<String, DBAbstractColumnInfo>();

        // Get information about the columns in the feature table from
        // the database meta data.
        ResultSet columnResultSet = metaData.getColumns(null, geometryColumn
                .getTableSchema(), geometryColumn.getTableName(),
                DBConstants.COLUMN_NAME_PATTERN);
        // Keyed by column name, so a repeated name keeps only the last row.
        while (columnResultSet.next()) {
            DBAbstractColumnInfo colInfo = newDBColumnInfo(columnResultSet);
            // The ROWID filter compares the type name, not the column name. Columns of that type
            // are left out of every later step.
            if (!colInfo.getTypeName().equals(DBConstants.ROWID_COLUMN)) {
                columnInfoMap.put(colInfo.getColumnName(), colInfo);
            }
        }
    }

    /**
     * This function loads the database meta data, which is then processed.
     * 
     * @throws SQLException
     */
    protected void loadMetaData() throws SQLException {

        // Get the meta data for the connection.
        metaData = connection.getMetaData();

        // Load column info for all columns.
        loadColumnInfo();

        // Load primary key info
        loadPKInfo();
    }

    /**
     * This function loads the primary key information of the table, ordered by
     * key sequence.
     * 
     * @throws SQLException
     */
    protected void loadPKInfo() throws SQLException {
        // Reads columnInfoMap, so loadColumnInfo must run before this method.
        primaryKeyInfos = new ArrayList<DBAbstractColumnInfo>();
        ResultSet pkResultSet = metaData.getPrimaryKeys(null, geometryColumn
                .getTableSchema(), geometryColumn.getTableName());
        while (pkResultSet.next()) {
            String pkColumnName = pkResultSet
                    .getString(DBConstants.COLUMN_NAME);
            int pkSeq = pkResultSet.getInt(DBConstants.KEY_SEQ);
            // KEY_SEQ is 1-based, so sequence 1 goes to index 0. The list is padded with nulls up
            // to the sequence, so rows may arrive in any order. A key column missing from
            // columnInfoMap, such as a ROWID-typed one, is stored as null.
            while (primaryKeyInfos.size() < pkSeq) {
                primaryKeyInfos.add(null);
            }
            primaryKeyInfos.set(pkSeq - 1, columnInfoMap.get(pkColumnName));
        }
    }

    /**
     * This function returns the number of attributes (non spatial columns
     * of a type with an attribute class)
     * 
     * @return the number of non geometry columns of a known type.
     */
    protected int numAttributes() {
        int numAttrs = 0;
        Iterator<DBAbstractColumnInfo> ciIter = columnInfoMap.values()
                .iterator();
        while (ciIter.hasNext()) {
            DBAbstractColumnInfo colInfo = ciIter.next();
            if (!colInfo.isGeometryColumn() && colInfo.getAttributeClass() != null) {
                numAttrs += 1;
            }
        }
        return numAttrs;
    }

    /**
     * This function creates an attribute info map from the meta data for the
     * table. This is common between datasources.
     * 
     * @return the new attribute info (attribute names, classes and
     *         persistence).
     */
    public IlvAttributeInfoProperty getAttributeInfoProperty() {
        // Attribute info properties. These are set to appropriate values
        // for attributes in the for loop.
        IlvAttributeInfoProperty ret = null;
        String[] newAttributeNames;
        Class[] newAttributeTypes;
        boolean[] newAttributePersistence;
        int numAttributes = numAttributes();
        // The three arrays share indexes, so slot i of each describes the same column.
        newAttributeNames = new String[numAttributes];
        newAttributeTypes = new Class[numAttributes];
        newAttributePersistence = new boolean[numAttributes];
        int count = 0;

        // This loop iterates through all of the columns of the table.
        Iterator<DBAbstractColumnInfo> ciIter = columnInfoMap.values()
                .iterator();
        while (ciIter.hasNext()) {
            DBAbstractColumnInfo colInfo = ciIter.next();

            // If this is not a geometry column, for example, a String column
            if (!colInfo.isGeometryColumn()) {
                // Geometry columns never reach getAttributeClass here. Its substring match would
                // map a type such as ST_POINT to an integer.
                Class attributeClass = colInfo.getAttributeClass();

                // Filter out unknown data types.
                if (null != attributeClass) {
                    newAttributeNames[count] = colInfo.getColumnName();
                    newAttributeTypes[count] = attributeClass;
                    newAttributePersistence[count] = true;
                    count++;
                }
            }
        }

        ret = new IlvAttributeInfoProperty(newAttributeNames,
                newAttributeTypes, newAttributePersistence);
        return ret;
    }
}
