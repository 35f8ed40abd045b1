package ilog.views.maps.datasource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IlvPolylineSimplifierDataSourceTest {

    private static IlvMapPolyline line(float... xy) {
        IlvPoint[] p = new IlvPoint[xy.length / 2];
        for (int i = 0; i < p.length; i++)
            p[i] = new IlvPoint(xy[2 * i], xy[2 * i + 1]);
        return new IlvMapPolyline(p);
    }

    private static float[] coords(IlvMapPolyline l) {
        float[] xy = new float[2 * l.getPointsCardinal()];
        for (int i = 0; i < l.getPointsCardinal(); i++) {
            xy[2 * i] = l.getPointAt(i, null).x;
            xy[2 * i + 1] = l.getPointAt(i, null).y;
        }
        return xy;
    }

    /** With a distance of 0.5, the wiggles of at most 0.1 of two lines that share a
     *  border and of a third line go; the ends of the shared border stay on both sides, as the
     *  Douglas-Peucker method run on each part gives. */
    @Test
    public void simplifiesPolylinesKeepingSharedBorders() throws Exception {
        IlvManager manager = new IlvManager();
        IlvGraphicLayerDataSource source = new IlvGraphicLayerDataSource();
        source.setManager(manager);
        source.add(line(0, 2, 0, 0, 1, 0.1f, 2, 0, 3, 0.05f, 4, 0, 4, 2));
        source.add(line(0, -2, 0, 0, 1, 0.1f, 2, 0, 3, 0.05f, 4, 0, 4, -2));
        source.add(line(10, 0, 11, 0.1f, 12, -0.1f, 13, 0));
        IlvPolylineSimplifierDataSource simplifier = new IlvPolylineSimplifierDataSource(source);
        simplifier.setManager(manager);
        simplifier.setSimplifyDistance(0.5);
        simplifier.start();

        IlvManagerLayer layer = simplifier.getInsertionLayer().getManagerLayer();
        assertEquals(3, layer.getCardinal());
        assertArrayEquals(new float[] {0, 2, 0, 0, 4, 0, 4, 2},
                          coords((IlvMapPolyline)layer.getObject(0)), 0);
        assertArrayEquals(new float[] {0, -2, 0, 0, 4, 0, 4, -2},
                          coords((IlvMapPolyline)layer.getObject(1)), 0);
        assertArrayEquals(new float[] {10, 0, 13, 0},
                          coords((IlvMapPolyline)layer.getObject(2)), 0);
        assertTrue(simplifier.getInsertionLayer().getStyle() instanceof IlvPolylineStyle);
        // the source keeps its lines
        assertEquals(7, ((IlvMapPolyline)source.get(0)).getPointsCardinal());
    }

    /** A source on two backups, one for its layer and one for a child layer, gives the
     *  simplifier the lines of both. */
    @Test
    public void keepsTheLinesOfEveryBackup() throws Exception {
        IlvManager manager = new IlvManager();
        IlvGraphicLayerDataSource source = new IlvGraphicLayerDataSource();
        source.setManager(manager);
        source.add(line(0, 0, 1, 0.1f, 2, 0));
        source.start();
        IlvMapLayer child = new IlvMapLayer();
        child.setManager(manager);
        child.insert(new IlvManagerLayer());
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager)
            .addChild(source.getInsertionLayer(), child);
        manager.addObject(line(10, 0, 11, 0.1f, 12, 0), child.getManagerLayer().getIndex(), false);
        source.setForceUsingBackupDataSource(true);
        IlvPolylineSimplifierDataSource simplifier = new IlvPolylineSimplifierDataSource(source);
        simplifier.setManager(manager);
        simplifier.start();

        assertEquals(2, source.getBackupDataSources().length);
        assertEquals(2, simplifier.size());
        assertEquals(2, simplifier.getInsertionLayer().getManagerLayer().getCardinal());
    }

    /** A simplifier saved and read back keeps the coordinate system its lines were made in. */
    @Test
    public void savedLinesKeepTheirCoordinateSystem() throws Exception {
        IlvManager manager = new IlvManager();
        IlvGeographicCoordinateSystem wgs84 = IlvGeographicCoordinateSystem.WGS84;
        manager.setNamedProperty(new IlvCoordinateSystemProperty(wgs84));
        IlvGraphicLayerDataSource source = new IlvGraphicLayerDataSource();
        source.setManager(manager);
        source.add(line(0, 0, 1, 0.1f, 2, 0));
        IlvPolylineSimplifierDataSource simplifier = new IlvPolylineSimplifierDataSource(source);
        simplifier.setManager(manager);
        simplifier.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        out.write("simplifier", simplifier);
        out.flush();

        IlvGraphicLayerDataSource read = (IlvGraphicLayerDataSource)new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("simplifier");
        assertEquals(1, read.size());
        assertEquals(wgs84, read.getNextFeature().getCoordinateSystem());
    }
}
