package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Reads the links between polygons and area landmarks (record type 8) of a TIGER/Line data
 * set.
 */
class IlvTigerRT8LandmarksReader extends IlvTigerRecordFile {
    private final Hashtable<String, Integer> lands = new Hashtable<String, Integer>();

    IlvTigerRT8LandmarksReader(String fileName) {
        this(toURL(fileName));
    }

    IlvTigerRT8LandmarksReader(URL url) {
        try {
            readRecords(url, '8');
        } catch (IOException e) {
            // the links read so far are kept
        }
    }

    @Override
    void add(IlvFeatureAttributeProperty record) {
        // When two records give the same polygon key, the later record's landmark id replaces the
        // earlier one.
        lands.put(polygonKey(record, "CENID", "POLYID"),
                  IlvIntegerAttribute.IntValue(record, "LAND"));
    }

    /**
     * Returns the landmark id of a polygon, or <code>null</code>.
     * @param polygon The polygon key, as in the areas of {@link IlvTigerRTIPolygonReader}.
     */
    Integer getLandId(String polygon) {
        return lands.get(polygon);
    }
}
