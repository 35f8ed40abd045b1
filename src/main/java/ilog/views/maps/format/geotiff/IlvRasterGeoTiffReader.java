package ilog.views.maps.format.geotiff;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

/**
 * A reader that reads GeoTiff
 * files and provides a raster representation of these files.
 */
public class IlvRasterGeoTiffReader extends IlvRasterAbstractReader {

    // Coordinate system of the GeoTiff file.
    // WGS84 until a map has been added.
    private IlvCoordinateSystem coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
    /**
     * Maps from the kernel geographic system into coordinateSystem. addGeotiffRaster rebuilds it
     * whenever coordinateSystem changes, so the two always describe the same system.
     */
    private IlvMathTransform mathTransform = IlvCoordinateTransformation.CreateTransformation(
            IlvGeographicCoordinateSystem.KERNEL,
            this.coordinateSystem).getTransform();

    /**
     * File names are serialized under "filename0", "filename1" and so on, numbered from 0 with no
     * gaps.
     */
    private static String fileNameKey = "filename";
    private static String interactiveKey = "interactive";
    /**
     * Sources replayed by reload. Paths and URLs are kept apart so each goes to the matching
     * addMap overload.
     */
    private ArrayList mapPaths = new ArrayList();
    private ArrayList mapUrls = new ArrayList();

    /**
     * Handed to every IlvGeotiffReader created by addMap. Defaults to true, and stays true when
     * the serialized field is absent.
     */
    private boolean interactiveProjectionInputEnabled = true;

    /**
     * Constructs an empty GeoTiff reader.
     */
    public IlvRasterGeoTiffReader() {
    }

    /**
     * Constructor used for binary serialization. Do not call directly when writing application code.
     * @param in The input stream used for deserialization.
     * @throws IlvReadFileException If an error occurs during deserialization.
     */
    public IlvRasterGeoTiffReader(IlvInputStream in) throws IlvReadFileException {
        super(in);
        // Reads numbered names until the first key that is missing. A gap in the numbering ends
        // the list there, and later entries are not read.
        for (int i = 0;; i++) {
            String inputString = null;
            try {
                inputString = in.readString(fileNameKey + i);
            } catch (IlvReadFileException e) {
                break;
            }
            // Each name is tried as a local path first, then as a URL. If neither resolves, the
            // raw string is kept as a path so reload still attempts it.
            String path = IlvMapDataPathManager.ResolvePath(inputString);
            if (path != null) {
                mapPaths.add(path);
            } else {
                URL url = IlvMapDataPathManager.ResolveURL(inputString);
                if (url != null) {
                    mapUrls.add(url);
                } else {
                    mapPaths.add(inputString);
                }
            }
        }
        try {
            this.interactiveProjectionInputEnabled = in.readBoolean(interactiveKey);
        } catch (IlvFieldNotFoundException e) {
            // Field missing: use the default.
            this.interactiveProjectionInputEnabled = true;
        }
    }

    /**
     * Returns the coordinate system used internally by the GeoTiffRasterReader.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return this.coordinateSystem;
    }

    /**
     * Returns the coordinate transformation used internally by the GeoTiffRasterReader.
     */
    public IlvMathTransform getInternalTransformation(int i) {
        // Every index gets the same transform, built for the most recently added map.
        return this.mathTransform;
    }

    /**
     * Always returns null, the GeoTiffRasterReader
     * does not support dynamic queries.
     */
    public IlvFeatureAttributeProperty getProperties(int i) {
        return null;
    }

    /**
     * Writes the reader to an output stream.
     * @param out The output stream.
     * @throws IOException If an I/O error occurs.
     */
    public void write(IlvOutputStream out) throws IOException {
        super.write(out);
        // One key per raster, numbered from 0, matching the read loop in the stream constructor.
        int count = getImageCount();
        for (int i = 0; i < count; i++) {
            IlvRasterProperties rasterProperties = getRasterProperties(i);
            out.write(fileNameKey + i, rasterProperties.getBaseName());
        }
        // Written after the file names, in the same order the stream constructor reads them.
        out.write(interactiveKey, this.interactiveProjectionInputEnabled);
    }

    /**
     * Returns whether interactive projection input is enabled for all geotiff files.
     * @see #setInteractiveProjectionInputEnabled(boolean)
     */
    public boolean isInteractiveProjectionInputEnabled() {
        return this.interactiveProjectionInputEnabled;
    }

