package ilog.views.maps;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.IlvUtil;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeocentricCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.maps.srs.coordtrans.IlvMathTransform;
import ilog.views.util.IlvResourceUtil;
import ilog.views.util.java2d.IlvLinearGradientPaint;
import ilog.views.util.java2d.IlvPattern;
import ilog.views.util.java2d.IlvRadialGradientPaint;
import ilog.views.util.java2d.IlvTexture;
import ilog.views.util.swing.IlvSwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.HeadlessException;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Random;
import java.util.ResourceBundle;

/**
 * This class defines a set of utility methods used internally by Ilog Maps.
 */
public class IlvMapUtil {

    /**
     * The five suffixes tag the kind of Paint saved under the caller's name prefix. writePaint and
     * readPaint must use the same set, or saved paints cannot be read back.
     */
    private static final String TEXTURE_SUFFIX = "_texture";

    private static final String PATTERN_SUFFIX = "_pattern";

    private static final String GRADIENT_SUFFIX = "_gradient";

    private static final String PERSISTENT_PAINT_SUFFIX = "_ppaint";

    private static final String COLOR_SUFFIX = "_color";

    private static String bundleBaseName = "messages";
    /**
     * The cache is keyed by package prefix, not by locale. The bundle loaded for the first locale
     * asked for a package is reused for every later locale. A failed load caches nothing, so the
     * next call loads again.
     */
    private static Hashtable bundleCache = new Hashtable();

    /**
     * Computes the bounds of a rectangular array of coordinates defined by two
     * points (minX, minY) and (maxX, maxY), transformed by the specified
     * transformation.
     */
    public static IlvRect computeTransformedBounds(IlvMathTransform transform,
                                                   double minX, double minY,
                                                   double maxX, double maxY)
    {
        return computeTransformedBounds(transform, minX, minY,
                                        maxX, maxY, false, DEFAULT_INTERVALS);
    }

    /**
     * Computes the bounds of a rectangular array of coordinates defined by two
     * points (minX, minY) and (maxX, maxY), transformed by the specified
     * transformation, computing the bounds on the specified number of
     * intervals.
     */
    public static IlvRect
        computeTransformedBounds(IlvMathTransform transform,
                                 double minX, double minY, double maxX, double maxY,
                                 boolean allPoints,
                                 int intervals)
    {
        IlvRect result = new IlvRect(0, 0, 0, 0);
        double w, h;
        IlvCoordinate point;

        // The two swaps let callers give the corners in either order.
        if (maxX < minX){
            double temp = minX;
            minX = maxX;
            maxX = temp;
        }

        if (maxY < minY){
            double temp = minY;
            minY = maxY;
            maxY = temp;
        }

        // This samples an intervals-by-intervals grid. Unless allPoints is set, only points on the
        // outer border are used. intervals must be at least 2 for the samples to reach the max
        // corner. A value of 0 or less returns the empty rect.
        for (double i = 0; i < intervals; i++){
            for (double j = 0; j < intervals; j++){
                if (allPoints ||
                    i == 0 || i == intervals - 1 ||
                    j == 0 || j == intervals - 1)
                {
                    // This is the spacing between samples. With minX 0, maxX 10 and 3 intervals, w
                    // is 5 and x takes 0, 5 and 10.
                    w = (double)(maxX - minX)/(double)(intervals -1 );
                    h = (double)(maxY - minY)/(double)(intervals -1 );

                    point = new IlvCoordinate(minX + i*w, minY + j*h);
                    // A point the transformation rejects is skipped instead of failing the whole
                    // computation. A null transform uses the grid points unchanged. If no point
                    // succeeds, the zero rect is returned.
                    try{
                        if (transform != null)
                            transform.transform(point, point);
                        // An all-zero rect means no point has been added yet. The first point sets
                        // the corner and later points grow the rect. Y is negated on both paths.
                        if ((result.x == 0) && (result.y == 0) &&
                            (result.width == 0) && (result.height == 0)){
                            result.x = (float)point.x;
                            result.y = (float)-point.y;
                        }else{
                            result.add(point.x, -point.y);
                        }
                    }catch(Exception e){
                    }

                }
            }
        }

        return result;
    }

