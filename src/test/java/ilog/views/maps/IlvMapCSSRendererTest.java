/*
 * Styles rendered map features with a CSS file whose selectors match on a feature's type
 * attribute. A helper builds a feature with a single string attribute and renders a two-point line
 * through the renderer, casting the result to a polyline. One test checks that a matching
 * attribute selector wins over the general rule, and that the width it sets does not carry over to
 * the next feature. The other test checks that the same undo happens when the wrapped renderer
 * throws.
 */
package ilog.views.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.rendering.IlvDefaultCurveRenderer;
import ilog.views.maps.rendering.IlvMapLineRenderingStyle;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapCSSRendererTest {

    /**
     * Each test gets a fresh folder, deleted afterwards, so both tests can create map.css without
     * clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static IlvMapFeature feature(String type) {
        IlvMapFeature feature = new IlvMapFeature();
        // The feature has one nullable slot named type holding a string attribute; the [type=...]
        // selectors match on that slot.
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(
            new String[] { "type" }, new Class[] { IlvStringAttribute.class }, new boolean[] { true });
        feature.setAttributes(new IlvFeatureAttributeProperty(
            info, new IlvFeatureAttribute[] { new IlvStringAttribute(type) }));
        return feature;
    }

    private static IlvPolyline render(IlvMapCSSRenderer renderer, String type)
        throws Exception {
        IlvMapFeature feature = feature(type);
        IlvMapLineString line = new IlvMapLineString(new IlvCoordinate(0, 0));
        line.lineTo(new IlvCoordinate(10, 10));
        feature.setGeometry(line);
        // The cast expects a two-point line string to render as a polyline.
        return (IlvPolyline) renderer.makeGraphic(feature, null);
    }

    /**
     * Roads get the more specific rule although it comes first; the width it sets is undone
     * before the river is rendered, which gets only the general rule.
     */
    @Test
    public void stylesFeaturesByAttribute() throws Exception {
        File css = folder.newFile("map.css");
        Files.writeString(css.toPath(),
            "Feature[type=road] { lineRenderingStyle.foreground: red; lineRenderingStyle.lineWidth: 3; }\n"
            + "/* every feature */ Feature { lineRenderingStyle.foreground: #0000ff; }\n");
        // The second argument is the element name Feature, which is the name the selectors in the
        // file use.
        IlvMapCSSRenderer renderer =
            new IlvMapCSSRenderer(null, "Feature", new String[] { css.getPath() });

        IlvPolyline road = render(renderer, "road");
        assertEquals(Color.RED, road.getForeground());
        assertEquals(3f, road.getLineWidth(), 0f);

        IlvPolyline river = render(renderer, "river");
        assertEquals(Color.BLUE, river.getForeground());
        // The river is compared with a fresh style's default width, so the check does not
        // hard-code that value.
        assertEquals(new IlvMapLineRenderingStyle().getLineWidth(), river.getLineWidth(), 0f);
    }

    /** A feature the curve renderer refuses leaves no road style on it for the next feature. */
    @Test
    public void undoesStylesWhenTheRendererFails() throws Exception {
        File css = folder.newFile("map.css");
        Files.writeString(css.toPath(), "Feature[type=road] { lineRenderingStyle.lineWidth: 3; }\n");
        // A curve renderer is wrapped this time, and the point geometry given to it below must
        // make makeGraphic throw IlvMapRenderException.
        IlvMapCSSRenderer renderer = new IlvMapCSSRenderer(
            new IlvDefaultCurveRenderer(), "Feature", new String[] { css.getPath() });
        IlvMapFeature point = feature("road");
        point.setGeometry(new IlvMapPoint(new IlvCoordinate(0, 0)));
        try {
            renderer.makeGraphic(point, null);
            fail();
        } catch (IlvMapRenderException expected) {
        }
        IlvPolyline river = render(renderer, "river");
        // The default width on the river shows that the road rule's width of 3 was undone even
        // though rendering failed.
        assertEquals(new IlvMapLineRenderingStyle().getLineWidth(), river.getLineWidth(), 0f);
    }
}
