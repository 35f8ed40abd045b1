/*
 * Reads one MID/MIF file pair as a hierarchical map data source, pairing the MIF location with a
 * MID companion found beside it, either as a local file through the data path manager or as a URL
 * that can be opened. Each constructor resolves the MID path, installs one MIDMIFFilter as the
 * only criterion filter and names the source "MID/MIF " plus the file's base name.
 * getFeatureIterator lazily builds a delegate iterator whose restart opens an IlvMIDMIFReader on
 * the two locations, and getFeatureRenderer and getCoordinateSystem are built on that iterator.
 * getStyle turns each feature's MIF symbol, pen, brush or text property into a cached map style,
 * while MIDMIFFilter groups features by those same properties through StyleKey equality.
 */
package ilog.views.maps.datasource;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapReusableFeatureIterator;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.format.midmif.IlvMIDMIFReader;
import ilog.views.maps.format.midmif.IlvMIFFeatureRenderer;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvDefaultTextRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderingStyle;
import ilog.views.maps.rendering.IlvMapCurveRenderer;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;
import ilog.views.maps.rendering.IlvMapPointRenderer;
import ilog.views.maps.rendering.IlvMapPointRenderingStyle;
import ilog.views.maps.rendering.IlvMapTextRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * MID/MIF file accessor.
 * <p>The MIFDataSource is a specialized data source that may read
 * one MID/MIF file pair.
 *
 * <p>
 * An example of how to use the MIFDataSource class:
 *
 * <p><ol>
 * <li>Create a feature layer
 * <li>Create a MIFDataSource with the file path in argument
 * <li>Add the data source to the feature layer
 * </ol>
 */
