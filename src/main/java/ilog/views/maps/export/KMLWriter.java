/*
 * Writes map geometries as KML text to a caller-supplied BufferedWriter and, for ".kmz" targets,
 * packs the written files into a zip archive. writePlacemark wraps one geometry in a Placemark or
 * GroundOverlay, and writeGeometry dispatches on the geometry type, recursing for multi-geometries
 * and collections. openEntryStream opens every output file and, when zipped, records its entry
 * name; raster overlays become numbered PNG entries. writeKmzArchive must run after all entry
 * streams are closed, because it reads those files back into the zip and deletes them.
 */
package ilog.views.maps.export;

import ilog.views.IlvRect;
import ilog.views.maps.IlvAttributeInfoProperty;
import ilog.views.maps.IlvAttributeProperty;
import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureAttribute;
import ilog.views.maps.IlvFeatureAttributeProperty;
import ilog.views.maps.IlvMapGeometry;
import ilog.views.maps.attribute.IlvAttributeArray;
import ilog.views.maps.geometry.IlvMapCurve;
import ilog.views.maps.geometry.IlvMapGeometryCollection;
import ilog.views.maps.geometry.IlvMapLineString;
import ilog.views.maps.geometry.IlvMapMultiArea;
import ilog.views.maps.geometry.IlvMapMultiCurve;
import ilog.views.maps.geometry.IlvMapMultiPoint;
import ilog.views.maps.geometry.IlvMapPoint;
import ilog.views.maps.geometry.IlvMapPolygon;
import ilog.views.maps.geometry.IlvMapText;
import ilog.views.maps.raster.IlvMapRasterGeometry;
import ilog.views.maps.raster.IlvRasterTileLoader;
import ilog.views.util.image.PNGImageEncoder;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class KMLWriter {
    // Name attribute
    String nameAttribute;
    // Image counter
    int imageCounter;
    // Output file path
    String filePath;
    // KMZ file
    boolean zipped;
    // List of entry names in the archive
    ArrayList entryNames;
    
    /**
     * Zipping is decided once, from a case-sensitive ".kmz" suffix on the path, so "map.KMZ" is
     * written as plain KML.
     */
    KMLWriter(String filePath) {
        this.filePath = filePath;
        imageCounter = 0;
        zipped = filePath.endsWith(".kmz");
        entryNames = new ArrayList();
    }
    
    /**
     * Does nothing when not zipped. Each recorded entry is read from the directory of filePath, so
     * doc.kml and the images must already be complete on disk; opening the FileOutputStream on
     * filePath here truncates any file at that path before the entries are copied in.
     */
    void writeKmzArchive() throws IOException {
        if (zipped) {
            // Creates the empty file
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(filePath));
            // Adds entry
            for (int i = 0; i < entryNames.size(); i++) {
                String entry = (String) entryNames.get(i);
                File entryFile = resolveEntryFile(entry);
                zipOut.putNextEntry(new ZipEntry(entry));
                // Copy entry to zip archive
                InputStream in = new FileInputStream(entryFile);
                try {
                    // Copies the entry in chunks of at most 1024 bytes until read returns -1 at
                    // end of file.
                    byte[] buff = new byte[1024];
                    int len;
                    while (  ( len = in.read(buff) ) != -1 ) {
                        zipOut.write(buff,0,len);
                    }
                }
                finally {
                    in.close();
                }
                // The loose file is removed once copied, so the archive holds the only copy of the
                // entry.
                entryFile.delete();
            }
            zipOut.close();
        }
    }
    
    /**
     * Each member curve goes back through writeGeometry, so all members share one MultiGeometry
     * element and the same height.
     */
    void writeMultiCurve(BufferedWriter out, IlvMapMultiCurve c, double height) throws IOException {
        out.write("<MultiGeometry>\n");
        int s = c.getCardinal();
        for (int i = 0; i < s; i++)
            writeGeometry(out, c.getCurve(i),height);
        out.write("</MultiGeometry>\n");
    }
    
    void writeMultiArea(BufferedWriter out, IlvMapMultiArea a, double height) throws IOException {
        out.write("<MultiGeometry>\n");
        int s = a.getCardinal();
        for (int i = 0; i < s; i++)
            writeGeometry(out, a.getArea(i), height);
        out.write("</MultiGeometry>\n");
    }
    
    /**
     * The points are copied into an array because writeCoordinates takes an array, not a line
     * string.
     */
    void writeLineString(BufferedWriter out, IlvMapLineString l, double height) throws IOException {
        out.write("<LineString>\n");
        writeExtrude(out, height);
        IlvCoordinate[] coords = new IlvCoordinate[l.getPointCount()];
        for (int i = 0; i < l.getPointCount(); i++)
            coords[i] = l.getPoint(i);
        writeCoordinates(out,coords);
        out.write("</LineString>\n");
    }
    
    /**
     * Rings are accepted only when their outline is an IlvMapLineString; any other curve type
     * throws IllegalArgumentException, by which point the opening Polygon tag and extrude settings
     * are already in the stream.
     */
    void writePolygon(BufferedWriter out, IlvMapPolygon a, double height) throws IOException {
        out.write("<Polygon>\n");
        writeExtrude(out, height);
        IlvMapCurve geom = a.getExteriorRing().getOutline();
        if (geom instanceof IlvMapLineString) {
            writeBoundary(out, (IlvMapLineString) geom, true);
            for (int i = 0; i < a.getInteriorRingCount(); i++) {
                geom = a.getInteriorRing(i).getOutline();
                if (!(geom instanceof IlvMapLineString))
                    throw new IllegalArgumentException("Illegal curve geometry " + geom);
                writeBoundary(out, (IlvMapLineString)geom, false);
            }
            out.write("</Polygon>\n");
        }
        else
            throw new IllegalArgumentException("Illegal curve geometry " + geom);
    }
    
    void writePoint(BufferedWriter out, IlvMapPoint a, double height) throws IOException {
        out.write("<Point>");
        writeExtrude(out, height);
        writeCoordinates(out, new IlvCoordinate[] {a.getPoint()});
        out.write("</Point>\n");
    }
    
    /**
     * NaN means no extrusion, so nothing is written; a height of 10.0 gives
     * "<extrude>10.0</extrude>" followed by tessellate 1 and the relativeToGround altitude mode.
     */
    private void writeExtrude(BufferedWriter out, double height) throws IOException {
        if (!Double.isNaN(height))
            out.write("<extrude>" + height + "</extrude><tessellate>1</tessellate><altitudeMode>relativeToGround</altitudeMode>");    
    }
    
    void writeMultiPoint(BufferedWriter out, IlvMapMultiPoint a, double height) throws IOException {
        out.write("<MultiGeometry>\n");
        for (int i = 0; i < a.getPointCount(); i++) {
            out.write("<Point>");
            writeExtrude(out, height);
            writeCoordinates(out, new IlvCoordinate[] {a.getPoint(i)});
            out.write("</Point>\n");
        }
        out.write("</MultiGeometry>\n");
    }
    
    /**
     * The flag picks the element: true wraps the ring in outerBoundaryIs, false in
     * innerBoundaryIs; writePolygon passes true only for the exterior ring.
     */
    void writeBoundary(BufferedWriter out, IlvMapLineString coords, boolean external) throws IOException {
        IlvCoordinate[] outcoords = new IlvCoordinate[coords.getPointCount()];
        for (int j = 0; j < coords.getPointCount(); j++)
            outcoords[j] = coords.getPoint(j);
        if (external) {
            out.write("<outerBoundaryIs><LinearRing>\n");
            writeCoordinates(out, outcoords);
            out.write("</LinearRing></outerBoundaryIs>\n");
        }
        else {
            out.write("<innerBoundaryIs><LinearRing>\n");
            writeCoordinates(out, outcoords);
            out.write("</LinearRing></innerBoundaryIs>\n");
        }
    }
    
    /**
     * Each coordinate becomes "x,y,0 " with the altitude fixed at 0, so (2.35, 48.85) gives
     * "2.35,48.85,0 ", and the list ends with a trailing space.
     */
    void writeCoordinates(BufferedWriter out, IlvCoordinate[] coords) throws IOException {
        out.write("<coordinates>");
        for (int j = 0; j < coords.length; j++)
            out.write(coords[j].x + "," + coords[j].y + ",0 ");
        out.write("</coordinates>\n");
    }
    
    /**
     * Raster geometries get a bare GroundOverlay without description, name or style; other
     * geometries get a Placemark whose styleUrl points to the given style id with a "#" prefix.
     */
    void writePlacemark(BufferedWriter out, IlvMapGeometry g,
                        IlvFeatureAttributeProperty att, String style,
                        double height) throws IOException {
        if (g instanceof IlvMapRasterGeometry)
            out.write("<GroundOverlay>");
        else {
            out.write("<Placemark>\n");
            if (att != null) {
                String table = buildDescriptionTable(att);
                // no description when the feature has no attribute value
                if (table != null)
                    out.write("<description><![CDATA[" + table + "]]></description>\n");
                String name = findPlacemarkName(att);
                if (name != null) {
                    out.write("<name>");
                    out.write("<![CDATA["+name+"]]>");
                    out.write("</name>\n");
                }
            }
            out.write("<styleUrl>#" + style + "</styleUrl>\n");
        }
        writeGeometry(out, g, height);
        if (g instanceof IlvMapRasterGeometry)
            out.write("</GroundOverlay>\n");
        else
            out.write("</Placemark>\n");
    }
    
    /**
     * Once set, findPlacemarkName reads only this attribute and skips the name heuristic.
     */
    void setNameAttribute(String att) {
        nameAttribute = att;
    }
    
    /**
     * Find an appropriate name for the placemark by analyzing the attributes
     */
    private String findPlacemarkName(IlvFeatureAttributeProperty att) {
        // Without a configured attribute, scans the attributes in order, skipping null or empty
        // values. An attribute name containing "name" (any case) sets the result, and an exact
        // "name" returns at once; a name containing "nme" also overwrites it. Otherwise the last
        // match wins: for FULLNAME="Paris" then CODE_NME="PAR", the result is "PAR".
        String result = null;
        if (nameAttribute == null) {
            IlvAttributeInfoProperty info = ((IlvAttributeProperty)att).getInfo();
            int nb = info.getAttributesCount();
            for (int i = 0; i < nb; i++) {
                Object value = ((IlvAttributeProperty)att).getValue(i);
                String name = info.getAttributeName(i);
                if (value == null || "".equals(value) || name == null)
                    continue;
                String cmpname = name.toLowerCase(Locale.US);
                if (cmpname.indexOf("name") != -1) {
                    result = value.toString();
                    // If the attribute is name, return it
                    // If not try a better one (fullname)
                    if (cmpname.equals("name"))
                        return result;
                }
                if (cmpname.indexOf("nme") != -1)
                    result = value.toString();
            }
        }
        else {
            // Returns null when the feature lacks the configured attribute, and writePlacemark
            // then writes no name element.
            IlvFeatureAttribute namev = att.getAttribute(nameAttribute);
            if (namev != null)
                result = namev.toString();
        }
        return result;
    }
    
    /**
     * Builds an HTML table with one row per attribute whose value is non-null and non-empty, and
     * renders array values as bullet lists. Returns null when no row was added, so writePlacemark
     * writes no description.
     */
    private String buildDescriptionTable(IlvFeatureAttributeProperty att) {
        if (att != null) {
            IlvAttributeInfoProperty info = ((IlvAttributeProperty)att).getInfo();
            int nb = info.getAttributesCount();
            // Only compared with zero, to tell whether any row was written.
            int writeAtLeastOne = 0;
            String result = "<TABLE>";
            for (int i = 0; i < nb; i++) {
                Object value = ((IlvAttributeProperty)att).getValue(i);
                String name = info.getAttributeName(i);
                if (value == null || "".equals(value))
                    continue;
                if (value instanceof IlvAttributeArray) {
                    IlvAttributeArray array = (IlvAttributeArray) value;
                    String content = "<ul>";
                    for (int j = 0; j < array.getSize(); j++) {
                        IlvFeatureAttribute item = array.getAttribute(j);
                        content += "<li>" + item + "</li>";
                    }
                    value = content + "</ul>";
                }
                result += "<tr><td>" + name + "</td><td>" + value + "</td></tr>";
                writeAtLeastOne++;
            }
            if (writeAtLeastOne == 0)
                return null;
            return result + "</TABLE>";
        }
        else
            return null;
    }
    
    /**
     * Specific geometry types are tested before IlvMapGeometryCollection, so a subtype handled
     * above never reaches the generic loop. Text geometries produce no output, and unknown types
     * are reported on standard error with nothing written.
     */
    void writeGeometry(BufferedWriter out, IlvMapGeometry g, double height) throws IOException {
        if (g instanceof IlvMapPoint)
            writePoint(out,(IlvMapPoint)g, height);
        else if (g instanceof IlvMapMultiPoint)
            writeMultiPoint(out, (IlvMapMultiPoint) g, height);
        else if (g instanceof IlvMapLineString)
            writeLineString(out, (IlvMapLineString)g, height);
        else if (g instanceof IlvMapMultiCurve)
            writeMultiCurve(out, (IlvMapMultiCurve) g,height);
        else if (g instanceof IlvMapPolygon)
            writePolygon(out, (IlvMapPolygon)g,height);
        else if (g instanceof IlvMapMultiArea)
            writeMultiArea(out, (IlvMapMultiArea) g,height);
        else if (g instanceof IlvMapText)
            writeText(out, (IlvMapText) g,height);
        else if (g instanceof IlvMapRasterGeometry)
            writeRasterOverlay(out, (IlvMapRasterGeometry) g, height);
        else if (g instanceof IlvMapGeometryCollection) {
            IlvMapGeometryCollection c = (IlvMapGeometryCollection) g;
            for (int i = 0; i < c.getSubElementCount(); i++) 
                writeGeometry(out, c.getSubElement(i), height);
        }
        else
            System.err.println("Unknown geometry " + g);
    }
    
    /**
     * Entries sit beside the output file; when filePath has no parent directory, getParent returns
     * null and the entry resolves against the working directory.
     */
    File resolveEntryFile(String entry) {
        return new File(new File(filePath).getParent(), entry);
    }
    
    /**
     * The main path is opened directly and not recorded when not zipped; when zipped it becomes
     * the "doc.kml" entry. Other names, such as images, are always recorded and written beside the
     * output, so for plain KML they remain as separate files referenced by relative href.
     */
    OutputStream openEntryStream(String entry) throws IOException {
        if (entry.equals(filePath)) {
            if (!zipped)
                return new FileOutputStream(entry);
            else
                entry = "doc.kml";
        }
        entryNames.add(entry);
        return new FileOutputStream(resolveEntryFile(entry));
    }
    
    private void writeText(BufferedWriter out, IlvMapText g,double height) {
        // Text geometries are not exported.
    }
    
    /**
     * Renders the raster at full column and line resolution into an ARGB image, saves it as a PNG
     * entry, then writes the Icon reference and a LatLonBox. North and south are the negated y of
     * projectedP1 and projectedP2, so a projectedP1.y of -48 gives a north of 48. An IOException
     * is only printed, which leaves the overlay without an Icon.
     */
    private void writeRasterOverlay(BufferedWriter out, IlvMapRasterGeometry g,double height) {
        IlvRasterTileLoader loader = g.loader;
        int width = loader.getRasterProperties().getNumColumns();
        int height2 = loader.getRasterProperties().getNumLines();
        BufferedImage bufferedImage = new BufferedImage(width,height2,BufferedImage.TYPE_INT_ARGB);
        ImageProducer producer = loader.getScaledImageProducer(1, new IlvRect((float) g.projectedP1.x,
                                                                              (float) g.projectedP1.y,
                                                                              (float) (g.projectedP2.x - g.projectedP1.x),
                                                                              (float) (g.projectedP2.y - g.projectedP1.y)));
        Image image = Toolkit.getDefaultToolkit().createImage(producer);
        bufferedImage.getGraphics().drawImage(image, 0, 0, null);
        // Post-increment numbers the images image0.png, image1.png and so on within one writer.
        String entryName = "image" + (imageCounter++) + ".png";
        try {
            OutputStream out2 = openEntryStream(entryName);
            PNGImageEncoder encoder = new PNGImageEncoder(out2, null);
            encoder.encode(bufferedImage);
            out2.close();
            out.write("<Icon>");
            writeExtrude(out, height);
            out.write("<href>" + entryName + "</href>");
            out.write("</Icon>\n");
            out.write("<LatLonBox>");
            out.write("<north>" + (-g.projectedP1.y) + "</north>");
            out.write("<south>" + (-g.projectedP2.y) + "</south>");
            out.write("<east>" + g.projectedP2.x + "</east>");
            out.write("<west>" + g.projectedP1.x + "</west>");
            out.write("</LatLonBox>\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
