package ilog.views.maps.export;

import ilog.views.maps.IlvCoordinateSystemProperty;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.format.shapefile.IlvDBFAttributeInfo;
import ilog.views.maps.format.shapefile.IlvDBFWriter;
import ilog.views.maps.format.shapefile.IlvSHPWriter;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * <p>The IlvShapeExporter is a map exporter to export geographic data in
 * <i>ESRI shapefile</i> file format.</p>
 *
 * <p>The layer name is used to name the generated shapefile. If a layer with
 * the same name already exists, a number is appended to the new layer's name,
 * for example <code>layer_0.shp</code>. The characters <code>/</code> and
 * <code>\</code> in a layer name are replaced by <code>_</code>.</p>
 *
 */
public class IlvShapeExporter implements IlvMapExportManager.IlvMapExporter
{
    /**
     * Default constructor.
     */
    public IlvShapeExporter() {
        shpWriters = new HashMap();
        dbfWriters = new HashMap();
        generatedFiles = new ArrayList();
        layerFiles = new HashMap();
    }

    /**
     * Records the .shp, .shx and .dbf paths of the layer so that finishExport deletes them. The
     * paths are those initExport gave the writers.
     */
    void registerLayerFiles(IlvMapLayer layer)
    {
        generatedFiles.addAll(Arrays.asList((String[]) layerFiles.get(layer)));
    }

    /**
     * Runs from finishExport after all writers are closed. The result of delete is ignored, so a
     * path that no longer exists is skipped silently.
     */
    void deleteGeneratedFiles()
    {
        for (int i = 0; i < generatedFiles.size(); i++) {
            String name = (String) generatedFiles.get(i);
            File f = new File(name);
            f.delete();
        }
    }
    
    public String toString()
    {
        return IlvMapUtil.getString(getClass(),"IlvShapeExporter.ExportToShape");
    }
        
