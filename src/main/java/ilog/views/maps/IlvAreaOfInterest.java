package ilog.views.maps;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.projection.IlvProjection;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvProjectedCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class provides persistent access to the
 * definition of an area of interest.
 * <p>
 * The area of interest contains an image that can be displayed in a small
 * window (or panner) and a rectangle that represents the area of interest
 * in kernel coordinates. An area of interest may also rotated
 * through a specified angle.
 * @see IlvAreaOfInterestVector
 */
public class IlvAreaOfInterest
    implements IlvPersistentObject
{

    private double angle;

    private String name;

    /**
     * Kept as given by the constructor; getRectangle hands out copies.
     */
    private IlvRect rectangle;
    
    private Image image;
    
    static final String NAME_KEY = "name";
    static final String POINTS_KEY = "points";
    static final String ANGLE_KEY = "angle";
    static final String IMAGE_KEY = "image";
    
	/**
     * Return the name of the area of interest.
     * @return The name of the area of interest
     */
    public String getName() {
        return  name;
    }

    /**
     * Set the name of the area of interest.
     * @param name The name of the area of interest
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * Return the image of this Area Of Interest.
     * @return The Image.
     */
    public Image getImage() {
        return image;
    }
    
    /**
     * Sets the image of this Area Of Interest.
     * @param image The Image.
     */
    public void setImage(Image image) {
        this.image = image;
    }
    

    /**
     * Return a copy of the underlying rectangle that represents the area
     * of interest in kernel coordinates.
     * When you apply a projection on an IlvLayerableManager object,
     * this rectangle is the bounding box that must be projected to
     * the area of interest.
     * @return A copy of the rectangle that represents the area of interest
     * in kernel coordinates
     * @see ilog.views.maps.projection.IlvMapProjection
     */
    public IlvRect getRectangle() {
        // A copy, so callers cannot change the stored rectangle.
        return new IlvRect(rectangle);
    }
    
	/**
	 * Constructs a new <code>IlvAreaOfInterest</code> instance with a
	 * specified name and a specified rectangle.
	 * @param name The name of the area of interest
     * @param rectangle The rectangle that represents the area of interest in
     * kernel coordinates
	 * @param angle The rotation angle of the area of interest
	 * @param image An image to display in a small window
	 */
    public IlvAreaOfInterest(String name, IlvRect rectangle, double angle, Image image) {
        // The rectangle is kept by reference, so later changes by the caller alter this area.
        this.rectangle = rectangle;
        this.name = name;
        this.angle = angle;
        this.image = image;
    }

	/**
	 * Returns a name that represents this area of interest.
	 * @return The name of this area of interest
	 */
    public String toString() {
        return name;
    }

	/**
	 * Changes the transformer attached to the <code>IlvManagerView</code>
	 * so that this area of interest fills the view.
	 * <p>
     * This method takes care of any projections applied to the view's
     * manager.
     * @param mapView The view that is modified
	 */
    public void zoomTo(IlvManagerView mapView) {
    	
        // Nothing happens for a missing view or one that has no size yet.
        if (mapView == null) return;
        if (mapView.getWidth() <= 0 || 
        	mapView.getHeight() <= 0) return;
        	
        IlvTransformer transformer = new IlvTransformer();
        // The angle is held in radians; the transformer takes degrees.
        transformer.rotate(0.0, 0.0, Math.toDegrees(angle));
    
        // The kernel rectangle is mapped into the coordinate system of the view's manager.
        IlvCoordinateSystem targetCoordinateSystem =
            IlvCoordinateSystemProperty.GetCoordinateSystem(mapView.getManager());            
        IlvCoordinateTransformation coordinateTransformation =
            IlvCoordinateTransformation.CreateTransformation(IlvGeographicCoordinateSystem.KERNEL,
            													 targetCoordinateSystem);
        IlvRect aoi = null;        
        if(targetCoordinateSystem instanceof IlvProjectedCoordinateSystem) {		        		
        	IlvProjection projection =
					((IlvProjectedCoordinateSystem) targetCoordinateSystem).getProjection();
			// Only a projection with a non-zero central meridian uses the overload with the extra
			// arguments; all other cases use the plain call below.
			if (projection.getCentralMeridian() != 0.0) {
				aoi = IlvMapUtil.computeTransformedBounds(coordinateTransformation.getTransform(),
						rectangle.x , rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height, false, 180);
			}
		}
		if (aoi == null) {
			aoi = IlvMapUtil.computeTransformedBounds(coordinateTransformation.getTransform(),
					rectangle.x , rectangle.y, rectangle.x + rectangle.width, rectangle.y + rectangle.height);			
		}
        	                        
        // The area is rotated first so that its widths and heights are compared with the view's
        // in the rotated frame.
        transformer.apply(aoi);
       
        
        IlvRect viewR = new IlvRect(0, 0, mapView.getWidth(), mapView.getHeight());
        
        // For example an 800x600 view and a 400x200 area give xFactor 2 and yFactor 3.
        double xFactor = (double) viewR.width / aoi.width;
        double yFactor = (double) viewR.height / aoi.height;
       
        IlvTransformer transform = null;
        if (mapView.isKeepingAspectRatio()) {
            // The smaller factor is used and the area is centered along the other axis; with the
            // factors above, factor 2 and (600 - 2*200)/2 = 100 of vertical margin.
            double factor = Math.min(xFactor, yFactor);            
            double dx =
                viewR.x - factor * aoi.x + ((xFactor > yFactor) ? ((viewR.width - factor *aoi.width) / 2) : 0);
            double dy = viewR.y - factor * aoi.y + ((xFactor > yFactor) ? 0 : (viewR.height - factor * aoi.height) / 2);            
            IlvPoint offsetpt = new IlvPoint((float)dx, (float)dy);
            transform = new IlvTransformer(factor, 0, 0, factor, offsetpt.x, offsetpt.y);                         
                  
       
        } else {        	         
            double dx = viewR.x - xFactor * aoi.x;
            double dy = viewR.y - yFactor * aoi.y;
            transform = new IlvTransformer(xFactor, 0, 0, yFactor,
                                           dx, dy);
        }
        
        // Rotation composed with scaling replaces the view's transformer.
        transformer.compose(transform);
    
        mapView.setTransformer(transformer);
        mapView.repaint();
    }

    
    /**
     * The stream constructor reads the same keys.
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write(POINTS_KEY, rectangle);
        stream.write(NAME_KEY, name);
        stream.write(ANGLE_KEY, angle);
        // An image is written only when set and of positive size; otherwise no image key is
        // written, which reads back as no image.
        if (image != null) {
            int width = image.getWidth(null);
            int height = image.getHeight(null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // getWidth and getHeight return -1 while the size is not yet known.
            if ( width > 0 && height > 0 ) {
                BufferedImage bi = new BufferedImage(width,
						 height,
						 BufferedImage.TYPE_INT_RGB);
                bi.getGraphics().drawImage(image, 0, 0, null);
                // Drawing onto an RGB buffer drops any alpha before JPEG encoding.
                JPEGImageEncoder encoder =
                    JPEGCodec.createJPEGEncoder(bos);
                encoder.encode(bi);
                byte[] byteArray = bos.toByteArray();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < byteArray.length; i++) {
                    sb.append((char)(byteArray[i] & 0xFF));
                }
                stream.write(IMAGE_KEY, new String(sb));
            }
        }
    }
    
    public IlvAreaOfInterest(IlvInputStream stream) throws IlvReadFileException {
        rectangle = stream.readRect(POINTS_KEY);
        name = stream.readString(NAME_KEY);
        angle = stream.readDouble(ANGLE_KEY);
        try {
            String image64 = stream.readString(IMAGE_KEY);
            byte[] bytes = new byte[image64.length()];
            // Reverses the write encoding: this getBytes keeps the low eight bits of each char,
            // giving back the original bytes.
            image64.getBytes(0, bytes.length, bytes, 0);
            JPEGImageDecoder decoder =
                JPEGCodec.createJPEGDecoder(new ByteArrayInputStream(bytes));
            image = decoder.decodeAsBufferedImage();
        } catch (IlvReadFileException ex) {
            image = null;
        } catch (Exception ex) {
        	ex.printStackTrace();
            image = null;
        }
    }

    public IlvAreaOfInterest(IlvAreaOfInterest areaOfInterest) {
        name = areaOfInterest.name;
        angle = areaOfInterest.angle;
        // The rectangle is copied so the two areas do not share it.
        rectangle = new IlvRect(areaOfInterest.rectangle);
        image = areaOfInterest.image;
    }

    public IlvAreaOfInterest copy() {
        return new IlvAreaOfInterest(this);
    }

    

}
