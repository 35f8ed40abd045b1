/*
 * Renders map features by picking a feature renderer for each feature and styling it from CSS
 * style sheets before it draws. Every call goes through dispatch: geometry collections are split
 * into their sub-geometries, and each single geometry gets a Node built from the type and the
 * feature. That node is matched against the style sheets to choose a renderer, which is the fixed
 * one, one named by a CSS "class" declaration and cached by that name, or the default for the
 * geometry kind. The matching declarations are then applied to that renderer. The BeanState shared
 * with the customization listener is restored once the graphic is built, so styles for one feature
 * do not carry over to the next. Both constructors run initialize, which creates the CSS model and
 * interpretation that all later calls use.
 */
package ilog.views.maps;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.beans.editor.StringArrayEditor;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapRaster;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.beans.IlvCommonPropertyEditors;
import ilog.views.util.beans.IlvPropertyEditorManager;
import ilog.views.util.css.model.IlvBeansInterpretation;
import ilog.views.util.css.parser.DeclarationValue;
import ilog.views.util.cssbeans.BeanState;
import ilog.views.util.internal.IlvReflection;
import ilog.views.util.styling.IlvStylable;
import ilog.views.util.styling.IlvStylingException;
import ilog.views.util.text.IlvBidiUtil;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.HashMap;

/**
 * <p>Renderer that chooses a {@link
 * ilog.views.maps.IlvFeatureRenderer IlvFeatureRenderer} based
 * on the features properties and displays it based on the CSS style
 * sheet.
 * <p>
 * When the {@link #makeGraphic makeGraphic} method is invoked,
 * a new node is created, whose name is the renderer type (class name).
 * This node is associated with the {@link ilog.views.maps.IlvMapFeature
 * IlvMapFeature} instance being rendered.
 *
 * This allows CSS style sheets to define to which renderer or graphic
 * object the styles must be applied according to feature properties.
 */
