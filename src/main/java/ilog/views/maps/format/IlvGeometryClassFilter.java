/*
 * Pairs an accepted class with the name and drawing order of the layers made for the objects it
 * accepts; the values are fixed at construction.
 */
package ilog.views.maps.format;

/**
 * Accepts the objects of a class and of its subclasses, and names the layer
 * that holds them.
 */
public class IlvGeometryClassFilter {

    private Class featureClass;
    private String name;
    private int order;

    /**
     * Creates a filter.
     * @param featureClass The accepted class.
     * @param name The name of the layers made with this filter.
     * @param order The order of these layers; lower orders are drawn below.
     */
    public IlvGeometryClassFilter(Class featureClass, String name, int order) {
        this.featureClass = featureClass;
        this.name = name;
        this.order = order;
    }

    /**
     * Returns <code>true</code> if the class is the accepted class or a
     * subclass of it.
     */
    public boolean accept(Class c) {
        // A null class is never accepted; otherwise any class assignable to the accepted class
        // passes, so a filter on Object accepts every non-null class.
        return c != null && featureClass.isAssignableFrom(c);
    }

    /**
     * Returns the accepted class.
     */
    public Class getFeatureClass() {
        return featureClass;
    }

    /**
     * Returns the layer name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the layer order.
     */
    public int getOrder() {
        return order;
    }
}
