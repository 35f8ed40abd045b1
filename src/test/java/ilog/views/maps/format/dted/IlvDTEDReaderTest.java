/*
 * Checks the DTED readers on one synthetic cell, e005/n45.dt0, written into the temporary folder
 * by writeCell. The same file is read three ways: as a single raster feature, as a raster source
 * whose pixels load on demand, and as a layer over the folder that loads the one tile a view
 * shows. elevation gives every posting's expected value, so each assertion traces back to it.
 */
package ilog.views.maps.format.dted;

import static org.junit.Assert.assertEquals;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvDTEDReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Elevation of posting (column c from the west, row r from the south): 100c + 10r + 1, but -5 at the south-east. */
    private static int elevation(int c, int r) {
        // Values grow by 100 per column east and 10 per row north, so the north-east posting is
        // 100 * 4 + 10 * 4 + 1 = 441, the maximum, and the lone -5 is the minimum.
        return c == 4 && r == 0 ? -5 : 100 * c + 10 * r + 1;
    }

    /**
     * Writes e005/n45.dt0: a cell of 5 x 5 postings 900" (0.25 degree) apart from 5 E, 45 N, as
     * MIL-PRF-89020 lays it out: the 80-byte UHL, the DSI and ACC records, then one data record per
     * meridian: sentinel 0xAA, block count, longitude and latitude counts, the elevations from
     * south to north in signed magnitude, and the checksum.
     */
    private File writeCell() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("UHL1" + "0050000E" + "0450000N" + "9000" + "9000" + "  20" + "U  "
                   + "            " + "0005" + "0005" + "0" + pad("", 24)).getBytes("US-ASCII"));
        // Only tags padded to the records' fixed sizes, so the data records begin after 80 + 648 +
        // 2700 = 3428 bytes.
        out.write(pad("DSI", 648).getBytes("US-ASCII"));
        out.write(pad("ACC", 2700).getBytes("US-ASCII"));
        for (int c = 0; c < 5; c++) {
            // 8 header bytes, 5 elevations of 2 bytes, then the 4-byte checksum.
            byte[] rec = new byte[8 + 10 + 4];
            rec[0] = (byte) 0xAA;
            // The column index c goes in the low byte of the block count and of the longitude
            // count; the latitude count stays 0.
            rec[3] = (byte) c;
            rec[5] = (byte) c;
            for (int r = 0; r < 5; r++) {
                int e = elevation(c, r);
                // Signed magnitude: -5 becomes 0x8005, the top bit set over the absolute value.
                int v = e < 0 ? 0x8000 | -e : e;
                rec[8 + 2 * r] = (byte) (v >> 8);
                rec[9 + 2 * r] = (byte) v;
            }
            int sum = 0;
            // The checksum is the unsigned sum of the 18 bytes before it, stored big-endian.
            for (int i = 0; i < 18; i++)
                sum += rec[i] & 0xFF;
            rec[18] = (byte) (sum >> 24); rec[19] = (byte) (sum >> 16);
            rec[20] = (byte) (sum >> 8); rec[21] = (byte) sum;
            out.write(rec);
        }
        File f = new File(dir.getRoot(), "e005/n45.dt0");
        f.getParentFile().mkdirs();
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(out.toByteArray());
        fo.close();
        return f;
    }

    private static String pad(String s, int n) {
        // n must be at least s.length(), or the array size is negative and the constructor throws.
        char[] c = new char[n - s.length()];
        Arrays.fill(c, ' ');
        return s + new String(c);
    }

    @Test
    public void readsTheCellAsFeatureRasterAndTiles() throws Exception {
        File cell = writeCell();
        IlvDTEDReader reader = new IlvDTEDReader(cell.getPath());
        IlvMapRaster raster = (IlvMapRaster) reader.getNextFeature().getGeometry();
        assertEquals(-5, reader.getMinElevation());
        assertEquals(441, reader.getMaxElevation());
        // each posting is the centre of its pixel: the raster spans the cell plus half a spacing
        assertEquals(4.875, raster.getUpperLeftCorner().x, 1e-9);
        assertEquals(46.125, raster.getUpperLeftCorner().y, 1e-9);
        assertEquals(6.125, raster.getLowerRightCorner().x, 1e-9);
        assertEquals(44.875, raster.getLowerRightCorner().y, 1e-9);
        // 5 E 45 N is posting (0, 0), which holds 1; 6 E 45 N is the south-east -5; 6 E 46 N is
        // the north-east 441.
        assertEquals(1, raster.getValue(new IlvCoordinate(5, 45)));
        assertEquals(-5, raster.getValue(new IlvCoordinate(6, 45)));
        assertEquals(441, raster.getValue(new IlvCoordinate(6, 46)));
        reader.dispose();

        // the same cell as a raster source, loaded on first access, north-west pixel first
        IlvRasterDTEDReader source = new IlvRasterDTEDReader();
        source.addMap(cell.getPath());
        source.reload(null);
        assertEquals(1, source.getImageCount());
        IlvRasterProperties rp = source.getRasterProperties(0);
        assertEquals(4.875, rp.getX(), 1e-9);
        assertEquals(46.125, rp.getY(), 1e-9);
        IlvRasterMappedBuffer buffer = source.getRasterMappedBuffer(0);
        // Forces the on-demand load, so the pixels are present before they are read.
        buffer.callJITLoaderIfNecessary(rp, true);
        // North-west first: pixel 0 is column 0, row 4 from the south, 100 * 0 + 10 * 4 + 1 = 41.
        assertEquals(41, buffer.getIntPixel(0, 0));
        // Index 24 is the last of the 25 pixels in north-to-south, west-to-east order: the
        // south-east posting, -5.
        assertEquals(-5, buffer.getIntPixel(24, 0));

        // a tiled layer over the directory: a view on 5..6 E, 45..46 N loads the one-degree tile
        IlvManagerView view = new IlvManagerView(new IlvManager());
        view.setSize(100, 100);
        view.setTransformer(new IlvTransformer(100, 0, 0, 100, -500, 4600));
        IlvDTEDLayer layer = new IlvDTEDLayer(dir.getRoot().getPath(), 0);
        view.getManager().addLayer(layer, 0);
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(1, layer.getCardinal());
        IlvRect b = layer.getElements().nextElement().boundingBox();
        // The tile is the raster's bounds with y negated: 4.875, -46.125, and 1.25 degrees, 5
        // postings of 0.25, each way.
        assertEquals(new IlvRect(4.875f, -46.125f, 1.25f, 1.25f), b);
    }
}
