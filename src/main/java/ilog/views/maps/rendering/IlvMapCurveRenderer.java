/*
 * Builds map graphics from curve coordinates, either as plain polylines or as paths computed by a
 * geodetic path computation when the instance flag is on. getCurveParser hands out one cached
 * CurveParser per renderer, rebinding it to the current coordinate transformation on every call.
 * CurveParser.createGraphic then asks getGeodeticPathComputation whether to take the geodetic
 * branch, which may yield several polylines gathered in a set from createGraphicSet. The static
 * interpolation flag is shared by every renderer and is read on each geodetic call, while the
 * geodetic flag is saved to and restored from a stream.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.io.IOException;

/**
 * this renderer class is used to render curve representations as graphic
 * objects, optionally using geodetic path computation.
 */
public class IlvMapCurveRenderer extends IlvDefaultCurveRenderer {

    /**
     * Stream field name for the geodetic flag; write stores it and the stream constructor reads it
     * back under the same key.
     */
    private static final String geodeticComputationKey = "geodeticComputation";
    /**
     * Created on the first getCurveParser call and reused afterwards, so its state is reset on
     * each later call rather than rebuilt.
     */
    private IlvMapCurveParser curveParser;
    private boolean geodeticComputation;

    /**
     * Static, so setting it affects every renderer, including those already built; it is passed to
     * computeOpenPath on each geodetic createGraphic call.
     */
    private static boolean geodeticInterpolationRendering = false;

    public static void setGeodeticInterpolationRendering(
        boolean geodeticInterpolationRendering) {
        IlvMapCurveRenderer.geodeticInterpolationRendering = geodeticInterpolationRendering;
    }
    
    /**
     * Construct an IlvMapCurveRenderer from an IlvInputStream
     * @param stream the stream
     */
    public IlvMapCurveRenderer(IlvInputStream stream)
        throws IlvReadFileException
    {
        // The superclass reads its own fields first, so they come before the geodetic flag in the
        // stream.
        super(stream);
        try
        {
        	// If the field is absent, the exception is ignored and the flag keeps its default of
        	// false.
        	geodeticComputation = stream.readBoolean(geodeticComputationKey);
        }
        catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // Only a true flag is written; on reading, the missing field falls back to false, so both
        // cases round-trip.
        if(geodeticComputation)
        	stream.write(geodeticComputationKey, geodeticComputation);
    }
    
    /**
     * Package-private accessor that the inner CurveParser reads each time it decides whether a
     * geodetic computation is needed.
     */
    boolean isGeodeticComputation()
    {
    	return geodeticComputation;
    }
    
    /**
     * specify whether geodetic computation is used to create the paths.
     * @param geodeticComputation whether geodetic computation is used to create to path.
     */
    public IlvMapCurveRenderer(boolean geodeticComputation) {
    	this.geodeticComputation = geodeticComputation;
    }
    
    
    @Override
    IlvMapCurveParser getCurveParser(
            IlvMapFeature fea,
            IlvCoordinateTransformation ct) {
            if(curveParser == null)
            {
            	// The cast to CurveParser in the else branch relies on this being the only place
            	// the field is assigned.
            	curveParser = new CurveParser(ct);
            }
            else
            {
            	curveParser.setCoordinateTransformation(ct);
            	((CurveParser) curveParser).geodeticPathComputation = null;
            }
            return curveParser;
        }

    class CurveParser extends IlvMapCurveParser1
    {
        IlvGeodeticPathComputation geodeticPathComputation;

        /**
         * Creates the computation lazily from the target coordinate system of the current
         * transformation when the flag is on, and clears any cached one when it is off, so the
         * return value is null exactly when the flag is false.
         */
        IlvGeodeticPathComputation getGeodeticPathComputation()
        {
            if(IlvMapCurveRenderer.this.isGeodeticComputation()
            		&& geodeticPathComputation == null)
            {
                geodeticPathComputation = createGeodeticPathComputation(
                        getCoordinateTransformation().getTargetCS());
            }
            
            if(!IlvMapCurveRenderer.this.isGeodeticComputation() 
            		&& geodeticPathComputation != null)
            {
            	geodeticPathComputation = null;
            }
            
            return geodeticPathComputation;
        }
                
        CurveParser(IlvCoordinateTransformation coordinateTransformation) {
            super(coordinateTransformation);
        }

        @Override
        IlvGraphic createGraphic(IlvMapLineRenderingStyle style,
        		IlvPoint[] pp) {
            if(getGeodeticPathComputation() != null)
            {
                // Reads the field directly, which is valid because the getter call just above has
                // set it.
                IlvPointArray[] lines =
                    geodeticPathComputation.computeOpenPath(pp, geodeticInterpolationRendering);
                // A null or empty result produces no graphic, and the caller receives null.
                if (lines == null || lines.length == 0)
                    return null;
                IlvGraphic g = null;
                // One returned line gives a single polyline; for example, three lines give a
                // graphic set holding three polylines, added in array order.
                if(lines.length == 1)
                    g = new IlvMapPolyline(
                        lines[0].getPoints(), false);
                else
                {
                    IlvGraphicSet gset =
                       createGraphicSet();
                    for(int i = 0; i < lines.length; ++i)
                    {
                        gset.addObject(
                            new IlvMapPolyline(
                                lines[i].getPoints(), false), 
                            false);
                    }
                    g = gset;
                }
                return g;
            }
                        
            // check for null coordinates and remove them if any.
    		int numberOfNulls = 0;
    		// Example: [a, null, b] counts one null, builds a two-slot array, and copies it as [a,
    		// b].
    		for(int i = 0; i < pp.length; ++i)
    		{
    			if(pp[i] == null)
    				++numberOfNulls;
    		}
    		
    		if(numberOfNulls != 0)
    		{
    			IlvPoint [] np = new IlvPoint[pp.length - numberOfNulls];
    			int k = 0;
    			for(int i = 0; i < pp.length; ++i)
        		{
        			if(pp[i] != null)
        				np[k++] = pp[i];
        		}
    			pp = np;
    		}
    		
            return new IlvMapPolyline(pp, false);
        }
    }
    
    /**
     * Factory hook that getGeodeticPathComputation calls with the target coordinate system.
     */
    IlvGeodeticPathComputation createGeodeticPathComputation(IlvCoordinateSystem cs)
    {
        return new IlvGeodeticPathComputation(cs);
    }
    
    /**
     * Supplies the container that createGraphic fills when a geodetic path comes back in several
     * pieces.
     */
    @Override
    IlvGraphicSet createGraphicSet()
    {
        return new IlvMapGraphicSet();
    }
    
}
