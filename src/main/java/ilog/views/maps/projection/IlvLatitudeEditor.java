package ilog.views.maps.projection;

/**
 * This class is a property editor that shows a latitude value
 * in DMS notation, with a degree sign.
 */
public class IlvLatitudeEditor extends IlvCoordinateEditor {

    public String getAsText() {
        String str = IlvProjectionUtil.RadianToDMS(current, true);
        // Each 'D' in the DMS text becomes a degree sign before the text is returned.
        str = str.replace('D', '\u00b0');
        return str;
    }
}
