package ilog.views.maps.beans;

import ilog.views.maps.IlvCoordinateFormatter;
import ilog.views.maps.IlvCoordinateFormatterDictionary;
import ilog.views.maps.IlvDMSCoordinateFormatter;
import ilog.views.maps.IlvDisplayPreferences;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvUnit;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.swing.IlvJComboBox;
import ilog.views.util.swing.IlvSwingUtil;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

/**
 * A panel to allow editing of different display preferences used in maps
 * applications.
 * <p>
 * This panel includes dropdown menus to enable the end user to choose the
 * linear units (such as meters or miles) used to display distances and
 * altitudes, and the formatter used to display coordinates, as well as a
 * check box to choose geodetic length computation.
 */
public class IlvJDisplayPreferencesEditorPanel extends JPanel {

    private JLabel distanceUnitLabel =
        new JLabel(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                        "IlvJDisplayPreferencesEditorPanel.DistanceUnit"));

    private JComboBox distanceUnitList;
    private Vector distanceUnits;
    private IlvLinearUnit distanceUnit;
    /**
     * Property change event fired when the distance unit changes.
     */
    public static final String DISTANCE_UNIT_CHANGED = "DISTANCE_UNIT_CHANGED";


    private JLabel altitudeUnitLabel =
        new JLabel(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                        "IlvJDisplayPreferencesEditorPanel.AltitudeUnit"));
    private JComboBox altitudeUnitList;
    private Vector altitudeUnits;
    private IlvLinearUnit altitudeUnit;
    /**
     * Property change event fired when the altitude unit changes.
     */
    public static final String ALTITUDE_UNIT_CHANGED = "ALTITUDE_UNIT_CHANGED";


    private JCheckBox geodeticComputationCheckBox;
    private boolean usingGeodeticComputation;
    /**
     * Event fired when the usingGeodeticComputation changes.
     */
    public static final String GEODETIC_STATE_CHANGED = "GEODETIC_STATE_CHANGED";


    private JLabel formatterLabel =
        new JLabel(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                        "IlvJDisplayPreferencesEditorPanel.Formatters"));
    private JComboBox coordinateFormatterList;
    /**
     * Maps each formatter name shown in the list to its formatter; filled together with
     * formatterNames.
     */
    Hashtable formatterMap;
    private Vector formatterNames;
    private IlvCoordinateFormatter coordinateFormatter;
    /**
     * Property change event fired when the coordinate formatter changes.
     */
    public static final String COORD_FORMATTER_CHANGED =
        "COORD_FORMATTER_CHANGED";

    /**
     * Property change event fired when any display preferences change.
     */
    public static final String PREFERENCES_CHANGED = "PREFERENCES_CHANGED";


    /**
     * Indicates that some properties are being modified and listeners
     * should not be notified.
     */
    boolean updating;

    /**
     * Creates a new JDisplayPreferencesEditorPanel with default values.
     */
    public IlvJDisplayPreferencesEditorPanel() {
        // The lazy getters below call the setters. With updating set, those calls fire no change
        // events while the panel is being built.
        updating = true;
        setLayout(new GridBagLayout());
        GridBagConstraints cst = new GridBagConstraints();
        cst.insets = new Insets(2, 2, 2, 2);
        cst.anchor = GridBagConstraints.NORTHWEST;
        cst.fill = GridBagConstraints.BOTH;
        cst.gridy = 1;
        cst.gridx = 0;
        add(distanceUnitLabel, cst);
        cst.gridx = 1;
        add(getDistanceUnitList(), cst);
        cst.gridy = 2;
        cst.gridx = 0;
        add(altitudeUnitLabel, cst);
        cst.gridx = 1;
        add(getAltitudeUnitList(), cst);
        cst.gridy = 3;
        cst.gridx = 0;
        add(formatterLabel, cst);
        cst.gridx = 1;
        add(getCoordinateFormatterList(), cst);
        cst.gridx = 0;
        cst.gridy = 4;
        // The check box spans both columns, below the three label/list rows.
        cst.gridwidth = 2;
        add(getUsingGeodeticComputationCheckBox(), cst);
        cst.gridy = 5;
        // The empty label in the last row takes all extra height, which keeps the controls packed
        // at the top.
        cst.weighty = 1.0;
        add(new JLabel(), cst);
        updating  = false;
    }

    /**
     * Returns an IlvDisplayPreferences instance
     * initialized with the current settings of this panel. A new instance
     * is created when no instance is cached.
     * @return the display preferences.
     */
    public IlvDisplayPreferences getDisplayPreferences() {
        // Built only on demand and dropped by firePreferencesChanged, so after each fired change
        // the next call rebuilds it from the current fields.
        if (displayPreferences == null) {
            displayPreferences = new IlvDisplayPreferences(getDistanceUnit(),
                                                           getAltitudeUnit());
            displayPreferences.setCoordinateFormatter(getCoordinateFormatter());
            displayPreferences.setUsingGeodeticComputation(isUsingGeodeticComputation());
        }
        return displayPreferences;
    }

    /**
     * Restores the state of this panel from the specified instance.
     * @see IlvDisplayPreferences
     */
    public void setDisplayPreferences(IlvDisplayPreferences dp) {
        // While updating is set, the four setters fire nothing; a single PREFERENCES_CHANGED is
        // fired once all fields are restored. dp must not be null.
        updating = true;
        setDistanceUnit(dp.getDistanceUnit());
        setAltitudeUnit(dp.getAltitudeUnit());
        setCoordinateFormatter(dp.getCoordinateFormatter());
        setUsingGeodeticComputation(dp.isUsingGeodeticComputation());
        firePreferencesChanged(PREFERENCES_CHANGED);
        updating = false;
    }

    /**
     * Returns the linear unit used to display distances
     * @return a linear unit
     * @see IlvLinearUnit
     * @see #getDistanceUnitList()
     */
    public IlvLinearUnit getDistanceUnit() {
        return distanceUnit;
    }

    /**
     * Returns a JComboBox containing the list of usual linear units.
     * These units are retrieved from the IlvUnit dictionary of all known units.
     * @return a JComboBox
     */
    public JComboBox getDistanceUnitList() {
        if (distanceUnitList == null) {
            distanceUnits = new Vector();
            Enumeration e = IlvUnit.GetRegisteredUnits();
            // Put meter at the first place
            distanceUnits.add(IlvLinearUnit.METER);

            while (e.hasMoreElements()) {
                IlvUnit u = (IlvUnit)e.nextElement();
                // Keeps every linear unit other than meter whose ten units exceed one kernel unit.
                // For example, ten centimeters give 0.1 and are dropped, while ten feet give 3.048
                // and are kept.
                if ((u instanceof IlvLinearUnit) &&
                        !u.equals(IlvLinearUnit.METER) &&
                        (u.toKernel(10) > 1.)) // Skip units of 0.1 meter or less

                    distanceUnits.add(u);
            }
            // The field is assigned before setDistanceUnit below, because that call runs
            // getDistanceUnitList again. Assigning it later would recurse without end.
            distanceUnitList = new IlvJComboBox(distanceUnits);
            distanceUnitList.setRenderer(new FullNameUnitRenderer());


            distanceUnitList.setToolTipText(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                                                 "IlvJDisplayPreferencesEditorPanel.DistanceUnitComboTooltip"));
            // Selects the current unit before the item listener is attached, so this initial
            // selection is never handled as a user change. The unit is meter when none is set yet.
            setDistanceUnit(getDistanceUnit());
            distanceUnitList.addItemListener(new DistanceUnitChangeListener());
        }
        return distanceUnitList;
    }

    /**
     * Changes the distance unit from one of the unit from getDistanceUnitList
     *
     * @see #getDistanceUnitList()
     */
    public void setDistanceUnit(IlvLinearUnit distanceUnit) {
        // A null unit falls back to meter, so once the list exists the field is never null.
        if (distanceUnit == null)
            distanceUnit = IlvLinearUnit.METER;
        getDistanceUnitList().setSelectedItem(distanceUnit);
        this.distanceUnit = distanceUnit;
        if (!updating)
            firePreferencesChanged(DISTANCE_UNIT_CHANGED);
    }

    // ----------------------------------------------------------------------
    // Altitude
    // ----------------------------------------------------------------------

    /**
     * Returns the linear unit used to display elevations
     * @return a linear unit
     * @see IlvLinearUnit
     * @see #getAltitudeUnitList()
     */
    public IlvLinearUnit getAltitudeUnit() {
        return altitudeUnit;
    }

    /**
     * Returns a JComboBox containing the list of usual linear units.
     * These units are retrieved from the IlvUnit dictionary of all known units.
     * @return a JComboBox
     */
    public JComboBox getAltitudeUnitList() {
        if (altitudeUnitList == null) {
            altitudeUnits = new Vector();
            Enumeration e = IlvUnit.GetRegisteredUnits();
            // Put meter at the first place
            altitudeUnits.add(IlvLinearUnit.METER);
            while (e.hasMoreElements()) {
                IlvUnit u = (IlvUnit)e.nextElement();
                // Uses the same filter as the distance list, so both combo boxes offer the same
                // units in the same order.
                if ((u instanceof IlvLinearUnit) &&
                        !u.equals(IlvLinearUnit.METER) &&
                        (u.toKernel(10) > 1)) // Skip units of 0.1 meter or less
                    altitudeUnits.add(u);
            }
            // Assigned before setAltitudeUnit below, which calls this getter again.
            altitudeUnitList = new IlvJComboBox(altitudeUnits);
            altitudeUnitList.setRenderer(new FullNameUnitRenderer());
            altitudeUnitList.setToolTipText(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                                                 "IlvJDisplayPreferencesEditorPanel.AltitudeUnitComboTooltip"));

            // The initial selection is made before the listener is attached, so it fires no user
            // change.
            setAltitudeUnit(getAltitudeUnit());
            altitudeUnitList.addItemListener(new AltitudeUnitChangeListener());
        }
        return altitudeUnitList;
    }

    /**
     * Changes the altitude unit from one of the unit from getAltitudeUnitList
     *
     * @see #getAltitudeUnitList()
     */
    public void setAltitudeUnit(IlvLinearUnit altitudeUnit) {
        // A null unit falls back to meter.
        if (altitudeUnit == null)
            altitudeUnit = IlvLinearUnit.METER;
        getAltitudeUnitList().setSelectedItem(altitudeUnit);
        this.altitudeUnit = altitudeUnit;
        if (!updating)
            firePreferencesChanged(ALTITUDE_UNIT_CHANGED);
    }

    /**
     * Returns whether the user prefers geodetic length
     * computing.
     *
     * @return true if the geodetic computation method is used.
     */
    public boolean isUsingGeodeticComputation() {
        return usingGeodeticComputation;
    }

    // ----------------------------------------------------------------------
    // Geodetic computation mode
    // ----------------------------------------------------------------------

    /**
     * Returns JCheckBox for using geodetic computation when
     * length computing
     *
     * @return a JCheckBox
     */
    public JCheckBox getUsingGeodeticComputationCheckBox() {
        if (geodeticComputationCheckBox == null) {
            geodeticComputationCheckBox = new JCheckBox(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                                                             "IlvJDisplayPreferencesEditorPanel.GeodeticComputationCheckBoxLabel"),
                                                        usingGeodeticComputation);
            geodeticComputationCheckBox.setToolTipText(IlvSwingUtil.createMultiLineToolTipText(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                                                                                                   "IlvJDisplayPreferencesEditorPanel.GeodeticComputationCheckBoxTooltip"),
                                                                                               800,
                                                                                               2));
            setAltitudeUnit(getAltitudeUnit());
            geodeticComputationCheckBox.addActionListener(new GeodeticComputationChangeListener());
        }
        return geodeticComputationCheckBox;
    }

    /**
     * changes the value of geodetic mode
     */
    public void setUsingGeodeticComputation(boolean usingGeodeticComputation) {
        // setSelected fires no ActionEvent, so GeodeticComputationChangeListener is not re-entered
        // from here.
        getUsingGeodeticComputationCheckBox().setSelected(usingGeodeticComputation);
        this.usingGeodeticComputation = usingGeodeticComputation;
        if (!updating) {
            firePreferencesChanged(GEODETIC_STATE_CHANGED);
        }
    }

    // ----------------------------------------------------------------------
    // Coordinate formatter
    // ----------------------------------------------------------------------

    /**
     * Returns the formatter used to display coordinates
     * @return a coordinate formatter.
     * @see IlvCoordinateFormatter
     * @see #getCoordinateFormatterList()
     */
    public IlvCoordinateFormatter getCoordinateFormatter() {
        return coordinateFormatter;
    }

    /**
     * Returns a JComboBox containing the list of formatters to present
     * coordinates. The possible choices are retrieved from the IlvCoordinateFormatterDictionary.
     * @return a JComboBox
     */
    public JComboBox getCoordinateFormatterList() {
        if (coordinateFormatterList == null) {
            formatterNames = new Vector();
            formatterMap = new Hashtable();
            IlvCoordinateFormatterDictionary dic = new IlvCoordinateFormatterDictionary();
            Enumeration e = new IlvCoordinateFormatterDictionary().getFormatterNames();

            while (e.hasMoreElements()) {
                String name = e.nextElement().toString();
                // Creates one formatter per dictionary name. The map is used both to match a
                // formatter by class and to turn a selected name back into a formatter.
                formatterMap.put(name,
                                 dic.createFormatter(name, null));
                formatterNames.add(name);
            }
            // The field is assigned before setCoordinateFormatter, which reads formatterNames and
            // formatterMap and calls back into this getter.
            coordinateFormatterList = new IlvJComboBox(formatterNames);
            coordinateFormatterList.setToolTipText(IlvMapUtil.getString(IlvJDisplayPreferencesEditorPanel.class,
                                                                        "IlvJDisplayPreferencesEditorPanel.CoordFormatterComboTooltip"));
            // Makes the initial selection before the listener is attached. This is a DMS formatter
            // when none is set.
            setCoordinateFormatter(getCoordinateFormatter());
            coordinateFormatterList.addItemListener(new CoordFormatterChangeListener());
        }
        return coordinateFormatterList;
    }

    /**
     * Changes the formatter to use
     *
     * @see #getCoordinateFormatterList()
     */
    public void setCoordinateFormatter(IlvCoordinateFormatter formatter) {
        // A null formatter falls back to a DMS formatter.
        if (formatter == null)
            formatter = new IlvDMSCoordinateFormatter();

        int size = formatterNames.size();
        for (int i = 0; i < size; i++) {
            String name = (String)formatterNames.elementAt(i);
            // Entries are matched by formatter class, not by instance, so any formatter of a
            // listed class selects that name. When nothing matches, the combo selection stays as
            // it was, but the field still takes the given formatter.
            if (formatterMap.get(name).getClass().equals(formatter.getClass())) {
                getCoordinateFormatterList().setSelectedIndex(i);
                break;
            }
        }
        // The field keeps the caller's instance, not the one stored in formatterMap.
        this.coordinateFormatter = formatter;
        if (!updating)
            firePreferencesChanged(COORD_FORMATTER_CHANGED);
    }

    /**
     * Cached result of getDisplayPreferences. It is null until first requested and again after
     * each fire.
     */
    private IlvDisplayPreferences displayPreferences = null;
    /**
     * Fires the property change event to the registered listeners, with the
     * previously cached display preferences as old value. The cached
     * display preferences are reset in any case.
     */
    public synchronized void firePreferencesChanged(String name) {
        // The cache is dropped whether or not anyone listens, so the next getDisplayPreferences is
        // rebuilt from the current fields. The old value is whatever was cached last, and it is
        // null if nothing was requested since the previous change.
        if (displayPreferencesListeners.size() > 0) {
            IlvDisplayPreferences oldValue = displayPreferences;
            displayPreferences = null;
            PropertyChangeEvent evt =
                new PropertyChangeEvent(this, name,
                                        oldValue, getDisplayPreferences());
            // Listeners run in registration order on the calling thread, while this panel's lock
            // is held.
            for (int i = 0; i < displayPreferencesListeners.size(); i++)
                ((PropertyChangeListener)displayPreferencesListeners.get(i)).propertyChange(evt);
        } else
            displayPreferences = null;
    }

    /**
     * Read and changed only under this panel's lock, by add, remove and fire.
     */
    private final Vector displayPreferencesListeners = new Vector();

    /**
     * Adds a PropertyChangeListener on the panel
     */
    public synchronized void addDisplayPreferencesChangeListener(PropertyChangeListener l) {
        displayPreferencesListeners.add(l);
    }

    /**
     * Removes a PropertyChangeListener on the panel
     */
    public synchronized void removeDisplayPreferencesChangeListener(PropertyChangeListener l) {
        displayPreferencesListeners.remove(l);
    }

    private final class CoordFormatterChangeListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Selection changes made while a batch update is running are ignored.
            if (updating)
                return;
            // A selection change fires DESELECTED for the old item and SELECTED for the new one;
            // only the latter is acted upon.
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            Object item = getCoordinateFormatterList().getSelectedItem();
            // Maps the selected name back to the instance created for it in
            // getCoordinateFormatterList.
            setCoordinateFormatter((IlvCoordinateFormatter)formatterMap.get(item));
        }
    }

    private final class GeodeticComputationChangeListener implements ActionListener {
        /**
         * Action events come from clicks on the check box, not from setSelected.
         */
        public void actionPerformed(ActionEvent e) {
            if (updating)
                return;
            setUsingGeodeticComputation(getUsingGeodeticComputationCheckBox().isSelected());
        }
    }

    private final class AltitudeUnitChangeListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (updating)
                return;
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            Object item = getAltitudeUnitList().getSelectedItem();
            IlvLinearUnit selectedUnit = null;
            if (item != null) {
                // Looks up the selected entry in the unit registry by its string form and casts
                // the result to a linear unit. A null result becomes meter in setAltitudeUnit.
                IlvUnit u = IlvUnit.GetRegisteredUnit(item.toString());
                selectedUnit = (IlvLinearUnit)u;
            }
            setAltitudeUnit(selectedUnit);
        }
    }

    private final class DistanceUnitChangeListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (updating)
                return;
            if (e.getStateChange() != ItemEvent.SELECTED)
                return;
            Object item = getDistanceUnitList().getSelectedItem();

            IlvLinearUnit selectedUnit = null;
            if (item != null) {
                // Same lookup as for altitude. A null result becomes meter in setDistanceUnit.
                IlvUnit u = IlvUnit.GetRegisteredUnit(item.toString());
                selectedUnit = (IlvLinearUnit)u;
            }
            setDistanceUnit(selectedUnit);
        }
    }

    private static final class FullNameUnitRenderer extends DefaultListCellRenderer {
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {

            // Shows a unit as its localized name followed by its localized abbreviation in
            // parentheses. Any other value is rendered unchanged.
            if (value instanceof IlvLinearUnit) {
                IlvUnit unit = (IlvLinearUnit)value;
                value = unit.getLocalizedName(IlvLocaleUtil.getCurrentLocale()) + " ("
                    + unit.getLocalizedAbbreviation(IlvLocaleUtil.getCurrentLocale()) + ")";
            }
            return super.getListCellRendererComponent(list, value,
                                                      index, isSelected,
                                                      cellHasFocus);
        }
    }
}
