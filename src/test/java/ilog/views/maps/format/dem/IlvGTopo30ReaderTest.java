/*
 * Checks the GTOPO30 elevation reader on a 2 x 3 grid written into the temporary folder as a text
 * header and a 16-bit binary file. write produces both files for a given byte order and returns
 * the .dem path that addMap takes. assertElevations compares the first image's pixels with
 * ELEVATIONS, which both tests share for the big-endian and little-endian cases.
 */
package ilog.views.maps.format.dem;

import static org.junit.Assert.assertEquals;

import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvGTopo30ReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Six values, row 0 first; the -9999 matching NODATA and the negative -407 must both come back
     * unchanged.
     */
    private static final short[] ELEVATIONS = {100, 200, -9999, 300, -407, 500};

    /**
     * Writes w180n90.hdr and w180n90.dem: 2 rows of 3 cells of 30", with the upper left
     * cell of the GTOPO30 tile W180N90, as 16-bit values in the given byte order.
     */
    private String write(String byteOrder) throws Exception {
        String base = dir.getRoot() + File.separator + "w180n90.";
        FileWriter hdr = new FileWriter(base + "hdr");
        hdr.write("BYTEORDER      " + byteOrder + "\nLAYOUT         BIL\nNROWS          2\n"
                  + "NCOLS          3\nNBANDS         1\nNBITS          16\n"
                  + "BANDROWBYTES   6\nTOTALROWBYTES  6\nBANDGAPBYTES   0\n"
                  + "NODATA         -9999\nULXMAP         -179.995833333333\n"
                  + "ULYMAP         89.9958333333333\nXDIM           0.00833333333333\n"
                  + "YDIM           0.00833333333333\n");
        hdr.close();
        DataOutputStream dem = new DataOutputStream(new FileOutputStream(base + "dem"));
        for (short e : ELEVATIONS)
            dem.writeShort("M".equals(byteOrder) ? e : Short.reverseBytes(e));
        dem.close();
        return base + "dem";
    }

    private static void assertElevations(IlvGTopo30Reader reader) {
        IlvRasterMappedBuffer buffer = reader.getRasterMappedBuffer(0);
        for (int i = 0; i < ELEVATIONS.length; i++)
            assertEquals(ELEVATIONS[i], buffer.getIntPixel(i, 0));
    }

    @Test
    public void readsTheHeaderAndTheElevations() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(write("M"));
        IlvRasterProperties rp = reader.getRasterProperties(0);
        // ULXMAP and ULYMAP are cell centres: the tile starts at 180 W, 90 N
        assertEquals(-180, rp.getX(), 1e-9);
        assertEquals(90, rp.getY(), 1e-9);
        // Width is positive 3 cells and height negative 2 cells, because rows run from north to
        // south.
        assertEquals(3 * 0.00833333333333, rp.getWidth(), 1e-9);
        assertEquals(-2 * 0.00833333333333, rp.getHeight(), 1e-9);
        assertEquals(3, rp.getColumnPixelCount());
        assertEquals(2, rp.getLinePixelCount());
        assertElevations(reader);
        // the map added is loaded again
        reader.reload(null);
        assertEquals(1, reader.getImageCount());
        assertElevations(reader);
    }

    @Test
    public void intelByteOrderIsSwapped() throws Exception {
        IlvGTopo30Reader reader = new IlvGTopo30Reader();
        reader.addMap(write("I"));
        assertElevations(reader);
    }
}
