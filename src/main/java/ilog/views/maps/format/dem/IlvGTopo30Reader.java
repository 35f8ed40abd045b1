package ilog.views.maps.format.dem;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.IlvRasterElevationColorModelFactory;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.IlvMapLoader;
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
 * This class is a reader of DEM maps in the GTOPO30 Format.
 * 
 */
public class IlvGTopo30Reader extends IlvRasterAbstractReader {

    private ArrayList files = new ArrayList();

    private static String fileNameKeyPrefix = "filename";

    // this is the default color model for the raster //
    IlvAdjustableDelegateColorModel colorModel;

    /**
     * Behaves like object serialization.
     */
    public IlvGTopo30Reader() {
    }

    /**
     * Behaves like object serialization.
     * 
     * @param input
     *            the input stream.
     * @exception IlvReadFileException
     *                an exception occurred in the reading the input stream.
     */
    public IlvGTopo30Reader(IlvInputStream input) throws IlvReadFileException {

        super(input);

        int counter = 0;
        String readString = null;
        while (true) {
            try {
                // Keys run filename0, filename1, … as written by write(); the first missing key
                // throws and ends the list, so a gap in numbering drops every later entry.
                readString = input.readString(fileNameKeyPrefix + counter);
                // A name is kept as a resolved path if possible, else as a resolved URL, else as
                // read.
                String fileName = IlvMapDataPathManager.ResolvePath(readString);
                if (fileName == null) {
                    URL url = IlvMapDataPathManager.ResolveURL(readString);
                    if (url == null) {
                        files.add(readString);
                    } else {
                        files.add(url.toExternalForm());
                    }
                } else {
                    files.add(fileName);
                }
                counter++;
            } catch (IlvReadFileException ex) {
                break;
            }
        }
    }

    /**
     * Writes the reader and the names of its maps to the output stream.
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);

        // Keys are numbered contiguously from 0 so the constructor can read them back in order.
        int nMaps = getImageCount();
        for (int i = 0; i < nMaps; i++) {
            IlvRasterProperties properties = getRasterProperties(i);
            output.write(fileNameKeyPrefix + i, properties.getBaseName());
        }
    }

    /**
     * Reloads & reparses the contents of the files, and recreates the
     * rasters.
     * 
     * @param data
     *            A thread data object that can be used by a thread to gain
     *            information about internal state settings.
     */
    @Override
    public void reload(IlvThreadMonitoringData data) {
        super.reload(data);
        dispose();
        // The list is copied before being cleared so the loop can still walk the previous entries.
        String[] files_s = (String[]) files.toArray(new String[] {});
        files.clear();
        for (int i = 0; i < files_s.length; i++) {
            try {
                try {
                    // Each entry is first tried as a URL; a string that is not a valid URL is
                    // loaded as a file name.
                    URL url = new URL(files_s[i]);
                    addMap(url);
                } catch (MalformedURLException e) {
                    addMap(files_s[i]);
                }
                if (data != null) {
                    // Percent of maps already passed; with 4 maps, the call after the third (i =
                    // 2) reports 50, and the first always reports 0.
                    data.updateProgress(Math
                            .round((float) i / (float) files_s.length * 100));
                }
            } catch (IOException e) {
                // Display the exception as a message //
                new IlvExceptionMessage(e, null);
            }
        }
        if (data != null)
            data.updateProgress(100);
    }

    /**
     * The method for "loading" the different maps of the source (here the
     * source is a DEM file) The result is to add the map to the list of
     * available maps
     * 
     * @param fileName
     *            the file name representing the map to add.
     */
    public void addMap(String fileName) throws IOException {
        String resolvedName = IlvMapDataPathManager.ResolvePath(fileName);
        boolean fileNameOk = false;
        if (resolvedName != null)
            fileName = resolvedName;
        String fileExt = ".dem";
        String hdrExt = ".hdr";

        // Only all-lowercase or all-uppercase extensions are accepted; a name like "x.Dem" is
        // rejected.
        if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
            fileNameOk = true;
        else {
            fileExt = fileExt.toUpperCase(IlvMapLoader.getFileLocale());
            hdrExt = hdrExt.toUpperCase(IlvMapLoader.getFileLocale());
            if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
                fileNameOk = true;
        }
        // A name ending in .hdr already matched above, so it is always paired with a .dem data
        // file, never .bil.
        if (!fileNameOk) {
            // is not a DEM file, try with bil //
            fileExt = ".bil";
            hdrExt = ".hdr";

            if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
                fileNameOk = true;
            else {
                fileExt = fileExt.toUpperCase(IlvMapLoader.getFileLocale());
                hdrExt = hdrExt.toUpperCase(IlvMapLoader.getFileLocale());
                if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
                    fileNameOk = true;
            }
        }
        if (!fileNameOk)
            throw new IOException(
                    "Unrecognized file (file extension doesn't match)");
        // All extensions are four characters, so this strips a .hdr suffix as correctly as a data
        // suffix.
        String nameWithoutExt = fileName.substring(0, fileName.length()
                - fileExt.length());
        // The header name keeps the case of the matched extension, e.g. "X.DEM" looks for "X.HDR".
        IlvGTopo30HeaderReader readHdr = new IlvGTopo30HeaderReader(
                nameWithoutExt + hdrExt);
        IlvRasterProperties rp = buildRasterProperties(readHdr);
        rp.setBaseName(fileName);
        String demFile = nameWithoutExt + fileExt;
        int width = rp.getLinePixelCount();
        int height = rp.getColumnPixelCount();

        // Buffer size is rows times columns, one value per cell.
        IlvRasterMappedBuffer rpb = new IlvRasterMappedBuffer(rp.getName(),
                width * height, demFile, 3);
        // A header BYTEORDER of "I" marks little-endian data, so the bytes are swapped on read.
        rpb.setSwapBytes("I".equals(readHdr.getByteOrder()));
        addRaster(rp, rpb);
        files.add(fileName);
    }