    /**
     * Returns the current view scale in meters, based on the screen resolution
     * and the linear unit in which the Manager's world coordinate system is
     * defined.
     */
    public static double computeViewScale(IlvManagerView view){
        // A null view, or a zero width below, gives 0 instead of a division by zero.
        if (view == null)
            return 0;
        IlvLinearUnit linearUnit = null;
        // Geographic systems convert through their equivalent linear unit, and geocentric and
        // projected ones use the unit of axis 0. With any other system, or none, the value stays
        // in manager units.
        IlvCoordinateSystem coordinateSystem =
            IlvCoordinateSystemProperty.GetCoordinateSystem(view.getManager());
        if (coordinateSystem != null){
            if (coordinateSystem instanceof IlvGeographicCoordinateSystem){
                linearUnit = ((IlvGeographicCoordinateSystem)coordinateSystem)
                    .equivalentLinearUnit();
            }
            else if ((coordinateSystem instanceof IlvGeocentricCoordinateSystem) ||
                     (coordinateSystem instanceof IlvProjectedCoordinateSystem)){
                linearUnit =
                    (IlvLinearUnit)coordinateSystem.getUnit(0);
            }
        }
        IlvTransformer transformer = view.getTransformer();
        Dimension size = view.getSize();

        if (size.width == 0)
            return 0;

        // The two ends of the top pixel row are inverse-transformed to get the world distance
        // covered by one pixel.
        Point2D.Double c1 = new Point2D.Double(0, 0);
        Point2D.Double c2 = new Point2D.Double(size.width, 0);
        inverseTransformPoint(transformer, c1);
        inverseTransformPoint(transformer, c2);
        double result = c1.distance(c2) / size.width;
        if (linearUnit != null)
            result = linearUnit.toMeters(result);
        // 39.37... is inches per meter and the screen resolution is pixels per inch, so meters per
        // pixel becomes a unitless scale. Example: 10 m per pixel at 96 dpi gives 10 × 96 × 39.37
        // ≈ 37795.
        return 39.3700787401574803 * getScreenResolution2()* result;
    }

    // Set once the toolkit has reported a headless environment.
    private static boolean headlessMode = false;

    /**
     * After the first HeadlessException the toolkit is never asked again, and every later call
     * returns the headless resolution directly.
     */
    private static int getScreenResolution2(){
        if (headlessMode)
            return IlvUtil.GetHeadlessScreenResolution();
        try{
            return Toolkit.getDefaultToolkit().getScreenResolution();
        }catch(HeadlessException e){
            headlessMode = true;
            return IlvUtil.GetHeadlessScreenResolution();
        }
    }

    // Applies the inverse of the transformer to the point, in place.
    // Returns false if the transformer cannot be inverted.
    static boolean inverseTransformPoint(IlvTransformer transformer,
                                         Point2D.Double point)
    {
        // The negated comparison also rejects a NaN determinant. When false is returned, the point
        // is left unchanged.
        if (transformer.isIdentity())
            return true;
        else if (!(Math.abs(transformer.getDeterminant())  > Double.MIN_VALUE))
            return false;
        else {
            if (transformer.isTranslation()) {
                point.x -= transformer.getx0();
                point.y -= transformer.gety0();
            }
            else if (transformer.isScale()) {
                point.x = (point.x - transformer.getx0())/transformer.getx11();
                point.y = (point.y - transformer.gety0())/transformer.getx22();
            }
            else {
                // x and y are copied first because point.x is overwritten before point.y is
                // computed from the original values. After removing the translation, the two lines
                // solve the 2x2 linear part by Cramer's rule.
                double x = point.x, y = point.y;
                point.x = ((x - transformer.getx0())*transformer.getx22() -
                           (y - transformer.gety0())*transformer.getx12())/
                    transformer.getDeterminant();
                point.y = -((x - transformer.getx0())*transformer.getx21() -
                            (y - transformer.gety0())*transformer.getx11())/
                    transformer.getDeterminant();
            }
        }
        return true;
    }


