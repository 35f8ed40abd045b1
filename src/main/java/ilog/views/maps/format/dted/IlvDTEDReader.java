/*
 * Parses one DTED file into a single raster feature. The constructor reads only the header: it
 * scans for the "UHL" marker, reads the origin as degrees, minutes and seconds text, reads the
 * sample intervals in tenths of arc seconds and the column and row counts, allocates the elevation
 * array, and shifts the origin by half an interval. getNextFeature then reads every column record
 * into that array, wraps it in an IlvMapRaster between the computed corners, and returns it once;
 * later calls return null. dispose closes whichever file or URL stream the constructor opened.
 */
package ilog.views.maps.format.dted;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.rendering.IlvDefaultRasterRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * A class for reading DTED files.
 * <p>
 * The elevations are returned as a single raster feature in the WGS84
 * geographic coordinate system.
 */
public class IlvDTEDReader implements IlvMapFeatureIterator {
    /**
     * The value used to represent null data cells.
     */
    private static final short NO_DATA_VALUE = Short.MIN_VALUE;
    /**
     * Shared by all readers: it is set after the one-time notification, and only resetPropertyFlag
     * clears it, when the notified code runs that callback.
     */
    private static boolean propertyFired = false;
    private static final Runnable resetPropertyFlag =
        new Runnable() {
            public void run() {
                propertyFired = false;
            }
        };

    // Constant.
    private IlvCoordinateSystem coordinateSystem =
        IlvGeographicCoordinateSystem.WGS84;
    /**
     * Every read goes through input; randomAccessFile or dataStream holds the same object with its
     * concrete type so that dispose can close it.
     */
    private DataInput input;
    private IlvBufferedRandomAccessFile randomAccessFile = null;
    private DataInputStream dataStream = null;
    /**
     * These values are in degrees after readOrigin; the constructor then moves them half an
     * interval south and west.
     */
    private double originLatitude;
    private double originLongitude;
    /**
     * Degrees between adjacent samples, converted from tenths of arc seconds by readIntervals.
     */
    private double longitudeInterval;
    private double latitudeInterval;
    private int rowCount = 0;
    private int columnCount = 0;
    private short minElevation;
    private short maxElevation;

    // IlvMapFeature attributes.
    private IlvMapFeature feature = null;

    private IlvMapRaster raster = null;
    /**
     * Makes getNextFeature return the feature only once.
     */
    private boolean featureEmitted = false;
    /**
     * Holds columnCount*rowCount samples, indexed row*columnCount+column.
     */
    private short[] elevations;

    /**
     * Constructs a DTED reader out of a file.
     * @param fileName The name of the file to access.
     */
    public IlvDTEDReader(String fileName)
        throws IOException,IlvMapFormatException,
               FileNotFoundException
    {
        // Call our other constructor.
        this(new IlvBufferedRandomAccessFile(fileName));
        // Keeps the opened file with its concrete type so dispose can close it.
        randomAccessFile = (IlvBufferedRandomAccessFile) input;
    }

    /**
     * Constructs a dted reader out of a URL.
     * @param url The URL to get the DTED data from.
     */
    public IlvDTEDReader(URL url)
        throws IOException,
               IlvMapFormatException
    {
        // Call our other constructor
        this(new DataInputStream(new BufferedInputStream(IlvURLUtil.openStream(url))));
        // Keeps the URL stream with its concrete type so dispose can close it.
        dataStream = (DataInputStream) input;
    }

    /**
     * Constructs a reader for a DTED file.
     * @param input The input stream for accessing the DTED data.
     */
    public IlvDTEDReader(DataInput input)
        throws IOException,
               IlvMapFormatException
    {
        this.input = input;
        // The header must be read before initialize, because the array size comes from the counts
        // read there.
        readHeader();
        if (!propertyFired) {
            Jlm.fireLongPropertyChanged("Module-Maps",
                                         IlvMapsProduct.class,
                                         IlvMapsProduct.getReleaseDate(),
                                         resetPropertyFlag);
            propertyFired = true;
        }
        initialize();
        // With an origin of 45 and an interval of 30/3600, about 0.008333, the origin becomes
        // about 44.995833, so each sample sits at the centre of its raster cell.
        originLatitude -=  latitudeInterval/2;
        originLongitude -= longitudeInterval/2;
    }

    private void initialize(){
	feature = new IlvMapFeature();
	// For example, 121 columns by 121 rows allocate 14641 shorts.
	elevations = new short[columnCount*rowCount];
        feature.setCoordinateSystem(coordinateSystem);
    }

