package ilog.views.maps.beans;

import ilog.views.IlvManagerViewInteractor;
import ilog.views.interactor.IlvMagnifyInteractor;
import ilog.views.interactor.IlvSelectInteractor;
import ilog.views.internal.IlvJToolbarInteractorCommander;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.interactor.IlvContinuousZoomInteractor;
import ilog.views.maps.interactor.IlvManagerViewRotateInteractor;
import ilog.views.maps.interactor.IlvMapZoomInteractor;
import ilog.views.swing.IlvJManagerViewControlBar;

import javax.swing.Icon;

/**
 * A control bar with multiple controls for managing the behavior and displays
 * when the user edits the view in a graphic or map application.
 * <p>
 * This component is similar to {@link ilog.views.swing.IlvJManagerViewControlBar}
 * except that:
 * <ul>
 * <li>The zoom tool uses an {@link IlvMapZoomInteractor}.
 * <li>A control to rotate the view is present.
 * <li>A {@link IlvMagnifyInteractor} is attached to the magnify tool.
 * <li>A {@link IlvContinuousZoomInteractor} is provided.
 * </ul>
 * <p>
 * In this control bar, the following buttons are present:
 * <ul>
 * <li>A select button. This can select an object or click anywhere to get information about the object.
 * <li>A map zoom button. You can use this button to zoom in and out in the view. You can use the mouse wheel to zoom instead.
 * <li>A map continuous zoom button (supported by JViews Maps only). 
 * <li>A pan button. You can press the left button to grab the map and move it under the mouse pointer.
 * <li>A map rotate button.
 * <li>A fit button. When you click this button, the entire contents of the view are fit within the view window.
 * <li>A magnify button.
 * <li>An unzoom button.
 * </ul>
 *
 * @see ilog.views.swing.IlvJManagerViewControlBar
 */