    /*
     * Exports a feature to the shape file saved in layer.
     */
    public void exportFeature(IlvMapFeature feature, IlvMapLayer layer)
    {
        // Shape
        IlvSHPWriter shpWriter = (IlvSHPWriter) shpWriters.get(layer);
        // Writers exist only for layers passed to initExport, so features of any other layer, and
        // null features, are ignored.
        if (shpWriter != null && feature != null)
        {
            try {
                IlvMapGeometry returnedGeom = feature.getGeometry();
                // Only features whose id is an IlvMapGraphic get their geometry rebuilt. Other
                // features are written with the geometry they already carry.
                if (feature.getId() instanceof IlvMapGraphic)
                {
                    // WGS84 is the target only when the layer has no manager. Otherwise the
                    // manager's coordinate system is used.
                    IlvCoordinateSystem coordSys =
                        IlvGeographicCoordinateSystem.WGS84;
                    if (layer != null && layer.getManager() != null)
                        coordSys = IlvCoordinateSystemProperty.GetCoordinateSystem(layer.getManager());
                    // When the systems already match, the feature's own geometry is kept, and it
                    // is built from the graphic only if it is missing.
                    if (feature.getCoordinateSystem().equals(coordSys)) {
                        if (returnedGeom == null) 
                            returnedGeom = ((IlvMapGraphic)feature.getId()).makeGeometry();
                    }
                    else {
                        // The geometry is rebuilt from a copy of the graphic transformed into
                        // coordSys, so the shapefile holds coordinates in the target system.
                        try {
                            IlvCoordinateTransformation transform = 
                                IlvCoordinateTransformation.CreateTransformation(
                                    feature.getCoordinateSystem(), coordSys);
                            final IlvMapGraphic copy =
                                (IlvMapGraphic)((IlvMapGraphic)feature.getId()).copy(transform);
                            returnedGeom = (IlvMapGeometry)copy.makeGeometry();
                        }
                        catch (final IlvCoordinateTransformationException e) {
                            // If the transformation fails, the message is reported and
                            // returnedGeom keeps the feature's own geometry, which may be null.
                            new IlvExceptionMessage(e,null);
                        }
                    }
                    // The chosen geometry must be set on the feature before writeFeature, because
                    // the writer reads it from the feature.
                    feature.setGeometry(returnedGeom);
                }
                shpWriter.writeFeature(feature);
                if (returnedGeom == null && feature.getId() instanceof IlvMapGraphic)
                    feature.setGeometry(returnedGeom);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e)
            {
                Logger logger = Logger.getLogger("ilog.views.maps.export");
                logger.log(Level.WARNING,
                           IlvMapUtil.getString(getClass(), "IlvShapeExporter.writeError") + " " + layer.getName(),
                           new Object[]{e});
                // After a rejected feature, the layer's files are queued for deletion at
                // finishExport.
                registerLayerFiles(layer);
            }
        }
        // DBF
        IlvDBFWriter dbfWriter = (IlvDBFWriter) dbfWriters.get(layer);
        // Attributes are written for every feature that has a DBF writer, whatever the outcome of
        // the shape write above.
        if (dbfWriter != null && feature != null)
        {
            try {
                dbfWriter.writeAttributes(feature.getAttributes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null name falls back to a localized default. Slashes are replaced so that a layer name
     * cannot point into a subdirectory of exportDirectory.
     */
    private String sanitizeLayerName(IlvMapLayer layer) {
        String layerName = layer.getName();
        if (layerName == null)
            return IlvMapUtil.getString(getClass(), "IlvShapeExporter.NoNameLayer");
        return layerName.replace('/', '_').replace('\\', '_');
    }

    private String shpFilePath(IlvMapLayer layer)
    {
        String fileBaseName = computeFileBaseName(layer);
        return resolveExportPath(fileBaseName + ".shp");
    }

    private String shxFilePath(IlvMapLayer layer)
    {
        String fileBaseName = computeFileBaseName(layer);
        return resolveExportPath(fileBaseName + ".shx");
    }

    private String dbfFilePath(IlvMapLayer layer)
    {
        String fileBaseName = computeFileBaseName(layer);
        return resolveExportPath(fileBaseName + ".dbf");
    }

    String resolveExportPath(final String filename) {
        return exportDirectory + File.separator + filename;
    }

    /**
     * Lower- and upper-case extensions are both checked. A base name counts as taken if any one of
     * the three files exists. A SecurityException reports the name as free.
     */
    boolean filesExist(String fileBaseName)
    {
        boolean shpExists = true, shxExists = true, dbfExists = true;
        try {
            shpExists = new File(fileBaseName + ".shp").exists()
                || new File(fileBaseName + ".SHP").exists();
            shxExists = new File(fileBaseName + ".shx").exists()
                || new File(fileBaseName + ".SHX").exists();
            dbfExists = new File(fileBaseName + ".dbf").exists()
                || new File(fileBaseName + ".DBF").exists();
        }
        catch (java.lang.SecurityException e) {
            return false;
        }
        return shpExists || shxExists || dbfExists;
    }

    /**
     * Example: a layer "Frontiers.SHP" under a parent "World", with concatParentLayerName set,
     * gives "World_Frontiers". Ancestors are prepended one by one, so the root name comes first,
     * and ancestor names are not stripped of ".shp".
     */
    private String computeFileBaseName(IlvMapLayer layer)
    {
        String layerName = sanitizeLayerName(layer);
        // If the layer name ends with ".shp" truncate it
        if(layerName.toLowerCase(IlvMapLoader.getFileLocale()).endsWith(".shp"))
        {
            layerName = layerName.substring(0, layerName.length()-4);
        }
        String fileBaseName = layerName;

        if (concatParentLayerName) {
            IlvMapLayer ptr = layer;
            IlvMapLayer parent;
            while (ptr.getParent() != null) {
                parent = ptr.getParent();
                layerName = sanitizeLayerName(parent);
                fileBaseName = layerName + "_" + fileBaseName;
                ptr = parent;
            }
        }

        // Suffixes are always built from the unsuffixed base: "World" taken leads to "World_0",
        // then "World_1", never "World_0_1". The loop ends only at the first name for which
        // filesExist is false.
        int cpt = 0;
        if (!overwriteFiles) {
            String fileName = resolveExportPath(fileBaseName);
            String baseName = fileBaseName;
            while (filesExist(fileName))
            {
                fileBaseName = baseName + "_" + cpt;
                fileName = resolveExportPath(fileBaseName);
                cpt++;
            }
        }
        return fileBaseName;
    }


    /**
     * Initialize the export process.
     */
    public void initExport(IlvMapLayer[] layers)
    {
        try {
            // The dialog opens only when no directory is set and the chooser holds no selection.
            // If it is cancelled, exportDirectory stays null, no writers are created, and
            // exportFeature writes nothing.
            if (exportDirectory == null &&
                (fileChooser == null || fileChooser.getSelectedFile() == null))
                showConfigurationDialog(null);
            if (exportDirectory != null) {
                for (int i = 0; i < layers.length; i++)
                {
                    IlvMapLayer layer = layers[i];
                    // All three paths are computed before IlvSHPWriter is constructed. Once the
                    // writer has created the files on disk, a later call would see them and,
                    // without overwriteFiles, choose another suffix.
                    String shpFilePath = shpFilePath(layer);
                    String shxFilePath = shxFilePath(layer);
                    String dbfFilePath = dbfFilePath(layer);
                    layerFiles.put(layer, new String[] {shpFilePath, shxFilePath, dbfFilePath});
                    // Create the export directory
                    new File(exportDirectory).mkdirs();
                    IlvSHPWriter shpWriter = new IlvSHPWriter(shpFilePath, shxFilePath);
                    shpWriters.put(layer,shpWriter);
                    // A DBF file is produced only when writeDBF is set and the layer style carries
                    // attribute info.
                    if (writeDBF && layer.getStyle() != null && layer.getStyle().getAttributeInfo() != null)
                    {
                        IlvDBFAttributeInfo attributeInfo =
                            new IlvDBFAttributeInfo(layer.getStyle().getAttributeInfo());
                        IlvDBFWriter dbfWriter = new IlvDBFWriter(attributeInfo,dbfFilePath);
                        dbfWriters.put(layer,dbfWriter);
                    }
                }
            }
        }
        catch (IOException e) {
            // One failing writer ends the whole loop, so the layers after it get no writers.
            e.printStackTrace();
        }
    }

    /**
     * Finish the export process.
     */
    public void finishExport() {
        // Clearing the selection makes the next initExport open the dialog again when
        // exportDirectory is null.
        if (fileChooser != null)
            fileChooser.setSelectedFile(null);
        // Shape and DBF writers are closed in separate try blocks, so a failure among the shape
        // writers still lets the DBF writers close. Within one loop, the first failure stops the
        // remaining closes.
        try {
            for (Iterator iter = shpWriters.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                IlvSHPWriter shpWriter = (IlvSHPWriter) entry.getValue();
                shpWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            for (Iterator iter = dbfWriters.entrySet().iterator(); iter.hasNext();) {
                Map.Entry entry = (Map.Entry) iter.next();
                IlvDBFWriter dbfWriter = (IlvDBFWriter) entry.getValue();
                dbfWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        shpWriters.clear();
        dbfWriters.clear();
        deleteGeneratedFiles();
        generatedFiles.clear();
    }

    /**
     * Opens a dialog to configure the exporter.
     */
    public void showConfigurationDialog(JDialog dialog)
    {
        // The chooser and its checkbox are built once and reused. Later dialogs keep the earlier
        // checkbox state.
        if (fileChooser == null)
        {
            fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            fileChooser.setDialogTitle(getDialogTitle());
            fileChooser.setApproveButtonText(getDialogTitle());
            JComponent accessory = new JPanel();
            JCheckBox box = new JCheckBox(dbfOptionLabel, true);
            box.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e) {
                        writeDBF = ((JCheckBox) e.getSource()).isSelected();
                    }
                });
            accessory.add(box);
            fileChooser.setAccessory(accessory);
        }
        // exportDirectory changes only on approval. Cancelling keeps the previous value.
        if (fileChooser.showSaveDialog(dialog) == JFileChooser.APPROVE_OPTION)
            exportDirectory = fileChooser.getSelectedFile().getPath();
    }

    /**
     * Returns whether to concatenate the parent layer names to the
     * file name.
     */
    public boolean isConcatParentLayerName() {
        return concatParentLayerName;
    }

    /**
     * Sets whether to concatenate the parent layer names to the
     * file name.
     */
    public void setConcatParentLayerName(boolean concatParentLayerName) {
        this.concatParentLayerName = concatParentLayerName;
    }

    /**
     * Returns whether to overwrite existing files when exported layer have the same name.
     */
    public boolean isOverwriteFiles() {
        return overwriteFiles;
    }

    /**
     * Sets whether to overwrite existing files when exported layer have the same name.
     */
    public void setOverwriteFiles(boolean overwriteFiles) {
        this.overwriteFiles = overwriteFiles;
    }

    /**
     * Returns path to the directory where to export the files.
     */
    public String getExportDirectory() {
        return exportDirectory;
    }

    /**
     * Sets path to the directory where to export the files.
     */
    public void setExportDirectory(String exportDirectory) {
        this.exportDirectory = exportDirectory;
    }

    /**
     * Returns whether to export the feature attributes.
     */
    public boolean isWriteDBF() {
        return writeDBF;
    }

    /**
     * Sets whether to export the feature attributes.
     */
    public void setWriteDBF(boolean writeDBF) {
        this.writeDBF = writeDBF;
    }

    /*
     * Field to know if a DBF file must be provided (by default, as the chooser's box shows)
     */
    private boolean writeDBF = true;

    /*
     * Label of the option button displayed when the user can choose the
     * export directory.
     */
    private static final String dbfOptionLabel = IlvMapUtil.getString(IlvShapeExporter.class, "IlvShapeExporter.saveDBF");

    //  The JFileChooser to choose the destination folder.
    private JFileChooser fileChooser;

    /*
     * Name of the Folder to store the shape
     */
    private String exportDirectory = null;

    /**
     * Boolean to change the way shape names are constructed.
     * By default each shapefile is named using its layer name.
     * If this parameter is true, the parents layer names are prepended to
     * the layer's one (ex: Frontiers layer is the child of World layer,
     * World_Frontiers.shp will be the saved file). 
     *
     */
    private boolean concatParentLayerName;

    /**
     * Boolean to overwrite existing files when exported layer have the same name.
     * By default, files with same name are not overwritten, that means
     * example_0.shp will be the saved file if example.shp already exists.
     * If this parameter is set to true, example.shp will be overwritten.
     */
    private boolean overwriteFiles;

    /*
     * List of IlvSHPWriter according to the layer node
     *
     */
    private HashMap shpWriters;


    /*
     * List of IlvDBFWriter according to the layer node
     *
     */
    private HashMap dbfWriters;

    /*
     * When an exception is intercepted during the export of a layer,
     * we keep the names of the files created.
     */
    private ArrayList generatedFiles;

    /*
     * The .shp, .shx and .dbf paths of each layer, as given to its writers.
     */
    private HashMap layerFiles;

    /**
     * Returns the dialog title.
     *
     * @return The title to be used for the dialog title.
     */
    public String getDialogTitle() {
        return IlvMapUtil.getString(IlvShapeExporter.class, "IlvShapeExporter.chooseExportFolder");
    }

    /**
     * Returns the settings tab label
     *
     * @return The tab label to be used when embedding the exporter settings panel into
     * a tabbed panel.
     */
    public String getSettingsLabel() {
        return IlvMapUtil.getString(IlvShapeExporter.class, "IlvShapeExporter.SettingsButton");
    }
}
