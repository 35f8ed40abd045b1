// Stand-in for the framework's printable document (ilog.views.util.print.IlvPrintableDocument): named pages with one page format, printable through java.awt.print.
package ilog.views.util.print;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

public class IlvPrintableDocument implements Printable
{
  private final String name;
  private PageFormat pageFormat = new PageFormat();
  private final List<IlvPage> pages = new ArrayList<IlvPage>();

  public IlvPrintableDocument(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }

  public PageFormat getPageFormat()
  {
    return pageFormat;
  }

  public void setPageFormat(PageFormat format)
  {
    pageFormat = format;
  }

  public void addPage(IlvPage page)
  {
    pages.add(page);
  }

  public void removePage(IlvPage page)
  {
    pages.remove(page);
  }

  /** The pages, in print order. */
  public List<IlvPage> getPages()
  {
    return pages;
  }

  /** Prints page index into g (unit: point). */
  public int print(Graphics g, PageFormat format, int index)
  {
    List<IlvPage> p = getPages();
    if (index < 0 || index >= p.size())
      return NO_SUCH_PAGE;
    p.get(index).print(g);
    return PAGE_EXISTS;
  }
}
