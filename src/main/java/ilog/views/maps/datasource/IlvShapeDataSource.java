package ilog.views.maps.datasource;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.format.shapefile.IlvDBFReader;
import ilog.views.maps.format.shapefile.IlvShapeFileIndex;
import ilog.views.maps.format.shapefile.IlvShapeFileReader;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.swing.IlvThreadedActivityMonitor;
import ilog.views.swing.IlvThreadedActivityMonitorProperty;
import ilog.views.util.internal.IlvURLUtil;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Data source that reads features from a shape file given either by file name or by URL. The .dbf,
 * .shx and .idx companions are derived from the .shp path by replacing its last three characters.
 * When both a file name and a URL are set, the file name is used for reading.
 */
public class IlvShapeDataSource extends IlvMapDataSource
{
    /**
     * Stream field for the shp filename. 
     */
    static final String filenameKey = "filename"; //$NON-NLS-1$

    /**
     * Stream field for the shp url. 
     */
    static final String urlKey = "url"; //$NON-NLS-1$

    /**
     * Stream field for the default coordinate system
     */
    static final String coordinateSystemKey = "cs"; //$NON-NLS-1$

    /**
     * Stream field for the feature filter. 
     */
    static final String filterKey = "filter"; //$NON-NLS-1$

    /**
     * Stream field to specify if String attributes are interned.
     */
    static final String interningStringsKey = "interningStrings"; //$NON-NLS-1$
    
    /**
     * Stream field to specify the encoding to use for reading the characters in the .dbf file. 
     */
    static final String stringEncodingKey = "stringEncoding"; //$NON-NLS-1$
    
    /**
     * Takes precedence over shapeURL when reading.
     */
    String shpFilename;
    String dbfFilename;
    String shxFilename;
    private String idxFilename;
    /**
     * Number of records read from the .shx file, or 0 when unknown. It is rewritten on every
     * iterator restart.
     */
    int recordCount = 0;
    URL shapeURL;
    URL dbfURL;
    private URL shxURL;
    private URL idxURL;
    private IlvMapReusableFeatureIterator featureIterator;
    
    boolean interningStringAttributes = false;
    String stringEncoding = null;
    private boolean isInitialized = false;

    /**
     * Reads an instance of an IlvShapeDataSource from the specified
     * IlvInputStream.
     * @param input the input.
     * @throws IlvReadFileException if the data cannot be read.
     * @throws MalformedURLException if the URL provided cannot be resolved.
     */
    public IlvShapeDataSource(IlvInputStream input)
            throws IlvReadFileException, MalformedURLException {

        super(input);
        try {
            shpFilename = input.readString(filenameKey);
            resolveCompanionNames();
        } catch (IlvFieldNotFoundException e) {}
        try {
            String stringURL = input.readString(urlKey);
            shapeURL = new URL(stringURL);
            resolveCompanionURLs();
        } catch (IlvFieldNotFoundException e) {}
        // Defaults are set after the file name or URL is read and before the coordinate system is
        // read, so a stored coordinate system replaces the WGS84 default. When the field is
        // absent, WGS84 stays; write() omits it in exactly that case.
        initDefaults();
        try {
            setCoordinateSystem((IlvCoordinateSystem)input
                               .readPersistentObject(coordinateSystemKey));
        } catch (IlvFieldNotFoundException e) {}
        try {
            this.filter = (IlvHierarchicalDataSource.CriterionFilter)input.readPersistentObject(filterKey);
        } catch (IlvFieldNotFoundException e) {}
        try {
            interningStringAttributes = input.readBoolean(interningStringsKey);
        } 
        catch (IlvFieldNotFoundException e) {
        	interningStringAttributes = false;
        }
        try{
        	stringEncoding = input.readString(stringEncodingKey);
        }
		catch (IlvFieldNotFoundException e){
			stringEncoding = null;
		}        
    }

