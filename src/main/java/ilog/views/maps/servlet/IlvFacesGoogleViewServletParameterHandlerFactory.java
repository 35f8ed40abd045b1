/*
 * Picks the parameter handler that validates a servlet request by reading its selectionType
 * parameter. The values list, properties, setProperties and icon each get a dedicated handler, and
 * any other value, including a missing one, goes to the singleton of
 * IlvManagerServletParameterHandlerFactory. This factory is itself a singleton with a private
 * constructor. Its four handlers are created lazily inside a synchronized method and then reused
 * for all later requests. Each handler is a non-static inner class, and its base constructor
 * registers the nine parameters common to selection requests before the subclass adds its own.
 */
package ilog.views.maps.servlet;

import ilog.views.servlet.IlvManagerServletParameterHandlerFactory;
import ilog.views.util.servlet.IlvRequestParameter;
import ilog.views.util.servlet.IlvServletParameterHandler;
import ilog.views.util.servlet.IlvServletParameterHandlerFactory;

import javax.servlet.ServletRequest;

/**
 * This is the parameter handler factory for selection requests.
 * For other requests, it uses the
 * {@link ilog.views.servlet.IlvManagerServletParameterHandlerFactory} handler.
 * 
 * @see IlvFacesGoogleViewServletParameterValidationListener 
 */
public class IlvFacesGoogleViewServletParameterHandlerFactory extends IlvServletParameterHandlerFactory{
	
	/** Singleton instance. */
	private static final IlvFacesGoogleViewServletParameterHandlerFactory instance =
		new IlvFacesGoogleViewServletParameterHandlerFactory();
	
	/** Handler for selectionList requests. */
	private SelectionlistRequestParameters selectionListRequestParameters;
	
	/** Handler for selectionIcon requests. */
	private SelectionIconRequestParameters selectionIconRequestParameters;
	
	/**
	 * Lazily created handlers for selectionType properties and setProperties. Like the two fields
	 * above, each stays null until the first matching request and is then shared by every later
	 * one.
	 */
	private GetPropertiesRequestParameters getPropertiesRequestParameters;
	private SetPropertiesRequestParameters setPropertiesRequestParameters;

	/**
	 * Returns the unique instance of this factory.
	 * @return The unique instance of this factory.
	 */
	public static IlvFacesGoogleViewServletParameterHandlerFactory getInstance() {
		return instance;
	}

	
	/**
	 * Synchronized on the singleton, so two concurrent first requests of one type cannot each
	 * create a handler. Matching calls equals on constant strings, which makes it case-sensitive
	 * and null-safe. With no selectionType, or with "List", every test fails and the request goes
	 * to the default manager factory.
	 */
	public synchronized IlvServletParameterHandler getServletParametersHandler(
			ServletRequest req) {
		String selectionType = req.getParameter("selectionType");
		if ("list".equals(selectionType)) {
			if (selectionListRequestParameters == null) {
				selectionListRequestParameters = new SelectionlistRequestParameters();
			}
			return selectionListRequestParameters;
		} else if ("properties".equals(selectionType)) {
			if (getPropertiesRequestParameters == null){
				getPropertiesRequestParameters = new GetPropertiesRequestParameters();
			}
			return getPropertiesRequestParameters;
		} else if ("setProperties".equals(selectionType)) {
			if (setPropertiesRequestParameters == null){
				setPropertiesRequestParameters = new SetPropertiesRequestParameters();
			}
			return setPropertiesRequestParameters;
		} else if ("icon".equals(selectionType)) {
			if (selectionIconRequestParameters == null) {
				selectionIconRequestParameters = new SelectionIconRequestParameters();
			}
			return selectionIconRequestParameters;
		} else {
			return IlvManagerServletParameterHandlerFactory.getInstance()
					.getServletParametersHandler(req);
		}
	}
	
	
	private IlvFacesGoogleViewServletParameterHandlerFactory(){
		
	}
	
/**
 * Handler for selectionType setProperties. It has the nine common parameters plus id, bbox, layer,
 * mouseUp, x and y.
 */
class SetPropertiesRequestParameters extends SelectionRequestParameters {
		
		SetPropertiesRequestParameters(){
			addParameter("id",true);
			addParameter("bbox",false);
			addParameter("layer",false);
			// Unlike the two-argument calls, this overload passes the semicolon-separated values
			// "true;false" and compares them with IlvRequestParameter.Comparator.LIST.
			addParameter("mouseUp", false, "true;false", true,IlvRequestParameter.Comparator.LIST);
			addParameter("x",false);
			addParameter("y",false);
			
		}
	
}
/**
 * Handler for selectionType properties. It has the common parameters plus id and mouseUp, with
 * mouseUp registered using the same list check as in SetPropertiesRequestParameters.
 */
class GetPropertiesRequestParameters extends SelectionRequestParameters {
	
	GetPropertiesRequestParameters(){
		addParameter("id",true);
		addParameter("mouseUp", false, "true;false", true,IlvRequestParameter.Comparator.LIST);
	}
	}

	
	class SelectionIconRequestParameters extends SelectionRequestParameters {
		SelectionIconRequestParameters(){
			addParameter("id", true);
			addParameter("selected", false);
		}
		
	}

	/**
	 * Base of the four handlers. Java runs this constructor before each subclass constructor body,
	 * so the shared parameters are always registered first.
	 */
	class SelectionRequestParameters extends IlvServletParameterHandler {
		SelectionRequestParameters(){
			initParameters();
		}
		
		private void initParameters() {
			addParameter("height", true);
			addParameter("selectionType", true);
			addParameter("width", true);
			addParameter("again", false);
			addParameter("componentHeight",false);
			addParameter("componentWidth",false);
			addParameter("facesComponentId",false);
			addParameter("facesData",false);
			addParameter("facesService",false);
		}
	}

	
	/**
	 * Handler for selectionType list. It has the common parameters plus bbox and layer.
	 */
	class SelectionlistRequestParameters extends SelectionRequestParameters {
		SelectionlistRequestParameters(){
			addParameter("bbox", false);
			addParameter("layer", false);
		}
		
	}


}
