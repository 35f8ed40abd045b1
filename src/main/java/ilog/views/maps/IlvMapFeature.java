/*
 * Holds one map feature: its geometry and the coordinate system of that geometry, an id, attribute
 * values with an optional separate description, and free named properties. Every field starts as
 * null and is set through its setter. When no description was set, the attribute description is
 * taken from the attribute values. The property map is only created on the first setProperty call.
 */
package ilog.views.maps;

import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.util.HashMap;

/**
 * A map feature: a geometry, its coordinate system, an id, attributes and free properties.
 */
public class IlvMapFeature {

    private IlvMapGeometry geometry;
    private IlvCoordinateSystem coordinateSystem;
    private Object id;
    private IlvFeatureAttributeProperty attributes;
    /**
     * Overrides the description carried by attributes. While it is null, getAttributeInfo falls
     * back to attributes.getInfo().
     */
    private IlvAttributeInfoProperty attributeInfo;
    /**
     * Stays null until the first setProperty call, and removeAllProperties sets it back to null.
     */
    private HashMap<String, Object> properties;

    /**
     * Creates an empty feature.
     */
    public IlvMapFeature() {
    }

    /**
     * Returns the geometry.
     */
    public IlvMapGeometry getGeometry() {
        return geometry;
    }

    /**
     * Sets the geometry.
     */
    public void setGeometry(IlvMapGeometry geometry) {
        this.geometry = geometry;
    }

    /**
     * Returns the coordinate system of the geometry.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return coordinateSystem;
    }

    /**
     * Sets the coordinate system of the geometry.
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * Returns the id.
     */
    public Object getId() {
        return id;
    }

    /**
     * Sets the id.
     */
    public void setId(Object id) {
        this.id = id;
    }

    /**
     * Returns the attribute values.
     */
    public IlvFeatureAttributeProperty getAttributes() {
        return attributes;
    }

    /**
     * Sets the attribute values.
     */
    public void setAttributes(IlvFeatureAttributeProperty attributes) {
        this.attributes = attributes;
    }

    /**
     * Returns the description of the attributes. When none was set, the description of the
     * attribute values is returned.
     */
    public IlvAttributeInfoProperty getAttributeInfo() {
        // Returns null only when neither an explicit description nor attribute values are set.
        if (attributeInfo == null && attributes != null) {
            return attributes.getInfo();
        }
        return attributeInfo;
    }

    /**
     * Sets the description of the attributes.
     */
    public void setAttributeInfo(IlvAttributeInfoProperty attributeInfo) {
        this.attributeInfo = attributeInfo;
    }

    /**
     * Returns the property of the given name, or <code>null</code>.
     */
    public Object getProperty(String name) {
        // A missing name and a name stored with a null value both give null.
        return properties == null ? null : properties.get(name);
    }

    /**
     * Sets a property.
     */
    public void setProperty(String name, Object value) {
        if (properties == null) {
            properties = new HashMap<String, Object>();
        }
        // Replaces any earlier value stored under the same name.
        properties.put(name, value);
    }

    /**
     * Removes all the properties.
     */
    public void removeAllProperties() {
        // Drops the whole map rather than clearing it, so the next setProperty call allocates a
        // new one.
        properties = null;
    }
}
