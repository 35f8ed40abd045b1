/*
 * Builds and reads a grid-based spatial index that maps each tile of a regular grid to a list of
 * integer ids. An index built with the dimension constructor collects ids through add and is
 * serialized by write or save. One opened from a file name or URL keeps only the header in memory,
 * and getIdArray reopens that source to read a single tile's ids on demand. The binary layout is a
 * 40-byte header (two ints, four doubles), then one long per cell in row-major order holding the
 * byte offset of that cell's data or 0 when the cell is empty, then each non-empty cell's count
 * followed by its ids.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvCoordinate;
import ilog.views.util.internal.IlvURLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class IlvShapeSpatialIndex {

    private int    columnCount;
    private int    rowCount;
    private IlvCoordinate origin;
    private double tileWidth;
    private double tileHeight;

    /**
     * Stays null for an index opened from a file or URL; that null makes the index read-only and
     * makes getIdArray read from the source instead.
     */
    private TilePositionInfo[][] tiles = (TilePositionInfo[][]) null;
    private String fileName = null;
    private URL url;

    public IlvShapeSpatialIndex(int columnCount, 
				int rowCount, 
				IlvCoordinate origin, 
				double tileWidth, 
				double tileHeight) {

	this.columnCount = columnCount;
	this.rowCount = rowCount;
	this.origin = new IlvCoordinate(origin);
	this.tileWidth  = tileWidth;
	this.tileHeight = tileHeight;
	
	// Indexed as [column][row], while the file stores cells row by row.
	tiles = new TilePositionInfo[this.columnCount][this.rowCount];
    }
    
    /**
     * Reads only the header; tile contents are fetched later by getIdArray from the same file
     * name.
     */
    public IlvShapeSpatialIndex(String filename) throws IOException {
	this.fileName = filename;
	FileInputStream fIn = new FileInputStream(filename);
	BufferedInputStream bIn = new BufferedInputStream(fIn);
	DataInputStream in = new DataInputStream(bIn);
        try {
	    columnCount = in.readInt();
	    rowCount = in.readInt();
	    origin = new IlvCoordinate();
	    origin.x = in.readDouble();
	    origin.y = in.readDouble();
	    tileWidth  = in.readDouble();
	    tileHeight = in.readDouble();
	} finally {
	    fIn.close();
	    bIn.close();
	    in.close();
	    fIn = null;
	    bIn = null;
	    in = null;
	}
    }

    public IlvShapeSpatialIndex(URL url) throws IOException {
	this.url = url;
	BufferedInputStream bIn = new BufferedInputStream(IlvURLUtil.openStream(url));
	DataInputStream in = new DataInputStream(bIn);
        try {
	    columnCount = in.readInt();
	    rowCount = in.readInt();
	    origin = new IlvCoordinate();
	    origin.x = in.readDouble();
	    origin.y = in.readDouble();
	    tileWidth  = in.readDouble();
	    tileHeight = in.readDouble();
	} finally {
	    bIn.close();
	    in.close();
	    bIn = null;
	    in = null;
	}
    }

    /**
     * Returns a cell's ids, or null when the cell is outside the grid, has no entry or holds no
     * ids; a returned array always has exactly as many elements as the tile's count.
     */
    public int[] getIdArray(int cell_x, int cell_y) throws IOException {
	if (cell_x < 0 || cell_x >= columnCount) {
	    return null;
	}
	if (cell_y < 0 || cell_y >= rowCount) {
	    return null;
	}
	if (tiles == null) {
	    // Skips the 40-byte header and the 8-byte slots of earlier cells; with 3 columns, cell
	    // (1,1) has its slot at 40 + (1*3+1)*8 = 72.
	    long offset = 40 + ((cell_y * columnCount + cell_x) * 8);
	    FileInputStream fIn = null;
	    BufferedInputStream bIn = null;
	    DataInputStream in = null;
	    if (fileName != null) {
		fIn = new FileInputStream(fileName);
		bIn = new BufferedInputStream(fIn);
		in = new DataInputStream(bIn);
	    } else {
		if (url != null) {
		    bIn = new BufferedInputStream(IlvURLUtil.openStream(url));
		    in = new DataInputStream(bIn);
		}
	    }
	    TilePositionInfo t;
	    try {
		in.skipBytes((int)offset);
		long position = in.readLong();
		if (position != 0) {
		    // The stored position is absolute, so the bytes already consumed (the slot offset plus
		    // the 8-byte long just read) are subtracted.
		    in.skipBytes((int)(position - (offset + 8)));
		    t = new TilePositionInfo(in);
		} else {
		    return null;
		}
	    } finally {
		if (fIn != null)
		    fIn.close();
		bIn.close();
		in.close();
		fIn = null;
		bIn = null;
		in = null;
	    }

	    int size = t.getSize();
	    int[] array = t.getArray();

	    // The backing array can be longer than the count, so it is trimmed to a fresh copy.
	    if (size != array.length) {
		if (size == 0) {
		    return null;
		}
		int[] result = new int[size];
		System.arraycopy(array, 0, result, 0, size);
		array = result;
	    }
	    t = null;
	    return array;
	} else {
	    if (tiles[cell_x][cell_y] == null)
		return null;
	    TilePositionInfo t = tiles[cell_x][cell_y];
	    int size = t.getSize();
	    int[] array = t.getArray();
	    if (size != array.length) {
		if (size == 0) {
		    return null;
		}
		int[] result = new int[size];
		System.arraycopy(array, 0, result, 0, size);
		array = result;
	    }
	    t = null;
	    return array;
	}
    }
    
    /**
     * Unlike getIdArray, the cell coordinates are not range-checked, so an out-of-range cell
     * throws ArrayIndexOutOfBoundsException.
     */
    public void add(int cell_x, int cell_y, int position) {
	if (tiles == null) {
	    throw new UnsupportedOperationException("Read only spatial index");
	}
	if (tiles[cell_x][cell_y] == null) {
	    tiles[cell_x][cell_y] = new TilePositionInfo();
	}
	tiles[cell_x][cell_y].add(position);
    }

    public int getColumnCount( ) {
	return columnCount;
    }

    public int getRowCount( ) {
	return rowCount;
    }

    /**
     * Returns the internal coordinate, so changing it alters this index.
     */
    public IlvCoordinate getOrigin( ) {
	return origin;
    }

    public double getTileWidth( ) {
	return tileWidth;
    }

    public double getTileHeight( ) {
	return tileHeight;
    }

    public void write(DataOutput out) throws IOException {
	// The first tile's data begins after the 40-byte header (8 bytes of ints plus 32 of doubles)
	// and the table of one long per cell; a 3 by 2 grid gives 40 + 48 = 88.
	long offset = 8 + columnCount * rowCount * 8 + 4 * 4 + 4 * 4;
	
	out.writeInt(columnCount);
	out.writeInt(rowCount);
	out.writeDouble(origin.x);
	out.writeDouble(origin.y);
	out.writeDouble(tileWidth);
	out.writeDouble(tileHeight);
	for (int y = 0; y < rowCount; y++) {
	    for (int x = 0; x < columnCount; x++) {
		if (tiles[x][y] != null) {
		    int size = tiles[x][y].getSize();
		    out.writeLong(offset);
		    // Each tile takes a 4-byte count plus 4 bytes per id, so the next tile starts that far
		    // on.
		    offset += size * 4 + 4;
		} else {
		    out.writeLong(0);
		}
	    }
	}
	// Must visit cells in the same row-major order as the offset loop so each tile lands at its
	// recorded offset.
	for (int y = 0; y < rowCount; y++) {
	    for (int x = 0; x < columnCount; x++) {
		if (tiles[x][y] != null) {
		    tiles[x][y].write(out);
		}
	    }
	}
    }	
    
    
    public void save(String fileName) throws IOException {
	FileOutputStream fOut = new FileOutputStream(fileName);
	BufferedOutputStream bOut = new BufferedOutputStream(fOut);
	DataOutputStream out = new DataOutputStream(bOut);
	
	write(out);

	out.flush();
	fOut.close();
	bOut.close();
	out.close();
	fOut = null;
	bOut = null;
	out = null;
    }


    static final class TilePositionInfo {
	private int[] ids;
	private int size;
	
	public TilePositionInfo() {
	    size = 0;
	    ids = new int[10];
	}

	public void add(int value) {
	    // Doubles one slot before the array is full; starting from 10 slots, the tenth add first
	    // grows the array to 20.
	    if (size + 1 >= ids.length) {
		int[] temp = new int[ids.length * 2];
		System.arraycopy(ids, 0, temp, 0, ids.length);
		ids = temp;
	    }
	    ids[size] = value;
	    size++;
	}

	public int getSize() {
	    return size;
	}

	public int[] getArray() {
	    return ids;
	}

	public void write(DataOutput out) throws IOException {
	    out.writeInt(size);
	    for (int i = 0; i < size; i++) {
		out.writeInt(ids[i]);
	    }
	}
	
	public TilePositionInfo(DataInput in) throws IOException {
	    size = in.readInt();
	    if (size > 0) {
		// Capacity starts at no more than 1024 and doubles, capped at the declared count, so
		// memory grows with the ints actually read; a count of 3000 grows 1024, 2048, 3000.
		ids = new int[Math.min(size, 1024)];
		for (int i = 0; i < size; i++) {
		    if (i == ids.length) {
			int[] temp = new int[(int) Math.min((long) size,
							    (long) ids.length * 2)];
			System.arraycopy(ids, 0, temp, 0, ids.length);
			ids = temp;
		    }
		    ids[i] = in.readInt();
		}
	    } else {
		// An empty tile still gets a 10-slot array so add and getArray work on it.
		ids = new int[10];
	    }	    
	}

    }
}
