// Stand-in for the framework's popup menu manager (ilog.views.swing.IlvPopupMenuManager):
// popup menus registered by name; showPopupMenu opens one for a graphic over a view and keeps
// that context (graphic and view) for the menu's actions.
package ilog.views.swing;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import java.util.HashMap;
import java.util.Map;
import javax.swing.JPopupMenu;

public class IlvPopupMenuManager
{
  private static final Map<String, JPopupMenu> menus = new HashMap<String, JPopupMenu>();
  private static final Map<JPopupMenu, IlvPopupMenuContext> contexts =
    new HashMap<JPopupMenu, IlvPopupMenuContext>();

  public static void registerMenu(String name, JPopupMenu menu)
  {
    menus.put(name, menu);
  }

  /** Opens the menu of the given name for g over the view at (x, y); returns it, or null. */
  public static JPopupMenu showPopupMenu(String name, IlvGraphic g, IlvManagerView view, int x, int y)
  {
    JPopupMenu menu = name == null ? null : menus.get(name);
    if (menu != null) {
      contexts.put(menu, new IlvPopupMenuContext(g, view));
      if (view.isShowing())
        menu.show(view, x, y);
    }
    return menu;
  }

  public static IlvPopupMenuContext getPopupMenuContext(JPopupMenu menu)
  {
    return contexts.get(menu);
  }

  /** Makes popup triggers on the view open the popup menu of the graphic under the mouse. */
  public static void registerView(final IlvManagerView view)
  {
    view.addMouseListener(new java.awt.event.MouseAdapter() {
      public void mousePressed(java.awt.event.MouseEvent e) { popup(e); }
      public void mouseReleased(java.awt.event.MouseEvent e) { popup(e); }
      private void popup(java.awt.event.MouseEvent e)
      {
        if (!e.isPopupTrigger() || view.getManager() == null)
          return;
        for (ilog.views.IlvGraphicEnumeration en = view.getManager().getObjects(); en.hasMoreElements(); ) {
          IlvGraphic g = en.nextElement();
          JPopupMenu menu = g.getPopupMenu();
          if (menu != null && g.boundingBox(view.getTransformer()).contains(e.getX(), e.getY())) {
            contexts.put(menu, new IlvPopupMenuContext(g, view));
            if (view.isShowing())
              menu.show(view, e.getX(), e.getY());
            return;
          }
        }
      }
    });
  }
}
