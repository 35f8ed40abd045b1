package ilog.views.maps.faces.dhtml.taglib;

import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.taglib.IlvBaseTag;
import ilog.views.maps.faces.dhtml.component.IlvFacesGoogleViewComponent;
import ilog.views.maps.faces.dhtml.renderkit.IlvFacesGoogleViewRenderer;

import javax.faces.component.UIComponent;
import javax.faces.component.UIGraphic;
import javax.faces.webapp.UIComponentTag;

/**
 * JSF taglib class for the <code>IlvFacesGoogleViewComponent</code> component.
 */
public class IlvFacesGoogleViewTag extends IlvBaseTag {
	
	/**
	 * Defaults to "v2", so apiVersion is sent to the component unless it is explicitly set to
	 * null.
	 */
	private String apiVersion = "v2";
	private String style;
	private String nodeMovable;
	private String styleClass;
	private String lat;
	private String controls;
	private String lon;
	private String data;
	private String level;
	private String diagrammer;
	private String servletClass;
	private String servlet;
	private String key;
	private String width;
	private String height;

	public String getComponentType() {
		return IlvFacesGoogleViewComponent.class.getName();
	}

	public String getRendererType() {
		return IlvFacesGoogleViewRenderer.class.getName();
	}

	@Override
	protected void setProperties(UIComponent component) {
		super.setProperties(component);
		// The component must be an IlvFacesGoogleViewComponent. Literal style values also need it
		// to be an IlvBasicView, and bindings need it to be a UIGraphic.
		IlvFacesGoogleViewComponent googleView = 
			((IlvFacesGoogleViewComponent) component);
		// These calls run after the base tag's properties are set. A null attribute leaves the
		// component's value untouched.
		setStringProperty(component,getApiVersion(),"apiVersion");
		setStringProperty(component,getLat(),"lat");
		setStringProperty(component,getControls(),"controls");
		setStringProperty(component,getNodeMovable(),"nodeMovable");
		setStringProperty(component,getLon(),"lon");
		setStringProperty(component,getLevel(),"level");
		setStringProperty(component,getData(),"data");
		setStringProperty(component,getDiagrammer(),"diagrammer");
		setStringProperty(component,getServlet(),"servlet");
		setStringProperty(component,getServletClass(),"servletClass");
		setStringProperty(component,getKey(),"key");
		// Literal widths and heights are parsed into Integers. Non-numeric text throws a
		// NumberFormatException, while value expressions are bound without parsing.
		setIntegerProperty(component,getWidth(),"width");
		setIntegerProperty(component,getHeight(),"height");
		// Style and styleClass go through the view's setters rather than the attributes map when
		// they are literals.
		if (style != null) {
			if (UIComponentTag.isValueReference(style)) {
				((UIGraphic)googleView).setValueBinding(
					"style", getFacesContext().getApplication()
						.createValueBinding(style));
			} else {
				((IlvBasicView) googleView).setStyle(style);
			}
		}
		if (styleClass != null) {
			if (UIComponentTag.isValueReference(styleClass)) {
				((UIGraphic)googleView).setValueBinding("styleClass",
					getFacesContext().getApplication()
						.createValueBinding(styleClass));
			} else {
				((IlvBasicView) googleView).setStyleClass(styleClass);
			}
		}
	}
	
	/**
	 * Stores a binding for a value expression and a parsed Integer otherwise. A null value means
	 * the tag attribute was absent and nothing is set.
	 */
	private void setIntegerProperty(UIComponent component, String value,
			String propertyName) {
		if (value != null) {
			if (UIComponentTag.isValueReference(value)) {
				component.setValueBinding(propertyName,
						getFacesContext().getApplication()
								.createValueBinding(value));
			} else {
				component.getAttributes().put(propertyName,
						new Integer(value));
			}
		}
	}
	
	/**
	 * Same rule as for integers, but literal text is stored unchanged.
	 */
	private void setStringProperty(UIComponent component, String value,
			String propertyName) {
		if (value != null) {
			if (UIComponentTag.isValueReference(value)) {
				component.setValueBinding(propertyName,
						getFacesContext().getApplication()
								.createValueBinding(value));
			} else {
				component.getAttributes().put(propertyName,
						value);
			}
		}
	}

	/**
	 * Initial API version used for initializing view
	 */
	public String getApiVersion() {
		return apiVersion;
	}
	
	/**
	 * Initial API version used for initializing view
	 */
	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	/**
	 * Style used to format the view.
	 */
	public String getStyle() {
		return style;
	}

	/**
	 * Style used to format the view.
	 */
	public void setStyle(String style) {
		this.style = style;
	}

	/**
	 * Whether the nodes can be moved.
	 */
	public String getNodeMovable() {
		return nodeMovable;
	}

	/**
	 * Whether the nodes can be moved.
	 */
	public void setNodeMovable(String nodeMovable) {
		this.nodeMovable = nodeMovable;
	}

	/**
	 * Style class used to format the view.
	 */
	public String getStyleClass() {
		return styleClass;
	}

	/**
	 * Fully qualified class name of the servlet used to obtain the data model
	 * (e.g. <code>com.example.MyServlet</code>)
	 */
	public void setServletClass(String servletClass) {
		this.servletClass = servletClass;
	}

	/**
	 * Returns the fully qualified class name of the servlet used to obtain the data model
	 * (e.g. <code>com.example.MyServlet</code>)
	 */
	public String getServletClass() {
		return servletClass;
	}
	
	/**
	 * Style class used to format the view.
	 */
	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	/**
	 * Initial latitude used to initialize the map view.
	 */
	public String getLat() {
		return lat;
	}

	/**
	 * Whether to enable the map control
	 */
	public void setControls(String controls) {
		this.controls = controls;
	}

	/**
	 * Whether to enable the map control
	 */
	public String getControls() {
		return controls;
	}
	
	/**
	 * Initial latitude used to initialize the map view.
	 */
	public void setLat(String lat) {
		this.lat = lat;
	}

	/**
	 * Returns the data used to feed the diagrammer.
	 */
	public String getData() {
		return data;
	}

	/**
	 * Sets the data used to feed the diagrammer.
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Initial longitude used to initialize the map view.
	 */
	public String getLon() {
		return lon;
	}

	/**
	 * Initial longitude used to initialize the map view.
	 */
	public void setLon(String lon) {
		this.lon = lon;
	}

	/**
	 * Initial zoom level used to initialize the map view
	 */
	public String getLevel() {
		return level;
	}

	/**
	 * Initial zoom level used to initialize the map view
	 */
	public void setLevel(String level) {
		this.level = level;
	}

	/**
	 * Initial diagrammer used to display graphic rendering
	 */
	public String getDiagrammer() {
		return diagrammer;
	}

	/**
	 * Initial diagrammer used to display graphic rendering
	 */
	public void setDiagrammer(String diagrammer) {
		this.diagrammer = diagrammer;
	}

	/**
	 * URL to the servlet (e.g. mypage.jsp) used to obtain the data used by the
	 * diagramer
	 */
	public String getServlet() {
		return servlet;
	}

	/**
	 * URL to the servlet (e.g. mypage.jsp) used to obtain the data used by the
	 * diagramer
	 */
	public void setServlet(String servlet) {
		this.servlet = servlet;
	}

	/**
	 * The API key of the view.
	 */
	public String getKey() {
		return key;
	}

	/**
	 * The API key of the view.
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * The width of the map.
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * The width of the map.
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * The height of the map.
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * The height of the map.
	 */
	public void setHeight(String height) {
		this.height = height;
	}
}
