/*
 * Builds a Swing editor in which a user picks a projection, a horizontal datum and an ellipsoid,
 * edits the projection's parameters in a property sheet, and gets a coordinate system assembled
 * from those choices. Item listeners on the three combo boxes call setProjection, setDatum and
 * setEllipsoid. These setters move the combo selection, enable or disable the lists, store the
 * chosen object and then call fireCoordSysChanged, which drops the cached system and rebuilds it
 * through getCoordinateSystem for the event sent to registered listeners. The flags updating,
 * projectionUpdating, datumUpdating and ellipsoidUpdating are shared state: they make the
 * listeners ignore selection changes a setter makes itself, and they suppress the events of
 * setters nested inside another setter. setCoordinateSystem works the other way, splitting an
 * existing system into its parts and remembering its name, axis names and geographic system for
 * later rebuilds.
 */
package ilog.views.maps.beans;

import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvUnit;
import ilog.views.maps.beans.editor.IlvI18nPropertySheet;
import ilog.views.maps.beans.editor.ReadPropertySheetPanel;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvEllipsoidCollection;
import ilog.views.maps.projection.IlvHorizontalDatum;
import ilog.views.maps.projection.IlvHorizontalDatumCollection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionDictionary;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;
import ilog.views.util.psheet.IlvPropertySheet;
import ilog.views.util.swing.IlvJComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

public class IlvJCoordinateSystemEditorPanel extends JPanel {

    /**
     * Localized name of the geographic projection; it is always the first projection entry and the
     * default when setProjection receives null.
     */
    private final String geographicProjectionName =
        IlvResourceUtil.getString("IlvProjectionDictionary.Geographic",
                                  "projections",
                                  IlvProjectionDictionary.class,
                                  IlvLocaleUtil.getCurrentLocale());
    /**
     * Internal name of the placeholder datum at index 0 of the datum list, and of the zero-shift
     * datum setDatum builds when it receives null.
     */
    private static final String noneName = "None";
    /**
     * Action commands that the listener passed to createDialog receives when the user presses
     * Cancel or OK.
     */
    public static final String CANCEL_DIALOG_COMMAND = "CANCEL";
    public static final String OK_DIALOG_COMMAND = "OK";

    /**
     * Kernel datum collection shared by all panels; the datum list is filled from it, and
     * DatumChangedListener looks datums up in it by internal name.
     */
    static final IlvHorizontalDatumCollection datumCollection =
        IlvHorizontalDatumCollection.GetKernelCollection();

    private IlvProjectionDictionary projectionDictionary;
    /**
     * These vectors back the combo boxes directly, so a vector index equals a combo index: datums
     * starts with the "None" placeholder, ellipsoids with the sphere, projectionNames with the
     * geographic projection.
     */
    private final Vector datums = new Vector();
    private final Vector ellipsoids = new Vector();
    private final Vector projectionNames = new Vector();

    private JComboBox datumList;
    private JComboBox ellipsoidList;
    private JComboBox projectionList;
    /**
     * Edits the panel's own projection object; setProjection sets its target.
     */
    private final IlvPropertySheet propertySheet;

    /**
     * Cached result of getCoordinateSystem; null means it is rebuilt on the next call, and
     * fireCoordSysChanged clears it on every change.
     */
    private IlvCoordinateSystem coordinateSystem;
    private IlvHorizontalDatum datum;
    private IlvEllipsoid ellipsoid;
    private IlvProjection projection;

    /**
     * updating is true during the constructor and setCoordinateSystem, so the part setters fire no
     * events of their own; each other flag is true only inside its own setter.
     */
    boolean datumUpdating = false;
    boolean updating = false;
    boolean ellipsoidUpdating = false;
    boolean projectionUpdating = false;

    private JPanel datumPanel = new JPanel();
    private JPanel ellipsoidPanel = new JPanel();
    private JComponent projectionPropertySheet;

    private JButton ellipsoidInformationButton;
    private JButton datumInformationButton;

