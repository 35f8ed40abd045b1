/*
 * Acts as the SVG reader's graphic factory so parsed SVG elements become map-aware graphics, then
 * turns the parsed result into a flat list of map features. Object creation calls go through the
 * create methods during parsing; collectFeatures runs afterwards, walks nested bags depth first,
 * drops icons, replaces zoomable labels by their text outline, sets each path's stroke width and
 * maximum stroke width, and wraps each remaining leaf graphic in an IlvMapFeature with the graphic
 * as its id. Icon, text and text path creation prints a warning but still returns the object.
 */
package ilog.views.maps.format.svg;

import ilog.views.IlvGraphic;
import ilog.views.IlvGraphicBag;
import ilog.views.IlvGraphicEnumeration;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvIcon;
import ilog.views.graphic.IlvText;
import ilog.views.graphic.IlvTextPath;
import ilog.views.graphic.IlvZoomableLabel;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.svg.SVGGraphicFactory;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.net.URL;
import java.util.ArrayList;

class MapSVGGraphicFactory implements SVGGraphicFactory {

    final IlvManager manager;

    /**
     * Identity transform with antialiasing and fractional metrics, used to measure and outline
     * label text.
     */
    FontRenderContext fontRenderContext = new FontRenderContext(null, true,
            true);

    MapSVGGraphicFactory(IlvManager manager) {
        this.manager = manager;
    }

    @Override
    public void addObject(IlvGraphic obj, IlvManager m, int type) {
        // Added without redraw; the manager is only a temporary container and is never displayed.
        m.addObject(obj, false);
    }

    @Override
    public void addObject(IlvGraphic obj, IlvGraphicBag gs) {
        gs.addObject(obj, false);
    }

    /**
     * Must be called after parsing; the manager is emptied afterwards so it holds no graphics once
     * the features own them.
     */
    void collectFeatures(ArrayList list) {
        collectGraphics(manager, list);
        manager.deleteAll(false);
    }

    private void collectGraphics(IlvGraphicBag bag, ArrayList list) {
        IlvGraphicEnumeration enumeration = bag.getObjects();
        if (enumeration != null) {
            while (enumeration.hasMoreElements()) {
                IlvGraphic obj = enumeration.nextElement();
                // Sets and submanagers are flattened: only their leaf graphics become features,
                // not the container.
                if (obj instanceof IlvGraphicBag) {
                    collectGraphics((IlvGraphicBag) obj, list);
                } else {
                    if (obj instanceof IlvIcon) {
                        continue; // won't add it
                    }
                    if (obj instanceof IlvZoomableLabel) {
                        IlvMapGeneralPath gp = labelToPath((IlvZoomableLabel) obj);
                        if (gp == null) {
                            continue; // won't add it
                        }
                        obj = gp;
                    }
                    if (obj instanceof IlvMapGeneralPath) {
                        IlvMapGeneralPath gp = (IlvMapGeneralPath) obj;
                        // set stroke width
                        Stroke s = gp.getStroke();
                        if (s instanceof BasicStroke) {
                            BasicStroke bs = (BasicStroke) s;
                            // force to replace by width
                            gp.setStroke(null);
                            // Widths above 1 are truncated to whole numbers, for example 2.7
                            // becomes 2; widths of 1 or less such as 0.5 are kept as they are.
                            if (bs.getLineWidth() > 1) {
                                gp.setStrokeWidth((int) bs.getLineWidth());
                            } else {
                                gp.setStrokeWidth(bs.getLineWidth());
                            }
                        }
                        // Caps the width at its current value, which also applies to paths whose
                        // stroke is not a BasicStroke.
                        gp.setMaximumStrokeWidth(gp.getStrokeWidth());
                    }
                    IlvMapFeature feature = new IlvMapFeature();
                    feature.setId(obj);
                    list.add(feature);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty label, since TextLayout rejects an empty string; the caller
     * then drops the label.
     */
    private IlvMapGeneralPath labelToPath(IlvZoomableLabel obj) {
        // transform label into general path
        String label = obj.getLabel();
        Font f = obj.getFont();
        // build the path
        AffineTransform textTransform = new AffineTransform();
        IlvTransformer transformer = obj.getTransformer();
        if (transformer != null && !transformer.isIdentity()) {
            // AffineTransform takes its matrix column by column, hence x21 before x12.
            textTransform.setTransform(transformer.getx11(), transformer.getx21(), transformer.getx12(), 
                    transformer.getx22(), transformer.getx0(), transformer.gety0());
        }
        if (label != null && label.length() > 0) {
            TextLayout tl = new TextLayout(label, f, fontRenderContext);
            Shape shape = tl.getOutline(textTransform);
            IlvMapGeneralPath gp = new IlvMapGeneralPath(shape);
            gp.setStyle(new IlvGeneralPathStyle());
            gp.setFillOn(obj.isFillOn());
            gp.setFillPaint(obj.getFillPaint());
            gp.setStrokeOn(obj.isStrokeOn());
            gp.setStrokePaint(obj.getStrokePaint());
            gp.setStroke(obj.getStroke());
            return gp;
        }
        return null;
    }

    @Override
    public IlvManagerLayer findFreeLayer(IlvManager manager) {
        // Always appends a new layer at the end instead of reusing one: with 3 layers it adds
        // layer 3 named "L3".
        int layersCount = manager.getLayersCount();
        manager.addLayer(layersCount);
        manager.setLayerName(layersCount, "L" + layersCount);
        return manager.getManagerLayer(layersCount);
    }

    @Override
    public IlvGeneralPath createGeneralPath() {
        return new IlvMapGeneralPath();
    }

    @Override
    public IlvGraphicSet createGraphicSet() {
        return new IlvMapGraphicSet();
    }

    @Override
    public IlvIcon createIcon(URL url, IlvRect rect) {
        IlvIcon icon = new IlvIcon(url, rect);
        // CHECKSTYLE:OFF
        System.err.println("adding IlvIcon is not supported ");
        // CHECKSTYLE:ON
        return icon;
    }

    @Override
    public IlvIcon createIcon(String name, IlvRect rect) {
        IlvIcon icon = new IlvIcon(name, rect);
        // CHECKSTYLE:OFF
        System.err.println("adding IlvIcon is not supported ");
        // CHECKSTYLE:ON
        return icon;
    }

    @Override
    public IlvText createText(IlvPoint p, String str) {
        IlvText text = new IlvText(p, str);
        // CHECKSTYLE:OFF
        System.err.println("adding IlvText is not supported ");
        // CHECKSTYLE:ON
        return text;
    }

    @Override
    public IlvTextPath createTextPath(Shape shape, String str) {
        IlvTextPath textPath = new IlvTextPath(shape, str);
        // CHECKSTYLE:OFF
        System.err.println("adding IlvTextPath is not supported ");
        // CHECKSTYLE:ON
        return textPath;
    }

    @Override
    public IlvZoomableLabel createZoomableLabel(IlvPoint p, String str) {
        return new IlvZoomableLabel(p, str);
    }

}
