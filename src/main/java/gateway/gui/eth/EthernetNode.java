package gateway.gui.eth;

import gateway.gui.tree.PropertyChangeSupportNode;

/**
 * Ethernet branch. It always holds the single Modbus TCP node added at construction.
 */
public class EthernetNode extends PropertyChangeSupportNode {

    public EthernetNode() {
        super("Ethernet");
        add(new ModbusTCPNode());
    }

    /**
     * Always shown as a branch node
     *
     * @return false
     */
    @Override
    public boolean isLeaf() {
        return false;
    }
}
