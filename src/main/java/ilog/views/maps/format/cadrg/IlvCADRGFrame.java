/*
 * Describes one frame file of a CADRG table of contents by its name, its cell in the coverage grid
 * and its path, the path being set after construction. Once setFrame has linked the frame to its
 * coverage, makeReader finds the file next to the table of contents and the corner methods divide
 * the coverage rectangle evenly by the grid.
 */
package ilog.views.maps.format.cadrg;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.format.IlvMapFormatException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * A frame file listed in a CADRG table of contents.
 */
public class IlvCADRGFrame {
    private final String name;
    private final long pathNameOffset;
    private final int row;
    private final int column;
    private String pathName;
    /**
     * The coverage holding this frame, set by the coverage.
     */
    IlvCADRGCoverage coverage;

    IlvCADRGFrame(String name, long pathNameOffset, int row, int column) {
        // The name is trimmed, so padding spaces do not reach the file path.
        this.name = name.trim();
        this.pathNameOffset = pathNameOffset;
        this.row = row;
        this.column = column;
    }

    long getPathNameOffset() {
        return pathNameOffset;
    }

    void setPathName(String pathName) {
        this.pathName = pathName;
    }

    /**
     * Opens a reader on this frame file, found at its path name relative to
     * the directory of the table of contents.
     * @param transparent Whether null pixels are transparent.
     */
    public IlvCADRGFrameReader makeReader(boolean transparent)
        throws IOException, IlvMapFormatException {
        // The path name is joined to the name with no separator added, so it has to end with one.
        String file = pathName + name;
        if (coverage.isFromUrl()) {
            // From a URL the file is resolved against the URL of the table of contents, as a
            // relative link.
            return new IlvCADRGFrameReader(new URL(new URL(coverage.tocFileName), file), transparent);
        }
        // From a file it is taken relative to the directory of the table of contents; a table name
        // with no parent directory makes it relative to the current directory.
        File dir = new File(coverage.tocFileName).getParentFile();
        return new IlvCADRGFrameReader(new File(dir, file).getPath(), transparent);
    }

    /**
     * Returns the upper left corner, in degrees, of the cell (row, column)
     * of the coverage grid, rows counted from the bottom of the coverage as
     * in {@link IlvCADRGLayer}; null if the coverage has no corners.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return corner(0);
    }

    /**
     * Returns the lower right corner, in degrees, of the cell of this frame
     * (see {@link #getUpperLeftCorner}).
     */
    public IlvCoordinate getLowerRightCorner() {
        return corner(1);
    }

    private IlvCoordinate corner(int d) {
        IlvCoordinate ul = coverage.getUpperLeftCorner();
        IlvCoordinate lr = coverage.getLowerRightCorner();
        if (ul == null || lr == null) {
            return null;
        }
        // The cell size is the coverage width and height divided by the columns and rows. With
        // corners (10, 50) and (20, 40) and a 2 by 2 grid, w and h are 5; row 0 column 1 has its
        // upper left at (15, 45) and its lower right at (20, 40), so row 0 is the bottom row.
        double w = (lr.x - ul.x) / coverage.getColumns();
        double h = (ul.y - lr.y) / coverage.getRows();
        return new IlvCoordinate(ul.x + (column + d) * w, lr.y + (row + 1 - d) * h);
    }
}