public class IlvJMapsManagerViewControlBar
    extends IlvJManagerViewControlBar
{
    /**
     * Creates a new tool bar.
     */

    public IlvJMapsManagerViewControlBar() {
        super();
        // Icon URLs are resolved against IlvJManagerViewControlBar, not this class, so the PNG
        // files must sit beside that class.
        setDefaultIconURLs(this);
        // The map zoom interactor replaces the zoom-view interactor set up by the superclass.
        IlvMapZoomInteractor zoomInteractor = new IlvMapZoomInteractor();
        zoomInteractor.setPermanent(true);
        setZoomViewInteractor(zoomInteractor);
        // The cast requires the superclass select interactor to be an IlvSelectInteractor, or a
        // ClassCastException is thrown. Opaque drag selection, moving and polypoint editing are
        // then enabled on it.
        IlvSelectInteractor selectInteractor =
            (IlvSelectInteractor)getSelectInteractor();
        selectInteractor.setOpaqueDragSelection(true);
        selectInteractor.setOpaqueMove(true);
        selectInteractor.setOpaquePolyPointsEdition(true);
        // Must run after super() has built the standard buttons, because the continuous zoom
        // button is inserted at index 4 among them.
        createCommanders();
    }

    /* Creates the specific commanders */
    private void createCommanders() {
        continuousZoomCommander =
                new IlvJToolbarInteractorCommander(this, 
                                                   getLocalizedString("IlvJMapsManagerViewControlBar.NewZoomIcon"), //$NON-NLS-1$
                                                   new IlvContinuousZoomInteractor());
        continuousZoomCommander.setToolTipText(getLocalizedString("IlvJMapsManagerViewControlBar.NewZoomTip")); //$NON-NLS-1$
        ((IlvContinuousZoomInteractor) continuousZoomCommander.getInteractor())
            .setPermanent(true);
        // Inserted at child index 4 of the bar. The rotator and magnify buttons are appended at
        // the end instead.
        add(continuousZoomCommander, 4);

        // New rotator tool.
        rotatorCommander =
            new IlvJToolbarInteractorCommander(this,
                                               getLocalizedString("IlvJMapsManagerViewControlBar.RotateInteractorIcon"), //$NON-NLS-1$
                                               new IlvManagerViewRotateInteractor());
        rotatorCommander.setToolTipText(getLocalizedString("IlvJMapsManagerViewControlBar.RotateInteractorTip")); //$NON-NLS-1$
        ((IlvManagerViewRotateInteractor) rotatorCommander.getInteractor()).
            setMode(1);
        add(rotatorCommander);

        // New magnify tool
        magnifyCommander =
            new IlvJToolbarInteractorCommander(this,
                                               getLocalizedString("IlvJMapsManagerViewControlBar.MagnifyInteractorIcon"), //$NON-NLS-1$
                                               new IlvMagnifyInteractor());
        magnifyCommander.setToolTipText(getLocalizedString("IlvJMapsManagerViewControlBar.MagnifyInteractorTip")); //$NON-NLS-1$
        ((IlvMagnifyInteractor) magnifyCommander.getInteractor()).
            setMode((short) 1);
        ((IlvMagnifyInteractor) magnifyCommander.getInteractor()).
            setSize(200);
        ((IlvMagnifyInteractor) magnifyCommander.getInteractor()).
            setFactor(4);
        ((IlvMagnifyInteractor) magnifyCommander.getInteractor()).
            setPermanent(true);
        add(magnifyCommander);
    }

    /**
     * Looks up keys in the resource bundle associated with this class rather than the superclass.
     */
    private String getLocalizedString(String key) {
        return IlvMapUtil.getString(IlvJMapsManagerViewControlBar.class, key);
    }

    /**
     * Static and bar-agnostic: it only sets the six standard icon URLs on the bar it is given.
     */
    private static void setDefaultIconURLs(IlvJManagerViewControlBar bar) {
        bar.setPanIconURL(IlvJManagerViewControlBar.class.getResource("pan.png"));//$NON-NLS-1$ 
        bar.setSelectIconURL(IlvJManagerViewControlBar.class.getResource("select.png"));//$NON-NLS-1$
        bar.setZoomInIconURL(IlvJManagerViewControlBar.class.getResource("zoom.png"));//$NON-NLS-1$
        bar.setFitToContentsIconURL(IlvJManagerViewControlBar.class.getResource("showall.png"));//$NON-NLS-1$
        bar.setZoomOutIconURL(IlvJManagerViewControlBar.class.getResource("unzoom.png"));//$NON-NLS-1$
        bar.setZoomViewIconURL(IlvJManagerViewControlBar.class.getResource("zoombox.png"));//$NON-NLS-1$
    }

    /**
     * These explicit null initializers run right after super() returns, before createCommanders
     * assigns the fields. Assigning them from a superclass callback during super() would therefore
     * be overwritten.
     */
    private IlvJToolbarInteractorCommander continuousZoomCommander = null;
    private IlvJToolbarInteractorCommander rotatorCommander = null;
    private IlvJToolbarInteractorCommander magnifyCommander = null;
    
    /**
     * Sets the visibility of the rotation button.
     * The default value is <code>true</code>.
     * @param available Indicates whether the rotation button is visible.
     * @see #isRotatorButtonAvailable
     */
    public void setRotatorButtonAvailable(boolean available) {
        // Every rotator accessor delegates to the commander built in the constructor, so it is
        // non-null after construction.
        rotatorCommander.setVisible(available);
    }

    /**
     * Tests if the rotation button is available.
     * @return true if the rotation button is available.
     * @see #setRotatorButtonAvailable
     */
    public boolean isRotatorButtonAvailable() {
        return rotatorCommander.isVisible();
    }

    /**
     * Sets the tool tip text of the rotation button.
     * @param text The tool tip text.
     * @see #getRotatorToolTipText
     */
    public void setRotatorToolTipText(String text) {
        rotatorCommander.setToolTipText(text);
    }

    /**
     * Returns the tool tip text of the rotation button.
     * @return The tool tip text.
     * @see #setRotatorToolTipText
     */
    public String getRotatorToolTipText() {
        return rotatorCommander.getToolTipText();
    }

    /**
     * Sets the rotation button's icon.
     * @param iconURL URL of the rotation button's icon.
     * @see #getRotatorIconURL
     */
    public void setRotatorIconURL(java.net.URL iconURL) {
        rotatorCommander.setIconURL(iconURL);
    }

    /**
     * Returns the URL of the rotation button's icon.
     * @return The URL of the rotation button's icon.
     * @see #setRotatorIconURL
     */
    public java.net.URL getRotatorIconURL() {
        return rotatorCommander.getIconURL();
    }

    /**
     * Sets the rotation button's icon using an icon.
     * @param icon The rotation button's icon.
     * @see #getRotatorIcon
     */    
    public void setRotatorIcon(Icon icon) {
        // The icon is set first and the URL is then set to null, so a directly given icon replaces
        // any URL.
        rotatorCommander.setIcon(icon);
        rotatorCommander.setIconURL(null);    
    }

    /**
     * Returns the icon associated with the rotation button.
     * @return The icon associated with the rotation button.
     * @see #setRotatorIcon
     */
    public Icon getRotatorIcon() {
        return rotatorCommander.getIcon();
    }
    
    /**
     * Sets the rotate button interactor.
     * The default interactor is {@link IlvManagerViewRotateInteractor}.
     *
     * @param interactor The interactor to set.
     * @see #getRotatorInteractor
     */
    public void setRotatorInteractor(IlvManagerViewInteractor interactor) {
        // A new interactor replaces the default along with the mode set on it in createCommanders.
        rotatorCommander.setInteractor(interactor);
    }

    /**
     * Returns the interactor of the rotation button.
     * @return The interactor of the rotation button.
     * @see #setRotatorInteractor
     */
    public IlvManagerViewInteractor getRotatorInteractor() {
        return rotatorCommander.getInteractor();
    }
    
    /**
     * Sets the visibility of the continuous zoom button.
     * @param available Indicates whether the continuous zoom button is visible.
     * @see #isContinuousZoomButtonAvailable
     */
    public void setContinuousZoomButtonAvailable(boolean available) {
        // The continuous zoom accessors delegate to the commander that is inserted at index 4
        // during construction.
        continuousZoomCommander.setVisible(available);
    }

    /**
     * Tests if the continuous zoom button is available.
     * @return true if the continuous zoom button is available.
     * @see #setContinuousZoomButtonAvailable
     */
    public boolean isContinuousZoomButtonAvailable() {
        return continuousZoomCommander.isVisible();
    }

    /**
     * Sets the tool tip text of the continuous zoom button.
     * @param text The tool tip text.
     * @see #getContinuousZoomToolTipText
     */
    public void setContinuousZoomToolTipText(String text) {
        continuousZoomCommander.setToolTipText(text);
    }

    /**
     * Returns the tool tip text of the continuous zoom button.
     * @return The tool tip text.
     * @see #setContinuousZoomToolTipText
     */
    public String getContinuousZoomToolTipText() {
        return continuousZoomCommander.getToolTipText();
    }

    /**
     * Sets the continuous zoom button's icon.
     * @param iconURL URL of the continuous zoom button's
     * icon.
     * @see #getContinuousZoomIconURL
     */
    public void setContinuousZoomIconURL(java.net.URL iconURL) {
        continuousZoomCommander.setIconURL(iconURL);
    }

    /**
     * Returns the URL of the continuous zoom button's icon.
     * @return The URL of the continuous zoom button's icon.
     * @see #setContinuousZoomIconURL
     */
    public java.net.URL getContinuousZoomIconURL() {
        return continuousZoomCommander.getIconURL();
    }

    /**
     * Sets the continuous zoom button's icon using an icon.
     * @param icon The continuous zoom button's icon.
     * @see #getContinuousZoomIcon
     */    
    public void setContinuousZoomIcon(Icon icon) {
        // Same order as for the rotator: the icon is set first, then the URL is set to null.
        continuousZoomCommander.setIcon(icon);
        continuousZoomCommander.setIconURL(null);        
    }

    /**
     * Returns the icon associated with the continuous zoom button.
     * @return The icon associated with the continuous zoom button.
     * @see #setContinuousZoomIcon
     */
    public Icon getContinuousZoomIcon() {
        return continuousZoomCommander.getIcon();
    }
    
    /**
     * Sets the interactor for the continuous zoom button.
     * The default is {@link ilog.views.maps.interactor.IlvContinuousZoomInteractor}.
     *
     * @param interactor The interactor to set.
     * @see #getContinuousZoomInteractor
     */
    public void setContinuousZoomInteractor(IlvManagerViewInteractor interactor) {
        // The replaced default was made permanent in createCommanders. A new interactor keeps only
        // its own settings.
        continuousZoomCommander.setInteractor(interactor);
    }

    /**
     * Returns the interactor of the continuous zoom button.
     * @return The interactor of the continuous zoom button.
     * @see #setContinuousZoomInteractor
     */
    public IlvManagerViewInteractor getContinuousZoomInteractor() {
        return continuousZoomCommander.getInteractor();
    }
    
    /**
     * Sets the visibility of the magnify button.
     * @param available Indicates whether the magnify button is visible.
     * @see #isMagnifyButtonAvailable
     */
    public void setMagnifyButtonAvailable(boolean available) {
        // The magnify accessors delegate to the commander appended last during construction.
        magnifyCommander.setVisible(available);
    }

    /**
     * Tests if the magnify button is available.
     * @return true if the magnify button is available.
     * @see #setMagnifyButtonAvailable
     */
    public boolean isMagnifyButtonAvailable() {
        return magnifyCommander.isVisible();
    }

    /**
     * Sets the tool tip text of the magnify button.
     * @param text The tool tip text.
     * @see #getMagnifyToolTipText
     */
    public void setMagnifyToolTipText(String text) {
        magnifyCommander.setToolTipText(text);
    }

    /**
     * Returns the tool tip text of the magnify button.
     * @return The tool tip text.
     * @see #setMagnifyToolTipText
     */
    public String getMagnifyToolTipText() {
        return magnifyCommander.getToolTipText();
    }

    /**
     * Sets the magnify button's icon.
     * @param iconURL URL of the magnify button's icon.
     * @see #getMagnifyIconURL
     */
    public void setMagnifyIconURL(java.net.URL iconURL) {
        magnifyCommander.setIconURL(iconURL);
    }

    /**
     * Returns the URL of the magnify button's icon.
     * @return The URL of the magnify button's icon.
     * @see #setMagnifyIconURL
     */
    public java.net.URL getMagnifyIconURL() {
        return magnifyCommander.getIconURL();
    }

    /**
     * Sets the magnify button's icon using an icon.
     * @param icon The magnify button's icon.
     * @see #getMagnifyIcon
     */    
    public void setMagnifyIcon(Icon icon) {
        // The icon is set first, then the URL is set to null, so the directly given icon takes
        // over.
        magnifyCommander.setIcon(icon);
        magnifyCommander.setIconURL(null);
    }

    /**
     * Returns the icon associated with the magnify button.
     * @return The icon associated with the magnify button.
     * @see #setMagnifyIcon
     */
    public Icon getMagnifyIcon() {
        return magnifyCommander.getIcon();
    }
    
    /**
     * Sets the magnify button interactor.
     * The default interactor is {@link ilog.views.interactor.IlvMagnifyInteractor}.
     *
     * @param interactor The interactor to set.
     * @see #getMagnifyInteractor
     */
    public void setMagnifyInteractor(IlvManagerViewInteractor interactor) {
        // Replaces the default magnify interactor together with its mode, size, factor and
        // permanence.
        magnifyCommander.setInteractor(interactor);
    }

    /**
     * Returns the interactor of the magnify button.
     * @return The interactor of the magnify button.
     * @see #setMagnifyInteractor
     */
    public IlvManagerViewInteractor getMagnifyInteractor() {
        return magnifyCommander.getInteractor();
    }    
}
