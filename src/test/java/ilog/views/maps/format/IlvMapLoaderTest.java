package ilog.views.maps.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.attribute.IlvStringAttribute;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapLoaderTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
        return f;
    }

    /** Job 4: a .MIF file, found by its suffix whatever its case, with its .MID companion. */
    @Test
    public void loadsFileBySuffix() throws Exception {
        File mif = write("towns.MIF", "Version 300\nCharset \"WindowsLatin1\"\nDelimiter \",\"\n"
            + "CoordSys Earth Projection 1, 104\nColumns 1\n  Name Char(20)\nData\n\n"
            + "Point 2.35 48.85\nPoint 4.83 45.76\n");
        write("towns.MID", "\"Paris\"\n\"Lyon\"\n");
        IlvManager manager = new IlvManager();
        assertEquals(2, new IlvMapLoader(manager).load(mif.getPath()));
        IlvGraphic lyon = manager.getManagerLayer(0).getObject(1);
        // the default renderer of MIF files makes markers
        assertTrue(lyon instanceof IlvMarker);
        // a manager without coordinate system keeps the longitude and the latitude, y down
        assertEquals(4.83, ((IlvMarker)lyon).getPoint().x, 1e-5);
        assertEquals(-45.76, ((IlvMarker)lyon).getPoint().y, 1e-5);
        assertEquals("Lyon", IlvStringAttribute.StringValue((IlvFeatureAttributeProperty)
            lyon.getNamedProperty(IlvAttributeProperty.NAME), "Name"));
        try {
            new IlvMapLoader(manager).load(write("towns.txt", "").getPath());
            fail();
        } catch (IlvMapFormatException e) {
            // unknown suffix
        }
    }
}
