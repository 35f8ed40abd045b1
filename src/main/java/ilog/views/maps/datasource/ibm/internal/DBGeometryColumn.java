package ilog.views.maps.datasource.ibm.internal;

/**
 * This is an abstract class for storing information about a geometry column.
 */
public abstract class DBGeometryColumn {
    /**
     * Joins schema, table and column in getSchemaTableName and toString, e.g. SCHEMA1.ESRI_STATES.
     * It differs from the colon the catalog places after the URL.
     */
    static final String SEPARATOR = ".";

    private String tableSchema;

    private String tableName;

    private String columnName;

    private String typeName;

    /**
     * Kept apart from coordinateSystem; nothing here checks that the two agree.
     */
    private Integer srsId;

    /**
     * Both coordinate system getters dereference this, so a null passed to the constructor makes
     * them throw NullPointerException.
     */
    private DBAbstractCoordinateSystem coordinateSystem;

    /**
     * Creates a GeometryColumn object from the given description.
     * 
     * @param tableSchema
     *            The table schema (e.g SCHEMA1)
     * @param tableName
     *            The name of the table (e.g. ESRI_STATES)
     * @param columnName
     *            The name of the column (e.g. SHAPE)
     * @param typeName
     *            The geometry type (e.g. ST_MULTIPOLYGON)
     * @param srsId
     *            The srs id for this geometry column
     * @param coordinateSystem
     *            The coordinate system for the column.
     */
    public DBGeometryColumn(String tableSchema, String tableName,
            String columnName, String typeName, Integer srsId,
            DBAbstractCoordinateSystem coordinateSystem) {
        // No argument is checked for null.
        this.tableSchema = tableSchema;
        this.tableName = tableName;
        this.columnName = columnName;
        this.typeName = typeName;
        this.srsId = srsId;
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * Returns the table schema.
     * 
     * @return The table schema
     */
    protected String getTableSchema() {
        return tableSchema;
    }

    /**
     * Returns the table name.
     * 
     * @return the table name.
     */
    protected String getTableName() {
        return tableName;
    }

    /**
     * Returns the column name.
     * 
     * @return the column name.
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the geometry type.
     * 
     * @return the geometry type.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * Returns the coordinate system definition for this geometry column.
     * 
     * @return the coordinate system definition for this geometry column.
     */
    public String getCoordinateSystemDefinition() {
        return coordinateSystem.getDefinition();
    }

    /**
     * Returns the coordinate system ID for this geometry column.
     * 
     * @return the coordinate system ID for this geometry column.
     */
    protected int getCoordinateSystemId() {
        return coordinateSystem.getId();
    }

    /**
     * Returns the SRS ID of this geometry column.
     * 
     * @return the SRS ID of this geometry column.
     */
    public Integer getSrsId() {
        return srsId;
    }

    /**
     * Returns the table schema.table name of this geometry column.
     * 
     * @return the table schema.table name of this geometry column.
     */
    public String getSchemaTableName() {
        // A null schema yields "null." followed by the table name.
        return tableSchema + SEPARATOR + tableName;
    }

    /**
     * Returns information about this GeometryColumn object as a String.
     * 
     * @return table schema.table name.geometry column name.SRID of this
     *         GeometryColumn object. For example,
     *         SCHEMA1.ESRI_STATES.SHAPE.SRID=8192
     */
    @Override
    public String toString() {
        return new StringBuilder().append(tableSchema).append(SEPARATOR)
                .append(tableName).append(SEPARATOR).append(columnName)
                .append(SEPARATOR).append("SRID=").append(srsId).toString();
    }
}
