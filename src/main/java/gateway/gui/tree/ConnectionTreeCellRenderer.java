/*
 * Builds an HTML tooltip with a connection's description and name, taking both lines from
 * localized strings; returns an empty string when the node resolves to no connection.
 */
package gateway.gui.tree;

import gateway.DesktopApplicationGateway;

import org.jdesktop.application.ResourceMap;

public abstract class ConnectionTreeCellRenderer {
	public static String getTooltip(ConnectionNode node) {
		String strTooltip = "<html><body>%s<br>%s</body></html>";
		if (node.getConnection() != null) {
			ResourceMap resourceMap = DesktopApplicationGateway.getApplication()
				.getContext().getResourceMap(ConnectionTreeCellRenderer.class);
			String strIdentification = resourceMap.getString("Description", node.getConnection().getDescription());
			String strConnectionName = resourceMap.getString("ConnectionName", node.getConnection().getName());

			// Fills the two %s slots with the description line and then the name line.
			strTooltip = String.format(strTooltip, strIdentification, strConnectionName);
		} else {
			return "";
		}
		return strTooltip;
	}
}
