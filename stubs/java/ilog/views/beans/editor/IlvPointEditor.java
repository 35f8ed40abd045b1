// Stand-in for the framework's point property editor (ilog.views.beans.editor.IlvPointEditor).
package ilog.views.beans.editor;

import ilog.views.IlvPoint;

import java.beans.PropertyEditorSupport;

/**
 * Edits a point as the text <code>x,y</code>.
 */
public class IlvPointEditor extends PropertyEditorSupport
{
    @Override
    public String getAsText()
    {
        IlvPoint p = (IlvPoint) getValue();
        return p == null ? "" : p.x + "," + p.y;
    }

    @Override
    public void setAsText(String text)
    {
        String[] xy = text.split(",");
        setValue(new IlvPoint(Float.parseFloat(xy[0].trim()), Float.parseFloat(xy[1].trim())));
    }
}
