/*
 * Swing cell renderer for the connection tree: it lets DefaultTreeCellRenderer prepare the label,
 * then sets icon, tooltip and text by node type. Icons come from the resource map of the node's
 * own class under the key "icon".
 */
package gateway.gui.tree;

import gateway.DesktopApplicationGateway;
import gateway.gui.eth.EthPortNode;
import gateway.gui.eth.EthernetNode;
import gateway.gui.eth.ModbusTCPNode;
import gateway.gui.serial.CommPortNode;
import gateway.gui.serial.CommPortTreeCellRenderer;
import gateway.gui.serial.SerialNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialConnectionNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.jdesktop.application.ResourceMap;

public class ConnectionsTreeCellRenderer extends DefaultTreeCellRenderer {

	@Override
	public Component getTreeCellRendererComponent(
		JTree tree, Object value, boolean sel, boolean expanded,
		boolean leaf, int row, boolean hasFocus) {

		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		Icon icon = null;
		String strTooltip = null;
		// The text already set by the superclass from the node is kept unless a branch below
		// replaces it.
		String strText = getText();

		// Looked up by the node's runtime class, so each node type supplies its own icon and
		// strings.
		ResourceMap resourceMap = DesktopApplicationGateway.getApplication()
			.getContext().getResourceMap(value.getClass());

		if(value instanceof RootNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
		} else if(value instanceof SerialNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
			strText = resourceMap.getString("CommunicationPorts");
			
		} else if(value instanceof CommPortNode) {
			CommPortNode node = (CommPortNode) value;
			icon = CommPortTreeCellRenderer.getIcon(node);
			// Closed ports get no tooltip; strTooltip stays null.
			if(node.isPortOpen()) {
				strTooltip = CommPortTreeCellRenderer.getTooltip(node);
			}

		} else if(value instanceof ModbusRTUSerialNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
		} else if(value instanceof ModbusRTUSerialConnectionNode) {
			icon = resourceMap.getImageIcon("icon");
			
			strTooltip = ConnectionTreeCellRenderer.getTooltip((ModbusRTUSerialConnectionNode)value);
			
		} else if(value instanceof ModbusRTUUsbNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
		} else if(value instanceof ModbusRTUUsbConnectionNode) {
			icon = resourceMap.getImageIcon("icon");
			
			strTooltip = ConnectionTreeCellRenderer.getTooltip((ModbusRTUUsbConnectionNode)value);
			
		} else if (value instanceof EthernetNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
			strText = "Ethernet";
		} else if(value instanceof ModbusTCPNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
			strText = "Modbus TCP";
		} else if(value instanceof EthPortNode) {
			icon = resourceMap.getImageIcon("icon");
			strTooltip = null;
		} else if(value instanceof ConnectionNode) {
			icon = resourceMap.getImageIcon("icon");
			
			strTooltip = ConnectionTreeCellRenderer.getTooltip((ConnectionNode) value);
		}

		// Types that match no branch get a null icon, which clears the default icon that the
		// superclass set.
		setIcon(icon);
		setToolTipText(strTooltip);
		setText(strText);

		// The same label is returned for every cell, so icon, tooltip and text are set on every
		// call to keep a value from carrying over to the next cell.
		return this;
	}

}