    /**
     * The method for "loading" the different maps of the source (here the
     * source is a DEM file) The result is to add the map to the list of
     * available maps
     * 
     * @param url
     *            the url representing the map to add.
     */
    public void addMap(URL url) throws IOException {
        boolean fileNameOk = false;
        String fileExt = ".dem";
        String hdrExt = ".hdr";

        // The same extension checks run on the full external form of the URL.
        String fileName = url.toExternalForm();
        if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
            fileNameOk = true;
        else {
            fileExt = fileExt.toUpperCase(IlvMapLoader.getFileLocale());
            hdrExt = hdrExt.toUpperCase(IlvMapLoader.getFileLocale());
            if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
                fileNameOk = true;
        }
        if (!fileNameOk) {
            // is not a DEM file, try with bil //
            fileExt = ".bil";
            hdrExt = ".hdr";

            if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
                fileNameOk = true;
            else {
                fileExt = fileExt.toUpperCase(IlvMapLoader.getFileLocale());
                hdrExt = hdrExt.toUpperCase(IlvMapLoader.getFileLocale());
                if (fileName.endsWith(fileExt) || fileName.endsWith(hdrExt))
                    fileNameOk = true;
            }
        }
        if (!fileNameOk)
            throw new IOException(
                    "Unrecognized file (file extension doesn't match)");
        String nameWithoutExt = fileName.substring(0, fileName.length()
                - fileExt.length());
        // The header URL is derived by replacing the extension, as for plain file names.
        URL hdrUrl = new URL(nameWithoutExt + hdrExt);
        IlvGTopo30HeaderReader readHdr = new IlvGTopo30HeaderReader(hdrUrl);
        IlvRasterProperties rp = buildRasterProperties(readHdr);
        rp.setBaseName(fileName);
        int width = rp.getLinePixelCount();
        int height = rp.getColumnPixelCount();

        IlvRasterMappedBuffer rpb = new IlvRasterMappedBuffer(rp.getName(),
                width * height, url, 3);
        rpb.setSwapBytes("I".equals(readHdr.getByteOrder()));
        addRaster(rp, rpb);
        files.add(url.toExternalForm());
    }

    /**
     * Build raster properties.
     */
    private IlvRasterProperties buildRasterProperties(IlvGTopo30HeaderReader rdr) {
        // ULXMAP and ULYMAP give the center of the upper-left cell, so half a cell is removed to
        // reach its outer edge. With ULXMAP -179.99583 and XDIM 0.0083333, lx is -180 and 4800
        // columns give a width of 40.
        double lx = rdr.getULXMap() - rdr.getXDim() * 0.5;
        double ly = rdr.getULYMap() + rdr.getYDim() * 0.5;
        // uy lies below ly, so the height set below is negative: ULYMAP 89.99583 with 6000 rows of
        // 0.0083333 gives ly 90, uy 40 and a height of -50.
        double uy = ly - rdr.getNRows() * rdr.getYDim();
        double ux = lx + rdr.getNCols() * rdr.getXDim();
        // Create a color model
        if (colorModel == null) {
            colorModel = IlvRasterElevationColorModelFactory
                    .makeAdjustableElevationColorModel();
        }
        IlvRasterProperties result = new IlvRasterProperties(colorModel);
        result.setX(lx);
        result.setY(ly);
        result.setWidth(ux - lx);
        result.setHeight(uy - ly);
        result.setColumnPixelCount(rdr.getNCols());
        result.setLinePixelCount(rdr.getNRows());
        result.setBitPixelValue(rdr.getNBits());
        // Cells holding the header's NODATA value are drawn transparent.
        result.setTransparentColorIndex(rdr.getNoData());

        // Setup further fields //
        result.setHorizontalPixelDensity(result.getWidth()
                / result.getColumnPixelCount());
        result.setVerticalPixelDensity(result.getHeight()
                / result.getLinePixelCount());

        return result;
    }

    /**
     * Transformation from the kernel coordinate system to WGS84.
     */
    private static IlvMathTransform kernelToWgs84Transform = IlvCoordinateTransformation
            .CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
                    IlvGeographicCoordinateSystem.WGS84).getTransform();

    /** Transforms from kernel coordinate system to the map coordinate system */
    @Override
    public IlvMathTransform getInternalTransformation(int mapIndex) {
        // Every map uses the same shared transform, whatever the index.
        return kernelToWgs84Transform;
    }

    /**
     * @return the coordinate system in which this map is described.
     */
    @Override
    public IlvCoordinateSystem getCoordinateSystem() {
        return IlvGeographicCoordinateSystem.WGS84;
    }

    /**
     * Gets the properties of a feature registered in this reader.
     * 
     * @param index
     *            the id number of the feature in the reader
     * @return the feature and its properties associated with a given map.
     */
    @Override
    public IlvFeatureAttributeProperty getProperties(int index) {
        // Each call builds new objects exposing one altitude attribute for the map at this index.
        IlvAttributeInfoProperty ip = new IlvAttributeInfoProperty(
                new String[] { IlvMapUtil.getString(IlvGTopo30Reader.class,
                        "IlvGTopo30Reader.AltitudePropertyLabel") },
                new Class[] { IlvRasterAltitudeDataSource.class },
                new boolean[] { true });
        IlvFeatureAttribute[] instances = new IlvFeatureAttribute[] { new IlvRasterAltitudeDataSource(
                this, index) };
        IlvFeatureAttributeProperty properties = new IlvFeatureAttributeProperty(
                ip, instances);

        return properties;
    }
}
