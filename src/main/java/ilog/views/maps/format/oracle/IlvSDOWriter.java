/*
 * Writes map features into a set of Oracle Spatial relational tables named after the layer:
 * _SDOGEOM holds the ordinates, _SDOLAYER and _SDODIM hold metadata, and _SDOINDEX is built when
 * needed. The first constructor creates these tables and fills the metadata, while the second
 * attaches to tables that already exist; both then prepare two stored-procedure calls that every
 * write reuses. Each geometry part gets a new element id from SDO_GEOM.INIT_ELEMENT, and its
 * points are then sent to SDO_GEOM.ADD_NODES in batches of 125. The geometryId counter advances
 * once per feature, so all parts of one feature share an id. Callers write features first and then
 * call populateIndexes.
 */
package ilog.views.maps.format.oracle;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.internalutil.QueryHandler;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

public class IlvSDOWriter {

    /**
     * Id given to the next feature written; the constructors set it to 1 or to the supplied count,
     * and writeFeature increments it after each successful write.
     */
    private int geometryId = 0;
    private String layerName = "";
    /**
     * Database owner of the tables, used to filter the data dictionary queries in getOrdinateCount
     * and populateIndexes.
     */
    private String  ownerName = "";

    private QueryHandler queryHandler = null;

    /**
     * Both calls are prepared once in prepareStatements, and their parameters are bound again
     * before every execute, so each call overwrites the values bound by the previous one.
     */
    private CallableStatement initElementStatement = null;
    private CallableStatement addNodesStatement = null;

    /**
     * Initializes this IlvSDOWriter object with the specified SQL
     * connection. An SQL Exception is thrown if the table already exist in the
     * database.
     * 
     * 
     * @param connection the Connection to the SQL server.
     * 
     * @param layerName the name of the table in which the layer will
     * be written.
     * 
     * @param dimension the dimension of the geometries use in this
     * layer.
     * 
     * @param min one corner of the bounding rectangle of all the geometries.
     *
     * @param max the opposite corner of the bounding rectangle of
     * all the geometries.
     */
    public IlvSDOWriter(Connection connection,
                        String layerName,
                        int dimension,
                        IlvCoordinate min,
                        IlvCoordinate max) throws SQLException {
	// Fails before any database work is done when no connection is given.
	if (connection == null)
	    throw new IllegalArgumentException
		("The connection parameter is not connected."); //$NON-NLS-1$
	queryHandler = new QueryHandler(connection);
        this.geometryId = 1;
        this.layerName = layerName;
	// The layer name is used in the table creation statements below.
	IlvJDBCQueryUtil.validateTableName(layerName);
	// get the owner name...
	ResultSet resultSet = executeQuery("SELECT USERNAME FROM USER_USERS");
	resultSet.next();
	ownerName = resultSet.getString(1);
	resultSet.close();
        // Tables are created before the statements are prepared; creation raises an SQLException
        // if a table with the same name already exists, because nothing is dropped first.
        createTables(dimension, min, max);
	prepareStatements();
    }

    /**
     * Initializes this IlvSDOWriter object with the specified SQL
     * connection for an existing layer. The tables are not created.
     * 
     * 
     * @param geometryCount the initial value of the geometry Id
     *
     */
    public IlvSDOWriter(Connection connection,
                        String layerName,
			int geometryCount,
			String ownerName) throws SQLException {
	// No null check and no table creation happen here: the tables must already exist, and
	// ownerName must be non-null because it is upper-cased.
	queryHandler = new QueryHandler(connection);
        this.geometryId = geometryCount;
        this.layerName = layerName;
	// A fixed locale keeps the upper-casing independent of the default locale, since the result is
	// compared literally against owner columns in SYS.ALL_OBJECTS and SYS.ALL_TAB_COLUMNS.
	this.ownerName = ownerName.toUpperCase(Locale.US);
	prepareStatements();
    }

