/*
 * Draws an MGRS grid over a set of zones. paintGrid visits each zone: it outlines and clips
 * latitude/longitude rectangle zones, places zone names within a scale window, and passes each
 * zone to the recursive drawSubGrid. drawSubGrid draws easting and northing lines at a 100000
 * spacing and subdivides tenfold as the view scale drops. projectToPoint converts projected XY
 * values through the zone projection's inverse into graphic points, and drawText turns the
 * GridInfo attached to each line into a mixed-size label. Painting reuses the scratch fields
 * pointA, pointB, workCoordinate and labelInfo, so paint calls must not overlap, and the stream
 * constructor reads back exactly the keys that write produces.
 */
package ilog.views.maps.grids;

import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAbstractCoordinateFormatter;
import ilog.views.maps.IlvAngularUnit;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.IlvResourceUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.TextAttribute;
import java.awt.font.TransformAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.text.AttributedString;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * A grid object which supports specific processing for MGRS zones.
 * A text label is drawn in the center of each zone indicating the zone name,
 * and the "Smoothness" value is used as the step for subdividing the
 * subgrid lines of each zone.
 */

public class IlvMGRSGrid extends IlvAbstractBaseGrid {
    /**
     * Attributes for the full-size middle digits of a line label; initAttributes and setTextFont
     * keep its size equal to the text font size.
     */
    private final HashMap textAttributes;
    /**
     * Zones to paint; being a set, an equal zone is stored once, and painting and writing follow
     * the set's iteration order.
     */
    private final Set zones;
    
    /**
     * Defines the shows thousands policy options.
     */
    public enum ShowThousandsPolicy {
        /**
         * The shows thousands will not be display.
         */
        NEVER, 
        /**
         * The thousands will automatically be display at certain scale.
         */
        AUTO, 
        /**
         * The thousands will always be display.
         */
        ALWAYS
    }
    
    /**
     * Value and suffix pair handed to drawLine as a label object; drawText recognizes this type
     * and formats it specially.
     */
    protected static class GridInfo {
        double value;
        String label;

        public GridInfo() {
        }

        /**
         * The char overload turns the character into a one-character string.
         */
        protected void setProperties(double value, char label) {
            setProperties(value, label + "");
        }

