package ilog.views.maps.print;

import ilog.views.IlvManagerView;
import ilog.views.maps.beans.IlvMapLegend;
import ilog.views.print.IlvManagerPrintableDocument;
import ilog.views.util.print.IlvPage;
import ilog.views.util.print.IlvPrintableObject;
import ilog.views.util.print.IlvUnit;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

/**
 * An extension of the {@link IlvManagerPrintableDocument} class.
 * This class implements a map printable document that has a legend.
 */
public class IlvMapPrintableDocument extends IlvManagerPrintableDocument {
    /**
     * Legend page. It is non-null exactly while the legend is shown, which is what isShowLegend
     * reports.
     */
    private IlvPage page;
    boolean separateLegendPage;
    /**
     * Captured when the legend is first shown, and used to size the inline legend each time pages
     * are recomputed.
     */
    PageFormat pageFormat;

    /**
     * Creates a new map printable document, given a name and a manager view.
     * @param name The printable document name.
     * @param view The manager view.
     */
    public IlvMapPrintableDocument(String name, IlvManagerView view) {
        super(name, view);
    }

    /**
     * Creates a new map printable document, given a name and a manager view.
     * @param name The printable document name.
     * @param view The manager view.
     * @param nbPagesX The number of horizontal pages.
     * @param paper The paper.
     */
    public IlvMapPrintableDocument(String name, IlvManagerView view,
            int nbPagesX, Paper paper) {
        super(name, view, nbPagesX, paper);
    }

    IlvPage createLegendPage(PageFormat pageFormat) {
        // Create a page that contains only the legend component
        page = new IlvPage();
        page.addPrintableObject(createLegendObject(pageFormat));
        return page;
    }

    /**
     * A new legend is built on every call and fills the imageable area, which PageFormat gives in
     * points (1/72 inch).
     */
    IlvPrintableObject createLegendObject(PageFormat pageFormat) {
        IlvMapLegend legend = new IlvMapLegend();
        return new IlvPrintableLegend(
                legend,
                new IlvUnit.Rectangle(
                    pageFormat.getImageableX(), 
                    pageFormat.getImageableY(),
                    pageFormat.getImageableWidth(),
                    pageFormat.getImageableHeight(),
                    IlvUnit.POINTS), 
                    getView()); 
    }

    void showLegend(java.awt.print.PageFormat pageFormat) {
        if (page == null) {
            page = createLegendPage(pageFormat);
            this.pageFormat = pageFormat;
        }
        // Pages are rebuilt through createPages, which inserts the legend.
        invalidatePages();
        if (!separateLegendPage)
            return;
        // Removing first keeps the page from being listed twice when the legend is shown again.
        removePage(page);
        addPage(page);
    }

    void hideLegend() {
        if (page == null)
            return;
        // Only separate mode has added the page. The inline legend disappears on the recompute
        // once page is null.
        if (separateLegendPage)
            removePage(page);
        page = null;
        pageFormat = null;
        invalidatePages();
    }

    boolean isShowLegend() {
        return page != null;
    }

    @Override
    protected IlvPage[] createPages() {
        IlvPage[] result = super.createPages();
        // A document with no pages gets no legend.
        if (result.length > 0 && page != null) {
            if (!separateLegendPage) {
                result[result.length - 1].addPrintableObject(createLegendObject(pageFormat));
            } else {
                // Separate mode appends the legend page, so three map pages give four, with the
                // legend at index 3.
                IlvPage[] newResult = new IlvPage[result.length + 1];
                System.arraycopy(result, 0, newResult, 0, result.length);
                newResult[result.length] = page;
                result = newResult;
            }
        }
        return result;
    }

    void setSeparateLegendPage(boolean sep) {
        // Setting the current value does nothing, not even a recompute.
        if (separateLegendPage != sep) {
            separateLegendPage = sep;
            if (separateLegendPage && page != null) {
                addPage(page);
            }
            // force a recompute
            invalidatePages();
        }
    }

    boolean isSeparateLegendPage() {
        return separateLegendPage;
    }

}
