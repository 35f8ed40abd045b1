package ilog.views.maps.datasource;

import java.util.EventListener;

/**
 * Listens to the loading of a data source.
 */
public interface DataSourceListener extends EventListener
{
    /**
     * Called when the data source has loaded its data, or was interrupted.
     */
    void dataSourceLoaded(DataSourceEvent event);
}
