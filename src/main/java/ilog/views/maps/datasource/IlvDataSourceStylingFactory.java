package ilog.views.maps.datasource;

import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapCompositeLink;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvLinkStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.measures.IlvMapOrthodromyPath;
import ilog.views.maps.measures.IlvMeasurePathStyle;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterImageRenderer;
import ilog.views.maps.raster.datasource.IlvRasterStyle;
import ilog.views.maps.rendering.IlvDefaultMultiPointRenderer;
import ilog.views.maps.rendering.IlvMapAreaRenderer;
import ilog.views.maps.rendering.IlvMapCurveRenderer;
import ilog.views.maps.rendering.IlvMapPointRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderer;

import java.awt.Color;
import java.util.HashMap;

/**
 * The singleton class {@link ilog.views.maps.datasource.IlvDataSourceStylingFactory}
 * manages the creation of the default graphic styles to use in data
 * sources. It provides static methods to access the
 * <code>IlvDataSourceStylingFactory</code> instance and to assign it a
 * user-defined subclass of the factory to replace the default
 * properties and styles used when designing a data source layer.
 * <p>
 * The class includes static declarations of constants used as keys into
 * the attribute tables. These keys can be properties of the
 * {@link ilog.views.maps.datasource.IlvMapDataSource} object,
 * Dbase column names that let you identify features with the same
 * styles through a unique identifier, column names from the data
 * source, or column names added by the user (types string, double,
 * int, or boolean).
 * <p>
 * Use {@link #getFactory()} to obtain the static instance of the factory.
 * Next, use this instance in the implementation of
 * {@link #createDefaultFeatureStyle(Class, Object, boolean)}
 * to return the specific graphic styles depending on the type of data source,
 * and so on.
 * @see ilog.views.maps.IlvDefaultFeatureRenderer
 */
public class IlvDataSourceStylingFactory {

    /**
     * Created on the first getFactory call. setFactory replaces it, and setting null makes the
     * next getFactory build a new default.
     */
    private static IlvDataSourceStylingFactory factory;

    /**
     * Maps a table type, such as ATTRIBUTETABLE_ICON, to a HashMap keyed by field key.
     */
    private HashMap attributeTables;

    private boolean shareDefaultStyles;

    /**
     * Holds the style built for each non-null key, so later calls with that key reuse it.
     */
    private HashMap defaultStyles;


    protected IlvDataSourceStylingFactory() {
	shareDefaultStyles = false;
	attributeTables = new HashMap();
	defaultStyles = new HashMap();
    }

    /**
     * Return the static instance of the graphic styles factory.
     */
    public static IlvDataSourceStylingFactory getFactory() {
	if (factory == null)
	    factory = new IlvDataSourceStylingFactory();
	return factory;
    }

    /**
     * Insert the user-defined factory in place of the default factory.
     */
    public static void setFactory(IlvDataSourceStylingFactory factory) {
	IlvDataSourceStylingFactory.factory = factory;
    }

    public static final String ATTRIBUTETABLE_ICON = "Icon";
    public static final String ATTRIBUTETABLE_FOREGROUND = "Foreground";
    public static final String ATTRIBUTETABLE_BACKGROUND = "Background";
    public static final String ATTRIBUTETABLE_FILL = "Fill";
    public static final String ATTRIBUTETABLE_STROKE = "Stroke";

