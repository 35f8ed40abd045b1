// Stand-in for the graphics framework's tile event (ilog.views.tiling.TileEvent).
package ilog.views.tiling;

import java.util.EventObject;

/**
 * Sent by a tile controller when one of its tiles (the source) has finished loading.
 */
public class TileEvent extends EventObject
{
  /** The type of the event sent when a tile has finished loading. */
  public static final int TILE_LOADED = 7;

  private final int type;

  public TileEvent(IlvTile tile, int type)
  {
    super(tile);
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
