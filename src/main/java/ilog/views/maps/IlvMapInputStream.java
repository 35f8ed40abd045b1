/*
 * Reads IVL map files into a manager and then rebuilds the map structures around the loaded
 * layers. The constructors open the IVL stream and settle the companion image data. That data is
 * either a RandomAccessFile opened directly or from a downloaded temp copy, or a file name found
 * beside the IVL when read runs. The missing-raster flag is reset at the start of each read and
 * checked after super.read. After reading, read wraps each manager layer in a map layer, starts or
 * restores data sources, and binds the labeler and style controller to the first non-overview
 * view. The nested IVLChecker inspects a file's header to tell a text IVL from a binary IVL or
 * from neither.
 */
package ilog.views.maps;

import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvNamedProperty;
import ilog.views.interactor.IlvManagerMagViewInteractor;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceNode;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.maps.theme.IlvMapStyleController;
import ilog.views.maps.theme.IlvMapStyleControllerProperty;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Special input stream to perform proper initializations.
 * If the image file is in the same directory, then it is automatically
 * loaded.
 */
public class IlvMapInputStream
    extends IlvInputStream
{
    /**
     * Image data, either passed in or opened by the URL constructor; stays null when both the
     * direct open and the download fail.
     */
    RandomAccessFile imageFile;
    private String imageFilename;
    // name of IVL file
    private String sourceFilename;
    /**
     * When true, read skips looking for an image file beside the IVL. Every constructor except the
     * String one sets it, even if no image was actually opened.
     */
    boolean imageAvailable = false;
    /**
     * Reset at the start of each read and set through notifyMissingRasterData; a warning is logged
     * after super.read if it is set.
     */
    boolean missingRasterData = false;
    /**
     * Only the URL and String constructors keep the stream here, so read closes it once reading is
     * done; read does not close streams given to the public two-argument constructors.
     */
    private InputStream inputStream;

    /**
     * Constructor for internal use.
     * @param inputStream the IVL stream.
     * @param images the image stream.
     */
    public IlvMapInputStream(InputStream inputStream, RandomAccessFile images) {
        super(inputStream);
        this.imageFile = images;
        imageAvailable = true;
    }

    /**
     * Constructor for internal use.
     * @param inputStream the IVL stream.
     * @param imageFilename the image filenames.
     */
    public IlvMapInputStream(InputStream inputStream, String imageFilename) {
        super(inputStream);
        this.imageFilename = imageFilename;
        imageAvailable = true;
    }

    /**
     * Creates a stream from an URL.
     * If this URL is a file URL, the image file name is derived from it.
     * @param url the URL.
     * @exception IOException when the input stream cannot be created
     * from the URL.
     */
    public IlvMapInputStream(URL url) throws IOException {
        // The URL path always tries to locate image data, derived from the URL, at construction
        // time.
        this(IlvURLUtil.openStream(url), url, null, true);
    }

    /**
     * Opens a stream from a file.
     * If the file <code>filename</code> is a file URL, the image file
     * name is derived from it.
     * @param filename a URL string or a file.
     * @exception IOException when the input stream cannot be created
     * from the file name.
     */
    public IlvMapInputStream(String filename) throws IOException {
        // No image is looked up here; read derives the image name from filename when it runs, e.g.
        // maps/world.ivl gives maps/world.img and maps/world gives maps/world.img.
        this(openInputStream(filename), null, filename, false);
    }

    private static InputStream openInputStream(String filename)
        throws IOException
    {
        InputStream is = null;
        try {
            // A string that parses as a URL is opened as a URL; otherwise the
            // MalformedURLException sends it to the file system as a path.
            URL url = new URL(filename);
            is = IlvURLUtil.openStream(url);
        } catch(MalformedURLException exc) {
            is = new FileInputStream(filename);
        }
        return is;
    }

    private IlvMapInputStream(InputStream is,
                              URL url, String filename,
                              boolean hasImage)
    {
        super(is);
        this.inputStream = is;
        this.sourceFilename = filename;
        if (hasImage) {
            String urlString;
            // For a file URL the local path is used so RandomAccessFile can open it directly.
            // Other URLs keep their external form, which makes the open below fail and falls
            // through to the download path.
            if ("file".equals(url.getProtocol()))
                urlString = IlvURLUtil.convertFileURLToFilename(url);
            else
                urlString = url.toExternalForm();
            // Drops the IVL suffix and appends the image suffix. With the default suffixes,
            // /data/world.ivl becomes /data/world.img.
            String imageFilename =
                urlString.substring(0, urlString.length()-IlvMapOutputStream.getFileSuffix().length()) +
                IlvMapOutputStream.getImageFileSuffix();
            try {
                imageFile = new RandomAccessFile(imageFilename, "r");
            } catch (Exception exc) {
                try {
                    // Fallback: the image is fetched by URL and copied to a local temp file,
                    // because imageFile has to be a RandomAccessFile and a URL stream cannot be
                    // opened as one.
                    URL imageUrl = new URL(imageFilename);
                    InputStream imageStream = IlvURLUtil.openStream(imageUrl);
                    try {
                        // The name is built from the jlm prefix, the URL string's hash code and
                        // the image suffix, so cleanupTempFiles recognizes such copies on later
                        // loads.
                        File tmpFile = File.createTempFile(TEMP_FILE_PREFIX +
                                                       urlString.hashCode(),
                                                           IlvMapOutputStream.getImageFileSuffix());
                        // Orphaned copies from earlier loads are removed first. The new file
                        // matches the same filter, and the FileOutputStream below creates it again
                        // if it was deleted.
                        cleanupTempFiles(tmpFile.getParentFile());
                        // The copy is removed when the JVM exits; until then the RandomAccessFile
                        // reads from it.
                        tmpFile.deleteOnExit();
                        OutputStream o = new BufferedOutputStream(new FileOutputStream(tmpFile));
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = imageStream.read(buf)) != -1) {
                            o.write(buf, 0, len);
                        }
                        o.flush();
                        o.close();
                        imageFile = new RandomAccessFile(tmpFile, "r");
                    } finally {
                        // The URL stream is closed whether or not the copy succeeds. Any failure
                        // leaves imageFile null and is swallowed below.
                        imageStream.close();
                    }
                } catch (Exception exc2) {
                    // no image anyway
                }
            }
            // Set even when both attempts failed, so read never looks for a sibling image for
            // URL-based streams.
            imageAvailable = true;
        } else {
            imageAvailable = false;
        }
    }

    private static final String TEMP_FILE_PREFIX = "jlm";
    /**
     * Deletes each file in tempdir whose name starts with the jlm prefix and ends with the image
     * suffix; a file that cannot be deleted is skipped.
     */
    private static void cleanupTempFiles(File tempdir) {
        // perform cleanup of any orphaned imagefiles in temp directory
        File[] files = tempdir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return (file.getName().startsWith(TEMP_FILE_PREFIX) &&
                            file.getName().endsWith(IlvMapOutputStream.getImageFileSuffix()));
                }
            });
        IlvMapUtil.freeMemoryNow(null);
        for (int i = 0; i < files.length; ++i) {
            try {
                files[i].delete();
            } catch (Throwable t) {
                // ignore files that cannot be deleted
            }
        }
    }

    /**
     * Returns <code>true</code> if auto-rearrange on loading
     * datasources is enabled.
     * @see #setAutoRearrange(boolean)
     */
    public boolean isAutoRearrange() {
        return !suppressAutoRearrange;
    }
    /**
     * Enable or disable auto-rearrange when loading the objects from
     * this IVL file.
     * If disabled, auto-rearrange is turned off on the
     * {@link IlvMapLayerTreeModel layer tree model} of the manager
     * that is read.
     * @param enabled the value.
     */
    public void setAutoRearrange(boolean enabled) {
        suppressAutoRearrange = !enabled;
    }
    /**
     * Defaults to false, so the tree model's auto-rearrange is left as it is unless
     * setAutoRearrange(false) is called before read.
     */
    private boolean suppressAutoRearrange;

    /**
     * Reads IlvGraphic objects from the input steam.
     * @param bag The container in which to add the objects that are read.
     * @exception java.io.IOException if an error occurs while reading.
     * @exception ilog.views.io.IlvReadFileException
     * if an error occurs while reading objects.
     */
    @Override
    public void read(IlvGraphicBag bag) throws IOException, IlvReadFileException
    {
        // Reading into a manager runs the whole read and the map-layer setup under the manager's
        // tree lock; any other bag locks on this stream.
        Object l = this;
        if (bag instanceof IlvManager) {
            l = ((IlvManager)bag).getTreeLock();
        }
        synchronized(l) {
            missingRasterData = false;
            String filename = null;
            // Only the String constructor reaches this branch: the image file is expected beside
            // the IVL, with the IVL suffix swapped for the image suffix.
            if (!imageAvailable) {
                boolean sameDirectoryAsIVL = true;
                if (sameDirectoryAsIVL) {
                    filename =
                        IlvMapOutputStream.withImageFileSuffix(sourceFilename);
                    try {
                        // A file: URL is turned into a local path so File.exists can test it.
                        if (filename != null && filename.startsWith("file:")) {
                            try {
                                filename = IlvURLUtil.convertFileURLToFile(new URL(filename)).getPath();
                            } catch (MalformedURLException exc) {
                                // ignore
                            }
                        }
                        File imageFile = new File(filename);
                        // A missing image file, or a SecurityException while checking it, leaves
                        // imageFilename null.
                        if (!imageFile.exists()) {
                            filename = null;
                        }
                    } catch (SecurityException exc) {
                        filename = null;
                    }
                }
                imageFilename = filename;
            }
            // The not-saved marker is cleared before reading so that afterwards it is present only
            // if the file itself carried it. IlvMapOutputStream sets it when objects were not
            // written.
            if (bag instanceof IlvManager) {
                ((IlvManager)bag).removeNamedProperty(CONTENTS_NOT_SAVED_PROPERTY_NAME);
            }
            super.read(bag);
            // Closed once; a second read on the same instance finds it null and does not close it
            // again.
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
            if (missingRasterData) {
                Logger logger = Logger.getLogger("ilog.views.maps", "ilog.views.maps.messages");
                logger.log(Level.WARNING, "IlvMapOutputStream.missingRasterData");
            }

            if (bag instanceof IlvManager) {
                IlvManager m = (IlvManager)bag;
                IlvMapLayerTreeModel treeModel =
                    IlvMapLayerTreeProperty.GetMapLayerTreeModel(m);
                // Can only turn auto-rearrange off; enabling it on this stream never switches it
                // back on in the model.
                if (suppressAutoRearrange)
                    treeModel.setAutoRearrange(false);
                for (int i = 0; i < m.getLayersCount(); ++i) {
                    IlvManagerLayer l2d = m.getManagerLayer(i);
                    // Layers saved with a map-layer property are re-inserted into their own map
                    // layer.
                    IlvMapLayerProperty prop = (IlvMapLayerProperty)
                        l2d.getNamedProperty("__IlvMapLayerProperty");
                    if (prop != null) {
                        IlvMapLayer mapLayer = prop.getMapLayer();
                        mapLayer.insert(l2d);
                    } else {
                        // Layers marked to skip map-layer creation are left unwrapped.
                        if (l2d.getProperty(SKIP_MAPLAYER_CREATION_PROPERTY_NAME) != null)
                            continue;
                        // create a data source from the objects of this
                        // layer of the IlvManager
                        IlvMapDataSourceModel dataSourceModel =
                            IlvMapDataSourceProperty.GetMapDataSourceModel(m);
                        // Any other layer gets a new data source holding its current objects and a
                        // new top-level map layer. Both are named after the manager layer, so it
                        // appears in the layer tree like a loaded source.
                        IlvMapLayer mapLayer = new IlvMapLayer();
                        IlvGraphicLayerDataSource source = new IlvGraphicLayerDataSource();
                        IlvGraphicEnumeration objects = l2d.getElements();
                        while (objects.hasMoreElements()) {
                            source.add(objects.nextElement());
                        }
                        mapLayer.setName(l2d.getName());
                        source.setName(l2d.getName());
                        dataSourceModel.insert(source);
                        source.setInsertionLayer(mapLayer);
                        treeModel.addChild(null, mapLayer);
                        mapLayer.insert(l2d);
                    }
                }
                // old is true for files written without the version property. Only a versioned
                // file whose objects were not saved restarts its data sources and rearranges
                // layers, rebuilding the contents. In every other case each data source just
                // initializes its backup from what was read.
                boolean old = m.getNamedProperty(VERSION_PROPERTY_NAME)==null;
                IlvNamedProperty prop = m.getNamedProperty(CONTENTS_NOT_SAVED_PROPERTY_NAME);
                IlvMapDataSourceModel dataSourceModel = IlvMapDataSourceProperty.GetMapDataSourceModel(m);
                if (!old && prop!=null) {
                    dataSourceModel.start();
                    treeModel.arrangeLayers();
                } else {
                    Enumeration e = dataSourceModel.getEnumeration();
                    while (e.hasMoreElements()) {
                        IlvMapDataSourceNode node = (IlvMapDataSourceNode)
                            e.nextElement();
                        Object obj = node.getUserObject();
                        if (obj instanceof IlvMapDataSource) {
                            ((IlvMapDataSource)obj).initBackupDataSource();
                        }
                    }
                }

                IlvManagerView view = null;
                // Picks the first view that is not an overview. If every view is an overview, view
                // ends up holding the last one; with no views at all, labeling and styling are
                // skipped.
                Enumeration e = m.getViews();
                while (e.hasMoreElements()) {
                    view = (IlvManagerView)e.nextElement();
                    if (!isOverviewView(view))
                        break;
                }
                if (view != null) {
                    IlvMapLabelerProperty labelerProperty =
                        (IlvMapLabelerProperty)
                        m.getNamedProperty("__IlvMapLabelerProperty");
                    if (labelerProperty != null) {
                        IlvMapLabeler labeler = labelerProperty.getMapLabeler();
                        // The labeler is bound to the chosen view before labeling runs, and the
                        // style controller likewise before its current theme is updated.
                        labeler.setView(view);
                        labeler.performLabeling();
                    }

                    IlvMapStyleController styleController =
                        IlvMapStyleControllerProperty.GetMapStyleController(m);
                    styleController.setView(view);
                    styleController.updateCurrentTheme();
                }
            }
        }
    }
    /**
     * A view counts as an overview if it has the reserved overview name or its interactor is an
     * IlvManagerMagViewInteractor.
     */
    static boolean isOverviewView(IlvManagerView view) {
        if ("__IlvMapsOverviewViewname".equals(view.getName()))
            return true;
        if (view.getInteractor() instanceof IlvManagerMagViewInteractor)
            return true;
        return false;
    }

    /**
     * Returns the random access file of the image data, or
     * <code>null</code> if none is available.
     */
    public RandomAccessFile getImageRandomAccessFile() {
        return imageFile;
    }

    /**
     * Set by the String-filename constructor, or by read when no image was attached; null when no
     * sibling image file exists.
     */
    public String getImageFilename() {
        return imageFilename;
    }

    public void notifyMissingRasterData() {
        missingRasterData = true;
    }

    /**
     * These mirror IlvMapOutputStream's property names, so the markers written there are
     * recognized here.
     */
    private static final String VERSION_PROPERTY_NAME =
        IlvMapOutputStream.VERSION_PROPERTY_NAME;
    private static final String CONTENTS_NOT_SAVED_PROPERTY_NAME =
        IlvMapOutputStream.CONTENTS_NOT_SAVED_PROPERTY_NAME;
    private static final String SKIP_MAPLAYER_CREATION_PROPERTY_NAME =
        IlvMapOutputStream.SKIP_MAPLAYER_CREATION_PROPERTY_NAME;

    /**
     * Stays null until setGeneratingImage is called, so unset is distinct from false.
     */
    private Boolean generatingImage;
    public void setGeneratingImage(Boolean generating) {
        generatingImage = generating;
    }

    public Boolean isGeneratingImage() {
        return generatingImage;
    }

    /**
     * Returns <code>true</code> if the specified file is a
     * <code>.ivl</code> format file.
     * @param filename the filename to lookup.
     */
    public static boolean isIVL(String filename) {
        // Both TRUE (text header) and FALSE (binary header) count as IVL. Only null, for input
        // that cannot be opened or is not recognized, gives false.
        return new IVLChecker(filename).detectFormat() != null;
    }

    /**
     * Returns <code>true</code> if the specified file is a
     * <code>.ivl</code> format file.
     * @param url the URL to lookup.
     */
    public static boolean isIVL(URL url) {
        return new IVLChecker(url).detectFormat() != null;
    }

    static class IVLChecker {
        String filename;
        URL url;
        StreamTokenizer token;
        IVLChecker(String filename) {
            this.filename = filename;
        }
        IVLChecker(URL url) {
            this.url = url;
        }

        /**
         * Accepts the token sequence # ILOG Views Java <number> #Reader : <name>. It throws
         * IlvReadFileException at the first token that does not match, then requires a known
         * reader class name.
         */
        void readTextHeader(StreamTokenizer stok) throws IlvReadFileException,
                                                         IOException {
            int tok;
            tok = stok.nextToken();
            if (tok != '#')
                throw new IlvReadFileException("# expected in header");
            tok = stok.nextToken();
            if (tok != StreamTokenizer.TT_WORD || (!stok.sval.equals("ILOG")))
                throw new IlvReadFileException("ILOG expected in header");
            tok = stok.nextToken();
            if (tok != StreamTokenizer.TT_WORD || (!stok.sval.equals("Views")))
                throw new IlvReadFileException("Views expected in header");
            tok = stok.nextToken();
            if (tok != StreamTokenizer.TT_WORD || (!stok.sval.equals("Java")))
                throw new IlvReadFileException("Java expected in header");
            tok = stok.nextToken();
            if (tok != StreamTokenizer.TT_NUMBER)
                throw new IlvReadFileException("version expected in header");
            tok = stok.nextToken();
            if (tok != '#')
                throw new IlvReadFileException("#Reader expected in header");
            tok = stok.nextToken();
            if (tok != StreamTokenizer.TT_WORD || (!stok.sval.equals("Reader")))
                throw new IlvReadFileException("#Reader expected in header");
            tok = stok.nextToken();
            if (tok != ':')
                throw new IlvReadFileException(": expected in header");
            tok = stok.nextToken();
            if (tok != StreamTokenizer.TT_WORD)
                throw new IlvReadFileException("Reader name expected in header");
            String readerStr = stok.sval;
            if (!isKnownReader(readerStr))
                throw new IlvReadFileException("Known Reader name expected in header " + readerStr);
        }

        /**
         * Binary header: a leading int that must equal MAGIC_NUMBER, a float version that is read
         * and discarded, then the reader class name as modified UTF-8.
         */
        void readBinaryHeader(DataInputStream dis) throws IOException,
                                                          IlvReadFileException {
            int n = dis.readInt();
            if (n != MAGIC_NUMBER)
                throw new IlvReadFileException("Magic Number Expected ");
            dis.readFloat(); // versionNumber

            String readerStr = dis.readUTF();
            if (!isKnownReader(readerStr))
                throw new IlvReadFileException("Known Reader name expected in header " + readerStr);
        }


        /**
         * Accepts only the four manager and grapher reader class names, in either the ilog.views
         * or the ilog.views.io package.
         */
        boolean isKnownReader(String name) {
            if (name.equals("ilog.views.IlvGrapherReader")) {
                return true;
            }
            if (name.equals("ilog.views.IlvManagerReader")) {
                return true;
            }
            if (name.equals("ilog.views.io.IlvManagerReader")) {
                return true;
            }
            if (name.equals("ilog.views.io.IlvGrapherReader")) {
                return true;
            }
            return false;
        }

        static final int MAGIC_NUMBER = 0x0000524B;

        /**
         * Returns TRUE for a text IVL header, FALSE for a binary one, and null when the source
         * cannot be opened or neither header parses. When both a filename and a URL are set, the
         * URL stream replaces the file stream.
         */
        Boolean detectFormat()  {
            InputStream is = null;
            if (filename != null) {
                try {
                    is = new BufferedInputStream(new FileInputStream(filename));
                } catch (FileNotFoundException e) {
                    return null;
                }
            }
            if (url != null) {
                try {
                    is = IlvURLUtil.openStream(url);
                } catch (IOException e) {
                    return null;
                }
                is = new BufferedInputStream(is);
            }
            if (is == null)
                return null;
            try {
                // We test if the stream is text or binary
                InputStream stream = is;
                BufferedReader br=new BufferedReader(new InputStreamReader(stream));
                token = new StreamTokenizer(br);
                // The mark lets the stream rewind to its start for the binary attempt after the
                // text parse fails.
                is.mark(1000);
                try {
                    readTextHeader(token);
                    return Boolean.TRUE;
                } catch (IlvReadFileException e) { // maybe binary ?
                    // Only an IlvReadFileException rewinds. A plain IOException from the text
                    // parse still falls through to the binary attempt, without a reset.
                    try { is.reset(); } catch (IOException ex) {                 
                            ex.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                DataInputStream dis = new DataInputStream(is);
                try {
                    readBinaryHeader(dis);
                } catch (IOException e) {
                    return null;
                } catch (IlvReadFileException e) {
                    return null;
                }

                // Reached only when the binary header parsed, so the file is a binary IVL.
                return Boolean.FALSE;
            } finally {
                try {
                    // The stream is closed on every return path, including the early TRUE.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
