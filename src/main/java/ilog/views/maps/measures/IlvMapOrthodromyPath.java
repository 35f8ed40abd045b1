package ilog.views.maps.measures;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.IlvPolyPointsSelection;
import ilog.views.IlvSelection;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Shape;

/**
 * A geo-referenced general path defined by an orthodromy between
 * two reference points. A <code>IlvFeatureAttributeProperty</code> is attached to the path
 * containing measured distance and bearing.
 * @see ilog.views.maps.IlvFeatureAttributeProperty
 * @see ilog.views.maps.measures.IlvMakeMeasureInteractor
 *
 */
public class IlvMapOrthodromyPath extends IlvMapGeneralPath{

    private static final long serialVersionUID = -8962758350314629323L;
    /**
     * The property names are resource strings. They are used as keys both when writing and when
     * reading attributes, so every access must go through these constants.
     */
    public static final String DISTANCE_PROPERTY = IlvMapUtil.getString(IlvMapOrthodromyPath.class, "IlvMapOrthodromyPath.Distance" );
    public static final String BEARING_PROPERTY = IlvMapUtil.getString(IlvMapOrthodromyPath.class, "IlvMapOrthodromyPath.Bearing" );
    /**
     * The order matters: index 0 is the distance and index 1 is the bearing.
     * IlvMakeMeasureInteractor labels with index 0.
     */
    public static final IlvAttributeInfoProperty info =
         new IlvAttributeInfoProperty(new String[] {DISTANCE_PROPERTY, BEARING_PROPERTY},
                                       new Class[] {IlvDistanceAttribute.class, IlvAngleAttribute.class},
                                       new boolean[] {false, false});
    
    /**
     * Creates a new IlvMapOrthodromyPath from a stream.
     *
     * @param stream The input stream.
     * @see ilog.views.io.IlvInputStream
     */
    public IlvMapOrthodromyPath(IlvInputStream stream)
    throws IlvReadFileException
    {
        super(stream);
    }

    /**
     * Constructs a copy of the <code>path</code> path.
     */
    public IlvMapOrthodromyPath(IlvMapOrthodromyPath path) {
        super(path);
        // The style is not set by the superclass copy, so it is carried over here.
        this.setStyle(path.getStyle());
    }

    /**
     * Constructs an orthodromic path from a Java shape.
     * @param shape the Shape to define the path.
     * @param attInfo the attribute property attached to the path.
     */
    public IlvMapOrthodromyPath(Shape shape, IlvAttributeProperty attInfo) {
        super(shape);
        setNamedProperty(attInfo);
    }
   
    /**
     * Applies a <code>IlvTransformer</code> to an orthodromy path.
     *
     * @param transformer the <code>IlvTransformer</code> applied on the orthodromy path.
     */
    @Override
    public void applyTransform(IlvTransformer transformer) {
        // The superclass only transforms the sampled points. The curve is then rebuilt from the
        // two transformed end points, and distance and bearing are refreshed, so it stays an
        // orthodromy.
        super.applyTransform(transformer);
        IlvPoint p1 = getPointAt(0, null);
        IlvPoint p2 = getPointAt(1, null);
        updatePath(p1, p2);
        relabel();
    }

    /**
     * Creates a copy of the <code>IlvMapOrthodromyPath</code> graphic object.
     */
    @Override
    public IlvGraphic copy() {
        return new IlvMapOrthodromyPath(this);
    }

    /**
     * Tests if it includes the point insertion and deletion capability.
     * @return <code>false</code> because the point insertion capability is not supported.
     */
    public boolean allowsPointInsertion() {
        return false;
    }

    /** 
     * Returns the number of points defining the path.
     * @return 2 because an orthodromy path is defined by 2 points.
     */
    @Override
    public int getPointsCardinal() {
        // Only the two end points are exposed, even though the shape holds many sample points.
        return 2;
    }

    /**
     * Returns one of the two end points of the path.
     *
     * @param i The index of the point: 0 for the first point, any other
     * value for the last point of the path.
     * @param t The transformer applied to the point.
     */
    @Override
    public IlvPoint getPointAt(int i, IlvTransformer t) {
        // Any index other than 0 maps to the last sample. For example, with 50 samples, index 1
        // reads super index 49.
        if(i==0)
            return super.getPointAt(0,t);
        else
            return super.getPointAt(super.getPointsCardinal()-1,t);
    }

    /**
     * Moves a point on the object, then recomputes the orthodromy between
     * the two end points and updates the labels.
     *
     * @param pointIndex The index of the point.
     * @param x The new X coordinate of the point.
     * @param y The new Y coordinate of the point.
     * @param t The transformer used.
     */
    @Override
    public void movePoint(int pointIndex, float x, float y, IlvTransformer t)
    {
        // Both ends are read before the move. Only the moved one is replaced.
        IlvPoint p1 =  getPointAt(0,null);
        IlvPoint p2 = getPointAt(1,null);
        IlvPoint np = new IlvPoint(x,y);
        // The new point (view coordinates) is mapped through the inverse of the view transformer
        // and of the path's own transformer, so it is in the same space as getPointAt(..., null).
        if (t != null)
            t.inverse(np);
        getTransformer().inverse(np);
        if(pointIndex==0)
            p1 = np;
        else
            if(pointIndex == 1)
                p2=np;
        // The superclass move is followed by updatePath, which replaces the whole shape with a
        // freshly computed one.
        super.movePoint(pointIndex, x, y, t);
        updatePath(p1,p2);
        relabel();
    }

