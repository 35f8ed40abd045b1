// Stand-in for the graphics framework's tile (ilog.views.tiling.IlvTile).
package ilog.views.tiling;

import ilog.views.IlvGraphic;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A rectangle of a tiled layer. While a view shows it, it is locked and its loader adds its
 * graphics to the layer; when no view shows it any more, it goes to the cache or is released
 * (its graphics taken out).
 */
public class IlvTile
{
  private static final int EMPTY = 0, LOADING = 1, LOADED = 2;

  private final IlvTileController controller;
  final IlvRect bbox;
  private final int column, row;
  private final List<IlvGraphic> objects = new ArrayList<IlvGraphic>();
  private final Map<Object, IlvGraphic> ids = new HashMap<Object, IlvGraphic>();
  final Set<IlvManagerView> views = new HashSet<IlvManagerView>();
  private int state = EMPTY;
  private boolean cached;

  /** A tile of controller covering bbox (manager coordinates), at column and row of its grid. */
  protected IlvTile(IlvTileController controller, IlvRect bbox, int column, int row)
  {
    this.controller = controller;
    this.bbox = new IlvRect(bbox);
    this.column = column;
    this.row = row;
  }

  public IlvTileController getController()
  {
    return controller;
  }

  public int getColumn()
  {
    return column;
  }

  public int getRow()
  {
    return row;
  }

  /** Sets r to the bounds of the tile, in manager coordinates. */
  public void boundingBox(IlvRect r)
  {
    r.setRect(bbox);
  }

  /**
   * Adds g to the layer of the tile. With an id, an object that another tile of the layer holds
   * under the same id is shared instead (g is dropped): it stays while one of them holds it.
   */
  public void addObject(IlvGraphic g, Object id)
  {
    synchronized (controller.lock()) {
      if (id == null) {
        objects.add(g);
        controller.add(g);
      } else if (!ids.containsKey(id))
        ids.put(id, controller.share(id, g));
    }
  }

  /** The object this tile holds under id, or null. */
  public IlvGraphic getObject(Object id)
  {
    synchronized (controller.lock()) {
      return ids.get(id);
    }
  }

  /** Takes the objects of the tile out of the layer. */
  public void deleteAll()
  {
    synchronized (controller.lock()) {
      for (IlvGraphic g : objects)
        controller.remove(g);
      for (Object id : ids.keySet())
        controller.unshare(id);
      objects.clear();
      ids.clear();
    }
  }

  /** Called by the loader when the tile is loaded; tells the tile listeners. */
  public void loadComplete()
  {
    synchronized (controller.lock()) {
      if (state == LOADING)
        state = LOADED;
    }
    controller.fireTileEvent(new TileEvent(this, TileEvent.TILE_LOADED));
  }

  /** Called by the loader on an error while loading. */
  public void notifyError(Exception e)
  {
    System.err.println("Tile (" + column + ", " + row + "): " + e);
  }

  // ---- called by the controller and the cache, under the controller's lock

  void lock(IlvManagerView view)
  {
    if (!views.add(view) || views.size() > 1)
      return;
    if (cached) {
      cached = false;
      if (controller.getCache() != null)
        controller.getCache().tileRemoved(this);
    } else if (state == EMPTY)
      load();
  }

  void unlock(IlvManagerView view)
  {
    if (!views.remove(view) || !views.isEmpty() || state == EMPTY)
      return;
    IlvTileCache cache = controller.getCache();
    if (cache == null)
      release();
    else {
      cached = true;
      cache.tileCached(this);
    }
  }

  /** Loads the tile if a view locks it and it is not loaded. */
  void load()
  {
    IlvTileLoader loader = controller.getTileLoader();
    if (loader == null || views.isEmpty() || state != EMPTY)
      return;
    state = LOADING;
    try {
      loader.load(this);
    } catch (Exception e) {
      notifyError(e);
    }
  }

  void release()
  {
    cached = false;
    if (state == EMPTY)
      return;
    state = EMPTY;
    IlvTileLoader loader = controller.getTileLoader();
    if (loader != null)
      loader.release(this);
    else
      deleteAll();
  }

  /** Unlocks the tile for every view, takes it out of the cache and releases it. */
  void discard()
  {
    views.clear();
    if (cached && controller.getCache() != null)
      controller.getCache().tileRemoved(this);
    release();
  }
}
