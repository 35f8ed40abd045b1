package ilog.views.maps.format.cadrg;

import ilog.jlm.Jlm;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapsProduct;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.internalutil.IlvBufferedRandomAccessFile;
import ilog.views.maps.projection.IlvAzimuthalEquidistantProjection;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

/**
 * <code>IlvCADRGFrameReader</code> reads compressed raster graphics (CADRG)
 * frame files in MIL-C-89038 format.
 */
public class IlvCADRGFrameReader implements IlvMapFeatureIterator {
    /**
     * Shared by all readers. Set after the first notification and cleared by registrationCallback,
     * so the next reader constructed after the callback fires again.
     */
    private static boolean registered;
    private static final Runnable registrationCallback = new Runnable() {
        public void run() {
            registered = false;
        }
    };

    private IlvMapInput input;
    private int[][] colorTables;
    private byte[] alphas;
    private byte[] reds;
    private byte[] greens;
    private byte[] blues;
    private byte[] flags;
    private boolean[] sectionDone;
    private long[][] sectionTable;
    private int sectionCount;
    /**
     * Used by readSubFrameOffsets when no frame offset section was read before it.
     */
    private long dataOffset = 7;
    private long[] subFrameOffsets = null;
    private double upperLeftLat;
    private double upperLeftLon;
    private double upperRightLat;
    private double upperRightLon;
    private double projectionCode;
    private double projectionParam;
    private double lowerLeftLat;
    private double lowerLeftLon;
    private double lowerRightLat;
    private double lowerRightLon;
    private IlvCoordinateSystem coordinateSystem;
    private IlvCoordinate upperLeft = null;
    private IlvCoordinate lowerRight = null;
    private double cellWidth;
    private double cellHeight;
    private boolean transparentBackground = false;

    /*-------------- iterator fields ----------*/
    private IlvBufferedRandomAccessFile randomAccessFile = null;
    private DataInputStream dataInputStream = null;
    private int currentSubFrame = 0;
    private IlvMapFeature feature = null;
    private IlvMapImage image = null;
    private IndexColorModel colorModel;

    /**
     * Opens the specified CADRG frame <code>filename</code> for reading.
     * 
     * @param filename
     *            specifies the file that this Constructor should open for
     *            reading.
     * @param transparent
     *            if true, null pixels are transparent in the created images.
     *            Otherwise they are displayed opaque.
     * @exception FileNotFoundException
     *                the file does not exist, is a directory rather than a
     *                regular file, or for some other reason cannot be opened for
     *                reading.
     * @exception IOException
     *                an I/O error occured.
     * @exception IlvMapFormatException
     *                the file cannot be interpreted as an CADRG frame file.
     */
    public IlvCADRGFrameReader(String filename, boolean transparent)
            throws FileNotFoundException, IOException, IlvMapFormatException {
        this(new IlvBufferedRandomAccessFile(filename), transparent);
        // Recorded so dispose closes the file this constructor opened.
        randomAccessFile = (IlvBufferedRandomAccessFile) input.getInput();
    }

    /**
     * Opens the specified CADRG frame <code>URL</code> for reading.
     * 
     * @param url
     *            <code>URL</code> that this Constructor should open for reading.
     * @param transparent
     *            if true, null pixels are transparent in the created images.
     *            Otherwise they are displayed opaque.
     * @exception IOException
     *                an I/O error occured.
     * @exception IlvMapFormatException
     *                the <code>url</code> cannot be interpreted as an CADRG
     *                frame.
     */
    public IlvCADRGFrameReader(URL url, boolean transparent)
            throws IOException, IlvMapFormatException {
        this(new DataInputStream(IlvURLUtil.openStream(url)), transparent);
        // Recorded so dispose closes the stream this constructor opened.
        dataInputStream = (DataInputStream) input.getInput();
    }

