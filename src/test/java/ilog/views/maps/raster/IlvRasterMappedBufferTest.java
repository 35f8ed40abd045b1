/*
 * Checks that IlvRasterMappedBuffer pixels survive persistence. saveAndRead writes a buffer into a
 * map file whose pixel data go to a separate image file. It checks that image file's exact byte
 * length, at two bytes per short, then reads the buffer back from both files. A truncated or
 * padded image fails before any pixel is compared. The image stream is closed before the map
 * stream.
 */
package ilog.views.maps.raster;

import static org.junit.Assert.assertEquals;

import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvRasterMappedBufferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Pixels of a mapped buffer written to the image file of a map are mapped back. */
    @Test
    public void pixelsSurviveASaveToTheImageFile() throws Exception {
        short[] values = new short[3000];
        // Values run from -9000 in steps of 7, ending at 2999 * 7 - 9000 = 11993, all within the
        // short range. Index 2000 gives 5000.
        for (int i = 0; i < values.length; i++)
            values[i] = (short) (i * 7 - 9000);
        IlvRasterMappedBuffer buffer = new IlvRasterMappedBuffer("elevations", values);
        // 3000 shorts at 2 bytes each make 6000 bytes.
        IlvRasterMappedBuffer read = saveAndRead(buffer, 2 * values.length);
        assertEquals(values.length, read.getArraySize());
        assertEquals(IlvRasterMappedBuffer.SHORT_RASTER, read.getRasterDataType());
        assertEquals(-9000, read.getIntPixel(0, 0));
        assertEquals(5000, read.getIntPixel(2000, 0));
        assertEquals(values[2999], read.getIntPixel(2999, 0));
        // the buffer that was saved is remapped onto the image file and keeps its pixels
        assertEquals(values[1234], buffer.getIntPixel(1234, 0));
    }

    /** A pixel put on a buffer held in memory does not cut short the pixels saved afterwards. */
    @Test
    public void aSaveAfterAPutKeepsEveryPixel() throws Exception {
        IlvRasterMappedBuffer buffer = new IlvRasterMappedBuffer("small", new short[] { 1, 2, 3, 4 });
        // Overwrites the second value. The image must still hold all four shorts: 8 bytes.
        buffer.putIntPixel(1, 7);
        IlvRasterMappedBuffer read = saveAndRead(buffer, 8);
        assertEquals(7, read.getIntPixel(1, 0));
        assertEquals(4, read.getIntPixel(3, 0));
    }

    /** A buffer made by type and size holds zeros. */
    @Test
    public void aBufferMadeBySizeHoldsZeros() {
        // Even an index of 99 in the second argument reads 0 from the fresh buffer.
        assertEquals(0, new IlvRasterMappedBuffer("small", IlvRasterMappedBuffer.INT_RASTER, 10)
                     .getIntPixel(3, 99));
    }

    /** Saves a buffer in a map whose image file must have the given length, and reads it back. */
    private IlvRasterMappedBuffer saveAndRead(IlvRasterMappedBuffer buffer, long imageLength)
        throws Exception {
        // Only the map file is created up front; the image file is given by path for the output
        // stream to write.
        File ivl = tmp.newFile("map.ivl"), img = new File(tmp.getRoot(), "map.img");
        IlvMapOutputStream out = new IlvMapOutputStream(new FileOutputStream(ivl), img.getPath(), false);
        out.setWritingObjects(true);
        out.write("buffer", buffer);
        out.flush();
        // The image stream is closed before the main stream.
        out.closeImageStream();
        out.close();
        assertEquals(imageLength, img.length());
        IlvMapInputStream in = new IlvMapInputStream(new FileInputStream(ivl), img.getPath());
        return (IlvRasterMappedBuffer) in.readPersistentObject("buffer");
    }
}
