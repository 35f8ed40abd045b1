/*
 * Builds a tiny RPF data set byte by byte: a table of contents RPF/A.TOC and the one frame file it
 * points to. The test reads it back through the TOC reader, the frame reader, a tiled layer
 * painted in a view, and a save and reload of that layer. begin opens a fresh in-memory buffer,
 * the section writers append to the shared fields bytes and out, and save copies the buffer to a
 * path under the temporary folder. Each file must therefore run from begin to save before the next
 * begin; both tests call writeToc and then writeFrame.
 */
package ilog.views.maps.format.cadrg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.raster.IlvRasterImageRenderer;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvCADRGReaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * The file being built; begin replaces it and save reads it.
     */
    private ByteArrayOutputStream bytes;
    private DataOutputStream out;

    private void begin() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
    }

    private void save(String path) throws Exception {
        File f = new File(dir.getRoot(), path);
        // Creates RPF and RPF/N1 as needed; an existing file is overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream fo = new FileOutputStream(f);
        fo.write(bytes.toByteArray());
        fo.close();
    }

    /** The 48-byte RPF header (MIL-STD-2411), big-endian; the location section follows it. */
    private void rpfHeader(String fileName, String standard) throws Exception {
        out.writeByte(0);
        out.writeShort(48);
        // fileName must be exactly 12 characters, which is why the callers pad it; the fields
        // total 1 + 2 + 12 + 1 + 15 + 8 + 1 + 2 + 2 + 4 = 48.
        out.writeBytes(fileName);
        out.writeByte(0);
        // The name padded with four spaces is cut to 15 characters, so it needs at least 11
        // characters or substring throws.
        out.writeBytes((standard + "    ").substring(0, 15));
        out.writeBytes("19940101" + "U" + "US" + "  ");
        // The location section starts right after the 48 header bytes, which is also where the
        // section offsets below begin counting.
        out.writeInt(48);
    }

    /** A location section listing sections {id, length}, laid one after the other behind it. */
    private void locations(int[][] sections) throws Exception {
        int total = 0;
        for (int[] s : sections)
            total += s[1];
        // A 14-byte location header plus 10 bytes per record; the TOC passes no records, so it
        // gets only the header.
        out.writeShort(14 + 10 * sections.length);
        out.writeInt(14);
        out.writeShort(sections.length);
        out.writeShort(10);
        out.writeInt(total);
        // Offsets are absolute in the file: the 48 header bytes plus this section, then each
        // length added in list order. For the frame's 8 sections the first starts at 48 + 14 + 80
        // = 142.
        int offset = 48 + 14 + 10 * sections.length;
        for (int[] s : sections) {
            out.writeShort(s[0]);
            out.writeInt(s[1]);
            out.writeInt(offset);
            offset += s[1];
        }
    }

    /** Corners upper left, lower left, upper right, lower right (latitude, longitude) of 5..6 E, bottom..46 N. */
    private void corners(double bottom) throws Exception {
        // Only the south edge varies: writeToc passes 46 - rows and writeFrame passes 45. A 2-row
        // TOC therefore covers 44..46 while the frame file still says 45..46.
        double[] c = {46, 5, bottom, 5, 46, 6, bottom, 6};
        for (double d : c)
            out.writeDouble(d);
    }

    /** RPF/A.TOC: one coverage of rows x 1 frames of 1 degree, each RPF/N1/00000010.TL2. */
    private void writeToc(int rows) throws Exception {
        begin();
        rpfHeader("A.TOC       ", "MIL-STD-2411");
        locations(new int[0][]);
        // boundary rectangle section: table offset, record count, record length, then the record
        out.writeInt(8);
        out.writeShort(1);
        // 132 is the record's size: 28 bytes of text, 8 corner doubles, 4 resolution doubles and
        // the two frame counts, 28 + 64 + 32 + 8.
        out.writeShort(132);
        out.writeBytes("CADRG" + "55:1 " + "1:250K      " + "2" + "DMAAC");
        corners(46 - rows);
        double[] res = {150, 150, 1 / 1536.0, 1 / 1536.0};
        for (double d : res)
            out.writeDouble(d);
        // rows frames up and 1 across, the range that getFrame(row, 0) indexes.
        out.writeInt(rows);
        out.writeInt(1);
        // frame file index section: classification, table offset, frame and path counts, record length
        out.writeByte('U');
        // 13 is this subheader's own size, 1 + 4 + 4 + 2 + 2 bytes, so the frame table follows it
        // directly.
        out.writeInt(13);
        out.writeInt(rows);
        out.writeShort(1);
        // Each frame record is 33 bytes: three shorts, an int and 23 bytes of text.
        out.writeShort(33);
        // the frames: rectangle 0, row, column 0, path record offset (from the table), name, GEOREF...
        for (int row = 0; row < rows; row++) {
            out.writeShort(0);
            out.writeShort(row);
            out.writeShort(0);
            // The path record lies after all frame records, 33 * rows bytes from the table start,
            // so every frame shares that one path.
            out.writeInt(33 * rows);
            out.writeBytes("00000010.TL2" + "GEOREF" + "U" + "US" + "  ");
        }
        // Length 5 of "./N1/", relative to the TOC's folder, which is why the frame is saved under
        // RPF/N1.
        out.writeShort(5);
        out.writeBytes("./N1/");
        save("RPF/A.TOC");
    }

    /**
     * The frame: only sub frame 0 holds data; its 4 x 4 blocks all use codes 0x123 and 0x456 of
     * the 4 lookup tables, whose entry i of table t is the colour (i + t) % 216 on its 4 pixels;
     * colour k is (k, 255 - k, 0).
     */
    private void writeFrame() throws Exception {
        begin();
        rpfHeader("00000010.TL2", "MIL-C-89038");
        // Each length must match what is written below in the same order, or later sections are
        // read at wrong offsets. For example, section 132 is 62 header bytes plus 4 tables of 4096
        // four-byte entries.
        locations(new int[][] {{130, 96}, {131, 6}, {132, 62 + 4 * 4 * 4096}, {134, 14},
                               {135, 57 + 4 * 216}, {136, 28}, {138, 7 + 4 * 36}, {140, 6144}});
        corners(45);
        double[] res = {150, 150, 1 / 1536.0, 1 / 1536.0};
        for (double d : res)
            out.writeDouble(d);
        // compression: algorithm 1 (vector quantization), 4 lookup tables, no parameters
        out.writeShort(1);
        out.writeShort(4);
        out.writeShort(0);
        out.writeInt(6);
        out.writeShort(14);
        for (int t = 0; t < 4; t++) {
            out.writeShort(t + 1);
            out.writeInt(4096);
            out.writeShort(4);
            out.writeShort(8);
            // Table offsets count from the start of the lookup section: 6 + 4 * 14 = 62 header
            // bytes, then table t at 62 + t * 16384.
            out.writeInt(62 + t * 4 * 4096);
        }
        for (int t = 0; t < 4; t++)
            for (int i = 0; i < 4096; i++)
                out.writeInt(((i + t) % 216) * 0x01010101);
        // colour/grayscale subheader, then the colormap offsets (6 + 3 x 17 bytes) and 216 colours
        out.write(new byte[14]);
        out.write(new byte[57]);
        // Only colours 0..215 are listed; 216 is left for the transparent code set in the mask.
        for (int k = 0; k < 216; k++) {
            out.writeByte(k);
            out.writeByte(255 - k);
            out.writeByte(0);
            out.writeByte(0);
        }
        // image description: 6 x 6 sub frames of 256 x 256, sub frame mask table at 7
        int[] desc = {1, 36, 1, 1, 6, 6};
        for (int d : desc)
            out.writeShort(d);
        out.writeInt(256);
        out.writeInt(256);
        out.writeInt(7);
        out.writeInt(-1);
        // mask: record lengths, transparent pixel code, then sub frame 0 at 0, the others missing
        out.writeShort(4);
        out.writeShort(0);
        out.writeShort(8);
        // The transparent pixel code, one past the last colour; the test expects alpha 0 at that
        // index.
        out.writeByte(216);
        out.writeInt(0);
        for (int i = 1; i < 36; i++)
            out.writeInt(-1);
        // Sub frame 0 has 64 x 64 blocks with a 12-bit code each, two codes packed in 3 bytes, so
        // 64 * 32 triples make section 140's 6144 bytes.
        for (int i = 0; i < 64 * 32; i++) {
            out.writeByte(0x12);
            out.writeByte(0x34);
            out.writeByte(0x56);
        }
        save("RPF/N1/00000010.TL2");
    }

    @Test
    public void readsTheTableOfContentsAndItsFrame() throws Exception {
        writeToc(1);
        writeFrame();
        IlvCADRGTocReader toc = new IlvCADRGTocReader(new File(dir.getRoot(), "RPF/A.TOC").getPath());
        IlvCADRGCoverage[] coverages = toc.getCoverages();
        assertEquals(1, coverages.length);
        IlvCADRGCoverage coverage = coverages[0];
        // With rows = 1 the TOC's south edge is 46 - 1 = 45.
        assertEquals(5, coverage.getUpperLeftCorner().x, 0);
        assertEquals(46, coverage.getUpperLeftCorner().y, 0);
        assertEquals(6, coverage.getLowerRightCorner().x, 0);
        assertEquals(45, coverage.getLowerRightCorner().y, 0);
        toc.dispose();

        IlvCADRGFrameReader reader = coverage.getFrame(0, 0).makeReader(true);
        assertSame(IlvGeographicCoordinateSystem.WGS84, reader.getCoordinateSystem());
        IlvMapImage image = (IlvMapImage) reader.getNextFeature().getGeometry();
        assertEquals(5, image.upperLeftCorner.x, 1e-9);
        assertEquals(46, image.upperLeftCorner.y, 1e-9);
        // The feature covers sub frame 0 only: 256 of the frame's 1536 pixels, so 1/6 of the
        // 1-degree frame each way.
        assertEquals(5 + 1 / 6.0, image.lowerRightCorner.x, 1e-9);
        assertEquals(46 - 1 / 6.0, image.lowerRightCorner.y, 1e-9);
        // The other 35 sub frames are -1 in the mask, so there is no second feature.
        assertNull(reader.getNextFeature());
        reader.dispose();

        // A new reader is opened because the previous one was disposed after its feature had been
        // read.
        reader = coverage.getFrame(0, 0).makeReader(true);
        byte[] pixels = reader.readNextSubFrameRaster();
        // codes 0x123 = 291 and 0x456 = 1110: colours 291 % 216 = 75 and 1110 % 216 = 30, plus the row
        assertEquals(75, pixels[0]);
        assertEquals(30, pixels[4]);
        // Pixel row t of a block takes entry c of table t, so row 1 gives (291 + 1) % 216 = 76.
        assertEquals(76, pixels[256]);
        // Row 3, column 7 lies in the second block, code 1110, table 3: (1110 + 3) % 216 = 33.
        assertEquals(33, pixels[3 * 256 + 7]);
        ColorModel cm = reader.getColorModel();
        // Colour 75 is (75, 255 - 75, 0), so its green is 180.
        assertEquals(180, cm.getGreen(75));
        assertEquals(0, cm.getAlpha(216));
        reader.dispose();

        // a view on the coverage loads the layer's one tile: the frame's one sub frame
        IlvManagerView view = new IlvManagerView(new IlvManager());
        view.setSize(100, 100);
        // Scale 100 with offsets -500 and 4600 maps x 5..6 and y -46..-45, the frame with latitude
        // negated, onto the 100 x 100 view.
        view.setTransformer(new IlvTransformer(100, 0, 0, 100, -500, 4600));
        IlvCADRGLayer layer = new IlvCADRGLayer(coverage);
        view.getManager().addLayer(layer, 0);
        // Painting into an offscreen image triggers the tile loading that getCardinal then counts.
        view.paint(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB).getGraphics());
        assertEquals(1, layer.getCardinal());
        IlvRect b = layer.getElements().nextElement().boundingBox();
        assertEquals(5, b.x, 1e-4);
        // Manager y is negated latitude, so the tile's north edge at 46 N becomes -46.
        assertEquals(-46, b.y, 1e-4);
        assertEquals(1 / 6.0, b.width, 1e-4);

        // saved with a raster image renderer, the layer reads back with it
        layer.setImageRenderer(new IlvRasterImageRenderer());
        String file = new File(dir.getRoot(), "map.ivl").getPath();
        IlvMapOutputStream map = new IlvMapOutputStream(file, false);
        // Writes the layers' objects into the file as well, so the layer and its renderer can be
        // read back.
        map.setWritingObjects(true);
        map.write(view.getManager(), true);
        map.close();
        IlvManager loaded = new IlvManager();
        new IlvMapInputStream(file).read(loaded);
        assertTrue(((IlvCADRGLayer) loaded.getManagerLayer(0)).getImageRenderer()
                   instanceof IlvRasterImageRenderer);
    }

    /** Frame rows count from the bottom: in 2 rows the top frame (1, 0) has its own file's
     *  corners, and it is the layer's tile (0, 0). */
    @Test
    public void framesHaveTheirFilesCorners() throws Exception {
        // Two rows: the TOC covers 44..46 N, while the one frame file, shared by both rows, still
        // says 45..46.
        writeToc(2);
        writeFrame();
        IlvCADRGTocReader toc = new IlvCADRGTocReader(new File(dir.getRoot(), "RPF/A.TOC").getPath());
        IlvCADRGCoverage coverage = toc.getCoverages()[0];
        toc.dispose();
        IlvCADRGFrame top = coverage.getFrame(1, 0);
        IlvCADRGFrameReader reader = top.makeReader(true);
        assertEquals(reader.getUpperLeftCorner().y, top.getUpperLeftCorner().y, 1e-9);
        assertEquals(reader.getLowerRightCorner().y, top.getLowerRightCorner().y, 1e-9);
        reader.dispose();
        // The tile origin is the coverage's north edge, 46 N negated, even though it belongs to
        // the top row.
        assertEquals(-46, new IlvCADRGLayer(coverage).getTileController().getTileOrigin().y, 1e-4);
    }
}
