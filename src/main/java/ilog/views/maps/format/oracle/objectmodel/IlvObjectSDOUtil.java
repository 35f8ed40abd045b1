/*
 * Builds and runs SQL against Oracle Spatial metadata and layer tables: window queries by
 * rectangle, row counts, layer listing, existence checks, dropping layers, reading extents and
 * metadata, and turning SRIDs into coordinate systems. Most query methods first call IsUsing816,
 * which chooses between per-owner SDO_GEOM_METADATA tables and the USER_/ALL_SDO_GEOM_METADATA
 * views, and between older and newer geometry type codes. Layer names may carry an owner;
 * getOwnerPart and getBaseName split them at the last dot, and the owner falls back to the
 * connection user. Coordinate systems parsed from WKT go into a static cache keyed by SRID, which
 * findCoordinateSystem fills and getCS only reads.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.IlvRect;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.wkt.IlvWKTCoordinateSystemFactory;
import ilog.views.maps.srs.wkt.IlvWKTDatumFactory;
import ilog.views.maps.srs.wkt.IlvWKTProjectionFactory;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public class IlvObjectSDOUtil {

    /**
     * Maps a Long SRID to its IlvCoordinateSystem. createCoordinateSystem writes to it and getCS
     * reads from it; it is shared by all callers and nothing in this class clears it.
     */
    static HashMap coordinateSystemCache = new HashMap(16);

    /**
     * Created lazily by createCoordinateSystem or getCS, then reused for every later WKT parse.
     */
    static IlvWKTCoordinateSystemFactory wktFactory = null;

    private IlvObjectSDOUtil() {}

    // Reports whether the database is at least Oracle 8.1.6; assumes so when the version cannot be parsed.
    public static final boolean IsUsing816(Connection con) throws SQLException {
        try {
            // The version string is expected to hold "Release" followed by a space and a dotted
            // number; the ten characters after "Release " are taken, e.g. "...Release 8.1.7.0.0 -
            // Production" gives "8.1.7.0.0 ".
            String metaDataBaseProductVersion = con.getMetaData().getDatabaseProductVersion();
            int beginIndex = metaDataBaseProductVersion.indexOf("Release");
            String substring = metaDataBaseProductVersion.substring(beginIndex + 8, beginIndex + 18);
            substring.trim();
            // Only the first three dot-separated tokens are used: major, minor and patch, so
            // "8.1.7.0.0 " yields 8, 1 and 7.
            StringTokenizer dotSubstring = new StringTokenizer(substring, ".");
            String majorVerion = dotSubstring.nextToken();
            String minorVerion = dotSubstring.nextToken();
            String pathchVerion = dotSubstring.nextToken();
            int major = Integer.parseInt(majorVerion);
            int minor = Integer.parseInt(minorVerion);
            int pathch = Integer.parseInt(pathchVerion);
            // Worked cases: 8.1.5 fails both tests and gives false, 8.1.7 passes the first test,
            // and 9.2.0 passes through major > 8.
            if (((major >= 8) && (minor >= 1) && (pathch >= 6))
                    || (major > 8))
                return true;
            else
                return false;
        } catch (Exception e) {
            // Any exception here gives true: a missing "Release", too few tokens, a non-numeric
            // token, or an SQLException from reading the metadata.
            return true;
        }
    }


    /**
     * Returns the rows of layerName that sdo_filter reports as interacting with the rectangle
     * spanned by c1 and c2. The caller receives the open ResultSet and is responsible for closing
     * it.
     */
    public static final ResultSet GetRequestFromRect(Connection con,
                                                     String layerName,
                                                     String geoColName,
                                                     IlvCoordinate c1,
                                                     IlvCoordinate c2)
            throws SQLException {

        QueryHandler queryHandler = new QueryHandler(con);
        // Strips any owner prefix, so "GIS.ROADS" becomes "ROADS"; the bare name is used for the
        // metadata lookup and to qualify the geometry column.
        String tableName = getBaseName(new String(layerName));

        ResultSet resultSet = null;
        // type fills SDO_GTYPE and interpret fills the element type in sdo_elem_info_array(1,
        // interpret, 3), where the final 3 marks a rectangle given by two corners. From 8.1.6 the
        // two-dimensional polygon codes 2003 and 1003 are used.
        int type = 3;
        int interpret = 3;
        if (IsUsing816(con)) {
            type = 2003;
            interpret = 1003;
        }
        double x1 = c1.x;
        double y1 = c1.y;
        double x2 = c2.x;
        double y2 = c2.y;

        IlvJDBCQueryUtil.validateTableName(layerName);
        IlvJDBCQueryUtil.validateTableName(tableName);
        IlvJDBCQueryUtil.validateTableName(geoColName);
        // Table and column names go in exactly as given, without upper-casing. If no row is found,
        // or the SRID is 0, the literal NULL is left in the geometry constructor.
        String query1 = "select srid from all_sdo_geom_metadata where table_name='"
                            + tableName
                            + "' and column_name='"
                            + geoColName
                            + "'\n";
        ResultSet rs = queryHandler.executeQuery(query1);
        String strSRID = "NULL";
        if (rs.next()) {
            if (rs.getInt(1) != 0)
                strSRID = "" + rs.getInt(1);
        }
        rs.close();

        // The ordinates are written as (x1, y2) then (x2, y1). With c1=(0,10) and c2=(5,0) this
        // gives 0,0,5,10, i.e. lower-left then upper-right, when c1 is the upper-left corner.
        String query = "select * from "
                        + layerName
                        + " where mdsys.sdo_filter("
                        + tableName
                        + "."
                        + geoColName
                        + ", mdsys.sdo_geometry("
                        + type
                        + ","
                        + strSRID
                        + ",NULL,\n"
                        + "mdsys.sdo_elem_info_array("
                        + "1,"
                        + interpret
                        + ",3),\n"
                        + "mdsys.sdo_ordinate_array("
                        + x1
                        + ","
                        + y2
                        +
                        ","
                        + x2
                        + ","
                        + y1
                        +
                        ")), 'querytype=window') = 'TRUE'\n";

        resultSet = queryHandler.executeQuery(query);
        return resultSet;
    }

    /**
     * Returns count(*) for layerName. The handler and result set are released on both the
     * empty-result path and the normal path.
     */
    public static int GetGeometriesCount(Connection con, String layerName)
            throws SQLException {
        QueryHandler qh = new QueryHandler(con);
        IlvJDBCQueryUtil.validateTableName(layerName);
        ResultSet rset = qh.executeQuery("select count(*) from " + layerName);
        if (!rset.next()) {
            qh.dispose() ;
            rset.close() ;
            throw new SQLException("Table " + layerName + " does not exist.");
        }
        int result = rset.getInt(1);
        qh.dispose() ;
        rset.close() ;
        return result;
    }

    /**
     * Returns one entry per metadata row: TABLE.COLUMN when qualified, otherwise just the table
     * name, so a table with two geometry columns appears twice. Returns null when the metadata
     * table is missing or the count query returns no row.
     */
    public static final String[] GetAllLayers(Connection con,
                                              String userName,
                                              boolean qualified)
            throws SQLException {
        QueryHandler queryHandler = new QueryHandler(con);
        if (userName != null)
            IlvJDBCQueryUtil.validateIdentifier(userName);
        if (!CheckMetadataTableExistence(con, userName))
            return null;
        ResultSet resultSet = null;
        boolean isUsing816 = IsUsing816(con);
        // Before 8.1.6 the metadata is read from userName.SDO_GEOM_METADATA, so userName must be
        // non-null there. From 8.1.6 the connected user's view is read, and userName only becomes
        // the owner stored in each metadata object.
        if (!isUsing816) {
            resultSet = queryHandler.executeQuery("select count(*) from "
                                                     + userName
                                                     + ".SDO_GEOM_METADATA\n");
        } else {
            resultSet = queryHandler.executeQuery("select count(*) from USER_SDO_GEOM_METADATA\n");
        }

        if (!resultSet.next()) {
            queryHandler.dispose() ;
            resultSet.close() ;
            return null;
        }
        int count = resultSet.getInt(1);
        resultSet.close();

        resultSet = null;
        // The array is sized by the count query, so the second select is expected to return no
        // more rows than were counted.
        String[] result = new String[count];

        if (!isUsing816) {
            resultSet = queryHandler.executeQuery("select * from "
                                                     + userName
                                                     + ".SDO_GEOM_METADATA\n");
        } else {
            resultSet = queryHandler.executeQuery("select * from USER_SDO_GEOM_METADATA\n");
        }
        int index = 0;
        while (resultSet.next()) {
            // createLayerMetaData checks the version again for each row to decide whether to read
            // SRID.
            IlvObjectSDOLayerMetaData layerMetaData = createLayerMetaData(userName,
                                                                          resultSet);
            if (qualified) {
                result[index] = layerMetaData.getTableName()
                                 + "."
                                 + layerMetaData.getGeometryColumnName();
            } else
                result[index] = layerMetaData.getTableName();
            index++;
        }
        resultSet.close();
        resultSet = null;

        queryHandler.dispose();
        
       queryHandler = null ;

        return result;
    }

    /**
     * Counts objects of any type in SYS.ALL_OBJECTS that match the bare name and owner, both
     * upper-cased. For example, "gis.roads" checks owner GIS and object ROADS, while "roads" uses
     * conn.getUser() as the owner.
     */
    public static final boolean CheckTableExistence(IlvSDOConnection conn,
                                                    String layerName)
            throws SQLException {

        String owner = getOwnerPart(layerName);
        if (owner == null)
            owner = conn.getUser();
        String tableName = getBaseName(layerName);
        QueryHandler queryHandler = new QueryHandler(conn.getConnection());
        ResultSet rset = null;
        IlvJDBCQueryUtil.validateIdentifier(owner);
        IlvJDBCQueryUtil.validateTableName(tableName);

        rset = queryHandler.executeQuery("select count(*) from SYS.ALL_OBJECTS\n"
                                            + "where (object_name = '"
                                            + tableName.toUpperCase(Locale.US)
                                            + "' and owner = '"
                                            + owner.toUpperCase(Locale.US)
                                            + "')\n");

        boolean result = false;
        if (rset.next()) {
            if (rset.getInt(1) != 0) {
                result = true;
            }
        }
        queryHandler.dispose();
        
       queryHandler = null ;

        if (rset != null)
            rset.close();

       rset = null ;
        return result;
    }

    /**
     * Returns true only when the object exists, the owner's metadata is reachable, and some
     * metadata row names the table, whatever its column. From 8.1.6 the row is looked up in
     * USER_SDO_GEOM_METADATA, so the parsed owner matters only for the table check.
     */
    public static final boolean CheckLayerExistence(IlvSDOConnection conn,
                                                    String layerName)
            throws SQLException {

        String owner = getOwnerPart(layerName);
        if (owner == null)
            owner = conn.getUser();
        String tableName = getBaseName(layerName);
        Connection con = conn.getConnection();
        if ((!CheckTableExistence(conn, layerName))
                || (!CheckMetadataTableExistence(conn.getConnection(), owner)))
            return false;

        QueryHandler queryHandler = new QueryHandler(con);
        ResultSet rset = null;
        IlvJDBCQueryUtil.validateIdentifier(owner);
        IlvJDBCQueryUtil.validateTableName(tableName);

        if (!(IsUsing816(conn.getConnection()))) {
            rset = queryHandler.executeQuery("select * from "
                                                + owner.toUpperCase(Locale.US)
                                                + ".SDO_GEOM_METADATA where TABLE_NAME = '"
                                                + tableName.toUpperCase(Locale.US)
                                                + "'\n");
        } else {
            rset = queryHandler.executeQuery("select * from "
                                                + "USER_SDO_GEOM_METADATA"
                                                + " where TABLE_NAME = '"
                                                + tableName.toUpperCase(Locale.US)
                                                + "'\n");
        }
        boolean result = false;
        if (rset.next()) {
            result = true;
        }
        queryHandler.dispose();
        
       queryHandler = null ;

        if (rset != null)
            rset.close();

        rset = null;
        return result;
    }

    /**
     * Deletes the layer's metadata rows when metadata exists, then drops owner.table and calls
     * commit after both statements. Without an owner prefix, the connection user is the owner.
     */
    public static final void DropLayer(IlvSDOConnection conn, String layerName)
            throws SQLException {

        ResultSet rset = null;
        String owner = getOwnerPart(layerName);
        if (owner == null)
            owner = conn.getUser();

        String tableName = getBaseName(layerName);
        Connection con = conn.getConnection();
        QueryHandler queryHandler = new QueryHandler(con);
        // layerName is validated whole, in its owner-qualified form, while tableName is validated
        // as the bare part.
        IlvJDBCQueryUtil.validateTableName(layerName);
        IlvJDBCQueryUtil.validateTableName(tableName);

        if (CheckMetadataTableExistence(conn.getConnection(), owner)) {
            if (!(IsUsing816(conn.getConnection()))) {
                rset = queryHandler.executeQuery("delete from "
                                                    + owner.toUpperCase(Locale.US)
                                                    + ".SDO_GEOM_METADATA\n"
                                                    + " where TABLE_NAME = "
                                                    + "'"
                                                    + tableName.toUpperCase(Locale.US)
                                                    + "'\n");
            } else {
                // From 8.1.6 the delete goes through USER_SDO_GEOM_METADATA, which reaches only
                // the connected user's rows, whatever owner was parsed.
                rset = queryHandler.executeQuery("delete from "
                                                    + "USER_SDO_GEOM_METADATA"
                                                    + " where "
                                                    + "TABLE_NAME = "
                                                    + "'"
                                                    + tableName.toUpperCase(Locale.US)
                                                    + "'\n");
            }
            rset.close();
        }
        rset = queryHandler.executeQuery("drop table "
                                            + owner.toUpperCase(Locale.US)
                                            + "."
                                            + tableName.toUpperCase(Locale.US)
                                            + "\n");
        queryHandler.commit();
        queryHandler.dispose();
        queryHandler = null ;
        rset.close();
        rset = null;
    }

    /**
     * From 8.1.6 metadata is reached through the views, so true is returned without any query.
     * Otherwise it looks for an object named SDO_GEOM_METADATA owned by ownerName, or by any owner
     * (LIKE '%') when ownerName is null; finding at least one row gives true.
     */
    public static final boolean CheckMetadataTableExistence(Connection con,
                                                            String ownerName)
            throws SQLException {
        QueryHandler queryHandler = new QueryHandler(con);
        if (IsUsing816(con))
            return true;
        String owner = null;

        if (ownerName != null) {
            owner = new String(ownerName);
            IlvJDBCQueryUtil.validateIdentifier(ownerName);
        }

        String query = "select * from SYS.ALL_OBJECTS\n"
                         + "where (object_name = 'SDO_GEOM_METADATA' and owner ";
        if (owner != null)
            query += " = '" + owner.toUpperCase(Locale.US) + "')\n";
        else
            query += " like '%')\n";

        ResultSet rset = queryHandler.executeQuery(query);
        if (!rset.next()) {
            queryHandler.dispose();
            queryHandler = null ;
            rset.close();
            rset = null;
            return false;
        }
        queryHandler.dispose();
        queryHandler = null ;
        rset.close();
        rset = null;

        return true;
    }

    /**
     * Returns the layer bounds as an IlvRect with y negated, so the maximum latitude becomes the
     * top edge. When useQuery is set, SDO_TUNE.EXTENT_OF computes the extent from the stored data;
     * otherwise the DIMINFO bounds from the metadata are used.
     */
    public final static IlvRect GetLayerExtent(Connection con,
                                               String layerName,
                                               String geoColName,
                                               String xDim,
                                               String yDim,
                                               boolean useQuery)
            throws SQLException {

        IlvRect result = new IlvRect();
        // Columns whose names start with GEORASTER always take the metadata path.
        if (geoColName.startsWith("GEORASTER"))
            useQuery = false;

        if (useQuery) {

            QueryHandler queryHandler = new QueryHandler(con);
           IlvJDBCQueryUtil.validateTableName(layerName);
           IlvJDBCQueryUtil.validateTableName(geoColName);

            // EXTENT_OF yields an SDO_GEOMETRY whose ordinates are min x, min y, max x, max y. A
            // null result, for example when there is no data, makes the method return null after
            // releasing its resources.
            ResultSet rset = queryHandler.executeQuery("select SDO_TUNE.EXTENT_OF('"
                                                          + layerName
                                                          + "', '"
                                                          + geoColName
                                                          + "') from dual\n");

            rset.next();
            Struct result1 = (Struct) rset.getObject(1);

            if (result1 == null) {
                queryHandler.dispose();
                queryHandler = null ;
                rset.close();
                rset = null;
                return null;
            }
            // Attribute index 4 of an SDO_GEOMETRY struct is SDO_ORDINATES, after GTYPE, SRID,
            // POINT and ELEM_INFO.
            Object objects = ((Array) result1.getAttributes()[4]).getArray();
            Number[] res = null;
            try {
                res = (Number[]) objects;
            } catch (ClassCastException e) {
                new IlvMapFormatException("Wrong SDO_ORDINATES");
            }

            float lonMin = res[0].floatValue();
            float latMin = res[1].floatValue();
            float lonMax = res[2].floatValue();
            float latMax = res[3].floatValue();

            // Worked case: ordinates (10, 40, 20, 50) give x 10, y -50, width 10 and height 10.
            result.reshape(lonMin, -latMax, Math.abs(lonMax - lonMin), Math.abs(latMax - latMin));

            rset.close();
            rset = null;
            queryHandler.dispose();
            queryHandler = null ;
            return result;
        } else {
            // The bare table name is passed as the layer and the owner part as userName2. A null
            // userName lets GetLayerMetaData choose the metadata source by version.
            String ownerName = getOwnerPart(layerName);
            IlvObjectSDODimElement[] dimEls = GetLayerMetaData(con,
                                                               getBaseName(layerName),
                                                               geoColName,
                                                               (String) null,
                                                               (String) ownerName).getDimElements();

            float x = 0;
            float y = 0;
            float width = 0;
            float height = 0;
            // With xDim null, dimension 0 is X; with yDim null, dimension 1 is Y. Otherwise
            // dimensions are matched by name, ignoring case. If nothing matches, that axis stays
            // 0, and if several match, the last one wins.
            for (int i = 0; i < dimEls.length; i++) {
                if ((xDim == null && i == 0)
                        || xDim != null
                        && dimEls[i].getDimName()
                                    .toUpperCase(Locale.US)
                                    .equals(xDim.toUpperCase(Locale.US))) {
                    x = (float) dimEls[i].getLowerBound();
                    width = (float) (dimEls[i].getUpperBound()
                                      - dimEls[i].getLowerBound());
                }
                if ((yDim == null && i == 1)
                        || (yDim != null)
                        && dimEls[i].getDimName()
                                    .toUpperCase(Locale.US)
                                    .equals(yDim.toUpperCase(Locale.US))) {
                    // Y bounds of -90..90 give y -90 and height 180, keeping the same flip as the
                    // query path.
                    y = -(float) dimEls[i].getUpperBound();
                    height = (float) (dimEls[i].getUpperBound()
                                       - dimEls[i].getLowerBound());
                }
            }
result.reshape(x, y, width, height);
        }
        return result;
    }

    /**
     * Reads the first metadata row for the table, and for the column if one is given, and wraps
     * it. A non-null userName replaces the metadata table or view to query; userName2 is the
     * owner. Returns null when metadata is unreachable or no row matches.
     */
    public final static IlvObjectSDOLayerMetaData GetLayerMetaData(Connection con,
                                                                   String layerName,
                                                                   String geoColName,
                                                                   String userName,
                                                                   String userName2)
            throws SQLException {
        QueryHandler queryHandler = new QueryHandler(con);
        IlvJDBCQueryUtil.validateTableName(layerName);
        if (geoColName != null)
            IlvJDBCQueryUtil.validateTableName(geoColName);
        if (userName != null)
            IlvJDBCQueryUtil.validateTableName(userName);
        if (userName2 != null)
            IlvJDBCQueryUtil.validateIdentifier(userName2);
        if (!CheckMetadataTableExistence(con, userName2))
            return null;

        // The default source is ALL_SDO_GEOM_METADATA from 8.1.6. Before that it is
        // SDO_GEOM_METADATA, prefixed with userName2 when one is given.
        String metaDataTable2 = IsUsing816(con) ? "ALL_SDO_GEOM_METADATA"
                                        : (userName2 == null) ? "SDO_GEOM_METADATA"
                                        : userName2.toUpperCase(Locale.US)
                                           + ".SDO_GEOM_METADATA";
        
        String metaDataTable = ((userName == null) ?   metaDataTable2.toUpperCase(Locale.US)
                  : userName.toUpperCase(Locale.US));

        

        ResultSet rset = null;
        
        String queryt = "select * from " + metaDataTable +
        " where TABLE_NAME = '" + layerName.toUpperCase(Locale.US)+"' ";
        if (geoColName != null) {
            queryt += "and COLUMN_NAME = '"
                        + geoColName.toUpperCase(Locale.US)
                        + "' ";
        }
        // Only the ALL_ and DBA_ views get an OWNER filter. For example, userName2 "gis" on 8.1.6
        // with the default view adds "and OWNER = 'GIS'".
        if (userName2 != null && (metaDataTable.equals("ALL_SDO_GEOM_METADATA") || metaDataTable.equals("DBA_SDO_GEOM_METADATA") ) ) {
            queryt += "and OWNER = '" 
                      + userName2.toUpperCase(Locale.US) + "' ";
        
        }
            rset = queryHandler.executeQuery(queryt + "\n");
            
            
            
        // Only the first row is used. With geoColName null and several geometry columns on the
        // table, the database order decides which column is returned.
        if (!rset.next()) {
            rset.close();
            rset = null;
            queryHandler.dispose();
            queryHandler = null;
            return null;
        }
        IlvObjectSDOLayerMetaData result = createLayerMetaData(userName2, rset);
        // Overwrites the column name read from the row with the upper-cased requested name.
        if (geoColName != null)
            result.setGeometryColumnName(geoColName.toUpperCase(Locale.US));
        // With no owner given, the owner is set to the connected user, as read from USER_USERS.
        if (userName2 == null) {
            ResultSet resultSet = queryHandler.executeQuery("SELECT USERNAME FROM USER_USERS");
            if (resultSet.next()) {
                result.setOwnerName(resultSet.getString(1));
            }
            resultSet.close();
        }
        // Records which table or view the row came from.
        result.metaDataViewName = metaDataTable;
        queryHandler.dispose();
        queryHandler = null ;
        if (rset != null)
            rset.close();

        rset = null;
        return result;
    }

    /**
     * Converts the current row without moving the cursor. It reads TABLE_NAME, COLUMN_NAME and
     * DIMINFO, and from 8.1.6 also SRID, where 0 (which getLong also returns for SQL NULL) becomes
     * a null srid. Each DIMINFO entry is an SDO_DIM_ELEMENT whose attributes are name, lower
     * bound, upper bound and tolerance, in that order. Cast failures are rethrown with the element
     * index, e.g. "Wrong SDO_DIM_ELEMENT at 1".
     */
    private final static IlvObjectSDOLayerMetaData createLayerMetaData(String ownerName,
                                                                       ResultSet rSet)
            throws SQLException {

        String tableName = rSet.getString("TABLE_NAME");
        String columnName = rSet.getString("COLUMN_NAME");

        Array rawDimEls = (Array) rSet.getObject("DIMINFO");
        Object[] dimEls = null;
        Long srid = null;

        if (IsUsing816(rSet.getStatement().getConnection())) {
            long tmp = rSet.getLong("SRID");
            if (tmp != 0)
                srid = new Long(tmp);
        }

        try {
            dimEls = (Object[]) rawDimEls.getArray();
        } catch (ClassCastException e) {
            throw new ClassCastException("Wrong SDO_DIM_ELEMENTS");
        }

        IlvObjectSDODimElement[] output = new IlvObjectSDODimElement[dimEls.length];

        int i = 0;
        try {
            for (i = 0; i < dimEls.length; i++) {
                Object[] attribs = ((Struct) dimEls[i]).getAttributes();
                output[i] = new IlvObjectSDODimElement((String) attribs[0],
                                                       ((Number) attribs[1]).doubleValue(),
                                                       ((Number) attribs[2]).doubleValue(),
                                                       ((Number) attribs[3]).doubleValue());

            }
        } catch (ClassCastException e) {
            throw new ClassCastException("Wrong SDO_DIM_ELEMENT at " + i);
        }

        IlvObjectSDOLayerMetaData result = new IlvObjectSDOLayerMetaData(ownerName,
                                                                          tableName,
                                                                          columnName,
                                                                          srid,
                                                                          output);
        return result;
    }

    /**
     * Returns the text before the last dot: "a.b.c" gives "a.b". It returns null for no dot, for a
     * leading dot such as ".x", and for null input.
     */
    static final String getOwnerPart(String s) {
        if (s == null) {
            return null;
        }
        int i = s.lastIndexOf('.');
        if (i < 1) {
            return null;
        }
        return s.substring(0, i);
    }

    /**
     * Returns the text after the last dot: "a.b.c" gives "c", "x" gives "x" and "x." gives an
     * empty string; null input gives null.
     */
    static final String getBaseName(String s) {
        if (s == null) {
            return null;
        }
        int i = s.lastIndexOf('.');
        if (i < 0) {
            return s;
        }
        return s.substring(i + 1);
    }

    /**
     * Parses the WKT, or uses WGS84 when the WKT is null, and stores the result under srid,
     * replacing any earlier entry. A parse error propagates before the cache is changed.
     */
    static final IlvCoordinateSystem createCoordinateSystem(long srid,
                                                            String csWKT)
            throws IlvProjectionException {

        if (wktFactory == null) {
            wktFactory = new IlvWKTCoordinateSystemFactory(new IlvWKTProjectionFactory(),
                                                           new IlvWKTDatumFactory());
        }

        IlvCoordinateSystem cs = null;
        if (csWKT == null) {
            cs = IlvGeographicCoordinateSystem.WGS84;
        } else {
            cs = wktFactory.fromWKT(csWKT);
        }

        Long key = new Long(srid);
        coordinateSystemCache.put(key, cs);
        return cs;
    }

    /**
     * Always queries MDSYS.CS_SRS and refreshes the cache instead of reading it first; getCS is
     * the read-only lookup. An unknown SRID raises IlvSDOException, a null WKTEXT yields WGS84,
     * and projection errors are rethrown as IlvSDOException carrying only their message.
     */
    public static final IlvCoordinateSystem findCoordinateSystem(long sridCode,
                                                                 Connection conn)
            throws IlvSDOException, SQLException {

        ResultSet rs = null;
        Statement srsStmt = conn.createStatement();
        String query = "select WKTEXT from MDSYS.CS_SRS where SRID = "
                          + sridCode;
        rs = srsStmt.executeQuery(query);
        if (!rs.next())
            throw new IlvSDOException("Bad SRID " + sridCode
                                         + ". No corresponding SRS found in CS_SRS.");

        String csWKT = rs.getString(1);
        rs.close();
        rs = null;
        srsStmt.close();
        srsStmt = null;
        try {
            return createCoordinateSystem(sridCode, csWKT);
        } catch (IlvProjectionException ex) {
            throw new IlvSDOException(ex.getMessage());
        }
    }

    /**
     * Returns only what createCoordinateSystem has already cached for sridCode, or null; it never
     * queries the database.
     */
    public static final IlvCoordinateSystem getCS(long sridCode) {
        if (wktFactory == null) {
            wktFactory = new IlvWKTCoordinateSystemFactory(new IlvWKTProjectionFactory(),
                                                           new IlvWKTDatumFactory());
        }
        Long key = new Long(sridCode);
        Object cs = coordinateSystemCache.get(key);

        if (cs != null)
            return (IlvCoordinateSystem) cs;
        else
            return null;
    }
};
