package ilog.views.maps.raster.datasource;

/**
 * Receives the progress of a task that a reader or data source runs, possibly in its own thread.
 */
public interface IlvThreadMonitoringData {

    /**
     * Reports the progress of the task.
     * @param percent The part done, from 0 to 100.
     */
    void updateProgress(int percent);
}
