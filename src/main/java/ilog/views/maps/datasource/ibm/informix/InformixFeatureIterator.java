package ilog.views.maps.datasource.ibm.informix;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.datasource.ibm.IlvDBFeatureIterator;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Locale;

/**
 * {@code IlvFeatureIterator} able to browse the features stored in a DB2 or
 * Informix spatial layer.
 * <p>
 * This class is instantiated by {@link IlvInformixDataSource}. The iterator
 * will browse the features of the Informix or DB2 layer attached to the
 * {@code IlvInformixDataSource}.
 */
public class InformixFeatureIterator extends IlvDBFeatureIterator {

    /**
     * Read a {@code InformixFeatureIterator} from stream
     * 
     * @throws IlvReadFileException
     */
    public InformixFeatureIterator(IlvInputStream stream)
            throws IlvReadFileException, SQLException, IOException {
        super(stream);
    }

    /**
     * Constructs a new {@code InformixFeatureIterator} for the {@code
     * IlvInformixDataSource}.
     */
    public InformixFeatureIterator(IlvInformixDataSource dataSource)
            throws IOException, SQLException {
        super(dataSource);
    }

    @Override
    protected String getAsBinaryFunctionName() {
        // Geometries are fetched as well-known binary through ST_AsBinary.
        return InformixConstants.AS_BINARY_FUNCTION;
    }

    /**
     * Returns the region predicate.
     * 
     * @return the region predicate.
     */
    @Override
    protected String getRegionPredicate() {
        // The region becomes a two-point linestring from the minimum to the maximum corner, and
        // its envelope is the query rectangle. For example, region 0,0 to 10,5 gives "linestring
        // (0 0,10 5)", with SQL's decimal point whatever the default locale.
        return new MessageFormat(InformixConstants.REGION_PREDICATE, Locale.US).format(
                new Object[] { getGeometryColumnName(), getRegionXMin(),
                        getRegionYMin(), getRegionXMax(), getRegionYMax(),
                        getSrsId() });
    }

    /**
     * Returns the query that returns a row containing the bounds of the geometry
     * column.
     * 
     * @return the query that returns a row containing the bounds of the geometry
     *         column.
     */
    @Override
    protected String getBoundsQuery() {
        // Takes the minimum of the per-row SE_Xmin/SE_Ymin and the maximum of SE_Xmax/SE_Ymax over
        // the whole table. The quoted column name keeps its exact case.
        return MessageFormat.format(InformixConstants.BOUNDS_QUERY, new Object[] {
                getGeometryColumnName(), getSchemaTableName() });
    }
}
