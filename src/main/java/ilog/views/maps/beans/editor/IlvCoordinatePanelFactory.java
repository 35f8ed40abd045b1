/*
 * Builds Swing panels for typing, showing or picking a geographic point, or the two corners of a
 * rectangle, in the coordinate system of a given formatter. The factory maps the formatter's class
 * to a private input panel, and each of those panels keeps latitude and longitude in radians in a
 * shared base class. Editing a field parses all of the panel's fields through the formatter and
 * stores the result, clamped to range. Setting a point goes the other way: it formats the point
 * into the fields. A location change notifies registered property listeners with a "Location"
 * event. An optional button pushes a temporary interactor on the view so that one click or one
 * dragged rectangle fills in the values and then pops itself.
 */
package ilog.views.maps.beans.editor;

import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewInteractor;
import ilog.views.IlvRect;
import ilog.views.interactor.IlvDragRectangleInteractor;
import ilog.views.interactor.RectangleDraggedEvent;
import ilog.views.interactor.RectangleDraggedListener;
import ilog.views.maps.IlvAbstractCoordinateFormatter;
import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDecimalCoordinateFormatter;
import ilog.views.maps.IlvGeocentricCoordinateFormater;
import ilog.views.maps.IlvGeodesicCoordinateFormatter;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvUTMCoordinateFormatter;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.text.internal.IlvDecimalFormatSymbolsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The <code>IlvCoordinatePanelFactory</code> class provides several factory
 * methods to create a panel for entering coordinates in a variety of systems.
 */
public class IlvCoordinatePanelFactory {

    private static final int MARGIN_RIGHT = 5;

    private static final int MARGIN_LEFT = 1;

    /**
     * Maps a formatter class to the input panel class that handles it. The lookup uses the
     * formatter's exact runtime class, so a subclass of one of these formatters finds no entry and
     * falls back to the decimal latitude/longitude panel.
     */
    private static final Hashtable formatterPanels =
	new Hashtable();

    static {
        formatterPanels.put(IlvDecimalCoordinateFormatter.class,
                LatLonDecimalPanel.class);
        formatterPanels.put(IlvDMSCoordinateFormatter.class,
                LatLonDMSPanel.class);
        formatterPanels.put(IlvGeodesicCoordinateFormatter.class,
                LatLonGeoPanel.class);
        formatterPanels.put(IlvGeocentricCoordinateFormater.class,
                XYZPanel.class);
        formatterPanels.put(IlvUTMCoordinateFormatter.class,
                UTMPanel.class);
    }

    /**
     * Creates a panel to enter or display a coordinate point.
     * 
     * @param view The map viewer for which to create a panel, if you want to
     *             enable point picker.
     * @param formatter The formatter for the panel to use.
     */
    public static CoordPointInputPanel createCoordPointInputPanel(
            IlvManagerView view,
            IlvCoordinateFormatter formatter) {
	return new CoordPointInputPanel(view, formatter);
    }

    /**
     * Creates a panel to enter or display a rectangle.
     * 
     * @param view The map viewer for which to create the panel, if you want to
     *             enable area picker.
     * @param formatter The formatter for the panel to use.
     */
    public static CoordRectangleInputPanel createCoordRectangleInputPanel(
            IlvManagerView view,
            IlvCoordinateFormatter formatter) {
	return new CoordRectangleInputPanel(view, formatter);
    }

    // Get the string (either image or text) for the label.
    private static Object resolveLabel(String name) {
        // The resource string for the key is first tried as a resource path. If a resource is
        // found there, an icon is loaded from it; otherwise the string itself is used as label
        // text.
        String string = IlvMapUtil.getString(IlvCoordinatePanelFactory.class, name);
        URL         url    = findResource(string);

        if (url != null) {
            return new ImageIcon(url);
        } else {
            return string;
        }
    }

    private static URL findResource(String path) {
	// Looks on the system class path first, then relative to the root of this class's loader, so
	// that a path given without a leading slash still resolves.
	URL resource = ClassLoader.getSystemResource(path);
	if (resource == null) {
            resource = IlvCoordinatePanelFactory.class.getResource("/" + path);
	}
        return resource;
    }

    static void addTrailingComponent(JPanel p, int y, JComponent c) {
	// Column 15 lies to the right of every column used by addLabeledField, which is 0 to 11 for x
	// from 0 to 3. This keeps the trailing button or grid after all the fields of the row.
	Insets insets = new Insets(1, MARGIN_LEFT, 1, MARGIN_RIGHT);
	p.add(c, new GridBagConstraints(
		      15, y,
		      1, 1,
		      0.0, 0.0,
		      GridBagConstraints.CENTER,
		      GridBagConstraints.HORIZONTAL,
		      insets,
		      0, 0));
    }

    static void addLabeledField(JPanel p, int y, int x,
                                String labelProp, IlvLinearUnit unit,
                                JComponent field) {
	// Each logical column x takes three grid cells: label, field and optional unit. For example, x
	// = 2 puts the label in column 6, the field in column 7 and the unit in column 8. The left
	// inset of 5 separates one triple from the previous one.
	Insets insets = new Insets(1, 5, 1, 1);
	JLabel label = new JLabel();
	if (labelProp != null)
	    configureLabel(label, labelProp);

	p.add(label, new GridBagConstraints(
		     x * 3, y,
		     1, 1,
		     0.0, 0.0,
		     GridBagConstraints.WEST,
		     GridBagConstraints.NONE,
		     insets, 0, 0));

	// The 5-pixel right margin goes on whichever cell ends the triple. That is the unit label when
	// there is a unit, and otherwise the field itself.
	if (unit != null)
	    insets = new Insets(1, 1, 1, 1);
	else
	    insets = new Insets(1, 1, 1, 5);
	p.add(field, new GridBagConstraints(
		     x * 3 + 1, y,
		     1, 1,
		     1.0, 0.0,
		     GridBagConstraints.CENTER,
		     GridBagConstraints.HORIZONTAL,
		     insets, 0, 0));
	if (unit != null) {
	    insets = new Insets(1, 1, 1, 5);
	    p.add(new JLabel(unit.getLocalizedAbbreviation(
				 IlvLocaleUtil.getCurrentLocale())),
		  new GridBagConstraints(
		      x * 3 + 2, y,
		      1, 1,
		      0.0, 0.0,
		      GridBagConstraints.WEST,
		      GridBagConstraints.NONE,
		      insets, 0, 0));
	}
    }

