// Stand-in for the graphics framework's tile cache (ilog.views.tiling.IlvTileCache).
package ilog.views.tiling;

import ilog.views.io.IlvPersistentObject;

/**
 * Keeps loaded tiles that no view shows any more, so that they come back without loading, and
 * releases them when it chooses.
 */
public abstract class IlvTileCache implements IlvPersistentObject
{
  /** Called when no view shows the loaded tile any more: keep it, or release it (releaseTile). */
  protected abstract void tileCached(IlvTile tile);

  /** Called when a kept tile is shown again or dropped: forget it without releasing it. */
  protected abstract void tileRemoved(IlvTile tile);

  /** Releases a kept tile through the loader of its controller. */
  protected void releaseTile(IlvTile tile)
  {
    synchronized (tile.getController().lock()) {
      tile.release();
    }
  }
}
