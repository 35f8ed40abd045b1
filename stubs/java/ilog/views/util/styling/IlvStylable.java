// Stand-in for the framework's interface of objects styled by CSS style sheets.
package ilog.views.util.styling;

/**
 * An object whose appearance is given by CSS style sheets.
 */
public interface IlvStylable {

    /** Sets the style sheets (paths or URLs), the last one having the highest priority. */
    void setStyleSheets(String[] styleSheets) throws IlvStylingException;

    /** Sets the style sheet at the given index. */
    void setStyleSheets(int index, String styleSheet) throws IlvStylingException;

    /** Returns the style sheets. */
    String[] getStyleSheets();

    /** Returns the style sheet at the given index. */
    String getStyleSheets(int index);

    /** Sets the debug mask: when not 0, declarations that cannot be applied are reported. */
    void setStyleSheetDebugMask(int mask);

    /** Returns the debug mask. */
    int getStyleSheetDebugMask();
}
