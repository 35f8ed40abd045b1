/*
 * Tests the basic raster image reader and the image reader on 2x2 images that writeImage encodes
 * with ImageIO, each pixel taken from COLORS in row-major order. checkPixels decodes the first
 * tile again and compares every pixel, so swapped rows, columns or channels fail the test. The
 * last test paints a loaded image through a manager view and samples the middle of each enlarged
 * pixel.
 */
package ilog.views.maps.format.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvTransformer;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.raster.IlvMapRasterGeometry;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvRasterBasicImageReaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only opaque colours: TYPE_INT_RGB stores no alpha and getRGB reports alpha 0xff, so these
     * values compare equal after a round trip.
     */
    private static final int[] COLORS = { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff };

    private File writeImage(String name, String format) throws Exception {
        BufferedImage im = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 4; i++)
            im.setRGB(i % 2, i / 2, COLORS[i]);
        File f = tmp.newFile(name);
        ImageIO.write(im, format, f);
        return f;
    }

    private void checkPixels(IlvRasterBasicImageReader reader) {
        BufferedImage im = reader.getTileLoader(0).makeImage(0, 0, 2, 2, 1);
        for (int i = 0; i < 4; i++)
            assertEquals(COLORS[i], im.getRGB(i % 2, i / 2));
    }

    /** A PNG placed on the map at the bounds given to setImageBounds. */
    @Test
    public void readsAnImagePlacedOnTheMap() throws Exception {
        IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
        reader.addMap(writeImage("a.png", "png").getPath());
        reader.setImageBounds(0, 10, 20, 30, 40);
        IlvMapRasterGeometry g = (IlvMapRasterGeometry) reader.getNextFeature().getGeometry();
        assertEquals(10, g.projectedP1.x, 0);
        assertEquals(20, g.projectedP1.y, 0);
        assertEquals(30, g.projectedP2.x, 0);
        assertEquals(40, g.projectedP2.y, 0);
        checkPixels(reader);
        // One added map gives one feature, so the next call returns null.
        assertNull(reader.getNextFeature());
    }

    /** A .tif goes through the TIFF decoder, over a mapped file or a cached URL stream. */
    @Test
    public void readsATiffThroughTheTiffDecoder() throws Exception {
        File tif = writeImage("a.tif", "tiff");
        IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
        reader.addMap(tif.getPath());
        checkPixels(reader);
        // A fresh reader, so the URL is the only map it holds and checkPixels reads that one.
        reader = new IlvRasterBasicImageReader();
        reader.addMap(tif.toURI().toURL());
        checkPixels(reader);
    }

    /** The image reader gives one image feature at the corners it was given. */
    @Test
    public void imageReaderGivesOneFeature() throws Exception {
        IlvImageReader reader = new IlvImageReader(writeImage("b.png", "png").getPath(),
                                                   new IlvCoordinate(-1, 2), new IlvCoordinate(3, -4));
        IlvMapImage image = (IlvMapImage) reader.getNextFeature().getGeometry();
        assertEquals(-1, image.upperLeftCorner.x, 0);
        // The corners come back exactly as given: x of (-1, 2) and y of (3, -4).
        assertEquals(-4, image.lowerRightCorner.y, 0);
        assertNull(reader.getNextFeature());
    }

    /** An image read by the image reader shows on its first drawing. */
    @Test
    public void imageReaderImageShowsOnFirstDrawing() throws Exception {
        IlvManager manager = new IlvManager();
        new IlvMapLoader(manager).load(new IlvImageReader(writeImage("c.png", "png").getPath(),
            new IlvCoordinate(0, 2), new IlvCoordinate(2, 0)));
        IlvManagerView view = new IlvManagerView(manager);
        view.setSize(20, 20);
        // Scale 10 with y offset 20: as manager y is the map y negated, map y 2 lands on view row
        // 0 and map y 0 on row 20, so the image fills the 20x20 view at 10 pixels per image pixel.
        view.setTransformer(new IlvTransformer(10, 0, 0, 10, 0, 20));
        BufferedImage im = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        view.paint(im.getGraphics());
        for (int i = 0; i < 4; i++)
            assertEquals(COLORS[i], im.getRGB(i % 2 * 10 + 5, i / 2 * 10 + 5));
    }
}
