/*
 * Presents one map feature to the CSS engine. The type and class are fixed by the renderer, while
 * the ID and attribute values are read live from the feature and turned into strings. A null
 * feature gives a node without an ID or attributes.
 */
package ilog.views.maps;

/**
 * The CSS node of a map feature rendered by {@link IlvMapCSSRenderer}. Its type is the
 * renderer type, its ID the feature id, and its CSS attributes are the feature attributes.
 */
final class Node {

    private final String type;
    private final IlvMapFeature feature;
    /**
     * Stays null until setCSSclass is called.
     */
    private String cssClass;

    /**
     * Creates a node.
     * @param type The CSS type of the node.
     * @param feature The feature, or <code>null</code> for a node without attributes.
     */
    Node(String type, IlvMapFeature feature) {
        this.type = type;
        this.feature = feature;
    }

    /**
     * Sets the CSS class (several classes are separated by spaces).
     */
    void setCSSclass(String cssClass) {
        this.cssClass = cssClass;
    }

    /**
     * Returns the CSS type.
     */
    String getType() {
        return type;
    }

    /**
     * Returns the CSS classes, or <code>null</code>.
     */
    String getCSSclasses() {
        return cssClass;
    }

    /**
     * Returns the feature id as a string, or <code>null</code>.
     */
    String getID() {
        // Gives null when there is no feature or the feature has no id. Otherwise it uses the id's
        // toString.
        Object id = feature == null ? null : feature.getId();
        return id == null ? null : id.toString();
    }

    /**
     * Returns the value of a feature attribute as a string, or <code>null</code> if the
     * feature has no such attribute.
     */
    String getValue(String attribute) {
        // Every missing step (no feature, no attribute values, no such attribute) gives null
        // rather than an exception.
        IlvFeatureAttributeProperty attributes =
            feature == null ? null : feature.getAttributes();
        Object value = attributes == null ? null : attributes.getAttribute(attribute);
        return value == null ? null : value.toString();
    }
}