    /**
     * Reads the next section (either raster or tables sections).
     */
    private boolean readNextSection() throws IOException,
            IlvMapFormatException, IlvCoordinateTransformationException {
        // find the next unread section in sequence
        int nextIndex = 0;
        // Picks the unread section with the lowest file offset, so sections are handled in file
        // order whatever their order in the table. Offsets 500, 100, 300 are read as entries 1, 2,
        // 0.
        boolean foundSection = false;
        long[][] sTable = sectionTable;
        for (int i = 0; i < sectionCount; ++i) {
            if (!sectionDone[i]) {
                if (!foundSection
                        || (sTable[i][1] < sTable[nextIndex][1])) {
                    nextIndex = i;
                    foundSection = true;
                }
            }
        }
        if (!foundSection) return false;
        sectionDone[nextIndex] = true;
        // Every section reader starts at the offset taken from the location table.
        input.setLocation(sectionTable[nextIndex][1]);
        switch ((int) sectionTable[nextIndex][0]) {
        case 130:
            readGeoParams();
            break;
        case 131:
            readCompressionHeader();
            break;
        case 132:
            readColorTables();
            break;
        case 134:
            readEmptySection();
            break;
        case 135:
            readColorTable();
            break;
        case 136:
            readFrameOffset();
            break;
        case 138:
            readSubFrameOffsets();
            break;
        case 140:
            // No pixels are read here. The input stays at the start of this section, where
            // readNextSubFrameRaster begins.
            setupImage();
            return true;
        // Unknown section ids are marked done and otherwise ignored.
        default:
            break;
        }
        return false;
    }

    /**
     * Reads headers. This is done by reading the location section and then
     * reading relevant sections.
     */
    private void readHeaders() throws IOException, IlvMapFormatException,
            IlvCoordinateTransformationException {
        // read the sections table
        findHeader();
        readLocationTable();
        // Sized only once the section count is known.
        sectionDone = new boolean[sectionCount];

        // read tables
        int sectionsLeft = sectionCount;
        // Each call marks one section done, so at most sectionCount calls are made.
        for (int i = 0; i < sectionsLeft; ++i) {
            boolean raster = readNextSection();
            // Sections after the raster section are never read.
            if (raster) {
                // we reached a raster section
                // we don't read the image at this point!
                return;
            }
        }
        // no more data...
    }

    private void readFrameOffset() throws IOException {
        IlvMapInput in = input;
        // dataOffset reaches readSubFrameOffsets only if this section lies earlier in the file.
        in.skipBytes(20);
        dataOffset = in.readBigUnsignedInt();
    }

    private void readEmptySection() throws IOException {
    }

    private void readColorTable() throws IOException {
        IlvMapInput in = input;
        // After the 57 bytes come 216 records of four bytes each: red, green, blue, flag. Entry
        // 216 is an added black entry.
        in.skipBytes(57); // skip header data

        // read color table
        int size = 217;
        alphas = new byte[size];
        reds = new byte[size];
        greens = new byte[size];
        blues = new byte[size];
        flags = new byte[size];
        int index = 0;
        for (int i = 0; i < 216; i++) {
            reds[index] = in.readByte();
            greens[index] = in.readByte();
            blues[index] = in.readByte();
            flags[index] = in.readByte();
            alphas[index] = (byte) 0xFF;
            index++;
        }
        // last color is black
        reds[index] = 0;
        greens[index] = 0;
        blues[index] = 0;
        flags[index] = 0;
        // transparentBackground must already be set; the constructor assigns it before
        // readHeaders.
        if (transparentBackground) {
            alphas[index] = 0;
        } else {
            alphas[index] = (byte) 0xFF;
        }
    }

    private void readSubFrameOffsets() throws IOException {
        IlvMapInput in = input;

        // array used to deal with null images
        if (subFrameOffsets == null) subFrameOffsets = new long[36];
        in.skipBytes((int)dataOffset);
        for (int i = 0; i < 36; i++) {
            // 0xFFFFFFFF marks a sub frame with no data; see isSubFrameValid.
            subFrameOffsets[i] = in.readBigUnsignedInt();
        }
    }

