package ilog.views.maps.beans.editor;

import ilog.views.IlvManagerView;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditorSupport;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A PropertyEditor class for a coordinate rectangle.
 * <br>Used for each property of a
 * <code>Rectangle2D.Double</code> representing a rectangle in geographic
 * coordinates.
 */
public class IlvBoundsPropertyEditor
    extends PropertyEditorSupport
{
    /**
     * This shared DMS formatter is the fallback when no view, manager or display preferences are
     * available.
     */
    private final static IlvCoordinateFormatter dmsFormatter = 
	new IlvDMSCoordinateFormatter();
    private Rectangle2D bounds;
    private JPanel panel;
    private IlvCoordinatePanelFactory.CoordRectangleInputPanel inputPanel;
    private IlvManagerView view;
    private IlvCoordinateFormatter displayFormatter = dmsFormatter;
    private IlvCoordinateFormatter currentFormatter = dmsFormatter;

    public Component getCustomEditor () {
	if (panel == null) {
	    panel = new JPanel();
	    String title = IlvMapUtil.getString(IlvBoundsPropertyEditor.class,
						"IlvBoundsPropertyEditor.Title");
	    panel.putClientProperty("__PSheetDialogTitleKey", // NOI18N
				    title);
	    // setView may already have built the input panel before this container existed. In that
	    // case rebuildInputPanel could not add it, so it is added here.
	    if (inputPanel == null) {
		rebuildInputPanel();
	    }
	    else {
		panel.add(inputPanel);
	    }
	}
	// Once there is a view, a hosting dialog is made non-modal so other windows keep taking input.
	// A panel created in this same call has no ancestor yet, so this only applies on later calls.
	Container topLevelAncestor = panel.getTopLevelAncestor();
	if (topLevelAncestor instanceof JDialog &&
	    view != null) {
	    ((JDialog) topLevelAncestor).setModal(false);
	}
	return panel;
    }
    
    public String getJavaInitializationString(){
        return ("new Rectangle2D.Double()");
    }

    /**
     * Not paintable, so the value is shown through getAsText. paintValue is left empty.
     */
    public boolean isPaintable() {
        return false;
    }

    public void paintValue(Graphics gfx, Rectangle box) { }

    public boolean supportsCustomEditor(){
        return true;
    }

    public void setValue(Object o) {
	bounds = (Rectangle2D)o;
        super.setValue(o);
	// The panel's change events set bounds again while the corners are set, so the corners are
	// taken from the value given here.
	Rectangle2D value = bounds;
	if (inputPanel != null && value != null) {
	    // Fields are only reset when a corner differs, so a value coming from the input panel's
	    // own change event does not rewrite the same fields. y is latitude and x is longitude.
	    // Double.compare takes an unset (NaN) corner as equal to itself.
	    if (Double.compare(inputPanel.getLatMin(), value.getMinY()) != 0 || 
		Double.compare(inputPanel.getLonMin(), value.getMinX()) != 0) {
		inputPanel.setLatLonMin(value.getMinY(), value.getMinX());
	    }
	    if (Double.compare(inputPanel.getLatMax(), value.getMaxY()) != 0 || 
		Double.compare(inputPanel.getLonMax(), value.getMaxX()) != 0) {
		inputPanel.setLatLonMax(value.getMaxY(), value.getMaxX());
	    }
	}
    }

    public String getAsText() {
        if (bounds != null) {
	    // The formatter is stateful. setLonLat must come before each toString, and the min corner
	    // is formatted before the max.
	    displayFormatter.setLonLat(bounds.getMinX(), bounds.getMinY());
	    String textMin = displayFormatter.toString();
	    displayFormatter.setLonLat(bounds.getMaxX(), bounds.getMaxY());
	    String textMax = displayFormatter.toString();
	    return textMin + " -> " + textMax;
        }
        else {
            return("n/a");
        }
    }

    public Object getValue() {
        return bounds;
    }
    
    /**
     * A view change and a formatter change are checked separately, so one call may rebuild the
     * input panel twice.
     */
    public void setView(IlvManagerView view) {
	// if the view has changed, rebuild the input panel
	if (this.view != view) {
	    this.view = view;
	    rebuildInputPanel();
	}
	// test if the coordinate formatter has changed.
	if (getCoordinateFormatter2() != currentFormatter) {
	    currentFormatter = getCoordinateFormatter2();
	    // Keep the text form in the same notation as the input panel.
	    displayFormatter = currentFormatter;
	    rebuildInputPanel();
	}
    }
    
    /**
     * This property editor can be used to edit the bounds of the
     * target of its parental property sheet.
     */
    public void setTarget(Object target) {
	// Only map styles are handled. Each listening layer passes its first main view, so with
	// several layers the last one wins.
	if (target instanceof IlvMapStyle) {
	    Iterator iterator =
		((IlvMapStyle) target).getStyleListeners();
	    while (iterator.hasNext()) {
		Object listener = iterator.next();
		if (listener instanceof IlvMapLayer.MapLayerStyleListener) {
		    IlvManagerView[] views =
			((IlvMapLayer.MapLayerStyleListener) listener).getMapLayer().
			getMainViews();
		    if (views != null && views.length > 0) {
			setView(views[0]);
		    }
		}
	    }
	}
    }

    private IlvCoordinateFormatter getCoordinateFormatter2() {
	IlvDisplayPreferencesProperty prop = null;
	// The display preferences come from a named property on the view's manager. Without a view,
	// manager or property, DMS is used.
	if (view != null && view.getManager() != null)
	    prop =
		(IlvDisplayPreferencesProperty)
		view.getManager().getNamedProperty("__IlvDisplayPreferencesProperty");
	if (prop == null) {
	    return dmsFormatter;
	}
	return prop.getDisplayPreferences().getCoordinateFormatter();
    }

    /**
     * Replaces the input panel: the old one is detached and the new one is seeded with the current
     * bounds. If the container does not exist yet, getCustomEditor adds the new panel later.
     */
    private void rebuildInputPanel() {
	if (inputPanel != null && panel != null) {
	    panel.remove(inputPanel);
	}
	inputPanel =
	    IlvCoordinatePanelFactory.createCoordRectangleInputPanel(view, currentFormatter);
	if (bounds != null) {
	    inputPanel.setLatLonMin(bounds.getMinY(), bounds.getMinX());
	    inputPanel.setLatLonMax(bounds.getMaxY(), bounds.getMaxX());
	}
	inputPanel.addPropertyChangeListener(new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent evnt) {
		    // x is longitude, y latitude, and the width and height are spans. For example, lon
		    // -10..20 and lat 40..50 give (-10, 40, 30, 10).
		    setValue(new Rectangle2D.Double
			     (inputPanel.getLonMin(), inputPanel.getLatMin(),
			      inputPanel.getLonMax()-inputPanel.getLonMin(),
			      inputPanel.getLatMax()-inputPanel.getLatMin()));
		}
	    });
	if (panel != null) {
	    panel.add(inputPanel);
	}
    }
}
