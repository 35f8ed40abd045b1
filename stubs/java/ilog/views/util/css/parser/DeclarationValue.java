// Stand-in for the framework's parsed CSS declaration value.
package ilog.views.util.css.parser;

/**
 * The value of one declaration <code>name: value;</code> of a style sheet.
 */
public class DeclarationValue {

    private final String value;

    /**
     * Creates a value from its text, quotes already removed.
     */
    public DeclarationValue(String value) {
        this.value = value;
    }

    /**
     * Returns the value as written in the style sheet, without quotes.
     */
    public String getValueAsString() {
        return value;
    }
}