    /**
     * Controls whether the interactive projection input box is always displayed when opening a geotiff file with a
     * projection that cannot be identified and loaded automatically. This property is set to true by default.
     * @see #isInteractiveProjectionInputEnabled()
     */
    public void setInteractiveProjectionInputEnabled(boolean b) {
        this.interactiveProjectionInputEnabled = b;
    }

    /**
     * Adds a GeoTiff map to the list of maps to be loaded by this reader.
     * @param filename A file containing a GeoTiff map.
     * @throws IOException If an I/O error occurs.
     */
    public void addMap(String filename) throws IOException {
        // A name the path manager cannot resolve is used unchanged.
        String newFileName = IlvMapDataPathManager.ResolvePath(filename);
        if (newFileName != null) {
            filename = newFileName;
        }
        IlvGeotiffReader reader = new IlvGeotiffReader(filename);
        mapPaths.add(filename);
        // Set before addGeotiffRaster reads the first feature.
        reader.setInteractiveProjectionInputEnabled(this.interactiveProjectionInputEnabled);
        addGeotiffRaster(reader, filename);
        // Disposing the reader here is possible because the loader keeps only the RenderedImage,
        // not the reader.
        reader.dispose();
    }

    /**
     * Adds a GeoTiff map to the list of maps to be loaded by this reader.
     * @param url The URL address of a GeoTiff map.
     * @throws IOException If an I/O error occurs.
     */
    public void addMap(URL url) throws IOException {
        IlvGeotiffReader reader = new IlvGeotiffReader(url);
        mapUrls.add(url);
        reader.setInteractiveProjectionInputEnabled(this.interactiveProjectionInputEnabled);
        // The external form becomes the base name; write stores it and the stream constructor
        // resolves it back to a URL.
        addGeotiffRaster(reader, url.toExternalForm());
        reader.dispose();
    }

    /**
     * Adds a Geotiff raster to the list of rasters provided by this reader.
     * @param reader The Geotiff reader used to read the raster.
     * @param filename The name of the GeoTiff file.
     * @throws IOException If an I/O error occurs.
     */
    void addGeotiffRaster(final IlvGeotiffReader reader, final String filename) throws IOException {
        // Only the first feature of the file is used. Its coordinate system replaces the
        // reader-wide one, so the last map added decides coordinateSystem.
        IlvMapFeature feature = reader.getNextFeature();
        this.coordinateSystem = feature.getCoordinateSystem();
        this.mathTransform = IlvCoordinateTransformation.CreateTransformation(
                IlvGeographicCoordinateSystem.KERNEL,
                this.coordinateSystem).getTransform();
        IlvMapImage image = (IlvMapImage) feature.getGeometry();
        final RenderedImage renderedImage = image.getRenderedImage();
        final int width = renderedImage.getWidth();
        final int height = renderedImage.getHeight();
        final IlvRasterProperties rasterProperties =
                new IlvRasterProperties(new IlvAdjustableDelegateColorModel(renderedImage.getColorModel()));
        IlvCoordinate c2 = reader.getLowerRightCorner();
        IlvCoordinate c1 = reader.getUpperLeftCorner();
        rasterProperties.setY(c1.y);
        // Tiles are at most 256 pixels per side. A 1000x200 image gets tiles 256 wide and 200
        // high.
        rasterProperties.setTileHeight(Math.min(height, 256));
        rasterProperties.setTileWidth(Math.min(width, 256));
        // The extent is lower-right minus upper-left, in the file's units.
        rasterProperties.setHeight(c2.y - c1.y);
        rasterProperties.setX(c1.x);
        rasterProperties.setWidth(c2.x - c1.x);
        // Line count is the number of rows (height), column count the number of columns (width).
        // The densities below depend on this pairing.
        rasterProperties.setLinePixelCount(height);
        rasterProperties.setColumnPixelCount(width);
        // Units per pixel. For example, a width of 10.0 over 1000 columns gives 0.01.
        rasterProperties.setHorizontalPixelDensity(rasterProperties.getWidth() / rasterProperties.getColumnPixelCount());
        rasterProperties.setVerticalPixelDensity(rasterProperties.getHeight() / rasterProperties.getLinePixelCount());
        rasterProperties.setBaseName(filename);
        // No pixels are copied here; the mapped buffer gets them from its loader on demand.
        addRaster(rasterProperties, fillMappedRasterSource(rasterProperties, renderedImage));
    }

