package ilog.views.maps.beans.editor;

import java.util.EventListener;

/**
 * Receives the result of a point or area pick made on a map view.
 */
public interface IlvPickCoordinateListener extends EventListener
{
    /**
     * Called when a point has been picked (or the pick was canceled).
     * @param event The pick event.
     */
    void pointPicked(IlvPickCoordinateEvent event);

    /**
     * Called when an area has been picked (or the pick was canceled).
     * @param event The pick event.
     */
    void areaPicked(IlvPickCoordinateEvent event);
}
