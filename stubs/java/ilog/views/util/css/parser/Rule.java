// Stand-in for the framework's CSS parser and rules: "selector, ... { name: value; ... }".
package ilog.views.util.css.parser;

import ilog.views.util.css.IlvCSSModel;
import ilog.views.util.styling.IlvStylingException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A style sheet rule: one selector and its declarations. A selector is a type (or
 * <code>*</code>) followed by any number of <code>.class</code>, <code>#id</code> and
 * <code>[attribute=value]</code> parts; combinators are not supported.
 */
public final class Rule {

    private String type;
    private final List<String> classes = new ArrayList<String>();
    private final List<String> ids = new ArrayList<String>();
    private final List<String[]> attributes = new ArrayList<String[]>();
    private final Map<String, DeclarationValue> declarations;

    /**
     * Creates a rule without selector holding the given declarations.
     */
    public Rule(Map<String, DeclarationValue> declarations) {
        this.declarations = declarations;
    }

    /**
     * Parses a style sheet. The rules are returned in their order in the text; a selector
     * list gives one rule per selector, sharing the declarations.
     */
    public static List<Rule> parse(String text) throws IlvStylingException {
        text = text.replaceAll("(?s)/\\*.*?\\*/", "");
        List<Rule> rules = new ArrayList<Rule>();
        int pos = 0;
        while (true) {
            int open = text.indexOf('{', pos);
            if (open < 0) {
                if (text.substring(pos).trim().length() > 0) {
                    throw new IlvStylingException("Missing { after " + text.substring(pos).trim());
                }
                return rules;
            }
            int close = text.indexOf('}', open);
            if (close < 0) {
                throw new IlvStylingException("Missing } after " + text.substring(pos, open));
            }
            Map<String, DeclarationValue> decls = new LinkedHashMap<String, DeclarationValue>();
            for (String d : text.substring(open + 1, close).split(";")) {
                if (d.trim().length() == 0) {
                    continue;
                }
                int colon = d.indexOf(':');
                if (colon < 0) {
                    throw new IlvStylingException("Bad declaration " + d.trim());
                }
                decls.put(d.substring(0, colon).trim(),
                          new DeclarationValue(unquote(d.substring(colon + 1).trim())));
            }
            for (String s : text.substring(pos, open).split(",")) {
                Rule rule = new Rule(decls);
                rule.parseSelector(s.trim());
                rules.add(rule);
            }
            pos = close + 1;
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && (s.charAt(0) == '"' || s.charAt(0) == '\'')
            && s.charAt(s.length() - 1) == s.charAt(0)) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    private void parseSelector(String s) throws IlvStylingException {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            if (c == '[') {
                int end = s.indexOf(']', i);
                int eq = s.indexOf('=', i);
                if (end < 0 || eq < 0 || eq > end) {
                    throw new IlvStylingException("Bad attribute selector in " + s);
                }
                attributes.add(new String[] {
                    s.substring(i + 1, eq).trim(), unquote(s.substring(eq + 1, end).trim()) });
                i = end + 1;
                continue;
            }
            int start = (c == '.' || c == '#') ? i + 1 : i;
            int j = start;
            while (j < n && (Character.isLetterOrDigit(s.charAt(j))
                             || s.charAt(j) == '-' || s.charAt(j) == '_')) {
                j++;
            }
            if (c == '*' && i == 0) {
                j = 1;
            } else if (j == start || (c != '.' && c != '#' && i != 0)) {
                throw new IlvStylingException("Unsupported selector " + s);
            }
            String name = s.substring(start, j);
            if (c == '.') {
                classes.add(name);
            } else if (c == '#') {
                ids.add(name);
            } else if (c != '*') {
                type = name;
            }
            i = j;
        }
    }

    /**
     * Returns the specificity of the selector: IDs count most, then classes and attributes,
     * then the type.
     */
    public int getSpecificity() {
        return ids.size() * 10000 + (classes.size() + attributes.size()) * 100
            + (type == null ? 0 : 1);
    }

    /**
     * Tells whether the selector matches a node.
     * @param model The model of the nodes.
     * @param node The node whose type, classes and ID are tested.
     * @param dataNode The node whose attribute values are tested.
     */
    public boolean matches(IlvCSSModel model, Object node, Object dataNode) {
        if (type != null && !type.equals(model.getType(node))) {
            return false;
        }
        if (!classes.isEmpty()) {
            String c = model.getCSSclasses(node);
            if (c == null || !Arrays.asList(c.trim().split("\\s+")).containsAll(classes)) {
                return false;
            }
        }
        for (String id : ids) {
            if (!id.equals(model.getID(node))) {
                return false;
            }
        }
        for (String[] a : attributes) {
            if (!a[1].equals(model.getValue(dataNode, a[0]))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the declarations, by property name in the order written.
     */
    public Map<String, DeclarationValue> getDeclarations() {
        return declarations;
    }

    /**
     * Returns the value declared for a property, or <code>null</code>.
     */
    public DeclarationValue getDeclarationValue(String name) {
        return declarations.get(name);
    }
}