	   /**
     * Writes the current instance of IlvShapeDataSource to the stream.
     * @param output the output.
     * @exception IOException if the data cannot be written to the stream.
     */
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        if (shpFilename != null)
            output.write(filenameKey, shpFilename);
        if (shapeURL != null)
            output.write(urlKey, shapeURL.toExternalForm());
        // This is a reference comparison. A system equal to WGS84 that is not the WGS84 constant
        // is still written.
        if (getCoordinateSystem() != IlvGeographicCoordinateSystem.WGS84)
            output.write(coordinateSystemKey, getCoordinateSystem());
        if (filter != null)
            output.write(filterKey, filter);
        // Always written. A stream without this field reads back as false.
        output.write(interningStringsKey, interningStringAttributes);
        if(stringEncoding != null)
        	output.write(stringEncodingKey, stringEncoding);
    }

    /**
     * Creates a new shape file data source for the specified filename.
     * The filenames for the shape file's DBF and SHX files are derived
     * from the shp filename in the standard way, by replacing the
     * shp file extension with .dbf and .shx, respectively.
     * @param shpFilename The name of the shp file.
     */
    public IlvShapeDataSource(String shpFilename) {
        this.shpFilename = shpFilename;
        resolveCompanionNames();
        initDefaults();
    }

    /**
     * Creates a new shape file data source for the specified URL.
     * By default, the urls for the shape file's DBF, SHX and IDX files are derived
     * from the shp url in the standard way, by replacing the
     * shp file extension with .dbf, .shx and .idx, respectively.
     * @param url The URL of the shape file. This can be a url with a file:
     * protocol, or a jar: URL, or any other protocol supported by
     * <code>java.net.URL</code>.
     */
    public IlvShapeDataSource(URL url) {
        this(url, false);
    }
    
    /**
     * Creates a new shape file data source for the specified URL.
     * By default, the urls for the shape file's DBF, SHX and IDX files are derived
     * from the shp url in the standard way, by replacing the
     * shp file extension with .dbf, .shx and .idx, respectively.
     * @param url The URL of the shape file. This can be a url with a file:
     * protocol, or a jar: URL, or any other protocol supported by
     * <code>java.net.URL</code>.
     * @param attachAttributes true if attributes are to be attached to the features
     * created by this source.
     */
    public IlvShapeDataSource(URL url, boolean attachAttributes) {
        shapeURL = url;
        setAttachingAttributes(attachAttributes);
        resolveCompanionURLs();
        initDefaults();
    }

    /**
     * Creates a new shape file data source for the specified filename.
     * The filenames for the shape file's DBF, SHX, and IDX are derived
     * from the shp filename in the standard way, by replacing the
     * <code>shp</code> file extension with <code>dbf</code>,
     * <code>shx</code> and <code>idx</code> respectively.
     * @param shpFilename The name of the <code>.shp</code> file.
     *        The companion dbf and shx files are assumed to have the same name
     *        but with a <code>.dbf</code> and <code>.shx</code> extensions. 
     * @param attachAttributes <code>true</code> if attributes are to be
     *        attached to the features created by this source.
     */
    public IlvShapeDataSource(String shpFilename,
                              boolean attachAttributes) {
        this.shpFilename = shpFilename;
        setAttachingAttributes(attachAttributes);
        resolveCompanionNames();
        initDefaults();
    }

    /**
     * Creates a new shape file data source for the specified filenames.
     * @param shpFilename The name of the shp file.
     * @param dbfFilename The name of the dbf file, or <code>null</code>.
     * @param shxFilename The name of the shx file, or <code>null</code>.
     */
    public IlvShapeDataSource(String shpFilename,
                              String dbfFilename,
                              String shxFilename,
                              String idxFilename) {
        // Names are stored as given. Nothing is derived or resolved through the path manager, so
        // null companions stay null.
        this.shpFilename = shpFilename;
        this.dbfFilename = dbfFilename;
        this.shxFilename = shxFilename;
        this.idxFilename = idxFilename;
        initDefaults();
    }

    /**
     * Creates a new shape file data source for the specified urls.
     * @param shpURL The url of the shape file. This can be a url with a <code>file:</code>
     * protocol, or a <code>jar:</code> url, or any other protocol supported by
     * <code>java.net.URL</code>.
     * @param dbfURL The url of the dbf file, or <code>null</code>.
     * @param shxURL The url of the shx file, or <code>null</code>.
     * @param idxURL The url of the idx file, or <code>null</code>.
     */
    public IlvShapeDataSource(URL shpURL,
                              URL dbfURL,
                              URL shxURL,
                              URL idxURL) {
        // URLs are stored as given. Null companions are not derived here.
        this.shapeURL = shpURL;
        this.dbfURL = dbfURL;
        this.shxURL = shxURL;
        this.idxURL = idxURL;
        initDefaults();
    }

	private void initDefaults() {
        setValidExtentions(new String[] { ".shp", ".SHP" });
        setCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
    }

    /**
     * Returns the <code>.shp</code> file name for this shape file 
     * data source.
     *
     * @return The SHP filename for this data source.
     */
    public String getShpFilename() {
        return shpFilename;
    }

    /**
     * Sets the <code>.shp</code> file name for this shape file 
     * data source.
     *
     * @param shpFilename The shape file name for this data source.
     */
    public void setShpFilename(String shpFilename) {
        // A name is accepted only if it ends with .shp in any case, compared with the file locale.
        // Any other name is ignored and the current one is kept.
        if (shpFilename.toLowerCase(IlvMapLoader.getFileLocale()).endsWith(".shp")) {
            this.shpFilename = shpFilename;
            // Companions are cleared so resolveCompanionNames derives them again from the new
            // name.
            clearCompanionNames();
            resolveCompanionNames();
        }
    }
    
    /**
     * Sets the <code>.idx</code> file name for this shape file 
     * data source.
     *
     * @param idxFileName The shape file name for this data source.
     */
    public void setIdxFilename(String idxFileName) {
        this.idxFilename = idxFileName;
    }

    /**
     * Returns the <code>.dbf</code> file name for this shape file 
     * data source.
     *
     * @return The dbf filename for this data source, or <code>null</code>
     *         if the underlying shape file has no attached attribute table.
     */
    public String getDbfFilename() {
        return dbfFilename;
    }

    /**
     * Returns the <code>.shx</code> file. Note that if this value is
     * <code>null</code>, this data source will not be able to report an estimate
     * on the number of features contained in the underlying data file.
     * @return The shx filename for this data source.
     */
    public String getShxFilename() {
        return shxFilename;
    }
    /**
     * Gets the url of the shape file.
     * @return The URL of the shape file.
     */ 
    public URL getShapeURL() {
        return shapeURL;
    }
    
    /**
     * Sets the url of the shape file.
     * @param shapeURL The URL of the shape file.
     */
    public void setShapeURL(URL shapeURL) {
        // Companion URLs are cleared so they are derived again from the new .shp URL.
        this.shapeURL = shapeURL;
        dbfURL = null;
        shxURL = null;
        idxURL = null;
        resolveCompanionURLs();

    }
    
    /**
     * Returns the idx url for the shape file index.
     *
     * @return The idx url for this data source.
     */
    public URL getIdxURL() {
        return idxURL;
    }

    /**
     * Gets the url for the shape DBF file.
     * @return The URL of the DBF file.
     */
    public URL getDbfURL() {
        return dbfURL;
    }
    


    /**
     * Gets the url for the shape index file (SHX).
     * @return The URL of the index file.
     */
    public URL getShxURL() {
        return shxURL;
    }
    
    /**
     * Returns the idx file.
     * 
     * @return The idx filename for this data source.
     */
    public String getIdxFilename() {
        return idxFilename;
    }

    /**
     * Utility method used to compute the full path of a file with a
     * given extension, when given a full path for another file from the
     * same shape file.
     * @param path The path of a shape file.
     * @param pathLength The length of the path String.
     * @param lowerCaseSiblings <code>true</code> if files with
     * lower-case extensions are to be looked for.
     * @param siblingExtension The extension of the sibling file,
     * such as <code>dbf</code>, <code>shx</code> or <code>idx</code>.
     * @return The full path of the sibling shape file. If the file
     * does not exists, this method returns <code>null</code>.
     */
    static String siblingPath(String path,
                              int pathLength,
                              boolean lowerCaseSiblings,
                              String siblingExtension) {
        // Sibling extension case follows the .shp extension, as decided by the caller.
        siblingExtension = lowerCaseSiblings ?
            siblingExtension.toLowerCase(IlvMapLoader.getFileLocale()) :
            siblingExtension.toUpperCase(IlvMapLoader.getFileLocale());
        // The path must end with a three-character extension and pathLength must be at least 3.
        // For example, "map.shp" with length 7 becomes "map." + "dbf".
        path = path.substring(0, pathLength - 3) + siblingExtension;
        try{
            // A path that parses as a URL is returned without checking that the file exists. Only
            // plain paths are checked, and they give null when missing.
            return new URL(path).toString();
        } catch (MalformedURLException e){
            String resolved = IlvMapDataPathManager.ResolvePath(path);
            if (resolved != null){
                path = resolved;
            }
            File f = new File(path);
            try{
                if (!f.exists())
                    path = null;
            }catch (SecurityException e2){}
            return path;
        }
    }
    /**
     * Gets the geographic feature iterator for this data source.
     * @return The geographic feature iterator.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator(){
        // The iterator is built once and reused. Each restart() reads the current file names,
        // coordinate system, interning and encoding settings, so setter changes apply at the next
        // restart.
        if (featureIterator == null)
            featureIterator = new IlvMapDelegateFeatureIterator(){
                    int featureCount = 0;
                    int progressInterval = 0;
                IlvShapeFileReader reader = null;
                
                /**
                 * Reports the reading progress to the threaded activity
                 * monitor of the manager.
                 */
                void reportProgress(){
                    // Progress is reported only when a record count was read from the .shx file
                    // and a manager is attached. With progressInterval = max(recordCount/100, 1),
                    // a file of 2500 records reports every 25 features, about once per percent,
                    // plus once at the last record.
                    if (recordCount != 0 &&
                        getManager() != null &&
                        (featureCount%progressInterval == 0 || 
                         featureCount == recordCount)){
                        IlvThreadedActivityMonitor monitor =
                            IlvThreadedActivityMonitorProperty
                            .GetThreadedActivityMonitor(getManager());
                        // Example: 250 of 1000 records gives 25. An interrupted thread forces 100
                        // so the monitor shows the activity as finished.
                        int progress = (int)(((float)featureCount)
                                             /recordCount*100);
                        if (Thread.currentThread().isInterrupted())
                            progress = 100;
                        monitor.updateActivityProgress(this,
                                                       progress,
                                                       IlvMapUtil.getString(IlvShapeDataSource.class,"IlvShapeDataSource.readingFeatures")+" ("+progress+"%)"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }

                // Each restart builds a new reader from the first record and resets the feature
                // count.
                public void restart(){
                    try{
                        featureCount = 0;
                        if (shpFilename != null){
                            reader =  new IlvShapeFileReader(shpFilename,
                                                             isAttachingAttributes()?
                                                             dbfFilename : null){
                                        public IlvMapFeature getNextFeature()
                                            throws IOException {
                                            // featureCount counts every record read, including
                                            // those the filter rejects, so progress follows the
                                            // position in the file rather than the number of
                                            // accepted features.
                                            IlvMapFeature feature = super.getNextFeature();
                                            if (feature != null) featureCount++;
                                            if (filter != null) {
                                                // A feature is rejected when the filter yields null
                                                // for it. The loop skips records until one is
                                                // accepted or the file ends.
                                                while (feature != null &&
                                                       filter.getValue(feature) == null){
                                                    feature = super.getNextFeature();
                                                    if (feature != null) featureCount++;
                                                }
                                            }
                                            // The layer style is created from the first accepted
                                            // feature, and only while the layer has no style. If
                                            // createStyle returns null, the next feature tries
                                            // again.
                                            if (feature != null &&
                                                getInsertionLayer() != null &&
                                                getInsertionLayer().getStyle() == null){
                                                getInsertionLayer().setStyle
                                                    (createStyle(feature));
                                            }
                                            reportProgress();
                                            // At the end of the file the reader is disposed and
                                            // null is returned to the caller.
                                            if (feature == null) {
                                                reader.dispose();
                                            }
                                            return feature;
                                        }
                                    };
                        }else if (shapeURL != null){
                            reader =  new IlvShapeFileReader(shapeURL,
                                                             isAttachingAttributes()?
                                                             dbfURL : null){
                                        public IlvMapFeature getNextFeature()
                                            throws IOException {
                                            IlvMapFeature feature = super.getNextFeature();
                                            if (feature != null) featureCount++;
                                            if (filter != null) {
                                                while (feature != null &&
                                                       filter.getValue(feature) == null){
                                                    feature = super.getNextFeature();
                                                    if (feature != null) featureCount++;
                                                }
                                            }
                                            if (feature != null &&
                                                getInsertionLayer() != null &&
                                                getInsertionLayer().getStyle() == null){
                                                getInsertionLayer().setStyle
                                                    (createStyle(feature));
                                            }
                                            reportProgress();
                                            if (feature == null) {
                                                reader.dispose();
                                            }
                                            return feature;
                                        }
                                    };
                        }
                        // The reader is null when neither a file name nor a URL is set. The
                        // delegate is then set to null.
                        if (reader != null) {
                            reader.setCoordinateSystem(IlvShapeDataSource.this.getCoordinateSystem());
							// Interning and encoding are copied to the DBF reader only when one
							// exists.
							IlvDBFReader dbfReader = reader.getDBFReader();
							if (dbfReader != null) {
								dbfReader.setInterningStringAttributes(interningStringAttributes);
								dbfReader.setStringEncoding(stringEncoding);
							}
                        }
                        setDelegate(reader);


                    }catch (EOFException e){
                    }catch (IOException e){
                        try{
                            IlvMapUtil.handleException(e);
                        }catch (Exception e1){
                            e1.printStackTrace();
                        }
                    }
                    // The record count is taken from the .shx file name only. When that name is
                    // null or the index cannot be read, recordCount stays 0 and no progress is
                    // reported.
                    recordCount = 0;
                    if (shxFilename != null){
                        try{
                            IlvShapeFileIndex index =
                                new IlvShapeFileIndex(shxFilename);
                            recordCount = index.getRecordCount();
                            index.dispose();
                            progressInterval = Math.max(recordCount/100, 1);
                        }catch (Exception e){}
                    }
                }
            };
        return featureIterator;
    }
    
    /**
     * Gets the geographic feature renderer for this data source.
     * @return The geographic feature renderer.
     */
    public IlvFeatureRenderer getFeatureRenderer()
        throws Exception {
        // A default renderer is created only when none is set. reset() clears it, so the next call
        // builds one with the current geodetic setting.
        if(super.renderer == null)
        	super.renderer = IlvDataSourceStylingFactory.getFactory().createDefaultRenderer(false, isUsingGeodeticComputation());
        return super.getFeatureRenderer();
    }
    

    /**
     * Clears the names of the dbf and shx files.
     */
    void clearCompanionNames(){
        // idxFilename is left unchanged, so a previously known index name survives a new .shp
        // name.
        dbfFilename = shxFilename = null;
    }

    /**
     * Resets the data source, forcing it to reread and render the 
     * features on the next call.
     */
     public void reset() {
        // The renderer is cleared before the superclass reset so rendering starts again with a
        // fresh default renderer.
        setFeatureRenderer(null);
        super.reset();
    }

    
    /**
     * Resolves the absolute names of the dbf and shx files, 
     * resolving them to the same URL of the <code>.shp</code> file, 
     * if they have the same prefix. This operation must then be done
     * only after the <code>.shp</code> file name is set (in the constructor or
     * using the {@link #setShpFilename(String)} method).
     */
    void resolveCompanionNames() {
        // The .shp name is first resolved through the data path manager. It is kept unchanged when
        // that returns null.
        String newShp = IlvMapDataPathManager.ResolvePath(shpFilename);
        if(newShp!=null)
            shpFilename = newShp;

        String shp = shpFilename;
        String dbf = dbfFilename;
        String shx = shxFilename;
        String idx = idxFilename;
        // Companions are derived only when the .shp name is known and at least one companion is
        // missing. Companion names already set are kept.
        if (shp != null && (dbf == null || shx == null || idx == null)){
            int length = shp.length();
            // Only an all-lowercase "shp" extension gives lowercase siblings. For example,
            // "roads.SHP" gives "roads.DBF", and "roads.shp" gives "roads.dbf".
            String extension = shp.substring(length - 3);
            boolean lowerCaseSiblings = false;
            if (extension.equals("shp"))
                lowerCaseSiblings = true;
            if (dbf == null)
                dbf = siblingPath(shp, length, lowerCaseSiblings, "dbf");
            if (shx == null)
                shx = siblingPath(shp, length, lowerCaseSiblings, "shx");
            if (idx == null)
                idx = siblingPath(shp, length, lowerCaseSiblings, "idx");
        } else {
            dbf = IlvMapDataPathManager.ResolvePath(dbf);
            shx = IlvMapDataPathManager.ResolvePath(shx);
            idx = IlvMapDataPathManager.ResolvePath(idx);
        }
        dbfFilename = dbf;
        shxFilename = shx;
        idxFilename = idx;
    }
    protected IlvMapStyle createStyle(IlvMapFeature feature){
    	IlvMapGeometry geometry = feature.getGeometry();
        // A feature without geometry yields no style.
        if(geometry == null) return null;
        return IlvDataSourceStylingFactory.getFactory().createDefaultFeatureStyle(geometry.getClass(), null, isInitialized);
    }
    
    /**
     * Resolves the absolute URLs of the dbf and shx files, 
     * if they have no absolute URLs set.
     * This operation will be done each time the shape url changes
     * (in the constructor or using the {@link #setShapeURL(URL)} method).
     */
    void resolveCompanionURLs() {
        // File URLs are re-resolved through the data path manager. The converted file name is
        // tried first, then the raw URL path.
        if(shapeURL!=null && "file".equals(shapeURL.getProtocol())){
        	URL newShp = IlvMapDataPathManager.ResolveURL(IlvURLUtil.convertFileURLToFilename(shapeURL));
        	if(newShp == null){
        		newShp = IlvMapDataPathManager.ResolveURL(shapeURL.getFile());
        	}
        	if(newShp != null){
        		shapeURL = newShp;
        	}
        }
        // Only missing companion URLs are derived; URLs already set are kept.
        if ((shapeURL != null) && 
        	(dbfURL == null || shxURL == null || idxURL == null)){
            String shp = shapeURL.toExternalForm();
            int length = shp.length();
            String extension = shp.substring(length - 3);
            boolean lowerCaseSiblings = false;
            if (extension.equals("shp"))
                lowerCaseSiblings = true;
            if (dbfURL == null) {
                String dbf = siblingPath(shp, length, lowerCaseSiblings, "dbf");
                try{
                    // A sibling string that does not parse, or a null one, leaves the companion
                    // URL null.
                    dbfURL = new URL(dbf);
                } catch (MalformedURLException e){
                    dbfURL = null;
                }
            }
            if (shxURL == null) {
                String shx = siblingPath(shp, length, lowerCaseSiblings, "shx");
                try{
                    shxURL = new URL(shx);
                } catch (MalformedURLException e){
                    shxURL = null;
                }
            }
            if (idxURL == null) {
                String idx = siblingPath(shp, length, lowerCaseSiblings, "idx");
                try{
                    idxURL = new URL(idx);
                } catch (MalformedURLException e){
                    idxURL = null;
                }
            }
        }
    }

    /**
     * Tests if the source data required by this data source is readable.
     */
    protected boolean isSourceDataAvailable() {
        // With a file name, availability means the file exists. With a URL, it means a stream
        // opens. With neither set, the source is reported as available.
        boolean flag = true;
        if(shpFilename != null){
            try{
                File file = new File(shpFilename);
                flag = file.exists();
            }catch(SecurityException e){
                flag = false;
            }
        } else if (shapeURL != null){
            try{
                InputStream stream = IlvURLUtil.openStream(shapeURL);
                stream.close();
            }catch (IOException e){
                flag = false;
            }
        }
        return flag;
    }
    
    IlvHierarchicalDataSource.CriterionFilter filter;
    /**
     * Sets a filter for the features coming from this data source.
     * @param filter The criterion filter used to filter the features,
     *        or <code>null</code>.
     */
    public void setFilter(IlvHierarchicalDataSource.CriterionFilter filter) {
        // The filter is read on every getNextFeature call, so a change applies to an iteration
        // already in progress.
        this.filter = filter;
    }
    
    /**
     * Returns the currently set feature filter.
     * @return The criterion filter used to filter the features.
     */
    public IlvHierarchicalDataSource.CriterionFilter getFilter() {
        return this.filter;
    }

    /**
     * Returns if String attributes are interned.
     */
	public boolean isInterningStringAttributes() {
		return interningStringAttributes;
	}

	/**
	 * Sets if String attributes read from the DBF files should be interned or not.
	 * At the initialization (in the constructor), the value of this property is initialized to <code>false</code>.
	 * 
	 * @param interningStringAttributes
	 *            true if interned in order to avoid duplicates.
	 */
	public void setInterningStringAttributes(boolean interningStringAttributes) {
		// Copied into the DBF reader at the next iterator restart.
		this.interningStringAttributes = interningStringAttributes;
	}

	/**
	 * Returns the encoding to be used for reading the characters in the .dbf file.
	 * @return the encoding to be used for reading the characters in the .dbf file.
	 */
	public String getStringEncoding(){
		return stringEncoding;
	}
	
	/**
	 * Sets the encoding to be used for reading the characters in the .dbf file.
	 * @param stringEncoding the encoding to be used for reading the characters in the .dbf file.
	 */
	public void setStringEncoding(String stringEncoding){
		// Copied into the DBF reader at the next iterator restart. Null is not written to the
		// stream and reads back as null.
		this.stringEncoding = stringEncoding;
	}
}
