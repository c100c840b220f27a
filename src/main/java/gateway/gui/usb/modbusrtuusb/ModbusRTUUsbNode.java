/*
 * Acts as the "USB" tree node whose children are one ModbusRTUUsbConnectionNode for each
 * ModbusUsbRTUDeviceConnection that the connection manager holds when the node is built. Its add
 * action opens ModbusRTUUsbAddDialog. That action is enabled only while there are fewer child
 * nodes than USB devices.
 */
package gateway.gui.usb.modbusrtuusb;

import gateway.DesktopApplicationGateway;
import gateway.connectionhandler.ConnectionHandler;
import gateway.gui.tree.PropertyChangeSupportNode;

import javax.swing.JDialog;
import javax.swing.JFrame;

import net.weg.wcomm.modbus.management.TargetConnection;
import net.weg.wcomm.modbus.management.TargetDeviceConnectionManager;
import net.weg.wcomm.modbus.usb.ModbusUsbRTUDeviceConnection;
import net.weg.wcomm.usb.USBCommProvider;
import net.weg.wcomm.usb.UsbCommPort;

import org.jdesktop.application.Action;

public class ModbusRTUUsbNode extends PropertyChangeSupportNode {

    public ModbusRTUUsbNode() {
        super("USB");
        
        loadConnections();
    }

    @Override
    public boolean isLeaf() {
        // Always reports a branch, so the tree shows the node as expandable even when it has no
        // connections yet.
        return false;
    }

    @Override
    public void remove(int childIndex) {
        super.remove(childIndex);
    }
    
    public UsbCommPort getUsbCommPort(int deviceNumber){
        return ConnectionHandler.getUsbCommPort(deviceNumber);
    }

    private void loadConnections() {
        // Clears the children first, so calling this again rebuilds the list without duplicates.
        removeAllChildren();

        // forEachOrdered keeps the manager's order of connections among the children.
        TargetDeviceConnectionManager.getTargetDevices().stream().filter((connection) -> connection instanceof ModbusUsbRTUDeviceConnection)
                .forEachOrdered((connection) -> {
                    addConnection(connection);
                });
    }

    public void addConnection(TargetConnection connection) {
        // Index getChildCount() appends the new node after the existing ones.
        insert(new ModbusRTUUsbConnectionNode(connection.getName(), connection.getDescription()), getChildCount());
    }

    @Action(enabledProperty = "enableAdd")
    public void showAddConnection() {
        JFrame mainFrame = DesktopApplicationGateway.getApplication().getMainFrame();
        // The dialog gets this node so that it can work on the node's connections.
        JDialog dialog = new ModbusRTUUsbAddDialog(mainFrame, this);
        dialog.setLocationRelativeTo(mainFrame);
        DesktopApplicationGateway.getApplication().show(dialog);
    }

    public boolean isEnableAdd() {
        // Conta o número de interfaces USB e compara com o número de nós
        // de filhos.
        return getChildCount() < USBCommProvider.getInstance().getUSBDevices().size();
    }

}
