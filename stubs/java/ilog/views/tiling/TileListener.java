// Stand-in for the graphics framework's tile listener (ilog.views.tiling.TileListener).
package ilog.views.tiling;

import java.util.EventListener;

public interface TileListener extends EventListener
{
  void tileChanged(TileEvent event);
}
