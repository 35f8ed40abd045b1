package ilog.views.maps.graphic;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicUtil;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.StyleEvent;
import ilog.views.maps.graphic.style.StyleListener;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.print.IlvPrintUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * This class represents a marker. A marker is a symbol associated with a geographic location on the map.
 */
public class IlvMapMarker extends IlvMarker implements IlvMapGraphic {

    /**
     * <code>IlvMarkerCharacter</code> marker type allows to display a character.
     * @see #setType(int)
     */
    public static final int IlvMarkerCharacter = 1 << 10;

    /**
     * <code>IlvMarkerImage</code> marker type allows to display an image.
     * @see #setType(int)
     */
    public static final int IlvMarkerImage = 1 << 12;

    /**
     * Field name under which the style is written and read back. write omits it when there is no
     * style, and the stream constructor accepts its absence.
     */
    private static final String styleKey = "style";

    private IlvPointStyle style;

    private StyleListener styleListener;

    /**
     * Glyph cache fields are transient and are rebuilt by updateGlyph whenever the font, character
     * or size no longer match.
     */
    private transient double glyphScale = 1;

    private transient double glyphOffsetX;

    private transient double glyphOffsetY;

    /**
     * One-character buffer shared by createGlyphVector and drawChars.
     */
    private char[] glyphChars = new char[1];

    private transient Font glyphFont;

    private transient int glyphSize;

    private transient char glyphChar;

    /**
     * Constructs a marker with no location.
     */
    public IlvMapMarker() {
    }

    /**
     * Constructs a marker at location p with marker type 1.
     */
    public IlvMapMarker(IlvPoint p) {
        super(p, 1);
    }

    /**
     * Copy constructor. Allocates a new IlvMapMarker object with the same properties as
     * the supplied source.
     */
    public IlvMapMarker(IlvMapMarker source) {
        super(source);
        // Takes the source's style object itself, or a new default one if the source had none.
        setStyle(source.getStyle());
        IlvMapCompositeLink.copyLinks(source, this);
    }

    /**
     * Constructs a marker at location p with marker type type.
     */
    public IlvMapMarker(IlvPoint p, int type) {
        super(p, type);
    }

    /**
     * Constructs a marker at location p with marker type type and marker size size.
     */
    public IlvMapMarker(IlvPoint p, int type, int size) {
        super(p, type, size);
    }

    /**
     * Constructor to create a marker from an input stream.
     * @exception IlvReadFileException if the input operation can't be performed
     */
    public IlvMapMarker(IlvInputStream input) throws IlvReadFileException {
        super(input);
        // A stream without a style field is accepted. A default style is then created on first
        // access.
        try {
            setStyle((IlvMapStyle) input.readPersistentObject(styleKey));
        } catch (IlvFieldNotFoundException fex) {
        }
    }

    /**
     * Stores the receiver to an output stream.
     * @exception IOException if the output operation can't be performed
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
        super.write(output);
        if (style != null) {
            output.write(styleKey, style);
        }
    }

    /**
     * Created once so that setStyle can remove the exact instance it added. The field keeps the
     * weakly registered listener reachable.
     */
    StyleListener getStyleListener() {
        if (styleListener == null) {
            styleListener = new StyleListener() {
                @Override
                public void styleChanged(StyleEvent evt) {
                    // The style is the source of truth. Its change events push size, type and
                    // foreground into the superclass. Values are cast to Integer or Color as
                    // shown.
                    if ("size".equals(evt.getAttribute())) {
                        applySize(((Integer) evt.getNewValue()).intValue());
                    }
                    if ("type".equals(evt.getAttribute())) {
                        applyType(((Integer) evt.getNewValue()).intValue());
                    }
                    if ("foreground".equals(evt.getAttribute())) {
                        applyForeground((Color) evt.getNewValue());
                    }
                }
            };
        }
        return styleListener;
    }

    /**
     * Gets the marker's color.
     */
    public Color getForegound() {
        return getPointStyle().getForeground();
    }

    /**
     * Sets the marker's color.
     * @see IlvGraphic#setForeground
     */
    @Override
    public void setForeground(Color c) {
        // Goes through the style. The superclass value only changes when the style event calls
        // applyForeground.
        getPointStyle().setForeground(c);
    }

