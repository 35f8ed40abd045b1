package ilog.views.maps.beans;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.util.IlvLocaleUtil;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JLabel;

/**
 * A {@link javax.swing.JLabel} to display the cartographic coordinates
 * of the cursor in a view. The coordinates are displayed, either in
 * cartesian mode, or in DMS mode.
 *
 *
 * <p>
 * As with most JViews components, this component is a server that clients
 * can connect to using the
 * {@link ilog.views.maps.beans.IlvJCoordinateViewer#setView(IlvManagerView) setView} method.
 */
public class IlvJCoordinateViewer
    extends JLabel
{
    private IlvManagerView view = null;
    private boolean displayNorthing = true;
    private boolean displayEasting = true;
    private String northingLabel = null;
    private String eastingLabel = null;
    /**
     * The separator is " " when horizontal and "<br>" when vertical. The break only renders
     * because setText wraps vertical text in HTML.
     */
    private String separator = " ";
    private boolean vertical = false;
    /**
     * This is the longest easting part seen so far. It only grows, so the northing part does not
     * shift left as values get shorter.
     */
    private int lastLength = 0;

    /**
     * This point is reused for every mouse event and overwritten each time.
     */
    private IlvPoint mousePoint = new IlvPoint();
    private int mode = CARTESIAN_MODE;
    private IlvGeographicCoordinateSystem geographicCoordinateSystem =
        IlvGeographicCoordinateSystem.KERNEL;
    /**
     * Both buffers are reused; each use starts by resetting the length to 0.
     */
    private final StringBuffer labelBuffer = new StringBuffer(128);
    private final StringBuffer htmlBuffer = new StringBuffer(256);

    private String noProjectionMessage = "No projection is defined";


    private MyMouseMotionListener mouseMotionListener =
        new MyMouseMotionListener();

    /**
     * This mode indicates that the coordinates displayed
     * are the cartesian coordinates of the view.
     */
    public static final int CARTESIAN_MODE = 0;
    /**
     * This mode indicates that the coordinates displayed
     * are in DMS (degrees, minutes, seconds).
     */
    public static final int DMS_MODE = 1;

    /**
     * Creates an IlvJCoordinateViewer instance.
     */
    public IlvJCoordinateViewer()
    {
        // Field initializers have already run here, so separator is " ".
        setText("X = 0.0000000000" + separator + "Y = 0.0000000000");
    }

    /**
     * Sets the message displayed when no projection is associated with the view.
     * @param message a String.
     */
    public void setNoProjectionMessage(String message)
    {
        noProjectionMessage = message;
    }

    /**
     * Returns the message displayed when no projection is associated with the view.
     * @return a String.
     */
    public String getNoProjectionMessage()
    {
        return noProjectionMessage;
    }

    /**
     * Sets the label for the easting.
     * @param s A String that indicates the easting label.
     */
    public void setEastingLabel(String s)
    {
        eastingLabel = s;
    }

    /**
     * Returns the label for the easting.
     * @return a String that is the easting label.
     */
    public String getEastingLabel()
    {
        return eastingLabel;
    }


    /**
     * Sets the label for the northing.
     * @param s A String that indicates the northing label.
     */
    public void setNorthingLabel(String s)
    {
        northingLabel = s;
    }
    /**
     * Returns the label for the northing.
     * @return a String that is the northing label.
     */
    public String getNorthingLabel()
    {
        return northingLabel;
    }

    /**
     * Specifies whether the easting coordinate should appear in this label.
     * @param displayEasting A boolean that indicates whether the easting is displayed.
     */
    public void setDisplayEasting(boolean displayEasting)
    {
        this.displayEasting = displayEasting;
    }

    /**
     * Checks whether the easting coordinate appears in this label.
     * @return a Boolean that indicates whether the easting coordinate is displayed.
     */
    public boolean isDisplayEasting()
    {
        return displayEasting;
    }

    /**
     * Specifies whether the northing coordinate appears in this label.
     * @param displayNorthing A boolean that indicates whether the northing is displayed.
     */
    public void setDisplayNorthing(boolean displayNorthing)
    {
        this.displayNorthing = displayNorthing;
    }


    /**
     * Checks whether the northing coordinate appears in this label.
     * @return a Boolean that indicates whether the northing coordinate is displayed.
     */
    public boolean isDisplayNorthing()
    {
        return displayNorthing;
    }

    /**
     * Sets the unit used to display the coordinates inside the component.
     * @param mode an integer that specifies the mode: <code>CARTESIAN_MODE</code> or
     * <code>DMS_MODE</code>. The default mode is <code>CARTESIAN_MODE</code>.
     */
    public void setMode(int mode)
    {
        // Any other value throws, and the current mode stays unchanged.
        if (mode != CARTESIAN_MODE && mode != DMS_MODE)
            throw new IllegalArgumentException("Unknown mode");
        this.mode = mode;
    }
    /**
     * Gets the mode.
     * @return an integer that specifies the mode: <code>CARTESIAN_MODE</code> or
     * <code>DMS_MODE</code>.
     */
    public int getMode()
    {
        return mode;
    }


    /**
     * Sets the {@link ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem}
     *  used to define the geographic coordinates in
     *  <code>DMS_MODE.</code>
     * @param system The geographic coordinate system.
     */
    public void setGeographicCoordinateSystem(IlvGeographicCoordinateSystem system)
    {
        this.geographicCoordinateSystem = system;
    }

    /**
     * Gets the IlvGeographicCoordinateSystem
     * @return The geographic coordinate system.
     */
    public IlvGeographicCoordinateSystem getGeographicCoordinateSystem()
    {
        return geographicCoordinateSystem;
    }


    /**
     * Specifies the view that this component monitors.
     * @param view The view.
     */
    public void setView(IlvManagerView view)
    {
        // Detach from the previous view first so it stops updating this label.
        if (this.view != null)
        {
            this.view.removeMouseMotionListener(mouseMotionListener);
        }

        this.view = view;

        if (view != null)
        {
            this.view.addMouseMotionListener(mouseMotionListener);
        }
    }
    /**
     * Gets the monitored view (which can be <code>null</code>
     * if no view has been set).
     * @return An {@link ilog.views.IlvManagerView IlvManagerView} or <code>null</code>.
     */
    public IlvManagerView getView()
    {
        return view;
    }

    /**
     * Set orientation (vertical or horizontal).
     */
    public void setVertical(boolean vertical)
    {
        this.vertical = vertical;
        // The separator must be set before the text is rebuilt below.
        if (vertical)
        {
            separator = "<br>";
        }
        else
        {
            separator = " ";
        }
        // This shows the two labels until the next mouse event rebuilds the full text.
        setText(getEastingLabel() + separator + getNorthingLabel());
        repaint();
    }

    /**
     * Returns whether the orientation is vertical.
     */
    public boolean isVertical()
    {
        return vertical;
    }

    /**
     * Sets the text of the label. In vertical mode, the text is
     * wrapped in HTML using the font of this label.
     */
    public void setText(String str)
    {
        Font font = getFont();
        // The font is still null while the JLabel constructor calls setText, before this class's
        // fields exist. Returning here keeps htmlBuffer from being touched then.
        if (font == null)
        {
            super.setText(str);
            return;
        }

        htmlBuffer.setLength(0);
        if (vertical)
        {
            // The HTML style copies this label's font name and size so the wrapped text looks like
            // plain label text.
            htmlBuffer.append("<html><b><p style=font-family:\"" +
                              font.getFontName(
                                  IlvLocaleUtil.getCurrentLocale()) +
                              "\";font-size:" + font.getSize() + "pt\">");
        }
        htmlBuffer.append(str);
        if (vertical)
            htmlBuffer.append("</p></b></html>");
        super.setText(htmlBuffer.toString());
    }

    private final String getEastingAxisName(IlvCoordinateSystem sys)
    {
        // In DMS mode the axis names always come from the geographic system, whatever sys is.
        if (mode == DMS_MODE)
        {
            return geographicCoordinateSystem.getAxisName(0);
        }
        else if (sys != null)
        {
            return sys.getAxisName(0);
        }
        // In cartesian mode sys is always null, so the name is empty unless a label has been set.
        return "";
    }

    private final String getNorthingAxisName(IlvCoordinateSystem sys)
    {
        if (mode == DMS_MODE)
        {
            return geographicCoordinateSystem.getAxisName(1);
        }
        else if (sys != null)
        {
            return sys.getAxisName(1);
        }
        return "";
    }

    private void updateCoordinates(MouseEvent e)
    {
        if (view == null)
        {
            setText(" ");
            return;
        }

        // Map the mouse position from view to manager coordinates. Then flip y to the cartographic
        // orientation before using it as map coordinates.
        mousePoint.move(e.getX(), e.getY());
        view.getTransformer().inverse(mousePoint);
        IlvProjectionUtil.invertY(mousePoint);

        String easting;
        String northing;
        IlvCoordinateSystem sys = null;
        switch(mode)
        {
            case DMS_MODE:
                try
                {
                    sys = IlvCoordinateSystemProperty.GetCoordinateSystem(view
                                                                          .getManager());
                    if (sys == null)
                    {
                        setText("No coordinate system is defined");
                        return;
                    }
                    IlvCoordinateTransformation coordsystrans =
                        IlvCoordinateTransformation.CreateTransformation(sys,
                                                                         geographicCoordinateSystem);
                    if (coordsystrans != null)
                    {
                        IlvCoordinate coord =
                            new IlvCoordinate(mousePoint.x, mousePoint.y);
                        // The transformation writes its result back into coord, which is both
                        // source and destination.
                        coordsystrans.transform(coord, coord);
                        // The transformed values are in radians. The second argument is false for
                        // the easting and true for the northing.
                        easting = IlvProjectionUtil.RadianToDMS(coord.x, false);
                        northing =
                            IlvProjectionUtil.RadianToDMS(coord.y, true);
                    }
                    else
                    {
                        setText("Cannot convert to geographic coordinates");
                        return;
                    }
                }
                catch(Exception e2)
                {
                    // Any failure during lookup or transformation shows "?" for both values; the
                    // label is still built.
                    easting = "?";
                    northing = "?";
                }
                break;

            default:
                // Cartesian values are shown as raw doubles at full precision.
                easting = String.valueOf(mousePoint.x);
                northing = String.valueOf(mousePoint.y);
                break;
        }

        labelBuffer.setLength(0);
        if (displayEasting)
        {
            if (eastingLabel != null)
                labelBuffer.append(eastingLabel);
            else
                labelBuffer.append(getEastingAxisName(sys) + " ");
            labelBuffer.append(easting);
            if (!vertical)
            {
                // pad the easting part up to the longest length seen so far
                int len = labelBuffer.length();
                // A longer easting raises lastLength and gets no padding. A shorter one is padded
                // to lastLength + 1: with lastLength 20 and len 17, four spaces are added, giving
                // 21. An equal one gets a single space.
                if (lastLength < len)
                    lastLength = len;
                else if (lastLength > len)
                {
                    int delta = lastLength - len + 1;
                    for (int i = 0; i < delta; i++)
                        labelBuffer.append(" ");
                }
                else
                    labelBuffer.append(" ");
            }
        }
        if (displayNorthing)
        {
            // The separator goes in only when both parts are shown.
            if (displayEasting)
                labelBuffer.append(separator);
            // Without an explicit label, the axis name and a space are used; the name may be
            // empty.
            if (northingLabel != null)
                labelBuffer.append(northingLabel);
            else
                labelBuffer.append(getNorthingAxisName(sys) + " ");
            labelBuffer.append(northing);
        }
        setText(labelBuffer.toString());
    }

    final class MyMouseMotionListener
        implements MouseMotionListener
    {
        MyMouseMotionListener()
        {
        }

        /**
         * Dragging updates the coordinates just as plain movement does.
         */
        public void mouseDragged(MouseEvent e)
        {
            updateCoordinates(e);
        }

        public void mouseMoved(MouseEvent e)
        {
            updateCoordinates(e);
        }
    }
}
