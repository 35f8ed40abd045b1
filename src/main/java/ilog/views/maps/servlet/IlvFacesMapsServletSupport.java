/*
 * Extends the Faces diagrammer servlet support with map behavior for the thin client. Layer
 * queries filter the manager's layers by their map style flags (overview, tree, thin-client
 * background). Zoom levels come from scale levels stored on the manager, and images take a JPEG
 * quality from the request. Per-session state is kept under a key through setValue and getValue.
 * setProject clears the session's tile manager and empties the grapher before loading the new
 * project, and getTileManager then lazily builds a file cache under a directory derived from the
 * project's URL path.
 */
package ilog.views.maps.servlet;

import ilog.views.IlvGrapher;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServletSupport;
import ilog.views.diagrammer.project.IlvDiagrammerProject;
import ilog.views.io.IlvSingleValueNamedProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvScaleController;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.util.servlet.internal.IlvServletUtil;
import ilog.views.util.servlet.tiling.IlvFileTileManager;
import ilog.views.util.servlet.tiling.IlvTileManager;
import ilog.views.util.swing.IlvJHiddenPrintWindowFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The JavaServer Faces twin of {@link IlvMapServletSupport}: it gives the map thin client of
 * {@link IlvFacesMapsServlet} the same images, layers, zoom levels, tile cache and project
 * switch, on the Faces diagrammer servlet support.
 */
public class IlvFacesMapsServletSupport extends IlvFacesDiagrammerServletSupport {

    /**
     * Session key under which setValue and getValue keep the tile manager; setProject clears it so
     * the next getTileManager builds a cache for the new project.
     */
    private static final String tileManagerKey = "IlvServletTileManager";
    /**
     * Name of the manager's named property whose value is read as a double array of scale levels.
     */
    private static final String scaleLevelsPropertyKey = "__scaleLevelsProperty";

    /**
     * Kept per support instance, not per session, so setMaxZoomLevel affects every request served
     * by this object.
     */
    private float maxZoomLevel = 100f;

    /**
     * Creates the support for a servlet context; selection is enabled.
     * @param context The servlet context.
     */
    public IlvFacesMapsServletSupport(ServletContext context) {
        super(context);
        setSelectionEnabled(true);
    }

    /** The style of a map layer, null for other layers or when it has none. */
    private static IlvMapStyle getStyle(IlvManagerLayer layer) {
        // A layer with no map layer yields null, which callers treat like a layer without a style.
        IlvMapLayer mapLayer = IlvMapLayer.get(layer);
        return mapLayer == null ? null : mapLayer.getStyle();
    }

    /**
     * Returns <code>true</code> for layers that are not map layers, otherwise whether the
     * layer's style is visible in the overview (<code>false</code> without a style).
     */
    protected boolean isOverviewLayer(HttpServletRequest request, IlvManagerLayer layer) {
        // Layers without a map layer always go to the overview; map layers need a style that asks
        // for it.
        if (IlvMapLayer.get(layer) == null) {
            return true;
        }
        IlvMapStyle style = getStyle(layer);
        return style != null && style.isVisibleInOverview();
    }

    /**
     * Returns, in order, the layers that are not map layers, have no style, or whose style is
     * visible in the tree and not a thin client background.
     */
    public IlvManagerLayer[] getDynamicLayers(HttpServletRequest request, IlvManagerView view) {
        IlvManager manager = view.getManager();
        List<IlvManagerLayer> res = new ArrayList<IlvManagerLayer>();
        for (int i = 0; i < manager.getLayersCount(); i++) {
            IlvManagerLayer layer = manager.getManagerLayer(i);
            IlvMapStyle style = getStyle(layer);
            // A layer is skipped only when it has a style that is either a thin-client background
            // or hidden from the tree.
            if (style == null || (!style.isThinClientBackground() && style.isVisibleInTree())) {
                res.add(layer);
            }
        }
        return res.toArray(new IlvManagerLayer[res.size()]);
    }

    /**
     * Returns the layers that are not empty or have a name, and that are not map layers, have
     * no style, or whose style is visible in the tree.
     */
    public IlvManagerLayer[] getLayers(HttpServletRequest request, IlvManagerView view) {
        IlvManager manager = view.getManager();
        List<IlvManagerLayer> res = new ArrayList<IlvManagerLayer>();
        for (int i = 0; i < manager.getLayersCount(); i++) {
            IlvManagerLayer layer = manager.getManagerLayer(i);
            // Layers that are both empty and unnamed are left out before the style is looked at;
            // background styles are not filtered here, unlike getDynamicLayers.
            if (layer.getCardinal() > 0 || layer.getName() != null) {
                IlvMapStyle style = getStyle(layer);
                if (style == null || style.isVisibleInTree()) {
                    res.add(layer);
                }
            }
        }
        return res.toArray(new IlvManagerLayer[res.size()]);
    }

