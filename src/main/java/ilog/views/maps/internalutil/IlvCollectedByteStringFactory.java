/*
 * Decodes byte ranges like its superclass, then returns one shared String instance for each
 * distinct text, so repeated values decoded by the same factory are the same object.
 */
package ilog.views.maps.internalutil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Decodes bytes with an encoding and returns the same string instance for
 * equal strings, to save memory on repeated values.
 */
public class IlvCollectedByteStringFactory extends IlvDefaultByteStringFactory {

    /**
     * Maps each string to its shared instance; nothing in the class removes entries, so every
     * distinct string stays held for the factory's life.
     */
    private HashMap<String, String> strings = new HashMap<String, String>();

    /**
     * Creates a factory.
     * @param encoding The encoding name, or <code>null</code> for the
     *        platform default.
     */
    public IlvCollectedByteStringFactory(String encoding) {
        super(encoding);
    }

    @Override
    public String getString(byte[] bytes, int start, int end) throws IOException {
        String s = super.getString(bytes, start, end);
        // putIfAbsent returns the earlier instance, or null when this text is new, in which case
        // the just-decoded string becomes the shared one.
        String collected = strings.putIfAbsent(s, s);
        return collected == null ? s : collected;
    }
}