    static CoordInputPanel createCoordInputPanel(IlvManagerView view, IlvCoordinateFormatter formatter) {
	Class clazz = null;
	// A null formatter leaves clazz null, which selects the decimal latitude/longitude panel
	// below.
	if (formatter != null)
	    clazz = (Class)formatterPanels.get(formatter.getClass());

	// The assignability check guards the cast of the reflectively created object. It is also why
	// an entry that is not a CoordInputPanel falls back to the decimal panel.
	if (clazz == null ||
	    !CoordInputPanel.class.isAssignableFrom(clazz))
        {
	    clazz = LatLonDecimalPanel.class;
	}

	try {
	    // Every panel class must offer a public (IlvManagerView, IlvAbstractCoordinateFormatter)
	    // constructor. A formatter that is not an IlvAbstractCoordinateFormatter makes newInstance
	    // throw IllegalArgumentException, which is caught below.
	    return (CoordInputPanel) clazz.getConstructor(IlvManagerView.class, IlvAbstractCoordinateFormatter.class)
		.newInstance(view, formatter);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

	// Reached only after a reflection failure has been printed. The null formatter makes the
	// decimal panel build its own default formatter.
	return new LatLonDecimalPanel(view, null);
    }

    static void startPicking(final IlvManagerView view, final IlvPickCoordinateListener listener, final IlvPickCoordinateEvent.PickType type) {
	IlvManagerViewInteractor interactor;

	// Area picking uses a rubber-band rectangle interactor. Any other pick type gets a one-click
	// point interactor.
	if (type == IlvPickCoordinateEvent.PICK_AREA) {
	    IlvDragRectangleInteractor dragInteractor = new IlvDragRectangleInteractor();
	    dragInteractor.addRectangleDraggedListener(new RectangleDraggedListener() {
		    public void rectangleDragged(RectangleDraggedEvent event) {
			IlvRect view_rectangle = event.getRectangle();
			// The dragged rectangle is in view pixels. It is mapped through the view's transformer
			// in place before its corners are reported.
			view.getTransformer().boundingBox(view_rectangle,
                                                          false);
			// The event gets the rectangle's two opposite corners: (x, y) and (x + width, y +
			// height).
			listener.areaPicked(new IlvPickCoordinateEvent(view,
								       view_rectangle.x,
								       view_rectangle.y,
								       view_rectangle.x + view_rectangle.width,
								       view_rectangle.y + view_rectangle.height));
			// Popping after the first rectangle makes each call to startPicking good for exactly
			// one pick.
			view.popInteractor();
		    }
		});
	    dragInteractor.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	    interactor = dragInteractor;
	} else {
	    interactor = new IlvManagerViewInteractor() {
		    Cursor pickCursor = Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		    Cursor previousCursor;

		    // The previous cursor is saved only when the crosshair is not already showing. Detach
		    // then restores it only if this interactor changed it.
		    protected void attach(IlvManagerView view) {
			super.attach(view);

			if (!pickCursor.equals(view.getCursor())) {
			    previousCursor = view.getCursor();
			    view.setCursor(pickCursor);
			}
		    }

		    protected void detach() {
			if (previousCursor != null) {
			    getManagerView().setCursor(previousCursor);
			    // Clearing the saved cursor keeps a second detach from restoring a stale cursor.
			    previousCursor = null;
			}
			super.detach();
		    }
		};
	    interactor.addMouseListener(new MouseAdapter() {
		    public void mouseClicked(MouseEvent event) {
			// The click position is passed in view pixels. Conversion to latitude/longitude is
			// left to the event's getters, which the listeners call with LATLON.
			listener.pointPicked(new IlvPickCoordinateEvent(view, event.getX(), event.getY()));
			view.popInteractor();
		    }
		});
	}
	// Pushing makes the new interactor the active one until one of the handlers above pops it.
	view.pushInteractor(interactor);
    }

    static void configureButton(AbstractButton b, String name) {
        Object s  = resolveLabel(name);

        if (s instanceof Icon) {
            b.setIcon((Icon) s);
        } else {
            b.setText((String) s);
        }

        // A tooltip key is the label key plus "Tip". When the lookup returns the key unchanged,
        // the code takes that to mean no tooltip text exists, and no tooltip is set.
        String tip = name + "Tip";
            String tipText = IlvMapUtil.getString(IlvCoordinatePanelFactory.class, tip);

            if (!tip.equals(tipText)) {
                b.setToolTipText(tipText);
            }
    }

    static void configureLabel(JLabel l, String name) {
        Object s  = resolveLabel(name);

        if (s instanceof Icon) {
            l.setIcon((Icon) s);
        } else {
            l.setText((String) s);
        }

        String tip = name + "Tip";
            String tipText = IlvMapUtil.getString(IlvCoordinatePanelFactory.class, tip);

            if (!tip.equals(tipText)) {
                l.setToolTipText(tipText);
            }
    }

    private IlvCoordinatePanelFactory() {}

    // ----------------------------------------------------------------------
    // The point input panels
    // ----------------------------------------------------------------------

    // XYZ geocentric system panel
    private static class XYZPanel
	extends CoordInputPanel
    {
        // Parsing and formatting objects.
        private final static DecimalFormat numberFormat =
	    new DecimalFormat("#0.##",
			      IlvDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(
				  IlvLocaleUtil.getCurrentULocale()));
	/**
	 * Holds the caller's formatter object itself when its type matches. setLatLon mutates it and
	 * then reads it back straight away, so each call sets and reads within one step.
	 */
	private final IlvGeocentricCoordinateFormater geocentricFormatter;
	
	// Text fields.
	private ActiveCoordField xField = new ActiveCoordField(10, this);
	private ActiveCoordField yField = new ActiveCoordField(10, this);
	private ActiveCoordField zField = new ActiveCoordField(10, this);
	
	public XYZPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
	    super(view);

	    if (formatter instanceof IlvGeocentricCoordinateFormater)
		geocentricFormatter = (IlvGeocentricCoordinateFormater) formatter;
	    else
		geocentricFormatter = new IlvGeocentricCoordinateFormater();
	    // The three fields sit on row 0 at logical columns 0, 1 and 2, each followed by a metre
	    // unit label.
	    addLabeledField(this, 0, 0, "LatLonInputPanel.Label.X",
			    IlvLinearUnit.METER, xField);
	    addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Y",
			    IlvLinearUnit.METER, yField);
	    addLabeledField(this, 0, 2, "LatLonInputPanel.Label.Z",
			    IlvLinearUnit.METER, zField);
	}

