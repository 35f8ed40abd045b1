/*
 * Loads ordinary image files as raster sources and stores them in a map file. addMap decodes names
 * ending in ".tif" with the Batik TIFF decoder. Any other image, or a TIFF that fails to decode,
 * is loaded by the AWT toolkit and collected by the nested consumer, which is polled until it is
 * done. Each loaded image gets pixel-sized properties at the origin until setImageBounds places it
 * in world coordinates; those bounds are also kept by index in boundsByIndex. write stores the
 * transform, the base names and the bounds under indexed keys. The stream constructor reads them
 * back only into fields, and reload then loads each name and reapplies its bounds.
 */
package ilog.views.maps.format.image;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.format.geotiff.IlvRasterGeoTiffReader;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.batik.ext.awt.image.codec.tiff.TIFFDecodeParam;
import org.apache.batik.ext.awt.image.codec.tiff.TIFFImageDecoder;

/**
 * This class defines a raster reader capable to read basic image files: TIFF, JPEG, PNG, GIF
 * or others provided that Java image handling utilities provide a basic support.
 */
public class IlvRasterBasicImageReader extends IlvRasterAbstractReader {
    /**
     * Image names in the order they were added or read from the stream; reload copies, clears and
     * replays this list, so the order sets the raster indices.
     */
    private ArrayList sourceNames = new ArrayList();
    /**
     * Returned for every row by getInternalTransformation, cleared by setImageBounds, and written
     * only when it is an IlvPersistentObject.
     */
    IlvMathTransform transform;
    /**
     * Created on first use by putImageBounds; maps an Integer raster index to a Rectangle2D in
     * world coordinates, which write checks and reload applies.
     */
    Hashtable boundsByIndex;
    /**
     * Stream keys are suffixed with the image index, so the first name is stored under "filename0"
     * and the third image's x under "x2".
     */
    private static String fileNameKey = "filename";
    private static String dimensionKey = "dimension";
    private static String xKey = "x";
    private static String yKey = "y";
    private static String wKey = "w";
    private static String hKey = "h";
    private static final String internalTransformationKey = "internaltransformation";

    /**
     * Builds a new empty image reader.
     */
    public IlvRasterBasicImageReader() {				
    }

    
    /**
     * Reads an image reader from the input stream.
     * This is public for internal use only. 
     * @param istream The input stream object.
     * @throws IlvReadFileException if the object can not be read.
     * @see ilog.views.io.IlvInputStream 
     * @see ilog.views.io.IlvReadFileException 
     */
    public IlvRasterBasicImageReader(IlvInputStream istream) throws IlvReadFileException {
        super(istream);
        try {
            // A map written without a transform has no such field, which leaves the transform
            // null.
            transform = (IlvMathTransform) istream.readPersistentObject(internalTransformationKey);
        } catch (IlvFieldNotFoundException e) {
            transform = null;
        }
        int i = 0;
        String fileName = null;
        try {
            // The loop has no end condition; it ends when a read throws IlvReadFileException,
            // which here means no name exists for the next index.
            for (i = 0; ; i++) {
                fileName = istream.readString(fileNameKey + i);
                // A name that resolves as a local path is kept as written; otherwise it is stored
                // as an external URL string, and a name that resolves to neither is dropped.
                if (IlvMapDataPathManager.ResolvePath(fileName) != null)	// it's a path
                    sourceNames.add(fileName);
                else {
                    URL fileURL = IlvMapDataPathManager.ResolveURL(fileName);
                    if (fileURL != null)
                        sourceNames.add(fileURL.toExternalForm());
                }					
            }
        } catch (IlvReadFileException ifne) {
            // no more file names to read
        }
        try {
            // Uses the same pattern as the names loop. write emits a dimension flag for every
            // index once any bounds exist, so a false flag is skipped and reading goes on to the
            // next index.
            for (i = 0; ; i++) {
                if (istream.readBoolean(dimensionKey + i)) {
                    double x = istream.readDouble(xKey + i);
                    double y = istream.readDouble(yKey + i);
                    double w = istream.readDouble(wKey + i);
                    double h = istream.readDouble(hKey + i);
                    // Only recorded here; reload copies these bounds into the raster properties
                    // after the image is loaded again.
                    putImageBounds(i, new Rectangle2D.Double(x, y, w, h));
                }					
            }
        } catch (IlvReadFileException ifne) {
            // no more image bounds to read
            return;
        }	
    }