    /**
     * Create the styles associated with the field value <code>key</code>
     * by creating an empty default style for the specified field of
     * class <code>featureClass</code>.
     * The <code>key</code> can be set to any property of the
     * <code>IlvMapDataSource</code> object, a Dbase column name such
     * as a unique identifier, a column name from the data source, or a
     * column name added by the user (types string, double, int, or boolean).
     * @param featureClass The class of the field to create.
     * @param key The name of the field to create.
     * @param createDefaultBrush Set this parameter to <code>true</code>
     * when creating default styles.
     */
    public IlvMapStyle createDefaultFeatureStyle(Class featureClass, Object key,
						 boolean createDefaultBrush){
	// A cached style is returned as is when sharing, otherwise as a copy, so callers that change
	// their copy leave the cache intact. The cache is keyed only by key, not by featureClass: a
	// key first used with one class returns that class's style afterwards.
	if (key != null) {
	    IlvMapStyle ret = (IlvMapStyle)defaultStyles.get(key);
	    if (ret != null) {
		if (isShareDefaultStyles()) {
		    return ret;
		} else {
		    return ret.copy();
		}
	    }
	}

	// Each attribute name stays null when the chosen style has no such property, and a null name
	// skips the matching step below.
	String foregroundAttribute = null;
	String backgroundAttribute = null;
	String fillingAttribute = null;
	String strokingAttribute = null;
	IlvMapStyle style;
	// Branch order matters: a class that passes several tests gets the style of the first one.
	if (IlvMapPoint.class.isAssignableFrom(featureClass) ||
	    IlvMapMultiPoint.class.isAssignableFrom(featureClass) ||
	    IlvMapMarker.class.isAssignableFrom(featureClass)) {
	    IlvPointStyle ps = new IlvPointStyle();
	    style = ps;
	    foregroundAttribute = "foreground";
	    if (key != null) {
		String icon = (String)getDefaultAttributeTable(ATTRIBUTETABLE_ICON).get(key);
		if (icon != null) {
		    ps.setImageSource(icon);
		    // The icon only takes effect if its image loads. Only then are size 8 and type 4096
		    // set.
		    if (ps.getImage() != null) {
			ps.setSize(8);
			ps.setType(4096);
		    }
		}
	    }
	} else
	    if (IlvMapText.class.isAssignableFrom(featureClass) ||
		IlvMapGraphicText.class.isAssignableFrom(featureClass)) {
		style = new IlvMapTextStyle();
		foregroundAttribute = "fillPaint";
	    } else if (IlvMapCompositeLink.class.isAssignableFrom(featureClass)){
		style = new IlvLinkStyle();
		foregroundAttribute = "foreground";
	    } else if (IlvMapCurve.class.isAssignableFrom(featureClass) ||
		     IlvMapPolyline.class.isAssignableFrom(featureClass)) {
		style = new IlvPolylineStyle();
		foregroundAttribute = "foreground";
		backgroundAttribute = "background";
	    } else if (IlvMapRasterGeometry.class.isAssignableFrom(featureClass)){
		style = new IlvRasterStyle();
	    } else if (IlvMapOrthodromyPath.class.isAssignableFrom(featureClass)){
		// Measure paths are unfilled with stroke width 1. Their color comes from the background
		// table and goes to strokePaint.
		IlvMeasurePathStyle ms = new IlvMeasurePathStyle();
		ms.setFillOn(false);
		ms.setStrokeWidth(1.0F);
		ms.setAttributeInfo(IlvMapOrthodromyPath.info);
		style = ms;
		backgroundAttribute = "strokePaint";
	    } else if (IlvMapArea.class.isAssignableFrom(featureClass) ||
		       IlvMapGeneralPath.class.isAssignableFrom(featureClass) ||
		       IlvMapGraphicPath.class.isAssignableFrom(featureClass)) {
		// An area gets a general path style only when createDefaultBrush is true, and a general
		// path always gets one. Graphic paths, and areas without a brush, get a graphic path
		// style.
		if ((IlvMapArea.class.isAssignableFrom(featureClass) &&
		     createDefaultBrush) ||
		    IlvMapGeneralPath.class.isAssignableFrom(featureClass)) {
		    IlvGeneralPathStyle ps = new IlvGeneralPathStyle();
		    style = ps;
		    foregroundAttribute = "foreground";
		    backgroundAttribute = "fillPaint";
		    fillingAttribute = "fillOn";
		    strokingAttribute = "strokeOn";
		} else {
		    IlvGraphicPathStyle ps = new IlvGraphicPathStyle();
		    style = ps;
		    foregroundAttribute = "foreground";
		    backgroundAttribute = "background";
		    fillingAttribute = "filling";
		    strokingAttribute = "drawingStroke";
		}
	    } else {
		// Other classes get a plain IlvMapStyle with no colors set.
		style = new IlvMapStyle();
	    }

	// The color comes from the foreground table for the key, or else is a random dark color.
	// Without a key it is always random, so each call gives a new color.
	if (foregroundAttribute != null) {
	    Color foreground = null;
	    if (key != null) {
		foreground = (Color)getDefaultAttributeTable(ATTRIBUTETABLE_FOREGROUND).get(key);
	    }
	    if (foreground == null) {
		foreground = IlvMapUtil.RandomDarkColor();
	    }
	    style.setAttribute(foregroundAttribute, foreground);
	}
	
	// Same as the foreground, using the background table and a random light color.
	if (backgroundAttribute != null) {
	    Color background = null;
	    if (key != null) {
		background = (Color)getDefaultAttributeTable(ATTRIBUTETABLE_BACKGROUND).get(key);
	    }
	    if (background == null) {
		background = IlvMapUtil.RandomLightColor();
	    }
	    style.setAttribute(backgroundAttribute, background);
	}

	// Fill and stroke flags are only set when the table holds a value for the key. Otherwise the
	// style keeps its own default.
	if (key != null) {
	    if (fillingAttribute != null) {
		Boolean filling = (Boolean)getDefaultAttributeTable(ATTRIBUTETABLE_FILL).get(key);
		if (filling != null) {
		    style.setAttribute(fillingAttribute, filling);
		}
	    }

	    if (strokingAttribute != null) {
		Boolean stroking = (Boolean)getDefaultAttributeTable(ATTRIBUTETABLE_STROKE).get(key);
		if (stroking != null) {
		    style.setAttribute(strokingAttribute, stroking);
		}
	    }

	    // The original is cached, and callers get it or a copy below.
	    defaultStyles.put(key, style);
	}

	if (isShareDefaultStyles()) {
	    return style;
	} else {
	    return style.copy();
	}
    }