        protected void setProperties(double value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * A single instance reused for every grid line, so its properties are overwritten before each
     * line is drawn.
     */
    private transient GridInfo labelInfo;
    /**
     * Multiplied by a spacing to give the view scale below which that spacing is drawn; for
     * example 200 * 100000 = 20000000.
     */
    private double baseScale;
    /**
     * Zone names are drawn only while the view scale is strictly between minLabelScale and this
     * value; subgrid identifications use a window one tenth of these bounds.
     */
    private double maxLabelScale;
    /**
     * Attributes for the smaller digits: the text is raised one unit by a translation and set at
     * 0.8 times the font size.
     */
    private final HashMap smallTextAttributes;
    private double minLabelScale;
    /**
     * Scratch points: pointA holds the previous vertex of a line, pointB the vertex just
     * projected.
     */
    private transient IlvPoint pointA;
    private transient IlvPoint pointB;
    /**
     * View scale captured at the start of paintGrid and read throughout the drawSubGrid recursion.
     */
    private double viewScale2;
    /**
     * Set by drawSubGrid to whether it subdivided; it is consulted only under the AUTO policy.
     */
    private boolean showThousands;
    private transient ShowThousandsPolicy showThousandsPolicy;
    /**
     * Scratch coordinate that the projection inverts in place; wrapLongitude then adjusts its x.
     */
    private transient IlvCoordinate workCoordinate;
    /**
     * Suffixes loaded once by the static block and appended to northing and easting labels.
     */
    private static String northAbbreviation;
    private static String eastAbbreviation;

    /**
     * Constructs an IlvMGRSGrid.
     */
    public IlvMGRSGrid() {
        labelInfo = new GridInfo();
        baseScale = 200.0;
        maxLabelScale = 100000000.0;
        textAttributes = new HashMap();
        smallTextAttributes = new HashMap();
        minLabelScale = 5000000.0;
        pointA = new IlvPoint();
        pointB = new IlvPoint();
        showThousands = false;
        showThousandsPolicy = ShowThousandsPolicy.AUTO;
        workCoordinate = new IlvCoordinate();
        setName(IlvMapUtil.getString(IlvMGRSGrid.class, "IlvMGRSGrid.Name"));
        zones = new HashSet();
        initAttributes();
    }
    
    /**
     * Both constructors call this last, so the sizes come from the font in effect after the
     * superclass has been set up.
     */
    private void initAttributes() {
        AffineTransform affinetransform = new AffineTransform();
        affinetransform.setToTranslation(0.0, -1.0);
        smallTextAttributes.put(TextAttribute.TRANSFORM, new TransformAttribute(affinetransform));
        textAttributes.put(TextAttribute.SIZE, new Float(((IlvAbstractBaseGrid)this).getTextFont().getSize()));
        smallTextAttributes.put(TextAttribute.SIZE, new Float(((IlvAbstractBaseGrid)this).getTextFont().getSize() * 0.80000000000000004));
    }

    /**
     * Adds a zone to the grid.
     * @param mgrszone A zone to be added to the grid.
     * @return <code>true</code>if the zone was not already present in the grid;
     *         <code>false</code>otherwise.
     */
    public boolean addGridZone(IlvGridZone mgrszone) {
        return zones.add(mgrszone);
    }

    /**
     * Starts from the grid color brightened, or from dark gray when the grid color is the
     * Color.black object, then brightens once per factor of ten below 100000; for example 10000
     * gives one extra step and 1000 gives two.
     */
    public Color getSubGridColor(int i) {
        Color color1 = ((IlvAbstractBaseGrid)this).getGridColor();
        Color color = color1 != Color.black ? color1.brighter() : Color.darkGray;
        for(; i < 100000; i *= 10)
            color = color.brighter();

        return color;
    }

    /**
     * Light painting lowers each threshold tenfold; for example a spacing of 100000 gives 20000000
     * normally and 2000000 when painting light.
     */
    public double getSubGridMaxScale(int i) {
        if(((IlvAbstractBaseGrid)this).isLightPainting())
            return (baseScale * (double)i) / 10D;
        else
            return baseScale * (double)i;
    }
    /**
     * Checks showthousands settings.
     * @return <code>true</code>if thousands lines should be painted;<code>false</code>otherwise.
     */
    public boolean isShowThousands() {
        // An explicit NEVER or ALWAYS policy overrides the flag that drawSubGrid maintains.
        if(showThousandsPolicy == ShowThousandsPolicy.NEVER)
            return false;
        if(showThousandsPolicy == ShowThousandsPolicy.ALWAYS)
            return true;
        else
            return showThousands;
    }

    /**
     * Paints the grid.
     * @param g2 The graphics context used to paint the grid.
     * @param t The transformer in use for painting this layer.
     */
    public void paintGrid(Graphics2D g2, IlvTransformer t) {
        viewScale2 = ((IlvAbstractBaseGrid)this).getViewScale();
        for(Iterator iterator = zones.iterator(); iterator.hasNext();) {
            IlvGridZone gridzone = (IlvGridZone)iterator.next();
            // Only latitude/longitude rectangle zones get a traced outline and a clip; other zones
            // are handled in the else branch.
            if(gridzone instanceof IlvLatLonRectangleGridZone) {
                IlvLatLonRectangleGridZone latlonrectanglegridzone = (IlvLatLonRectangleGridZone)gridzone;
                try {
                    boolean flag = true;
                    GeneralPath generalpath = new GeneralPath();
                    // Outline edges are sampled every half degree in radians; in light painting
                    // the step becomes the full span, so each edge reduces to its corners.
                    double d = Math.toRadians(0.5D);
                    double d1 = Math.toRadians(0.5D);
                    if(((IlvAbstractBaseGrid)this).isLightPainting()) {
                        d1 = latlonrectanglegridzone.getLatMax() - latlonrectanglegridzone.getLatMin();
                        d = latlonrectanglegridzone.getLonMax() - latlonrectanglegridzone.getLonMin();
                    }
                    // The four loops trace the west edge northward, the north edge eastward, the
                    // east edge southward and the south edge westward; only the first point uses
                    // moveTo.
                    for(double d2 = latlonrectanglegridzone.getLatMin(); d2 <= latlonrectanglegridzone.getLatMax(); d2 += d1) {
                        ((IlvAbstractBaseGrid)this).getGraphicFromLatLonCoordinate(latlonrectanglegridzone.getLonMin(), d2, pointA);
                        t.applyFloor(pointA);
                        if(flag) {
                            generalpath.moveTo(pointA.x, pointA.y);
                            flag = false;
                        } else {
                            generalpath.lineTo(pointA.x, pointA.y);
                        }
                    }

                    for(double d3 = latlonrectanglegridzone.getLonMin(); d3 <= latlonrectanglegridzone.getLonMax(); d3 += d) {
                        ((IlvAbstractBaseGrid)this).getGraphicFromLatLonCoordinate(d3, latlonrectanglegridzone.getLatMax(), pointA);
                        t.applyFloor(pointA);
                        generalpath.lineTo(pointA.x, pointA.y);
                    }

                    for(double d4 = latlonrectanglegridzone.getLatMax(); d4 >= latlonrectanglegridzone.getLatMin(); d4 -= d1) {
                        ((IlvAbstractBaseGrid)this).getGraphicFromLatLonCoordinate(latlonrectanglegridzone.getLonMax(), d4, pointA);
                        t.applyFloor(pointA);
                        generalpath.lineTo(pointA.x, pointA.y);
                    }

                    for(double d5 = latlonrectanglegridzone.getLonMax(); d5 >= latlonrectanglegridzone.getLonMin(); d5 -= d) {
                        ((IlvAbstractBaseGrid)this).getGraphicFromLatLonCoordinate(d5, latlonrectanglegridzone.getLatMin(), pointA);
                        t.applyFloor(pointA);
                        generalpath.lineTo(pointA.x, pointA.y);
                    }

                    generalpath.closePath();
                    // Intersecting the outline with the visible rectangle skips zones that are
                    // entirely off-screen.
                    Area area = new Area(generalpath);
                    area.intersect(new Area(super.visibleRect));
                    if(!area.isEmpty()) {
                        // The clip is set on a copy, combined with any existing clip, so the
                        // caller's clip is untouched; the copy is disposed after the subgrid is
                        // drawn.
                        Shape shape = g2.getClip();
                        Graphics2D graphics2d = (Graphics2D)g2.create();
                        if(shape != null) {
                            Area area1 = new Area(generalpath);
                            area1.intersect(new Area(shape));
                            graphics2d.setClip(area1);
                        } else {
                            graphics2d.setClip(generalpath);
                        }
                        ((IlvAbstractBaseGrid)this).getGraphicFromLatLonCoordinate(latlonrectanglegridzone.getLonMed(), latlonrectanglegridzone.getLatMed(), pointA);
                        if(viewScale2 < maxLabelScale && viewScale2 > minLabelScale)
                            ((IlvAbstractBaseGrid)this).drawString(graphics2d, t, pointA, gridzone.toString());
                        // Bounds are snapped outward to multiples of 100000 and extended one extra
                        // cell; for example x 350000 with width 330000 gives x 300000 and right
                        // edge ceil(6.8 + 1) * 100000 = 800000, so width 500000.
                        int i = 100000;
                        if(viewScale2 < getSubGridMaxScale(i)) {
                            Rectangle2D.Double double3 = gridzone.computeXYBounds();
                            Rectangle2D.Double double4 = new Rectangle2D.Double();
                            double4.x = Math.floor(double3.x / (double)i) * (double)i;
                            double4.y = Math.floor(double3.y / (double)i) * (double)i;
                            double4.width = Math.ceil((double3.x + double3.width) / (double)i + 1.0D) * (double)i - double4.x;
                            double4.height = Math.ceil((double3.y + double3.height) / (double)i + 1.0D) * (double)i - double4.y;
                            // Passing true makes drawSubGrid start its lines one spacing in from
                            // the snapped edge.
                            drawSubGrid(graphics2d, t, gridzone, double4, i, true);
                        }
                        graphics2d.dispose();
                        // The outline is drawn on the original graphics after the subgrid,
                        // unclipped, so it lies over the subgrid lines.
                        g2.setColor(((IlvAbstractBaseGrid)this).getGridColor());
                        g2.draw(generalpath);
                    }
                }
                catch(IlvCoordinateTransformationException ilvcoordinatetransformationexception) { }
            } else {
                // Other zones are labeled at the projected center of their XY bounds and drawn on
                // the unclipped graphics using their exact bounds.
                Rectangle2D.Double double1 = gridzone.computeXYBounds();
                if(viewScale2 < maxLabelScale && viewScale2 > minLabelScale) {
                    projectToPoint(gridzone, double1.x + double1.width / 2D, double1.y + double1.height / 2D, pointA);
                    ((IlvAbstractBaseGrid)this).drawString(g2, t, pointA, gridzone.toString());
                }
                drawSubGrid(g2, t, gridzone, double1, 100000, false);
            }
        }
    }

    /**
     * Removes a zone from the grid.
     * @param gridzone The zone to be removed from the grid.
     * @return<code>true</code> if the zone was present in the grid; <code>false</code>otherwise.
     */
    public boolean removeGridZone(IlvGridZone gridzone) {
        return zones.remove(gridzone);
    }

    /**
     * Sets the showthousands flag.
     * @param flag The value to set.
     */
    public void setShowThousands(boolean flag) {
        showThousands = flag;
    }

    /**
     * Sets the showThousandsPolicy.
     * @param s The value to set.
     */
    public void setShowThousandsPolicy(ShowThousandsPolicy s) {
        showThousandsPolicy = s;
    }

    /**
     * Sets the font used to draw labels.
     * @param newFont The font to set.
     */
    public void setTextFont(Font newFont) {
        super.setTextFont(newFont);
        textAttributes.put(TextAttribute.SIZE, new Float(((IlvAbstractBaseGrid)this).getTextFont().getSize()));
        smallTextAttributes.put(TextAttribute.SIZE, new Float(((IlvAbstractBaseGrid)this).getTextFont().getSize() * 0.80000000000000004));
    }

    /**
     * Moves workCoordinate.x by a full turn when it lies more than pi from the zone's minimum
     * longitude; for example with lonMin -3.0 and x 3.1 the gap is 6.1, so x becomes 3.1 - 2pi,
     * about -3.18.
     */
    private void wrapLongitude(IlvGridZone gridzone) {
        if(gridzone instanceof IlvLatLonRectangleGridZone) {
            double d = ((IlvLatLonRectangleGridZone)gridzone).getLonMin();
            if(Math.abs(d - workCoordinate.x) > 3.1415926535897931D)
                if(workCoordinate.x > d)
                    workCoordinate.x -= 6.2831853071795862D;
                else
                    workCoordinate.x += 6.2831853071795862D;
        }
    }

    private void drawSubGrid(Graphics2D graphics2d, IlvTransformer t, IlvGridZone gridzone, Rectangle2D.Double double1, int i, boolean flag) {
        // Subdivides only at spacings of 10000 or more, so the finest lines are 1000 apart, and
        // only once the view scale is below the next finer spacing's threshold.
        boolean flag1 = i >= 10000 && viewScale2 < getSubGridMaxScale(i / 10);
        if(flag1) {
            // Each cell, including one extra row and column past the bounds, has its four corners
            // projected; a failed corner skips the cell, and a cell that touches the visible area
            // is drawn recursively at a tenth of the spacing.
            for(double d = double1.y; d < double1.y + double1.height + (double)i; d += i) {
                IlvPoint ilvpoint = pointA;
                // Both scratch points are marked undefined before each row.
                pointB.x = (0.0F / 0.0F);
                ilvpoint.x = (0.0F / 0.0F);
                for(double d1 = double1.x; d1 < double1.x + double1.width + (double)i; d1 += i) {
                    GeneralPath generalpath = new GeneralPath();
                    projectToPoint(gridzone, d1, d, pointB);
                    t.applyFloor(pointB);
                    if(!Float.isNaN(pointB.x)) {
                        generalpath.moveTo(pointB.x, pointB.y);
                        projectToPoint(gridzone, d1 + (double)i, d, pointB);
                        t.applyFloor(pointB);
                        if(!Float.isNaN(pointB.x)) {
                            generalpath.lineTo(pointB.x, pointB.y);
                            projectToPoint(gridzone, d1 + (double)i, d + (double)i, pointB);
                            t.applyFloor(pointB);
                            if(!Float.isNaN(pointB.x)) {
                                generalpath.lineTo(pointB.x, pointB.y);
                                projectToPoint(gridzone, d1, d + (double)i, pointB);
                                t.applyFloor(pointB);
                                if(!Float.isNaN(pointB.x)) {
                                    generalpath.lineTo(pointB.x, pointB.y);
                                    generalpath.closePath();
                                    Area area = new Area(generalpath);
                                    area.intersect(new Area(super.visibleRect));
                                    if(!area.isEmpty())
                                        drawSubGrid(graphics2d, t, gridzone, new Rectangle2D.Double(d1, d, i, i), i / 10, flag);
                                }
                            }
                        }
                    }
                }

            }
        }
        // Subgrid identifications are written at the cell centers of the 100000 level, offset by
        // half a spacing, when not painting light and the scale lies inside the tenth-size label
        // window.
        if(!((IlvAbstractBaseGrid)this).isLightPainting() && i == 100000 && viewScale2 < maxLabelScale / 10D && viewScale2 > minLabelScale / 10D) {
            for(double d2 = double1.y + (int)((float)i / 2.0F); d2 < double1.y + double1.height; d2 += i) {
                IlvPoint ilvpoint1 = pointA;
                pointB.x = (0.0F / 0.0F);
                ilvpoint1.x = (0.0F / 0.0F);
                for(double d3 = double1.x + (int)((float)i / 2.0F); d3 < double1.x + double1.width; d3 += i) {
                    projectToPoint(gridzone, d3, d2, pointB);
                    String s = gridzone.getSubgridIdentification(d3, d2);
                    // A zone returns null where a cell has no identification, and nothing is drawn
                    // there.
                    if(s != null)
                        ((IlvAbstractBaseGrid)this).drawString(graphics2d, t, pointB, s);
                }

            }

        }
        // Set after any recursion has returned, so this level's labels use its own subdivision
        // state rather than one left behind by a finer level.
        setShowThousands(flag1);
        graphics2d.setColor(getSubGridColor(i));
        // With the flag set, lines run from one spacing in to just before the right or top edge;
        // without it they start at the edge and include the far edge.
        double d4 = flag ? 1.0D : 0.0D;
        // Sampling step along each line; for example with a spacing of 100000 and smoothness 0.1,
        // a vertex is projected every 10000.
        double d5 = (double)i * ((IlvAbstractBaseGrid)this).getSmoothness();
       
        for(double d6 = double1.x + d4 * (double)i; d6 < double1.x + double1.width + (1.0D - d4) * (double)i; d6 += i) {
            // Marks both points undefined so the new line does not join the previous one.
            IlvPoint ilvpoint2 = pointA;
            pointB.x = (0.0F / 0.0F);
            ilvpoint2.x = (0.0F / 0.0F);
            // Each vertical line carries its easting value with the east suffix.
            labelInfo.setProperties(d6, eastAbbreviation);
            // Each segment runs from the previous vertex to the new one; light painting passes no
            // label info.
            for(double d7 = double1.y; d7 <= double1.y + double1.height; d7+=d5) {
                projectToPoint(gridzone, d6, d7, pointB);
                if(((IlvAbstractBaseGrid)this).isLightPainting())
                    ((IlvAbstractBaseGrid)this).drawLine(graphics2d, t, pointA, pointB, null, true);
                else
                    ((IlvAbstractBaseGrid)this).drawLine(graphics2d, t, pointA, pointB, labelInfo, true);
                // The current vertex becomes the start of the next segment.
                pointA.move(pointB.x, pointB.y);
            }

            ((IlvAbstractBaseGrid)this).drawLine(graphics2d, t, pointA, pointB, labelInfo, true);
        }

        // Horizontal lines mirror the vertical pass, labeled with the northing and the north
        // suffix.
        for(double d8 = double1.y + d4 * (double)i; d8 < double1.y + double1.height + (1.0D - d4) * (double)i; d8 += i) {
            IlvPoint ilvpoint3 = pointA;
            pointB.x = (0.0F / 0.0F);
            ilvpoint3.x = (0.0F / 0.0F);
            labelInfo.setProperties(d8, northAbbreviation);
            for(double d9 = double1.x; d9 <= double1.x + double1.width; d9+=d5) {
                workCoordinate.x = d9;
                workCoordinate.y = d8;
                projectToPoint(gridzone, d9, d8, pointB);
                if(((IlvAbstractBaseGrid)this).isLightPainting())
                    ((IlvAbstractBaseGrid)this).drawLine(graphics2d, t, pointA, pointB, null, true);
                else
                    ((IlvAbstractBaseGrid)this).drawLine(graphics2d, t, pointA, pointB, labelInfo, true);
                pointA.move(pointB.x, pointB.y);
            }

            ((IlvAbstractBaseGrid)this).drawLine(graphics2d, t, pointA, pointB, labelInfo, true);
        }

    }

    /**
     * Inverts the XY through the zone's projection, keeps the longitude in the zone's sheet, then
     * converts to graphic coordinates; on failure only x is set to NaN, which is the value
     * drawSubGrid tests for.
     */
    private void projectToPoint(IlvGridZone gridzone, double d, double d1, IlvPoint ilvpoint) {
        try {
            workCoordinate.x = d;
            workCoordinate.y = d1;
            gridzone.getProjection().inverse(workCoordinate);
            wrapLongitude(gridzone);
            ((IlvAbstractBaseGrid)this).getGraphicFromLatLonCoordinate(workCoordinate.x, workCoordinate.y, ilvpoint);
        }
        catch(IlvCoordinateTransformationException ilvcoordinatetransformationexception) {
            ilvpoint.x = (0.0F / 0.0F);
        }
    }

    
    /**
     * With thousands shown, a value of 512000 and a one-character suffix X gives "512000mX",
     * padded on the left to " 512000mX": characters 0-1 small, 2-3 full size, 4-7 small.
     */
    protected void drawText(Graphics2D graphics2d, Point2D point2d, Object obj, boolean flag, int i) {
        if(obj instanceof GridInfo) {
            GridInfo gridinfo = (GridInfo)obj;
            String s;
            AttributedString attributedstring;
            if(isShowThousands()) {
                DecimalFormat decimalformat = new DecimalFormat("000000m", IlvAbstractCoordinateFormatter.getDecimalFormatSymbols());
                s = decimalformat.format(gridinfo.value) + gridinfo.label;
                for(; s.length() <= 8; s = " " + s);
                attributedstring = new AttributedString(s);
                attributedstring.addAttributes(smallTextAttributes, 0, 2);
                attributedstring.addAttributes(textAttributes, 2, 4);
                attributedstring.addAttributes(smallTextAttributes, 4, 8);
            } else {
                // Otherwise the value is truncated to thousands; 512000 becomes "512X", padded to
                // " 512X", where " 5" is small and "12" is full size.
                DecimalFormat decimalformat1 = new DecimalFormat("000", IlvAbstractCoordinateFormatter.getDecimalFormatSymbols());
                s = decimalformat1.format((int)(gridinfo.value / 1000D)) + gridinfo.label;
                for(; s.length() <= 4; s = " " + s);
                attributedstring = new AttributedString(s);
                attributedstring.addAttributes(smallTextAttributes, 0, 2);
                attributedstring.addAttributes(textAttributes, 2, 4);
            }
            // Font family and run direction apply to the whole label.
            attributedstring.addAttribute(TextAttribute.FAMILY, ((IlvAbstractBaseGrid)this).getTextFont().getFamily());
            attributedstring.addAttribute(TextAttribute.RUN_DIRECTION, ((IlvAbstractBaseGrid)this).isTextRTL(s) ? TextAttribute.RUN_DIRECTION_RTL : TextAttribute.RUN_DIRECTION_LTR);
            super.drawText(graphics2d, point2d, attributedstring.getIterator(), true, i);
        } else {
            // Labels that are not GridInfo go to the superclass with the caller's arguments
            // unchanged.
            super.drawText(graphics2d, point2d, obj, flag, i);
        }
    }

    /**
     * Iterator over the zone set itself, not over a copy.
     */
    Iterator zoneIterator() {
        return zones.iterator();
    }

   
    /**
     * Applies the same defaults as the no-argument constructor, then reads keys zone0 through
     * zoneN-1; a zone that fails to read is dropped, and the policy always resets to AUTO because
     * it is not stored.
     */
    public IlvMGRSGrid(IlvInputStream ilvinputstream) throws IlvReadFileException {
        super(ilvinputstream);
        labelInfo = new GridInfo();
        baseScale = 200.0;
        maxLabelScale = 100000000.0;
        textAttributes = new HashMap();
        smallTextAttributes = new HashMap();
        minLabelScale = 5000000.0;
        pointA = new IlvPoint();
        pointB = new IlvPoint();
        showThousands = false;
        showThousandsPolicy = ShowThousandsPolicy.AUTO;
        workCoordinate = new IlvCoordinate();
        setName(IlvMapUtil.getString(IlvMGRSGrid.class, "IlvMGRSGrid.Name"));
        zones = new HashSet();
        showThousands = ilvinputstream.readBoolean("showThousands");
        int i = ilvinputstream.readInt("zoneCount");
        for(int j = 0; j < i; j++)
            try {
                addGridZone((IlvGridZone)ilvinputstream.readPersistentObject("zone" + j));
            }
            catch(IlvReadFileException ilvreadfileexception) { }
        // Runs after super(ilvinputstream), so the sizes follow the font read from the stream.
        initAttributes();
    }

    /**
     * Counts the zones by iterating, then writes them under the same zone-index keys that the
     * stream constructor reads.
     */
    public void write(IlvOutputStream ilvoutputstream) throws IOException {
        super.write(ilvoutputstream);
        ilvoutputstream.write("showThousands", showThousands);
        int i = 0;
        for(Iterator iterator = zones.iterator(); iterator.hasNext(); i++)
            iterator.next();
        ilvoutputstream.write("zoneCount", i);
        int j = 0;
        for(Iterator iterator1 = zones.iterator(); iterator1.hasNext();) {
            IlvGridZone gridzone = (IlvGridZone)iterator1.next();
            ilvoutputstream.write("zone" + j, gridzone);
            j++;
        }

    }

    static {
        // Abbreviations come from the angular-unit resources for the locale current when the class
        // loads.
        northAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.NorthAbbreviation", "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
        eastAbbreviation = IlvResourceUtil.getString("IlvAngularUnit.EastAbbreviation", "units", IlvAngularUnit.class, IlvLocaleUtil.getCurrentLocale());
    }
}
