/*
 * Holds one raster's pixels as byte, short or int elements, either in a Java array or in a
 * memory-mapped file, and reads or writes single pixels by element index. Under the USE_MAP
 * policy, arrays of at least memoryThreshold elements are written big-endian to a temporary file,
 * then mapped, and the arrays are dropped; this runs on the caller's thread, or on a low-priority
 * pool thread when a JITDataLoader is set. Buffers can also be mapped straight from a file, from a
 * copy of a URL, or from the image file of a map input stream, and write() copies the bytes into
 * the output stream's image file and records their offset and byte size. Every pixel access
 * synchronizes on unmapTask, and the pixel setters call abort() first so a background switch
 * cannot replace freshly written array data. When mapping fails, reads and writes fall back to
 * seeking in a RandomAccessFile at position plus the element's byte offset.
 */
package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IlvRasterMappedBuffer implements IlvPersistentObject
{
    /**
     * Message shown through IlvExceptionMessage the first time a mapping attempt throws an
     * IOException.
     */
    private static final String performanceWarning = 
        IlvMapUtil.getString(IlvRasterMappedBuffer.class, 
                             "IlvRasterMappedBuffer.PerformanceWarning");

    /**
     * Non-null only while mapping is being set up or after mapping failed; in USE_MAP mode a
     * non-null file takes precedence over mappedBuffer, and pixels are then read and written by
     * seeking in it.
     */
    private RandomAccessFile file;
    /**
     * Byte offset of this raster's data in the file it is read from; a value of -1 read from a
     * stream means the stream stored no data for this buffer.
     */
    private long position = 0;

    /**
     * Element sizes are 1 byte for BYTE_RASTER, 4 for INT_RASTER and 2 for SHORT_RASTER; they turn
     * element counts into byte counts, so 100 SHORT_RASTER elements take 200 bytes.
     */
    public final static int BYTE_RASTER  = 1;
    public final static int INT_RASTER   = 2;
    public final static int SHORT_RASTER = 3;

    /**
     * Field names of the persisted form, read by the stream constructor and written by write(),
     * together with positionKey and sizeKey.
     */
    private static final String sourceNameKey = "sourceName";
    private static final String typeKey      = "type";
    private static final String swapKey      = "swap";

    /**
     * Also the values of memoryManagement; USE_MAP is 0, the int default, so a constructor that
     * never assigns memoryManagement leaves the buffer in map mode.
     */
    public final static int USE_MAP = 0;
    public final static int USE_MEMORY = 1;
    /**
     * Only initMemoryManagement reads this, so a change affects only data set or constructed
     * afterwards.
     */
    private static int defaultMemoryPolicy = USE_MAP;

    /**
     * Counted in elements, not bytes: 999 elements stay in memory, while 1000 may be moved to a
     * temporary file.
     */
    private static int memoryThreshold = 1000;

    /**
     * Not persisted; it is rebuilt from the image file when the stream constructor runs.
     */
    private transient MappedByteBuffer mappedBuffer;
    /**
     * Element count, not byte count; 0 means no data is held, which callJITLoaderIfNecessary uses
     * to decide whether to load.
     */
    private int arraySize;
    
    /**
     * In memory mode, only the array matching rasterDataType is used; all three are null once
     * switchToMappedFile succeeds.
     */
    private transient byte[]  bytes;
    private transient int[]   ints;
    private transient short[] shorts;

    /**
     * Reads and writes the in-memory arrays when USE_MEMORY; otherwise they go through file if it
     * is set, else through mappedBuffer, and with neither set, reads return the caller's outside
     * value.
     */
    protected int memoryManagement;
    private int rasterDataType;

    /**
     * Persisted with the buffer and passed to the temporary file manager when a temp file is
     * created.
     */
    private final String sourceName;
    /**
     * Created lazily by getTempFile; it backs both the unmapped copy and ensureLoaded's reload.
     */
    private transient File tempFile = null;

    private final static boolean enabled = false;

    private static final String positionKey = "position";
    private static final String sizeKey     = "size";

    // Shared executor that writes raster data to temporary files in the background
    private static final ExecutorService loaderExecutor = 
        Executors.newFixedThreadPool(2);

    /**
     * Set by abort() and cleared only when initMemoryManagement queues a background unmap;
     * writeData, writeTempFile and switchToMappedFile all check it, so a later pixel write cancels
     * a pending switch.
     */
    private boolean abortRequested;

    // Writes the data to a temporary file; also used as the lock for data access.
    private final Runnable unmapTask = new Runnable() {
            public void run() {
                writeTempFile();
            }
        };

    static {
        // All threads used to unmap data to disk are "low priority".
        ((ThreadPoolExecutor)loaderExecutor).setThreadFactory(new LowPriorityThreadFactory());
    }

    /**
     * Creates each pool thread at Thread.MIN_PRIORITY; the static block installs this factory on
     * loaderExecutor.
     */
    private static class LowPriorityThreadFactory implements ThreadFactory {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }   

    /**
     * Any value other than USE_MEMORY selects USE_MAP.
     */
    public static void setDefaultMemoryPolicy(int defaultMemoryPolicy)
    {
        if(defaultMemoryPolicy == USE_MEMORY)
            IlvRasterMappedBuffer.defaultMemoryPolicy = USE_MEMORY;
        else
            IlvRasterMappedBuffer.defaultMemoryPolicy = USE_MAP;
    }

    public static int getDefaultMemoryPolicy()
    {
        return defaultMemoryPolicy;
    }

    /**
     * Reads the fields that write() stored: the source name, the type, the position, then the byte
     * size when data was stored, and finally the swap flag; the data bytes themselves are mapped
     * from the map stream's image file.
     */
    public IlvRasterMappedBuffer(IlvInputStream stream) throws IlvReadFileException
    {
        sourceName = stream.readString(sourceNameKey);
        rasterDataType = stream.readInt(typeKey);
        this.position = stream.readLong(positionKey);

        // No data was stored, so no size field follows; the buffer stays empty with arraySize 0.
        if(position == -1) {
            arraySize = 0;
            try {
                swapBytes = stream.readBoolean(swapKey);
            } catch(IlvFieldNotFoundException e) {
                // this field is not defined, don't swap
                swapBytes = false;
            }
            return;
        }

        try {
            int size = stream.readInt(sizeKey);
            RandomAccessFile imageFileChannel = null;
            boolean iarfIsLocated = false;
            // Only an IlvMapInputStream can supply the image file; any other stream leaves
            // imageFileChannel null, and the buffer ends up empty.
            if (stream instanceof IlvMapInputStream) {
                String imagefilename = ((IlvMapInputStream) stream).getImageFilename();
                if (imagefilename != null) {
                    try {
                        // A file opened here belongs to this constructor, which is why
                        // iarfIsLocated makes it close the file once the mapping is made.
                        imageFileChannel = new RandomAccessFile(imagefilename, "r");
                        iarfIsLocated = true;
                    } catch (Exception e) {
                    };
                } else {
                    // The stream's shared RandomAccessFile is not closed here, since other buffers
                    // read from it as well.
                    imageFileChannel = ((IlvMapInputStream) stream).getImageRandomAccessFile();
                }
                if (imageFileChannel == null && position != -1)
                    ((IlvMapInputStream) stream).notifyMissingRasterData();
            }

            // The stored size is in bytes; for example 400 bytes give 200 SHORT_RASTER elements or
            // 100 INT_RASTER elements.
            if(rasterDataType == SHORT_RASTER) {
                arraySize = size / 2;
            } else if(rasterDataType == INT_RASTER) {
                arraySize = size / 4;
            } else {
                arraySize = size;
            }
            try {
                // Sends a missing image file to the outer catch, which leaves the buffer empty.
                if(imageFileChannel == null) throw new NullPointerException();
                FileChannel fileChannel = imageFileChannel.getChannel();
                // memoryManagement keeps its default of USE_MAP, so pixel reads use this read-only
                // mapping.
                mappedBuffer = imageFileChannel.getChannel().
                    map(FileChannel.MapMode.READ_ONLY, position, size);
                // Closing the channel also closes the RandomAccessFile it came from, while the
                // mapping stays valid.
                if (iarfIsLocated)
                    fileChannel.close();
                imageFileChannel = null;
            } catch(IOException e) {
                // When mapping fails, reads seek in the image file at position instead, so that
                // file stays open.
                file = imageFileChannel;
                // warnEnabled is static, so the performance warning appears at most once across
                // all buffers.
                if(warnEnabled) {
                    new IlvExceptionMessage(e,  performanceWarning);
                    warnEnabled = false;
                }
            }
        } catch(Exception e) {
            // Any failure, including a missing image file, leaves an empty buffer whose reads
            // return the outside value; the swap flag is still read.
            mappedBuffer = null;
            arraySize = 0;
            try {
                swapBytes = stream.readBoolean(swapKey);
            } catch(IlvFieldNotFoundException ex) {
                // this field is not defined, don't swap
                swapBytes = false;
            }
            return;
        }
        try {
            swapBytes = stream.readBoolean(swapKey);
        } catch(IlvFieldNotFoundException e) {
            // this field is not defined, don't swap
            swapBytes = false;
        }
    }

    /**
     * Stores the array and applies the memory policy, so a large array may be written to a temp
     * file and dropped before the constructor returns.
     */
    public IlvRasterMappedBuffer(String sourceName, byte[] byteArray)
    {
        this.sourceName = sourceName;
        this.rasterDataType = BYTE_RASTER;
        setBytes(byteArray);
    }

    public IlvRasterMappedBuffer(String sourceName, short[] shortArray)
    {
        this.sourceName = sourceName;
        this.rasterDataType = SHORT_RASTER;
        setShorts(shortArray);
    }

    /**
     * Starts without data; below the threshold, ensureLoaded later allocates a zeroed array of
     * size elements, and above it switchToMappedFile maps a temp file of size times the element
     * byte size, for example 5000 INT_RASTER elements give a 20000-byte mapping.
     */
    public IlvRasterMappedBuffer(String sourceName, int dataType, int size)
    {
        this.sourceName = sourceName;
        rasterDataType = dataType;
        arraySize = size;
        initMemoryManagement();
    }
    
    /**
     * Replaces the data, resets the element count and applies the memory policy again.
     */
    public void setBytes(byte[] bytes)
    {
        this.bytes = bytes;
        arraySize = bytes.length;
        initMemoryManagement();
    }

    /**
     * Chooses where newly set data lives: it stays in memory below the threshold or under
     * USE_MEMORY; otherwise unmapTask moves it to a mapped temp file.
     */
    protected void initMemoryManagement()
    {
        // Set first so that pixel access uses the arrays until switchToMappedFile succeeds.
        memoryManagement = USE_MEMORY;    
        if(arraySize < memoryThreshold) return;
        if(defaultMemoryPolicy == USE_MAP)  {
            // loader is null while a constructor runs, so constructors always unmap on the calling
            // thread; only setter calls made after setLoader queue the work on the pool.
            if (loader == null) {
                unmapTask.run();
            } else { 
                // Cleared before queuing so that an abort from an earlier write does not cancel
                // this new switch.
                abortRequested = false;
                loaderExecutor.execute(unmapTask);
            }
        }
    }

    /**
     * Asks a running background unmap to stop; the yield only gives other threads a chance to run
     * before the caller takes the lock.
     */
    private void abort() {
        abortRequested = true;
        Thread.yield();
    }

    /**
     * Copies the arrays to the temp file outside the lock, then switches to the mapped file unless
     * an abort arrived in the meantime.
     */
    private void writeTempFile()
    {
        try {
            FileOutputStream outputStream = new FileOutputStream(getTempFile());
            writeData(outputStream);
            outputStream.close();
        } catch(IOException e) {
            // On failure, the data stays in memory mode and the arrays are kept.
            Logger.getLogger("ilog.views.maps",
                             "ilog.views.maps.messages").
                log(Level.SEVERE, "RasterMappedBuffer.CannotWriteTempFile", new Object[] { e });
            return;
        }

        if (!abortRequested) {
            switchToMappedFile();
        }
    }

    /**
     * Maps the temp file read-write and drops the arrays; returns false, leaving memory mode in
     * place, when an abort happened or the file cannot be opened.
     */
    private boolean switchToMappedFile(){
        synchronized (unmapTask){
            // Checked again under the lock, because a pixel write may have called abort() after
            // writeTempFile's own check.
            if (abortRequested) return false;
            int size=0;
            // The size comes from whichever array is present, else from the type, in bytes; a
            // 300-element short array gives 600 bytes.
            if(bytes != null){
                size = arraySize;
            } else if(shorts != null){
                size = 2 * arraySize;
            } else if(ints != null){
                size = 4 * arraySize;
            } else if (rasterDataType == BYTE_RASTER) {
                size = arraySize;
            }
            else if(rasterDataType == SHORT_RASTER) {
                size = 2 * arraySize;
            } else {
                size = 4 * arraySize;
            }
            try {
                file = new RandomAccessFile(getTempFile(), "rw");
            } catch (FileNotFoundException e) {
                Logger.getLogger("ilog.views.maps",
                                 "ilog.views.maps.messages").
                    log(Level.SEVERE, "RasterMappedBuffer.CannotWriteTempFile", new Object[] { e });
                return false;
            }
            try {
                // A READ_WRITE mapping grows the file to size bytes when it is shorter, which is
                // how the data-less constructor gets its storage.
                mappedBuffer =
                     file.getChannel().
                     map(FileChannel.MapMode.READ_WRITE, 0, size);
                // The mapping stays valid after the file is closed; a null file makes the pixel
                // methods use mappedBuffer.
                file.close();
                file = null;
            } catch (FileNotFoundException e) {
                Logger.getLogger("ilog.views.maps",
                                 "ilog.views.maps.messages").
                    log(Level.SEVERE, "RasterMappedBuffer.CannotWriteTempFile", new Object[] { e });
                return false;
            } catch(IOException e) {
                // After a failed mapping, the open read-write file stays as the fallback and the
                // switch to USE_MAP still happens.
                if(warnEnabled) {
                    new IlvExceptionMessage(e, performanceWarning);
                    warnEnabled = false;
                }
            }

            bytes = null;
            ints = null;
            shorts = null;
            memoryManagement = USE_MAP;
            return true;
        }
    }

    /**
     * Writes elements big-endian, the order readData, mapped buffers and RandomAccessFile reads
     * expect: 0x01020304 becomes the bytes 01 02 03 04. An abort stops a write made outside the
     * data lock after the current element.
     */
    private void writeData(OutputStream os) throws IOException
    {
        // Holding the lock means a synchronous caller such as write() needs the complete copy, so
        // the abort checks below ignore the flag in that case.
        BufferedOutputStream fos = new BufferedOutputStream(os);
        if(rasterDataType == BYTE_RASTER) {
            if(bytes != null) {
                fos.write(bytes);
            }
        } else if(rasterDataType == INT_RASTER) {
            if(ints != null) {
                for(int i = 0; i < arraySize; i++) {
                    int j = ints[i];
                    fos.write(j >>> 24 & 255);
                    fos.write(j >>> 16 & 255);
                    fos.write(j >>> 8 & 255);
                    fos.write(j >>> 0 & 255);
                    if (abortRequested && !Thread.holdsLock(unmapTask)) break;
                }
            }
        } else if(rasterDataType == SHORT_RASTER) {
            if(shorts != null) {
                for(int i = 0; i < arraySize; i++) {
                    short s = shorts[i];
                    fos.write(s >>> 8 & 255);
                    fos.write(s >>> 0 & 255);
                    if (abortRequested && !Thread.holdsLock(unmapTask)) break;
                }
            }
        }
        // The buffered wrapper is never closed, so this flush is what pushes the last bytes into
        // os before the caller closes it.
        fos.flush();
    }

    /**
     * Same as setBytes, for SHORT_RASTER data.
     */
    public void setShorts(short[] shorts)
    {
        this.shorts = shorts;
        arraySize = shorts.length;
        initMemoryManagement();
    }

    /**
     * Maps size elements of an existing file read-only from offset 0; if the file cannot be
     * opened, both file and mappedBuffer stay null and every read returns the outside value.
     */
    public IlvRasterMappedBuffer(String sourceName, int size,
                                 String file_name, int rasterDataType)
    {

        this.sourceName = sourceName;
        this.rasterDataType = rasterDataType;
        this.arraySize = size;
        memoryManagement = USE_MAP;

        try {
            file = new RandomAccessFile(file_name, "r");
            // Convert the element count to a byte count
            if(rasterDataType == SHORT_RASTER) {
                // Example: 1000 INT_RASTER elements become a 4000-byte mapping.
                size *= 2;
            } else if(rasterDataType == INT_RASTER) {
                size *= 4;
            }
        } catch (IOException e) {
            Logger.getLogger("ilog.views.maps",
                             "ilog.views.maps.messages").
                log(Level.SEVERE, "RasterMappedBuffer.CannotWriteTempFile", new Object[] { e });
            return;
        }

        try {
            mappedBuffer =
                 file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size);
            // The mapping outlives the closed file.
            file.close();
            file = null;
        } catch(IOException e) {
            // The file stays open as the fallback source for seek-based reads.
            if(warnEnabled) {
                new IlvExceptionMessage(e, performanceWarning);
                warnEnabled = false;
            }
        }
    }

    /**
     * Copies the URL's content into a temporary file from the temporary file manager, then maps
     * that copy read-only just as the file-name constructor does.
     */
    public IlvRasterMappedBuffer(String sourceName, int size,
                                 URL url, int rasterDataType)
    {

        this.sourceName = sourceName;
        this.rasterDataType = rasterDataType;
        this.arraySize = size;
        memoryManagement = USE_MAP;

        try {
            InputStream is = new BufferedInputStream(IlvURLUtil.openStream(url));
            try {
                File saveFile = IlvRasterTemporaryFileManager.createTempFile(this, sourceName);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(saveFile));
                // Used only as the copy chunk, so its length is the element count, not the byte
                // count.
                byte[] bytes = new byte[size];
                int len;
                while((len = is.read(bytes)) != -1) {
                    os.write(bytes, 0, len);
                }
                os.flush();
                os.close();
                // Reopened read-only after the copy is flushed and closed, so the mapping sees all
                // the bytes.
                file = new RandomAccessFile(saveFile, "r");
            } finally {
                is.close();
            }
            // Convert the element count to a byte count
            if(rasterDataType == SHORT_RASTER) {
                size *= 2;
            } else if(rasterDataType == INT_RASTER) {
                size *= 4;
            }
        } catch (IOException e) {
            Logger.getLogger("ilog.views.maps",
                             "ilog.views.maps.messages").
                log(Level.SEVERE, "RasterMappedBuffer.CannotWriteTempFile", new Object[] { e });
            return;
        }

        try {
            mappedBuffer =
                 file.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, size);
            file.close();
            file = null;
        } catch(IOException e) {
            if(warnEnabled) {
                new IlvExceptionMessage(e, performanceWarning);
                warnEnabled = false;
            }
        }
    }

    /**
     * Same as setBytes, for INT_RASTER data.
     */
    public void setInts(int[] ints)
    {
        this.ints = ints;
        arraySize = ints.length;
        initMemoryManagement();
    }

    /**
     * Number of elements, not bytes.
     */
    public int getArraySize()
    {
        return arraySize;
    }

    /**
     * Same as the byte-array constructor, for INT_RASTER data.
     */
    public IlvRasterMappedBuffer(String sourceName, int[] intArray)
    {
        this.sourceName = sourceName;
        rasterDataType = INT_RASTER;
        setInts(intArray);
    }

    /**
     * Releases the data: a temp file is handed back to the temporary file manager, otherwise the
     * mapping or fallback file is closed; the arrays are then dropped under the lock.
     */
    public void clear()
    {
        abort();
        if (tempFile != null) {
            File tf = tempFile;
            tempFile = null;
            IlvRasterTemporaryFileManager.releaseTempFile(this, tf, 1000);
        } else {
            closeMap();
        }

        synchronized (unmapTask) {
            bytes = null;
            ints = null;
            shorts = null;
        }
    }

    /**
     * Stops a pending background switch, then closes the fallback file and forgets the mapping and
     * the temp file reference.
     */
    public void closeMap(){
        abort();
        synchronized (unmapTask) {
            if(this.file != null) {
                try {
                    this.file.close();
                } catch (IOException e) {
                    Logger.getLogger("ilog.views.maps",
                                     "ilog.views.maps.messages").
                        log(Level.WARNING, "RasterMappedBuffer.CannotClose", new Object[] { e });
                }
                this.file = null;
            }
            mappedBuffer = null;
            tempFile = null;
        }
    }

    /**
     * Returns one BYTE_RASTER element, or outsideValue when the offset is outside 0 to arraySize -
     * 1 or no data is mapped.
     */
    public int getBytePixel(int offset, int outsideValue)
    {
        if(rasterDataType != BYTE_RASTER) {
            throw new IllegalArgumentException("The raster data contains no byte pixel");
        }
        if(offset < 0 || offset >= arraySize) return outsideValue;
        int value;
        byte b;
        synchronized(unmapTask) {
            switch(memoryManagement) {
            case USE_MAP:
                if(this.file == null) {
                    if(mappedBuffer == null) return outsideValue;
                    // Byte values from the mapping and from the in-memory array come back
                    // sign-extended, so 0xFF gives -1, whereas the file path masks them to 0 to
                    // 255.
                    return mappedBuffer.get(offset);
                } else {
                    try {
                        // position places the read inside a shared image file; for a raster stored
                        // at 2048, element 5 is read from byte 2053.
                        this.file.seek(offset + position);
                        value = this.file.read();
                    } catch(IOException e) {
                        Logger.getLogger("ilog.views.maps",
                                         "ilog.views.maps.messages").
                            log(Level.SEVERE, "RasterMappedBuffer.CannotRead", new Object[] { e });
                        value = 0;
                    }
                    return value & 255;
                }
            default:
                // Reloads the array from the temp file when it is null.
                ensureLoaded();
                b = bytes[offset];
                return b;
            }
        }
    }

    /**
     * Re-maps this buffer's data from another file at the given byte offset; if mapping fails,
     * newFile becomes the fallback and this buffer keeps using it.
     */
    public void remap(RandomAccessFile newFile, long position)
    {
        if(newFile == null) return;

        abort();

        // The position is stored even in memory mode, where no mapping happens.
        this.position = position;
        int size;
        if(rasterDataType == SHORT_RASTER)
            size = 2 * arraySize;
        else if(rasterDataType == INT_RASTER)
            size = 4 * arraySize;		
        else size = arraySize;
        synchronized(unmapTask) {
            // Only map-mode buffers are re-mapped; in-memory data is left alone.
            if(memoryManagement == USE_MAP) {
                try {
                    mappedBuffer =
                                 newFile.
                                 getChannel().
                                 map(FileChannel.MapMode.READ_ONLY, this.position, size);
                    // The mapping now replaces any earlier fallback file, so that file is closed.
                    if(this.file != null) file.close();
                    this.file = null;
                } catch(IOException e) {
                    this.file = newFile;
                    if(warnEnabled) {
                        new IlvExceptionMessage(e, performanceWarning);
                        warnEnabled = false;
                    }
                }
            }
        }
    }

    /**
     * Opens the file only in map mode, and closes it again when remap succeeded in mapping it,
     * since the mapping does not need the open file.
     */
    public void remap(String fileName, long position) throws FileNotFoundException
    {
        if(memoryManagement == USE_MAP) {
            RandomAccessFile newFile = new RandomAccessFile(fileName, "r");
            remap(newFile, position);
            if(this.file == null) {
                try {
                    newFile.close();
                } catch(IOException e) {
                }
            }
        }
    }

    /**
     * Reverses the two bytes of a short: 0x1234 gives 0x3412, because the cast drops the bits
     * shifted above 16.
     */
    static short swapShort(short s)
    {
        return (short)((s << 8) | ((s >> 8) & 0xff));
    }

    /**
     * Swaps each half and exchanges the halves: 0x11223344 gives 0x44332211; the mask stops the
     * low half's sign extension from overwriting the high half.
     */
    static int swapInt(int n)
    {
        return (swapShort((short)n) << 16) |
            ((swapShort((short)(n>>16))) & 0xffff);
    }

    /**
     * Persisted with the buffer; applied only to int and short reads from the mapping or the
     * fallback file, never to in-memory arrays or to writes.
     */
    private boolean swapBytes;

    public boolean isSwapBytes()
    {
        return swapBytes;
    }

    public void setSwapBytes(boolean swapBytes)
    {
        this.swapBytes = swapBytes;
    }

    /**
     * Returns one element widened to int, or outsideValue for an index out of range, missing data
     * or a read error.
     */
    public int getIntPixel(int index, int outsideValue)
    {
        if(index < 0 || index >= arraySize) return outsideValue;
        int value;
        short sh;
        synchronized(unmapTask) {
            switch(memoryManagement) {
            case USE_MAP:
                int tmpvalue;
                if(file == null)  {
                    if(mappedBuffer == null) return outsideValue;
                    // Bytes are masked, so this method returns 0 to 255 for BYTE_RASTER.
                    if(rasterDataType == BYTE_RASTER) {
                        return mappedBuffer.get(index) & 255;
                    } else if(rasterDataType == INT_RASTER) {
                        // Absolute get at the element's byte offset; a fresh mapped buffer reads
                        // big-endian, the order writeData uses, and swapBytes handles
                        // little-endian sources.
                        tmpvalue = mappedBuffer.getInt(4 * index);
                        if (swapBytes) {
                            return swapInt(tmpvalue);
                        } else {
                            return tmpvalue;
                        }
                    } else {
                        // Shorts are sign-extended, so 0xFFFF gives -1.
                        sh = mappedBuffer.getShort(2 * index);
                        if (swapBytes) {
                            return swapShort(sh);
                        } else {
                            return sh;
                        }
                    }
                } else {
                    try {
                        if(rasterDataType == BYTE_RASTER) {
                            file.seek(index + position);
                            value = file.read();
                            return value & 255;
                        } else if(rasterDataType == INT_RASTER) {
                            file.seek(4 * index + position);
                            value = file.readInt();
                            if (swapBytes) {
                                return swapInt(value);
                            } else {
                                return value;
                            }
                        } else {
                            file.seek(2 * index + position);
                            sh = file.readShort();
                            if (swapBytes) {
                                return swapShort(sh);
                            } else {
                                return sh;
                            }
                        }
                    } catch(IOException e) {
                        Logger.getLogger("ilog.views.maps",
                                         "ilog.views.maps.messages").
                            log(Level.SEVERE, "RasterMappedBuffer.CannotRead", new Object[] { e });
                        return outsideValue;
                    }
                }
            default:
                // The in-memory arrays are read without the swapBytes step.
                ensureLoaded();
                if(rasterDataType == BYTE_RASTER) {
                    return bytes[index] & 255;
                } else if(rasterDataType == INT_RASTER) {
                    return ints[index];
                } else {
                    return shorts[index];
                }
            }
        }
    }

    public int getRasterDataType()
    {
        return rasterDataType;
    }

    /**
     * Writes the source name and type, then, for an IlvMapOutputStream that is writing objects,
     * appends the data bytes to its image stream and writes their position and byte size; without
     * an image stream only the metadata is written.
     */
    public void write(IlvOutputStream stream) throws IOException
    {
        stream.write(sourceNameKey, sourceName);
        stream.write(typeKey, rasterDataType);
        FileOutputStream fos = null;
        FileChannel fc = null;
        boolean registerOffset = false;
        try {
            if(stream instanceof IlvMapOutputStream) {
                if(((IlvMapOutputStream)stream).isWritingObjects()) {
                    fos =
                        ((IlvMapOutputStream)stream).getImageStream();
                    registerOffset = true;
                }
            }

            // The old offset is still needed to copy from the fallback file, while position is
            // moved to the new location.
            long sourcePosition = position;
            // For example, an image stream at byte 1024 makes 1024 the new position.
            if(fos != null) position = fos.getChannel().position();

            stream.write(positionKey, position);
            if (registerOffset) {
                ((IlvMapOutputStream) stream).registerMappedBufferPosition(this, position);
            }

            // With no image stream, a size of 0 is written unless the position already marks data
            // as absent.
            if(fos == null) {
                if(position != -1) {
                    stream.write(sizeKey, 0);
                }
                stream.write(swapKey, swapBytes);
                return;
            }

            if(mappedBuffer != null) {
                fc = fos.getChannel();
                // Relative puts may have moved the buffer's position, so it is rewound to write
                // all bytes from the start.
                mappedBuffer.rewind();
                fc.write(mappedBuffer);
            } else if(file != null) {
                long size = arraySize;
                if(rasterDataType == SHORT_RASTER) {
                    size *= 2;
                } else if(rasterDataType == INT_RASTER) {
                    size *= 4;
                }
                fc = fos.getChannel();
                long done = 0;
                // transferTo may copy fewer bytes than asked, so the loop continues until all are
                // copied; a result of 0 or less ends it.
                while(done < size) {
                    long n = file.getChannel().transferTo(sourcePosition + done, size - done, fc);
                    if(n <= 0) break;
                    done += n;
                }
            } else {
                // In-memory data is written under the lock, so the abort checks in writeData let
                // the full copy finish.
                synchronized(unmapTask) {
                    ensureLoaded();
                    writeData(fos);
                }
            }

            if(fos != null) {
                // Byte count of what was appended: 100 INT_RASTER elements written from 1024 end
                // at 1424, giving 400.
                stream.write(sizeKey, (int)(fos.getChannel().position() - position));
            }

        } catch(Exception ex) {
            ex.printStackTrace();
            // On failure a position of -1 is written as well, which the stream constructor reads
            // as no stored data.
            stream.write(positionKey, -1L);
        }
        stream.write(swapKey, swapBytes);
    }

    /**
     * Creates the temp file on first use; on failure tempFile stays null, so the next call tries
     * again.
     */
    private File getTempFile()
    {
        if(tempFile == null) {
            try {
                tempFile = IlvRasterTemporaryFileManager.createTempFile(this, sourceName);
            } catch(IOException e) {
                Logger.getLogger("ilog.views.maps",
                                 "ilog.views.maps.messages").
                    log(Level.SEVERE, "RasterMappedBuffer.CannotCreateTempFile", new Object[] { e });
            }
        }
        return tempFile;
    }

    /**
     * Allocates the array for rasterDataType when it is null and fills it from the temp file; if
     * the file cannot be read the error is logged and the newly allocated array keeps its zeros.
     */
    private void ensureLoaded()
    {
        try {
            if(
               (
                (rasterDataType == BYTE_RASTER && bytes == null) ||
                (rasterDataType == INT_RASTER && ints == null) ||
                (rasterDataType == SHORT_RASTER && shorts == null)
                )
               ) {
                if(rasterDataType == BYTE_RASTER) {
                    bytes = new byte[arraySize];
                }
                if(rasterDataType == SHORT_RASTER)
                    shorts = new short[arraySize];
                if(rasterDataType == INT_RASTER) {
                    ints = new int[arraySize];
                }
                FileInputStream fis = new FileInputStream(getTempFile());
                try {
                    readData(fis);
                } finally {
                    fis.close();
                }
            }
        }
        catch(FileNotFoundException e) {
            Logger.getLogger("ilog.views.maps",
                             "ilog.views.maps.messages").
                log(Level.SEVERE, "RasterMappedBuffer.CannotReadTempFile", new Object[] { e });
        } catch(IOException e) {
            Logger.getLogger("ilog.views.maps",
                             "ilog.views.maps.messages").
                log(Level.SEVERE, "RasterMappedBuffer.CannotReadTempFile", new Object[] { e });
        }
    }

    /**
     * Decodes big-endian data written by writeData into the array already allocated by
     * ensureLoaded; the loops stop at end of file and leave later elements at zero.
     */
    private void readData(InputStream is) throws IOException
    {
        BufferedInputStream fis = new BufferedInputStream(is);
        int b1, b2, b3, b4;
        if(rasterDataType == BYTE_RASTER) {
            fis.read(bytes);
        }
        if(rasterDataType == INT_RASTER) {
            for(int i = 0; i < ints.length; i++) {
                b1 = fis.read();
                b2 = fis.read();
                b3 = fis.read();
                b4 = fis.read();
                if ((b1 | b2 | b3 | b4) < 0) break;
                // Bytes 01 02 03 04 give 0x01020304.
                ints[i] = (b1 << 24) + (b2 << 16) + (b3 << 8) + (b4 << 0);
            }
        }
        if(rasterDataType == SHORT_RASTER) {
            for(int i = 0; i < shorts.length; i++) {
                b1 = fis.read();
                b2 = fis.read();
                if ((b1 | b2) < 0) break;
                shorts[i] = (short)((b1 << 8) + (b2 << 0));
            }
        }
    }

    /**
     * Releases the temp file or mapping when the buffer is garbage collected.
     */
    @Override
    protected void finalize() throws Throwable
    {
        clear();
    }

    /**
     * Stores v at an element index, cast to the element type; indexes outside the range are
     * ignored.
     */
    public void putIntPixel(int offset, int v) throws IOException
    {
        if(offset < 0 || offset >= arraySize) return;
        // Cancels a pending background switch, so a write to the arrays cannot be lost when a temp
        // file copied before the write replaces them.
        abort();

        synchronized(unmapTask) {
            switch(memoryManagement) {
            case USE_MAP:
                if(this.file == null)  {
                    // Writing through the mapping needs a READ_WRITE mapping such as the temp
                    // file's; put on a READ_ONLY mapping throws ReadOnlyBufferException.
                    if(rasterDataType == BYTE_RASTER) {
                        if(offset != -1) {
                            mappedBuffer.put(offset, (byte)v);
                        } else {
                            mappedBuffer.put((byte)v);
                        }
                    } else if(rasterDataType == INT_RASTER) {
                        if(offset != -1) {
                            mappedBuffer.putInt(4 * offset, v);
                        } else {
                            mappedBuffer.putInt(v);
                        }
                    } else {
                        if(offset != -1) {
                            mappedBuffer.putShort(2 * offset, (short)v);
                        } else {
                            mappedBuffer.putShort((short)v);
                        }
                    }
                    return;
                } else {
                    // The fallback file must be open for writing; the read-only files used by the
                    // file, URL and stream constructors reject writes with an IOException.
                    if(rasterDataType == BYTE_RASTER) {
                        if(offset != -1) {
                            file.seek(offset + position);
                        }
                        file.writeByte(v);
                    } else if(rasterDataType == INT_RASTER) {
                        if(offset != -1) {
                            file.seek(4 * offset + position);
                        }
                        file.writeInt(v);
                    } else {
                        if(offset != -1) {
                            file.seek(2 * offset + position);
                        }
                        file.writeShort((short)v);
                    }
                }
                break;
            default:
                // Loads the array first, so a write to unloaded data is not lost when the data is
                // reloaded later.
                ensureLoaded();
                if(rasterDataType == BYTE_RASTER) {
                    bytes[offset] = (byte)v;
                } else if(rasterDataType == INT_RASTER) {
                    ints[offset] = v;
                } else {
                    shorts[offset] = (short)v;
                }
            }
        }
    }

    /**
     * Same as putIntPixel for BYTE_RASTER data; any other type is rejected with an IOException.
     */
    public void putBytePixel(int offset, byte v) throws IOException
    {
        if(rasterDataType != BYTE_RASTER) {
            throw new IOException("The raster data contains no byte pixel");
        }
        if(offset < 0 || offset >= arraySize) return;
        abort();
        synchronized(unmapTask) {
            switch(memoryManagement) {
            case USE_MAP:
                if(this.file == null)  {
                    if(offset != -1) {
                        mappedBuffer.put(offset, v);
                    } else {
                        mappedBuffer.put(v);
                    }
                } else {
                    if(offset != -1) {
                        file.seek(offset + position);
                    }
                    file.writeByte(v);
                }
                break;
            default:
                ensureLoaded();
                bytes[offset] = v;
            }
        }
    }

    // The position that will be used by this object to re-read data from
    // the map data file.
    public long getAccessChannelPosition() {
        return position;
    }

    /**
     * Callback that fills an empty buffer on demand, and is told when the buffer's data can be
     * released.
     */
    public static interface JITDataLoader {

       public void loadData(IlvRasterMappedBuffer rmb,
                             IlvRasterProperties rp);

       public void unloadData(IlvRasterMappedBuffer rmb,
                               IlvRasterProperties rp);
    }

    /**
     * When set, initMemoryManagement runs the unmap on the pool instead of the caller's thread.
     */
    JITDataLoader loader;

    public void setLoader(JITDataLoader loader) {
        this.loader = loader;
    }

    public JITDataLoader getLoader() {
        return this.loader;
    }

    /**
     * Calls the loader only when no data is held (arraySize 0) and a loader is set; it returns
     * true when loading was attempted.
     */
    public boolean callJITLoaderIfNecessary(IlvRasterProperties props,
                                             boolean failOnMemoryError)
        throws OutOfMemoryError {
        if (this.getArraySize() == 0) {
            JITDataLoader loader = this.getLoader();
            if (loader != null) {
                loadWithRetry(props, failOnMemoryError);
                return true;
            } 
        }
        return false;
    }

    /**
     * Retries loadData until it returns normally; with failOnMemoryError false, each
     * OutOfMemoryError is logged and followed by a 2-second pause, and there is no limit on
     * retries.
     */
    private void loadWithRetry(IlvRasterProperties props,
                                boolean failOnMemoryError)
        throws OutOfMemoryError {
        boolean dataLoaded = false;
        while (!dataLoaded) {
            try {
                this.getLoader().
                    loadData(this, props);
                dataLoaded = true;   
            } catch(OutOfMemoryError e) {
                if (failOnMemoryError) {
                    throw e;
                }
                Logger.getLogger("ilog.views.maps",
                                    "ilog.views.maps.messages").
                    log(Level.WARNING, "RasterTileLoader.IgnoredOutOfMemory", new Object[] { e });
                try {
                    // The pause gives the collector time to free memory before the next try; an
                    // interrupt only prints its trace and the loop goes on.
                    java.lang.Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    // Shows the performance warning only once.
    static boolean warnEnabled = true;

 }
