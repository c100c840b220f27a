/*
 * Root of the connection tree, labelled with the computer name, with fixed serial, USB and
 * Ethernet category children added in that order.
 */
package gateway.gui.tree;

import gateway.gui.eth.EthernetNode;
import gateway.gui.serial.SerialNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;

import javax.swing.tree.DefaultMutableTreeNode;

class RootNode extends DefaultMutableTreeNode {

	public RootNode() {
		super(ConnectionTreeModel.COMPUTER_NAME);

		add(new SerialNode());
		add(new ModbusRTUUsbNode());
		add(new EthernetNode());
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

}
