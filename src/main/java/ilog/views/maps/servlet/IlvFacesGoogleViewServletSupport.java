/*
 * Serves a map thin client over the diagrammer: tile requests arrive with a WGS84 bounding box
 * that is converted into the manager's coordinate system before the inherited renderer draws the
 * image. Selection requests are routed by the selectionType parameter to handlers that list
 * visible symbols, return one symbol's properties or icon, or update its properties. Symbol data
 * is written as script object literals built by getNodeProperties, using positions from
 * getNodeLocation, and is optionally gzipped by writeResponse. Every handler starts from the
 * request's SDM view and returns false, or writes nothing, when there is none.
 */
package ilog.views.maps.servlet;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsInterface;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerSelectionSupport;
import ilog.views.diagrammer.faces.dhtml.servlet.IlvFacesDiagrammerServletSupport;
import ilog.views.graphic.IlvHalfZoomingGraphic;
import ilog.views.graphic.IlvPolylineLinkImage;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.label.IlvMapLabelStyle;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.sdm.IlvSDMEngine;
import ilog.views.sdm.IlvSDMModel;
import ilog.views.sdm.IlvSDMView;
import ilog.views.sdm.model.IlvSDMNode;
import ilog.views.sdm.renderer.IlvRendererUtil;
import ilog.views.sdm.renderer.maps.IlvMapRenderer;
import ilog.views.servlet.IlvHitmapSupport;
import ilog.views.servlet.IlvManagerServletSupport;
import ilog.views.servlet.internal.IlvManagerServletUtil;
import ilog.views.util.IlvColorUtil;
import ilog.views.util.servlet.IlvSelectionSupport;
import ilog.views.util.servlet.IlvServletSupport;
import ilog.views.util.servlet.internal.IlvServletUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet support for Google Maps Thin Client.
 */ 