    private void readElevations()
        throws IOException
    {
	short a,b;
        // The local copy shadows the field so the loop below reads through one reference.
        DataInput input = this.input;

	// Skip to the sentinel byte (0xAA) of the first data record.
        for (int caret=0; caret != 0xAA; caret = input.readUnsignedByte());

	int cols = columnCount;
	int rows = rowCount;
	short[] elevs = elevations;
	int c,r;

	// Buffer for the elevations of one column and its checksum.
	byte[] buffer = new byte[rowCount*2+4];
	// These start outside the real range, and every data sample narrows them; no-data cells leave
	// them untouched.
	short minE = 30000;
	short maxE = -32000;

	// Each column record is read as 7 skipped bytes, then rowCount two-byte samples plus 4
	// checksum bytes, then a scan to the next sentinel. Running out of input after the last record
	// is ignored.
	for(c=0;c<cols;c++){
            // skip the 7 bytes preceding the elevations.
            input.skipBytes(7);
            input.readFully(buffer,0,rowCount*2+4);
            int cpt=0;
            for (r=0;r<rows;r++){
                // The samples are sign and magnitude: bytes 0x01, 0x2C give 300, and bytes 0x81,
                // 0x2C give -300.
                a=(short) (((int) buffer[cpt++]) & 0xff);
                b=(short) (((int) buffer[cpt++]) & 0xff);
                // 0x8000 marks a cell with no data
                if (a==0x80 && b==0x00){
                    a = NO_DATA_VALUE;
                } else {
                    if((a&0x80)!=0)
                        a=(short) (-1*((((a&0x7f))*256+b)));
                    else
                        a=(short)((a*256)+b);
                    if (a>maxE)
                        maxE = a;
                    if (a<minE)
                        minE = a;
                }
                // need to inverse the destination since our coordinate system
                // have y up and data's order are y down.
                elevs[(rows-1-r)*cols+c]=a;
            }
            // Skip up to the sentinel of the next record.
            try {
                while (input.readUnsignedByte() != 0xAA);
            } catch (EOFException e){
            }
	}
        // If every sample is no-data, the extremes keep their starting values, 30000 and -32000.
        maxElevation = (short) maxE;
	minElevation = (short) minE;
    }

    private void readOrigin()
        throws IOException
    {
        // Each field is 8 text bytes: three digits of degrees, two of minutes, two of seconds and
        // a hemisphere letter. For example, "0070000W" is rebuilt as 007D00'00"W before
        // conversion.
        byte[] bytes = new byte[8];
	String longitude;
	String latitude;

	// longitude
        input.readFully(bytes,0,8);

	longitude= new String(bytes,0,3)+"D"+
                           new String(bytes,3,2)+"'"+
                           new String(bytes,5,2)+"\"" +
                           (char) bytes[7];

        // A parse failure is rethrown as a format error that carries the rebuilt text.
        try {
            originLongitude= IlvProjectionUtil.DMSToDegree(longitude);
        } catch (IlvProjectionException pe){
            throw new IlvMapFormatException("bad origin longitude "+longitude);
        }
        // latitude.
	input.readFully(bytes,0,8);

	latitude= new String(bytes,0,3)+"D"+
                          new String(bytes,3,2)+"'"+
                          new String(bytes,5,2)+"\""+(char) bytes[7];
        try {
            originLatitude=IlvProjectionUtil.DMSToDegree(latitude);
        } catch (IlvProjectionException pe){
            throw new IlvMapFormatException("bad origin latitude "+latitude);
        }
    }

    private void readIntervals()
        throws IOException
    {
        byte[] bytes=new byte[8];
        input.readFully(bytes,0,4);
	try {
            // The value is four digits in tenths of arc seconds. For example, "0300" gives 30.0
            // seconds, and dividing by 3600 gives about 0.008333 degrees.
            longitudeInterval=(double) Integer.parseInt(new String(bytes,0,4))/10;
	} catch (NumberFormatException nfe){
            throw new IlvMapFormatException("Can't read the longitude interval");
	}
	longitudeInterval= longitudeInterval/3600;

        input.readFully(bytes,0,4);
	try {
            latitudeInterval=(double) Integer.parseInt(new String(bytes,0,4))/10;
	} catch (NumberFormatException nfe){
            throw new IlvMapFormatException("Can't read the latitude interval");
	}
	latitudeInterval= latitudeInterval/3600;
    }

