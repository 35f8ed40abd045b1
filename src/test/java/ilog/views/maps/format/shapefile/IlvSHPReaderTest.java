/*
 * Builds shapefiles byte by byte in a temporary folder and checks what the shapefile, dBase and
 * URL readers return. content packs record bodies in little-endian order, header builds the
 * 100-byte file header, and shapefile combines them into a .shp with a matching .shx, with offsets
 * and lengths counted in 16-bit words. The tests read points with a table, by path and by URL,
 * reach records at random through the index, and decode Z and M values, which the readers expose
 * as array attributes that z reads back.
 */
package ilog.views.maps.format.shapefile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.internalutil.IlvRandomAccessURL;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads shapefiles written byte by byte after the ESRI Shapefile Technical
 * Description (1998) and the dBase III table layout.
 */
public class IlvSHPReaderTest {

    /**
     * Each test gets a fresh directory that is deleted afterwards, so file names such as cities
     * never clash between tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Little-endian record content: Integer values as int, Double values as double. */
    static byte[] content(Object... values) {
        // Eight bytes are reserved per value, enough for doubles; ints use only four, so the copy
        // at the end trims to position. Example: content(1, 2.35, 48.85) fills 4 + 8 + 8 = 20 of
        // 24 bytes.
        ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (Object v : values) {
            // Anything that is not an Integer is cast to Double, so a Long or a Float argument
            // throws ClassCastException.
            if (v instanceof Integer) b.putInt((Integer) v); else b.putDouble((Double) v);
        }
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    static byte[] header(int type, int fileBytes) {
        // The buffer starts big-endian: 9994 goes at byte 0 and the length at byte 24, then the
        // order switches so 1000 and the shape type land little-endian at bytes 28 and 32; every
        // other byte stays zero.
        ByteBuffer b = ByteBuffer.allocate(100);
        b.putInt(9994).position(24);
        // The length is stored in 16-bit words, so fileBytes must be even. Example: a 128-byte
        // file stores 64.
        b.putInt(fileBytes / 2);
        b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(type);
        return b.array();
    }

    /** Writes name.shp and name.shx with the given record contents. */
    File shapefile(String name, int type, byte[]... records) throws IOException {
        // The records go into a buffer first, because the .shp header needs the total length,
        // which is only known after every record has been counted.
        ByteArrayOutputStream shp = new ByteArrayOutputStream();
        ByteBuffer shx = ByteBuffer.allocate(8 * records.length);
        // offset starts after the 100-byte header and holds the byte position of the next record
        // header; once the loop ends it equals the full .shp length.
        int offset = 100;
        for (int i = 0; i < records.length; i++) {
            // Each record gets an 8-byte big-endian header: its 1-based number and its content
            // length in words, not counting these 8 bytes.
            shp.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(records[i].length / 2).array());
            shp.write(records[i]);
            // The index entry repeats the record's word offset and content length. Example: a
            // first record of 20 bytes gives the entry (50, 10) and moves offset to 128.
            shx.putInt(offset / 2).putInt(records[i].length / 2);
            offset += 8 + records[i].length;
        }
        File f = new File(dir.getRoot(), name + ".shp");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(header(type, offset));
            shp.writeTo(out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir.getRoot(), name + ".shx"))) {
            // The index is 100 header bytes plus 8 per record.
            out.write(header(type, 100 + shx.capacity()));
            out.write(shx.array());
        }
        return f;
    }

    /**
     * Reads element i of the double array attribute called name; if the feature has no such
     * attribute, the call on the null result throws NullPointerException.
     */
    static double z(IlvMapFeature f, String name, int i) {
        return ((IlvDoubleAttribute) ((IlvAttributeArray) f.getAttributes().getAttribute(name))
                .getAttribute(i)).getValue();
    }

    @Test
    public void readsEachShapeTypeWithAttributes() throws Exception {
        String root = dir.getRoot() + File.separator;
        // points, with a .dbf of a C(10) and an N(8) field
        shapefile("cities", 1, content(1, 2.35, 48.85), content(1, -0.13, 51.5));
        // The header is 32 bytes, plus one 32-byte descriptor per field, plus the terminator,
        // which makes 97. After it come two records of 19 bytes (a flag byte plus 10 plus 8) and
        // one end byte.
        ByteBuffer dbf = ByteBuffer.allocate(97 + 2 * 19 + 1).order(ByteOrder.LITTLE_ENDIAN);
        // Version byte 3, three zero date bytes, then the little-endian record count 2, header
        // length 97 and record length 19.
        dbf.put((byte) 3).put(new byte[3]).putInt(2).putShort((short) 97).putShort((short) 19);
        dbf.put(new byte[20]);
        // Each descriptor is an 11-byte null-padded name, a type letter, 4 zero bytes, the field
        // length and 15 more zero bytes, 32 bytes in all.
        dbf.put("NAME\0\0\0\0\0\0\0C".getBytes("ISO-8859-1")).put(new byte[4]).put((byte) 10).put(new byte[15]);
        dbf.put("POP\0\0\0\0\0\0\0\0N".getBytes("ISO-8859-1")).put(new byte[4]).put((byte) 8).put(new byte[15]);
        dbf.put((byte) 0x0D);
        // Each record opens with a space flag, then NAME padded to 10 characters ("Paris     ")
        // and POP right-aligned in 8 (" 2148000").
        dbf.put(" Paris      2148000".getBytes("ISO-8859-1")).put(" London     8982000".getBytes("ISO-8859-1"));
        // The end marker takes the last allocated byte, so the buffer is written exactly full.
        dbf.put((byte) 0x1A);
        try (FileOutputStream out = new FileOutputStream(root + "cities.dbf")) {
            out.write(dbf.array());
        }
        IlvShapeFileReader reader = new IlvShapeFileReader(root + "cities.shp", root + "cities.dbf");
        IlvMapFeature f = reader.getNextFeature();
        assertEquals(2.35, ((IlvMapPoint) f.getGeometry()).getPoint().x, 0);
        assertEquals("Paris", ((IlvStringAttribute) f.getAttributes().getAttribute("NAME")).getString());
        // POP is declared as a numeric field, so it comes back as a double attribute.
        assertEquals(2148000, ((IlvDoubleAttribute) f.getAttributes().getAttribute("POP")).getValue(), 0);
        f = reader.getNextFeature();
        assertEquals(51.5, ((IlvMapPoint) f.getGeometry()).getPoint().y, 0);
        assertEquals("London", ((IlvStringAttribute) f.getAttributes().getAttribute("NAME")).getString());
        // Both records have been read, so the reader now returns null.
        assertNull(reader.getNextFeature());
        reader.dispose();
        // the same files read as URLs
        reader = new IlvShapeFileReader(new File(root + "cities.shp").toURI().toURL(),
                                        new File(root + "cities.dbf").toURI().toURL());
        // The first feature is skipped so that the checks apply to the second record, London.
        reader.getNextFeature();
        f = reader.getNextFeature();
        assertEquals(-0.13, ((IlvMapPoint) f.getGeometry()).getPoint().x, 0);
        assertEquals(8982000, ((IlvDoubleAttribute) f.getAttributes().getAttribute("POP")).getValue(), 0);
        reader.dispose();
        // random access through the .shx index
        IlvSHPReader shp = new IlvSHPReader(root + "cities.shp", root + "cities.shx");
        // getFeatureAt is 0-based, so index 1 is the London record at x -0.13.
        assertEquals(-0.13, ((IlvMapPoint) shp.getFeatureAt(1).getGeometry()).getPoint().x, 0);
        // After a random read, the next index points just past the record that was read, so
        // subtracting one gives 1.
        assertEquals(1, shp.getNextFeatureIndex() - 1);
        shp.dispose();

        // MultiPointZ: box, 2 points, Z range and values, M range and values
        shapefile("mpz", 18, content(18, 0.0, 0.0, 1.0, 1.0, 2, 0.0, 0.0, 1.0, 1.0,
                                     5.0, 7.0, 5.0, 7.0, 10.0, 20.0, 10.0, 20.0));
        shp = new IlvSHPReader(root + "mpz.shp");
        f = shp.getNextFeature();
        assertEquals(2, ((IlvMapMultiPoint) f.getGeometry()).getPointCount());
        // The content is: type, box, count 2, points (0,0) and (1,1), Z range 5..7, Z values 5 and
        // 7, M range 10..20, M values 10 and 20. So Z_shp[1] is 7 and Measure_shp[0] is 10.
        assertEquals(7.0, z(f, "Z_shp", 1), 0);
        assertEquals(10.0, z(f, "Measure_shp", 0), 0);
        shp.dispose();

        // PolyLineM with two parts of 2 points
        shapefile("linem", 23, content(23, 0.0, 0.0, 3.0, 3.0, 2, 4, 0, 2, 0.0, 0.0, 1.0, 1.0,
                                       2.0, 2.0, 3.0, 3.0, 0.0, 3.0, 0.0, 1.0, 2.0, 3.0));
        shp = new IlvSHPReader(root + "linem.shp");
        f = shp.getNextFeature();
        // The content is: box, 2 parts, 4 points, part starts 0 and 2, points (0,0) (1,1) (2,2)
        // (3,3), M range 0..3, M values 0 to 3. So curve 1 starts at (2,2) and Measure_shp[3] is
        // 3.
        IlvMapMultiCurve curves = (IlvMapMultiCurve) f.getGeometry();
        assertEquals(2, curves.getCardinal());
        assertEquals(2.0, ((IlvMapLineString) curves.getCurve(1)).getPoint(0).x, 0);
        assertEquals(3.0, z(f, "Measure_shp", 3), 0);
        shp.dispose();

        // PolygonZ: an outer ring, a hole inside it and a separate ring, with Z and no M
        shapefile("polyz", 15, content(15, 0.0, 0.0, 30.0, 30.0, 3, 12, 0, 4, 8,
                                       0.0, 0.0, 0.0, 10.0, 10.0, 0.0, 0.0, 0.0,
                                       1.0, 1.0, 2.0, 1.0, 1.0, 2.0, 1.0, 1.0,
                                       20.0, 20.0, 20.0, 30.0, 30.0, 20.0, 20.0, 20.0,
                                       1.0, 12.0, 1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0,
                                       9.0, 10.0, 11.0, 12.0));
        shp = new IlvSHPReader(root + "polyz.shp");
        f = shp.getNextFeature();
        // Rings start at points 0, 4 and 8. The second ring, (1,1) (2,1) (1,2), lies inside the
        // first and runs the other way, so the three rings make two areas, the first with one
        // hole.
        IlvMapMultiArea areas = (IlvMapMultiArea) f.getGeometry();
        assertEquals(2, areas.getCardinal());
        assertEquals(1, ((IlvMapPolygon) areas.getArea(0)).getInteriorRingCount());
        assertEquals(0, ((IlvMapPolygon) areas.getArea(1)).getInteriorRingCount());
        assertEquals(12.0, z(f, "Z_shp", 11), 0);
        // The content ends after the twelve Z values, so there is no M part and no Measure_shp
        // attribute.
        assertTrue(f.getAttributes().getAttribute("Measure_shp") == null);
        shp.dispose();
    }

    /** A header with a byte after its terminator: the records start at the header length. */
    @Test
    public void dbfRecordsStartAtHeaderLength() throws Exception {
        // 32 header bytes, one 32-byte descriptor, the terminator and one extra byte make 66; a
        // record is a flag byte plus the 5-character field, 6 bytes.
        ByteBuffer dbf = ByteBuffer.allocate(66 + 6).order(ByteOrder.LITTLE_ENDIAN);
        dbf.put((byte) 3).put(new byte[3]).putInt(1).putShort((short) 66).putShort((short) 6);
        dbf.put(new byte[20]);
        dbf.put("NAME\0\0\0\0\0\0\0C".getBytes("ISO-8859-1")).put(new byte[4]).put((byte) 5).put(new byte[15]);
        // The zero after the terminator sits inside the header length. Reading records straight
        // after the terminator would take it as the flag byte and shift every field by one;
        // starting at byte 66 reads " Nice ".
        dbf.put((byte) 0x0D).put((byte) 0);
        dbf.put(" Nice ".getBytes("ISO-8859-1"));
        File file = new File(dir.getRoot(), "towns.dbf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(dbf.array());
        }
        IlvDBFReader r = new IlvDBFReader(file.getPath());
        // The 5-character field holds "Nice " and comes back without its trailing space.
        assertEquals("Nice", ((IlvStringAttribute) r.getNextRecord().getAttribute("NAME")).getString());
        r.dispose();
    }

    /** The input of a shapefile read from a URL skips past its end, as a file would. */
    @Test(timeout = 10000)
    public void urlInputSkipsPastItsEnd() throws IOException {
        // A 3-byte zip entry, opened below through a jar: URL, so the input is a stream from the
        // archive and not a file on disk.
        File zip = dir.newFile("data.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.shp"));
            out.write(new byte[] { 1, 2, 3 });
        }
        IlvRandomAccessURL in = new IlvRandomAccessURL(new URL("jar:" + zip.toURI() + "!/a.shp"));
        // Skipping 10 bytes over a 3-byte entry must return normally; the test's timeout turns a
        // skip that never returns into a failure.
        in.skipBytes(10);
        try {
            // A read past the end must throw EOFException; if it returns instead, fail() raises an
            // AssertionError, which the catch does not intercept.
            in.read();
            fail();
        } catch (EOFException expected) {
        }
        in.close();
    }
}
