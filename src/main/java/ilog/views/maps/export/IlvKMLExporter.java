/*
 * Writes map layers into a KML document. initExport must run first: it picks or asks for the
 * output name, writes the document header and one Style per layer, stores marker icons for point
 * styles as separate entries, and opens a temporary file per layer that starts a Folder.
 * exportFeature then runs once per feature, converts its geometry to WGS84 longitude/latitude when
 * needed and adds a Placemark to that layer's temporary file under the layer's style id.
 * finishExport closes each Folder, copies the temporary files into the main output in layer order,
 * closes the document and calls writeKmzArchive. The layer-keyed maps styleIds, layerWriters and
 * tempFiles carry state between these three steps.
 */
package ilog.views.maps.export;

import ilog.views.IlvPoint;
import ilog.views.IlvRect;
import ilog.views.IlvTransformer;
import ilog.views.graphic.IlvMarker;
import ilog.views.maps.IlvDefaultFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.IlvMapRenderException;
import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.beans.IlvExceptionMessage;
import ilog.views.maps.beans.IlvMapLayer;
import ilog.views.maps.datasource.IlvDataSourceStylingFactory;
import ilog.views.maps.format.IlvMapLoader;
import ilog.views.maps.graphic.IlvMapGraphic;
import ilog.views.maps.graphic.IlvMapMarker;
import ilog.views.maps.graphic.style.IlvGeneralPathStyle;
import ilog.views.maps.graphic.style.IlvGraphicPathStyle;
import ilog.views.maps.graphic.style.IlvLinkStyle;
import ilog.views.maps.graphic.style.IlvMapTextStyle;
import ilog.views.maps.graphic.style.IlvPointStyle;
import ilog.views.maps.graphic.style.IlvPolylineStyle;
import ilog.views.maps.srs.coordsys.IlvGeographicCoordinateSystem;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformation;
import ilog.views.maps.srs.coordtrans.IlvCoordinateTransformationException;
import ilog.views.util.image.PNGImageEncoder;
import ilog.views.util.swing.internal.IlvFileFilterByExtension;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * The <code>IlvKMLExporter</code> class implements exporting of a set of
 * layers and associated data entries to a KML file.
 */
public class IlvKMLExporter implements IlvMapExportManager.IlvMapExporter {

    /**
     * Suffixes accepted as given; any other chosen or set name gets the .kmz suffix appended.
     */
    static final String KML_EXTENSION = ".kml";
    static final String KMZ_EXTENSION = ".kmz";

    /**
     * Created on the first dialog and reused; finishExport clears its selected file.
     */
    private JFileChooser fileChooser;   
    /**
     * When null, initExport opens the save dialog. finishExport does not reset it, so later
     * exports reuse the same name.
     */
    private String fileName = null;
    /**
     * Maps each layer to "style" plus its index; exportFeature skips features of any layer missing
     * here.
     */
    private HashMap styleIds = new HashMap();
    /**
     * Per-layer writers onto the temporary files; they stay open until finishExport closes them.
     */
    private HashMap layerWriters = new HashMap();
    private HashMap tempFiles = new HashMap();
    private KMLWriter kmlWriter;
    private BufferedWriter output;
    /**
     * Kept so finishExport can copy the layer folders in this array's order, since HashMap
     * iteration order is not defined.
     */
    private IlvMapLayer[] layers;
    /**
     * Built lazily by the first feature that needs a coordinate transformation, then kept for
     * later features and exports.
     */
    IlvDefaultFeatureRenderer defaultRenderer = null;

    @Override
    public String toString() {
        return IlvMapUtil.getString(getClass(), "IlvKMLExporter.ExportToKML");
    }
    
    /**
     * KML colors are hex in alpha, blue, green, red order, and the color's alpha is scaled by the
     * layer alpha. Example: opaque red with alpha 0.5 gives (int)127.5 = 127, so the result is
     * 7f0000ff.
     */
    private String colorElement(Color c, float alpha) {
        return "<color>" + toHexByte((int)(c.getAlpha() * alpha)) + toHexByte(c.getBlue()) + toHexByte(c.getGreen()) + 
               toHexByte(c.getRed()) + "</color>";
    }

