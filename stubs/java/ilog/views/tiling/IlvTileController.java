// Stand-in for the graphics framework's tile controller (ilog.views.tiling.IlvTileController).
package ilog.views.tiling;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.event.TransformerChangedEvent;
import ilog.views.event.TransformerListener;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The tiles of a tiled layer, either a regular grid whose tile (0, 0) is the tile origin, or
 * free tiles added one by one. For each view it locks the tiles that the view shows (its visible
 * rectangle brought into manager coordinates through its transformer), which loads them, and
 * unlocks the others, which caches or releases them. It follows the views' transformers.
 */
public class IlvTileController
{
  private final IlvTiledLayer layer;
  private IlvRect origin;
  private IlvRect size;
  private final IlvTileCache cache;
  private IlvTileLoader loader;
  private IlvTileLockFilter lockFilter;
  private final Map<Point, IlvTile> gridTiles = new HashMap<Point, IlvTile>();
  private final List<IlvTile> freeTiles = new ArrayList<IlvTile>();
  private final Map<IlvManagerView, Set<IlvTile>> shown =
    new WeakHashMap<IlvManagerView, Set<IlvTile>>();
  private final Map<Object, Shared> shared = new HashMap<Object, Shared>();
  private final List<TileListener> listeners = new CopyOnWriteArrayList<TileListener>();
  private final TransformerListener transformerListener = new TransformerListener() {
    public void transformerChanged(TransformerChangedEvent e)
    {
      updateView((IlvManagerView)e.getSource());
    }
  };

  private static final class Shared
  {
    IlvGraphic graphic;
    int count;
  }

  /** The controller of layer; a null or empty origin means free tiles only, a null cache none. */
  IlvTileController(IlvTiledLayer layer, IlvRect origin, IlvTileCache cache)
  {
    this.layer = layer;
    this.cache = cache;
    setTileOrigin(origin);
  }

  public IlvTiledLayer getLayer()
  {
    return layer;
  }

  public IlvManager getManager()
  {
    return layer.getManager();
  }

  /** The lock of the tiles' state: the manager's tree lock. */
  Object lock()
  {
    IlvManager m = layer.getManager();
    return m != null ? m.getTreeLock() : this;
  }

  /** A copy of the bounds of grid tile (0, 0), or null. */
  public IlvRect getTileOrigin()
  {
    return origin == null ? null : new IlvRect(origin);
  }

  /** Changes the grid: its tiles are released. */
  void setTileOrigin(IlvRect origin)
  {
    synchronized (lock()) {
      for (IlvTile t : gridTiles.values())
        t.discard();
      gridTiles.clear();
      for (Set<IlvTile> s : shown.values())
        s.retainAll(freeTiles);
      this.origin = origin == null || origin.isEmpty() ? null : new IlvRect(origin);
    }
  }

  /** The size given to setSize, or null. */
  public IlvRect getSize()
  {
    return size == null ? null : new IlvRect(size);
  }

  /** Limits the grid to the tiles meeting size (manager coordinates). */
  public void setSize(IlvRect size)
  {
    this.size = size == null ? null : new IlvRect(size);
  }

  public IlvTileCache getCache()
  {
    return cache;
  }

  public IlvTileLoader getTileLoader()
  {
    return loader;
  }

  /** Changes the loader; the tiles that views show and that are not loaded are loaded. */
  public void setTileLoader(IlvTileLoader loader)
  {
    synchronized (lock()) {
      this.loader = loader;
      for (Set<IlvTile> s : shown.values())
        for (IlvTile t : s)
          t.load();
    }
  }

  public IlvTileLockFilter getLockFilter()
  {
    return lockFilter;
  }

  public void setLockFilter(IlvTileLockFilter filter)
  {
    lockFilter = filter;
  }

  /** The indexes {imin, imax, jmin, jmax} of the grid tiles meeting rect. */
  public int[] getTileIndexes(IlvRect rect)
  {
    if (origin == null)
      return new int[] {0, -1, 0, -1};
    int imin = (int)Math.floor((rect.getMinX() - origin.x) / origin.width);
    int imax = (int)Math.ceil((rect.getMaxX() - origin.x) / origin.width) - 1;
    int jmin = (int)Math.floor((rect.getMinY() - origin.y) / origin.height);
    int jmax = (int)Math.ceil((rect.getMaxY() - origin.y) / origin.height) - 1;
    return new int[] {imin, Math.max(imin, imax), jmin, Math.max(jmin, jmax)};
  }

