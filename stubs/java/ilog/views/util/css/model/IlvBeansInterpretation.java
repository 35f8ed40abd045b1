// Stand-in for the framework's CSS interpretation that creates beans and sets their properties.
package ilog.views.util.css.model;

import ilog.views.util.css.IlvCSSModel;
import ilog.views.util.css.parser.DeclarationValue;
import ilog.views.util.css.parser.Rule;
import ilog.views.util.styling.IlvStylingException;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies style sheets to beans. The declarations of a node are those of the rules whose
 * selector matches it, in cascade order: lower specificity first, then earlier style sheet
 * first, then earlier rule first, later ones overriding. The declaration <code>class</code>
 * names the class of the bean to create; every other declaration sets the bean property of
 * that name (dotted names reach properties of property values), the text being converted by
 * the property editor of the property type.
 */
public class IlvBeansInterpretation {

    private final List<List<Rule>> styleSheets = new ArrayList<List<Rule>>();
    private final List<BeanCustomizationListener> listeners =
        new ArrayList<BeanCustomizationListener>();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private int debugMask;

    /**
     * Adds a listener told before each property is set.
     */
    public void addBeanCustomizationListener(BeanCustomizationListener listener) {
        listeners.add(listener);
    }

    /**
     * Reads and parses the given style sheets (file paths or URLs) and replaces the current
     * ones. Fires a "styleSheets" property change.
     */
    public void setStyleSheets(String[] locations) throws IlvStylingException {
        List<List<Rule>> sheets = new ArrayList<List<Rule>>();
        for (String location : locations) {
            sheets.add(Rule.parse(read(location)));
        }
        styleSheets.clear();
        styleSheets.addAll(sheets);
        support.firePropertyChange("styleSheets", null, locations);
    }

    /**
     * Reads and parses a style sheet and puts it at the given index, which must exist.
     */
    public void setStyleSheets(int index, String location) throws IlvStylingException {
        styleSheets.set(index, Rule.parse(read(location)));
        support.firePropertyChange("styleSheets", null, location);
    }

    private static String read(String location) throws IlvStylingException {
        try {
            URL url;
            try {
                url = new URL(location);
            } catch (MalformedURLException e) {
                url = new File(location).toURI().toURL();
            }
            try (InputStream in = url.openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IlvStylingException("Cannot read style sheet " + location + ": " + e);
        }
    }

    /**
     * Sets the debug mask: when it is not 0, declarations that cannot be applied are
     * reported on the standard error stream.
     */
    public void setStyleSheetDebugMask(int mask) {
        debugMask = mask;
    }

    /**
     * Adds a listener told when the style sheets change.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    /**
     * Removes a listener added by {@link #addPropertyChangeListener}.
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        support.removePropertyChangeListener(listener);
    }

    /**
     * Returns the declarations that apply to a node, after the cascade.
     * @param model The model of the node.
     * @param node The node whose type, classes and ID are matched.
     * @param dataNode The node whose attribute values are matched.
     * @param pseudoClasses Not used by this stand-in.
     */
    public Rule getDeclarations(IlvCSSModel model, Object node, Object dataNode,
                                String[] pseudoClasses) {
        List<Rule> matched = new ArrayList<Rule>();
        for (List<Rule> sheet : styleSheets) {
            for (Rule rule : sheet) {
                if (rule.matches(model, node, dataNode)) {
                    matched.add(rule);
                }
            }
        }
        // A stable sort keeps sheet and rule order among equal specificities.
        matched.sort((a, b) -> a.getSpecificity() - b.getSpecificity());
        Map<String, DeclarationValue> result = new LinkedHashMap<String, DeclarationValue>();
        for (Rule rule : matched) {
            result.putAll(rule.getDeclarations());
        }
        return new Rule(result);
    }

    /**
     * Creates the bean named by the <code>class</code> declaration of a node, with its
     * no-argument constructor, without applying the other declarations.
     * @return The bean, or <code>null</code> if no class is declared.
     * @exception IllegalArgumentException If the class cannot be instantiated.
     */
    public Object createBean(IlvCSSModel model, Object node, Object dataNode,
                             String[] pseudoClasses) {
        return createBean(getDeclarations(model, node, dataNode, pseudoClasses));
    }

    private static Object createBean(Rule decls) {
        DeclarationValue c = decls.getDeclarationValue("class");
        if (c == null) {
            return null;
        }
        try {
            return Class.forName(c.getValueAsString()).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + c.getValueAsString(), e);
        }
    }

    /**
     * Applies the declarations of a node to a bean.
     * @param bean The bean, or <code>null</code> to create it from the <code>class</code>
     *        declaration.
     * @param keepBean If <code>true</code>, a given bean is used even when a
     *        <code>class</code> declaration names another class; otherwise such a
     *        declaration replaces it by a new bean.
     * @return The bean the declarations were applied to, or <code>null</code>.
     */
    public Object createBeanAndApplyDeclarations(IlvCSSModel model, Object node,
                                                 Object dataNode, Object bean,
                                                 boolean keepBean, String[] pseudoClasses) {
        Rule decls = getDeclarations(model, node, dataNode, pseudoClasses);
        DeclarationValue c = decls.getDeclarationValue("class");
        if (bean == null
            || (!keepBean && c != null && !c.getValueAsString().equals(bean.getClass().getName()))) {
            bean = createBean(decls);
        }
        if (bean == null) {
            return null;
        }
        for (Map.Entry<String, DeclarationValue> d : decls.getDeclarations().entrySet()) {
            if (!d.getKey().equals("class")) {
                try {
                    apply(bean, d.getKey(), d.getValue().getValueAsString());
                } catch (Exception e) {
                    if (debugMask != 0) {
                        System.err.println("CSS: cannot set " + d.getKey() + " of " + bean
                                           + " to " + d.getValue().getValueAsString() + ": " + e);
                    }
                }
            }
        }
        return bean;
    }

    private void apply(Object bean, String name, String text) throws Exception {
        String[] path = name.split("\\.");
        Object target = bean;
        for (int i = 0; i < path.length - 1; i++) {
            target = property(target, path[i]).getReadMethod().invoke(target);
        }
        PropertyDescriptor pd = property(target, path[path.length - 1]);
        Class<?> type = pd.getPropertyType();
        Object value;
        if (type == String.class) {
            value = text;
        } else {
            PropertyEditor editor = PropertyEditorManager.findEditor(type);
            if (editor == null) {
                throw new IllegalArgumentException("no editor for " + type);
            }
            editor.setAsText(text);
            value = editor.getValue();
        }
        for (BeanCustomizationListener l : listeners) {
            l.propertyWillChange(bean, target, pd);
        }
        pd.getWriteMethod().invoke(target, value);
    }

    private static PropertyDescriptor property(Object target, String name)
        throws IntrospectionException {
        for (PropertyDescriptor pd : Introspector.getBeanInfo(target.getClass())
                 .getPropertyDescriptors()) {
            if (pd.getName().equals(name)) {
                return pd;
            }
        }
        throw new IllegalArgumentException("no property " + name);
    }
}
