package ilog.views.maps.graphic.style;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.format.IlvMapDataPathManager;
import ilog.views.util.IlvImageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class defines the style of a point. 
 * The style of a point is defined by a set of attributes identifying it. The
 * following attributes are available for points:
 * <ul><li><code>foreground</code>: The point foreground color.</li>
 * <li><code>size</code>: The size of the point.</li>
 * <li><code>font</code>: The font to use for drawing the point.</li>
 * <li><code>char</code>: The character to draw if the style char is used.</li>
 * <li><code>type</code>: The style type.
 * </li>
 * <li><code>imageSource</code>: The image source to use for point painting.
 * Notice that the image source should not be modified directly but passed to
 * a <code>IlvImageUtil</code> method to retrieve the <code>java.awt.Image</code>
 * object corresponding to the source.</li></ul>
 */
public class IlvPointStyle extends IlvMapStyle
{

    /**
     * The foreground color attribute.
     */
    public final static String FOREGROUND = "foreground";
    /**
     * The point size attribute.
     */
    public final static String MARKER_SIZE = "size";
    /**
     * The point style type attribute.
     */
    public final static String MARKER_TYPE = "type";
    /**
     * The character attribute for a marker style.
     */
    public final static String MARKER_CHAR = "char";
    /**
     * The font attribute for a marker style.
     */
    public final static String MARKER_FONT = "font";
    /**
     * The image attribute for the image style.
     */
    public final static String MARKER_IMAGE = "image";
    /**
     * The image source attribute for the image style.
     */
    public final static String MARKER_IMAGE_SOURCE = "imageSource";
    /**
     * This holds the image loaded for the current image source, or one given to setImage. It is
     * never written to a stream and never copied, and setImageSource clears it.
     */
    private Image cachedImage;
    
    /**
     * Constructs a point style by reading it from an
     * <code>IlvInputStream</code>. 
     * @param stream The input stream.
     * @exception IlvReadFileException An exception raised if the information
     * cannot be read from the stream. 
     */
    public IlvPointStyle(IlvInputStream stream)
        throws IlvReadFileException
    {
        super(stream);
        // Defaults must be registered before any getter is used. Every field below is optional,
        // and a missing field leaves its attribute unset so the default applies.
        initDefaultValues();
        
        try {
            setForeground(stream.readColor(FOREGROUND));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setSize((int) stream.readInt(MARKER_SIZE));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setType((int) stream.readInt(MARKER_TYPE));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setFont(stream.readFont(MARKER_FONT));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            // The character is stored as an integer field and narrowed back to a char here.
            setChar((char) stream.readInt(MARKER_CHAR));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setImageSource((String) stream.readString(MARKER_IMAGE_SOURCE));
        } catch (IlvFieldNotFoundException e) {
        }
    }
    
    /**
     * Stores the point style into an output stream. 
     * @param stream The output stream.
     * @exception IOException Raised if the information cannot be written into
     * the stream.
     */
    @Override
    public void write(IlvOutputStream stream)
        throws IOException
    {
        super.write(stream);

       	  // The false flag limits writing to attributes set on this style. Defaults are left out
       	  // of the stream and come back from initDefaultValues when it is read.
       	  Color foreground = (Color)getAttribute(FOREGROUND, false);
        if (foreground != null) {
            stream.write(FOREGROUND, foreground);
        }
    	  Integer size = (Integer)getAttribute(MARKER_SIZE, false);
        if (size != null) {
            stream.write(MARKER_SIZE, size.intValue());
        }
    	  Integer type = (Integer)getAttribute(MARKER_TYPE, false);
        if (type != null) {
            stream.write(MARKER_TYPE, type.intValue());
        }
    	  Font font = (Font)getAttribute(MARKER_FONT, false);
        if (font != null) {
            stream.write(MARKER_FONT, font);
        }
    	  Character ch = (Character)getAttribute(MARKER_CHAR, false);
        if (ch != null) {
            stream.write(MARKER_CHAR, ch.charValue());
        }
        String imageSource = (String) getAttribute(MARKER_IMAGE_SOURCE, false);
        if (imageSource != null) {
            stream.write(MARKER_IMAGE_SOURCE, imageSource);
        }
    }

    /**
     * Creates a point style.
     */
    public IlvPointStyle()
    {
        super();
        initDefaultValues();
    }
    
