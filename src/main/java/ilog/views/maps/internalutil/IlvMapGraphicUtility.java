/*
 * Stores a Paint in a persistent stream under the given field name plus a suffix naming its kind,
 * and reads it back by probing each suffix. WritePaint picks the suffix from the paint's blinking
 * proxy or its type. ReadPaint tries Color, Gradient, Pattern, Texture, then Paint, and returns
 * null when none is present.
 */
package ilog.views.maps.internalutil;

import ilog.views.internal.IlvBlinkingUtil;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.util.java2d.IlvPattern;
import ilog.views.util.java2d.IlvTexture;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.io.IOException;

/**
 * The utility to handle the Paint attribute.
 */
public class IlvMapGraphicUtility {
    /**
     * Write a Paint.
     *
     * @param fieldName The name of the field.
     * @param output    The output stream.
     * @param paint     The paint to write.
     */
    public static void WritePaint(String fieldName,
                                  IlvOutputStream output,
                                  Paint paint) throws IOException {
        if (paint == null)
            return;
        // A paint that has a proxy is written as that proxy under the Paint suffix before any type
        // test, so it never takes the Color or later branches; a field named fill with a plain
        // Color becomes fillColor.
        IlvPersistentObject proxy = IlvBlinkingUtil.getProxyFromPaint(paint);
        if (proxy != null)
            output.write(fieldName + "Paint", proxy);
        else if (paint instanceof Color)
            output.write(fieldName + "Color", (Color)paint);
        else if (paint instanceof IlvPersistentObject) {
            // Tested before GradientPaint, IlvPattern and IlvTexture, so a persistent paint of
            // those kinds is stored under Paint; a paint matching no branch writes no field.
            output.write(fieldName + "Paint", (IlvPersistentObject)paint);
        }
        else if (paint instanceof GradientPaint) {
            output.write(fieldName + "Gradient", (GradientPaint)paint);
        }
        else if (paint instanceof IlvPattern)
            output.write(fieldName + "Pattern", (IlvPattern)paint);
        else if (paint instanceof IlvTexture)
            output.write(fieldName + "Texture", (IlvTexture)paint);
    }

    /**
     * Read a Paint.
     *
     * @param fieldName The name of the field.
     * @param input     The input stream.
     */
    public static Paint ReadPaint(String fieldName,
		                  IlvInputStream input)
	throws IlvReadFileException
    {
	Object paint = null;
	try {
	    paint = input.readColor(fieldName + "Color");
	} catch (IlvFieldNotFoundException e1) {
	    try {
		 paint = input.readGradient(fieldName + "Gradient");
	    } catch (IlvFieldNotFoundException e2) {
		try {
		    paint = input.readPattern(fieldName + "Pattern");
		} catch (IlvFieldNotFoundException e3) {
		    try {
			paint = input.readTexture(fieldName + "Texture");
		    } catch (IlvFieldNotFoundException e4) {
			try {
			    // Only reached when no other suffix exists; a stored object that is not itself a
			    // Paint is treated as a blinking proxy and turned back into a paint.
			    IlvPersistentObject object = input.readPersistentObject(fieldName + "Paint");
			    if (object instanceof Paint)
				paint = (Paint)object;
			    else
				paint = IlvBlinkingUtil.getPaintFromProxy(object);
			}
			catch (IlvFieldNotFoundException e5) {
			}
		    }
		}
	    }
	}
	// Null when every probe found no field; other read errors propagate.
	return (Paint)paint;
    }
}
