/*
 * Turns a feature whose geometry is a curve into a styled view graphic. makeGraphic checks the
 * geometry, then render either recurses through the parts of a multi-curve, collecting them in a
 * graphic set, or gives a single curve to the cached curve parser, which builds the open graphic
 * that the line style then decorates. The parser and the line style are both created lazily and
 * kept for later calls. One renderer therefore reuses the same parser, rebound to each call's
 * transformation, so all calls on a renderer share that parser's state.
 */
package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * Renders curve features as polylines styled by an {@link IlvMapLineRenderingStyle}. Arcs and
 * ellipses are drawn through points taken along them; a multi-curve gives a graphic set.
 */
public class IlvDefaultCurveRenderer implements IlvFeatureRenderer {

    /**
     * Null until it is set, read or first asked for. write skips it while it is null, so a
     * renderer that was never styled reads back with a fresh default style.
     */
    private IlvMapLineRenderingStyle lineRenderingStyle;
    /**
     * Created on the first single-curve render and kept afterwards; render resets it before each
     * curve it parses.
     */
    private IlvMapCurveParser curveParser;

    /**
     * Creates a renderer with the default line rendering style.
     */
    public IlvDefaultCurveRenderer() {
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultCurveRenderer(IlvInputStream stream) throws IlvReadFileException {
        // A stream without the field leaves the style null, and getLineRenderingStyle later
        // supplies the default.
        try {
            lineRenderingStyle =
                (IlvMapLineRenderingStyle) stream.readPersistentObject("lineStyle");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        if (lineRenderingStyle != null) {
            stream.write("lineStyle", lineRenderingStyle);
        }
    }

    /**
     * Makes the graphic of a curve feature, styled by the line rendering style.
     * @return The graphic, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is not a curve.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        // A null geometry gets null above, while any geometry that is not a curve is an error
        // rather than a skipped feature.
        if (!(geometry instanceof IlvMapCurve)) {
            throw new IlvMapRenderException("not a curve");
        }
        return render((IlvMapCurve) geometry, feature, transformation);
    }

    private IlvGraphic render(IlvMapCurve curve, IlvMapFeature feature,
                              IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException {
        // Each part goes through render again, so nested multi-curves become nested graphic sets.
        // Parts that yield null are left out, and a multi-curve with no parts gives an empty set,
        // never null.
        if (curve instanceof IlvMapMultiCurve) {
            IlvMapMultiCurve multi = (IlvMapMultiCurve) curve;
            IlvGraphicSet set = createGraphicSet();
            for (int i = 0; i < multi.getCardinal(); i++) {
                IlvGraphic g = render(multi.getCurve(i), feature, transformation);
                if (g != null) {
                    set.addObject(g, false);
                }
            }
            return set;
        }
        IlvMapCurveParser parser = getCurveParser(feature, transformation);
        // reset is called before appendCurve, so only this curve goes into the graphic made next,
        // even though the parser is shared across curves and features.
        parser.reset();
        parser.appendCurve(curve);
        // The style is given both to makeOpenGraphic and, when the result is not null, to apply.
        IlvGraphic g = parser.makeOpenGraphic(getLineRenderingStyle());
        if (g != null) {
            getLineRenderingStyle().apply(g);
        }
        return g;
    }

    /**
     * Returns the parser of the feature's curves, bound to the given transformation.
     */
    IlvMapCurveParser getCurveParser(IlvMapFeature feature,
                                     IlvCoordinateTransformation transformation) {
        // The parser is built with the first transformation it sees; later calls only rebind it,
        // so one parser serves every feature this renderer draws.
        if (curveParser == null) {
            curveParser = new IlvMapCurveParser1(transformation);
        } else {
            curveParser.setCoordinateTransformation(transformation);
        }
        return curveParser;
    }

    /**
     * Creates the graphic set of a multi-curve.
     */
    IlvGraphicSet createGraphicSet() {
        return new IlvGraphicSet();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the line rendering style; a default one is created when none is set.
     */
    public IlvMapLineRenderingStyle getLineRenderingStyle() {
        if (lineRenderingStyle == null) {
            lineRenderingStyle = new IlvMapLineRenderingStyle();
        }
        return lineRenderingStyle;
    }

    /**
     * Sets the line rendering style.
     */
    public void setLineRenderingStyle(IlvMapLineRenderingStyle style) {
        lineRenderingStyle = style;
    }
}
