/*
 * Adapts Node objects to the IlvCSSModel interface so they can be styled by CSS: type, classes, ID
 * and property values come from casting each node to Node and delegating, while locale and
 * orientation are the same for every node.
 */
package ilog.views.maps;

import com.ibm.icu.util.ULocale;

import ilog.views.util.IlvLocaleUtil;
import ilog.views.util.css.IlvCSSModel;

import java.awt.ComponentOrientation;

final class CSSmodel
    implements IlvCSSModel
{
    // __________________________________________________________________________
    // IlvCSSModel Implementation.
    // __________________________________________________________________________

    public Object[] getChildrenAsArray(Object node) {
        // Returns null for every node, so this model exposes no children.
        return null;
    }

    public String getType(Object node) {
        // Passing anything other than a Node throws ClassCastException.
        return ((Node)node).getType();
    }

    public String getCSSclasses(Object node) {
        return ((Node)node).getCSSclasses();
    }

    public String getID(Object node) {
        return ((Node)node).getID();
    }

    public String getValue(Object node, String property) {
        return ((Node)node).getValue(property);
    }

    public Object getValueAsObject(Object node, String property) {
        // Property values are only ever strings here, so the object form is the same value as
        // getValue.
        return getValue(node, property);
    }

    public ULocale getULocale(Object node) {
        return IlvLocaleUtil.getCurrentULocale();
    }

    public ComponentOrientation getComponentOrientation(Object node) {
        return ComponentOrientation.UNKNOWN;
    }
}
