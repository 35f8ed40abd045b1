package ilog.views.maps.format.tiger;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvLinearUnit;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.attribute.IlvDoubleAttribute;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.projection.IlvEllipsoid;
import ilog.views.maps.projection.IlvHorizontalShiftDatum;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvMeridian;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Iterator that reads usa map features from 
 * a tiger data set.
 * Each tiger dataset is supposedly a set of 
 * all the files with the same basename but with different extensions, 
 * like .RT1, .RT2, .RT9,... 
 * This class reads some of these files, and converts them to
 * their map feature representation.
 * <p>
 * The implementation is not complete. Do not use it 
 * on any production application without verifying which 
 * entity types are driven correctly.
 */
public class IlvTigerReader
    implements IlvMapRegionOfInterestIterator, IlvPersistentObject
{
    // These files are identified by their names: 
    // There is a convention where files belonging to 
    // the same fileset have same basenames but different extensions
    private IlvTigerRT1BasicDataReader basicDataReader;
    private IlvTigerRT2CoordinatesReader coordinatesReader;
    private IlvTigerRT8LandmarksReader landmarksReader;
    private IlvTigerRT9KeyLocationsReader keyLocationsReader;
    private 
        IlvTigerRT7LandmarkPropertiesReader landmarkPropertiesReader;
    private IlvTigerRTIPolygonReader polygonReader;

    // Fields used to define a reader:
    private String fileName;

    // Global containers. See setFeatureClassFilter description:
    private Hashtable geometries;
    private Hashtable properties;
    private Hashtable areas;
    
    // Actual accepted elements below:
    private IlvTigerFeatureClass featureClass;

    // Enabled feature types
    private boolean areasEnabled = true;
    private boolean pointsEnabled = true;
    private boolean polysEnabled = true;
    
    
    private java.util.Vector areaFeatures; 
    private java.util.Vector pointFeatures;
    private java.util.Vector lineFeatures;
    
    // current iterators
    private int areaIndex;
    private int lineIndex;
    private int pointIndex;

    // Actual regions of interest
    private Rectangle2D.Double latLonBounds;
    private Rectangle2D.Double regionOfInterest;


    /**
     * Constructor 
     * <p>
     * @param fileName name of a file of the tiger dataset.
     */
    public IlvTigerReader(String fileName)
    {
        this.fileName = fileName;
        initFromFileName();
    }


    /**
     * Constructor 
     * <p>
     * @param url URL of a file of the tiger dataset.
     */
    public IlvTigerReader(URL url)
        throws IOException
    {
        this.url = url;
        initFromUrl();
    }
    
    private void initFromFileName()
    {
        basicDataReader = new IlvTigerRT1BasicDataReader(fileName);
        // The file name form tolerates a missing RT2 or RTI file and leaves that reader null; the
        // URL form lets the IOException propagate.
        try {
            coordinatesReader = new IlvTigerRT2CoordinatesReader(fileName);
        }
        catch (IOException e) {
            // some datasets have no rt2 files
        }
        geometries = properties = areas = null;
        lineFeatures = areaFeatures = pointFeatures = null;
        areasEnabled = polysEnabled = pointsEnabled = true;
        latLonBounds = null;
        reference = null;
        keyLocationsReader = 
            new IlvTigerRT9KeyLocationsReader(fileName);
        landmarksReader = 
            new IlvTigerRT8LandmarksReader(fileName);
        landmarkPropertiesReader = 
            new IlvTigerRT7LandmarkPropertiesReader(fileName);
        try {
            polygonReader = 
                new IlvTigerRTIPolygonReader(fileName);
        }
        catch (IOException e) {
            // some datasets have no rti files
        }
    }
 

    private void initFromUrl()
        throws IOException
    {
        coordinatesReader = new IlvTigerRT2CoordinatesReader(url);
        basicDataReader = new IlvTigerRT1BasicDataReader(url);
        geometries = properties = areas = null;
        lineFeatures = areaFeatures = pointFeatures = null;
        areasEnabled = polysEnabled = pointsEnabled = true;
        latLonBounds = null;
        reference = null;
        keyLocationsReader = 
            new IlvTigerRT9KeyLocationsReader(url);
        landmarksReader = 
            new IlvTigerRT8LandmarksReader(url);
        landmarkPropertiesReader = 
            new IlvTigerRT7LandmarkPropertiesReader(url);
        polygonReader = 
            new IlvTigerRTIPolygonReader(url);
    }


    /**
     * Constructs a new instance of this class from a persistent 
     * input stream.
     * <p>
     * @param    inputStream  the input stream used to read
     * this object from a file.
     */
    public IlvTigerReader(IlvInputStream inputStream)
    {
        // Each block stands alone: a missing field skips only that block, so whichever of file
        // name, URL or reference write stored is restored.
        try {
            fileName = inputStream.readString("fileName");
            initFromFileName();
        } 
        catch (IlvFieldNotFoundException exc) {
            // do not care, just not loading from filename
        }
        catch (IlvReadFileException exc) {
            // do not care, just not loading from filename
        }
        try {
            String urlStr = inputStream.readString("url");
            url = new URL(urlStr);
            initFromUrl();
        } 
        catch (IOException exc) {
            exc.printStackTrace();
        }
        catch (IlvFieldNotFoundException exc) {
            // do not care, just not loading from url
        }
        catch (IlvReadFileException exc) {
            // do not care, just not loading from url
        }
        
        try {
            reference = 
                (IlvTigerReader) 
                inputStream.readPersistentObject("reference");
            // The code is written and read before the name, while the feature class constructor
            // takes the name first.
            String fcString = inputStream.readString("fcCode");
            String fcName = inputStream.readString("fcName");
            featureClass = new IlvTigerFeatureClass(fcName, fcString);
            copyFromReference();
            pointsEnabled = inputStream.readBoolean("points");
            areasEnabled = inputStream.readBoolean("areas");
            polysEnabled = inputStream.readBoolean("polys");
        } 
        catch (IlvReadFileException exc) {
            // do not care, just not loading from reference
        }
        // The region was written in degrees, as kept in regionOfInterest, so it is read back
        // without conversion.
        try {
            Rectangle2D.Double region = new Rectangle2D.Double();
            region.x = inputStream.readDouble("x");
            region.y = inputStream.readDouble("y");
            region.width = inputStream.readDouble("width");
            region.height = inputStream.readDouble("height");
            regionOfInterest = region;
        }
        catch (IlvReadFileException exc) {
            // do not care, just no region of interest
        }
    }


    // internal constructor
    private IlvTigerReader(IlvTigerReader ref, IlvTigerFeatureClass fc, 
                           Class featureClass)
    {
        this.featureClass = fc;
        reference = ref;
        copyFromReference();
        // Exactly one feature type is enabled, matched on the geometry class passed in. Any other
        // class enables none, and getNextFeature then returns null at once.
        pointsEnabled = featureClass == IlvMapPoint.class;
        areasEnabled = featureClass == IlvMapArea.class;
        polysEnabled = featureClass == IlvMapLineString.class;
    }
    

    // fields to sync with ref
    private IlvTigerReader reference;
    private URL url;

    /**
     * The reference's records are loaded first so that the shared tables are filled. The derived
     * reader shares properties, geometries, areas and bounds and never reads RT1, RT2 or RTI
     * itself, so those readers are dropped here.
     */
    private void copyFromReference()
    {
        try {
            reference.loadRecords();
        } 
        catch (IOException exc) {
            exc.printStackTrace();
        }
        fileName = reference.fileName;
        url = reference.url;
        basicDataReader = null;
        coordinatesReader = null;
        properties = reference.properties;
        geometries = reference.geometries;
        // These area features are the same objects as in the reference's table and in every other
        // derived reader. buildAreaFeatures sets their attributes and coordinate system in place.
        areas = reference.areas;
        latLonBounds = reference.latLonBounds;
        lineFeatures = areaFeatures = pointFeatures = null;
        keyLocationsReader = reference.keyLocationsReader;
        landmarksReader = reference.landmarksReader;
        landmarkPropertiesReader = reference.landmarkPropertiesReader;
        polygonReader = null;
    }


    protected String getFileName()
    {
        return fileName;
    }


    protected URL getURL()
    {
        return url;
    }


    /**
     * Sets a filter so that only features matching the specified feature 
     * class are traversed by this feature iterator.
     * <p>
     * Setting a feature class resets the iterator, so that
     * if some records were already read, the iterator
     * runs from the beginning again, but this time with the new feature class 
     * filter.
     * <p>
     * @param fClass         the specified feature class.
     */
    public void setFeatureClassFilter(IlvTigerFeatureClass fClass)
    {
        featureClass = fClass;
        // While areas are enabled, the basic reader is left unfiltered, so
        // polygonReader.buildAreas still receives every line geometry and not only those of the
        // chosen class.
        if (!areasEnabled && basicDataReader != null)
            basicDataReader.setFeatureClassFilter(fClass);
        // This drops the built lists, so the next getNextFeature rebuilds them with the new filter
        // from the loaded properties and geometries, which are kept.
        areaFeatures = pointFeatures = lineFeatures = null;
    }


    /**
     * Creates a reader for a specific feature class
     */
    public IlvTigerReader deriveReader(IlvTigerFeatureClass fClass,
                                       Class featureClass) 
    {
        return new IlvTigerReader(this, fClass, featureClass);
    }


    // Returns true if the input property is accepted by the filter.
    public boolean recordMatches(IlvFeatureAttributeProperty p)
    {
        // A null property never matches; with no feature class every property matches.
        if (p == null) return false;
        if (featureClass != null) {
            // Matching is on the CFCC prefix: code "A4" accepts "A41" and "A49" but not "B41".
            // CFCC must be at least as long as the code for the substring to succeed.
            String fc = featureClass.getCode();
            String s = IlvStringAttribute.StringValue(p, "CFCC");
            s = s.substring(0, fc.length());
            return s.equals(fc);
        }
        else return true;
    }
    

    /**
     * Returns the next feature contained in the tiger File.
     * The first time this method is called, it loads and parses 
     * the associated .RT1 and .RT2 files. 
     * Features that do not match the feature class filter are skipped.
     * @return The next feature, or <code>null</code> if there is no more 
     * features to read.
     * @exception IOException An error occured while reading the tiger files.
     */
    public IlvMapFeature getNextFeature()
        throws IOException
    {
        if (properties == null) loadRecords();
        // Traversal order is all lines, then areas, then points. Each list is built the first time
        // it is reached and kept until dispose.
        if (polysEnabled) {
            if (lineFeatures == null) {
                lineIndex = 0;
                buildLineFeatures();
            }
            if (lineIndex < lineFeatures.size()) {
                return (IlvMapFeature) lineFeatures.get(lineIndex++);
            }
        }
        if (areasEnabled) {
            if (areaFeatures == null) {
                areaIndex = 0;
                buildAreaFeatures(areas);
            }
            if (areaIndex < areaFeatures.size()) {
                return (IlvMapFeature) areaFeatures.get(areaIndex++);
            }
        }
        if (pointsEnabled) {
            if (pointFeatures == null) {
                pointIndex = 0;
                buildPointFeatures();  
            }           
            if (pointIndex < pointFeatures.size()) {
                return (IlvMapFeature) pointFeatures.get(pointIndex++);
            }
        }
        return null;
    }


    private void loadRecords()
        throws IOException
    {
        if (properties != null) return;
        properties = new Hashtable();
        geometries = new Hashtable();
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        latLonBounds = null;
        while (basicDataReader.hasNext()) {
            basicDataReader.next();
            IlvFeatureAttributeProperty p = basicDataReader.read();
            // TLID keys both tables so that buildLineFeatures can pair each property with its
            // geometry. A repeated TLID replaces the earlier record.
            Integer tlid = new Integer(IlvIntegerAttribute.IntValue(p, "TLID"));
            properties.put(tlid, p);
            IlvMapLineString geom;
            if (coordinatesReader != null) {
                geom = coordinatesReader.makeGeometry(p);
            } else {
                // Without an RT2 file the chain has no shape points: it goes straight from its
                // start to its end.
                geom = new IlvMapLineString(new IlvCoordinate(IlvDoubleAttribute.DoubleValue(p, "FRLONG"),
                                                              IlvDoubleAttribute.DoubleValue(p, "FRLAT")));
                geom.lineTo(new IlvCoordinate(IlvDoubleAttribute.DoubleValue(p, "TOLONG"),
                                              IlvDoubleAttribute.DoubleValue(p, "TOLAT")));
            }
            geometries.put (tlid, geom);

            geom.getBounds(bounds);
            // The first geometry seeds the union. Adding to the initial empty rectangle instead
            // would pull the origin (0, 0) into the bounds.
            if (latLonBounds == null) 
                latLonBounds = new Rectangle2D.Double(bounds.x, bounds.y, 
                                                      bounds.width, bounds.height);
            else latLonBounds.add(bounds);
        }
        // Areas are built only after every line geometry of the basic data is in the table.
        areas = polygonReader != null
            ? polygonReader.buildAreas(geometries) : new Hashtable();
        if (latLonBounds != null) {
            // The union is gathered in the degrees held by the geometries and turned into radians
            // only here, once. The conversion is linear, so width and height convert like the
            // origin: a set 1 degree wide becomes about 0.01745 radians wide.
            latLonBounds.setFrame(Math.toRadians(latLonBounds.x), 
                                  Math.toRadians(latLonBounds.y), 
                                  Math.toRadians(latLonBounds.width), 
                                  Math.toRadians(latLonBounds.height));   
        }
    }


    private void buildLineFeatures() 
    {
        if (lineFeatures != null) return;
        lineFeatures = new Vector();
        // final build of a feature
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        for (Enumeration e = properties.keys(); e.hasMoreElements(); ) {
            Integer k = (Integer) e.nextElement();
            IlvFeatureAttributeProperty p = 
                (IlvFeatureAttributeProperty) properties.get(k);
            if (!recordMatches(p))
                // this record is of a feature of a different type
                continue;

            IlvMapLineString geom = (IlvMapLineString) geometries.get(k);
            if (regionOfInterest != null) {
                // Geometries are in degrees, matching the region of interest. Compared side by
                // side: Rectangle2D.intersects refuses the empty bounds of a straight east-west or
                // north-south chain.
                geom.getBounds(bounds);
                if (bounds.getMaxX() < regionOfInterest.getMinX()
                    || bounds.getMinX() > regionOfInterest.getMaxX()
                    || bounds.getMaxY() < regionOfInterest.getMinY()
                    || bounds.getMinY() > regionOfInterest.getMaxY())
                    continue;
            }
            IlvMapFeature feature = new IlvMapFeature();
            // The TLID, so that tiles share a chain that crosses them.
            feature.setId(k);
            feature.setGeometry(geom);
            feature.setCoordinateSystem(getCoordinateSystem());
            feature.setAttributeInfo(((IlvAttributeProperty) p).getInfo());
            feature.setAttributes(p);
            lineFeatures.add(feature);
        }
    }


    private void buildPointFeatures()
    {
        if (pointFeatures != null) return;
        pointFeatures = new Vector();
        // final build of a feature
        Rectangle2D bounds = new Rectangle2D.Double();
        for (Enumeration e = landmarkPropertiesReader.keys(); 
             e.hasMoreElements(); ) {
            Integer k = (Integer) e.nextElement();
            IlvFeatureAttributeProperty p = 
                landmarkPropertiesReader.getProperties(k);
            if (!recordMatches(p))
                // this record is of a feature of a different type
                continue;
                
            IlvMapFeature feature = new IlvMapFeature();
            double lon = IlvDoubleAttribute.DoubleValue(p, "LALONG");
            double lat = IlvDoubleAttribute.DoubleValue(p, "LALAT");
            // Landmarks whose longitude or latitude field was empty parse to NaN and are skipped.
            if (Double.isNaN(lon) || Double.isNaN(lat)) continue;
            IlvMapPoint g = new IlvMapPoint(new IlvCoordinate(lon, lat));
            if (regionOfInterest != null) {
                g.getBounds(bounds);
                // A point has empty bounds, and Rectangle2D.intersects returns false for an empty
                // rectangle. Without this tiny extent no point would ever pass the region test.
                bounds.setFrame(bounds.getX(), bounds.getY(), 1e-10, 1e-10);
                if (!regionOfInterest.intersects(bounds))
                    continue;
            }
            feature.setGeometry(g);
            feature.setCoordinateSystem(getCoordinateSystem());
            feature.setAttributeInfo(((IlvAttributeProperty) p).getInfo());
            feature.setAttributes(p);
            pointFeatures.add(feature);
        }
    }


    private void buildAreaFeatures(Hashtable areas)
    {
        if (areaFeatures != null) return;
        areaFeatures = new Vector();
        // final build of a feature
        Rectangle2D.Double bounds = new Rectangle2D.Double();
        for (Enumeration e = areas.keys(); e.hasMoreElements(); ) {
            String k = (String) e.nextElement();
            // Areas are keyed by string. Properties come from the RT9 key locations, or else
            // through the RT8 land id to the RT7 landmark properties. An area found in neither is
            // skipped.
            IlvFeatureAttributeProperty p = 
                keyLocationsReader.getProperties(k);
            if (p == null) {
                Integer fid = landmarksReader.getLandId(k);
                if (fid != null) 
                    p = landmarkPropertiesReader.getProperties(fid);
            }
            if (p == null
                || !recordMatches(p)) 
                // this record is of a feature of a different type or no property
                continue;
            IlvMapFeature feature = (IlvMapFeature) areas.get(k);
            if (regionOfInterest != null) {
                feature.getGeometry().getBounds(bounds);
                if (!regionOfInterest.intersects(bounds))
                    continue;
            }
            feature.setAttributeInfo(((IlvAttributeProperty) p).getInfo());
            feature.setCoordinateSystem(getCoordinateSystem());
            feature.setAttributes(p);
            areaFeatures.add(feature);
        }      
    }


    /**
     * Returns <code>true</code> if the map contains georeference 
     * information to automatically determine its coordinate system.
     * <p>
     * The tiger files are supposed to be geocoded.
     * <p>
     * @return <code>true</code> indicating that the map contains 
     * georeference information and a coordinate system can be deduced.
     */
    public boolean isGeoreferenced()
    {
        // Always true; TIGER coordinates are taken as geographic NAD83 degrees.
        return true;
    }
    

    // return the tiger/line coordinateSystem. It is based upon 
    // a global definition of the NAD83 datum
    private static IlvGeographicCoordinateSystem coordinateSystem;
    public IlvCoordinateSystem getCoordinateSystem() {
        if (coordinateSystem == null) {
            // NAD83 on GRS 1980: semi-major axis 6378137 m, flattening 1/298.257222101 (about
            // 0.003352810681182319), with zero shifts. Built once and shared by all readers;
            // coordinates are in degrees.
            IlvHorizontalShiftDatum datum = 
                new IlvHorizontalShiftDatum("NAD83", "Global Definition",
                                            new IlvEllipsoid(6378137, 
                                                 IlvEllipsoid.ESFromFlattening(0.003352810681182319),
                                                             "GRS 1980",
                                                             ""),
                                            0.0,0.0,0.0);
            coordinateSystem = 
                new IlvGeographicCoordinateSystem("TIGER", datum, 
                                               IlvMeridian.GREENWICH, 
                                               IlvAngularUnit.DEGREE, 
                                               IlvLinearUnit.METER);
        }
        return coordinateSystem;
    }

    
    /**
     * Returns the upper left map coordinate of the area covered by 
     * this coverage or map source. The upper left 
     * corner is the maximum y value and the minimum x value. 
     * <p>
     * @return  The upper left corner of the coverage.
     */
    public IlvCoordinate getUpperLeftCorner()
    {
        // latLonBounds is in radians and stays null until records are loaded. Upper left is
        // minimum x with maximum y.
        return latLonBounds != null 
            ? new IlvCoordinate(latLonBounds.getMinX(), latLonBounds.getMaxY())
            : null;
    }


    /**
     * Returns the lower right corner of the area covered by this coverage 
     * or map source.
     * <p>
     * @return The lower right corner of the coverage.
     */
    public IlvCoordinate getLowerRightCorner()
    {
        return latLonBounds != null 
            ? new IlvCoordinate(latLonBounds.getMaxX(), latLonBounds.getMinY())
            : null;
    }

    
    /**
     * Returns the default feature renderer used to display the tiger 
     * data.
     * The default implementation returns a 
     * <code>IlvDefaultFeatureRenderer</code>.
     * <p>
     * @return  A feature renderer.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultFeatureRenderer();
    }


    /**
     * Disposes the file. Call this method  
     * to make sure that resources are freed properly.
     * <p>
     * The built features are released and the basic data reader is closed.
     */
    public void dispose()
    {
        // properties and geometries are kept; they depend on the basic data
        // and line readers, which can be released
        areaFeatures = pointFeatures = lineFeatures = null;
        if (basicDataReader != null) {
            try {
                basicDataReader.close();
            } 
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        polygonReader = null;
        basicDataReader = null;
        coordinatesReader = null;
    }


    // Open a buffered reader on the record file "file.rt"type
    // where type is L for line data, A for Area names data, ...
    // The lower case extension ".rtl" is tried first, then ".RTL".
    static BufferedReader openRecordReader(String fileName, char type)
        throws IOException
    {
        // Everything from the last ".rt" (searched before ".RT") is cut off. Example:
        // "file:/d/TGR1.RT1" with type '2' gives base "file:/d/TGR1", then ".rt2" is tried and
        // ".RT2" on failure. A name with neither is used whole as the base. The name must be in
        // URL form, since new URL parses it.
        int index = fileName.lastIndexOf(".rt");
        if (index == -1) index = fileName.lastIndexOf(".RT");
        if (index != -1) 
            fileName = fileName.substring(0, index);
        URL fileURL = new URL(fileName+".rt"+Character.toLowerCase(type));
        InputStream is;
        try {
            is = IlvURLUtil.openStream(fileURL);
        }
        catch (IOException ie) {
            is = IlvURLUtil.openStream(new URL(fileName+".RT"+Character.toUpperCase(type)));
        }
        return new BufferedReader(new InputStreamReader(is));
    }


    // Open a buffered reader on the record file "file.rt"type
    // where type is L for line data, A for Area names data, ...
    // The lower case extension ".rtl" is tried first, then ".RTL".
    static BufferedReader openRecordReader(URL fileURL, char type)
        throws IOException
    {
        String fileName = fileURL.toExternalForm();
        // Same base and extension rules as the file name form, applied to the external form of the
        // URL.
        int index = fileName.lastIndexOf(".rt");
        if (index == -1) index = fileName.lastIndexOf(".RT");
        if (index != -1) 
            fileName = fileName.substring(0, index);
        fileURL = new URL(fileName+".rt"+Character.toLowerCase(type));
        InputStream is;
        try {
            is = IlvURLUtil.openStream(fileURL);
        }
        catch (IOException ie) {
            is = IlvURLUtil.openStream(new URL(fileName+".RT"+Character.toUpperCase(type)));
        }
        return new BufferedReader(new InputStreamReader(is));
    }


    static IlvFeatureAttributeProperty parseRecord(String record, 
                                                   char recordType)
    {
        IlvTigerDataDictionnary.DictionnaryElement[] desc = 
            IlvTigerDataDictionnary.getRecordDescription(recordType);
        IlvFeatureAttribute[] values = new IlvFeatureAttribute[desc.length];
        for (int i = 0; i < desc.length; i++) {
            // A negative start position marks a dictionary field that is not read from the record,
            // and its value stays null. The record must reach the end position of every read
            // field, or substring throws.
            if (desc[i].getStartPos() >= 0) {         
                String s = 
                    record.substring(desc[i].getStartPos(), 
                                     desc[i].getEndPos()).trim();
                if (desc[i].getClassType() == IlvStringAttribute.class) {
                    // Blank strings leave the value null rather than an empty attribute.
                    if (s.trim().length() != 0) 
                        values[i] = new IlvStringAttribute(s);
                }
                else if (desc[i].getClassType() == IlvIntegerAttribute.class) {
                    s = s.trim();
                    if (s.length() !=0) {
                        // Non-numeric text throws NumberFormatException; an empty field leaves the
                        // value null.
                        Integer l = new Integer(s);
                        values[i] = new IlvIntegerAttribute(l.intValue());
                    }
                }
                else if (desc[i].getClassType() == IlvDoubleAttribute.class) {
                    s = s.trim();
                    double d = Double.NaN;
                    // values are in decimal microdegrees converted to dec. deg.
                    if (s.length() !=0)
                        d = Double.parseDouble(s) / 1000000.;
                    values[i] = new IlvDoubleAttribute(d);
                }
            }
        }
        return new IlvFeatureAttributeProperty(
            IlvTigerDataDictionnary.getAttributeInfo(recordType), values);
    }




    // --------------------------------------------------------------------
    // Methods implementing the IlvMapRegionOfInterestIterator interface
    // --------------------------------------------------------------------

    /**
     * Restarts the iterator so that it enumerates again all the features.
     */
    public void restart() 
    {
        // Only the indexes are rewound; built lists are reused as they are, so filter or region
        // changes made since they were built do not apply.
        areaIndex = pointIndex = lineIndex = 0;
    }


    /**
     * The iterator enumerates only the features that 
     * intersect the supplied region. All the coordinates are 
     * in projected coordinates, in the coordinate system of the map. 
     * The reading may be influenced by the
     * coordinate system in which the input data is
     * expressed.  Distance units and spheroid parameters used to compute the
     * distance are one such example. <p>
     * Hence, the provided region of interest must be in the same coordinate
     * system.
     * @param  xmin         the minimum x value of the region of interest.
     * @param  ymin         the minimum y value of the region of interest.
     * @param  xmax         the maximum x value of the region of interest.
     * @param  ymax         the maximum y value of the region of interest.
     */
    public void setRegionOfInterest(double xmin, double ymin, 
                                    double xmax, double ymax) 
    {
        // The region arrives in radians, like getLatLonBounds, but geometries hold degrees, so it
        // is kept in degrees. Corners may come in either order: xmin 0.02 and xmax 0.01 give x and
        // width of about 0.573 degrees each. Lists already built are not filtered again until
        // dispose or setFeatureClassFilter clears them.
        regionOfInterest = 
            new Rectangle2D.Double(Math.toDegrees(Math.min(xmin, xmax)), 
                                   Math.toDegrees(Math.min(ymin, ymax)), 
                                   Math.toDegrees(Math.abs(xmax - xmin)), 
                                   Math.toDegrees(Math.abs(ymax - ymin)));
    }


    /**
     * Returns the bounding rectangle of the tiger coordinate data,
     * in radians. May be very slow since it may require
     * to parse tiger data.
     */
    public Rectangle2D getLatLonBounds() 
    {
        // Loads records on first call. An IOException is printed and the result may then be null.
        if (latLonBounds == null) {
            try {
                loadRecords();
            }
            catch (IOException exc) {
                exc.printStackTrace();
            }
        }
        return latLonBounds;
    }


    /**
     * Stores the data in the input to the output stream specified.
     * It stores either the name of the tiger file, or the feature type.
     * <p>
     * @param    outputStream        the output stream used to write
     *                               this object into a file.
     * @exception IOException        raised by inner calls to the stream.
     */
    public void write(IlvOutputStream outputStream)
        throws IOException
    {
        // A reference takes precedence over a file name, and a file name over a URL. Only one
        // source is written, and the stream constructor reads it back.
        if (reference != null) {
            outputStream.write("reference", reference);
            outputStream.write("fcCode", featureClass.getCode());
            outputStream.write("fcName", featureClass.getName());
            outputStream.write("points", pointsEnabled);
            outputStream.write("areas", areasEnabled);
            outputStream.write("polys", polysEnabled);
        }
        else if (fileName != null)
            outputStream.write("fileName", fileName);
        else if (url != null) 
            outputStream.write("url", url.toExternalForm());

        // Written in degrees, as stored.
        if (regionOfInterest != null) {
            outputStream.write("x", regionOfInterest.x);
            outputStream.write("y", regionOfInterest.y);
            outputStream.write("width", regionOfInterest.width);
            outputStream.write("height", regionOfInterest.height);
        }
    }

}
