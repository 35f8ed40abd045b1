/*
 * Holds the tag attributes for the layer visibility tool as raw strings and passes them to the
 * component. The container calls the setters for each attribute given in the page. setProperties
 * then copies all eight values onto the component under matching names through setProperty from
 * IlvBaseTag. Component and renderer types come from static methods on the tool and renderer
 * classes.
 */
package ilog.views.maps.faces.dhtml.taglib;

import ilog.views.faces.taglib.IlvBaseTag;
import ilog.views.maps.faces.component.IlvFacesLayerVisibilityTool;
import ilog.views.maps.faces.dhtml.renderkit.IlvFacesLayerVisibilityToolRenderer;

import javax.faces.component.UIComponent;

/**
 * Every field holds the attribute's text exactly as written, with no parsing or validation here.
 */
public class IlvFacesLayerVisibilityToolTag extends IlvBaseTag {

	private String viewId;
	private String messageBoxId;
	private String style;
	private String styleClass;
	private String enabled;
	private String title;
	private String message;
	private String baseTextDirection;

	public String getComponentType() {
		return IlvFacesLayerVisibilityTool.getComponentType();
	}

	public String getRendererType() {
		return IlvFacesLayerVisibilityToolRenderer.getRendererType();
	}

	@Override
	protected void setProperties(UIComponent component) {
		// The base properties are set before the tool-specific ones.
		super.setProperties(component);
		// Each value is passed even when null, so how unset attributes are handled depends on the
		// setProperty implementation in IlvBaseTag.
		setProperty(component, "viewId", getViewId());
		setProperty(component, "style", getStyle());
		setProperty(component, "styleClass", getStyleClass());
		setProperty(component, "messageBoxId", getMessageBoxId());
		// Kept as a String such as "true", like every other attribute of this tag.
		setProperty(component, "enabled", getEnabled());
		setProperty(component, "title", getTitle());
		setProperty(component, "message", getMessage());
		setProperty(component, "baseTextDirection", getBaseTextDirection());
	}

	public String getViewId() {
		return viewId;
	}

	public void setViewId(String viewId) {
		this.viewId = viewId;
	}

	public String getStyle() {
		return style;
	}

	public String getStyleClass() {
		return styleClass;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public String getMessageBoxId() {
		return messageBoxId;
	}

	public void setMessageBoxId(String messageBoxId) {
		this.messageBoxId = messageBoxId;
	}

	public String getEnabled() {
		return enabled;
	}

	public void setEnabled(String enabled) {
		this.enabled = enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getBaseTextDirection() {
		return baseTextDirection;
	}

	public void setBaseTextDirection(String baseTextDirection) {
		this.baseTextDirection = baseTextDirection;
	}
}
