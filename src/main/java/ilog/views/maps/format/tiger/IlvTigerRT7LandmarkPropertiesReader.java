/*
 * Reads the type 7 records of a data set once, at construction, into a table keyed by landmark id.
 * A read error stops the reading but keeps the records already read. The ids can then be
 * enumerated, and each landmark's record looked up.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;

import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Reads the landmark features (record type 7) of a TIGER/Line data set, by landmark id.
 * Point landmarks have a location (<code>LALONG</code>, <code>LALAT</code>), area
 * landmarks none.
 */
class IlvTigerRT7LandmarkPropertiesReader extends IlvTigerRecordFile {
    /**
     * One record per LAND id.
     */
    private final Hashtable<Integer, IlvFeatureAttributeProperty> landmarks =
        new Hashtable<Integer, IlvFeatureAttributeProperty>();

    IlvTigerRT7LandmarkPropertiesReader(String fileName) {
        this(toURL(fileName));
    }

    IlvTigerRT7LandmarkPropertiesReader(URL url) {
        try {
            // A failing read leaves the map with what was read before the error, possibly nothing.
            readRecords(url, '7');
        } catch (IOException e) {
            // the landmarks read so far are kept
        }
    }

    @Override
    void add(IlvFeatureAttributeProperty record) {
        // A repeated LAND id replaces the earlier record.
        landmarks.put(IlvIntegerAttribute.IntValue(record, "LAND"), record);
    }

    /**
     * Returns the landmark ids.
     */
    Enumeration keys() {
        // Integer ids, in no defined order.
        return landmarks.keys();
    }

    /**
     * Returns the record of a landmark, or <code>null</code>.
     */
    IlvFeatureAttributeProperty getProperties(Integer land) {
        // Looks up by the Integer id, as keys() returns.
        return landmarks.get(land);
    }
}