    /**
     * Setups the raster pattern image.
     */
    private void setupImage() throws IlvCoordinateTransformationException {
        // set projection
        setProjection(upperLeftLon, lowerLeftLon, upperLeftLat,
                upperRightLat);

        // Pixels hold 8-bit indices into these 217 entries.
        colorModel = new IndexColorModel(8, 217,
                reds, greens, blues, alphas);

        // prepare iterator
        currentSubFrame = 0;
        // One feature and one image are reused for every sub frame.
        feature = new IlvMapFeature();
        image = new IlvMapImage();
        feature.setGeometry(image);
        feature.setCoordinateSystem(coordinateSystem);

        computeCorners();
    }

    /**
     * Computes corners.
     */
    private void computeCorners() throws IlvCoordinateTransformationException {
        upperLeft = new IlvCoordinate();
        lowerRight = new IlvCoordinate();
        if (isGeoreferenced()) {
            try {
                IlvCoordinateTransformation transfo =
                    IlvCoordinateTransformation.CreateTransformation
                    (IlvGeographicCoordinateSystem.KERNEL, coordinateSystem);
                // Corners are read in degrees and converted to radians before being transformed
                // into the frame's system.
                upperLeft.x = IlvProjectionUtil.DegreeToRadian(upperLeftLon);
                upperLeft.y = IlvProjectionUtil.DegreeToRadian(upperLeftLat);
                upperLeft = transfo.transform(upperLeft, null);
                lowerRight.x =
                    IlvProjectionUtil.DegreeToRadian(lowerRightLon);
                lowerRight.y =
                    IlvProjectionUtil.DegreeToRadian(lowerRightLat);
                lowerRight = transfo.transform(lowerRight, null);
            } catch (IlvProjectionException ex) {
            }
            // The frame is 6x6 sub frames: an x span of 60 gives a cellWidth of 10.
            cellWidth = (lowerRight.x - upperLeft.x) / 6;
            // Upper minus lower, so cellHeight is positive when the upper corner has the larger y.
            cellHeight = (upperLeft.y - lowerRight.y) / 6;
        } else {
            // Pixel space: 6 sub frames of 256 pixels give 1536. upperLeft stays at (0, 0).
            lowerRight.x = 1536f;
            lowerRight.y = 1536f;
            cellWidth = 256;
            cellHeight = 256;
        }
    }

    /*
     * Reads compression Header.
     */
    private void readCompressionHeader() throws IOException,
            IlvMapFormatException {
        IlvMapInput in = input;
        // The first value is read and ignored.
        in.readBigUnsignedShort();
        // the second value must be 4
        if (in.readBigUnsignedShort() != 4) {
            throw new IlvMapFormatException("Bad compression Section");
        }
    }

    /*
     * Reads color tables.
     */
    private void readColorTables() throws IOException, IlvMapFormatException {
        IlvMapInput in = input;
        // Then four 14-byte headers follow: a 2-byte id, a 4-byte count that must be 4096, and 8
        // skipped bytes.
        in.skipBytes(6);
        // four color tables
        colorTables = new int[4][4096];
        int[][] cTables = colorTables;
        // read four color table headers
        for (int i = 0; i < 4; i++) {
            in.readBigUnsignedShort();
            // check value
            if (in.readBigUnsignedInt() != 4096) {
                throw new IlvMapFormatException("Bad compression sub section");
            }
            in.skipBytes(8);
        }
        // read actual color table contents
        for (int t = 0; t < 4; ++t) {
            // Four tables of 4096 big-endian ints. Each int packs the four pixel bytes of one row
            // of a 4x4 block.
            for (int i = 0; i < 4096; i++) {
                cTables[t][i] = in.readBigInt();
            }
        }
    }

