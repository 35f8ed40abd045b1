package ilog.views.maps.labelling;

import ilog.views.IlvBidiGraphic;
import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.graphic.IlvAnchoredLabel;
import ilog.views.maps.graphic.IlvMapLabel;
import ilog.views.maps.projection.IlvProjectionException;
import ilog.views.maps.rendering.IlvDefaultPointRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * An extension of {@link ilog.views.maps.rendering.IlvDefaultPointRenderer}
 * that associates a label with the location of a point feature.
 * <p>
 * The label is a {@link ilog.views.maps.graphic.IlvMapLabel}. Its attributes can be
 * specified with an {@link ilog.views.maps.rendering.IlvMapTextRenderingStyle}.
 * <p>
 * The label is anchored relative to the position of the point by
 * an {@link ilog.views.maps.graphic.IlvAnchoredLabel}. 
 * The label is justified according to the label attachment defined in the
 * rendering style.
 */
public class IlvLabeledPointRenderer extends IlvDefaultPointRenderer {

    private String[]   attributeNames;
    private String[]   rejectedValues;
    private IlvMapTextRenderingStyle textRenderingStyle;
    private boolean    alwaysProducingGraphic = true;
    /**
     * Scratch transformer, overwritten by each makeGraphic call that scales a label. It carries
     * nothing between calls and is not written to streams.
     */
    private transient IlvTransformer transformer = new IlvTransformer();

    /**
     * Constructs a <code>IlvLabeledPointRenderer</code>.
     * @param attributeNames An array of String, containing the names of
     * the attributes whose value in the attribute table of the map feature 
     * to pick as the name of the label.
     * The order in which the values are used as the name of the label 
     * follows the order of the string array.
     * @param rejectedValues An array of String, containing values
     * of the attributes listed in parameter of the constructor, which
     * should not be drawn as the name of the label.
     * If the value of the attribute done by an attribute table is equal to
     * one of the rejected names, this name is not used for the label.
     * (see the method {@link #setRejectedValues(String[])})
     * @see #setRejectedValues(String[])
     * @see #isAlwaysProducingGraphic()
     * @see #getName(IlvMapFeature)
     */
    public IlvLabeledPointRenderer(String[] attributeNames, String[] rejectedValues) {
	// Both arrays are kept by reference. A null attributeNames disables labels and a null
	// rejectedValues rejects nothing.
	this.attributeNames = attributeNames;
	this.rejectedValues = rejectedValues;
    }
  
    /**
     * Constructs an empty <code>IlvLabeledPointRenderer</code>.
     * <p>
     * Note that without defining an attribute as the names of the label,
     * this renderer works exactly as {@link ilog.views.maps.rendering.IlvDefaultPointRenderer}.
     * The method {@link #setAttributeNames} must be called
     * to define the names of the attribute and that method
     * {@link #setRejectedValues} is generally called.
     * These calls can be done later.
     * @see #setAttributeNames(String[]) 
     * @see #setRejectedValues(String[])
     */
    public IlvLabeledPointRenderer() {
    }

    /**
     * Sets the names of the attributes containing the names of the label.
     * <p>
     * The order in which the values are used as the name of the label 
     * follows the order of the string array.
     * @see #getName(IlvMapFeature)
     */
    public void setAttributeNames(String[] attributeNames) {
	this.attributeNames = attributeNames;
    }
 
    /**
     * Gets the names of the attributes containing the names of the label.
     * @see #setAttributeNames(String[]) 
     */
    public String[] getAttributeNames() {
	return attributeNames;
    }

    /**
     * Sets the values of the attributes of map features which should not
     * be used as the name of the label.
     * <p>
     * The rejected values are values in the attribute table which should not
     * be used as the name of the label.
     * For instance, if the geographical map feature contains a field
     * saying the name of the attribute is 'unknown', it is useful
     * that the renderer does not display this name as
     * a label of the feature. 
     */
    public void setRejectedValues(String[] rejectedValues) {
	this.rejectedValues = rejectedValues;
    }

    /**
     * Gets the value of the attributes which should not
     * be used as the name of the label.
     * @see #setRejectedValues(String[] rejectedValues)
     */
    public String[] getRejectedValues() {
	return rejectedValues;
    }

