package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.graphic.IlvFixedSizeGraphic;
import ilog.views.graphic.IlvIcon;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.internal.IlvURLUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class renders a {@link IlvMapPoint} feature as an image.
 */
public class IlvIconPointRenderer implements IlvFeatureRenderer {

    /**
     * A width or height of zero or less means the size is read from the image on the next
     * makeGraphic call. The measured value is then stored here, so the image is loaded only once.
     */
    private int iconWidth = 0;
    private int iconHeight = 0;
    /**
     * When iconURL is non-null it takes precedence over iconFileName in makeGraphic, write and the
     * icon itself.
     */
    private URL iconURL = null;
    private String iconFileName = null;
    private IlvMapImageRenderingStyle imageRenderingStyle = null;
    /**
     * Reused by every makeGraphic call as the output of the projection, so its value changes on
     * each call.
     */
    private IlvPoint screenPoint = new IlvPoint();

    /**
     * Constructs a new <code>IlvIconPointRenderer</code> from a URL.
     * @param iconURL The URL to read
     */
    public IlvIconPointRenderer(URL iconURL) {
        // The width and height stay 0, so the first makeGraphic call measures the image.
        this.iconURL = iconURL;
    }

    /**
     * Constructs a new <code>IlvIconPointRenderer</code> from a file.
     * @param iconFileName The file to read
     */
    public IlvIconPointRenderer(String iconFileName) {
        this.iconFileName = iconFileName;
    }