    /**
     * A second call for the same index replaces the earlier rectangle.
     */
    void putImageBounds(int index, Rectangle2D rect) {
        if (boundsByIndex == null) {
            boundsByIndex = new Hashtable();
        }
        boundsByIndex.put(new Integer(index), rect);    	
    }

    /**
     * Returns the mathematical transform to apply to the raster when it is not rectilinear. Otherwise <tt>null</tt>.
     * @param row The row in the pixel image.
     * @return the mathematical transform to apply to the raster.
     */
    @Override
    public IlvMathTransform getInternalTransformation(int row) {
        // The row is ignored, so every row shares one transform or none.
        return transform;
    }

    /**
     * Adds a map. 
     * @param url The url to the map image.
     * @return a boolean indicating if the map has been loaded.
     * 
     */
    public boolean addMap(String url) {
        RasterImageConsumer c = null;
        // Storing the resolved path lets reload and write refer to the same file that is loaded
        // here.
        String resolved = IlvMapDataPathManager.ResolvePath(url);
        if (resolved != null) {
            url = resolved;
        }
        // The name is recorded before any loading, so it is kept even when this method returns
        // false.
        sourceNames.add(url);

        // The test uses the loader's file locale, so ".TIF" matches but ".tiff" does not and goes
        // to the toolkit path.
        if (url != null && url.toLowerCase(IlvMapLoader.getFileLocale()).endsWith(".tif")) {
            try {
                IlvMappedMemoryCacheSeekableStream mappedmemoryseekablestream = new IlvMappedMemoryCacheSeekableStream(url);
                TIFFImageDecoder tiffimagedecoder =
                    new TIFFImageDecoder(mappedmemoryseekablestream, new TIFFDecodeParam());
                // Only the first image in the file, index 0, is decoded.
                RenderedImage im = tiffimagedecoder.decodeAsRenderedImage(0);
            
                IlvRasterProperties properties =
                    new IlvRasterProperties(new IlvAdjustableDelegateColorModel(im.getColorModel()));
                properties.setBaseName(url);
                setRasterDimensions(properties, im.getWidth(), im.getHeight());
                addRaster(properties, IlvRasterGeoTiffReader.fillMappedRasterSource(properties, im));
                return true;
            } catch (FileNotFoundException ioterminate) {
                ioterminate.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The toolkit image is produced asynchronously; startProduction pushes pixels to the
        // consumer, and the loop checks every 100 ms until imageComplete sets done.
        Image im = Toolkit.getDefaultToolkit().createImage(url);
        if (im != null) {
            c = new RasterImageConsumer();
            im.getSource().startProduction(c);
            // If the wait is interrupted, the consumer may not be done; its pixel getters then
            // return null and the method returns false.
            try {
                while (!c.isDone()) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Pixels are already copied into the consumer's arrays, so the image's own resources
            // can be released.
            im.flush();

            IlvRasterProperties companion =
                new IlvRasterProperties(new IlvAdjustableDelegateColorModel(c.getColorModel()));
            companion.setBaseName(url);
            setRasterDimensions(companion, c.width, c.height);

            byte        pixelsb[] = c.getBytePixels();
            int         pixelsi[] = c.getIntPixels();

            // Int pixels win: once any delivery used a non-indexed model, the whole image is held
            // as ARGB ints.
            if (pixelsi != null) {
                IlvRasterMappedBuffer buffer =
                    new IlvRasterMappedBuffer(companion.getName(), pixelsi);
                addRaster(companion, buffer);
                return true;
            } else if (pixelsb != null) {
                IlvRasterMappedBuffer buffer =
                    new IlvRasterMappedBuffer(companion.getName(), pixelsb);
                addRaster(companion, buffer);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Sets the pixel dimensions, tiling and default bounds of the given raster properties.
     */
    void setRasterDimensions(IlvRasterProperties properties, int width,
            int height) {
        // Column count is the width in pixels and line count the height; world bounds start at 0,0
        // with density 1, so one world unit equals one pixel.
        properties.setColumnPixelCount(width);
        properties.setLinePixelCount(height);
        properties.setX(0);
        properties.setY(0);
        properties.setWidth(width);
        properties.setHeight(height);
        
        // Divides the image into whole tiles of about the default size, for example 1000 pixels
        // with a 256 tile width gives 3 tiles of 333; 100 pixels gives 0, raised to 1, so one
        // 100-pixel tile. A zero default tile size would throw ArithmeticException.
        int tileColCount = width/properties.getTileWidth();
        int tileRowCount = height/properties.getTileHeight();
        if (tileColCount == 0)
            tileColCount = 1;
        if (tileRowCount == 0)
            tileRowCount = 1;
        properties.setTileWidth((int) (width/tileColCount));
        properties.setTileHeight((int) (height/tileRowCount));
        properties.setHorizontalPixelDensity(1);
        properties.setVerticalPixelDensity(1);        
    }

    /**
     * Adds a map. 
     * @param url The url to the map image.
     * @return a boolean indicating if the map has been loaded.
     */
    public boolean addMap(URL url) {
        // Unlike the String overload, no path resolution is done; the URL's external form is
        // stored and used as the base name.
        String surl = url.toExternalForm();
        sourceNames.add(surl);
        if (surl != null && surl.toLowerCase(IlvMapLoader.getFileLocale()).endsWith(".tif")) {
            try {
                // The decoder needs a seekable stream, so the URL's input stream is wrapped in
                // one.
                FileCacheOwningSeekableStream mappedmemoryseekablestream = new FileCacheOwningSeekableStream(IlvURLUtil.openStream(url));
                TIFFImageDecoder tiffimagedecoder =
                    new TIFFImageDecoder(mappedmemoryseekablestream, new TIFFDecodeParam());
                
                RenderedImage im = tiffimagedecoder.decodeAsRenderedImage(0);
                IlvRasterProperties properties =
                    new IlvRasterProperties(new IlvAdjustableDelegateColorModel(im.getColorModel()));
                properties.setBaseName(surl);
                setRasterDimensions(properties, im.getWidth(), im.getHeight());
                addRaster(properties, IlvRasterGeoTiffReader.fillMappedRasterSource(properties, im));
                return true;
            } catch (FileNotFoundException ioterminate) {
                ioterminate.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        RasterImageConsumer c;
        Image im;
        try {
            // A URL that prepare rejects as malformed leaves im null, and the method returns
            // false.
            im = Toolkit.getDefaultToolkit().createImage(IlvURLUtil.prepare(url));
        } catch (MalformedURLException e) {
            im = null;
        }
        if (im != null) {
            c = new RasterImageConsumer();
            im.getSource().startProduction(c);
            // wait until the image producer has delivered all pixels
            try {
                while (!c.isDone()) {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            im.flush();

            IlvRasterProperties companion =
                new IlvRasterProperties(new IlvAdjustableDelegateColorModel(c.getColorModel()));
            companion.setBaseName(surl);
            setRasterDimensions(companion, c.width, c.height);

            byte        pixelsb[] = c.getBytePixels();
            int         pixelsi[] = c.getIntPixels();

            if (pixelsi != null) {
                IlvRasterMappedBuffer buffer =
                    new IlvRasterMappedBuffer(companion.getName(), pixelsi);
                addRaster(companion, buffer);
                return true;
            } else if (pixelsb != null) {
                IlvRasterMappedBuffer buffer =
                    new IlvRasterMappedBuffer(companion.getName(), pixelsb);
                addRaster(companion, buffer);
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reader, its file names and the image bounds to the output stream.
     * @param ostream The output stream.
     */
    @Override
    public void write(IlvOutputStream ostream) throws IOException {
        // The order here is the order the stream constructor reads in: superclass data, transform,
        // names, then bounds.
        super.write(ostream);
        if (transform != null) {
            if (transform instanceof IlvPersistentObject)
                ostream.write(internalTransformationKey, (IlvPersistentObject) transform);
            else
                throw new IOException("attempt to write a non persistent object");
        }
        int l = this.getImageCount();
        for (int i=0; i<l; i++) {
            IlvRasterProperties prop  = this.getRasterProperties(i);
            // Names come from each raster's base name, that is, the resolved path or the external
            // URL form used when loading.
            ostream.write(fileNameKey+i, prop.getBaseName());
        }
        if (boundsByIndex != null) {
            for (int i=0; i<l; i++) {
                // The flag shows whether bounds were recorded for this index, but the saved values
                // are the raster's current properties, not the table entry.
                boolean save =  boundsByIndex.get(new Integer(i)) != null;
                ostream.write(dimensionKey+i, save);
                if (save) {
                    IlvRasterProperties prop  = this.getRasterProperties(i);
                    ostream.write(xKey+i, prop.getX());
                    ostream.write(yKey+i, prop.getY());
                    ostream.write(wKey+i, prop.getWidth());
                    ostream.write(hKey+i, prop.getHeight());
                }
            }
        }
    }

    /**
     * Rebuilds every raster from its stored name, reapplies the recorded bounds, and reports
     * progress as a percentage.
     */
    @Override
    public void reload(IlvThreadMonitoringData bytesMonitoring) {
        super.reload(bytesMonitoring);
        // dispose runs before re-adding so that raster indices start again at 0 and match
        // boundsByIndex. The list is copied and cleared because each addMap appends its name
        // again.
        dispose();
        String[] list = (String[])sourceNames.toArray(new String[0]);
        sourceNames.clear();
        for (int i = 0; i < list.length; i++) {
            String name = list[i];
            try {				
                // A name that parses as a URL goes through the URL overload; a plain path throws
                // MalformedURLException and goes through the String overload.
                URL url = new URL(name);
                addMap(url);
            } catch (MalformedURLException e) {
                addMap(name);
            }
            if (boundsByIndex != null && boundsByIndex.get(new Integer(i)) != null) {
                Rectangle2D.Double rc = (Rectangle2D.Double) boundsByIndex.get(new Integer(i));
                IlvRasterProperties prop = getRasterProperties(i);
                prop.setX(rc.x);
                prop.setY(rc.y);
                prop.setWidth(rc.width);
                prop.setHeight(rc.height);
                // Density is world size per pixel; a 500-unit width over 1000 columns gives 0.5.
                prop.setHorizontalPixelDensity(prop.getWidth()/prop.getColumnPixelCount());
                prop.setVerticalPixelDensity(prop.getHeight()/prop.getLinePixelCount());
            }
            if (bytesMonitoring != null) {
                // Progress is sent before the remaining images load, so for 4 images it reads 0,
                // 25, 50, 75 and then the final 100.
                bytesMonitoring.updateProgress(Math.round(((float)i/list.length)*100.f));
            }
        }
        if (bytesMonitoring != null) {
            bytesMonitoring.updateProgress(100);
        }
    }

    /**
     * Gathers the pixels an ImageProducer pushes into one full-size array indexed row by row; once
     * done is set, later deliveries are ignored.
     */
    static class RasterImageConsumer implements ImageConsumer {
        ColorModel      colorModel;
        /**
         * Stays -1 until the producer calls setDimensions, which must happen before pixels arrive
         * because the arrays are sized width*height.
         */
        int             width  = -1;
        int             height = -1;
        byte            bytePixels[] = null;
        int             intPixels[] = null;
        int             completionStatus;
        boolean         done = false;


        /**
         * Both pixel getters return null until production has finished.
         */
        public byte[] getBytePixels() {
            if (!done)
                return null;
            return bytePixels;
        }

        /**
         * When no model was set, a 32-bit ARGB direct model is supplied, matching the ARGB values
         * stored in intPixels.
         */
        public ColorModel getColorModel() {
            if (colorModel == null)
                colorModel = new DirectColorModel(32, 0x00FF0000, 0x0000FF00,
                                                  0x000000FF, 0xFF000000);
            return colorModel;
        }

        public int[]     getIntPixels() {
            if (!done)
                return null;
            return intPixels;
        }

        /**
         * Each of the four ImageConsumer completion codes, including abort and error, ends the
         * wait. An error before any pixels leaves both arrays null, so addMap returns false.
         */
        public void imageComplete(int status) {
            completionStatus = status;
            if (done)
                return;

            if (status == ImageConsumer.IMAGEABORTED)
                done = true;
            if (status == ImageConsumer.IMAGEERROR)
                done = true;

            if (status == ImageConsumer.SINGLEFRAMEDONE)
                done = true;
            if (status == ImageConsumer.STATICIMAGEDONE)
                done = true;
        }

        int getCompletionStatus() {
            return completionStatus;
        }

        public boolean isDone() { return done; }

        public void setColorModel(ColorModel model) {
            colorModel = model;
        }

        /**
         * Later size changes are ignored once done; arrays already allocated keep their old size.
         */
        public void setDimensions(int w, int h) {
            if (done)
                return;

            if (w != width || h != height) {
                width = w;
                height = h;
            }
        }

        public void setHints(int hintflags) {
        }

        /**
         * Indexed pixels are stored as raw bytes, and their model is adopted for the raster. Once
         * intPixels exists, incoming bytes are converted to ARGB instead.
         */
        public void setPixels(int x, int y, int w, int h, ColorModel model,
                              byte[] pixs, int off, int scansize) {
            if (done)
                return;

            // indexed pixels are kept as bytes, other pixels are converted to RGB
            if (model instanceof IndexColorModel) {
                if (bytePixels == null)
                    bytePixels = new byte[width * height];
                colorModel = model;
            }
            else if (intPixels == null)
                intPixels = new int[width * height];

            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    // pos addresses the full image, for example width 10, row 2, column 3 gives
                    // 23; posP walks the delivered block from off, with scansize entries per row.
                    int pos = j * width + i;
                    int posP = off + scansize * (j - y) + (i - x);
                    if (intPixels != null) {
                        // Masking with 0xff reads the byte as an unsigned index from 0 to 255
                        // before it is looked up in the model.
                        int rgb = model.getRGB(pixs[posP] & 0xff);
                        intPixels[pos] = rgb;
                    } else {
                        bytePixels[pos] = pixs[posP];
                    }
                }
            }
        }

        public void setPixels(int x, int y, int w, int h, ColorModel model,
                              int[] pixs, int off, int scansize) {
            if (done)
                return;

            // Int deliveries always go through the supplied model, so the array holds ARGB values
            // whatever the source model.
            if (intPixels == null)
                intPixels = new int[width * height];
            for (int j = y; j < y + h; j++) {
                for (int i = x; i < x + w; i++) {
                    int rgb = 0;
                    int pos = j * width + i;
                    rgb = model.getRGB(pixs[off + scansize * (j - y) + (i - x)]);
                    intPixels[pos] = rgb;
                }
            }
        }

        public void setProperties(Hashtable table) {

        }
    }

    /**
     * Sets the internal transformation of the image.
     * @param transform the internal transform.
     */
    public void setInternalTransformation(IlvMathTransform transform ) {
        // Also set to null by setImageBounds.
        this.transform = transform;
    }

    /**
     * @return null - no coordinate system
     */
    @Override
    public IlvCoordinateSystem getCoordinateSystem() {
        return null;
    }

    /**
     * @return null - no attributes
     */
    @Override
    public IlvFeatureAttributeProperty getProperties(int i) {
        return null;
    }

    /**
     * Sets the raster bounds at the specified index.
     * @param index the index of the raster whose bounds are to be set.
     * @param x the X coordinate of the left edge of the bounds.
     * @param y the Y coordinate of the top edge of the bounds.
     * @param maxx the X coordinate of the right edge of the bounds.
     * @param maxy the Y coordinate of the bottom edge of the bounds.
     */
    public void setImageBounds(int index, double x, double y, double maxx,
            double maxy) {
        // Takes corner coordinates rather than a size; x 10 and maxx 110 over 200 columns give
        // width 100 and density 0.5. The rectangle is recorded so that write and reload keep it,
        // and the transform is cleared.
        IlvRasterProperties prop = getRasterProperties(index);
        prop.setX(x);
        prop.setY(y);
        prop.setWidth(maxx - x);
        prop.setHeight(maxy - y);
        prop.setHorizontalPixelDensity(prop.getWidth()/prop.getColumnPixelCount());
        prop.setVerticalPixelDensity(prop.getHeight()/prop.getLinePixelCount());
        putImageBounds(index, new Rectangle2D.Double(prop.getX(), prop.getY(), prop.getWidth(),
                prop.getHeight()));
        setInternalTransformation(null);
    }
}
