package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvPointArray;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.graphic.IlvGeodeticPathComputation;
import ilog.views.maps.graphic.IlvMapGeneralPath;
import ilog.views.maps.graphic.IlvMapGraphicPath;
import ilog.views.maps.graphic.IlvMapGraphicSet;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.geom.GeneralPath;
import java.io.IOException;

/**
 * This class defines a default area renderer which can render map features.
 *
 *
 * @see IlvMapAreaRenderingStyle
 * @see IlvDefaultAreaRenderer
 */
public class IlvMapAreaRenderer
    extends IlvDefaultAreaRenderer {

    /**
     * Stream field name for the geodetic flag. It is written only when the flag is true.
     */
    private static final String geodeticComputationKey =
        "geodeticComputation";

    private IlvMapCurveParser curveParser;

    private boolean geodeticComputation;

    /**
     * Static, so it applies to every IlvMapAreaRenderer. It is read each time a geodetic path is
     * computed.
     */
    private static boolean geodeticInterpolationRendering = false;

    /**
     * Sets the interpolation flag passed to the geodetic path computation.
     * @param rendering geodetic interpolation rendering
     */
    public static void setGeodeticInterpolationRendering(
                                                         boolean rendering) {
        IlvMapAreaRenderer.geodeticInterpolationRendering = rendering;
    }

    /**
     * Constructs a new IlvMapAreaRenderer.
     *
     * @param stream an <code>IlvInputStream</code>.
     */
    public IlvMapAreaRenderer(IlvInputStream stream)
        throws IlvReadFileException {
        super(stream);
        // The field is optional. When it is absent, the flag keeps its default of false.
        try {
            geodeticComputation = stream
                .readBoolean(geodeticComputationKey);
        } catch (IlvFieldNotFoundException e) {
        }
    }

    /**
     * Writes this IlvMapAreaRenderer in the specified stream.
     *
     * @param stream an <code>IlvOutputStream</code>.
     */
    public void write(IlvOutputStream stream) throws IOException {
        super.write(stream);
        // Writing only true values still reads back correctly, because a missing field means
        // false.
        if(geodeticComputation)
            stream.write(geodeticComputationKey, geodeticComputation);
    }

    public IlvMapAreaRenderer(boolean usingGeneralPath,
            boolean geodeticComputation) {
        super(usingGeneralPath);
        this.geodeticComputation = geodeticComputation;
    }

    /**
     * Determines whether to use a geodetic computation to compute the geometric
     * parts of the geometries.
     * @return Whether to use a geodetic computation to compute the geometric
     *         parts of the geometries.
     */
    boolean isGeodeticComputation() {
        return geodeticComputation;
    }

    /**
     * The parser is created once. Its kind is fixed by isUsingGeneralPath on the first call. Later
     * calls pass it the new transformation and drop its path computation.
     */
    IlvMapCurveParser getCurveParser(
                        IlvMapFeature obj,
                        IlvCoordinateTransformation coordinateTransformation) {
        if (curveParser == null) {
            if (isUsingGeneralPath()) {
                curveParser = new CurveParser2(coordinateTransformation);
            } else {
                curveParser = new CurveParser1(coordinateTransformation);
            }
        } else {
            curveParser.setCoordinateTransformation(coordinateTransformation);
            // The new transformation may have another target system: the path computation is
            // built again for it.
            if (curveParser instanceof CurveParser2)
                ((CurveParser2) curveParser).pathComputation = null;
            else
                ((CurveParser1) curveParser).pathComputation = null;
        }
        return curveParser;
    }

    IlvGraphicSet createGraphicSet() {
        return new IlvMapGraphicSet();
    }

    class CurveParser2
        extends IlvMapCurveParser2 {

        IlvGeodeticPathComputation pathComputation;

        CurveParser2(
                     IlvCoordinateTransformation coordinateTransformation) {
            super(coordinateTransformation);
        }

        IlvGeodeticPathComputation getPathComputation() {
            // Built from getCoordinateTransformation().getTargetCS() on first need, and dropped
            // when geodetic computation is off or the renderer passes the parser another
            // transformation.
            if (isGeodeticComputation() && pathComputation == null) {
                pathComputation =
                    new IlvGeodeticPathComputation(getCoordinateTransformation()
                        .getTargetCS());
            }
            if (!isGeodeticComputation() && pathComputation != null) {
                pathComputation = null;
            }
            return pathComputation;
        }

        /**
         * A failed coordinate transformation for one curve is ignored, so rendering continues with
         * the remaining curves.
         */
        void appendCurve(IlvMapCurve curve) {
            try {
                super.appendCurve(curve);
            } catch (IlvCoordinateTransformationException e) {
            }
        }

        IlvGraphic createMultiRingGraphic(
                     GeneralPath gp,
                     IlvMapAreaRenderingStyle rs) {
            GeneralPath path;
            // getPathComputation must be called before the field is read, because it creates or
            // clears pathComputation.
            if (getPathComputation() != null) {
                path =
                    pathComputation.computePath(gp,
                        geodeticInterpolationRendering);
            } else {
                path = gp;
            }
            return new IlvMapGeneralPath(path);
        }

        IlvGraphic createGraphic(
                     GeneralPath gp,
                     IlvMapLineRenderingStyle screenOffset) {
            GeneralPath path;
            if (getPathComputation() != null) {
                path =
                    pathComputation.computePath(gp,
                        geodeticInterpolationRendering);
            } else {
                path = gp;
            }
            return new IlvMapGeneralPath(path);
        }

        IlvGraphic createSingleRingGraphic(
                     GeneralPath gp,
                     IlvMapAreaRenderingStyle style) {
            GeneralPath path;
            if (getPathComputation() != null) {
                path =
                    pathComputation.computePath(gp,
                        geodeticInterpolationRendering);
            } else {
                path = gp;
            }
            return new IlvMapGeneralPath(path);
        }

        IlvGraphic createClosedGraphic(
                                       IlvMapAreaRenderingStyle rs,
                                       IlvPointArray[] pointArrays) {
            // A null or empty result from the geodetic closed-path computation produces no
            // graphic.
            if (getPathComputation() != null) {
                pointArrays =
                    pathComputation.computeClosedPath(pointArrays,
                        geodeticInterpolationRendering);
                if ((pointArrays == null) || (pointArrays.length == 0)) {
                    return null;
                }
            }
            return new IlvMapGraphicPath(pointArrays, false);
        }
    }

    class CurveParser1
        extends IlvMapCurveParser1 {
        IlvGeodeticPathComputation pathComputation;

        CurveParser1(
                     IlvCoordinateTransformation coordinateTransformation) {
            super(coordinateTransformation);
        }

        void appendCurve(IlvMapCurve curve) {
            try {
                super.appendCurve(curve);
            } catch (IlvCoordinateTransformationException e) {
            }
        }

        IlvGraphic createClosedGraphic(
                     IlvMapAreaRenderingStyle rs,
                     IlvPointArray[] pointArrays) {
            // A null or empty result from the geodetic closed-path computation produces no
            // graphic.
            if (getPathComputation() != null) {
                pointArrays =
                    pathComputation.computeClosedPath(pointArrays,
                        geodeticInterpolationRendering);
                if ((pointArrays == null) || (pointArrays.length == 0)) {
                    return null;
                }
            }
            return new IlvMapGraphicPath(pointArrays, false);
        }

        /**
         * Same lifecycle as in CurveParser2: built lazily from
         * getCoordinateTransformation().getTargetCS() and dropped when geodetic computation is
         * turned off or the transformation changes.
         */
        IlvGeodeticPathComputation getPathComputation() {
            if (isGeodeticComputation() && pathComputation == null) {
                pathComputation =
                    new IlvGeodeticPathComputation(getCoordinateTransformation()
                        .getTargetCS());
            }
            if (!isGeodeticComputation() && pathComputation != null) {
                pathComputation = null;
            }
            return pathComputation;
        }
    }
}
