/*
 * Builds a geographic map view through MapViewsAccess and gets its printable document from
 * IlvMapPrintingController. An IlvMapPageEditor then turns the legend and the separate legend page
 * on and off. After each change the page count and the printable objects on each page are checked,
 * and render prints a page into a white image of page size so its pixels can be checked.
 */
package ilog.views.maps.print;

import static org.junit.Assert.*;

import ilog.views.IlvManagerView;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.util.print.IlvPage;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import org.junit.Test;

public class IlvMapPrintingControllerTest {

    /** A map and its legend print into page images; the page editor moves the legend. */
    @Test
    public void printsMapWithLegend() throws Exception {
        IlvManagerView view = ilog.views.maps.beans.MapViewsAccess.view(
            IlvGeographicCoordinateSystem.KERNEL, 2.35, 48.85, 0.001);
        view.setName("Paris");
        IlvMapPrintableDocument doc =
            (IlvMapPrintableDocument) new IlvMapPrintingController(view).getDocument();
        PageFormat f = doc.getPageFormat(); // Letter, 1 inch margins: 468 x 648 pt imageable
        assertEquals(1, doc.getPages().size());

        IlvMapPageEditor editor = new IlvMapPageEditor(doc);
        editor.setShowLegend(true);
        assertEquals(1, doc.getPages().size());
        // With the legend shown, the single page holds two printable objects, the map and the
        // legend.
        assertEquals(2, doc.getPages().get(0).getPrintableObjects().length);
        // the 200 px view fills the 468 pt width: map from (72, 72) to (540, 540)
        BufferedImage page = render(doc, f, 0);
        // (300, 300) lies inside the map area from (72, 72) to (540, 540), while (300, 600) lies
        // below it and stays white.
        assertNotEquals(Color.white.getRGB(), page.getRGB(300, 300));
        assertEquals(Color.white.getRGB(), page.getRGB(300, 600));

        editor.setSeparateLegendPage(true);
        // A separate legend page moves the legend onto a second page, leaving the map alone on
        // page 0.
        assertEquals(2, doc.getPages().size());
        assertEquals(1, doc.getPages().get(0).getPrintableObjects().length);
        assertTrue(doc.getPages().get(1).getPrintableObjects()[0] instanceof IlvPrintableLegend);
        // render checks that page 1 prints, and index 2, past the last page, gives NO_SUCH_PAGE.
        assertEquals(Printable.NO_SUCH_PAGE, doc.print(render(doc, f, 1).createGraphics(), f, 2));
        editor.setSeparateLegendPage(false);
        editor.setShowLegend(false);
        // With both options off the document is back to one page holding only the map.
        assertEquals(1, doc.getPages().size());
        assertEquals(1, doc.getPages().get(0).getPrintableObjects().length);
    }

    private static BufferedImage render(IlvMapPrintableDocument doc, PageFormat f, int i) {
        // The image is the page size in points, one pixel a point, cleared to white so untouched
        // areas read as white.
        BufferedImage img = new BufferedImage((int) f.getWidth(), (int) f.getHeight(),
            BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        // Every page rendered here must exist; printing returns PAGE_EXISTS.
        assertEquals(Printable.PAGE_EXISTS, doc.print(g, f, i));
        g.dispose();
        return img;
    }
}
