/*
 * Checks that annotations made with the tool bar survive saving and reloading the manager. The
 * annotation model travels as the manager's named property. After the file is read into a fresh
 * manager, the model must come back with its point data source, layer name, marker position and
 * label. A copy of the loaded property must share its model instead of holding a separate one.
 */
package ilog.views.maps.beans;

import static org.junit.Assert.*;

import ilog.views.IlvManager;
import ilog.views.IlvManagerView;
import ilog.views.IlvPoint;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IlvMapAnnotationToolBarTest {
    /**
     * Gives each run an empty folder that JUnit deletes afterwards, so the written file does not
     * outlive the test.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The annotation model is saved as the manager's named property and comes back. */
    @Test
    public void annotationModelIsSavedWithTheManager() throws Exception {
        IlvManagerView view = MapViews.view(IlvGeographicCoordinateSystem.KERNEL, 2.35, 48.85, 0.001);
        IlvMapAnnotationToolBar bar = new IlvMapAnnotationToolBar();
        bar.setView(view);
        IlvPoint paris = new IlvPoint(2.35f, -48.85f);
        bar.addAnnotation(new IlvMapAnnotationToolBar.MapMarker(paris), "Paris", "capital");

        String file = new File(dir.getRoot(), "annotations.ivl").getPath();
        IlvMapOutputStream out = new IlvMapOutputStream(file, false);
        out.write(view.getManager(), true);
        // The stream is closed before the file is read back, so the whole manager has been written
        // when reading starts.
        out.close();
        IlvManager loaded = new IlvManager();
        new IlvMapInputStream(file).read(loaded);

        IlvMapAnnotationModel model = IlvMapAnnotationProperty.GetMapAnnotationModel(loaded);
        // The loaded model must be a new object, so the values checked below come from the file
        // and not from the first manager's model.
        assertNotSame(IlvMapAnnotationProperty.GetMapAnnotationModel(view.getManager()), model);
        IlvGraphicLayerDataSource points = model.getDataSource(loaded, "Point");
        assertEquals(1, points.size());
        assertEquals(paris, ((IlvMapAnnotationToolBar.MapMarker) points.get(0)).getPoint());
        assertEquals("Point annotations", points.getInsertionLayer().getName());
        assertEquals("Paris", ((ilog.views.maps.IlvFeatureAttributeProperty) points.get(0)
            .getNamedProperty("__IlvAttributeProperty")).getValue("Label").toString());
        // a copy of the property keeps its model
        IlvMapAnnotationProperty prop =
            (IlvMapAnnotationProperty) loaded.getNamedProperty(IlvMapAnnotationProperty.NAME);
        assertSame(model, ((IlvMapAnnotationProperty) prop.copy()).getMapAnnotationModel());
    }
}
