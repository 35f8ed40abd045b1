/*
 * Holds the grid of frames of one boundary rectangle of a CADRG table of contents, with its two
 * corners and the name or URL of the table. The reader creates the coverage, then places each
 * frame with setFrame, which also points the frame back at its coverage; frames use that link to
 * find their file and to work out their own corners from the coverage corners and grid size.
 */
package ilog.views.maps.format.cadrg;

import ilog.views.maps.IlvCoordinate;

/**
 * A coverage of a CADRG table of contents (one boundary rectangle): a grid
 * of frames of the same scale and zone.
 * @see IlvCADRGTocReader#getCoverages
 */
public class IlvCADRGCoverage {
    /**
     * The index of this coverage in its table of contents.
     */
    final int index;
    /**
     * The file name or URL of the table of contents.
     */
    final String tocFileName;
    /**
     * Tells frames whether tocFileName is a URL or a file path when they build the path of their
     * file.
     */
    private final boolean fromUrl;
    private final int rows;
    private final int columns;
    private final IlvCADRGFrame[][] frames;
    private IlvCoordinate upperLeft;
    private IlvCoordinate lowerRight;
    private String name;

    /**
     * Creates a coverage whose corners are given in degrees, in the order
     * of the boundary rectangle record: upper left, lower left, upper right,
     * lower right. The resolutions and intervals are not kept.
     */
    IlvCADRGCoverage(int index, IlvCoordinate upperLeft, IlvCoordinate lowerLeft,
                     IlvCoordinate upperRight, IlvCoordinate lowerRight,
                     double verticalResolution, double horizontalResolution,
                     double latitudeInterval, double longitudeInterval,
                     int rows, int columns, String tocFileName, boolean fromUrl) {
        // Only the upper left and lower right corners are stored; the other two corners, the
        // resolutions and the intervals are ignored.
        this(index, rows, columns, tocFileName, fromUrl);
        this.upperLeft = new IlvCoordinate(upperLeft);
        this.lowerRight = new IlvCoordinate(lowerRight);
    }

    /**
     * Creates a coverage with no corners.
     */
    IlvCADRGCoverage(int index, int rows, int columns, String tocFileName, boolean fromUrl) {
        this.index = index;
        this.rows = rows;
        this.columns = columns;
        this.tocFileName = tocFileName;
        this.fromUrl = fromUrl;
        // A negative row or column count gives an empty dimension instead of an exception, and
        // getFrame then finds no frame.
        frames = new IlvCADRGFrame[Math.max(rows, 0)][Math.max(columns, 0)];
    }

    void setName(String name) {
        this.name = name;
    }

    void setFrame(int row, int column, IlvCADRGFrame frame) {
        frames[row][column] = frame;
        // Sets the frame's back link, which makeReader and the frame corners need; a frame never
        // placed here has no coverage.
        frame.coverage = this;
    }

    /**
     * Returns the frame at the specified row and column, or null if there is
     * none.
     */
    public IlvCADRGFrame getFrame(int row, int column) {
        // An index outside the grid gives null rather than an array exception, as does a cell that
        // no frame was placed in.
        if (row < 0 || row >= rows || column < 0 || column >= columns) {
            return null;
        }
        return frames[row][column];
    }

    /**
     * Returns the number of frame rows.
     */
    public int getRows() {
        return rows;
    }

    /**
     * Returns the number of frame columns.
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Returns the upper left corner in degrees, or null if unknown.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return upperLeft;
    }

    /**
     * Returns the lower right corner in degrees, or null if unknown.
     */
    public IlvCoordinate getLowerRightCorner() {
        return lowerRight;
    }

    /**
     * Returns true if the table of contents was read from a URL.
     */
    public boolean isFromUrl() {
        return fromUrl;
    }
}
