package ilog.views.maps.rendering;

import ilog.views.IlvGraphic;
import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.graphic.IlvMapFixedGraphic;
import ilog.views.maps.graphic.IlvMapGraphicText;
import ilog.views.maps.graphic.IlvMapLabel;

/**
 * The class to render text in maps.
 * This renderer can render a text at a fixed size or at a zoomable size.
 */
public class IlvMapTextRenderer extends IlvDefaultTextRenderer
{
    /**
     * False unless setZoomable(true) is called, so labels are wrapped as fixed graphics by
     * default.
     */
    boolean zoomable;

    /**
     * Default constructor. Uses IlvMapGraphicText as the label class.
     * By default the zoomable parameter is set to false.
     */
    public IlvMapTextRenderer() {
        setLabelClass(IlvMapGraphicText.class);
    }

    /**
     * Construct a renderer object based on an IlvInputStream.
     * @param stream the stream
     */
    public IlvMapTextRenderer(IlvInputStream stream)
        throws IlvReadFileException
    {
        super(stream);
    }

    /**
     * Creates an instance of a text graphic.
     * @param labelClass the label class
     * @param key the anchor for the label position
     * @param label the actual text of the label
     * @param style the text style
     * @return a graphic object representing the text graphic
     * @exception IlvMapRenderException if the anchor is neither a point nor a
     * rectangle
     */
    @Override
    public IlvGraphic createText(Class labelClass, Object key, String label,
        IlvMapTextRenderingStyle style)
        throws IlvMapRenderException
    {
        // The anchor fixes the label geometry and must be a point or a rectangle. Any other type,
        // null included, raises IlvMapRenderException.
        IlvMapGraphicText ilabel;
        if(key instanceof IlvPoint){
            ilabel = new IlvMapGraphicText( (IlvPoint)key, label);
        }else if(key instanceof IlvRect){
            ilabel = new IlvMapGraphicText((IlvRect)key, label);
        }else{
            throw new IlvMapRenderException("Unexpected anchor type " + key);
        }
        ((IlvMapLabel) ilabel).setUsingFractionalMetrics(true);
        // Style attributes are copied onto the new label one by one. Replacing an attribute in the
        // style later does not change labels already created.
        ilabel.setFillPaint(style.getFillPaint());
        ilabel.setStrokePaint(style.getStrokePaint());
        ilabel.setBackgroundPaint(style.getBackgroundPaint());
        ilabel.setFramePaint(style.getFramePaint());
        ilabel.setAlignment(style.getAlignment());
        ilabel.setInterline(style.getInterline());
        ilabel.setFont(style.getFont());
        ilabel.setAttachment(style.getAttachment());
        ilabel.setAntialiasing(style.isAntialiasing());
        ilabel.setMaximumHeight(style.getMaximumHeight());
        ilabel.setMinimumHeight(style.getMinimumHeight());
        ilabel.setInnerMargin(style.getInnerMargin());
        ilabel.setBaseTextDirection(style.getBaseTextDirection());


        // Non-zoomable labels are wrapped in a fixed graphic. Its style is taken from the label,
        // so both carry the same style.
        if(!zoomable){
            IlvMapFixedGraphic mLabel = new IlvMapFixedGraphic(ilabel,
                16,
                null);
            mLabel.setStyle(ilabel.getStyle());
            return mLabel;
        }else{
            return ilabel;
        }
    }

    /**
     * Checks whether this renderer creates zoomable labels.
     * @return true if the renderer is rendering a zoomable label, false for a
     * fixed label
     */
    public boolean isZoomable(){
        return zoomable;
    }

    /**
     * Sets the zoomable mode for new labels.
     * @param zoomable whether the renderer should create zoomable labels
     */
    public void setZoomable(boolean zoomable){
        // Only labels created after this call are affected.
        this.zoomable = zoomable;
    }
}
