package ilog.views.maps.format.cadrg;

import ilog.views.IlvGraphic;
import ilog.views.IlvLayerVisibilityFilter;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.projection.IlvGeographicProjection;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.tiling.IlvDefaultTileCache;
import ilog.views.tiling.IlvTile;
import ilog.views.tiling.IlvTileCache;
import ilog.views.tiling.IlvTileLoader;
import ilog.views.tiling.IlvTiledLayer;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * An <i>IlvTiledLayer</i> that can display CADRG maps.
 * <p>
 * This class specializes the IlvTiledLayer class to create a map layer capable
 * of reading CADRG map files.
 * 
 * @see IlvTiledLayer
 */
public class IlvCADRGLayer extends IlvTiledLayer {
	/**
	 * Set in every constructor; the tile loader and getPreferredScale use it without a null check.
	 */
	private IlvCADRGCoverage coverage;
	private boolean transparencyEnabled = false;
	private IlvFeatureRenderer imageRenderer = null;
	/**
	 * Shared by every layer built without an explicit cache; getDefaultTileCache creates it on
	 * first use.
	 */
	private static IlvDefaultTileCache defaultTileCache = null;

	/**
	 * CADRG tile loader.
	 */
	final class CADRGTileLoader implements IlvTileLoader {
		public void load(IlvTile tile) throws Exception {
			// Empties the static TOC reader cache, so the next getTocReader call opens the table
			// of contents again.
			clearTocCache();
			int column = tile.getColumn();
			// With 4 coverage rows, tile row 0 maps to frame row 3.
			int row = coverage.getRows() - tile.getRow() - 1; // frame rows are counted from the bottom
			IlvCADRGFrame frame = coverage.getFrame(row, column);
			// A missing frame leaves the tile empty, but the tile is still completed and repainted
			// below.
			if (frame != null) {
				IlvCADRGFrameReader reader;
				try {
					reader = frame.makeReader(transparencyEnabled);
				} catch (FileNotFoundException e) {
					// The tile is still marked complete so it does not stay pending; no repaint is
					// requested on this path.
					tile.notifyError(e);
					tile.loadComplete();
					return;
				}
				try {
					IlvFeatureRenderer renderer = getImageRenderer();
					IlvMapFeature mapFeature = reader.getNextFeature();
					IlvCoordinateTransformation t;
					// Any failure here, including a null first feature or a manager without a
					// coordinate system, falls back to a transformation created from null systems
					// so loading goes on.
					try {
						IlvCoordinateSystem destSRS = IlvCoordinateSystemProperty
								.GetCoordinateSystem(tile.getController().getManager());
						t = IlvCoordinateTransformation.CreateTransformation(mapFeature.getCoordinateSystem(), destSRS);
					} catch (Throwable rc) {
						t = IlvCoordinateTransformation.CreateTransformation(null, null);
					}
					while (mapFeature != null) {
						try {
							IlvGraphic g = renderer.makeGraphic(mapFeature, t);
							tile.addObject(g, null);
						} catch (IlvProjectionException e) {
							// A projection failure drops only this feature; the remaining features
							// are still rendered.
							tile.notifyError(e);
						}
						mapFeature = reader.getNextFeature();
					}
				} finally {
					// Runs even if rendering throws, so the frame reader is always disposed.
					reader.dispose();
				}
			}

			IlvManager manager = tile.getController().getManager();
			IlvRect invalid = new IlvRect();
			tile.boundingBox(invalid);
			// The tile is completed before its area is invalidated, so the repaint sees the new
			// objects.
			tile.loadComplete();
			manager.invalidateRegion(invalid);
		}

		public void release(IlvTile tile) {
			IlvManager manager = tile.getController().getManager();
			IlvRect invalid = new IlvRect();
			tile.boundingBox(invalid);
			// Bounds are taken before deleteAll so the area the objects covered is repainted.
			tile.deleteAll();
			manager.invalidateRegion(invalid);
		}

		/**
		 * Not persistent: write stores nothing and the stream constructor installs a fresh loader.
		 */
		public boolean isPersistent() {
			return false;
		}

		public void write(IlvOutputStream os) {
			// do nothing
		}
	}

	/**
	 * <i>IlvLayerVisibilityFilter</i> that hides the layer when a transformed
	 * tile is smaller than 20 in width or height.
	 */
	final class CADRGVisibilityFilter extends IlvLayerVisibilityFilter {
		@Override
		public boolean isVisible(IlvManagerLayer layer, IlvManagerView view) {
			IlvTransformer t = view.getTransformer();
			// Without a transformer or a tile origin the layer stays visible.
			if (t == null) {
				return true;
			}
			IlvRect bbox = getTileController().getTileOrigin();
			if (bbox == null) {
				return true;
			}
			// The tile origin is in manager coordinates; after transforming, the 20 threshold
			// applies to its size in the view.
			t.apply(bbox);
			if (bbox.width < 20 || bbox.height < 20) {
				return false;
			}
			return true;
		}

