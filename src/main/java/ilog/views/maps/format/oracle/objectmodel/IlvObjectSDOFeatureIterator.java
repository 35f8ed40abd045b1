/*
 * Reads Oracle object-relational rows as IlvMapFeatures, one per row. On the first row readColumns
 * decides which column holds the geometry and which columns become typed attributes; each
 * getNextFeature then decodes the geometry struct either as an SDO_GEOMETRY through readGeometry
 * or as a GeoRaster through readRaster, picks a coordinate system and fills the attributes. Raster
 * features are made of IlvMapSDOImageBlock objects that keep the JDBC connection and fetch their
 * pixels later, so the connection must stay open while the images are drawn.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.oracle.IlvSDOException;
import ilog.views.maps.format.oracle.IlvSDOFeatureIterator;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.util.data.IlvJDBCQueryUtil;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Struct;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the rows of a result set as map features: the SDO_GEOMETRY (or SDO_GEORASTER) column
 * gives the geometry, the other columns of number or text type give the attributes.
 */
public class IlvObjectSDOFeatureIterator implements IlvMapFeatureIterator {

    private final ResultSet resultSet;
    private final String geometryColumnName;
    private final String keyColumnName;
    private final int xOrdinate;
    private final int yOrdinate;
    /**
     * When null, each feature gets the system derived from its own SRID.
     */
    private IlvCoordinateSystem coordinateSystem;
    /**
     * Null until the first row is read, and so also the flag telling whether readColumns has run.
     */
    private IlvAttributeInfoProperty attributeInfo;
    private int[] attributeColumns;
    /**
     * 1-based column of the geometry, or 0 when no column name matched, in which case each row is
     * scanned for its first Struct value.
     */
    private int geometryColumn;

    /**
     * Creates an iterator on the rows of a result set.
     * @param resultSet The rows.
     * @param geometryColumnName The SDO_GEOMETRY or SDO_GEORASTER column; null or empty for the
     * first column holding such a value.
     * @param keyColumnName The column whose value is the id of a feature; null for no id.
     * @param xOrdinate The position of x in the ordinates of a point, null for 0.
     * @param yOrdinate The position of y in the ordinates of a point, null for 1.
     */
    public IlvObjectSDOFeatureIterator(ResultSet resultSet,
                                       String geometryColumnName,
                                       String keyColumnName,
                                       Integer xOrdinate,
                                       Integer yOrdinate) {
        this.resultSet = resultSet;
        this.geometryColumnName = geometryColumnName;
        this.keyColumnName = keyColumnName;
        this.xOrdinate = xOrdinate == null ? 0 : xOrdinate.intValue();
        this.yOrdinate = yOrdinate == null ? 1 : yOrdinate.intValue();
    }

