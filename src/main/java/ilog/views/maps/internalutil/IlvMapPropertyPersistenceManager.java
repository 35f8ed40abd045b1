package ilog.views.maps.internalutil;

//--------------------------------------------------------------------------
/**
 * IlvMapPropertyPersistenceManager allows MapJ to control the serialization of
 * {@link ilog.views.IlvNamedProperty} objects that it defines.
 */
public class IlvMapPropertyPersistenceManager {

    /**
     * A single static flag shared by every map property. A change applies to every later save,
     * whatever manager is written.
     */
    static boolean mapPropertyPersistent = true;

    /**
     * Specifies whether or not the named properties defined by MapJ
     * are serialized when you save a map into a binary format.
     * @param persistent Pass <code>false</code> to exclude named properties from
     * serialization.
     */
    public static void setMapPropertyPersistent(boolean persistent) {
        mapPropertyPersistent = persistent;
    }

    /**
     * Returns <code>true</code> if named properties included in MapJ
     * are serialized. The default is <code>true</code>, and they are serialized.
     * @see #setMapPropertyPersistent(boolean)
     */
    public static boolean isMapPropertyPersistent() {
        return mapPropertyPersistent;
    }
}
