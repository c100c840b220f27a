/*
 * Shows, inside a scroll pane, an editor panel for whichever node becomes the lead selection of
 * the given tree. A selection listener registered in the constructor stores the new lead path and
 * passes it to retrieveContextPanel. That method picks an editor class by the node's runtime type
 * and puts it in the viewport. A cleared selection, or a node type with no editor, leaves an empty
 * JPanel in view.
 */
package gateway.gui;

import gateway.gui.eth.EthPortEditorPanel;
import gateway.gui.eth.EthPortNode;
import gateway.gui.eth.ModbusTCPConnectionNode;
import gateway.gui.eth.ModbusTCPEditorPanel;
import gateway.gui.eth.ModbusTCPNode;
import gateway.gui.eth.ModbusTCPStationEditorPanel;
import gateway.gui.serial.CommPortEditorPanel;
import gateway.gui.serial.CommPortNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialConnectionNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialEditorPanel;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialNode;
import gateway.gui.serial.modbusrtuserial.ModbusRTUSerialStationEditorPanel;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbConnectionNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbEditorPanel;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbNode;
import gateway.gui.usb.modbusrtuusb.ModbusRTUUsbStationEditorPanel;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

public class ContextPanel extends JScrollPane {
    /**
     * Last lead path reported by the tree; written only by the selection listener.
     */
    private TreePath selectedElement = null;

    public ContextPanel(JTree tree){
        // Scrollbars appear only when the current editor is larger than the visible area.
        super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // The panel keeps no reference to the tree; it learns of selections only through this
        // listener.
        tree.addTreeSelectionListener(new TreeSelection());
    }

    private class TreeSelection implements TreeSelectionListener {
        @Override
        public void valueChanged(TreeSelectionEvent e) {
            // The lead path is null when the selection is cleared, and that null is passed
            // straight on.
            selectedElement = e.getNewLeadSelectionPath();
            retrieveContextPanel(selectedElement);
        }
    }

    /**
     * Builds a new editor on every call, so each selection shows the node's current values rather
     * than a cached panel.
     */
    public void retrieveContextPanel(TreePath clickedElement) {
        // Fallback view used when no branch below matches or the path is null.
        JPanel editor = new JPanel();
        try {
            // On a null path this line throws NullPointerException, caught below, so the empty
            // panel is shown.
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) clickedElement.getLastPathComponent();

            if (node instanceof CommPortNode) {
                editor = new CommPortEditorPanel((CommPortNode) node);
            } else if (node instanceof ModbusRTUSerialNode) {
                editor = new ModbusRTUSerialEditorPanel((ModbusRTUSerialNode) node);
            } else if (node instanceof ModbusRTUSerialConnectionNode) {
                editor = new ModbusRTUSerialStationEditorPanel((ModbusRTUSerialConnectionNode) node);
            } else if (node instanceof ModbusRTUUsbNode) {
                editor = new ModbusRTUUsbEditorPanel((ModbusRTUUsbNode) node);
            } else if (node instanceof ModbusRTUUsbConnectionNode) {
                editor = new ModbusRTUUsbStationEditorPanel((ModbusRTUUsbConnectionNode) node);
            } else if (node instanceof ModbusTCPNode) {
                editor = new ModbusTCPEditorPanel((ModbusTCPNode) node);
            } else if (node instanceof EthPortNode){
                editor = new EthPortEditorPanel((EthPortNode) node);
            } else if (node instanceof ModbusTCPConnectionNode) {
                editor = new ModbusTCPStationEditorPanel((ModbusTCPConnectionNode) node);
            }
        } catch (NullPointerException e) {
        }

        // Replacing the viewport view discards the previous editor panel.
        setViewportView(editor);
    }
}
