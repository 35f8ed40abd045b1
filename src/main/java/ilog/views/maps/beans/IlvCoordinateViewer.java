package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

/**
 * This bean is a coordinate display to be used with a view to display the mouse
 * cursor location.
 * The view property is mandatory for the class to be updated
 * of the mouse location in the view. In DMS mode the manager of the view must
 * also have a coordinate system (see {@link IlvCoordinateSystemProperty}).
 * <br>
 * The coordinates are displayed using the axis names of the coordinate system,
 * unless easting or northing labels are set.
 */
public class IlvCoordinateViewer extends Component
{

    /**
     * Sets the message to display if the view has no projection. The
     * default message is: "No projection is defined".
     * @param message The new no projection message.
     * @see #getNoProjectionMessage
     */
    public void setNoProjectionMessage(String message) {
        this.noProjectionMessage = message;
    }

    /**
     * Gets the message to display if the view has no projection.
     * @return The message to display if the view has no projection.
     * @see #setNoProjectionMessage
     */
    public String getNoProjectionMessage() {
        return noProjectionMessage;
    }
    

    /**
     * Sets the label for the easting coordinate. The
     * default is null.
     * Once this property is set the viewer does not
     * display the name of the easting axis anymore.
     * @param name The new easting Label.
     * @see #getEastingLabel
     */
    public void setEastingLabel(String name) {
        eastingLabel = name;
    }

    /**
     * Gets the label for the easting coordinate.
     * @return The label for the easting coordinate.
     * @see #setEastingLabel
     */
    public String getEastingLabel() {
        return eastingLabel;
    }


    /**
     * Sets the label for the northing coordinate. The
     * default is null.
     * Once this property is set the viewer does not
     * display the name of the northing axis anymore.
     * @param name The new northing Label.
     * @see #getNorthingLabel
     */
    public void setNorthingLabel(String name) {
        northingLabel = name;
    }

    /**
     * Gets the label for the northing coordinate.
     * @return The label for the northing coordinate.
     * @see #setNorthingLabel
     */
    public String getNorthingLabel() {
        return northingLabel;
    }

    /**
     * Sets whether the easting coordinate is displayed. The default is true.
     *
     * @param display If true the easting coordinate is displayed.
     */
    public void setDisplayEasting(boolean display) {
        displayEasting = display;
    }

    /**
     * Tells whether the easting coordinate is displayed.
     */
    public boolean isDisplayEasting() {
        return displayEasting;
    }

    /**
     * Sets whether the northing coordinate is displayed. The default is true.
     *
     * @param display If true the Northing coordinate is displayed.
     */
    public void setDisplayNorthing(boolean display) {
        displayNorthing = display;
    }

    /**
     * Tells whether the northing coordinate is displayed.
     */
    public boolean isDisplayNorthing() {
        return displayNorthing;
    }

    /**
     * Sets the activity mode.
     * @param mode The new display mode. It must be
     * one of these values: CARTESIAN_MODE and DMS_MODE.
     * @see #getMode
     * @see #CARTESIAN_MODE
     * @see #DMS_MODE
     */
    public void setMode(int mode) {
        // Any other value throws, and the previous mode is kept. Nothing is repainted. The new
        // mode shows on the next mouse event.
        if (mode != CARTESIAN_MODE && mode != DMS_MODE)
            throw new IllegalArgumentException("Unknown mode");
        else
            this.mode = mode;
    }

    /**
     * Gets the current mode used by this tool.
     * @return The current activity mode used by this tool: CARTESIAN_MODE
     * or DMS_MODE.
     * @see #setMode
     * @see #CARTESIAN_MODE
     * @see #DMS_MODE
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets the IlvManagerView that will be supervised.
     * @param view The IlvManagerView to supervise.
     */
    public void setView(IlvManagerView view) {

        // Detaches from the old view before switching. Calling this twice with the same view
        // therefore removes and re-adds one listener. A null view simply detaches.
        if (this.view != null)
            this.view.removeMouseMotionListener(motionListener);
        this.view = view;
        if (view != null)
            this.view.addMouseMotionListener(motionListener);
    }

    /**
     * Returns this viewer's IlvManagerView.
     * @return the IlvManagerView supervised.
     */
    public IlvManagerView getView() {
        return view;
    }

    /**
     * Width 1 leaves the width to the layout. Height is one text line (two when vertical) plus one
     * pixel. With a font height of 15 this gives 16, or 31 when vertical. With no font it gives 1.
     */
    public Dimension getPreferredSize() {
        Font f = getFont();
        FontMetrics fm = null;
        if (f!=null)
            fm = getFontMetrics(f);

        int dx = 0;
        int dy = 0;
        if(fm!=null)
            dy = fm.getHeight();
        dx = 1;

        if(vertical){
            dy = 2*dy;
        } 
 
        dy += 1;

        return new Dimension(dx, dy);
    }

