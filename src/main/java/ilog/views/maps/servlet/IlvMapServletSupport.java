package ilog.views.maps.servlet;

import ilog.views.IlvGrapher;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.IlvDiagrammerException;
import ilog.views.diagrammer.project.IlvDiagrammerProject;
import ilog.views.diagrammer.servlet.IlvDiagrammerServletSupport;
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
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * This utility class helps you create a Java Servlet for displaying
 * maps in a thin client viewer.
 */
public class IlvMapServletSupport extends IlvDiagrammerServletSupport {

    /**
     * Returns null when the string is already present, and callers treat null as "nothing to
     * change". A null or empty array gives a one-element array.
     */
    private static String[] addStringIfAbsent(String[] strings,
                                              String newString) {
        if (strings == null || strings.length == 0) {
            return new String[] { newString };
        } else {
            for (int i = 0; i < strings.length; i++) {
                if (newString.equals(strings[i])) {
                    return null;
                }
            }
            String[] res = new String[strings.length + 1];
            System.arraycopy(strings, 0, res, 0, strings.length);
            res[strings.length] = newString;
            return res;
        }
    }

    private static final String tileManagerKey = "IlvServletTileManager";
    private static final String scaleLevelsPropertyKey = "__scaleLevelsProperty";

    // The zoom limit; the default value is 100.
    private float maxZoomLevel = 100f;

    /**
     * Creates a utility class for managing interactions with a map thin client.
     * 
     * @param context The servlet context for which the thin client manager
     * is created.
     * @see #getContext
     */
    public IlvMapServletSupport(ServletContext context) {
        super(context);
        // Selection is enabled by default for map thin clients.
        setSelectionEnabled(true);
    }

    /**
     * Returns whether a layer is visible in an overview window.
     * <p>
     * This implementation returns <ul> <li> <code>true</code> if the
     * layers is not an <code>IlvMapLayer</code>. <li> <code>false</code>
     * if the style is <code>null</code>. <li> The value of the
     * {@link ilog.views.maps.graphic.style.IlvMapStyle#isVisibleInOverview()
     * isVisibleInOverview()} property otherwise.  </ul>
     */
    protected boolean isOverviewLayer(HttpServletRequest request,
                                      IlvManagerLayer layer) {
        IlvMapLayer mapLayer = IlvMapLayer.get(layer);
        if (mapLayer == null) {
            // Layers that are not map layers always appear in the overview.
            return true;
        } else {
            IlvMapStyle style = mapLayer.getStyle();
            if (style == null) {
                return false;
            } else {
                return style.isVisibleInOverview();
            }
        }
    }

    /**
     * Returns the list of dynamic layers.
     * <p>
     * This implementation returns all the layers of the manager view
     * that are not map layers, have no style, or whose style is not a
     * thin client background and is visible in the tree.
     * It preserves the layer order.
     */
    public IlvManagerLayer[] getDynamicLayers(HttpServletRequest request,
                                              IlvManagerView mgrView) {
        IlvManager manager = mgrView.getManager();
        Vector res = new Vector();
        for (int i = 0; i < manager.getLayersCount(); i++) {
            IlvManagerLayer layer = manager.getManagerLayer(i);
            IlvMapLayer mapLayer = IlvMapLayer.get(layer);
            if (mapLayer == null) {
                res.add(layer);
            } else {
                IlvMapStyle style = mapLayer.getStyle();
                if (style == null) {
                    res.add(layer);
                } else {
                    // Thin-client background layers are left out even when they are visible in the
                    // tree, and so are layers hidden from the tree.
                    if (!style.isThinClientBackground() && style.isVisibleInTree()) {
                        res.add(layer);
                    }
                }
            }
        }

        return (IlvManagerLayer[]) res.toArray(new IlvManagerLayer[res.size()]);
    }

