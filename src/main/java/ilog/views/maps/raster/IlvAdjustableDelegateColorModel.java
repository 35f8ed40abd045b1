/*
 * Serves a color model whose answers come from a replaceable delegate. Every color query is
 * forwarded to the current delegate, so swapping it with setDelegate changes the colors of every
 * image built on this model. Persistence writes the delegate under "delegate" and reads it back,
 * which works only when the delegate is itself an IlvPersistentObject.
 */
package ilog.views.maps.raster;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;

import java.awt.image.ColorModel;
import java.io.IOException;

/**
 * A color model that hands every pixel on to another color model, the delegate, which can be
 * replaced later so that the images sharing this model change colors together.
 */
public class IlvAdjustableDelegateColorModel extends ColorModel implements IlvPersistentObject
{
    private ColorModel delegate;

    /**
     * Creates a color model handing pixels on to a delegate.
     */
    public IlvAdjustableDelegateColorModel(ColorModel delegate) {
        // The model reports 32 bits per pixel to the ColorModel base, whatever the delegate uses.
        super(32);
        this.delegate = delegate;
    }

    /**
     * Reads the model; its delegate must have been persistent.
     */
    public IlvAdjustableDelegateColorModel(IlvInputStream in) throws IlvReadFileException {
        // The delegate is read back under the same "delegate" key that write uses.
        this((ColorModel) in.readPersistentObject("delegate"));
    }

    /**
     * Returns whether the model can be written and read back: whether its delegate is
     * persistent.
     */
    public boolean isPersistent() {
        // Persistence depends only on the delegate's type.
        return delegate instanceof IlvPersistentObject;
    }

    /**
     * Writes the delegate when it is persistent, else nothing.
     */
    public void write(IlvOutputStream out) throws IOException {
        if (delegate instanceof IlvPersistentObject)
            out.write("delegate", (IlvPersistentObject) delegate);
    }

    public ColorModel getDelegate() { return delegate; }
    /**
     * Later color queries go to the new delegate.
     */
    public void setDelegate(ColorModel delegate) { this.delegate = delegate; }

    /**
     * Only the five per-pixel queries are forwarded here.
     */
    public int getRGB(int pixel) { return delegate.getRGB(pixel); }
    public int getRed(int pixel) { return delegate.getRed(pixel); }
    public int getGreen(int pixel) { return delegate.getGreen(pixel); }
    public int getBlue(int pixel) { return delegate.getBlue(pixel); }
    public int getAlpha(int pixel) { return delegate.getAlpha(pixel); }
}
