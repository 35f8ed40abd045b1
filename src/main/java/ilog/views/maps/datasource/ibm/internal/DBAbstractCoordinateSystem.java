package ilog.views.maps.datasource.ibm.internal;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * An abstract class for storing information about the coordinate system used by
 * a geometry column or extent. The {@link #loadFromDB(Connection)} should be
 * implemented in a DBMS specific manner.
 */
public abstract class DBAbstractCoordinateSystem {
    private Integer srsId;

    private String name;

    private String organization;

    private int id;

    private String definition;

    /**
     * Creates a coordinate system by loading information from the database.
     * 
     * @param dbc
     *            A database connection to load data from.
     * @param srsId
     *            The srid of interest (can be null)
     * @throws SQLException
     */
    public DBAbstractCoordinateSystem(Connection dbc, Integer srsId)
            throws SQLException {
        // This is assigned before loadFromDB so the override can read it through getSrsId.
        // loadFromDB runs inside this constructor, before any subclass field initializers, so
        // overrides must not depend on subclass fields.
        this.srsId = srsId;
        loadFromDB(dbc);
    }

    /**
     * Loads information for the coordinate system being constructed and sets the
     * object's name, organization, id and definition.
     * 
     * @param dbc
     *            A database connection to load data from.
     * @throws SQLException
     */
    protected abstract void loadFromDB(Connection dbc) throws SQLException;

    /**
     * Return a textual description of the coordinate system
     */
    @Override
    public String toString() {
        // Fields that loadFromDB did not set print as null, and id prints as 0.
        return name + "=" + organization + ":" + id;
    }

    protected int getId() {
        return id;
    }

    String getDefinition() {
        return definition;
    }

    protected Integer getSrsId() {
        return srsId;
    }

    protected void setName(String name) {
        this.name = name;
    }

    protected void setOrganization(String org) {
        organization = org;
    }

    protected void setId(int id) {
        this.id = id;
    }

    protected void setDefinition(String def) {
        definition = def;
    }

}
