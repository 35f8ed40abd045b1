/*
 * Turns a text feature into a label graphic whose class can be chosen. makeGraphic converts the
 * text's anchor, either its point or its rectangle, into view coordinates. createText then builds
 * an instance of the label class by reflection from that anchor and the string and, for map
 * labels, copies the style's attributes onto it. A zoomable label anchored on a point is then
 * scaled about that point. The label class is written by name and must be loadable by
 * Class.forName when the renderer is read back.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.graphic.IlvMapLabel;
import ilog.views.maps.projection.IlvProjectionUtil;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * Renders text features as labels styled by an {@link IlvMapTextRenderingStyle}. A label is
 * anchored on the point of the text, or fitted in its rectangle. A zoomable label anchored on
 * a point is scaled by the scale factor of the style, so that its text has its font size at
 * the style's map scale.
 */
public class IlvDefaultTextRenderer implements IlvFeatureRenderer {

    /**
     * Null until it is set, read or first asked for; write skips it while it is null.
     */
    private IlvMapTextRenderingStyle textRenderingStyle;
    /**
     * Written and read by its fully qualified name; an unknown name on reading fails the whole
     * read.
     */
    private Class labelClass = IlvMapLabel.class;

    /**
     * Creates a renderer of map labels with the default text rendering style.
     */
    public IlvDefaultTextRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultTextRenderer(IlvInputStream stream) throws IlvReadFileException {
        try {
            textRenderingStyle =
                (IlvMapTextRenderingStyle) stream.readPersistentObject("textStyle");
        } catch (IlvFieldNotFoundException e) {
        }
        // Unlike the style, the class name is read without a catch, so it is not optional in the
        // stream.
        String name = stream.readString("labelClass");
        try {
            labelClass = Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IlvReadFileException("unknown label class " + name);
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        if (textRenderingStyle != null) {
            stream.write("textStyle", textRenderingStyle);
        }
        stream.write("labelClass", labelClass.getName());
    }

    /**
     * Makes the label of a text feature.
     * @return The label, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is not a text or the label cannot be
     *            created.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        if (!(geometry instanceof IlvMapText)) {
            throw new IlvMapRenderException("not a text");
        }
        IlvMapText text = (IlvMapText) geometry;
        IlvMapTextRenderingStyle style = getTextRenderingStyle();
        IlvRect r = text.getRectangle();
        Object key;
        // The kind of anchor built here decides which label constructor createText looks for: a
        // rectangle key needs one taking IlvRect, a point key one taking IlvPoint.
        if (r != null) {
            // The rectangle is given by its upper left corner (largest y) and its size.
            IlvPoint p1 = new IlvPoint(), p2 = new IlvPoint();
            IlvProjectionUtil.ToViews(transformation, new IlvCoordinate(r.x, r.y), p1);
            // For a text rectangle at (100, 50), 20 wide and 10 high, the corners converted are
            // (100, 50) and (120, 40).
            IlvProjectionUtil.ToViews(transformation,
                                      new IlvCoordinate(r.x + r.width, r.y - r.height), p2);
            // This is the same normalization as the image renderer's Bounds: min and abs give a
            // positive size whatever order the corners have in view coordinates.
            key = new IlvRect(Math.min(p1.x, p2.x), Math.min(p1.y, p2.y),
                              Math.abs(p2.x - p1.x), Math.abs(p2.y - p1.y));
        } else {
            IlvPoint p = new IlvPoint();
            IlvProjectionUtil.ToViews(transformation, text.getPoint(), p);
            key = p;
        }
        IlvGraphic graphic = createText(labelClass, key, text.getText(), style);
        // Scaling is skipped for rectangle anchors, for a null transformation (whose target system
        // cannot be asked for) and for labels that do not zoom.
        if (graphic != null && key instanceof IlvPoint && transformation != null
            && graphic.zoomable()) {
            double ratio = style.getScaleFactor(transformation.getTargetCS());
            // A ratio of exactly 1 leaves the graphic as it is.
            if (ratio != 1.0) {
                IlvPoint p = (IlvPoint) key;
                // The transformer scales by ratio about the anchor p, keeping p fixed: x becomes
                // ratio * x + p.x * (1 - ratio). With ratio 2 and p at (10, 10), the point (12,
                // 10) goes to (14, 10) while p stays where it is.
                graphic.applyTransform(new IlvTransformer(ratio, 0, 0, ratio,
                                                          p.x * (1 - ratio), p.y * (1 - ratio)));
            }
        }
        return graphic;
    }

    /**
     * Creates a label of the given class, through its constructor taking the anchor (a point
     * or a rectangle) and the text. A map label gets the attributes of the style.
     * @exception IlvMapRenderException If the label cannot be created.
     */
    public IlvGraphic createText(Class labelClass, Object key, String label,
                                 IlvMapTextRenderingStyle style)
        throws IlvMapRenderException {
        IlvGraphic text;
        try {
            // getConstructor matches exact public parameter types, so the constructor must declare
            // the anchor's runtime class (IlvPoint or IlvRect) and String.
            text = (IlvGraphic) labelClass.getConstructor(key.getClass(), String.class)
                .newInstance(key, label);
        } catch (Exception e) {
            IlvMapRenderException exception =
                new IlvMapRenderException("cannot create a " + labelClass.getName());
            exception.initCause(e);
            throw exception;
        }
        // Labels of other classes get none of the style's attributes; only their anchor and text
        // come from the feature.
        if (text instanceof IlvMapLabel) {
            IlvMapLabel l = (IlvMapLabel) text;
            l.setFillPaint(style.getFillPaint());
            l.setStrokePaint(style.getStrokePaint());
            l.setBackgroundPaint(style.getBackgroundPaint());
            l.setFramePaint(style.getFramePaint());
            l.setAlignment(style.getAlignment());
            l.setInterline(style.getInterline());
            l.setFont(style.getFont());
            l.setAttachment(style.getAttachment());
            l.setAntialiasing(style.isAntialiasing());
            l.setMaximumHeight(style.getMaximumHeight());
            l.setMinimumHeight(style.getMinimumHeight());
            l.setInnerMargin(style.getInnerMargin());
            l.setBaseTextDirection(style.getBaseTextDirection());
        }
        return text;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Sets the class of the labels: a graphic class with a public constructor taking an
     * anchor point (<code>IlvPoint</code>) or rectangle (<code>IlvRect</code>) and a
     * <code>String</code>.
     */
    public void setLabelClass(Class labelClass) {
        // The class is only checked when a label is created, so a wrong class surfaces later as a
        // render exception from createText.
        this.labelClass = labelClass;
    }

    /**
     * Returns the text rendering style; a default one is created when none is set.
     */
    public IlvMapTextRenderingStyle getTextRenderingStyle() {
        if (textRenderingStyle == null) {
            textRenderingStyle = new IlvMapTextRenderingStyle();
        }
        return textRenderingStyle;
    }

    /**
     * Sets the text rendering style.
     */
    public void setTextRenderingStyle(IlvMapTextRenderingStyle style) {
        textRenderingStyle = style;
    }
}
