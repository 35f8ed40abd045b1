package ilog.views.maps.beans;

import java.util.EventListener;

/**
 * Listens to the edits made by the user in an {@link IlvEditableTree}.
 */
public interface TreeEditionListener extends EventListener {

    /**
     * Called for each edit. For a drop check (type 1), returning <code>false</code> refuses the
     * drop.
     */
    boolean editionPerformed(TreeEditionEvent event);
}
