package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.internalutil.IlvRandomAccessDataInput;
import ilog.views.util.internal.IlvURLUtil;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Encapsulates informations stored in a Shape index file (.shx).
 */
public class IlvShapeFileIndex {
    private DataInput      input     = null;
    private boolean	   randomAccess = false;
    private IlvMapInput    mapInput   = null;

    private int    shapeType;
    private IlvCoordinate upperLeft = new IlvCoordinate();
    private IlvCoordinate lowerRight = new IlvCoordinate();
    private double zMin;
    private double zMax;
    private double minMeasure;
    private double maxMeasure;
    private int	   fileRecordCount;

    private IlvRandomAccessDataInput randomAccessFile;
    private InputStream stream;

    private int currentRecord = -1;
    private long recordOffset = 0;
    private int	recordLength = 0;

    /**
     * Initializes this IlvShapeFileIndex on a file.
     */
    public IlvShapeFileIndex(String fileName)
	throws IOException, IlvMapFormatException {

	// Opening a file path for random access lets seekRecord jump straight to any entry.
	this((IlvRandomAccessDataInput) (new IlvBufferedRandomAccessFile(fileName, 2048)));
	// Set after the delegated constructor; called directly, that constructor leaves
	// randomAccessFile null, so dispose() does not close a caller's input.
	this.randomAccessFile = (IlvRandomAccessDataInput) this.input;
    }

    /**
     * Initializes this IlvShapeFileIndex on an instance of 
     * {@link ilog.views.maps.internalutil.IlvRandomAccessDataInput} stream.
     */
    IlvShapeFileIndex(IlvRandomAccessDataInput mapInput)
	throws IOException, IlvMapFormatException {

	this.input = mapInput;
	randomAccess = true;
	this.mapInput = new IlvMapInput(this.input);
	readHeader();
    }

    /**
     * Initializes this IlvShapeFileIndex on a data input stream.
     */
    public IlvShapeFileIndex(DataInput input)
	throws IOException, IlvMapFormatException {

	this.input = input;
	randomAccess = false;
	this.mapInput = new IlvMapInput(input);
	readHeader();
    }

    /**
     * Initializes this IlvShapeFileIndex on a URL.
     */
    public IlvShapeFileIndex(URL url)
	throws IOException, IlvMapFormatException {

	// Non-file URLs are read as a sequential stream, so records can only be visited forward. File
	// URLs are opened for random access.
	if (url == null ||  !("file".equals(url.getProtocol())) ) {
	    this.stream = IlvURLUtil.openStream(url);
	    this.input = new DataInputStream(this.stream);
	    randomAccess = false;
	} else {
	    String filename = IlvURLUtil.convertFileURLToFilename(url);
	    this.input =
		this.randomAccessFile =
		new IlvBufferedRandomAccessFile(filename, 2048);
	    randomAccess = true;
	}

	this.mapInput = new IlvMapInput(this.input);
	readHeader();
    }

    /**
     * Closes the stream.
     */
    public void dispose() {
	// Only sources this object opened are closed; a DataInput passed by the caller is left open.
	try {
	    if (randomAccessFile != null)
		randomAccessFile.close();
	    randomAccessFile = null;
	} catch (Exception e) {}

	try {
	    if (stream != null)
		stream.close();
	    stream = null;
	} catch (IOException e) {}

	this.input = null;
    }

    /**
     * Closes the stream.
     */
    @Override
    public void finalize() {
	dispose();
    }

    /**
     * Returns the seek offset to the given record in the .shp file in BYTES.
     */
    public long getRecordOffset(int index)
	throws IOException, UnsupportedOperationException {
	
	// Asking again for the current index reads nothing new.
	if (index != currentRecord) {
	    seekRecord(index);
	}
	// Index offsets are in 16-bit words; offset 50 gives byte 100, the first record right after
	// the 100-byte header.
	return recordOffset * 2L; // WORDS to BYTES conversion.
    }

    /**
     * Returns the length the given record in the .shp file in BYTES.
     */
    public int getRecordLength(int index)
	throws IOException, UnsupportedOperationException {
	
	if (index != currentRecord) {
	    seekRecord(index);
	}
	return recordLength * 2; // WORDS to BYTES conversion.
    }

    private void seekRecord(int index)
	throws IOException, UnsupportedOperationException {
	this.currentRecord = index;
	// Each index entry is 8 bytes (big-endian offset and length) after the 100-byte header; index
	// 3 is at byte 124.
	long seek = index * 8 + 100;

	if( randomAccess ) {
	    if(index != this.currentRecord + 1 ) {
		((IlvRandomAccessDataInput)input).
		    seek(seek);
	    }
	} else {	
	    // A sequential stream cannot move backward, so asking for an earlier record throws.
	    if (seek < this.mapInput.getIndex()) {
		throw new UnsupportedOperationException("Input stream is not a file.");
	    }
	    this.mapInput.setLocation(seek);
	}

	recordOffset = mapInput.readBigInt();
	recordLength = mapInput.readBigInt();
    }

    /**
     * Reads the file header.
     */
    private void readHeader() throws IOException, IlvMapFormatException {
	if (mapInput.readBigInt() != 9994)
	    throw 
		new IlvMapFormatException("Not a shape file (bad file code)");
	mapInput.skipBytes(20); // Read unused part of the header
	// Despite the name, this field holds the index file length in 16-bit words, not a count.
	fileRecordCount = mapInput.readBigInt(); // file length
	if (mapInput.readLittleInt() != 1000)
	    throw new IlvMapFormatException("Bad shape file version number");
	shapeType = mapInput.readLittleInt();

	// Read bounding box
	upperLeft.x = mapInput.readLittleDouble();
	lowerRight.y = mapInput.readLittleDouble();
	lowerRight.x = mapInput.readLittleDouble();
	upperLeft.y = mapInput.readLittleDouble();
	// Read elevation mininmum and maximum
	zMin = mapInput.readLittleDouble();
	zMax = mapInput.readLittleDouble();
	// Read measurement mininmum and maximum
	minMeasure = mapInput.readLittleDouble();
	maxMeasure = mapInput.readLittleDouble();
    }

    /**
     * Returns the bounding box top left corner.
     */
    public IlvCoordinate getUpperLeftCorner() {
	return new IlvCoordinate(upperLeft);
    }

    /**
     * Returns the bounding box bottom right corner.
     */
    public IlvCoordinate getLowerRightCorner() {
	return new IlvCoordinate(lowerRight);
    }

    /**
     * Returns the elevation mininmum.
     */
    public double getZMin() {
	return zMin;
    }

    /**
     * Returns the elevation maximum.
     */
    public double getZMax() {
	return zMax;
    }

    /**
     * Returns the measurement mininmum.
     */
    public double getMinMeasure() {
	return minMeasure;
    }

    /**
     * Returns the measurement maximum.
     */
    public double getMaxMeasure() {
	return maxMeasure;
    }

    public int getRecordCount() {
	// The header is 50 words and each entry is 4 words, so a length of 90 words gives 10 records.
	return (fileRecordCount - 50) / 4;
    }
}
