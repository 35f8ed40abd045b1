// Stand-in for the graphics framework's tile lock filter (ilog.views.tiling.IlvTileLockFilter).
package ilog.views.tiling;

import ilog.views.IlvManagerView;
import ilog.views.io.IlvPersistentObject;

/**
 * Decides whether a view that shows a tile may lock it, and so have it loaded.
 */
public interface IlvTileLockFilter extends IlvPersistentObject
{
  boolean isLockable(IlvTile tile, IlvManagerView view);

  /** Whether the filter is saved with its layer. */
  boolean isPersistent();
}
