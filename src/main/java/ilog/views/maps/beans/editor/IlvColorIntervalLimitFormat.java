package ilog.views.maps.beans.editor;

/**
 * Implemented by the color models whose interval limits the color model editors show and
 * read as text in a format of their own.
 */
public interface IlvColorIntervalLimitFormat
{
    /**
     * Returns whether the limits can be changed in the editor.
     */
    boolean allowLimitChange();

    /**
     * Formats a limit.
     */
    String format(int value);

    /**
     * Parses a limit.
     */
    int parse(String text);
}
