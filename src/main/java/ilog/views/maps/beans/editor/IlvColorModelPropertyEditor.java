/*
 * Edits a property holding a java.awt.image.ColorModel, showing its simple class name as text and
 * a fixed "..." label when painted. The custom editor depends on the value's type: interval, index
 * and double-interval models each get their own editor, built with this property editor so it can
 * report changes, and any other type gets a label saying it cannot be edited. setValue passes each
 * new model to an editor already built.
 */
package ilog.views.maps.beans.editor;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.graphic.style.IlvDoubleIntervalColorModel;
import ilog.views.maps.rendering.IlvIntervalColorModel;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.beans.PropertyEditorSupport;

import javax.swing.JLabel;

public class IlvColorModelPropertyEditor extends PropertyEditorSupport {
    /**
     * The current value; it stays null until setValue is called.
     */
    ColorModel colorModel = null;
    /**
     * Built by the first getCustomEditor call that finds a supported model and kept afterwards, so
     * its kind is fixed by the model present at that call.
     */
    IlvColorModelEditor editor = null;

    /**
     * Constructor.
     */
    public IlvColorModelPropertyEditor() {
        super();
    }

    public String getAsText(){
        if (colorModel != null) {
            // Drops the package from the class name, so java.awt.image.IndexColorModel is shown as
            // IndexColorModel; a name with no dot is kept whole.
            String name = 
                colorModel.getClass().getName();
            int i = name.lastIndexOf('.');
            if (i != -1) {
                name = name.substring(i+1);
            }
            return name;
        } 
        else {
            // With no model set, the text is the four-letter word null.
            return "null";
        }
    }

    public Component getCustomEditor() {
        if (editor == null) {
            // The checks run in this order and the first match wins, so a model that passes more
            // than one test gets the earlier editor.
            if (colorModel instanceof IlvIntervalColorModel) {
                editor = new IlvIntervalColorModelEditor(this);
            }
            else if (colorModel instanceof IndexColorModel) {
                editor = new IlvIndexColorModelEditor(this);
            }
            else if (colorModel instanceof IlvDoubleIntervalColorModel) {
                editor = new IlvDoubleIntervalColorModelEditor(this);
            }
	    else {
		// No editor is stored on this path, so a later call tries again with whatever model is
		// current then.
		String text =
		    IlvMapUtil.getString(IlvColorModelPropertyEditor.class,
					 "IlvColorModelPropertyEditor.UnableToEdit");
		return new JLabel(text);
	    }
        }

        if (editor != null) {
            editor.setColorModel(colorModel);
        }

        return editor.getComponent();
    }
    
    public String getJavaInitializationString(){
        // The same fixed 24-bit model with red, green and blue masks and no alpha mask is returned
        // for any value, not the value being edited.
        return "new DirectColorModel(24,0x00ff0000,0x0000ff00,0x000000ff,0x0)";
    }

    public Object getValue() {
        return colorModel;
    }

    public boolean isPaintable() {
        return true;
    }

    /**
     * Paints a fresh label reading "..." into the given box, with the box's position and size,
     * instead of drawing the model.
     */
    public void paintValue(Graphics gfx, Rectangle box){
        JLabel label = new JLabel("...");
        label.setLocation(box.x, box.y);
        label.setSize(box.width, box.height);
        label.paint(gfx);        
    }

    public void setValue(Object o) {
        // Any non-null object that is not a ColorModel throws ClassCastException here, before the
        // stored value or the editor changes.
        colorModel = (ColorModel)o;
        super.setValue(o);
        if (editor != null) {
            editor.setColorModel(colorModel);
        }
    }

    public boolean supportsCustomEditor(){
        return true;
    }
}
