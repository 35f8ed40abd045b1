/*
 * Holds the settings for drawing map lines, reads and writes them as named fields, and applies
 * them to the graphics a renderer makes. apply dispatches on the graphic type: graphic sets
 * recurse into their elements, polylines get color, width, cap, join and dashes directly, and
 * general paths get a BasicStroke from getStroke, plus a paint and zoom flags. The optional fields
 * (paint, lineStyle and the decoration) are written only when present. The reading constructor
 * gets them inside catches, which leave them null when absent.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.graphic.IlvMapPolyline;
import ilog.views.maps.graphic.IlvPathDecoration;
import ilog.views.maps.internalutil.IlvMapGraphicUtility;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.io.IOException;

/**
 * The settings with which lines are drawn: color (foreground), or any paint for the lines
 * drawn as general paths, width, end cap, line join and dashes (line style), an optional path
 * decoration, and the zoom flags of general paths.
 */
public class IlvMapLineRenderingStyle extends IlvMapRenderingStyle {

    /**
     * Colors polylines, and strokes general paths while paint is null.
     */
    private Color foreground = Color.black;
    /**
     * Null by default; only general paths use it.
     */
    private Paint paint;
    /**
     * Zero by default; getStroke turns a negative width into 0.
     */
    private float lineWidth;
    private int endCap = BasicStroke.CAP_BUTT;
    private int lineJoin = BasicStroke.JOIN_MITER;
    /**
     * Null means a solid line, and getStroke also treats an empty array as solid.
     */
    private float[] lineStyle;
    /**
     * When true, getMaximumLineWidth lifts the width limit, and applyStroke also turns on paint
     * zooming for general paths.
     */
    private boolean lineWidthZoomed;
    private boolean paintZoomed;
    private boolean paintAbsolute;
    /**
     * Within this class the scale is only kept, read and written.
     */
    private float scale = 1.0e-6f;
    /**
     * Null means no decoration; it is written only when it is an IlvPersistentObject.
     */
    private IlvPathDecoration pathDecoration;
    private boolean decorationOnly;

    /**
     * Creates a style for thin black solid lines.
     */
    public IlvMapLineRenderingStyle() {
    }

    /**
     * Reads a style. The paint, the line style and the decoration are optional.
     * @param stream The input stream.
     */
    public IlvMapLineRenderingStyle(IlvInputStream stream) throws IlvReadFileException {
        // Fields read without a catch are required, and a missing one ends the read with an
        // exception.
        foreground = stream.readColor("foreground");
        try {
            // A missing paint field leaves paint null, so the foreground is used; the empty catch
            // is what makes the field optional.
            paint = IlvMapGraphicUtility.ReadPaint("paint", stream);
        } catch (IlvFieldNotFoundException e) {
        }
        lineWidth = stream.readFloat("lineWidth");
        endCap = stream.readInt("endCap");
        lineJoin = stream.readInt("lineJoin");
        try {
            // Missing dashes leave lineStyle null, a solid line.
            lineStyle = stream.readFloatArray("lineStyle");
        } catch (IlvFieldNotFoundException e) {
        }
        lineWidthZoomed = stream.readBoolean("lineWidthZoomed");
        paintZoomed = stream.readBoolean("paintZoomed");
        paintAbsolute = stream.readBoolean("paintAbsolute");
        scale = stream.readFloat("scale");
        try {
            // A missing decoration leaves it null; an object of another type fails the cast.
            pathDecoration = (IlvPathDecoration) stream.readPersistentObject("decoration");
        } catch (IlvFieldNotFoundException e) {
        }
        decorationOnly = stream.readBoolean("decorationOnly");
    }