    private void prepareStatements() throws SQLException {
	// The layer name is concatenated into PL/SQL text, so it is validated here as well; the second
	// constructor reaches this point without any other check.
	IlvJDBCQueryUtil.validateTableName(layerName);
	// INIT_ELEMENT takes the geometry id as parameter 2 and returns the new element id through
	// output parameter 1.
	String query = 
	    "begin "+
	    " ? := SDO_GEOM.INIT_ELEMENT('"+ layerName +"', ?); "+
	    "end;";
	initElementStatement = queryHandler.prepareStoredProcedure(query);
	StringBuffer buffer = new StringBuffer(1024);
    	// 1000 / 8 is 125; the loop appends 124 pairs and the next line adds one more, giving 125
    	// x,y pairs. ADD_NODES therefore takes 3 leading parameters (geometry id, element id,
    	// type) followed by 250 ordinate parameters, numbered 4 to 253.
    	for(int i = 0; i < 1000 / 8 - 1; i++)
    	    buffer.append("?, ?, ");
    	buffer.append("?, ?");
    	
        query = 
	    "begin "+
	    " SDO_GEOM.ADD_NODES('"+layerName +"', ?, ?, ?, " + 
	    buffer.toString() + 
	    "); "+ "end;";
	addNodesStatement = queryHandler.prepareStoredProcedure(query);
    }

    public String getOwnerName() {
	return ownerName;
    }

    public String getLayerName() {
	return layerName;
    }

    public Connection getConnection() {
	return queryHandler.getConnection();
    }

    /**
     * Inserts an entry in the metadata table. If the table already
     * contains an entry (for example, if the layer is completed with
     * new features afterwards) this entry is deleted and replaced.
     **/
    private void insertLayerEntry(int entriesCount) throws SQLException {
	// Read before the delete so that the count reflects the existing _SDOGEOM columns; during
	// construction this relies on _SDOGEOM having been created already.
	int ordCnt = getOrdinateCount();
	ResultSet rs = null;
	// Removing the old row first keeps the metadata table at a single entry when populateIndexes
	// is called again later.
	executeQuery("delete from " + layerName + "_SDOLAYER");
        // Values map to sdo_ordcnt, sdo_level and sdo_numtiles, so entriesCount lands in the
        // second column; the row is committed at once.
        rs = executeQuery("begin\n" +
     			   "\tinsert into " + layerName + "_SDOLAYER values (" +
			   ordCnt + ", " + entriesCount + ", NULL);\n" +
			   "end ;\n");
	rs.close();
	commit();
    }

    /**
     * Inserts the actual dimensions of the layer written in the
     * _SDODIM table
     **/
    private void insertDimensions(IlvCoordinate min, IlvCoordinate max) throws SQLException {
        ResultSet rs=null;
        // Row 1 describes the X dimension, bounded by min.x and max.x.
        rs = executeQuery("insert into " + layerName + "_SDODIM values (" +
                           "1, "+ min.x + ", " + max.x + ", 0.00005, 'X')\n");

	rs = executeQuery("insert into " + layerName + "_SDODIM values (" +
			   "2, "+ max.y + ", " + min.y + ", 0.00005, 'Y')\n");
        commit();
	rs.close();
    }

    private final void writeLineString(IlvMapLineString linestring)
	throws SQLException {
	final int element = 0;
	// A line string is a single element whose nodes are written with type 2.
	writeNodes(2, linestring);
    }

    private final void writePolygon(IlvMapPolygon poly) throws SQLException {
	// The exterior ring is written first, then each interior ring as its own element, all with
	// type 3 under the same geometry id.
	final int nbLineString = poly.getInteriorRingCount();
	IlvMapLineString ls = 
	    (IlvMapLineString)poly.getExteriorRing().getOutline();
	writeNodes(3, ls);
	for (int i=0; true; i++) {
	    if ((i >= nbLineString))
		break;
	    ls=(IlvMapLineString)
		poly.getInteriorRing(i).getOutline();
	    // Stops early if an interior ring has no outline, so any later rings are not written.
	    if (ls == null)
		break;
	    writeNodes(3, ls);
	}
    }
    private final void writePoint(IlvMapPoint point) throws SQLException {
	writeCoordinate(point.getPoint());
    }

