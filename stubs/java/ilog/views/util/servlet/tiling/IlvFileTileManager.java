// Stand-in for the framework's disk tile cache (ilog.views.util.servlet.tiling.IlvFileTileManager):
// for now it only creates its root directory.
package ilog.views.util.servlet.tiling;

import java.io.File;

public class IlvFileTileManager implements IlvTileManager
{
  public IlvFileTileManager(File root, long maxSize, long minSize)
  {
    root.mkdirs();
  }
}