    /**
     * Writes the style. A decoration is written only if it is persistent.
     */
    @Override
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("foreground", foreground);
        // Paint and dashes are skipped when null, and the reading constructor maps their absence
        // back to null.
        if (paint != null) {
            IlvMapGraphicUtility.WritePaint("paint", stream, paint);
        }
        stream.write("lineWidth", lineWidth);
        stream.write("endCap", endCap);
        stream.write("lineJoin", lineJoin);
        if (lineStyle != null) {
            stream.write("lineStyle", lineStyle);
        }
        stream.write("lineWidthZoomed", lineWidthZoomed);
        stream.write("paintZoomed", paintZoomed);
        stream.write("paintAbsolute", paintAbsolute);
        stream.write("scale", scale);
        // A decoration that is not persistent is left out, so reading the style back gives no
        // decoration.
        if (pathDecoration instanceof IlvPersistentObject) {
            stream.write("decoration", (IlvPersistentObject) pathDecoration);
        }
        stream.write("decorationOnly", decorationOnly);
    }

    /**
     * Gives a line made by a renderer the look of this style. A graphic set passes it on to
     * its elements.
     */
    void apply(IlvGraphic graphic) {
        // Graphics that are neither sets, polylines nor general paths are left unchanged.
        if (graphic instanceof IlvGraphicSet) {
            IlvGraphicSet set = (IlvGraphicSet) graphic;
            for (int i = 0; i < set.getCardinal(); i++) {
                apply(set.getObject(i));
            }
        } else if (graphic instanceof IlvPolyline) {
            IlvPolyline line = (IlvPolyline) graphic;
            line.setForeground(foreground);
            line.setLineWidth(lineWidth);
            // With lineWidthZoomed false this maximum equals the width itself; otherwise it is
            // Float.MAX_VALUE.
            line.setMaximumLineWidth(getMaximumLineWidth());
            line.setEndCap(endCap);
            line.setLineJoin(lineJoin);
            // The dash array is passed as stored, an empty one included, unlike getStroke, which
            // turns an empty one into null.
            line.setLineStyle(lineStyle);
            // Only map polylines take the decoration settings; plain polylines skip them.
            if (line instanceof IlvMapPolyline) {
                ((IlvMapPolyline) line).setDecoration(pathDecoration);
                ((IlvMapPolyline) line).setDecorationOnly(decorationOnly);
            }
        } else if (graphic instanceof IlvGeneralPath) {
            IlvGeneralPath path = (IlvGeneralPath) graphic;
            // Lines drawn as general paths are stroked only, never filled.
            path.setFillOn(false);
            path.setStrokeOn(true);
            applyStroke(path);
        }
    }

    /**
     * Sets the stroke, its paint and the zoom flags of a general path.
     */
    void applyStroke(IlvGeneralPath path) {
        path.setStroke(getStroke());
        // A null paint falls back to the foreground color.
        path.setStrokePaint(paint != null ? paint : foreground);
        // Either flag turns paint zooming on, so a zoomed line width alone is enough.
        path.setPaintZoomed(paintZoomed || lineWidthZoomed);
        path.setPaintAbsolute(paintAbsolute);
    }

    /**
     * Returns the maximum line width on screen of the polylines and graphic paths: the width
     * when it does not zoom, else no limit (the largest float).
     */
    float getMaximumLineWidth() {
        // Example: width 2 not zoomed gives 2; the same width zoomed gives Float.MAX_VALUE.
        return lineWidthZoomed ? Float.MAX_VALUE : lineWidth;
    }

    /**
     * Returns the stroke made of the width, end cap, line join and line style.
     */
    public BasicStroke getStroke() {
        // BasicStroke rejects an empty dash array and a negative width, hence the null and the
        // clamp to 0; 10 is BasicStroke's usual miter limit and 0 the dash phase.
        float[] dashes = (lineStyle == null || lineStyle.length == 0) ? null : lineStyle;
        return new BasicStroke(Math.max(lineWidth, 0), endCap, lineJoin, 10f, dashes, 0);
    }

    /**
     * Sets the width, end cap, line join and line style from a stroke.
     */
    public void setStroke(BasicStroke stroke) {
        // The stroke's miter limit and dash phase are not kept, so getStroke afterwards uses 10
        // and 0; a solid stroke's dash array is null, which gives a solid line.
        lineWidth = stroke.getLineWidth();
        endCap = stroke.getEndCap();
        lineJoin = stroke.getLineJoin();
        lineStyle = stroke.getDashArray();
    }

    /**
     * Returns the paint of the lines drawn as general paths, or <code>null</code> to use the
     * foreground.
     */
    public Paint getPaint() {
        return paint;
    }

    /**
     * Sets the paint of the lines drawn as general paths.
     */
    public void setPaint(Paint paint) {
        // Null makes general paths use the foreground.
        this.paint = paint;
    }

    /**
     * Tells whether the line width zooms with the map.
     */
    public boolean isLineWidthZoomed() {
        return lineWidthZoomed;
    }

    /**
     * Sets whether the line width zooms with the map.
     */
    public void setLineWidthZoomed(boolean lineWidthZoomed) {
        // Also turns on paint zooming for general paths and raises the polylines' maximum width to
        // Float.MAX_VALUE.
        this.lineWidthZoomed = lineWidthZoomed;
    }

    /**
     * Tells whether the stroke and paint of general paths zoom with the map.
     */
    public boolean isPaintZoomed() {
        return paintZoomed;
    }

    /**
     * Sets whether the stroke and paint of general paths zoom with the map.
     */
    public void setPaintZoomed(boolean paintZoomed) {
        // Has no effect while the line width zooms, since applyStroke combines the two flags with
        // OR.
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
     * Returns the line color.
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * Sets the line color.
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    /**
     * Returns the line width.
     */
    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * Sets the line width.
     */
    public void setLineWidth(float lineWidth) {
        // A negative width is kept here, but getStroke turns it into 0 for general paths.
        this.lineWidth = lineWidth;
    }

    /**
     * Returns the end cap, one of the <code>BasicStroke.CAP_</code> values.
     */
    public int getEndCap() {
        return endCap;
    }

    /**
     * Sets the end cap.
     */
    public void setEndCap(int endCap) {
        // getStroke passes this to BasicStroke, which rejects values other than its CAP_
        // constants.
        this.endCap = endCap;
    }

    /**
     * Returns the line join, one of the <code>BasicStroke.JOIN_</code> values.
     */
    public int getLineJoin() {
        return lineJoin;
    }

    /**
     * Sets the line join.
     */
    public void setLineJoin(int lineJoin) {
        // getStroke passes this to BasicStroke, which rejects values other than its JOIN_
        // constants.
        this.lineJoin = lineJoin;
    }

    /**
     * Returns the dash lengths, or <code>null</code> for a solid line.
     */
    public float[] getLineStyle() {
        return lineStyle;
    }

    /**
     * Sets the dash lengths; <code>null</code> gives a solid line.
     */
    public void setLineStyle(float[] lineStyle) {
        // The array is stored as given, not copied, so later changes to it show in the style.
        this.lineStyle = lineStyle;
    }

    /**
     * Returns the map scale of the style.
     */
    public float getScale() {
        return scale;
    }

    /**
     * Sets the map scale of the style.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    /**
     * Returns the decoration drawn along the lines, or <code>null</code>.
     */
    public IlvPathDecoration getPathDecoration() {
        return pathDecoration;
    }

    /**
     * Sets the decoration drawn along the lines.
     */
    public void setPathDecoration(IlvPathDecoration pathDecoration) {
        // apply passes it to map polylines only, and write saves it only when it is persistent.
        this.pathDecoration = pathDecoration;
    }

    /**
     * Tells whether only the decoration is drawn.
     */
    public boolean isDecorationOnly() {
        return decorationOnly;
    }

    /**
     * Sets whether only the decoration is drawn.
     */
    public void setDecorationOnly(boolean decorationOnly) {
        // apply passes this flag only to map polylines.
        this.decorationOnly = decorationOnly;
    }
}
