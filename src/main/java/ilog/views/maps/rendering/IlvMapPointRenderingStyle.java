/*
 * Holds the settings used to draw map points and passes them on to graphics. apply is called on a
 * marker built by a point renderer and chooses what to copy from the marker's class: a map marker
 * gets a new point style, based on a character when a font is set; a plain marker gets type, size
 * and color; a font marker gets fill, stroke and rotation. The stream constructor and write mirror
 * each other field by field under fixed names. write skips the font and the paints when they are
 * null, so reading the file back leaves them null. Setters only store values, which take effect at
 * the next apply.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvFontMarker;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.io.IOException;

/**
 * The settings with which points are drawn. Without a font, a point is a standard marker
 * of the marker type, size (half width, in pixels) and color. With a font, it is the
 * character of that font, filled and stroked with the fill and stroke paints and turned by
 * the rotation.
 */
public class IlvMapPointRenderingStyle extends IlvMapRenderingStyle {

    /**
     * Bit combination handed unchanged to the marker or point style; defaults to a square.
     */
    private int markerType = IlvMarker.IlvMarkerSquare;
    /**
     * Default size 4, used as is by plain markers and by map markers when no font is set.
     */
    private int markerSize = 4;
    private Color markerColor = Color.black;
    /**
     * Drawn only when font is non-null; otherwise apply never reads it.
     */
    private char character = 'a';
    /**
     * Null selects standard markers in apply; non-null switches map markers to character mode.
     */
    private Font font;
    /**
     * Kept, read and written with the style; apply does not pass it to any graphic.
     */
    private boolean antialiasing;
    /**
     * A new style fills in black, but a style read from a stream without a "fill" field gets null
     * here.
     */
    private Paint fillPaint = Color.black;
    /**
     * Null means no outline; this is also the value when the stream lacks a "stroke" field.
     */
    private Paint strokePaint;
    private double rotation;

    /**
     * Creates a style for black square markers.
     */
    public IlvMapPointRenderingStyle() {
    }

    /**
     * Reads a style. The font and the paints are optional.
     * @param stream The input stream.
     */
    public IlvMapPointRenderingStyle(IlvInputStream stream) throws IlvReadFileException {
        // Type, size, color, char, antialiasing and rotation are read without a guard, so a
        // failure on any of them ends the constructor with an exception. Only font, fill and
        // stroke may be missing.
        markerType = stream.readInt("type");
        markerSize = stream.readInt("size");
        markerColor = stream.readColor("color");
        // The character is stored as an int code; the cast keeps its low 16 bits, so any code
        // written by write comes back unchanged.
        character = (char) stream.readInt("char");
        try {
            // A missing font field leaves the font null, which gives standard markers.
            font = stream.readFont("font");
        } catch (IlvFieldNotFoundException e) {
        }
        antialiasing = stream.readBoolean("antialiasing");
        try {
            fillPaint = IlvMapGraphicUtility.ReadPaint("fill", stream);
        } catch (IlvFieldNotFoundException e) {
            // The null is set on purpose, replacing the black default, so a style written with no
            // fill reads back with no fill rather than black.
            fillPaint = null;
        }
        try {
            // A missing stroke field leaves the outline paint null.
            strokePaint = IlvMapGraphicUtility.ReadPaint("stroke", stream);
        } catch (IlvFieldNotFoundException e) {
        }
        rotation = stream.readDouble("rotation");
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        // Field names must match those the stream constructor reads, because fields are looked up
        // by name.
        stream.write("type", markerType);
        stream.write("size", markerSize);
        stream.write("color", markerColor);
        // Written as its code, e.g. 'a' is stored as 97 and cast back to a char on reading.
        stream.write("char", (int) character);
        // Null values are omitted, so the reader's missing-field path restores them as null.
        if (font != null) {
            stream.write("font", font);
        }
        stream.write("antialiasing", antialiasing);
        if (fillPaint != null) {
            IlvMapGraphicUtility.WritePaint("fill", stream, fillPaint);
        }
        if (strokePaint != null) {
            IlvMapGraphicUtility.WritePaint("stroke", stream, strokePaint);
        }
        stream.write("rotation", rotation);
    }