    /**
     * Returns the maximum zoom level allowed on the server (100 by default).
     */
    public float getMaxZoomLevel(HttpServletRequest request, IlvManagerView view) {
        return maxZoomLevel;
    }

    /**
     * Sets the maximum zoom level allowed on map viewers.
     * @param maxZoomLevel The biggest zoom level, as a scaling factor.
     */
    public void setMaxZoomLevel(float maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    /**
     * Returns the scale levels stored in the manager's <code>__scaleLevelsProperty</code>
     * divided by the scale of a separate view fitted to the requested width and height, or
     * <code>null</code> when there are none or the size is missing.
     */
    public double[] getZoomLevels(HttpServletRequest request, IlvManagerView view) {
        IlvManager manager = view.getManager();
        IlvSingleValueNamedProperty prop =
            (IlvSingleValueNamedProperty) manager.getNamedProperty(scaleLevelsPropertyKey);
        // Without the property the client gets no zoom levels at all.
        if (prop == null) {
            return null;
        }
        int width, height;
        try {
            // Both parameters are needed; if either is missing or does not parse, the method
            // returns null instead of failing the request.
            width = IlvServletUtil.getIntParameter(request, "width");
            height = IlvServletUtil.getIntParameter(request, "height");
        } catch (ServletException ex) {
            return null;
        }
        double[] km = (double[]) prop.getValue();
        // A separate view is used so that the caller's view keeps its own size and transformer;
        // the scale is measured as if the whole manager bounding box were fitted to width by
        // height.
        IlvManagerView mgrView = new IlvManagerView(manager);
        mgrView.setKeepingAspectRatio(true);
        mgrView.setSize(width, height);
        IlvTransformer t = new IlvTransformer();
        IlvTransformer.computeTransformer(getManagerBBox(request, mgrView),
                                          new IlvRect(0, 0, width, height), t);
        mgrView.setTransformer(t);
        // Each level is the stored value divided by this scale. For example, stored levels {50000,
        // 10000} with a scale of 5000 give zoom levels {10, 2}.
        double scale = IlvScaleController.GetScale(mgrView);
        // The view was only needed for the scale.
        mgrView.setManager(null);
        double[] levels = new double[km.length];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = km[i] / scale;
        }
        return levels;
    }

