/*
 * Parses a GTOPO30 header into the grid size, the sample format and the georeferencing that the
 * elevation readers need. Both constructors do all the work at once. They wrap their source in a
 * reader and call read, which fills the fields line by line, closes the input and then rejects a
 * header without a positive row and column count. Fields not named in the file keep their initial
 * values, so once construction succeeds the getters always return a usable value.
 */
package ilog.views.maps.format.dem;

import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Reads the <code>.hdr</code> header of a GTOPO30 elevation file: lines of
 * a keyword and a value (BYTEORDER, NROWS, NCOLS, NBITS, NODATA, ULXMAP,
 * ULYMAP, XDIM, YDIM); other keywords are ignored.
 */
class IlvGTopo30HeaderReader {
    /**
     * These initial values stand in for keywords absent from the header: big-endian order, 16-bit
     * samples, a no-data value of -9999 and a cell size of 1 in both directions.
     */
    private String byteOrder = "M";
    private int nRows;
    private int nCols;
    private int nBits = 16;
    private int noData = -9999;
    private double ulxMap;
    private double ulyMap;
    private double xDim = 1;
    private double yDim = 1;

    IlvGTopo30HeaderReader(String fileName) throws IOException {
        read(new FileReader(fileName));
    }

    IlvGTopo30HeaderReader(URL url) throws IOException {
        // The URL stream is decoded as ISO-8859-1, so each byte becomes one character.
        read(new InputStreamReader(IlvURLUtil.openStream(url), "ISO-8859-1"));
    }

    private void read(Reader r) throws IOException {
        BufferedReader in = new BufferedReader(r);
        try {
            String line;
            while ((line = in.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line);
                // Blank lines and one-word lines are skipped, and tokens past the second are
                // ignored, so "NROWS 6000 extra" still sets 6000 rows.
                if (st.countTokens() < 2) {
                    continue;
                }
                // Keywords match in any case, and a keyword given twice keeps its last value.
                String key = st.nextToken().toUpperCase(Locale.ENGLISH);
                String value = st.nextToken();
                try {
                    if (key.equals("BYTEORDER")) {
                        byteOrder = value.toUpperCase(Locale.ENGLISH);
                    } else if (key.equals("NROWS")) {
                        nRows = Integer.parseInt(value);
                    } else if (key.equals("NCOLS")) {
                        nCols = Integer.parseInt(value);
                    } else if (key.equals("NBITS")) {
                        nBits = Integer.parseInt(value);
                    } else if (key.equals("NODATA")) {
                        // The value is parsed as a double and truncated, so "-9999.0" is accepted
                        // and gives -9999.
                        noData = (int) Double.parseDouble(value);
                    } else if (key.equals("ULXMAP")) {
                        ulxMap = Double.parseDouble(value);
                    } else if (key.equals("ULYMAP")) {
                        ulyMap = Double.parseDouble(value);
                    } else if (key.equals("XDIM")) {
                        xDim = Double.parseDouble(value);
                    } else if (key.equals("YDIM")) {
                        yDim = Double.parseDouble(value);
                    }
                } catch (NumberFormatException e) {
                    // Any unparsable number fails the whole header, and the message carries the
                    // offending line.
                    throw new IOException("bad header value: " + line);
                }
            }
        } finally {
            in.close();
        }
        // This check runs after the input is closed, so failing here leaves no stream open.
        if (nRows <= 0 || nCols <= 0) {
            throw new IOException("NROWS and NCOLS missing in header");
        }
    }

    /** "M" (big-endian, Motorola) or "I" (little-endian, Intel). */
    String getByteOrder() { return byteOrder; }
    int getNRows() { return nRows; }
    int getNCols() { return nCols; }
    int getNBits() { return nBits; }
    int getNoData() { return noData; }
    /** Longitude of the center of the upper left cell. */
    double getULXMap() { return ulxMap; }
    /** Latitude of the center of the upper left cell. */
    double getULYMap() { return ulyMap; }
    double getXDim() { return xDim; }
    double getYDim() { return yDim; }
}