    /**
     * Forces garbage collection, and logs the free memory.
     */
    public static final void freeMemoryNow(String logMessage){
        Runtime runtime = Runtime.getRuntime();
        // Finalization and collection run twice so that objects released by finalizers in the
        // first pass can be reclaimed in the second. Both calls are only requests to the JVM.
        runtime.runFinalization();
        runtime.gc();
        runtime.runFinalization();
        runtime.gc();
        if (logMessage != null){
            // All figures are in KB. The first is the current heap size, the second the free part,
            // and the last the part in use.
            System.out.println("**** " + logMessage
                               + " Memory used " + runtime.totalMemory()/1024
                               + "KB, free:" + runtime.freeMemory()/1024
                               + " Total: " + (runtime.totalMemory() - runtime.freeMemory())/1024);
        }
    }

    /**
     * Computes the intersection point of two lines, if any.
     */
    public static Point2D.Double getIntersection(Line2D line1, Line2D line2){
        double x1 = line1.getX1();
        double y1 = line1.getY1();
        double x2 = line1.getX2();
        double y2 = line1.getY2();

        double x3 = line2.getX1();
        double y3 = line2.getY1();
        double x4 = line2.getX2();
        double y4 = line2.getY2();


        // Line2D.linesIntersect tests segments, not infinite lines, so segments that would only
        // meet when extended give null.
        if (Line2D.linesIntersect(x1, y1, x2, y2, x3, y3, x4, y4)){
            Point2D.Double p = new Point2D.Double(x2 - x1, y2 - y1);
            Point2D.Double q = new Point2D.Double(x4 - x3, y4 - y3);

            // This solves line1 start + t·p = line2 start + u·q for t by crossing both sides with
            // q. Example: (0,0)-(2,2) and (0,2)-(2,0) give t = -4 / -8 = 0.5, so the point is
            // (1,1).
            double t = crossProduct(q, new Point2D.Double(x1 - x3, y1 - y3))/
                crossProduct(p, q);

            return new Point2D.Double(x1 + t*p.x, y1 + t*p.y);
        }
        return null;
    }
     

    /**
     * Returns a localized version of the specified string for the default
     * locale.
     * @param fromClass the origin class
     * @param string the string message to localize.
     */
    public static String getString(Class fromClass, String string){
        return getString(fromClass, string, IlvSwingUtil.getDefaultLocale());
    }
    
    /**
     * Returns a localized version of the specified string.
     * @param fromClass the origin class
     * @param string the string message to localize.
     * @param locale the locale to use
     */
    
    public static String getString(Class fromClass, String string, Locale locale){
        // The bundle name is the package name, a dot, then "messages", e.g.
        // "ilog.views.maps.messages". A null class looks up plain "messages" with this class's
        // loader.
        String packageName = "";

        if (fromClass != null && fromClass.getPackage() != null){
            packageName = fromClass.getPackage().getName() + ".";
        }
        String        qualifiedBundleName = packageName + bundleBaseName;
        ResourceBundle bundle = (ResourceBundle)bundleCache.get(packageName);
        if (bundle == null){
            try{
                if (fromClass == null){
                    bundle = 
                      IlvResourceUtil.getBundle(qualifiedBundleName, 
                                                locale,
                                                IlvMapUtil.class.getClassLoader());
                }else{
                    bundle = 
                      IlvResourceUtil.getBundle(qualifiedBundleName, 
                                                locale,
                                                fromClass.getClassLoader());
                }
                bundleCache.put(packageName, bundle);
            }
            catch(MissingResourceException e){
                e.printStackTrace();
            }
        }
        // A missing bundle or key yields the key itself.
        return lookupString(bundle, string);
    }

    private static String lookupString(ResourceBundle bundle, String string){
        if (bundle == null)
            return string;
        try{
            return bundle.getString(string);
        }catch(MissingResourceException e){
            return string;
        }
    }

    // Compute the signed area of the parallelogram based on a and b
    private static double crossProduct(Point2D   a, Point2D b) {
        return a.getX() * b.getY() - a.getY() * b.getX();
    }