    void relabel(){
        // relabel assumes the top-level bag is an IlvManager. A null labeler is skipped.
        IlvMapLabeler mapLabeler = IlvMapLabelerProperty.GetMapLabeler((IlvManager)getTopLevelGraphicBag());
        if(mapLabeler != null){
            mapLabeler.performLabeling();
        }
    }

    void updatePath(IlvPoint p1, IlvPoint p2) {
        IlvAttributeProperty atP  = (IlvAttributeProperty) getNamedProperty("__IlvAttributeProperty");
        IlvManager manager = (IlvManager)getGraphicBag();
        // Before the path is in a manager, the coordinate system comes from the manager stored in
        // the distance attribute.
        if (manager == null) {
            Object value = atP.getValue(DISTANCE_PROPERTY);
                if (value instanceof IlvDistanceAttribute) {
                    manager = ((IlvDistanceAttribute)value).getManager();
                }
            }
        IlvGeodeticPathComputation comp =
            new IlvGeodeticPathComputation(IlvCoordinateSystemProperty.GetCoordinateSystem(manager));
        // The same step distance is used in createMapOrthodromyPath and
        // copy(IlvCoordinateTransformation). Keep the three values the same so rebuilt paths
        // match.
        comp.setStepDistance(10000.0);
        IlvGeodeticPathComputation.PointVector computedPath =
            comp.computePath(p1, p2, true);
        // fillProperties reads the distance and bearing that computePath has just produced, so it
        // must come after it.
        fillProperties(comp, atP);
        setShape(computedPath.makeShape());
    }
    /**
     * Creates a <tt>IlvMapOrthodromyPath</tt> from 2 points and
     * adds the computed distance and bearing as properties.
     * @param p1 the first point of the orthodromic path to be created
     * @param p2 the second point of the orthodromic path to be created
     * @param manager the <code>IlvManager</code> displaying the created orthodromic path
     */
    public static IlvMapOrthodromyPath createMapOrthodromyPath(IlvManager manager, IlvPoint p1, IlvPoint p2){ 
        // NaN values are placeholders until fillProperties runs. The manager stored in the
        // distance attribute is what fillProperties and updatePath reuse.
        IlvFeatureAttributeProperty atP = new IlvFeatureAttributeProperty(info,
              new IlvFeatureAttribute[]{
                  new IlvDistanceAttribute(manager,Double.NaN),
                  new IlvAngleAttribute(manager,Double.NaN),
              });
        IlvGeodeticPathComputation comp =
            new IlvGeodeticPathComputation(IlvCoordinateSystemProperty.GetCoordinateSystem(manager));
        comp.setStepDistance(10000.0);
        IlvGeodeticPathComputation.PointVector computedPath =
            comp.computePath(p1, p2, true);
        fillProperties(comp, atP);
        return new IlvMapOrthodromyPath(computedPath.makeShape(), atP);
    }

    @Override
    public IlvGraphic copy(IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException
    {
        // Only the shape is rebuilt in the target coordinate system, from the two copied end
        // points.
        IlvMapOrthodromyPath g = (IlvMapOrthodromyPath) super.copy(transformation);
        // update the shape according to the coordinate transformation
        IlvGeodeticPathComputation comp =
            new IlvGeodeticPathComputation(transformation.getTargetCS());
        comp.setStepDistance(10000.0);
        IlvPoint p1 =  g.getPointAt(0,null);
        IlvPoint p2 = g.getPointAt(1,null);
        IlvGeodeticPathComputation.PointVector pp = comp.computePath(p1, p2, true);
        g.setShape(pp.makeShape());
        return g;
    }

    /**
     * The selections are IlvPolyPointsSelection objects as it is possible to
     * select individual points of the polys and drag them.
     *
     * @return A selection for the orthodromy path.
     */
    public IlvSelection makeSelection() {
        return new IlvPolyPointsSelection(this);
    }
    
    /**
     * This reads the results of the last computePath. A null att does nothing. The manager is
     * taken from the current distance value, and it is null if that value is not an
     * IlvDistanceAttribute.
     */
    public static void fillProperties(IlvGeodeticPathComputation comp, IlvAttributeProperty att){
        IlvManager m = null;
        if(att != null) {
            Object value = att.getValue(DISTANCE_PROPERTY);
            if (value instanceof IlvDistanceAttribute) {
                m = ((IlvDistanceAttribute)value).getManager();
            }
            att.setValue(DISTANCE_PROPERTY,
                         new IlvDistanceAttribute(m, comp.getDistance()));
            att.setValue(BEARING_PROPERTY,
                         new IlvAngleAttribute(m, comp.getBearing()));
        }
    }
}
