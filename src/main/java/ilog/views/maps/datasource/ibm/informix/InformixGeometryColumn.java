package ilog.views.maps.datasource.ibm.informix;

import ilog.views.maps.datasource.ibm.internal.DBAbstractCoordinateSystem;
import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;

/** Information about a geometry column in a DB2 or Informix schema. */
class InformixGeometryColumn extends DBGeometryColumn {

    /**
     * Constructs a new {@code InformixGeometryColumn} of type {@code
     * DBGeometryColumn}, for the geometry columns list of an
     * {@link InformixSpatialCatalog}.
     * 
     * @param tableSchema
     *            the name of the schema
     * @param tableName
     *            the name of the table
     * @param columnName
     *            the name of the geometry column
     * @param typeName
     *            the type of the geometry contained by this column.
     * @param srsId
     *            the SRID of the coordinate system of the data
     * @param coordinateSystem
     *            the coordinate system of the data
     */
    public InformixGeometryColumn(String tableSchema, String tableName,
            String columnName, String typeName, Integer srsId,
            DBAbstractCoordinateSystem coordinateSystem) {
        // typeName is a name taken from GEOMETRY_TYPES, not the numeric code. The catalog gives
        // every column with the same SRID the same coordinateSystem object.
        super(tableSchema, tableName, columnName, typeName, srsId,
                coordinateSystem);
    }
}
