/*
 * Holds a keyed set of style attributes with a three-level lookup: a value set on the style
 * itself, then the value found by asking the parent style recursively, then this style's
 * registered defaults. Every change passes through setAttribute, which compares the stored value,
 * updates the map and notifies style listeners with the effective values before and after.
 * Subclasses follow the same pattern: they register defaults in their constructors, copy and
 * compare their own key lists after calling the superclass, and read or write those keys after the
 * base fields. Persistence, equality and hashing consider only values set on the style, never
 * inherited or default ones.
 */
package ilog.views.maps.graphic.style;

import ilog.views.IlvGraphic;
import ilog.views.io.IlvFieldNotFoundException;
import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvPersistentObject;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvAttributeInfoProperty;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The style of a map graphic or of a map layer: a set of attributes stored under string keys.
 * An attribute that is not set on the style is inherited from the parent style, or else takes
 * the default value registered in {@link #getDefaultValues()}. Each change of an attribute is
 * sent to the style listeners as a {@link StyleEvent}.
 */
public class IlvMapStyle implements IlvPersistentObject
{
    private static final String LABEL_ATTRIBUTE = "labelAttribute";
    private static final String ALPHA = "alpha";
    private static final String VISIBLE_IN_VIEW = "visibleInView";
    private static final String VISIBLE_IN_TREE = "visibleInTree";
    private static final String VISIBLE_IN_OVERVIEW = "visibleInOverview";
    private static final String ALWAYS_ON_TOP = "alwaysOnTop";
    private static final String THIN_CLIENT_BACKGROUND = "thinClientBackground";
    private static final String CATEGORY = "category";
    private static final String LEGEND_GROUP = "legendGroup";
    /** The attributes of this class, copied, compared and written by it. */
    private static final String[] KEYS = {LABEL_ATTRIBUTE, ALPHA, VISIBLE_IN_VIEW,
        VISIBLE_IN_TREE, VISIBLE_IN_OVERVIEW, ALWAYS_ON_TOP, THIN_CLIENT_BACKGROUND, CATEGORY,
        LEGEND_GROUP};

    /**
     * Only values explicitly set on this style; setAttribute removes a key instead of storing
     * null, so a present key always maps to a non-null value.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    /**
     * Fallback values used when neither this style nor its parent chain sets a key; each subclass
     * adds to this map in its constructors.
     */
    private final Map<String, Object> defaultValues = new HashMap<String, Object>();
    /** Listeners, each held either directly or through a WeakReference. */
    private final List<Object> listeners = new ArrayList<Object>();
    /**
     * Consulted recursively by getAttribute for keys not set here; the parent's own defaults are
     * returned before this style's defaults.
     */
    private IlvMapStyle parent;
    private IlvAttributeInfoProperty attributeInfo;
    private transient IlvGraphic graphic;

    /**
     * Creates an empty style.
     */
    public IlvMapStyle()
    {
        // Only these keys get defaults; the label attribute, category and legend group read as
        // null when nothing sets them.
        defaultValues.put(ALPHA, Float.valueOf(1f));
        defaultValues.put(VISIBLE_IN_VIEW, Boolean.TRUE);
        defaultValues.put(VISIBLE_IN_TREE, Boolean.TRUE);
        defaultValues.put(VISIBLE_IN_OVERVIEW, Boolean.TRUE);
        defaultValues.put(ALWAYS_ON_TOP, Boolean.FALSE);
        defaultValues.put(THIN_CLIENT_BACKGROUND, Boolean.FALSE);
    }

    /**
     * Creates a style with the attributes of this class set on <code>source</code>, the same
     * parent and the same attribute info. Listeners are not copied.
     * @param source The style to copy.
     */
    public IlvMapStyle(IlvMapStyle source)
    {
        this();
        // No listener can be registered yet, so these calls fire no events; passing null for a key
        // unset on the source is a no-op.
        for (String key : KEYS) {
            setAttribute(key, source.getAttribute(key, false));
        }
        // The parent and the attribute info are shared by reference with the source.
        parent = source.parent;
        attributeInfo = source.attributeInfo;
    }

    /**
     * Reads a style from a stream. Every field is optional.
     * @exception IlvReadFileException If the stream cannot be read.
     */
    public IlvMapStyle(IlvInputStream stream) throws IlvReadFileException
    {
        // Registers the defaults before reading, so any field absent from the stream falls back to
        // them.
        this();
        try {
            setLabelAttribute(stream.readString(LABEL_ATTRIBUTE));
        } catch (IlvFieldNotFoundException e) {
        }
        try {
            setAlpha(stream.readFloat(ALPHA));
        } catch (IlvFieldNotFoundException e) {
        }
        String[] flags = {VISIBLE_IN_VIEW, VISIBLE_IN_TREE, VISIBLE_IN_OVERVIEW, ALWAYS_ON_TOP,
            THIN_CLIENT_BACKGROUND};
        for (String key : flags) {
            try {
                // Flags are stored as Boolean objects, which write's instanceof dispatch then
                // writes back as booleans.
                setAttribute(key, Boolean.valueOf(stream.readBoolean(key)));
            } catch (IlvFieldNotFoundException e) {
            }
        }
        String[] names = {CATEGORY, LEGEND_GROUP};
        for (String key : names) {
            try {
                setAttribute(key, stream.readString(key));
            } catch (IlvFieldNotFoundException e) {
            }
        }
        try {
            // A missing field leaves attributeInfo null, and write then skips it.
            attributeInfo = (IlvAttributeInfoProperty) stream.readPersistentObject("attributeInfo");
        } catch (IlvFieldNotFoundException e) {
        }
    }

    /**
     * Writes the attributes of this class that are set on the style.
     * @exception IOException If the stream cannot be written.
     */
    public void write(IlvOutputStream stream) throws IOException
    {
        for (String key : KEYS) {
            // Reads the map directly, so inherited and default values are never written; the
            // value's runtime type picks the stream method, and a key holding any other type is
            // skipped.
            Object v = attributes.get(key);
            if (v instanceof String) {
                stream.write(key, (String) v);
            } else if (v instanceof Boolean) {
                stream.write(key, ((Boolean) v).booleanValue());
            } else if (v instanceof Float) {
                stream.write(key, ((Float) v).floatValue());
            }
        }
        if (attributeInfo != null) {
            stream.write("attributeInfo", attributeInfo);
        }
    }

    /**
     * Returns a copy of this style.
     */
    public IlvMapStyle copy()
    {
        return new IlvMapStyle(this);
    }

    /**
     * Returns the default values of the attributes, by key. Subclasses register theirs here.
     */
    protected Map<String, Object> getDefaultValues()
    {
        return defaultValues;
    }

    /**
     * Returns the value of an attribute.
     * @param key The attribute key.
     * @param withInheritedAndDefaults When <code>false</code>, only a value set on this style
     * is returned; when <code>true</code>, an unset attribute is looked up in the parent styles
     * and then in the default values.
     * @return The value, or <code>null</code>.
     */
    public Object getAttribute(String key, boolean withInheritedAndDefaults)
    {
        Object v = attributes.get(key);
        // A locally set value wins; with the flag false the lookup stops here even when the result
        // is null.
        if (v != null || !withInheritedAndDefaults) {
            return v;
        }
        // Since the map holds no nulls, isInherited is true here whenever v is null, unless a
        // subclass overrides it.
        if (parent != null && isInherited(key)) {
            // Recursing with true lets the parent consult its own parent and then its own
            // defaults. Example: a polyline style whose parent is another polyline style with no
            // foreground set reads the parent's default black, never its own; with an
            // IlvMapCompositeStyle parent, which has no foreground default, the parent returns
            // null and this style's black applies.
            v = parent.getAttribute(key, true);
            if (v != null) {
                return v;
            }
        }
        return defaultValues.get(key);
    }

    /**
     * Returns the value of an attribute, inherited values and defaults included.
     * @param key The attribute key.
     */
    public Object getAttribute(String key)
    {
        return getAttribute(key, true);
    }

    /**
     * Sets the value of an attribute on this style, or unsets it when <code>value</code> is
     * <code>null</code>. The listeners are told when the value set on this style changes.
     * @param key The attribute key.
     * @param value The new value.
     */
    public void setAttribute(String key, Object value)
    {
        Object old = attributes.get(key);
        // Compares only the locally set value, so setting an equal value, or null on an unset key,
        // returns without firing; float arrays are compared by content through objectEquals.
        if (objectEquals(old, value)) {
            return;
        }
        // The event carries effective values: setting alpha to 1 on a style with no alpha set
        // stores the value and fires with old 1 and new 1, although the effective value did not
        // change.
        Object oldValue = getAttribute(key, true);
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
        fireStyleChanged(key, oldValue, getAttribute(key, true));
    }

    /**
     * Returns <code>true</code> if the attribute is not set on this style, so that its value
     * comes from the parent style.
     * @param key The attribute key.
     */
    public boolean isInherited(String key)
    {
        return !attributes.containsKey(key);
    }

    /**
     * Makes an attribute inherited (its value on this style is removed), or sets on this style
     * the value it currently has.
     * @param key The attribute key.
     * @param inherited <code>true</code> to inherit the attribute.
     */
    public void setInherited(String key, boolean inherited)
    {
        // Passing false pins the current effective value locally; for example, an alpha of 0.5
        // inherited from the parent is stored here, so later changes to the parent no longer
        // affect it.
        setAttribute(key, inherited ? null : getAttribute(key, true));
    }

    /**
     * Returns the parent style, from which unset attributes are inherited.
     */
    public IlvMapStyle getParent()
    {
        return parent;
    }

    /**
     * Sets the parent style.
     * @param parent The parent style, or <code>null</code>.
     */
    public void setParent(IlvMapStyle parent)
    {
        // No listener is told here, even though the effective values of inherited keys may change.
        this.parent = parent;
    }

    /**
     * Sets the graphic this style is currently used by.
     */
    public void setGraphic(IlvGraphic graphic)
    {
        this.graphic = graphic;
    }

    /**
     * Adds a listener held through a weak reference: the style does not keep it alive.
     */
    public void addWeakStyleListener(StyleListener listener)
    {
        if (listener != null) {
            // The WeakReference lets the listener be garbage collected; its dead entry is pruned
            // by the next getStyleListeners call.
            listeners.add(new WeakReference<StyleListener>(listener));
        }
    }

    /**
     * Removes a listener.
     */
    public void removeStyleListener(StyleListener listener)
    {
        for (Iterator<Object> it = listeners.iterator(); it.hasNext();) {
            // Matches by identity and removes every matching entry, whether wrapped or held
            // directly.
            if (unwrap(it.next()) == listener) {
                it.remove();
            }
        }
    }

    /**
     * Returns the listeners that are still alive.
     */
    public Iterator<StyleListener> getStyleListeners()
    {
        // Returns a snapshot, so listeners may add or remove listeners during event delivery
        // without disturbing the iteration.
        List<StyleListener> result = new ArrayList<StyleListener>();
        for (Iterator<Object> it = listeners.iterator(); it.hasNext();) {
            StyleListener l = unwrap(it.next());
            if (l == null) {
                // A cleared WeakReference unwraps to null and is dropped from the list here.
                it.remove();
            } else {
                result.add(l);
            }
        }
        return result.iterator();
    }

    private static StyleListener unwrap(Object o)
    {
        if (o instanceof WeakReference) {
            return (StyleListener) ((WeakReference<?>) o).get();
        }
        return (StyleListener) o;
    }

    private void fireStyleChanged(String key, Object oldValue, Object newValue)
    {
        // Skips building the event when the list is empty; a list holding only dead weak
        // references still builds one but delivers it to no one.
        if (listeners.isEmpty()) {
            return;
        }
        StyleEvent event = new StyleEvent(this, key, oldValue, newValue);
        for (Iterator<StyleListener> it = getStyleListeners(); it.hasNext();) {
            it.next().styleChanged(event);
        }
    }

    /**
     * Returns the name of the feature attribute whose value labels the objects.
     */
    public String getLabelAttribute()
    {
        return (String) getAttribute(LABEL_ATTRIBUTE, true);
    }

    /**
     * Sets the name of the feature attribute whose value labels the objects.
     */
    public void setLabelAttribute(String name)
    {
        setAttribute(LABEL_ATTRIBUTE, name);
    }

    /**
     * Returns the description of the feature attributes of the objects using this style.
     */
    public IlvAttributeInfoProperty getAttributeInfo()
    {
        return attributeInfo;
    }

    /**
     * Sets the description of the feature attributes of the objects using this style.
     */
    public void setAttributeInfo(IlvAttributeInfoProperty info)
    {
        this.attributeInfo = info;
    }

    /**
     * Returns the opacity, from 0 (transparent) to 1 (opaque).
     */
    public float getAlpha()
    {
        // The cast needs a Float under ALPHA; setAlpha and the stream constructor store one, and
        // the default of 1 keeps the lookup non-null.
        return ((Float) getAttribute(ALPHA, true)).floatValue();
    }

    /**
     * Sets the opacity, from 0 (transparent) to 1 (opaque).
     */
    public void setAlpha(float alpha)
    {
        setAttribute(ALPHA, Float.valueOf(alpha));
    }

    /**
     * Returns whether the objects are shown in the views.
     */
    public boolean isVisibleInView()
    {
        return ((Boolean) getAttribute(VISIBLE_IN_VIEW, true)).booleanValue();
    }

    /**
     * Sets whether the objects are shown in the views.
     */
    public void setVisibleInView(boolean visible)
    {
        setAttribute(VISIBLE_IN_VIEW, Boolean.valueOf(visible));
    }

    /**
     * Returns whether the layer is shown in the layer tree.
     */
    public boolean isVisibleInTree()
    {
        return ((Boolean) getAttribute(VISIBLE_IN_TREE, true)).booleanValue();
    }

    /**
     * Sets whether the layer is shown in the layer tree.
     */
    public void setVisibleInTree(boolean visible)
    {
        setAttribute(VISIBLE_IN_TREE, Boolean.valueOf(visible));
    }

    /**
     * Returns whether the objects are shown in the overview.
     */
    public boolean isVisibleInOverview()
    {
        return ((Boolean) getAttribute(VISIBLE_IN_OVERVIEW, true)).booleanValue();
    }

    /**
     * Sets whether the objects are shown in the overview.
     */
    public void setVisibleInOverview(boolean visible)
    {
        setAttribute(VISIBLE_IN_OVERVIEW, Boolean.valueOf(visible));
    }

    /**
     * Returns whether the layer is kept above the others.
     */
    public boolean isAlwaysOnTop()
    {
        return ((Boolean) getAttribute(ALWAYS_ON_TOP, true)).booleanValue();
    }

    /**
     * Sets whether the layer is kept above the others.
     */
    public void setAlwaysOnTop(boolean onTop)
    {
        setAttribute(ALWAYS_ON_TOP, Boolean.valueOf(onTop));
    }

    /**
     * Returns whether a thin client draws the layer as part of its background image.
     */
    public boolean isThinClientBackground()
    {
        return ((Boolean) getAttribute(THIN_CLIENT_BACKGROUND, true)).booleanValue();
    }

    /**
     * Returns the legend category of the layer.
     */
    public String getCategory()
    {
        return (String) getAttribute(CATEGORY, true);
    }

    /**
     * Returns the legend group of the layer.
     */
    public String getLegendGroup()
    {
        return (String) getAttribute(LEGEND_GROUP, true);
    }

    /**
     * Compares two attribute values; arrays are compared element by element.
     */
    protected static boolean objectEquals(Object a, Object b)
    {
        // Identity also covers the case where both are null.
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Dash patterns are stored as float[]; Object.equals on arrays compares identity, so equal
        // patterns held in separate arrays would otherwise differ.
        if (a instanceof float[] && b instanceof float[]) {
            return Arrays.equals((float[]) a, (float[]) b);
        }
        return a.equals(b);
    }

    @Override
    public int hashCode()
    {
        // Starting from the class hash matches equals, which requires the exact same class; only
        // this class's keys are hashed, from the local map, and the subclasses reuse this hash.
        int h = getClass().hashCode();
        for (String key : KEYS) {
            Object v = attributes.get(key);
            h = 31 * h + (v == null ? 0 : v.hashCode());
        }
        return h;
    }

    /**
     * Returns <code>true</code> if <code>obj</code> is a style of the same class with the same
     * attributes of this class set.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        // Requiring the exact class means a polyline style never equals a graphic path style, even
        // with identical attributes; parent, attribute info and listeners are not compared.
        if (obj == null || obj.getClass() != getClass()) {
            return false;
        }
        IlvMapStyle other = (IlvMapStyle) obj;
        for (String key : KEYS) {
            if (!objectEquals(attributes.get(key), other.attributes.get(key))) {
                return false;
            }
        }
        return true;
    }
}
