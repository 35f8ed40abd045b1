/*
 * Tile loader that reuses one region-of-interest iterator for every tile. getFeatureIterator
 * narrows the iterator to the tile's area and restarts it. load holds the iterator's lock around
 * the superclass load, so two tiles never drive the shared iterator at once.
 */
package ilog.views.maps.tiling;

import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.format.IlvMapTileLoader;
import ilog.views.tiling.IlvTile;

/**
 * A tile loader that loads each {@link IlvAreaOfInterestTile} with the
 * features a region-of-interest iterator gives for the area of the tile. The
 * iterator is shared by the tiles, which are loaded one at a time.
 */
public class IlvRegionOfInterestTileLoader extends IlvMapTileLoader {

    private final IlvMapRegionOfInterestIterator iterator;

    /**
     * Creates a loader on <code>iterator</code>. Until another renderer is
     * set, the features are drawn by the default renderer, with geodetic
     * paths when <code>geodetic</code> is true.
     */
    public IlvRegionOfInterestTileLoader(IlvMapRegionOfInterestIterator iterator,
                                         boolean geodetic) {
        this.iterator = iterator;
        // The constructor installs a default renderer; IlvTilableDataSource.start replaces it with
        // the source's own renderer.
        setFeatureRenderer(IlvDataSourceStylingFactory.getFactory()
                           .createDefaultRenderer(false, geodetic));
    }

    /**
     * Restricts the iterator to the area of the tile and restarts it.
     */
    public IlvMapFeatureIterator getFeatureIterator(IlvTile tile) {
        // Other tile types leave the previous region in place, so they are loaded with whatever
        // area was set last.
        if (tile instanceof IlvAreaOfInterestTile) {
            IlvAreaOfInterestTile t = (IlvAreaOfInterestTile)tile;
            iterator.setRegionOfInterest(t.minLon, t.minLat, t.maxLon, t.maxLat);
        }
        // The restart is needed because the same iterator was run to its end by the previous tile.
        iterator.restart();
        return iterator;
    }

    public void load(IlvTile tile) throws Exception {
        synchronized (iterator) {
            super.load(tile);
        }
    }

    /**
     * The loader is not saved: its data source creates it again.
     */
    public boolean isPersistent() {
        return false;
    }

    /**
     * Writes nothing, in line with isPersistent returning false.
     */
    public void write(IlvOutputStream stream) {
    }
}
