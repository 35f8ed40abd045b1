/*
 * Turns area features into graphics. render builds a graphic set for a multi-area by rendering
 * each member. For a polygon it feeds the exterior ring and holes into one curve parser as
 * separate parts; for any other area it feeds the outline. It then closes the parts into one
 * graphic. The parser is made once, of the kind set by the general path flag, and reused with each
 * call's transformation. It is therefore reset before each graphic, and each graphic is taken from
 * it before the next reset. The area rendering style styles every graphic and is created with
 * defaults when none is set.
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
import ilog.views.maps.geometry.IlvMapArea;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * Renders area features styled by an {@link IlvMapAreaRenderingStyle}: a polygon gives one
 * graphic of its exterior and interior rings (the holes), a multi-area a graphic set. Areas
 * are graphic paths, arcs being drawn through points taken along them; when the renderer uses
 * general paths, arcs are kept as true arcs in general paths. A curve feature gives a line
 * drawn with the line rendering style of the area style.
 */
public class IlvDefaultAreaRenderer implements IlvFeatureRenderer {

    private IlvMapAreaRenderingStyle areaRenderingStyle;
    private boolean usingGeneralPath;
    /**
     * Made on first use and kept; its kind follows the general path flag, which is fixed at
     * construction.
     */
    private IlvMapCurveParser curveParser;

    /**
     * Creates a renderer that makes graphic paths.
     */
    public IlvDefaultAreaRenderer() {
    }

    /**
     * Creates a renderer.
     * @param usingGeneralPath Whether areas with arcs are made as general paths with true arcs.
     */
    public IlvDefaultAreaRenderer(boolean usingGeneralPath) {
        this.usingGeneralPath = usingGeneralPath;
    }

    /**
     * Reads a renderer.
     * @param stream The input stream.
     */
    public IlvDefaultAreaRenderer(IlvInputStream stream) throws IlvReadFileException {
        // The general path flag must be in the stream. The area style may be missing, since write
        // omits a null one; it then stays null until a default is made.
        usingGeneralPath = stream.readBoolean("generalPath");
        try {
            areaRenderingStyle =
                (IlvMapAreaRenderingStyle) stream.readPersistentObject("areaStyle");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    @Override
    public void write(IlvOutputStream stream) throws IOException {
        stream.write("generalPath", usingGeneralPath);
        // After makeGraphic or getAreaRenderingStyle has run, a default style exists and is
        // written as well.
        if (areaRenderingStyle != null) {
            stream.write("areaStyle", areaRenderingStyle);
        }
    }

    /**
     * Tells whether areas with arcs are made as general paths with true arcs.
     */
    public boolean isUsingGeneralPath() {
        return usingGeneralPath;
    }

    /**
     * Makes the graphic of an area feature (or of a curve feature), styled by the area
     * rendering style.
     * @return The graphic, or <code>null</code> when the feature has no geometry.
     * @exception IlvMapRenderException If the geometry is neither an area nor a curve.
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
                                  IlvCoordinateTransformation transformation)
        throws IlvMapRenderException, IlvCoordinateTransformationException {
        IlvMapGeometry geometry = feature.getGeometry();
        if (geometry == null) {
            return null;
        }
        IlvGraphic g;
        // Areas return directly because render already styles the graphics it makes.
        if (geometry instanceof IlvMapArea) {
            return render((IlvMapArea) geometry, feature, transformation);
        } else if (geometry instanceof IlvMapCurve) {
            IlvMapCurveParser parser = getCurveParser(feature, transformation);
            // The shared parser may still hold outlines of an earlier feature, so it is cleared
            // before use.
            parser.reset();
            parser.appendCurve((IlvMapCurve) geometry);
            // A curve is drawn open with the line rendering style of the area style, then styled
            // like an area below.
            g = parser.makeOpenGraphic(getAreaRenderingStyle().getLineRenderingStyle());
        } else {
            // Any other geometry is refused; a null geometry has already been answered with null.
            throw new IlvMapRenderException("not an area");
        }
        if (g != null) {
            getAreaRenderingStyle().apply(g);
        }
        return g;
    }

    private IlvGraphic render(IlvMapArea area, IlvMapFeature feature,
                              IlvCoordinateTransformation transformation)
        throws IlvCoordinateTransformationException {
        if (area instanceof IlvMapMultiArea) {
            IlvMapMultiArea multi = (IlvMapMultiArea) area;
            IlvGraphicSet set = createGraphicSet();
            for (int i = 0; i < multi.getCardinal(); i++) {
                // Each member is rendered by a recursive call that resets the shared parser. Its
                // graphic is complete before the next member starts, so outlines never mix. Nested
                // multi-areas give nested sets, null members are left out, and the set itself is
                // not styled.
                IlvGraphic g = render(multi.getArea(i), feature, transformation);
                if (g != null) {
                    set.addObject(g, false);
                }
            }
            return set;
        }
        IlvMapCurveParser parser = getCurveParser(feature, transformation);
        parser.reset();
        // Exterior ring first, then the holes, each as its own part so the rings stay separate in
        // the closed graphic.
        if (area instanceof IlvMapPolygon) {
            IlvMapPolygon polygon = (IlvMapPolygon) area;
            ring(parser, polygon.getExteriorRing());
            for (int i = 0; i < polygon.getInteriorRingCount(); i++) {
                ring(parser, polygon.getInteriorRing(i));
            }
        } else {
            // Any other area is a single ring: its outline.
            ring(parser, area);
        }
        IlvGraphic g = parser.makeClosedGraphic(getAreaRenderingStyle());
        if (g != null) {
            getAreaRenderingStyle().apply(g);
        }
        return g;
    }

    private static void ring(IlvMapCurveParser parser, IlvMapArea ring)
        throws IlvCoordinateTransformationException {
        // Null rings are skipped, so a polygon without an exterior ring gives a graphic of its
        // holes alone.
        if (ring != null) {
            parser.newPart();
            parser.appendCurve(ring.getOutline());
        }
    }

    /**
     * Returns the parser of the feature's outlines, bound to the given transformation.
     */
    IlvMapCurveParser getCurveParser(IlvMapFeature feature,
                                     IlvCoordinateTransformation transformation) {
        if (curveParser == null) {
            // IlvMapCurveParser2 when true arcs are kept in general paths, IlvMapCurveParser1
            // otherwise.
            curveParser = usingGeneralPath ? new IlvMapCurveParser2(transformation)
                : new IlvMapCurveParser1(transformation);
        } else {
            // The kept parser is rebound to this call's transformation, which may differ from the
            // one it last used.
            curveParser.setCoordinateTransformation(transformation);
        }
        return curveParser;
    }

    /**
     * Creates the graphic set of a multi-area.
     */
    IlvGraphicSet createGraphicSet() {
        // Each multi-area gets a new, empty set, returned even when no member gives a graphic.
        return new IlvGraphicSet();
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    /**
     * Returns the area rendering style; a default one is created when none is set.
     */
    public IlvMapAreaRenderingStyle getAreaRenderingStyle() {
        if (areaRenderingStyle == null) {
            areaRenderingStyle = new IlvMapAreaRenderingStyle();
        }
        return areaRenderingStyle;
    }

    /**
     * Sets the area rendering style.
     */
    public void setAreaRenderingStyle(IlvMapAreaRenderingStyle style) {
        areaRenderingStyle = style;
    }
}