    /**
     * Constructs a new <code>IlvLabeledPointRenderer</code> from an input stream.
     * This constructor is used to read this object from a file.
     * @exception ilog.views.io.IlvReadFileException Thrown when
     * a reading error occurs.
     * @see IlvLabeledPointRenderer#write(IlvOutputStream)
     */
    public IlvLabeledPointRenderer(IlvInputStream input) throws IlvReadFileException {
	// Fields are read under the same keys that write uses. textStyle may be absent because write
	// omits it when it is null.
	super(input);
	try {
	    textRenderingStyle = (IlvMapTextRenderingStyle)input.readPersistentObject("textStyle");
	} catch (IlvFieldNotFoundException ex) {
	    // the text style is optional
	}
	// A stream without these keys is not caught here, unlike textStyle.
	attributeNames = input.readStringArray("attributeNames");
	rejectedValues = input.readStringArray("rejectedValues");
	alwaysProducingGraphic = input.readBoolean("alwaysProduce");
    }

    /**
     * Sets whether this renderer always produces a graphic, even without label.
     * <p>
     * If true (default value), the renderer always produces a graphic, even
     * when no text can be found by {@link #getName(IlvMapFeature)}.
     * In this case, the graphic drawn by the renderer is a marker presenting
     * the point.
     * If false, this renderer does not produce any graphic in case no name can
     * be found.
     * @see #isAlwaysProducingGraphic()
     * @see #getName(IlvMapFeature)
     * @see #makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     */
    public void setAlwaysProducingGraphic(boolean alwaysProducingGraphic) {
	this.alwaysProducingGraphic = alwaysProducingGraphic;
    }

    /**
     * Tests whether this renderer always produces a graphic, even without label.
     * @see #setAlwaysProducingGraphic(boolean)
     * @see #getName(IlvMapFeature)
     * @see #makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     */
    public boolean isAlwaysProducingGraphic() {
	return alwaysProducingGraphic;
    }

    /**
     * Sets the text rendering style of the labels being rendered.
     * <p>
     * If this value is <code>null</code>, the default text rendering style is 
     * used.
     * @param textRenderingStyle The text rendering style of labels produced by this 
     * renderer.
     * @see #getTextRenderingStyle()
     */
    public void setTextRenderingStyle(IlvMapTextRenderingStyle textRenderingStyle){
	this.textRenderingStyle = textRenderingStyle;
    }
    
    /**
     * Returns the text rendering style of the points.
     * @see #setTextRenderingStyle(IlvMapTextRenderingStyle)
     */
    public IlvMapTextRenderingStyle getTextRenderingStyle() {
	// Calling this getter creates and stores a default style, so a later write will emit a
	// textStyle field.
	if (textRenderingStyle == null)
	    textRenderingStyle = new IlvMapTextRenderingStyle();
	return textRenderingStyle;
    }

    /**
     * Writes this object to an output stream.
     * @param output The output stream where this object is be written.
     * @exception java.io.IOException Thrown when an I/O error occurs while writing
     * the object.
     * @see IlvLabeledPointRenderer#IlvLabeledPointRenderer(IlvInputStream)
     */
    @Override
    public void write(IlvOutputStream output) throws IOException {
	super.write(output);
	// A null style is skipped here, and the reading constructor tolerates its absence.
	if (textRenderingStyle != null) {
	    output.write("textStyle", textRenderingStyle);
	}
	output.write("attributeNames", attributeNames);
	output.write("rejectedValues", rejectedValues);
	output.write("alwaysProduce", alwaysProducingGraphic);
    }
  
    /**
     * Retrieves the name of the point map feature.
     * <p>
     * The name of the map feature is the value
     * of one of the field of the attribute table of the feature
     * that is named with one of the attribute names specified in
     * the {@link IlvLabeledPointRenderer#IlvLabeledPointRenderer(String[], String[]) constructor}.
     * If a geographic map feature has several attribute fields that match, 
     * the values are separated by end of lines. 
     * @param mapFeature The geographical map feature
     * @see #setAlwaysProducingGraphic(boolean)
     * @see #isAlwaysProducingGraphic()
     * @see #setAttributeNames(String[])
     * @see #makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     */
    public String getName(IlvMapFeature mapFeature) {
        // The outer loop walks the feature's attribute table, so joined values follow table order,
        // not the order of attributeNames. A name listed twice in attributeNames adds its value
        // twice. Returns null when the feature has no attribute info or values, or when no value
        // survives filtering.
        String name = null;
        IlvAttributeInfoProperty info = mapFeature.getAttributeInfo();
        IlvAttributeProperty attr = mapFeature.getAttributes();
        if (info != null && attr != null) {
            int nb = info.getAttributesCount();
            for (int idx = 0; idx < nb; idx++) {
                String n = info.getAttributeName(idx);
                if (attributeNames != null) {
                    for (int ii = 0; ii < attributeNames.length; ii++) {
                        if (n.equals(attributeNames[ii])) {
                            // Values are compared through toString. Empty strings and exact,
                            // case-sensitive matches of a rejected value are dropped.
                            String v = attr.getValue(idx).toString();
                            if (v.equals(""))
                                v = null;
                            else if (rejectedValues != null) {
                                for (int jj = 0; jj < rejectedValues.length; jj++) {
                                    if (v.equals(rejectedValues[jj])) {
                                        v = null;
                                        break;
                                    }
                                }
                            }
                            if (v != null) {
                                // Two names from two different attributes are placed on different lines.
                                if (name == null)
                                    name = v;
                                else
                                    name += "\n" + v;
                            }
                        }
                    }
                }
            }
        }
        return name;
    }

