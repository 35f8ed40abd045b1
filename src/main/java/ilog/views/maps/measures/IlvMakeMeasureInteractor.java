package ilog.views.maps.measures;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvPoint;
import ilog.views.interactor.IlvMakeLineInteractor;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.beans.IlvMapLayerTreeModel;
import ilog.views.maps.datasource.IlvGraphicLayerDataSource;
import ilog.views.maps.datasource.IlvMapDataSource;
import ilog.views.maps.datasource.IlvMapDataSourceModel;
import ilog.views.maps.datasource.IlvMapDataSourceNode;
import ilog.views.maps.datasource.IlvMapDataSourceProperty;
import ilog.views.maps.graphic.IlvMapSelectionFactory;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.label.IlvMapLabeler;
import ilog.views.maps.label.IlvMapLabelerProperty;
import ilog.views.swing.IlvPopupMenuContext;
import ilog.views.swing.IlvPopupMenuManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * This interactor makes {@link
 * IlvMapOrthodromyPath} objects, while handling the display style. The display
 * style is defined by a {@link IlvMapStyle} .
 * <p>
 * The {@link IlvMapOrthodromyPath} is a
 * path connecting two points with the shortest path on a map.
 * <p>
 * For an example , refer to :
 * <br>
 * {@link #getMapInsertionLayer()}.
 * The interactor builds a {@link
 * IlvGraphicLayerDataSource} so that when this interactor is associated to the
 * {@link ilog.views.maps.view.IlvMapManagerView} a
 * {@link ilog.views.maps.beans.IlvMapLayer}
 * is added to the manager.
 * Then created objects are inserted into this layer.
 */
public class IlvMakeMeasureInteractor
    extends IlvMakeLineInteractor
{
    private static final long serialVersionUID = 6357246259067457242L;

    private static final String DELETE_POPUP_MENU_NAME = "measureDeletePopup";

    /**
     * Constructor.
     */
    public IlvMakeMeasureInteractor() {
        // createObject attaches this name to every measure, so the menu must be registered under
        // the same constant before any measure is right-clicked.
        IlvPopupMenuManager.registerMenu(DELETE_POPUP_MENU_NAME,
                                         new DeleteMeasurePopup());
    }

    /**
     * Returns the map layer (<code>IlvMapLayer</code>) in which created objects are inserted.
     * <p>This methods checks if the displayed maps contains the <code>IlvMapLayer</code>
     * corresponding to the <code>IlvGraphicLayerDataSource</code>.
     * If there is no such <code>IlvMapLayer</code> yet, this method creates the
     * <code>IlvMapLayer</code> and adds it to the map as follows:
     * <pre>
     * // If the map does not contain a datasource that has the
     * // dataSourceName "DataSourceName", then we create an IlvMapLayer.
     * if(dataSourceModel.getDataSource(dataSourceName) == null){
     *     // We create the IlvGraphicLayerDataSource using the layer datasource which contains a list of created elements.
     *     IlvMapDataSource intermediateDataSource = new IlvGraphicLayerDataSource();
     *     intermediateDataSource.setName(dataSourceName);
     *     intermediateDataSource.setManager(getManager());
     *     intermediateDataSource.setAttachingAttributes(false);
     *     dataSourceModel.insert(intermediateDataSource);
     *     // We create the IlvMapLayer that defines how the drawn elements should be displayed.
     *     IlvMapLayer intermediateMapLayer = intermediateDataSource.getInsertionLayer();
     *     intermediateMapLayer.setAllowingMoveObjects(true);
     *     intermediateMapLayer.setName(intermediateDataSource.getName());
     *     IlvMeasurePathStyle style = new IlvMeasurePathStyle();
     *     style.setFillOn(false);
     *     style.setStrokeWidth(1.f);
     *     intermediateMapLayer.setStyle(style);
     *     style.setAttributeInfo(IlvMapOrthodromyPath.info) ;
     *     style.setLabelAttribute( IlvMapOrthodromyPath.info.getAttributeName(0)) ;
     *     // We add the IlvMapLayer to the IlvMapLayerTreeModel.
     *     IlvMapLayerTreeModel treeLayerModel = IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
     *     treeLayerModel.addChild(null, intermediateMapLayer);
     *     // We add the IlvMapLayer to the IlvMapLabeler so that labels are
     *     // displayed on elements of the IlvMapLayer.
     *     IlvMapLabeler mapLabeler = IlvMapLabelerProperty.GetMapLabeler(getManagerView().getManager());
     *     mapLabeler.setView(getManagerView());
     *     mapLabeler.addLayer(intermediateMapLayer);
     * }
     * </pre>
     * If there is already an <code>IlvMapLayer</code> corresponding to the datasource,
     * we return it.
     *
     * @see ilog.views.maps.beans.IlvMapLayer
     */
    public IlvMapLayer getMapInsertionLayer() {
        // First, we get the tree layer model
        IlvMapLayerTreeModel treeLayerModel =
            IlvMapLayerTreeProperty.GetMapLayerTreeModel(getManager());
        // We try to get the layer with data source named
        String dataSourceName = IlvMapUtil
            .getString(IlvMakeMeasureInteractor.class,
                       "IlvMakeMeasureInteractor.LayerName");
        // The data source name is a resource string. The lookup below uses that same string, so
        // the creation branch runs only while no data source of that name is in this manager's
        // model. Later calls reuse it.
        IlvMapDataSourceModel dataSourceModel  =
            IlvMapDataSourceProperty.GetMapDataSourceModel(getManager());
        IlvMapDataSource mapDataSource =
            dataSourceModel.getDataSource(dataSourceName);

        IlvMapLayer intermediateMapLayer;
        // First call for this manager. The data source, its layer, the style and the labeler entry
        // are all set up together here, so later calls only need the lookup.
        if (mapDataSource == null) {
            // We create the intermediate
            IlvMapDataSource intermediateDataSource = new IlvGraphicLayerDataSource();
            intermediateDataSource.setName(dataSourceName);
            intermediateDataSource.setManager(getManager());
            // Optimization: do not create local attributes
            intermediateDataSource.setAttachingAttributes(false);
            // Add the datasource to the datasource model
            dataSourceModel.insert(intermediateDataSource);
            // We add a map layer to the tree model
            intermediateMapLayer = intermediateDataSource.getInsertionLayer();
            // Lets users drag finished measures. Dragging goes through applyTransform, which
            // recomputes the path.
            intermediateMapLayer.setAllowingMoveObjects(true);
            intermediateMapLayer.setName(intermediateDataSource.getName());
            IlvMeasurePathStyle style = new IlvMeasurePathStyle();
            style.setFillOn(false);
            style.setStrokeWidth(1.f);
            intermediateMapLayer.setStyle(style);
            // The attribute info has to be set on the style before naming the label attribute,
            // because that name comes from the same info.
            style.setAttributeInfo(IlvMapOrthodromyPath.info);
            // Attribute 0 of IlvMapOrthodromyPath.info is DISTANCE_PROPERTY, so measures are
            // labelled with their distance, not their bearing.
            style.setLabelAttribute( IlvMapOrthodromyPath.info.getAttributeName(0)) ;
            treeLayerModel.addChild(null, intermediateMapLayer);

            // We add it to the labeler
            IlvMapLabeler mapLabeler = IlvMapLabelerProperty.GetMapLabeler(getManagerView().getManager());
            // The labeler is given the view before the layer is added, so the new layer is
            // labelled in the view this interactor works in.
            mapLabeler.setView(getManagerView());
            mapLabeler.addLayer(intermediateMapLayer);
        } else {
            // We get the corresponding node in the tree model
            intermediateMapLayer = mapDataSource.getInsertionLayer();
        }
        return intermediateMapLayer;
    }

    /**
     * Creates and returns a {@link IlvMapOrthodromyPath} based on the 
     * <code>points</code> argument. 
     * @param points The points for the created object. Because this
     *               interactor defines the <code>minimumPoint</code> and <code>maximumPoint</code>
     *               to 2, there are two points in the array.
     */
    public IlvGraphic createObject(IlvPoint[] points) {
        // With only one point, both ends are points[0], which gives a zero-length measure. An
        // empty array throws. Points after index 1 are ignored.
        IlvPoint p = (points.length < 2) ? points[0] : points[1];
        IlvMapOrthodromyPath mop =
            IlvMapOrthodromyPath.createMapOrthodromyPath(getManager(), points[0], p);
        
        // Fixing both the minimum and maximum at 2 keeps poly-point editing from adding or
        // removing end points. That matches getPointsCardinal.
        mop.setProperty("_IlvMapsPolyPointEditionMinimumPoints",
                        new Integer(2));
        mop.setProperty("_IlvMapsPolyPointEditionMaximumPoints",
                        new Integer(2));

        IlvMapSelectionFactory.setEditable(mop, true);
        // This call may create the data source and layer on first use, so the style is read from
        // the layer that addPolyPoints will insert into.
        mop.setStyle(getMapInsertionLayer().getStyle());
        // We update all the labels
        IlvMapLabelerProperty.GetMapLabeler(getManagerView().getManager()).performLabeling();
        // We add the measureDeletePopup
        mop.setPopupMenuName(DELETE_POPUP_MENU_NAME);
        // The object is not in the manager yet. addPolyPoints inserts it.
        return mop;
    }

    // We look if one of the datasources is a graphic layer datasource and has the measure
    // as an item.
    static IlvGraphicLayerDataSource findLayerDataSource(IlvGraphic ob,
                                                         IlvMapDataSourceModel model) {
        // This is a linear scan of every node and every item, using identity comparison. The first
        // data source holding the object wins. If none holds it, the result is null.
        for (Enumeration ms = model.getEnumeration(); ms.hasMoreElements();) {
            IlvMapDataSourceNode cur = (IlvMapDataSourceNode) ms.nextElement();
            Object userObj = cur.getUserObject();
            if (userObj instanceof IlvGraphicLayerDataSource) {
                IlvGraphicLayerDataSource mysource =
                    (IlvGraphicLayerDataSource) userObj;
                for (int i = 0; i < mysource.size(); i++)
                    if (mysource.get(i) == ob)
                        return mysource;
            }
        }
        return null;
    }

    /**
     * Routing the superclass's poly-point creation here makes the line interactor build orthodromy
     * paths instead of plain polylines.
     */
    protected IlvGraphic makePolyPoint(IlvPoint[] points) {
        return createObject(points);
    }

    /**
     * Adds the poly point array of points to the graphic bag, in the
     * layer returned by {@link #getMapInsertionLayer()}, and adds the object
     * to the datasource of that layer.
     *
     * @param obj The object to add to the graphic bag when the
     *                    given arrays of points were converted in an object
     *                    via {@link #makePolyPoint(ilog.views.IlvPoint[])}.
     */
    @Override
    protected void addPolyPoints(IlvGraphic obj) {
        // This may create the layer, so it must run before the manager layer index is read below.
        IlvMapLayer intermediateMapLayer = getMapInsertionLayer();
        // We set the insertion layer in the intermediateMapLayer
        // so that created elements are inserted in this layer.
        IlvMapDataSource mds = intermediateMapLayer.getDataSource();

        // The insertion layer must be set before super.addPolyPoints, or the object would go into
        // whatever layer the manager currently inserts into.
        getManager()
            .setInsertionLayer(intermediateMapLayer.getManagerLayer().getIndex());
        // We call addPolyPoints
        super.addPolyPoints(obj);

        // We add the obj to its datasource
        if (mds instanceof IlvGraphicLayerDataSource)
            ((IlvGraphicLayerDataSource) mds).add(obj);
    }

    /**
     * Specifies that the graphic to be created is an opaque object.
     * @return <code>true</code>.
     */
    public boolean isOpaqueMode() {
        // Always true for measures.
        return true;
    }

    /**
     * A popup with a single delete item. It is shared by all measures through the name registered
     * in the constructor.
     */
    private static class DeleteMeasurePopup
        extends JPopupMenu implements ActionListener
    {
        private DeleteMeasurePopup() {
            JMenuItem m = new JMenuItem(
                IlvMapUtil
                .getString(IlvMakeMeasureInteractor.class,
                           "IlvMakeMeasureInteractor.MeasureDelete"));
            m.addActionListener(this);
            add(m);
        }

        public void actionPerformed(ActionEvent e) {
            IlvPopupMenuContext context =
                IlvPopupMenuManager.getPopupMenuContext(this);
            // This is the measure the popup was opened on.
            IlvGraphic selObj = context.getGraphic();
            IlvManager manager =
                (IlvManager) context.getManagerView().getManager();
            boolean removed = false;

            // The labeler property may be absent. Relabelling below is skipped in that case.
            IlvMapLabelerProperty labelerProp =
                (IlvMapLabelerProperty)
                manager.getNamedProperty("__IlvMapLabelerProperty");
            IlvMapLayerTreeModel treeModel = IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager);
            // Now we look within the different datasources, to remove the object.
            IlvGraphicLayerDataSource gS =
                findLayerDataSource(selObj, IlvMapDataSourceProperty.GetMapDataSourceModel(manager));
            // Only objects held by a graphic layer data source are deleted. Anything else is left
            // as it is, and removed stays false.
            if (gS != null)
                removed = gS.remove(selObj);
            if (removed) {
                // When the last measure leaves the data source, the whole map layer is removed
                // from the tree model instead of removing the object alone.
                if (gS != null && gS.size() == 0) {
                    IlvMapLayer mapLayer = IlvMapLayer.get(selObj);
                    treeModel.removeChild(mapLayer);
                } else {
                    manager.removeObject(selObj, true);
                }
                // Relabelling drops the deleted measure's label.
                if (labelerProp != null) {
                    IlvMapLabeler mapLabeler = labelerProp.getMapLabeler();
                    if (mapLabeler != null)
                        mapLabeler.performLabeling();
                }
            }
        }
    }

}
