/*
 * Swing tree model of the local computer's ports and device connections, updated by
 * ConnectionHandler port and connection insert/remove events. Each event turns a slash-separated
 * name into a path of node names that starts with the computer name, finds the node with
 * TreeUtils.findByName, adds or removes a child there and reloads only that subtree. Insert paths
 * drop the last name segment to reach the parent node, while remove paths keep every segment to
 * reach the node itself. USB connections are deduplicated by the second segment of their name.
 */
package gateway.gui.tree;

import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.TreeUtils;
import gateway.gui.eth.EthPortNode;
import gateway.gui.eth.ModbusTCPConnectionNode;
import gateway.gui.eth.ModbusTCPNode;
import gateway.gui.serial.CommPortNode;
import gateway.gui.serial.SerialNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialConnectionNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.serial.ModbusSerialRTUDeviceConnection;
import net.weg.wcomm.modbus.tcp.EthCommPort;
import net.weg.wcomm.modbus.tcp.ModbusTCPDeviceConnection;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.serial.SerialCommPort;

public class ConnectionTreeModel extends DefaultTreeModel
	implements ConnectionHandler.ConnectionHandlerListener, ConnectionHandler.PortHandlerListener {
	
	/**
	 * Computed once when the class loads; RootNode uses it as the root label, and every lookup
	 * path starts with it, so the two always match.
	 */
	static final String COMPUTER_NAME = getComputerName();
	
	/**
	 * Holds the second name segment of each USB connection already added, so repeated insert events
	 * for one device create a single node.
	 */
	private List addedUsbNodes = new ArrayList();

	public ConnectionTreeModel() {
		super(new RootNode());

		// Registers with both static listener lists, so events arrive as soon as the model is
		// built.
		ConnectionHandler.addConnectionHandlerListener(this);

		ConnectionHandler.addPortHandlerListener(this);
	}

	@Override
	public void portInserted(Object commport) {
		// Null is ignored, and so is any port that is neither serial nor Ethernet.
		if (commport == null)
			return;

		TreePath path;
		if (commport instanceof SerialCommPort) {

			// The serial port goes under the root's "Serial" category node.
			String strTreePath[] = {COMPUTER_NAME, "Serial"};

			path = TreeUtils.findByName(this, strTreePath);
			SerialNode serialNode = (SerialNode) path.getLastPathComponent();
			serialNode.addPort((SerialCommPort) commport);

			reload(serialNode);
		} else if (commport instanceof EthCommPort) {

			String strTreePath[] = {COMPUTER_NAME, "Ethernet", "Modbus-TCP"};

			path = TreeUtils.findByName(this, strTreePath);
			ModbusTCPNode modbusNode = (ModbusTCPNode) path
				.getLastPathComponent();
			modbusNode.addPort((EthCommPort) commport);

			reload(modbusNode);
		}

	}

	@Override
	public void portRemoved(Object commport) {
		if (commport == null)
			return;

		TreePath path;
		if (commport instanceof SerialCommPort) {

			// A serial port node is named by its port name, so that name ends the lookup path.
			String strTreePath[] = {
				COMPUTER_NAME,
				"Serial", ((SerialCommPort) commport).getPortName()
			};

			path = TreeUtils.findByName(this, strTreePath);
			CommPortNode portNode = (CommPortNode) path.getLastPathComponent();
			SerialNode serialNode = (SerialNode) portNode.getParent();
			serialNode.remove(portNode);

			reload(serialNode);
		} else if (commport instanceof EthCommPort) {

			// A Modbus TCP port node is named host address, a colon and the port number, so this
			// rebuilds that name to find it.
			String strTreePath[] = {
				COMPUTER_NAME,
				"Ethernet", "Modbus-TCP",
				((EthCommPort) commport).getProtocol().getHostAddress()
				+ ":" + ((EthCommPort) commport).getProtocol().getPortNumber()
			};

			path = TreeUtils.findByName(this, strTreePath);
			EthPortNode portNode = (EthPortNode) path.getLastPathComponent();
			ModbusTCPNode modbusNode = (ModbusTCPNode) portNode.getParent();
			modbusNode.remove(portNode);

			reload(modbusNode);
		}
	}

	@Override
	public void connectionInserted(TargetConnection connection) {

		TreePath path;
		if (connection instanceof ModbusSerialRTUDeviceConnection) {

			// The last name segment is the new connection, so it is dropped: name "A/B/C" gives
			// the path {computer, A, B}, which is the parent to add to.
			String strConnectionName[] = connection.getName().split("/");
			String strTreePath[] = new String[1 + (strConnectionName.length - 1)];
			strTreePath[0] = COMPUTER_NAME;
			System.arraycopy(strConnectionName, 0, strTreePath, 1,
					strConnectionName.length - 1);

			path = TreeUtils.findByName(this, strTreePath);
			ModbusRTUSerialNode modbusNode = (ModbusRTUSerialNode) path.getLastPathComponent();
			modbusNode.addConnection((ModbusSerialRTUDeviceConnection) connection);

			reload(modbusNode);
		} else if (connection instanceof ModbusUsbRTUDeviceConnection) {

			String strConnectionName[] = connection.getName().split("/");
			String strTreePath[] = new String[1 + (strConnectionName.length - 1)];
			strTreePath[0] = COMPUTER_NAME;
			System.arraycopy(strConnectionName, 0, strTreePath, 1, strConnectionName.length - 1);

			path = TreeUtils.findByName(this, strTreePath);
			ModbusRTUUsbNode usbNode = (ModbusRTUUsbNode) path.getLastPathComponent();
			// A device already added gets no second node, but the subtree is still reloaded.
			if ((strConnectionName.length > 1) && (!addedUsbNodes.contains(strConnectionName[1]))) {
				usbNode.addConnection(connection);
				// Recorded only after the node is added, so a later insert with the same second
				// segment is skipped.
				addedUsbNodes.add(strConnectionName[1]);
			}
			reload(usbNode);
		} else if (connection instanceof ModbusTCPDeviceConnection) {

			String strConnectionName[] = connection.getName().split("/");
			String strTreePath[] = new String[1 + (strConnectionName.length - 1)];
			strTreePath[0] = COMPUTER_NAME;
			System.arraycopy(strConnectionName, 0, strTreePath, 1,
					strConnectionName.length - 1);

			path = TreeUtils.findByName(this, strTreePath);
			EthPortNode ethNode = (EthPortNode) path.getLastPathComponent();
			ethNode.addConnection((ModbusTCPDeviceConnection) connection);

			reload(ethNode);
		}
	}

	@Override
	public void connectionRemoved(TargetConnection connection) {

		TreePath path;

		if (connection instanceof ModbusSerialRTUDeviceConnection) {
			String strConnectionName[] = connection.getName().split("/");
			// All segments are kept: name "A/B/C" gives {computer, A, B, C}, the connection node
			// itself, whose parent then removes it.
			String strTreePath[] = new String[1 + (strConnectionName.length)];
			strTreePath[0] = COMPUTER_NAME;

			System.arraycopy(strConnectionName, 0, strTreePath, 1, strConnectionName.length);

			path = TreeUtils.findByName(this, strTreePath);
			ModbusRTUSerialConnectionNode connectionNode =
				(ModbusRTUSerialConnectionNode) path.getLastPathComponent();
			ModbusRTUSerialNode modbusNode =
				(ModbusRTUSerialNode) connectionNode.getParent();
			modbusNode.remove(connectionNode);

			reload(modbusNode);
		} else if (connection instanceof ModbusUsbRTUDeviceConnection) {
			String strConnectionName[] = connection.getName().split("/");
			String strTreePath[] = new String[1 + (strConnectionName.length)];
			strTreePath[0] = COMPUTER_NAME;

			System.arraycopy(strConnectionName, 0, strTreePath, 1, strConnectionName.length);

			path = TreeUtils.findByName(this, strTreePath);
			ModbusRTUUsbConnectionNode connectionNode =
				(ModbusRTUUsbConnectionNode) path.getLastPathComponent();
			ModbusRTUUsbNode modbusNode =
				(ModbusRTUUsbNode) connectionNode.getParent();
			modbusNode.remove(connectionNode);
			// Dropping the key lets the same USB device be added again after it is removed.
			if (strConnectionName.length > 1)
				addedUsbNodes.remove(strConnectionName[1]);

			reload(modbusNode);
		} else if (connection instanceof ModbusTCPDeviceConnection) {
			String strConnectionName[] = connection.getName().split("/");
			String strTreePath[] = new String[1 + (strConnectionName.length)];
			strTreePath[0] = COMPUTER_NAME;

			System.arraycopy(strConnectionName, 0, strTreePath, 1, strConnectionName.length);

			path = TreeUtils.findByName(this, strTreePath);
			ModbusTCPConnectionNode connectionNode =
				(ModbusTCPConnectionNode) path.getLastPathComponent();
			EthPortNode ethNode =
				(EthPortNode) connectionNode.getParent();
			ethNode.remove(connectionNode);

			reload(ethNode);
		}
	}

	/**
	 * Falls back to "unknown" when the local host name cannot be resolved.
	 */
	public static String getComputerName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return "unknown";
		}
	}

	/**
	 * Joins elements by their string form with the delimiter between them: ["Serial", "COM1"] with
	 * "/" gives "Serial/COM1", and an empty collection gives "".
	 */
	public static String join(Collection s, String delimiter) {
		StringBuilder buffer = new StringBuilder();
		Iterator iter = s.iterator();
		if (iter.hasNext()) {
			buffer.append(iter.next());
			while (iter.hasNext()) {
				buffer.append(delimiter);
				buffer.append(iter.next());
			}
		}
		return buffer.toString();
	}

}