    /**
     * Constructs a new <code>IlvIconPointRenderer</code> from an
     * <code>IlvInputStream</code>.
     * @param stream The input stream.
     * @throws IlvReadFileException Problem is reading the file
     */
    public IlvIconPointRenderer(IlvInputStream stream)
        throws IlvReadFileException {
        // Fields are read in the order write stores them: width, height, iconLocation, then the
        // optional imageStyle.
        iconWidth = stream.readInt("width");
        iconHeight = stream.readInt("height");
        String iconLocation = stream.readString("iconLocation");
        // An absolute URL is tried first. If it is malformed, it is resolved against the document
        // base, when one exists. If both fail, the location is kept as a file name.
        try {
            iconURL = new URL(iconLocation);
        } catch (MalformedURLException e) {
            iconURL = null;
            if(stream.getDocumentBase() != null) {
                try {
                    iconURL = new URL(stream.getDocumentBase(),iconLocation);
                } catch (MalformedURLException ex) {
                    iconURL = null;
                }
            }
        }
        if (iconURL == null) {
            iconFileName = iconLocation;
        }
        // The field is optional because write omits it when the style is null. When it is absent
        // the style stays null, and getImageRenderingStyle later supplies a default.
        try {
            imageRenderingStyle = (IlvMapImageRenderingStyle) stream
                .readPersistentObject("imageStyle");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    /*
     * @see ilog.views.io.IlvPersistentObject#write(ilog.views.io.IlvOutputStream)
     */
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("width", iconWidth);
        stream.write("height", iconHeight);
        // The URL wins when both are set. When both are null, a null location is written.
        String iconLocation = null;
        if (iconURL != null) {
            iconLocation = iconURL.toString();
        } else {
            iconLocation = iconFileName;
        }
        stream.write("iconLocation", iconLocation);
        // Skipped when null. The stream constructor tolerates the missing field.
        if (imageRenderingStyle != null) {
            stream.write("imageStyle", imageRenderingStyle);
        }
    }

    /*
     * @see ilog.views.maps.IlvFeatureRenderer#makeGraphic(ilog.views.maps.IlvMapFeature, ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation)
     */
    public IlvGraphic makeGraphic(IlvMapFeature feature,
            IlvCoordinateTransformation coordinateTransformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvGraphic result = null;
        // Measurement happens only when a dimension is not positive. The setters force it again by
        // storing -1.
        if (iconWidth <= 0 || iconHeight <= 0) {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Image image = null;
            if (iconURL != null) {
                try {
                    image = toolkit.getImage(IlvURLUtil.prepare(iconURL));
                } catch (MalformedURLException e) {
                    IlvMapRenderException renderException = new IlvMapRenderException();
                    renderException.initCause(e);
                    throw renderException;
                }
            } else {
                image = toolkit.getImage(iconFileName);
            }

            // Starts loading the image in the background. Until the size is known, getWidth and
            // getHeight return -1.
            toolkit.prepareImage(image, -1, -1, null);

            iconWidth = image.getWidth(null);
            iconHeight = image.getHeight(null);

            // Polls every 100 ms until both sizes are known. An interrupt ends rendering with an
            // IlvMapRenderException.
            while (iconWidth <= 0 || iconHeight <= 0) {
                try {
                    Thread.yield();
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IlvMapRenderException(e.getMessage());
                }
                if (iconWidth <= 0) {
                    // The observer returns false once the ERROR flag is set, which asks for no
                    // further updates on that image.
                    iconWidth = image.getWidth(new ImageObserver() {
                        public boolean imageUpdate(final Image image,
                                                   final int infoflags,
                                                   final int n,
                                                   final int n1,
                                                   final int n2,
                                                   final int n3) {
                            if ((infoflags & ERROR) > 0) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    });
                }
                if (iconHeight <= 0) {
                    iconHeight = image.getHeight(new ImageObserver() {
                        public boolean imageUpdate(final Image image,
                                                   final int infoflags,
                                                   final int n,
                                                   final int n1,
                                                   final int n2,
                                                   final int n3) {
                            if ((infoflags & ERROR) > 0) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    });
                }
                // If the width is still unknown after one wait, it falls back to 16 pixels.
                if (iconWidth <= 0) {
                    iconWidth = 16;
                }
                if (iconHeight < 0) {
                    iconHeight = 16;
                }
            }
        }

        // The geometry must be an IlvMapPoint. A null geometry produces no graphic. Any other
        // exception, including a failed cast, is reported as "not a point".
        IlvCoordinate point = null;
        try {
            IlvMapPoint mapPoint = (IlvMapPoint) feature.getGeometry();
            if (mapPoint == null) {
                return null;
            }
            point = mapPoint.getPoint();
        } catch (Exception e) {
            throw new IlvMapRenderException("not a point");
        }

        // Writes the projected position into screenPoint.
        IlvProjectionUtil.ToViews(coordinateTransformation, point, screenPoint);

        // Centres the icon on the projected point. For example, a 32x20 icon at (100, 50) gets the
        // rectangle x=84, y=40, 32x20. Dividing by 2f keeps the half pixel for odd sizes: 15 / 2f
        // = 7.5.
        IlvRect bbox = new IlvRect(screenPoint.x - iconWidth / 2f,
                screenPoint.y - iconHeight / 2f, iconWidth, iconHeight);
        IlvIcon icon;
        if (iconURL != null) {
            icon = new IlvIcon(iconURL, bbox);
        } else {
            icon = new IlvIcon(iconFileName, bbox);
        }
        // getImageRenderingStyle never returns null, because it creates a default style when none
        // is set.
        icon.setHighQualityRendering(getImageRenderingStyle()
            .isHighQualityRendering());
        result = new IlvFixedSizeGraphic(icon, 16, screenPoint);
        return result;
    }

    /*
     * @see ilog.views.maps.IlvFeatureRenderer#isPersistent()
     */
    public boolean isPersistent() {
        return true;
    }

    /**
     * Sets the icon width. If the icon width is negative or null, the icon is
     * loaded. Then its default width is used.
     * @param iconWidth The icon width.
     */
    public void setIconWidth(int iconWidth) {
        // A value of zero or less makes the next makeGraphic call measure the image width again.
        this.iconWidth = iconWidth;
    }

    /**
     * Returns the icon width.
     * @return The icon width.
     */
    public int getIconWidth() {
        return iconWidth;
    }

    /**
     * Sets the icon height. If the icon height is negative or null, the icon is
     * loaded. Then its default height is used.
     * @param iconHeight The icon height.
     */
    public void setIconHeight(int iconHeight) {
        // A value of zero or less makes the next makeGraphic call measure the image height again.
        this.iconHeight = iconHeight;
    }

    /**
     * Returns the icon height.
     * @return The icon height.
     */
    public int getIconHeight() {
        return iconHeight;
    }

    /**
     * Returns the icon filename.
     * @return The icon filename.
     */
    public String getIconFileName() {
        return iconFileName;
    }

    /**
     * Sets the icon file name. Resets the icon URL to <code>null</code>
     * @param iconFileName The icon file name.
     */
    public void setIconFileName(String iconFileName) {
        // The URL is cleared because it would otherwise take precedence over the new file name.
        // The -1 sizes force the new image to be measured.
        this.iconURL = null;
        this.iconFileName = iconFileName;
        this.iconWidth = -1;
        this.iconHeight = -1;
    }

    /**
     * Returns the icon URL.
     * @return The icon URL.
     */
    public URL getIconURL() {
        return iconURL;
    }

    /**
     * Sets the icon URL. Reset the icon file name to <code>null</code>
     * @param iconURL The icon URL.
     */
    public void setIconURL(URL iconURL) {
        // The file name is cleared, and the -1 sizes force the new image to be measured on the
        // next render.
        this.iconURL = iconURL;
        this.iconFileName = null;
        this.iconWidth = -1;
        this.iconHeight = -1;
    }

    /**
     * Returns the <code>IlvMapImageRenderingStyle</code> used by an icon point
     * renderer to render point features.
     *
     * The <code>IlvMapImageRenderingStyle</code> controls basic rendering
     * attributes of the renderer such as rendering quality.
     * @return The <code>IlvMapImageRenderingStyle</code>
     */
    public IlvMapImageRenderingStyle getImageRenderingStyle() {
        // Created lazily, so this getter never returns null. Setting null through the setter
        // brings back a fresh default here.
        if (imageRenderingStyle == null) {
            imageRenderingStyle = new IlvMapImageRenderingStyle();
        }
        return imageRenderingStyle;
    }

    /**
     * Sets the <code>IlvMapImageRenderingStyle</code> used by an icon point
     * renderer to render point features.
     * @param imageRenderingStyle The <code>IlvMapImageRenderingStyle</code>
     * @see #getImageRenderingStyle()
     */
    public void setImageRenderingStyle(
                                       IlvMapImageRenderingStyle imageRenderingStyle) {
        this.imageRenderingStyle = imageRenderingStyle;
    }
}