  /** Sets r to the bounds of grid tile (i, j). */
  public void tileBBox(int i, int j, IlvRect r)
  {
    r.setRect(origin.x + (double)i * origin.width, origin.y + (double)j * origin.height,
              origin.width, origin.height);
  }

  /** Adds a free tile; views showing it lock it at once. */
  public void addTile(IlvTile tile)
  {
    synchronized (lock()) {
      freeTiles.add(tile);
      for (IlvManagerView v : new ArrayList<IlvManagerView>(shown.keySet()))
        updateView(v);
    }
  }

  /** Removes the free tiles, releasing the loaded ones. */
  public void removeAllFreeTiles()
  {
    synchronized (lock()) {
      for (IlvTile t : freeTiles)
        t.discard();
      for (Set<IlvTile> s : shown.values())
        s.removeAll(freeTiles);
      freeTiles.clear();
    }
  }

  /**
   * Locks the tiles view shows now (none when the layer is hidden there) and unlocks those it
   * showed before; from then on, the controller follows the transformer of view.
   */
  public void updateView(IlvManagerView view)
  {
    synchronized (lock()) {
      if (!shown.containsKey(view))
        view.addTransformerListener(transformerListener);
      Set<IlvTile> now = visibleTiles(view);
      Set<IlvTile> old = shown.put(view, now);
      for (IlvTile t : now)
        if (old == null || !old.contains(t))
          t.lock(view);
      if (old != null)
        for (IlvTile t : old)
          if (!now.contains(t))
            t.unlock(view);
    }
  }

  private Set<IlvTile> visibleTiles(IlvManagerView view)
  {
    Set<IlvTile> tiles = new LinkedHashSet<IlvTile>();
    IlvManager m = layer.getManager();
    if (m == null || view.getManager() != m || !layer.isVisible() || !layer.isVisible(view))
      return tiles;
    Rectangle v = view.visibleRect();
    IlvRect r = new IlvRect(v.x, v.y, v.width, v.height);
    view.getTransformer().inverse(r);
    if (r.isEmpty())
      return tiles;
    for (IlvTile t : freeTiles)
      if (t.bbox.intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight()))
        tiles.add(t);
    if (origin != null) {
      int[] ix = getTileIndexes(r);
      IlvRect b = new IlvRect();
      for (int i = ix[0]; i <= ix[1]; i++)
        for (int j = ix[2]; j <= ix[3]; j++) {
          tileBBox(i, j, b);
          if (size != null && !b.intersects(size.getX(), size.getY(), size.getWidth(),
                                            size.getHeight()))
            continue;
          Point key = new Point(i, j);
          IlvTile t = gridTiles.get(key);
          if (t == null)
            gridTiles.put(key, t = new IlvTile(this, b, i, j));
          tiles.add(t);
        }
    }
    if (lockFilter != null)
      for (Iterator<IlvTile> i = tiles.iterator(); i.hasNext(); )
        if (!lockFilter.isLockable(i.next(), view))
          i.remove();
    return tiles;
  }

  // ---- objects of the tiles, under the lock

  void add(IlvGraphic g)
  {
    IlvManager m = layer.getManager();
    if (m != null)
      m.addObject(g, layer.getIndex(), true);
  }

  void remove(IlvGraphic g)
  {
    IlvManager m = layer.getManager();
    if (m != null)
      m.removeObject(g, true);
  }

  /** The object held under id, now held once more; g, added, when there is none. */
  IlvGraphic share(Object id, IlvGraphic g)
  {
    Shared s = shared.get(id);
    if (s == null) {
      shared.put(id, s = new Shared());
      s.graphic = g;
      add(g);
    }
    s.count++;
    return s.graphic;
  }

  void unshare(Object id)
  {
    Shared s = shared.get(id);
    if (s != null && --s.count == 0) {
      shared.remove(id);
      remove(s.graphic);
    }
  }

  // ---- listeners

  public void addTileListener(TileListener l)
  {
    listeners.add(l);
  }

  public void removeTileListener(TileListener l)
  {
    listeners.remove(l);
  }

  void fireTileEvent(TileEvent e)
  {
    for (TileListener l : listeners)
      l.tileChanged(e);
  }
}
