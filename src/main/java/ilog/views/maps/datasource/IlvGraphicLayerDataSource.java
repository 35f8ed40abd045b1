package ilog.views.maps.datasource;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.io.IOException;
import java.util.ArrayList;

/**
 * A data source over a list of graphics already in map coordinates. It is its own feature
 * iterator, whose features have a graphic as id and no geometry, and its own renderer, which gives
 * back that graphic unchanged. It saves its graphics with it.
 */
public class IlvGraphicLayerDataSource extends IlvMapDataSource
    implements IlvMapReusableFeatureIterator, IlvFeatureRenderer
{
    private final ArrayList<IlvGraphic> graphics = new ArrayList<IlvGraphic>();
    /** The coordinate system of each graphic, or null. */
    private final ArrayList<IlvCoordinateSystem> systems = new ArrayList<IlvCoordinateSystem>();
    private int current;
    private IlvThreadMonitoringData monitoringData;

    public IlvGraphicLayerDataSource() {
    }

    /**
     * Reads the data source and its "count" graphics, saved as "graphic0", "graphic1"... with
     * their coordinate systems as "system0", "system1"... (null where a stream lacks them).
     */
    public IlvGraphicLayerDataSource(IlvInputStream stream) throws IlvReadFileException {
        super(stream);
        int count = stream.readInt("count");
        for (int i = 0; i < count; i++) {
            IlvGraphic graphic = (IlvGraphic)stream.readPersistentObject("graphic" + i);
            IlvCoordinateSystem cs = null;
            try {
                cs = (IlvCoordinateSystem)stream.readPersistentObject("system" + i);
            } catch (IlvFieldNotFoundException e) {
            }
            add(graphic, cs);
        }
    }

    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        stream.write("count", graphics.size());
        for (int i = 0; i < graphics.size(); i++) {
            stream.write("graphic" + i, graphics.get(i));
            stream.write("system" + i, systems.get(i));
        }
    }

    /**
     * Adds a graphic in the coordinate system of the map.
     */
    public void add(IlvGraphic graphic) {
        add(graphic, null);
    }

    /**
     * Adds a graphic whose coordinates are in a coordinate system.
     */
    public void add(IlvGraphic graphic, IlvCoordinateSystem cs) {
        graphics.add(graphic);
        systems.add(cs);
    }

    /**
     * Removes a graphic.
     * @return <code>true</code> if the graphic was in this data source.
     */
    public boolean remove(IlvGraphic graphic) {
        int i = graphics.indexOf(graphic);
        if (i < 0)
            return false;
        graphics.remove(i);
        systems.remove(i);
        return true;
    }

    public IlvGraphic get(int index) {
        return graphics.get(index);
    }

    public int size() {
        return graphics.size();
    }

    public void clear() {
        graphics.clear();
        systems.clear();
        current = 0;
    }

    public IlvThreadMonitoringData getMonitoringData() {
        return monitoringData;
    }

    public void setMonitoringData(IlvThreadMonitoringData monitoringData) {
        this.monitoringData = monitoringData;
    }

    /**
     * Returns this data source, which iterates over its graphics.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        return this;
    }

    /**
     * Returns this data source, which renders a feature as its graphic.
     */
    public IlvFeatureRenderer getFeatureRenderer() throws Exception {
        return this;
    }

    public void restart() {
        current = 0;
    }

    /**
     * Returns a feature whose id is the next graphic, with the attributes of the graphic.
     */
    public IlvMapFeature getNextFeature() throws IOException {
        if (current >= graphics.size())
            return null;
        if (monitoringData != null)
            monitoringData.updateProgress(100 * (current + 1) / graphics.size());
        IlvGraphic g = graphics.get(current);
        IlvCoordinateSystem cs = systems.get(current);
        current++;
        IlvMapFeature feature = new IlvMapFeature();
        feature.setId(g);
        if (cs == null && getManager() != null)
            cs = IlvCoordinateSystemProperty.GetCoordinateSystem(getManager());
        feature.setCoordinateSystem(cs);
        Object p = g.getNamedProperty("__IlvAttributeProperty");
        if (p instanceof IlvFeatureAttributeProperty) {
            feature.setAttributeInfo(((IlvFeatureAttributeProperty)p).getInfo());
            feature.setAttributes((IlvFeatureAttributeProperty)p);
        }
        return feature;
    }

    /**
     * Returns the graphic of the feature.
     */
    public IlvGraphic makeGraphic(IlvMapFeature feature, IlvCoordinateTransformation tr) {
        return (IlvGraphic)feature.getId();
    }

    public void dispose() {
    }

    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return this;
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

    public boolean isPersistent() {
        return true;
    }
}
