/*
 * Checks that interval color models map values to colors. It renders a three-cell short raster
 * through the elevation model with IlvDefaultRasterRenderer.MakeImage and reads the pixels back.
 * It then maps single attribute values through an IlvDoubleIntervalColorModel, and finally checks
 * that the constructor refuses a color array of the wrong length.
 */
package ilog.views.maps.rendering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.graphic.style.IlvDoubleIntervalColorModel;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Values mapped to colors by interval color models.
 */
public class IlvColorModelTest {

    @Test
    public void mapsValuesToColorsByIntervals() {
        // Elevations drawn through the relief model, whose colors blend linearly between its
        // limits (channels truncated): 2200 m is 0.4 of the way from (102, 102, 39) at 2000 m
        // to (210, 210, 210) at 2500 m: (145.2, 145.2, 107.4); 1250 m is halfway from
        // (255, 205, 125) at 1000 m to (220, 115, 26) at 1500 m; -1000 m halfway from
        // (0, 0, 255) at -1500 m to (0, 150, 255) at -500 m.
        short[] elevations = {2200, 1250, -1000};
        // Three columns and one row, so pixel i of the image carries elevations[i].
        IlvMapRaster raster = new IlvMapRaster(new IlvCoordinate(0, 1), new IlvCoordinate(3, 0),
                                               3, 1, elevations);
        BufferedImage image = (BufferedImage) IlvDefaultRasterRenderer.MakeImage(
            raster, IlvIntervalColorModel.MakeElevationColorModel());
        assertEquals(new Color(145, 145, 107), new Color(image.getRGB(0, 0)));
        // Halfway: (255 + 220) / 2 = 237.5, (205 + 115) / 2 = 160, (125 + 26) / 2 = 75.5,
        // truncated to (237, 160, 75).
        assertEquals(new Color(237, 160, 75), new Color(image.getRGB(1, 0)));
        // Halfway between green 0 and 150 is 75. Red and blue are the same at both ends.
        assertEquals(new Color(0, 75, 255), new Color(image.getRGB(2, 0)));

        // Attribute values, red at 100 fading to blue at 0: 25 is (63.75, 0, 191.25).
        Color[] colors = {Color.black, Color.red, Color.blue, Color.black};
        // Four colors for two limits, so there is one color past each end beyond the red and blue
        // that bound the interval.
        IlvDoubleIntervalColorModel model =
            new IlvDoubleIntervalColorModel(colors, new double[] {100, 0});
        assertEquals(new Color(63, 0, 191).getRGB(),
                     model.getValueRGB(new IlvDoubleAttribute(25)));
        // An integer attribute blends like a double: 50 is halfway, 127.5 truncated to 127 in red
        // and blue.
        assertEquals(new Color(127, 0, 127).getRGB(),
                     model.getValueRGB(new IlvIntegerAttribute(50)));
        try {
            // Three limits would need five colors, so four are refused.
            new IlvIntervalColorModel(colors, new short[] {100, 50, 0});
            fail();
        } catch (IllegalArgumentException e) {
            // two more colors than limits are needed
        }
    }
}
