/*
 * Turns a raster feature into an icon whose image is built pixel by pixel from the raster's
 * values. MakeImage maps every cell value through a color model into an ARGB buffered image. The
 * icon is stretched over the view rectangle that the image renderer's Bounds computes from the
 * raster's corners. The color model is created lazily, and only a model that is itself a
 * persistent object survives writing and reading.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.geometry.IlvMapUnknownValueException;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * Renders raster features (a grid of values, such as elevations) as icons whose pixels are
 * the colors of the values in a color model, by default the elevation model of
 * {@link IlvIntervalColorModel#MakeElevationColorModel}.
 */
public class IlvDefaultRasterRenderer implements IlvFeatureRenderer {

    /**
     * Any AWT color model; each raster value is passed to its getRGB as a pixel value. Null until
     * it is set, read or first asked for.
     */
    private ColorModel colorModel;

    /**
     * Creates a renderer that uses the elevation color model.
     */
    public IlvDefaultRasterRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultRasterRenderer(IlvInputStream stream) throws IlvReadFileException {
        try {
            colorModel = (ColorModel) stream.readPersistentObject("colorModel");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    /**
     * Writes the renderer; its color model is written when it is persistent.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException {
        // A model that is not persistent is skipped, so a renderer read back from the stream falls
        // back to the elevation color model.
        if (colorModel instanceof IlvPersistentObject) {
            stream.write("colorModel", (IlvPersistentObject) colorModel);
        }
    }

    /**
     * Makes the icon of a raster feature, stretched between its transformed corners.
     * @return The icon, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is not a raster.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        if (!(geometry instanceof IlvMapRaster)) {
            throw new IlvMapRenderException("not a raster");
        }
        IlvMapRaster raster = (IlvMapRaster) geometry;
        // The image has one pixel per cell while the icon takes the size of the view rectangle, so
        // the image is stretched or shrunk to fit.
        return new IlvIcon(MakeImage(raster, getColorModel()),
                           IlvDefaultImageRenderer.Bounds(transformation,
                                                          raster.getUpperLeftCorner(),
                                                          raster.getLowerRightCorner()));
    }

    /**
     * Makes the image of a raster: one pixel per value, row by row from the top, in the color
     * that the model gives to the value; unknown values are transparent.
     */
    public static Image MakeImage(IlvMapRaster raster, ColorModel model) {
        // A raster with zero rows or columns makes the BufferedImage constructor throw an
        // IllegalArgumentException.
        int w = raster.getColumns(), h = raster.getRows();
        // A new ARGB image starts with every pixel at zero, which is fully transparent, so cells
        // that are never set stay see-through.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                try {
                    // The column is x and the row is y. A 3 by 2 raster gives an image 3 pixels
                    // wide and 2 high, and cell (2, 1) colors the pixel in the last column of the
                    // second row. An unknown value skips setRGB for that pixel only.
                    image.setRGB(column, row, model.getRGB(raster.getValue(column, row)));
                } catch (IlvMapUnknownValueException e) {
                    // left transparent
                }
            }
        }
        return image;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the color model of the values.
     */
    public ColorModel getColorModel() {
        if (colorModel == null) {
            colorModel = IlvIntervalColorModel.MakeElevationColorModel();
        }
        return colorModel;
    }

    /**
     * Sets the color model of the values.
     */
    public void setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
    }
}
