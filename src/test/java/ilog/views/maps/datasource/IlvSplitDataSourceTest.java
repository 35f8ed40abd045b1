package ilog.views.maps.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.attribute.IlvIntegerAttribute;
import ilog.views.maps.attribute.IlvStringAttribute;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.filters.IlvExplodeFilter;
import ilog.views.maps.filters.IlvSplitContainsFilter;
import ilog.views.maps.filters.IlvSplitEndsFilter;
import ilog.views.maps.filters.IlvSplitEqualsFilter;
import ilog.views.maps.filters.IlvSplitFeatureFilter;
import ilog.views.maps.filters.IlvSplitGreaterOrEqualFilter;
import ilog.views.maps.filters.IlvSplitGreaterThanFilter;
import ilog.views.maps.filters.IlvSplitStartsFilter;
import ilog.views.maps.graphic.IlvMapMarker;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class IlvSplitDataSourceTest {

    /** A layer of three towns, each a marker with a NAME and a POP attribute. */
    private static IlvMapLayer towns(IlvManager manager) throws Exception {
        IlvAttributeInfoProperty info = new IlvAttributeInfoProperty(new String[] {"NAME", "POP"},
            new Class[] {IlvStringAttribute.class, IlvIntegerAttribute.class},
            new boolean[] {true, true});
        IlvGraphicLayerDataSource source = new IlvGraphicLayerDataSource();
        source.setManager(manager);
        String[] names = {"Paris", "Lyon", "Lille"};
        int[] pops = {2148, 513, 233};
        for (int i = 0; i < 3; i++) {
            IlvMapMarker m = new IlvMapMarker(new IlvPoint(i, i));
            m.setNamedProperty(new IlvFeatureAttributeProperty(info, new IlvFeatureAttribute[] {
                new IlvStringAttribute(names[i]), new IlvIntegerAttribute(pops[i])}));
            source.add(m);
        }
        source.start();
        return source.getInsertionLayer();
    }

    /** The graphic count of each sublayer of a split, by layer name. */
    private static Map<String, Integer> split(IlvMapLayer layer,
                                              IlvHierarchicalDataSource.CriterionFilter filter)
        throws Exception {
        IlvSplitDataSource split = new IlvSplitDataSource(layer, filter);
        split.setManager(layer.getManager());
        split.start();
        Map<String, Integer> counts = new TreeMap<String, Integer>();
        for (IlvMapLayer l : IlvMapLayerTreeProperty.GetMapLayerTreeModel(layer.getManager())
                 .getChildren(split.getInsertionLayer())) {
            assertNotSame(layer.getManagerLayer(), l.getManagerLayer());
            counts.put(l.getName(), l.getManagerLayer().getCardinal());
        }
        return counts;
    }

    private static Map<String, Integer> map(Object... nameCounts) {
        Map<String, Integer> m = new TreeMap<String, Integer>();
        for (int i = 0; i < nameCounts.length; i += 2)
            m.put((String)nameCounts[i], (Integer)nameCounts[i + 1]);
        return m;
    }

    /** Each filter sorts copies of the towns into layers named after the test. */
    @Test
    public void splitsLayerWithEachFilter() throws Exception {
        IlvSplitFeatureFilter.setLocale(Locale.ENGLISH);
        int ok = IlvSplitFeatureFilter.RESULT_OK, nok = IlvSplitFeatureFilter.RESULT_NOK,
            both = IlvSplitFeatureFilter.RESULT_BOTH;
        Object[][] table = {
            {new IlvExplodeFilter("NAME", "NAME = "),
             map("NAME = Paris", 1, "NAME = Lyon", 1, "NAME = Lille", 1)},
            {new IlvSplitEqualsFilter("NAME", "LYON", both),
             map("NAME = lyon", 1, "NAME <> lyon", 2)},
            {new IlvSplitGreaterThanFilter("POP", "513", both),
             map("POP > 513", 1, "POP <= 513", 2)},
            {new IlvSplitGreaterOrEqualFilter("POP", "513", ok), map("POP >= 513", 2)},
            {new IlvSplitContainsFilter("NAME", "Ll", both),
             map("NAME contains ll", 1, "NAME does not contain ll", 2)},
            {new IlvSplitStartsFilter("NAME", "L", nok), map("NAME does not start with l", 1)},
            {new IlvSplitEndsFilter("NAME", "S", both),
             map("NAME ends with s", 1, "NAME does not end with s", 2)},
        };
        IlvManager manager = new IlvManager();
        IlvMapLayer layer = towns(manager);
        for (Object[] row : table) {
            assertEquals(row[0].getClass().getSimpleName(), row[1],
                         split(layer, (IlvHierarchicalDataSource.CriterionFilter)row[0]));
        }
        assertEquals(3, layer.getManagerLayer().getCardinal());
    }

    /** A number is compared by its text: 2148 starts with 2, 513 and 233 end with 3. */
    @Test
    public void textFiltersCompareNumbersByTheirText() throws Exception {
        IlvSplitFeatureFilter.setLocale(Locale.ENGLISH);
        int both = IlvSplitFeatureFilter.RESULT_BOTH;
        IlvMapLayer layer = towns(new IlvManager());
        assertEquals(map("POP starts with 2", 2, "POP does not start with 2", 1),
                     split(layer, new IlvSplitStartsFilter("POP", "2", both)));
        assertEquals(map("POP contains 14", 1, "POP does not contain 14", 2),
                     split(layer, new IlvSplitContainsFilter("POP", "14", both)));
        assertEquals(map("POP ends with 3", 2, "POP does not end with 3", 1),
                     split(layer, new IlvSplitEndsFilter("POP", "3", both)));
    }
}
