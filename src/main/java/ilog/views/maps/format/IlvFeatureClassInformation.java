/*
 * Holds, unchanged after construction, the displayed name of a feature class together with the
 * code that stands for that class in the data.
 */
package ilog.views.maps.format;

/**
 * The name and code of a feature class.
 */
public class IlvFeatureClassInformation {

    private String name;
    private String code;

    /**
     * Creates the information of a feature class.
     * @param name The displayed name.
     * @param code The code of the class in the data.
     */
    public IlvFeatureClassInformation(String name, String code) {
        this.name = name;
        this.code = code;
    }

    /**
     * Returns the displayed name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the code of the class in the data.
     */
    public String getCode() {
        return code;
    }
}