    private IlvMapUtil(){
    }
    
    /**
     * Splits a rectangle in a set of proportional sub rectangles.
     * @param rect the rectangle to split
     * @param intervals the number of intervals on x and y axis
     */
    
    public static IlvRect[] splitRectangle(final IlvRect rect, final int intervals){
        // A count of 0 or less returns null, not an empty array.
        if(intervals<=0){
            return null;
        }
        IlvRect[] result = new IlvRect[intervals*intervals];
        final double subRectangleWidth = rect.width/intervals;
        final double subRectangleHeight = rect.height/intervals;
            
        int index = 0;
        // Sub-rectangles are ordered column by column, so index is x*intervals + y. Splitting
        // (0,0,10,10) into 2 gives origins (0,0), (0,5), (5,0), (5,5), each 5 by 5.
        for(int x =0; x<intervals; x++){
              for(int y =0; y<intervals; y++){
                result[index] = new IlvRect((float)(rect.x+x*subRectangleWidth),
                                             (float)(rect.y+y*subRectangleHeight),
                                             (float) subRectangleWidth, 
                                             (float) subRectangleHeight);
                index++;
              }
        }
      
        return result;
    }
    
    /**
     * Transforms a point, flipping the y axis before and after the
     * coordinate transformation.
     */
    public static IlvPoint transform(IlvPoint point, IlvCoordinateTransformation coordTrans) throws IlvCoordinateTransformationException{
        // The transformation works on a copy, so the argument point is never modified.
        IlvCoordinate coord = new IlvCoordinate(point.x, point.y);
        coord.y = -coord.y;
        coordTrans.transform(coord, coord);
        coord.y = -coord.y;
        return new IlvPoint((float)coord.x, (float)coord.y);
    }

    public static IlvRect transform(IlvRect rect, IlvCoordinateTransformation coordTrans) throws IlvCoordinateTransformationException{

        // Only the four corners are transformed, so edges that the transformation bends can reach
        // beyond the returned bounds. A failing corner throws out of the method.
        final IlvCoordinate topLeft = new IlvCoordinate(rect.x, rect.y);
        topLeft.y = -topLeft.y;
        coordTrans.transform(topLeft, topLeft);
        topLeft.y = -topLeft.y;

        final IlvCoordinate topRight = new IlvCoordinate(rect.x+rect.width, rect.y);
        topRight.y = -topRight.y;
        coordTrans.transform(topRight, topRight);
        topRight.y = -topRight.y;

        final IlvCoordinate downRight = new IlvCoordinate(rect.x+rect.width, rect.y+rect.height);
        downRight.y = -downRight.y;
        coordTrans.transform(downRight, downRight);
        downRight.y = -downRight.y;

        final IlvCoordinate downLeft = new IlvCoordinate(rect.x, rect.y+rect.height);
        downLeft.y = -downLeft.y;
        coordTrans.transform(downLeft, downLeft);
        downLeft.y = -downLeft.y;

        double minX = Math.min(Math.min(Math.min(topLeft.x, topRight.x), downRight.x),
                               downLeft.x);
        double minY = Math.min(Math.min(Math.min(topLeft.y, topRight.y), downRight.y),
                               downLeft.y);
        double maxX = Math.max(Math.max(Math.max(topLeft.x, topRight.x), downRight.x),
                               downLeft.x);
        double maxY = Math.max(Math.max(Math.max(topLeft.y, topRight.y), downRight.y),
                               downLeft.y);

        return new IlvRect((float)minX, (float)minY,
                           (float)(maxX-minX), (float)(maxY-minY));
    }

    /**
     * Computes the latitude/longitude bounds of a rectangle transformed by the
     * specified transformation, retrying with more sample points when needed.
     */
    public static IlvRect computeLatLonBounds(IlvMathTransform transform, IlvRect rect){
        IlvRect latLonBounds = new IlvRect(0, 0, 0, 0);
        boolean ok = false;
        // This tries the 2x2 corner grid, then the border of the default grid, then every default
        // grid point, stopping at the first attempt that reports success. Each attempt clears
        // latLonBounds, so only the last attempt's bounds are returned.
        ok = addLatLonBounds(latLonBounds, transform, rect, false, 2);
        if (!ok){
            ok = addLatLonBounds(latLonBounds, transform, rect, false, DEFAULT_INTERVALS);
        }
        if (!ok)
            ok = addLatLonBounds(latLonBounds, transform, rect, true, DEFAULT_INTERVALS);
        return latLonBounds;
    }

