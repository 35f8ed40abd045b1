package ilog.views.maps.grids;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvManagerViewDecoration;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapLayerProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.print.IlvPrintUtil;
import ilog.views.util.text.IlvBidiUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;

import javax.swing.SwingConstants;

/**
 * Abstract base class for map grids drawn as manager view decorations.
 */
public abstract class IlvAbstractBaseGrid
    extends IlvManagerLayer 
    implements
    IlvManagerViewDecoration, IlvManagerLightViewDecoration {
    
    /**
     * Reuses the same value for all instances.
     */
    protected static final FontRenderContext FRC =
        new FontRenderContext(new AffineTransform(), false, true);

    /**
     * This field indicates if line scaled width is set automatically
     * based on manager scale.
     * @serial
     */
    private boolean autoScaled = true;
    /**
     * This field indicates the current view scale.
     */
    private transient double viewScale;
    /**
     * This field indicates the current view transformer. 
     */
    private transient IlvTransformer viewTransformer;
    /**
     * This field indicates the current transformation from the
     * geographic system to the manager coordinate system.
     */
    private transient IlvCoordinateTransformation inverseCoordinateTransformation;

    /**
     * This field indicates the color use to draw the grid.
     * @serial
     */
    private Color gridColor = Color.darkGray;
    /**
     * This field indicates the color use to draw the text.
     * @serial
     */
    private Color textColor = new Color(0, 0, 200);
    /**
     * This field indicates the color use to draw the text outline.
     * @serial
     */
    private Color textOutlineColor = Color.white;

    /**
     * This field indicates the font use to draw the text.
     * @serial
     */
    private Font textFont = new Font("Dialog", Font.PLAIN, 14);
    /**
     * Base direction for the bidi algorithm.
     * @serial
     */
    private int baseTextDirection = 513;
    /**
     * Indicates whether a light painting is in progress.
     */
    private boolean lightPainting = false;

    /**
     * Indicates the current smoothness between two POSITIONS
     * @serial
     */
    private int smoothness = 1;

    /**
     * Indicates the current step between two entities
     * @serial
     */
    private double step = Math.toRadians(5);

    /**
     * This field indicates the current transformation from the
     * manager coordinate system to the geographic system.
     */
    private transient IlvCoordinateTransformation
        coordinateTransformation;

    /**
     * This field indicates if the grid entity be visible only on
     * one view.
     * @serial
     */
    private IlvManagerView visibleOnlyOnView = null;

    /**
     * These border lines are rebuilt by setVisibleRect and are in view coordinates.
     */
    protected transient java.awt.geom.Line2D bottomLine;
    protected transient java.awt.geom.Line2D leftLine;
    protected transient java.awt.geom.Line2D rightLine;

    /**
     * Point used for points transformation.
     */
    protected final transient IlvPoint tmp1 = new IlvPoint();

    /**
     * Point used for points transformation.
     */
    protected final transient IlvPoint tmp2 = new IlvPoint();

    /**
     * Line representing the top border of the current view.
     */
    protected transient java.awt.geom.Line2D topLine;

    /**
     * The current visible rect.
     */
    protected transient java.awt.geom.Rectangle2D visibleRect;

    public void addObject(IlvGraphic object) {
        throw new IllegalArgumentException(IlvMapUtil.getString(
                                             getClass(),
                                             "IlvMGRSGrid.CannotAdd"));
    }


    @Override
    public void draw(Graphics g, IlvManagerView view) {
        super.draw(g, view);
    }

    /**
     * Draws the grid based on the Manager's layer style.
     * @param g the graphics context
     * @param view the view for which to draw this grid
     */
    protected void drawImpl(Graphics g, IlvManagerView view) {
        paint(g, view);
    }

    /**
     * Recalculates the transforms for this grid's draw call.
     * @param view the view to use in the update
     */
    public void updateViewParameters(IlvManagerView view) {
        // Applied even without a view, which is how print refreshes the style.
        applyLayerStyle();
        if (view != null) {
            updateTransforms(view.getManager());
            setVisibleRect(view.visibleRect());
            setTransformer(view.getTransformer());
            setScale(IlvMapUtil.computeViewScale(view));
        }
    }
    
    /**
     * Applies grid appearance properties from the map layer named property.
     */
    void applyLayerStyle() {
      // Runs on every update and overwrites the colours, font and text direction with the layer
      // style's values. This is why each setter also writes into the style; otherwise the next
      // paint would revert the new value.
      IlvMapLayerProperty p = (IlvMapLayerProperty) getNamedProperty("__IlvMapLayerProperty");
      if (p != null) {
        IlvGridStyle s = (IlvGridStyle) p.getMapLayer().getStyle(); 
        this.gridColor = s.getGridColor();
        this.textColor = s.getTextColor();
        this.textOutlineColor = s.getTextOutlineColor();
        this.textFont = s.getTextFont();
        this.baseTextDirection = s.getBaseTextDirection();
      }
    }
    
    /**
     * Returns the corresponding view point for the latitude/
     * longitude parameters.
     * @param latitude the latitude to compute
     * @param longitude the longitude to compute
     * @return The corresponding view point.
     * @exception IlvCoordinateTransformationException if a 
     * transformation error occurs during the computation.
     */
    public java.awt.Point getAwtCoordinatesFromLatLon(double latitude,
    												  double longitude) 
        throws IlvCoordinateTransformationException {
        IlvPoint tmpPoint =
            getGraphicFromLatLonCoordinate(latitude, longitude, null);
        getViewTransformer().apply(tmpPoint);
        // The casts truncate toward zero, so view coordinates 10.9 and -0.5 become 10 and 0.
        return new java.awt.Point((int) tmpPoint.x, (int) tmpPoint.y);
    }

    /**
     * Returns the corresponding graphic point from the latitude/
     * longitude parameters. The result is stored in the result parameter.
     * If this parameter is null, then a new point is created else this
     * point object is reused.
     * @param latitude the latitude to compute
     * @param longitude the longitude to compute
     * @param result the point to reuse, or null.
     * @return The corresponding graphic point. 
     * @exception IlvCoordinateTransformationException if a 
     * transformation error occurs during the computation.
     */
    public IlvPoint getGraphicFromLatLonCoordinate(double latitude,
						   				  		double longitude, 
						   						IlvPoint result)
        throws IlvCoordinateTransformationException {
	    IlvCoordinate position =
            new IlvCoordinate(latitude, longitude);
        // Transforms in place into the same coordinate. It needs updateTransforms to have run,
        // since the inverse transformation is null until then.
        getInverseCoordinateTransformation().transform(position,
                                                       position);
        // The y value is negated here and negated back in getLatLonFromGraphicCoordinate, so the
        // two conversions stay inverse of each other.
        if (result == null)
            result = new IlvPoint((float) position.x,
                                  -(float) position.y);
        else
            result.move((float) position.x, 
                        -(float) position.y);
        return result;
    }

    /**
     * Returns the current grid color.
     * @return The current grid color.
     * 
     * see #setGridColor
     */
    public Color getGridColor() {
        return gridColor;
    }

    /**
     * Returns the corresponding IlvCoordinate for a given 
     * view point.
     * @param x the x-coordinate to compute.
     * @param y the y-coordinate to compute.
     * @return The corresponding IlvCoordinate for a given 
     * view point.
     * @exception IlvCoordinateTransformationException if a 
     * transformation error occurs during the computation.
     */
    public IlvCoordinate getLatLonFromAwtCoordinates(int x, int y) 
        throws IlvCoordinateTransformationException {
        IlvPoint point = new IlvPoint(x, y);
        // Maps the view point back to manager coordinates before the geographic conversion.
        getViewTransformer().inverse(point);
        return getLatLonFromGraphicCoordinate(point);
    }

    /**
     * Returns the corresponding IlvCoordinate for a given 
     * graphic point.
     * @param point the graphic point.
     * @return The corresponding IlvCoordinate for a given 
     * graphic point.
     * @exception IlvCoordinateTransformationException if a 
     * transformation error occurs during the computation.
     */
    public IlvCoordinate getLatLonFromGraphicCoordinate(IlvPoint point) 
        throws IlvCoordinateTransformationException {
        // Undoes the y negation applied in getGraphicFromLatLonCoordinate before going to
        // geographic coordinates.
        IlvCoordinate tmp =
            new IlvCoordinate(point.getX(), -point.getY());
        getCoordinateTransformation().transform(tmp, tmp);
        return tmp;
    }

    /**
     * Returns the current smoothness used for drawing grid.
     * @return The current smoothness used for drawing
     * grid.
     * 
     * see #setSmoothness
     */
    public int getSmoothness() {
        return smoothness;
    }
    
    /**
     * Return the current step used for drawing entities of a flat grid.
     * @return the current step.
     * 
     * see #setStep
     */    
    public double getStep() {    
        return step;
    }

    /**
     * Returns the current text drawing color for the
     * legend grid.
     * @return The current text drawing color
     * 
     * @see #setTextColor
     */
    public Color getTextColor() {
        return textColor;
    }

    /**
     * Returns the current text outline color for the
     * legend grid.
     * @return The current text outline color
     * 
     * @see #setTextOutlineColor
     */
    public Color getTextOutlineColor() {
        return textOutlineColor;
    }

    /**
     * Returns the current text drawing font for the
     * legend grid.
     * @return The current text drawing font.
     * 
     * @see #setTextFont
     */
    public Font getTextFont() {
        return textFont;
    }

    /**
     * Indicates if line scaled width is set automatically
     * based on manager scale. 
     * @return true if line scaled width is set automatically.
     * 
     * see #setAutoScaled
     */
    public boolean isAutoScaled() {
        return autoScaled;
    }
    
    /**
     * Returns the base text direction.
     *
     * @return The base text direction.
     */
    public int getBaseTextDirection() {
        return baseTextDirection;
    }

    @Override
    public boolean isVisible(IlvManagerView view) {
        // Hidden on every view other than the one set by setVisibleOnlyOnView. With no
        // restriction, the base visibility decides.
        if (super.isVisible(view))
            if (visibleOnlyOnView == null)
                return true;
            else
                return view == visibleOnlyOnView;
        return false;
    }

    /**
     * Paints the grid on a specified <CODE>Graphics</CODE>.
     * Nothing is painted if the layer is not visible, or if the grid is
     * restricted to another view.
     *
     * @param g the <CODE>Graphics</CODE> context in which to paint.
     * @param view the view from which this grid is asked to draw itself.
     * Can be null.
     */
    public void paint(Graphics g, IlvManagerView view) {
        // The restriction is checked here as well because paint can be called directly with any
        // view, including null.
        if (!isVisible())
            return;
        // A restricted grid never draws for a null view.
        if (visibleOnlyOnView != null && visibleOnlyOnView != view)
            return;
        // Scale, transformer, visible rectangle and border lines are instance fields shared by all
        // views. Updating and drawing under one lock keeps a concurrent paint for another view
        // from swapping them mid-draw.
        synchronized (this) {
            updateViewParameters(view);
            drawGridWithStyle(g);
        }
    }

    /**
     * Draws the grid based on the Manager's layer style.
     * @param g the graphics context
     * @param transformer the transformer to use in the paint operation
     */
    public abstract void paintGrid(Graphics2D g, IlvTransformer transformer);


    /**
     * Paints the grid on a specified <CODE>Graphics</CODE>
     * when the manager prefers light graphic painting.
     * Texts are not drawn during a light painting.
     *
     * @param g the <CODE>Graphics</CODE> context in which to paint.
     * @param view the view from which this grid is asked to draw itself.
     *              Can be null.
     * see #isLightPainting
     */
    public void paintLight(Graphics g, IlvManagerView view) {
        // drawText and drawString read this flag, so labels are skipped for this paint only. The
        // flag is cleared again once paint returns.
        lightPainting = true;
        paint(g, view);
        lightPainting = false;
    }

    /**
     * Prints this grid. The grid is printed
     * in a clipped area corresponding to the visibleRect
     * parameter.
     *
     * @param g the graphics context
     * @param visibleRect the visible rectangle in the graphics context
     * @param printTransformer the transformer to use in the paint operation
     *
     *  @see ilog.views.IlvTransformer
     *  @see ilog.views.IlvTransformer#applyFloor
     */
    @Override
    public void print(Graphics g,
                      IlvRect visibleRect,
                      IlvTransformer printTransformer) {
        // Works on a copy so that applyFloor does not move the caller's rectangle.
        IlvRect vr = new IlvRect(visibleRect);
        printTransformer.applyFloor(vr);
        setTransformer(printTransformer);
        setVisibleRect(vr);
        Shape prevClip = g.getClip();
        g.setClip(vr);

        AffineTransform at = null;
        if (g instanceof Graphics2D) {
            at = (AffineTransform) ((Graphics2D)g).getRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM);
        }
        
        if (at != null) {
            // Uses the scale carried by the printing transform hint. For example, a hint with an x
            // scale of 2 gives a view scale of 875.
            setScale(1750/at.getScaleX());
        } else {
        
            // update the view scale.
            IlvManagerView tmpView = new IlvManagerView();
            IlvCoordinateSystem cs = getCoordinateTransformation().getSourceCS();
            tmpView.getManager().setNamedProperty(
                                                  new IlvCoordinateSystemProperty(cs));
            tmpView.setSize(new Dimension((int) Math.ceil(vr.width),
                                          (int) Math.ceil(vr.height)));
            tmpView.setTransformer(printTransformer);
            setScale(IlvMapUtil.computeViewScale(tmpView));
        }
        // With a null view only the layer style is applied. The transformer, visible rectangle and
        // scale set above for printing are kept.
        updateViewParameters(null);
        drawGridWithStyle(g);
        // Restores the caller's clip, which was narrowed to the printed area above.
        g.setClip(prevClip);
    }
    
    /**
     * Indicates if line scaled width is set automatically
     * based on manager scale. 
     * @param autoScaled indicates if line scaled width is 
     * set automatically
     * 
     * see #isAutoScaled
     */
    public void setAutoScaled(boolean autoScaled) {
        this.autoScaled = autoScaled;
    }

    /**
     * Sets the current grid color.
     * @param gridColor the new grid color.
     * 
     * see #getGridColor
     */
    public void setGridColor(Color gridColor) {
      // The value is pushed into the layer style first because applyLayerStyle copies the style
      // back into this field on every paint. Setting only the field would last until the next
      // repaint.
      IlvMapLayerProperty p = (IlvMapLayerProperty) getNamedProperty("__IlvMapLayerProperty");
      if (p != null && p.getMapLayer() != null && p.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle s = (IlvGridStyle) p.getMapLayer().getStyle(); 
        s.setGridColor(gridColor);
      }
        this.gridColor = gridColor;
    }

    /**
     * Sets the current smoothness used for drawing grid.
     * @param smoothness the current smoothness used for drawing
     * grid.
     * 
     * see #getSmoothness
     */
    public void setSmoothness(int smoothness) {
        // Values below 1 are ignored and the previous smoothness is kept.
        if (smoothness >= 1)
            this.smoothness = smoothness;
    }
    
    /**
     * Sets the current step for drawing grid.
     * @param step is the new step
     * 
     * see #getStep
     */    
    public void setStep(double step) {
        this.step = step;
    }

    /**
     * Sets the current text drawing color for the
     * legend grid.
     * @param textColor the current text drawing color
     * 
     * @see #getTextColor
     */
    public void setTextColor(Color textColor) {
      IlvMapLayerProperty p = (IlvMapLayerProperty) getNamedProperty("__IlvMapLayerProperty");
      if (p != null && p.getMapLayer() != null && p.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle s = (IlvGridStyle) p.getMapLayer().getStyle(); 
        s.setTextColor(textColor);
      }
        this.textColor = textColor;
    }

    /**
     * Sets the current text outline color for the
     * legend grid.
     * @param textOutlineColor the current text outline color
     * 
     * @see #getTextOutlineColor
     */
    public void setTextOutlineColor(Color textOutlineColor) {
      IlvMapLayerProperty p = (IlvMapLayerProperty) getNamedProperty("__IlvMapLayerProperty");
      if (p != null && p.getMapLayer() != null && p.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle s = (IlvGridStyle) p.getMapLayer().getStyle(); 
        s.setTextOutlineColor(textOutlineColor);
      }
        this.textOutlineColor = textOutlineColor;
    }

    /**
     * Sets the current text drawing font for the
     * legend grid.
     * @param textFont the current text drawing font
     * 
     * @see #getTextFont
     */
    public void setTextFont(Font textFont) {
      IlvMapLayerProperty p = (IlvMapLayerProperty) getNamedProperty("__IlvMapLayerProperty");
      if (p != null && p.getMapLayer() != null && p.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle s = (IlvGridStyle) p.getMapLayer().getStyle(); 
        s.setTextFont(textFont);
      }
        this.textFont = textFont;

    }

    /**
     * Restricts the grid to be visible only on the given view.
     * @param view the manager view, or null for all views.
     */
    public void setVisibleOnlyOnView(IlvManagerView view) {
        visibleOnlyOnView = view;
    }
    
    /**
     * Sets the base text direction.
     * 
     * @param baseTextDirection The base text direction. 
     */
    public void setBaseTextDirection(int baseTextDirection) {
      IlvMapLayerProperty p = (IlvMapLayerProperty) getNamedProperty("__IlvMapLayerProperty");
      if (p != null && p.getMapLayer() != null && p.getMapLayer().getStyle() instanceof IlvGridStyle) {
        IlvGridStyle s = (IlvGridStyle) p.getMapLayer().getStyle(); 
        s.setBaseTextDirection(baseTextDirection);
      }
        this.baseTextDirection = baseTextDirection;
    }

    /**
     * Returns true if the text is right to left, false if the text is 
     * left to right.
     * 
     * @param text the text to check
     * @return true if the text is right to left
     */
    protected boolean isTextRTL(String text) {
        int dir = getBaseTextDirection();
        // Without a manager, no component orientation is known, so UNKNOWN is passed.
        if (getManager() == null) {
            return IlvBidiUtil.isStringRTL(text,
                                           dir,
                                           ComponentOrientation.UNKNOWN);
        } else {
            // A direction of 514 or below is replaced by the manager's resolved direction. Larger
            // values are used as given.
            if (dir <= 514)
                dir = getManager().getResolvedBaseTextDirection();
            return IlvBidiUtil.isStringRTL(text,
                                           dir,
                                           getManager().getComponentOrientation());
        }
    }
    
    
    /**
     * Initializes the graphics context and configures the style that
     * will be used for the next draw/paint commands.
     * @param g the graphics context 
     */
    private void drawGridWithStyle(Graphics g) {
    	// Nothing is drawn on a plain Graphics; paintGrid requires a Graphics2D.
    	if (g instanceof Graphics2D) {
    	  Graphics2D g2d = (Graphics2D) g;
    	  float alpha = getAlpha();
    	  // A composite is installed only for partial opacity. It is reset to SrcOver afterwards
    	  // so later drawing on the same context is not faded.
    	  if (alpha != 1.0f)
    	    g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
          g.setColor(getGridColor());
          g.setFont(getTextFont());
          // Receives the transformer set by updateViewParameters or print, so that one must run
          // before this method.
          paintGrid(g2d, viewTransformer);
          if (alpha != 1.0f)
    	      g2d.setComposite(AlphaComposite.SrcOver);
        }
    }

    /**
     * Sets the view scale.
     * @param scale the new view scale.
     */
    protected void setScale(double scale) {
        viewScale = scale;
    }

    /**
     * Sets the view transformer.
     * @param transformer the view transformer.
     */
    protected void setTransformer(IlvTransformer transformer) {
        viewTransformer = transformer;
    }

    /**
     * Sets the visible rectangle.
     * @param rectangle the visible rectangle.
     */
    protected void setVisibleRect(java.awt.geom.Rectangle2D rectangle) {
        visibleRect = rectangle;
        // The four border lines are rebuilt each time and are used by drawLine to find where grid
        // lines leave the view. The rectangle must not be null.
        topLine = new java.awt.geom.Line2D.Double(visibleRect.getMinX(), 
        										  visibleRect.getMinY(), 
        										  visibleRect.getMaxX(),
                                                  visibleRect.getMinY());
        bottomLine = new java.awt.geom.Line2D.Double(visibleRect.getMinX(),
        										  	 visibleRect.getMaxY(),
        										  	 visibleRect.getMaxX(),
        										  	 visibleRect.getMaxY());
        leftLine = new java.awt.geom.Line2D.Double(visibleRect.getMinX(),
            									   visibleRect.getMinY(), 
            									   visibleRect.getMinX(),
            									   visibleRect.getMaxY());
        rightLine = new java.awt.geom.Line2D.Double(visibleRect.getMaxX(),
            									    visibleRect.getMinY(), 
           									        visibleRect.getMaxX(),
            									    visibleRect.getMaxY());
    }

    /**
     * Checks if a point with a given latitude/longitude coordinates is
     * contained by the current view.
     * @param latitude the latitude coordinate
     * @param longitude the longitude coordinate
     * @return True if the point is contained by the view.
     */
    protected boolean checkPointInsideView(double latitude,
    									   double longitude) {
        try {
            java.awt.Point viewPoint = 
                getAwtCoordinatesFromLatLon(latitude, longitude);
            // The rectangle is in view coordinates, the same space as the converted point.
            return visibleRect.contains(viewPoint);
        } catch (IlvCoordinateTransformationException ex) {
            // A point that cannot be transformed is treated as outside the view.
            return false;
        }

    }

    /**
     * Draws a line and its text where the line crosses the borders
     * of the view.
     * @param g the graphic context.
     * @param transformer the view transformer used to draw this line.
     * @param p1 the first point.
     * @param p2 the second point.
     * @param text the text to draw or an AttributedCharacterIterator - 
     * to give an application more flexibility 
     * (for example, to enable bidirectional text in a generic subclass)
     * @param drawLine draws the line itself.
     */
    protected void drawLine(Graphics2D g,
                            IlvTransformer transformer,
                            IlvPoint p1,
                            IlvPoint p2,
                            Object text,
                            boolean drawLine) {
        // A NaN x marks a point that could not be placed; such segments are skipped entirely.
        if (p1 == null || p2 == null ||
        		Float.isNaN(p1.x) || Float.isNaN(p2.x))
            return;
        tmp1.setLocation(p1);
        tmp2.setLocation(p2);
        // Both ends are floored to whole view pixels. The label intersections below are computed
        // against border lines that are also in view coordinates.
        transformer.applyFloor(tmp1);
        transformer.applyFloor(tmp2);
        // A segment that collapses to a single pixel has no direction, so neither it nor its
        // labels are drawn.
        if (tmp1.x == tmp2.x && tmp1.y == tmp2.y) {
            return;
        }
        java.awt.geom.Line2D.Double line =
            new java.awt.geom.Line2D.Double(tmp1.x, tmp1.y, tmp2.x, tmp2.y);

        // The border lines come from setVisibleRect, so they must have been set for this view
        // before any line is drawn.
        if (text != null && this.isTextVisible()) {
            // get the corresponding points and draw the text
            // at the corresponding locations.
            Point2D.Double point;
            // on top border?
            point = IlvMapUtil.getIntersection(line, topLine);
            // The top border label is rotated a quarter turn and ends at the crossing point, so it
            // reads upward into the view.
            if (point != null) {
                drawText(g, point, text, false, SwingConstants.TRAILING);
            }
            // on bottom border?
            point = IlvMapUtil.getIntersection(line, bottomLine);
            // The bottom border label is rotated and starts at the crossing point, so it also runs
            // into the view.
            if (point != null) {
                drawText(g, point, text, false, SwingConstants.LEADING);
            }
            // on right border?
            point = IlvMapUtil.getIntersection(line, rightLine);
            // The right border label is horizontal and ends at the crossing point, keeping it
            // inside the view.
            if (point != null) {
                drawText(g, point, text, true, SwingConstants.TRAILING);
            }
            // on left border?
            point = IlvMapUtil.getIntersection(line, leftLine);
            // The left border label is horizontal and starts at the crossing point.
            if (point != null) {
                drawText(g, point, text, true, SwingConstants.LEADING);
            }
        }
        // The line is drawn after its labels, so it is painted over them. With drawLine false,
        // only the labels appear.
        if (drawLine)
            g.draw(line);
    }
    
    

    /**
     * Draws the string at the specified point.
     * @param g the graphic context.
     * @param transformer the view transformer used to draw this line.
     * @param p the position
     * @param string the string
     */
    protected void drawString(Graphics2D g,
    						  IlvTransformer transformer,
    						  IlvPoint p,
    						  String string) {
        // Labels are never drawn during a light painting or when text is hidden.
        if (isLightPainting() || !this.isTextVisible())
            return;

        // check for visibility.
        if (p == null || Float.isNaN(p.x))
            return;
        // Uses the shared scratch point. Callers must not pass tmp1 expecting it to survive this
        // call.
        tmp1.setLocation(p);
        transformer.applyFloor(tmp1);
        // Standalone strings are horizontal and centred on the point.
        drawText(g, tmp1, string, true, SwingConstants.CENTER);
    }
    
    


    /**
     * Draws the text at the specified location, in the specified
     * orientation
     * @param g the graphic context.
     * @param point the location where the text should be drawn.
     * @param text the text to draw or an AttributedCharacterIterator - 
     * to give an application more flexibility 
     * (for example, to enable bidirectional text in a generic subclass)
     * @param vertical if false the text is rotated a quarter turn
     * counterclockwise.
     * @param alignement indicates how the text is aligned relative to the 
     * specified point: for TRAILING the text ends at that point, for
     * CENTER the text is centered at that point, otherwise the text
     * starts at that point.
     * 
     *  @see SwingConstants#LEADING
     *  @see SwingConstants#CENTER
     *  @see SwingConstants#TRAILING
     */
    protected void drawText(Graphics2D g,
    						 Point2D  point,
    						 Object text,
    						 boolean vertical,
    						 int alignement) {
        if (isLightPainting() || !this.isTextVisible())
            return;
        
        if (point == null || text == null)
            return;

        // Rotation, translation and colour are applied to a copy, so the caller's graphics state
        // is not changed by the label.
        Graphics2D gr = (Graphics2D)g.create();
        AffineTransform printTransform =
            (AffineTransform)
                gr.getRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM);
        
        final TextLayout layout;
        int horizontalMargin = 2 ;
        
        // A caller-supplied attributed text is laid out as given, with its own font and direction
        // attributes; the grid font is not applied to it.
        if (text instanceof AttributedCharacterIterator)
            layout = new TextLayout((AttributedCharacterIterator) text, FRC) ; 
        else {
            String s = text.toString();
            // An empty label draws nothing.
            if (s == null || s.length() == 0) {
                gr.dispose();
                return;
            }
            // Only with advanced bidi on is the run direction forced from the base text direction;
            // otherwise the default layout direction applies.
            if (!IlvBidiUtil.isAdvancedBidiOn())
                layout = new TextLayout(s, getTextFont(), FRC);
            else {
                AttributedString as = new AttributedString(s);
                as.addAttribute(TextAttribute.RUN_DIRECTION,
                                isTextRTL(s) ? TextAttribute.RUN_DIRECTION_RTL :
                                TextAttribute.RUN_DIRECTION_LTR);
                as.addAttribute(TextAttribute.FONT, getTextFont());

                layout = new TextLayout(as.getIterator(), FRC);
            }
        }

        // Moves the origin to the anchor point so that the rotation below turns the label about
        // that point.
        gr.translate(point.getX(), point.getY());
        if (!vertical) {
            gr.rotate(-Math.PI / 2);
        }
        // Worked example: with an advance of 40 and the margin of 2, a TRAILING label is shifted
        // by (-42, -2). It ends 2 pixels before the point, with its baseline 2 pixels above it.
        if (alignement==SwingConstants.TRAILING) {
            gr.translate(-layout.getAdvance() - horizontalMargin, -horizontalMargin);
        } else if (alignement==SwingConstants.CENTER){
        	// A CENTER label is shifted back by half its advance, e.g. 20 for an advance of 40,
        	// and up by the margin.
        	gr.translate(-layout.getAdvance() / 2, -horizontalMargin);
        } else {
        	gr.translate(horizontalMargin, -horizontalMargin);
        }
        if (printTransform != null) {
            // Divides out the printing scale so labels keep their screen size on paper. A print
            // scale of 4 draws the text at a quarter scale.
            gr.scale(1 / printTransform.getScaleX(), 1 / printTransform.getScaleY());
        }
        // The outline colour is drawn one pixel down and right first, then the text on top, giving
        // a shadow edge against the grid.
        gr.setColor(getTextOutlineColor());
        layout.draw(gr, 1, 1);
        gr.setColor(getTextColor());
        layout.draw(gr, 0, 0);
        // Reverses the alignment shift, rotation and anchor translation in the opposite order to
        // which they were applied.
        if (alignement==SwingConstants.TRAILING) {
            gr.translate(layout.getAdvance() + horizontalMargin, horizontalMargin);
        } else if (alignement==SwingConstants.CENTER){
        	gr.translate(layout.getAdvance() / 2, horizontalMargin);
        } else {
        	gr.translate(-horizontalMargin, horizontalMargin);
        }
        if (!vertical) {
            gr.rotate(Math.PI / 2);
        }
        gr.translate(-point.getX(), -point.getY());
        gr.dispose();
    } 

    /**
     * Returns the current coordinate transformation.
     * @return The current coordinate transformation.
     */
    protected IlvCoordinateTransformation getCoordinateTransformation() {
        return coordinateTransformation;
    }

    /**
     * Returns the current inverse coordinate transformation.
     * @return The current inverse coordinate transformation.
     */
    protected IlvCoordinateTransformation
        getInverseCoordinateTransformation() {
        return inverseCoordinateTransformation;
    }

    /**
     * Returns the current view scale.
     * @return the current view scale.
     */
    protected double getViewScale() {
        return viewScale;
    }

    /**
     * Returns the view transformer.
     * @return the view transformer.
     */
    protected IlvTransformer getViewTransformer() {
        return viewTransformer;
    }


    /**
     * Indicates if the grid is drawn
     * when the manager prefers light graphic painting.
     * @return true if the grid is drawn.
     */
    protected boolean isLightPainting() {
        return lightPainting;
    }

    /**
     * Computes the transforms between the main geographic coordinate
     * system and the given target manager geographic coordinate system.
     * @param manager the manager to use for the coordinate system
     * specification.
     */
    protected void updateTransforms(IlvManager manager) {
        // manager coordinate system to geographic transform
        coordinateTransformation =
            IlvCoordinateTransformation.
                CreateTransformation(
                                IlvCoordinateSystemProperty.
                                    GetCoordinateSystem(manager),
                                IlvGeographicCoordinateSystem.KERNEL
                                );

        // The inverse is derived from the forward transformation, so both directions always use
        // the same manager coordinate system.
        inverseCoordinateTransformation =
            coordinateTransformation.getInverse();
    }

    /**
     * Creates a new abstract grid.
     */
    public IlvAbstractBaseGrid() {
        super();
    }

    /**
     * Creates a grid by reading its contents from an input stream.
     * @param input The stream to read the grid from.
     */
    public IlvAbstractBaseGrid(IlvInputStream input) {

        // Each entry is read on its own. A missing or unreadable entry keeps its field default, so
        // older streams still load.
        try {
            autoScaled = input.readBoolean("autoScaled");
        } catch (IlvReadFileException ex) {
        }
        try {
            gridColor = input.readColor("gridColor");
        } catch (IlvReadFileException ex) {
        }
        try {
            smoothness = input.readInt("smoothness");
        } catch (IlvReadFileException ex) {
        }
        try {
            step = input.readDouble("step");
        } catch (IlvReadFileException ex) {
        }
        try {
            textColor = input.readColor("textColor");
        } catch (IlvReadFileException ex) {
        }
        try {
            textFont = input.readFont("textFont");
        } catch (IlvReadFileException ex) {
        }
        try {
            textOutlineColor = input.readColor("textOutlineColor");
        } catch (IlvReadFileException ex) {
        }
        try {
            baseTextDirection = input.readInt("baseTextDirection");
        } catch (IlvReadFileException ex) {
        }
    }

    /**
     * Writes the contents of this grid to an output stream.
     * @param out The stream to write the grid to.
     * @throws java.io.IOException A write exception occurred.
     */
    @Override
    public void write(IlvOutputStream out) throws java.io.IOException {
        // Keys must match the names read by the stream constructor; a renamed key would be read
        // back as its default.
        out.write("autoScaled", autoScaled);
        out.write("gridColor", gridColor);
        out.write("smoothness", smoothness);
        out.write("step", step);
        out.write("textColor", textColor);
        out.write("textFont", textFont);
        out.write("textOutlineColor", textOutlineColor);
        out.write("baseTextDirection", baseTextDirection);
    }

    
    /**
     * Indicates if the grid text have to be rendered
     * @return true if the grid text is rendered
     */
	public boolean isTextVisible() {
		return textVisible;
	}
	
	/**
	 * Sets if the grid text have to be rendered
	 * @param textVisible
	 */
	public void setTextVisible(boolean textVisible) {
		this.textVisible = textVisible;
	}

	/**
	 * Indicates if the grid text have to be rendered
	 */
	private boolean textVisible = true;

}
