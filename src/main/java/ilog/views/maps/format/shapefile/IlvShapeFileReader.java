/*
 * Pairs a shape reader with an optional table reader and advances them in step, one record for
 * each shape. getNextFeature reads the shape, then the record, and either hands the record over as
 * the attributes or merges it after the shape's own attributes. The merged description is cached
 * and rebuilt only when the shape reader supplies a new description object. Coordinate system,
 * bounds and renderer queries go to the shape reader, and dispose closes both readers.
 */
package ilog.views.maps.format.shapefile;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;
import java.net.URL;

/**
 * Reads the features of a shapefile (.shp) with the attributes of its
 * dBase table (.dbf). The n-th record of the table goes to the n-th shape.
 * When a shape also carries Z or M values, its attributes come first,
 * followed by the table's.
 */
public class IlvShapeFileReader implements IlvMapFeatureIterator {

    /**
     * Supplies the geometry, bounds, renderer and coordinate system of every feature.
     */
    private IlvSHPReader shpReader;
    /**
     * Stays null when no table was given; then features keep only what the shape reader sets.
     */
    private IlvDBFReader dbfReader;
    // merged info, built again when the shape attribute info changes
    private IlvAttributeInfoProperty shapeInfo;
    /**
     * Names, classes and nullability of the shape attributes followed by those of the table,
     * reused for every feature while shapeInfo holds the same object.
     */
    private IlvAttributeInfoProperty mergedInfo;

    /**
     * Creates a reader of files on disk.
     * @param shpFileName The .shp file.
     * @param dbfFileName The .dbf file, or <code>null</code> to read no
     *        attributes.
     */
    public IlvShapeFileReader(String shpFileName, String dbfFileName) throws IOException {
        // Both readers are opened here, so a missing or unreadable file fails the constructor.
        shpReader = new IlvSHPReader(shpFileName);
        if (dbfFileName != null)
            dbfReader = new IlvDBFReader(dbfFileName);
    }

    /**
     * Creates a reader of files at URLs.
     * @param shpURL The .shp URL.
     * @param dbfURL The .dbf URL, or <code>null</code> to read no attributes.
     */
    public IlvShapeFileReader(URL shpURL, URL dbfURL) throws IOException {
        shpReader = new IlvSHPReader(shpURL);
        if (dbfURL != null)
            dbfReader = new IlvDBFReader(dbfURL);
    }

    /**
     * Returns the reader of the .dbf table, or <code>null</code>.
     */
    public IlvDBFReader getDBFReader() {
        return dbfReader;
    }

    /**
     * Returns the next feature, or <code>null</code> at the end of the file.
     * The same feature object is returned each time, refilled.
     */
    public IlvMapFeature getNextFeature() throws IOException {
        IlvMapFeature feature = shpReader.getNextFeature();
        // At the end of the shapes the table is not read further; without a table the shape
        // reader's feature passes through unchanged.
        if (feature == null || dbfReader == null)
            return feature;
        // Exactly one record is read per shape, so the n-th record always lands on the n-th shape.
        IlvFeatureAttributeProperty record = dbfReader.getNextRecord();
        IlvFeatureAttributeProperty shapeAttributes = feature.getAttributes();
        // A shape with no attributes of its own simply takes the record and its description.
        if (shapeAttributes == null) {
            feature.setAttributeInfo(record.getInfo());
            feature.setAttributes(record);
            return feature;
        }
        IlvAttributeInfoProperty si = shapeAttributes.getInfo();
        IlvAttributeInfoProperty di = record.getInfo();
        int ns = si.getAttributesCount();
        int n = ns + di.getAttributesCount();
        // Compared by identity: a new merged description is built only when the shape reader
        // returns a different description object. Only the shape side is checked, so the table
        // columns come from the record that first built it.
        if (si != shapeInfo) {
            String[] names = new String[n];
            Class[] classes = new Class[n];
            boolean[] nullable = new boolean[n];
            // Example: with 1 shape attribute and 2 table columns, n is 3; index 0 comes from the
            // shape description, and indexes 1 and 2 come from the table at positions 0 and 1.
            for (int i = 0; i < n; i++) {
                IlvAttributeInfoProperty info = i < ns ? si : di;
                int j = i < ns ? i : i - ns;
                names[i] = info.getAttributeName(j);
                classes[i] = info.getAttributeClass(j);
                nullable[i] = info.isNullable(j);
            }
            mergedInfo = new IlvAttributeInfoProperty(names, classes, nullable);
            shapeInfo = si;
        }
        // A new array and property are built for each call because the feature object itself is
        // reused between calls.
        IlvFeatureAttribute[] values = new IlvFeatureAttribute[n];
        for (int i = 0; i < n; i++)
            values[i] = i < ns ? shapeAttributes.getAttribute(i) : record.getAttribute(i - ns);
        feature.setAttributeInfo(mergedInfo);
        feature.setAttributes(new IlvFeatureAttributeProperty(mergedInfo, values));
        return feature;
    }

    /**
     * Sets the coordinate system given to the features.
     */
    public void setCoordinateSystem(IlvCoordinateSystem cs) {
        // Only the shape reader holds the coordinate system; features and getCoordinateSystem both
        // take it from there.
        shpReader.setCoordinateSystem(cs);
    }

    public IlvCoordinateSystem getCoordinateSystem() {
        return shpReader.getCoordinateSystem();
    }

    public boolean isGeoreferenced() {
        return shpReader.isGeoreferenced();
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return shpReader.getDefaultFeatureRenderer();
    }

    public IlvCoordinate getUpperLeftCorner() {
        return shpReader.getUpperLeftCorner();
    }

    public IlvCoordinate getLowerRightCorner() {
        return shpReader.getLowerRightCorner();
    }

    /**
     * Closes the files.
     */
    public void dispose() {
        // The table reader is closed only if one was opened.
        shpReader.dispose();
        if (dbfReader != null)
            dbfReader.dispose();
    }
}
