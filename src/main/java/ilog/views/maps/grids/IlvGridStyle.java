package ilog.views.maps.grids;

import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.style.IlvMapStyle;

import java.awt.Color;
import java.awt.Font;
import java.io.IOException;

/**
 * A graphic style for map grids.
 * This class extends the {@link IlvMapStyle} class
 * so you can define the appearance of a grid.
 */
public class IlvGridStyle extends IlvMapStyle
{
    /** Descriptor on the color of the grid (a Color object) */
    public static final String GRID_COLOR = "gridColor";
    /** Descriptor on the color of the labels (a Color object) */
    public static final String TEXT_COLOR = "textColor";
    /** Descriptor on the color of the labels' outline (a Color object) */
    public static final String TEXT_OUTLINE_COLOR = "textOutlineColor";
    /** Descriptor on the font of the labels (a Font object) */
    public static final String TEXT_FONT = "textFont";
    /** Descriptor on the base direction of the labels (an Integer object) */
    public static final String BASE_TEXT_DIRECTION = "baseTextDirection";

    /**
     * Builds a grid style from an IlvInputStream
     */
    public IlvGridStyle(IlvInputStream stream) throws IlvReadFileException {
        // Base style fields are read first, then the grid fields by name.
        super(stream);

        // Defaults are registered before reading so every property has a fallback. Each field
        // below is optional: a missing one is skipped and that attribute stays unset instead of
        // failing the whole read.
        initDefaultValues();
        try {
            setGridColor(stream.readColor(GRID_COLOR));
        } catch (IlvFieldNotFoundException e) {
        }
        
        try {
            setTextColor(stream.readColor(TEXT_COLOR));
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            setTextFont(stream.readFont(TEXT_FONT));
        } catch (IlvFieldNotFoundException e) {
        }
        
        try {
            setTextOutlineColor(stream.readColor(TEXT_OUTLINE_COLOR));                        
        } catch (IlvFieldNotFoundException e) {
        }

        try {
            // Read as a plain int. The setter boxes it into an Integer attribute, which
            // getBaseTextDirection later unboxes.
            setBaseTextDirection(stream.readInt(BASE_TEXT_DIRECTION));
        } catch (IlvFieldNotFoundException e) {
        }
    }

    /**
     * Write a grid style into an IlvOutputStream.
     * @exception IOException
     *                Unable to write the style to a stream.
     */
    public void write(IlvOutputStream stream) throws IOException {
        // Only attributes set on this style (read with false) are written. A null attribute is
        // omitted, so reading the stream back leaves it unset.
        super.write(stream);
        Color col = (Color)getAttribute(GRID_COLOR, false);
        if (col != null) 
            stream.write(GRID_COLOR, col);
        col = (Color)getAttribute(TEXT_COLOR, false);
        if (col != null) 
            stream.write(TEXT_COLOR, col);
        Font font = (Font)getAttribute(TEXT_FONT, false);
        if (font != null)            
            stream.write(TEXT_FONT, font);

        col = (Color)getAttribute(TEXT_OUTLINE_COLOR, false);
        if (col != null)            
            stream.write(TEXT_OUTLINE_COLOR, col);

        // Written as a plain int to match readInt in the stream constructor.
        Integer intObj = (Integer)getAttribute(BASE_TEXT_DIRECTION, false);
        if (intObj != null)            
            stream.write(BASE_TEXT_DIRECTION, intObj.intValue());
        
    }

    /**
     * Constructs a new grid style with default values.
     */
    public IlvGridStyle() {
        initDefaultValues();
    }
    
    /**
     * Constructs a new grid style with values taken from the provided grid
     * style.
     */
    public IlvGridStyle(IlvGridStyle gridStyle) {
        // Registers the defaults on the new style. It then copies grid color, text color, font,
        // outline color and text direction as set on the source, passing null through for unset
        // ones.
        super(gridStyle);
        initDefaultValues();
        setAttribute(GRID_COLOR, gridStyle.getAttribute(GRID_COLOR, false));
        setAttribute(TEXT_COLOR, gridStyle.getAttribute(TEXT_COLOR, false));
        setAttribute(TEXT_FONT, gridStyle.getAttribute(TEXT_FONT, false));
        setAttribute(TEXT_OUTLINE_COLOR, gridStyle.getAttribute(TEXT_OUTLINE_COLOR, false));
        setAttribute(BASE_TEXT_DIRECTION, gridStyle.getAttribute(BASE_TEXT_DIRECTION, false));
    }