    /*
     * Reads the location table.
     */
    private void readLocationTable() throws IOException, IlvMapFormatException {
        IlvMapInput in = input;
        // Layout: 6 skipped bytes, count (2), 2 skipped, total (4), then one 10-byte entry per
        // section: id (2), length (4), offset (4).
        in.skipBytes(6);
        sectionCount = in.readBigUnsignedShort();
        in.skipBytes(2);
        int totalBytes = in.readBigInt();
        // the shouldBe value is used to validate the total size
        long shouldBe = 0;
        // fill the tab
        sectionTable = new long[sectionCount][2];
        long[][] table = sectionTable;
        for (int i = 0; i < sectionCount; ++i) {
            table[i][0] = in.readBigUnsignedShort();
            // The lengths must add up to the total: lengths 100 and 200 need a total of 300.
            shouldBe += in.readBigUnsignedInt();
            table[i][1] = in.readBigUnsignedInt();
        }
        if (shouldBe != totalBytes) {
            throw new IlvMapFormatException(
                    "bad format: location section incorrect");
        }
    }

    /**
     * Read image parameters and compute bounds and projection.
     */
    private void readGeoParams() throws IOException {
        IlvMapInput in = input;
        // Read order follows the file layout: upper-left, lower-left, upper-right and lower-right
        // corners, each latitude first.
        upperLeftLat = in.readBigDouble();
        upperLeftLon = in.readBigDouble();
        lowerLeftLat = in.readBigDouble();
        lowerLeftLon = in.readBigDouble();
        upperRightLat = in.readBigDouble();
        upperRightLon = in.readBigDouble();
        lowerRightLat = in.readBigDouble();
        lowerRightLon = in.readBigDouble();
        // skip two values that are not used
        in.readBigDouble();
        in.readBigDouble();
        projectionCode = in.readBigDouble();
        projectionParam = in.readBigDouble();
    }

    /*
     * Finds the header magic number.
     */
    private void findHeader() throws IOException, IlvMapFormatException {
        try {
            // Scans one byte at a time until the marker. End of file first means the input is not
            // a CADRG frame.
            while (!(input.readByte() == 'M'
                    && input.readByte() == 'I'
                    && input.readByte() == 'L'
                    && input.readByte() == '-'
                    && input.readByte() == 'C'
                    && input.readByte() == '-'
                    && input.readByte() == '8'
                    && input.readByte() == '9'
                    && input.readByte() == '0'
                    && input.readByte() == '3'
                    && input.readByte() == '8')) {
            }
        } catch (EOFException e) {
            throw new IlvMapFormatException("not a CADRG frame");
        }
        // After the marker, 17 bytes are skipped and a 4-byte absolute offset to the location
        // section is read.
        input.skipBytes(17);
        int nOffset = input.readBigInt();
        // go to location section
        input.setLocation(nOffset);
    }

    /*
    * Computes the frame's projection (if any).
    */
    private void setProjection(double upperLeftLon, double lowerLeftLon,
        double upperLeftLat, double upperRightLat) {
        // A code of 0 means not georeferenced; isGeoreferenced tests the same value.
        if (projectionCode == 0) {
            // If the image is not geo-referenced computes corner
            // coordinates as pixels coordinates.
            coordinateSystem = null;
            return;
        }
        if (upperLeftLon == lowerLeftLon
            && upperLeftLat == upperRightLat) {
            // If right and left sides are parallels, we assume latLon
            coordinateSystem = IlvGeographicCoordinateSystem.WGS84;
        } else {
            IlvProjection proj =
                new IlvAzimuthalEquidistantProjection();
            // Azimuthal equidistant centred on the north pole when the upper-left latitude is
            // positive, otherwise the south pole.
            if (upperLeftLat > 0) {
                proj.setLLCenter(0, Math.PI / 2);
            } else {
                proj.setLLCenter(0, -Math.PI / 2);
            }
            // Geographic base system in radians, with a zero meridian.
            IlvGeographicCoordinateSystem gcs =
                new IlvGeographicCoordinateSystem("Earth coordinate",
                    IlvHorizontalShiftDatum.WGS84,
                    new IlvMeridian("", 0.0,
                        IlvAngularUnit.RADIAN),
                    IlvAngularUnit.RADIAN, null);

            coordinateSystem =
                new IlvProjectedCoordinateSystem(
                    "CADRG polar coordinate system",
                    gcs, proj,
                    proj.getUnit(), "X", "Y");
        }
    }

