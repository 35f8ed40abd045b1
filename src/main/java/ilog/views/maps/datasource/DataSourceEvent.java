/*
 * Carries nothing but the data source, passed in as the event source; a listener reads it back
 * through getSource.
 */
package ilog.views.maps.datasource;

import java.util.EventObject;

/**
 * The event sent to the {@link DataSourceListener}s of a data source when it has loaded its
 * data. The source is the data source.
 */
public class DataSourceEvent extends EventObject
{
    /**
     * Creates an event for a data source.
     */
    public DataSourceEvent(IlvMapDataSource source) {
        super(source);
    }
}