    /**
     * Same as the preferred size but without the extra pixel: 15, or 30 when vertical, for a font
     * height of 15.
     */
    public Dimension getMinimumSize() {
        Font f = getFont();
        FontMetrics fm = null;
        if (f!=null)
            fm = getFontMetrics(f);

        int dx = 0;
        int dy = 0;
        if(fm!=null)
            dy = fm.getHeight();

        dx = 1;
        if(vertical){
            dy = 2*dy;
        } 

        return new Dimension(dx, dy);
    }

    /**
     * Sets the geographic coordinate system used in DMS mode.
     * In that mode, coordinates of the view are converted to this
     * geographic coordinate system, and its axis names are displayed.
     */
    public void setGeographicCoordinateSystem(IlvGeographicCoordinateSystem geographicCoordinateSystem) {
        // Target of the DMS conversion and the source of the axis names in that mode. Takes effect
        // on the next mouse event.
        this.geographicCoordinateSystem = geographicCoordinateSystem;
    }

    /**
     * Returns the geographic coordinate system used in DMS mode.
     */
    public IlvGeographicCoordinateSystem getGeographicCoordinateSystem() {
        return geographicCoordinateSystem;
    }

    /**
     * Enables or disables vertical display mode.
     * @param vertical a boolean.
     * @see #isVertical
     */
    public void setVertical(boolean vertical) {
        this.vertical = vertical;
        // Only this setter repaints. Label, display and mode changes show on the next mouse event.
        repaint();
    }

    /**
     * Gets the vertical display mode state.
     */
    public boolean isVertical() {
        return vertical;
    }

    /**
     * Renders the coordinates.
     * @param g The Graphics object to draw on.
     */
    public void paint(Graphics g){
        // Get Font metrics
        FontMetrics fontMetrics = getFontMetrics(getFont());

        int dx = 0;
        // The first baseline sits one font height down, so the text starts near the top edge. The
        // second vertical line is at twice that height.
        int dy = fontMetrics.getHeight();
        // noProjection is set only by DMS updates and cleared in cartesian mode. While it is set,
        // the message replaces all coordinate text.
        if (noProjection) {
            String s = noProjectionMessage;
            int x = dx+0;
            int y = dy+0;
            g.setColor(getForeground());
            g.drawString(s, x, y);
        } else if (displayEasting && displayNorthing && vertical) {
            String s = eastingBuffer.toString();
            String t = northingBuffer.toString();
            int x1 = dx+0;
            int y1 = dy+0;
            int x2 = dx+0;
            int y2 = dy+dy;
            g.setColor(getForeground());
            g.drawString(s, x1, y1);
            g.drawString(t, x2, y2);
        } else {
            outputLine.setLength(0);

            if (displayEasting) {
                outputLine.append(eastingBuffer.toString());
                // padWidth keeps the longest easting text seen so far and never shrinks, so the
                // northing keeps a steady column. With padWidth 12 and an easting of length 10, 3
                // spaces are added. With a length of 12, one space is added.
                int vl = outputLine.length(); 
                if ( padWidth < vl ) 
                    padWidth = vl;
                else if (padWidth > vl ){
                    for (int i = 0; i < padWidth - vl + 1; i++) {         
                        outputLine.append(" ");
                    }
                } else
                    outputLine.append(" ");
            }
            if (displayNorthing) 
                outputLine.append(northingBuffer.toString());
            
            String s = outputLine.toString();
            int x = dx+0;
            int y = dy+0;
            g.setColor(getForeground());
            g.drawString(s, x, y);
        }
    }

    private final String getEastingAxisName(IlvCoordinateSystem coordinateSystem) {
        // Easting uses axis index 0 and northing uses index 1. In cartesian mode the caller always
        // passes null, so the name is empty and the buffer starts with a single space.
        if (mode == DMS_MODE) 
            return geographicCoordinateSystem.getAxisName(0);
        else if (coordinateSystem != null)
            return coordinateSystem.getAxisName(0);
        else 
            return "";
    }

    private final String getNorthingAxisName(IlvCoordinateSystem coordinateSystem) {    
        if (mode == DMS_MODE)
            return geographicCoordinateSystem.getAxisName(1);
        else if (coordinateSystem!=null)
            return coordinateSystem.getAxisName(1);
        else 
            return "";
    }

