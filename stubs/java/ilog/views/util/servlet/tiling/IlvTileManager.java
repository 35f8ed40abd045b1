// Stand-in for the framework's tile cache type (ilog.views.util.servlet.tiling.IlvTileManager):
// encoded tile images by key.
package ilog.views.util.servlet.tiling;

import java.io.IOException;

public interface IlvTileManager
{
  /** The cached tile of this key, null when not cached. */
  byte[] getTile(String key) throws IOException;

  void putTile(String key, byte[] tile) throws IOException;
}
