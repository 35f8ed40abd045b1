// Stand-in for the framework's image loading helpers (ilog.views.util.IlvImageUtil).
package ilog.views.util;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Loads images, fully, from URLs, class path resources and files.
 */
public final class IlvImageUtil
{
    private IlvImageUtil()
    {
    }

    /** Loads an image from a URL; returns <code>null</code> when it cannot be read. */
    public static Image loadImage(URL url)
    {
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads an image from a class path resource, else from a file; returns <code>null</code>
     * when neither can be read.
     */
    public static Image loadImage(String name)
    {
        URL url = IlvImageUtil.class.getClassLoader().getResource(name);
        if (url != null) {
            return loadImage(url);
        }
        try {
            return ImageIO.read(new java.io.File(name));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Loads an image from a resource named relative to a class (absolute when it starts with
     * <code>/</code>).
     * @exception IOException If the resource is missing or is not an image.
     */
    public static Image loadImageFromFile(Class<?> c, String name) throws IOException
    {
        InputStream in = c.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("Resource not found: " + name);
        }
        try {
            Image image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("Not an image: " + name);
            }
            return image;
        } finally {
            in.close();
        }
    }

    /**
     * Same as {@link #loadImageFromFile}.
     * @exception IOException If the resource is missing or is not an image.
     */
    public static Image getImageFromFile(Class<?> c, String name) throws IOException
    {
        return loadImageFromFile(c, name);
    }
}
