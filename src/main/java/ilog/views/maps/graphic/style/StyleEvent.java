/*
 * Carries one attribute change of a style to its listeners: the style as source, the attribute
 * key, and the values before and after.
 */
package ilog.views.maps.graphic.style;

import java.util.EventObject;

/**
 * The event sent to the {@link StyleListener}s of an {@link IlvMapStyle} when one of its
 * attributes changes. The source is the style.
 */
public class StyleEvent extends EventObject
{
    /**
     * All three fields are final, so one event object can be passed to every listener without any
     * of them altering what the others see.
     */
    private final String attribute;
    private final Object oldValue;
    private final Object newValue;

    /**
     * Creates a style event.
     * @param source The style that changed.
     * @param attribute The attribute key.
     * @param oldValue The value of the attribute before the change.
     * @param newValue The value of the attribute after the change.
     */
    public StyleEvent(IlvMapStyle source, String attribute, Object oldValue, Object newValue)
    {
        // EventObject rejects a null source with IllegalArgumentException, so a style must always
        // be given.
        super(source);
        this.attribute = attribute;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /**
     * Returns the key of the attribute that changed.
     */
    public String getAttribute()
    {
        return attribute;
    }

    /**
     * Returns the value of the attribute before the change, defaults included.
     */
    public Object getOldValue()
    {
        return oldValue;
    }

    /**
     * Returns the value of the attribute after the change, defaults included.
     */
    public Object getNewValue()
    {
        return newValue;
    }
}
