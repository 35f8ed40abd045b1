// Stand-in for the framework's paint property editor (ilog.views.util.beans.editor.IlvPaintPropertyEditor).
package ilog.views.util.beans.editor;

/**
 * Edits a paint; as text, only plain colors are handled, as by {@link IlvColorPropertyEditor}.
 */
public class IlvPaintPropertyEditor extends IlvColorPropertyEditor
{
}