    /**
     * Default number of intervals to enlarge a rectangle in computeTransformedBounds
     * or
     * addLatLonBounds
     */
    public static int DEFAULT_INTERVALS = 3;

    /**
     * Computes into <code>latLonBounds</code> the latitude/longitude bounds of
     * the rectangle transformed by the specified transformation, clamping the
     * results to the valid longitude and latitude ranges.
     */
    public static boolean addLatLonBounds(IlvRect latLonBounds,
                                          IlvMathTransform transform,
                                          IlvRect p,
                                          boolean all,
                                          int intervals)
    {
        // The rect is cleared up front so values from an earlier use of the same rect never mix
        // into this result.
        latLonBounds.setFrame(0, 0, 0, 0);
        IlvCoordinate point;

        boolean ok = true;
        double x, y;
        boolean foundMinLat;
        boolean foundMaxLat;
        boolean foundMinLon;
        boolean foundMaxLon;
        boolean found = false;
        boolean added = false;
        foundMinLat = foundMaxLat = foundMinLon = foundMaxLon = false;

        for (double i = 0; i < intervals; i++){
            for (double j = 0; j < intervals; j++){
                if (all ||
                    i == 0 || i == intervals - 1 ||
                    j == 0 || j == intervals - 1)
                {

                    x = p.getX() + i * (p.getWidth() / (intervals - 1));
                    y = p.getY() + j * (p.getHeight() / (intervals - 1));
                    // Y is negated before transforming and is not flipped back, so latLonBounds
                    // keeps the transformation's own y direction.
                    point = new IlvCoordinate(x, -y);

                    try{
                        if (transform != null)
                            transform.transform(point, point);

                        // Clamping keeps longitude in [-π, π] and latitude in [-π/2, π/2], in
                        // radians.
                        if (point.x < -Math.PI)
                            point.x = -Math.PI;
                        if (point.x > Math.PI)
                            point.x =  Math.PI;
                        if (point.y < -Math.PI/2.)
                            point.y = -Math.PI/2.;
                        if (point.y > Math.PI/2.)
                            point.y = Math.PI/2.;

                        if ((latLonBounds.x == 0) && (latLonBounds.y == 0) &&
                            (latLonBounds.width == 0) && (latLonBounds.height == 0)){
                            latLonBounds.x = (float)point.x;
                            latLonBounds.y = (float)point.y;
                        }else{
                            latLonBounds.add(point.x, point.y);
                        }

                        // These flags record each border row and column that produced at least one
                        // point; j runs along y and i along x.
                        if (j == 0)
                            foundMinLat = true;
                        if (j == intervals - 1)
                            foundMaxLat = true;

                        if (i == 0)
                            foundMinLon = true;
                        if (i == intervals - 1)
                            foundMaxLon = true;

                        added = true;

                    }catch(Exception e){
                        if (((i == 0) || (i == (intervals - 1))) &&
                            ((j == 0) || (j == (intervals - 1)))){
                            ok = false;
                        }
                    }
                }
            }
        }

        // With all set, any transformed point counts as success. Otherwise all four borders must
        // have contributed.
        if (all){
            return added;
        }

        // For a 2x2 grid the result is ok, not the border flags.
        if (intervals == 2)
            return ok;
        found = foundMinLat && foundMaxLat &&
                foundMinLon && foundMaxLon;
        return found;
    }

