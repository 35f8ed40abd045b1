/*
 * Edits a String array as one comma-separated line of text and writes it out as a Java array
 * literal.
 */
package ilog.views.maps.beans.editor;

import java.beans.PropertyEditorSupport;
import java.util.StringTokenizer;

public class StringArrayEditor
    extends PropertyEditorSupport
{
    public StringArrayEditor() {}

    /**
     * For {"a","b"} this yields new java.lang.String[]{"a","b"}.
     */
    public String getJavaInitializationString() {
	String[] strings = (String[]) getValue();
	String str = "new java.lang.String[]{";
	for (int i=0; i<strings.length; i++) {
	    str += (i > 0 ? "," : "") + "\""+strings[i]+"\"";
	}
	return str + "}";
    }

    public void setAsText(String s)
	throws IllegalArgumentException
    {
	// StringTokenizer skips empty tokens and keeps spaces, so "a,,b " gives {"a", "b "}.
	StringTokenizer st = new StringTokenizer(s,",");
	String[] sa = new String[st.countTokens()];
	int idx = 0;
	while (st.hasMoreTokens()) {
	    sa[idx++] = st.nextToken();
	}
	setValue(sa);
    }

    public String getAsText() {
	String[] sa = (String[]) getValue();
	if (sa.length == 0)
	    return "";
	String str = sa[0];
	for (int i=1; i<sa.length; i++) {
	    str += "," + sa[i];
	}
	return str;
    }
}