    /**
     * Create a default feature renderer for the specified types of
     * geometric shapes.
     * @param displayCurveAsEllipticArc First setting passed to the area renderer.
     * @param displayPathAsGeodetic Second setting passed to the area renderer,
     * also passed to the curve renderer.
     * @return an {@link ilog.views.maps.IlvDefaultFeatureRenderer}
     */
    public IlvDefaultFeatureRenderer createDefaultRenderer(boolean displayCurveAsEllipticArc,
							   boolean displayPathAsGeodetic){
	// Multipoints and single points each get their own point renderer instance.
	IlvDefaultFeatureRenderer renderer = new IlvDefaultFeatureRenderer();
	renderer.setAreaRenderer(new IlvMapAreaRenderer(displayCurveAsEllipticArc,
							displayPathAsGeodetic));
	renderer.setCurveRenderer(new IlvMapCurveRenderer(displayPathAsGeodetic));
	IlvDefaultMultiPointRenderer multiPointRenderer = new IlvDefaultMultiPointRenderer();
	multiPointRenderer.setPointRenderer(new IlvMapPointRenderer());
	renderer.setMultiPointRenderer(multiPointRenderer);
	renderer.setTextRenderer(new IlvMapTextRenderer());
	renderer.setPointRenderer(new IlvMapPointRenderer());
	renderer.setImageRenderer(new IlvRasterImageRenderer());
	return renderer;
    }

    /**
     * Return the HashMap used to associate data-source
     * specific property values to Dbase column names, creating it
     * if needed. The
     * <code>tableType</code> can be set to any of the following:
     * <ul>
     * <li>{@link #ATTRIBUTETABLE_ICON}
     * <li>{@link #ATTRIBUTETABLE_FOREGROUND}
     * <li>{@link #ATTRIBUTETABLE_BACKGROUND}
     * <li>{@link #ATTRIBUTETABLE_FILL}
     * <li>{@link #ATTRIBUTETABLE_STROKE}
     * </ul>
     * @param tableType Used to identify the table.
     * @return The hashmap to setup.
     * @see #createDefaultFeatureStyle(Class, Object, boolean)
     */
    public HashMap getDefaultAttributeTable(String tableType) {
	// Tables are created empty on first request, so any string works as tableType and the result
	// is never null.
	HashMap ret = (HashMap)attributeTables.get(tableType);
	if (ret == null) {
	    ret = new HashMap();
	    attributeTables.put(tableType, ret);
	}
	return ret;
    }

    /**
     * Return the hashtable mapping field keys to styles.
     * This HashMap is filled by
     * <code>IlvDataSourceStylingFactory</code> to save
     * the mapping between the selected field and the associated style
     * so that styles are not duplicated and can be shared.
     */
    public HashMap getDefaultStyleTable() {
	// This is the live map: changing it changes what createDefaultFeatureStyle returns for cached
	// keys.
	return defaultStyles;
    }

    /**
     * Retrieve the value of the {@link #isShareDefaultStyles} flag.
     */
    public boolean isShareDefaultStyles() {
	return shareDefaultStyles;
    }

    /**
     * Set to <code>true</code> to return the shared default styles,
     * and <code>false</code> to return a copy of them.
     * The default is <code>false</code>.
     * @see #isShareDefaultStyles()
     */
    public void setShareDefaultStyles(boolean shareDefaultStyles) {
	this.shareDefaultStyles = shareDefaultStyles;
    }

}