    private final void writeCoordinate(IlvCoordinate c) throws SQLException {
        // A single point is its own element, written with type 1.
        int type = 1;
    	
	// The output parameter is registered again on every call, before execute.
	initElementStatement.registerOutParameter(1, Types.INTEGER);
    	initElementStatement.setInt(2, geometryId);
    	initElementStatement.execute();
    	int elementId = initElementStatement.getInt(1);

    	addNodesStatement.setInt(1, geometryId);
    	addNodesStatement.setInt(2, elementId);
    	addNodesStatement.setInt(3, type);
    	// The point fills parameters 4 and 5, so null filling starts at index 6, and its 124
    	// iterations end after setting parameter 253.
    	int index = 6;
    	addNodesStatement.setDouble(4, c.x);
    	addNodesStatement.setDouble(5, c.y);

    	// All remaining ordinate parameters of the statement must be
    	// set to null.
    	for (int i = 2; i <= (int)(1000 / 8); i++) {
    	    addNodesStatement.setNull(index, Types.DOUBLE);
    	    addNodesStatement.setNull(index + 1, Types.DOUBLE);
    	    index += 2;
    	}
    	addNodesStatement.execute();
    }

    private final void writeNodes(int type, IlvMapLineString ls) 
	throws SQLException {
        // Points go into the same element 125 per ADD_NODES call. For 300 points the loop executes
        // after points 125 and 250, and the last 50 are sent below together with 75 null pairs.
        final int nb = ls.getPointCount();
	initElementStatement.registerOutParameter(1, Types.INTEGER);
    	initElementStatement.setInt(2, geometryId);
    	initElementStatement.execute();
    	int elementId = initElementStatement.getInt(1);

    	addNodesStatement.setInt(1, geometryId);
    	addNodesStatement.setInt(2, elementId);
    	addNodesStatement.setInt(3, type);
    	int index = 4;
    	for (int i = 1; i <= nb; i++) {
    	    final IlvCoordinate c=ls.getPoint(i-1);
    	    addNodesStatement.setDouble(index, c.x);
    	    addNodesStatement.setDouble(index + 1, c.y);
    	    index += 2;
    	    // After each full batch the call is executed, and the three leading parameters are
    	    // bound again before the index restarts at 4.
    	    if (i % (int)(1000 / 8) == 0) {
    		addNodesStatement.execute();
    		addNodesStatement.setInt(1, geometryId);
    		addNodesStatement.setInt(2, elementId);
    		addNodesStatement.setInt(3, type);
    		index = 4;
    	    }
    	}
    	// When nb is a multiple of 125, including zero, the last batch was already executed inside
    	// the loop and nothing more is sent; with zero points an element is still initialized but
    	// receives no nodes.
    	if (nb % (int)(1000 / 8) != 0) {
    	    // All remaining ordinate parameters of the statement must be
    	    // set to null.
    	    for (int i = nb % (int)(1000 / 8) + 1;
		 i <= (int)(1000 / 8);
		 i++) {
    		addNodesStatement.setNull(index, Types.DOUBLE);
    		addNodesStatement.setNull(index + 1, Types.DOUBLE);
    	index += 2;
    	    }
     	    addNodesStatement.execute();
    	}
    }
    
    /**
     * Writes a feature. Each written feature gets its own geometry id.
     * @param feature feature to write. 
     * 
     */

