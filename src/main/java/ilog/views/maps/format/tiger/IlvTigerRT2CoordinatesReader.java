/*
 * Reads every type 2 record of a data set when constructed, via readRecords, which hands each
 * parsed record to add. add groups the records by chain id and orders them by sequence number.
 * makeGeometry then joins a type 1 chain's start point, the shape points of its type 2 records in
 * order, and its end point into one line.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.geometry.IlvMapLineString;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Reads the shape points (record type 2) of the complete chains of a TIGER/Line data set
 * and makes the geometry of a chain. A data set without this file has chains without shape
 * points.
 */
class IlvTigerRT2CoordinatesReader extends IlvTigerRecordFile {
    /**
     * For each chain id, its shape records by sequence number.
     */
    private final Hashtable<Integer, TreeMap<Integer, IlvFeatureAttributeProperty>> shapes =
        new Hashtable<Integer, TreeMap<Integer, IlvFeatureAttributeProperty>>();

    IlvTigerRT2CoordinatesReader(String fileName) throws IOException {
        this(toURL(fileName));
    }

    IlvTigerRT2CoordinatesReader(URL url) throws IOException {
        // Every record is loaded here, before any geometry is asked for.
        readRecords(url, '2');
    }

    @Override
    void add(IlvFeatureAttributeProperty record) {
        // TLID and RTSQ are the integer fields of the type 2 layout.
        Integer tlid = IlvIntegerAttribute.IntValue(record, "TLID");
        TreeMap<Integer, IlvFeatureAttributeProperty> m = shapes.get(tlid);
        if (m == null) {
            // The first record of a chain creates its map.
            shapes.put(tlid, m = new TreeMap<Integer, IlvFeatureAttributeProperty>());
        }
        // A TreeMap keeps ascending RTSQ order even when records arrive out of order; a repeated
        // RTSQ replaces the earlier record.
        m.put(IlvIntegerAttribute.IntValue(record, "RTSQ"), record);
    }

    /**
     * Returns the line of a complete chain, in degrees: its start point, its shape points in
     * sequence, and its end point.
     * @param chain The basic data record (type 1) of the chain.
     */
    IlvMapLineString makeGeometry(IlvFeatureAttributeProperty chain) {
        // The line starts at the chain's from point.
        IlvMapLineString line = new IlvMapLineString(
            new IlvCoordinate(IlvDoubleAttribute.DoubleValue(chain, "FRLONG"),
                              IlvDoubleAttribute.DoubleValue(chain, "FRLAT")));
        TreeMap<Integer, IlvFeatureAttributeProperty> m =
            shapes.get(IlvIntegerAttribute.IntValue(chain, "TLID"));
        // A chain with no type 2 records becomes a two-point line from its from point to its to
        // point.
        if (m != null) {
            for (IlvFeatureAttributeProperty p : m.values()) {
                // Each record holds at most ten points, LONG1/LAT1 to LONG10/LAT10.
                for (int i = 1; i <= 10; i++) {
                    double lon = IlvDoubleAttribute.DoubleValue(p, "LONG" + i);
                    double lat = IlvDoubleAttribute.DoubleValue(p, "LAT" + i);
                    // unused points are blank or zero
                    if (Double.isNaN(lon) || Double.isNaN(lat) || (lon == 0 && lat == 0)) {
                        // Stops only this record; the next record, in sequence, still adds its
                        // points. For example, a record with 4 points followed by zeros adds 4
                        // points.
                        break;
                    }
                    line.lineTo(new IlvCoordinate(lon, lat));
                }
            }
        }
        // The line always ends at the chain's to point.
        line.lineTo(new IlvCoordinate(IlvDoubleAttribute.DoubleValue(chain, "TOLONG"),
                                      IlvDoubleAttribute.DoubleValue(chain, "TOLAT")));
        return line;
    }
}
