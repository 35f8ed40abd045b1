/*
 * Streams the type 1 lines of one data set. hasNext reads ahead to the next line that passes the
 * optional class filter and holds it; next promotes it to the current line; read parses the
 * current line. The constructor taking a file name opens the file lazily, while the URL
 * constructor opens it immediately. close releases the reader.
 */
package ilog.views.maps.format.tiger;

import ilog.views.maps.IlvFeatureAttributeProperty;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.util.NoSuchElementException;

/**
 * Reads, one after the other, the basic data records (record type 1) of the complete chains
 * of a TIGER/Line data set, optionally only those of a feature class.
 */
class IlvTigerRT1BasicDataReader {
    /**
     * The 0-based column of the CFCC in a type 1 record.
     */
    private static final int CFCC_COLUMN = 55;
    /**
     * Kept so the file can be opened lazily, and opened again after close.
     */
    private final URL url;
    private BufferedReader in;
    /**
     * The line found by hasNext and not yet taken by next; while it is set, hasNext reads nothing
     * more.
     */
    private String next;
    /**
     * The line taken by the last next(), which read parses.
     */
    private String current;
    /**
     * The CFCC prefix to match, or null to keep every line.
     */
    private String code;

    /**
     * Creates a reader; the file is opened by the first {@link #hasNext}.
     */
    IlvTigerRT1BasicDataReader(String fileName) {
        // The file is not opened here, so a missing file shows up only at the first hasNext.
        url = IlvTigerRecordFile.toURL(fileName);
    }

    IlvTigerRT1BasicDataReader(URL url) throws IOException {
        this.url = url;
        in = IlvTigerReader.openRecordReader(url, '1');
    }

    /**
     * Keeps only the records whose CFCC starts with the code of the class; <code>null</code>
     * keeps all.
     */
    void setFeatureClassFilter(IlvTigerFeatureClass fClass) {
        code = fClass == null ? null : fClass.getCode();
    }

    /**
     * Tells whether a record is left.
     */
    boolean hasNext() throws IOException {
        // After close, a later hasNext opens the file again from its start.
        if (in == null) {
            in = IlvTigerReader.openRecordReader(url, '1');
        }
        // Skips blank lines and lines of other classes until one matches or the file ends.
        while (next == null) {
            String line = in.readLine();
            if (line == null) {
                return false;
            }
            // Matches at the CFCC's 0-based column 55 (columns 56 to 58 in the layout); for
            // example, code A4 keeps a line whose CFCC is A41, and a line too short to hold the
            // code is skipped.
            if (line.length() > 0 && (code == null || line.startsWith(code, CFCC_COLUMN))) {
                next = line;
            }
        }
        return true;
    }

    /**
     * Moves to the next record.
     * @throws NoSuchElementException If no record is left.
     */
    void next() throws IOException {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Clearing next makes the following hasNext read ahead again.
        current = next;
        next = null;
    }

    /**
     * Returns the attributes of the current record.
     */
    IlvFeatureAttributeProperty read() {
        // Parses the line held by next(); calling read again parses the same line once more.
        return IlvTigerReader.parseRecord(current, '1');
    }

    void close() throws IOException {
        if (in != null) {
            // Setting in to null is what lets hasNext reopen the file.
            in.close();
            in = null;
        }
    }
}
