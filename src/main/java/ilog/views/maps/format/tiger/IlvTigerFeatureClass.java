/*
 * An immutable pair of a display name and a CFCC prefix. IlvTigerRT1BasicDataReader takes the
 * prefix from getCode and compares it with the start of each record's CFCC column.
 */
package ilog.views.maps.format.tiger;

/**
 * A TIGER/Line feature class: a name and a Census Feature Class Code (CFCC) or CFCC prefix.
 * A record belongs to the class when its CFCC starts with the code, for example code
 * <code>"A4"</code> takes the local roads <code>"A41"</code> to <code>"A49"</code>.
 */
public class IlvTigerFeatureClass {
    private final String name;
    private final String code;

    /**
     * Creates a feature class.
     * @param name The name of the class.
     * @param code The CFCC code or prefix of the class.
     */
    public IlvTigerFeatureClass(String name, String code) {
        this.name = name;
        // Neither value is checked; they are kept exactly as given.
        this.code = code;
    }

    /**
     * Returns the name of this class.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the CFCC code or prefix of this class.
     */
    public String getCode() {
        // This is the value matched against the start of each record's CFCC.
        return code;
    }
}