    /**
     * Calls super directly, because calling setForeground would re-enter the style and fire again.
     */
    void applyForeground(Color c) {
        super.setForeground(c);
    }

    /**
     * Returns the size of the marker.
     */
    @Override
    public int getSize() {
        return getPointStyle().getSize();
    }

    /**
     * Sets the size of the marker.
     */
    @Override
    public void setSize(int type) {
        getPointStyle().setSize(type);
    }

    void applySize(int type) {
        super.setSize(type);
    }

    /**
     * Returns the type of the marker.
     */
    public int getType() {
        return getPointStyle().getType();
    }

    /**
     * Sets the type of the marker.
     */
    @Override
    public void setType(int type) {
        getPointStyle().setType(type);
    }

    void applyType(int type) {
        super.setType(type);
    }

    /**
     * Never null, since getStyle creates a default.
     */
    IlvPointStyle getPointStyle() {
        return (IlvPointStyle) getStyle();
    }

    /**
     * Sets the style of the marker.
     */
    public void setStyle(IlvMapStyle style) {
        // The listener is detached from the old style first, so later changes to it no longer
        // reach this marker.
        StyleListener l = getStyleListener();
        if (this.style != null) {
            this.style.removeStyleListener(l);
        }
        // Any non-point style fails this cast. Passing null makes getPointStyle below install a
        // fresh default IlvPointStyle.
        this.style = (IlvPointStyle) style;
        if (this.style != null) {
            this.style.addWeakStyleListener(l);
        }
        // The listener reports only later changes, so the new style's current values are copied
        // into the superclass now.
        applySize(getPointStyle().getSize());
        applyForeground(getPointStyle().getForeground());
        applyType(getPointStyle().getType());
    }

    /**
     * Gets the style of the marker.
     */
    public IlvMapStyle getStyle() {
        // Created lazily. Each call rebinds the style to this marker.
        if (style == null) {
            setStyle(new IlvPointStyle());
        }
        style.setGraphic(this);
        return style;
    }

    /**
     * Returns a copy of the receiving marker.
     */
    @Override
    public IlvGraphic copy() {
        return new IlvMapMarker(this);
    }

    /**
     * Returns a new IlvMapMarker object with the same properties as the current
     * IlvMapMarker. This implementation applies the coordinate transformation to the
     * position of the point and returns a new IlvMapMarker with the transformed
     * position
     * @see #copy
     * @param transformation the transformation to apply to the marker reference point
     */
    public IlvGraphic copy(IlvCoordinateTransformation transformation) throws IlvCoordinateTransformationException {
        IlvMapMarker marker = (IlvMapMarker) copy();
        marker.setPoint(IlvMapUtil.transform(getPoint(), transformation));
        return marker;
    }

    /**
     * Returns the foreground color of a marker.
     * @see IlvGraphic#setForeground
     * @see IlvGraphic#draw
     */
    public Color getForeground() {
        return getPointStyle().getForeground();
    }

