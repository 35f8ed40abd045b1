/*
 * Holds what is needed to place and color a raster image: pixel grid size, reader coordinates of
 * the corner, signed pixel size, tile size, color model and an optional transparent pixel value.
 * Loaders and the altitude source place pixel (column, line) at x plus column times horizontal
 * density and y plus line times vertical density. They use the line and column counts both to
 * bound and to index the pixel buffer. Each instance gets a process-unique name when made. write
 * stores the fields under keys the stream constructor reads in the same order, with base name and
 * color model optional on both sides.
 */
package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * The description of a raster image: its size in pixels, its placement (the upper left corner
 * <code>(x, y)</code> and the signed extent <code>(width, height)</code> in the coordinates of
 * its reader), its tiling and the color model that turns pixel values into colors.
 */
public class IlvRasterProperties implements IlvPersistentObject
{
    /**
     * Shared by all instances to number their names; read and increased only under the class lock.
     */
    private static int counter = 0;

    private final String name;
    private String baseName;
    private ColorModel colorModel;
    /**
     * Stored as given; the placement code in these files works from x, y and the densities, not
     * from width and height.
     */
    private double x, y, width, height;
    /**
     * Default 1, so a fresh object maps one pixel to one unit; a negative vertical density makes
     * lines run toward smaller y.
     */
    private double horizontalPixelDensity = 1, verticalPixelDensity = 1;
    private int linePixelCount, columnPixelCount;
    /**
     * Tile (i, j) of the tile loader starts at column i * tileWidth and line j * tileHeight, so by
     * default at i * 256 and j * 256.
     */
    private int tileWidth = 256, tileHeight = 256;
    /**
     * The flag, not this value, tells whether a transparent value is set. A fresh object therefore
     * has no transparent pixel even though this field holds Integer.MIN_VALUE.
     */
    private int transparentColorIndex = Integer.MIN_VALUE;
    private boolean hasTransparentColorIndex;
    private int bitPixelValue;

    /**
     * Creates the properties of an image whose pixels are colored by a color model.
     */
    public IlvRasterProperties(ColorModel colorModel) {
        this.colorModel = colorModel;
        // The class lock makes the increment atomic, so concurrent constructors never get the same
        // number.
        synchronized (IlvRasterProperties.class) {
            name = "raster" + (counter++);
        }
    }

    /**
     * Reads the properties from a stream.
     */
    public IlvRasterProperties(IlvInputStream in) throws IlvReadFileException {
        // Goes through the color model constructor, so a read object gets a fresh name. The name
        // is not written, so it differs from that of the saved object.
        this((ColorModel) null);
        // The base name and color model may be absent because write omits them when null or not
        // persistent; they then stay null.
        try {
            baseName = in.readString("baseName");
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            colorModel = (ColorModel) in.readPersistentObject("colorModel");
        } catch (IlvFieldNotFoundException e) {
        }
        // Read with the keys and in the order write uses. A missing field from here on is not
        // caught, so the read fails.
        x = in.readDouble("x");
        y = in.readDouble("y");
        width = in.readDouble("width");
        height = in.readDouble("height");
        horizontalPixelDensity = in.readDouble("hDensity");
        verticalPixelDensity = in.readDouble("vDensity");
        linePixelCount = in.readInt("lines");
        columnPixelCount = in.readInt("columns");
        tileWidth = in.readInt("tileWidth");
        tileHeight = in.readInt("tileHeight");
        bitPixelValue = in.readInt("bits");
        hasTransparentColorIndex = in.readBoolean("hasTransparent");
        transparentColorIndex = in.readInt("transparent");
    }

    /**
     * Writes the properties; the color model is written when it is persistent.
     */
    public void write(IlvOutputStream out) throws IOException {
        if (baseName != null)
            out.write("baseName", baseName);
        // A color model is written only when it is itself persistent. An
        // IlvAdjustableDelegateColorModel also needs its own isPersistent to return true.
        // Otherwise the read object has a null color model, and the tile loader then takes pixel
        // values directly as ARGB colors.
        if (colorModel instanceof IlvPersistentObject
            && (!(colorModel instanceof IlvAdjustableDelegateColorModel)
                || ((IlvAdjustableDelegateColorModel) colorModel).isPersistent()))
            out.write("colorModel", (IlvPersistentObject) colorModel);
        out.write("x", x);
        out.write("y", y);
        out.write("width", width);
        out.write("height", height);
        out.write("hDensity", horizontalPixelDensity);
        out.write("vDensity", verticalPixelDensity);
        out.write("lines", linePixelCount);
        out.write("columns", columnPixelCount);
        out.write("tileWidth", tileWidth);
        out.write("tileHeight", tileHeight);
        out.write("bits", bitPixelValue);
        out.write("hasTransparent", hasTransparentColorIndex);
        out.write("transparent", transparentColorIndex);
    }

    /** Returns a name unique to these properties, used to name the image's buffer. */
    public String getName() { return name; }

    /** Returns the file name or URL the image was read from. */
    public String getBaseName() { return baseName; }
    public void setBaseName(String baseName) { this.baseName = baseName; }

    public ColorModel getColorModel() { return colorModel; }
    public void setColorModel(ColorModel colorModel) { this.colorModel = colorModel; }

    public double getX() { return x; }
    public void setX(double x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }

    /** Returns the width of a pixel, in the units of x. */
    public double getHorizontalPixelDensity() { return horizontalPixelDensity; }
    public void setHorizontalPixelDensity(double d) { horizontalPixelDensity = d; }
    /** Returns the signed height of a pixel, in the units of y. */
    public double getVerticalPixelDensity() { return verticalPixelDensity; }
    public void setVerticalPixelDensity(double d) { verticalPixelDensity = d; }

    /** Returns the number of lines (rows) of pixels. */
    public int getLinePixelCount() { return linePixelCount; }
    public void setLinePixelCount(int n) { linePixelCount = n; }
    /** Returns the number of pixels of a line. */
    public int getColumnPixelCount() { return columnPixelCount; }
    public void setColumnPixelCount(int n) { columnPixelCount = n; }
    /** Same as {@link #getColumnPixelCount}. */
    public int getNumColumns() { return columnPixelCount; }
    /** Same as {@link #getLinePixelCount}. */
    public int getNumLines() { return linePixelCount; }

    public int getTileWidth() { return tileWidth; }
    public void setTileWidth(int w) { tileWidth = w; }
    public int getTileHeight() { return tileHeight; }
    public void setTileHeight(int h) { tileHeight = h; }

    /** Sets the pixel value drawn transparent. */
    public void setTransparentColorIndex(int index) {
        transparentColorIndex = index;
        hasTransparentColorIndex = true;
    }

    /** Returns whether a pixel value is the transparent one. */
    public boolean isTransparent(int pixel) {
        // Needs both the flag and an exact match; setTransparentColorIndex sets the flag and
        // nothing here clears it.
        return hasTransparentColorIndex && pixel == transparentColorIndex;
    }

    /** Sets the number of bits of a pixel value in the source file. */
    public void setBitPixelValue(int bits) { bitPixelValue = bits; }
}