    /**
     * Sets the coordinate system of the features. When none is set, a feature gets the system of
     * the SRID of its geometry (read from MDSYS.CS_SRS).
     */
    public void setCoordinateSystem(IlvCoordinateSystem cs) {
        coordinateSystem = cs;
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    public IlvMapFeature getNextFeature() throws IOException {
        try {
            // Advances the shared result set; callers such as the tile loader read other columns
            // of the same row after this returns.
            if (resultSet == null || !resultSet.next())
                return null;
            // Column discovery waits for the first row because it inspects the values of character
            // columns, not only their types.
            if (attributeInfo == null)
                readColumns();
            Object value = null;
            if (geometryColumn > 0) {
                value = resultSet.getObject(geometryColumn);
            } else {
                // Stops at the first Struct; when none is found value keeps the last column's
                // value, which is not a Struct, so the feature gets no geometry.
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount() && !(value instanceof Struct); i++)
                    value = resultSet.getObject(i);
            }
            IlvMapFeature feature = new IlvMapFeature();
            IlvCoordinateSystem cs = coordinateSystem;
            if (value instanceof Struct) {
                Object[] a = ((Struct) value).getAttributes();
                // The SQL type name decides the layout: for a GeoRaster attribute 1 is its spatial
                // extent geometry, whose own attribute 1 is the SRID, while for an SDO_GEOMETRY
                // attribute 1 is the SRID itself.
                boolean raster = ((Struct) value).getSQLTypeName().endsWith("SDO_GEORASTER");
                Object[] geometry = raster ? ((Struct) a[1]).getAttributes() : a;
                // A coordinate system set on the iterator always wins; a null SRID leaves the
                // feature with a null system.
                if (cs == null && geometry[1] != null)
                    cs = findCS(((Number) geometry[1]).longValue());
                feature.setGeometry(raster ? readRaster(a) : readGeometry(a));
            }
            feature.setCoordinateSystem(cs);
            // Looked up by name on every row; a null key column leaves the id unset.
            if (keyColumnName != null)
                feature.setId(resultSet.getObject(keyColumnName));
            IlvFeatureAttribute[] values = new IlvFeatureAttribute[attributeColumns.length];
            for (int i = 0; i < values.length; i++) {
                // Each value is converted to the class fixed by readColumns: null stays a null
                // attribute, text uses toString (so dates and timestamps become strings), and
                // numbers go through intValue or doubleValue.
                Object v = resultSet.getObject(attributeColumns[i]);
                Class c = attributeInfo.getAttributeClass(i);
                if (v == null)
                    values[i] = null;
                else if (c == IlvStringAttribute.class)
                    values[i] = new IlvStringAttribute(v.toString());
                else if (c == IlvIntegerAttribute.class)
                    values[i] = new IlvIntegerAttribute(((Number) v).intValue());
                else
                    values[i] = new IlvDoubleAttribute(((Number) v).doubleValue());
            }
            feature.setAttributeInfo(attributeInfo);
            // Every feature shares the single IlvAttributeInfoProperty built for this iterator.
            feature.setAttributes(new IlvFeatureAttributeProperty(attributeInfo, values));
            return feature;
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Finds the geometry column and the attribute columns (numbers and texts). */
    private void readColumns() throws SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        List<String> names = new ArrayList<String>();
        List<Class> classes = new ArrayList<Class>();
        List<Integer> columns = new ArrayList<Integer>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            String name = md.getColumnName(i);
            // With a null geometryColumnName equalsIgnoreCase never matches, so no column is set
            // aside and geometryColumn stays 0.
            if (name.equalsIgnoreCase(geometryColumnName)) {
                geometryColumn = i;
                continue;
            }
            Class c = null;
            switch (md.getColumnType(i)) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
                c = IlvIntegerAttribute.class;
                break;
            case Types.NUMERIC: case Types.DECIMAL:
                // Exact numbers with scale 0 and 1 to 10 digits are integers; e.g. NUMBER(10,0)
                // gives IlvIntegerAttribute, while NUMBER(12,0), NUMBER(8,2) or a precision
                // reported as 0 give IlvDoubleAttribute.
                c = md.getScale(i) == 0 && md.getPrecision(i) > 0 && md.getPrecision(i) <= 10
                    ? IlvIntegerAttribute.class : IlvDoubleAttribute.class;
                break;
            // BIGINT is read as a double because its values may exceed the int range.
            case Types.BIGINT: case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
                c = IlvDoubleAttribute.class;
                break;
            case Types.CHAR: case Types.VARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGVARCHAR: case Types.DATE: case Types.TIMESTAMP:
                c = IlvStringAttribute.class;
                break;
            default:
                // Unlisted types, the geometry struct among them, get no class and are skipped
                // unless the driver names them DECFLOAT.
                if ("DECFLOAT".equals(md.getColumnTypeName(i)))
                    c = IlvDoubleAttribute.class;
            }
            // Character columns may hold the geometry (as the driver sees it); they are checked
            // on the first row.
            if (c == null || (c == IlvStringAttribute.class && resultSet.getObject(i) instanceof Struct))
                continue;
            names.add(name);
            classes.add(c);
            columns.add(i);
        }
        boolean[] nullable = new boolean[names.size()];
        attributeColumns = new int[names.size()];
        for (int i = 0; i < nullable.length; i++) {
            nullable[i] = true;
            attributeColumns[i] = columns.get(i).intValue();
        }
        attributeInfo = new IlvAttributeInfoProperty(names.toArray(new String[0]),
                                                     classes.toArray(new Class[0]), nullable);
    }

    private IlvCoordinateSystem findCS(long srid) throws SQLException {
        // The SRID is first looked up in IlvObjectSDOUtil's cache and only then queried on the
        // result set's own connection; an IlvSDOException from that query leaves the feature
        // without a coordinate system.
        IlvCoordinateSystem cs = IlvObjectSDOUtil.getCS(srid);
        if (cs == null) {
            try {
                cs = IlvObjectSDOUtil.findCoordinateSystem(srid, resultSet.getStatement().getConnection());
            } catch (IlvSDOException e) {
                return null;
            }
        }
        return cs;
    }

    private static Number[] numbers(Object array) throws SQLException {
        return array == null ? null : (Number[]) ((Array) array).getArray();
    }

    /** Decodes an SDO_GEOMETRY (gtype, srid, point, elem_info, ordinates). */
    IlvMapGeometry readGeometry(Object[] a) throws SQLException {
        int gtype = ((Number) a[0]).intValue();
        // The thousands digit of the gtype is the dimension, e.g. 2003 gives 2 and 3002 gives 3,
        // so every dim ordinates form one point; a gtype below 1000 is taken as 2D.
        int dim = gtype >= 1000 ? gtype / 1000 : 2;
        Number[] info = numbers(a[3]);
        Number[] ord = numbers(a[4]);
        // Without an element info array the geometry is a single SDO_POINT, or nothing when that
        // is null too.
        if (info == null) {
            if (a[2] == null)
                return null;
            Object[] p = ((Struct) a[2]).getAttributes();
            return new IlvMapPoint(new IlvCoordinate(((Number) p[0]).doubleValue(),
                                                     ((Number) p[1]).doubleValue()));
        }
        List<IlvMapGeometry> parts = new ArrayList<IlvMapGeometry>();
        IlvMapPolygon polygon = null;
        // Element info is read in triples of 1-based offset, etype and interpretation.
        for (int i = 0; i + 2 < info.length; i += 3) {
            int start = info[i].intValue() - 1;
            // An element ends where the next triple's offset begins, the last one at the end of
            // the ordinates; e.g. info {1,1003,1, 11,2003,1} with 20 ordinates gives ordinates 0-9
            // to the outer ring and 10-19 to the hole.
            int end = i + 5 < info.length ? info[i + 3].intValue() - 1 : ord.length;
            int etype = info[i + 1].intValue();
            int interpretation = info[i + 2].intValue();
            IlvMapLineString line = new IlvMapLineString();
            // Only x and y are kept, at positions xOrdinate and yOrdinate within each point; a
            // trailing partial point is dropped.
            for (int j = start; j + dim <= end; j += dim)
                line.addPoint(new IlvCoordinate(ord[j + xOrdinate].doubleValue(),
                                                ord[j + yOrdinate].doubleValue()));
            if (etype == 1) {
                for (int j = 0; j < line.getPointCount(); j++)
                    parts.add(new IlvMapPoint(line.getPoint(j)));
            } else if (etype == 2) {
                parts.add(line);
            } else if (etype == 3 || etype == 1003 || etype == 2003) {
                // E.g. the corners (0,0) and (2,1) become the closed ring (0,0), (2,0), (2,1),
                // (0,1), (0,0).
                if (interpretation == 3 && line.getPointCount() == 2) {
                    // A rectangle is given by its lower-left and upper-right corners.
                    IlvCoordinate c1 = line.getPoint(0), c2 = line.getPoint(1);
                    line = new IlvMapLineString(new IlvCoordinate(c1.x, c1.y));
                    line.addPoint(new IlvCoordinate(c2.x, c1.y));
                    line.addPoint(new IlvCoordinate(c2.x, c2.y));
                    line.addPoint(new IlvCoordinate(c1.x, c2.y));
                    line.addPoint(new IlvCoordinate(c1.x, c1.y));
                }
                IlvMapSegmentRing ring = new IlvMapSegmentRing(line);
                // An interior ring is attached to the most recent polygon; one with no polygon
                // before it becomes a polygon of its own.
                if (etype == 2003 && polygon != null) {
                    polygon.addInteriorRing(ring);
                } else {
                    polygon = new IlvMapPolygon(ring);
                    parts.add(polygon);
                }
            }
        }
        return IlvSDOFeatureIterator.combine(parts);
    }

    /**
     * Decodes an SDO_GEORASTER (rasterType, spatialExtent, rasterDataTable, rasterID, metadata):
     * one image block per block of pyramid level 0 of its raster data table.
     */
    private IlvMapGeometry readRaster(Object[] a) throws SQLException {
        // The metadata XML gives raster and block sizes; the spatial extent's ordinates are read
        // as minX, minY, maxX, maxY.
        SDORasterMetaData md = new SDORasterMetaData((String) a[4]);
        Number[] extent = numbers(((Struct) a[1]).getAttributes()[4]);
        double minX = extent[0].doubleValue(), maxY = extent[3].doubleValue();
        // A cell's size is the extent divided by the raster size; e.g. x from 0 to 1000 over 500
        // columns gives cellW 2.
        double cellW = (extent[2].doubleValue() - minX) / md.columns;
        double cellH = (maxY - extent[1].doubleValue()) / md.rows;
        // The raster data table is pasted into the block queries, here and in the image blocks.
        String table = IlvJDBCQueryUtil.validateTableName((String) a[2]);
        long id = ((Number) a[3]).longValue();
        Connection con = resultSet.getStatement().getConnection();
        IlvMapGeometryCollection blocks = new IlvMapGeometryCollection();
        // Lists each block of pyramid level 0 once, in row then column order.
        PreparedStatement s = con.prepareStatement("select distinct ROWBLOCKNUMBER, COLUMNBLOCKNUMBER from "
            + table + " where RASTERID = ? and PYRAMIDLEVEL = 0 order by 1, 2");
        try {
            s.setLong(1, id);
            ResultSet rs = s.executeQuery();
            while (rs.next()) {
                IlvMapSDOImageBlock b = new IlvMapSDOImageBlock(md, con, table, id, rs.getInt(1), rs.getInt(2));
                // Rows grow downward from maxY; e.g. with 256-cell blocks and cellW = cellH = 2,
                // block (row 1, column 2) starts at x = minX + 1024 and y = maxY - 512.
                b.upperLeftCorner.x = minX + b.column0 * cellW;
                b.upperLeftCorner.y = maxY - b.row0 * cellH;
                b.lowerRightCorner.x = b.upperLeftCorner.x + b.width * cellW;
                b.lowerRightCorner.y = b.upperLeftCorner.y - b.height * cellH;
                blocks.addGeometry(b);
            }
            rs.close();
        } finally {
            s.close();
        }
        // A raster made of one block is returned as that image alone, without a collection.
        return blocks.getSubElementCount() == 1 ? blocks.getSubElement(0) : blocks;
    }

    public void dispose() {
        try {
            if (resultSet != null)
                resultSet.close();
        } catch (SQLException e) {
            // already closed
        }
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultFeatureRenderer();
    }

    public IlvCoordinate getUpperLeftCorner() {
        return null;
    }

    public IlvCoordinate getLowerRightCorner() {
        return null;
    }

    public boolean isGeoreferenced() {
        return true;
    }

    /**
     * The description of a GeoRaster read from its metadata: sizes of the raster and of its
     * blocks, number of bands (8-bit samples) and color map.
     */
    public static class SDORasterMetaData {
        /**
         * Sizes are in cells; block sizes default to the whole raster, so a raster without
         * blocking reads as a single block.
         */
        final int rows, columns, bands, rowBlockSize, columnBlockSize;
        private final ColorModel colorModel;

        SDORasterMetaData(String xml) {
            // Each value is the first match of its pattern; absent sizes default to 0 rows or
            // columns and 1 band.
            rows = value(xml, "<dimensionSize type=\"ROW\">\\s*<size>(\\d+)", 0);
            columns = value(xml, "<dimensionSize type=\"COLUMN\">\\s*<size>(\\d+)", 0);
            bands = value(xml, "<dimensionSize type=\"BAND\">\\s*<size>(\\d+)", 1);
            rowBlockSize = value(xml, "<rowBlockSize>(\\d+)", rows);
            columnBlockSize = value(xml, "<columnBlockSize>(\\d+)", columns);
            // Color map entries list value, blue, red and green in that attribute order; the rgb
            // rows are red, green, blue, and n ends as the highest value plus one.
            Matcher m = Pattern.compile("<cell value=\"(\\d+)\" blue=\"(\\d+)\" red=\"(\\d+)\" green=\"(\\d+)\"").matcher(xml);
            byte[][] rgb = new byte[3][256];
            int n = 0;
            while (m.find()) {
                int v = Integer.parseInt(m.group(1));
                rgb[0][v] = (byte) Integer.parseInt(m.group(3));
                rgb[1][v] = (byte) Integer.parseInt(m.group(4));
                rgb[2][v] = (byte) Integer.parseInt(m.group(2));
                n = Math.max(n, v + 1);
            }
            // A single band without a color map is shown through a 256-level grey ramp.
            if (n == 0 && bands == 1) {
                for (int i = 0; i < 256; i++)
                    rgb[0][i] = rgb[1][i] = rgb[2][i] = (byte) i;
                n = 256;
            }
            // With several bands and no color map the images are 24-bit RGB.
            colorModel = n > 0 ? new IndexColorModel(8, n, rgb[0], rgb[1], rgb[2])
                : new DirectColorModel(24, 0xff0000, 0xff00, 0xff);
        }

        private static int value(String xml, String regex, int def) {
            Matcher m = Pattern.compile(regex).matcher(xml);
            return m.find() ? Integer.parseInt(m.group(1)) : def;
        }

        /** The color model of the images: indexed for a color map or one band, RGB otherwise. */
        public ColorModel getColorModel() {
            return colorModel;
        }
    }

    /**
     * One block of a GeoRaster, as an image whose pixels are fetched from the raster data table
     * the first time they are needed.
     */
    public static class IlvMapSDOImageBlock extends IlvMapImage {
        private final SDORasterMetaData metaData;
        private final Connection connection;
        private final String table;
        private final long rasterId;
        private final int rowBlock, columnBlock;
        final int row0, column0, width, height;

        IlvMapSDOImageBlock(SDORasterMetaData md, Connection con, String table, long rasterId,
                            int rowBlock, int columnBlock) {
            this.metaData = md;
            this.connection = con;
            this.table = table;
            this.rasterId = rasterId;
            this.rowBlock = rowBlock;
            this.columnBlock = columnBlock;
            // The block's first row and column, and its size clipped at the raster edge; e.g. 1000
            // columns, 256-column blocks and columnBlock 3 give column0 768 and width min(256,
            // 232) = 232.
            row0 = rowBlock * md.rowBlockSize;
            column0 = columnBlock * md.columnBlockSize;
            width = Math.min(md.columnBlockSize, md.columns - column0);
            height = Math.min(md.rowBlockSize, md.rows - row0);
        }

        public SDORasterMetaData getMetaData() {
            return metaData;
        }

        public int getImageWidth() {
            return width;
        }

        public int getImageHeight() {
            return height;
        }

        /** The image of the block; read from the database when none is set. */
        @Override
        public RenderedImage getRenderedImage() {
            // The image is read once and cached with setRenderedImage, so later calls skip the
            // database; the connection must still be open at the first call.
            RenderedImage image = super.getRenderedImage();
            if (image == null) {
                try {
                    image = readImage();
                } catch (SQLException e) {
                    // The getter cannot throw SQLException, so database errors surface as
                    // IllegalStateException with the cause kept.
                    throw new IllegalStateException(e.getMessage(), e);
                }
                setRenderedImage(image);
            }
            return image;
        }

        /** The blocks hold band after band of rowBlockSize x columnBlockSize bytes. */
        private BufferedImage readImage() throws SQLException {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            // The block's rows come in BANDBLOCKNUMBER order, so the concatenated bytes hold band
            // 0 first, then band 1, and so on.
            PreparedStatement s = connection.prepareStatement("select RASTERBLOCK from " + table
                + " where RASTERID = ? and PYRAMIDLEVEL = 0 and ROWBLOCKNUMBER = ?"
                + " and COLUMNBLOCKNUMBER = ? order by BANDBLOCKNUMBER");
            try {
                s.setLong(1, rasterId);
                s.setInt(2, rowBlock);
                s.setInt(3, columnBlock);
                ResultSet rs = s.executeQuery();
                while (rs.next())
                    bytes.writeBytes(rs.getBytes(1));
                rs.close();
            } finally {
                s.close();
            }
            byte[] b = bytes.toByteArray();
            // Each band is indexed as a full rowBlockSize by columnBlockSize plane whatever the
            // clipped width, so the row stride is columnBlockSize; e.g. with 256x256 blocks, x 3,
            // y 2 of band 1 is byte 65536 + 512 + 3.
            int bandSize = metaData.rowBlockSize * metaData.columnBlockSize;
            ColorModel cm = metaData.getColorModel();
            // An indexed model gives a one-band byte image; otherwise a three-band RGB image
            // filled from the first three band planes.
            BufferedImage image = cm instanceof IndexColorModel
                ? new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, (IndexColorModel) cm)
                : new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            WritableRaster r = image.getRaster();
            for (int band = 0; band < r.getNumBands(); band++)
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++)
                        r.setSample(x, y, band, b[band * bandSize + y * metaData.columnBlockSize + x] & 0xff);
            return image;
        }
    }
}