    /**
     * Displays a marker on the graphic context g through the transformer t. The
     * position of the marker uses the center of the bounding rectangle.
     * @see IlvGraphic#setForeground
     * @see IlvGraphic#display
     */
    @Override
    public void draw(Graphics g, IlvTransformer t) {
        IlvPoint p = this.getPoint();
        if (t != null) {
            t.apply(p);
        }
        g.setColor(getForeground());
        // When printing, undo the print scale around p so the marker keeps its screen size. For
        // example, a print scale of 4 is countered by 0.25, and p stays fixed.
        if (IlvGraphicUtil.isPrinting(g)) {
            // Works on a copy so the transform changes stay local. The copy is disposed in
            // finally.
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                AffineTransform str = (AffineTransform) g2.getRenderingHint(IlvPrintUtil.KEY_PRINTING_TRANSFORM);
                if (str != null) {
                    // unscale because glyphs will be already have been scaled
                    // by the transformer
                    g2.translate(p.x, p.y);
                    g2.scale(1 / str.getScaleX(), 1 / str.getScaleY());
                    g2.translate(-p.x, -p.y);
                }
                drawMarkerShape(g2, p, getType(), getSize());
            } finally {
                g2.dispose();
            }
        } else {
            drawMarkerShape(g, p, getType(), getSize());
        }
    }

    /**
     * The argument is the marker size; it is compared with and stored in glyphSize.
     */
    private void updateGlyph(int type) {
        char c = '@';
        Font font = new Font("Dialog", Font.PLAIN, 12);
        if (getStyle() instanceof IlvPointStyle) {
            IlvPointStyle pointStyle = (IlvPointStyle) getStyle();
            c = pointStyle.getChar();
            font = pointStyle.getFont();
        }
        // The font is compared by identity, so an equal but distinct Font still rebuilds the
        // cache.
        if (font == glyphFont && c == glyphChar && type == glyphSize) {
            return;
        }
        FontRenderContext fontRenderContext = new FontRenderContext(null, true, true);
        glyphChars[0] = c;
        GlyphVector vector = font.createGlyphVector(fontRenderContext, glyphChars);
        Rectangle2D bbox = vector.getVisualBounds();
        glyphOffsetX = bbox.getX();
        glyphOffsetY = bbox.getY();
        // Fits the glyph's visual bounds into a 2*size square while keeping its aspect ratio. For
        // size 10 and bounds 8x12, the scale is min(20/8, 20/12) ≈ 1.67, giving about 13x20.
        glyphScale = Math.min(2 * type / bbox.getWidth(), 2 * type / bbox.getHeight());
        glyphFont = font;
        glyphSize = type;
        glyphChar = c;
    }

    private void drawMarkerShape(Graphics g, IlvPoint pt, int type, int size) {
        if ((type & IlvMarkerCharacter) != 0) {
            updateGlyph(size);
            Graphics2D g2d = (Graphics2D) g.create();
            g2d.setFont(glyphFont);
            // Moves to the top-left of the square centred on pt, scales, then shifts so the
            // glyph's visual top-left lands on the origin.
            g2d.translate(pt.x - size, pt.y - size);
            g2d.scale(glyphScale, glyphScale);
            g2d.translate(-glyphOffsetX, -glyphOffsetY);
            g2d.drawChars(glyphChars, 0, 1, 0, 0);
        } else if ((type & IlvMarkerImage) != 0) {
            if (getStyle() instanceof IlvPointStyle) {
                Image image = ((IlvPointStyle) getStyle()).getImage();
                if (image != null) {
                    int w = image.getWidth(null);
                    int h = image.getHeight(null);
                    int imW;
                    int imH;
                    // The longer side becomes 2*size and the other keeps the ratio, truncated to
                    // int. For example, a 40x20 image at size 8 is drawn 16x8, centred on pt.
                    if (w > h) {
                        imW = 2 * size;
                        imH = (int) (2.0 * size * h / w);
                    } else {
                        imW = (int) (2.0 * size * w / h);
                        imH = 2 * size;
                    }
                    g.drawImage(image, (int) (pt.x - imW / 2), (int) (pt.y - imH / 2), imW, imH, null);
                }
            }
        } else {
            // Outline first. Then, for the four exact type values below only, a second call with
            // another type paints the inside.
            DrawMarker(g, pt, type, size);
            if (getStyle() instanceof IlvPointStyle) {
                {
                    // draw the inside of the marker with the background color
                    Color c = (Color) ((IlvPointStyle) getStyle()).getAttribute("background");
                    // With no background attribute, nothing is painted inside.
                    if (c != null) {
                        g.setColor(c);
                        switch (type) {
                        case 32:
                            DrawMarker(g, pt, 1, size);
                            break;
                        case 64:
                            DrawMarker(g, pt, 4, size);
                            break;
                        case 128:
                            DrawMarker(g, pt, 2, size);
                            break;
                        case 512:
                            DrawMarker(g, pt, 256, size);
                            break;
                        default:
                            // nothing for non filled markers
                        }
                    }
                }
            }
        }
    }

    public IlvMapGeometry makeGeometry() {
        IlvPoint p = getPoint();
        // y is negated between the view point and the map coordinate; for example, (3, -5) becomes
        // (3, 5).
        IlvCoordinate c = new IlvCoordinate(p.x, -p.y);
        IlvMapGeometry g = new IlvMapPoint(c);
        return g;
    }

}
