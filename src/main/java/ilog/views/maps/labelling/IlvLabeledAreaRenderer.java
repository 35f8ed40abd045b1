package ilog.views.maps.labelling;

import ilog.views.IlvBidiGraphic;
import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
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
import ilog.views.maps.rendering.IlvDefaultAreaRenderer;
import ilog.views.maps.rendering.IlvMapTextRenderingStyle;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.io.IOException;

/**
 * An extension of {@link ilog.views.maps.rendering.IlvDefaultAreaRenderer}
 * that associates a label to the region populated by an area feature.
 * <p>
 * The label is a {@link ilog.views.maps.graphic.IlvMapLabel}. Its attributes can be
 * specified with an {@link ilog.views.maps.rendering.IlvMapTextRenderingStyle}.
 * <p>
 * The position of the label is such that:
 * <ul>
 * <li> The label is at the center of the bounding box of the region, justified
 * according to the label attachment defined in the rendering style.
 * <li> The label is anchored at this position by an {@link ilog.views.maps.graphic.IlvAnchoredLabel}.
 * There is no line linking this anchor position and the label itself.
 * </ul>
 */
public class IlvLabeledAreaRenderer extends IlvDefaultAreaRenderer {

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
     * Constructs a <code>IlvLabeledAreaRenderer</code>.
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
    public IlvLabeledAreaRenderer(String[] attributeNames, String[] rejectedValues) {
	// Both arrays are kept by reference. A null attributeNames disables labels and a null
	// rejectedValues rejects nothing.
	this.attributeNames = attributeNames;
	this.rejectedValues = rejectedValues;
    }

    /**
     * Constructs an empty <code>IlvLabeledAreaRenderer</code>.
     * <p>
     * Note that without defining an attribute as the names of the label,
     * this renderer works exactly as {@link ilog.views.maps.rendering.IlvDefaultAreaRenderer}.
     * The method {@link #setAttributeNames} must be called
     * to define the names of the attribute and that method
     * {@link #setRejectedValues} is generally called.
     * These calls can be done later.  
     * @see #setAttributeNames(String[])
     * @see #setRejectedValues(String[])
     */
    public IlvLabeledAreaRenderer() {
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
     * Constructs a new <code>IlvLabeledAreaRenderer</code> from an input stream.
     * This constructor is used to read this object from a file.
     * @exception ilog.views.io.IlvReadFileException Thrown when
     * a reading error occurs.
     * @see IlvLabeledAreaRenderer#write(IlvOutputStream)
     */
    public IlvLabeledAreaRenderer(IlvInputStream input) throws IlvReadFileException {
	// Fields are read under the same keys that write uses. textStyle may be absent because write
	// omits it when it is null.
	super(input);
	try {
	    textRenderingStyle = (IlvMapTextRenderingStyle)input.readPersistentObject("textStyle");
	} catch (IlvFieldNotFoundException ex) {
	    // the text style is optional
	}
	attributeNames = input.readStringArray("attributeNames");
	rejectedValues = input.readStringArray("rejectedValues");
	alwaysProducingGraphic = input.readBoolean("alwaysProduce");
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
     * Returns the text rendering style of the areas.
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
     * @exception java.io.IOException Thrown when an I/O error occurs while 
     * writing the object.
     * @see IlvLabeledAreaRenderer#IlvLabeledAreaRenderer(IlvInputStream)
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
     * Sets whether this renderer always produces a graphic, even when no name can be found.
     * <p>
     * If true (default value), the renderer always produces a graphic, even
     * when no name can be found (for instance by a call to getName). In this
     * case, the graphic drawn by the renderer is the graphic drawn by the superclass.
     * If false, this renderer does not produce any graphic in case no name can be found.
     * @see #isAlwaysProducingGraphic()
     * @see #getName(IlvMapFeature)
     * @see #makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     * @param alwaysProducingGraphic Whether this renderer always produces a graphic,
     * even when no name is found.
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
     * Retrieves the name of the area map feature.
     * <p>
     * The name of the map feature is the value
     * of one of the field of the attribute table of the feature
     * that is named with one of the attribute names specified in
     * the {@link IlvLabeledAreaRenderer#IlvLabeledAreaRenderer(String[], String[]) constructor}.
     * If a geographic map feature has several attribute fields that match, 
     * the values are separated by end of lines. 
     * @param mapFeature The geographical map feature
     * @see #setAlwaysProducingGraphic(boolean)
     * @see #isAlwaysProducingGraphic()
     * @see #setAttributeNames(String[])
     * @see #makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     */
    public String getName(IlvMapFeature mapFeature) {
        // The outer loop walks the feature's attribute table, so joined values follow table order.
        // With attributeNames {"NAME","CODE"} and a table holding CODE="FR" then NAME="France",
        // the result is "FR\nFrance". Returns null when the feature has no attribute info or
        // values, or when no value survives filtering.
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
                                // Two names from two different attributes 
                                // must be separated by an end of line.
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
     * Creates a graphic for drawing a map feature.
     * <p> Creates a {@link ilog.views.maps.graphic.IlvAnchoredLabel} decorating
     * a map label centered in the representation of an area. The position of
     * label is centered, justified according to the attachment defined in
     * the text rendering style passed to the
     * {@link #setTextRenderingStyle(IlvMapTextRenderingStyle)}.
     * <br>The label is the name of the feature as returned by the
     * {@link #getName(IlvMapFeature)} method.
     * <br>The graphic representation of the area is created by the method
     * {@link ilog.views.maps.rendering.IlvDefaultAreaRenderer#makeGraphic(IlvMapFeature, IlvCoordinateTransformation)}
     * of the superclass.
     * @see ilog.views.maps.rendering.IlvDefaultAreaRenderer#makeGraphic(IlvMapFeature, IlvCoordinateTransformation)
     * @see ilog.views.maps.graphic.IlvMapLabel
     * @see ilog.views.maps.graphic.IlvAnchoredLabel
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
	       IlvCoordinateTransformationException{
        String n = null;
        // Without attribute names getName is not called and n stays null.
        if (attributeNames != null) {
            n = getName(feature);
        }
        // A nameless feature yields no graphic only when alwaysProducingGraphic is false.
        if (n == null && alwaysProducingGraphic == false)
            return null;

	IlvGraphic areaGraphic = super.makeGraphic(feature, targetCoordinateSystem);
	if (areaGraphic == null)
	    return null;
	IlvRect bbox = areaGraphic.boundingBox();
	// The anchor is the centre of the area graphic's bounding box. A box at x=10, y=20 that is 100
	// by 40 gives (60, 40). For a concave area this point can fall outside the shape.
	IlvPoint anchorPoint = new IlvPoint(bbox.x + bbox.width/2,
					    bbox.y + bbox.height/2);
        IlvMapLabel label = null;
        // Without a name the label stays null and the anchored label wraps only the area graphic.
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
                    // Scales by ratio about the anchor, x' = ratio*x + ax*(1-ratio), so the anchor
                    // stays fixed. With ratio 2 and ax 60 the translation is -60, and 60 maps to
                    // 120 - 60 = 60.
                    transformer.setValues(ratio, 0, 0, ratio,
                                          anchorPoint.x * (1- ratio),
                                          anchorPoint.y * (1- ratio));
                    label.applyTransform(transformer);
                }
            }
        }
        IlvAnchoredLabel result = new IlvAnchoredLabel(areaGraphic, label);
        // Only the label is shown, with no connecting line to the anchor.
        result.setLineVisible(false);
        return result;
    }
}
