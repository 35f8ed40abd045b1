package ilog.views.maps.format.cadrg;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapInput;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An utility class for reading the Tables of Contents (TOC) from CADRG files.
 */

public class IlvCADRGTocReader {
	private java.io.InputStream stream;
	private IlvMapInput input;
	/**
	 * Package visible: IlvCADRGLayer matches cached readers on this string.
	 */
	String source;
	private boolean fromUrl;
	private IlvCADRGCoverage[] coverages;
	private Hashtable pathNames = new Hashtable();
	private Vector legendFrames = new Vector();
	private Vector overviewFrames = new Vector();
	private int frameCount;
	private short sectionCount;
	private short pathNameCount;

	/**
	 * Constructs the reader for the specified file.
	 * 
	 * @param srcFileName
	 *            The name of the file from which to read the data.
	 * @exception FileNotFoundException
	 *                When the specified file is not found.
	 * @exception IOException
	 *                An error occurs attempting to open the specified file.
	 * @exception IlvMapFormatException
	 *                Invalid format in the file.
	 */

	public IlvCADRGTocReader(String srcFileName) throws FileNotFoundException, IOException, IlvMapFormatException {
		fromUrl = false;
		stream = new FileInputStream(srcFileName);
		DataInputStream fis = new DataInputStream(new BufferedInputStream(stream));
		input = new IlvMapInput(fis);
		source = srcFileName;
		// Must follow the source and fromUrl assignments, because readCoverages hands both to
		// every coverage.
		parse();
		linkFrameNames();
	}

	/**
	 * Constructs the reader for a file designated by a URL.
	 * 
	 * @param url
	 *            The <code>URL</code> of the file to be read.
	 * @exception IOException
	 *                If an I/O error occurs attempting to open the file.
	 * @exception IlvMapFormatException
	 *                Invalid format in the file.
	 */
	public IlvCADRGTocReader(URL url) throws IOException, IlvMapFormatException {
		fromUrl = true;
		stream = IlvURLUtil.openStream(url);
		DataInputStream fis = new DataInputStream(stream);
		input = new IlvMapInput(fis);
		source = url.toString();
		// Must follow the source and fromUrl assignments, because readCoverages hands both to
		// every coverage.
		parse();
		linkFrameNames();
	}

	/**
	 * Each step starts where the previous one left the stream, so the order is fixed.
	 */
	private void parse() throws IOException, IlvMapFormatException {
		readFileHeader();
		skipHeaderExtension();
		readCoverageHeader();
		readDirectory();
	}