		public boolean isPersistent() {
			return false;
		}
	}

	/**
	 * Constructs a CADRG map layer from a CADRG coverage.
	 * @param coverage The coverage for the layer.
	 * @see IlvCADRGCoverage
	 */
	public IlvCADRGLayer(IlvCADRGCoverage coverage) {
		// The tile origin is one frame cell, while updateTileSize gives the controller the whole
		// coverage extent.
		super(getCoverageBounds(coverage), getDefaultTileCache());
		this.coverage = coverage;
		updateTileSize(coverage);
		getTileController().setTileLoader(new CADRGTileLoader());
		addVisibilityFilter(new CADRGVisibilityFilter());
	}

	/**
	 * Constructs a CADRG map layer from a CADRG coverage.
	 * @param coverage The coverage for the layer.
	 * @param cache The tile cache for the layer.
	 * @see IlvCADRGCoverage
	 * @see IlvTileCache
	 */
	public IlvCADRGLayer(IlvCADRGCoverage coverage, IlvTileCache cache) {
		super(getCoverageBounds(coverage), cache);
		this.coverage = coverage;
		updateTileSize(coverage);
		getTileController().setTileLoader(new CADRGTileLoader());
		addVisibilityFilter(new CADRGVisibilityFilter());
	}

	/**
	 * Sets whether the CADRG frame transparency should be taken into account
	 * when displaying the tile images.
	 * @param is_transparency_enabled Whether or not to display the frame
	 *            transparency.
	 * @see #isTransparencyEnabled
	 */
	public void setTransparencyEnabled(boolean is_transparency_enabled) {
		this.transparencyEnabled = is_transparency_enabled;
	}

	/**
	 * Returns whether frame transparency is currently displayed.
	 * @return <code>true</code> the frame transparency is displayed;
	 *         <code>false</code> otherwise.
	 * @see #setTransparencyEnabled
	 */
	public boolean isTransparencyEnabled() {
		return transparencyEnabled;
	}

	/**
	 * Sets the image renderer to use to render CADRG frames.
	 * @param renderer The image renderer to use to render CADRG frames.
	 */
	public void setImageRenderer(IlvFeatureRenderer renderer) {
		imageRenderer = renderer;
	}

	/**
	 * Returns the image renderer that was used to render CADRG frames.
	 * @return The image renderer that was used to render CADRG frames.
	 */
	public IlvFeatureRenderer getImageRenderer() {
		if (imageRenderer == null) {
			imageRenderer = new IlvDefaultImageRenderer();
		}
		return imageRenderer;
	}

	/**
	 * Covers the whole coverage; y is negated so northern latitudes lie higher. Example: corners
	 * (10, 50) and (20, 40) give x 10, y -50, width 10, height 10.
	 */
	private void updateTileSize(IlvCADRGCoverage coverage) {
		IlvCoordinate upperLeft = coverage.getUpperLeftCorner();
		IlvCoordinate lowerRight = coverage.getLowerRightCorner();
		IlvRect tileSizeRect = new IlvRect((float) (upperLeft.x), -(float) (upperLeft.y),
				(float) (lowerRight.x - upperLeft.x), (float) (upperLeft.y - lowerRight.y));
		getTileController().setSize(tileSizeRect);
	}

	/**
	 * Bounds of the upper left frame, tile (0,0); if that frame is absent, the coverage extent is
	 * divided by the column and row counts. Example: an extent of 10 by 6 over 5 columns and 3 rows
	 * gives a 2 by 2 cell.
	 * Returns null when either corner is missing.
	 */
	private static IlvRect getCoverageBounds(IlvCADRGCoverage coverage) {
		IlvCADRGFrame zeroFrame = coverage.getFrame(coverage.getRows() - 1, 0);
		if (zeroFrame == null) {
			IlvCoordinate upperLeft = coverage.getUpperLeftCorner();
			IlvCoordinate lowerRight = coverage.getLowerRightCorner();
			if (upperLeft != null && lowerRight != null) {
				double frameWidth = (lowerRight.x - upperLeft.x) / coverage.getColumns();
				double frameHeight = (upperLeft.y - lowerRight.y) / coverage.getRows();
				return new IlvRect((float) (upperLeft.x), -(float) (upperLeft.y), (float) (frameWidth),
						(float) (frameHeight));
			}
		} else {
			IlvCoordinate upperLeft = zeroFrame.getUpperLeftCorner();
			IlvCoordinate lowerRight = zeroFrame.getLowerRightCorner();
			return new IlvRect((float) (upperLeft.x), -(float) (upperLeft.y), (float) (lowerRight.x - upperLeft.x),
					(float) (upperLeft.y - lowerRight.y));
		}
		return null;
	}

	// Cache of TOC readers shared by all layers; cleared on each tile load.
	private static Vector tocReaderCache = new Vector();

