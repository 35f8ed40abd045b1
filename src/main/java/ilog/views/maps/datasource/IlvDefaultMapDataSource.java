package ilog.views.maps.datasource;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapReusableFeatureIterator;

/**
 * Data source that keeps track of a reusable feature iterator.
 */
public class IlvDefaultMapDataSource
    extends IlvMapDataSource
{
    /**
     * Construct an empty data source.
     */
    public IlvDefaultMapDataSource(){
	super();
    }

    /**
     * Construct a data source from a stream.
     * @exception IlvReadFileException if an error happens during the reading.
     */
    public IlvDefaultMapDataSource(IlvInputStream stream) throws IlvReadFileException{
	super(stream);
    }

    /**
     * Return the feature iterator associated with this data source.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
	// Returns the iterator last set, or null if none was set.
	return featureIterator;
    }
    
    /**
     * Set the feature iterator to use.
     */
    public void setFeatureIterator(IlvMapReusableFeatureIterator featureIterator) {
	// The iterator is stored as given. The caller and this data source share the same instance.
	this.featureIterator = featureIterator;
    }    

    private IlvMapReusableFeatureIterator featureIterator;
}