    public IlvCADRGFrameReader(DataInput di, boolean transparent)
            throws IOException, IlvMapFormatException {
        if (!registered) {
            Jlm.fireIntegerPropertyChanged("Module-Maps",
                                           IlvMapsProduct.class,
                                           IlvMapsProduct.getReleaseDate(),
                                           registrationCallback);
            registered = true;
        }
        // Must be set before readHeaders, because readColorTable reads it.
        transparentBackground = transparent;
        input = new IlvMapInput(di);
        try {
            readHeaders();
        } catch (IlvCoordinateTransformationException e) {
            throw new IlvMapFormatException(e.getMessage());
        }
    }

    /**
     * Returns the coordinate system used in this reader or null if not
     * geo-referenced.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Returns a copy of upper left corner of the frame
     * (getUpperLeftCorner(0)).
     * 
     * @return Copy of upper left corner of the frame.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return new IlvCoordinate(upperLeft);
    }

    /**
     * Returns a copy of lower right corner of the frame (
     * getLowerRightCorner(35)).
     * 
     * @return Copy of lower right corner of the frame.
     */
    public IlvCoordinate getLowerRightCorner() {
        return new IlvCoordinate(lowerRight);
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultImageRenderer();
    }

    /**
     * Closes only what the file or URL constructor opened. A DataInput passed in directly stays
     * open. The reader is unusable afterwards.
     */
    public void dispose() {
        colorTables = null;
        sectionTable = null;
        sectionDone = null;
        flags = null;
        subFrameOffsets = null;
        try {
            if (dataInputStream != null) {
                dataInputStream.close();
            }
            dataInputStream = null;
        } catch (IOException ex) {}
        try {
            if (randomAccessFile != null) {
                randomAccessFile.close();
            }
            randomAccessFile = null;
        } catch (IOException ex) {}
        input = null;
    }

    @Override
    public void finalize() {
        dispose();
    }

    /**
     * Reads the next sub frame as a map feature.
     */
    public IlvMapFeature getNextFeature() throws IOException {


        // A frame holds 36 sub frames; null follows the last one.
        if (currentSubFrame >= 36) {
            return null;
        }

        // Empty sub frames are skipped by recursion, at most 36 calls deep.
        if (!isSubFrameValid(currentSubFrame)) {
            currentSubFrame++;
            return getNextFeature();
        }

        byte[] pixels = readNextSubFrameRaster();
        // The same image and feature are overwritten on each call, so the caller must use the
        // result before calling again.
        image.imageProducer = new
            MemoryImageSource(256, 256, colorModel, pixels, 0, 256);
        image.upperLeftCorner = getUpperLeftCorner(currentSubFrame);
        image.lowerRightCorner = getLowerRightCorner(currentSubFrame);

        currentSubFrame++;
        return feature;
    }