	/**
	 * Only advances past fixed-width header fields; nothing is kept. Returns false when the tag
	 * does not start with NITF or a read fails. Consumed bytes are not rewound, so the caller
	 * scans for the marker from the current position.
	 */
	private boolean readNitfHeader() {
		try {
			// fake operation
			// just parse to skip and count the number of bytes
			// 9 bytes
			byte[] buf = new byte[100];
			input.read(buf, 0, 9);
			String fileTag = new String(buf, 0, 9);
			if (!fileTag.startsWith("NITF")) {
				return false;
			}
			// 2 bytes
			input.read(buf, 0, 2);
			// 4 bytes
			input.read(buf, 0, 4);
			// 10 bytes
			input.read(buf, 0, 10);
			// 14 bytes
			input.read(buf, 0, 14);
			// 80 bytes
			input.read(buf, 0, 80);
			// 1 byte
			input.read(buf, 0, 1);
			// 2 bytes
			input.read(buf, 0, 2);
			// 11 bytes
			input.read(buf, 0, 11);
			// 2 bytes
			input.read(buf, 0, 2);
			// 20 bytes
			input.read(buf, 0, 20);
			// 2 bytes
			input.read(buf, 0, 2);
			// 8 bytes
			input.read(buf, 0, 8);
			// 4 bytes
			input.read(buf, 0, 4);
			// 1 byte byte
			input.read(buf, 0, 1);
			// 8 bytes
			input.read(buf, 0, 8);
			// 43 bytes
			input.read(buf, 0, 43);
			// 1 byte
			input.read(buf, 0, 1);
			// 40 bytes
			input.read(buf, 0, 40);
			// 1 bytes
			input.read(buf, 0, 1);
			// 8 bytes
			input.read(buf, 0, 8);
			// 15 bytes
			input.read(buf, 0, 15);
			// 5 byte
			input.read(buf, 0, 5);
			// 5 bytes
			input.read(buf, 0, 5);
			// 1 byte
			input.read(buf, 0, 1);
			// 3 bytes
			input.read(buf, 0, 3);
			// 24 bytes
			input.read(buf, 0, 24);
			// 18 bytes
			input.read(buf, 0, 18);
			// 12 bytes
			input.read(buf, 0, 12);
			// 6 bytes
			input.read(buf, 0, 6);
			// 3 bytes
			input.read(buf, 0, 3);
			// Each count is three ASCII digits followed by that many fixed pairs; a count of 2
			// here skips 2 × (6 + 10) = 32 bytes.
			int n = Integer.parseInt(new String(buf, 0, 3));
			for (int i = 0; i < n; i++) {
				// 6 bytes
				input.read(buf, 0, 6);
				// 10 bytes
				input.read(buf, 0, 10);
			}
			// 3 bytes
			input.read(buf, 0, 3);
			n = Integer.parseInt(new String(buf, 0, 3));
			for (int i = 0; i < n; i++) {
				// 4 bytes
				input.read(buf, 0, 4);
				// 6 bytes
				input.read(buf, 0, 6);
			}
			// 3 bytes
			input.read(buf, 0, 3);
			// 3 bytes
			input.read(buf, 0, 3);
			n = Integer.parseInt(new String(buf, 0, 3));
			for (int i = 0; i < n; i++) {
				// 4 bytes
				input.read(buf, 0, 4);
				// 5 bytes
				input.read(buf, 0, 5);
			}
			// 3 bytes
			input.read(buf, 0, 3);
			n = Integer.parseInt(new String(buf, 0, 3));
			for (int i = 0; i < n; i++) {
				// 4 bytes
				input.read(buf, 0, 4);
				// 9 bytes
				input.read(buf, 0, 9);
			}
			// 3 bytes
			input.read(buf, 0, 3);
			n = Integer.parseInt(new String(buf, 0, 3));
			for (int i = 0; i < n; i++) {
				// 4 bytes
				input.read(buf, 0, 4);
				// 9 bytes
				input.read(buf, 0, 9);
			}
			// 5 bytes
			input.read(buf, 0, 5);
			// 3 bytes
			input.read(buf, 0, 3);
			// 11 bytes
			input.read(buf, 0, 11);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private void readFileHeader() throws IOException, IlvMapFormatException {
		int floc;
		if (readNitfHeader()) {
			// pad
			input.skipBytes(1);
			// check version
			short checkShort = input.readBigShort();
			// 0x0030 selects the fixed layout after the NITF header; any other value falls back to
			// scanning for the marker.
			if (checkShort == 0x0030) {
				byte[] b = new byte[100];
				input.read(b, 0, 12); // filename
				input.skipBytes(1);
				input.read(b, 0, 15); // ostatus
				input.read(b, 0, 8); // osver
				input.skipBytes(1); // pad
				input.skipBytes(2); // short header field
				input.skipBytes(2);
			} else {
				seekMagic();
				// Skips 16 bytes after the 12-byte marker to reach the location field.
				input.skipBytes(16);
			}
		} else {
			seekMagic();
			input.skipBytes(16);
		}
		// location of the first file section
		floc = input.readBigInt();
		input.setLocation(floc);
	}

	private void skipHeaderExtension() throws IOException {
		// The size counts its own two bytes, so a value of 48 skips 46 more.
		short hdrSize = input.readBigShort();
		input.skipBytes(hdrSize - 2);
	}

	private void readCoverageHeader() throws IOException {
		readCoverages();
	}

	private void readDirectory() throws IOException {
		readTableCounts();
		readFrameRecords();
	}

	private void readFrameRecords() throws IOException {
		readFrames();
		readPathNames();
	}

	private void readPathNames() throws IOException {
		for (int i = 0; i < pathNameCount; i++) {
			// Each name is keyed by the index where its record starts, the key frames are linked
			// by later.
			long offset = input.getIndex();
			short length = input.readBigShort();
			if (length < 0) {
				throw new IOException("invalid path name length: " + length);
			}
			byte[] buffer = new byte[length];
			input.read(buffer, 0, length);
			String name = new String(buffer);
			pathNames.put(new Long(offset), name);
		}
	}

	private void readFrames() throws IOException {
		// Frame offsets in the records are relative to this position; adding it when building each
		// frame gives an absolute index comparable with the readPathNames keys.
		long baseOffset = input.getIndex();
		byte[] buffer = new byte[12];
		// Each record is 33 bytes: three shorts, an int, a 12-byte name and 11 skipped bytes.
		for (int i = 0; i < frameCount; i++) {
			short section = input.readBigShort();
			short row = input.readBigShort();
			short col = input.readBigShort();
			int offset = input.readBigInt();
			input.read(buffer, 0, 12);
			String frameName = new String(buffer, 0, 12);
			input.skipBytes(11);
			// Checked before indexing, so a bad record fails with an IOException rather than an
			// array index error.
			if (section < 0 || section >= coverages.length) {
				throw new IOException("invalid frame section: " + section);
			}
			IlvCADRGCoverage cov = coverages[section];
			if (row < 0 || row >= cov.getRows() || col < 0 || col >= cov.getColumns()) {
				throw new IOException("invalid frame position: " + row + ", " + col);
			}
			IlvCADRGFrame frame = new IlvCADRGFrame(frameName, offset + baseOffset, row, col);
			coverages[section].setFrame(row, col, frame);
		}
	}

	private void readTableCounts() throws IOException {
		input.skipBytes(5);
		frameCount = input.readBigInt();
		pathNameCount = input.readBigShort();
		sectionCount = input.readBigShort();
	}

	private void readCoverages() throws IOException {
		input.skipBytes(4);
		short coverageCount = input.readBigShort();
		if (coverageCount < 0) {
			throw new IOException("invalid coverage count: " + coverageCount);
		}
		input.skipBytes(2);
		// A count of zero gives an empty array and no coverage records are read.
		coverages = new IlvCADRGCoverage[coverageCount];

		// These four objects are overwritten for every record and passed to each coverage.
		IlvCoordinate ul = new IlvCoordinate();
		IlvCoordinate ll = new IlvCoordinate();
		IlvCoordinate ur = new IlvCoordinate();
		IlvCoordinate lr = new IlvCoordinate();

		for (short i = 0; i < coverageCount; i++) {
			byte[] buffer = new byte[12];
			input.skipBytes(5);
			input.skipBytes(5);
			input.read(buffer, 0, 12);
			String frameName = new String(buffer, 0, 12);
			input.skipBytes(1);
			input.skipBytes(5);
			// Each corner is stored latitude first, so y is read before x.
			ul.y = input.readBigDouble();
			ul.x = input.readBigDouble();
			ll.y = input.readBigDouble();
			ll.x = input.readBigDouble();
			ur.y = input.readBigDouble();
			ur.x = input.readBigDouble();
			lr.y = input.readBigDouble();
			lr.x = input.readBigDouble();
			double delX = input.readBigDouble();
			double delY = input.readBigDouble();
			double refX = input.readBigDouble();
			double refY = input.readBigDouble();
			int rows = input.readBigInt();
			int cols = input.readBigInt();
			if ((Math.abs(ur.y) <= 90))
				coverages[i] = new IlvCADRGCoverage(i, ul, ll, ur, lr, delX, delY, refX, refY, rows, cols, source,
						fromUrl);
			else
				// latitude out of range: build the coverage from its frame counts only
				coverages[i] = new IlvCADRGCoverage(i, rows, cols, source, fromUrl);
			coverages[i].setName(frameName);
		}

	}

	/**
	 * Reads byte by byte until the 12-byte marker matches; reaching end of stream first becomes
	 * IlvMapFormatException. On success the stream sits just after the marker.
	 */
	private void seekMagic() throws IOException, IlvMapFormatException {
		try {
			boolean found = false;
			while (!found) {
				found = (input.readByte() == 'M' && // M
						input.readByte() == 'I' && // I
						input.readByte() == 'L' && // L
						input.readByte() == '-' && // -
						input.readByte() == 'S' && // S
						input.readByte() == 'T' && // T
						input.readByte() == 'D' && // D
						input.readByte() == '-' && // -
						input.readByte() == '2' && // 2
						input.readByte() == '4' && // 4
						input.readByte() == '1' && // 1
						input.readByte() == '1' // 1
				);
			}
		} catch (EOFException e) {
			throw new IlvMapFormatException("not a CADRG file");
		}
	}

	/**
	 * "./LEGEND/" frames become legend frames and "./" frames overview frames. pathNames is
	 * dropped afterwards, so this runs only once per reader.
	 */
	private void linkFrameNames() {
		for (int i = 0; i < coverages.length; i++) {
			IlvCADRGCoverage cov = coverages[i];
			for (int row = 0; row < cov.getRows(); row++) {
				for (int col = 0; col < cov.getColumns(); col++) {
					IlvCADRGFrame frame = cov.getFrame(row, col);
					if (frame != null) {
						long offset = frame.getPathNameOffset();
						String pathName = (String) pathNames.get(new Long(offset));
						frame.setPathName(pathName);
						if (pathName.equals("./LEGEND/")) {
							legendFrames.addElement(frame);
						} else if (pathName.equals("./")) {
							overviewFrames.addElement(frame);
						}
					}
				}
			}
		}
		pathNames = null;
	}

	/**
	 * Returns the legend frames.
	 * 
	 * @return An enumeration of the legend frames.
	 */
	public Enumeration getLegendFrames() {
		return legendFrames.elements();
	}

	/**
	 * Returns the overview frames.
	 * 
	 * @return An enumeration of the overview frames.
	 */
	public Enumeration getOverviewFrames() {
		return overviewFrames.elements();
	}

	/**
	 * Returns the coverages in the file.
	 * 
	 * @return An array of the coverages.
	 */
	public IlvCADRGCoverage[] getCoverages() {
		return coverages;
	}

	/**
	 * This method should be called to deallocate resources when the reader is no
	 * longer used.
	 */
	public void dispose() {
		// Clearing stream after closing makes repeated calls, including from finalize, do nothing.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
			}
			stream = null;
		}
	}

	@Override
	public void finalize() {
		dispose();
	}

}
