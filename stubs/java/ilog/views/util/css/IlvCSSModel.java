// Stand-in for the framework's CSS model interface: what the CSS engine asks of a node.
package ilog.views.util.css;

import com.ibm.icu.util.ULocale;

import java.awt.ComponentOrientation;

/**
 * Gives the CSS engine the type, classes, ID and attribute values of the nodes of a model.
 */
public interface IlvCSSModel {

    /** Returns the children of a node, or <code>null</code>. */
    Object[] getChildrenAsArray(Object node);

    /** Returns the CSS type of a node (matched by type selectors). */
    String getType(Object node);

    /** Returns the CSS classes of a node, separated by spaces, or <code>null</code>. */
    String getCSSclasses(Object node);

    /** Returns the CSS ID of a node, or <code>null</code>. */
    String getID(Object node);

    /** Returns the value of an attribute of a node (matched by [attr=value]), or <code>null</code>. */
    String getValue(Object node, String property);

    /** Returns the value of an attribute of a node as an object. */
    Object getValueAsObject(Object node, String property);

    /** Returns the locale of a node. */
    ULocale getULocale(Object node);

    /** Returns the component orientation of a node. */
    ComponentOrientation getComponentOrientation(Object node);
}
