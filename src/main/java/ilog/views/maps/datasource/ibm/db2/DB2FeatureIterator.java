package ilog.views.maps.datasource.ibm.db2;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * This class can be used to iterate (or enumerate) the geometric objects
 * ("features") for data coming from a DB2 database, it extends the
 * IlvDBFeatureIterator class by overriding a few methods.
 * @see IlvDBFeatureIterator
 */
public class DB2FeatureIterator
        extends
        IlvDBFeatureIterator {
    /**
     * Constructor to initialize the feature iterator from a persistent data
     * source object.
     * @param stream
     * @exception IOException occurs if some I/O operation fails.
     * @exception IlvReadFileException
     * @exception SQLException occurs if a database operation fails.
     */
    public DB2FeatureIterator(IlvInputStream stream)
            throws IlvReadFileException,
            SQLException,
            IOException {
        super(stream);
    }

    /**
     * Constructor to initialize a feature iterator from a data source object.
     * @param dataSource the data source.
     * @exception IOException occurs if some I/O operation fails.
     * @exception SQLException occurs if a database operation fails.
     */
    public DB2FeatureIterator(IlvDB2DataSource dataSource)
            throws IOException,
            SQLException {
        super(dataSource);
    }

    /**
     * @see IlvDBFeatureIterator#getAsBinaryFunctionName
     */
    protected String getAsBinaryFunctionName() {
        // Used by the base iterator so geometries come back as well-known binary.
        return DB2Constants.asBinaryFunctionName;
    }

    /**
     * @see IlvDBFeatureIterator#getRegionPredicate()
     */
    protected String getRegionPredicate() {
        // Builds the envelope test for the current region. Coordinates are written with at most
        // eight decimals and no grouping, so 1234.5 becomes "1234.5", with SQL's decimal point
        // whatever the default locale.
        return new MessageFormat(DB2Constants.regionPredicate, Locale.US).format(
                new Object[] {
                        getGeometryColumnName(),
                        new Double(getRegionXMin()),
                        new Double(getRegionYMin()), new Double(getRegionXMax()),
                        new Double(getRegionYMax()), getSrsId() });
    }

    /**
     * @see IlvDBFeatureIterator#getBoundsQuery
     */
    protected String getBoundsQuery() {
        // Only the column name is quoted in the query. The table name is inserted as given, so
        // getSchemaTableName must already be valid SQL.
        return MessageFormat.format(
                DB2Constants.boundsQuery,
                new Object[] { getGeometryColumnName(), getSchemaTableName() });
    }
}