    /**
     * Pads single hex digits, so 10 becomes "a" and then "0a". Lowercasing uses the map loader's
     * file locale.
     */
    private String toHexByte(int value) {
        String s = Integer.toHexString(value).toLowerCase(IlvMapLoader.getFileLocale());
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

    // escapes XML special characters in text written into element content
    private static String escapeXml(String text) {
        // A null name becomes the text "null".
        if (text == null) {
            return String.valueOf(text);
        }
        // Sized to the input length; the builder grows when entities are added.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Each of these five characters becomes its entity, so "A&B" becomes "A&amp;B". All
            // other characters are copied unchanged.
            switch (ch) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * This method is invoked for each feature of a layer that must be
     * exported.
     *
     * @param feature The feature to export.
     * @param layer The layer the feature belongs to.
     */
    public void exportFeature(IlvMapFeature feature, IlvMapLayer layer) {
        try {
            String styleId = (String) styleIds.get(layer);
            // A null feature, or one whose layer got no style in initExport, writes nothing.
            if (styleId == null || feature == null) {
                return;
            }

            BufferedWriter layerWriter = (BufferedWriter) layerWriters.get(layer);

            // KML coordinates are WGS84 longitude/latitude, so any other coordinate system needs a
            // transformation first. A feature without a system (a shapefile without .prj) is taken as is.
            boolean latLon = feature.getCoordinateSystem() == null
                || feature.getCoordinateSystem().equals(IlvGeographicCoordinateSystem.WGS84);
            // Stays null for WGS84 or system-less features; those keep their own geometry.
            IlvCoordinateTransformation ct = null;
            if (!latLon) {
                ct = IlvCoordinateTransformation.CreateTransformation(feature.getCoordinateSystem(), 
                                                                      IlvGeographicCoordinateSystem.WGS84);
            }

            IlvMapGeometry geometry = feature.getGeometry();

            // the id of a feature may hold a graphic made for it
            try {
                // Without a geometry, a graphic stored as the id supplies it, copied through the
                // transformation first when the feature is not in longitude/latitude.
                if (geometry == null && feature.getId() instanceof IlvMapGraphic) {
                    if (latLon) {
                        geometry = ((IlvMapGraphic)feature.getId()).makeGeometry();
                    } else {
                        geometry = ((IlvMapGraphic)((IlvMapGraphic)feature.getId()).copy(ct)).makeGeometry();
                    }
                } else {
                    // Features that need transforming are rendered by the default renderer with
                    // the transformation, and the geometry is taken from the resulting graphic.
                    if (!latLon) {
                        if (defaultRenderer == null) {
                            defaultRenderer = 
                               IlvDataSourceStylingFactory.getFactory().createDefaultRenderer(false, 
                                                                                              false);
                        }
                        geometry = ((IlvMapGraphic)defaultRenderer.makeGraphic(feature, ct)).makeGeometry();
                    }
                }
            } catch (IlvCoordinateTransformationException e) {
                IlvExceptionMessage em = new IlvExceptionMessage(e, null);
            } catch (IlvMapRenderException e) {
                IlvExceptionMessage em = new IlvExceptionMessage(e, null);
            }

            // The placemark goes to the layer's temporary file, so features of different layers
            // may arrive in any order. If a transformation or rendering failure was caught above,
            // the untransformed or null geometry is passed here.
            kmlWriter.writePlacemark(layerWriter, geometry, feature.getAttributes(), styleId, Double.NaN);
        
        } catch (IOException ex) {
            // Write errors are printed and the next feature is still accepted. An
            // IllegalArgumentException is logged with the layer name instead.
            ex.printStackTrace();
        } catch (IllegalArgumentException e) {
            Logger.getLogger("ilog.views.maps.export").log(Level.WARNING, 
                                                           IlvMapUtil.getString
                                                               (getClass(), 
                                                                "IlvKMLExporter.writeError")+" "+layer.getName(),
                                                           new Object[]{e});
        }
    }
    
    /**
     * This method is invoked before the layers in the map are exported.
     * @param layers The layers to export.
     */
    public void initExport(IlvMapLayer[] layers) {
        this.layers = layers;
        // Fresh maps keep entries from an earlier export from being reused.
        styleIds     = new HashMap();
        layerWriters = new HashMap();
        tempFiles    = new HashMap();
        try {
            // If the dialog is cancelled, fileName stays null and nothing is created or written.
            if (fileName == null) {
                showConfigurationDialog(null);
            }
            if (fileName != null) {
                kmlWriter = new KMLWriter(fileName);
                // The main document entry is opened under the full file name.
                this.output = new BufferedWriter(new OutputStreamWriter(kmlWriter.openEntryStream(fileName), "UTF-8"));
                output.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><kml xmlns=\"http://earth.google.com/kml/2.0\"><Document>\n");
                for (int i = 0; i < layers.length; i++) {
                    IlvMapLayer layer = layers[i];
                    // The name comes from the array index, so the third layer gets "style2".
                    String styleId = "style" + i;
                    output.write("<Style id=\"" + styleId + "\">\n");
                    Color lineColor = null, polygonColor = null;
                    float penWidth = 0.0f;
                    // Here stroke and fill colors are taken only when drawing and filling are on.
                    // The width is always taken.
                    if (layer.getStyle() instanceof IlvGraphicPathStyle) {
                        IlvGraphicPathStyle style = (IlvGraphicPathStyle) layer.getStyle();
                        if (style.isDrawingStroke()) lineColor = ((IlvPolylineStyle)style).getForeground();
                        if (style.isFilling()) polygonColor = ((IlvPolylineStyle)style).getBackground();
                        penWidth = ((IlvPolylineStyle)style).getLineWidth();
                    } else if (layer.getStyle() instanceof IlvPolylineStyle) {
                        IlvPolylineStyle style = (IlvPolylineStyle) layer.getStyle();
                        lineColor = style.getForeground();
                        polygonColor = style.getBackground();
                        penWidth = style.getLineWidth();
                    } else if (layer.getStyle() instanceof IlvGeneralPathStyle) {
                        IlvGeneralPathStyle style = (IlvGeneralPathStyle) layer.getStyle();
                        if (style.isStrokeOn()) lineColor = style.getForeground();
                        // Only a plain Color fill is used as the color here; no width is read for
                        // this style, so its LineStyle has no width.
                        if (style.isFillOn()) {
                            Paint fillPaint = style.getFillPaint();
                            if (fillPaint instanceof Color) {
                                polygonColor = (Color)fillPaint;
                            } else {
                                // paints other than plain colors are exported as white
                                 polygonColor = Color.white;
                            }
                        }
                    } else if (layer.getStyle() instanceof IlvMapTextStyle) {
                        // Text layers set only the label color, black by default. With no line or
                        // polygon color, their PolyStyle gets fill 0 and outline 0.
                        IlvMapTextStyle style = (IlvMapTextStyle) layer.getStyle();
                        output.write("<LabelStyle>");
                        Color c = style.getForeground();
                        if (c == null) c = Color.black;
                        output.write(colorElement(c, layer.getStyle().getAlpha()));
                        output.write("</LabelStyle>");
                    } else if (layer.getStyle() instanceof IlvLinkStyle) {
                        // link styles get no specific style elements
                        
                    } else if (layer.getStyle() instanceof IlvPointStyle) { // rendered as a marker icon
                        // The point style is drawn as a marker into a PNG entry used as the layer
                        // icon.
                        IlvMapMarker marker = new IlvMapMarker();
                        marker.setStyle(layer.getStyle());
                        // Drawn at twice the size, and the written scale of 1/2 shows it at its
                        // normal size.
                        double scale = 2;
                        IlvTransformer t = new IlvTransformer(scale, scale, new IlvPoint());
                        IlvRect bbox = ((IlvMarker)marker).boundingBox(t);
                        
                        // round width and height up to whole pixels
                        int width = (int)Math.ceil(bbox.width);
                        // For example, a 10.2 by 6 box gives an 11 by 6 pixel image.
                        int height= (int)Math.ceil(bbox.height);

                        BufferedImage bimage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                        Graphics2D g2d = (Graphics2D)bimage.getGraphics();
                        // Shifts the bounding box origin to pixel (0,0), so the whole marker lands
                        // inside the image.
                        g2d.translate(-bbox.x, -bbox.y);
                        marker.draw(g2d, t);
                        // Named by layer index, for example icon3.png, and referenced by this
                        // relative name in href.
                        String iconName = "icon"+i+".png";
                        OutputStream os = kmlWriter.openEntryStream(iconName);
                        PNGImageEncoder encoder = new PNGImageEncoder(os, null);
                        encoder.encode(bimage);
                        os.close();

                        output.write("<IconStyle>");
                        output.write("<scale>"+(1.0/scale)+"</scale>");
                        output.write("<Icon>");
                        output.write("<href>"+iconName+"</href>");
                        output.write("</Icon>");
                        output.write("</IconStyle>");
                    }
                    // A LineStyle is written only when a line color was found.
                    if (lineColor != null) {
                        output.write("<LineStyle>");
                        output.write(colorElement(lineColor, layer.getStyle().getAlpha()));

                        // only write the width if non-zero
                        if (penWidth != 0f) output.write("<width>"+penWidth+"</width>");
                        output.write("</LineStyle>");
                    }
                    // A PolyStyle is always written. fill 0 marks no polygon color, and outline 0
                    // marks no line color.
                    output.write("<PolyStyle>");
                    if (polygonColor != null) {
                        output.write(colorElement(polygonColor, layer.getStyle().getAlpha()));
                    } else {
                        output.write("<fill>0</fill>");
                    }
                    if (lineColor == null) {
                        output.write("<outline>0</outline>");
                    }
                    output.write("</PolyStyle>");
                    output.write("</Style>\n");
                    styleIds.put(layer, styleId);

                    // Each layer's placemarks gather in their own temporary file until
                    // finishExport.
                    File tempFile = File.createTempFile("export", KML_EXTENSION);
                    tempFiles.put(layer, tempFile);
                    BufferedWriter layerWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
                    // This Folder is left open here and closed in finishExport.
                    layerWriter.write("<Folder>\n");
                    layerWriter.write("<name>"+escapeXml(layer.getName())+"</name>\n");
                    layerWriter.write("<description>ILOG JViews Maps exported layer</description>\n");
                    layerWriters.put(layer, layerWriter);
                }
            }
        } catch (IOException ex) {
            // An I/O error stops the loop, so later layers get no style id and exportFeature skips
            // their features.
            ex.printStackTrace();
        }
    }

    /**
     * This method is invoked after all the layers were exported; it
     * effectively writes the exported data to the destination.
     */
    public void finishExport() {
        try {
            // Folders are closed and writers closed first, so the temporary files are complete
            // before they are read back.
            for (Iterator i=layerWriters.keySet().iterator(); i.hasNext();) {
                IlvMapLayer layer = (IlvMapLayer)i.next();
                BufferedWriter layerWriter = (BufferedWriter) layerWriters.get(layer);
                layerWriter.write("</Folder>\n");
                layerWriter.close();
            }
            if (output != null) {
                // Uses the layers array so folders appear in layer order. Layers without a
                // temporary file are skipped.
                for (int i = 0 ; i < layers.length ; i++) {
                    IlvMapLayer layer = layers[i];
                    File tempFile  = (File) tempFiles.get(layer);
                    if (tempFile != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(tempFile), "UTF-8"));
                        String line;
                        // The copy goes line by line, so line endings in the output become "\n".
                        while ((line = reader.readLine()) != null) {
                            output.write(line);
                            output.write("\n");
                        }
                        reader.close();
                        // Each temporary file is deleted once its content is copied.
                        tempFile.delete();
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // reset all internal settings
        layerWriters.clear();
        if (fileChooser != null) {
            fileChooser.setSelectedFile(null);
        }
        if (output != null) {
            try {
                // The closing tags follow all copied folders.
                output.write("</Document>\n");
                output.write("</kml>\n");
                output.close();
                output = null;
                if (kmlWriter != null) {
                    // Called only after the main entry has been closed.
                    kmlWriter.writeKmzArchive();
                }                    
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Displays a configuration dialog that allows selecting a file, and 
     * sets the selection in the fileName instance variable.
     *
     * @param parent The owner of the dialog.
     */
    public void showConfigurationDialog(JDialog parent) {
        // The chooser is configured only once; later calls reuse it with its last directory.
        if (fileChooser == null) {
            fileChooser = new JFileChooser();
            fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            fileChooser.setDialogTitle(getDialogTitle());
            fileChooser.setApproveButtonText(getDialogTitle());
            // The filter takes the extensions without their leading dot.
            fileChooser.setFileFilter(new IlvFileFilterByExtension(new String[] { KML_EXTENSION.substring(1), KMZ_EXTENSION.substring(1) },
                                                                   IlvMapUtil.getString(getClass(), "IlvKMLExporter.FileFilterDescription"),
                                                                   true));
        }
        // A cancelled dialog leaves fileName unchanged.
        if (fileChooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            fileName = fileChooser.getSelectedFile().getPath();
            // For example, "map" becomes "map.kmz", while "map.kml" is kept as is.
            if (!fileName.endsWith(KMZ_EXTENSION) && !fileName.endsWith(KML_EXTENSION)) {
                fileName += KMZ_EXTENSION;
            }
        }
    }

    /**
     * Let export managers predefine the filename to be exported using fileName.
     *
     * @param fileName The name of the file to be exported.
     */
    public void setFileName(String fileName) {
        // Uses the same suffix rule as the dialog, so "roads" is stored as "roads.kmz".
        if (!fileName.endsWith(KMZ_EXTENSION) && !fileName.endsWith(KML_EXTENSION)) {
            this.fileName = fileName + KMZ_EXTENSION;
        } else {
            this.fileName = fileName;
        }
    }

    /**
     * Returns the title of the configuration dialog.
     *
     * @return The title of the dialog.
     */
    public String getDialogTitle() {
        return IlvMapUtil.getString(IlvKMLExporter.class, "IlvKMLExporter.chooseExportFolder");
    }

    /**
     * Returns the label of the configuration dialog button.
     *
     * @return The label of the settings dialog button.
     */
    public String getSettingsLabel() {
        return IlvMapUtil.getString(IlvKMLExporter.class, "IlvKMLExporter.SettingsButton");
    }
}
