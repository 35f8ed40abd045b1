package ilog.views.maps.beans.editor;

import java.awt.Component;
import java.awt.image.ColorModel;

/**
 * An editor of one kind of color model, opened by {@link IlvColorModelPropertyEditor}.
 */
public interface IlvColorModelEditor
{
    /**
     * Shows the specified color model in the editor.
     * @param cm The color model to edit.
     */
    void setColorModel(ColorModel cm);

    /**
     * Returns the component that edits the color model.
     * @return The editor component.
     */
    Component getComponent();
}
