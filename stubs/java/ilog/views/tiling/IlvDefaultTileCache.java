// Stand-in for the graphics framework's default tile cache (ilog.views.tiling.IlvDefaultTileCache).
package ilog.views.tiling;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Keeps at most a given number of hidden tiles and releases the one hidden longest first.
 */
public class IlvDefaultTileCache extends IlvTileCache
{
  private static IlvDefaultTileCache defaultCache;
  private final int size;
  private final LinkedHashSet<IlvTile> tiles = new LinkedHashSet<IlvTile>();

  /** A cache of 10 tiles. */
  public IlvDefaultTileCache()
  {
    this(10);
  }

  /** A cache of size tiles (0: hidden tiles are released at once). */
  public IlvDefaultTileCache(int size)
  {
    this.size = size;
  }

  public IlvDefaultTileCache(IlvInputStream stream) throws IlvReadFileException
  {
    this(stream.readInt("size"));
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    stream.write("size", size);
  }

  /** The cache shared by the layers that name no other. */
  public static synchronized IlvDefaultTileCache GetDefaultCache()
  {
    if (defaultCache == null)
      defaultCache = new IlvDefaultTileCache();
    return defaultCache;
  }

  protected void tileCached(IlvTile tile)
  {
    IlvTile eldest = null;
    synchronized (tiles) {
      tiles.add(tile);
      if (tiles.size() > size) {
        Iterator<IlvTile> i = tiles.iterator();
        eldest = i.next();
        i.remove();
      }
    }
    if (eldest != null)
      releaseTile(eldest);
  }

  protected void tileRemoved(IlvTile tile)
  {
    synchronized (tiles) {
      tiles.remove(tile);
    }
  }
}
