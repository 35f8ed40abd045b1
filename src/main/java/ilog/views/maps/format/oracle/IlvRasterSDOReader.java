/*
 * Reads the image blocks of an Oracle georaster table into raster mapped buffers whose pixels are
 * fetched only when first needed. loadFeatures opens the connection if needed, checks the table
 * and column taken from the layer name, selects the whole table and walks each feature's geometry,
 * recursing into collections down to image blocks. For each block, addImageBlock either registers
 * new raster properties with an empty buffer, or reuses a buffer the superclass already restored,
 * at the running bufferIndex. In both cases it installs a loader that turns the block's image into
 * byte or packed RGB int samples. The first feature coordinate system and the first transformation
 * found are kept for the whole reader.
 */
package ilog.views.maps.format.oracle;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator.IlvMapSDOImageBlock;
import ilog.views.maps.format.oracle.objectmodel.IlvObjectSDOFeatureIterator.SDORasterMetaData;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.raster.IlvAdjustableDelegateColorModel;
import ilog.views.maps.raster.IlvRasterAbstractReader;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class IlvRasterSDOReader extends IlvRasterAbstractReader {

    private static final String TRANSFORMATION_KEY = "internaltransformation";
    private static final String CONNECTION_KEY = "sdoConnection";
    private static final String RASTER_LAYER_NAME_KEY = "rasterLayerName";

    /**
     * Transform from the geographic kernel system to the coordinate system of the first block read
     * when rasters are created; it is returned for every image index.
     */
    IlvMathTransform transformation2;
    IlvSDOConnection connection;
    String rasterLayerName;
    IlvCoordinateSystem coordinateSystem;
    /**
     * Position of the next restored mapped buffer to attach a loader to; it is reset to 0 at each
     * load and advanced once per image block when rasters are not re-read.
     */
    private int bufferIndex = 0;

    public IlvMathTransform getInternalTransformation(int imageIndex) {
        return transformation2;
    }

    /**
     * No attribute properties are exposed for any image index.
     */
    public IlvFeatureAttributeProperty getProperties(int k) {
        return null;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * The fields are written in the order the stream constructor reads them back: superclass data,
     * optional transformation, layer name, then connection. A transformation that is not an
     * IlvPersistentObject aborts the write with an IOException.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        if (transformation2 != null) {
            if (transformation2 instanceof IlvPersistentObject) {
                stream.write(TRANSFORMATION_KEY,
                             (IlvPersistentObject) transformation2);
            } else {
                throw new IOException(
                    "attempt to write a non persistent object");
            }
        }
        stream.write(RASTER_LAYER_NAME_KEY, rasterLayerName);
        stream.write(CONNECTION_KEY, connection);
    }

    public IlvRasterSDOReader(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        // The transformation field is optional; when it is absent, transformation2 stays null
        // unless rasters are re-read below, in which case the first image block sets it.
        try {
            transformation2 = (IlvMathTransform)stream.readPersistentObject(
                    TRANSFORMATION_KEY);
        } catch (IlvFieldNotFoundException e) {
        }

        String layerName = stream.readString(RASTER_LAYER_NAME_KEY);

        // Rasters are created again only when the superclass restored none; otherwise the restored
        // buffers are matched to the image blocks in table order and only given new loaders.
        loadFeatures((IlvSDOConnection)stream.readPersistentObject(
                CONNECTION_KEY), layerName, getImageCount() == 0);
    }

    public IlvRasterSDOReader(IlvSDOConnection connection, String layerName) {
        loadFeatures(connection, layerName, true);
    }

    private void loadFeatures(IlvSDOConnection connection, String layerName,
                              boolean readRasters) {
        this.connection = connection;
        this.rasterLayerName = layerName;
        // When no JDBC connection is open one is created; if creation fails or throws, the reader
        // stays empty and no error is reported.
        if (this.connection.getConnection() == null) {
            boolean status = false;
            try {
                status = this.connection.createConnection();
            } catch (SQLException e) {
            }
            if (status == false) {
                return;
            }
        }
        try {
            // For a layer name "T.C.X" this yields table "T" and column "C", dropping everything
            // after the second dot; a name without a dot becomes the table name with an empty
            // column name.
            String columnName = "";
            String tableName = rasterLayerName;
            int dot = rasterLayerName.indexOf('.');
            if (dot >= 0) {
                tableName = rasterLayerName.substring(0, dot);
                columnName = rasterLayerName.substring(dot + 1);
                if (columnName.indexOf('.') > -1) {
                    columnName = columnName.substring(
                            0, columnName.indexOf('.'));
                }
            }
            // Both names are checked before being concatenated into SQL; a rejected name becomes
            // an IllegalArgumentException, which the outer catch prints, so no rasters are added.
            try {
                IlvJDBCQueryUtil.validateColumnName(columnName);
                IlvJDBCQueryUtil.validateTableName(tableName);
            } catch (SQLException exc) {
                throw new IllegalArgumentException(exc);
            }
            Statement s = this.connection.getConnection().createStatement();
            ResultSet rs = s.executeQuery("select * from " + tableName);
            IlvObjectSDOFeatureIterator fi = new IlvObjectSDOFeatureIterator(
                    rs, columnName, (String) null, null, null);

            IlvMapFeature feature = fi.getNextFeature();
            // Restarts the pairing of restored buffers with blocks from the first block of this
            // load.
            bufferIndex = 0;
            while (feature != null) {
                // Only the first non-null feature coordinate system is kept, but each feature
                // still passes its own system to addGeometry.
                if (getCoordinateSystem() == null &&
                    feature.getCoordinateSystem() != null) {
                    coordinateSystem = feature.getCoordinateSystem();
                }
                addGeometry(feature.getGeometry(),
                            feature.getCoordinateSystem(), readRasters);
                feature = fi.getNextFeature();

            }
            rs.close();
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Geometries that are neither collections nor image blocks are ignored.
     */
    private void addGeometry(IlvMapGeometry mapGeometry,
                             IlvCoordinateSystem inCoordinateSystem,
                             boolean readRasters) {
        if (mapGeometry instanceof IlvMapGeometryCollection) {
            addGeometryCollection((IlvMapGeometryCollection) mapGeometry,
                                  inCoordinateSystem, readRasters);
        } else if (mapGeometry instanceof IlvMapSDOImageBlock) {
            addImageBlock((IlvMapSDOImageBlock) mapGeometry,
                          inCoordinateSystem, readRasters);
        }
    }

    private void addGeometryCollection(
            IlvMapGeometryCollection mapGeometryCollection,
            IlvCoordinateSystem inCoordinateSystem, boolean readRasters) {
        int size = mapGeometryCollection.getSubElementCount();
        for (int i = 0; i < size; i++) {
            addGeometry(mapGeometryCollection.getSubElement(i),
                        inCoordinateSystem, readRasters);
        }
    }

    private void addImageBlock(final IlvMapSDOImageBlock imageBlock,
                               IlvCoordinateSystem inCoordinateSystem,
                               boolean readRasters) {
        final SDORasterMetaData metaData = imageBlock.getMetaData();
        IlvRasterMappedBuffer mappedBuffer = null;
        if (readRasters) {
            IlvRasterProperties properties =
                new IlvRasterProperties(new IlvAdjustableDelegateColorModel(
                        metaData.getColorModel()));
            properties.setBaseName("Georaster");
            // Example: ulc (0,10), lrc (20,0) on a 200x100 image gives width 20 and height -10, so
            // horizontal density 0.1 and vertical density -0.1; height is lrc.y - ulc.y and turns
            // negative when the upper-left y is larger.
            IlvCoordinate ulc = imageBlock.upperLeftCorner;
            IlvCoordinate lrc = imageBlock.lowerRightCorner;
            properties.setColumnPixelCount(imageBlock.getImageWidth());
            properties.setLinePixelCount(imageBlock.getImageHeight());
            properties.setX(ulc.x);
            properties.setY(ulc.y);
            properties.setWidth(lrc.x - ulc.x);
            properties.setHeight(-(ulc.y - lrc.y));
            // Tiles are 256 pixels per side, or the full image size when it is smaller, so a
            // 100-pixel-wide image gets 100-pixel-wide tiles.
            properties.setTileWidth(Math.min(256, imageBlock.getImageWidth()));
            properties
                    .setTileHeight(Math.min(256, imageBlock.getImageHeight()));
            properties.setHorizontalPixelDensity(
                (lrc.x - ulc.x) / imageBlock.getImageWidth());
            properties.setVerticalPixelDensity(
                -(ulc.y - lrc.y) / imageBlock.getImageHeight());

            // Indexed color images get a byte buffer with one palette index per pixel, and other
            // images an int buffer of packed RGB; both start empty and the loader fills them.
            if (metaData.getColorModel() instanceof IndexColorModel) {
                mappedBuffer =
                    new IlvRasterMappedBuffer(properties.getName(), new byte[0]);
            } else {
                mappedBuffer =
                    new IlvRasterMappedBuffer(properties.getName(), new int[0]);
            }

            // Built for every block, but only the first block's transform is stored, so blocks in
            // other coordinate systems share it.
            IlvCoordinateTransformation t =
                IlvCoordinateTransformation.CreateTransformation(
                    IlvGeographicCoordinateSystem.KERNEL, inCoordinateSystem);

            addRaster(properties, mappedBuffer);
            if (transformation2 == null) {
                transformation2 = t.getTransform();
            }
        } else {
            // This pairing relies on the table returning blocks in the same order as when the
            // buffers were saved.
            mappedBuffer = getRasterMappedBuffer(bufferIndex++);
        }

        // The loader runs when the buffer's data is first needed and reads the block's image only
        // at that point.
        mappedBuffer
                .setLoader(new IlvRasterMappedBuffer.JITDataLoader() {
                    public void loadData(IlvRasterMappedBuffer buffer,
                                         IlvRasterProperties imageProp) {
                        RenderedImage il = imageBlock.getRenderedImage();
                        BufferedImage image = null;
                        if (il instanceof BufferedImage) {
                            image = (BufferedImage) il;
                        } else {
                            // A non-buffered image is copied into a compatible writable raster so
                            // all of its samples can be read as one int array.
                            ColorModel model = il.getColorModel();
                            WritableRaster raster =
                                model.createCompatibleWritableRaster(
                                    il.getWidth(), il.getHeight());
                            il.copyData(raster);
                            image =
                                new BufferedImage(model, raster, model
                                        .isAlphaPremultiplied(), null);
                        }
                        // The samples come back row by row with all bands of a pixel next to each
                        // other.
                        int[] samples =
                            image.getRaster().getPixels(0, 0,
                                                        image.getWidth(),
                                                        image.getHeight(),
                                                        (int[]) null);

                        // Each indexed sample is cast to a byte; values above 127 become negative
                        // but keep their low 8 bits as the palette index.
                        if (metaData.getColorModel() instanceof IndexColorModel) {
                            byte[] bsamples = new byte[samples.length];
                            for (int i = 0; i < samples.length; i++) {
                                bsamples[i] = (byte) samples[i];
                            }
                            buffer.setBytes(bsamples);
                        } else {
                            // Three consecutive samples are packed as red, green, blue into one
                            // int; for example samples 255, 128, 0 give 0xFF8000.
                            int[] isamples = new int[samples.length / 3];
                            for (int i = 0; i < isamples.length; i++) {
                                isamples[i] =
                                    (samples[3 * i] << 16)
                                        | (samples[3 * i + 1] << 8)
                                        | (samples[3 * i + 2]);
                            }
                            buffer.setInts(isamples);
                        }

                        // Releases the block's image once its samples are stored in the buffer.
                        imageBlock.setRenderedImage(null);
                        image = null;
                    }

                    // Nothing is done on unload.
                    public void unloadData(IlvRasterMappedBuffer buffer,
                                           IlvRasterProperties imageProp) {
                    }
                });
    }
}
