// Stand-in for the framework's disk tile cache (ilog.views.util.servlet.tiling.IlvFileTileManager):
// each tile is a file of its root directory named from its key; once over maxSize bytes the
// oldest tiles are deleted down to minSize. Dropped from its session, it deletes its tiles.
package ilog.views.util.servlet.tiling;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

public class IlvFileTileManager implements IlvTileManager, HttpSessionBindingListener
{
  private final File root;
  private final long maxSize, minSize;
  private final Map<File, Integer> tiles = new LinkedHashMap<File, Integer>();
  private long size;

  public IlvFileTileManager(File root, long maxSize, long minSize)
  {
    this.root = root;
    this.maxSize = maxSize;
    this.minSize = minSize;
    root.mkdirs();
  }

  private File file(String key)
  {
    return new File(root, URLEncoder.encode(key, StandardCharsets.UTF_8) + ".tile");
  }

  public synchronized byte[] getTile(String key) throws IOException
  {
    File f = file(key);
    return tiles.containsKey(f) && f.isFile() ? Files.readAllBytes(f.toPath()) : null;
  }

  public synchronized void putTile(String key, byte[] tile) throws IOException
  {
    File f = file(key);
    Files.write(f.toPath(), tile);
    Integer old = tiles.put(f, tile.length);
    size += tile.length - (old == null ? 0 : old);
    if (size > maxSize)
      clear(minSize);
  }

  /** Deletes the oldest tiles until at most limit bytes are left. */
  private void clear(long limit)
  {
    for (java.util.Iterator<Map.Entry<File, Integer>> i = tiles.entrySet().iterator();
         size > limit && i.hasNext(); ) {
      Map.Entry<File, Integer> e = i.next();
      e.getKey().delete();
      size -= e.getValue();
      i.remove();
    }
  }

  public void valueBound(HttpSessionBindingEvent event)
  {
  }

  public synchronized void valueUnbound(HttpSessionBindingEvent event)
  {
    clear(-1);
  }
}
