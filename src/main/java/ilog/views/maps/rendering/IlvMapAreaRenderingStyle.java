/*
 * Holds the fill and outline settings of areas and pushes them onto whatever graphic an area
 * renderer produced. apply dispatches on the graphic's class. Graphic sets are walked recursively,
 * the three path kinds each get the fill and outline settings in the form their own API takes, and
 * any other graphic goes to the line rendering style as an open line. getFillPaint settles the
 * precedence between paint, pattern and color that the branches use. The nested line style is
 * created lazily and is written only when set.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;
import ilog.views.util.java2d.IlvPattern;

import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;

/**
 * The settings with which areas are drawn. The inside is filled (when filling is on) with
 * the paint, else the fill pattern, else the fill color; the outline is drawn (when drawing
 * the stroke is on) with the line rendering style.
 */
public class IlvMapAreaRenderingStyle extends IlvMapRenderingStyle {

    /**
     * Starts light gray, but a stream lacking the field sets it to null rather than keeping this
     * default.
     */
    private Color fillColor = Color.lightGray;
    private Paint paint;
    private IlvPattern fillPattern;
    /**
     * paintZoomed and paintAbsolute are used only for general paths.
     */
    private boolean paintZoomed;
    private boolean paintAbsolute;
    /**
     * These two flags are read by every path branch of apply; they never reach graphics handed to
     * the line style as open lines.
     */
    private boolean fillingObject = true;
    private boolean drawingStroke = true;
    /**
     * Null until it is set, read or first asked for. apply asks for it, so after any apply it is
     * no longer null and gets written.
     */
    private IlvMapLineRenderingStyle lineRenderingStyle;

    /**
     * Creates a style for light gray areas outlined in black.
     */
    public IlvMapAreaRenderingStyle() {
    }

