package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.event.NamedPropertyEvent;
import ilog.views.event.NamedPropertyListener;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvLinearUnit;

/**
 * A {@link java.awt.Component} that displays a scale bar.
 * This scale bar displays automatically the scale in the preferred unit.
 */
public class IlvJAutomaticScaleBar
    extends IlvJScaleBar
{
    private MyNamedPropertyChangeListener propertyListener =
        new MyNamedPropertyChangeListener();

    /**
     * Creates an automatic scale bar.
     */
    public IlvJAutomaticScaleBar()
    {
    }

    /**
     * Sets the unit in which the near scale is displayed.
     * Setting a unit explicitly stops following the
     * display preferences of the view.
     * @param unit an {@link ilog.views.maps.IlvLinearUnit}
     */
    public void setNearUnit(IlvLinearUnit unit)
    {
        // Detach first so later display-preference changes no longer overwrite the unit set here.
        // Calling setView again re-attaches the listener and reapplies the preferences.
        removeViewListener();
        super.setNearUnit(unit);
    }

    /**
     * Sets the unit in which the far scale is displayed.
     * Setting a unit explicitly stops following the
     * display preferences of the view.
     * @param unit an {@link ilog.views.maps.IlvLinearUnit}
     */
    public void setFarUnit(IlvLinearUnit unit)
    {
        removeViewListener();
        super.setFarUnit(unit);
    }

    /**
     * Sets the view. This automatic scale bar applies the display
     * preferences of the view's manager and listens to its named
     * property changes to follow new display preferences.
     * @param view an {@link ilog.views.IlvManagerView}.
     */
    public void setView(IlvManagerView view)
    {
        // Unregister from the old manager before the view is replaced; otherwise the old manager
        // would keep driving this bar.
        if (getView() != null)
            getView().getManager()
                .removeNamedPropertyListener(propertyListener);
        super.setView(view);
        // This runs after super.setView so that getView already returns the new view. A null view
        // leaves the units unchanged.
        applyDisplayPreferences();
        if (view != null)
            view.getManager().addNamedPropertyListener(propertyListener);
    }

    void applyDisplayPreferences()
    {
        if (getView() == null) return;
        IlvDisplayPreferences p =
            IlvDisplayPreferencesProperty.GetDisplayPreferences(getView()
                .getManager());
        if (p != null)
        {
            IlvLinearUnit u = p.getDistanceUnit();
            // The super setters are used here because this class's own setters would remove the
            // listener.
            super.setNearUnit(u);
            super.setFarUnit(u);
        }
    }

    private void removeViewListener()
    {
        if (getView() == null) return;
        getView().getManager().removeNamedPropertyListener(propertyListener);
    }

    final class MyNamedPropertyChangeListener
        implements NamedPropertyListener
    {
        MyNamedPropertyChangeListener()
        {
        }

        public void propertyChanged(NamedPropertyEvent e)
        {
            // Only a new value that is a display-preferences property triggers an update; other
            // named properties are ignored.
            if (e.getNewValue() instanceof IlvDisplayPreferencesProperty)
            {
                applyDisplayPreferences();
            }
        }
    }
}