    /**
     * Starts selected, so the advanced panels start visible; its action listener shows or hides
     * the property sheet, datum panel and ellipsoid panel together.
     */
    JCheckBox advancedCheckBox =
        new JCheckBox(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                           "IlvJCoordinateSystemEditorPanel.Advanced"),
                      true);

    /**
     * Event property names; fireCoordSysChanged compares them with ==, so its sheet-refresh
     * branches react only to these constant instances.
     */
    public final static String PROJECTION_CHANGED = "PROJECTION_CHANGED";
    public final static String ELLIPSOID_CHANGED = "ELLIPSOID_CHANGED";
    public final static String DATUM_CHANGED = "DATUM_CHANGED";
    public final static String COORDINATE_SYSTEM_CHANGED = "COORDINATE_SYSTEM_CHANGED";
    public final static String PROJECTION_PROPERTY_CHANGED = "PROJECTION_PROPERTY_CHANGED";

    /**
     * Taken from the last non-null system given to setCoordinateSystem and reused when
     * getCoordinateSystem builds a projected system; all are null until then.
     */
    private transient IlvGeographicCoordinateSystem geographicSystem;
    private transient String coordinateSystemName;
    private transient String axisName1;
    private transient String axisName2;

    /**
     * Listeners are called in registration order, on the thread that made the change.
     */
    private final Vector coordinateSystemListeners = new Vector();

    /**
     * Deletes each character that is not a letter or digit, so "Clarke 1866" becomes "Clarke1866";
     * the i-- after a deletion makes the loop test the character that has shifted into position i.
     */
    static String keepLettersAndDigits(String pName) {
        StringBuffer buffer = new StringBuffer(pName);
        for (int i = 0; i < buffer.length(); i++) {
            if (!Character.isLetterOrDigit(buffer.charAt(i))) {
                buffer.deleteCharAt(i);
                i--;
            }
        }
        return buffer.toString();
    }

    public JButton getDatumInformationButton() {
        return datumInformationButton;
    }

    public JButton getEllipsoidInformationButton() {
        return ellipsoidInformationButton;
    }

    /**
     * updating stays true until the end, so building the lists and the setProjection(null) call
     * inside them fire no change events.
     */
    public IlvJCoordinateSystemEditorPanel() {
        super();
        updating = true;
        setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;

        JPanel projectionPanel = new JPanel();
        projectionPanel.setLayout(new GridBagLayout());
        // Created without a target; setProjection below supplies one.
        propertySheet = new IlvI18nPropertySheet(null);

        gbc.gridy = 1;
        // Building the projection list here also creates the projection dictionary through
        // createProjectionDictionary.
        projectionPanel.add(getProjectionList(), gbc);

        // The name column is drawn with the panel background and leading alignment, unlike the
        // editable value column.
        JTable table = propertySheet.getTable();
        TableColumn column = table.getColumnModel().getColumn(0);
        DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
        renderer.setBackground(projectionPanel.getBackground());
        renderer.setHorizontalAlignment(SwingConstants.LEADING);
        column.setCellRenderer(renderer);
        // Both the preferred and the minimum height are eight table rows, so the sheet does not
        // collapse when the panel is squeezed.
        table.setPreferredScrollableViewportSize(new Dimension(100,
                                                               8 * table.getRowHeight()));
        projectionPropertySheet = new JScrollPane(table);
        projectionPropertySheet.setMinimumSize(new Dimension(100,
                                                             8 * table.getRowHeight()));

        gbc.gridy = 2;
        projectionPanel.add(projectionPropertySheet, gbc);
        projectionPanel.setBorder(new TitledBorder(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                        "IlvJCoordinateSystemEditorPanel.Projection")));
        gbc.gridy = 1;
        add(projectionPanel, gbc);

        // Icon supplied by the current look and feel; the buttons draw it through the scaled icon
        // below.
        Icon informationIcon = UIManager.getIcon("OptionPane.informationIcon");

        // draws the information icon scaled down to 16x16
        Icon buttonIcon = new Icon() {

                public int getIconHeight() {
                    return 16;
                }

                public int getIconWidth() {
                    return 16;
                }

                public void paintIcon(Component c,
                                      Graphics g,
                                      int x,
                                      int y) {

                    // Scale factor from the source icon to 16 pixels; a 32-pixel icon gives f = 2,
                    // so drawing is scaled by 0.5, and x and y are multiplied by 2 to land back at
                    // x and y after scaling.
                    double f =
                        (double) informationIcon.getIconHeight() /
                        (double) getIconHeight();

                    // Working on a copy keeps the scale and rendering hint from leaking into the
                    // Graphics the caller passed in.
                    Graphics2D g2d = (Graphics2D) g.create();
                    g2d.scale(1 / f, 1 / f);
                    g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
                                         RenderingHints.VALUE_RENDER_QUALITY);
                    informationIcon.paintIcon(c,
                                              g2d,
                                              (int) (x * f),
                                              (int) (y * f));
                }
            };

        // Both information buttons share the same icon instance.
        datumInformationButton = new JButton(buttonIcon);
        datumInformationButton.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                   "IlvJCoordinateSystemEditorPanel.DatumButtonTooltip"));
        datumPanel.setLayout(new BorderLayout());
        datumPanel.add(getDatumList(), BorderLayout.CENTER);
        datumPanel.add(datumInformationButton, BorderLayout.AFTER_LINE_ENDS);
        datumInformationButton.addActionListener(new DatumInformationListener());
        datumPanel.setBorder(new TitledBorder(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                   "IlvJCoordinateSystemEditorPanel.Datum")));
        add(datumPanel,gbc);

        // The datum panel ends up in row 2, under the projection panel in row 1; Container.add
        // first removes a component that is already in the container.
        gbc.gridy = 2;
        add(datumPanel, gbc);

        ellipsoidPanel.setLayout(new BorderLayout());
        ellipsoidPanel.add(getEllipsoidList(), BorderLayout.CENTER);

        ellipsoidInformationButton = new JButton(buttonIcon);
        ellipsoidInformationButton.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                      "IlvJCoordinateSystemEditorPanel.EllipsoidButtonTooltip"));
        ellipsoidPanel.add(ellipsoidInformationButton, BorderLayout.AFTER_LINE_ENDS);

        ellipsoidPanel.setBorder(new TitledBorder(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                       "IlvJCoordinateSystemEditorPanel.Ellipsoid")));
        ellipsoidInformationButton.addActionListener(new EllipsoidInformationListener());

        gbc.gridy = 3;
        add(ellipsoidPanel, gbc);

        advancedCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setAdvancedPanelsVisible(advancedCheckBox.isSelected());
                }
            });

        gbc.gridy = 4;
        add(advancedCheckBox,gbc);

        // Selects the geographic projection and gives the property sheet its target; with updating
        // true, no PROJECTION_CHANGED event is sent.
        setProjection((IlvProjection) null);

        // Registered after the initial setProjection, so each edit of a projection parameter in
        // the sheet sends PROJECTION_PROPERTY_CHANGED and a rebuilt system.
        propertySheet.addTargetPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    fireCoordSysChanged(PROJECTION_PROPERTY_CHANGED);
                }
            });

        // An empty label with all the vertical weight takes up the extra height, keeping the real
        // rows at the top.
        gbc.gridy = 5;
        gbc.weighty = 1.0;
        add(new JLabel(), gbc);

        updating = false;
    }

    /**
     * Built lazily and cached until the next change. A projection whose class name matches the
     * geographic projection gives a geographic system on the current datum with a meridian at 0
     * degrees; any other projection is wrapped in a projected system.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        if (coordinateSystem == null) {
            if (getProjection() != null &&
                getProjection().getClass().getName().equals("ilog.views.maps.projection.IlvGeographicProjection")) {
                coordinateSystem =
                    new IlvGeographicCoordinateSystem(getDatum(),
                                                      new IlvMeridian("",
                                                                      0,
                                                                      IlvAngularUnit.DEGREE));
                return coordinateSystem;
            } else {
                // Default axis names from resources; the remembered axis names replace them only
                // when a geographic system was remembered.
                String name1 = IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                    "IlvJCoordinateSystemEditorPanel.ProjectedCoordinateSystemAxisName1");
                String name2 = IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                    "IlvJCoordinateSystemEditorPanel.ProjectedCoordinateSystemAxisName2");
                // This local shadows the field; the field is written only through
                // this.coordinateSystem below.
                IlvGeographicCoordinateSystem coordinateSystem;
                if (geographicSystem != null) {
                    IlvMeridian meridian =
                        geographicSystem.getPrimeMeridian();
                    // The prime meridian is rebuilt from the remembered system's name, longitude
                    // and unit, while the datum always comes from the panel's current choice.
                    IlvMeridian newMeridian =
                            new IlvMeridian(meridian.getName(),
                                            meridian.getLongitude(),
                                            meridian.getUnit());

                    // Angular unit: that of the first axis if it is angular, otherwise the
                    // meridian's unit; the linear unit is read only from a third axis and stays
                    // null for two-dimensional systems.
                    IlvAngularUnit angularUnit = meridian.getUnit();
                    IlvLinearUnit linearUnit = null;

                    IlvUnit unit = geographicSystem.getUnit(0);
                    if (unit instanceof IlvAngularUnit)
                        angularUnit = (IlvAngularUnit)unit;
                    if (geographicSystem.getDimension() == 3) {
                        unit = geographicSystem.getUnit(2);
                        if (unit instanceof IlvLinearUnit)
                            linearUnit = (IlvLinearUnit)unit;
                    }

                    if (axisName1 != null) {
                        name1 = axisName1;
                    }
                    if (axisName2 != null) {
                        name2 = axisName2;
                    }
                    coordinateSystem =
                        new IlvGeographicCoordinateSystem(geographicSystem.getName(),
                                                          getDatum(),
                                                          newMeridian,
                                                          angularUnit,
                                                          linearUnit);
                } else {

                    // With no remembered geographic system, the base system uses a meridian at 0
                    // in radians on the current datum.
                    IlvMeridian meridian =
                            new IlvMeridian("",
                                            0,
                                            IlvAngularUnit.RADIAN);

                    coordinateSystem =
                        new IlvGeographicCoordinateSystem(getDatum(),
                                                          meridian);
                }

                // The projection computes on its own ellipsoid, so it takes the one chosen here.
                if (getProjection().isEllipsoidEnabled())
                    getProjection().setEllipsoid(getEllipsoid());
                // coordinateSystemName is null unless setCoordinateSystem has been given a
                // non-null system; the linear unit is taken from the projection itself.
                this.coordinateSystem = new IlvProjectedCoordinateSystem(coordinateSystemName,
                                                                         coordinateSystem,
                                                                         getProjection(),
                                                                         getProjection().getUnit(),
                                                                         name1,
                                                                         name2);

            }
        }
        return this.coordinateSystem;
    }

    /**
     * updating suppresses the separate projection, datum and ellipsoid events, so listeners get
     * one COORDINATE_SYSTEM_CHANGED event at the end. The projection is set first because it may
     * reset the ellipsoid and datum, which the branches below then overwrite.
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordSystem) {
        updating = true;
        setProjection(IlvProjectionUtil.GetProjectionFromCoordinateSystem(coordSystem));
        if (coordSystem != null) {
            // When coordSystem is null these keep their previous values, while geographicSystem is
            // cleared below in every case.
            this.coordinateSystemName = coordSystem.getName();
            this.axisName1 = coordSystem.getAxisName(0);
            this.axisName2 = coordSystem.getAxisName(1);
        }
        this.geographicSystem = null;
        if (coordSystem instanceof IlvProjectedCoordinateSystem) {
            IlvProjectedCoordinateSystem projectedCoordinateSystem =
                (IlvProjectedCoordinateSystem) coordSystem;
            this.geographicSystem =
                    projectedCoordinateSystem.getGeographicCoordinateSystem();
            // Only the datum is set here; setDatum then sets the ellipsoid from that datum.
            setDatum(projectedCoordinateSystem.getGeographicCoordinateSystem().
                            getDatum());

        } else if (coordSystem instanceof IlvGeographicCoordinateSystem) {
            IlvGeographicCoordinateSystem geographicCoordinateSystem =
                (IlvGeographicCoordinateSystem) coordSystem;
            this.geographicSystem = geographicCoordinateSystem;
            // setDatum sets the ellipsoid from the datum as well, so the earlier setEllipsoid
            // matters only when the datum's ellipsoid differs from the one passed here.
            setEllipsoid(geographicCoordinateSystem.getDatum().getEllipsoid());
            setDatum(geographicCoordinateSystem.getDatum());
        } else {
            // Other systems keep the projection's ellipsoid, and the null datum becomes the "None"
            // zero-shift datum built on that ellipsoid.
            setEllipsoid(this.getProjection().getEllipsoid());
            setDatum((IlvHorizontalDatum) null);
        }

        // Clearing the cache here means later calls to getCoordinateSystem return a system rebuilt
        // from the parts, not the object that was passed in.
        fireCoordSysChanged(COORDINATE_SYSTEM_CHANGED);
        updating = false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Later calls to setProjection and setDatum recompute the lists' enabled state from
        // isEnabled(), so the value set here carries over.
        super.setEnabled(enabled);
        getProjectionList().setEnabled(enabled);
        propertySheet.getTable().setEnabled(enabled);
        getDatumList().setEnabled(enabled);
        getEllipsoidList().setEnabled(enabled);
        advancedCheckBox.setEnabled(enabled);
    }

    public IlvHorizontalDatum getDatum() {
        return datum;
    }

    /**
     * Built lazily: the "None" placeholder at index 0, then the kernel datums in iteration order.
     * datumList is assigned before setDatum because setDatum calls this method again, and the item
     * listener is added last so the initial selection does not reach it.
     */
    public JComboBox getDatumList() {
        if (datumList == null) {
            datums.add(new InternationalDatum(noneName));
            Iterator datums = datumCollection.getDatums();
            while (datums.hasNext()) {
                IlvHorizontalDatum datum = (IlvHorizontalDatum)datums.next();
                this.datums.add(new InternationalDatum(datum.getName()));
            }
            datumList = new IlvJComboBox(this.datums);
            datumList.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                          "IlvJCoordinateSystemEditorPanel.DatumComboTooltip"));
            setDatum(getDatum());
            datumList.addItemListener(new DatumChangedListener());
        }
        return datumList;
    }

    public IlvEllipsoid getEllipsoid() {
        return ellipsoid;
    }

    /**
     * Built lazily with the sphere first and skipped in the loop so it is listed once.
     * ellipsoidList is assigned before setEllipsoid, which calls this method again, and the item
     * listener is added after the initial selection.
     */
    public JComboBox getEllipsoidList() {
        if (ellipsoidList == null) {
            Iterator it =
                IlvEllipsoidCollection.GetKernelCollection().getEllipsoids();
            ellipsoids.add(new InternationalEllipsoid(IlvEllipsoid.SPHERE.getName()));
            while (it.hasNext()) {
                IlvEllipsoid e = (IlvEllipsoid)it.next();
                if (!e.equals(IlvEllipsoid.SPHERE)) {
                    ellipsoids.add(new InternationalEllipsoid(e.getName()));
                }
            }
            ellipsoidList = new IlvJComboBox(ellipsoids);
            ellipsoidList.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                              "IlvJCoordinateSystemEditorPanel.EllipsoidComboTooltip"));
            setEllipsoid(getEllipsoid());
            ellipsoidList.addItemListener(new EllipsoidChangedListener());
        }
        return ellipsoidList;
    }

    public IlvProjection getProjection() {
        return projection;
    }

    /**
     * Geographic entry first, then the dictionary's names in order, skipping the geographic name
     * so it appears once; the initial selection is made by setProjection, not here.
     */
    public JComboBox getProjectionList() {
        if (projectionList == null) {
            projectionNames.addElement(geographicProjectionName);
            for (Enumeration e = getProjectionDictionary().getProjectionNames();
                 e.hasMoreElements();) {
                String projectionName = e.nextElement().toString();
                if (!projectionName.equals(geographicProjectionName)) {
                    projectionNames.addElement(projectionName);
                }
            }
            projectionList = new IlvJComboBox(projectionNames);
            projectionList.setToolTipText(IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                               "IlvJCoordinateSystemEditorPanel.ProjectionComboTooltip"));
            projectionList.addItemListener(new ProjectionChangeListener());
        }
        return projectionList;
    }

    /**
     * A null datum becomes a zero-shift datum named "None" on the current ellipsoid, with index 0
     * selected. A listed datum is selected and locks the ellipsoid list, since such a datum brings
     * its own ellipsoid. A non-null datum that is not listed leaves the selection as it was and
     * the ellipsoid list editable.
     */
    void setDatum(IlvHorizontalDatum datum) {
        datumUpdating = true;
        if (datum == null) {
            String description = IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                      "IlvJCoordinateSystemEditorPanel.WholeWorld");
            datum = new IlvHorizontalShiftDatum(noneName,
                                                description,
                                                getEllipsoid(),
                                                0.0, 0.0, 0.0);
            // datumUpdating is already true, so DatumChangedListener ignores this selection.
            getDatumList().setSelectedIndex(0);
        }
        getEllipsoidList().setEnabled(isEnabled());
        // The loop starts at 1 so that a datum named "None" never disables the ellipsoid list.
        for (int i = 1; i < datums.size(); i++)
            if (((InternationalDatum) datums.elementAt(i)).name.
                    equals(datum.getName())) {
                getDatumList().setSelectedIndex(i);
                getEllipsoidList().setEnabled(false);
                break;
            }

        this.datum = datum;
        // Runs while datumUpdating is true, so only DATUM_CHANGED is sent, not ELLIPSOID_CHANGED
        // as well.
        setEllipsoid(this.datum.getEllipsoid());
        if (!projectionUpdating && !updating) {
            fireCoordSysChanged(DATUM_CHANGED);
        }
        datumUpdating = false;
    }

    /**
     * A null ellipsoid means the sphere. The entry is found first by exact name, then by
     * equivalent() among entries 1 and up; if neither matches, the selection stays unchanged but
     * the given ellipsoid is still stored.
     */
    void setEllipsoid(IlvEllipsoid ellip) {
        ellipsoidUpdating = true;

        if (ellip == null) {
            ellip = IlvEllipsoid.SPHERE;
        }
        boolean found = false;
        int count = ellipsoids.size();
        for (int i = 0; i < count; i++)
            if (((InternationalEllipsoid) ellipsoids.elementAt(i)).
                    name.equals(ellip.getName())) {
                getEllipsoidList().setSelectedIndex(i);
                found = true;
                break;
            }
        if (!found) {
            for (int i = 1; i < count; i++) {
                String name =
                    ((InternationalEllipsoid) ellipsoids.elementAt(i)).name;
                IlvEllipsoid e =
                    IlvEllipsoidCollection.GetKernelCollection().getEllipsoid(name);
                if (e.equivalent(ellip)) {
                    getEllipsoidList().setSelectedIndex(i);
                    found = true;
                    break;
                }
            }
        }
        this.ellipsoid = ellip;
        // The event is sent only for a stand-alone change, not when the call comes from
        // setProjection, setDatum or setCoordinateSystem.
        if (!projectionUpdating && !updating && !datumUpdating) {
            fireCoordSysChanged(ELLIPSOID_CHANGED);
        }
        ellipsoidUpdating = false;
    }

    /**
     * Matches the list entry by projection class, not by parameter values, so any projection of a
     * listed class selects that entry. The panel keeps and edits the object returned by copy(),
     * not the argument.
     */
    void setProjection(IlvProjection projection) {
        projectionUpdating = true;
        if (projection == null) {
            projection =
                getProjectionDictionary().getProjection(geographicProjectionName);
        }
        int count = projectionNames.size();
        for (int i = 0; i < count; i++) {
            String name = (String) projectionNames.elementAt(i);
            IlvProjection p = getProjectionDictionary().getProjection(name);
            if (p.getClass() == projection.getClass()) {
                getProjectionList().setSelectedIndex(i);
                break;
            }
        }
        this.projection = projection.copy();
        propertySheet.setTarget(this.projection);

        // A projection that does not use an ellipsoid forces the sphere and the "None" datum; both
        // lists are disabled after setDatum because setDatum re-enables the ellipsoid list.
        if (!this.projection.isEllipsoidEnabled()) {
            setEllipsoid(IlvEllipsoid.SPHERE);
            setDatum((IlvHorizontalDatum)null);
            getEllipsoidList().setEnabled(false);
            getDatumList().setEnabled(false);
        } else {
            getDatumList().setEnabled(isEnabled());
            // The ellipsoid can be chosen only when no listed datum is fixing it, that is when the
            // datum is absent or named "None".
            getEllipsoidList().setEnabled(isEnabled() &&
                                          (getDatum() == null ||
                                           getDatum().getName() == noneName));
        }
        // projectionUpdating suppressed the nested ellipsoid and datum events, so listeners get at
        // most this one event.
        if (!updating) {
            fireCoordSysChanged(PROJECTION_CHANGED);
        }
        projectionUpdating = false;
    }

    /**
     * A projection or whole-system change may have replaced the sheet's target, so its table is
     * laid out again; a parameter change only re-reads the target. With listeners present, the old
     * value is the cached system, which is null if nothing asked for it since the last change, and
     * the new value is built at once; without listeners the cache is only dropped.
     */
    public synchronized void fireCoordSysChanged(String propertyName) {

        if (propertyName == PROJECTION_CHANGED ||
            propertyName == COORDINATE_SYSTEM_CHANGED) {
            propertySheet.getTable().revalidate();
            propertySheet.getTable().repaint();
        } else if (propertyName == PROJECTION_PROPERTY_CHANGED) {
            propertySheet.updateTarget();
            propertySheet.getTable().repaint();
        }

        if (coordinateSystemListeners.size() > 0) {
            IlvCoordinateSystem obj = coordinateSystem;
            coordinateSystem = null;
            PropertyChangeEvent event = new PropertyChangeEvent(this,
                                                                propertyName,
                                                                obj,
                                                                getCoordinateSystem());

            for (int i = 0; i < coordinateSystemListeners.size(); i++) {
                PropertyChangeListener listener =
                    (PropertyChangeListener)coordinateSystemListeners.get(i);
                listener.propertyChange(event);
            }
        } else {
            coordinateSystem = null;
        }
    }

    public synchronized void addCoordinateSystemChangeListener(PropertyChangeListener l) {
        // Shares the lock with fireCoordSysChanged, so the list does not change from another
        // thread during a dispatch.
        coordinateSystemListeners.add(l);
    }

    public synchronized void removeCoordinateSystemChangeListener(PropertyChangeListener l) {
        coordinateSystemListeners.remove(l);
    }

    public boolean isDatumPanelVisible() {
        return datumPanel.isVisible();
    }

    public void setDatumPanelVisible(boolean visible) {
        datumPanel.setVisible(visible);
    }

    public boolean isEllipsoidPanelVisible() {
        return ellipsoidPanel.isVisible();
    }

    public void setEllipsoidPanelVisible(boolean visible) {
        ellipsoidPanel.setVisible(visible);
    }

    public boolean isProjectionPropertySheetVisible() {
        return projectionPropertySheet.isVisible();
    }

    public void setAdvancedCheckBoxVisible(boolean visible) {
        advancedCheckBox.setVisible(visible);
    }

    public boolean isAdvancedCheckBoxVisible() {
        return advancedCheckBox.isVisible();
    }

    public void setProjectionPropertySheetVisible(boolean visible) {
        projectionPropertySheet.setVisible(visible);
    }

    public void setAdvancedPanelsVisible(boolean visible) {
        // The check box is updated as well, so isAdvancedPanelsVisible matches when the panels are
        // toggled in code.
        advancedCheckBox.setSelected(visible);
        setProjectionPropertySheetVisible(visible);
        setEllipsoidPanelVisible(visible);
        setDatumPanelVisible(visible);
    }

    public boolean isAdvancedPanelsVisible() {
        // Reads the check box state, so it can disagree with the panels if they were shown or
        // hidden one by one.
        return advancedCheckBox.isSelected();
    }

    /**
     * Wraps this panel in a plain OK/Cancel option pane and returns the dialog without showing it.
     * The listener turns the pane's value change into an ActionEvent with the OK or CANCEL
     * command; any other value, such as when the window is closed, sends nothing.
     */
    public JDialog createDialog(JComponent component, String title, final ActionListener listener) {
        final JOptionPane optionPane = new JOptionPane(this,
                                                       JOptionPane.PLAIN_MESSAGE,
                                                       JOptionPane.OK_CANCEL_OPTION,
                                                       null,
                                                       null);
        JDialog dlg = optionPane.createDialog(component, title);
        optionPane.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    if (listener == null) {
                        return;
                    }
                    String prop = e.getPropertyName();

                    if (optionPane.isVisible()
                        && (e.getSource() == optionPane)
                        && (prop.equals(JOptionPane.VALUE_PROPERTY))) {
                        Object value = e.getNewValue();
                        if (value instanceof Integer) {
                            int command = ((Integer)value).intValue();
                            if (command == JOptionPane.OK_OPTION) {
                                // The event source is the anonymous PropertyChangeListener, not
                                // the panel or the dialog.
                                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, OK_DIALOG_COMMAND));
                            }
                            if (command == JOptionPane.CANCEL_OPTION) {
                                listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, CANCEL_DIALOG_COMMAND));
                            }
                        }
                    }
                }
            });
        return dlg;
    }

    /**
     * Created lazily through the overridable factory; because the constructor already calls this,
     * an override runs before the subclass's own fields are initialized.
     */
    IlvProjectionDictionary getProjectionDictionary() {
        if (projectionDictionary == null) {
            projectionDictionary = createProjectionDictionary();
        }
        return projectionDictionary;
    }

    public IlvProjectionDictionary createProjectionDictionary() {
        return new IlvProjectionDictionary();
    }

    /**
     * Pairs the internal datum name, used for lookups, with the localized name the combo box shows
     * through toString.
     */
    static class InternationalDatum {

        final String name;
        final String displayName;

        static String getLocalizedName(String name) {
            // The key is the prefix plus the name reduced to letters and digits, so "None" looks
            // up "IlvProjection.DatumNone".
            String resourceName = "IlvProjection.Datum"+keepLettersAndDigits(name);
            return IlvMapUtil.getString(IlvProjection.class,resourceName);
        }

        InternationalDatum(String name) {
            this.name = name;
            displayName = getLocalizedName(name);
        }
        public String toString() {
            return displayName;
        }
    }

    /**
     * Pairs the internal ellipsoid name, used for collection lookups, with its localized display
     * name.
     */
    static class InternationalEllipsoid {

        final String name;
        final String displayName;

        static String getLocalizedName(String name) {
            // Built like the datum key, with "IlvProjection.Ellipsoid" as the prefix.
            String resourceName = "IlvProjection.Ellipsoid"+keepLettersAndDigits(name);
            return IlvMapUtil.getString(IlvProjection.class,resourceName);
        }

        InternationalEllipsoid(String name) {
            this.name = name;
            displayName = getLocalizedName(name);
        }
        public String toString() {
            return displayName;
        }
    }

    private final class ProjectionChangeListener implements ItemListener {

        /**
         * Combo boxes send a deselect and a select event for each change; only the select event
         * from a user choice is handled, and the selected name fetches a new projection from the
         * dictionary.
         */
        public void itemStateChanged(ItemEvent e) {
            if (projectionUpdating) {
                return;
            }
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            Object item = getProjectionList().getSelectedItem();
            IlvProjection projection = null;
            if (item != null) {
                projection = getProjectionDictionary().getProjection(item.toString());
            }
            setProjection(projection);
        }
    }

    private final class EllipsoidChangedListener implements ItemListener {

        /**
         * A manual ellipsoid choice resets the datum to the "None" zero-shift datum. setEllipsoid
         * runs first so that setDatum builds that datum on the new ellipsoid, and the listeners
         * receive ELLIPSOID_CHANGED and then DATUM_CHANGED.
         */
        public void itemStateChanged(ItemEvent e) {
            if (ellipsoidUpdating) {
                return;
            }
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            InternationalEllipsoid ellipsoid =
                (InternationalEllipsoid)getEllipsoidList().getSelectedItem();
            IlvEllipsoid e2 = null;
            if (ellipsoid != null) {
                e2 = IlvEllipsoidCollection.GetKernelCollection().
                    getEllipsoid(ellipsoid.name);
            }
            setEllipsoid(e2);
            setDatum((IlvHorizontalDatum)null);
        }
    }

    private final class DatumChangedListener implements ItemListener {

        /**
         * Looks the chosen datum up in the kernel collection by its internal name and passes the
         * result, which may be null, to setDatum.
         */
        public void itemStateChanged(ItemEvent e) {
            if (datumUpdating) {
                return;
            }
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }
            InternationalDatum datum =
                (InternationalDatum)getDatumList().getSelectedItem();
            IlvHorizontalDatum d = null;
            if (datum != null) {
                d = datumCollection.getDatum(datum.name);
            }
            setDatum(d);
        }
    }

    private final class EllipsoidInformationListener implements ActionListener {

        /**
         * Each click opens a new non-modal dialog showing the current ellipsoid's properties,
         * titled with the localized label and ellipsoid name.
         */
        public void actionPerformed(ActionEvent e) {
            IlvPropertySheet p =
                new ReadPropertySheetPanel(getEllipsoid());
            p.getTable().setBackground(getBackground());
            JOptionPane jop = new JOptionPane(p, JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = jop.createDialog(IlvJCoordinateSystemEditorPanel.this,
                                              IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                   "IlvJCoordinateSystemEditorPanel.Ellipsoid") +
                                              ":" +
                                              InternationalEllipsoid.getLocalizedName(getEllipsoid().getName()));
            dialog.setModal(false);
            dialog.setVisible(true);
        }
    }

    private final class DatumInformationListener implements ActionListener {

        /**
         * Like the ellipsoid button, but for the current datum, which may be the "None" zero-shift
         * datum.
         */
        public void actionPerformed(ActionEvent e) {
            IlvPropertySheet p =
                new ReadPropertySheetPanel(getDatum());
            p.getTable().setBackground(getBackground());
            JOptionPane jop = new JOptionPane(p, JOptionPane.INFORMATION_MESSAGE);
            JDialog dialog = jop.createDialog(IlvJCoordinateSystemEditorPanel.this,
                                              IlvMapUtil.getString(IlvJCoordinateSystemEditorPanel.class,
                                                                   "IlvJCoordinateSystemEditorPanel.Datum") +
                                              ":" +
                                              InternationalDatum.getLocalizedName(getDatum().getName()));
            dialog.setModal(false);
            dialog.setVisible(true);
        }
    }

}
