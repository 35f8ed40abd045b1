// Stand-in for the framework's manager printable document (ilog.views.print.IlvManagerPrintableDocument): the area a view shows, printed over nPagesX pages across and as many down as its shape needs; pages are rebuilt by createPages after invalidatePages.
package ilog.views.print;

import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.util.print.IlvPage;
import ilog.views.util.print.IlvPrintableDocument;
import ilog.views.util.print.IlvPrintableObject;
import ilog.views.util.print.IlvUnit;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.List;

public class IlvManagerPrintableDocument extends IlvPrintableDocument
{
  private final IlvManagerView view;
  private final int nPagesX;
  private boolean valid;

  public IlvManagerPrintableDocument(String name, IlvManagerView view)
  {
    this(name, view, 1, null);
  }

  public IlvManagerPrintableDocument(String name, IlvManagerView view, int nPagesX, Paper paper)
  {
    super(name);
    this.view = view;
    this.nPagesX = Math.max(1, nPagesX);
    if (paper != null)
      getPageFormat().setPaper(paper);
  }

  public IlvManagerView getView()
  {
    return view;
  }

  /** Makes the next getPages rebuild the pages with createPages. */
  public void invalidatePages()
  {
    valid = false;
  }

  public List<IlvPage> getPages()
  {
    List<IlvPage> pages = super.getPages();
    if (!valid) {
      valid = true;
      pages.clear();
      for (IlvPage p : createPages())
        pages.add(p);
    }
    return pages;
  }

  /** One page per tile of the view's visible area, row by row. */
  protected IlvPage[] createPages()
  {
    PageFormat f = getPageFormat();
    IlvRect area = new IlvRect(0, 0, view.getWidth(), view.getHeight());
    view.getTransformer().inverse(area);
    if (area.width <= 0 || area.height <= 0)
      return new IlvPage[0];
    double tileW = area.width / nPagesX;
    double scale = f.getImageableWidth() / tileW;
    double tileH = f.getImageableHeight() / scale;
    int nY = (int) Math.ceil(area.height / tileH - 1e-9);
    IlvPage[] pages = new IlvPage[nPagesX * nY];
    for (int j = 0; j < nY; j++)
      for (int i = 0; i < nPagesX; i++) {
        IlvRect tile = new IlvRect((float) (area.x + i * tileW), (float) (area.y + j * tileH),
                                   (float) tileW, (float) tileH);
        IlvPage p = new IlvPage();
        p.addPrintableObject(new ManagerArea(tile, scale, f));
        pages[j * nPagesX + i] = p;
      }
    return pages;
  }

  /** A part of the manager (manager coordinates) printed into the imageable area. */
  private class ManagerArea extends IlvPrintableObject
  {
    private final IlvRect tile;
    private final double scale;

    ManagerArea(IlvRect tile, double scale, PageFormat f)
    {
      super(new IlvUnit.Rectangle(f.getImageableX(), f.getImageableY(), f.getImageableWidth(),
                                  f.getImageableHeight(), IlvUnit.POINTS));
      this.tile = tile;
      this.scale = scale;
    }

    public void print(Graphics g)
    {
      Rectangle2D r = getBounds().getRectangle();
      IlvTransformer t = new IlvTransformer(scale, 0, 0, scale, r.getX() - tile.x * scale,
                                            r.getY() - tile.y * scale);
      view.getManager().print(g, tile, view, t, false);
    }
  }
}
