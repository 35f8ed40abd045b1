/*
 * Reads a KML or KMZ document from a URL into a DOM tree and returns its contents one map feature
 * at a time. restart parses the file or borrows a parent reader's tree, gathers Placemark and
 * GroundOverlay nodes in document order, opens a nested reader per NetworkLink and names every kml
 * and Folder section. getNextFeature drains the nested readers first, then converts each node
 * through createGeometry and parseCoordinates, filtering by feature class, region and geometry
 * class. Derived readers share the parent's tree and node list but keep their own filters and
 * position.
 */
package ilog.views.maps.format.kml;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.format.IlvFeatureClassInformation;
import ilog.views.maps.format.IlvGeometryClassFilter;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.image.IlvRasterBasicImageReader;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapSegmentRing;
import ilog.views.maps.geometry.IlvMapSegmentString;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterImageRenderer;
import ilog.views.maps.raster.IlvRasterProperties;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.tiling.IlvMapRegionOfInterestIterator;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.geom.Point2D;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class textually parses a KML file to create map features. The
 * coordinates are read as WGS84 degree coordinates. If the file contains raster images
 * ('GroundOverlay' tag), they are fetched (synchronously!). The tags
 * LookAt, name, description are ignored.
 * <br><br>
 * You can ask this class to retrieve only the features of a specific
 * feature class or geometry type using, respectively, the methods {@link
 * #setFeatureClassFilter} and {@link #setGeometryClassFilter}.
 * <br><br>
 * This reader tries to deduce feature classes based on the organization of the 
 * KML file. Each <tt>&lt;kml&gt;</tt> section is considered as a feature class.
 * </p>
 * 
 * <p>
 * For example, in the following code two feature classes are considered.
 * <pre>
 * &lt;kml&gt;
 * &lt;Document&gt;
 *     &lt;Folder&gt;
 *        &lt;Placemark&gt;...&lt;/Placemark&gt;
 *     &lt;/Folder&gt;
 * &lt;/Document&gt;
 * &lt;/kml&gt;
 * &lt;kml&gt;
 * &lt;Document&gt;
 *     &lt;Folder&gt;
 *        &lt;Placemark&gt;...&lt;/Placemark&gt;
 *     &lt;/Folder&gt;
 * &lt;/Document&gt;
 * &lt;/kml&gt;
 * </pre>
 * </p>
 * <p>Each <tt>&lt;Folder&gt;</tt> section is considered as a feature class.
 * Any other section belonging to a <tt>&lt;kml&gt;</tt> 
 * section that does not contain any <tt>&lt;Folder&gt;</tt> tag is itself considered
 * as a feature class.
 * </p>
 * <p>For example, in the following code, two feature classes are considered:
 * <pre>
 * &lt;kml&gt;
 *   &lt;Document&gt;
 *     &lt;kml&gt;
 *      &lt;Folder&gt;
 *       &lt;Placemark&gt;...&lt;/Placemark&gt;
 *     &lt;/kml&gt;
 *  &lt;/Folder&gt;
 * &lt;/Document&gt;
 *  &lt;Placemark&gt;...&lt;/Placemark &gt;
 * ...
 * &lt;/kml&gt;
 * </pre>
 * </p>
 * <p>The folder is considered as a feature class and the placemark is considered
 * as part of another feature class.
 */
public class IlvKMLReader implements IlvMapRegionOfInterestIterator, IlvPersistentObject {
	
    /**
     * Attribute names given to every feature. Index 0 holds the feature class and index 1 the
     * placemark name, matching the order in which getNextFeature fills the attributes.
     */
    static final String folderTag = "folder";
    static final String nameTag = "name";
    
    /**
     * Message patterns that collectLayerNames formats with the section's zero-based index as
     * argument 0. The result names a kml or Folder section that has no name child. mainLayerName
     * is also the class of a placemark outside any recorded section.
     */
    static final String mainLayerName = IlvMapUtil.getString(IlvKMLReader.class, "IlvKMLReader.MainSectionLayerName");
    static final String folderLayerName = IlvMapUtil.getString(IlvKMLReader.class, "IlvKMLReader.FolderLayerName");
    
    private static final String[] attributeNames = {
    	folderTag,nameTag       
    };
    private static final Class[] attributeTypes = {
    	IlvStringAttribute.class,IlvStringAttribute.class
    };
    private static final boolean[] attributeFlags = {
    	true,true
    };
    /**
     * One schema shared by all features. The three arrays it is built from must stay the same
     * length and in the same order.
     */
    static final IlvAttributeInfoProperty attributeInfo = new IlvAttributeInfoProperty(attributeNames, attributeTypes, attributeFlags);

    
	private URL url;
	/**
	 * Parsed DOM tree, null until restart succeeds or after dispose. A derived reader points at
	 * its parent's tree, and the tree is also the lock that getNextFeature holds.
	 */
	private Document document;
	/**
	 * Placemark and GroundOverlay nodes in document order. A derived reader holds the same list
	 * object as its parent and only reads it.
	 */
	private ArrayList placemarks;
	/**
	 * Readers for NetworkLink targets, drained before this reader's own placemarks.
	 */
	private ArrayList subReaders;
	/**
	 * Maps each kml or Folder DOM node, from this document and from the linked ones, to its layer
	 * name, so a placemark's class is found by walking up its ancestors.
	 */
	private HashMap nodeLayerNames = new HashMap();
	/**
	 * Position in placemarks of the next node to convert.
	 */
	private int featureIndex;
	/**
	 * Index of the sub-reader currently being drained.
	 */
	private int subReaderIndex;
	private IlvFeatureClassInformation featureClassInfo;
	private IlvGeometryClassFilter geometryClassFilter;
	private java.awt.geom.Rectangle2D.Double latLonBounds;
	/**
	 * Filter rectangle in degrees, with x as longitude and y as latitude; null means no spatial
	 * filtering.
	 */
	private java.awt.geom.Rectangle2D.Double regionOfInterest;
	/**
	 * When set, restart borrows this reader's document instead of parsing the URL.
	 */
	private IlvKMLReader parentReader;
	/**
	 * Used as a set of distinct layer names: each name is both key and value, so sections that
	 * share a name collapse into one entry.
	 */
	HashMap layerNames = new HashMap() ; 
	/**
	 * Shared by all instances; the image reader built for a GroundOverlay uses it to map WGS84
	 * degree positions to kernel coordinates.
	 */
	private static final IlvCoordinateTransformation transformation = IlvCoordinateTransformation.CreateTransformation(
			IlvGeographicCoordinateSystem.WGS84, IlvGeographicCoordinateSystem.KERNEL);

	public IlvKMLReader(URL url) {
		this.url = url;
	}
		
	/**
	 * Creates a reader based on the specified url in string form.
	 * @throws MalformedURLException if the specified string cannot be interpreted as
	 * an URL.
	 */
	public IlvKMLReader(String url) throws MalformedURLException {
		// A string without a known protocol, such as data/map.kml, fails as a URL and is then
		// taken as a file path resolved against the working directory.
		try {
			this.url = new URL(url);
		} catch (MalformedURLException nfe) {
			this.url = new File(url).toURI().toURL();
		}
	}
	
	/**
	 * Parses on first use, so layer names are available before any feature is read.
	 */
	HashMap getLayerNames() {
		if (document == null)
			restart() ;
		return layerNames ;
	}
	
	/**
	 * Gives each node in nl a layer name and records it in both tmpLayerNames and nodeLayerNames.
	 * The default is layerType formatted with the node's index, so three Folder sections get
	 * defaults built from 0, 1 and 2. A direct name child replaces the default, and because the
	 * loop does not stop, the last name child wins.
	 */
	private void collectLayerNames (HashMap tmpLayerNames,NodeList nl,String layerType) {

		for (int i = 0 ; i < nl.getLength () ; i++) {
			Node n = nl.item(i) ;
			String layerName = MessageFormat.format(layerType, new Integer[]{new Integer(i)}) ;
			NodeList  cnl = n.getChildNodes() ; 
			for (int j = 0 ; j < cnl.getLength() ; j++) {
			    Node cn = cnl.item(j); 
				if (nameTag.equals(cn.getNodeName()))
					layerName = getNodeText(cn) ;
			}			
			tmpLayerNames.put(layerName, layerName) ;
			nodeLayerNames.put(n, layerName);
		}		
	}
	
	/**
	 * Returns the value of the first child only when that child is a text node, otherwise null.
	 * The coalescing set in restart turns CDATA into text, so names wrapped in CDATA are returned
	 * too.
	 */
	private String getNodeText(Node node) {
		String result = null;
		if (node.hasChildNodes() && node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
			result = node.getFirstChild().getNodeValue();
		}
		return result;
	}
	
	/**
	 * Constructs a new reader with the specified input stream.
	 */
	public IlvKMLReader(IlvInputStream istream) {
		// Every field is optional. A missing url, reference, filter or region leaves the matching
		// field null, so the stream may hold any subset of what write stores.
		try {
			String url = istream.readString("url");
			// A path known to the data path manager is resolved first; the string is used as a
			// plain URL only when that yields null.
			this.url = IlvMapDataPathManager.ResolveURL(url);
	        if (this.url == null) {
                this.url = new URL(url);
	        }
		} catch (IOException ioex) {
		    ioex.printStackTrace();
		} catch (IlvFieldNotFoundException e) {
		} catch (IlvReadFileException e) {}
		
		try {
			// Restores the link to a parent reader, so a restored derived reader shares its
			// parent's document again on restart.
			parentReader = (IlvKMLReader) istream.readPersistentObject("reference");
		} catch (IlvReadFileException ex) {
		}
		
		try {
			String fcCode = istream.readString("fcCode");
			String fcName = istream.readString("fcName");
			featureClassInfo = new IlvFeatureClassInformation(fcName, fcCode);
		} catch (IlvReadFileException ex) {
		}
		
		try {
			String className = istream.readString("gcClass");
			String name = istream.readString("gcName");
			int order = 0;
			try {
				// gcOrder is optional and defaults to 0.
				order = istream.readInt("gcOrder");
			} catch (IlvReadFileException ex) {}
			// Class.forName needs the stored geometry class to be loadable. If it is not, the
			// trace is printed and no geometry filter is set.
			this.geometryClassFilter = new IlvGeometryClassFilter(Class.forName(className), name, order);
		} catch (IlvReadFileException e) {
		} catch (ClassNotFoundException e) {
		    e.printStackTrace();
		}
		// The region is read back in degrees as stored and is not passed through the radian
		// conversion of setRegionOfInterest.
		try {
			java.awt.geom.Rectangle2D.Double region = new java.awt.geom.Rectangle2D.Double();
			region.x = istream.readDouble("x");
			region.y = istream.readDouble("y");
			region.width = istream.readDouble("width");
			region.height = istream.readDouble("height");
			this.regionOfInterest = region;
		} catch (IlvReadFileException e) {
		}
	}
	
	/**
	 * Writes the same field names that the stream constructor reads. Each group is skipped when
	 * its field is null, and the region is stored in degrees as held.
	 */
	public void write(IlvOutputStream ostream) throws IOException {
		if (url != null) {
			ostream.write("url", url.toExternalForm());
		}
		
		if (parentReader != null) {
			ostream.write("reference", parentReader);
		}
		
		if (featureClassInfo != null) {
			ostream.write("fcCode", featureClassInfo.getCode());
			ostream.write("fcName", featureClassInfo.getName());
		}
		
		if (geometryClassFilter != null) {
			ostream.write("gcClass", geometryClassFilter.getFeatureClass().getName());
			ostream.write("gcName", geometryClassFilter.getName());
			ostream.write("gcOrder", geometryClassFilter.getOrder());
		}
		
		if (regionOfInterest != null) {
			ostream.write("x", regionOfInterest.x);
			ostream.write("y", regionOfInterest.y);
			ostream.write("width", regionOfInterest.width);
			ostream.write("height", regionOfInterest.height);
		}
	}

	/** 
	 * Restarts iterating over the feature set. The iteration will then 
	 * start at the feature set's first feature again.
     */
    public synchronized void restart() {
    	// A derived reader never parses. It makes sure the parent has a document, reuses its
    	// placemark list and document, and rebuilds its sub-readers as derived copies of the
    	// parent's, each carrying this reader's filters.
    	if (parentReader != null) {
    		if (parentReader.document == null) {
    			parentReader.restart();
    		}
    		placemarks = parentReader.placemarks;
    		// The linked documents are read through derived readers too, so they are filtered.
    		subReaders = new ArrayList();
    		for (int i = 0; i < parentReader.subReaders.size(); i++) {
    			IlvKMLReader subReader = (IlvKMLReader) ((IlvKMLReader) parentReader.subReaders.get(i))
    				.deriveReader(featureClassInfo, geometryClassFilter);
    			// Restarting each derived sub-reader makes it pick up the document its parent
    			// sub-reader has already parsed.
    			subReader.restart();
    			subReaders.add(subReader);
    		}
    		featureIndex = 0;
    		subReaderIndex = 0;
    		document = parentReader.document;
    	} else {
        	NodeList networkLinks = null;
	    	// Dropping the old tree first means any failure below leaves document null, so
	    	// getNextFeature retries restart and then returns null.
	    	clearDocument();
	    	try {
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    	factory.setValidating(false);
		    	// CDATA sections (as in <name><![CDATA[...]]></name>) are read as text
		    	factory.setCoalescing(true);
		    	// do not resolve external entities or DTDs
		    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    	factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    	DocumentBuilder builder = factory.newDocumentBuilder();
		    	InputStream is = IlvURLUtil.openStream(url);
		    	
		    	// A .kmz path is read as a zip archive, and the first entry whose name ends in
		    	// .kml is parsed. The zip stream then replaces the raw stream and is the one that
		    	// gets closed.
		    	if (url.getPath().endsWith(".kmz")) {
		    		ZipInputStream zip = new ZipInputStream(is);
		    		ZipEntry zipEntry = zip.getNextEntry();
		    		while (!zipEntry.getName().endsWith(".kml")) {
		    			zipEntry = zip.getNextEntry();
		    		}
		    		is = zip;
		    	}
		    	try {
		    		document = builder.parse(is);
		    	} finally {
		    		// Closing in finally releases the stream even when parsing throws.
		    		is.close();
		    	}
		    	placemarks = new ArrayList();
		    	// Both tags are collected in one depth-first pass, so features come out in
		    	// document order.
		    	collectNodes(placemarks, document, new String[] {"Placemark", "GroundOverlay"});
		    	networkLinks = document.getElementsByTagName("NetworkLink");
		    	// Resetting both indexes makes the next getNextFeature start again from the first
		    	// feature.
		    	featureIndex = 0;
		    	subReaderIndex = 0;
	    	} catch (IOException ex) {
	    	    ex.printStackTrace();
	    	} catch (SAXException e) {
	    		e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			// Rebuilt on every restart. It stays empty when parsing failed, because networkLinks
			// is then still null.
			subReaders = new ArrayList();
			if (networkLinks != null) {
				NodeList children;
				String urlText;
				for (int i = 0; i < networkLinks.getLength(); i++) {
					// Only the first Link child of each NetworkLink is used, and within it only
					// the first href.
					children = networkLinks.item(i).getChildNodes();
	    			urlText = null;
					for (int j = 0; j < children.getLength(); j++) {
						Node child = children.item(j);
						if ("Link".equals(child.getNodeName())) {
							NodeList children2 = child.getChildNodes();
							for (int k = 0; k < children2.getLength(); k++) {
								Node child2 = children2.item(k);
								if ("href".equals(child2.getNodeName())) {
									urlText = getNodeText(child2);
									break;
								}
							}
			    	
							if (urlText != null)
								urlText = urlText.trim();
			    	
							try {
								// A relative href such as sub/b.kml resolves against this
								// document's URL. If it cannot be made a URL, it is tried as a
								// local file path.
								URL URL = new URL(url, urlText);
								urlText = URL.toString();
							} catch (MalformedURLException e) {
								try {
									URL fileURL = new File(urlText).toURI().toURL();
									urlText = fileURL.toString();
								} catch (MalformedURLException f) {
									f.printStackTrace();
								}
							}
							break;
						}
					}
					if (urlText != null) {
						try {
							// Each linked document gets its own reader, parsed at once by restart,
							// so links are followed recursively and synchronously.
							IlvKMLReader subReader = new IlvKMLReader(urlText);
							subReaders.add(subReader);
							subReader.restart();
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}
				}
			}
    	}
    	
    	// Layer names are recomputed from scratch on each restart. A derived reader rebuilds them
    	// from the shared document and from its sub-readers' documents.
    	layerNames.clear() ; 
    	nodeLayerNames.clear();

    	if (document != null) {
	    	// kml sections are named before Folder sections, and within each pass sub-documents
	    	// come after this document. Default indexes count per document, and sub-documents
	    	// whose parse failed are skipped.
	    	NodeList kmlSections = document.getElementsByTagName("kml");
	    	collectLayerNames(layerNames, kmlSections,mainLayerName) ; 
	    	for (int i = 0 ; i < subReaders.size() ; i++) {
	    		Document subDocument = ((IlvKMLReader) subReaders.get(i)).document;
	    		if (subDocument == null)
	    			continue;
	    		NodeList kmlSubReaderSection = subDocument.getElementsByTagName("kml") ; 
	    		  collectLayerNames(layerNames, kmlSubReaderSection,mainLayerName) ; 
	    	}

	    	kmlSections = document.getElementsByTagName("Folder");
	    	collectLayerNames(layerNames, kmlSections,folderLayerName) ; 
	    	for (int i = 0 ; i < subReaders.size() ; i++) {
	    		Document subDocument = ((IlvKMLReader) subReaders.get(i)).document;
	    		if (subDocument == null)
	    			continue;
	    		NodeList kmlSubReaderSection = subDocument.getElementsByTagName("Folder") ; 
	    		  collectLayerNames(layerNames, kmlSubReaderSection,folderLayerName) ; 
	    	}
	    }
	}
	
	/**
	 * Walks the tree depth-first in preorder. A matching node is added before its descendants, and
	 * its descendants are still searched, so a match nested inside another match is also
	 * collected.
	 */
	private static void collectNodes(ArrayList nodeList, Node node, String[] nodeNames) {
		for (int i = 0; i < nodeNames.length; i++) {
			if (node.getNodeName().equals(nodeNames[i])) {
				nodeList.add(node);
				break;
			}
		}
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			collectNodes(nodeList, children.item(i), nodeNames);
		}
	}
	
	/**
	 * Parses lazily on the first call. Each sub-reader is drained until it returns null, then this
	 * reader's placemarks are scanned from featureIndex. Nodes that build no geometry or fail a
	 * filter are skipped, and null means the iteration is finished until restart.
	 */
	public IlvMapFeature getNextFeature() {
		if (document == null)
			restart();
		if (document == null)
			return null;
		// Locks on the document, which a parent and its derived readers share, so only one reader
		// per tree converts nodes at a time.
		synchronized(document) {
	        int length = placemarks.size();
	        if (subReaders != null) {
		        while (subReaderIndex < subReaders.size()) {
	        		IlvMapFeature n = ((IlvKMLReader) subReaders.get(subReaderIndex)).getNextFeature();
		        	if (n != null)
		        		return n;
		        	subReaderIndex++;
		        }
	        }
	        Node node;
	        while (featureIndex < length) {
	        	IlvMapFeature f = new IlvMapFeature();
	        	IlvMapGeometry geom = null;
	        	node = (Node) placemarks.get(featureIndex);
	        	// Advancing before any filter check means a skipped node is never visited again.
	        	featureIndex++;
	        	String name = null;
	        	NodeList children = node.getChildNodes();
	        	for (int i = 0; i < children.getLength(); i++) {
	        		Node child = children.item(i);
	        		if (nameTag.equals(child.getNodeName())) {
	        			  name = getNodeText(child);
	        			  break;
	        		}
	        	}
        		// A missing or non-text name becomes an empty string, so the name attribute is
        		// never null.
        		if (name == null)
        			name = ""; //$NON-NLS-1$
        	
        		// Filter by FeatureClass
	        	// The class is that of the nearest enclosing folder or kml section.
	        	String fcName = null;
	        	// Walks up to the nearest ancestor recorded in nodeLayerNames, so a placemark
	        	// inside a Folder inside a kml section takes the Folder's name.
	        	for (Node p = node.getParentNode(); fcName == null && p != null; p = p.getParentNode())
	        		fcName = (String) nodeLayerNames.get(p);
	        	if (fcName == null)
	        		fcName = mainLayerName;
        		// The class filter compares the section's layer name with the code of the feature
        		// class information.
        		if (featureClassInfo != null && !fcName.equals(featureClassInfo.getCode()))	        		
	        	{
	        		continue;
	        	}
        	
        		// A Placemark holds its geometry in a child, and the first child that builds one
        		// wins. A GroundOverlay node is itself the geometry.
        		if (node.getNodeName().startsWith("Place")) {
        			children = node.getChildNodes();
        			for (int i = 0; i < children.getLength(); i++) {
        				geom = createGeometry(children.item(i));
        				if (geom != null)
        					break;
        			}
        		} else
        			geom = createGeometry(node);

        		if (geom != null) {
	        		f.setGeometry(geom);
	        		if (regionOfInterest != null) {
	        			// exclude placemarks that do not touch the region of interest
	        			java.awt.geom.Rectangle2D.Double geomBounds = new java.awt.geom.Rectangle2D.Double();
	        			geom.getBounds(geomBounds);
    					// A zero-size bounds, as for a point, is tested with contains, because
    					// Rectangle2D.intersects returns false for an empty rectangle. Any other
    					// shape passes when it overlaps the region at all.
    					if (regionOfInterest != null &&
    						(geomBounds.width == 0 && geomBounds.height == 0 ?
    							!regionOfInterest.contains(geomBounds.x, geomBounds.y) :
    							!regionOfInterest.intersects(geomBounds)))
    						continue;
	        		}
	        		if (geom instanceof IlvMapRasterGeometry) {
	        			// Raster features use their tile loader as their identifier.
	        			f.setId(((IlvMapRasterGeometry) geom).loader);
	        		}
	        		f.setCoordinateSystem(getCoordinateSystem());
	        		f.setAttributeInfo(attributeInfo);
	        		IlvFeatureAttribute[] attributes = new  IlvFeatureAttribute[IlvKMLReader.attributeNames.length];
	        		// The geometry filter is checked last, on the class of the built geometry. A
	        		// rejected feature falls through, and the loop moves on to the next node.
	        		if (this.geometryClassFilter == null || geometryClassFilter.accept(f.getGeometry().getClass())) {
	        			attributes[0] = new IlvStringAttribute(fcName);
	        			attributes[1] = new IlvStringAttribute(name);
	        			f.setAttributes(new IlvFeatureAttributeProperty(attributeInfo, attributes));
	        			return f;
	        		}
	        	}
	        }
	        return null;
		}
    }
    
	/**
	 * Builds a geometry for one KML element and recurses into containers. Metadata and text nodes
	 * give null silently, while unknown tags give null with a message on standard error.
	 */
	private IlvMapGeometry createGeometry(Node node) {
		NodeList children;
		String nodeName = node.getNodeName();
		if ("#text".equals(nodeName) || "description".equals(nodeName) || "LookAt".equals(nodeName) || 
					"name".equals(nodeName) || "Style".equals(nodeName) || "styleUrl".equals(nodeName))
			return null;
		// A boundary element yields the geometry of its first child that produces one.
		if ("outerBoundaryIs".equals(nodeName) || "innerBoundaryIs".equals(nodeName)) {
			children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				IlvMapGeometry geom = createGeometry(children.item(i));
				if (geom != null)
					return geom;
			}
			return null;
		}
		else if ("Polygon".equals(nodeName)) {
			IlvMapPolygon polygon = new IlvMapPolygon(null);
			children = node.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				String childName = child.getNodeName();
				if ("outerBoundaryIs".equals(childName)) {
					// Only a result that is an IlvMapSegmentString becomes a ring; anything else
					// is dropped, and the polygon is left without that ring.
					IlvMapGeometry outerRing = createGeometry(child);
					if (outerRing instanceof IlvMapSegmentString)
						polygon.setExteriorRing(new IlvMapSegmentRing((IlvMapSegmentString) outerRing));
				} else if ("innerBoundaryIs".equals(childName)) {
					IlvMapGeometry innerRing = createGeometry(child);
					if (innerRing instanceof IlvMapSegmentString)
						polygon.addInteriorRing(new IlvMapSegmentRing((IlvMapSegmentString) innerRing));
				}
			}
			return polygon;
		}
		else if ("LineString".equals(nodeName)) {
			// The line string spans all parsed coordinates, from index 0 to the array length, so
			// an empty coordinates element gives a string with no points.
			IlvCoordinate[] lineCoords = parseCoordinates(node);
			return new IlvMapLineString(0, lineCoords.length, lineCoords);
		}
		else if ("LinearRing".equals(nodeName)) {
			// A LinearRing is built the same way as a LineString; the Polygon branch wraps it into
			// a ring.
			IlvCoordinate[] lineCoords = parseCoordinates(node);
			return new IlvMapLineString(0, lineCoords.length, lineCoords);
		}
		else if ("GroundOverlay".equals(nodeName)){
			// All four LatLonBox edges and an Icon href are required. A missing or unparsable one
			// leaves NaN or null, and the overlay then yields no geometry.
			IlvMapRasterGeometry rasterGeom = new IlvMapRasterGeometry();
			children = node.getChildNodes();
			String imageURL = null;
			double north = Double.NaN;
			double south = Double.NaN;
			double west = Double.NaN;
			double east = Double.NaN;
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				String childName = child.getNodeName();
				if ("Icon".equals(childName)) {
					NodeList iconChildren = child.getChildNodes();
					for (int j = 0; j < iconChildren.getLength(); j++) {
						Node iconChild = iconChildren.item(j);
						if ("href".equals(iconChild.getNodeName())) {
							imageURL = getNodeText(iconChild);
						}
					}
				} else if ("LatLonBox".equals(childName)) {
					NodeList latLonBoxChildren = child.getChildNodes();
					for (int j = 0; j < latLonBoxChildren.getLength(); j++) {
						Node latLonBoxChild = latLonBoxChildren.item(j);
						if (latLonBoxChild == null)
							continue;
						String latLonBoxChildName = latLonBoxChild.getNodeName();
						try {
							if ("north".equals(latLonBoxChildName)) {
								north = Double.parseDouble(getNodeText(latLonBoxChild));
							} else if ("south".equals(latLonBoxChildName)) {
								south = Double.parseDouble(getNodeText(latLonBoxChild));
							} else if ("east".equals(latLonBoxChildName)) {
								east = Double.parseDouble(getNodeText(latLonBoxChild));
							} else if ("west".equals(latLonBoxChildName)) {
								west = Double.parseDouble(getNodeText(latLonBoxChild));
							}
						} catch (NumberFormatException nfe) {
							nfe.printStackTrace();
						}
					}
				}
			}
			if (Double.isNaN(north) || Double.isNaN(south) || Double.isNaN(east) || Double.isNaN(west) || imageURL == null)
				return null;
			// The image URL is validated by opening it; see resolveImageURL.
			URL URL = resolveImageURL(imageURL);
			IlvRasterBasicImageReader reader = new IlvRasterBasicImageReader();
			reader.setTransformation(getTransformation());
			reader.addMap(URL);
			// Image bounds go to the reader in radians, in the order west, north, east, south, for
			// image 0.
			reader.setImageBounds(0, 
					Math.toRadians(west), Math.toRadians(north), 
					Math.toRadians(east), Math.toRadians(south));
			rasterGeom.loader = reader.getTileLoader(0);
			IlvRasterProperties props = reader.getRasterProperties(0);
			// Making the tile as large as the whole image means the raster is loaded as a single
			// tile.
			props.setTileWidth(props.getNumColumns());
			props.setTileHeight(props.getNumLines());
			// The corners stay in degrees. The projected points negate latitude, so north 50 and
			// south 40 give projectedP1.y of -50 and projectedP2.y of -40.
			rasterGeom.upperLeftCorner = new IlvCoordinate(west, north);
			rasterGeom.lowerRightCorner = new IlvCoordinate(east, south);
			rasterGeom.projectedP1 = new Point2D.Double(west, -north);
			rasterGeom.projectedP2 = new Point2D.Double(east, -south);
			return rasterGeom;
		}
		else if ("MultiGeometry".equals(nodeName)) {
			// Children that produce no geometry are left out, so a MultiGeometry without any gives
			// an empty collection rather than null.
			children = node.getChildNodes();
			IlvMapGeometryCollection collection = new IlvMapGeometryCollection();
			for (int i = 0; i < children.getLength(); i++) {
				IlvMapGeometry geom = createGeometry(children.item(i));
				if (geom != null)
					collection.addGeometry(geom);
			}
			return collection;
		}
		else if ("Point".equals(nodeName)){
			IlvCoordinate[] pointCoords = parseCoordinates(node);
			// Only the first coordinate is used; if there is none, the result is null.
			return pointCoords.length > 0 ? new IlvMapPoint(pointCoords[0]) : null;
		}
		else
			System.err.println("Ignoring <" + nodeName + "> tag ");
		return null;
	}

	/**
	 * Returns the transformation used to convert positions
	 * read in the source file (in WGS84 coordinates, degrees) to 
	 * map-display coordinates.
	 */
	public IlvCoordinateTransformation getTransformation() {
		return transformation;
	}
	
	/**
	 * Resolves an Icon href and returns it only if a stream can be opened on it; any IOException,
	 * including a malformed URL, gives null. Inside a .kmz, an href that is not an absolute URL
	 * becomes a jar URL to the archive entry of that name. Otherwise the href resolves against the
	 * document URL, or else as a local file path.
	 */
	private URL resolveImageURL(String imageURL) {
		URL URL = null;
		try {
			if (this.url.getPath().endsWith(".kmz")) {
				try {
					URL = new URL(imageURL);
				} catch (MalformedURLException e) {
					URL = new URL("jar:" + this.url + "/!/" + imageURL);
				}
			} else {
				try {
					URL = new URL(this.url, imageURL);
				} catch (MalformedURLException e) {
					URL = new File(imageURL).toURI().toURL();
				}
			}
			IlvURLUtil.openStream(URL).close();
		} catch (IOException e) {
			URL = null;
		}
		return URL;
	}

	/**
	 * Collects points from every coordinates child. Tuples are split on whitespace and values on
	 * commas, and only the first two values are kept, so 10.5,45.2,0 11,46 gives (10.5, 45.2) and
	 * (11, 46). In abc,1 the failure on x skips y, so both stay NaN, and the point is still added.
	 */
	private IlvCoordinate[] parseCoordinates(Node node) {
		NodeList children = node.getChildNodes();
		ArrayList points = new ArrayList();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if ("coordinates".equals(child.getNodeName())) {
				String coordinates = getNodeText(child);
				if (coordinates == null)
					continue;
				StringTokenizer st = new StringTokenizer(coordinates);
				while (st.hasMoreTokens()) {
					String point = st.nextToken();
					StringTokenizer st2 = new StringTokenizer(point, ",");
					double x = Double.NaN;
					double y = Double.NaN;
					try {
						if (st2.hasMoreTokens()) {
							x = Double.parseDouble(st2.nextToken());
						}
						if (st2.hasMoreTokens()) {
							y = Double.parseDouble(st2.nextToken());
						}
					} catch (NumberFormatException nfe) {
						nfe.printStackTrace();
					}
					points.add(new IlvCoordinate(x, y));
				}
			}
		}
		// The points are returned as read, in degrees; no transformation is applied here.
		IlvCoordinate[] theTransformedPoints = new IlvCoordinate[0];
		theTransformedPoints = (IlvCoordinate[]) points.toArray(theTransformedPoints);
		return theTransformedPoints;
	}

	public boolean isGeoreferenced() {
        return true;
	}

	/**
	 * Features are always tagged WGS84, since the reader never converts coordinates itself.
	 */
	public IlvCoordinateSystem getCoordinateSystem() {
        return IlvGeographicCoordinateSystem.WGS84;
    }

	/**
	 * Upper left pairs the minimum longitude with the maximum latitude, because latitude grows
	 * northward. The result is null when no bounds are held.
	 */
	public IlvCoordinate getUpperLeftCorner() {
    	if (latLonBounds != null) {
	        return new IlvCoordinate(latLonBounds.getMinX(), latLonBounds.getMaxY());
    	}
	    return null;
    }

	public IlvCoordinate getLowerRightCorner() {
    	if (latLonBounds != null) {
	        return new IlvCoordinate(latLonBounds.getMaxX(), latLonBounds.getMinY());
    	}
	    return null;
    }

	/**
	 * The image renderer lets GroundOverlay raster geometries be drawn alongside vector ones.
	 */
	public IlvFeatureRenderer getDefaultFeatureRenderer() {
		IlvDefaultFeatureRenderer fr = new IlvDefaultFeatureRenderer();
		IlvRasterImageRenderer ir = new IlvRasterImageRenderer();
		fr.setImageRenderer(ir);
		return fr;
	}
	
	/**
	 * Removes references to the XML document to release resources. After calling 
	 * this method, the reader should not be used any more.
	 */
	public void dispose() {
		clearDocument();
		// Sub-readers are disposed recursively. A derived reader's dispose only drops its own
		// reference to the shared tree, and the parent keeps its reference.
		if (subReaders != null) {
			for (int i = 0; i < subReaders.size(); i++) {
				IlvKMLReader subReader = (IlvKMLReader) subReaders.get(i);
				subReader.dispose();
			}
		}
	}
	
	private void clearDocument() {
		document = null;
	}

	/**
	 * Creates a new reader which reuses all property of the current reader, 
	 * but which accepts only a particular feature class and geometry class.
     */
    public IlvMapRegionOfInterestIterator deriveReader(IlvFeatureClassInformation fci, IlvGeometryClassFilter geometryClassFilter) {
        // The derived reader starts with no document. Its first restart borrows this reader's
        // tree, so the file is parsed once for any number of derived readers.
        IlvKMLReader r = new IlvKMLReader(url);
        // share document between parents and children
        r.parentReader = this;
        r.setFeatureClassFilter(fci);
        r.setGeometryClassFilter(geometryClassFilter);
        return r;
    }

	public void setFeatureClassFilter(IlvFeatureClassInformation fci) {
		this.featureClassInfo = fci;
	}

	public void setGeometryClassFilter(IlvGeometryClassFilter gcf) {
		this.geometryClassFilter = gcf;
	}

	/**
	 * Arguments are radians and may come in either order; min and abs normalize them, and the
	 * rectangle is stored in degrees. For example, minLon 0.1 and maxLon -0.1 give x of about
	 * -5.73 and a width of about 11.46.
	 */
	public void setRegionOfInterest(double minLon, double minLat, double maxLon, double maxLat) {
		this.regionOfInterest = new java.awt.geom.Rectangle2D.Double (
			Math.toDegrees(Math.min(minLon, maxLon)),
			Math.toDegrees(Math.min(minLat, maxLat)),
			Math.toDegrees(Math.abs(maxLon - minLon)),
			Math.toDegrees(Math.abs(maxLat - minLat))
		);
		
	}

	public java.awt.geom.Rectangle2D getLatLonBounds() {
		return latLonBounds;
	}
}
