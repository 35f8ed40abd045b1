/*
 * Polar stereographic projection fixed on one pole. applyPolarSettings sets the center to
 * longitude 0 and latitude ±pi/2, scale factor 0.994, offsets of 2000000 in x and y, and true
 * scale at the chosen pole. The no-argument and boolean constructors install an ellipsoid with
 * semi-major axis 6378137 and the given flattening. setLLCenter and setScaleFactor ignore their
 * arguments, so only setSouth changes the pole, and it reapplies the settings.
 */
package ilog.views.maps.projection;

import ilog.views.io.IlvInputStream;
import ilog.views.io.IlvOutputStream;
import ilog.views.io.IlvReadFileException;
import ilog.views.maps.IlvCoordinate;

import java.io.IOException;
import java.util.Properties;

public class IlvUniversalPolarStereographicProjection extends
		IlvStereographicProjection {

	private boolean south;

	public IlvUniversalPolarStereographicProjection() {
		super();
		south = false;
		setEllipsoid(new IlvEllipsoid(6.378137E06, (IlvEllipsoid.ESFromFlattening(0.0033528106647474805))));
		applyPolarSettings();
	}

	public IlvUniversalPolarStereographicProjection(boolean south) {
		super();
		// applyPolarSettings runs last in each constructor, after south holds its final value.
		setEllipsoid(new IlvEllipsoid(6.378137E06, (IlvEllipsoid.ESFromFlattening(0.0033528106647474805))));
		this.south = south;
		applyPolarSettings();
	}

	public IlvUniversalPolarStereographicProjection(IlvInputStream inputStream)
			throws IlvReadFileException {
		super(inputStream);
		this.south = inputStream.readBoolean("south");
		applyPolarSettings();
	}

	IlvUniversalPolarStereographicProjection(Properties params)
			throws IlvBadProjectionParameter {
		super(params);
		// Only the key's presence counts; its value is ignored.
		south = params.containsKey("+south");
		applyPolarSettings();
	}

	public IlvUniversalPolarStereographicProjection(
			IlvUniversalPolarStereographicProjection stereographicProjection) {
		super(stereographicProjection);
		south = stereographicProjection.south;
		applyPolarSettings();
	}

	@Override
	public IlvProjection copy() {
		return new IlvUniversalPolarStereographicProjection(this);
	}

	@Override
	public void setLLCenter(double lon, double lat) {
	}

	public void setSouth(boolean south) {
		this.south = south;		
		applyPolarSettings();
	}

	public final boolean isSouth() {
		return south;
	}

	private void applyPolarSettings() {
		// These calls go to super because this class's own setLLCenter and setScaleFactor do
		// nothing.
		super.setLLCenter(0, south ? -1.5707963267948966 : 1.5707963267948966);
		super.setScaleFactor(0.994);
		setXYOffset(new IlvCoordinate(2000000, 2000000));
		if (this.south)
			setLatitudeOfTrueScale(-1.5707963267948966);
		else
			setLatitudeOfTrueScale(1.5707963267948966);
	}

	@Override
	public void setScaleFactor(double scaleFactor) {
	}

	@Override
	public void write(IlvOutputStream stream) throws IOException {
		super.write(stream);
		stream.write("south", this.south);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("+proj=" + "ups");
		// Only the southern pole adds a flag; the north is implied when it is absent.
		if (this.south)
			buffer.append(" +south");
		super.addDescription(buffer);
		return buffer.toString();
	}
}
