/*
 * Enables loading on the given loader as soon as it is built; tile events are ignored, so creating
 * the listener is its only effect.
 */
package ilog.views.maps.format.oracle;

import ilog.views.tiling.TileEvent;
import ilog.views.tiling.TileListener;

import java.sql.SQLException;

/**
 * Installed by {@link IlvSDOLayer} on the tile controller of a layer with an
 * {@link IlvDefaultSDOTileLoader}: lets that loader load tiles once the
 * layer is set up.
 */
final class _SDOTileListener implements TileListener {

    _SDOTileListener(IlvDefaultSDOTileLoader loader) throws SQLException {
        loader.loadEnabled = true;
    }

    public void tileChanged(TileEvent event) {
    }
}