    private void readMatrixSize()
        throws IOException
    {
        byte[] bytes=new byte[8];
	try {
            input.readFully(bytes,0,4);
            // Both counts are four-digit text fields. Non-numeric or non-positive values are
            // rejected, which keeps the array size and the read loops valid.
            columnCount= Integer.parseInt(new String(bytes,0,4));
            input.readFully(bytes,0,4);
            rowCount= Integer.parseInt(new String(bytes,0,4));
	} catch (NumberFormatException nfe){
            throw new IlvMapFormatException("Can't read the matrix size");
	}
        if (columnCount <= 0 || rowCount <= 0)
            throw new IlvMapFormatException("Can't read the matrix size");
    }

    /**
     * @return The maximum elevation of this data set.
     */
    public short getMaxElevation(){
        return maxElevation;
    }

    /**
     * @return The minimum elevation of this data set.
     */
    public short getMinElevation(){
        return minElevation;
    }

    /**
     * @return The number of columns in the data set.
     */
    protected int getColumnCount(){
	return columnCount;
    }

    /**
     * @return The number of rows in the data set.
     */
    protected int getRowCount(){
	return rowCount;
    }
    
    private void readHeader()
        throws IOException
    {
        // Look for the "UHL" header.
        try {
            // The three bytes must come consecutively: a byte that does not match sends the scan
            // back to looking for 'U'.
            do {
                do {
                    do {
                    } while (input.readByte() != (byte)'U');
                } while (input.readByte() != (byte)'H');
            } while (input.readByte() != (byte)'L');
        } catch (EOFException e) {
            // Reaching the end of the input without the marker means the data is not DTED.
            throw new IlvMapFormatException("Not a DTED File");
        }

        // The fixed skips here and below keep each read aligned with the field that follows the
        // marker.
        input.skipBytes(1); // Misc.

        // Read origin
        readOrigin();
	// Read increments
	readIntervals();		

        // Read size of the matrix.
        input.skipBytes(19); // 19 bytes useless.
        // Reading stops after the counts, so getNextFeature scans forward to the first data record
        // from here.
        readMatrixSize();

    }

    /**
     *  Call this method when you've finished reading this document
     *  so as to release all the resource such as internal
     *  buffers or temporary objects.
     */
    public void dispose() {
        // Close failures are ignored and the fields are cleared, so a second call does nothing.
        try {
            if (randomAccessFile != null)
                randomAccessFile.close();
            randomAccessFile = null;
        } catch (IOException e) {
        }
        try {
            if (dataStream != null)
                dataStream.close();
            dataStream = null;
        } catch (IOException e) {
        }
        input = null;
    }

    /**
     * Releases the resources of this reader by calling the #dispose() method.
     */
    @Override 
    public void finalize(){
        // Releases the file or stream even if dispose was never called.
        dispose();
    }

    // FEATUREITERATOR

    /**
     * Returns true because all the features are georeferenced.
     */
    public boolean isGeoreferenced(){ return true; }

    /**
     * Returns the coordinate system used to geo-reference this DTED set.
     */
    public IlvCoordinateSystem getCoordinateSystem(){ 
        return coordinateSystem;
    }

    /**
     * Returns the coordinate of the upper left corner of this DTED
     * set.
     */
    public IlvCoordinate getUpperLeftCorner(){
        // With the shifted origin 44.995833, 121 rows and 0.008333 degrees per row, the top edge
        // is about 46.004167.
        double latitude = originLatitude+latitudeInterval*rowCount;
        return new IlvCoordinate(originLongitude, latitude);
    }

    /**
     * Returns the coordinate of the lower right corner of this DTED
     * set.
     */
    public IlvCoordinate getLowerRightCorner(){
        // The right edge is computed the same way, from the shifted longitude and the column
        // count.
        double longitude = originLongitude+longitudeInterval*columnCount;
        return new IlvCoordinate(longitude, originLatitude);
    }

    /**
     * Returns the next feature in the reader.
     * Every time the method is called, it returns an IlvMapFeature until
     * the last one is read.  Then null is returned.
     * <br>The getNextFeature method should not be called concurrently
     * by different threads.
     */
    public ilog.views.maps.IlvMapFeature getNextFeature() throws java.io.IOException { 
        // The raster is built only once, so later calls return null instead of reading past the
        // data.
        if (featureEmitted){
	    return null;
	}
	// The stream must still be positioned just after the header, as the constructor left it.
	readElevations();
	raster = new IlvMapRaster(getUpperLeftCorner(),
                                  getLowerRightCorner(),
                                  columnCount, rowCount,
                                  elevations, NO_DATA_VALUE);
        feature.setGeometry(raster);
	featureEmitted = true;
        return feature;
    }

    /**
     * Returns a new renderer on every call.
     */
    public ilog.views.maps.IlvFeatureRenderer getDefaultFeatureRenderer() { 
        return new IlvDefaultRasterRenderer();
    }

}
