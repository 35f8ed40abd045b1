/*
 * Turns on loading in the given tile loader as soon as the listener is built, then ignores every
 * tile change event it receives.
 */
package ilog.views.maps.format.oracle.objectmodel;

import ilog.views.tiling.TileEvent;
import ilog.views.tiling.TileListener;

import java.sql.SQLException;

/**
 * The tile listener an <code>IlvObjectSDOLayer</code> installs on its tile controller once the
 * layer is set up: from then on its tile loader loads the tiles that views show.
 */
final class _8iTileListener implements TileListener {

    _8iTileListener(IlvDefaultObjectSDOTileLoader loader) throws SQLException {
        // Setting the loader's flag is the constructor's only effect, so the order matters: the
        // loader's loads are enabled as soon as this listener exists.
        loader.loadEnabled = true;
    }

    /** Nothing more to do when a tile is loaded: each load ran its own window query. */
    public void tileChanged(TileEvent event) {
    }
}
