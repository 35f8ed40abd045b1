/*
 * Test helpers that build a line string from coordinate pairs and write a shapefile triple whose
 * .shp records and .dbf rows are kept in step, one per geometry, each row carrying a NAME and a
 * POP.
 */
package ilog.views.maps.datasource;

import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.geometry.IlvMapLineString;

/** Writes the small shapefiles of the data source tests. */
class Shapes {

    /** A line string through the given x, y pairs. */
    static IlvMapLineString line(double... xy) {
        // The first pair starts the line and each later pair is added with lineTo, so at least one
        // full pair is needed.
        IlvMapLineString l = new IlvMapLineString(new IlvCoordinate(xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2)
            l.lineTo(new IlvCoordinate(xy[i], xy[i + 1]));
        return l;
    }

    /**
     * Writes base.shp, .shx and .dbf: one record per geometry with a NAME string and a POP
     * integer attribute. Returns the .shp path.
     */
    static String write(String base, IlvMapGeometry[] geometries, String[] names, int[] pops)
        throws Exception {
        // The schema is fixed to NAME then POP, the same order as the values written for each row.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] {"NAME", "POP"},
            new Class[] {IlvStringAttribute.class, IlvIntegerAttribute.class},
            new boolean[] {true, true});
        IlvSHPWriter shp = new IlvSHPWriter(base + ".shp", base + ".shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(info), base + ".dbf");
        // names and pops must be at least as long as geometries; record i of the .shp pairs with
        // row i of the .dbf.
        for (int i = 0; i < geometries.length; i++) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(geometries[i]);
            shp.writeFeature(f);
            dbf.writeAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
                new IlvStringAttribute(names[i]), new IlvIntegerAttribute(pops[i])}));
        }
        // Closing both writers completes the files before the path is handed to a reader.
        shp.close();
        dbf.close();
        return base + ".shp";
    }
}
