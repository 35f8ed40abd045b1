package ilog.views.maps;

import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvSingleValueNamedProperty;
import ilog.views.maps.raster.IlvRasterMappedBuffer;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This special output stream is used to save the content of a map
 * manager, together with its image data.
 */
public class IlvMapOutputStream
    extends IlvOutputStream
{
    static final String IMAGE_FILENAME_KEY = "imageFilename";
    private static final String SAVING_MESSAGE =
        IlvMapUtil.getString(IlvMapOutputStream.class, "IlvMapOutputStream.savingMessage");
    private boolean writingObjects;
    private OutputStream outputStream;
    private FileOutputStream imageStream;
    /**
     * Name of the image file, not of the IVL file. When it is null, no image is written.
     */
    private String filename;
    /**
     * Maps each mapped raster buffer to its offset in the image file. closeImageStream uses it to
     * unmap the buffers and remap them afterwards.
     */
    private Hashtable bufferPositions = new Hashtable();

    /**
     * Constructs a output stream.
     * @param os the <code>IVL</code> stream.
     * @param filename The name of the image file to create.
     * @param isBinary If <code>true</code> a binary stream will be created,
     * otherwise a text stream is created.
     */
    public IlvMapOutputStream(OutputStream os, String filename,
                              boolean isBinary)
    {
        super(os, isBinary);
        this.outputStream = os;
        this.filename = filename;
    }

    /**
     * Constructs a map output stream. The image file name is derived from
     * the supplied file name for the map.
     * @param filename the file to save the data.
     * @param isBinary If <code>true</code> a binary stream will be created,
     * otherwise a text stream is created.
     * @exception FileNotFoundException If the file cannot be created.
     */
    public IlvMapOutputStream(String filename, boolean isBinary)
        throws FileNotFoundException
    {
        // The image file is named after the IVL file, so world.ivl gives world.img.
        this(new FileOutputStream(filename),
             withImageFileSuffix(filename),
             isBinary);
    }

    /**
     * Appends the IVL suffix unless filename already ends with it, ignoring case: world gives
     * world.ivl and WORLD.IVL is kept. A filename shorter than the suffix makes substring throw,
     * and null gives null.
     */
    static String withFileSuffix(String filename) {
        String tilename = null;
        if (filename != null) {
            String suffix = getFileSuffix();
            if (!filename.substring(filename.length()-suffix.length()).
                equalsIgnoreCase(suffix)) {
                tilename = filename + getFileSuffix();
            } else {
                tilename = filename;
            }
        }
        return tilename;        
    }

    /**
     * When filename ends with the IVL suffix, that suffix is replaced by the image suffix, so
     * world.ivl gives world.img; otherwise the image suffix is appended.
     */
    static String withImageFileSuffix(String filename) {
        String tilename = null;
        if (filename != null) {
            String suffix = getFileSuffix();
            if (!filename.substring(filename.length()-suffix.length()).
                equalsIgnoreCase(getFileSuffix())) {
                tilename = filename + getImageFileSuffix();
            } else {
                tilename = filename.substring(0, filename.length()-suffix.length()) + getImageFileSuffix();
            }
        }
        return tilename;        
    }

    /**
     * Writes the specified objects.
     * @param layers the layers to write. If set to <code>null</code>,
     *        then all the layers of the manager will be saved.
     * @param saveAttributeInfo <code>true</code> to include attribute
     *        information
     * @exception IOException if an error occurs while writing the objects.
     */
    @Override
    public void write(IlvManagerLayer[] layers,
                      boolean saveAttributeInfo)
        throws IOException
    {
        IlvThreadedActivityMonitor monitor =
            IlvThreadedActivityMonitorProperty.GetThreadedActivityMonitor(getManager());
        if (isWritingObjects()) {
            monitor.updateActivityProgress(this, 10, SAVING_MESSAGE);
            super.write(layers, saveAttributeInfo);
            monitor.updateActivityProgress(this, 90, SAVING_MESSAGE);
        } else {
            // generate an empty Layers [] token to uphold the file format
            flush();
            // The binary form of an empty layer list is a token byte followed by a zero count.
            if (getBinary()) {
                DataOutputStream dos = new DataOutputStream(outputStream);
                final byte LAYERS_TOKEN = 0x28;
                dos.writeByte(LAYERS_TOKEN);
                dos.writeInt(0); // no layers to write...
            } else {
                outputStream.write("\nLayers []\n".getBytes());
            }
        }
    }

    /**
     * Closes only the IVL stream. The image stream is closed by closeImageStream.
     */
    public void close()
        throws IOException
    {
        if (outputStream != null)
            outputStream.close();
    }

    /**
     * Writes the manager to the stream.
     * @param manager the manager to save in this stream.
     * @param saveAttributeInfo <code>true</code> to set the attribute
     *        information
     * @exception IOException if an error occurs while writing the objects.
     */
    @Override
    public void write(IlvManager manager, boolean saveAttributeInfo) 
        throws IOException
    {
        IlvThreadedActivityMonitor monitor = null;
        try {
            monitor =
                IlvThreadedActivityMonitorProperty.GetThreadedActivityMonitor(manager);
            monitor.updateActivityProgress(this, 1, SAVING_MESSAGE);
            
            // store the version property of the manager
            manager.setNamedProperty(new IlvSingleValueNamedProperty
                                     (VERSION_PROPERTY_NAME,
                                      IlvMapsProduct.getVersion()));
            // When this property is present, the reader restarts the data sources instead of
            // expecting layer contents.
            if (!isWritingObjects()) {
                // iff no objects are written, then the internal layers
                // will not be saved to the map file
                manager.setNamedProperty(new IlvSingleValueNamedProperty
                                         (CONTENTS_NOT_SAVED_PROPERTY_NAME,
                                          true));
            } else {
                manager.removeNamedProperty(CONTENTS_NOT_SAVED_PROPERTY_NAME);
            }

            super.write(manager, saveAttributeInfo);
            closeImageStream();
        } finally {
            // Completion is reported even when writing fails. monitor stays null if its lookup
            // threw.
            if (monitor != null)
                monitor.updateActivityProgress(this, 100, SAVING_MESSAGE);
        }
    }

    /**
     * Finishes the image file: closes it, unmaps buffers, moves a temp file into place, and remaps
     * the buffers onto the final file at their registered positions.
     */
    public void closeImageStream()
        throws IOException
    {
        if (filename == null)
            return;
        File imageFile = new File(filename);
        File imagetmpFile = new File(filename+".tmp");
        boolean emptyImage = false;
        if (imageStream != null) {
            imageStream.flush();
            imageStream.close();
            imageStream = null;
        } else {
            emptyImage = true;
        }

        // Buffers are unmapped before the image file is deleted, replaced or copied over.
        if (isWritingObjects()) {
            Enumeration keys = bufferPositions.keys();
            while (keys.hasMoreElements()) {
                IlvRasterMappedBuffer buffer = (IlvRasterMappedBuffer)keys.nextElement();
                buffer.closeMap();
            }

            IlvMapUtil.freeMemoryNow(null);
        }

        // No image stream was opened, so any existing file of that name is removed. Otherwise
        // read() would pair it with the new IVL file.
        if (emptyImage) {
            imageFile.delete(); // no image data was written
            return;
        }
        if (usingTempImageFile) {
            // Renaming needs the old file gone. If it cannot be deleted, the temp contents are
            // copied over it instead.
            if (imageFile.delete()) {
                imagetmpFile.renameTo(imageFile);
            } else {
                long fileLength = imagetmpFile.length();
                FileOutputStream out = new FileOutputStream(imageFile);
                try {
                    FileInputStream in = new FileInputStream(imagetmpFile);
                    try {
                        out.getChannel().transferFrom(in.getChannel(), 0, fileLength);
                    } finally {
                        in.close();
                    }
                } finally {
                    out.flush();
                    out.close();
                }
                imagetmpFile.delete();
            }
        }
        // An image file with no data is removed rather than kept empty.
        if (imageFile.length()==0) {
            imageFile.delete();
        } else {
            // re-map buffers where necessary
            if (isWritingObjects()) {
                Enumeration keys = bufferPositions.keys();
                while (keys.hasMoreElements()) {
                    IlvRasterMappedBuffer buffer = (IlvRasterMappedBuffer)keys.nextElement();
                    long position = ((Long)bufferPositions.get(buffer)).longValue();
                    buffer.remap(filename, position);
                }
            }
        }
    }

    /**
     * Specifies whether or not the associated objects of raster
     * data sources are written to the stream.
     */
    public void setWritingObjects(boolean writingObjects) {
        this.writingObjects = writingObjects;
    }

    /**
     * Returns <code>true</code> if this stream is used to include the
     * data of raster data sources in the output.
     * @see #setWritingObjects
     */
    public boolean isWritingObjects() {
        return writingObjects;
    }

    public static final String VERSION_PROPERTY_NAME =
        "VersionPropertyName";
    public static final String CONTENTS_NOT_SAVED_PROPERTY_NAME =
        "ContentsNotSavedPropertyName";
    public static final String SKIP_MAPLAYER_CREATION_PROPERTY_NAME =
        "SkipMapLayerCreationPropertyName";

    boolean usingTempImageFile = false;

    /**
     * Opens the image file on the first call and clears registered buffer positions. Returns null
     * when objects are not being written or when filename is null.
     */
    public FileOutputStream getImageStream()
        throws FileNotFoundException
    {
        if (!isWritingObjects())
            return null;
        if (imageStream == null) {
            bufferPositions.clear();
            usingTempImageFile = false;
            if (filename != null) {
                try {
                    imageStream = new FileOutputStream(filename);
                } catch (FileNotFoundException exc) {
                    // not possible to create in map folder, use temp file
                    imageStream = new FileOutputStream(filename+".tmp");
                    usingTempImageFile = true;
                }
            }
        }
        return imageStream;
    }

    /**
     * A null buffer is ignored. Registering a buffer again replaces its position.
     */
    public void registerMappedBufferPosition(IlvRasterMappedBuffer buffer,
                                             long position) {
        if (buffer != null) {
            bufferPositions.put(buffer, new Long(position));
        }
    }

    private static final String DEFAULT_FILE_SUFFIX = ".ivl";
    private static String fileSuffix;

    private static final String DEFAULT_IMAGE_FILE_SUFFIX = ".img";
    private static String imageFileSuffix;


    /**
     * Sets the new file suffix for IVL files if you don't want the
     * default <code>.ivl</code> suffix.
     * @param suffix the new suffix.
     */
    public static void setFileSuffix(String suffix) {
        // null restores the default. A missing leading dot is added, so map gives .map.
        fileSuffix = suffix;
        if (fileSuffix == null)
            return;
        if (!fileSuffix.startsWith("."))
            fileSuffix = "."+fileSuffix;
    }

    public static String getFileSuffix() {
        return fileSuffix != null ? fileSuffix : DEFAULT_FILE_SUFFIX;
    }    

    /**
     * Sets the new file suffix for image files if you don't want the
     * default <code>.img</code> suffix.
     * @param suffix the new suffix.
     */
    public static void setImageFileSuffix(String suffix) {
        // null restores the default. A missing leading dot is added, so tif gives .tif.
        imageFileSuffix = suffix;
        if (imageFileSuffix == null)
            return;
        if (!imageFileSuffix.startsWith("."))
            imageFileSuffix = "."+imageFileSuffix;
    }

    public static String getImageFileSuffix() {
        return imageFileSuffix != null ? imageFileSuffix : DEFAULT_IMAGE_FILE_SUFFIX;
    }    
}