    /**
     * Reads a style. The colors, paints and line style are optional.
     * @param stream The input stream.
     */
    public IlvMapAreaRenderingStyle(IlvInputStream stream) throws IlvReadFileException {
        try {
            fillColor = stream.readColor("fillColor");
        } catch (IlvFieldNotFoundException e) {
            // A missing field means no fill color, so a style written with a null fill color reads
            // back with null instead of light gray.
            fillColor = null;
        }
        try {
            paint = IlvMapGraphicUtility.ReadPaint("paint", stream);
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            fillPattern = stream.readPattern("fillPattern");
        } catch (IlvFieldNotFoundException e) {
        }
        // These four flags are read without a catch, so the stream must carry each of them.
        paintZoomed = stream.readBoolean("paintZoomed");
        paintAbsolute = stream.readBoolean("paintAbsolute");
        fillingObject = stream.readBoolean("filling");
        drawingStroke = stream.readBoolean("drawingStroke");
        try {
            lineRenderingStyle =
                (IlvMapLineRenderingStyle) stream.readPersistentObject("lineStyle");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        if (fillColor != null) {
            stream.write("fillColor", fillColor);
        }
        if (paint != null) {
            IlvMapGraphicUtility.WritePaint("paint", stream, paint);
        }
        if (fillPattern != null) {
            stream.write("fillPattern", fillPattern);
        }
        stream.write("paintZoomed", paintZoomed);
        stream.write("paintAbsolute", paintAbsolute);
        stream.write("filling", fillingObject);
        stream.write("drawingStroke", drawingStroke);
        if (lineRenderingStyle != null) {
            stream.write("lineStyle", lineRenderingStyle);
        }
    }

    /**
     * Returns the paint that fills the inside: the paint, else the fill pattern, else the
     * fill color.
     */
    Paint getFillPaint() {
        // A set paint wins over everything. With only a pattern and a color, the pattern is used.
        // The color, possibly null, is returned only when both paint and pattern are null.
        return paint != null ? paint : fillPattern != null ? fillPattern : fillColor;
    }

    /**
     * Gives an area made by a renderer the look of this style. A graphic set passes it on to
     * its elements; an open line gets the line rendering style.
     */
    void apply(IlvGraphic graphic) {
        IlvMapLineRenderingStyle line = getLineRenderingStyle();
        // Nested sets recurse, so every leaf of a tree of sets gets the style through its own
        // branch.
        if (graphic instanceof IlvGraphicSet) {
            IlvGraphicSet set = (IlvGraphicSet) graphic;
            for (int i = 0; i < set.getCardinal(); i++) {
                apply(set.getObject(i));
            }
        } else if (graphic instanceof IlvMapGraphicPath) {
            // Map graphic paths are tested before plain graphic paths, so a graphic matching both
            // takes this branch. Its settings go into the path's style object rather than onto the
            // path itself.
            IlvMapGraphicPath path = (IlvMapGraphicPath) graphic;
            IlvGraphicPathStyle style = (IlvGraphicPathStyle) path.getStyle();
            // The background is also taken as paint, so the paint is set after it.
            style.setBackground(fillColor);
            style.setPaint(getFillPaint());
            style.setFilling(fillingObject);
            style.setDrawingStroke(drawingStroke);
            // The outline settings come from the line style, the fill settings from this style.
            style.setForeground(line.getForeground());
            style.setLineWidth(line.getLineWidth());
            path.setMaximumLineWidth(line.getMaximumLineWidth());
            style.setLineStyle(line.getLineStyle());
            style.setEndCap(line.getEndCap());
            style.setLineJoin(line.getLineJoin());
            style.setDecoration(line.getPathDecoration());
            style.setDecorationOnly(line.isDecorationOnly());
        } else if (graphic instanceof IlvGraphicPath) {
            IlvGraphicPath path = (IlvGraphicPath) graphic;
            Paint fill = getFillPaint();
            // A graphic path's background takes only a color, so a pattern or a paint that is not
            // a color falls back to the fill color here.
            path.setBackground(fill instanceof Color ? (Color) fill : fillColor);
            path.setForeground(line.getForeground());
            path.setLineWidth(line.getLineWidth());
            path.setMaximumLineWidth(line.getMaximumLineWidth());
            path.setLineStyle(line.getLineStyle());
            // With filling off the rule is 0, whatever drawingStroke says. Filling with the stroke
            // gives 2, and filling without it gives 1.
            path.setDrawRule(!fillingObject ? 0 : drawingStroke ? 2 : 1);
        } else if (graphic instanceof IlvGeneralPath) {
            IlvGeneralPath path = (IlvGeneralPath) graphic;
            // The line style sets the stroke first; the fill and on/off flags after it come from
            // this style.
            line.applyStroke(path);
            path.setFillOn(fillingObject);
            path.setStrokeOn(drawingStroke);
            path.setFillPaint(getFillPaint());
            // The paint zooms when either this style asks for it or the line style zooms its line
            // width.
            path.setPaintZoomed(paintZoomed || line.isLineWidthZoomed());
            path.setPaintAbsolute(paintAbsolute);
        } else {
            // Anything that is not a set or a path is treated as an open line and gets only the
            // line style, with no fill.
            line.apply(graphic);
        }
    }

    /**
     * Returns the color of the inside, used when neither paint nor pattern is set.
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * Sets the color of the inside; <code>null</code> leaves it unpainted.
     */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Returns the paint of the inside, or <code>null</code>.
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * Sets the paint of the inside; it is used before the pattern and the fill color.
     */
    public void setPaint(Paint paint) {
        this.paint = paint;
    }

    /**
     * Returns the pattern of the inside, or <code>null</code>.
     */
    public IlvPattern getFillPattern() {
        return fillPattern;
    }

    /**
     * Sets the pattern of the inside; it is used when no paint is set.
     */
    public void setFillPattern(IlvPattern fillPattern) {
        this.fillPattern = fillPattern;
    }

    /**
     * Tells whether the paint of general paths zooms with the map.
     */
    public boolean isPaintZoomed() {
        return paintZoomed;
    }

    /**
     * Sets whether the paint of general paths zooms with the map.
     */
    public void setPaintZoomed(boolean paintZoomed) {
        this.paintZoomed = paintZoomed;
    }

    /**
     * Tells whether the paint of general paths is fixed in view coordinates.
     */
    public boolean isPaintAbsolute() {
        return paintAbsolute;
    }

    /**
     * Sets whether the paint of general paths is fixed in view coordinates.
     */
    public void setPaintAbsolute(boolean paintAbsolute) {
        this.paintAbsolute = paintAbsolute;
    }

    /**
     * Tells whether the inside is filled.
     */
    public boolean isFillingObject() {
        return fillingObject;
    }

    /**
     * Sets whether the inside is filled.
     */
    public void setFillingObject(boolean fillingObject) {
        this.fillingObject = fillingObject;
    }

    /**
     * Tells whether the outline is drawn.
     */
    public boolean isDrawingStroke() {
        return drawingStroke;
    }

    /**
     * Sets whether the outline is drawn.
     */
    public void setDrawingStroke(boolean drawingStroke) {
        this.drawingStroke = drawingStroke;
    }

    /**
     * Returns the style of the outline; a default one is created when none is set.
     */
    public IlvMapLineRenderingStyle getLineRenderingStyle() {
        if (lineRenderingStyle == null) {
            lineRenderingStyle = new IlvMapLineRenderingStyle();
        }
        return lineRenderingStyle;
    }

    /**
     * Sets the style of the outline.
     */
    public void setLineRenderingStyle(IlvMapLineRenderingStyle lineRenderingStyle) {
        this.lineRenderingStyle = lineRenderingStyle;
    }
}
