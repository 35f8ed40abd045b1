/*
 * Builds a Swing frame around one manager and its view, joins the map beans (control bar,
 * annotation bar, layer tree, legend, overview, compass, scale bar, mouse coordinates) to that
 * view, and routes every menu action through the same manager. Each opened data file becomes its
 * own map layer, and it is remembered with its path in loaded so that a change of coordinate
 * system can load it again. A saved .ivl map is instead read whole into the manager. After any
 * successful open the view is refitted to the full map, which relies on the frame having been
 * packed first so the view has a size.
 */
package ilog.views.maps.example;

import ilog.views.IlvGraphic;
import ilog.views.IlvManager;
import ilog.views.IlvManagerLayer;
import ilog.views.IlvManagerView;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvGeneralPath;
import ilog.views.graphic.IlvGraphicPath;
import ilog.views.graphic.IlvGraphicSet;
import ilog.views.graphic.IlvMarker;
import ilog.views.graphic.IlvPolyline;
import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvDisplayPreferencesProperty;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.IlvMapInputStream;
import ilog.views.maps.IlvMapLayerTreeProperty;
import ilog.views.maps.IlvMapOutputStream;
import ilog.views.maps.beans.IlvJAutomaticScaleBar;
import ilog.views.maps.beans.IlvJCompass;
import ilog.views.maps.beans.IlvJCoordinateSystemEditorPanel;
import ilog.views.maps.beans.IlvJDisplayPreferencesEditorPanel;
import ilog.views.maps.beans.IlvJMapLegend;
import ilog.views.maps.beans.IlvJMapsManagerViewControlBar;
import ilog.views.maps.beans.IlvJMouseCoordinateViewer;
import ilog.views.maps.beans.IlvJOverview;
import ilog.views.maps.beans.IlvLayerTreePanel;
import ilog.views.maps.beans.IlvMapAnnotationToolBar;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.export.IlvKMLExporter;
import ilog.views.maps.export.IlvMapExportDialog;
import ilog.views.maps.export.IlvShapeExporter;
import ilog.views.maps.format.IlvMapFormatException;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.format.geotiff.IlvGeotiffReader;
import ilog.views.maps.format.kml.IlvKMLReader;
import ilog.views.maps.graphic.IlvMapLabel;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvMapStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.print.IlvMapPrintingController;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * The example map viewer: opens the map files named on its command line (shapefile, MIF/MID,
 * DTED, CADRG, GeoTIFF, KML or a saved .ivl map) in a view joined to the map beans, with menu
 * entries to open, save as .ivl, print, export and edit the coordinate system and the display
 * preferences.
 */
public class MapViewer extends JFrame {
    /**
     * The one manager that every bean, the loader, the printer, the exporter and the .ivl reader
     * and writer work on; its named properties hold the coordinate system and the display
     * preferences.
     */
    private final IlvManager manager = new IlvManager();
    private final IlvManagerView view = new IlvManagerView(manager);
    /**
     * Shared by Open and Save, which is why each of them sets the selection mode again before
     * showing it.
     */
    private final JFileChooser chooser = new JFileChooser(".");
    /**
     * Kept as a field so that fitToContents can reset it after the view transformer changes.
     */
    private final IlvJOverview overview = new IlvJOverview();
    /**
     * Kept as a field so that opening a .ivl map can join it to the view again.
     */
    private final IlvLayerTreePanel layerTree = new IlvLayerTreePanel();

    /** The layers loaded from data files, with their files, to load again in another system. */
    private final Map<IlvMapLayer, String> loaded = new LinkedHashMap<IlvMapLayer, String>();

