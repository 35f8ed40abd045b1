/*
 * Offers a fixed set of named stroked decorations, plus "None", as property tags. Text maps to the
 * shared decoration instances by their names, and a null value is shown and set as "None".
 */
package ilog.views.maps.beans.editor;

import ilog.views.IlvTransformer;
import ilog.views.maps.graphic.IlvPathDecoration;
import ilog.views.maps.graphic.IlvStrokedPathDecoration;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.beans.PropertyEditorSupport;

/**
 * Property editor choosing a path decoration among predefined ones, by name.
 */
public class IlvDecorationPropertyEditor extends PropertyEditorSupport
{
    /**
     * A named decoration offered by the editor; it draws through its delegate.
     */
    public static class PredefinedDecoration implements IlvPathDecoration
    {
        private final String name;
        private final IlvPathDecoration delegate;

        /**
         * Package-private, so only this package creates the choices the editor offers.
         */
        PredefinedDecoration(String name, IlvPathDecoration delegate)
        {
            this.name = name;
            this.delegate = delegate;
        }

        /**
         * Returns the decoration that does the drawing.
         */
        public IlvPathDecoration getDelegate()
        {
            return delegate;
        }

        public void draw(Graphics2D g, Shape path, IlvTransformer t)
        {
            delegate.draw(g, path, t);
        }

        public float equivalentWidth(IlvTransformer t)
        {
            return delegate.equivalentWidth(t);
        }

        /**
         * The name is used both as the tag and as the text, so getTags, getAsText and setAsText
         * agree on it.
         */
        @Override
        public String toString()
        {
            return name;
        }
    }

    private static final String NONE = "None";
    /**
     * Shared static instances: choosing a name always sets the same decoration object.
     */
    private static final PredefinedDecoration[] DECORATIONS = {
        new PredefinedDecoration("Thick",
            new IlvStrokedPathDecoration(5, false, BasicStroke.CAP_ROUND,
                                         BasicStroke.JOIN_ROUND, 10)),
        new PredefinedDecoration("Very thick",
            new IlvStrokedPathDecoration(9, false, BasicStroke.CAP_ROUND,
                                         BasicStroke.JOIN_ROUND, 10))
    };

    @Override
    public String[] getTags()
    {
        // With "None" first, the tags here are {"None", "Thick", "Very thick"}.
        String[] tags = new String[DECORATIONS.length + 1];
        tags[0] = NONE;
        for (int i = 0; i < DECORATIONS.length; i++) {
            tags[i + 1] = DECORATIONS[i].toString();
        }
        return tags;
    }

    @Override
    public String getAsText()
    {
        Object v = getValue();
        // Any non-null value is shown through its toString, even one that is not among the
        // predefined decorations.
        return v == null ? NONE : v.toString();
    }

    @Override
    public void setAsText(String text)
    {
        // Names are matched exactly and case-sensitively.
        for (PredefinedDecoration d : DECORATIONS) {
            if (d.toString().equals(text)) {
                setValue(d);
                return;
            }
        }
        // Only "None" clears the value; any other unknown text throws before the value changes.
        if (!NONE.equals(text)) {
            throw new IllegalArgumentException("Unknown decoration: " + text);
        }
        setValue(null);
    }
}