	/**
	 * Matches on the exact source string, so a file path and a URL naming the same file get
	 * separate readers.
	 */
	private static IlvCADRGTocReader getTocReader(String source, boolean fromUrl) throws IOException {
		for (int i = 0; i < tocReaderCache.size(); i++) {
			IlvCADRGTocReader reader = (IlvCADRGTocReader) tocReaderCache.elementAt(i);
			if (reader.source.equals(source)) {
				return reader;
			}
		}
		IlvCADRGTocReader reader;
		if (fromUrl) {
			URL sourceURL = new URL(source);
			reader = new IlvCADRGTocReader(sourceURL);
		} else
			reader = new IlvCADRGTocReader(source);
		tocReaderCache.addElement(reader);
		return reader;
	}

	private static void clearTocCache() {
		tocReaderCache.setSize(0);
	}

	/**
	 * Reads a CADRG map layer from an input stream.
	 * @param stream The stream from which the layer should be read.
	 * @exception IlvReadFileException When an error occurs reading the file.
	 */
	public IlvCADRGLayer(IlvInputStream stream) throws IlvReadFileException {
		// Fields are read in the order write emits them: transparency, url, cadrgTableOfContent,
		// coverageIndex, then the optional imageRenderer.
		super(stream);
		transparencyEnabled = stream.readBoolean("transparency");
		boolean fromURL = stream.readBoolean("url");
		String source = stream.readString("cadrgTableOfContent");
		int index = stream.readInt("coverageIndex");
		try {
			IlvCADRGCoverage[] coverages = getTocReader(source, fromURL).getCoverages();
			// Rejects a stored index that does not fit the coverages found in the table of
			// contents.
			if (index < 0 || index >= coverages.length) {
				throw new IlvReadFileException("invalid coverage index: " + index);
			}
			coverage = coverages[index];
			getTileController().setTileLoader(new CADRGTileLoader());
			addVisibilityFilter(new CADRGVisibilityFilter());
		} catch (IOException e) {
			throw new IlvReadFileException(e.getMessage());
		}
		try {
			imageRenderer = (IlvFeatureRenderer) stream.readPersistentObject("imageRenderer");
		} catch (IlvFieldNotFoundException e) {
			// getImageRenderer later creates the default renderer when this stays null.
			imageRenderer = null;
		}
	}

	/**
	 * Returns the scale that you should use when loading the CADRG layer in a
	 * map.
	 * @return The scale factor for displaying the layer.
	 */
	public float getPreferredScale() {
		IlvRect sz = getSize();
		IlvCoordinate ct = new IlvCoordinate(sz.x + sz.width / 2f, sz.y + sz.height / 2f);
		IlvCADRGFrame frame = coverage.getFrame(0, 0);
		if (frame == null) {
			// Without frame (0,0) there is no frame width to scale by, so 1 is returned.
			return 1;
		}
		IlvCoordinate upperLeft = frame.getUpperLeftCorner();
		IlvCoordinate lowerRight = frame.getLowerRightCorner();

		double ctX = ct.x;
		double ctY = ct.y;

		// Get the difference in coords
		IlvCoordinate pt0 = new IlvCoordinate(ctX, ctY);
		// pt0 and pt1 differ only in x, so deltaX is the frame width; a width of 2 gives 1536 / 2
		// = 768.
		IlvCoordinate pt1 = new IlvCoordinate(ctX + lowerRight.x - upperLeft.x, ctY);

		double deltaX = (pt1.x - pt0.x);
		float realWorldScale = (float) Math.abs(1536 / deltaX);
		Dimension sz2 = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension screenSize = IlvScaleController.GetScreenSizeMM();
		// Millimetres per pixel, vertically and horizontally; the two are averaged below.
		float q1 = (float) (screenSize.height) / (float) (sz2.height);
		float q2 = (float) (screenSize.width) / (float) (sz2.width);
		realWorldScale *= ((q1 + q2) / 2f);

		// convert from millimeters to the projection unit
		IlvProjection proj = new IlvGeographicProjection();
		// Divides by 1000 to go from millimetres to metres, then converts to the geographic
		// projection's unit.
		realWorldScale = (float) proj.getUnit().fromMeters(realWorldScale / 1000f);
		return realWorldScale;
	}

	@Override
	public void write(IlvOutputStream os) throws IOException {
		super.write(os);
		os.write("transparency", transparencyEnabled);
		os.write("url", coverage.isFromUrl());
		os.write("cadrgTableOfContent", coverage.tocFileName);
		os.write("coverageIndex", coverage.index);
		// Only a persistent renderer is written; the stream constructor treats the field as
		// optional.
		if (imageRenderer != null && imageRenderer.isPersistent()) {
			os.write("imageRenderer", imageRenderer);
		}
	}

	/**
	 * Created once, then reused by all layers built with the single-argument constructor.
	 */
	private static IlvTileCache getDefaultTileCache() {
		if (defaultTileCache == null) {
			defaultTileCache = new IlvDefaultTileCache(1);
		}
		return defaultTileCache;
	}

}
