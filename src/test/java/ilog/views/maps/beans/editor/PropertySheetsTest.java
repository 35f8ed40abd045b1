/*
 * Builds property sheets over a transverse Mercator projection and the WGS 84 ellipsoid and reads
 * their table models, where column 0 holds display names and column 1 holds values. The editable
 * sheet writes a changed cell into the bean. The read-only sheet shows the same values, but it
 * marks no cell editable and leaves the bean unchanged.
 */
package ilog.views.maps.beans.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvTransverseMercatorProjection;
import javax.swing.table.TableModel;
import org.junit.Test;

/** The internationalised and read-only property sheets show a bean's properties. */
public class PropertySheetsTest {

    /**
     * Linear search of column 0; a missing name fails the test with an AssertionError.
     */
    private static int row(TableModel m, String displayName) {
        for (int i = 0; i < m.getRowCount(); i++)
            if (displayName.equals(m.getValueAt(i, 0)))
                return i;
        throw new AssertionError("no row " + displayName);
    }

    private static double value(TableModel m, String displayName) {
        return (Double) m.getValueAt(row(m, displayName), 1);
    }

    @Test
    public void showTheBeanAndTheReadOnlySheetRefusesEdits() {
        // The projection sheet of the coordinate-system editor: names come from the bundle key of
        // the superclass IlvProjection; a property with no key anywhere shows the subclass key.
        IlvTransverseMercatorProjection p = new IlvTransverseMercatorProjection();
        TableModel m = new IlvI18nPropertySheet(p).getTable().getModel();
        // Only asserts that the row exists; its index is not used.
        row(m, "IlvTransverseMercatorProjection.scaleFactor");
        int meridian = row(m, "Central meridian");
        assertTrue(m.isCellEditable(meridian, 1));
        // Nine degrees in radians, written through the table into the projection.
        m.setValueAt(Math.toRadians(9), meridian, 1);
        assertEquals(Math.toRadians(9), p.getCentralMeridian(), 1e-12);

        // The ellipsoid information of the editor: WGS 84 (NIMA TR8350.2).
        m = new ReadPropertySheetPanel(IlvEllipsoid.WGS84).getTable().getModel();
        assertEquals(6378137, value(m, "Semi-major axis"), 1e-6);
        assertEquals(6356752.314245, value(m, "Semi-minor axis"), 1e-5);
        assertEquals(0.00669437999014, value(m, "Eccentricity squared"), 1e-14);

        // The read-only sheet keeps a writable property as it is.
        m = new ReadPropertySheetPanel(p).getTable().getModel();
        meridian = row(m, "Central meridian");
        assertFalse(m.isCellEditable(meridian, 1));
        // The read-only sheet ignores this: the meridian stays at the nine degrees set above.
        m.setValueAt(0.0, meridian, 1);
        assertEquals(Math.toRadians(9), p.getCentralMeridian(), 1e-12);
    }
}
