package ilog.views.maps.geometry;

import ilog.views.maps.IlvCoordinate;

import java.awt.geom.Rectangle2D;

/**
 * The object that represents a raster.
 *
 */
public class IlvMapRaster extends IlvMapArea {

    /**
     * Constructs a raster that has some pixels tagged as unknown.
     * @param ulc the upper left corner of the raster
     * @param lrc the lower right corner if the raster
     * @param columns the number of columns
     * @param rows the number of rows
     * @param values the values of the raster
     * @param unknownValue the value assigned to unknown pixels
     */
    public IlvMapRaster(IlvCoordinate ulc,
                        IlvCoordinate lrc,
                        int columns,
                        int rows,
                        short values[],
                        short unknownValue) {
        // The array is kept, not copied. It must hold at least columns * rows values in row-major
        // order. Pixels equal to unknownValue are reported as unknown by getValue.
        hasUnknownValue = true;
        this.unknownValue = unknownValue;
        upperLeftCorner = ulc;
        lowerRightCorner = lrc;
        this.columns = columns;
        this.rows = rows;
        this.values = values;
    }

    /**
     * Constructs a raster that has all pixels valid.
     * @param ulc the upper left corner of the raster
     * @param lrc the lower right corner if the raster
     * @param columns the number of columns
     * @param rows the number of rows
     * @param values the values of the raster
     */
    public IlvMapRaster(IlvCoordinate ulc,
                        IlvCoordinate lrc,
                        int columns,
                        int rows,
                        short values[]) {
        // Leaves unknownValue at its default, which getValue never compares against while
        // hasUnknownValue is false.
        hasUnknownValue = false;
        upperLeftCorner = ulc;
        lowerRightCorner = lrc;
        this.columns = columns;
        this.rows = rows;
        this.values = values;
    }

    /**
     * Returns the values of the raster.
     */
    public short[] getValues() {
        return values;
    }

    /**
     * Returns the number of rows of the raster.
     */
    public int getRows() {
        return rows;
    }

    /**
     * Returns the number of columns of the raster.
     */
    public int getColumns() {
        return columns;
    }

    /**
     * Returns the upper left corner of the raster.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return upperLeftCorner;
    }

    /**
     * Returns the lower right corner of the raster.
     */

    public IlvCoordinate getLowerRightCorner() {
        return lowerRightCorner;
    }

    /**
     * Returns the value of the raster at a given column and row.
     * Throws IlvMapUnknownValueException if the pixel has an unknown value.
     * @param column the column
     * @param row the row
     */
    public short getValue(int column,
                          int row) throws IlvMapUnknownValueException {
        if (!hasUnknownValue) {
            // Row-major index: with 4 columns, column 1 of row 2 is values[9]. Indices are not
            // range-checked here.
            return values[row * columns + column];
        } else {
            short value = values[row * columns + column];
            if (value == unknownValue)
                throw new IlvMapUnknownValueException("Unknown Value");
            return value;
        }
    }

    /**
     * Returns the value of the raster at a given coordinate.
     * Throws IlvMapUnknownValueException if the given coordinate is out of raster
     * boundaries or if the pixel has an unknown value.
     * The given point is modified by this method.
     * @param point the point coordinates
     */

    public short getValue(IlvCoordinate point)  throws IlvMapUnknownValueException {
        // normalize the point with respect to the upper left corner. North is
        // up
        point.x -= upperLeftCorner.x;
        point.y -= upperLeftCorner.y;
        // point.y is negative. This simplify the computation to have a negative
        // point.y
        point.y = -point.y;
        // Spacing of the raster
        double spacingY = (upperLeftCorner.y - lowerRightCorner.y) / rows;
        double spacingX = (lowerRightCorner.x - upperLeftCorner.x) / columns;
        // Look for the row and column intersection
        int row = (int) Math.floor(point.y / spacingY);
        int column = (int) Math.floor(point.x / spacingX);
        // The right and bottom edges themselves count as outside here, although contains() accepts
        // them.
        if (column < 0 || row < 0 || column >= columns || row >= rows)
            throw new IlvMapUnknownValueException("Out of raster boundaries");
        return getValue(column, row);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * ilog.views.maps.IlvMapGeometry#contains(ilog.views.maps.IlvCoordinate
     * )
     */
    @Override
    public boolean contains(IlvCoordinate point) {
        // Inclusive on all four edges. Assumes the upper left y is not below the lower right y.
        return (point.x >= upperLeftCorner.x && point.x <= lowerRightCorner.x &&
                point.y >= lowerRightCorner.y && point.y <= upperLeftCorner.y);
    }

    /*
     * (non-Javadoc)
     *
     * @see ilog.views.maps.IlvMapGeometry#getOutline()
     */
    @Override
    public IlvMapCurve getOutline() {
        IlvMapLineString outline = new IlvMapLineString();
        // The two derived corners are cached and reset on every call, so they follow the current
        // corners.
        if (upperRightCorner == null)
            upperRightCorner = new IlvCoordinate();
        upperRightCorner.x = lowerRightCorner.x;
        upperRightCorner.y = upperLeftCorner.y;
        if (lowerLeftCorner == null)
            lowerLeftCorner = new IlvCoordinate();
        lowerLeftCorner.x = upperLeftCorner.x;
        lowerLeftCorner.y = lowerRightCorner.y;
        outline.setStartPoint(upperLeftCorner);
        outline.lineTo(upperRightCorner);
        outline.lineTo(lowerRightCorner);
        outline.lineTo(lowerLeftCorner);
        outline.lineTo(upperLeftCorner);
        return outline;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * ilog.views.maps.IlvMapGeometry#getBounds(java.awt.geom.Rectangle2D)
     */
    @Override
    public Rectangle2D getBounds(Rectangle2D r) {
        if (r == null)
            r = new Rectangle2D.Double();
        // With north up, the lower right y is the minimum y. It is therefore the frame origin, and
        // the height is the upper left y minus it.
        r.setFrame(upperLeftCorner.x,
                   lowerRightCorner.y,
                   lowerRightCorner.x - upperLeftCorner.x,
                   upperLeftCorner.y - lowerRightCorner.y);
        return r;
    }

    // IlvRaster system
    private int columns = 0;
    private int rows = 0;
    private short unknownValue = -1;
    private boolean hasUnknownValue = false;
    private IlvCoordinate lowerLeftCorner = null;
    private IlvCoordinate upperLeftCorner;
    private IlvCoordinate lowerRightCorner;
    private IlvCoordinate upperRightCorner = null;
    private short[] values;

}