    /**
     * Gives a marker made by a point renderer the look of this style: a map marker gets a
     * point style, a plain marker its type, size and color, a font marker its paints.
     */
    void apply(IlvGraphic graphic) {
        // Map markers are tested first, so a graphic that matches more than one branch gets the
        // point style; graphics matching no branch are left unchanged.
        if (graphic instanceof IlvMapMarker) {
            IlvPointStyle style = new IlvPointStyle();
            if (font != null) {
                style.setType(IlvMapMarker.IlvMarkerCharacter);
                style.setFont(font);
                style.setChar(character);
                // The character is fitted into a square of twice the size.
                style.setSize(Math.max(1, (font.getSize() + 1) / 2));
                // Only a Color can be a point-style foreground, so a non-Color fill paint such as
                // a gradient falls back to the marker color. A null fill paint also falls back.
                style.setForeground(fillPaint instanceof Color ? (Color) fillPaint : markerColor);
            } else {
                // Without a font the map marker uses the same type, size and color as a plain
                // marker would.
                style.setType(markerType);
                style.setSize(markerSize);
                style.setForeground(markerColor);
            }
            ((IlvMapMarker) graphic).setStyle(style);
        } else if (graphic instanceof IlvMarker) {
            // The font, character and paints are ignored for plain markers.
            IlvMarker marker = (IlvMarker) graphic;
            marker.setType(markerType);
            marker.setSize(markerSize);
            marker.setForeground(markerColor);
        } else if (graphic instanceof IlvFontMarker) {
            // Only the paints and the rotation are set; the character and font of the font marker
            // are not touched. A null stroke paint is passed as is.
            IlvFontMarker marker = (IlvFontMarker) graphic;
            marker.setFillPaint(fillPaint);
            marker.setStrokePaint(strokePaint);
            marker.setRotation(rotation);
        }
    }

    /**
     * Returns the marker type, a combination of the <code>IlvMarker</code> type bits.
     */
    public int getMarkerType() {
        return markerType;
    }

    /**
     * Sets the marker type.
     */
    public void setMarkerType(int markerType) {
        this.markerType = markerType;
    }

    /**
     * Returns the marker size: half its width, in pixels.
     */
    public int getMarkerSize() {
        return markerSize;
    }

    /**
     * Sets the marker size.
     */
    public void setMarkerSize(int markerSize) {
        this.markerSize = markerSize;
    }

    /**
     * Returns the marker color.
     */
    public Color getMarkerColor() {
        return markerColor;
    }

    /**
     * Sets the marker color.
     */
    public void setMarkerColor(Color markerColor) {
        this.markerColor = markerColor;
    }

    /**
     * Returns the character drawn when a font is set.
     */
    public char getChar() {
        return character;
    }

    /**
     * Sets the character drawn when a font is set.
     */
    public void setChar(char character) {
        this.character = character;
    }

    /**
     * Returns the font of the character, or <code>null</code> for standard markers.
     */
    public Font getFont() {
        return font;
    }

    /**
     * Sets the font of the character; <code>null</code> gives standard markers.
     */
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * Tells whether the character is drawn antialiased.
     */
    public boolean isAntialiasing() {
        return antialiasing;
    }

    /**
     * Sets whether the character is drawn antialiased.
     */
    public void setAntialiasing(boolean antialiasing) {
        this.antialiasing = antialiasing;
    }

    /**
     * Returns the paint that fills the character.
     */
    public Paint getFillPaint() {
        return fillPaint;
    }

    /**
     * Sets the paint that fills the character.
     */
    public void setFillPaint(Paint fillPaint) {
        this.fillPaint = fillPaint;
    }

    /**
     * Returns the paint of the outline of the character, or <code>null</code> for none.
     */
    public Paint getStrokePaint() {
        return strokePaint;
    }

    /**
     * Sets the paint of the outline of the character.
     */
    public void setStrokePaint(Paint strokePaint) {
        this.strokePaint = strokePaint;
    }

    /**
     * Returns the rotation of the character, in degrees.
     */
    public double getRotation() {
        return rotation;
    }

    /**
     * Sets the rotation of the character, in degrees.
     */
    public void setRotation(double rotation) {
        this.rotation = rotation;
    }
}
