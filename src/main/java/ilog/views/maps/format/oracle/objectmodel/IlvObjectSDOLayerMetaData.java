/*
 * Describes one spatial layer table: its owner, table, geometry column, SRID, dimension elements
 * and a metadata view name, and stores them through the IlvPersistentObject stream format. Owner,
 * SRID and view name are optional: write omits them when null, and the stream constructor turns a
 * missing field back into null, so a round trip keeps the nulls. Table name, geometry column and
 * dimension elements are always written and always read, so a stream without them fails to load.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.io.IOException;

public class IlvObjectSDOLayerMetaData implements IlvPersistentObject{

    private String ownerName = null;
    private String tableName;
    private String geometryColumnName;

    ///////////////////////////////////////////////
    //////// "public" fields
    ///////////////////////////////////////////////
    
    String metaDataViewName;

    ///////////////////////////////////////////////
    //////// internal fields
    ///////////////////////////////////////////////
    
    private Long srid = null;
    /**
     * The array is stored and returned by reference, so getDimElements and setDimElements share it
     * with the caller.
     */
    private IlvObjectSDODimElement[] dimElements;
    
    public IlvObjectSDOLayerMetaData(String ownerName, 
				     String tableName, 
				     String geometryColumnName, 
				     Long srid, 
				     IlvObjectSDODimElement[] dimElements)
        {
        this.ownerName = ownerName;
        this.tableName = tableName;
        this.geometryColumnName = geometryColumnName;
        this.srid = srid;
        this.dimElements = dimElements;
        
    }

    public IlvObjectSDOLayerMetaData(IlvInputStream is)
        throws IlvReadFileException
        {
        try {
                this.ownerName = is.readString("ownerName");
            } catch (IlvFieldNotFoundException ex) {
                this.ownerName = null;
            }
        this.tableName = is.readString("tableName");
        this.geometryColumnName = is.readString("geometryColumn");
        try {
                // The primitive long is boxed so that an absent field can be kept apart as null.
                this.srid = new Long(is.readLong("srid"));
            } catch (IlvFieldNotFoundException ex) {
                this.srid = null;
            }
        try {
            this.metaDataViewName = is.readString("metaDataViewName");
        } catch (IlvFieldNotFoundException ex) {
            this.metaDataViewName = null;
        }
        // Each persisted object is cast to IlvObjectSDODimElement, so a stream that holds any
        // other kind of object here raises a ClassCastException.
        IlvPersistentObject[] mdobjdim = is.readPersistentObjects("dimElements");
        this.dimElements = new IlvObjectSDODimElement[mdobjdim.length];
        for (int i = 0; i < mdobjdim.length; i++) {
            dimElements[i] = (IlvObjectSDODimElement)mdobjdim[i];
        }
    }


    public void write(IlvOutputStream os) throws IOException {
        if (this.ownerName != null)
            os.write("ownerName", this.ownerName);
        os.write("tableName", this.tableName);
        // Written under the key geometryColumn, the same key the stream constructor reads back.
        os.write("geometryColumn", this.geometryColumnName);
        if (this.srid != null)
            os.write("srid", this.srid.longValue());
        if (this.metaDataViewName != null)
            os.write("metaDataViewName", this.metaDataViewName);
        os.write("dimElements", this.dimElements);
    }


    public String getOwnerName() {
        return this.ownerName;
    }
    
    public String getTableName() {
        return this.tableName;
    }

    public String getGeometryColumnName() {
        return this.geometryColumnName;
    }

    public Long getSRID() {
        return this.srid;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
    
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
    
    public void setGeometryColumnName(String geometryColumnName) {
        this.geometryColumnName = geometryColumnName;
    }

    public void setSRID(Long srid) {
        this.srid = srid;
    }

    public IlvObjectSDODimElement[] getDimElements() {
        return this.dimElements;
    }

    public void setDimElements(IlvObjectSDODimElement[] dimElements) {
        this.dimElements = dimElements;
    }

    @Override
    public String toString() {
        String sb = "["
            + "\"" + ownerName + "\" ; "
            + "\"" + tableName + "\" ; "
            + "\"" + geometryColumnName + "\" ; "
            + srid + " ; ";
            
        // Dimension elements are appended one after another with no separator between them.
        for (int i = 0; i < dimElements.length; i++) {
            sb += dimElements[i].toString();
        }
        return sb;
    }
    
}
