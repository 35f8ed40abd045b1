// Stand-in for the graphics framework's tile loader (ilog.views.tiling.IlvTileLoader).
package ilog.views.tiling;

import ilog.views.io.IlvPersistentObject;

/**
 * Brings the graphics of a tile in (calling the tile's loadComplete when done) and takes them
 * out.
 */
public interface IlvTileLoader extends IlvPersistentObject
{
  /** Adds the graphics of tile (IlvTile.addObject), then calls tile.loadComplete(). */
  void load(IlvTile tile) throws Exception;

  /** Removes the graphics of tile, which no view shows any more. */
  void release(IlvTile tile);

  /** Whether the loader is saved with its layer. */
  boolean isPersistent();
}
