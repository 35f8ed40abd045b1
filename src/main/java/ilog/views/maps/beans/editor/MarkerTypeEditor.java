/*
 * Converts a marker-type bit mask stored as an Integer to and from text that names each set bit,
 * separated by '|'; getAsText and setAsText use the same name-to-bit pairs.
 */
package ilog.views.maps.beans.editor;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

/**
 * Property editor for a marker type given as a bit mask.
 */
public class MarkerTypeEditor
    extends PropertyEditorSupport
{
    public MarkerTypeEditor() {
    }

    /**
     * A null value reads as no flags set.
     */
    int getFlags() {
	Object value = getValue();
	int flags = 0;
	if (value != null)
	    flags = ((Integer) value).intValue();
	return flags;
    }

    /**
     * Names are appended in alphabetical order, not bit order, and set bits with no name are
     * dropped; for example 0x44 (bits 4 and 0x40) gives "Circle|FilledCircle".
     */
    public String getAsText() {
	StringBuffer buf = new StringBuffer();
	int flags = getFlags();
	if ((flags & 4) != 0) {
	    buf.append("Circle|");
	}
	if ((flags & 8) != 0) {
	    buf.append("Cross|");
	}
	if ((flags & 2) != 0) {
	    buf.append("Diamond|");
	}
	if ((flags & 0x40) != 0)
	    buf.append("FilledCircle|");
	if ((flags & 0x80) != 0)
	    buf.append("FilledDiamond|");
	if ((flags & 0x20) != 0)
	    buf.append("FilledSquare|");
	if ((flags & 0x200) != 0)
	    buf.append("FilledTriangle|");
	if ((flags & 0x10) != 0)
	    buf.append("Plus|");
	if ((flags & 1) != 0)
	    buf.append("Square|");
	if ((flags & 0x100) != 0)
	    buf.append("Triangle|");
	// drop the trailing separator
	if (buf.length() > 0)
	    buf.setLength(buf.length() - 1);
	return buf.toString();
    }

    public void setAsText(String s)
	throws IllegalArgumentException
    {
	int flags = 0;
	// Tokens are trimmed and matched exactly; unknown tokens are ignored and repeated ones add
	// nothing, so "Square | Triangle" gives 1 | 0x100 = 257 and an empty string gives 0.
	StringTokenizer tokenizer = new StringTokenizer(s, "|");
	while (tokenizer.hasMoreTokens()) {
	    String token = tokenizer.nextToken().trim();
	    if (token.equals("Circle")) {
		flags |= 4;
		continue;
	    }
	    if (token.equals("Cross")) {
		flags |= 8;
		continue;
	    }
	    if (token.equals("Diamond")) {
		flags |= 2;
		continue;
	    }
	    if (token.equals("FilledCircle")) {
		flags |= 0x40;
		continue;
	    }
	    if (token.equals("FilledDiamond")) {
		flags |= 0x80;
		continue;
	    }
	    if (token.equals("FilledSquare")) {
		flags |= 0x20;
		continue;
	    }
	    if (token.equals("FilledTriangle")) {
		flags |= 0x200;
		continue;
	    }
	    if (token.equals("Plus")) {
		flags |= 0x10;
		continue;
	    }
	    if (token.equals("Square")) {
		flags |= 1;
		continue;
	    }
	    if (token.equals("Triangle")) {
		flags |= 0x100;
		continue;
	    }
	}
	setValue(new Integer(flags));
    }

    /**
     * Only the text form is offered for editing.
     */
    public boolean supportsCustomEditor() {
	return false;
    }
}
