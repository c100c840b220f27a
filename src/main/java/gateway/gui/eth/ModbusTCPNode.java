package gateway.gui.eth;

import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.PropertyChangeSupportNode;

import javax.swing.tree.MutableTreeNode;

import net.weg.wcomm.modbus.tcp.EthCommPort;

/**
 * Modbus TCP branch under the Ethernet node. Its children are the Ethernet ports, one
 * "host:port" node each.
 */
public class ModbusTCPNode extends PropertyChangeSupportNode {

    public ModbusTCPNode() {
        // The label is the path segment of the Modbus TCP connection names.
        super("Modbus-TCP");
    }

    @Override
    public boolean isLeaf() {
        // Always a branch, even when no port is stored.
        return false;
    }

    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);
        // Ports loaded at startup were announced before the tree existed, so the children are
        // rebuilt from the port list each time the node is attached.
        loadPorts();
    }

    private void loadPorts() {
        removeAllChildren();
        for (EthCommPort port : ConnectionHandler.ETH_PORTS) {
            addPort(port);
        }
    }

    /**
     * Adds a port node and keeps the children sorted by label.
     * @param p Ethernet port to add
     */
    public void addPort(EthCommPort p) {
        insert(new EthPortNode(p.getProtocol().getHostAddress(), p.getProtocol().getPortNumber()), getChildCount());

        children.sort((o1, o2) -> ((EthPortNode)o1).getUserObject().toString().compareTo(((EthPortNode)o2).getUserObject().toString()));
    }
}
