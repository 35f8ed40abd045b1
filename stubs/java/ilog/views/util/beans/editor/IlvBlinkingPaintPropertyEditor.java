// Stand-in for the framework's blinking paint property editor (ilog.views.util.beans.editor.IlvBlinkingPaintPropertyEditor).
package ilog.views.util.beans.editor;

/**
 * Edits a paint that may blink; blinking paints are not supported, so it edits plain colors.
 */
public class IlvBlinkingPaintPropertyEditor extends IlvPaintPropertyEditor
{
}