    private void updateCoordinates(MouseEvent mouseEvent) {
        if (view == null)
            return;

        // mousePoint is reused for every event and converted in place.
        mousePoint.move(mouseEvent.getX(), mouseEvent.getY());

        // Convert from explicit view to manager's.
        view.getTransformer().inverse(mousePoint);
        IlvProjectionUtil.invertY(mousePoint);
    
        String easting = null;
        String northing = null;
        IlvCoordinateSystem referenceCoordinateSystem = null;

        // In DMS mode the transformation is created anew on every mouse event, from the manager's
        // coordinate system to the geographic one.
        switch (mode) {
        case DMS_MODE:
            try {
                referenceCoordinateSystem = IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
                // Returning early leaves both buffers with their previous text. paint shows the
                // no-projection message instead.
                if (referenceCoordinateSystem == null) {
                    noProjection = true;
                    return;
                }
                IlvCoordinateTransformation transformation = IlvCoordinateTransformation.CreateTransformation(referenceCoordinateSystem, geographicCoordinateSystem);
                if (transformation != null) {
                    noProjection = false;
                    IlvCoordinate coordinate = new IlvCoordinate(mousePoint.x, mousePoint.y);
                    transformation.transform(coordinate, coordinate);
                    easting = IlvProjectionUtil.RadianToDMS(coordinate.x, false);
                    northing = IlvProjectionUtil.RadianToDMS(coordinate.y, true);
                } else {
                    noProjection = true;
                    return;
                }
            } catch (Exception exc) {
                // Any failure during the conversion shows "?" for both values. noProjection keeps
                // its previous state.
                easting = "?";
                northing = "?";
            }
            break;
        // Cartesian mode prints the manager coordinates, after the y inversion, with full double
        // precision.
        default:
            noProjection = false;
            easting  = String.valueOf(mousePoint.x);
            northing = String.valueOf(mousePoint.y);
        }

        // A hidden coordinate leaves its buffer untouched, so it reappears with its last text when
        // display is turned back on.
        if (displayEasting) {
            eastingBuffer.setLength(0);
            // A custom label is appended with no separator, while an axis name gets a trailing
            // space. Include any spacing in the label itself.
            if (eastingLabel != null)
                eastingBuffer.append(eastingLabel);          
            else 
                eastingBuffer.append(getEastingAxisName(referenceCoordinateSystem) + " ");
            eastingBuffer.append(easting);
        }
                    
        if (displayNorthing) {
            northingBuffer.setLength(0);
            if (northingLabel!= null)
                northingBuffer.append(northingLabel);
            else
                northingBuffer.append(getNorthingAxisName(referenceCoordinateSystem) + " ");
            northingBuffer.append(northing);
        }
    }

    // Attributes
    // ---------------------------------------------------------------------
    private IlvManagerView view                                  = null;
    private boolean                   displayNorthing                     = true;
    private boolean                   displayEasting                      = true;
    private String                    northingLabel                       = null;
    private String                    eastingLabel                        = null;
    private boolean                   vertical                            = false;
    private boolean                   noProjection                        = false;
    private int                       padWidth                            = 0;
    private IlvPoint                  mousePoint                          = new IlvPoint();
    private int                       mode                                = CARTESIAN_MODE;  // or DMS_MODE
    private IlvGeographicCoordinateSystem geographicCoordinateSystem                  = IlvGeographicCoordinateSystem.KERNEL; // a default one.

    StringBuffer                      outputLine                          = new StringBuffer(256);    
    StringBuffer                      eastingBuffer                       = new StringBuffer(128);
    StringBuffer                      northingBuffer                      = new StringBuffer(128);

    private String                    noProjectionMessage                 = "No projection is defined";

    // Inner class
    // ---------------------------------------------------------------------
    final class MyMouseMotionListener implements MouseMotionListener {
        /**
         * Dragging updates the display just like moving.
         */
        public void mouseDragged(MouseEvent mouseEvent) {
            updateCoordinates(mouseEvent);
            repaint();
        }
        public void mouseMoved(MouseEvent mouseEvent) {
            updateCoordinates(mouseEvent);
            repaint();
        }
    }
    /**
     * A single instance, so setView can remove the same listener it added.
     */
    private MyMouseMotionListener motionListener = new MyMouseMotionListener();

    
    // Constant values:
    // ---------------------------------------------------------------------

    /**
     * Display cartesian coordinates.
     */
    public static final int CARTESIAN_MODE         = 0;
   
    /**
     * Display longitude-latitude coordinates.
     */
    public static final int DMS_MODE            = 1;

    /**
     * Placeholder text shown until the first mouse event over the view.
     */
    public IlvCoordinateViewer() {
        eastingBuffer.append("  0.0000000000  ");
        northingBuffer.append("  0.0000000000  ");
    }
}
