package ilog.views.maps.label;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.util.text.IlvBidiUtil;

import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.TextLayout;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Vector;

/**
 * Instances of this class are used to place and draw labels on areas.
 * <p>The position of a label on an area depends on the area's size and shape.
 */
public class IlvMapAreaLabel
    extends IlvMapLabelingLabel
{
    /**
     * Outline of the area in manager coordinates. It is read through the view transformer on every
     * placement call.
     */
    private IlvPolyline polyline = null;
    private Vector candidatePoints = new Vector();
    private Area areaShape;

    /**
     * The parameters of the labeling algorithm.
     * @see #getDefaultParameters
     */
    private ParameterRecord parameters = null;
    
    /**
     * One default record per style object, created on first request. The HashMap matches keys with
     * equals/hashCode, so styles that compare equal share one record.
     */
    private static HashMap defaultParameterCache = null;
   
    /**
     * Returns the default parameters for an area label
     * that has <code>style</code> as its label style.
     * Note that the returned <code>ParameterRecord</code> is cached per style,
     * so it is shared by all labels using the same style.
     * @param style The label style object used for this label.
     * @return The default parameters for an area label using
     * the label style <code>style</code>.
     */
    public static ParameterRecord getDefaultParameters(IlvMapLabelStyle style) {
        // The cache is created lazily on the first request.
        if (defaultParameterCache == null)
            defaultParameterCache = new HashMap();
        Object result = defaultParameterCache.get(style);
        if (result == null) {
            result = new ParameterRecord();
            defaultParameterCache.put(style, result);
        }
        return (ParameterRecord)result;
    } 
     
    /**
     * Creates a label with some text and/or an image.
     * @param text The text of the label. 
     * @param image The image attached to the label.
     * @param style The <code>IlvMapLabelStyle</code> instance associated with this label.
     * @param polyline The polyline of the area label.
     * @param parameters The additional parameters used by the algorithm to 
     * label the area and do the labels' placement. If <code>parameters</code> 
     * is <code>null</code>, the default parameters are used, as obtained by 
     * {@link #getDefaultParameters}.
     */
    public IlvMapAreaLabel(String text, Image image, IlvMapLabelStyle style, IlvPolyline polyline, ParameterRecord parameters) {
        super(text, image, style);
        this.polyline = polyline;
        if (parameters != null) {
            this.parameters = parameters;
        } else {
            this.parameters = getDefaultParameters(style);
        }     
        // This overwrites the flag on whichever record is used, including a cached default shared
        // by other labels. The style's labellingSmallAreas value therefore always replaces
        // anything set on the record earlier.
        this.parameters.labelEvenIfLarger = style.isLabellingSmallAreas();   
    }

    /**
     * Creates a label with some text and no image.
     * @param text The text of the label. 
     * @param style The <code>IlvMapLabelStyle</code> instance associated with this label.
     * @param object The polyline of the area label.
     * @param parameters The additional parameters used by the algorithm to 
     * label the area and to do the labels' placement. 
     * If <code>parameters</code> is <code>null</code>, the 
     * default parameters are used, as obtained by {@link #getDefaultParameters}.
     */
    public IlvMapAreaLabel(String text, IlvMapLabelStyle style, IlvMapPolyline object, ParameterRecord parameters) {
        this(text, null, style, object, parameters);
    }
    
    /**
     * Tries to place a label for the area, inside the area if possible.
     */
    @Override
    public void placeLabels(IlvManagerView view, IlvLabelingAreas areas, boolean flag) {
    	String text = getText();
    	// The previous results are cleared before the early return, so a label with neither text
    	// nor image ends with no shapes.
    	getLabelShapes().removeAllElements();
    	getOutlineShapes().removeAllElements();
    	getImageAnchorPoints().removeAllElements();
    	if (text == null && getImage()== null) return;    
		if(IlvBidiUtil.isAdvancedBidiOn()) {
			final boolean isTextRTL = isTextRTL(view);
			text  = IlvBidiUtil.bidiTransform(text, isTextRTL);
		}
		IlvTransformer t = view.getTransformer();
        int n = polyline.getPointsCardinal();
        int pos = 0;
        PORT_COUNT: {
            int[] x = new int[n];
            int[] y = new int[n];        
	        int accumulatedX = 0;
	        int accumulatedY = 0;
	        // Starting at (-100, -100) lets the first point pass the distance test, unless that
	        // point lies within polylineThreshold of this position.
	        int lastX = -100, lastY = -100;
	        for (int i = 0; i < n; i++) {
	            IlvPoint point = polyline.getPointAt(i, t);
	            // do not use points that are too close to each other in a polygon 
	            int diffx = (int)(point.x - lastX);
	            int diffy = (int)(point.y - lastY);
	            // Distance is measured to the last kept point, not to the previous input point.
	            // With the default threshold of 10, (0,0) then (6,8) gives a distance of 10, so
	            // (6,8) is dropped.
	            int distance = (int)Math.sqrt(diffx * diffx + diffy * diffy);
	            if (distance <= parameters.polylineThreshold)
	                continue;
	            x[pos] = (int)point.x;
	            lastX = x[pos];
	            accumulatedX += x[pos];
	            y[pos] = (int)point.y;
	            lastY = y[pos];
	            accumulatedY += y[pos];
	            pos++;
	        }
	        
	        // Fewer than 3 kept points cannot enclose an area. No label is placed.
	        if (pos < 3) {
	            return;
	        }
	        // Only the first pos entries are used, so unused array slots are ignored.
	        areaShape = new Area(new Polygon(x, y, pos));
        }
        
        Area forbiddenZone = new Area(areas.region);
        ZONE_COMPUTATION: {
            Font font = getLabelStyle().getLabelFont();
            int width = 0;
            int height = 0;
            
	        float ascent = 0;
	        if(text != null){
		        Rectangle2D r = font.getStringBounds(text, getFontRenderContext());
		        // Sizes are truncated to int. Without text they stay 0, and the label size comes
		        // from the image alone.
		        width = (int)r.getWidth();
		        height = (int)r.getHeight();
		        TextLayout layout = new TextLayout(text, font, getFontRenderContext());
		        ascent = layout.getAscent();
	        }
            // Only the part of the area inside areas.region is kept, so every candidate must fit
            // in that intersection.
            areaShape.intersect((Area)forbiddenZone.clone());

            int height2 = 0;
            int width2 = 0;
            int base = 0;
            if (getImage() != null) {
                height2 = getImage().getHeight(null);
                width2 = getImage().getWidth(null);
                base = parameters.imageLabelVerticalSpacing;
            }
            // Size of the whole label: the image above the text
            int maxWidth = Math.max(width, width2);
            // For example, text 40x15 with an image 20x16 and spacing 2 gives maxWidth 40 and
            // totalHeight 15+2+16 = 33.
            int totalHeight = height + base + height2;
            Rectangle2D bounds = areaShape.getBounds();
    
            int areaWidth = (int)bounds.getWidth();
            int areaHeight = (int)bounds.getHeight();
            int xcenter = (int)bounds.getCenterX();
            int ycenter = (int)bounds.getCenterY();
            // An empty intersection has zero-size bounds and ends here.
            if (areaWidth == 0 && areaHeight == 0) {
                return;
            }
                
            Rectangle rect = new Rectangle();
    
            candidatePoints.removeAllElements();
            // Candidates are top-left corners. The first one centers the label on the bounds.
            candidatePoints.add(new Point(xcenter - maxWidth / 2, ycenter - totalHeight / 2));
            // Two rings of 8 points follow, at 45 degree steps: an inner ring (numPoints 4) and an
            // outer ring (numPoints 2), 17 candidates in all. With areaWidth 200 and maxWidth 40,
            // the horizontal radius is 200/4-20 = 30, then 200/2-20 = 80. The sine is subtracted
            // because screen y grows downward, so 90 degrees lies above the center.
            for (int numPoints = 4; numPoints > 1; numPoints -= 2){
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI / 4 * i;
                    candidatePoints.add(new Point(xcenter - maxWidth / 2 + (int)(Math.cos(angle) * (areaWidth / numPoints - maxWidth / 2)),
                                                  ycenter - totalHeight / 2 - (int)(Math.sin(angle) * (areaHeight / numPoints - totalHeight / 2))));
                }
            }
            int continueDistance = parameters.clutterDistance;
            boolean foundPlace = false;
            for (int i = 0; i < candidatePoints.size(); i++) {
                Point point = (Point)candidatePoints.elementAt(i);
                // The rectangle is padded by clutterDistance on each side. With the default of 1,
                // a 40x33 label tests a 42x35 rectangle.
                rect.setRect(point.getX() - continueDistance, point.getY() - continueDistance,
                         maxWidth + 2 * continueDistance, totalHeight + 2 * continueDistance); // Make sure label stays at a certain distance
                // The first candidate that lies wholly inside the area and clear of already placed
                // labels wins. Candidate order therefore sets the preference: center first, then
                // the inner ring, then the outer ring.
                if (areaShape.contains(rect) && !areas.intersects(rect)) {
                    // The narrower of image and text is shifted to center it over the other. With
                    // text width 40 and image width 20, the image moves right by 10.
                    if(getImage() != null) getImageAnchorPoints().add(new Point((int)point.getX() + Math.max(width - width2, 0) / 2, (int)point.getY()));
                    if(getText() != null) {
                        // getOutline takes the baseline, so y is the top plus the image height,
                        // the spacing and the ascent.
                        Shape shape = font.createGlyphVector(getFontRenderContext(), text).getOutline((float)point.getX() + 
                                            Math.max(width2 - width, 0) / 2.0F, (float)point.getY() + height2 + base + ascent);
                        getLabelShapes().add(shape);
                        if(getLabelStyle().isDrawOutline()){
                            shape = getLabelStyle().getLabelStroke().createStrokedShape(shape);
                            getOutlineShapes().add(shape);
                        }
                    }
                    // The padded rectangle is recorded, so later labels keep their distance from
                    // this one.
                    areas.add(rect);
                    foundPlace = true;
                    break;
                }
            }
                
            // Label even if it is larger than the area?
            if (!foundPlace && parameters.labelEvenIfLarger) {
                for (int i = 0; i < candidatePoints.size(); i++) {
                    Point point = (Point)candidatePoints.elementAt(i);
                    rect.setRect(point.getX() - continueDistance, point.getY() - continueDistance,
                             maxWidth + 2 * continueDistance, totalHeight + 2 * continueDistance); // Make sure label stays at a certain distance
                    if (!areas.intersects(rect)) {
                        if (getImage() != null) getImageAnchorPoints().add(new Point((int)point.getX() + Math.max(width - width2, 0) / 2, (int)point.getY()));
                        if(getText() != null) {
	                        Shape shape = font.createGlyphVector(getFontRenderContext(), text).getOutline((float)point.getX() + 
	                                            Math.max(width2 - width, 0) / 2.0F, (float)point.getY() + height2 + base + ascent);
	                        getLabelShapes().add(shape);
	                        if(getLabelStyle().isDrawOutline()){
	                            shape = getLabelStyle().getLabelStroke().createStrokedShape(shape);
	                            getOutlineShapes().add(shape);
	                        }
                        }
                        areas.add(rect);
                        foundPlace = true;
                        break;
                    }
                }        
            }      
		}
        
        candidatePoints.removeAllElements();
    }

    /** Stores the parameters of the area labeling algorithm. 
     */
    public static class ParameterRecord {
        /**
         * The margin kept around a label, so that neighboring labels stay apart.
         */
        public int clutterDistance = 1;
        /**
         * A distance threshold used when constructing the area where place the label.
         * The algorithm discards all points which are closer than the threshold in a polygon chain.
         */
        public int polylineThreshold = 10;

        /**
         * When an image is associated with an <code>IlvMapLabelingLabel</code>,
         * <code>imageLabelVerticalSpacing</code> is the vertical space between the image and the text.
         */
        public int imageLabelVerticalSpacing = 2;
        
        /**
         * <code>labelEvenIfLarger</code> set to <code>true</code> 
         * indicates that a label is possibly drawn inside the area 
         * even if the label is larger than the area.
         */
        public boolean labelEvenIfLarger = false;
    }
}
