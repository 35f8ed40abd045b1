package ilog.views.maps.datasource.ibm.internal;

import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

/**
 * A class for storing information about a column in a table. This abstract
 * class should be implemented specifically for the DBMS.
 */
public abstract class DBAbstractColumnInfo {
    /**
     * Joins the fields in toString, so a column name containing a colon makes the result
     * ambiguous.
     */
    private static final String SEPARATOR = ":";

    private final String columnName;

    private final int dataType;

    private final int columnSize;

    private final int decimalDigits;

    private final String typeName;

    /**
     * Creates a column info object based on a set of information retrieved from
     * database meta data through a result set.
     * 
     * @param infoResultSet
     * @throws SQLException
     */
    public DBAbstractColumnInfo(ResultSet infoResultSet) throws SQLException {
        // Columns are read by label from one row of DatabaseMetaData.getColumns, so the caller
        // must position the ResultSet on that row first.
        columnName = infoResultSet.getString(DBConstants.COLUMN_NAME);
        dataType = infoResultSet.getInt(DBConstants.DATA_TYPE);
        columnSize = infoResultSet.getInt(DBConstants.COLUMN_SIZE);
        decimalDigits = infoResultSet.getInt(DBConstants.DECIMAL_DIGITS);
        // Uppercasing with Locale.US keeps the uppercase literal tests in getAttributeClass
        // independent of the default locale. A null TYPE_NAME makes this line throw.
        typeName = infoResultSet.getString(DBConstants.TYPE_NAME).toUpperCase(
                Locale.US);
    }

    /**
     * Returns the name of the column described by this column info object.
     * 
     * @return the name of the column described by this column info object
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * Returns the size of the column as reported by the database meta data.
     * 
     * @return the size of the column as reported by the database meta data
     */
    protected int getColumnSize() {
        return columnSize;
    }

    /**
     * Returns the JDBC Data type ID as reported by the database meta data.
     * 
     * @return the JDBC Data type ID as reported by the database meta data
     */
    protected int getDataType() {
        return dataType;
    }

    /**
     * Returns the number of decimal digits used by this column.
     * 
     * @return the number of decimal digits used by this column
     */
    protected int getDecimalDigits() {
        return decimalDigits;
    }

    /**
     * Returns the name of the type used by this column.
     * 
     * @return the name of the type used by this column
     */
    protected String getTypeName() {
        return typeName;
    }

    /**
     * Returns information about this column info object as a String.
     * 
     * @return the column name, the database specific name for the column's type
     *         and the size of the column separated by colons, e.g.
     *         "ST_POINT:INT:100"
     */
    @Override
    public String toString() {
        return columnName + SEPARATOR + typeName + SEPARATOR + columnSize;
    }

    /**
     * Returns true if the column described by this column info object is a
     * geometry column.
     * 
     * @return true if the column described by this column info object is a
     *         geometry column
     */
    public abstract boolean isGeometryColumn();

    /**
     * Returns the Java Class that can be used to store a value that is in this
     * column.
     * 
     * @return the Java Class that can be used to store a value that is in this
     *         column
     */
    public Class getAttributeClass() {
        // Checks run in order, and a later match overwrites an earlier one. The first five are
        // substring tests, so DATETIME matches TIME and DATE and becomes a string, and ST_POINT
        // would match INT. The floating-point names must match exactly. Any unmatched name yields
        // null, and DBLayerMetaData drops null classes.
        Class attributeClass = null;
        // All numbers ints and serials turn into ints
        if (typeName.indexOf("INT") >= 0) {
            attributeClass = IlvIntegerAttribute.class;
        }
        if (typeName.indexOf("SERIAL") >= 0) {
            attributeClass = IlvIntegerAttribute.class;
        }
        // All date time and char data turn into strings
        // May need to do more here to use more specific types
        if (typeName.indexOf("TIME") >= 0) {
            attributeClass = IlvStringAttribute.class;
        }
        if (typeName.indexOf("DATE") >= 0) {
            attributeClass = IlvStringAttribute.class;
        }
        if (typeName.indexOf("CHAR") >= 0) {
            attributeClass = IlvStringAttribute.class;
        }
        // All flavors of float and decimal turn into double
        if (typeName.equals("DECIMAL")) {
            attributeClass = IlvDoubleAttribute.class;
        }
        if (typeName.equals("DOUBLE")) {
            attributeClass = IlvDoubleAttribute.class;
        }
        if (typeName.equals("FLOAT")) {
            attributeClass = IlvDoubleAttribute.class;
        }
        if (typeName.equals("REAL")) {
            attributeClass = IlvDoubleAttribute.class;
        }
        // All other types will be ignored.

        return attributeClass;
    }
}
