package ilog.views.maps.faces.dhtml.component;

import ilog.views.IlvManagerView;
import ilog.views.diagrammer.IlvDiagrammer;
import ilog.views.diagrammer.faces.IlvFacesDiagrammerUtil;
import ilog.views.faces.IlvFacesPageIdUtil;
import ilog.views.faces.IlvFacesUtil;
import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.dhtml.renderkit.IlvDHTMLUtil;
import ilog.views.sdm.IlvSDMView;

import java.util.Properties;

import javax.faces.component.UIGraphic;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;

/**
 * The IlvFacesGoogleViewComponent is the view component used to display a
 * IlvDiagrammer instance on a Google map.
 *
 */
public class IlvFacesGoogleViewComponent
        extends IlvBasicView
{
    private IlvDiagrammer diagrammer;
    private Properties properties = new Properties();

    /**
     * Returns the component family.
     * @return the component family
     */
    public String getFamily()
    {
        return IlvFacesGoogleViewComponent.class.getName();
    }

    /**
     * Returns the component type.
     * @return the component type
     */
    public static String getComponentType()
    {
        return IlvFacesGoogleViewComponent.class.getName();
    }

    /**
     * Returns the value of the given property name.
     * @param key the name of the property
     * @return the property value or null if none is found
     */
    public String getProperty(String key)
    {
        // We first look for value binding
        ValueBinding binding = ((UIGraphic) this).getValueBinding(key);
        // A value binding for the key takes precedence over a value stored with setProperty.
        if (binding != null)
        {
            Object value = binding.getValue(FacesContext.getCurrentInstance());
            return value == null ? null : value.toString();
        }

        // No value binding is set then we return the value of non-bindable property
        return this.properties.getProperty(key);
    }

    /**
     * Adds the given property to this view.
     * @param key the property name
     * @param value the property value
     */
    public void setProperty(String key, String value)
    {
        this.properties.setProperty(key, value);
    }

    //------------------------------
    // State Management Method
    //------------------------------

    /**
     * Saves the state of the current IlvFacesGoogleViewComponent.
     */
    @Override
    public Object saveState(FacesContext context)
    {
        // Slot 0 holds the inherited state and slot 1 the properties. restoreState reads the same
        // indices, so both methods must change together.
        Object values[] = new Object[2];
        values[0] = super.saveState(context);
        values[1] = this.properties;
        return values;
    }

    /**
     * Reads the view that the renderer's emitJSCreation stores under "ILOGFramework_" plus the JS
     * reference. When none is stored, a new empty IlvSDMView is returned, so the result is never
     * null.
     */
    private IlvManagerView getSessionView()
    {
        IlvSDMView view = (IlvSDMView) IlvFacesPageIdUtil.getSessionAttributeWithPageId("ILOGFramework_" +
                                                        IlvDHTMLUtil.getJSRef(this));
        if (view == null)
        {
            view = new IlvSDMView();
        }
        return view;

    }
    /**
     * Restores the state of the current IlvFacesGoogleViewComponent.
     */
    @Override
    public void restoreState(FacesContext context, Object state)
    {
        Object values[] = (Object[])state;
        super.restoreState(context, values[0]);
        this.properties = (Properties)values[1];
    }

    /**
     * Returns the attached diagrammer.
     */
    public IlvDiagrammer getDiagrammer()
    {
        // The attribute "diagrammer" can be set with a value binding
        IlvDiagrammer diagrammer = (IlvDiagrammer)
            IlvFacesUtil.getPropertyValue(this, "diagrammer", this.diagrammer);
        // When no diagrammer is bound or set, this falls back to the one attached to the session
        // view.
        if (diagrammer == null)
        {
            IlvManagerView v = getSessionView();
            if (v instanceof IlvSDMView)
            {
                diagrammer = IlvFacesDiagrammerUtil.getDiagrammer((IlvSDMView) v);
                // Cached so that later calls pass it as the default value to getPropertyValue.
                this.diagrammer = diagrammer;
            }
            else
                IlvFacesUtil.log(new ClassCastException());
        }

        return diagrammer;
    }

    /**
     * Sets the attached diagrammer.
     */
    public void setDiagrammer(IlvDiagrammer diagrammer)
    {
        this.diagrammer = diagrammer;
    }
}