public class IlvFacesGoogleViewServletSupport
		extends IlvFacesMapsServletSupport {
	
	/**
	 * Request parameter that, when present, draws a selection border around a symbol's icon
	 */
	public static final String SELECTED_SYMBOL = "selected"; 
	
	/**
	 * Request parameter for getting a symbol's icon
	 */
	public static final String ICON = "icon"; 

	/**
	 * Request paramater for getting the properties relative to a symbol
	 */
	public static final String GET_PROPERTIES = "properties"; 

	/**
	 * Request paramater for setting symbol properties
	 */
	public static final String SET_PROPERTIES = "setProperties"; 

	/**
	 * Request paramater for specifying the id of a symbol
	 */
	public static final String ID = "id";
	
	/**
	 * Request parameter for getting the list of symbols
	 */
	public static final String LIST = "list"; 

	/**
	 * Request parameter for specifying the request type
	 */
	public static final String SELECTION_TYPE = "selectionType"; 

	/**
	 * Shared by formatNumber for coordinates and line widths: the separator is always a dot
	 * whatever the server locale, with at least two and at most seven fraction digits, so 2.5
	 * prints as 2.50 and 1.123456789 as 1.1234568.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("##0.00#####", new DecimalFormatSymbols(Locale.ENGLISH));
	
	/**
	 * Creates an <code>IlvFacesGoogleViewServletSupport</code>.
	 * 
	 * @param context The servlet context.
	 */
	public IlvFacesGoogleViewServletSupport(ServletContext context) {
		super(context);
		
		// set a parameter validation listener to make sure that the values of the request parameters are valid
		setParameterValidationListener(new IlvFacesGoogleViewServletParameterValidationListener(context));
	}
	
	/**
	 * Hit-map requests are answered by the Google-view hitmap support, which is bound to this
	 * instance.
	 */
	protected IlvHitmapSupport createHitmapSupport() {
		return new IlvFacesGoogleViewHitmapSupport(this);
	}
	
	protected IlvSelectionSupport createSelectionSupport() {
		// The anonymous subclass adds the symbol requests on top of the diagrammer selection
		// support and narrows which graphics count as selectable.
		return new IlvFacesDiagrammerSelectionSupport(this) {

			public boolean handleRequest(HttpServletRequest request,
			        HttpServletResponse response) throws IOException,
			        ServletException {

				// A missing or unrecognised selectionType falls through to the inherited selection
				// handling, so ordinary selection requests keep working; the recognised values are
				// matched exactly and case-sensitively.
				String selectionType = request.getParameter(SELECTION_TYPE);

				if (null == selectionType) {
					return super.handleRequest(request, response);
				} else if (selectionType.equals(LIST)) {
					return getSymbolList(request, response);
				} else if (selectionType.equals(SET_PROPERTIES)) {
					return setSymbolProperties(request, response);
				} else if (selectionType.equals(GET_PROPERTIES)) {
					return getSymbolProperties(request, response);
				} else if (selectionType.equals(ICON)) {
					return getSymbolIcon(request, response);
				} else {
					return super.handleRequest(request, response);
				}
			}
			
			// The request, support and view are ignored; the decision rests only on the graphic's
			// own manager.
			protected boolean isSelectable(HttpServletRequest request, IlvManagerServletSupport support, IlvSDMView sdmView, IlvGraphic g) {
				return IlvFacesGoogleViewServletSupport.isGraphicSelectable(g);
			}
			
		};
	}
	
	protected void prepareManagerView(HttpServletRequest request, IlvManagerView view) throws ServletException {
		// The inherited setup runs first, so turning off aspect-ratio keeping is the last setting
		// applied to the view.
		super.prepareManagerView(request, view);
		
		view.setKeepingAspectRatio(false);
	}

	protected IlvRect transformCoordinates(HttpServletRequest request, IlvRect bbox) {
		// A new WGS84-to-manager transformation is built on every call from the coordinate system
		// stored on the manager, so it always follows the manager's current system.
		IlvSDMView sdmView = getSDMView(request);
		IlvManager manager = sdmView.getManager();
		IlvCoordinateSystem googleCS = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
		IlvCoordinateTransformation transform = IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.WGS84, googleCS);
		return transformBox(bbox, transform);
	}

	protected BufferedImage generateImage(HttpServletRequest request, IlvRect bbox, int width, int height, String[] layers, Color bgColor, boolean legend) throws ServletException {
		// the requested BBOX is in WGS84; convert it to the manager's coordinate system
		IlvRect wmtsBBox = transformCoordinates(request, bbox);
		return super.generateImage(request, wmtsBBox, width, height, layers, bgColor, legend);
	}

	// transform a bbox
	protected static IlvRect transformBox(IlvRect bbox, IlvCoordinateTransformation transform) {
		// Only the two opposite corners are transformed, in place, and the box is rebuilt from
		// them; width and height become the corner differences, which turn negative if a target
		// axis runs the other way. On a transformation failure the trace is printed and the box
		// passed in is returned unchanged, still in its source coordinates.
		IlvCoordinate pt1 = new IlvCoordinate(bbox.x, bbox.y);
		IlvCoordinate pt2 = new IlvCoordinate(bbox.x + bbox.width, bbox.y + bbox.height);
		try {
			transform.transform(pt1, pt1);
			transform.transform(pt2, pt2);
			bbox = new IlvRect((float)pt1.x, (float)pt1.y, (float)(pt2.x - pt1.x), (float)(pt2.y- pt1.y));
		} catch (IlvCoordinateTransformationException e) {
			e.printStackTrace();
		}
		return bbox;
	}

	/**
	 * Retrieves the symbol icon for the specified object.
	 * 
	 * @param request The servlet request.
	 * @param response The response.
	 * @return always <code>true</code>.
	 * @exception IOException If an I/O exception occurs.
	 */
	public boolean getSymbolIcon(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		// The id is looked up in the model; the selected parameter only has to be present, since
		// its value is never read.
		String id = request.getParameter(ID);
		String useBorder = request.getParameter(SELECTED_SYMBOL);

		IlvSDMView sdmView = getSDMView(request);
		if (sdmView != null) {

			IlvSDMModel model = sdmView.getModel();
			Object object = model.getObject(id);
			IlvSDMEngine sdmEngine = sdmView.getSDMEngine();
			IlvGraphic icon = sdmEngine.getGraphic(object, false);
			if (icon instanceof IlvHalfZoomingGraphic) {
				icon = ((IlvHalfZoomingGraphic) icon).getObject();
			}
			IlvRect rc = icon.boundingBox();

			// The image is the bounding box plus one pixel, rounded up, plus a two-pixel margin on
			// every side: a box 10.3 wide gives iconW = ceil(11.3) = 12 and an image 16 pixels
			// wide.
			int iconW = (int) Math.ceil(rc.width + 1);
			int iconH = (int) Math.ceil(rc.height + 1);

			BufferedImage img = new BufferedImage(iconW + 4, iconH + 4, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) img.getGraphics();

			if (sdmView.isAntialiasing()) {
				IlvGraphicUtil.StartAntiAliasing(g);
			}

			// Two nested one-pixel white rectangles fill the margin, one on the image edge and one
			// a pixel inside it, leaving the icon area from pixel 2 inward.
			if (useBorder != null) {
				g.setColor(Color.white);
				g.drawRect(0, 0, iconW + 3, iconH + 3);
				g.drawRect(1, 1, iconW + 1, iconH + 1);
			}

			// The transformation is not updated so the real coordinates are
			// 0,0
			// that is the topleft of the image
			g.translate(2 - rc.x, 2 - rc.y);
			icon.draw(g, null);

			// Sent as an uncached PNG; when there is no SDM view nothing is written, yet true is
			// still returned.
			response.setContentType("image/png");
			response.setHeader("pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache");
			ImageIO.write(img, "PNG", response.getOutputStream());
		}
		return true;
	}

	/**
	 * Points are tested with y negated. A null box means no filtering, a single point must lie
	 * inside the box, and a polyline is visible if any of its segments crosses the box. A single
	 * point outside the box, or an empty array, gives false.
	 */
	private boolean isVisible(IlvRect bbox, IlvCoordinate[] pts) {
		if (bbox == null) {
			return true;
		} else if (pts.length == 1 && bbox.contains(pts[0].x, -pts[0].y)) {
			return true;
		} else {
			for (int i = 0; i < pts.length - 1; i++) {
				if (bbox.intersectsLine(pts[i].x, -pts[i].y, pts[i + 1].x, -pts[i + 1].y))
					return true;
			}
			return false;
		}
	}

	/**
	 * Retrieves the list of available symbols for a particular view.
	 * 
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @return <code>true</code> if the list of symbols was successfully
	 * retrieved, <code>false</code> otherwise.
	 * @exception IOException If an I/O exception occurs.
	 * @exception ServletException If a servlet exception occurs.
	 */
	public boolean getSymbolList(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		// The WGS84 box is used twice: once converted, to set the view's scale, and once
		// unconverted, in the visibility test below.
		IlvRect bbox = IlvManagerServletUtil.getBBoxParameter(request);
		String[] ctxtLayer = IlvManagerServletUtil
				.getLayerParameter(request);

		IlvSDMView sdmView = getSDMView(request);
		if (sdmView != null) {
			IlvManager manager = sdmView.getManager();
			IlvCoordinateSystem googleCS = IlvCoordinateSystemProperty.GetCoordinateSystem(manager);
			IlvCoordinateTransformation coordinateTransformation = IlvCoordinateTransformation
					.CreateTransformation(IlvGeographicCoordinateSystem.WGS84, googleCS);
			IlvRect wmtsBBox = transformBox(bbox, coordinateTransformation);
			// The view is given a transformer that maps the converted box onto a 256 by 256 tile
			// before the symbols are gathered.
			IlvTransformer trans = IlvManagerServletUtil.getTransformer(wmtsBBox, 256, 256);
			sdmView.setTransformer(trans);
		}
		if (sdmView != null) {
			ArrayList list = new ArrayList();

			IlvSDMEngine sdmEngine = sdmView.getSDMEngine();
			String result = "";
			// Only the layers named in the request are scanned: unknown names (index -1) are
			// skipped, a name given twice adds its objects twice, and graphics with no model
			// object are dropped.
			for(int i = 0; i < ctxtLayer.length; i++) {
				int layerIndex = sdmEngine.getGrapher().getLayer(ctxtLayer[i]);
				if(layerIndex != -1) {
					IlvManagerLayer layer = sdmEngine.getGrapher().getManagerLayer(layerIndex);
					IlvGraphicEnumeration en = layer.getElements();
					while (en.hasMoreElements()) {						
						IlvGraphic icon = en.nextElement();
						Object object = sdmEngine.getObject(icon);
						if(object!= null) {
							list.add(object);				
						}
					}				
				}
			}
			
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < list.size(); i++) {
				Object node = list.get(i);
				IlvCoordinate[] loc = getNodeLocation(sdmEngine, (IlvSDMNode) node);
				// Nodes with no location, or lying outside the box, are left out. The remaining
				// entries are joined by a newline and comma and wrapped in brackets to form a
				// script array, which is [] when nothing matches.
				if (loc != null && isVisible(bbox, loc)) {
					
					if(buffer.length()>0) {
						buffer.append("\n,");
					}
					buffer.append(getNodeProperties(sdmEngine, ((IlvSDMNode) node)));
				}
			}
			result = "[" + buffer.toString() + "]";
			writeResponse(response, result);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Retrieves the symbol properties associated with an object.
	 * 
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @return <code>true</code> if the symbol properties were successfully
	 * retrieved, <code>false</code> otherwise.
	 * @exception IOException If an I/O exception occurs.
	 */
	public boolean getSymbolProperties(HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		IlvSDMView sdmView = getSDMView(request);
		// The object is looked up by id, and its literal is written as the whole response body.
		String id = request.getParameter(ID);

		if (sdmView != null) {
			IlvSDMEngine sdmEngine = sdmView.getSDMEngine();
			IlvSDMModel model = sdmView.getModel();
			Object object = model.getObject(id);
			writeResponse(response, getNodeProperties(sdmEngine, ((IlvSDMNode) object)));
			return true;
		} else {
			return false;
		}
	}
	
	private void writeResponse(HttpServletResponse response, String s) throws IOException {
		// Compression is on unless the context init parameter ilog.views.faces.GZIP_SCRIPT_BUNDLES
		// is set to any value other than true (compared case-insensitively).
		OutputStream os = response.getOutputStream();
		ServletContext context = getContext();
		boolean gzip = true;
		String gzipStr = context.getInitParameter("ilog.views.faces.GZIP_SCRIPT_BUNDLES");
		if (gzipStr != null) {
			gzip = Boolean.parseBoolean(gzipStr);
		}
		response.setContentType("text/javascript;charset=utf-8");
		response.setHeader("pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		if (gzip) {
			// The body is compressed completely into memory first so the exact Content-Length can
			// be set before any byte is sent; closing the gzip stream writes its trailer, so the
			// close must come before bos.size().
			ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
			GZIPOutputStream gzipOS = new GZIPOutputStream(bos);
			gzipOS.write(s.getBytes());
			gzipOS.close();
			response.setHeader("Content-Encoding", "gzip");
			response.setContentLength(bos.size());
			bos.writeTo(os);
		} else {
			os.write(s.getBytes());
		}
	}

	/**
	 * Sets symbol properties.
	 * 
	 * @param request The servlet request.
	 * @param response The servlet response.
	 * @return <code>true</code> if the symbol was successfully found,
	 * <code>false</code> otherwise.
	 * @exception IOException If an I/O exception occurs.
	 * @exception ServletException If a servlet exception occurs.
	 */
	public boolean setSymbolProperties(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		IlvSDMView sdmView = getSDMView(request);
		String id = request.getParameter(ID);

		// The reply body is always the text true or false, even when no view or object is found.
		boolean ok = false;
		if (sdmView != null) {
			IlvSDMModel model = sdmView.getModel();
			Object object = model.getObject(id);
			if (object != null) {
				// The request body is parsed in java.util.Properties format, and each value is
				// unescaped and written as a model property, in no set order; setAdjusting(true)
				// and setAdjusting(false) bracket the whole batch.
				model.setAdjusting(true);
				Properties prop = new Properties();
				prop.load(request.getInputStream());
				Enumeration keys = prop.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					model.setObjectProperty(object, key, IlvServletUtil.unescape(prop.getProperty(key)));
				}
				model.setAdjusting(false);
				ok = true;
			}
		}

		response.setContentType("text/javascript;charset=utf-8");
		response.setHeader("pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		response.getOutputStream().write(ok ? "true".getBytes() : "false".getBytes());
		
		return ok;
	}

	/**
	 * Retrieves the properties of the element that represents an <code>IlvSDMNode</code>,
	 * as a script object literal. 
	 * @param sdmEngine The SDM engine.
	 * @param node The SDM node.
	 * @return The values of the different properties specified in a String.
	 */
	public String getNodeProperties(IlvSDMEngine sdmEngine,
			IlvSDMNode node) {

		IlvSDMModel model = sdmEngine.getModel();
		String[] names = model.getObjectPropertyNames(node);
		// Builds a literal such as { sId: 'n1', 'sProps' : {'name' : 'A'}, 'sWidth' : 20, 'sLon' :
		// 2.35, 'sLat' : 48.86 }. The id and property names go through toScriptString, while
		// values, tooltip, layer name and color go through IlvServletUtil.escape.
		StringBuffer result = new StringBuffer("{ sId: '" + toScriptString(String.valueOf(model.getID(node))) +"'");
		String sPropsString = null;
		for (int i = 0; i < names.length; i++) {
			Object value = model.getObjectProperty(node, names[i]);

			// Properties whose value is null are skipped, and sProps is emitted only when at least
			// one value is non-null.
			if (value != null) {
				if(sPropsString == null) {
					sPropsString = "";
				} else {
					sPropsString+=",";
				}
				sPropsString += "'"+ toScriptString(names[i]) + "' : '"+ IlvServletUtil.escape(value.toString())+"'";
			}
		}		
		if(sPropsString!=null) {
			result.append(", 'sProps' : {"+sPropsString+"}");
		}
				
		IlvCoordinate[] position = getNodeLocation(sdmEngine, (IlvSDMNode) node);
		
		IlvGraphic icon = sdmEngine.getGraphic(node, false);
		if (icon != null) {
			// Size is given only for single-point symbols. For half-zooming graphics the box of
			// the wrapped object is used, and 4 pixels are added for the two-pixel margin the icon
			// image has on each side.
			if (position != null && position.length == 1) {
				IlvRect rect = icon.boundingBox();
				if (icon instanceof IlvHalfZoomingGraphic) {
					rect = ((IlvHalfZoomingGraphic) icon).getObject().boundingBox();
				}
				result.append(", 'sWidth' : " + (int) Math.ceil(rect.width + 4));
				result.append(", 'sHeight' : " + (int) Math.ceil(rect.height + 4));
			}
			String tooltip = icon.getToolTipText();
			if (tooltip != null) {
				result.append(", 'sTooltip' : '"+ IlvServletUtil.escape(tooltip) +"'");
			}
			String layerName = getLayerName(icon);
			if (layerName != null) {
				result.append(", 'sLayer' : '"+ IlvServletUtil.escape(layerName)+"'");
			}
		}
		
		if (position != null) {
			// A single position yields scalar sLon and sLat. Several positions yield parallel
			// sLons and sLats arrays, plus color and line width when the graphic is a polyline
			// link image.
			if (position.length == 1) {
				result.append(", 'sLon' : "+formatNumber(position[0].x));
				result.append(", 'sLat' : "+formatNumber(position[0].y));
			} else {
				result.append(", 'sLons' : [");
				for (int j = 0; j < position.length; j++) {
					if (j != 0) {
						result.append(",");
					}
					result.append(formatNumber(position[j].x));
				}
				result.append("]");
				result.append(", 'sLats' : [");
				for (int j = 0; j < position.length; j++) {
					if (j != 0) {
						result.append(",");
					}
					result.append(formatNumber(position[j].y));
				}
				result.append("]");
				IlvGraphic ig = sdmEngine.getGraphic(node, false);
				if (ig instanceof IlvPolylineLinkImage) {
					IlvPolylineLinkImage li = (IlvPolylineLinkImage) ig;
					Color fc = li.getForeground();
					result.append(", 'sColor' : '"+ IlvServletUtil.escape(IlvColorUtil.toString(fc))+"'");
					float weight = li.getLineWidth();
					result.append(", 'sWeight' : "+formatNumber(weight));
				}
			}
		}

		result.append(" }");
		return result.toString();
	}

	private String formatNumber(double d) {
		return decimalFormat.format(d);
	}

	// Encodes a string as the content of a quoted script string literal
	private static String toScriptString(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>'
					|| c == '&' || c == '\u2028' || c == '\u2029') {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String getLayerName(IlvGraphic g) {
		// Returns null when the graphic is null, does not sit directly in a manager, or has no
		// manager layer.
		if (g != null) {
			IlvGraphicBag gb = g.getGraphicBag();
			if (gb instanceof IlvManager) {
				IlvManager manager = (IlvManager) gb;
				IlvManagerLayer l = manager.getManagerLayer(g);
				if (l != null) {
					return l.getName();
				}
			}
		}
		return null;
	}

	private static boolean isGraphicSelectable(IlvGraphic g) {
		if (g == null)
			return false;
		// Only a graphic held directly by a manager can be refused; graphics in any other bag
		// count as selectable, and null never does.
		IlvGraphicBag gb = g.getGraphicBag();
		if (gb instanceof IlvManager && !((IlvManager) gb).isSelectable(g)) {
			return false;
		} else {
			return true;
		}
	}

	// Return the object location (in lat long), if it exists
	protected IlvCoordinate[] getNodeLocation(IlvSDMEngine sdmEngine,
			IlvSDMNode node) {
		// Longitude and latitude graphic properties take priority and give a one-element array in
		// degrees. Otherwise a graphic made of points gives one coordinate per vertex, and
		// anything else gives null.
		IlvCoordinate[] result = null;
		IlvCoordinate position = new IlvCoordinate();

		Object lonObj = IlvRendererUtil.getGraphicProperty(sdmEngine, node, IlvMapRenderer.LONGITUDE_PROPERTY, null, null);
		Object latObj = IlvRendererUtil.getGraphicProperty(sdmEngine, node, IlvMapRenderer.LATITUDE_PROPERTY, null, null);

		if (lonObj != null && latObj != null) {
			try {
				// If the conversion fails, the trace is printed but a single coordinate is still
				// returned, holding whatever the new IlvCoordinate started with for any axis that
				// was not set.
				position.x = Math.toDegrees(IlvMapRenderer.convertLatLong(lonObj, false));
				position.y = Math.toDegrees(IlvMapRenderer.convertLatLong(latObj, true));
			} catch (Exception e) {
				e.printStackTrace();
			}
			result = new IlvCoordinate[] { position };
		} else {
			// check if the element is a graphic made of points
			IlvGraphic g = sdmEngine.getGraphic(node, false);
			if (g instanceof IlvPolyPointsInterface) {
				IlvPolyPointsInterface cp = (IlvPolyPointsInterface) g;
				// Each vertex goes from the manager's coordinate system to WGS84, and its y is
				// then negated; if any point fails to transform, the whole result is null.
				IlvCoordinateTransformation ct = IlvCoordinateTransformation.CreateTransformation(
						IlvCoordinateSystemProperty.GetCoordinateSystem(sdmEngine.getGrapher()),
						IlvGeographicCoordinateSystem.WGS84);
				result = new IlvCoordinate[cp.getPointsCardinal()];
				try {
					for (int i = 0; i < result.length; i++) {
						IlvPoint point = cp.getPointAt(i, null);
						result[i] = new IlvCoordinate(point.x, point.y);
						ct.transform(result[i], result[i]);
						result[i].y = -result[i].y;
					}
				} catch (IlvCoordinateTransformationException e) {
					e.printStackTrace();
					return null;
				}
			}
		}
		return result;
	}
	
	/**
	 * This method returns the dynamic layers of a <code>IlvManagerView</code>.
	 * Thin client background layers, label layers and layers not visible in the tree
	 * are excluded from the result.
	 * @param request
	 * @param view
	 * @return the list of dynamic layers
	 */
	public IlvManagerLayer[] getDynamicLayers(HttpServletRequest request,
			IlvManagerView view) {
		// Layers with no map layer, or whose map layer has a null style, are kept. Label-style
		// layers are always dropped, and other styled layers are kept only when they are not
		// thin-client backgrounds and are visible in the tree. The result keeps the manager's
		// layer order.
		IlvManager manager = view.getManager();

		Vector result = new Vector();
		for (int i = 0; i < manager.getLayersCount(); i++) {
			IlvManagerLayer layer = manager.getManagerLayer(i);
			IlvMapLayer mapLayer = IlvMapLayer.get(layer);
			if (mapLayer == null) {
				result.add(layer);
			} else {
				IlvMapStyle style = mapLayer.getStyle();
				boolean isMapLabelStyle = style instanceof IlvMapLabelStyle;
				if (!isMapLabelStyle) {

					// if style == null => not a background layer
					if (style == null) {
						result.add(layer);
					} else {
						if (!style.isThinClientBackground() && style.isVisibleInTree()) {
							result.add(layer);
						}
					}
				}
			}
		}
		
		IlvManagerLayer[] mls = new IlvManagerLayer[result.size()];		
		return (IlvManagerLayer[]) result.toArray(mls);
	}

}
