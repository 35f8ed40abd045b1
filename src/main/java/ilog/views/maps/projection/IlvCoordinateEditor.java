/*
 * Edits an angle held in radians. setValue stores any Number as a double in current and hands a
 * Double to the base editor, and setAsText parses DMS text into radians and then goes through
 * setValue.
 */
package ilog.views.maps.projection;

import java.beans.PropertyEditorSupport;

/**
 * The base property editor of angles given in radians and shown as DMS text,
 * where a degree sign can stand for 'D'.
 */
public abstract class IlvCoordinateEditor extends PropertyEditorSupport {
    /**
     * The edited angle (in radians).
     */
    protected double current;

    @Override
    public void setValue(Object value) {
        current = ((Number)value).doubleValue();
        super.setValue(Double.valueOf(current));
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        try {
            setValue(Double.valueOf(IlvProjectionUtil.DMSToRadian(text.replace('\u00b0', 'D'))));
        } catch (IlvBadProjectionParameter e) {
            // A parse failure leaves current unchanged and reaches the caller as
            // IllegalArgumentException, the exception setAsText declares.
            throw new IllegalArgumentException(e.getMessage());
        }
    }
}