     public void writeFeature(IlvMapFeature feature) throws Exception {
        
         IlvMapGeometry geom=feature.getGeometry();

        
         // Single geometries are written directly; the multi-geometry branches below write each
         // part as its own element, and all parts share the current geometryId.
         if (geom instanceof IlvMapPoint){
             writePoint((IlvMapPoint)geom);
         }
             else{
                if (geom instanceof IlvMapLineString){
                    writeLineString((IlvMapLineString)geom);
                }
                else{
                   if (geom instanceof IlvMapPolygon){
                       writePolygon((IlvMapPolygon)geom);
                   }
                   else{
                        if (geom instanceof IlvMapMultiPoint){
                             IlvMapMultiPoint mpoint=(IlvMapMultiPoint) geom;
                             for(int i=0; i<mpoint.getPointCount(); i++)
                                 writeCoordinate(mpoint.getPoint(i));  
                        }
                        else {
                                if (geom instanceof IlvMapMultiCurve){
                                    IlvMapMultiCurve lstring=(IlvMapMultiCurve) geom;
                                    // Each curve is cast to IlvMapLineString, so a curve of any
                                    // other kind raises a ClassCastException.
                                    for (int i=0; i<lstring.getCardinal(); i++)
                                        writeLineString((IlvMapLineString)lstring.getCurve(i));
                                }
                                else{
                                       if (geom instanceof IlvMapMultiArea){
                                            IlvMapMultiArea poly=(IlvMapMultiArea) geom;
                                            for(int i=0;i<poly.getCardinal(); i++){
                                                writePolygon((IlvMapPolygon)poly.getArea(i));
                                            }

                                       }
                                       else
                                            throw new IlvMapFormatException("Can't save " + 
                                                      geom.getClass().getName() + " geometries. " +
                                                      "Only Points, LineStrings and Polygons are" +
                                                      " supported");
                                }
                       }
                   }
               }
       }

       // Reached only when the geometry was written; an unsupported type throws before the id
       // advances, so the next feature reuses that id.
       geometryId++;
    }


    /**
     * Writes all the features contained in the iterator and commits.
     * @param mapFeatureIterator iterator of the features to write.
     * @return the number of features written.
     */
    public int writeFeatureIterator(IlvMapFeatureIterator mapFeatureIterator) throws Exception {
    int nbData = 0;
	// A null iterator returns 0 without committing.
	if (mapFeatureIterator == null)
	    return 0;
	for (IlvMapFeature feature = mapFeatureIterator.getNextFeature();
	     feature != null;feature = mapFeatureIterator.getNextFeature()) {
	    writeFeature(feature);
	    nbData++;
	}
	// A single commit follows all the features; if writeFeature throws, the loop stops and this
	// commit is skipped.
	commit(); 
	return nbData;

    }

    /**
     * Creates the _SDOINDEX table, sized from SDO_ADMIN.SDO_CODE_SIZE.
     * @throws SQLException. 
     */
    private void createIndexTable() throws SQLException {
	// SDO_CODE_SIZE returns a size for this layer; one is added to it, and the sum is used as the
	// RAW length of all four code columns.
	String query =
	    "select SDO_ADMIN.SDO_CODE_SIZE('"+layerName+"') from dual\n";
	ResultSet resultSet = null;
	int size = 0;
	resultSet = executeQuery(query);
	resultSet.next();
	size = resultSet.getInt(1) + 1;
	resultSet.close();
	executeQuery("create table " + layerName + "_SDOINDEX\n" +
		      "(\n" +
		      "sdo_gid   NUMBER(10),\n" +
		      "sdo_groupcode   RAW(" + size + "),\n" +
		      "sdo_code   RAW(" + size + "),\n" +
		      "sdo_maxcode   RAW(" + size + "),\n" +
		      "sdo_meta   RAW(" + size + ")\n" + ")").close();
    }