    /**
     * Read a sub image.
     *
     * @return The sub frame raster (256x256 ) as a byte array.
     */
    public byte[] readNextSubFrameRaster() throws IOException {
        int r1, r2, r3;
        int v1, v2;
        byte[] pixels = new byte[256 * 256];
        IlvMapInput in = input;
        int[][] cTables = colorTables;
        boolean isTransparent = transparentBackground;
        // Frame pixels are stored 256x256 bytes

	int pos;

        // 64 rows of 4x4 blocks with 64 blocks per row, two blocks per 3 bytes: 64 x 32 x 3 = 6144
        // bytes per sub frame.
        for (int h = 0; h < 64; h++) {
            for (int w = 0; w < 64; w += 2) {
                // read 3 bytes holding two 12-bit table indices
                r1 = in.readUnsignedByte();
                r2 = in.readUnsignedByte();
                r3 = in.readUnsignedByte();
                v1 = r1;
                // Bytes 0xAB, 0xCD, 0xEF give v1 = 0xABC and v2 = 0xDEF, both below 4096.
                v1 = v1 << 4 | ((r2 >> 4) & 0xF);
                v2 = (r2 & 0xF) << 8 | r3;

                // first index gives a 4x4 block of pixels....
                for (int i = 0; i < 4; i++) {
                    int p = cTables[i][v1];
                    // Table i gives pixel row 4h+i, starting at column 4w. For h=1, i=2, w=2 the
                    // position is 6*256+8 = 1544.
                    pos = (4 * h + i) * 256 + 4 * w;
                    pixels[pos]     = (byte) ((p >> 24) & 0xFF);
                    pixels[pos + 1] = (byte) ((p >> 16) & 0xFF);
                    pixels[pos + 2] = (byte) ((p >> 8) & 0xFF);
                    pixels[pos + 3] = (byte) (p & 0xFF);
                }
                // ...and second index gives the next 4x4 block
                for (int i = 0; i < 4; i++) {
                    int p = cTables[i][v2];
                    pos =  (4 * h + i) * 256 + 4 * w;
                    // The second block starts four columns to the right.
                    pixels[pos + 4] = (byte) ((p >> 24) & 0xFF);
                    pixels[pos + 5] = (byte) ((p >> 16) & 0xFF);
                    pixels[pos + 6] = (byte) ((p >> 8) & 0xFF);
                    pixels[pos + 7] = (byte) (p & 0xFF);
                }
            }
        }
        return pixels;
    }

    public boolean isGeoreferenced() {
        return projectionCode != 0.0;
    }

    /**
     * Returns the color model used to render the images.
     *
     * @return The color model used to render the images.
     */
    public ColorModel getColorModel() {
        return colorModel;
    }

    /**
     * Returns the upper left corner of the sub image at the specified index
     * 6x6 sub frames are reported in the frame from frame index 0 to
     * 35. The frame upper left corner is the sub frame 0 upper left
     * corner and the frame lower right corner is the lower right
     * corner of the sub frame of index 35.
     *
     * @return The upper left corner of the sub frame at the specified
     *         index.
     */
    public IlvCoordinate getUpperLeftCorner(int subIndex) {
        // Column is subIndex % 6 and row is subIndex / 6. Index 7 with upperLeft (0, 100) and
        // cells of 10 gives (10, 90).
        return new IlvCoordinate((upperLeft.x + (subIndex % 6) * cellWidth),
            upperLeft.y - (subIndex / 6) * cellHeight);
    }

    /**
     * Returns the lower right corner of the sub image at the specified index
     * 6x6 sub frames are reported in the frame from frame index 0 to
     * 35. The frame upper left corner is the sub frame 0 upper left
     * corner and the frame lower right corner is the lower right
     * corner of the sub frame of index 35.
     *
     * @param  subIndex  The index of the sub frame to query.
     * @return The lower right corner the sub frame at the specified index.
     */
    public IlvCoordinate getLowerRightCorner(int subIndex) {
        return new IlvCoordinate(
                upperLeft.x + (subIndex % 6 + 1) * cellWidth,
                upperLeft.y - (subIndex / 6 + 1) * cellHeight);
    }

    /**
     * Returns true if the sub image of the specified index is valid.
     * Users might record all the subIndex for which isvalid == false
     * to read only sub images containing data.
     *
     * @param  subIndex  The index of the sub frame to query.
     * @return True if the specified sub frame contains data.
     */
    public boolean isSubFrameValid(int subIndex) {
        // Valid unless offsets were read and this entry is 0xFFFFFFFF. Without offsets, or for an
        // index outside 0..35, the answer is true.
        return !(subFrameOffsets != null && subIndex >= 0 && subIndex < 36
                && (subFrameOffsets[subIndex] == 0xFFFFFFFFL));
    }
}
