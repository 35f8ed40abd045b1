package ilog.views.maps.format.image;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.geometry.IlvMapImage;
import ilog.views.maps.rendering.IlvDefaultImageRenderer;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * A reader used to load image files as map features.
 */
public class IlvImageReader implements IlvMapFeatureIterator {

    private Image image;
    private IlvCoordinateSystem coordinateSystem;
    private IlvCoordinate upperLeftCorner;
    private IlvCoordinate lowerRightCorner;
    private boolean done;
    /**
     * One feature and one image object are reused; getNextFeature fills them in.
     */
    private IlvMapFeature feature = new IlvMapFeature();
    private IlvMapImage mapImage = new IlvMapImage();

    /**
     * Constructs an image reader using the specified file name and geographic positions for the corners of the image.
     * @param filename The name of the file to be read.
     * @param upperLeftCorner The geographic location of the upper left corner of the image.
     * @param lowerRightCorner The geographic location of the lower right corner of the image.
     * @exception IOException If an I/O error occurs.
     * @exception IlvMapFormatException If an error occurs while parsing the file.
     * @exception FileNotFoundException If the specified file is not found.
     */
    public IlvImageReader(String filename,
                          IlvCoordinate upperLeftCorner,
                          IlvCoordinate lowerRightCorner) throws IOException,
                                                          IlvMapFormatException,
                                                          FileNotFoundException {
        // Checked up front because Toolkit.createImage does not report a missing file; it loads
        // asynchronously and reports errors only to image observers.
        if (!new File(filename).exists()) {
            throw new FileNotFoundException(filename);
        }
        // ImageIcon waits until the pixels are loaded, so the first drawing shows the image.
        this.image = new ImageIcon(Toolkit.getDefaultToolkit().createImage(filename)).getImage();
        this.upperLeftCorner = upperLeftCorner;
        this.lowerRightCorner = lowerRightCorner;
    }

    /**
     * Constructs an image reader using the specified URL address and geographic positions for the corners of the image.
     * @param url The URL address of the image.
     * @param upperLeftCorner The geographic location of the upper left corner of the image.
     * @param lowerRightCorner The geographic location of the lower right corner of the image.
     * @exception IOException If an I/O error occurs.
     * @exception IlvMapFormatException If an error occurs while parsing the file.
     */
    public IlvImageReader(URL url,
                          IlvCoordinate upperLeftCorner,
                          IlvCoordinate lowerRightCorner) throws IOException,
                                                          IlvMapFormatException {
        this.image = Toolkit.getDefaultToolkit()
                .createImage(IlvURLUtil.prepare(url));
        this.upperLeftCorner = upperLeftCorner;
        this.lowerRightCorner = lowerRightCorner;
    }

    /**
     * Returns the feature containing the loaded image.
     */
    public IlvMapFeature getNextFeature() throws IOException {
        // Single-feature iterator. The first call returns the feature and later calls return null.
        if (done) {
            return null;
        }
        this.feature.setGeometry(this.mapImage);
        // May be null when no coordinate system was set; isGeoreferenced reports which case
        // applies.
        this.feature.setCoordinateSystem(this.coordinateSystem);
        // Corner values are copied when this is called, so later changes to the caller's corners
        // do not reach the map image.
        this.mapImage.upperLeftCorner.x = this.upperLeftCorner.x;
        this.mapImage.upperLeftCorner.y = this.upperLeftCorner.y;
        this.mapImage.lowerRightCorner.x = this.lowerRightCorner.x;
        this.mapImage.lowerRightCorner.y = this.lowerRightCorner.y;
        this.mapImage.setImage(this.image);
        done = true;
        return feature;
    }

    /**
     * Defines the coordinate system used to compute the geographic position of the image.
     */
    public void setCoordinateSystem(IlvCoordinateSystem coordinateSystem) {
        this.coordinateSystem = coordinateSystem;
    }

    /**
     * Returns the geographic position of the lower right corner of the image.
     */
    public IlvCoordinate getLowerRightCorner() {
        // Returns the object given to the constructor, not a copy, and null after dispose.
        return lowerRightCorner;
    }

    /**
     * Returns the geographic position of the upper left corner of the image.
     */
    public IlvCoordinate getUpperLeftCorner() {
        return upperLeftCorner;
    }

    /**
     * Always returns an IlvDefaultImageRenderer. Images read by this reader are always displayed using an IlvDefaultImageRenderer.
     */
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return new IlvDefaultImageRenderer();
    }

    /**
     * Returns true if a coordinate system has been defined for this reader, false otherwise.
     */
    public boolean isGeoreferenced() {
        return this.coordinateSystem != null;
    }

    /**
     * Returns the coordinate system used to compute the geographic position of the image.
     */
    public IlvCoordinateSystem getCoordinateSystem() {
        return this.coordinateSystem;
    }

    /**
     * Disposes this reader. All references held by the reader are set to null.
     */
    public void dispose() {
        // After dispose every getter returns null.
        this.image = null;
        this.coordinateSystem = null;
        this.upperLeftCorner = null;
        this.lowerRightCorner = null;
        this.feature = null;
        this.mapImage = null;
    }

}