public class IlvMapCSSRenderer
    extends IlvDefaultFeatureRenderer
    implements IlvStylable {


    /**
     * Style model matched against every Node built here; it is created once in initialize and
     * never replaced.
     */
    private CSSmodel                     cssModel;
    /**
     * Registered with the interpretation and writes into beanState, which is how dispatch can
     * later undo the changes the declarations made.
     */
    private MapBeanCustomizationListener customizationListener;
    /**
     * Holds the resolved style sheets and applies their declarations to beans. It is null until
     * initialize runs, so no other method works before that.
     */
    private IlvBeansInterpretation       interpretation;
    private String                       type;
    /**
     * Renderer beans keyed by the CSS "class" value, created on the first successful lookup; one
     * instance per class name is reused for all matching features.
     */
    private HashMap                      rendererCache;
    /**
     * Copy of the mask passed to the interpretation, kept so the getter can answer without asking
     * it.
     */
    private int                          debugMask;
    /**
     * Shared with customizationListener; dispatch restores the renderer from it after each
     * graphic.
     */
    private BeanState                    beanState = new BeanState();
    /**
     * Fixed renderer; when null, a renderer is chosen for each feature from CSS or from the
     * geometry kind.
     */
    private IlvFeatureRenderer           renderer;
    /**
     * Names as the caller gave them, before path resolution; these are what write persists.
     */
    private String[]                     styleSheets;
    // 513 is the "default" base text direction value
    private int                          baseTextDirection = 513;

    static {
        // Registers property editors, including one for String arrays, so CSS string values can be
        // turned into bean property values such as the styleSheets property.
        IlvCommonPropertyEditors.initializePropertyEditors(true);
        IlvPropertyEditorManager.
            registerEditor(IlvReflection.arrayType(String.class),
                           StringArrayEditor.class);
    }

    /**
     * Constructor.
     * <p> Initialize this renderer. Creation fails if cannot
     * find of read a stylesheet.
     * @param renderer the renderer to use or <code>null</code> to compute the renderer 
     * using the interpretation object
     * @param type Usually the classname.
     * @param styleSheets One of more URLs or path to Stylesheets.
     * @exception IlvStylingException If a style sheet cannot be resolved.
     * @exception IOException IO error.
     */
    public IlvMapCSSRenderer(IlvFeatureRenderer renderer,
                             String type,
                             String[] styleSheets)
        throws FileNotFoundException, 
               IOException, 
               IlvStylingException {

        // Parse CSS Style Sheet
        initialize(renderer, type, styleSheets);
    }
    
    
    /**
     * Constructor.
     * Used for persistency load.
     * @param is The input stream.
     */
    public IlvMapCSSRenderer(IlvInputStream is)
        throws IlvReadFileException, FileNotFoundException, IOException, IlvStylingException 
    {
        // Base renderer state is read first, then this class's own fields by name.
        super(is);
        String type = is.readString("type");
        String[] styleSheets = is.readStringArray("styleSheets");
        IlvFeatureRenderer renderer = null;
        // The "renderer" field is optional because write only stores a persistent, non-null
        // renderer; when it is missing the renderer stays null and is resolved per feature.
        try {
            renderer = (IlvFeatureRenderer) is.readPersistentObject("renderer");
        } catch (IlvFieldNotFoundException e) {
        }
        // Parse CSS Style Sheet
        initialize(renderer, type, styleSheets);
    }

    @Override
	public void write(IlvOutputStream os) 
        throws IOException 
    {
        super.write(os);
        os.write("type", type);
        os.write("styleSheets", styleSheets);
        // A renderer that is not persistent is dropped here, so after reading, the object falls
        // back to choosing renderers from CSS.
        if (renderer != null && renderer.isPersistent()) {
            os.write("renderer", renderer);
        }
    }

    private void initialize(IlvFeatureRenderer rend,
                            String type,
                            String[] styleSheets) 
        throws FileNotFoundException, IOException, IlvStylingException 
    {
        // A null array is rejected here, before any state is built.
        if (styleSheets == null) {
            throw new IllegalArgumentException("No style sheet provided");
        }
        cssModel           = new CSSmodel();
        interpretation     = new IlvBeansInterpretation();
        this.type          = type;
        this.renderer      = rend;
        // The listener is attached before any declarations are applied, so the changes made below
        // and in dispatch are recorded in beanState.
        this.customizationListener =
            new MapBeanCustomizationListener(beanState);
        interpretation.addBeanCustomizationListener(customizationListener);
        setStyleSheets(styleSheets);

        // A node with no feature and the CSS class IlvMapCSSRenderer lets style sheets set
        // properties on this renderer itself, such as the base text direction.
        Node node = new Node(this.type, null);
        node.setCSSclass("IlvMapCSSRenderer");
        applyDeclarations(node, this);
    }

    private void applyDeclarations(Node node,
                                  Object bean) {

        // Finds the declarations matching the node and applies them to the given bean instead of
        // creating a new one.
        interpretation.createBeanAndApplyDeclarations(cssModel,
                                                      node,
                                                      node,
                                                      bean,
                                                      true,
                                                      null);

    }


    @Override
    protected IlvGraphic dispatch(IlvMapFeature value,
                                  IlvCoordinateTransformation trans)
        throws IlvCoordinateTransformationException, IlvMapRenderException 
    {
        // The feature's geometry is swapped in place for each sub-element, so it must be put back
        // before returning.
        IlvMapGeometry geom = value.getGeometry();
        if (geom instanceof IlvMapGeometryCollection) {
            IlvMapGeometryCollection coll = (IlvMapGeometryCollection) geom;
            int length = coll.getSubElementCount();
            // An empty collection produces no graphic.
            if (length == 0) {
                return null;
            }
            // A single element is rendered directly rather than wrapped in a one-item graphic set.
            if (length == 1) {
                value.setGeometry(coll.getSubElement(0));
                IlvGraphic graph =  makeGraphic(value, trans);
                value.setGeometry(geom);
                return graph;
            }
            IlvGraphicSet result = new IlvGraphicSet();
            // Each element goes through makeGraphic and so back into dispatch, which splits nested
            // collections too. Null results are skipped, so a collection of 3 where one element
            // yields null gives a set of 2 graphics.
            for (int i = 0; i < length; i++) {
                value.setGeometry(coll.getSubElement(i));
                IlvGraphic graph =  makeGraphic(value, trans);
                if (graph != null) {
                    result.addObject(graph, false);
                }
            }
            value.setGeometry(geom);
            return result;
        }

        Object bean = null;
        Node node = new Node(type, value);
        IlvFeatureRenderer renderer = null;
        // Choice order: the fixed renderer first, then a CSS "class" declaration, then the default
        // for the geometry kind.
        renderer = this.renderer;
        if (renderer == null) {
            renderer = resolveRenderer(node);
        }
        if (renderer == null) {
            // These tests are not chained with else, so if a geometry matched more than one kind,
            // the last match would win.
            if (geom instanceof IlvMapPoint) {
                renderer = getPointRenderer();
            }
            if (geom instanceof IlvMapCurve) {
                renderer = getCurveRenderer();
            }
            if (geom instanceof IlvMapArea) {
                renderer = getAreaRenderer();
            }
            if (geom instanceof IlvMapImage) {
                renderer = getImageRenderer();
            }
            if (geom instanceof IlvMapMultiPoint) {
                renderer = getMultiPointRenderer();
            }
            if (geom instanceof IlvMapRaster) {
                renderer = getRasterRenderer();
            }
            if (geom instanceof IlvMapText) {
                renderer = getTextRenderer();
            }
            // A null geometry yields no graphic, but only once neither the fixed renderer nor CSS
            // supplied one.
            if (geom == null) {
                return null;
            }
            if (renderer == null) {
                throw new IlvMapRenderException("unknown geometry : " + geom);
            }
        }
        // Styles matching this feature's node are applied to the renderer, which may be shared or
        // cached and used for other features.
        applyDeclarations(node, renderer);

        // The default direction is left alone; only a direction set to something else is pushed to
        // the renderer.
        if (IlvBidiUtil.isAdvancedBidiOn() &&
            baseTextDirection != 513) {
            applyTextDirection(renderer);
        }
        try {
            return renderer.makeGraphic(value, trans);
        } finally {
            // Runs even when makeGraphic throws, so the shared renderer goes back to its state
            // before this feature's declarations.
            beanState.restoreBean(renderer, false);
        }
    }

    private void applyTextDirection(IlvFeatureRenderer renderer) {
        try {
            Object bean = renderer;
            // Looks up a "textRenderingStyle" property by bean introspection, matching the name
            // case-insensitively. Renderers without it, or with no read method, are left
            // unchanged, and any exception is ignored.
            BeanInfo info = Introspector.getBeanInfo(bean.getClass());
            PropertyDescriptor[] desc = info.getPropertyDescriptors();
            if (desc == null) {
                return;
            }

            for (int i=0; i<desc.length; i++) {
                String name = desc[i].getName();
                if (name.equalsIgnoreCase("textRenderingStyle")) {
                    Object[] args = { };
                    Method method = desc[i].getReadMethod();
                    if (method == null) {
                        return;
                    }
                    IlvMapTextRenderingStyle style =
                        (IlvMapTextRenderingStyle)method.invoke(bean, args);
                    // Only a style still at the default direction is overridden, so a direction
                    // already set on the style is kept.
                    if (style.getBaseTextDirection() == 513) {
                        style.setBaseTextDirection(baseTextDirection);
                    }
                    return;
                }
            }
        } catch (Exception exc) {
        }
    }

    /**
     *  Creates a new renderer or returns a renderer from
     * the cache. In that case, properties of the renderer
     * are not restored.
     * Only available for CSS.
     */
    public IlvFeatureRenderer getCustomizedRenderer(IlvMapFeature value)
        throws IlvMapRenderException {
        Object bean = null;
        Node node = new Node(type, value);

        // Picks the renderer the same way as dispatch but does not split collections and does not
        // restore bean state, so the applied declarations stay on the returned renderer.
        IlvFeatureRenderer renderer = null;
        renderer = this.renderer;
        if (renderer == null) {
            renderer = resolveRenderer(node);
        }
        if (renderer == null) {
            IlvMapGeometry geom = value.getGeometry();
            if (geom instanceof IlvMapPoint) {
                renderer = getPointRenderer();
            }
            if (geom instanceof IlvMapCurve) {
                renderer = getCurveRenderer();
            }
            if (geom instanceof IlvMapArea) {
                renderer = getAreaRenderer();
            }
            if (geom instanceof IlvMapImage) {
                renderer = getImageRenderer();
            }
            if (geom instanceof IlvMapMultiPoint) {
                renderer = getMultiPointRenderer();
            }
            if (geom instanceof IlvMapRaster) {
                renderer = getRasterRenderer();
            }
            if (geom instanceof IlvMapText) {
                renderer = getTextRenderer();
            }
            if (geom == null) {
                return null;
            }
            if (renderer == null) {
                throw new IlvMapRenderException("unknown geometry : " + geom);
            }
        }
        applyDeclarations(node, renderer);
        return renderer;
    }

    private IlvFeatureRenderer resolveRenderer(Node node) {
        IlvFeatureRenderer result = null;
        Object bean = null;
        // Only the "class" declaration matching this node is read here; without one the result is
        // null and callers fall back to the geometry kind.
        DeclarationValue decl = interpretation.getDeclarations(cssModel,
                                                               node,
                                                               node,
                                                               null)
            .getDeclarationValue("class");
        if (decl != null) {

            String className = decl.getValueAsString();

            // Two features whose rules give the same class name share one instance, which is why
            // dispatch must restore its state after each use.
            if (rendererCache != null) {
                bean = rendererCache.get(className);
            }
            if (bean == null) {                
                try {
                    // The bean is built from the node's declarations; a failure is printed and
                    // leaves bean null, so the caller's fallback applies.
                    bean = interpretation.createBean(cssModel,
                                                     node,
                                                     node,
                                                     null);
                    // Only created beans are cached, so a failed creation is retried for the next
                    // feature.
                    if (bean != null) {
                        if (rendererCache == null) {
                            rendererCache = new HashMap();
                        }
                        rendererCache.put(className, bean);
                    }
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }

        if (bean != null) {
            IlvFeatureRenderer rend = null;
            try {
                // A bean that is not a feature renderer gives null instead of an exception.
                rend = (IlvFeatureRenderer) bean;
                result = rend;
            } catch (ClassCastException exc) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Misc method.
     * Method overriden in order to call the dispatch method instead
     * of a makeGraphic or makeGraphicSet method.
     * @param g The coordinate transformation.
     * @return The graphic or null if no graphic is built.
     */
    @Override
	protected IlvGraphic makeGraphicFromCollection(IlvMapFeature value,
                                                   IlvCoordinateTransformation g)
        throws IlvCoordinateTransformationException, IlvMapRenderException {
        // Collection rendering is sent through dispatch, so collections are split and styled
        // there.
        return dispatch(value, g);
    }

    /**
     * Misc.
     * Method overriden in order to call the dispatch method.
     * @param g The coordinate transformation.
     * @return The graphic or null if no graphic is built.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature value,
                                  IlvCoordinateTransformation g)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        // Every rendering call, including the recursive ones for collection elements, ends up in
        // dispatch.
        return dispatch(value, g);
    }

    /**
     * Misc.
     * Always returns true.
     */
    @Override
	public boolean isPersistent() {
        return true;
    }

    // CSS

    static private final String resolvePath(String path) {
        // Tries the data path manager first, then the path as a literal existing file, then a URL
        // lookup. For example, a file that exists on disk but is unknown to the manager is
        // returned unchanged. Any failure or exception gives null.
        try {
            String tmp = IlvMapDataPathManager.ResolvePath(path);

            if (tmp == null &&
                (new File(path)).exists())
                tmp = path;
            
            if (tmp != null) {
                return tmp;
            }
            URL url = IlvMapDataPathManager.ResolveURL(path);
            if (url == null) {
                return null;
            }
            tmp = url.toString();
            return tmp;
        } catch (Exception exc) {
            return null;
        }
    }

    /**
     * Sets the style sheets.
     */
    public synchronized void setStyleSheets(String[] files)
        throws IlvStylingException {
        int length = files.length;
        String tmp[] = new String[length];
        // Every name is resolved before any state changes, so one bad name throws and leaves the
        // previous sheets in place.
        for (int i=0; i<length; i++) {
            if ((tmp[i] = resolvePath(files[i])) == null) {
                throw new IlvStylingException("Bad file or URL name " +
                                              files[i]);
            }
        }
        // The field keeps the names as given, while the interpretation receives the resolved
        // forms.
        this.styleSheets = files;
        interpretation.setStyleSheets(tmp);
    }

    /**
     * Sets the style sheet.
     */
    public synchronized void setStyleSheets(int index, String file)
        throws IlvStylingException {
        String tmp;
        // The name is resolved before the array or interpretation is touched, so a bad name
        // changes nothing.
        if ((tmp = resolvePath(file)) == null) {
            throw new IlvStylingException("Bad file or URL name " + file);
        }
        // The index must fall inside the current array; it is replaced in place and the array
        // never grows.
        this.styleSheets[index] = file;
        interpretation.setStyleSheets(index, tmp);
    }
    
    /**
     * Returns the style sheet path.
     */
    public synchronized String getStyleSheets(int index) {
        return styleSheets[index];
    }

    /**
     * Returns the style sheet path.
     */
    public synchronized String[] getStyleSheets() {
        // The stored array itself is returned; editing it changes the names that write saves, but
        // not the sheets the interpretation uses.
        return styleSheets;
    }

    /**
     * Sets the debug mask.
     */
    public synchronized void setStyleSheetDebugMask(int mask) {
        debugMask = mask;
        interpretation.setStyleSheetDebugMask(mask);
    }

    /**
     * Gets the debug mask.
     */
    public synchronized int getStyleSheetDebugMask() {
        return debugMask;
    }
    
    /**
     * Do not use it.
     */
    public final void setStyleSheet(String file)
        throws IlvStylingException {
        // Replaces only the sheet at index 0, which must already exist.
        setStyleSheets(0, file);
    }

    /**
     * Do not use it.
     */
    public final String getStyleSheet() {
        return getStyleSheets(0);
    }

    /**
     * Set the base text direction.
     * Ignored unless advanced bidi is on.
     */
	public void setBaseTextDirection(String str) {
        // When advanced bidi is off, the call is ignored and the old value stays; dispatch also
        // skips the direction in that case.
        if (!IlvBidiUtil.isAdvancedBidiOn()) {
            return ;
        }
        baseTextDirection = IlvBidiUtil.getBaseTextDirectionFromName(str);
    }

    /**
     * Returns the base text direction.
     */
	public String getBaseTextDirection() {
        // Gives the name of the default value when no direction was ever set.
        return IlvBidiUtil.getBaseTextDirectionName(baseTextDirection);
    }

    /**
     * Adds a PropertyChange listener for Bean Binding.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners are attached to the interpretation, not to this object, so they are told of
        // changes it makes.
        interpretation.addPropertyChangeListener(listener);
    }    

    /**
     * Removes a PropertyChange listener for Bean Binding.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        interpretation.removePropertyChangeListener(listener);
    }    

}