    /**
     * Returns an independent copy of this grid style.
     */
    public IlvMapStyle copy() {
        return new IlvGridStyle(this);
    }

    public boolean equals(Object object) {
        // Base style attributes are compared first. Each grid attribute is then compared as set on
        // each style (read with false), not as resolved through the defaults.
        if (!super.equals(object))
            return false;
        if (!(object instanceof IlvGridStyle))
            return false;
        IlvMapStyle rhs = (IlvGridStyle)object;        
        if (!objectEquals(getAttribute(GRID_COLOR, false), rhs
                        .getAttribute(GRID_COLOR, false)))
            return false;
        if (!objectEquals(getAttribute(TEXT_COLOR, false), rhs
                        .getAttribute(TEXT_COLOR, false)))
            return false;
        if (!objectEquals(getAttribute(TEXT_FONT, false), rhs
                        .getAttribute(TEXT_FONT, false)))
            return false;
        if (!objectEquals(getAttribute(TEXT_OUTLINE_COLOR, false), rhs
                        .getAttribute(TEXT_OUTLINE_COLOR, false)))
            return false;
        if (!objectEquals(getAttribute(BASE_TEXT_DIRECTION, false), rhs
                        .getAttribute(BASE_TEXT_DIRECTION, false)))
            return false;
        return true;
    }
   
    /**
     * Called from every constructor. The values are a dark gray grid, blue text (0,0,200), a white
     * outline, a plain 14-point Dialog font and a base direction of 513.
     */
    private void initDefaultValues() {
        getDefaultValues().put(GRID_COLOR, Color.darkGray);
        getDefaultValues().put(TEXT_COLOR, new Color(0,0,200));		
        getDefaultValues().put(TEXT_OUTLINE_COLOR, Color.white);
        getDefaultValues().put(TEXT_FONT, new Font("Dialog",Font.PLAIN, 14));
        getDefaultValues().put(BASE_TEXT_DIRECTION, 513);
    }

    /**
     * Gets the color use to draw the grid.
     */
    public Color getGridColor() {
        // Getters read with true. A cast fails with ClassCastException if the attribute holds a
        // value of another type.
        return (Color)getAttribute(GRID_COLOR, true);
    }

    /**
     * Sets the color use to draw the grid.
     */
    public void setGridColor(Color gridColor) {
        setAttribute(GRID_COLOR, gridColor);
    }

    /**
     * Gets the color used to display labels.
     */
    public Color getTextColor() {
        return (Color)getAttribute(TEXT_COLOR, true);
    }

    /**
     * Sets the color used to outline labels.
     */
    public void setTextOutlineColor(Color o) {
        setAttribute(TEXT_OUTLINE_COLOR, o);
    }

    /**
     * Gets the color used to outline labels.
     */
    public Color getTextOutlineColor() {
        return (Color)getAttribute(TEXT_OUTLINE_COLOR, true);
    }

    /**
     * Sets the color use to display labels.
     */
    public void setTextColor(Color textColor) {
        setAttribute(TEXT_COLOR, textColor);
    }

    /**
     * Gets the font used to display labels.
     */
    public Font getTextFont() {
        return (Font)getAttribute(TEXT_FONT, true);
    }

    /**
     * Sets the font to use to display labels.
     */
    public void setTextFont(Font textFont) {
        setAttribute(TEXT_FONT, textFont);
    }
    
    /**
     * Sets the base text direction to use to display labels.
     */
    public void setBaseTextDirection(int direction) {
        setAttribute(BASE_TEXT_DIRECTION, direction);
    }

    /**
     * Gets the base text direction to use to display labels.
     */    
    public int getBaseTextDirection() {
        // Unboxing throws NullPointerException if the attribute resolves to null.
        return ((Integer)getAttribute(BASE_TEXT_DIRECTION, true)).intValue();
    }
}
