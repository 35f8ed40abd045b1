package ilog.views.maps.datasource.ibm;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.informix.IlvInformixConnectionInfo;

import javax.swing.BorderFactory;

/**
 * A panel for the Informix connection and parameter list
 */
public class IlvInformixConnectionPanel extends IlvDBAbstractConnectionPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The default constructor
	 */
	public IlvInformixConnectionPanel() {
		super();
		// Titles the parameter panel with the Informix-specific label.
		paramsPanel.setBorder(BorderFactory.createTitledBorder(
				IlvMapUtil.getString(IlvDBAbstractConnectionPanel.class, "ConnectionPanel.InformixConnectTitle")));
	}

	/**
	 * Creates the connection information for Informix
	 * 
	 * @return connection info bean for vendor
	 */
	@Override
	protected IlvDBConnectionInfo createConnectionInfo() {
		// Supplies the Informix connection bean that the base panel fills in.
		return new IlvInformixConnectionInfo();
	}

}
