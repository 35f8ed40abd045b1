package ilog.views.maps.datasource.ibm.db2;

import ilog.views.maps.datasource.ibm.internal.DBAbstractCoordinateSystem;
import ilog.views.maps.datasource.ibm.internal.DBGeometryColumn;

/**
 * An object that holds meta-information about a single column of geometries. It
 * contains name of the table and the database-specific type of geometries.
 */
class DB2GeometryColumn
        extends
        DBGeometryColumn {

    /**
     * Creates a new info about column of geometries
     * 
     * @param tbSchema
     * @param tbName
     * @param colName
     * @param type
     * @param srsId
     * @param coordinateSys
     */
    public DB2GeometryColumn(String tbSchema, String tbName, String colName,
            String type, Integer srsId, DBAbstractCoordinateSystem coordinateSys) {
        // Adds nothing to the base class. srsId is the registered SRID, or one taken from the
        // table when none is registered.
        super(tbSchema, tbName, colName, type, srsId, coordinateSys);
    }
}
