/*
 * Holds what the TIGER record readers share: turning a name into a URL, building polygon keys, and
 * a loop that feeds each parsed record of one file type to the subclass's add. Subclasses call
 * readRecords from their own constructors. Their table fields are initialized before that call, so
 * add can store into them.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the readers that load a whole record file of a TIGER/Line data set.
 */
abstract class IlvTigerRecordFile {
    /**
     * Returns the URL of a data set file given by a URL string or a file name.
     */
    static URL toURL(String fileName) {
        try {
            // A string that is not a URL is tried as a local file path instead.
            return new URL(fileName);
        } catch (MalformedURLException e) {
            try {
                return new File(fileName).toURI().toURL();
            } catch (MalformedURLException e2) {
                throw new IllegalArgumentException(fileName, e2);
            }
        }
    }

    /**
     * Returns the key of a polygon: its census file id and polygon id, in the given fields.
     */
    static String polygonKey(IlvFeatureAttributeProperty p, String cenid, String polyid) {
        // The key is the census file id, a colon, then the polygon id as an integer. All readers
        // must call this so their keys match.
        return IlvStringAttribute.StringValue(p, cenid) + ":"
            + IlvIntegerAttribute.IntValue(p, polyid);
    }

    /**
     * Passes each record of the file of the given type to {@link #add}. A data set without
     * this file has no such records.
     */
    final void readRecords(URL dataSet, char type) throws IOException {
        BufferedReader in;
        try {
            in = IlvTigerReader.openRecordReader(dataSet, type);
        } catch (IOException e) {
            // A file that cannot be opened is treated as absent, so no records are added and no
            // error is raised.
            return;
        }
        try {
            for (String line; (line = in.readLine()) != null; ) {
                // Empty lines are skipped. The finally block closes the reader even when parsing
                // or add throws.
                if (line.length() > 0) {
                    add(IlvTigerReader.parseRecord(line, type));
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Takes one record read by {@link #readRecords}.
     */
    abstract void add(IlvFeatureAttributeProperty record);
}
