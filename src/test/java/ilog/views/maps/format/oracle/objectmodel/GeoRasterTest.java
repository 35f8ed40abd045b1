/*
 * Stores GeoRasters by hand in SQL and reads them with IlvRasterSDOReader. The first test builds a
 * 3 x 4 raster in 2 x 2 blocks with a two-color map. It checks the block count, the coordinate
 * system, where the last block lies and the colors of its pixels. The second test stores a raster
 * data table that is a subquery, and no block may be read. The third saves a reader of an empty
 * table and reads it back. Each test connects to its own database name.
 */
package ilog.views.maps.format.oracle.objectmodel;

import static org.junit.Assert.assertEquals;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.format.oracle.IlvRasterSDOReader;
import ilog.views.maps.format.oracle.IlvSDOConnection;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.IlvRasterTileLoader;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;

import org.junit.Test;

public class GeoRasterTest {

    /** A GeoRaster of 3 x 4 cells (1 degree each, over 10..14 E, 40..43 N) in blocks of 2 x 2. */
    private static final String METADATA = "<georasterMetadata><rasterInfo>"
        + "<dimensionSize type=\"ROW\"><size>3</size></dimensionSize>"
        + "<dimensionSize type=\"COLUMN\"><size>4</size></dimensionSize>"
        + "<dimensionSize type=\"BAND\"><size>1</size></dimensionSize>"
        + "<blocking><type>REGULAR</type><rowBlockSize>2</rowBlockSize><columnBlockSize>2</columnBlockSize>"
        + "</blocking></rasterInfo><layerInfo><colorMap><colors>"
        + "<cell value=\"0\" blue=\"0\" red=\"255\" green=\"0\" alpha=\"255\"/>"
        + "<cell value=\"1\" blue=\"255\" red=\"0\" green=\"0\" alpha=\"255\"/>"
        + "</colors></colorMap></layerInfo></georasterMetadata>";

    /** The blocks of a stored GeoRaster are read as rasters, placed and colored. */
    @Test
    public void readsTheBlocksOfAGeoRaster() throws Exception {
        IlvSDOConnection con = SDOTables.connect("RASTER");
        Connection c = con.getConnection();
        SDOTables.exec(c, "CREATE TABLE IMAGES (ID NUMBER(10), RASTER MDSYS.SDO_GEORASTER)");
        SDOTables.exec(c, "CREATE TABLE IMAGES_RDT (RASTERID NUMBER, PYRAMIDLEVEL NUMBER, BANDBLOCKNUMBER NUMBER,"
            + " ROWBLOCKNUMBER NUMBER, COLUMNBLOCKNUMBER NUMBER, BLOCKMBR MDSYS.SDO_GEOMETRY, RASTERBLOCK BLOB)");
        // The two corner ordinates give the extent 10..14 E, 40..43 N; 'IMAGES_RDT' and 1 point at
        // the block table and at the RASTERID its rows carry.
        SDOTables.exec(c, "INSERT INTO IMAGES VALUES (1, MDSYS.SDO_GEORASTER(20001, MDSYS.SDO_GEOMETRY(2003, 8307, NULL,"
            + " MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(10, 40, 14, 43)), 'IMAGES_RDT', 1, ?))", METADATA);
        // a checkerboard: cell (row, column) holds (row + column) % 2; edge blocks are padded
        for (int r = 0; r < 2; r++)
            for (int col = 0; col < 2; col++) {
                // 3 rows by 4 columns in 2 x 2 blocks makes 2 block rows by 2 block columns, so
                // four blocks of 4 bytes each, stored row by row.
                byte[] block = new byte[4];
                for (int i = 0; i < 4; i++)
                    block[i] = (byte) ((2 * r + i / 2 + 2 * col + i % 2) % 2);
                // BLOCKMBR holds the block's first and last row and column in cells: (2r, 2col) to
                // (2r + 1, 2col + 1).
                SDOTables.exec(c, "INSERT INTO IMAGES_RDT VALUES (1, 0, 0, ?, ?, MDSYS.SDO_GEOMETRY(2003, NULL, NULL,"
                    + " MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(?, ?, ?, ?)), ?)",
                    r, col, 2 * r, 2 * col, 2 * r + 1, 2 * col + 1, block);
            }

        IlvRasterSDOReader reader = new IlvRasterSDOReader(con, "IMAGES.RASTER");
        // One image per block, so 4.
        assertEquals(4, reader.getImageCount());
        // SRID 8307 in the raster's geometry is expected to map to WGS84.
        assertEquals(IlvGeographicCoordinateSystem.WGS84, reader.getCoordinateSystem());
        // the last block: row 2, columns 2..3, that is 12..14 E, 40..41 N
        IlvRasterProperties p = reader.getRasterProperties(3);
        // Row 2 covers 41..40 N because the three rows step down from 43 N, so the block's top
        // edge is at 41 and it starts at 12 E.
        assertEquals(12, p.getX(), 0);
        assertEquals(41, p.getY(), 0);
        assertEquals(2, p.getWidth(), 0);
        // The height is -1 because rows run south; only one line is real, as row 3 of the block
        // lies past the 3-row raster and is padding.
        assertEquals(-1, p.getHeight(), 0);
        assertEquals(2, p.getNumColumns());
        assertEquals(1, p.getNumLines());
        // its pixels, fetched now: red (value 0) then blue (value 1)
        IlvRasterTileLoader loader = reader.getTileLoader(3);
        BufferedImage image = loader.makeImage(0, 0, 2, 1, 1);
        // Row 2 holds values (2 + 2) % 2 = 0 and (2 + 3) % 2 = 1, which the color map turns into
        // opaque red 0xffff0000 and opaque blue 0xff0000ff.
        assertEquals(0xffff0000, image.getRGB(0, 0));
        assertEquals(0xff0000ff, image.getRGB(1, 0));
    }

