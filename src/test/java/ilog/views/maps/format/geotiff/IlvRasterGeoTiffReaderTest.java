/*
 * Tests the raster GeoTIFF reader and the GeoTIFF image reader on one tiny file that writeGeoTiff
 * builds byte by byte: a little-endian TIFF holding a single 4x4 eight-bit grey strip, plus pixel
 * scale, tiepoint and GeoKey data. The tests read the corners and coordinate system back and check
 * that a tiepoint on another row gives the same placement. They also check that reload keeps the
 * added file, and that both readers paint identical pixels through paint(). Every reader has
 * interactive projection input turned off before a map is added.
 */
package ilog.views.maps.format.geotiff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvRasterGeoTiffReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a 4x4 grey GeoTIFF whose upper left corner is at easting 500000, northing
     * 4982950.4 of a user-defined Transverse Mercator (central meridian 3 degrees, scale 0.9996,
     * false easting 500000: UTM zone 31 north), 1000 m per pixel.
     */
    static File writeGeoTiff(File f) throws Exception {
        // With the tiepoint on row 0, the given northing is the top edge itself.
        return writeGeoTiff(f, 0, 4982950.4);
    }

    /** The same GeoTIFF, its tiepoint taking raster row j to the given northing. */
    static File writeGeoTiff(File f, double j, double northing) throws Exception {
        short[] keys = { 1, 1, 0, 11,
                         1024, 0, 1, 1,   1025, 0, 1, 1,   2054, 0, 1, 9102,
                         3072, 0, 1, 32767,   3074, 0, 1, 32767,   3075, 0, 1, 1,
                         3076, 0, 1, 9001,
                         3080, (short) 34736, 1, 0,   3081, (short) 34736, 1, 1,
                         3082, (short) 34736, 1, 2,   3083, (short) 34736, 1, 3,
                         3092, (short) 34736, 1, 4 };
        double[] params = { 3, 0, 500000, 0, 0.9996 };
        double[] scale = { 1000, 1000, 0 };
        // Ties raster (0, j) to model (500000, northing); at 1000 m per pixel, the top edge
        // therefore lies at northing + 1000 * j.
        double[] tie = { 0, j, 0, 500000, northing, 0 };
        // The 8-byte header, the 2-byte entry count, 13 entries of 12 bytes and the 4-byte
        // next-directory offset put the pixel data at 8 + 2 + 156 + 4 = 170.
        int n = 13, data = 8 + 2 + n * 12 + 4;
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        // "II" and 42 form the little-endian TIFF header, and the first directory sits at offset
        // 8, right after it.
        b.put((byte) 'I').put((byte) 'I').putShort((short) 42).putInt(8).putShort((short) n);
        // The 16 pixel bytes end at 186. The scale (3 doubles, 24 bytes) starts there, the
        // tiepoint (6 doubles, 48 bytes) at 210, the 52 key shorts at 258, and the double
        // parameters at 362.
        int extra = data + 16; // after the 16 pixels
        int[][] shortTags = { { 256, 4 }, { 257, 4 }, { 258, 8 }, { 259, 1 }, { 262, 1 } };
        // Each single short value fills the first two bytes of the four-byte value field, and the
        // rest is padded with zero.
        for (int[] t : shortTags)
            b.putShort((short) t[0]).putShort((short) 3).putInt(1).putShort((short) t[1]).putShort((short) 0);
        // Entries stay in ascending tag order as TIFF requires, and each offset written here must
        // match where the loops below put its data.
        b.putShort((short) 273).putShort((short) 4).putInt(1).putInt(data);
        b.putShort((short) 277).putShort((short) 3).putInt(1).putInt(1);
        b.putShort((short) 278).putShort((short) 3).putInt(1).putInt(4);
        b.putShort((short) 279).putShort((short) 4).putInt(1).putInt(16);
        b.putShort((short) 33550).putShort((short) 12).putInt(3).putInt(extra);
        b.putShort((short) 33922).putShort((short) 12).putInt(6).putInt(extra + 24);
        b.putShort((short) 34735).putShort((short) 3).putInt(keys.length).putInt(extra + 72);
        b.putShort((short) 34736).putShort((short) 12).putInt(params.length)
            .putInt(extra + 72 + keys.length * 2);
        // A zero next-directory offset ends the directory chain.
        b.putInt(0);
        // Pixel i gets grey i * 16 in row-major order, so pixel (x, y) holds (4y + x) * 16.
        for (int i = 0; i < 16; i++)
            b.put((byte) (i * 16));
        for (double d : scale) b.putDouble(d);
        for (double d : tie) b.putDouble(d);
        for (short s : keys) b.putShort(s);
        for (double d : params) b.putDouble(d);
        FileOutputStream out = new FileOutputStream(f);
        // Only the b.position() = 402 bytes written go to the file, not the whole 4096-byte
        // buffer.
        out.write(b.array(), 0, b.position());
        out.close();
        return f;
    }

    /** The coordinate system comes from the GeoKeys; UTM 31N (500000, 4982950.4) is 3E 45N. */
    @Test
    public void readsGeoTiffWithItsCoordinateSystem() throws Exception {
        File f = writeGeoTiff(tmp.newFile("utm31.tif"));
        IlvRasterGeoTiffReader reader = new IlvRasterGeoTiffReader();
        reader.setInteractiveProjectionInputEnabled(false);
        reader.addMap(f.getPath());

        assertTrue(reader.getCoordinateSystem() instanceof IlvProjectedCoordinateSystem);
        IlvMapFeature feature = reader.getNextFeature();
        IlvMapRasterGeometry g = (IlvMapRasterGeometry) feature.getGeometry();
        assertEquals(500000, g.upperLeftCorner.x, 1e-6);
        // Four rows of 1000 m put the bottom edge 4000 m below the top edge.
        assertEquals(4982950.4 - 4000, g.lowerRightCorner.y, 1e-6);
        IlvCoordinate c = new IlvCoordinate(g.upperLeftCorner.x, g.upperLeftCorner.y);
        // The transform into geographic coordinates yields radians, hence the toDegrees calls
        // below.
        IlvCoordinateTransformation.CreateTransformation(reader.getCoordinateSystem(),
                                                         IlvGeographicCoordinateSystem.KERNEL)
            .transform(c, c);
        assertEquals(3, Math.toDegrees(c.x), 1e-7);
        assertEquals(45, Math.toDegrees(c.y), 1e-7);
        // pixel (1, 2) has the grey value 2 * 4 + 1 = 9, times 16
        int rgb = g.loader.makeImage(0, 0, 4, 4, 1).getRGB(1, 2);
        // The image is grey, so the blue byte equals the grey value.
        assertEquals(144, rgb & 0xff);
    }

    /** A tiepoint on row 2, 2000 m south of the top edge, places the image as one on row 0. */
    @Test
    public void tiepointBelowTheTopRowKeepsTheUpperLeftCorner() throws Exception {
        File f = writeGeoTiff(tmp.newFile("row2.tif"), 2, 4982950.4 - 2000);
        IlvRasterGeoTiffReader reader = new IlvRasterGeoTiffReader();
        reader.setInteractiveProjectionInputEnabled(false);
        reader.addMap(f.getPath());
        IlvMapRasterGeometry g = (IlvMapRasterGeometry) reader.getNextFeature().getGeometry();
        // The tiepoint on row 2 at northing - 2000, plus 2 * 1000 m, gives back the top edge at
        // 4982950.4.
        assertEquals(4982950.4, g.upperLeftCorner.y, 1e-6);
    }

    /** reload() reads again the maps given to addMap. */
    @Test
    public void reloadKeepsTheMapsAdded() throws Exception {
        IlvRasterGeoTiffReader reader = new IlvRasterGeoTiffReader();
        reader.setInteractiveProjectionInputEnabled(false);
        reader.addMap(writeGeoTiff(tmp.newFile("a.tif")).getPath());
        // After reload, the single file added before must still give exactly one image.
        reader.reload(null);
        assertEquals(1, reader.getImageCount());
    }

    /** A view of 60 x 60 showing b 40 wide from (10, 10). */
    private static BufferedImage paint(IlvManager manager, IlvRect b) {
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(60, 60);
        // s scales b's width to 40 pixels, and the translation maps (b.x, b.y) to (10, 10),
        // leaving a 10-pixel margin in the 60-pixel view; the height uses the same scale.
        double s = 40 / b.width;
        view.setTransformer(new IlvTransformer(s, 0, 0, s, 10 - s * b.x, 10 - s * b.y));
        BufferedImage im = new BufferedImage(60, 60, BufferedImage.TYPE_INT_RGB);
        // Painting into a BufferedImage yields pixels that can be compared directly.
        view.paint(im.getGraphics());
        return im;
    }

    /** The GeoTIFF reader's default image renderer draws the image as the raster reader does. */
    @Test
    public void geotiffReaderDrawsAsTheRasterReader() throws Exception {
        File f = writeGeoTiff(tmp.newFile("draw.tif"));
        IlvGeotiffReader reader = new IlvGeotiffReader(f.getPath());
        reader.setInteractiveProjectionInputEnabled(false);
        IlvManager image = new IlvManager();
        new IlvMapLoader(image).load(reader);
        IlvRasterGeoTiffReader raster = new IlvRasterGeoTiffReader();
        raster.setInteractiveProjectionInputEnabled(false);
        raster.addMap(f.getPath());
        IlvManager rasters = new IlvManager();
        new IlvMapLoader(rasters).load(raster);
        // Both managers are painted with the raster reader's bounding box, so both share one
        // transformer and any difference in placement shows up in the pixel comparison.
        IlvRect b = rasters.computeBBox(null);
        BufferedImage expected = paint(rasters, b), drawn = paint(image, b);
        // Every pixel must match exactly, including the margin around the image.
        for (int y = 0; y < 60; y++)
            for (int x = 0; x < 60; x++)
                assertEquals(expected.getRGB(x, y), drawn.getRGB(x, y));
    }
}
