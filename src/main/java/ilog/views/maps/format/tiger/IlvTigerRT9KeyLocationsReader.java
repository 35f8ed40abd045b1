/*
 * Loads the type 9 records of a TIGER/Line data set into a table from polygon key to the whole
 * parsed record. The constructor fills the table once through the base class's record loop, and
 * getProperties only reads it afterwards. Keys follow polygonKey, as for the polygon areas.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

/**
 * Reads the polygon location keys (record type 9) of a TIGER/Line data set: the key
 * geographic locations (named places such as schools or airports) that are polygons.
 */
class IlvTigerRT9KeyLocationsReader extends IlvTigerRecordFile {
    private final Hashtable<String, IlvFeatureAttributeProperty> locations =
        new Hashtable<String, IlvFeatureAttributeProperty>();

    IlvTigerRT9KeyLocationsReader(String fileName) {
        this(toURL(fileName));
    }

    IlvTigerRT9KeyLocationsReader(URL url) {
        try {
            // If reading fails partway, the failure ends here and is not reported to the caller.
            readRecords(url, '9');
        } catch (IOException e) {
            // the locations read so far are kept
        }
    }

    @Override
    void add(IlvFeatureAttributeProperty record) {
        // The whole record is kept, not one field, so callers can read any of its attributes. A
        // later record with the same key replaces an earlier one.
        locations.put(polygonKey(record, "CENID", "POLYID"), record);
    }

    /**
     * Returns the record of the key location of a polygon, or <code>null</code>.
     * @param polygon The polygon key, as in the areas of {@link IlvTigerRTIPolygonReader}.
     */
    IlvFeatureAttributeProperty getProperties(String polygon) {
        return locations.get(polygon);
    }
}
