/*
 * Extends the generic property sheet with per-property inherit toggles for map styles.
 * setInheritEnabled gates setInherited. When enabled, setInherited builds an InheritEvent, calls
 * each registered InheritListener, and then has the table re-read that property's row so it shows
 * the value the listeners left. IlvRetargetedPropertyDescriptor lets a row edit a property of an
 * object reached from the sheet's target by forwarding every call to the original descriptor on
 * that object.
 */
package ilog.views.maps.propertysheet;

import ilog.views.IlvManager;
import ilog.views.util.psheet.IlvPropertyDescriptor;
import ilog.views.util.psheet.IlvPropertySheet;

import java.beans.PropertyEditor;

import javax.swing.event.EventListenerList;
import javax.swing.table.AbstractTableModel;

/**
 * A property sheet editing a map style (or any bean, such as a data source). When inheritance is
 * enabled, each property of a style that has a parent may be set to inherit the parent's value;
 * such toggles are reported to {@link InheritListener}s.
 */
public class IlvMapStylePropertySheet extends IlvPropertySheet {
    /**
     * Listeners are stored under the InheritListener key of a Swing EventListenerList and read
     * back by the same key.
     */
    private final EventListenerList inheritListeners = new EventListenerList();
    /**
     * False by default, so setInherited does nothing until setInheritEnabled(true) is called.
     */
    private boolean inheritEnabled;

    /**
     * @param manager The manager of the edited styles (may be <code>null</code>).
     */
    public IlvMapStylePropertySheet(IlvManager manager) {
        super(null);
    }

    public void addInheritedListener(InheritListener listener) {
        inheritListeners.add(InheritListener.class, listener);
    }

    /**
     * Enables the inherit toggles, for a style that has a parent.
     */
    public void setInheritEnabled(boolean enabled) {
        inheritEnabled = enabled;
    }

    /**
     * Sets a property of the edited style to inherit, or not, and tells the listeners. Does
     * nothing while inheritance is disabled.
     */
    public void setInherited(String propertyName, boolean inherited) {
        if (!inheritEnabled)
            return;
        // The sheet itself is the event source.
        InheritEvent e = new InheritEvent(this, propertyName, inherited);
        for (InheritListener l : inheritListeners.getListeners(InheritListener.class))
            l.inherit(e);
        // The refresh comes after the listeners, so the row shows the value they set.
        refreshCell(propertyName);
    }

    /**
     * Reads again the value of one property of the target.
     */
    public void refreshCell(String propertyName) {
        // A negative row means the property is not shown, and nothing is refreshed.
        int row = getRow(propertyName);
        if (row >= 0)
            ((AbstractTableModel)getTable().getModel()).fireTableRowsUpdated(row, row);
    }

    /**
     * A row of the sheet's target that shows a property of another object reached from the
     * target (for example a style's sub-object): every access goes to the original descriptor on
     * the real target.
     */
    public static abstract class IlvRetargetedPropertyDescriptor extends IlvPropertyDescriptor {
        /**
         * Every name, flag, value and editor request is answered by this descriptor.
         */
        private final IlvPropertyDescriptor original;

        protected IlvRetargetedPropertyDescriptor(IlvPropertyDescriptor original) {
            this.original = original;
        }

        public IlvPropertyDescriptor getOriginalDescriptor() {
            return original;
        }

        /**
         * The object that really holds the property, for the given sheet target.
         */
        public abstract Object getRealTarget(Object target);

        public String getName() {
            return original.getName();
        }

        public String getDisplayName() {
            return original.getDisplayName();
        }

        public boolean isPublic() {
            return original.isPublic();
        }

        public boolean isWritable() {
            return original.isWritable();
        }

        public Object getValue(Object target) throws Exception {
            // Reads go to the real target, not to the sheet's target.
            return original.getValue(getRealTarget(target));
        }

        public void setValue(Object target, Object value) throws Exception {
            original.setValue(getRealTarget(target), value);
        }

        public PropertyEditor createPropertyEditor(Object target) {
            return original.createPropertyEditor(getRealTarget(target));
        }
    }
}
