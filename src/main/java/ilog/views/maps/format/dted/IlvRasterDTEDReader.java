package ilog.views.maps.format.dted;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvRasterElevationColorModelFactory;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterAltitudeDataSource;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * An IlvRasterDTEDReader uses an
 * {@link ilog.views.maps.format.dted.IlvDTEDReader DTED reader}
 * to read DTED files as rasters.
 */
public class IlvRasterDTEDReader extends IlvRasterAbstractReader
    implements IlvPersistentObject
{
    IlvRasterMappedBuffer.JITDataLoader loader;

    private IlvDTEDReader reader;

    static private String filenameKey = "filename";

    private ArrayList fileNames = new ArrayList();
    private ArrayList urls = new ArrayList();

    IlvAdjustableDelegateColorModel colorModel;

    // Transformation from kernel to the WGS84 geographic coordinate system.
    private static IlvMathTransform kernelToWgs84Transform =
        IlvCoordinateTransformation.CreateTransformation(
                IlvGeographicCoordinateSystem.KERNEL,
                IlvGeographicCoordinateSystem.WGS84
        ).getTransform();

    /**
     * Default constructor needed by persistence.
     */
    public IlvRasterDTEDReader() {
    }

    /**
     * Constructs a Raster DTED reader, from a persistent object stream.  This
     * is useful when saving/loading the reader. The only data stored is the
     * file name.  So the file or URL needs to be available when reloading it.
     * @param in the IlvInputStream this reader was stored in
     * @exception IlvReadFileException error during the persistent read phase.
     */
    public IlvRasterDTEDReader(IlvInputStream in)
        throws IlvReadFileException
    {
        super(in);
        String fileName = null;
        try {
            // The loop has no bound: it stops when the next consecutive key "filename" + i is
            // missing and the read throws. Keys must therefore run from 0 with no gap, as write()
            // produces them.
            for (int i = 0; ; i++) {
                fileName = in.readString(filenameKey + i);
                fileNames.add(fileName);
            }
        } catch (IlvReadFileException e) {
            // We are at the end of the file list
        }

        // Buffers restored with no data get the lazy loader, so each tile file is read again only
        // on first access rather than during deserialization.
        int imageCount = getImageCount();
        for (int i = 0; i < imageCount; i++) {
            IlvRasterMappedBuffer mb = getRasterMappedBuffer(i);
            if (mb.getArraySize() == 0) {
                mb.setLoader(getLoader());
            }
        }
    }

    /**
     * One loader instance is created lazily and shared by every buffer of this reader.
     */
    private IlvRasterMappedBuffer.JITDataLoader getLoader() {
        if (loader == null) {
            loader = new IlvRasterMappedBuffer.JITDataLoader() {
                    public void loadData(IlvRasterMappedBuffer raster,
                                         IlvRasterProperties rp)
                    {
                        // The base name holds either a URL in external form or a file path. A
                        // string that does not parse as a URL is treated as a path.
                        String fn = rp.getBaseName();
                        URL url = null;
                        try {
                            url = new URL(fn);
                        } catch (MalformedURLException mue) {
                            // Not an URL
                        }
                        // This locks the shared loader, so loads of different buffers run one at a
                        // time. The shared reader field is reassigned inside the block.
                        synchronized (this) {
                            try {
                                // Checked again under the lock so that a buffer filled by another
                                // thread while this one waited is not read twice.
                                if (raster.getArraySize() != 0) {
                                    return;
                                }
                                if (url != null) {
                                    reader = new IlvDTEDReader(url);
                                } else {
                                    reader = new IlvDTEDReader(fn);
                                }
                                try {
                                    // Only the first feature of the file is used as the elevation
                                    // grid.
                                    IlvMapRaster r = (IlvMapRaster)reader.getNextFeature().getGeometry();
                                    raster.setShorts(r.getValues());
                                } finally {
                                    reader.dispose();
                                }
                            } catch (Exception e) {
                                // A failed load is only printed, and the buffer stays empty.
                                e.printStackTrace();
                            }
                        }
                    }

                    /**
                     * Does nothing.
                     */
                    public void unloadData(IlvRasterMappedBuffer raster,
                                           IlvRasterProperties rp)
                    {
                    }
                };

        }
        return loader;
    }

    /**
     * Saves the file names of the DTED maps attached to this reader.
     * This is used when saving this reader. The only data stored is the
     * file name.  So the file or URL needs to be available when reloading it.
     */
    public void write(IlvOutputStream out) throws IOException
    {
        super.write(out);
        int imageCount = getImageCount();
        for (int i = 0; i < imageCount; i++) {
            IlvRasterProperties rp = getRasterProperties(i);
            // Only the base name is saved, one key per image in index order, so the file or URL
            // must still exist when the stream is read back.
            out.write(filenameKey + i, rp.getBaseName());
        }
    }

    /**
     * Adds DTED map to the reader.
     * @param fileName the path to the DTED map
     * @return true if the map was successfully attached to the reader
     * @throws IOException in case of read error.
     */
    public boolean addMap(String fileName) throws IOException {
        // A data path is tried first, then a URL. If neither resolves, the name is used as given,
        // and opening it may throw.
        String realFileName = IlvMapDataPathManager.ResolvePath(fileName);
        if (realFileName != null) {
            fileName = realFileName;
        } else {
            URL url = IlvMapDataPathManager.ResolveURL(fileName);
            if (url != null) {
                return addMap(url);
            }
        }
        IlvDTEDReader reader = new IlvDTEDReader(fileName);
        try {
            IlvRasterProperties rp = createRasterProperties(reader);
            rp.setBaseName(fileName);
        } finally {
            reader.dispose();
        }
        // The name is recorded only after the header was read, so reload() does not retry a file
        // that failed here.
        fileNames.add(fileName);
        return true;
    }

    /**
     * Adds DTED map to the reader.
     * @param url The URL to the DTED map
     * @return true if the map was successfully attached to the reader
     * @throws IOException in case of read error.
     */
    public boolean addMap(URL url) throws IOException {
        IlvDTEDReader reader = new IlvDTEDReader(url);
        try {
            IlvRasterProperties rp = createRasterProperties(reader);
            rp.setBaseName(url.toExternalForm());
        } finally {
            reader.dispose();
        }
        urls.add(url);
        return true;
    }

    private IlvRasterProperties createRasterProperties(IlvDTEDReader reader)
    {
        // One adjustable color model is shared by all rasters of this reader.
        if (colorModel == null) {
            colorModel =
                IlvRasterElevationColorModelFactory.makeAdjustableElevationColorModel();
        }
        IlvRasterProperties rp = new IlvRasterProperties(colorModel);

        IlvCoordinate seCorner = reader.getLowerRightCorner();
        IlvCoordinate nwCorner = reader.getUpperLeftCorner();

        rp.setY(nwCorner.y);
        // Short.MIN_VALUE samples are drawn transparent.
        rp.setTransparentColorIndex(Short.MIN_VALUE);
        // Tiles are at most 256 pixels per side, or the whole grid if it is smaller. For example,
        // 1201 rows gives 256 and 121 rows gives 121.
        int tileHeight = Math.min(256, reader.getRowCount());
        int tileWidth = Math.min(256, reader.getColumnCount());
        rp.setTileHeight(tileHeight);
        rp.setTileWidth(tileWidth);

        rp.setHeight(seCorner.y - nwCorner.y);

        rp.setX(nwCorner.x);
        rp.setWidth(seCorner.x - nwCorner.x);

        // Store other properties
        rp.setLinePixelCount(reader.getRowCount());
        rp.setColumnPixelCount(reader.getColumnCount());
        // Pixel size in coordinate units. For example, a width of 1.0 over 1201 columns gives
        // about 0.000833 per pixel.
        rp.setHorizontalPixelDensity(rp.getWidth()/rp.getColumnPixelCount());
        rp.setVerticalPixelDensity(rp.getHeight()/rp.getLinePixelCount());

        // The buffer starts empty and is filled by the loader when first needed.
        IlvRasterMappedBuffer tiledRaster =
            new IlvRasterMappedBuffer(rp.getName(), new short[0]);
        tiledRaster.setLoader(getLoader());
        addRaster(rp, tiledRaster);
        return rp;
    }

    public void reload(IlvThreadMonitoringData data) {
        super.reload(data);
        // Remove all maps
        dispose();
        // Save the file list
        String fileNames[] = (String[])this.fileNames.toArray(new String[0]);
        // The lists are copied before clearing because addMap() appends to them again.
        URL     urls[]     = (URL[])   this.urls.toArray(new URL[0]);
        this.fileNames.clear();
        this.urls.clear();
        // Attach each map again
        for (int i = 0; i < fileNames.length; i++) {
            try {
                addMap(fileNames[i]);
                if (data != null) {
                    // Progress is reported per list, so it restarts from 0 for the URL list. For
                    // example, with 4 files the value reaches 75 before the final 100.
                    data.updateProgress(Math.round((float)i/fileNames.length * 100f));
                }
            }
            catch (IOException e) {
                // A failing map is reported, and the remaining maps are still attached.
                new IlvExceptionMessage(e, null);
            }
        }
        for (int i = 0; i < urls.length; i++) {
            try {
                addMap(urls[i]);
                if (data != null) {
                    data.updateProgress(Math.round((float)i/urls.length * 100f));
                }
            }
            catch (IOException e) {
                new IlvExceptionMessage(e, null);
            }
        }
        if (data != null) {
            data.updateProgress(100);
        }
    }

    // ---------------------------------------------------------------------
    // From IlvRasterAbstractReader
    // ---------------------------------------------------------------------

    /**
     * Returns the reader coordinate system.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return IlvGeographicCoordinateSystem.WGS84;
    }

    /**
     * @return Transformation from the kernel to the WGS84 geographic
     * coordinate system.
     */
    public IlvMathTransform getInternalTransformation(int ignored) {
        // The same transformation applies to every image, so the index is not used.
        return kernelToWgs84Transform;
    }

    /**
     * Returns the properties of the specified raster layer.
     * @param index The index of the raster layer.
     * @return The properties of the specified raster layer.
     * @see ilog.views.maps.IlvFeatureAttributeProperty
     */
    public IlvFeatureAttributeProperty getProperties(int index) {
        // Each raster exposes a single altitude attribute backed by this reader and the given
        // index.
        IlvAttributeInfoProperty properties = new IlvAttributeInfoProperty(
            new String[]{
                IlvMapUtil.getString(IlvRasterDTEDReader.class,
                                     "IlvRasterDTEDReader.AltitudePropertyLabel")},
            new Class[]{IlvRasterAltitudeDataSource.class},
            new boolean[]{true}
        );
        IlvFeatureAttribute[] values = new IlvFeatureAttribute[1];
        values[0] = new IlvRasterAltitudeDataSource(this, index);
        return new IlvFeatureAttributeProperty(properties, values);
    }

}
