// Stand-in for the graphics framework's view decoration (ilog.views.IlvManagerViewDecoration):
// something a view paints over its layers.
package ilog.views;

import java.awt.Graphics;

public interface IlvManagerViewDecoration
{
  void paint(Graphics g, IlvManagerView view);
}
