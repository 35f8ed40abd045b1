package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvMapMarker;

/**
 * The class to render two-dimensional points in maps as map markers.
 */
public class IlvMapPointRenderer
    extends IlvDefaultPointRenderer
{

    /**
     * Default empty constructor. 
     */
    public IlvMapPointRenderer() {
    }


    /**
     * Constructor for a renderer that reads it settings from a specified
     * input stream.
     * @param stream The input stream.
     * @exception IlvReadFileException If an error occurs opening the object
     * from the stream.
     */
    public IlvMapPointRenderer(IlvInputStream stream)
        throws IlvReadFileException {
        // All settings are read by the superclass.
        super(stream);
    }

    @Override
    IlvGraphic createFixedMarker(
        IlvPoint point, IlvMapPointRenderingStyle style) 
    {
        // Fixed and zoomable markers are built the same way, apart from this second constructor
        // argument.
        return new IlvMapMarker(point, 1024);
    }

    @Override
    IlvGraphic createZoomableMarker(
        IlvPoint point, IlvMapPointRenderingStyle style) 
    {
        return new IlvMapMarker(point, 1);
    }
    
}
