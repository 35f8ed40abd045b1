// Stand-in for ilog.views.IlvFontInterface: a graphic drawn with a font.
package ilog.views;

import java.awt.Font;

public interface IlvFontInterface
{
  Font getFont();

  void setFont(Font font);
}
