package ilog.views.maps.graphic.style;

import java.util.EventListener;

/**
 * The listener interface for receiving the attribute changes of an {@link IlvMapStyle}.
 */
public interface StyleListener extends EventListener
{
    /**
     * Called when an attribute of the style has changed.
     * @param event The event describing the change.
     */
    void styleChanged(StyleEvent event);
}
