// Stand-in for the graphics framework's tiled layer (ilog.views.tiling.IlvTiledLayer).
package ilog.views.tiling;

import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import java.awt.Graphics;
import java.io.IOException;

/**
 * A manager layer whose graphics are loaded tile by tile, for the tiles that the views show (see
 * IlvTileController); drawing the layer in a view updates the tiles of that view.
 */
public class IlvTiledLayer extends IlvManagerLayer
{
  private final IlvTileController controller;

  /** A layer whose grid tile (0, 0) is origin (null or empty: free tiles only). */
  public IlvTiledLayer(IlvRect origin, IlvTileCache cache)
  {
    this(origin, cache, 0);
  }

  /**
   * The same; the stand-in has a single level of tiles, so minimumLevel is not used. A null cache
   * keeps no hidden tile: they are released at once.
   */
  public IlvTiledLayer(IlvRect origin, IlvTileCache cache, int minimumLevel)
  {
    controller = new IlvTileController(this, origin, cache);
  }

  /** Reads the layer and its tile origin; it uses the default cache. */
  public IlvTiledLayer(IlvInputStream stream) throws IlvReadFileException
  {
    super(stream);
    IlvRect origin = null;
    try {
      origin = stream.readRect("tileOrigin");
    } catch (IlvFieldNotFoundException e) {
    }
    controller = new IlvTileController(this, origin, IlvDefaultTileCache.GetDefaultCache());
  }

  public void write(IlvOutputStream stream) throws IOException
  {
    super.write(stream);
    IlvRect origin = controller.getTileOrigin();
    if (origin != null)
      stream.write("tileOrigin", origin);
  }

  public IlvTileController getTileController()
  {
    return controller;
  }

  public IlvTileLoader getTileLoader()
  {
    return controller.getTileLoader();
  }

  public void setTileLoader(IlvTileLoader loader)
  {
    controller.setTileLoader(loader);
  }

  /** The size given to setSize, or null. */
  public IlvRect getSize()
  {
    return controller.getSize();
  }

  /** Limits the grid to the tiles meeting size. */
  public void setSize(IlvRect size)
  {
    controller.setSize(size);
  }

  /** Changes the tile origin, releasing the grid tiles. */
  protected void initTileOrigin(IlvRect origin)
  {
    controller.setTileOrigin(origin);
  }

  protected void drawImpl(Graphics g, IlvManagerView view)
  {
    controller.updateView(view);
    super.drawImpl(g, view);
  }
}
