/*
 * Pairs each MIF geometry with its MID attribute row by reading both files in lockstep. The
 * constructors open the MIF reader first, because its header supplies the column definitions,
 * delimiter and charset that the MID reader needs. When the header declares no columns, or no MID
 * source is given, features come out without attributes. getNextFeature advances both readers once
 * per MIF object, and every other query is delegated to the MIF reader.
 */
package ilog.views.maps.format.midmif;

import ilog.views.maps.IlvCoordinate;
import ilog.views.maps.IlvFeatureRenderer;
import ilog.views.maps.IlvMapFeature;
import ilog.views.maps.IlvMapFeatureIterator;
import ilog.views.maps.srs.coordsys.IlvCoordinateSystem;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a MIF file and its MID file together: each feature read by an {@link IlvMIFReader}
 * gets as attributes the row of the MID file with the same index, decoded with the columns,
 * delimiter and charset of the MIF header. Objects without geometry (<code>NONE</code>) are
 * skipped together with their row.
 * <p>
 * As with the MIF reader, the same feature object is returned by every call.
 */
public class IlvMIDMIFReader implements IlvMapFeatureIterator {
    private IlvMIFReader mifReader;
    private IlvMIDReader midReader;

    /**
     * Creates a reader for a MIF file and its MID file.
     * @param mifFile The MIF file name.
     * @param midFile The MID file name, or <code>null</code> to read no attributes.
     * @throws IOException If a file cannot be read or the MIF header is wrong.
     */
    public IlvMIDMIFReader(String mifFile, String midFile) throws IOException {
        mifReader = new IlvMIFReader(mifFile);
        // A MID reader is created only when both a MID source and column definitions exist.
        // Otherwise midReader stays null, and every later step checks for that.
        if (midFile != null && mifReader.getAttributeInfo() != null) {
            midReader = new IlvMIDReader(midFile, mifReader.getAttributeInfo(),
                                         mifReader.getDelimiter(), mifReader.getJavaCharset());
        }
    }

    /**
     * Creates a reader for a MIF file and its MID file given by their URLs.
     * @param mifURL The MIF URL.
     * @param midURL The MID URL, or <code>null</code> to read no attributes.
     * @throws IOException If a file cannot be read or the MIF header is wrong.
     */
    public IlvMIDMIFReader(URL mifURL, URL midURL) throws IOException {
        mifReader = new IlvMIFReader(mifURL);
        if (midURL != null && mifReader.getAttributeInfo() != null) {
            midReader = new IlvMIDReader(midURL, mifReader.getAttributeInfo(),
                                         mifReader.getDelimiter(), mifReader.getJavaCharset());
        }
    }

    @Override
    public IlvMapFeature getNextFeature() throws IOException {
        IlvMapFeature feature;
        do {
            // A null from the MIF reader ends the iteration, even if rows remain in the MID file.
            feature = mifReader.getNextFeature();
            if (feature == null) {
                return null;
            }
            if (midReader != null) {
                // The row is consumed before the geometry test, so an object skipped for having no
                // geometry still uses up its row, and later rows stay matched to their objects.
                feature.setAttributes(midReader.getNextRecord());
            }
        } while (feature.getGeometry() == null);
        return feature;
    }

    @Override
    public void dispose() {
        mifReader.dispose();
        // The MID reader is disposed only if it was created.
        if (midReader != null) {
            midReader.dispose();
        }
    }

    @Override
    public IlvCoordinateSystem getCoordinateSystem() {
        return mifReader.getCoordinateSystem();
    }

    @Override
    public IlvFeatureRenderer getDefaultFeatureRenderer() {
        return mifReader.getDefaultFeatureRenderer();
    }

    @Override
    public IlvCoordinate getUpperLeftCorner() {
        return mifReader.getUpperLeftCorner();
    }

    @Override
    public IlvCoordinate getLowerRightCorner() {
        return mifReader.getLowerRightCorner();
    }

    @Override
    public boolean isGeoreferenced() {
        return mifReader.isGeoreferenced();
    }
}
