/*
 * Builds shapefile layers for the export tests. load() writes one .shp/.shx record and one .dbf
 * row of NAME and POP per geometry, then opens the file with a shape data source. It registers
 * that source in the manager's data source model and layer tree, starts it, and returns the layer
 * the exporters read. line() turns coordinate pairs into a line string for the geometries array.
 */
package ilog.views.maps.export;

import ilog.views.IlvManager;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.datasource.IlvShapeDataSource;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.geometry.IlvMapLineString;

/** Small shapefiles loaded as map layers for the export tests. */
class ExportLayers {

    /** Writes base.shp/.shx/.dbf (NAME, POP) and loads it as a layer of the manager. */
    static IlvMapLayer load(IlvManager manager, String base, IlvMapGeometry[] g, String[] names, int[] pops)
        throws Exception {
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME", "POP"},
            new Class[] {IlvStringAttribute.class, IlvIntegerAttribute.class}, new boolean[] {true, true});
        IlvSHPWriter shp = new IlvSHPWriter(base + ".shp", base + ".shx");
        IlvDBFWriter dbf = new IlvDBFWriter(new IlvDBFAttributeInfo(info), base + ".dbf");
        // g drives the loop, so names and pops need at least as many entries as g; shorter arrays
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < g.length; i++) {
            IlvMapFeature f = new IlvMapFeature();
            f.setGeometry(g[i]);
            shp.writeFeature(f);
            dbf.writeAttributes(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
                new IlvStringAttribute(names[i]), new IlvIntegerAttribute(pops[i])}));
        }
        // Both writers are closed before the data source opens the files.
        shp.close();
        dbf.close();
        IlvShapeDataSource source = new IlvShapeDataSource(base + ".shp", true);
        source.setManager(manager);
        IlvMapDataSourceProperty.GetMapDataSourceModel(manager).insert(source);
        IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, source.getInsertionLayer());
        // Started last, once the source has its manager and sits in both models.
        source.start();
        return source.getInsertionLayer();
    }

    static IlvMapLineString line(double... xy) {
        // xy holds x, y pairs: line(2, 48, 3, 49) starts at (2, 48) and adds one segment to (3,
        // 49); an odd count makes the last pair read past the array, and fewer than two values
        // fail at once.
        IlvMapLineString l = new IlvMapLineString(new IlvCoordinate(xy[0], xy[1]));
        for (int i = 2; i < xy.length; i += 2)
            l.lineTo(new IlvCoordinate(xy[i], xy[i + 1]));
        return l;
    }
}