public class IlvMIDMIFDataSource
    extends IlvHierarchicalDataSource
{
    /**
     * Key under which write stores the MIF location and the stream constructor reads it back, so
     * both sides must use the same string.
     */
    private static final String nameKey = "mifname";
    /**
     * The MIF location exactly as given, either a file path or a URL's external form; the MID
     * path, the name and the reader's inputs are all derived from it.
     */
    private String mifPath;
    /**
     * Location of the companion MID data, or null when no readable companion was found; a null
     * value is passed on to the reader as a null URL or path.
     */
    private String midPath;
    /**
     * Styles built by createStyle, keyed by getKey(feature); entries are added by getStyle and
     * this class never removes them.
     */
    private HashMap styleCache = new HashMap();

    /**
     * Constructs an IlvMIDMIFDataSource using the file at given <CODE>
     * path</CODE>. Uses the
     * {@link ilog.views.maps.format.IlvMapDataPathManager IlvMapDataPathManager} to search for local file in its search path.
     *
     * @param path path of the MIF file
     */
    public IlvMIDMIFDataSource(String path) throws MalformedURLException {
        // The MIF path is set before initFromPath, which derives the MID path and the name from
        // it.
        super(path);
        mifPath = path;
        initFromPath();
    }

    /**
     * Constructs an IlvMIDMIFDataSource using the file at given <CODE>
     * url</CODE>.
     *
     * @param url the URL of the data
     */
    public IlvMIDMIFDataSource(URL url) throws MalformedURLException {
        // The superclass gets no path; the URL is kept as its external form so that later code can
        // parse it again with new URL.
        super((String)null);
        mifPath = url.toExternalForm();
        initFromUrl();
    }

    /**
     * For internal use only.
     * @param stream stream to read from
     * @exception IlvReadFileException an exception is thrown if an error occurs when reading the file.
     */
    public IlvMIDMIFDataSource(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        // The saved string may be a URL or a plain path, and the branch below tells them apart.
        mifPath = stream.readString(nameKey);

        // The URL constructor only serves as a test: "file:/data/roads.mif" parses and takes the
        // URL branch, while "data/roads.mif" has no protocol, throws MalformedURLException and
        // takes the local path branch.
        try {
            new URL(mifPath);
            initFromUrl();
        } catch (MalformedURLException ex) {
            initFromPath();
        }
    }

    /**
     * For internal use only.
     * @param stream stream to write to
     * @exception IOException if an error occurs when writing the data
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // The superclass data is written first because the stream constructor calls super(stream)
        // before reading this key, so the order must match.
        stream.write(nameKey, mifPath);
    }

    /**
     * Strips directories and the extension from a path or URL: "/data/roads.v2.mif" becomes
     * "roads.v2.mif" after the last slash, then "roads.v2" before the last dot; a name without a
     * dot is returned whole.
     */
    static String fileBaseName(String path) {
        String basename = path;
        // Parse the name after the last slash
        int slashpos = path.lastIndexOf('/');
        if (slashpos != -1)
            basename = path.substring(slashpos + 1);
        int antislashpos = path.lastIndexOf('\\');
        if (antislashpos != -1)
            basename = path.substring(antislashpos + 1);
        // Parse the name until the last dot
        int dotpos = basename.lastIndexOf(".");
        // Only the last dot counts, so inner dots stay in the base name.
        if (dotpos != -1)
            basename = basename.substring(0, dotpos);
        return basename;
    }

    /**
     * The extension case follows the MIF name: only an exact ".mif" ending asks for "mid", so
     * "ROADS.MIF" and "roads.Mif" both look for an upper-case "MID"; the full length is passed so
     * that the last three characters are replaced.
     */
    private void initFromPath() {
        midPath = findLocalFile(mifPath, mifPath.length(),
                                mifPath.endsWith(".mif"), "mid");
        String descr = "MID/MIF " + fileBaseName(mifPath);
        // Clearing first leaves this MIDMIFFilter as the only criterion filter, whatever the
        // superclass constructor has installed.
        removeAllCriterionFilters();
        addCriterionFilter(new MIDMIFFilter(descr));
        setAttachingAttributes(true);
        setName(descr);
    }
    
    /**
     * Same steps as initFromPath, except the MID companion is probed as a URL instead of searched
     * for as a local file.
     */
    private void initFromUrl() {
        midPath = findAccessibleUrl(mifPath, mifPath.length(),
                                mifPath.endsWith(".mif"), "mid");
        String descr = "MID/MIF " + fileBaseName(mifPath);
        removeAllCriterionFilters();
        addCriterionFilter(new MIDMIFFilter(descr));
        setAttachingAttributes(true);
        setName(descr);
    }

    static String findAccessibleUrl(String mifpath, int end, boolean lower,
                                    String extension) {
        if (lower) {
            extension = extension.toLowerCase(IlvMapLoader.getFileLocale());
        } else {
            extension = extension.toUpperCase(IlvMapLoader.getFileLocale());
        }

        
        String path;
        // end must be at least 3 or substring throws; callers pass the full length of a name
        // ending in a three-letter extension.
        path = mifpath.substring(0, end - 3) + extension;
        try {
            // The stream is opened only as a reachability test and closed at once; the reader
            // opens the data again later.
            InputStream is = IlvURLUtil.openStream(new URL(path));
            is.close();
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
        return path;
    }
    
    /**
     * {@inheritDoc}
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        // The delegate iterator made by getFeatureIterator may know the coordinate system read
        // from the file; when it has none, or the iterator is of another type, the superclass
        // answer is used.
        IlvMapReusableFeatureIterator iter = getFeatureIterator();
        if (iter instanceof IlvMapDelegateFeatureIterator) {
            IlvCoordinateSystem coordinateSystem = ((IlvMapDelegateFeatureIterator)iter).getCoordinateSystem();
            if (coordinateSystem != null) 
                return coordinateSystem;
        }
        return super.getCoordinateSystem();
    }

    /**
     * Gets the feature renderer associated with the feature.
     *
     * @param feat feature for which a feature renderer has been requested
     * @see ilog.views.maps.IlvFeatureRenderer
     */
    public IlvFeatureRenderer getFeatureRenderer(IlvMapFeature feat)
                                throws Exception {
        // Built once into the inherited renderer field and returned for every later feature, so
        // the feature argument does not change the result.
        if (renderer == null) {
            // The iterator's default renderer is cast to the MIF renderer; each of its point,
            // area, curve and text renderers is then swapped for a map renderer that reuses the
            // original rendering style.
            renderer = getFeatureIterator().getDefaultFeatureRenderer();
            IlvDefaultFeatureRenderer fr = (IlvMIFFeatureRenderer)renderer;
            IlvMapPointRenderingStyle rs =
                (IlvMapPointRenderingStyle)((IlvDefaultPointRenderer)fr.
                                            getPointRenderer()).
                getPointRenderingStyle();
            IlvDefaultPointRenderer fpr = new IlvMapPointRenderer();
            fpr.setPointRenderingStyle(rs);
            fr.setPointRenderer(fpr);
            IlvMapAreaRenderingStyle as =
                (IlvMapAreaRenderingStyle)((IlvDefaultAreaRenderer)fr.
                                          getAreaRenderer()).getAreaRenderingStyle();
            // The geodetic setting is read only now and passed into the new area and curve
            // renderers; this class does not rebuild the cached renderer when that setting changes
            // later.
            IlvDefaultAreaRenderer far = new IlvMapAreaRenderer(false,isUsingGeodeticComputation());
            far.setAreaRenderingStyle(as);
            fr.setAreaRenderer(far);
            IlvMapLineRenderingStyle ls =
                (IlvMapLineRenderingStyle)((IlvDefaultCurveRenderer)fr.
                                          getCurveRenderer()).
                getLineRenderingStyle();
            IlvDefaultCurveRenderer cr = new IlvMapCurveRenderer(isUsingGeodeticComputation());
            cr.setLineRenderingStyle(ls);
            fr.setCurveRenderer(cr);
            IlvMapTextRenderingStyle ts =
                (IlvMapTextRenderingStyle)((IlvDefaultTextRenderer)fr.
                                          getTextRenderer()).
                getTextRenderingStyle();
            IlvMapTextRenderer dtr = new IlvMapTextRenderer();
            ((IlvDefaultTextRenderer)dtr).setTextRenderingStyle(ts);
            // Text created by this renderer is made zoomable.
            dtr.setZoomable(true);
            fr.setTextRenderer(dtr);
        }
        return renderer;

    }

    /**
     * Looks for a local file with the same base name than <CODE>path</CODE> but with
     * <CODE>extension</CODE> extension.<br>
     * If <CODE>path</CODE> is "/foo/bar.mif" and <CODE> extension </CODE> is "mid", the
     * function searches for an existing "/foo/bar.mid".<br> The extension is
     * used in lower case if <CODE>lower</CODE> is true, in upper case otherwise.
     * Returns <CODE>null</CODE> if no such file exists.<br>
     *
     *
     * @param i the length of the part of <CODE>path</CODE> to use; its last
     *        three characters are replaced by the extension.
     */
    static String findLocalFile(String path, int i, boolean lower,
                                String extension) {

        // Choose the case of the extension
        if (lower) {
            extension = extension.toLowerCase(IlvMapLoader.getFileLocale());
        } else {
            extension = extension.toUpperCase(IlvMapLoader.getFileLocale());
        }

        // The last three characters of the first i characters become the extension, so
        // "/foo/bar.mif" with "mid" gives "/foo/bar.mid", which is then resolved through the data
        // path manager's search path.
        path = path.substring(0, i - 3) + extension;
        path = IlvMapDataPathManager.ResolvePath(path);
        if (path != null) {
            File file = new File(path);
            // A non-null resolved path is kept only if the file exists; if a security manager
            // refuses the check, the resolved path is returned without that check.
            try {
                if (!file.exists()) {
                    path = null;
                }
            } catch (SecurityException exception) {
            }
        }
        return path;
    }

    // Conversions from the MIF rendering styles to map styles
    IlvMapStyle toTextStyle(IlvMapTextRenderingStyle r) {
        // Copies each text rendering property onto a new IlvMapTextStyle, so every call returns a
        // separate style object.
        IlvMapTextStyle s = new IlvMapTextStyle();
        s.setAlignment(r.getAlignment());
		s.setAngle(r.getAngle());
        s.setAntialiasing(r.isAntialiasing());
        s.setAttachment(r.getAttachment());
        s.setBackgroundPaint(r.getBackgroundPaint());
        s.setFillPaint(r.getFillPaint());
        s.setFont(r.getFont());
        s.setFramePaint(r.getFramePaint());
        s.setInnerMargin(r.getInnerMargin());
        s.setInterline(r.getInterline());
        s.setMaximumHeight(r.getMaximumHeight());
        s.setMinimumHeight(r.getMinimumHeight());
        s.setStrokePaint(r.getStrokePaint());
        return s;
    }

    /**
     * Only the marker color, size and type are carried over; the rendering style's rotation,
     * character and font are not.
     */
    IlvMapStyle toPointStyle(IlvMapPointRenderingStyle r) {
        IlvPointStyle s = new IlvPointStyle();
        s.setForeground(r.getMarkerColor());
        s.setSize(r.getMarkerSize());
        s.setType(r.getMarkerType());
        return s;
    }

    /**
     * isGeneral picks an IlvGeneralPathStyle, which takes the width as stroke width plus a stroke
     * paint, or an IlvPolylineStyle, which takes the width as line width plus the path decoration;
     * createStyle always passes false.
     */
    IlvMapStyle toLineStyle(IlvMapLineRenderingStyle r, boolean isGeneral) {
        IlvMapStyle s = null;
        if (isGeneral) {
            IlvGeneralPathStyle gs = new IlvGeneralPathStyle();
            gs.setEndCap(r.getEndCap());
            gs.setForeground(r.getForeground());
            gs.setLineJoin(r.getLineJoin());
            gs.setLineStyle(r.getLineStyle());
            gs.setStrokeWidth(r.getLineWidth());
            gs.setStrokePaint(r.getPaint());
            gs.setStroke(r.getStroke());
            s = gs;
        } else {
            IlvPolylineStyle ps = new IlvPolylineStyle();
            ps.setEndCap(r.getEndCap());
            ps.setForeground(r.getForeground());
            ps.setLineJoin(r.getLineJoin());
            ps.setLineStyle(r.getLineStyle());
            ps.setLineWidth(r.getLineWidth());
            ps.setDecoration(r.getPathDecoration());
            ps.setDecorationOnly(r.isDecorationOnly());
            ps.setStroke(r.getStroke());
            s = ps;
        }
        return s;
    }

    /**
     * Fill settings come from the area style itself, and every outline setting is read from the
     * line rendering style attached to it, so the caller sets that line style before converting.
     */
    IlvMapStyle toAreaStyle(IlvMapAreaRenderingStyle r, boolean isGeneral) throws Exception{
        IlvMapStyle s = null;
        if (isGeneral) {
            IlvGeneralPathStyle ps = new IlvGeneralPathStyle();
            ps.setFillPaint(r.getPaint());
            ps.setStrokeOn(r.isDrawingStroke());
            ps.setFillOn(r.isFillingObject());
            IlvMapLineRenderingStyle lrs = r.getLineRenderingStyle();
            ps.setEndCap(lrs.getEndCap());
            ps.setForeground(lrs.getForeground());
            ps.setLineJoin(lrs.getLineJoin());
            ps.setLineStyle(lrs.getLineStyle());
            ps.setStrokeWidth(lrs.getLineWidth());
            ps.setStrokePaint(lrs.getPaint());
            ps.setStroke(lrs.getStroke());
            s = ps;
        } else {
            IlvGraphicPathStyle gps = new IlvGraphicPathStyle();
            gps.setBackground(r.getFillColor());
            gps.setDrawingStroke(r.isDrawingStroke());
            gps.setFilling(r.isFillingObject());
            gps.setPaint(r.getPaint());
            IlvMapLineRenderingStyle lrs = r.getLineRenderingStyle();
            gps.setEndCap(lrs.getEndCap());
            gps.setForeground(lrs.getForeground());
            gps.setLineJoin(lrs.getLineJoin());
            gps.setLineStyle(lrs.getLineStyle());
            gps.setLineWidth(lrs.getLineWidth());
            gps.setStroke(lrs.getStroke());
            gps.setStroke(lrs.getStroke());
            s = gps;
        }
        return s;
    }

    /**
     * <p>Opens the MIFDataSource.
     */
    public void start() throws Exception {
        // Only delegates to the superclass; the reader is opened through the feature iterator's
        // restart.
        super.start();
    }

    /**
     * The iterator is created once and stored in the inherited field, and each restart then builds
     * a fresh reader on the current MIF and MID locations.
     */
    public IlvMapReusableFeatureIterator getFeatureIterator() {
        if (super.featureIterator == null) {
            super.featureIterator =
                new IlvMapDelegateFeatureIterator() {
                        public void restart() {
                            IlvMIDMIFReader reader = null;
                            try {
                                try {
                                    // URLs are tried first; if the MIF location is not a URL, the
                                    // MalformedURLException switches to the reader's path
                                    // constructor, and a null MID location stays null either way.
                                    URL mifURL = new URL(mifPath);
                                    URL midURL = (midPath ==  null)? null: new URL(midPath);
                                    reader
                                        = new IlvMIDMIFReader(mifURL,
                                                              midURL);
                                } catch (MalformedURLException e) {
                                    reader
                                        = new IlvMIDMIFReader(mifPath,
                                                              midPath);
                                }
                                // The new reader becomes the delegate that supplies features,
                                // including the coordinate system that getCoordinateSystem asks
                                // for.
                                setDelegate(reader);
                            } catch (IOException e) {
                                // If the reader cannot be opened, the error is only printed and
                                // setDelegate is not called during this restart.
                                e.printStackTrace();
                            }

                        }
                    };
        }
        return super.featureIterator;
    }

    /**
     * The geometry type chooses which MIF property to read, and a missing property falls back to a
     * default rendering style; null is returned for any other geometry, which getStyle reports as
     * an error.
     */
    IlvMapStyle createStyle(IlvMapFeature feature) throws Exception {
        IlvMapGeometry geom = feature.getGeometry();
        IlvMapPointRenderingStyle ptStyle;
        if (geom instanceof IlvMapPoint || 
            geom instanceof IlvMapMultiPoint) {
            ptStyle = (IlvMapPointRenderingStyle)feature.getProperty("MIFSymbolStyle");
            if (ptStyle == null)
                ptStyle = new IlvMapPointRenderingStyle();
            return toPointStyle(ptStyle);
        }
        IlvMapLineRenderingStyle penStyle;
        if (geom instanceof IlvMapCurve || 
            geom instanceof IlvMapMultiCurve) {
            penStyle = (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
            if (penStyle == null)
                penStyle = new IlvMapLineRenderingStyle();
            return toLineStyle(penStyle, false);
        }
        if (geom instanceof IlvMapArea || 
            geom instanceof IlvMapMultiArea) {
            IlvMapAreaRenderingStyle brushStyle = (IlvMapAreaRenderingStyle)feature.getProperty("MIFBrushStyle");
            // The brush object read from the feature is changed in place, since its pen and stroke
            // flag are set directly on it.
            IlvMapLineRenderingStyle prop = (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
            if (brushStyle == null) {
                brushStyle = new IlvMapAreaRenderingStyle();
                // A default brush has no fill color, so an area that only has a pen is outlined
                // but not colored.
                brushStyle.setFillColor(null);
            }
            brushStyle.setLineRenderingStyle(prop);
            // Without a MIFPenStyle property the outline is turned off.
            if (prop != null) {
                brushStyle.setLineRenderingStyle(prop);
                brushStyle.setDrawingStroke(true);
            } else {
                brushStyle.setDrawingStroke(false);
            }

            // For example, a brush with no paint, filling on and no pen property gets white paint,
            // so the area still shows as a filled shape.
            if (brushStyle.getPaint() == null
                && brushStyle.isFillingObject()
                && !brushStyle.isDrawingStroke()) {
                brushStyle.setPaint(Color.white);
            }
            return toAreaStyle(brushStyle, false);
        }
        if (geom instanceof IlvMapText) {
            IlvMapTextRenderingStyle textStyle = (IlvMapTextRenderingStyle)feature.getProperty("MIFTextStyle");
            if (textStyle == null)
                textStyle = new IlvMapTextRenderingStyle();
            return toTextStyle(textStyle);
        }
        return null;
    }

    /**
     * Features whose getKey values are equal share one style object; on a miss the style is
     * created and cached, and null from createStyle means the geometry is not supported.
     */
    protected IlvMapStyle getStyle(IlvMapFeature feature) throws Exception {
        Object key = getKey(feature);
        Object obj = styleCache.get(key);
        if (obj != null)
            return (IlvMapStyle)obj;
        IlvMapStyle style = createStyle(feature);
        if (style != null) {
            styleCache.put(key, style);
            return style;
        }
        // Only geometries that are not points, curves, areas or text reach this line.
        throw  new Exception("unknown geometry " + feature.getGeometry());
    }


    /**
     * Checks only the MIF location: a URL must open, and a non-URL path must name an existing
     * file; a refused security check or an IOException counts as unavailable.
     */
    protected boolean isSourceDataAvailable() {
        boolean dataAvailable = true;
        try {
            // Try the URL first
            InputStream in = IlvURLUtil.openStream(new URL(mifPath));
            in.close();
        } catch (MalformedURLException e) {
            try {
                File mifFile = new File(mifPath);
                if (!mifFile.exists()){
                    dataAvailable = false;
                }
            } catch (SecurityException exception) {
                dataAvailable = false;
            }
        } catch (IOException e) {
            dataAvailable = false;
        }
        return dataAvailable;
    }


    
    /**
     * MID/MIF criterion filter.
     */
    public static class MIDMIFFilter
        extends IlvHierarchicalDataSource.CriterionFilter {
        /**
         * Hash codes of the StyleKeys that have been labelled, in first-seen order; a hash code's
         * position in this list becomes the number at the end of that key's label.
         */
        private ArrayList hashCodes = new ArrayList();
        private String description;
        /**
         * Stream key for the description, shared by write and the stream constructor.
         */
        private static String descriptionKey = "description";

        public MIDMIFFilter(String description) {
            this.description = description;
        }

        /**
         * Only the description is read back, so the list of hash codes starts empty again.
         */
        public MIDMIFFilter(IlvInputStream in) throws IlvReadFileException {
            description = in.readString(descriptionKey);
        }

        public void write(IlvOutputStream out) throws IOException {
            out.write(descriptionKey, description);
        }

        /**
         * {@inheritDoc}
         */
        public Object getValue(IlvMapFeature feature) {
            // Builds a key that holds only the style belonging to the feature's geometry kind,
            // leaving the other three null; a style is also null when the feature lacks that
            // property, and null is returned for unsupported geometry.
            IlvMapTextRenderingStyle textStyle = null;
            IlvMapAreaRenderingStyle areaStyle = null;
            IlvMapLineRenderingStyle lineStyle = null;
            IlvMapPointRenderingStyle pointStyle = null;
            int type = StyleKey.TYPE_POINT;
            IlvMapGeometry geom = feature.getGeometry();
            if (geom instanceof IlvMapPoint || 
                geom instanceof IlvMapMultiPoint) {
                pointStyle = (IlvMapPointRenderingStyle)feature.getProperty("MIFSymbolStyle");
                type = StyleKey.TYPE_POINT;
            } else if (geom instanceof IlvMapCurve || 
                       geom instanceof IlvMapMultiCurve) {
                lineStyle = (IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle");
                type = StyleKey.TYPE_LINE;
            } else if (geom instanceof IlvMapArea || 
                       geom instanceof IlvMapMultiArea) {
                areaStyle = (IlvMapAreaRenderingStyle)feature.getProperty("MIFBrushStyle");
                // The pen is attached to the brush object in place, so an area's key includes its
                // outline; without a brush the pen is not part of the key.
                if (areaStyle != null)
                    areaStyle.setLineRenderingStyle((IlvMapLineRenderingStyle)feature.getProperty("MIFPenStyle"));
                type = StyleKey.TYPE_AREA;
            } else if (geom instanceof IlvMapText) {
                textStyle = (IlvMapTextRenderingStyle)feature.getProperty("MIFTextStyle");
                type = StyleKey.TYPE_TEXT;
            } else {
                return null;
            }
            return new StyleKey(type, pointStyle, lineStyle, areaStyle, textStyle, description);
        }

        /**
         * {@inheritDoc}
         */
        public String getCriterionDescription() {
            return description;
        }

        
        /**
         * Value by which the filter groups features: hashCode sums the hashes of the styles
         * present, equals compares the type and the styles carried, and toString gives the group's
         * label.
         */
        class StyleKey {
            
            /**
             * Geometry kinds, compared in equals and named in toString.
             */
            static final int TYPE_POINT = 1;
            static final int TYPE_LINE = 2;
            static final int TYPE_AREA = 3;
            static final int TYPE_TEXT = 4;
            
            int type;
            IlvMapPointRenderingStyle pointStyle;
            IlvMapLineRenderingStyle lineStyle;
            IlvMapAreaRenderingStyle areaStyle;
            IlvMapTextRenderingStyle textStyle;
            String description;

            StyleKey(int type,
                     IlvMapPointRenderingStyle pointStyle,
                     IlvMapLineRenderingStyle lineStyle,
                     IlvMapAreaRenderingStyle areaStyle,
                     IlvMapTextRenderingStyle textStyle,
                     String description) {
                this.type = type;
                this.pointStyle = pointStyle;
                this.lineStyle = lineStyle;
                this.areaStyle = areaStyle;
                this.textStyle = textStyle;
                this.description = description;
            }

            /**
             * These shorter constructors set only the type, one style and the description, and
             * leave the other styles null.
             */
            StyleKey(int type,
                     IlvMapPointRenderingStyle pointStyle,
                     String description) {
                this.type = type;
                this.pointStyle = pointStyle;
                this.description = description;
            }

            StyleKey(int type,
                     IlvMapLineRenderingStyle lineStyle,
                     String description) {
                this.type = type;
                this.lineStyle = lineStyle;
                this.description = description;
            }

            StyleKey(int type,
                     IlvMapAreaRenderingStyle areaStyle,
                     String description) {
                this.type = type;
                this.areaStyle = areaStyle;
                this.description = description;
            }

            StyleKey(int type,
                     IlvMapTextRenderingStyle textStyle,
                     String description) {
                this.type = type;
                this.textStyle = textStyle;
                this.description = description;
            }

            /**
             * A null value hashes to 0, so missing paints or fonts do not throw.
             */
            int hashOf(Object object) {
                return (object == null) ? 0 : object.hashCode();
            }

            /**
             * Adds each value times 100, cutting to int after each addition: {4.0f, 2.5f} gives
             * 400 and then 650, while {0.005f} gives 0; null and empty arrays give 0.
             */
            int hashOfFloats(float[] floats) {
                if (floats == null || floats.length == 0) 
                    return 0;
                int result = 0;
                for (int i = 0; i < floats.length; i++) {
                    result += (floats[i] * 100);
                }
                return result;
            }

            /**
             * Null-safe equality: true for two nulls, false when only one is null, otherwise the
             * values' own equals.
             */
            boolean valuesEqual(Object v1, Object v2) {
                if (v1 == null && v2 == null) return true;
                if (v1 == null) return false;
                if (v2 == null) return false;
                return v1.equals(v2);
            }

            /**
             * True when both values are null or both are set; the match methods use this before
             * reading fields from both styles.
             */
            boolean sameNullness(Object v1, Object v2) {
                if (v1 == null && v2 == null) return true;
                if (v1 == null) return false;
                if (v2 == null) return false;
                return true;
            }

            /**
             * Sums marker size, type, truncated rotation, the character's code and the hashes of
             * the paints, font and color; antialiasing is compared in matchesPointStyle but left
             * out here.
             */
            int hashPointStyle(IlvMapPointRenderingStyle s) {
                return
                    (s == null)
                    ? 0
                    : s.getMarkerSize() + s.getMarkerType()
                    + (int)s.getRotation() + s.getChar()
                    + hashOf(s.getFillPaint()) + hashOf(s.getFont())
                    + hashOf(s.getMarkerColor()) + hashOf(s.getStrokePaint());
            }
            
            /**
             * The width is truncated, so widths of 1.2 and 1.8 both add 1 and only
             * matchesLineStyle tells them apart.
             */
            int hashLineStyle(IlvMapLineRenderingStyle s) {
                return
                    (s == null) 
                    ? 0
                    : s.getEndCap()
                    + hashOf(s.getForeground())
                    + s.getLineJoin()
                    + hashOfFloats(s.getLineStyle())
                    + (int)s.getLineWidth()
                    + hashOf(s.getPaint())
                    + hashOf(s.getPathDecoration())
                    + hashOf(s.getStroke());
            }

            /**
             * An area's hash includes its outline's line hash plus its fill color, fill pattern
             * and paint.
             */
            int hashAreaStyle(IlvMapAreaRenderingStyle s) {
                return
                    (s == null)
                    ? 0
                    : hashLineStyle(s.getLineRenderingStyle())
                    + (hashOf(s.getFillColor()) + hashOf(s.getFillPattern()) + hashOf(s.getPaint()));
            }

            int hashTextStyle(IlvMapTextRenderingStyle s) {
                return
                    (s == null)
                    ? 0
                    : s.getAlignment() 
                    + s.getAttachment()
                    + hashOf(s.getBackgroundPaint())
                    + hashOf(s.getFillPaint())
                    + hashOf(s.getFont())
                    + hashOf(s.getFramePaint())
                    + s.getInnerMargin()
                    + (int)s.getInterline()
                    + s.getMaximumHeight()
                    + s.getMinimumHeight()
                    + hashOf(s.getStrokePaint());
            }

            /**
             * The type is not added, so keys of different types can share a hash; equals tells
             * them apart by type.
             */
            public int hashCode() {
                int result = 0;
                result += hashPointStyle(pointStyle);
                result += hashLineStyle(lineStyle);
                result += hashAreaStyle(areaStyle);
                result += hashTextStyle(textStyle);
                return result;
            }
                
            /**
             * For a StyleKey of the same type, each style that the other key carries must match
             * this key's style; a style the other key leaves null is skipped.
             */
            public boolean equals(Object object) {
                if (object == null) return false;
                if (object.getClass() == StyleKey.class) {
                    StyleKey key = (StyleKey)object;
                    if (key.type != type)
                        return false;
                    if (key.pointStyle != null
                        && !matchesPointStyle(key.pointStyle))
                        return false;
                    if (key.areaStyle != null
                        && !matchesAreaStyle(key.areaStyle))
                        return false;
                    if (key.lineStyle != null
                        && !matchesLineStyle(key.lineStyle))
                        return false;
                    if (key.textStyle != null
                        && !matchesTextStyle(key.textStyle))
                        return false;
                }
                return true;
            }

            /**
             * The argument is never null here, so sameNullness fails when this key has no point
             * style, which keeps the field reads below from dereferencing null.
             */
            boolean matchesPointStyle(IlvMapPointRenderingStyle style) {
                if (!sameNullness(style, pointStyle))
                    return false;
                if (style.getMarkerType() != pointStyle.getMarkerType())
                    return false;
                if (style.getMarkerSize() != pointStyle.getMarkerSize())
                    return false;
                if (!valuesEqual(style.getMarkerColor(),
                                 pointStyle.getMarkerColor()))
                    return false;
                if (style.getChar() != pointStyle.getChar())
                    return false;
                if (!valuesEqual(style.getFont(), pointStyle.getFont()))
                    return false;
                if (style.isAntialiasing() != pointStyle.isAntialiasing())
                    return false;
                if (!valuesEqual(style.getFillPaint(),
                                 pointStyle.getFillPaint()))
                    return false;
                if (!valuesEqual(style.getStrokePaint(),
                                 pointStyle.getStrokePaint()))
                    return false;
                if (style.getRotation() != pointStyle.getRotation())
                    return false;
                return true;
            }

            /**
             * Compares every line property, including the zoom and absolute paint flags, which
             * hashLineStyle leaves out.
             */
            boolean matchesLineStyle(IlvMapLineRenderingStyle style) {
                if (!sameNullness(style, lineStyle))
                    return false;
                if (!valuesEqual(style.getForeground(),
                                 lineStyle.getForeground()))
                    return false;
                if (style.getLineWidth() != lineStyle.getLineWidth())
                    return false;
                if (!valuesEqual(style.getLineStyle(),
                                 lineStyle.getLineStyle()))
                    return false;
                if (style.getEndCap() != lineStyle.getEndCap())
                    return false;
                if (style.getLineJoin() != lineStyle.getLineJoin())
                    return false;
                if (!valuesEqual(style.getPaint(),
                                 lineStyle.getPaint()))
                    return false;
                if (style.isPaintAbsolute() != lineStyle.isPaintAbsolute())
                    return false;
                if (style.isPaintZoomed() != lineStyle.isPaintZoomed())
                    return false;
                if (style.isLineWidthZoomed() != lineStyle.isLineWidthZoomed())
                    return false;
                if (!valuesEqual(style.getStroke(),
                                 lineStyle.getStroke()))
                    return false;
                if (!valuesEqual(style.getPathDecoration(),
                                 lineStyle.getPathDecoration()))
                    return false;
                return true;
            }

            /**
             * The outline is compared as a whole through its own equals, after the fill color,
             * pattern and paint.
             */
            boolean matchesAreaStyle(IlvMapAreaRenderingStyle style) {
                if( !sameNullness(style, areaStyle))
                    return false; 
                if( !valuesEqual(style.getFillColor(), areaStyle.getFillColor()))
                    return false; 
                if( !valuesEqual(style.getFillPattern(), areaStyle.getFillPattern()))
                    return false; 
                if( !valuesEqual(style.getPaint(), areaStyle.getPaint()))
                    return false; 
                if( !valuesEqual(style.getLineRenderingStyle(),
                                 areaStyle.getLineRenderingStyle()))
                    return false;
                return true;
            }

            /**
             * Same pattern as the other matches methods, comparing each text property that
             * hashTextStyle uses.
             */
            boolean matchesTextStyle(IlvMapTextRenderingStyle style) {
                if (!sameNullness(style, textStyle))
                    return false; 
                if (style.getAlignment() != textStyle.getAlignment())
                    return false;
                if (style.getAttachment() != textStyle.getAttachment())
                    return false;
                if (!valuesEqual(style.getBackgroundPaint(),
                                 textStyle.getBackgroundPaint()))
                    return false;
                if (!valuesEqual(style.getFillPaint(),
                                 textStyle.getFillPaint()))
                    return false;
                if (!valuesEqual(style.getFont(),
                                 textStyle.getFont()))
                    return false;
                if (!valuesEqual(style.getFramePaint(),
                                 textStyle.getFramePaint()))
                    return false;
                if (!valuesEqual(style.getStrokePaint(),
                                 textStyle.getStrokePaint()))
                    return false;
                if (style.getInnerMargin() != textStyle.getInnerMargin())
                    return false;
                if (style.getInterline() != textStyle.getInterline())
                    return false;
                if (style.getMaximumHeight() != textStyle.getMaximumHeight())
                    return false;
                if (style.getMinimumHeight() != textStyle.getMinimumHeight())
                    return false;
                return true;
            } 

            /**
             * Looks up this key's hash code in the owning filter's list and appends it if new, so
             * labels are numbered 0, 1, 2 in the order in which new hash codes are first labelled.
             */
            int indexInFilter() {
                Integer h = new Integer(hashCode());
                int index = MIDMIFFilter.this.hashCodes.indexOf(h);
                if (index != -1)
                    return index;
                MIDMIFFilter.this.hashCodes.add(h);
                // After the append, indexOf returns the last position, which equals the list size
                // minus one.
                return MIDMIFFilter.this.hashCodes.indexOf(h);
            }
                

            /**
             * The label is the filter description, the geometry kind and the hash index, e.g.
             * "MID/MIF roads Line style0" for the first line key of a file named roads.
             */
            public String toString() {
                String result = MIDMIFFilter.this.description;
                switch (type) {
                case TYPE_POINT:
                    result = result + " Point"; break;
                case TYPE_LINE:
                    result = result + " Line"; break;
                case TYPE_AREA:
                    result = result + " Area"; break;
                case TYPE_TEXT:
                    result = result + " Text"; break;
                default:
                    result = result + "Unexpected Geometry";
                }
                // Building the label also records this key's hash in the filter, so calling
                // toString changes the filter's list.
                return result + " style" + indexInFilter();
            }
        }
    }
}
