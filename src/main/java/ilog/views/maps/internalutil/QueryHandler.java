package ilog.views.maps.internalutil;

import ilog.views.maps.format.oracle.IlvSDOUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class contains all the necessary information for querying a data source.
 * <p>The QueryHandler is a channel between the layer and datasource
 * that can be used to optimize data loading.
 */
public class QueryHandler  {

    /**
     * The connection is stored for the query
     */
    private Connection connection = null;
    /**
     * The statement that can be used to query the datasource
     */
    private Statement statement = null;
    /**
     * The statement that can be used to call a stored procedure
     */
    private CallableStatement callableStatement = null;
    /**
     * The query object
     */
    private String query = null;
    /**
     * The Layer name
     */
    private String layerName = "";
    /**
     * true if the query has been ended with the "end" keyword
     */
    private boolean queryEnded = false;

    /**
     * Simple creator.
     */
    public QueryHandler(Connection connection) {
	this.connection = connection;
    }

    /**
     * Dispose method that closes the statements and clears the query
     */
    public void dispose()
        throws SQLException
    {
	// Closes both statements, but the connection stays open and belongs to the caller. layerName
	// becomes null here, not the initial empty string.
	if (statement!=null) {
	    statement.close();
	}
	statement = null;
	if (callableStatement!=null) {
	    callableStatement.close();
	}
	callableStatement = null;
	query = null;
	layerName = null;
   }

    /**
     *  Set the connection to use for the query
     */
    public void setConnection(Connection connection) {
	this.connection = connection;
    }

    /**
     *  Get the connection to use for the query
     */
    public Connection getConnection() {
	return connection;
    }

    /**
     *  Set the statement to use
     */
    public void setStatement(Statement statement) {
	this.statement = statement;
    }

    /**
     *  get the statement to use
     */
    public Statement getStatement() {
	return statement;
    }

    /**
     *  get the callable statement to use
     */

    public Statement getCallableStatement() {
	return callableStatement;
    }
    

    /**
     *  Set the layer name of the query
     */
    public void setLayerName(String layerName) {
	this.layerName = layerName;
    }

    /**
     *  Get the layer name of the query
     */
    public String getLayerName() {
	return layerName;
    }

    /**
     *  Get the query
     */
    public String getQuery() {
	return query;
    }

    /**
     *  Set the query
     */
    public void setQuery(String query) {
	this.query = query;
    }

    /**
     *  Add a part of the query
     */
    public void addQuery(String SQLpart) {
	// Call beginQuery or setQuery first. Concatenating to a null query produces the text "null" at
	// the front.
	this.query = this.query+SQLpart;
    }

    /**
     *  Add the begin keyword to the query
     */
    public void beginQuery() {
	// Replaces any text built so far rather than appending to it.
	this.query = "begin \n";
	this.queryEnded = false;
    }

    /**
     *  Add the end keyword to the query
     */
    public void endQuery() {
	// Marks the block as ended so that executeQuery does not add a second "end".
	this.query = this.query+"end ;\n";
	this.queryEnded = true;
    }

    /**
     * reinitialize the query
     */
    public void reinitQuery() {
	this.query = null;
	this.queryEnded = false;
    }

    /**
     *  execute a commit on the query
     */
    public void commit() throws SQLException {
	// Commits everything done on the shared connection, not only this handler's statements.
	this.connection.commit();
    }

    /**
     * if the query has not ended, ends it
     * then execute the query
     */
    public ResultSet executeQuery() throws SQLException {
	// Appends the "end" keyword only once. After that queryEnded is true, so running the same
	// query again adds nothing.
	if (!this.queryEnded) this.endQuery();
	if (IlvSDOUtil.SQLTracesEnabled()) {
	    System.out.print("IlvSDOTrace> \n");
	    System.out.println(query);
	}
	// The previous statement is closed before it is replaced. In JDBC this also closes the
	// ResultSet it returned, so results from an earlier call cannot be read after a new query
	// runs.
	if (statement!=null) {
	    statement.close();
	}
	statement = connection.createStatement();
	return statement.executeQuery(query);
    }

    /**
     * execute the query passed as a parameter
     */
    public ResultSet executeQuery(String query) throws SQLException {
	if (IlvSDOUtil.SQLTracesEnabled()) {
	    System.out.print("IlvSDOTrace> \n");
	    System.out.println(query);
	}
	if (statement!=null) {
	    statement.close();
	}
	statement = connection.createStatement();
	return statement.executeQuery(query);
    }

    /**
     * Prepare a stored procedure 
     */
    public CallableStatement prepareStoredProcedure(String query) throws SQLException {
	if (IlvSDOUtil.SQLTracesEnabled()) {
	    System.out.print("IlvSDOTrace> preparing \n:");
	    System.out.println(query);
	}
	// The prepared call is kept here so that executeStoredProcedure and dispose can use it.
	callableStatement = connection.prepareCall(query);
	return callableStatement;
    }
    

    /**
     * Execute a stored procedure
     */
    public ResultSet executeStoredProcedure() throws SQLException {
	// Requires prepareStoredProcedure to have run first.
	if (IlvSDOUtil.SQLTracesEnabled()) {
	    System.out.print("IlvSDOTrace> \n");
	    System.out.println("executing stored procedure");
	}
	return callableStatement.executeQuery();
    }

    /**
     * Execute a stored procedure
     */
    public ResultSet executeStoredProcedureQuery() throws SQLException {
	if (IlvSDOUtil.SQLTracesEnabled()) {
	    System.out.print("IlvSDOTrace> \n");
	    System.out.println("executing stored procedure");
	}
	return callableStatement.executeQuery();
    }
}
