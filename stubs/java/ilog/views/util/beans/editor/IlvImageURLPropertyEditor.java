// Stand-in for the graphics framework's image URL editor
// (ilog.views.util.beans.editor.IlvImageURLPropertyEditor): edits a URL property as text.
package ilog.views.util.beans.editor;

import java.beans.PropertyEditorSupport;
import java.net.MalformedURLException;
import java.net.URL;

public class IlvImageURLPropertyEditor extends PropertyEditorSupport
{
  public String getAsText()
  {
    return getValue() == null ? "" : getValue().toString();
  }

  public void setAsText(String text)
  {
    try {
      setValue(text == null || text.isEmpty() ? null : new URL(text));
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(text);
    }
  }
}
