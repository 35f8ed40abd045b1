package ilog.views.maps.raster;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.raster.datasource.IlvThreadMonitoringData;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvConcatenatedTransform;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

/**
 * This class is the abstract base class for raster file readers. It provides
 * implementations of the {@link ilog.views.maps.IlvMapFeatureIterator} 
 * interface features.
 */
public abstract class IlvRasterAbstractReader 
    implements IlvMapReusableFeatureIterator, IlvPersistentObject {
    
  /**
   * The per-image keys get the index appended, for example "rasterProperties0" and "buffer0".
   */
  private final static String transformationKey = "transformation";
  private final static String rasterPropertiesKey = "rasterProperties";
  private final static String bufferKey = "buffer";
  private final static String imageCountKey = "imageCount";

  /**
   * This is a single-entry cache for computeLimits, keyed on corners and size only. The returned
   * rectangle is this shared instance, so callers must copy it before the next call.
   */
  private final Rectangle2D.Double cachedBounds = new Rectangle2D.Double();
  private int cachedNumColumns = 0;
  private IlvCoordinate cachedLowerLeft = new IlvCoordinate();
  private IlvCoordinate cachedUpperRight = new IlvCoordinate();
  private int cachedNumLines = 0;
  /**
   * Iterator position; it is not persisted, so a reader built from a stream starts at the first
   * feature.
   */
  private transient int nextFeatureIndex = 0;
  /**
   * Kept equal to transformation.getInverse(). Both the stream constructor and setTransformation
   * update it along with the transformation.
   */
  private transient IlvCoordinateTransformation inverseTransformation = null;
  

  private Vector rasterPropertiesList = new Vector();
  private Vector rasterBuffers = new Vector();
  private IlvCoordinateTransformation transformation = null;
  private static int defaultMaxIntervals = 16;
  /**
   * Captured from the static default when the reader is created; later changes to the default do
   * not affect existing readers.
   */
  private int maxIntervals = defaultMaxIntervals;
  protected boolean needReload = false;
  private boolean highQualityRendering;
  private boolean forceImageLoadingWhenSaving = false;
  
  /**
   * Returns the maximum number of intervals used to determine the geographic
   * coordinates of the rectangles that cover the transformed array of pixels
   * (if the transformation is not orthogonal). This value is used when
   * instantiating raster readers.
   * @see ilog.views.maps.IlvMapUtil#computeTransformedBounds
   */
  public static int getDefaultMaximumIntervalsForDeterminingImageLocation() {
    return defaultMaxIntervals;
  }

  /**
   * Sets the maximum number of intervals used to determine the geographic
   * coordinates of the rectangles that cover the transformed array of pixels
   * (if the transformation is not orthogonal). The
   * setMaximumIntervalsForDeterminingImageLocation() method of this class may
   * be used to change this value on a per-object basis.
   * @see ilog.views.maps.IlvMapUtil#computeTransformedBounds
   * @see ilog.views.maps.raster.IlvRasterAbstractReader#getMaximumIntervalsForDeterminingImageLocation
   * @see ilog.views.maps.raster.IlvRasterAbstractReader#setMaximumIntervalsForDeterminingImageLocation
   */
  public static void setDefaultMaximumIntervalsForDeterminingImageLocation(int maxIntervals){
    defaultMaxIntervals = maxIntervals;
  }

  /**
   * Creates a reader.
   */
  public IlvRasterAbstractReader() {
  }
  
  /**
   * Creates a reader, reading images from a stream.
   * @param input The input stream.
   * @throws IlvReadFileException 
   */
  public IlvRasterAbstractReader(IlvInputStream input)
      throws IlvReadFileException {
    try {
      this.transformation =
	(IlvCoordinateTransformation)
	input.readPersistentObject(transformationKey);
      inverseTransformation = this.transformation.getInverse();
    } catch (IlvFieldNotFoundException ex) {
      // transformation is optional
      this.transformation = null;
      inverseTransformation = null;
    }
    // A negative count means write() stored no images. The loop then runs zero times and
    // needReload is set.
    int n = input.readInt(imageCountKey);
    boolean needRefresh = false;
    for (int i = 0; i < n; i++) {
      IlvRasterProperties rasterProps = (IlvRasterProperties)
	  input.readPersistentObject(rasterPropertiesKey + i);
      IlvRasterMappedBuffer rasterBuffer = (IlvRasterMappedBuffer)
	  input.readPersistentObject(bufferKey + i);
      // A zero-length buffer read back also requires a reload to get its pixels.
      if (rasterBuffer.getArraySize() == 0)
	needRefresh = true;
      addRaster(rasterProps, rasterBuffer);
    }
    if (n < 0 || needRefresh)
      needReload = true;
  }
  
  /**
   * Reloads the images if needed. This implementation only clears the
   * reload flag.
   * 
   */
  public void reload(IlvThreadMonitoringData monitoringData) {
    // Subclasses that load images override this; the base only clears the flag.
    needReload = false;
  }

  /**
   * Adds a raster image.
   * @param rasterProps The image properties.
   * @param rasterBuffer The image bytes.
   * @return The index of the newly added raster image.
   */
  public synchronized int addRaster(IlvRasterProperties rasterProps,
			       IlvRasterMappedBuffer rasterBuffer) {
    // The two vectors are parallel: index i in one matches index i in the other. The method is
    // synchronized so that a pair of adds is not interleaved with another add or remove.
    rasterPropertiesList.add(rasterProps);
    rasterBuffers.add(rasterBuffer);
    return rasterBuffers.size() - 1;
  }
  
  /**
   * Removes the image at the specified index.
   */
  public synchronized void removeRaster(int index) {
    // An out-of-range index is ignored. A removal shifts every later index down by one, so indexes
    // returned by addRaster can go stale.
    if (index >= 0 && index < rasterPropertiesList.size()) {
      rasterPropertiesList.remove(index);
      rasterBuffers.remove(index);
    }
  }
  
  /**
   * Creates the {@link IlvRasterTileLoader} object given its properties and
   * data buffer.
   * @param rasterProperties the properties object for the raster image 
   * @param rasterBuffer the mapped byte buffer 
   * @param index is the index of the loader in the collection of loaders 
   * @param subsample indicates if the loader will be a 
   * {@link IlvRasterSubsamplingLoader}
   * @return the tile loader
   */
  public IlvRasterTileLoader createRasterTileLoader( 
      IlvRasterProperties rasterProperties,
      IlvRasterMappedBuffer rasterBuffer,
      int index, boolean subsample){
    IlvRasterTileLoader loader = null; 
    if(index == 1){
      boolean test = true;
    }
    if (subsample) {
      // The subsampling loader is built with the image's current tile width.
      loader = new IlvRasterSubsamplingLoader(rasterProperties, rasterBuffer, 
          this.getTransformation(), rasterProperties.getTileWidth()); 
    } else {
      loader = new IlvRasterTileLoader(rasterProperties, rasterBuffer,
                                   this.getTransformation()); 
    }
    loader.setHighQualityRendering(this.isHighQualityRendering()); 
    
    return loader;
  }
  
  /**
   * Sets whether the tile loaders created by this reader use high quality
   * rendering.
   * @param highQualityRendering true for high quality rendering.
   */
  public void setHighQualityRendering(boolean highQualityRendering) {
    this.highQualityRendering = highQualityRendering;
  }

  public boolean isHighQualityRendering() {
    return highQualityRendering;
  }

  /**
   * Disposes the reader. 
   * In particular, the allocated mapped buffers are cleared.
   */
  public void dispose() {
    // Buffers are cleared before the lists are emptied, because afterwards they are no longer
    // reachable here. Afterwards getImageCount returns 0 and getNextFeature returns null.
    for (int i = 0; i < rasterBuffers.size(); i++)
      ((IlvRasterMappedBuffer) rasterBuffers.get(i)).clear();
    rasterBuffers.clear();
    rasterPropertiesList.clear();
  }

  /**
   * Returns the filter that knows how to render this index.
   * @return The filter that knows how to render this index.
   */
  public IlvFeatureRenderer getDefaultFeatureRenderer() {
    return new IlvRasterImageRenderer();
  }

  /**
   * Returns the bounding box of the image at the specified index.
   */
  public Rectangle2D.Double getImageBounds(int index) {
    // Throws if index is outside the vector. The result is the shared cached rectangle.
    return computeGisImageBounds(index,
	(IlvRasterProperties)rasterPropertiesList.get(index));
  }

  /**
   * Returns the math transform.
   * @return The math transform.
   */
  public abstract IlvMathTransform getInternalTransformation(int index);

  /**
   * Returns the inverse coordinate transformation
   * @return the inverse coordinate transformation
   */
  public IlvCoordinateTransformation getInverseTransformation() {
    // Null when the reader has no transformation.
    return inverseTransformation;
  }

  /**
   * Returns the lower right coordinate of the first image.
   * @return The lower right coordinate.
   */
  public IlvCoordinate getLowerRightCorner() {
    return getLowerRightCorner(0);
  }

  /**
   * Returns the next Map feature.
   * @return The next Map feature.
   * @see #restart
   */
  public IlvMapFeature getNextFeature() {
    // Returns null once every image has been returned, until restart() is called.
    if (nextFeatureIndex < this.rasterPropertiesList.size()) {
      IlvRasterProperties rasterProperties = getRasterProperties(nextFeatureIndex);
      IlvRasterTileLoader loader = createRasterTileLoader( 
          rasterProperties,
          getRasterMappedBuffer(nextFeatureIndex),
          nextFeatureIndex,
          false); 
      loader.setInternalTransformation(getInternalTransformation(nextFeatureIndex));
      loader.setProperties(getProperties(nextFeatureIndex));
      // The loader is created before this step. The stored properties are then changed to a single
      // tile covering the whole image, and every later loader built from these properties sees
      // that tile size.
      rasterProperties.setTileWidth(rasterProperties.getNumColumns());
      rasterProperties.setTileHeight(rasterProperties.getNumLines());
      IlvMapFeature feature = new IlvMapFeature();
      IlvMapRasterGeometry rasterGeometry = new IlvMapRasterGeometry();
      feature.setGeometry(rasterGeometry);
      feature.setCoordinateSystem(this.getCoordinateSystem());
      rasterGeometry.upperLeftCorner = this.getUpperLeftCorner(nextFeatureIndex);
      rasterGeometry.lowerRightCorner = this.getLowerRightCorner(nextFeatureIndex);
      
      // set the projected coordinates
      Rectangle2D.Double imageBounds = this.getImageBounds(nextFeatureIndex);
      // The bounds are copied at once, because getImageBounds returns the shared cache that the
      // next computeLimits call overwrites.
      rasterGeometry.projectedP1 = new Point2D.Double(imageBounds.x, imageBounds.y); 
      rasterGeometry.projectedP2 = new Point2D.Double(imageBounds.x+imageBounds.width, imageBounds.y+imageBounds.height); 
  
      rasterGeometry.loader = loader;
      // The loader doubles as the feature's identifier.
      feature.setId(loader);
      feature.setAttributes(getProperties(nextFeatureIndex));
      nextFeatureIndex++;
      return feature;
    }
    return null;
  }
  
  /**
   * Restarts the iterator. Once restarted, the iterator goes back to the
   * first feature.
   * @see #getNextFeature
   */
  public void restart() {
    nextFeatureIndex = 0;
  }

  /**
   * Returns the attibute properties of this object.
   * @return The attribute properties of this object.
   */
  public abstract IlvFeatureAttributeProperty getProperties(int index);

  /**
   * Returns an image tile loader.
   * Do not call this method if the file does not contain an image.
   * @see ilog.views.maps.raster.IlvRasterTileLoader
   */
  public IlvRasterTileLoader getTileLoader(int index){
    return getTileLoader(index, false);
  }
  
  
  public IlvRasterTileLoader getTileLoader(int index, boolean subsample) {
    IlvRasterTileLoader loader = createRasterTileLoader( 
        (IlvRasterProperties) this.rasterPropertiesList.get(index),
        (IlvRasterMappedBuffer)this.rasterBuffers.get(index),
        index,
        subsample); 
    loader.setInternalTransformation(getInternalTransformation(index));
    loader.setProperties(getProperties(index));
    return loader;
  }

  /**
   * Returns the path collection of image tile loaders for all the objects.
   * @return The path collection of image tile loaders for all the objects,
   * or null if there is no image.
   */
  public Collection getTileLoaders() {
    // Returns null, not an empty collection, when there are no images.
    if (rasterPropertiesList.size() == 0)
      return null;
    Vector loaderList = new Vector();
    for (int i = 0; i < rasterPropertiesList.size(); i++) {
      loaderList.add(getTileLoader(i));
    }
    return loaderList;
  }

  /**
   * Returns the transformation used to position the data in the view surface.
   * @return The transformation used to position the data in the view surface.
   */
  public IlvCoordinateTransformation getTransformation() {
    return this.transformation;
  }

  /**
   * Returns the upper left coordinates of the objects.
   * @return The upper left coordinates of the objects.
   */
  public IlvCoordinate getUpperLeftCorner() {
    return getUpperLeftCorner(0);
  }

  /**
   * Returns true if this file is geo-referenced.
   * @return true if this file is geo-referenced.
   */
  public boolean isGeoreferenced() {
    return true;
  }

  /**
   * Sets the transformation used to position the data in the view surface.
   * @param transformation The transformation used.
   */
  public void setTransformation(IlvCoordinateTransformation transformation) {
    this.transformation = transformation;
    // transformation must not be null here, since getInverse is called on it. The cache is reset
    // below so the next computeLimits recomputes with the new transformation.
    this.inverseTransformation = transformation.getInverse();
    // clear caches
    cachedLowerLeft.x = Double.NaN; cachedLowerLeft.y = Double.NaN;
    cachedUpperRight.x = Double.NaN; cachedUpperRight.y = Double.NaN;
    // Integer.MIN_VALUE never equals a real image size, so the next cache check fails.
    cachedNumColumns = Integer.MIN_VALUE;
    cachedNumLines = Integer.MIN_VALUE;
  }

  public void setForceImageLoadingWhenSaving(boolean newForceImageLoadingWhenSaving) {
    forceImageLoadingWhenSaving = newForceImageLoadingWhenSaving;
  }

  public boolean isForceImageLoadingWhenSaving() {
    return forceImageLoadingWhenSaving;
  }

  /**
   * Persists the reader to an output stream.
   * 
   */
  public void write(IlvOutputStream output) throws IOException {
    // The field is written only when set; the stream constructor treats a missing field as no
    // transformation.
    if (transformation != null)
      output.write(transformationKey, transformation);
    int n = rasterBuffers.size();
    if (output instanceof IlvMapOutputStream) {
      // When objects are not being written, the count is stored as -1 and no images follow. The
      // reader then flags needReload.
      if (!((IlvMapOutputStream)output).isWritingObjects())
	n = -1;
    }
    output.write(imageCountKey, n);
    for (int i = 0; i < n; i++) {
      // In some cases, the image is too large to fit into memory.
      // a JIT picture loader allows to load it at write time on the feature.
      boolean imageEmptied = false;
      IlvRasterProperties rasterProperties = getRasterProperties(i);
      IlvRasterMappedBuffer rasterMappedBuffer = getRasterMappedBuffer(i);
      // If the loader fetched the pixels just for this write, they are dropped again after writing
      // (see below) to release the memory.
      if(output instanceof IlvMapOutputStream && isForceImageLoadingWhenSaving() && ((IlvMapOutputStream) output).isWritingObjects() && rasterMappedBuffer.callJITLoaderIfNecessary(rasterProperties, true)){
        imageEmptied = true;
      }      
      output.write(rasterPropertiesKey + i, rasterProperties);
      output.write(bufferKey + i, rasterMappedBuffer);
      if(imageEmptied) rasterMappedBuffer.setBytes(new byte[0]);
    }
  }
  
  
  private boolean matchesCachedBounds(IlvCoordinate lowerLeft,
      IlvCoordinate upperRight, int width, int height){
    // Null corners never match the cache.
    if (lowerLeft == null || upperRight == null)
      return false;
    boolean matchesLL = lowerLeft.equals(cachedLowerLeft);
    boolean matchesUR = upperRight.equals(cachedUpperRight);
    boolean matchesSize = (width == this.cachedNumColumns)
        && (height == this.cachedNumLines);
    return (matchesLL && matchesUR && matchesSize);
  }
  
  /**
   * Computes the pixel coordinates and returns them as a <code>Rectangle2D.Double</code> . 
   * This method is similar to {@link ilog.views.maps.raster.IlvRasterAbstractReader#computeLimits} 
   * except that the coordinates of the 
   * upper-left and lower-right corners are derived from the raster properties.
   * @param index the index of the raster object
   * @return The pixel coordinates
   */
  protected Rectangle2D.Double computeGisImageBounds(int index, IlvRasterProperties p) {
    // The lower-left corner is (x, y + height) and the upper-right is (x + width, y). For x=10,
    // y=20, width=5, height=3 this gives (10,23) and (15,20).
    return computeLimits(index,
	new IlvCoordinate(p.getX(), (p.getY() + p.getHeight())),
	new IlvCoordinate(p.getX() + p.getWidth(), p.getY()),
	p.getNumColumns(), p.getNumLines());
  }
  
  
  /**
   * Computes the pixel coordinates, takes the image size into account, and
   * returns them as a <code>Rectangle2D.Double</code> object.
   * To do that, it takes into account the pixel coordinates of the four corners.
   * If the pixel coordinates of the upper-left and
   * lower-right corner have been used, this would make the result wrong when one of the parameters
   * of the transformation, such as its rotation angle, is not 0.
   * @param lowerLeft lower left coordinates.
   * @param upperRight upper right coordinates.
   * @param width the width of the raster data.
   * @param height the height of the raster data.
   */
  protected synchronized Rectangle2D.Double computeLimits(int index, 
      IlvCoordinate lowerLeft, IlvCoordinate upperRight, int width, int height) {
    // A hit returns the shared rectangle without recomputing, whatever the index is.
    if (matchesCachedBounds(lowerLeft, upperRight, width, height))
      return cachedBounds;
    
    // Copies are cached before the y flip below modifies the caller's coordinates, so the key
    // stays equal to the values the caller passed.
    cachedLowerLeft = new IlvCoordinate(lowerLeft);
    cachedUpperRight = new IlvCoordinate(upperRight);
    cachedNumColumns = width;
    cachedNumLines = height;
    
    IlvMathTransform imt = getInternalTransformation(index);
    IlvMathTransform mt = null;
    if (getInverseTransformation() != null)
      mt = getInverseTransformation().getTransform();
    // Pixel to geographic order: undo the internal transform first, then apply the inverse
    // coordinate transformation.
    if (imt != null && mt != null) {
      // Need to take into account getInternalTransformation()
      mt = new IlvConcatenatedTransform(
	  new IlvMathTransform[] { imt.getInverse(), mt });
    } else if (mt == null) {
      // There's only the internal transformation
      lowerLeft.y = -lowerLeft.y;
      upperRight.y = -upperRight.y;
      mt = imt;
    }
    
    // The larger dimension is used, capped by maxIntervals: 1000x500 with a cap of 16 gives 16,
    // and 4x3 gives 4.
    int nbIntervals = Math.max(width, height);
    if (nbIntervals > maxIntervals)
      nbIntervals = maxIntervals;    
    Rectangle2D r = IlvMapUtil.computeTransformedBounds(mt,
	lowerLeft.x, lowerLeft.y, upperRight.x, upperRight.y, true,
	nbIntervals);
    // The result is copied into the shared rectangle that is returned on later cache hits.
    cachedBounds.setFrame(r);
    return cachedBounds;
  }
  
  /**
   * Computes the lower right coordinate of the image at the raster image index.<br>
   * The coordinates of the lower right corner are derived 
   * from the raster properties and image size.
   * @param index the raster index
   * @return the lowerRight corner geographical coordinates.
   */
  protected IlvCoordinate getLowerRightCorner(int index) {
    IlvRasterProperties rasterProperties = getRasterProperties(index);
    return new IlvCoordinate(rasterProperties.getX() + rasterProperties.getWidth(),
                                   rasterProperties.getY() + rasterProperties.getHeight());
  }

  /**
   * Returns the mapped byte buffer.
   * @param index the buffer index.
   * @return The mapped byte buffer.
   */
  public IlvRasterMappedBuffer getRasterMappedBuffer(int index) {
    return (IlvRasterMappedBuffer) this.rasterBuffers.get(index);
  }

  /**
   * Returns the raster properties of this index.
   * @param index the properties index.
   * @return The raster properties of this index.
   */
  public IlvRasterProperties getRasterProperties(int index) {
    return (IlvRasterProperties) this.rasterPropertiesList.get(index);
  }

  /**
   * Computes the upper left coordinate of the image.<br>
   * The coordinates of the upper left corner are derived from the raster properties.
   * @param index is the raster image index
   * @return the upperleft corner geographical coordinates.
   */
  protected IlvCoordinate getUpperLeftCorner(int index) {
    IlvRasterProperties rasterProperties = getRasterProperties(index);
    return new IlvCoordinate(rasterProperties.getX(), rasterProperties.getY());
  }

  /**
   * Gets the numer of images stored in the Reader.
   * @return int number of images. 
   */
  public int getImageCount() {
    return rasterPropertiesList.size();
  }
  
  /**
   * Returns the maximum number of intervals used to determine the geographic
   * coordinates of the rectangles that cover the transformed array of pixels
   * (if the transformation is not orthogonal).
   * @see ilog.views.maps.IlvMapUtil#computeTransformedBounds
   */
  public int getMaximumIntervalsForDeterminingImageLocation() {
    return maxIntervals;
  }

  /**
   * Sets the maximum number of intervals used to determine the geographic
   * coordinates of the rectangles that cover the transformed array of pixels
   * (if the transformation is not orthogonal). On creation, this value is
   * initialized from the class-level value of the
   * setDefaultMaximumIntervalsForDeterminingImageLocation() method.
   * @see ilog.views.maps.IlvMapUtil#computeTransformedBounds
   * @see ilog.views.maps.raster.IlvRasterAbstractReader#getMaximumIntervalsForDeterminingImageLocation
   */
  public void setMaximumIntervalsForDeterminingImageLocation(int maxIntervals) {
    this.maxIntervals = maxIntervals;
  }
  
  public boolean isNeedReload() {
    return needReload;
  }

  /**
   * Returns the coordinate system of this raster.
   * this coordinate is used to convert the
   * projected coordinates specified in the raster properties
   * into real coordinates used for the display.
   * @see ilog.views.maps.srs.coordsys.IlvCoordinateSystem
   */
  public abstract IlvCoordinateSystem getCoordinateSystem();

}