	public boolean isError() {
	    return xField.isError() || yField.isError() || zField.isError();
	}

	public void resetLatLon() {
	    super.resetLatLon();
	    xField.setText("");
	    yField.setText("");
	    zField.setText("");
	}

	public void setEnabled(boolean enabled) {
	    if (btn != null)
		btn.setEnabled(enabled);

	    xField.setEnabled(enabled);
	    yField.setEnabled(enabled);
	    zField.setEnabled(enabled);
	}

	public void setLatLon(double lat, double lon) {
	    // The formatter takes longitude before latitude, the reverse of this method's parameter
	    // order.
	    geocentricFormatter.setLonLat(lon, lat);
	    // The "#0.##" pattern keeps at most two decimals. For example, 4201234.5678 is shown as
	    // "4201234.57".
	    xField.setText(numberFormat.format(geocentricFormatter.getX()));
	    yField.setText(numberFormat.format(geocentricFormatter.getY()));
	    zField.setText(numberFormat.format(geocentricFormatter.getZ()));
	    // storeLatLon may clamp the values and call setLatLon again to show the clamped point.
	    super.storeLatLon(lat, lon);
	}

	protected void parseLatLon()
	    throws ParseException
	{
	    try {
		// The three fields are joined into one "X:.. Y:.. Z:.." string, with the formatter's
		// input separator, so that the formatter parses the point as a whole.
		String sep = geocentricFormatter.getInputSeparator();
		String toParse = ("X:" + xField.getText() +
				  sep + "Y:" + yField.getText() +
				  sep + "Z:" + zField.getText());
        
		geocentricFormatter.parse(toParse);
		super.storeLatLon(geocentricFormatter.getLatitude(), geocentricFormatter.getLongitude());
	    } catch (IllegalArgumentException e) {
		// Formatter failures are turned into ParseException, so the field listener marks the field
		// as in error instead of letting the exception escape.
		throw new ParseException(e.getMessage(), 0);
	    }
	}
    }

    // UTM coordinate system panel
    private static class UTMPanel
	extends CoordInputPanel
    {
        // Parsing and formatting objects.
        private final static DecimalFormat decimalFormat =
	    new DecimalFormat("#0.##",
			      IlvDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(
				  IlvLocaleUtil.getCurrentULocale()));
        /**
         * Renders the zone number with no fraction digits.
         */
        private final static DecimalFormat integerFormat =
	    new DecimalFormat("#0",
			      IlvDecimalFormatSymbolsFactory.getDecimalFormatSymbolsInstance(
				  IlvLocaleUtil.getCurrentULocale()));

	// Text fields.
	private ActiveCoordField eastingField = new ActiveCoordField(10, this);
	private ActiveCoordField northingField = new ActiveCoordField(10, this);
	private final IlvUTMCoordinateFormatter utmFormatter;
	private ActiveCoordField zoneLetterField = new ActiveCoordField(1, this);
	private ActiveCoordField zoneNumberField = new ActiveCoordField(2, this);

	public UTMPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
	    super(view);

	    if (formatter instanceof IlvUTMCoordinateFormatter)
		utmFormatter = (IlvUTMCoordinateFormatter) formatter;
	    else
		utmFormatter = new IlvUTMCoordinateFormatter();
	    // The zone number and zone letter take logical columns 0 and 1. The letter field has no
	    // label of its own, so the UTM label reads as covering both.
	    addLabeledField(this, 0, 0, "LatLonInputPanel.Label.UTM", null, zoneNumberField);
	    addLabeledField(this, 0, 1, null, null, zoneLetterField);
	    addLabeledField(this, 0, 2, "LatLonInputPanel.Label.Easting",
			    IlvLinearUnit.METER, eastingField);
	    addLabeledField(this, 0, 3, "LatLonInputPanel.Label.Northing",
			    IlvLinearUnit.METER, northingField);
	}

	public boolean isError() {
	    return (eastingField.isError() ||
		    northingField.isError() ||
		    zoneNumberField.isError() ||
		    zoneLetterField.isError());
	}

	public void resetLatLon() {
	    super.resetLatLon();
	    eastingField.setText("");
	    northingField.setText("");
	    zoneLetterField.setText("");
	    zoneNumberField.setText("");
	}

	public void setEnabled(boolean enabled) {
	    if (btn != null)
		btn.setEnabled(enabled);
	    zoneLetterField.setEnabled(enabled);
	    zoneNumberField.setEnabled(enabled);
	    eastingField.setEnabled(enabled);
	    northingField.setEnabled(enabled);
	}

	public void setLatLon(double lat, double lon) {
	    utmFormatter.setLonLat(lon, lat);
	    
	    zoneNumberField.setText(integerFormat.format(utmFormatter.getZoneNumber()));
	    // The zone letter is turned into a String by concatenation with an empty string.
	    zoneLetterField.setText("" + utmFormatter.getZoneLetter());
	    eastingField.setText(decimalFormat.format(utmFormatter.getEasting()));
	    northingField.setText(decimalFormat.format(utmFormatter.getNorthing()));
	    super.storeLatLon(lat, lon);
	}

	protected void parseLatLon()
	    throws ParseException
	{
	    try {
	        ParsePosition pp;
	        String        s;
	        Number        easting;
	        Number        northing;
	        // Each ParsePosition starts at 0 and records how far the locale-aware format got
	        // through the text.
	        pp = new ParsePosition(0);
	        s  = eastingField.getText();
	        easting = decimalFormat.parse(s, pp);

	        // Rejects trailing characters the format did not consume. "123abc" stops at index 3 of
	        // 6 and fails here. An empty field passes with a null Number, and that null is written
	        // into the string below as "null" for the formatter to handle.
	        if (pp.getIndex() < s.length()) {
	            throw new ParseException("Unparseable easting:\"" + s + "\"",
	                                     pp.getIndex());
	        }

	        pp = new ParsePosition(0);
	        s  = northingField.getText();
	        northing = decimalFormat.parse(s, pp);

	        if (pp.getIndex() < s.length()) {
	            throw new ParseException("Unparseable northing:\"" + s + "\"",
	                                     pp.getIndex());
	        }

	        // The numbers are written back with Number.toString, which gives the formatter a fixed
	        // form. For example, "500000,5" in a comma-decimal locale parses to 500000.5, and the
	        // text becomes "UTM 31 U 500000.5 5411000".
	        String toParse = ("UTM " + zoneNumberField.getText() +
				  " " + zoneLetterField.getText() +
				  " " + easting +
				  " " + northing);
        
		utmFormatter.parse(toParse);
		super.storeLatLon(utmFormatter.getLatitude(), utmFormatter.getLongitude());
	    } catch (IllegalArgumentException e) {
		throw new ParseException(e.getMessage(), 0);
	    }
	}
    }

    private static final class PointInputButton
	extends JButton
    {
	PointInputButton(String name, ActionListener listener) {
	    configureButton(this, name);
	    // Zero margins keep the button, which may carry an icon, as small as its content.
	    setMargin(new Insets(0, 0, 0, 0));
	    addActionListener(listener);
	}
    }

    // Lat/Lon/geodesic system panel
    private static class LatLonGeoPanel
	extends CoordInputPanel
    {
	private final IlvGeodesicCoordinateFormatter geodesicFormatter;
	
	// Text fields.
	private ActiveCoordField latField = new ActiveCoordField(10, this);
	private ActiveCoordField lonField = new ActiveCoordField(10, this);

	public LatLonGeoPanel(IlvManagerView view,
			   IlvAbstractCoordinateFormatter formatter) {
	    super(view);

	    if (formatter instanceof IlvGeodesicCoordinateFormatter)
		geodesicFormatter = (IlvGeodesicCoordinateFormatter) formatter;
	    else
		geodesicFormatter = new IlvGeodesicCoordinateFormatter();
	    addLabeledField(this, 0, 0, "LatLonInputPanel.Label.Lat", null, latField);
	    addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Lon", null, lonField);
	}

	public boolean isError() {
	    return latField.isError() || lonField.isError();
	}

	public void resetLatLon() {
	    super.resetLatLon();
	    latField.setText("");
	    lonField.setText("");
	}

	public void setEnabled(boolean enabled) {
	    if (btn != null)
		btn.setEnabled(enabled);
	    latField.setEnabled(enabled);
	    lonField.setEnabled(enabled);
	}

	public void setLatLon(double lat, double lon) {
	    geodesicFormatter.setLonLat(lon, lat);
	    // The field text comes from the formatter's own latitude and longitude strings, so the
	    // text parseLatLon later reads back is in the formatter's format.
	    latField.setText(geodesicFormatter.getLatitudeString());
	    lonField.setText(geodesicFormatter.getLongitudeString());
	    super.storeLatLon(lat, lon);
	}

	protected void parseLatLon()
	    throws ParseException
	{
	    try {
		// The two fields are joined with a space and parsed as one point, so neither value is
		// stored unless both parse.
		geodesicFormatter.parse(latField.getText() + " " + lonField.getText());
		super.storeLatLon(geodesicFormatter.getLatitude(), geodesicFormatter.getLongitude());
	    } catch (IllegalArgumentException e) {
		throw new ParseException(e.getMessage(), 0);
	    }
	}

    }

    // Lat/Lon/DMS panel
    private static class LatLonDMSPanel
	extends CoordInputPanel
    {
	private final IlvDMSCoordinateFormatter dmsFormatter;
	
	// Text fields.
	private ActiveCoordField latField = new ActiveCoordField(10, this);
	private ActiveCoordField lonField = new ActiveCoordField(10, this);

	public LatLonDMSPanel(IlvManagerView view, IlvAbstractCoordinateFormatter formatter) {
	    super(view);

	    if (formatter instanceof IlvDMSCoordinateFormatter)
		dmsFormatter = (IlvDMSCoordinateFormatter) formatter;
	    else
		dmsFormatter = new IlvDMSCoordinateFormatter();
	    addLabeledField(this, 0, 0, "LatLonInputPanel.Label.Lat", null, latField);
	    addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Lon", null, lonField);
	}

	public boolean isError() {
	    return latField.isError() || lonField.isError();
	}

	public void resetLatLon() {
	    super.resetLatLon();
	    latField.setText("");
	    lonField.setText("");
	}

	public void setEnabled(boolean enabled) {
	    if (btn != null)
		btn.setEnabled(enabled);
	    latField.setEnabled(enabled);
	    lonField.setEnabled(enabled);
	}

	public void setLatLon(double lat, double lon) {
	    dmsFormatter.setLonLat(lon, lat);
	    latField.setText(dmsFormatter.getLatitudeString());
	    lonField.setText(dmsFormatter.getLongitudeString());
	    super.storeLatLon(lat, lon);
	}

	protected void parseLatLon()
	    throws ParseException
	{
	    try {
		// The fields are parsed together as one space-separated point, the same way as in the
		// geodesic panel.
		dmsFormatter.parse(latField.getText() + " " + lonField.getText());
		super.storeLatLon(dmsFormatter.getLatitude(), dmsFormatter.getLongitude());
	    } catch (IllegalArgumentException e) {
		throw new ParseException(e.getMessage(), 0);
	    }
	}

    }

    // Lat/Lon/Decimal system panel
    private static class LatLonDecimalPanel
	extends CoordInputPanel
    {
	private final IlvDecimalCoordinateFormatter decimalFormatter;
	
	// Text fields.
	private ActiveCoordField latField = new ActiveCoordField(10, this);
	private ActiveCoordField lonField = new ActiveCoordField(10, this);

	public LatLonDecimalPanel(IlvManagerView view,
			   IlvAbstractCoordinateFormatter formatter) {
	    super(view);

	    if (formatter instanceof IlvDecimalCoordinateFormatter)
		decimalFormatter = (IlvDecimalCoordinateFormatter) formatter;
	    else
		decimalFormatter = new IlvDecimalCoordinateFormatter();
	    addLabeledField(this, 0, 0, "LatLonInputPanel.Label.Lat", null, latField);
	    addLabeledField(this, 0, 1, "LatLonInputPanel.Label.Lon", null, lonField);
	}

	public boolean isError() {
	    return latField.isError() || lonField.isError();
	}

	public void resetLatLon() {
	    super.resetLatLon();
	    latField.setText("");
	    lonField.setText("");
	}

	public void setEnabled(boolean enabled) {
	    if (btn != null)
		btn.setEnabled(enabled);
	    latField.setEnabled(enabled);
	    lonField.setEnabled(enabled);
	}

	public void setLatLon(double lat, double lon) {
	    decimalFormatter.setLonLat(lon, lat);
	    latField.setText(decimalFormatter.getLatitudeString());
	    lonField.setText(decimalFormatter.getLongitudeString());
	    super.storeLatLon(lat, lon);
	}

	protected void parseLatLon()
	    throws ParseException
	{
	    try {
		// The fields are parsed together as one space-separated point, the same way as in the
		// other latitude/longitude panels.
		decimalFormatter.parse(latField.getText() + " " + lonField.getText());
		super.storeLatLon(decimalFormatter.getLatitude(), decimalFormatter.getLongitude());
	    } catch (IllegalArgumentException e) {
		throw new ParseException(e.getMessage(), 0);
	    }
	}

    }

    // Base class for the point input panels.
    private static abstract class CoordInputPanel
	extends JPanel
    {
	// Lat/lon store.
	private double lat = Double.NaN;
	/**
	 * The values are in radians, as shown by the clamping in storeLatLon. NaN means no point has
	 * been stored or the panel has been reset.
	 */
	private double lon = Double.NaN;
	
	// Property change listeners.
	private Vector listeners;

	// Button used to start the pick manager.
	protected final JButton btn;

	/**
	 * When the view is null, no pick button is created. startPicking then has no view to act on.
	 */
	final IlvManagerView view;

	private ActionListener listener;

	/**
	 * Point panels react only to point picks. Canceled picks are ignored so that the current point
	 * stays.
	 */
	IlvPickCoordinateListener pickListener = new IlvPickCoordinateListener() {
		public void areaPicked(IlvPickCoordinateEvent event) {
		}

		public void pointPicked(IlvPickCoordinateEvent event)
		{
		    if (event.getType() == IlvPickCoordinateEvent.PICK_CANCELED)
			return;
		    // The event's Y is latitude and its X is longitude. They are swapped into setLatLon's
		    // (lat, lon) parameter order.
		    setLatLon(event.getY1(IlvPickCoordinateEvent.LATLON),
			      event.getX1(IlvPickCoordinateEvent.LATLON));
		}
	    };

	private class Listener implements ActionListener {
	    public void actionPerformed(ActionEvent event) {
		// A single listener serves both the pick button and every field of the panel, and it tells
		// them apart by the event source.
		if (event.getSource() == btn) {
		    startPicking(view,
				 pickListener,
				 IlvPickCoordinateEvent.PICK_POINT);
		}
		else if (event.getSource() instanceof ActiveCoordField) {
		    try {
			// Enter in a field and focus loss both lead here. The whole panel is parsed, not just
			// the field that fired.
			parseLatLon();
			((ActiveCoordField) event.getSource()).setError(false);
			// On success every field of this panel is cleared of its error mark, including fields
			// edited earlier. On failure only the field that fired is marked. The fields are
			// looked up beside the one that fired, because the rectangle panel's compass layout
			// moves them into its own grid.
			Component components[] =
			    ((ActiveCoordField) event.getSource()).getParent().getComponents();

			for (int i = 0; i < components.length; i++) {
			    if (components[i] instanceof ActiveCoordField &&
				((ActiveCoordField) components[i]).panel == CoordInputPanel.this)
				((ActiveCoordField) components[i]).setError(false);
			}
		    }
		    catch (ParseException e) {
			((ActiveCoordField) event.getSource()).setError(true);
		    }
		}
	    }
	}

	/**
	 * The vector is created on first registration, so a panel that nobody listens to keeps
	 * listeners null and fireLocationChanged returns at once.
	 */
	private Vector obtainListeners() {
	    if (listeners == null) {
		listeners = new Vector();
	    }
	    return listeners;
	}

	CoordInputPanel(IlvManagerView view) {
	    super(new GridBagLayout());
	    this.view = view;
	    // The pick button is placed at row 0 in the trailing column, after the fields that the
	    // subclass adds later.
	    if (view != null) {
		btn = new PointInputButton("LatLonInputPanel.Label.BtnPoint", getListener());
		addTrailingComponent(this, 0, btn);
	    }
	    else {
		btn = null;
	    }
	}

	/**
	 * This overrides JComponent's registration. Any listener added through this method is held
	 * here and receives only the "Location" events fired by this class, whatever property it asked
	 * for.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    obtainListeners().add(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    if (listeners != null)
		listeners.remove(listener);
	}

	public double getLat() {
	    return lat;
	}

	public double getLon() {
	    return lon;
	}

	public abstract boolean isError();
	    
	public void resetLatLon() {
	    lat = Double.NaN;
	    lon = Double.NaN;
	}

	public abstract void setEnabled(boolean enabled);

	public void setLat(double lat) {
	    // Changing one coordinate reformats the whole point, using the currently stored value for
	    // the other coordinate.
	    setLatLon(lat, this.lon);
	}

	public abstract void setLatLon(double lat, double lon);

	public void setLon(double lon) {
	    setLatLon(this.lat, lon);
	}

	private void fireLocationChanged() {
	    if (listeners == null) return;
	    // The old and new values are null. A listener must call getLat and getLon to learn the new
	    // point.
	    PropertyChangeEvent event = new PropertyChangeEvent(this, "Location", null, null);
	    for (int i = 0; i < listeners.size(); i++) {
		((PropertyChangeListener)listeners.get(i)).propertyChange(event);
	    }
	}

	protected abstract void parseLatLon()
	    throws ParseException;

	protected void storeLatLon(double lat, double lon) {
	    boolean corrected = false;
	    // Clamps to [-π/2, π/2] for latitude and [-π, π] for longitude. For example, a latitude of
	    // 1.7 becomes π/2 ≈ 1.5708. NaN fails every comparison and is stored unchanged.
	    if (lat > Math.PI/2) {
		lat = Math.PI/2;
		corrected = true;
	    }
	    if (lat < -Math.PI/2) {
		lat = -Math.PI/2;
		corrected = true;
	    }
	    if (lon > Math.PI) {
		lon = Math.PI;
		corrected = true;
	    }
	    if (lon < -Math.PI) {
		lon = -Math.PI;
		corrected = true;
	    }
	    this.lat = lat;
	    this.lon = lon;
	    // A corrected point fires twice: once here with the clamped values, and once more from the
	    // storeLatLon call made by the refresh below. The refresh passes in-range values, so it
	    // ends there.
	    fireLocationChanged();
	    if (corrected) {
		// The values were clamped: refresh the panel with the
		// corrected point.
		setLatLon(this.lat, this.lon);
	    }
	}

        /**
         * Created lazily because the superclass constructor needs it for the button before the
         * subclass's field initializers build the text fields. All of them get the same instance.
         */
        ActionListener getListener() {
	    if (listener == null) {
	       listener = new Listener();
	    }

	    return listener;
	}
    }

    private static final class ActiveCoordField
	extends JTextField
	implements FocusListener
    {
	boolean error = false;

	final CoordInputPanel panel;

	public ActiveCoordField(int columns, CoordInputPanel panel) {
	    super(columns);
	    this.panel = panel;
	    setError(false);
	    addFocusListener(this);
	    // Registering the panel's shared listener is what makes Enter in this field re-parse the
	    // panel.
	    addActionListener(panel.getListener());
	}

	public void focusGained(FocusEvent event) {
	    // Selecting all text on focus lets a typed value replace the old one.
	    selectAll();
	}

	public void focusLost(FocusEvent event) {
	    if (panel != null) {
		// Leaving the field is treated like pressing Enter: it re-parses the panel, with this
		// field as the event source.
		panel.getListener().actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, ""));
	    }
	}

	public boolean isError() {
	    return error;
	}

	public void setError(boolean error) {
	    this.error = error;
	    // The error flag and the text colour change together: red marks a field that failed to
	    // parse.
	    if (error)
		setForeground(Color.red);
	    else
		setForeground(Color.black);
	}

	public void setText(String text) {
	    // Any programmatic text update clears the error mark. This is how setLatLon and
	    // resetLatLon remove stale red fields.
	    super.setText(text);
	    setError(false);
	}
    }

    /**
     * The panel displaying an input panel for coordinates of a point. 
     */
    public static class CoordPointInputPanel
	extends JPanel
	implements IlvSymbolLocationEditor
    {
	private final IlvManagerView view;

	private CoordInputPanel inputPanel;

	/**
	 * Creates an input panel for a point.
	 * 
	 * @param view The map viewer for which to create the panel.
	 * @param formatter The formatter for the panel to use.
	 */
	public CoordPointInputPanel(IlvManagerView view,
			      IlvCoordinateFormatter formatter) {
	    // All state lives in the inner panel made by setSystem. This wrapper only delegates to it.
	    super(new GridBagLayout());
	    this.view = view;
	    setBorder(BorderFactory.createEtchedBorder());

	    setSystem(formatter);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    // Calls made before setSystem has created the inner panel are dropped.
	    if (inputPanel != null)
		inputPanel.addPropertyChangeListener(listener);
	}

	public double getLat() {
	    return inputPanel.getLat();
	}

	public double getLon() {
	    return inputPanel.getLon();
	}

        public boolean isInvalid() {
            return inputPanel.isError();
        }

	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    inputPanel.removePropertyChangeListener(listener);
	}

	public void resetLatLon() {
	    inputPanel.resetLatLon();
	}

	public void setLat(double lat) {
	    inputPanel.setLat(lat);
	}

	public void setLatLon(double lat, double lon) {
	    inputPanel.setLatLon(lat, lon);
	}

        public void setLon(double lon) {
	    inputPanel.setLon(lon);
        }

	/**
	 * Sets the coordinate formatter of the point input panel.
	 * The current point is kept.
	 */
	public void setSystem(IlvCoordinateFormatter formatter) {
	    // Listeners registered earlier stay on the replaced inner panel. Only the point's latitude
	    // and longitude move to the new one.
	    removeAll();
	    if (inputPanel != null) {
		double lat = inputPanel.getLat();
		double lon = inputPanel.getLon();
		// The stored radians are carried over and reformatted in the new system. For example, a
		// point shown as decimal degrees reappears as UTM fields after the switch.
		inputPanel = createCoordInputPanel(view, formatter);
		inputPanel.setLatLon(lat, lon);
	    } else {
		inputPanel = createCoordInputPanel(view, formatter);
	    }
	    add(inputPanel);
	}

        public JComponent getComponent() {
	    return this;
	}
    }

    /**
     * The panel displaying an input panel for coordinates of a rectangle. 
     */
    public static class CoordRectangleInputPanel
	extends JPanel
    {
        /**
         * Read only by setSystem, so a change takes effect the next time setSystem runs.
         */
        boolean ergonomicPlacement = true;
	private ActionListener listener;

	// Button used to start the pick manager.
	protected final JButton btn;

	/**
	 * Only area picks matter here. Point picks are ignored, and canceled picks leave both corners
	 * unchanged.
	 */
	IlvPickCoordinateListener pickListener = new IlvPickCoordinateListener() {
		public void areaPicked(IlvPickCoordinateEvent event)
		{
		    if (event.getType() == IlvPickCoordinateEvent.PICK_CANCELED)
			return;
		    double lat1 = event.getY1(IlvPickCoordinateEvent.LATLON), lat2 = event.getY2(IlvPickCoordinateEvent.LATLON);
		    double lon1 = event.getX1(IlvPickCoordinateEvent.LATLON), lon2 = event.getX2(IlvPickCoordinateEvent.LATLON);

		    // The event's corners may arrive in either order, so min and max sort them. For
		    // example, latitudes 0.8 and 0.7 give a bottom-left latitude of 0.7 and a top-right
		    // latitude of 0.8.
		    setLatLonMin(Math.min(lat1, lat2),
				 Math.min(lon1, lon2));
		    setLatLonMax(Math.max(lat1, lat2),
				 Math.max(lon1, lon2));
		}

		public void pointPicked(IlvPickCoordinateEvent event) {
		}
	    };

	final IlvManagerView view;
	final CoordInputPanel panels[];
	final JPanel gridPanel;

	private class Listener implements ActionListener {
	    public void actionPerformed(ActionEvent event) {
		if (event.getSource() == btn) {
		    startPicking(view,
				 pickListener,
				 IlvPickCoordinateEvent.PICK_AREA);
		}
	    }
	}

	/**
	 * Creates an input panel.
	 * @param view The map viewer for which to create the panel
	 * @param formatter The formatter for the panel to use.
	 */
	public CoordRectangleInputPanel(IlvManagerView view,
                                  IlvCoordinateFormatter formatter) {
	    this.view = view;
	    panels = new CoordInputPanel[2];
	    gridPanel = new JPanel(new GridBagLayout());
	    // setSystem runs before btn is assigned, so it must not rely on the button. It only fills
	    // gridPanel.
	    setSystem(formatter);

	    if (view != null) {
		btn = new PointInputButton("LatLonInputPanel.Label.BtnArea", getListener());
	    }
	    else {
		btn = null;
	    }

	    addTrailingComponent(this, 0, gridPanel);
	    if (btn != null)
		addTrailingComponent(this, 0, btn);

            // The title comes from the same resource bundle as the labels.
            setBorder(BorderFactory.createTitledBorder(IlvMapUtil.getString(IlvCoordinatePanelFactory.class,
				             "LatLonInputPanel.Title")));
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    // The same listener goes on both corner panels, so it hears a "Location" event when either
	    // corner changes.
	    if (panels != null) {
		panels[0].addPropertyChangeListener(listener);
		panels[1].addPropertyChangeListener(listener);
	    }
	}

	/**
	 * Gets the latitude of the top-right corner.
	 */
	public double getLatMax() {
	    return panels[1].getLat();
	}

	/**
	 * Gets the latitude of the bottom-left corner.
	 */
	public double getLatMin() {
	    return panels[0].getLat();
	}

	/**
	 * Gets the longitude of the top-right corner.
	 */
	public double getLonMax() {
	    return panels[1].getLon();
	}

	/**
	 * Gets the longitude of the bottom-left corner.
	 */
	public double getLonMin() {
	    return panels[0].getLon();
	}

        public boolean isInvalid() {
            return panels[0].isError() || panels[1].isError();
        }

	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    panels[0].removePropertyChangeListener(listener);
	    panels[1].removePropertyChangeListener(listener);
	}

	public void resetLatLon() {
	    panels[0].resetLatLon();
	    panels[1].resetLatLon();
	}

	public void setEnabled(boolean enabled) {
	    if (btn != null)
		btn.setEnabled(enabled);
	    panels[0].setEnabled(enabled);
	    panels[1].setEnabled(enabled);
	}

	/**
	 * Sets the latitude of the top-right point (the longitude of this point is unchanged).
	 */
	public void setLatMax(double lat) {
	    panels[1].setLat(lat);
	}

        /**
	 * Sets the latitude of the bottom-left point (the longitude of this point is unchanged).
	 */
	public void setLatMin(double lat) {
	    panels[0].setLat(lat);
	}

        /**
	 * Sets the latitude and longitude of the top-right point.
	 */
	public void setLatLonMax(double lat, double lon) {
	    panels[1].setLatLon(lat, lon);
	}

        /**
	 * Sets the latitude and longitude of the bottom-left point.
	 */
	public void setLatLonMin(double lat, double lon) {
	    panels[0].setLatLon(lat, lon);
	}

        /**
	 * Sets the longitude of the top-right point (the latitude of this point is unchanged).
	 */
	public void setLonMax(double lon) {
	    panels[1].setLon(lon);
	}

        /**
	 * Sets the longitude of the bottom-left point (the latitude of this point is unchanged).
	 */
	public void setLonMin(double lon) {
	    panels[0].setLon(lon);
	}

	/**
	 * Sets the coordinate formatter of the rectangle input panel.
	 * The current corners are kept.
	 */
	public void setSystem(IlvCoordinateFormatter formatter) {
	    // Each corner panel is rebuilt for the new formatter. Its latitude and longitude are
	    // carried over when the panel existed before.
	    gridPanel.removeAll();

	    for (int i = 0; i <panels.length; i++) {
		if (panels[i] != null) {
		    double lat = panels[i].getLat();
		    double lon = panels[i].getLon();
		    panels[i] = createCoordInputPanel(view, formatter);
		    panels[i].setLatLon(lat, lon);
		}
		else {
		    panels[i] = createCoordInputPanel(view, formatter);
		}
	    }

	    int count_bottom_left = 0;
	    int count_top_right   = 0;
	    ActiveCoordField component_0_1 = null;
	    ActiveCoordField component_0_4 = null;
	    ActiveCoordField component_0_7 = null;
	    ActiveCoordField component_0_10 = null;
	    // With ergonomic placement, the text fields are taken out of the two corner panels so they
	    // can be laid out as a compass. Adding a Swing component to gridPanel removes it from its
	    // old parent.
	    if (isUsingErgonomicPlacement()) {
		Component[] bottom_left_components = panels[0].getComponents();
		Component[] top_right_components   = panels[1].getComponents();

		for (int i = 0; i < bottom_left_components.length; i++) {
		    if (bottom_left_components[i] instanceof ActiveCoordField) {
		        count_bottom_left++;
                        // In the bottom-left panel, the first field found goes into component_0_4
                        // and the second into component_0_7. These are the latitude and longitude
                        // fields of a two-field panel, in the order its constructor added them.
                        if (component_0_4 == null)
                            component_0_4 = (ActiveCoordField)bottom_left_components[i];
                        else
                            component_0_7 = (ActiveCoordField)bottom_left_components[i];
                    }
	        }

		for (int i = 0; i < bottom_left_components.length; i++) {
		    if (top_right_components[i] instanceof ActiveCoordField) {
		        count_top_right++;
		        if (component_0_1 == null)
			    component_0_1 = (ActiveCoordField)top_right_components[i];
			else
                            component_0_10 = (ActiveCoordField)top_right_components[i];
		    }
		}
	    }
	    
	    // The compass layout is used only when both panels have exactly two fields. It puts the
	    // top-right latitude on row 0, the two longitudes on the left and right of row 1, and the
	    // bottom-left latitude on row 2. UTM (four fields) and geocentric (three fields) panels
	    // fall back to stacked panels.
	    if (count_top_right == 2 && count_bottom_left == 2)
	    {
		addLabeledField(gridPanel, 0, 1, "LatLonInputPanel.Label.Lat", null, component_0_1);
		addLabeledField(gridPanel, 1, 0, "LatLonInputPanel.Label.Lon", null, component_0_7);
		addLabeledField(gridPanel, 1, 2, "LatLonInputPanel.Label.Lon", null, component_0_10);
		addLabeledField(gridPanel, 2, 1, "LatLonInputPanel.Label.Lat", null, component_0_4);
	    }
	    else {
		// In the fallback layout the top-right panel sits on row 0, above the bottom-left panel on
		// row 1.
		addLabeledField(gridPanel, 1, 0, "LatLonInputPanel.Label.BottomLeft", null, panels[0]);
		addLabeledField(gridPanel, 0, 0, "LatLonInputPanel.Label.TopRight", null, panels[1]);
	    }
	}

	private ActionListener getListener() {
	    if (listener == null) {
	       listener = new Listener();
	    }
	    return listener;
	}

        public boolean isUsingErgonomicPlacement() {
            return ergonomicPlacement;
        }

        /**
         * Only stores the flag. The layout changes on the next call to setSystem.
         */
        public void setUsingErgonomicPlacement(boolean ergonomicPlacement) {
            this.ergonomicPlacement = ergonomicPlacement;
        }
    }
}