    /**
     * Changes the project: drops the session's tile manager, empties the diagrammer (layers,
     * map properties, with the <code>thin-client</code> pseudo class added) and loads the new
     * project.
     * @param request The received request.
     * @param project The project URL as a String.
     */
    @Override
    public void setProject(HttpServletRequest request, String project) {
        // The tile manager is dropped first, so getTileManager later builds a cache keyed to the
        // new project's URL instead of reusing the old one.
        setValue(request, tileManagerKey, null);
        IlvDiagrammer d = getDiagrammer(getSDMView(request));
        try {
            // A failure to clear the data file or style sheet is printed and the switch goes on.
            d.setDataFile(null);
            d.setStyleSheet(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        IlvGrapher g = d.getEngine().getGrapher();
        // Always removes index 0 until none is left, since indices shift down after each removal.
        while (g.getLayersCount() > 0) {
            g.removeLayer(0, false);
        }
        // Map properties of the old project are removed by name, so nothing from it survives into
        // the new one.
        String[] properties = { "__IlvMapLayerTreeProperty", "__IlvMapDataSourceProperty",
            "__IlvAreasOfInterest", "__IlvMapStyleControllerProperty", "__IlvMapLabelerProperty",
            "__IlvMapAnnotationProperty" };
        for (String name : properties) {
            g.removeNamedProperty(name);
        }
        String[] pseudo = d.getEngine().getPseudoClasses();
        // The pseudo class is added only when absent, so repeated project changes never duplicate
        // it; existing pseudo classes are kept in order, before it.
        if (pseudo == null || !Arrays.asList(pseudo).contains("thin-client")) {
            List<String> l = new ArrayList<String>();
            if (pseudo != null) {
                l.addAll(Arrays.asList(pseudo));
            }
            l.add("thin-client");
            d.getEngine().setPseudoClasses(l.toArray(new String[l.size()]));
        }
        // The new project is loaded last, into the grapher emptied above.
        super.setProject(request, project);
    }

    /**
     * Sets the JPEG quality from the <code>quality</code> parameter when it parses, then
     * generates the image as the superclass does.
     */
    @Override
    protected BufferedImage generateImage(HttpServletRequest request, IlvRect bbox, int width,
                                          int height, String[] layers, Color bgColor,
                                          boolean overview) throws ServletException {
        String quality = request.getParameter("quality");
        if (quality != null) {
            try {
                // For example "0.8" sets 0.8; a value that does not parse, such as "high", is
                // ignored and leaves the quality as it was.
                setJPEGQuality(Float.parseFloat(quality));
            } catch (NumberFormatException ex) {
                // Ignored.
            }
        }
        return super.generateImage(request, bbox, width, height, layers, bgColor, overview);
    }

    /**
     * Keeps the view's aspect ratio, sets WGS84 as the coordinate system when the manager has
     * none, and puts the view (or its diagrammer) in a hidden window when it has no parent.
     */
    @Override
    protected void prepareManagerView(HttpServletRequest request, IlvManagerView view)
        throws ServletException {
        // Set before the superclass prepares the view.
        view.setKeepingAspectRatio(true);
        super.prepareManagerView(request, view);
        IlvManager manager = view.getManager();
        // A manager without a coordinate system is given WGS84 longitude/latitude in degrees; an
        // existing one is never replaced.
        if (manager.getNamedProperty(IlvCoordinateSystemProperty.NAME) == null) {
            manager.setNamedProperty(
                new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        }
        // When the view sits inside a diagrammer, the diagrammer is the component to parent, so
        // that the view keeps its place inside it.
        Component top = view.getParent() instanceof IlvDiagrammer ? view.getParent() : view;
        if (top.getParent() == null) {
            // A component with no parent is put into a hidden window; the null layout means the
            // container does not move or resize it, and validate lays it out there.
            Container c = IlvJHiddenPrintWindowFactory.createHiddenPrintWindow();
            c.setLayout(null);
            c.add(top);
            c.validate();
        }
    }

    /**
     * Returns the session ID in the <code>jsessionid</code> entry.
     */
    protected Map getAdditionalCapabilities(HttpServletRequest request) {
        Properties p = new Properties();
        // getSession creates a session when the request has none, so a session ID is always
        // available.
        p.setProperty("jsessionid", request.getSession().getId());
        return p;
    }

    /**
     * Returns the tile cache directory: the container's temp directory (or the system one),
     * then the URL-encoded servlet context name followed by the suffix.
     * @param suffix A suffix to the directory name.
     */
    protected File getCacheRootDirectory(String suffix) {
        ServletContext sc = getContext();
        // The servlet container's temp directory is preferred; the java.io.tmpdir system property
        // is used when the context does not provide one.
        File tmpDir = (File) sc.getAttribute("javax.servlet.context.tempdir");
        if (tmpDir == null) {
            tmpDir = new File(System.getProperty("java.io.tmpdir"));
        }
        String fileName = null;
        try {
            // The context name is URL-encoded so it forms a single directory name. For example
            // "Maps Demo" becomes "Maps+Demo", and a null name becomes "null" through
            // String.valueOf.
            fileName = URLEncoder.encode(String.valueOf(sc.getServletContextName()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The suffix is appended as text, so a suffix such as "/proj/a.idpr" gives
        // tmpDir/Maps+Demo/proj/a.idpr.
        return new File(tmpDir, fileName + suffix);
    }

    /**
     * Returns the session's tile manager, created on first use when a project is loaded.
     */
    protected IlvTileManager getTileManager(HttpServletRequest request) {
        // One tile manager per session, stored with setValue so later requests of that session
        // reuse it.
        IlvTileManager tileManager = (IlvTileManager) getValue(request, tileManagerKey);
        if (tileManager == null) {
            IlvDiagrammerProject p = getDiagrammer(getSDMView(request)).getProject();
            // Without a loaded project no tile manager is made, and null is returned until one is
            // loaded.
            if (p != null) {
                // The cache root is derived from the project URL's path, so each project gets its
                // own directory.
                tileManager = new IlvFileTileManager(
                    getCacheRootDirectory(p.getProjectURL().getPath()),
                    5L * 1024 * 1024, 1024L * 1024);
                setValue(request, tileManagerKey, tileManager);
            }
        }
        return tileManager;
    }
}
