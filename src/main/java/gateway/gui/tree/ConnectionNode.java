/*
 * Tree node for one device connection, labelled with the last segment of its slash-separated name.
 * It finds its connection by joining the names along its tree path and looking that name up in the
 * connection manager.
 */
package gateway.gui.tree;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.tree.TreeNode;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;

public class ConnectionNode
	extends PropertyChangeSupportNode {
	
	public ConnectionNode(String name, String description) {
		
		String[] strPath = name.split("/");
		setUserObject(strPath[strPath.length - 1]);
	}

	public TargetDeviceConnection getConnection() {
		TreeNode[] nodes = this.getPath();
	
		// Skips the root, whose name is the computer name and is not part of connection names.
		List name = Arrays.asList(Arrays.copyOfRange(nodes, 1, nodes.length));
	
		String connectionName = ConnectionTreeModel.join(name, "/");
	
		TargetDeviceConnection connection = TargetDeviceConnectionManager
			.getTargetDeviceConnectionByName(connectionName);
		// The UNAVAILABLE marker is turned into null, which is what callers such as the tooltip
		// builder test for.
		if(connection == TargetConnection.UNAVAILABLE) {
			Logger.getLogger(ConnectionTreeModel.class.getName()).log(Level.SEVERE, "Invalid target connection");
			connection = null;
		}

		return connection;
	}
	
}
