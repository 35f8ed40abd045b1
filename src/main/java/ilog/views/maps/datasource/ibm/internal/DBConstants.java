package ilog.views.maps.datasource.ibm.internal;

import java.util.logging.Logger;

/**
 * Defines a number of constants that are shared across multiple classes in this
 * package.
 */
public class DBConstants {

    /**
     * TypeName column of metadata result set.
     */
    public static final String TYPE_NAME = "TYPE_NAME";

    /**
     * Decimal digits column of metadata result set.
     */
    public static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";

    /**
     * Column size metadata result set.
     */
    public static final String COLUMN_SIZE = "COLUMN_SIZE";

    /**
     * Data type column of metadata result set.
     */
    public static final String DATA_TYPE = "DATA_TYPE";

    /**
     * Name of the rowid pseudo column in SQL queries and tables.
     */
    public static final String ROWID_COLUMN = "ROWID";

    /**
     * Used in getColumns queries of meta data to indicate that all columns
     * should be returned
     */
    public static final String COLUMN_NAME_PATTERN = "%";

    /**
     * The root Logger for this package.
     */
    public static final Logger LOGGER = Logger
            .getLogger("ilog.views.maps.datasource.ibm");

    /**
     * The column name field in metadata result sets.
     */
    public static final String COLUMN_NAME = "COLUMN_NAME";

    /**
     * The key sequence field in a metadata result set.
     */
    public static final String KEY_SEQ = "KEY_SEQ";

    /**
     * Identifier for SQL vendor string.
     */
    public static final String SQL_DATABASE = "SQL";

    /**
     * Identifier for DSN vendor string.
     */
    public static final String DSN_DATABASE = "DSN";

    /**
     * Identifier for IBM Informix vendor string.
     */
    public static final String INFORMIX_DATABASE = "Informix";

    /**
     * The name of the default server.
     */
    public static final String DEFAULT_SERVER = "none";

    /**
     * The name of the default port.
     */
    public static final String DEFAULT_PORT = "0";

    /**
     * The default nodeNumber for IBM Informix.
     */
    public static final String DEFAULT_NODENUMBER = "0";

    public static final String LINE_GEOMETRY_NAME = "LINE";

    public static final String POLYGON_GEOMETRY_NAME = "POLYGON";

    public static final String POINT_GEOMETRY_NAME = "POINT";

    /**
     * MessageFormat pattern: {0} is applied as a function to column {1}, {2} is the rest of the
     * select list and {3} is the table. The escaped double quotes make {1} a quoted SQL
     * identifier, so its case is kept. MessageFormat treats single quotes specially, so adding one
     * changes parsing.
     */
    public static final String QUERY_ALL_FMT = "SELECT {0}(\"{1}\"),{2} FROM {3}";

    /** Supported database types. */
    public enum DbType {
        /** IBM DB2 for z/OS database */
        db2zos,
        /** IBM DB2 LUW database */
        db2luw,
        /** IBM Informix database */
        informix
    }
}
