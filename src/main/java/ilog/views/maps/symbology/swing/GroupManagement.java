/*
 * Static helpers that read and change grouping and visibility on an IlvSDMModel. A group is
 * recognised by its tag, membership is the model's parent link, and visibility is a Boolean
 * property where only an explicit false hides an object.
 */
package ilog.views.maps.symbology.swing;

import ilog.views.sdm.IlvSDMModel;

/**
 * Helpers for the groups and the visibility of the objects of a symbology model. A group is an
 * object whose tag is <code>group</code>; an object is visible unless its <code>visible</code>
 * property is <code>false</code>.
 */
class GroupManagement
{

    /**
     * Returns true if the object is a group.
     */
    static boolean isGroup(IlvSDMModel sdm, Object o) {
        return o != null && "group".equals(sdm.getTag(o));
    }

    /**
     * Returns the group that holds the object, or null for a top-level object.
     */
    static Object getGroup(IlvSDMModel sdm, Object o) {
        return sdm.getParent(o);
    }

    /**
     * Moves the object into the given group (to the top level when <code>parent</code> is null).
     */
    static void setGroup(IlvSDMModel sdm, Object o, Object parent) {
        // When the object is already under that parent, it returns early so no remove and re-add
        // happens. Otherwise the object moves by being removed and then added back under the new
        // parent.
        if (sdm.getParent(o) == parent)
            return;
        sdm.removeObject(o);
        sdm.addObject(o, parent, null);
    }

    /**
     * Sets the <code>visible</code> property of the object.
     */
    static void setVisible(IlvSDMModel sdm, Object o, boolean visible) {
        sdm.setObjectProperty(o, "visible", Boolean.valueOf(visible));
    }

    /**
     * Returns true unless the <code>visible</code> property of the object is false.
     */
    static boolean isVisible(IlvSDMModel sdm, Object o) {
        // A missing or non-Boolean property counts as visible.
        return !Boolean.FALSE.equals(sdm.getObjectProperty(o, "visible"));
    }
}