    /**
     * Builds the viewer frame.
     */
    public MapViewer() {
        super("Map viewer");
        manager.removeLayer(0, false); // every file gets its own map layer
        // The manager's coordinate system starts as WGS84; editCoordinateSystem reads it into its
        // editor and replaces it.
        manager.setNamedProperty(new IlvCoordinateSystemProperty(IlvGeographicCoordinateSystem.WGS84));
        // pack gives the view this size, and fitToContents uses the view's width and height to
        // scale the map.
        view.setPreferredSize(new Dimension(700, 500));

        IlvJMapsManagerViewControlBar controlBar = new IlvJMapsManagerViewControlBar();
        controlBar.setView(view);
        IlvMapAnnotationToolBar annotations = new IlvMapAnnotationToolBar();
        annotations.setView(view);
        JPanel bars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bars.add(controlBar);
        bars.add(annotations);

        layerTree.setView(view);
        overview.setView(view);
        overview.setPreferredSize(new Dimension(220, 160));
        IlvJMapLegend legend = new IlvJMapLegend();
        legend.setView(view);
        legend.setPreferredSize(new Dimension(220, 120));
        // The left side stacks the layer tree above a second split that holds the legend over the
        // overview.
        JSplitPane side = new JSplitPane(JSplitPane.VERTICAL_SPLIT, layerTree,
            new JSplitPane(JSplitPane.VERTICAL_SPLIT, legend, overview));

        IlvJMouseCoordinateViewer coordinates = new IlvJMouseCoordinateViewer();
        coordinates.setView(view);
        IlvJAutomaticScaleBar scaleBar = new IlvJAutomaticScaleBar();
        scaleBar.setView(view);
        IlvJCompass compass = new IlvJCompass();
        compass.setView(view);
        JPanel status = new JPanel(new FlowLayout(FlowLayout.LEFT));
        status.add(compass);
        status.add(scaleBar);
        status.add(coordinates);

        add(bars, BorderLayout.NORTH);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, side, view), BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        // The menu listeners call back into this frame, so the menus are built only after all the
        // beans exist.
        setJMenuBar(menus());
        // Quit calls dispose too, so the menu and the window close button end the frame the same
        // way.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack(); // lays the view and the overview out, so that opening fits the map to them
    }

    private JMenuBar menus() {
        JMenu file = new JMenu("File");
        file.add("Open...").addActionListener(e -> {
            // Save turns multiple selection off on the shared chooser, so Open turns it on again
            // each time; each selected file is opened in turn and reports its own errors.
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
                for (File f : chooser.getSelectedFiles())
                    open(f.getPath());
        });
        file.add("Save as .ivl...").addActionListener(e -> save());
        file.add("Print...").addActionListener(e -> print());
        file.add("Export...").addActionListener(e -> {
            // A new export dialog is built for each use, offering the shapefile and KML vector
            // exporters.
            IlvMapExportDialog export = new IlvMapExportDialog(view);
            export.registerVectorExporter(new IlvShapeExporter());
            export.registerVectorExporter(new IlvKMLExporter());
            export.setVisible(true);
        });
        file.add("Quit").addActionListener(e -> dispose());
        JMenu edit = new JMenu("Edit");
        edit.add("Coordinate system...").addActionListener(e -> editCoordinateSystem());
        edit.add("Display preferences...").addActionListener(e -> editDisplayPreferences());
        JMenuBar bar = new JMenuBar();
        bar.add(file);
        bar.add(edit);
        return bar;
    }

    /**
     * Opens a map file: a .ivl map is read into the manager, any other file is loaded into a
     * new map layer. A file that cannot be read is reported to the user.
     */
    void open(String path) {
        try {
            // A .ivl map replaces the layers through the input stream; any other path goes through
            // the loader and gets one new map layer.
            if (IlvMapInputStream.isIVL(path)) {
                new IlvMapInputStream(path).read(manager);
                layerTree.setView(view); // the map file brings its own layer tree
            } else {
                IlvMapLoader loader = new IlvMapLoader(manager);
                // Files that carry no coordinate system are taken as WGS84 longitudes and latitudes.
                loader.setDefaultCoordinateSystem(IlvGeographicCoordinateSystem.WGS84);
                // The loader returns null for a format it does not recognize; only then are
                // GeoTIFF and KML tried, chosen by a file extension compared in lower case with
                // the root locale, so "ROADS.KMZ" takes the KML branch.
                IlvMapFeatureIterator iterator = loader.makeFeatureIterator(path);
                String lower = path.toLowerCase(Locale.ROOT);
                if (iterator == null && (lower.endsWith(".tif") || lower.endsWith(".tiff")))
                    iterator = new IlvGeotiffReader(path);
                else if (iterator == null && (lower.endsWith(".kml") || lower.endsWith(".kmz")))
                    iterator = new IlvKMLReader(new File(path).toURI().toURL());
                if (iterator == null)
                    throw new IlvMapFormatException("Unknown file format");
                // The map layer gets its manager, name, style and manager layer, and is added
                // under the root of the layer tree, before any graphic is loaded, so the load
                // fills a layer that the tree and the legend already show.
                IlvMapLayer layer = new IlvMapLayer();
                layer.setManager(manager);
                layer.setName(new File(path).getName());
                layer.setStyle(new IlvMapStyle()); // the layer tree and the legend show and edit it
                layer.insert(new IlvManagerLayer());
                IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).addChild(null, layer);
                // Recorded here, before the load, so that editCoordinateSystem can remove this
                // layer and read the same path again.
                loaded.put(layer, path);
                // The loader puts every graphic it makes into the manager layer of this map layer.
                loader.setInsertionLayer(layer.getManagerLayer());
                try {
                    loader.load(iterator);
                } finally {
                    // The iterator is disposed even when the load throws; the exception then goes
                    // on to the error dialog below.
                    iterator.dispose();
                }
                layer.setStyle(styleOf(layer.getManagerLayer())); // the printed legend draws its kind
            }
            // Reached by both branches, so a new file or a read .ivl map is shown whole in the
            // view.
            fitToContents();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Cannot read " + path + ":\n" + e,
                "Map viewer", JOptionPane.ERROR_MESSAGE);
        }
    }

    /** A style of the kind the graphics of a layer take, or a plain style for other graphics. */
    private static IlvMapStyle styleOf(IlvManagerLayer layer) {
        // Only the first graphic of the layer decides the style, looking one level into it when it
        // is a graphic set; an empty layer or an empty set leaves g null, which gives the plain
        // map style.
        IlvGraphic g = layer.getCardinal() > 0 ? layer.getObject(0) : null;
        if (g instanceof IlvGraphicSet && ((IlvGraphicSet)g).getCardinal() > 0)
            g = ((IlvGraphicSet)g).getObject(0);
        if (g instanceof IlvMarker)
            return new IlvPointStyle();
        if (g instanceof IlvPolyline)
            return new IlvPolylineStyle();
        if (g instanceof IlvGraphicPath)
            return new IlvGraphicPathStyle();
        if (g instanceof IlvGeneralPath)
            return new IlvGeneralPathStyle();
        if (g instanceof IlvMapLabel)
            return new IlvMapTextStyle();
        return new IlvMapStyle();
    }

    /** Shows the whole map in the view and in the overview. */
    private void fitToContents() {
        // A null or empty bounding box, as when nothing is loaded, leaves the view as it is.
        IlvRect b = manager.computeBBox(null);
        if (b == null || b.isEmpty())
            return;
        // The smaller of the two ratios fits the whole box and keeps its aspect; the translation
        // then centers it. For a 700 by 500 view and a box at (0, 0) of 100 by 50, s is min(7, 10)
        // = 7, x moves by (700 - 700) / 2 = 0 and y by (500 - 350) / 2 = 75.
        double s = Math.min(view.getWidth() / b.width, view.getHeight() / b.height);
        view.setTransformer(new IlvTransformer(s, 0, 0, s, (view.getWidth() - s * b.width) / 2 - s * b.x,
            (view.getHeight() - s * b.height) / 2 - s * b.y));
        overview.resetOverview();
    }

    private void save() {
        chooser.setMultiSelectionEnabled(false); // Open leaves the shared chooser in multiple selection
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        String path = chooser.getSelectedFile().getPath();
        // The .ivl suffix is appended when the chosen name lacks it, so "map" is saved as "map"
        // followed by the suffix.
        if (!path.endsWith(IlvMapOutputStream.getFileSuffix()))
            path += IlvMapOutputStream.getFileSuffix();
        try {
            IlvMapOutputStream out = new IlvMapOutputStream(path, false);
            out.setWritingObjects(true);
            out.write(manager, true);
            out.close();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Cannot save " + path + ":\n" + e,
                "Map viewer", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void print() {
        // The print job takes the controller's document and that document's page format, after the
        // controller's setup dialog has been shown.
        IlvMapPrintingController controller = new IlvMapPrintingController(view);
        JDialog setup = controller.createSetupDialog(this, true, false);
        setup.pack();
        setup.setLocationRelativeTo(this);
        setup.setVisible(true);
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setPrintable(controller.getDocument(), controller.getDocument().getPageFormat());
        try {
            // Printing happens only when the user accepts the system print dialog; a print failure
            // is shown in a dialog.
            if (job.printDialog())
                job.print();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.toString(), "Map viewer", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void editCoordinateSystem() {
        IlvJCoordinateSystemEditorPanel editor = new IlvJCoordinateSystemEditorPanel();
        // The editor starts from the manager's current coordinate system; on cancel nothing
        // changes.
        editor.setCoordinateSystem(IlvCoordinateSystemProperty.GetCoordinateSystem(manager));
        if (JOptionPane.showConfirmDialog(this, editor, "Coordinate system",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
            return;
        // The new system is set before the files are opened again, so that they are loaded into
        // it.
        manager.setNamedProperty(new IlvCoordinateSystemProperty(editor.getCoordinateSystem()));
        // The data files of the layers still in the map are loaded again, into the new system.
        List<String> files = new ArrayList<String>();
        for (Map.Entry<IlvMapLayer, String> e : loaded.entrySet())
            if (e.getKey().getNode() != null) {
                files.add(e.getValue());
                IlvMapLayerTreeProperty.GetMapLayerTreeModel(manager).removeChild(e.getKey());
            }
        // Cleared before reopening because each open puts its new layer in loaded; after this only
        // the layers now in the map remain recorded.
        loaded.clear();
        for (String file : files)
            open(file);
    }

    private void editDisplayPreferences() {
        IlvJDisplayPreferencesEditorPanel editor = new IlvJDisplayPreferencesEditorPanel();
        editor.setDisplayPreferences(IlvDisplayPreferencesProperty.GetDisplayPreferences(manager));
        // The new preferences are stored only on OK; Cancel leaves the manager's property
        // unchanged.
        if (JOptionPane.showConfirmDialog(this, editor, "Display preferences",
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
            manager.setNamedProperty(new IlvDisplayPreferencesProperty(editor.getDisplayPreferences()));
    }

    /**
     * Starts the viewer on the map files named on the command line.
     */
    public static void main(String[] args) {
        // The frame is built and shown on the event thread, and the files are opened in command
        // line order after it, each one refitting the view.
        SwingUtilities.invokeLater(() -> {
            MapViewer viewer = new MapViewer();
            viewer.setVisible(true);
            for (String file : args)
                viewer.open(file);
        });
    }
}