    /**
     * Creates the three Oracle SDO tables, the geometry, the metadata
     * and the dimension tables.
     * @throws SQLException
     */
    private void createTables(int dimension, IlvCoordinate min, IlvCoordinate max)
        throws SQLException {
        String geomTable = "";

	// All three tables are created before any rows are inserted, because insertLayerEntry reads
	// the column count of _SDOGEOM.
	executeQuery("create table " + layerName + "_SDOLAYER\n" +
		      "(\n" +
		      "sdo_ordcnt   NUMBER(4),\n" +
		      "sdo_level    NUMBER(4),\n" +
		      "sdo_numtiles    NUMBER\n" +
		      ")").close();
	executeQuery("create table " + layerName + "_SDODIM\n" +
		      "(\n" +
		      "sdo_dimnum   NUMBER(4),\n" +
		      "sdo_lb   NUMBER,\n" +
		      "sdo_ub   NUMBER,\n" +
		      "sdo_tolerance NUMBER(10,10),\n" +
		      "sdo_dimname   VARCHAR2(10)\n" +
		      ")\n").close();

        // Four fixed columns precede the ordinates; getOrdinateCount subtracts exactly these four.
        geomTable = "create table " + layerName + "_SDOGEOM\n(\n" +
	    "sdo_gid    NUMBER(10),\n" +
	    "sdo_eseq   NUMBER(10),\n" +
	    "sdo_etype  NUMBER(4),\n" +
	    "sdo_seq    NUMBER(10),\n";
	
	// One X/Y column pair is added per dimension; for dimension 2 the columns are SDO_X1, SDO_Y1,
	// SDO_X2 and SDO_Y2.
	for (int i = 1; i < dimension; i++)
	    geomTable += "SDO_X" + i + "     NUMBER,\n" +
		"SDO_Y" + i + "     NUMBER,\n"; 
	geomTable += "SDO_X" + dimension + "     NUMBER,\n" +
	    "SDO_Y" + dimension + "     NUMBER\n)";

	executeQuery(geomTable).close();

        executeQuery("create index " + layerName + "_INDEX on "
		      + layerName + "_SDOGEOM (SDO_GID)\n").close();

	insertDimensions(min, max);
        insertLayerEntry(0);
    }
    
    /**
     * Populates the indexes once all features have been written.
     */
    public void populateIndexes(int layerCount) throws SQLException {
	ResultSet rs = null;
	// The layer entry is written again first, with layerCount in its second column.
	insertLayerEntry(layerCount);
	// The index table is looked up in SYS.ALL_OBJECTS for this owner and created only when the
	// count is zero, so repeated calls reuse the existing table.
	rs =
	    executeQuery
	    ("select count(*) from SYS.ALL_OBJECTS\n" +
	     "\twhere (object_name = '" + layerName + "_SDOINDEX' and\n" +
	     "\t\tobject_type = 'TABLE' and\n" +
	     "\t\towner = '" + String.valueOf(ownerName).replace("'", "''") + "')\n");
	rs.next();
	if (rs.getInt(1) == 0)
	    createIndexTable();
	// populate_index then runs on the layer after the index table is known to exist.
	executeQuery
	    ("begin\n" +
	     "\tsdo_admin.populate_index('" + layerName + "');\n" +
             "end;\n").close();
        commit();
    }

    /**
     * Returns the number of ordinate columns of the _SDOGEOM table.
     */
    private int getOrdinateCount() throws SQLException {
	try  {
	    ResultSet rs =
		executeQuery
		("select count(*) from SYS.ALL_TAB_COLUMNS\n" +
		 "\twhere (table_name = '" + layerName + "_SDOGEOM" +
		"' and owner = '" + String.valueOf(ownerName).replace("'", "''") + "')\n");
	    rs.next();
	    // Subtracting the four fixed columns leaves the ordinate columns; for dimension 2, 8
	    // columns give 4.
	    int result = rs.getInt(1) - 4; 
	    rs.close();
	    return result;
	} catch (SQLException e) {
	    throw e;
	}
    }


    final ResultSet executeQuery(String query) throws SQLException{
	return queryHandler.executeQuery(query);
    }

    final void commit() throws SQLException{
        queryHandler.commit();
    }

}
