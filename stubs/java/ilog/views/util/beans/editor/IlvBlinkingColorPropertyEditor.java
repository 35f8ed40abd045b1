// Stand-in for the framework's blinking color property editor (ilog.views.util.beans.editor.IlvBlinkingColorPropertyEditor).
package ilog.views.util.beans.editor;

/**
 * Edits a color that may blink; blinking colors are not supported, so it edits plain colors.
 */
public class IlvBlinkingColorPropertyEditor extends IlvColorPropertyEditor
{
}