    /**
     * Creates a point style by copying another one.
     * @param pointStyle The point style to be copied.
     */
    public IlvPointStyle(IlvPointStyle pointStyle)
    {
        super(pointStyle);
        // Only attributes set on the source are copied, so an unset attribute stays unset and
        // still follows the default. The cached image is not copied, so the copy loads its image
        // again from the source.
        initDefaultValues();

        setAttribute(FOREGROUND, pointStyle.getAttribute(FOREGROUND, false));
        setAttribute(MARKER_SIZE, pointStyle.getAttribute(MARKER_SIZE, false));
        setAttribute(MARKER_TYPE, pointStyle.getAttribute(MARKER_TYPE, false));
        setAttribute(MARKER_FONT, pointStyle.getAttribute(MARKER_FONT, false));
        setAttribute(MARKER_CHAR, 
                     pointStyle.getAttribute(MARKER_CHAR, false));
        setAttribute(MARKER_IMAGE_SOURCE,
                     pointStyle.getAttribute(MARKER_IMAGE_SOURCE, false));
    }

    /**
     * Creates a copy of this object. 
     * @return The new copy.
     */
    @Override
    public IlvMapStyle copy()
    {
        return new IlvPointStyle(this);
    }
    
    @Override
    public int hashCode()
    {
        // Delegating to the superclass keeps this consistent with equals, since two equal point
        // styles must already be equal for the superclass.
        return super.hashCode();
    }

