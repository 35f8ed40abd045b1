/*
 * Turns a DXF or SVG feature into a graphic by copying the graphic stored as the feature id, never
 * changing the original. makeGraphic chooses between a transformed copy and a plain copy.
 * setProperties then walks the source and the copy side by side, carrying over the colour and
 * width that the reader stored as properties. The renderer keeps only its persistence flag, which
 * isPersistent reports.
 */
package ilog.views.maps.format.dxf;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPolyline;
import ilog.views.io.IlvOutputStream;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.Color;

/**
 * Renders the features of the DXF and SVG readers, whose id is the graphic read from the file.
 * The graphic is copied through the coordinate transformation, and the colour and line width that
 * the DXF reader leaves in its "foreground" and "lineWidth" properties are set on the copy.
 */
public class IlvDXFFeatureRenderer implements IlvFeatureRenderer {

    private final boolean persistent;

    /**
     * Creates a renderer.
     * @param persistent Whether the renderer is saved with the objects that use it.
     */
    public IlvDXFFeatureRenderer(boolean persistent) {
        this.persistent = persistent;
    }

    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        // A feature whose id is null or any other kind of object is refused with a render
        // exception instead of failing on the cast.
        if (!(feature.getId() instanceof IlvGraphic)) {
            throw new IlvMapRenderException("The feature id is not a graphic");
        }
        IlvGraphic source = (IlvGraphic) feature.getId();
        // Only map graphics can be projected, so any other graphic is copied in source
        // coordinates, as is any graphic when no transformation is given.
        IlvGraphic graphic = (transformation != null && source instanceof IlvMapGraphic)
            ? ((IlvMapGraphic) source).copy(transformation)
            : source.copy();
        setProperties(source, graphic);
        return graphic;
    }

    /**
     * Sets the reader's colour and line width of source, and of the members of a set, on the
     * copy. A filled path is filled with the colour too.
     */
    private static void setProperties(IlvGraphic source, IlvGraphic graphic) {
        Color color = (Color) source.getProperty("foreground");
        Float width = (Float) source.getProperty("lineWidth");
        if (color != null) {
            graphic.setForeground(color);
            if (graphic instanceof IlvGraphicPath) {
                // A path also takes the colour as its background, so its filled parts match its
                // outline.
                graphic.setBackground(color);
            }
        }
        // The width applies only to polylines and paths; other graphics keep their own stroke.
        if (width != null && graphic instanceof IlvPolyline) {
            ((IlvPolyline) graphic).setLineWidth(width.floatValue());
        } else if (width != null && graphic instanceof IlvGraphicPath) {
            ((IlvGraphicPath) graphic).setLineWidth(width.floatValue());
        }
        if (source instanceof IlvGraphicSet && graphic instanceof IlvGraphicSet) {
            IlvGraphicSet s = (IlvGraphicSet) source, g = (IlvGraphicSet) graphic;
            // Members are paired by index up to the smaller count, so a copy with fewer members
            // than its source skips the extra ones instead of failing.
            for (int i = 0; i < s.getCardinal() && i < g.getCardinal(); i++) {
                setProperties(s.getObject(i), g.getObject(i));
            }
        }
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * The renderer has no settings to save.
     */
    public void write(IlvOutputStream stream) {
    }
}