    /**
     * Reloads all maps added to the list of maps to be loaded by this reader.
     * @param threadData Data shared between the thread owning the reader and the thread reloading the data.
     */
    public void reload(IlvThreadMonitoringData threadData) {
        // Runs before dispose and before the maps are re-added.
        super.reload(threadData);
        dispose();
        // The lists are copied, then cleared, so the loop below works on a snapshot of the
        // sources.
        String[] paths = (String[]) this.mapPaths.toArray(new String[0]);
        this.mapPaths.clear();
        URL[] urls = (URL[]) this.mapUrls.toArray(new URL[0]);
        this.mapUrls.clear();
        int length = paths.length + urls.length;
        // Paths load first, then URLs. Any index from paths.length on maps to urls[i -
        // paths.length].
        for (int i = 0; i < length; i++) {
            try {
                if (i < paths.length) {
                    addMap(paths[i]);
                } else {
                    addMap(urls[i - paths.length]);
                }
                if (threadData != null) {
                    // Reports the share done before this map. With 4 maps this gives 0, 25, 50 and
                    // 75, then 100 after the loop.
                    threadData.updateProgress(Math.round((i / (float) length) * 100));
                }
            } catch (IOException ie) {
                // A map that throws is skipped, and the remaining maps still load.
                IlvExceptionMessage exm = new IlvExceptionMessage(ie, null);
            }
        }
        if (threadData != null) {
            threadData.updateProgress(100);
        }
    }

    /**
     * Utility method, generates a BufferedImage based on a RenderedImage.
     */
    public static BufferedImage getAsBufferedImage(RenderedImage image) {
        ColorModel cm = image.getColorModel();
        // The raster comes from the image's own color model, so copyData keeps the pixel layout
        // without conversion.
        WritableRaster wr =
                cm.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        image.copyData(wr);
        return new BufferedImage(cm, wr, cm.isAlphaPremultiplied(), null);
    }

    private static IlvRasterMappedBuffer createMappedBuffer(final IlvRasterProperties rasterProp, final RenderedImage renderedImage) {
        // Color maps of at most 256 entries fit one byte per pixel and use a byte buffer. Every
        // other model is flattened to packed RGB ints.
        final boolean indexed = (renderedImage.getColorModel() instanceof IndexColorModel && ((IndexColorModel) renderedImage.getColorModel()).getMapSize() <= 256);
        IlvRasterMappedBuffer mappedBuffer =
                indexed ? new IlvRasterMappedBuffer(rasterProp.getName(), new byte[0])
                        : new IlvRasterMappedBuffer(rasterProp.getName(), new int[0]);
        mappedBuffer.setLoader(new IlvRasterMappedBuffer.JITDataLoader() {
            public void loadData(IlvRasterMappedBuffer mappedBuffer, IlvRasterProperties rasterProperties) {
                int width = renderedImage.getWidth();
                int height = renderedImage.getHeight();
                // Draw the image into a buffer of matching type to get its raw pixel data.
                BufferedImage copy = indexed ? new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED,
                        (IndexColorModel) renderedImage.getColorModel())
                        : new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2d = (Graphics2D) copy.getGraphics();
                // An identity transform draws pixels one to one from the origin.
                g2d.drawRenderedImage(renderedImage, new AffineTransform());
                if (indexed) {
                    // The copy's backing array is handed over as is.
                    mappedBuffer.setBytes(
                            ((DataBufferByte) copy.getRaster().getDataBuffer()).getData());
                } else {
                    mappedBuffer.setInts(
                            ((DataBufferInt) copy.getRaster().getDataBuffer()).getData());
                }
            }

            public void unloadData(IlvRasterMappedBuffer mappedBuffer, IlvRasterProperties rasterProperties) {
                // NOP
            }

        });
        // This replaces the color model set in addGeotiffRaster and must match the buffer type
        // chosen above. Bytes keep the original index model. Ints get 24-bit RGB with masks
        // 0xFF0000, 0xFF00 and 0xFF and no alpha, matching TYPE_INT_RGB.
        if (indexed) {
            rasterProp.setColorModel(new IlvAdjustableDelegateColorModel(renderedImage.getColorModel()));
        } else {
            rasterProp
            .setColorModel(new IlvAdjustableDelegateColorModel(new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF, 0)));
        }
        return mappedBuffer;
    }

    /**
     * Utility method, generates a RasterSource based on a properties/image pair.
     */
    public static IlvRasterMappedBuffer fillMappedRasterSource(IlvRasterProperties properties,
                                                               RenderedImage image) {
        return createMappedBuffer(properties, image);
    }

}