    /** A GeoRaster whose raster data table is not a table name reads no block: the name is not run as SQL. */
    @Test
    public void aRasterDataTableThatIsNoTableNameIsRefused() throws Exception {
        IlvSDOConnection con = SDOTables.connect("BADRASTER");
        Connection c = con.getConnection();
        SDOTables.exec(c, "CREATE TABLE IMAGES (ID NUMBER(10), RASTER MDSYS.SDO_GEORASTER)");
        SDOTables.exec(c, "INSERT INTO IMAGES VALUES (1, MDSYS.SDO_GEORASTER(20001, MDSYS.SDO_GEOMETRY(2003, 8307, NULL,"
            + " MDSYS.SDO_ELEM_INFO_ARRAY(1, 1003, 3), MDSYS.SDO_ORDINATE_ARRAY(10, 40, 14, 43)), ?, 1, ?))",
            "(SELECT 1 RASTERID, 0 PYRAMIDLEVEL, 0 ROWBLOCKNUMBER, 0 COLUMNBLOCKNUMBER)", METADATA);
        assertEquals(0, new IlvRasterSDOReader(con, "IMAGES.RASTER").getImageCount());
    }

    /** A reader of a table holding no GeoRaster yet (so without transformation) is saved and read back. */
    @Test
    public void aSavedReaderOfAnEmptyTableReadsBack() throws Exception {
        IlvSDOConnection con = SDOTables.connect("EMPTYRASTER");
        // The table gets no row, so there is no raster to read.
        SDOTables.exec(con.getConnection(), "CREATE TABLE IMAGES (ID NUMBER(10), RASTER MDSYS.SDO_GEORASTER)");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        IlvOutputStream out = new IlvOutputStream(bytes);
        // Written under the key "reader" and read back under the same key.
        out.write("reader", new IlvRasterSDOReader(con, "IMAGES.RASTER"));
        out.flush();
        IlvRasterSDOReader reader = (IlvRasterSDOReader) new IlvInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readPersistentObject("reader");
        // The read-back reader still finds no image rather than failing on the missing raster.
        assertEquals(0, reader.getImageCount());
    }
}