    /**
     * Creates a graphic for drawing a point feature.
     * <p> Creates a {@link ilog.views.maps.graphic.IlvAnchoredLabel} decorating
     * the marker created by the superclass with a map label at the location
     * of the point feature being rendered.
     * If there is no name associated to the feature, the anchored label has no label.
     * <p>
     * The label is the name of the feature as returned by the
     * {@link #getName(IlvMapFeature)} method. It is placed at the point,
     * justified according to the attachment defined in the text rendering style.
     * @see ilog.views.maps.rendering.IlvDefaultPointRenderer#makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     * @see ilog.views.maps.graphic.IlvMapLabel
     * @see ilog.views.maps.graphic.IlvAnchoredLabel
     * @see #setTextRenderingStyle(IlvMapTextRenderingStyle)
     * @see ilog.views.maps.rendering.IlvMapTextRenderingStyle
     *
     * @param feature The geographical map feature to be drawn.
     * @param targetCoordinateSystem The transformation to the target coordinate system
     * @exception ilog.views.maps.IlvMapRenderException Thrown when the graphic cannot
     * be rendered
     * @exception ilog.views.maps.projection.IlvProjectionException An exception raised by
     * the projection, indicating a problem during the projection of the shape coordinates
     * coming from the spatial reference system of the data in memory.
     * @exception ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException Thrown when the
     * graphic cannot be transformed into the target coordinate system.
     * @see #getName(IlvMapFeature)
     */
    @Override
    public IlvGraphic makeGraphic(IlvMapFeature feature,
				  IlvCoordinateTransformation targetCoordinateSystem)
	throws IlvMapRenderException,
	       IlvProjectionException,
	       IlvCoordinateTransformationException {
        String n = null;
        // Without attribute names getName is not called and n stays null.
        if (attributeNames != null) {
            n = getName(feature);
        }
        // A nameless feature yields no graphic only when alwaysProducingGraphic is false.
        // Otherwise the marker is still returned.
        if (n == null && alwaysProducingGraphic == false)
            return null;
	// The cast requires the superclass to return an IlvMarker. Its point becomes the label anchor.
	IlvMarker m = (IlvMarker)super.makeGraphic(feature, targetCoordinateSystem);
	if (m == null)
	    return null;
	IlvPoint anchorPoint = m.getPoint();

        IlvMapLabel label = null;
        // Without a name the label stays null and the anchored label wraps only the marker.
        if (n != null) {
            IlvMapTextRenderingStyle style = getTextRenderingStyle();
            label = new IlvMapLabel(anchorPoint, n);
            label.setFillPaint(style.getFillPaint());
            label.setStrokePaint(style.getStrokePaint());
            label.setBackgroundPaint(style.getBackgroundPaint());
            label.setFramePaint(style.getFramePaint());
            label.setAlignment(style.getAlignment());
            label.setInterline(style.getInterline());
            label.setFont(style.getFont());
            label.setAttachment(style.getAttachment());
            label.setAntialiasing(style.isAntialiasing());
            label.setMaximumHeight(style.getMaximumHeight());
            label.setMinimumHeight(style.getMinimumHeight());
            label.setInnerMargin(style.getInnerMargin());
            ((IlvBidiGraphic)label).setBaseTextDirection(style.getBaseTextDirection());
            // Scaling applies only when a target transformation is given.
            if (targetCoordinateSystem != null) {
                double ratio = style.getScaleFactor(targetCoordinateSystem.getTargetCS());
                if (ratio != 1.0) {
                    // Scales by ratio about the marker point, x' = ratio*x + px*(1-ratio), so the
                    // point stays fixed. With ratio 0.5 and px 100 the translation is 50, and 100
                    // maps to 50 + 50 = 100.
                    transformer.setValues(ratio, 0, 0, ratio,
                                          anchorPoint.x * (1- ratio),
                                          anchorPoint.y * (1- ratio));
                    label.applyTransform(transformer);
                }
            }
        }
        // Line visibility is left at the IlvAnchoredLabel default.
        return new IlvAnchoredLabel(m, label);
    }
}