    /**
     * Writes a <code>Paint</code> to a file with the specified name prefix.
     * @param out   the file output stream.
     * @param paint the Paint to save
     * @param name  the name prefix used to write the object to the file.
     * @see #readPaint(IlvInputStream, String)
     */
    public static void writePaint(IlvOutputStream out,
                                  Paint paint,
                                  String name)
        throws IOException
    {
        // Gradient paints are first converted to the ilog.views.java2d classes, and the converted
        // object goes through the checks below.
        if (paint instanceof IlvLinearGradientPaint)
            paint = toJavaLinearGradientPaint((IlvLinearGradientPaint)paint);
        if (paint instanceof IlvRadialGradientPaint)
            paint = toJavaRadialGradientPaint((IlvRadialGradientPaint)paint);
        // Order matters: a paint matching several types is written under the first matching
        // suffix. A null paint matches nothing and raises IllegalArgumentException.
        if (paint instanceof Color){
            out.write(name + COLOR_SUFFIX, (Color)paint);
        } else if (paint instanceof IlvPersistentObject){
            out.write(name + PERSISTENT_PAINT_SUFFIX,
                      (IlvPersistentObject)paint);
        } else if (paint instanceof GradientPaint){
            out.write(name + GRADIENT_SUFFIX, (GradientPaint)paint);
        } else if (paint instanceof IlvPattern){
            out.write(name + PATTERN_SUFFIX, (IlvPattern)paint);
        } else if (paint instanceof IlvTexture){
            out.write(name + TEXTURE_SUFFIX, (IlvTexture)paint);
        } else {
            throw new IllegalArgumentException("Unable to save Paint " + paint);
        }
    }


    // Converts a linear gradient paint to the ilog.views.java2d linear gradient paint

    private static Paint toJavaLinearGradientPaint(IlvLinearGradientPaint paint){
        return new ilog.views.java2d.IlvLinearGradientPaint(paint.getStart(),
                                                            paint.getEnd(),
                                                            paint.getStops(),
                                                            paint.getColors(),
                                                            paint.getSpreadMethod(),
                                                            paint.getColorSpace(),
                                                            paint.getTransform(),
                                                            paint.isAdapting());
    }

    // Converts a radial gradient paint to the ilog.views.java2d radial gradient paint

    private static Paint toJavaRadialGradientPaint(IlvRadialGradientPaint paint){
        return new ilog.views.java2d.IlvRadialGradientPaint(paint.getCenter(),
                                                            paint.getRadius(),
                                                            paint.getStops(),
                                                            paint.getColors(),
                                                            paint.getFocal(),
                                                            paint.getSpreadMethod(),
                                                            paint.getColorSpace(),
                                                            paint.getTransform(),
                                                            paint.isAdapting());
    }

    /**
     * Reads a <code>Paint</code> from the specified file with the specified
     * name prefix.
     *
     * @param in   the file input stream.
     * @param name the name prefix used to read the object from the file.
     * @see #writePaint(IlvOutputStream, Paint, String)
     */
    public static Paint readPaint(IlvInputStream in,
                                  String name)
        throws IlvReadFileException
    {
        Object result = null;
        try {
            // Suffixes are tried in this order: color, gradient, pattern, texture, then persistent
            // object. Only the last lookup lets a missing field escape.
            result = in.readColor(name + COLOR_SUFFIX);
        }catch(IlvFieldNotFoundException e1) {
            try {
                result = in.readGradient(name + GRADIENT_SUFFIX);
            } catch(IlvFieldNotFoundException e2) {
                try {
                    result = in.readPattern(name + PATTERN_SUFFIX);
                } catch (IlvFieldNotFoundException e3) {
                    try {
                        result = in.readTexture(name + TEXTURE_SUFFIX);
                    } catch(IlvFieldNotFoundException e4) {
                        result = in.readPersistentObject(name + PERSISTENT_PAINT_SUFFIX);
                    }
                }
            }
        }
        // The object read must be a Paint, otherwise the cast throws ClassCastException.
        return (Paint) result;
    }

    // Exception Management

    //  Defaut behavior is to rethrow the exception.
    static private ExceptionHandler defaultExceptionHandler =
        new ExceptionHandler() {
            public void handle(Exception exception) throws Exception {
                throw exception;
            }
        };

    static private ExceptionHandler exceptionHandler =
        defaultExceptionHandler;