    /**
     * Returns the list of static layers.
     * <p>
     * This implementation returns the layers of the manager that are
     * not empty or have a name, and that are either not map layers,
     * have no style, or are visible in the tree.
     */
    public IlvManagerLayer[] getLayers(HttpServletRequest request,
                                       IlvManagerView view) {
        Vector layers = new Vector();
        for (int i = 0; i < view.getManager().getLayersCount(); i++) {
            IlvManagerLayer layer = view.getManager().getManagerLayer(i);
            // Layers that are both empty and unnamed are left out.
            if ((layer.getCardinal() > 0) || (layer.getName() != null)) {
                IlvMapLayer mapLayer = IlvMapLayer.get(layer);
                if (mapLayer == null) {
                    layers.add(layer);
                } else {
                    IlvMapStyle style = mapLayer.getStyle();
                    if (style == null) {
                        layers.add(layer);
                    } else if (style.isVisibleInTree()) {
                        layers.add(layer);
                    }
                }
            }

        }
        IlvManagerLayer[] res = new IlvManagerLayer[layers.size()];
        layers.copyInto(res);
        return res;
    }

    /**
     * Returns the maximum zoom level allowed on the server
     * (100 by default). Use the <code>setMaxZoomLevel</code> method to
     * define this value.
     * @return the maximum allowed zoom level
     */
    public float getMaxZoomLevel(HttpServletRequest request,
                                 IlvManagerView view) {
        return maxZoomLevel;
    }

    /**
     * Gets the scale levels of the current view.
     * This value is stored as a named property of the manager.
     * @param request  The request.
     * @param view  The manager view.
     * @return The scales values.
     **/
    public double[] getZoomLevels(HttpServletRequest request,
                                  IlvManagerView view) {
        IlvManager manager = view.getManager();
        double[] scaleLevels = null;
        IlvSingleValueNamedProperty prop =
            (IlvSingleValueNamedProperty) manager.getNamedProperty(scaleLevelsPropertyKey);
        if (prop != null) {
            try {
                // If reading either parameter throws ServletException, the method returns null,
                // which is the same result as when no scale levels are stored.
                final int gmWidth = IlvServletUtil.getIntParameter(request, "width");
                final int gmHeight = IlvServletUtil.getIntParameter(request, "height");

                double[] km = (double[]) prop.getValue();
                scaleLevels = new double[km.length];

                // This is a separate view sized to the client's width and height, so the caller's
                // view and its transformer are left unchanged.
                IlvManagerView mgrView = new IlvManagerView(manager);
                double scale;
                try {
                    mgrView.setKeepingAspectRatio(true);
                    mgrView.setSize(gmWidth, gmHeight);
                    IlvRect mgrBBox = getManagerBBox(request, mgrView);
                    IlvTransformer t = new IlvTransformer();
                    IlvTransformer.computeTransformer(mgrBBox, new IlvRect(0, 0,
                                                                           gmWidth,
                                                                           gmHeight),
                                                      t);
                    mgrView.setTransformer(t);
                    scale = IlvScaleController.GetScale(mgrView);
                } finally {
                    mgrView.setManager(null);
                }

                for (int i = 0; i < scaleLevels.length; i++) {
                    // Each stored level is divided by the scale of a view fitted to the client's
                    // size. For example, a stored value of 2.0 with a scale of 0.5 gives a zoom
                    // level of 4.0. A scale of zero would give infinite levels.
                    scaleLevels[i] = km[i] / scale;
                }
            } catch (ServletException ex) {
                return null;
            }
        }

        return scaleLevels;
    }

