/*
 * Turns geometries given in degrees into map features, renders them through the default feature
 * renderer and its per-kind renderers, and checks the graphic classes, the styles and the painted
 * pixels. The helper c converts degrees to the radians the features hold, and TO_DEGREES maps them
 * back to degrees in the manager. The helper paint draws a view at a fixed 10-pixels-per-degree
 * transformer, so the helper pixel can read the image at any longitude and latitude. Each test
 * builds its own renderers, manager and view, so nothing carries over between tests except the
 * shared TO_DEGREES transformation.
 */
package ilog.views.maps.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvIcon;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapArcSegment;
import ilog.views.maps.geometry.IlvMapCurveString;
import ilog.views.maps.geometry.IlvMapEllipse;
import ilog.views.maps.geometry.IlvMapEllipseRing;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapLinearSegment;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapFixedGraphic;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * Features of each geometry kind rendered into styled map graphics, drawn in a view.
 */
public class IlvFeatureRenderingTest {

    /** Feature coordinates are radians; the manager is in degrees (x = lon, y = -lat). */
    static final IlvCoordinateTransformation TO_DEGREES = IlvCoordinateTransformation
        .CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                              IlvGeographicCoordinateSystem.WGS84);

    /**
     * Degrees in, radians out, in (longitude, latitude) order; for example, c(180, 0) is (π, 0).
     */
    static IlvCoordinate c(double lon, double lat) {
        return new IlvCoordinate(Math.toRadians(lon), Math.toRadians(lat));
    }

    static IlvMapFeature feature(IlvMapGeometry geometry) {
        IlvMapFeature f = new IlvMapFeature();
        f.setGeometry(geometry);
        return f;
    }

    /**
     * The four corners go in the order (x0,y0), (x1,y0), (x1,y1), (x0,y1), and the first corner is
     * not repeated at the end.
     */
    static IlvMapSegmentRing square(double x0, double y0, double x1, double y1) {
        IlvMapLineString s = new IlvMapLineString(c(x0, y0));
        s.lineTo(c(x1, y0));
        s.lineTo(c(x1, y1));
        s.lineTo(c(x0, y1));
        return new IlvMapSegmentRing(s);
    }

    /**
     * This inverts the transformer used in paint, with x = 10·lon and y = 200 − 10·lat. For
     * example, (2.5, 2.5) reads pixel (25, 175), and the int cast picks the pixel that contains
     * the point.
     */
    static Color pixel(BufferedImage image, double lon, double lat) {
        // The view shows 10 pixels per degree, latitude 20 at the top.
        return new Color(image.getRGB((int) (10 * lon), (int) (200 - 10 * lat)));
    }

    /** Paints a 200 x 200 view at 10 pixels per degree, latitude 20 at the top. */
    static BufferedImage paint(IlvManagerView view) {
        view.setSize(200, 200);
        // Manager y is −latitude, so latitude 20 maps to y = 10·(−20) + 200 = 0 and latitude 0
        // maps to 200, while longitude 0..20 spans x 0..200.
        view.setTransformer(new IlvTransformer(10, 0, 0, 10, 0, 200));
        // The image has no alpha channel, so getRGB values compare directly with opaque Color
        // constants, and the tests read white wherever nothing was drawn.
        BufferedImage drawn = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = drawn.createGraphics();
        view.paint(g);
        g.dispose();
        return drawn;
    }

    @Test
    public void rendersEachGeometryKindIntoAStyledMapGraphicDrawnInAView() throws Exception {
        // The default renderer hands each geometry kind to the sub-renderer set below. The
        // single-point and multi-point renderers share one point renderer, so both draw 3-pixel
        // orange squares.
        IlvDefaultFeatureRenderer renderer = new IlvDefaultFeatureRenderer();
        IlvMapPointRenderer points = new IlvMapPointRenderer();
        points.getPointRenderingStyle().setMarkerType(IlvMarker.IlvMarkerFilledSquare);
        points.getPointRenderingStyle().setMarkerSize(3);
        points.getPointRenderingStyle().setMarkerColor(Color.orange);
        renderer.setPointRenderer(points);
        IlvDefaultMultiPointRenderer multiPoints = new IlvDefaultMultiPointRenderer();
        multiPoints.setPointRenderer(points);
        renderer.setMultiPointRenderer(multiPoints);
        // The flag passed here is the one isGeodeticComputation reports in the last test, and here
        // it is off.
        IlvMapCurveRenderer curves = new IlvMapCurveRenderer(false);
        curves.getLineRenderingStyle().setForeground(Color.green);
        curves.getLineRenderingStyle().setLineWidth(3);
        renderer.setCurveRenderer(curves);
        // With false as the first flag, a polygon becomes an IlvMapGraphicPath.
        // keepsArcsInGeneralPaths passes true and gets an IlvMapGeneralPath instead.
        IlvMapAreaRenderer areas = new IlvMapAreaRenderer(false, false);
        areas.getAreaRenderingStyle().setFillColor(Color.red);
        renderer.setAreaRenderer(areas);
        renderer.setTextRenderer(new IlvMapTextRenderer());

        // The outer ring spans 1..9 and the hole spans 4..6, which gives the two paths checked
        // below and the white pixel at (5, 5).
        IlvMapPolygon polygon = new IlvMapPolygon(square(1, 1, 9, 9));
        polygon.addInteriorRing(square(4, 4, 6, 6));
        // One member is a bare ring and the other a polygon; both are filled red, and the gap at
        // longitude 14 stays white.
        IlvMapMultiArea multiArea = new IlvMapMultiArea();
        multiArea.addArea(square(11, 1, 13, 3));
        multiArea.addArea(new IlvMapPolygon(square(15, 1, 17, 3)));
        IlvMapLineString line = new IlvMapLineString(c(1, 12));
        line.lineTo(c(9, 12));
        // A half circle over (13, 12), then a straight segment.
        IlvMapCurveString curve = new IlvMapCurveString();
        // The arc passes through (11,12), (13,14) and (15,12), so its center is (13,12) and its
        // radius is 2 degrees.
        curve.joinSegment(new IlvMapArcSegment(c(11, 12), c(13, 14), c(15, 12)));
        curve.joinSegment(new IlvMapLinearSegment(c(15, 12), c(17, 12)));
        IlvMapMultiPoint multiPoint = new IlvMapMultiPoint();
        multiPoint.addPoint(c(8, 17));
        multiPoint.addPoint(c(10, 17));
        // The 2 x 2 solid yellow image is stretched over longitude and latitude 16..19, so (17.5,
        // 17.5) falls inside it.
        BufferedImage yellow = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = yellow.createGraphics();
        g2.setColor(Color.yellow);
        g2.fillRect(0, 0, 2, 2);
        g2.dispose();
        IlvMapImage image = new IlvMapImage();
        // The upper-left corner is the north-west one (latitude 19) and the lower-right corner is
        // the south-east one (latitude 16).
        image.upperLeftCorner = c(16, 19);
        image.lowerRightCorner = c(19, 16);
        image.setImage(yellow);

        // The two arrays run in parallel: kinds[i] is the exact class expected for geometries[i].
        // The getClass comparison rejects subclasses.
        IlvMapGeometry[] geometries = {polygon, multiArea, line, curve,
                                       new IlvMapPoint(c(5, 17)), multiPoint,
                                       new IlvMapText(c(13, 17), "Map"), image};
        Class[] kinds = {IlvMapGraphicPath.class, IlvMapGraphicSet.class, IlvMapPolyline.class,
                         IlvMapPolyline.class, IlvMapMarker.class, IlvMapGraphicSet.class,
                         IlvMapFixedGraphic.class, IlvIcon.class};
        IlvGraphic[] graphics = new IlvGraphic[geometries.length];
        IlvManager manager = new IlvManager();
        for (int i = 0; i < geometries.length; i++) {
            graphics[i] = renderer.makeGraphic(feature(geometries[i]), TO_DEGREES);
            assertEquals(kinds[i], graphics[i].getClass());
            manager.addObject(graphics[i], false);
        }
        // The graphics carry map styles made from the rendering styles.
        IlvGraphicPathStyle areaStyle = (IlvGraphicPathStyle)
            ((IlvMapGraphicPath) graphics[0]).getStyle();
        // The area rendering style's fill color becomes the background of the path style, and
        // filling is turned on.
        assertEquals(Color.red, areaStyle.getBackground());
        assertTrue(areaStyle.isFilling());
        assertEquals(2, ((IlvMapGraphicPath) graphics[0]).getPaths().length);
        IlvPolylineStyle lineStyle = (IlvPolylineStyle) ((IlvMapPolyline) graphics[3]).getStyle();
        assertEquals(Color.green, lineStyle.getForeground());
        assertEquals(3, lineStyle.getLineWidth(), 0);
        // The arc is drawn through points taken every 5 degrees of it.
        assertEquals(36 + 2, ((IlvMapPolyline) graphics[3]).getPointsCardinal());
        // The multi-area and the multi-point each give a set holding one graphic per member.
        assertEquals(2, ((IlvGraphicSet) graphics[1]).getCardinal());
        assertEquals(2, ((IlvGraphicSet) graphics[5]).getCardinal());

        IlvManagerView view = new IlvManagerView(manager);
        BufferedImage drawn = paint(view);
        // Each probe sits well inside a shape or a gap, away from the edges. For example, (2.5,
        // 2.5) is inside the outer ring but outside the hole.
        assertEquals(Color.red, pixel(drawn, 2.5, 2.5));
        assertEquals(Color.white, pixel(drawn, 5, 5)); // the hole
        assertEquals(Color.red, pixel(drawn, 12, 2));
        assertEquals(Color.red, pixel(drawn, 16, 2));
        assertEquals(Color.white, pixel(drawn, 14, 2));
        assertEquals(Color.green, pixel(drawn, 5, 12));
        assertEquals(Color.green, pixel(drawn, 13, 14)); // top of the arc
        // (13, 12.5) lies inside the half circle, just under its top, and stays white because only
        // the stroke is drawn.
        assertEquals(Color.white, pixel(drawn, 13, 12.5));
        assertEquals(Color.orange, pixel(drawn, 5, 17));
        assertEquals(Color.orange, pixel(drawn, 8, 17));
        assertEquals(Color.orange, pixel(drawn, 10, 17));
        assertEquals(Color.yellow, pixel(drawn, 17.5, 17.5));
        // The text is drawn in black around (13, 17).
        IlvRect box = graphics[6].boundingBox(view.getTransformer());
        assertTrue(box.contains(130, 30));
        int dark = 0;
        // This counts pixels in the box whose red channel is below 128. The white background and
        // orange markers have red 255, so only dark pixels count.
        for (int x = (int) box.x; x < box.x + box.width; x++) {
            for (int y = (int) box.y; y < box.y + box.height; y++) {
                dark += new Color(drawn.getRGB(x, y)).getRed() < 128 ? 1 : 0;
            }
        }
        // More than 5 dark pixels shows that text was drawn; the glyph shapes are not checked.
        assertTrue(dark > 5);
    }

    @Test
    public void zoomsTheLineWidthOnlyWhenAsked() throws Exception {
        IlvMapLineString line = new IlvMapLineString(c(1, 10));
        line.lineTo(c(19, 10));
        // The band spans latitude 5..15 across longitude 1..19, so column x = 100 (longitude 10)
        // meets its outline at latitudes 15 and 5.
        IlvMapPolygon band = new IlvMapPolygon(square(1, 5, 19, 15));
        // One style object is shared by all four renderers, so the setLineWidthZoomed call in the
        // loop changes all of them at once.
        IlvMapLineRenderingStyle style = new IlvMapLineRenderingStyle();
        style.setLineWidth(2);
        // Index 0 is the default renderer and index 1 the map renderer; both must give the same
        // widths.
        IlvDefaultCurveRenderer[] curves = {new IlvDefaultCurveRenderer(),
                                            new IlvMapCurveRenderer(false)};
        IlvDefaultAreaRenderer[] areas = {new IlvDefaultAreaRenderer(),
                                          new IlvMapAreaRenderer(false, false)};
        for (int i = 0; i < 2; i++) {
            curves[i].setLineRenderingStyle(style);
            // Area renderers take the line style through their area style, and it is used for the
            // outline.
            areas[i].getAreaRenderingStyle().setLineRenderingStyle(style);
        }
        for (boolean zoomed : new boolean[] {false, true}) {
            style.setLineWidthZoomed(zoomed);
            for (IlvFeatureRenderer renderer :
                     new IlvFeatureRenderer[] {curves[0], curves[1], areas[0], areas[1]}) {
                IlvManager manager = new IlvManager();
                // Area renderers draw the band and curve renderers draw the line, since each is
                // asked to render its own geometry kind.
                boolean area = renderer instanceof IlvDefaultAreaRenderer;
                IlvMapFeature f = feature(area ? band : line);
                manager.addObject(renderer.makeGraphic(f, TO_DEGREES), false);
                BufferedImage drawn = paint(new IlvManagerView(manager));
                // Width 2 at zoom 10: 20 pixels across when zoomed, 2 otherwise; the band's
                // outline crosses the middle column twice.
                int width = 0;
                for (int y = 0; y < 200; y++) {
                    // Only exact black pixels are counted. For example, width 2 zoomed gives 2·10
                    // = 20 pixels per crossing, which is 40 for the band.
                    width += drawn.getRGB(100, y) == Color.black.getRGB() ? 1 : 0;
                }
                // The message is the renderer's class name, which shows which of the four
                // renderers failed.
                assertEquals(renderer.getClass().getSimpleName(),
                             (zoomed ? 20 : 2) * (area ? 2 : 1), width);
            }
        }
    }

    @Test
    public void keepsArcsInGeneralPaths() throws Exception {
        // A disc of radius 2 degrees around (10, 10), in an area renderer using general paths.
        IlvMapEllipseRing disc = new IlvMapEllipseRing(new IlvMapEllipse(c(8, 8), c(12, 12), 0, 0));
        // The first flag set to true asks for general paths, which can keep the arcs.
        IlvGraphic g = new IlvMapAreaRenderer(true, false)
            .makeGraphic(feature(new IlvMapPolygon(disc)), TO_DEGREES);
        Rectangle2D bounds = ((IlvMapGeneralPath) g).getShape().getBounds2D();
        assertEquals(8, bounds.getMinX(), 1e-4);
        // Manager y is −latitude, so latitudes 8..12 become y −12..−8.
        assertEquals(-12, bounds.getMinY(), 1e-4);
        assertEquals(4, bounds.getWidth(), 1e-4);
        // A true circle: (10 + 2 cos 45, -10 - 2 sin 45) is on it, 1e-3 outside is not.
        double d = 2 * Math.sqrt(0.5);
        assertTrue(((IlvMapGeneralPath) g).getShape().contains(10 + d - 1e-3, -10 - d + 1e-3));
        assertTrue(!((IlvMapGeneralPath) g).getShape().contains(10 + d + 1e-3, -10 - d - 1e-3));
        // Without arcs, the rings make a graphic path.
        g = new IlvMapAreaRenderer(true, false).makeGraphic(feature(square(0, 0, 1, 1)), null);
        assertEquals(IlvMapGraphicPath.class, g.getClass());
    }

    @Test
    public void rendersCollectionsRejectsOtherGeometriesAndIsSaved() throws Exception {
        IlvDefaultFeatureRenderer renderer = new IlvDefaultFeatureRenderer();
        // The collection mixes a point and a ring, and each member goes to its own sub-renderer.
        IlvMapGeometryCollection collection = new IlvMapGeometryCollection();
        collection.addGeometry(new IlvMapPoint(c(1, 1)));
        collection.addGeometry(square(0, 0, 1, 1));
        IlvMapFeature f = feature(collection);
        // With the default sub-renderers, the point becomes exactly an IlvMarker, and it is first
        // in the set, following collection order.
        IlvGraphicSet set = (IlvGraphicSet) renderer.makeGraphic(f, null);
        assertEquals(IlvMarker.class, set.getObject(0).getClass());
        // Rendering leaves the feature holding the very same collection object.
        assertTrue(f.getGeometry() == collection);
        try {
            // A point renderer refuses a ring by throwing IlvMapRenderException; if nothing is
            // thrown, fail() runs.
            new IlvDefaultPointRenderer().makeGraphic(feature(square(0, 0, 1, 1)), null);
            fail();
        } catch (IlvMapRenderException e) {
        }
        try {
            // An anonymous geometry type that none of the sub-renderers handles must be rejected
            // as well.
            renderer.makeGraphic(feature(new IlvMapGeometry() {
                public Rectangle2D getBounds(Rectangle2D r) {
                    return r;
                }
            }), null);
            fail();
        } catch (IlvMapRenderException e) {
        }
        // Saved and read back, the renderer keeps its curve renderer and style.
        IlvMapCurveRenderer curves = new IlvMapCurveRenderer(true);
        curves.getLineRenderingStyle().setForeground(Color.blue);
        renderer.setCurveRenderer(curves);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        // The renderer is written under the name "r" and read back by that same name.
        out.write("r", renderer);
        // The flush comes before toByteArray so that all written data is in the bytes that are
        // read back.
        out.flush();
        IlvDefaultFeatureRenderer read = (IlvDefaultFeatureRenderer) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("r");
        IlvMapCurveRenderer readCurves = (IlvMapCurveRenderer) read.getCurveRenderer();
        assertTrue(readCurves.isGeodeticComputation());
        assertEquals(Color.blue, readCurves.getLineRenderingStyle().getForeground());
    }
}
