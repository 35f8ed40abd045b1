/*
 * Defines a JSF component for a layer visibility tool that stores display properties and delegates
 * everything about its associated view to a view helper. Each getter passes the locally stored
 * value and the property name to IlvFacesUtil.getPropertyValue. updateModel pushes the local
 * values back through IlvFacesUtil.updateModelFromValue before letting the helper update its own
 * model. saveState and restoreState exchange a fixed nine-slot array whose order must match in
 * both methods. The base text direction is copied into the message box whenever the box has none,
 * whichever of the two is set first.
 */
package ilog.views.maps.faces.component;

import ilog.views.faces.IlvFacesUtil;
import ilog.views.faces.component.IlvBasicView;
import ilog.views.faces.component.IlvFacesComponentBase;
import ilog.views.faces.component.IlvMessageBox;
import ilog.views.faces.component.IlvViewHelper;
import ilog.views.faces.component.IlvViewHelperImpl;

import javax.faces.context.FacesContext;

// --------------------------------------------------------------------------
/**
 * This class define layer visibility tool component that can be
 * added in an JSP page.
 */
public class IlvFacesLayerVisibilityTool
    extends IlvFacesComponentBase
    implements IlvViewHelper
{
    /**
     * Initialized through the overridable createViewHelper while the object is being constructed,
     * before a subclass's own fields are initialized, so an override must not depend on them.
     */
    private IlvViewHelper     viewHelper = createViewHelper();
    private String            style;
    private String            styleClass;
    private String            enabled;
    private String            title;
    private String            message;
    /**
     * Kept as Object; getMessageBox casts the resolved value to IlvMessageBox.
     */
    private Object            messageBox;
    private Object            messageBoxId;
    private String            baseTextDirection;

    @Override
    public String getFamily(){
        // Family and component type are both the fully qualified class name.
        return IlvFacesLayerVisibilityTool.class.getName();
    }

    public static String getComponentType(){
        return IlvFacesLayerVisibilityTool.class.getName();
    }

    /**
     * Creates a view helper.
     * This method is invoked when the component is constructed.
     * @return a new view helper
     */
    protected IlvViewHelper createViewHelper() {
        return new IlvViewHelperImpl(this);
    }

    @Override
    public IlvBasicView getView() {
        return viewHelper.getView();
    }

    @Override
    public String getViewId() {
        return viewHelper.getViewId();
    }

    @Override
    public void setView(IlvBasicView view) {
        viewHelper.setView(view);
    }

    /**
     * @return the message box
     */
    public IlvMessageBox getMessageBox() {
        return (IlvMessageBox) IlvFacesUtil.getPropertyValue(this,"messageBox", messageBox);
    }

    /**
     * @param messageBox the message box to set
     */
    public void setMessageBox(IlvMessageBox messageBox) {
        // A box with a null or empty direction inherits this tool's stored direction field, not
        // the resolved getBaseTextDirection value; a box with its own direction keeps it.
        if(messageBox != null){
            String msgBoxDir = messageBox.getBaseTextDirection();
            if ((msgBoxDir == null) || msgBoxDir.equals("")) {
                messageBox.setBaseTextDirection(baseTextDirection);
            }
        }
        this.messageBox = messageBox;
    }

    public String getMessageBoxId() {
        return (String)IlvFacesUtil.getPropertyValue(this,"messageBoxId", messageBoxId);
    }

    /**
     * @param messageBoxId the message box id to set
     */
    public void setMessageBoxId(String messageBoxId) {
        this.messageBoxId = messageBoxId;
    }

    @Override
    public void setViewId(String viewId) {
        viewHelper.setViewId(viewId);
    }

    public String getStyle() {
        return (String) IlvFacesUtil.getPropertyValue(this,"style", style);
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public String getEnabled() {
        return (String) IlvFacesUtil.getPropertyValue(this,"enabled", enabled);
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getTitle(){
       return (String) IlvFacesUtil.getPropertyValue(this,"title", title);
    }

    public String getMessage() {
        return (String) IlvFacesUtil.getPropertyValue(this,"message", message);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyleClass() {
        return (String) IlvFacesUtil.getPropertyValue(this,"styleClass", styleClass);
    }

    public void setStyleClass(String styleClass) {
        this.styleClass = styleClass;
    }

    public String getBaseTextDirection() {
        return (String) IlvFacesUtil.getPropertyValue(this,"baseTextDirection", baseTextDirection);
    }

    public void setBaseTextDirection(String baseTextDirection) {
        this.baseTextDirection = baseTextDirection;
        // Complements setMessageBox, so whichever of the tool direction and the box is set first,
        // a box without its own direction ends up with the tool's; passing null here gives such a
        // box null.
        if(this.messageBox != null){
            String msgBoxDir = ((IlvMessageBox)messageBox).getBaseTextDirection();
            if ((msgBoxDir == null) || msgBoxDir.equals("")) {
                ((IlvMessageBox)messageBox).setBaseTextDirection(this.baseTextDirection);
            }
        }
    }

    @Override
    public void updateModel(FacesContext context) {
        // The superclass updates first, then each local property, then the view helper.
        super.updateModel(context);
        // update attribute of components
        IlvFacesUtil.updateModelFromValue(context,this, "style", style);
        IlvFacesUtil.updateModelFromValue(context,this, "styleClass", styleClass);
        IlvFacesUtil.updateModelFromValue(context,this, "enabled", enabled);
        IlvFacesUtil.updateModelFromValue(context,this, "title", title);
        IlvFacesUtil.updateModelFromValue(context,this, "message", message);
        IlvFacesUtil.updateModelFromValue(context,this, "messageBoxId", messageBoxId);
        IlvFacesUtil.updateModelFromValue(context,this, "baseTextDirection", baseTextDirection);
        viewHelper.updateModel(context);
    }

    public Object saveState(FacesContext context) {
        // Slot 0 holds the superclass state, slot 1 the view helper state, and slots 2 to 8 the
        // properties; the message box is represented only by messageBoxId.
        Object[] values = new Object[9];
        values[0] = super.saveState(context);
        values[1] = viewHelper.saveState(context);
        values[2] = style;
        values[3] = styleClass;
        values[4] = enabled;
        values[5] = title;
        values[6] = message;
        values[7] = messageBoxId;
        values[8] = baseTextDirection;
        return values;
    }

    public void restoreState(FacesContext context, Object state) {
        // Reads the slots in the order saveState wrote them and goes through the setters, so
        // restoring baseTextDirection last also passes it to any attached message box that has no
        // direction of its own.
        Object[] values = (Object[]) state;
        super.restoreState(context,values[0]);
        viewHelper.restoreState(context, values[1]);
        setStyle((String)values[2]);
        setStyleClass((String)values[3]);
        setEnabled((String)values[4]);
        setTitle((String)values[5]);
        setMessage((String)values[6]);
        setMessageBoxId((String)values[7]);
        setBaseTextDirection((String)values[8]);
    }
}