    /**
     * Indicates whether another object is a style.
     * @param object The object to test.
     * @return <code>true</code> if the object is an instance of <code>IlvPointStyle</code> and has the same style and attribute values as this style.
     */
    @Override
    public boolean equals(Object object)
    {
    	if (!super.equals(object)) {
            return false;
        }

        if (!(object instanceof IlvPointStyle)) {
            return false;
        }
        
        IlvMapStyle mapStyle = (IlvPointStyle) object;
        
        // Foreground
        if (!objectEquals(getAttribute(FOREGROUND, false),
                          mapStyle.getAttribute(FOREGROUND, false))) {
            return false;
        }
        
        // Size
        if (!objectEquals(getAttribute(MARKER_SIZE, false),
                          mapStyle.getAttribute(MARKER_SIZE, false))) {
            return false;
        }
        
        // Type
        if (!objectEquals(getAttribute(MARKER_TYPE, false),
                          mapStyle.getAttribute(MARKER_TYPE, false))) {
            return false;
        }
        
        // Font
        if (!objectEquals(getAttribute(MARKER_FONT, false),
                          mapStyle.getAttribute(MARKER_FONT, false))) {
            return false;
        }
        
        // Marker Char
        if (!objectEquals(getAttribute(MARKER_CHAR, false),
                          mapStyle.getAttribute(MARKER_CHAR, false))) {
            return false;
        }
        
        // Image Source
        if (!objectEquals(getAttribute(MARKER_IMAGE_SOURCE, false),
                          mapStyle.getAttribute(MARKER_IMAGE_SOURCE, false))) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Every constructor calls this. The int and char getters unbox their attribute, so a missing
     * default would make them throw when the attribute is unset.
     */
    private void initDefaultValues()
    {
        getDefaultValues().put(FOREGROUND, Color.black);
        getDefaultValues().put(MARKER_SIZE, new Integer(2));
        getDefaultValues().put(MARKER_TYPE, new Integer(1));
        getDefaultValues().put(MARKER_CHAR, new Character('a'));
        getDefaultValues().put(MARKER_FONT, new Font("Dialog", 
                                                     Font.PLAIN,
                                                     12));
        getDefaultValues().put(MARKER_IMAGE_SOURCE, ".");
    }
    
    /**
     * Returns the foreground color used to display the point style.
     * @return The point foreground color.
     */
    public Color getForeground()
    {
        return (Color)getAttribute(FOREGROUND, true);
    }

    /**
     * Sets the foreground color used to display the point style.
     * @param foreground The point foreground color.
     */
    public void setForeground(Color foreground)
    {
        setAttribute(FOREGROUND, foreground);
    }
    
    /**
     * Returns the size of the point style.
     * @return The point size.
     */
    public int getSize()
    {
        return ((Integer)getAttribute(MARKER_SIZE, true)).intValue();
    }

    /**
     * Sets the size of the point style.
     * @param size The point size.
     */
    public void setSize(int size)
    {
        setAttribute(MARKER_SIZE, new Integer(size));
    }
    
    /**
     * Returns the style of a point. Available types are
     * <code>IlvMapGraphic.BLANK</code>, 
     * <code>IlvMapGraphic.DOT</code>,
     * <code>IlvMapGraphic.DISC</code>,
     * <code>IlvMapGraphic.IMAGE</code>, or
     * <code>IlvMapGraphic.MARKER</code>.
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @return The point style.
     */
    public int getType()
    {
        return ((Integer)getAttribute(MARKER_TYPE, true)).intValue();
    }

    /**
     * Sets the type of the point style. Available types are
     * <code>IlvMapGraphic.BLANK</code>, 
     * <code>IlvMapGraphic.DOT</code>,
     * <code>IlvMapGraphic.DISC</code>,
     * <code>IlvMapGraphic.IMAGE</code>, or
     * <code>IlvMapGraphic.MARKER</code>.
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @param type The point style.
     */
    public void setType(int type)
    {
        setAttribute(MARKER_TYPE, new Integer(type));
    }

    /**
     * Returns the font used by the point style.
     * @return The point font.
     */
    public Font getFont()
    {
        return (Font)getAttribute(MARKER_FONT, true);
    }

    /**
     * Sets the font used by the point style.
     * @param font The point font.
     */
    public void setFont(Font font)
    {
        setAttribute(MARKER_FONT, font);
    }
    
    /**
     * Retrieves the character to display when the point style is of type 
     * <code>IlvMapGraphic.MARKER</code>
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @return The marker character.
     */
    public char getChar()
    {
        return ((Character)getAttribute(MARKER_CHAR, true)).charValue();
    }
    
    /**
     * Sets the character to display when the point style is of type 
     * <code>IlvMapGraphic.MARKER</code>
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @param ch The marker character.
     */
    public void setChar(char ch)
    {
        setAttribute(MARKER_CHAR, new Character(ch));
    }

    /**
     * Returns the image source to use when the point style is of type 
     * <code>IlvMapGraphic.IMAGE</code>.
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @return The image source for the point.
     */
    public String getImageSource()
    {
        return (String)getAttribute(MARKER_IMAGE_SOURCE, true);
    }

    /**
     * Sets the image source to use when the point style is of type 
     * <code>IlvMapGraphic.IMAGE</code>.
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @param imageSource The image source for the point.
     */
    public void setImageSource(String imageSource)
    {
        setAttribute(MARKER_IMAGE_SOURCE, imageSource);
        // Clearing the cache makes the next getImage reload from the new source instead of
        // returning the old image.
        cachedImage = null;
    }
    
    /**
     * Retrieves the image corresponding to the image source. 
     * @return The image corresponding to the image source or
     * <code>null</code> if no image could be found for this source.
     */
    public Image getImage()
    {
        // A failed lookup leaves the cache null and is not remembered, so every call for an
        // unresolvable source runs the whole lookup chain again.
        if (cachedImage == null) {
            String imageSource = getImageSource();
            if (imageSource == null) {
                return null;
            }
            // An empty source is treated like a missing one and yields null without any lookup.
            if ("".equals(imageSource)) {
                return null;
            }
            // First, try to resolve url.
      	  try {
                URL url = new URL(imageSource);
                cachedImage = IlvImageUtil.loadImage(url);
            } catch (MalformedURLException e) {
                // Not a resolvable URL, try to load the image resource.
                try {
                    cachedImage = IlvImageUtil.loadImage(imageSource);
                } catch (SecurityException se) {
                    cachedImage = null;
                }
            }
            
            if (cachedImage == null) {
                try {
                    cachedImage = IlvImageUtil
                        .loadImageFromFile(getClass(), imageSource);
                } catch (IOException ie) {
                }
            }
            
            if (cachedImage == null) {
                try {
                    cachedImage = IlvImageUtil.loadImageFromFile(getClass(),
                                                         "/" + imageSource);
                } catch (IOException ie) {
                }
            }
            
            // The path manager is the last fallback. A null URL from it leaves the result null.
            if (cachedImage == null) {
                // Try path manager
                URL url = IlvMapDataPathManager.ResolveURL(imageSource);
                if (url != null) {
                    cachedImage = IlvImageUtil.loadImage(url);
                }
            }
        }
        return cachedImage;
    }
    
    /**
     * Sets the image to use when the point style is of type 
     * <code>IlvMapGraphic.IMAGE</code>.
     * <p><b>Warning:</b> The image is not persistent. Use
     * <code>setImageSource</code> if you need the image to be written
     * in a data file using <code>write</code>.
     * @see ilog.views.maps.graphic.IlvMapGraphic
     * @param image The image for the point.
     */
    public void setImage(Image image)
    {
        // An image set here stays only until the next setImageSource call, which clears the cache.
        // It is also lost when the style is copied or written.
        cachedImage = image;
    }
}