    /**
     * Returns the current exception handler.
     */
    static public ExceptionHandler getExceptionHandler() {
        return exceptionHandler;
    }

    /**
     * Sets the exception handler.
     */
    static public void setExceptionHandler(ExceptionHandler handler) {
        // Passing null restores the rethrowing default, so exceptionHandler is never null.
        if (handler == null)
            exceptionHandler = defaultExceptionHandler;
        else
            exceptionHandler = handler;
    }

    /**
     * Handles an exception using the current exception handler.
     */
    static public void handleException(Exception exception)
        throws Exception
    {
        // If the installed handler does not throw, the exception is dropped and this call returns
        // normally.
        getExceptionHandler().handle(exception);
    }

    /**
     * Generates a random dark color.
     */
    public static Color RandomDarkColor() {
        // darker and brighter scale the RGB components by a factor of 0.7. They start from the
        // saturation and brightness set by the last reseed.
        return RandomColor.randomHsbColor().darker();
    }

    /**
     * Generates a random light color.
     */
    public static Color RandomLightColor() {
        return RandomColor.randomHsbColor().brighter();
    }

    /**
     * Resets the random color generator to its initial state.
     */
    public static void resetRandomColorGeneration() {
        // These are the same arguments as RandomColor's static initializer, so the color sequence
        // restarts exactly as after class loading.
        RandomColor.reseed(0.5f, 0.6f, new Long(12345));
    }

/**
 * Utility class providing random colors.
 */
static class RandomColor
{

    /**
     * The generator is shared by every caller. reseed replaces it, so colors drawn afterwards
     * start a new sequence.
     */
    static Rnd generator; // Global shared generator used by the instances.

    static
    {
        RandomColor.reseed(0.5f, 0.6f, new Long(12345));
    }

    static float saturation; // Saturation of the generated colors.

    static float brightness; // Brightness of the generated colors.

    /** Returns a random RGB color. */
    static Color randomRgbColor()
    {
        // Each component is seven bits, 0 to 127, so these colors never use the upper half of the
        // 0–255 range.
        return new Color(generator.nextRed(), generator.nextGreen(), generator.nextBlue());
    }

    /** This method initialize the global random sequence and can be used to change dynamicly
    * satruatiuon and brighness parameter.
    * @param saturation The saturation of generated colors
    * @param brightness The brightness of generated colors
    * @param seed The seed of the PRNG.
    */
    static void reseed(float saturation, float brightness, Long seed)
    {
        generator = new Rnd(seed);
        RandomColor.saturation = saturation;
        RandomColor.brightness = brightness;
    }

    static long getSeed()
    {
        return generator.getSeed();
    }

    /**
     * Generate the random color.
     *
     * @return RandomColor's random color, taken from the spectrum of hue.
     */
    static Color randomHsbColor()
    {
        // Only the hue is random, a float in [0, 1). Saturation and brightness are fixed by
        // reseed.
        return Color.getHSBColor(generator.nextFloat(), saturation, brightness);
    }
}

/**
 * Utiliy class that help produce random numbers.
 */
static class Rnd extends Random
{
    private static final long serialVersionUID = 185339022566729441L;

    long seed;

    /**
     * @param seed the seed of the PRNG, or <code>null</code> to use the
     * current time.
     */
    Rnd(Long seed)
    {
        // A null seed falls back to the current time. The seed is kept in a field because Random
        // offers no getter for it.
        this.seed = (seed != null) ? seed.longValue() : System.currentTimeMillis();
        this.setSeed(this.seed);
    }

    /**
     * @return the seed of the PRNG.
     */
    long getSeed()
    {
        return seed;
    }

    /**
     * @return seven random bits.
     */
    int nextSevenBits()
    {
        // Random.next(7) yields a uniform int from 0 to 127.
        return this.next(7);
    }

    /**
     * @return a random value for red.
     */
    int nextRed()
    {
        return nextSevenBits();
    }

    /**
     * @return a random value for green.
     */
    int nextGreen()
    {
        return nextSevenBits();
    }

    /**
     * @return a random value for blue.
     */
    int nextBlue()
    {
        return nextSevenBits();
    }

}

}
