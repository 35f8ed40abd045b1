/*
 * Gives the generic connection panel a DB2 layout by removing the server row and retitling the
 * parameter border, and makes it supply a DB2-specific connection information object.
 */
package ilog.views.maps.datasource.ibm;

import ilog.views.maps.IlvMapUtil;
import ilog.views.maps.datasource.ibm.db2.IlvDB2ConnectionInfo;

import javax.swing.BorderFactory;

/**
 * The connection panel for a DB2 connection.
 * 
 */
public class IlvDB2ConnectionPanel extends IlvDBAbstractConnectionPanel {
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public IlvDB2ConnectionPanel() {
		// the server field is not shown for DB2
		serverField.getParent().remove(serverField);
		serverLabel.getParent().remove(serverLabel);
		paramsPanel.setBorder(BorderFactory.createTitledBorder(IlvMapUtil
				.getString(IlvDBAbstractConnectionPanel.class,
						"ConnectionPanel.DB2ConnectTitle")));
	}

	/**
	 * Creates the information object for a DB2 connection.
	 */
	@Override
	protected IlvDBConnectionInfo createConnectionInfo() {
		// getDbConnectionInfo calls this only once per panel and then reuses the object it
		// returns.
		return new IlvDB2ConnectionInfo();
	}
}
