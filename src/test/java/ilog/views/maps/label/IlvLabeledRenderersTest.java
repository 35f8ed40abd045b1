/*
 * Builds map features that carry three string attributes and passes them to the labelled point and
 * area renderers with a geographic-to-geographic transformation. The graphic each renderer makes
 * is an IlvAnchoredLabel; the checks cover its reference graphic's position, its label text and
 * where the label is centred. They also check what the renderers give for a feature with no label
 * values or with no geometry.
 */
package ilog.views.maps.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.graphic.IlvAnchoredLabel;
import ilog.views.maps.labelling.IlvLabeledAreaRenderer;
import ilog.views.maps.labelling.IlvLabeledPointRenderer;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import org.junit.Test;

/** The labelled point and area renderers make graphics that carry their labels. */
public class IlvLabeledRenderersTest {

    /**
     * These names serve both as the feature's attribute names and as the list of attributes the
     * renderers use for the label.
     */
    private static final String[] NAMES = {"NAME", "ALIAS", "DEPT"};

    /**
     * values must hold at least three entries, one for each name in NAMES. geometry may be null,
     * which the cast lets through for the no-geometry case.
     */
    private static IlvMapFeature feature(Object geometry, String... values) {
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry((ilog.views.maps.IlvMapGeometry)geometry);
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(NAMES,
            new Class[] {IlvStringAttribute.class, IlvStringAttribute.class,
                         IlvStringAttribute.class}, new boolean[3]);
        IlvFeatureAttribute[] a = new IlvFeatureAttribute[3];
        for (int i = 0; i < 3; i++)
            a[i] = new IlvStringAttribute(values[i]);
        f.setAttributeInfo(info);
        f.setAttributes(new IlvFeatureAttributeProperty(info, a));
        return f;
    }

    @Test
    public void pointAndAreaGraphicsCarryTheirLabels() throws Exception {
        // Source and target systems are the same, so the only change the renderers make here is
        // the y flip seen in the checks.
        IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL, IlvGeographicCoordinateSystem.KERNEL);
        // The values of the named attributes, in table order, one a line; "unknown" is left out
        IlvLabeledPointRenderer points = new IlvLabeledPointRenderer(NAMES, new String[] {"unknown"});
        // The ALIAS value "unknown" is on the excluded list, so the label is the NAME and DEPT
        // values joined by a newline.
        IlvAnchoredLabel town = (IlvAnchoredLabel)points.makeGraphic(
            feature(new IlvMapPoint(new IlvCoordinate(0.04, 0.85)), "Paris", "unknown", "75"), ct);
        IlvMarker marker = (IlvMarker)town.getReference();
        // Manager y points down: the marker is at (0.04, -0.85); the label is centred on it
        assertEquals(new IlvPoint(0.04f, -0.85f), marker.getPoint());
        assertEquals("Paris\n75", town.getLabel().getLabel());
        IlvRect box = town.getLabel().boundingBox(null);
        assertEquals(0.04, box.getCenterX(), 1e-4);
        assertEquals(-0.85, box.getCenterY(), 1e-4);
        // Without a name: the marker alone, or nothing when a graphic is not always produced
        IlvMapFeature nameless = feature(new IlvMapPoint(new IlvCoordinate(0, 0)), "", "unknown", "");
        // NAME and DEPT are empty and ALIAS is excluded, so nothing is left to show: the graphic
        // is still made, but it has a null label.
        assertNull(((IlvAnchoredLabel)points.makeGraphic(nameless, ct)).getLabel());
        // Once graphics are no longer always produced, the same feature gives no graphic at all.
        points.setAlwaysProducingGraphic(false);
        assertNull(points.makeGraphic(nameless, ct));

        // An area: its label sits at the centre of the area's box, with no leader line
        IlvMapLineString ring = new IlvMapLineString();
        // A closed ring, 0.2 wide and 0.1 high, whose last point repeats the first.
        double[] xy = {0, 0, 0.2, 0, 0.2, 0.1, 0, 0.1, 0, 0};
        for (int i = 0; i < xy.length; i += 2)
            ring.addPoint(new IlvCoordinate(xy[i], xy[i + 1]));
        // There is no excluded list here, yet the empty ALIAS is still left out of "Park\n75", so
        // empty values never reach the label.
        IlvLabeledAreaRenderer areas = new IlvLabeledAreaRenderer(NAMES, null);
        IlvAnchoredLabel park = (IlvAnchoredLabel)areas.makeGraphic(
            feature(new IlvMapPolygon(new IlvMapSegmentRing(ring)), "Park", "", "75"), ct);
        assertEquals("Park\n75", park.getLabel().getLabel());
        IlvRect area = park.getReference().boundingBox(null);
        // The ring's centre (0.1, 0.05) has its y flipped to -0.05 in manager coordinates.
        assertEquals(0.1, area.getCenterX(), 1e-6);
        assertEquals(-0.05, area.getCenterY(), 1e-6);
        box = park.getLabel().boundingBox(null);
        assertEquals(0.1, box.getCenterX(), 1e-4);
        assertEquals(-0.05, box.getCenterY(), 1e-4);
        assertFalse(park.isLineVisible());
        // A feature without geometry (a null shape) gives no graphic, not an exception
        assertNull(areas.makeGraphic(feature(null, "Void", "", ""), ct));
        // The point renderer also gives null for a missing geometry, with no exception.
        assertNull(new IlvLabeledPointRenderer(NAMES, null).makeGraphic(
            feature(null, "Void", "", ""), ct));
    }
}