    /**
     * Sets the maximum zoom level allowed on map viewers (100 by default)
     * @param maxZoomLevel the biggest zoom level defined by a scaling factor.
     */
    public void setMaxZoomLevel(float maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    /**
     * Changes the project. This method clears the tile manager of the
     * session, resets the diagrammer and calls the same method in its
     * superclass.
     * 
     * @param request The received request.
     * @param project The project URL as a String.
     */
    @Override
    public void setProject(HttpServletRequest request, String project) {
        // Reset everything
        setValue(request, tileManagerKey, null);
        // The diagrammer is emptied before the superclass loads the new project, so that no layers
        // or map properties from the previous project remain. The tile manager was cleared first,
        // so the next tile request builds a cache for the new project path.
        resetDiagrammer(request);
        super.setProject(request, project);
    }

    /**
     * Resets the diagrammer.
     * <p>
     * This method
     * destroys the server-side diagrammer by removing all its layers and
     * resetting other properties.  It also changes the
     * current diagrammer client profile to be sure that the
     * <code>thin-client</code> CSS pseudo class is defined. This ensures that
     * visual properties requiring the <code>thin-client</code> pseudo class can
     * be retrieved.
     */
    private void resetDiagrammer(HttpServletRequest request) {
        IlvDiagrammer d = getDiagrammer(getSDMView(request));
        try {
            // Failures are only printed, and the layers and properties below are removed anyway.
            d.setDataFile(null);
            d.setStyleSheet(null);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IlvDiagrammerException ex) {
            ex.printStackTrace();
        }

        IlvGrapher g = d.getEngine().getGrapher();
        final int layerCount = g.getLayersCount();
        // The count is read once and layer 0 is removed each time, because every removal shifts
        // the remaining layers down. The guard stops the loop early if the grapher runs out of
        // layers before the count is reached.
        for (int i = 0; i < layerCount; i++) {
            if (g.getLayersCount() > 0) {
                g.removeLayer(0, false);
            }
        }
        // These map properties belong to the previous project and would otherwise outlive the
        // removed layers.
        g.removeNamedProperty("__IlvMapLayerTreeProperty");
        g.removeNamedProperty("__IlvMapDataSourceProperty");
        g.removeNamedProperty("__IlvAreasOfInterest");
        
        g.removeNamedProperty("__IlvMapStyleControllerProperty");
        g.removeNamedProperty("__IlvMapLabelerProperty");
        g.removeNamedProperty("__IlvMapAnnotationProperty");
        
        // Thin-client pseudo class values can only be resolved if "thin-client" is among the
        // pseudo classes, so it is added when absent. Existing pseudo classes keep their order.
        String[] pseudoClasses = addStringIfAbsent(d.getEngine()
                                                   .getPseudoClasses(),
                                                   "thin-client");
        if (pseudoClasses != null) {
            d.getEngine().setPseudoClasses(pseudoClasses);
        }
    }

    /**
     * Generates the image to be returned to the client.
     * <p>
     * This implementation sets the JPEG quality parameter based
     * on the value of a URL parameter named <code>quality</code>.
     * It calls the same method in its superclass.
     * @see #setJPEGQuality
     */
    @Override
    protected BufferedImage generateImage(HttpServletRequest request,
                                          IlvRect bbox, int gmWidth,
                                          int gmHeight, String[] layers,
                                          Color bgColor, boolean overview) throws ServletException {
        applyQualityParameter(request);
        return super.generateImage(request, bbox, gmWidth, gmHeight, layers,
                                   bgColor, overview);
    }

    private void applyQualityParameter(HttpServletRequest request) {
        // JPEG quality
        String qualityString = request.getParameter("quality");
        if (qualityString != null) {
            try {
                // An unparsable value is ignored and leaves the quality unchanged.
                setJPEGQuality(Float.parseFloat(qualityString));
            } catch (NumberFormatException ex) {
                // Ignored.
            }
        }

    }

    /**
     * This method is called before the rendering of the response.
     * <p>
     * This implementation performs the following steps: 
     * <ol> 
     * <li> It makes the manager view keep its aspect ratio.
     * <li> It calls the same method in its superclass.
     * <li> If the manager has no coordinate system property, it
     *      sets the coordinate system to WGS84. 
     * <li> If the manager view (or its enclosing diagrammer) has no parent,
     *      it creates a hidden window and adds it to that window.
     * </ol>
     */
    @Override
    protected void prepareManagerView(HttpServletRequest request,
                                      IlvManagerView gmView)
        throws ServletException {
        gmView.setKeepingAspectRatio(true);
        super.prepareManagerView(request, gmView);
        // WGS84 is only a default. An existing coordinate system property is kept.
        if (gmView.getManager()
            .getNamedProperty("__IlvCoordinateSystemProperty") == null) {
            gmView.getManager()
                .setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        }
        Component top = gmView;
        // When the view is inside a diagrammer, the diagrammer is attached to the hidden window,
        // so the view stays in its diagrammer.
        if (gmView.getParent() instanceof IlvDiagrammer) {
            top = gmView.getParent();
        }
        // Only a component without a parent gets a window, so repeated calls do not create more
        // windows.
        if (top.getParent() == null) {
            Container c = IlvJHiddenPrintWindowFactory.createHiddenPrintWindow();
            // With a null layout, the component's bounds stay as they were set and are not
            // recomputed by a layout manager.
            c.setLayout(null);
            c.add(top);
            c.validate();

        }
    }

    /**
     * Returns the additional capabilities of the viewer to be created.
     * The additional capabilities are a set of name/value pairs 
     * that can be sent when a viewer is created.
     * <p>
     * This implementation returns the session ID in the 
     * <code>jsessionid</code> entry: <pre>jsessionid=
     * SessionID</pre>
     * This session ID can be used to create a URL that accesses this session.
     * 
     * @param request The received request.
     * @return The additional capabilities of the viewer to be created.
     */
    protected Map getAdditionalCapabilities(HttpServletRequest request) {
        Properties p = new Properties();
        // getSession() creates a session if the request has none, so an ID is always available.
        p.setProperty("jsessionid", request.getSession().getId());
        return p;
    }

    /**
     * Return the directory used to cache tile files.
     * <p>
     * This implementation returns a directory located in the
     * servlet container temp directory, or in the system private tmp directory
     * if no servlet container temp directory exists. The directory is 
     * named after the servlet context name, plus the suffix.
     * @param suffix A suffix to the directory name.
     * @see ilog.views.util.servlet.tiling.IlvFileTileManager
     */
    protected File getCacheRootDirectory(String suffix) {
        // Use the temp directory of the container.
        ServletContext sc = getContext();
        // This is the standard servlet attribute that holds the container's private temporary
        // directory.
        File tmpDir = (File) sc.getAttribute("javax.servlet.context.tempdir");
        if (tmpDir == null) {
            // No container temp directory: use the system private directory.
            tmpDir = new File(System.getProperty("java.io.tmpdir"));
        }
        // Generate a file name based on the servlet context name.
        String fileName = null;
        try {
            // URL encoding turns spaces, slashes and other special characters in the context name
            // into characters that are usable in a file name.
            fileName = URLEncoder.encode(String.valueOf(sc.getServletContextName()), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The project path usually contains slashes, so it produces nested directories. For
        // example, a context named "My Maps" with a suffix of "/maps/demo.idpr" gives
        // tmpDir/My+Maps/maps/demo.idpr.
        return new File(tmpDir, fileName + suffix);
    }

    /**
     * Gets the tile manager of the session.
     * The tile manager is created on first use and stored as a session value.
     * @return The tile manager of the thin client session.
     */
    protected IlvTileManager getTileManager(HttpServletRequest request) {
        IlvTileManager tileManager =
            (IlvTileManager) getValue(request, tileManagerKey);
        // The tile manager is created lazily, once per session.
        if (tileManager == null) {
            IlvDiagrammer dg = getDiagrammer(getSDMView(request));
            IlvDiagrammerProject p = dg.getProject();
            // Without a project, null is returned and nothing is stored, so a later call tries
            // again.
            if (p != null) {
                URL projectURL = p.getProjectURL();
                String s = projectURL.getPath();
                // The limits evaluate to 5,242,880 and 1,048,576.
                tileManager =
                    new IlvFileTileManager(getCacheRootDirectory(s),
                                           5L * 1024 * 1024, 1024L * 1024);
                setValue(request, tileManagerKey, tileManager);
            }
        }
        return tileManager;
    }

}
