package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reads the links between complete chains and polygons (record type I) of a TIGER/Line data
 * set and builds the polygons from the lines of their chains. A data set without this file
 * has no polygons.
 */
class IlvTigerRTIPolygonReader extends IlvTigerRecordFile {
    /**
     * For each polygon key, the ids of its boundary chains.
     */
    private final Hashtable<String, List<Integer>> boundaries =
        new Hashtable<String, List<Integer>>();

    IlvTigerRTIPolygonReader(String fileName) throws IOException {
        this(toURL(fileName));
    }

    IlvTigerRTIPolygonReader(URL url) throws IOException {
        // Unlike the type 8 and 9 readers, this one passes to the caller a read failure that
        // happens after the file is opened.
        readRecords(url, 'I');
    }

    @Override
    void add(IlvFeatureAttributeProperty record) {
        Integer tlid = IlvIntegerAttribute.IntValue(record, "TLID");
        // A side whose polygon id field is absent gets no key, so the chain is counted only for
        // the other side.
        String left = record.getAttribute("POLYIDL") == null ? null
            : polygonKey(record, "CENIDL", "POLYIDL");
        String right = record.getAttribute("POLYIDR") == null ? null
            : polygonKey(record, "CENIDR", "POLYIDR");
        // a chain with the same polygon on both sides lies inside it
        if (left != null && !left.equals(right)) {
            addChain(left, tlid);
        }
        // The equals tests also handle a null partner. With left "A:1" and right null, only left
        // gets the chain. With both "A:1", neither does.
        if (right != null && !right.equals(left)) {
            addChain(right, tlid);
        }
    }

    private void addChain(String polygon, Integer tlid) {
        // The chain list of a polygon is created on its first chain. A list is never stored empty,
        // so every polygon in the table has at least one chain.
        List<Integer> l = boundaries.get(polygon);
        if (l == null) {
            boundaries.put(polygon, l = new ArrayList<Integer>());
        }
        l.add(tlid);
    }

    /**
     * Builds one feature with an {@link IlvMapPolygon} for each polygon whose boundary chains
     * are all known: their lines are joined end to end into rings, the largest ring is the
     * exterior one and the others are holes.
     * @param lines The chain lines by chain id.
     * @return The features by polygon key (census file id and polygon id).
     */
    Hashtable buildAreas(Hashtable lines) {
        Hashtable<String, IlvMapFeature> areas = new Hashtable<String, IlvMapFeature>();
        polygons:
        for (Map.Entry<String, List<Integer>> e : boundaries.entrySet()) {
            List<IlvMapLineString> chains = new ArrayList<IlvMapLineString>();
            for (Integer tlid : e.getValue()) {
                IlvMapLineString l = (IlvMapLineString) lines.get(tlid);
                // A polygon with even one chain missing from the lines table is skipped entirely,
                // not built from a partial boundary.
                if (l == null) {
                    continue polygons;
                }
                chains.add(l);
            }
            List<IlvMapLineString> rings = new ArrayList<IlvMapLineString>();
            // Each makeRing call removes at least one chain from the list, so this loop ends.
            // Chains that do not connect form separate rings.
            while (!chains.isEmpty()) {
                rings.add(makeRing(chains));
            }
            int outer = 0;
            for (int i = 1; i < rings.size(); i++) {
                // The largest enclosed area wins. Ties keep the earlier ring, so with one ring,
                // index 0 is the exterior.
                if (area(rings.get(i)) > area(rings.get(outer))) {
                    outer = i;
                }
            }
            IlvMapPolygon polygon =
                new IlvMapPolygon(new IlvMapSegmentRing(rings.remove(outer)));
            for (IlvMapLineString hole : rings) {
                polygon.addInteriorRing(new IlvMapSegmentRing(hole));
            }
            IlvMapFeature feature = new IlvMapFeature();
            feature.setGeometry(polygon);
            areas.put(e.getKey(), feature);
        }
        return areas;
    }

    /**
     * Takes chains from the list, joining each to the end of the ring, until the ring is
     * closed or no chain fits; an open ring is closed by a straight line.
     */
    private static IlvMapLineString makeRing(List<IlvMapLineString> chains) {
        IlvMapLineString ring = new IlvMapLineString();
        append(ring, chains.remove(0), false);
        boolean joined = true;
        // The loop stops when the ring closes or when a full pass finds no chain touching the
        // ring's end. Points match only when both coordinates are exactly equal. For example, a
        // ring ending at (1,0) takes a chain (1,1)→(1,0) reversed.
        while (joined && !same(ring.getStartPoint(), ring.getEndPoint())) {
            joined = false;
            for (int i = 0; i < chains.size() && !joined; i++) {
                IlvMapLineString c = chains.get(i);
                boolean forward = same(c.getStartPoint(), ring.getEndPoint());
                if (forward || same(c.getEndPoint(), ring.getEndPoint())) {
                    append(ring, chains.remove(i), !forward);
                    joined = true;
                }
            }
        }
        if (!same(ring.getStartPoint(), ring.getEndPoint())) {
            // A ring left open, because its chains did not link up, is closed by a segment back to
            // its start so that area gets a closed ring.
            ring.lineTo(ring.getStartPoint());
        }
        return ring;
    }

    /**
     * Appends the points of a chain, without its first one when the ring is not empty.
     */
    private static void append(IlvMapLineString ring, IlvMapLineString chain, boolean reverse) {
        int n = chain.getPointCount();
        // Starting at index 1 drops the chain's first point, which equals the ring's end. When
        // reversed, index n-1-i walks the chain backwards. For example, with n=2 only point 0 is
        // added.
        for (int i = ring.getPointCount() == 0 ? 0 : 1; i < n; i++) {
            ring.addPoint(chain.getPoint(reverse ? n - 1 - i : i));
        }
    }

    private static boolean same(IlvCoordinate a, IlvCoordinate b) {
        return a.x == b.x && a.y == b.y;
    }

    /**
     * Returns the area enclosed by a closed ring (shoelace formula).
     */
    private static double area(IlvMapLineString ring) {
        double s = 0;
        // This assumes the last point repeats the first, which makeRing ensures. For example, the
        // square (0,0),(1,0),(1,1),(0,1),(0,0) sums to 2, giving an area of 1.
        for (int i = 1; i < ring.getPointCount(); i++) {
            IlvCoordinate p = ring.getPoint(i - 1), q = ring.getPoint(i);
            s += p.x * q.y - q.x * p.y;
        }
        return Math.abs(s) / 2;
    }
}
