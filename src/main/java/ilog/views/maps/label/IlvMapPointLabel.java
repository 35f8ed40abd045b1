package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.util.text.IlvBidiUtil;

import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class defines labels for point features. A point label can be
 * associated with:
 * <UL>
 *   <LI> point features
 *   <LI> set of points in space
 * </UL>
 * <p>
 * Several positions are calculated for the label:
 * north-east, south-east, south-west and north-west
 * relative to the position of the point on the map.
 */
public class IlvMapPointLabel
    extends IlvMapLabelingLabel 
{
    // Points of the map feature to be labeled
    private IlvPoint[] points;

    // Candidate label position array
    private ArrayList candidatePoints = new ArrayList();

    /**
     * The parameters for map point labels.
     * @see ilog.views.maps.label.IlvMapPointLabel#getDefaultParameters(IlvMapLabelStyle)
     */
    public static class ParameterRecord 
    {
        /**
         * The distance (in pixels) between labels.
         */
        public int clutterDistance = 1;
        
        /**
         * The horizontal offset of the label from the point.
         */
        public int labelOffsetX = 2;
        
        /**
         * The vertical offset of the label from the point.
         */
        public int labelOffsetY = 2;

        /**
         * The vertical spacing between the text and the image.
         */
        public int imageLabelVerticalSpacing = 2;

        /**
         * The size of the icon drawn at the point. It is added to the
         * horizontal and vertical offsets so that the label does not
         * overlap the icon.
         */
        public int size = 2;
    }

    /**
     * The parameter for map point labels.
     */
    private ParameterRecord parameters = null;

    /**
     * A table associating styles to parameters.
     */
    private static HashMap parametersByStyle = null;

    /**
     * Constructs a <code>IlvMapPointLabel</code>.
     * @param text The text of the label
     * @param image The image of the label.
     * @param labelStyle The style of the label
     * @param points The points where the label can be located
     * @param parameters Parameter record describing graphics characteristics
     * of images & label combination
     */
    public IlvMapPointLabel(String text,
                            Image image,
                            IlvMapLabelStyle labelStyle,
                            IlvPoint[] points,
                            ParameterRecord parameters) 
    {
        // The points array is stored by reference, not copied, so later changes the caller makes
        // to it show up in the next placement.
        super(text, image, labelStyle);
        this.points = points;

        // A null record falls back to the record shared by every label of this style, so edits to
        // that shared record affect all of those labels.
        if (parameters != null)
            this.parameters = parameters;
        else
            this.parameters = getDefaultParameters(labelStyle);
    }

    /**
     * Constructs a <code>IlvMapPointLabel</code>.
     * @param text The text of the label
     * @param labelStyle The style of the label
     * @param points The points where the label can be located
     * @param parameters Parameter record describing graphics characteristics
     * of images & label combination
     */
    public IlvMapPointLabel(String text, IlvMapLabelStyle labelStyle,
                            IlvPoint[] points, ParameterRecord parameters) 
    {
        this(text, null, labelStyle, points, parameters);
    }

    // Label position is determined to be:
    // north-east, south-east, south-west and north-west.
    // the first point to be left free in the taken areas array
    // is selected.
    private Point2D[] findLabelPosition(String text, Font labelFont,
                                        Point p, IlvLabelingAreas areas,
                                        IlvManagerView view, Point newp) {
        // Returns a two-slot array: slot 0 is the text baseline origin (null without text) and
        // slot 1 is the image's top-left corner (null without image). Returns null when none of
        // the four candidates fits. The chosen position is also written into newp.
        Point2D ext = null;
        int clutterDistance = parameters.clutterDistance;
        int textW = 0;
        int textH = 0;
        int textOffset = 0;
        float fontAscent = 0;
        if (text != null) {
            TextLayout tl = new TextLayout(text, labelFont,
                                           getFontRenderContext());
            fontAscent = tl.getAscent();
            Rectangle2D rect = labelFont.getStringBounds(
                text, getFontRenderContext());
            // The casts truncate, so a string bound 37.8 wide counts as 37.
            textW = (int)rect.getWidth();
            textH = (int)rect.getHeight();
        }
        
        int imageHeight = 0;
        int imageWidth  = 0;
        int imageLabelVerticalSpacing = 0;
        if (getImage() != null) {
            imageHeight = getImage().getHeight(null);
            imageWidth  = getImage().getWidth(null);
            imageLabelVerticalSpacing = 
                parameters.imageLabelVerticalSpacing;
        }

        // The image is stacked above the text. The box is as wide as the wider of the two, and its
        // height adds text, gap and image. Text 40x12, image 16x16 and spacing 2 give a 40x30 box.
        int w = Math.max(textW, imageWidth);
        int h = textH + imageLabelVerticalSpacing + imageHeight;

        // With default parameters dx = dy = 2 + 2 = 4 pixels away from the point.
        int dx = parameters.labelOffsetX + parameters.size;
        int dy = parameters.labelOffsetY + parameters.size;

        // Candidates are text baseline origins. North-east puts the baseline dy above the point.
        // South-east pushes it down by ascent, gap and image height, so the box top lands dy below
        // the point. The west pair shifts left by dx plus the box width.
        Point p0 = new Point((int)(p.getX() + dx),
                             (int)(p.getY() - dy - textOffset));
        Point p1 = new Point((int)(p.getX() + dx),
                             (int)(p.getY() + dy + fontAscent +
                                   imageLabelVerticalSpacing +
                                   imageHeight));
        Point p2 = new Point((int)(p.getX() - dx - w),
                             (int)(p.getY() + dy + fontAscent +
                                   imageLabelVerticalSpacing +
                                   imageHeight));
        Point p3 = new Point((int)(p.getX() - dx - w),
                             (int)(p.getY() - dy - textOffset));
        // This list is an instance field and is cleared on both return paths, so each call sees
        // exactly these four entries in this order.
        candidatePoints.add(p0);
        candidatePoints.add(p1);
        candidatePoints.add(p2);
        candidatePoints.add(p3);

        // try all positions clockwise, starting from north-east
        Point pos;

        for (int i = 0; i < candidatePoints.size(); i++) {
            pos  = (Point)candidatePoints.get(i);
            float pw = (float)pos.getX();
            // Converts the baseline y into the top of the stacked box, where the image starts.
            float ph = (float)pos.getY() - fontAscent -
                       imageLabelVerticalSpacing - imageHeight;
            
            // The test rectangle is padded by clutterDistance on every side to keep a gap from
            // other labels and from the bounds edge. Only the unpadded box is recorded as taken.
            Rectangle2D.Float r =
                new Rectangle2D.Float((float) pw - clutterDistance,
                                      (float) ph - clutterDistance,
                                      (float) w + 2 * clutterDistance,
                                      (float) h + 2 * clutterDistance);
            // The first candidate that touches no taken area and lies fully inside the bounds
            // wins.
            if (!areas.intersects(r) && areas.bounds.contains(r)) {
                areas.add(new Rectangle2D.Float(pw, ph, w, h));
                newp.setLocation(pos);
                candidatePoints.clear();
                Point2D[] result = new Point2D[2];

                if (getText() != null)
                    result[0] = newp;
                // Centres the image over wider text. Text 40 wide and image 16 wide give an offset
                // of (40-16)/2 = 12. A wider image gets offset 0.
                if (getImage() != null)
                    result[1] = new Point2D.Float(
                            (float)(newp.x + 
                                Math.max((textW - imageWidth), 0) / 2), 
                            (float)(newp.y - fontAscent - 
                                parameters.imageLabelVerticalSpacing -
                                imageHeight));

                return result;
            }
        } 
        // No candidate fits, so this point gets no label.
        candidatePoints.clear();
        return null;
    }

    // Rule to select a label for point
    @Override
    public void placeLabels(IlvManagerView view,
                            IlvLabelingAreas labelingAreas, boolean antialiasing) {
        
        // Results of a previous placement are dropped first, so each call rebuilds them for the
        // current view.
        getLabelShapes().removeAllElements();
        getOutlineShapes().removeAllElements();        
        getImageAnchorPoints().removeAllElements();

        
        if (points == null)
            return;

        String text = getText();
        
        // With neither text nor image there is nothing to place.
        if ((text == null) && (getImage() == null))
            return;

        // The bidi transform runs before measuring, so sizes and glyph shapes use the transformed
        // text.
        if (IlvBidiUtil.isAdvancedBidiOn())
            text = IlvBidiUtil.bidiTransform(text, isTextRTL(view));
        
        Font labelFont = getLabelStyle().getLabelFont();
        Point newp = new Point();
        Point p = new Point();
        Point2D[] textPositions;
        IlvPoint origPoint;
        IlvTransformer t = view.getTransformer();

        for (int i = 0; i < points.length; ++i) {
            origPoint = new IlvPoint(points[i]);
            // The point is converted with the view's transformer, because the labeling areas and
            // offsets are in view pixels.
            t.apply(origPoint);

            // Point.setLocation(double, double) rounds each coordinate to the nearest integer.
            p.setLocation(origPoint.x, origPoint.y);
            textPositions = findLabelPosition(
                   text, labelFont, p, labelingAreas, view, newp);
            
            // Positions for the text and the image are accessible
            // through the indexed Point2D array
            
            if (textPositions != null) {
                // Image anchors and text shapes are added independently, so the lists line up by
                // index only when every label has both text and image.
                if (textPositions[1] != null)
                    getImageAnchorPoints().add(textPositions[1]);

                if (textPositions[0] != null) { // New Position for text
                    Shape sh = null;
                    sh = labelFont.createGlyphVector(getFontRenderContext(),
                                                     text).getOutline(
                        (float) textPositions[0].getX(),
                        (float) textPositions[0].getY());
                    getLabelShapes().add(sh);
                    // The outline is the label stroke applied to the glyph shape, kept in its own
                    // list.
                    if (getLabelStyle().isDrawOutline()) {
                        sh = getLabelStyle().getLabelStroke().createStrokedShape(sh);
                        getOutlineShapes().add(sh);
                    }
                }
            }
        }
    }

    /**
     * Returns the default parameters associated to the given
     * label style.
     * @param labelStyle The label style
     * If no parameters are associated with the label style yet,
     * a new set of parameters is created.
     * The characteristics of the parameters are:
     * <pre>
     * int clutterDistance = 1; 
     * int labelOffsetX = 2;
     * int labelOffsetY = 2;
     * </pre>
     */
    public static ParameterRecord getDefaultParameters(IlvMapLabelStyle labelStyle) {
        // The table is created on first use. A style gets one record, which is shared by every
        // caller asking for that style.
        if (parametersByStyle == null) parametersByStyle = new HashMap();
        
        Object param = parametersByStyle.get(labelStyle);

        if (param == null) {
            param = new ParameterRecord();
            parametersByStyle.put(labelStyle, param);
        }

        return ((ParameterRecord) param);
    }

}
